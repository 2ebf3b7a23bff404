package com.views.share;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Swipe row for CommListView: the content view fills the row width and the menu view (e.g. a
 * delete button) sits to its right, shown by scrolling the row left. The two layout params are
 * optional (null: content matches the row, menu wraps its content).
 */
public class CommItemLayout extends ViewGroup {
	private View _contentView;
	private View _menuView;
	private Scroller _scroller;

	public CommItemLayout(View contentView, View menuView, LayoutParams contentParams, LayoutParams menuParams) {
		super(contentView.getContext());
		_contentView = contentView;
		_menuView = menuView;
		_scroller = new Scroller(getContext());
		addView(_contentView, contentParams != null ? contentParams
				: new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(_menuView, menuParams != null ? menuParams
				: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	// Width of the menu view, i.e. how far the row scrolls when open.
	public int getMenuWidth() {
		return _menuView.getMeasuredWidth();
	}

	public boolean isOpen() {
		return getScrollX() > 0;
	}

	public void smoothOpen() {
		smoothTo(getMenuWidth());
	}

	public void smoothClose() {
		smoothTo(0);
	}

	// Closes at once, without animation (used when rows are rebound).
	public void closeNow() {
		_scroller.forceFinished(true);
		scrollTo(0, 0);
	}

	// Follows the finger: x is the wanted scroll, kept within 0..menu width.
	public void dragTo(int x) {
		scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
	}

	private void smoothTo(int x) {
		_scroller.forceFinished(true);
		_scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 250);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (_scroller.computeScrollOffset()) {
			scrollTo(_scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		measureChild(_contentView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		int height = _contentView.getMeasuredHeight();
		int menuW = _menuView.getLayoutParams().width;
		int menuSpec = menuW > 0 ? MeasureSpec.makeMeasureSpec(menuW, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		_menuView.measure(menuSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = _contentView.getMeasuredWidth();
		int h = _contentView.getMeasuredHeight();
		_contentView.layout(0, 0, w, h);
		_menuView.layout(w, 0, w + _menuView.getMeasuredWidth(), h);
	}
}
