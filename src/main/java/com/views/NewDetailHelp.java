/*
 * Shows help in one fragment slot, ui_container, switched by two header tabs: the left tab shows
 * Feedback and the right tab NetWaiter. showTab does all the switching, so onCreate loads the
 * first tab through it and each tab click builds a new fragment instance.
 */
package com.views;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilalix.prilalix.R;
import com.utils.StatusBarUtil;
import com.views.help.Feedback;
import com.views.help.NetWaiter;

/**
 * Help page with two tabs: feedback (help.Feedback) and online service (help.NetWaiter).
 */
public class NewDetailHelp extends FragmentActivity implements OnClickListener {
	private ImageView _back;
	private TextView _tabFeedback, _tabNetWaiter;
	private View _lineFeedback, _lineNetWaiter;
	private RelativeLayout tops;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_detail_help);
		tops = (RelativeLayout) findViewById(R.id.title_rl);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);
		_back = (ImageView) findViewById(R.id.iv_back);
		_back.setOnClickListener(this);
		_tabFeedback = (TextView) findViewById(R.id.tv_left);
		_tabFeedback.setOnClickListener(this);
		_tabNetWaiter = (TextView) findViewById(R.id.tv_right);
		_tabNetWaiter.setOnClickListener(this);
		_lineFeedback = findViewById(R.id.line1);
		_lineNetWaiter = findViewById(R.id.line2);
		showTab(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_left:
			showTab(0);
			break;
		case R.id.tv_right:
			showTab(1);
			break;
		default:
			break;
		}
	}

	/**
	 * 0 feedback, 1 online service.
	 */
	private void showTab(int index) {
		// replace drops the fragment already there, so tapping a tab again, even the current one,
		// discards its state and starts a fresh fragment.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.ui_container, index == 0 ? new Feedback() : new NetWaiter()).commit();
		// The chosen tab is blue (#1E90FF) and the other dark grey (#333333). The lines below use
		// INVISIBLE rather than GONE, so the header keeps its layout.
		_tabFeedback.setTextColor(index == 0 ? Color.parseColor("#1E90FF") : Color.parseColor("#333333"));
		_tabNetWaiter.setTextColor(index == 1 ? Color.parseColor("#1E90FF") : Color.parseColor("#333333"));
		_lineFeedback.setVisibility(index == 0 ? View.VISIBLE : View.INVISIBLE);
		_lineNetWaiter.setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);
	}
}
