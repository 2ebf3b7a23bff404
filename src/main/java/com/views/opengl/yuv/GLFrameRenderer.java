package com.views.opengl.yuv;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.views.opengl.Fun_RealPlayerOpenGL;
import com.views.opengl.GLES20DirectDrawer;
import com.views.opengl.GLToolUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows I420 frames (Y, U, V planes, no row padding) on a GLSurfaceView, converting to RGB in the
 * fragment shader. With hardware decoding on, it draws the player's SurfaceTexture instead.
 * scaleX/scaleY against scaleInitX/scaleInitY is the zoom, xAngle/yAngle the pan; for 180-degree
 * models with _is180Open 0 the picture is looked at through a perspective turned by
 * mAngleX/mAngleY.
 */
public class GLFrameRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = "GLFrameRenderer";

	private static final String VERTEX_SHADER =
			"attribute vec4 a_position;\n" +
			"attribute vec2 a_texcoord;\n" +
			"uniform mat4 uProjectMatrix;\n" +
			"varying vec2 v_texcoord;\n" +
			"void main() {\n" +
			"  gl_Position = uProjectMatrix * a_position;\n" +
			"  v_texcoord = a_texcoord;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D tex_y;\n" +
			"uniform sampler2D tex_u;\n" +
			"uniform sampler2D tex_v;\n" +
			"varying vec2 v_texcoord;\n" +
			"void main() {\n" +
			"  float y = texture2D(tex_y, v_texcoord).r;\n" +
			"  float u = texture2D(tex_u, v_texcoord).r - 0.5;\n" +
			"  float v = texture2D(tex_v, v_texcoord).r - 0.5;\n" +
			"  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
			"}\n";

	// 左下、右下、左上、右上；图像第一行在纹理 t=0
	private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	private static final float[] TEXTURE = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	private GLSurfaceView mTargetSurface;

	public float scaleBase = 0.1f;
	public float scaleX = 0.6f;
	public float scaleY = 0.5f;
	public float scaleInitX = 0.6f;
	public float scaleInitY = 0.5f;
	public float xAngle = 0f;
	public float yAngle = 0f;
	public float mAngleX = 0f;
	public float mAngleY = 0f;
	// 180 机型: 1 平铺全景, 0 视角模式
	public int _is180Open = 0;
	// frames handed to updateFrame since the renderer was made
	public volatile int frameCount = 0;

	private int mProgram;
	private int mAPositionHandler;
	private int mATextureCoordHandler;
	private int mUProjectMatrixHandler;
	private int[] mYuvTextures = new int[3];
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private GLES20DirectDrawer mDirectDrawer;

	private final float[] projectMatrix = new float[16];
	private final float[] modelMatrix = new float[16];
	private final float[] mvpMatrix = new float[16];
	private final float[] texMatrix = new float[16];
	private int view_w = 1;
	private int view_h = 1;
	private int ANGLE = 80;

	// 当前帧
	private ByteBuffer yBuffer;
	private ByteBuffer uBuffer;
	private ByteBuffer vBuffer;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private boolean isNewFrame = false;
	private boolean hasTexture = false;
	private boolean isDestroyed = false;

	public GLFrameRenderer(GLSurfaceView surface) {
		mTargetSurface = surface;
		vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(VERTICES).position(0);
		textureBuffer = ByteBuffer.allocateDirect(TEXTURE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		textureBuffer.put(TEXTURE).position(0);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mProgram = GLToolUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		mAPositionHandler = GLES20.glGetAttribLocation(mProgram, "a_position");
		mATextureCoordHandler = GLES20.glGetAttribLocation(mProgram, "a_texcoord");
		mUProjectMatrixHandler = GLES20.glGetUniformLocation(mProgram, "uProjectMatrix");
		GLES20.glGenTextures(3, mYuvTextures, 0);
		for (int i = 0; i < 3; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYuvTextures[i]);
			GLToolUtils.initTexParams();
		}
		synchronized (this) {
			// 新的GL上下文需要重新上传纹理
			hasTexture = false;
			isNewFrame = yBuffer != null;
		}

		// 硬解码用的外部纹理
		int[] oes = new int[1];
		GLES20.glGenTextures(1, oes, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oes[0]);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		mDirectDrawer = new GLES20DirectDrawer(oes[0]);

		// The live player starts connecting once its surface exists.
		if (Fun_RealPlayerOpenGL.instance != null && mTargetSurface.getContext() == Fun_RealPlayerOpenGL.instance) {
			Fun_RealPlayerOpenGL.instance.glViewCreated(oes[0]);
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (height == 0) {
			height = 1;
		}
		view_w = width;
		view_h = height;
		GLES20.glViewport(0, 0, width, height);
		float ratio = 1.0f * width / height;
		scaleX = ratio / 2;
		scaleY = ratio / 2 - scaleBase;
		scaleInitX = scaleX;
		scaleInitY = scaleY;
		xAngle = 0f;
		yAngle = 0f;
	}

	public void onDrawFrame(GL10 gl) {
		try {
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			Fun_RealPlayerOpenGL player = Fun_RealPlayerOpenGL.instance;
			if (player != null && mTargetSurface.getContext() == player && player.isStop && Fun_RealPlayerOpenGL.isGpu
					&& player._decoderDebugger != null && player._decoderDebugger.decoderSuccess == 1
					&& player.mSurfaceTexture != null) {
				// 硬解码画面
				player.mSurfaceTexture.updateTexImage();
				player.mSurfaceTexture.getTransformMatrix(texMatrix);
				GLES20.glUniformMatrix4fv(mDirectDrawer.mUProjectMatrixHandler, 1, false, getMatrix(), 0);
				mDirectDrawer.draw(texMatrix);
				return;
			}
			synchronized (this) {
				if (isNewFrame && yBuffer != null) {
					uploadFrame();
					isNewFrame = false;
					hasTexture = true;
				}
			}
			if (!hasTexture) {
				return;
			}
			GLES20.glUseProgram(mProgram);
			GLES20.glUniformMatrix4fv(mUProjectMatrixHandler, 1, false, getMatrix(), 0);
			String[] samplers = { "tex_y", "tex_u", "tex_v" };
			for (int i = 0; i < 3; i++) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYuvTextures[i]);
				GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, samplers[i]), i);
			}
			GLES20.glVertexAttribPointer(mAPositionHandler, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
			GLES20.glEnableVertexAttribArray(mAPositionHandler);
			GLES20.glVertexAttribPointer(mATextureCoordHandler, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
			GLES20.glEnableVertexAttribArray(mATextureCoordHandler);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			GLES20.glDisableVertexAttribArray(mAPositionHandler);
			GLES20.glDisableVertexAttribArray(mATextureCoordHandler);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// Called with the lock held, on the GL thread.
	private void uploadFrame() {
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		int[] w = { mVideoWidth, mVideoWidth / 2, mVideoWidth / 2 };
		int[] h = { mVideoHeight, mVideoHeight / 2, mVideoHeight / 2 };
		ByteBuffer[] planes = { yBuffer, uBuffer, vBuffer };
		for (int i = 0; i < 3; i++) {
			planes[i].position(0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYuvTextures[i]);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w[i], h[i], 0, GLES20.GL_LUMINANCE,
					GLES20.GL_UNSIGNED_BYTE, planes[i]);
		}
	}

	private float[] getMatrix() {
		Matrix.setIdentityM(modelMatrix, 0);
		if (Constants.deviceType == -1 && _is180Open == 0) {
			// 视角模式: 画面放在前方，按 mAngleX/mAngleY 转动视角
			Matrix.perspectiveM(projectMatrix, 0, ANGLE, (float) view_w / view_h, 0.1f, 100f);
			Matrix.rotateM(modelMatrix, 0, mAngleY, 1, 0, 0);
			Matrix.rotateM(modelMatrix, 0, mAngleX, 0, 1, 0);
			Matrix.translateM(modelMatrix, 0, 0, 0, -1.2f);
			Matrix.scaleM(modelMatrix, 0, (float) view_w / view_h, 1f, 1f);
		} else {
			Matrix.setIdentityM(projectMatrix, 0);
			Matrix.translateM(modelMatrix, 0, xAngle, yAngle, 0);
			Matrix.scaleM(modelMatrix, 0, scaleX / scaleInitX, scaleY / scaleInitY, 1f);
		}
		Matrix.multiplyMM(mvpMatrix, 0, projectMatrix, 0, modelMatrix, 0);
		return mvpMatrix;
	}

	/**
	 * Takes one decoded frame; the planes are copied, so the caller may reuse them.
	 */
	public void updateFrame(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
		synchronized (this) {
			if (isDestroyed) {
				return;
			}
			frameCount++;
			int ySize = width * height;
			int uvSize = (width / 2) * (height / 2);
			if (yBuffer == null || width != mVideoWidth || height != mVideoHeight) {
				mVideoWidth = width;
				mVideoHeight = height;
				yBuffer = ByteBuffer.allocateDirect(ySize);
				uBuffer = ByteBuffer.allocateDirect(uvSize);
				vBuffer = ByteBuffer.allocateDirect(uvSize);
			}
			copyPlane(y, yBuffer, ySize);
			copyPlane(u, uBuffer, uvSize);
			copyPlane(v, vBuffer, uvSize);
			isNewFrame = true;
		}
		mTargetSurface.requestRender();
	}

	private static void copyPlane(ByteBuffer src, ByteBuffer dst, int size) {
		ByteBuffer s = src.duplicate();
		s.position(0);
		if (s.limit() > size) {
			s.limit(size);
		}
		dst.clear();
		dst.put(s);
		dst.position(0);
	}

	/**
	 * Switches the 180-degree view: resets zoom, pan and angles.
	 */
	public void changeMatrix() {
		xAngle = 0f;
		yAngle = 0f;
		mAngleX = 0f;
		mAngleY = 0f;
		ANGLE = 80;
		mTargetSurface.requestRender();
	}

	/**
	 * Pinch on a 180-degree model: spreading (y_wheel > 0) narrows the view, pinching widens it.
	 */
	public void wheelEvent(float y_wheel) {
		if (y_wheel > 0) {
			ANGLE = (int) (ANGLE - ANGLE / 20.0f);
		} else {
			ANGLE = (int) (ANGLE + ANGLE / 20.0f);
		}
		if (ANGLE < 20) {
			ANGLE = 20;
		} else if (ANGLE > 80) {
			ANGLE = 80;
		}
		mTargetSurface.requestRender();
	}

	/**
	 * Drops the shown frame, so the next source starts on black.
	 */
	public void stopCloud() {
		synchronized (this) {
			yBuffer = null;
			uBuffer = null;
			vBuffer = null;
			mVideoWidth = 0;
			mVideoHeight = 0;
			isNewFrame = false;
			hasTexture = false;
		}
		mTargetSurface.requestRender();
	}

	public void stop() {
		stopCloud();
	}

	/**
	 * The page is closing: later frames are ignored.
	 */
	public void destroy() {
		synchronized (this) {
			isDestroyed = true;
			yBuffer = null;
			uBuffer = null;
			vBuffer = null;
			hasTexture = false;
		}
	}

	public void clear() {
		destroy();
	}
}
