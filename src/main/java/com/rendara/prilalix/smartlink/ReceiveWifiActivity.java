/*
 * A waiting step in a Wi-Fi setup flow: "next" stays disabled for five seconds, then opens
 * ConnectingActivity, while the back button or back key returns to WifiLoginActivity. The
 * overridden finish also closes the login screen through BaseApplication, and onDestroy stops the
 * shared SnifferSmartLinker and clears the static instance.
 */
package com.rendara.prilalix.smartlink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilalix.prilalix.R;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;

public class ReceiveWifiActivity extends Activity {
	private Dialog dialog;
	private ImageView back;
	private Button next;
	private RelativeLayout tops;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no live screen exists.
	 */
	public static ReceiveWifiActivity instance = null;
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or Android throws when the title feature is requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sl_activity_receive_wifi);
		instance = this;

		tops=findViewById(R.id.top);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);

		next=(Button)findViewById(R.id.btn_next);
		next.setEnabled(false);

		back=findViewById(R.id.btnWifiBack);
		// The "next" button becomes usable only after a short wait
		new Handler().postDelayed(new Runnable(){
			public void run() {
				next.setEnabled(true);
				next.setBackgroundResource(R.drawable.icon_lodin);
				// The click handler is attached only inside the delayed task, so taps during the
				// first 5000 ms do nothing.
				next.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent2 = new Intent(ReceiveWifiActivity.this, ConnectingActivity.class);
						startActivity(intent2);
						finish();
					}
				});
			}


		}, 5000);

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing first closes the current login screen as well, through the overridden
				// finish, and then a fresh one is started.
				finish();
				Intent intent1 = new Intent(ReceiveWifiActivity.this, WifiLoginActivity.class);
				startActivity(intent1);
			}

		});
		BaseApplication.getInstance().addActivity(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same route as the back button.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent(this, WifiLoginActivity.class);
			startActivity(intent);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View view){
		switch(view.getId()){
		case R.id.btnContinueWait:
		{
			// Dismisses only a dialog that exists and is showing.
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			break;
		}
		case R.id.btnExit:
		{
			SnifferSmartLinker.getInstance().stop();
			finish();
			break;
		}
		}
	}

	public void finish(){
		Log.d("tester","ReceiveWifiActivity============finish()......结束广播发送");
		// Ends the registered login screen together with this one.
		BaseApplication.getInstance().finishActivity(WifiLoginActivity.getInstance());
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Stops the linker on every exit path, including ones that bypass finish.
		SnifferSmartLinker.getInstance().stop();
		instance = null;
		super.onDestroy();
	}

}
