/*
 * Draws the 27 entries of b in equal-height bands and maps a touch to the band under the finger.
 * Each change of band calls the listener once and shows that entry in the optional overlay;
 * lifting the finger clears the highlight and hides the overlay.
 */
package com.views.country;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/** The A-Z index beside the country list; touching a letter reports it and shows it in the overlay. */
public class SideBar extends View {
	public static final String[] b = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private OnTouchingLetterChangedListener _listener;
	private TextView _textDialog;
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int _choose = -1;

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView textDialog) {
		_textDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		_listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each band is height/27; the text is 70% of a band but at least 10px, with its baseline
		// 20% of a band above the band's bottom.
		float h = getHeight() / (float) b.length;
		_paint.setTextSize(Math.max(10f, h * 0.7f));
		for (int i = 0; i < b.length; i++) {
			_paint.setColor(i == _choose ? 0xff3399ff : 0xff666666);
			float x = (getWidth() - _paint.measureText(b[i])) / 2;
			canvas.drawText(b[i], x, h * (i + 1) - h * 0.2f, _paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// For a 540px-tall view, y = 100 gives 100/540*27 = 5, which is "F"; touches above or
		// below the view give an index out of range, which is ignored.
		int c = (int) (event.getY() / getHeight() * b.length);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			_choose = -1;
			if (_textDialog != null) {
				_textDialog.setVisibility(View.INVISIBLE);
			}
		} else if (c != _choose && c >= 0 && c < b.length) {
			_choose = c;
			if (_listener != null) {
				_listener.onTouchingLetterChanged(b[c]);
			}
			if (_textDialog != null) {
				_textDialog.setText(b[c]);
				_textDialog.setVisibility(View.VISIBLE);
			}
		}
		invalidate();
		// Returning true keeps the rest of the gesture (moves and the final up) coming to this
		// view.
		return true;
	}
}
