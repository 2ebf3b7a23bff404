/*
 * Extends SwipeRefreshLayout with pull-up loading for a ListView child. The first layout pass that
 * finds a ListView as child 0 stores it and hooks its scroll listener. dispatchTouchEvent records
 * the down point and watches moves for a near-vertical upward drag; both that and scroll-state
 * changes ask canLoadMore, and a yes shows the footer and calls the OnLoadListener. The caller
 * must call setLoading(false) when loading ends, which removes the footer and resets the stored
 * positions.
 */
package com.views.event;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.prilalix.prilalix.R;

/**
 * 自定义SwipeRefreshView，解决listview上滑动加载事件与横向滚动的冲突
 */
public class SwipeRefreshView extends SwipeRefreshLayout {
	private float mDownX;
	private float mDownY;
	private float mUpY;
	private float mCurrentPosX;
	private float mCurrentPosY;
	private final int mScaledTouchSlop;
	private ListView mListView;
	private OnLoadListener mOnLoadListener;
	private final View mFooterView;
	private boolean isLoading;
	
	private boolean isUpward=false;

	public SwipeRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 上拉加载更多的布局
		mFooterView = View.inflate(context, R.layout.listview_footer, null);
		// getScaledTouchSlop是一个距离，表示滑动的时候，手的移动要大于这个距离才开始移动控件。
		mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		try {

			super.onLayout(changed, left, top, right, bottom);
			// Only child 0 is checked, and only until a ListView is found, so the scroll listener
			// is set once.
			if (mListView == null && getChildCount() > 0
					&& getChildAt(0) instanceof ListView) {
				mListView = (ListView) getChildAt(0);
				setListViewOnScroll();
			}
		} catch (Exception e) {	}
	}

	/**
	 * 记录触摸坐标，竖直上滑到底部时加载更多
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Stores the view's own Y position rather than the touch point; canLoadMore subtracts
			// it from mDownY.
			mUpY = getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mCurrentPosX = ev.getX();
			mCurrentPosY = ev.getY();
			// An upward move counts only with horizontal drift under 1 px, a downward move under
			// 10 px; a move fitting neither keeps the previous isUpward. E.g. down at y=900 and a
			// move to y=450 with x unchanged gives -450, so isUpward is set.
			if((mCurrentPosY-mDownY)<0&&Math.abs(mCurrentPosX-mDownX)<1){
				isUpward=true;
				if (canLoadMore()) {
					loadData();
				}
			}else if((mCurrentPosY-mDownY)>0&&Math.abs(mCurrentPosX-mDownX)<10){
				isUpward=false;
			}
			break;
		default:
			break;
		}
		// 其他行为继续传递
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 是否可以加载更多, 条件是到了最底部, listview不在加载中, 且为上拉操作.
	 */
	private boolean canLoadMore() {
		// All three tests must hold. condition2 needs the last row visible, e.g. position 19 of 20
		// rows, a vertical drag over 400 px and an upward gesture; condition3 stops repeated MOVE
		// events from starting a second load while one runs.
		boolean condition1 = (mDownY - mUpY) >= mScaledTouchSlop;
		if (condition1) {
			System.out.println("是上拉状态");
		}
		boolean condition2 = false;
		if (mListView != null && mListView.getAdapter() != null) {
			condition2 = mListView.getLastVisiblePosition() == (mListView
					.getAdapter().getCount() - 1)&&Math.abs(mCurrentPosY-mDownY)>400&&isUpward;
		}
		if (condition2) {
			System.out.println("是最后一个条目");
		}
		boolean condition3 = !isLoading;
		if (condition3) {
			System.out.println("不是正在加载状态");
		}
		return condition1 && condition2 && condition3;
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		System.out.println("加载数据...");
		if (mOnLoadListener != null) {
			// 设置加载状态, 让布局显示出来
			setLoading(true);
			mOnLoadListener.onLoad();
		}
	}

	/**
	 * 设置加载状态，正在加载时显示脚布局，否则隐藏
	 */
	public void setLoading(boolean isLoading) {
		// 如果是正在加载新数据, 显示进度
		this.isLoading = isLoading;
		if (isLoading) {
			// Uses mListView, so this must only be called after a layout pass has found the
			// ListView.
			mListView.addFooterView(mFooterView);
		} else {
			mListView.removeFooterView(mFooterView);
			// Zeroing both makes condition1 fail, since 0 minus 0 is below any positive slop,
			// until the next ACTION_DOWN records a new start.
			mDownY = 0;
			mUpY = 0;
		}
	}

	/**
	 * 自定义接口
	 */
	public interface OnLoadListener {
		public void onLoad();
	}

	/**
	 * 设置加载数据的监听器
	 */
	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.mOnLoadListener = onLoadListener;
	}

	/**
	 * 设置ListView的滚动监听, 用于判断手指上滑事件, 也可以通过dispatchTouchEvent(ev);判断
	 */
	private void setListViewOnScroll() {
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 监听状态的改变
				if (canLoadMore()) {
					loadData();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

}
