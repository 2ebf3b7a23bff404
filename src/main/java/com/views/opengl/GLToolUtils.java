/*
 * Sets filtering and wrapping on the bound 2D texture, and compiles and links a vertex and a
 * fragment shader into a program. Every failure path logs, deletes what was already created and
 * returns 0.
 */
package com.views.opengl;

import android.opengl.GLES20;

import com.utils.LogUtil;

/**
 * Small GLES 2.0 helpers: texture parameters and shader programs. Call them on the GL thread.
 */
public class GLToolUtils {
	private static final String TAG = "GLToolUtils";

	/**
	 * Linear filtering and edge clamping for the bound GL_TEXTURE_2D.
	 */
	public static void initTexParams() {
		// CLAMP_TO_EDGE on both axes with a non-mipmapped linear filter also keeps
		// non-power-of-two textures complete in GLES 2.0.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	/**
	 * Compiles both shaders and links them; returns 0 when any step fails.
	 */
	public static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		if (vertexShader == 0) {
			return 0;
		}
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (fragmentShader == 0) {
			// Deletes the vertex shader that already compiled before giving up.
			GLES20.glDeleteShader(vertexShader);
			return 0;
		}
		// A result of 0 skips linking and falls through, so both shaders are still deleted and 0
		// is returned.
		int program = GLES20.glCreateProgram();
		if (program != 0) {
			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, fragmentShader);
			GLES20.glLinkProgram(program);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
			if (linkStatus[0] != GLES20.GL_TRUE) {
				LogUtil.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program));
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}
		// 链接后着色器可以删除
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		if (shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			// A result of 0 is GL_FALSE. The info log is written before the shader is deleted, and
			// 0 tells createProgram to stop.
			if (compiled[0] == 0) {
				LogUtil.e(TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}
}
