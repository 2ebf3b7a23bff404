/*
 * Stands in for com.handmark.pulltorefresh.library.PullToRefreshBase of Chris Banes' Android-PullToRefresh,
 * which no registry serves as a jar (apklib only). A vertical layout: a header label, the refreshable view,
 * a footer label. Dragging down while the view is at its top (or up at its bottom, as the mode allows)
 * opens the label; letting go past the threshold starts a refresh (state REFRESHING, then onRefresh) that
 * lasts until onRefreshComplete. The mode comes from the layout attribute ptrMode. Only what the app uses.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilalix.prilalix.R;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	// Directions a pull may come from; the values are those of the ptrMode attribute.
	public enum Mode {
		DISABLED(0), PULL_FROM_START(1), PULL_FROM_END(2), BOTH(3);

		final int _value;

		Mode(int value) {
			_value = value;
		}

		static Mode fromValue(int value) {
			for (Mode m : values()) {
				if (m._value == value) {
					return m;
				}
			}
			return PULL_FROM_START;
		}

		boolean allowsStart() {
			return (_value & PULL_FROM_START._value) != 0;
		}

		boolean allowsEnd() {
			return (_value & PULL_FROM_END._value) != 0;
		}
	}

	public enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnPullEventListener<V extends View> {
		// Called on every state change; direction is the side the pull came from.
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	private static final float FRICTION = 2f;		// the label opens half as far as the finger moves

	protected final T _refreshableView;
	private final TextView _header, _footer;
	private final Mode _mode;
	private Mode _currentMode = Mode.PULL_FROM_START;
	private State _state = State.RESET;
	private OnRefreshListener<T> _onRefreshListener;
	private OnPullEventListener<T> _onPullEventListener;
	private final int _touchSlop;
	private final int _threshold;					// label height past which letting go refreshes
	private float _downY;
	private boolean _isBeingDragged = false;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		_mode = Mode.fromValue(a.getInteger(R.styleable.PullToRefresh_ptrMode, Mode.PULL_FROM_START._value));
		a.recycle();
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		_threshold = (int) (60 * context.getResources().getDisplayMetrics().density);

		_header = createLabel(context);
		_footer = createLabel(context);
		_refreshableView = createRefreshableView(context, attrs);
		super.addView(_header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		super.addView(_refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(_footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	// The view that scrolls the content (a ScrollView, ...).
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	// Children given in the layout go into the refreshable view.
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) _refreshableView).addView(child, index, params);
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		_onRefreshListener = listener;
	}

	public void setOnPullEventListener(OnPullEventListener<T> listener) {
		_onPullEventListener = listener;
	}

	// Ends a refresh (or a pull): the label closes.
	public void onRefreshComplete() {
		setLabelHeight(0);
		if (_state != State.RESET) {
			setState(State.RESET);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (_mode == Mode.DISABLED || _state == State.REFRESHING) {
			return false;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_downY = ev.getY();
				_isBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!_isBeingDragged) {
					checkStartDrag(ev);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_isBeingDragged = false;
				break;
		}
		return _isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (_mode == Mode.DISABLED || _state == State.REFRESHING) {
			return false;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_downY = ev.getY();
				_isBeingDragged = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!_isBeingDragged) {
					checkStartDrag(ev);
				}
				if (_isBeingDragged) {
					float moved = _currentMode == Mode.PULL_FROM_START ? ev.getY() - _downY : _downY - ev.getY();
					int height = (int) (Math.max(0, moved) / FRICTION);
					setLabelHeight(height);
					State s = height >= _threshold ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
					if (s != _state) {
						setState(s);
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (_isBeingDragged) {
					_isBeingDragged = false;
					if (_state == State.RELEASE_TO_REFRESH) {
						setLabelHeight(_threshold);
						setState(State.REFRESHING);
						if (_onRefreshListener != null) {
							_onRefreshListener.onRefresh(this);
						}
					} else {
						onRefreshComplete();
					}
				}
				return true;
		}
		return false;
	}

	// A move past the touch slop starts a pull if the mode allows that side and the view is at its end.
	private void checkStartDrag(MotionEvent ev) {
		float dy = ev.getY() - _downY;
		if (Math.abs(dy) <= _touchSlop) {
			return;
		}
		if (dy > 0 && _mode.allowsStart() && isReadyForPullStart()) {
			_currentMode = Mode.PULL_FROM_START;
			_isBeingDragged = true;
		} else if (dy < 0 && _mode.allowsEnd() && isReadyForPullEnd()) {
			_currentMode = Mode.PULL_FROM_END;
			_isBeingDragged = true;
		}
	}

	private void setState(State state) {
		_state = state;
		TextView label = _currentMode == Mode.PULL_FROM_START ? _header : _footer;
		switch (state) {
			case PULL_TO_REFRESH:
				label.setText(R.string.ptr_pull_label);
				break;
			case RELEASE_TO_REFRESH:
				label.setText(R.string.ptr_release_label);
				break;
			case REFRESHING:
				label.setText(R.string.ptr_refreshing_label);
				break;
			default:
				break;
		}
		if (_onPullEventListener != null) {
			_onPullEventListener.onPullEvent(this, state, _currentMode);
		}
	}

	private void setLabelHeight(int height) {
		TextView label = _currentMode == Mode.PULL_FROM_START ? _header : _footer;
		ViewGroup.LayoutParams lp = label.getLayoutParams();
		if (lp.height != height) {
			lp.height = height;
			label.setLayoutParams(lp);
		}
	}

	private static TextView createLabel(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(14);
		tv.setTextColor(0xff666666);
		return tv;
	}
}
