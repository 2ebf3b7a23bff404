/*
 * Shows a share menu for one device with two entries: sharing to a public "square" and sharing to
 * friends. The user and device ids from the starting intent are passed to whichever screen is
 * opened. The square entry only opens when the intent's "type" is 1. Every finish, including the
 * back button, also triggers a reload on the main screen.
 */
package com.views.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.prilalix.prilalix.R;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;
import com.views.Main;

public class Share_SetActivity extends Activity implements View.OnClickListener {
	private String TAG = Share_SetActivity.class.getSimpleName();
	private Button _btnBack;
	private LinearLayout _shareSquare, _shareFriend;
    private FrameLayout tops;
    private String userId, deviceId;
	private boolean isShare;
	private int type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_list);
		BaseApplication.getInstance().addActivity(this);
		userId = getIntent().getExtras().getString("userId");
		deviceId = getIntent().getExtras().getString("deviceId");
		isShare = getIntent().getExtras().getBoolean("isShare");
		// When the extra is missing, getInt returns 0, which leaves the square entry inactive.
		type = getIntent().getExtras().getInt("type");

		tops = (FrameLayout) findViewById(R.id.tiptopshare);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);
		
		_btnBack = (Button) findViewById(R.id.share_back);
		_btnBack.setOnClickListener(this);
		
		_shareSquare = (LinearLayout) findViewById(R.id.ll_share_square);
		_shareFriend = (LinearLayout) findViewById(R.id.ll_share_friend);
		_shareSquare.setOnClickListener(this);
		_shareFriend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.share_back:
					finish();
					break;
				case R.id.ll_share_square:
					// With any other type, tapping the square entry does nothing.
					if(type == 1) {
						Intent intent = new Intent(Share_SetActivity.this, Share_SquareActivity.class);
						intent.putExtra("userId", userId);
						intent.putExtra("deviceId", deviceId);
						intent.putExtra("isShare", isShare);
						startActivity(intent);
					}
					break;
				case R.id.ll_share_friend:
					// Friend sharing opens for every type, but unlike the square screen it is not
					// given "isShare".
					Intent intent = new Intent(Share_SetActivity.this, Share_FriendActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("deviceId", deviceId);
					startActivity(intent);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_shareSquare = null;
		_shareFriend = null;
	}
	@Override
	public void finish() {
		// Main.Instance must already be set, because each path that closes this screen passes
		// through here.
		Main.Instance.NewMainreLoad();
		super.finish();
	}
}
