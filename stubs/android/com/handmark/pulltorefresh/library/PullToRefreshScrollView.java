/*
 * Stands in for com.handmark.pulltorefresh.library.PullToRefreshScrollView of Chris Banes'
 * Android-PullToRefresh, which no registry serves as a jar: the pull-to-refresh layout around a
 * ScrollView (see PullToRefreshBase). The layout's child goes into the ScrollView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		return _refreshableView.getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		View child = _refreshableView.getChildAt(0);
		return child == null || _refreshableView.getScrollY() >= child.getHeight() - _refreshableView.getHeight();
	}
}
