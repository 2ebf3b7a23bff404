/*
 * ImageView that clips its drawing to the largest circle centred in the view. When border_width is
 * above zero, it strokes a circle on top in border_color, white by default.
 */
package com.basic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prilalix.prilalix.R;

/** An image clipped to a circle with an optional border. */
public class CircleImageView extends ImageView {
	private final Path _path = new Path();
	private final Paint _border = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int _borderWidth;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		_borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		_border.setColor(a.getColor(R.styleable.CircleImageView_border_color, 0xffffffff));
		a.recycle();
		_border.setStyle(Paint.Style.STROKE);
		_border.setStrokeWidth(_borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is half the shorter side: a 200x120 view gets r = 60, centred at (100, 60).
		float r = Math.min(getWidth(), getHeight()) / 2f;
		_path.reset();
		_path.addCircle(getWidth() / 2f, getHeight() / 2f, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(_path);
		super.onDraw(canvas);
		canvas.restore();
		if (_borderWidth > 0) {
			// A stroke straddles its path, so the radius is cut by half the border width to keep
			// the border inside the clip: a width of 4 with r = 60 draws at 58, covering 56 to 60.
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - _borderWidth / 2f, _border);
		}
	}
}
