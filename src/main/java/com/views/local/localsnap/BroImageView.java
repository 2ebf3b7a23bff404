package com.views.local.localsnap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image of the picture browser, drawn through its own matrix so BroGallery can zoom and pan it.
 * It starts fitted to the screen (getScaleRate); zoom goes up to MAX_ZOOM times that (or times 1).
 */
public class BroImageView extends ImageView {
	private static final float MAX_ZOOM = 3f;
	private Matrix _matrix = new Matrix();
	private final float[] _values = new float[9];
	private Bitmap _bitmap;
	private float _scaleRate = 1f;		// scale that fits the image to the screen
	private Handler _handler = new Handler();

	public BroImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public BroImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		_bitmap = bm;
		_handler.removeCallbacksAndMessages(null);
		_matrix.reset();
		if (bm != null) {
			_scaleRate = Math.min(screenWidth() / (float) bm.getWidth(), screenHeight() / (float) bm.getHeight());
			_matrix.postScale(_scaleRate, _scaleRate);
		}
		setImageMatrix(_matrix);
		layoutToCenter();
	}

	private int screenWidth() {
		return BrowseAlbumActivity.screenWidth > 0 ? BrowseAlbumActivity.screenWidth
				: getResources().getDisplayMetrics().widthPixels;
	}

	private int screenHeight() {
		return BrowseAlbumActivity.screenHeight > 0 ? BrowseAlbumActivity.screenHeight
				: getResources().getDisplayMetrics().heightPixels;
	}

	public float getScale() {
		_matrix.getValues(_values);
		return _values[Matrix.MSCALE_X];
	}

	public float getScaleRate() {
		return _scaleRate;
	}

	public int getImageWidth() {
		return _bitmap == null ? 0 : _bitmap.getWidth();
	}

	public int getImageHeight() {
		return _bitmap == null ? 0 : _bitmap.getHeight();
	}

	// Zoom about the screen centre (pinch). Below the fit scale is allowed; release springs back.
	public void zoomTo(float scale) {
		zoomTo(scale, screenWidth() / 2f, screenHeight() / 2f);
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		if (_bitmap == null) {
			return;
		}
		scale = Math.max(_scaleRate / 2f, Math.min(Math.max(_scaleRate, 1f) * MAX_ZOOM, Math.max(scale, 0.01f)));
		float delta = scale / getScale();
		_matrix.postScale(delta, delta, centerX, centerY);
		setImageMatrix(_matrix);
		layoutToCenter();
	}

	// Animated zoom to the scale about (centerX, centerY) over durationMs.
	public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		final float oldScale = getScale();
		final float perMs = (scale - oldScale) / durationMs;
		final long start = System.currentTimeMillis();
		_handler.removeCallbacksAndMessages(null);
		_handler.post(new Runnable() {
			@Override
			public void run() {
				float now = Math.min(durationMs, System.currentTimeMillis() - start);
				zoomTo(oldScale + perMs * now, centerX, centerY);
				if (now < durationMs) {
					_handler.post(this);
				}
			}
		});
	}

	// Centres the image on an axis where it is smaller than the screen, and closes any gap at the
	// edges on an axis where it is larger.
	public void layoutToCenter() {
		if (_bitmap == null) {
			return;
		}
		_matrix.getValues(_values);
		float width = getScale() * _bitmap.getWidth();
		float height = getScale() * _bitmap.getHeight();
		float left = _values[Matrix.MTRANS_X];
		float top = _values[Matrix.MTRANS_Y];
		int sw = screenWidth();
		int sh = screenHeight();
		float dx = 0, dy = 0;
		if (width < sw) {
			dx = (sw - width) / 2 - left;
		} else if (left > 0) {
			dx = -left;
		} else if (left + width < sw) {
			dx = sw - (left + width);
		}
		if (height < sh) {
			dy = (sh - height) / 2 - top;
		} else if (top > 0) {
			dy = -top;
		} else if (top + height < sh) {
			dy = sh - (top + height);
		}
		postTranslate(dx, dy);
	}

	public void postTranslate(float dx, float dy) {
		_matrix.postTranslate(dx, dy);
		setImageMatrix(_matrix);
	}

	// Animated vertical move by dy over durationMs.
	public void postTranslateDur(final float dy, final float durationMs) {
		final float perMs = dy / durationMs;
		final long start = System.currentTimeMillis();
		_handler.post(new Runnable() {
			float done = 0;

			@Override
			public void run() {
				float now = Math.min(durationMs, System.currentTimeMillis() - start);
				float target = perMs * now;
				postTranslate(0, target - done);
				done = target;
				if (now < durationMs) {
					_handler.post(this);
				}
			}
		});
	}
}
