/*
 * Stand-in for com.bruce.pickerview.LoopView of the picker-view library brucetoo/PickView
 * (pre-1.2 API, as the app's modified copy used it, with a public initLoopView); that library is
 * served by no registry. A vertical text wheel: drag to turn it, on release it settles on the
 * nearest item and reports it to the LoopListener. Only the members the app calls.
 */
package com.bruce.pickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

public class LoopView extends View {
	private static final int VISIBLE_COUNT = 5;		// rows shown, the middle one selected

	private ArrayList<String> _items = new ArrayList<String>();
	private LoopListener _listener;
	private boolean _isLoop = true;
	private int _initPosition = 0;
	private float _textSize;
	private float _scrollY = 0;						// offset from _initPosition in pixels
	private float _lastY, _downY;
	private boolean _moved = false;
	private int _touchSlop;
	private Paint _paintOuter, _paintCenter, _paintLine;
	private final Handler _handler = new Handler(Looper.getMainLooper());

	public LoopView(Context context) {
		super(context);
		initLoopView(context);
	}

	public LoopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLoopView(context);
	}

	public LoopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLoopView(context);
	}

	// Resets the wheel (paints, position, scroll); the item list and listener are set again after.
	public void initLoopView(Context context) {
		if (_textSize <= 0) {
			_textSize = 16 * context.getResources().getDisplayMetrics().density;
		}
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		_paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paintOuter.setColor(0xffafafaf);
		_paintOuter.setTextAlign(Paint.Align.CENTER);
		_paintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paintCenter.setColor(0xff313131);
		_paintCenter.setTextAlign(Paint.Align.CENTER);
		_paintLine = new Paint();
		_paintLine.setColor(0xffc5c5c5);
		_handler.removeCallbacksAndMessages(null);
		_initPosition = 0;
		_scrollY = 0;
		invalidate();
	}

	public void setTextSize(float size) {
		if (size > 0) {
			_textSize = getContext().getResources().getDisplayMetrics().density * size;
			requestLayout();
			invalidate();
		}
	}

	public void setNotLoop() {
		_isLoop = false;
	}

	public void setListener(LoopListener listener) {
		_listener = listener;
	}

	public void setArrayList(ArrayList<String> list) {
		_items = list == null ? new ArrayList<String>() : list;
		_scrollY = 0;
		requestLayout();
		invalidate();
	}

	public void setInitPosition(int position) {
		_initPosition = position;
		_scrollY = 0;
		invalidate();
	}

	// Index of the item now in the middle row.
	private int getSelectedItem() {
		return indexAt(Math.round(_scrollY / itemHeight()));
	}

	private float itemHeight() {
		return _textSize * 2f;
	}

	// Item index for a row offset from the initial position; -1 when outside a non-looping list.
	private int indexAt(int offset) {
		int n = _items.size();
		if (n == 0) {
			return -1;
		}
		int idx = _initPosition + offset;
		if (_isLoop) {
			return ((idx % n) + n) % n;
		}
		return (idx < 0 || idx >= n) ? -1 : idx;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = (int) (itemHeight() * VISIBLE_COUNT);
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_items.isEmpty()) {
			return;
		}
		float ih = itemHeight();
		float centerY = getHeight() / 2f;
		float cx = getWidth() / 2f;
		canvas.drawLine(0, centerY - ih / 2, getWidth(), centerY - ih / 2, _paintLine);
		canvas.drawLine(0, centerY + ih / 2, getWidth(), centerY + ih / 2, _paintLine);
		int first = (int) Math.floor(_scrollY / ih);
		float shift = _scrollY - first * ih;
		int half = VISIBLE_COUNT / 2 + 1;
		for (int k = -half; k <= half; k++) {
			int idx = indexAt(first + k);
			if (idx < 0) {
				continue;
			}
			float y = centerY + k * ih - shift;
			boolean center = Math.abs(y - centerY) < ih / 2;
			Paint p = center ? _paintCenter : _paintOuter;
			p.setTextSize(center ? _textSize : _textSize * 0.85f);
			Paint.FontMetrics fm = p.getFontMetrics();
			canvas.drawText(_items.get(idx), cx, y - (fm.ascent + fm.descent) / 2, p);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_items.isEmpty()) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_handler.removeCallbacksAndMessages(null);
				_downY = _lastY = event.getY();
				_moved = false;
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getY() - _downY) > _touchSlop) {
					_moved = true;
				}
				_scrollY = clampScroll(_scrollY + (_lastY - event.getY()));
				_lastY = event.getY();
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				float target;
				if (!_moved) {
					// a tap on a row above or below the middle turns the wheel to it
					int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight());
					target = (Math.round(_scrollY / itemHeight()) + rows) * itemHeight();
				} else {
					target = Math.round(_scrollY / itemHeight()) * itemHeight();
				}
				smoothTo(clampScroll(target));
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
		}
		return true;
	}

	private float clampScroll(float y) {
		if (_isLoop) {
			return y;
		}
		float min = -_initPosition * itemHeight();
		float max = (_items.size() - 1 - _initPosition) * itemHeight();
		return Math.max(min, Math.min(max, y));
	}

	// Moves to the target offset in a few frames, then reports the selected item.
	private void smoothTo(final float target) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				float d = target - _scrollY;
				if (Math.abs(d) < 2f) {
					_scrollY = target;
					invalidate();
					int idx = getSelectedItem();
					if (_listener != null && idx >= 0) {
						_listener.onItemSelect(idx);
					}
				} else {
					_scrollY += d / 3f;
					invalidate();
					_handler.postDelayed(this, 16);
				}
			}
		});
	}
}
