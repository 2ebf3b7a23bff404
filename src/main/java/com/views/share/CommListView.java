package com.views.share;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose CommItemLayout rows open their menu view with a left swipe. A tap anywhere else
 * while a row is open only closes that row; a tap on the open menu goes to the menu view.
 */
public class CommListView extends ListView {
	private static final int STATE_NONE = 0;
	private static final int STATE_SWIPE = 1;
	private static final int STATE_SWALLOW = 2;

	private int _state = STATE_NONE;
	private float _downX, _downY;
	private int _startScroll;
	private int _touchSlop;
	private CommItemLayout _touchItem = null;
	private CommItemLayout _openItem = null;
	private ListAdapter _adapter;

	// Rows are rebound on data changes, so no row stays open over another bean.
	private DataSetObserver _observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			closeAll();
		}

		@Override
		public void onInvalidated() {
			closeAll();
		}
	};

	public CommListView(Context context) {
		super(context);
		init(context);
	}

	public CommListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CommListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (_adapter != null) {
			_adapter.unregisterDataSetObserver(_observer);
		}
		_adapter = adapter;
		if (_adapter != null) {
			_adapter.registerDataSetObserver(_observer);
		}
		super.setAdapter(adapter);
	}

	private void closeAll() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof CommItemLayout) {
				((CommItemLayout) child).closeNow();
			}
		}
		_openItem = null;
	}

	private CommItemLayout itemAt(float x, float y) {
		int position = pointToPosition((int) x, (int) y);
		if (position == INVALID_POSITION) {
			return null;
		}
		View child = getChildAt(position - getFirstVisiblePosition());
		return child instanceof CommItemLayout ? (CommItemLayout) child : null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_downX = ev.getX();
				_downY = ev.getY();
				_state = STATE_NONE;
				_touchItem = itemAt(_downX, _downY);
				if (_openItem != null) {
					// the visible part of the open menu keeps its own click
					boolean onMenu = _openItem == _touchItem
							&& _downX >= _openItem.getWidth() - _openItem.getScrollX();
					if (!onMenu) {
						_openItem.smoothClose();
						_openItem = null;
						_state = STATE_SWALLOW;
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (startSwipe(ev)) {
					return true;
				}
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	// A mainly horizontal move past the touch slop on a row starts a swipe of that row.
	private boolean startSwipe(MotionEvent ev) {
		if (_state != STATE_NONE || _touchItem == null) {
			return false;
		}
		float dx = ev.getX() - _downX;
		float dy = ev.getY() - _downY;
		if (Math.abs(dx) > _touchSlop && Math.abs(dx) > Math.abs(dy)) {
			_state = STATE_SWIPE;
			_startScroll = _touchItem.getScrollX();
			_downX = ev.getX();
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (_state == STATE_NONE && action == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
			// the list stops its own press / scroll handling for this gesture
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (_state == STATE_SWALLOW) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				_state = STATE_NONE;
			}
			return true;
		}
		if (_state == STATE_SWIPE) {
			switch (action) {
				case MotionEvent.ACTION_MOVE:
					_touchItem.dragTo((int) (_startScroll + _downX - ev.getX()));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (_touchItem.getScrollX() > _touchItem.getMenuWidth() / 2) {
						_touchItem.smoothOpen();
						_openItem = _touchItem;
					} else {
						_touchItem.smoothClose();
						_openItem = null;
					}
					_state = STATE_NONE;
					getParent().requestDisallowInterceptTouchEvent(false);
					break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
