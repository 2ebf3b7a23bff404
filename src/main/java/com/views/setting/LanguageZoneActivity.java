/*
 * Shows the camera's current language and opens the language and time-zone screens. onCreate
 * registers a receiver for the same action that LanguageActivity uses and sends getConfig Language
 * (id 153) on a worker thread. The 153 reply fills tv_choose_lan, mapping "SimpChinese" under the
 * "zh" UI language, and dismisses the spinner. Coming back from LanguageActivity with result 1
 * sends the request again. A one-second timer, as in LanguageActivity, finishes the screen on the
 * eighth tick if the spinner is showing. initZone fills zoneList with 33 UTC offset strings.
 */
package com.views.setting;

import P2P.SDK;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilalix.prilalix.R;
import com.tools.ZProgressHUD;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TODO <语言和时区设置页面>
 */
public class LanguageZoneActivity extends Activity {

	private ImageView ivBack; // 返回键
	private TextView tv_choose_lan; // 语言
	private TextView complete;
	private Runnable mTimer;
	private Bundle data;
	private Handler handler = new Handler(); // 定时handler
	private String myLan = "";
	/**
	 * Filled by initZone with 33 entries in the order built there.
	 */
	private List<String> zoneList = new ArrayList<String>();
	private ZProgressHUD progressDialog = null;
	private FrameLayout tops; // title
	/**
	 * Counts timer ticks; the timeout acts at 8.
	 */
	private int progress; // 定时加载数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除Activity的title
		setContentView(R.layout.setting_language_zone); // 设版面配置

		tops = (FrameLayout) findViewById(R.id.lan_title); // title为自定义title
		
		// 设置android状态栏黑色字体
		StatusBarUtil.darkMode(this);
		// 适配android不同版本的沉浸式title
		StatusBarUtil.setPaddingSmart(this, tops);

		ivBack = (ImageView) findViewById(R.id.iv_back);
		// The receiver is registered before getLanguage sends its request, so the reply cannot
		// arrive unheard.
		registerReceiver(receiver, intentFilter);
		tv_choose_lan = (TextView) findViewById(R.id.tv_choose_lan);
		initZone(); // 初始化时区
		progressDialog = ZProgressHUD.getInstance(this);
		progressDialog.setSpinnerType(2);
		progressDialog.setMessage("正在加载...");
		getLanguage();
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		setTimer(); // 设置超时定时器

