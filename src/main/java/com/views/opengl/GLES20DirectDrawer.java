/*
 * Draws the texture of a SurfaceTexture, bound as GL_TEXTURE_EXTERNAL_OES, across the whole
 * viewport as one four-vertex triangle strip. The constructor builds the vertex and
 * texture-coordinate buffers, compiles the program through GLToolUtils.createProgram and looks up
 * its attribute and uniform locations. It must therefore run on a thread with a current GLES 2.0
 * context. Each draw() call rebinds the program, uploads the per-frame texture matrix, binds the
 * texture on unit 0 and draws.
 */
package com.views.opengl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an external (SurfaceTexture) texture on a full quad. The caller sets the projection
 * matrix through mUProjectMatrixHandler while this drawer's program is bound: the constructor
 * binds it and draw() leaves it bound.
 */
public class GLES20DirectDrawer {
	/**
	 * The position goes through the projection matrix. The fixed 0..1 texture coordinates go
	 * through uTexMatrix, so the SurfaceTexture's own flip or crop is applied per frame.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec4 a_position;\n" +
			"attribute vec4 a_texcoord;\n" +
			"uniform mat4 uProjectMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"varying vec2 v_texcoord;\n" +
			"void main() {\n" +
			"  gl_Position = uProjectMatrix * a_position;\n" +
			"  v_texcoord = (uTexMatrix * a_texcoord).xy;\n" +
			"}\n";

	/**
	 * Sampling a samplerExternalOES requires the GL_OES_EGL_image_external extension. tex_sampler
	 * is never set, so it keeps its linked default of 0, which is texture unit 0 as used in
	 * draw().
	 */
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"uniform samplerExternalOES tex_sampler;\n" +
			"varying vec2 v_texcoord;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n" +
			"}\n";

	// 左下、右下、左上、右上
	private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	/**
	 * Pairs with VERTICES point by point, two floats each: (0,0) at the bottom-left corner through
	 * (1,1) at the top-right.
	 */
	private static final float[] TEXTURE = { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f };

	public int mUProjectMatrixHandler;
	private int mUTexMatrixHandler;
	private int mAPositionHandler;
	private int mATextureCoordHandler;
	private int mProgram;
	private int mTextureID;
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;

	public GLES20DirectDrawer(int textureID) {
		mTextureID = textureID;
		// Four bytes per float. The buffer is direct and in native order because GL reads client
		// vertex arrays from native memory; position(0) makes it read from the first float.
		vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(VERTICES).position(0);
		textureBuffer = ByteBuffer.allocateDirect(TEXTURE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		textureBuffer.put(TEXTURE).position(0);

		mProgram = GLToolUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		mAPositionHandler = GLES20.glGetAttribLocation(mProgram, "a_position");
		mATextureCoordHandler = GLES20.glGetAttribLocation(mProgram, "a_texcoord");
		mUProjectMatrixHandler = GLES20.glGetUniformLocation(mProgram, "uProjectMatrix");
		mUTexMatrixHandler = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
		GLES20.glUseProgram(mProgram);
	}

	/**
	 * stMatrix is the SurfaceTexture's transform matrix.
	 */
	public void draw(float[] stMatrix) {
		GLES20.glUseProgram(mProgram);
		// One matrix, not transposed; stMatrix must hold at least 16 floats.
		GLES20.glUniformMatrix4fv(mUTexMatrixHandler, 1, false, stMatrix, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// Binds to the external target rather than GL_TEXTURE_2D to match the samplerExternalOES
		// in the fragment shader.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);

		// Two floats per vertex with stride 0, so the data is tightly packed.
		GLES20.glVertexAttribPointer(mAPositionHandler, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(mAPositionHandler);
		GLES20.glVertexAttribPointer(mATextureCoordHandler, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
		GLES20.glEnableVertexAttribArray(mATextureCoordHandler);

		// The strip order bottom-left, bottom-right, top-left, top-right gives two triangles
		// covering clip space from -1 to 1.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// Turns the arrays off again so later draws in this context don't read these buffers
		// through the same indices.
		GLES20.glDisableVertexAttribArray(mAPositionHandler);
		GLES20.glDisableVertexAttribArray(mATextureCoordHandler);
	}
}
