package com.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilalix.prilalix.R;

/**
 * Expandable list that refreshes when pulled down from its top: a drag of more than 1/6 of its
 * height shows the "refreshing" header and calls the listener, until onRefreshComplete.
 */
public class PullToRefreshExpandableListView extends ExpandableListView {
	private OnRefreshListener mListener;
	private TextView mHeaderText;
	private float mDownY = -1;
	private boolean mRefreshing = false;

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout header = new LinearLayout(context);
		mHeaderText = new TextView(context);
		mHeaderText.setText(R.string.events_refreshing);
		mHeaderText.setPadding(0, 20, 0, 20);
		mHeaderText.setVisibility(View.GONE);
		header.addView(mHeaderText);
		addHeaderView(header, null, false);
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeaderText.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a drag that starts while the list is at its top counts.
			mDownY = (getFirstVisiblePosition() == 0) ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0 && ev.getY() - mDownY > getHeight() / 6 && !mRefreshing && mListener != null) {
				mRefreshing = true;
				mHeaderText.setVisibility(View.VISIBLE);
				mListener.onRefresh();
			}
			mDownY = -1;
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}
}