		BaseApplication.getInstance().addActivity(this); // 添加该Activity到放Activity的容器
	}

	/**
	 * TODO <得到语言>
	 */
	private void getLanguage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				getSets(); // 获取语言
			}
		}).start();
	}

	/**
	 * 获取语言
	 */
	private void getSets() {
		// SETMainActivity.device must already be set, since its sid addresses the request.
		SDK.ExtCommandReq(1, SETMainActivity.device.sid, getMyLan.getBytes(), getMyLan.getBytes().length);
	}

	private final String getMyLan = "{\"id\":153,\"method\":\"configManager.getConfig\",\"params\":{\"name\":\"Language\"}}";

	/**
	 * 点击语言响应事件
	 * 
	 * @param view
	 */
	public void clickCameraLanguage(View view) {
		try {
			Intent intent = new Intent(this, LanguageActivity.class);
			// Request code 1 is not checked in onActivityResult; only the result code decides what
			// happens.
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			LogUtil.e("LanguageZoneActivity", ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * TODO <点击时间响应事件>
	 * 
	 * @param view
	 */
	public void clickCameraZone(View view) {
		startActivity(new Intent(this, ZoneActivity.class));
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered and the timer stopped before super.onDestroy.
		unregisterReceiver(receiver);
		receiver = null;
		intentFilter = null;
		progressDialog = null;
		stopTime();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1, set by LanguageActivity's back paths, re-reads the language so the label shows
		// any change; other codes do nothing.
		switch (resultCode) {
		case 1:
			try {
				getLanguage();
			} catch (Exception e) {
			}
			break;
		case 2:
			break;
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a "data" bundle throws here, and unlike in LanguageActivity
			// nothing catches it.
			data = intent.getBundleExtra("data");
			int id = data.getInt("id");
			String params = data.getString("params");// 得到返回的json
			Log.i("andy", "SETLanguageZoneActivity收到配置回调");

			// Only the 153 reply is used here; the 152 replies meant for LanguageActivity reach
			// this receiver too and are ignored.
			if (id == 153) {
				try {
					JSONObject json = new JSONObject(params);
					myLan = json.getString("table"); // 得到table这个字段对应的json，并赋值给myLan
					if(Constants.language.equals("zh")){
						if (myLan.equals("SimpChinese")) {
							myLan = Constants.language_cn;
						}
					}
					tv_choose_lan.setText(myLan); // 设置语言，即TextView赋值
					progressDialog.dismiss(); // 取消dailog
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * This is the same action string as in LanguageActivity, so while both screens exist each
	 * broadcast reaches both receivers.
	 */
	IntentFilter intentFilter = new IntentFilter("com.views.setting.LanguageActivity");

	/**
	 * TODO <实现时间的设置>
	 */
	private void initZone() {
		// The offsets come from i. For i 0 to 3, "0"+i gives +00:00 to +03:00. For i 12 to 14, i-5
		// gives +07:00 to +09:00. For i 16 to 19, i-6 gives +10 to +13. For i 20 to 22, i-19 gives
		// -01 to -03, and for 24 to 29, i-20 gives -04 to -09. For i 30 to 32, -(i-20) gives -10
		// to -12.
		for (int i = 0; i < 33; i++) {
			if (i < 15) {
				if (i < 4) {
					zoneList.add("GTM+0" + i + ":00");
				} else if (i == 4) {
					zoneList.add("GTM+03:30");
				} else if (i == 5) {
					zoneList.add("GTM+04:00");
				} else if (i == 6) {
					zoneList.add("GTM+04:30");
				} else if (i == 7) {
					zoneList.add("GTM+05:00");
				} else if (i == 8) {
					zoneList.add("GMT+05:30");
				} else if (i == 9) {
					zoneList.add("GMT+05:45");
				} else if (i == 10) {
					zoneList.add("GMT+06:00");
				} else if (i == 11) {
					zoneList.add("GMT+06:30");
				} else {
					zoneList.add("GTM+0" + (i - 5) + ":00");
				}
			} else if (i >= 15 && i < 20) {
				if (i == 15) {
					zoneList.add("GMT+09:30");
				} else {
					zoneList.add("GTM+" + (i - 6) + ":00");
				}
			} else if (i < 23) {
				zoneList.add("GTM-0" + (i - 19) + ":00");
			} else if (i == 23) {
				zoneList.add("GMT-03:30");
			} else if (i > 23 && i < 30) {
				zoneList.add("GTM-0" + (i - 20) + ":00");
			} else {
				zoneList.add("GTM" + -(i - 20) + ":00");
			}
		}
	}

	/**
	 * TODO <开启超时定时器 >
	 */
	private void setTimer() {
		try {
			mTimer = new Runnable() {
				public void run() {
					progress++;
					// The spinner is the one set up in onCreate; the timer finishes the screen
					// only while it is showing.
					if (progress == 8) {
						runOnUiThread(new Runnable() {
							public void run() {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
									Toast.makeText(LanguageZoneActivity.this, getResources().getString(R.string.st_internet_unnormal),
											Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						});
					}
					handler.postDelayed(this, 1000);
				}
			};
			handler.postDelayed(mTimer, 1000);
		} catch (Exception e) {
			LogUtil.e("LanguageZoneActivity", ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * TODO <销毁定时器>
	 */
	private void stopTime() {
		// After the first call, mTimer and handler are null, so later calls do nothing.
		if (mTimer != null) {
			handler.removeCallbacks(mTimer);
			mTimer = null;
			handler = null;
		}
	}

}
