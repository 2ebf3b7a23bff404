package com.views.opengl.yuv;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

import com.views.opengl.GLES20Renderer;

import java.nio.ByteBuffer;

/**
 * The players' renderer: GLES20Renderer fed with decoded I420 frames (Y, U, V planes, no row
 * padding), plus what the players call beyond it. For 180-degree models _is180Open 0 shows the
 * sphere view, 1 the flat one; changeMatrix applies it.
 */
public class GLFrameRenderer extends GLES20Renderer {
	// 180 机型: 1 平铺全景, 0 视角模式
	public int _is180Open = 0;
	// frames handed to updateFrame since the renderer was made
	public volatile int frameCount = 0;

	private final GLSurfaceView mTargetSurface;
	private Bitmap mBitmap;
	private volatile boolean isDestroyed = false;

	public GLFrameRenderer(GLSurfaceView surface) {
		super(surface);
		mTargetSurface = surface;
	}

	@Override
	public Bitmap CreateBitmap(int w, int h) {
		mBitmap = super.CreateBitmap(w, h);
		return mBitmap;
	}

	/**
	 * Takes one decoded frame; the planes are copied, so the caller may reuse them.
	 */
	public void updateFrame(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
		if (isDestroyed) {
			return;
		}
		frameCount++;
		update(width, height, width / 2);
		update(bytes(y, width * height), bytes(u, width * height / 4), bytes(v, width * height / 4));
	}

	private static byte[] bytes(ByteBuffer src, int size) {
		byte[] b = new byte[size];
		ByteBuffer s = src.duplicate();
		s.position(0);
		s.get(b, 0, Math.min(size, s.remaining()));
		return b;
	}

	/**
	 * Switches the 180-degree view to _is180Open: resets pan and angles.
	 */
	public void changeMatrix() {
		_is180 = _is180Open;
		xAngle = 0f;
		yAngle = 0f;
		mAngleX = 0f;
		mAngleY = 0f;
		mTargetSurface.requestRender();
	}

	/**
	 * Blanks the shown frame, so the next source starts on black.
	 */
	public void stopCloud() {
		synchronized (this) {
			if (mBitmap != null) {
				mBitmap.eraseColor(Color.BLACK);
			}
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
		isDestroyed = true;
	}

	public void clear() {
		destroy();
	}
}
