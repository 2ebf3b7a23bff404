/*
 * Lists the camera's languages and marks the current one, using two chained SDK requests whose
 * replies come back as broadcasts. onCreate registers the receiver, shows the spinner and sends
 * getConfig Language (id 153) on a worker thread. The 153 reply stores myLan and triggers
 * getProductDefinition Languages (id 152). The 152 reply parses the list, finds myLan's position
 * and posts the adapter to the ListView, which also dismisses the spinner. A once-per-second timer
 * finishes the screen with a toast if the spinner is still up on the eighth tick. Leaving by back
 * sets result code 1.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.adapter.LanAdapter;
import com.prilalix.prilalix.R;
import com.tools.ZProgressHUD;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TODO <语言设置界面Activity>
 */
public class LanguageActivity extends Activity {
	public final String TAG = "LanguageActivity";
	private ListView lv_lans; // 语言列表
	private ImageView _back; // 返回按钮
	private FrameLayout tops;// title，作沉浸式
	private List<String> lanList = new ArrayList<String>(); // 保存列表数据
	private LanAdapter adapter; // 适配器
	/**
	 * Holds the bundle of the last broadcast received.
	 */
	private Bundle data; // bundle集合，用于广播的接收
	/**
	 * This must be set by the 153 reply before the 152 reply is handled, and getLans is only
	 * called after myLan is set.
	 */
	private String myLan = ""; // 当前语言
	private Handler handler = new Handler(); // 设置定时器，判断接口返回异常

	private ZProgressHUD progressDialog = null; // 菊花

	private int progress; // 用于做定时器
	/**
	 * Stays 0 when myLan matches no entry, so the first row is then the one passed as current.
	 */
	private int index; // 当前语言的位置
	private String sid; // 设备sid

	private Runnable mTimer; // 定时器的实现类对象

	/**
	 * The ids 152 and 153 come back in the broadcast bundle, and the receiver uses them to tell
	 * the two replies apart.
	 */
	private final String reqStr = "{\"id\":152,\"method\":\"magicBox.getProductDefinition\",\"params\":{\"name\":\"Languages\"}}"; // 获取语言列表json
	private final String getMyLan = "{\"id\":153,\"method\":\"configManager.getConfig\",\"params\":{\"name\":\"Language\"}}"; // 获取当前语言json

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_language);
		// The receiver is registered before any request is sent, so no reply arrives unheard;
		// onDestroy unregisters it.
		registerReceiver(receiver, intentFilter); // 注册广播
		sid = SETMainActivity.device.sid; // 设备sid传值
		tops = (FrameLayout) findViewById(R.id.topslan); // 沉浸式title
		// 设置android状态栏黑色字体
		StatusBarUtil.darkMode(this);
		// 适配android不同版本的沉浸式title
		StatusBarUtil.setPaddingSmart(this, tops);

		lv_lans = (ListView) findViewById(R.id.lv_lans);
		// 返回上一界面
		_back = (ImageView) findViewById(R.id.btn_back_language);
		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result 1 makes LanguageZoneActivity request the current language again.
				setResult(1);
				finish();
			}
		});
		// 加载菊花动画
		progressDialog = ZProgressHUD.getInstance(this);
		progressDialog.setSpinnerType(2);
		progressDialog.setMessage("正在加载...");
		progressDialog.show();

		// The SDK call runs off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getMyLan(); // 获取当前语言
			}
		}).start();

		setTimer(); // 设置定时器

		BaseApplication.getInstance().addActivity(this); // 添加Activity至application容器
	}

	/**
	 * TODO <获取语言列表>
	 */
	private void getLans() {
		SDK.ExtCommandReq(1, sid, reqStr.getBytes(), reqStr.getBytes().length);
	}

	/**
	 * 
	 * TODO <获取当前语言>
	 */
	private void getMyLan() {
		SDK.ExtCommandReq(1, sid, getMyLan.getBytes(), getMyLan.getBytes().length);
	}

	/**
	 * TODO <广播接收>
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				data = intent.getBundleExtra("data");
				// A broadcast without a "data" bundle makes getInt throw, and the outer catch only
				// logs it.
				int id = data.getInt("id"); // 得到id
				String params = data.getString("params"); // 得到返回的json
				/**
				 * 152代表获取列表
				 */
				if (id == 152) {
					LogUtil.d("andy", "receiver====SETLanguageActivity接收到广播!===" + params);
					lanList = parseLanJson(params); // 将json解析获取列表
					for (int i = 0; i < lanList.size(); i++) {
						// Under the "zh" UI language, "SimpChinese" is replaced by
						// Constants.language_cn in both the list and myLan, so the comparison
						// below still matches.
						if (Constants.language.equals("zh")) {
							if (lanList.get(i).equals("SimpChinese")) {
								lanList.set(i, Constants.language_cn);
							}
						}
						// If the name appears more than once, the last index wins.
						if (lanList.get(i).equals(myLan)) { // 判断当前语言与列表的下标
							index = i; // 赋值
							Log.i("andy", "index==========" + index);
						}
					}

					// 加载适配器
					adapter = new LanAdapter(LanguageActivity.this, lanList, index, 1); 
					// If parseLanJson returned null, lanList.size() has already thrown above, so
					// this never runs and the spinner stays up until the timer ends the screen.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (adapter != null) {
								lv_lans.setAdapter(adapter); // 适配器信息添加listView
								progressDialog.dismiss(); // 取消菊花
							}
						}
					});
				} else if (id == 153) { // 获取当前语言
					try {
						JSONObject json = new JSONObject(params); // 通过广播传过来的params来生成JSONObject对象
						myLan = json.getString("table"); // 通过JSONObject得到table这个字段对应的json，并赋值给myLan
						if (Constants.language.equals("zh")) {
							if (myLan.equals("SimpChinese")) {
								myLan = Constants.language_cn;
							}
						}
						// The list is requested only now, so the 152 reply always finds myLan
						// already set.
						getLans(); // 获取语言列表
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}
	};

	// ================================================================
	/**
	 * 接收广播
	 */
	IntentFilter intentFilter = new IntentFilter("com.views.setting.LanguageActivity");

	/**
	 * TODO <解析json数据>
	 * 
	 * @param json
	 * @return
	 */
	private List<String> parseLanJson(String json) {
		// Returns null for null input or for JSON without a "definition" array, and an empty list
		// for an empty array.
		List<String> listLan = null;
		try {
			if (json != null) {
				JSONObject object = new JSONObject(json);
				JSONArray jsArray = object.getJSONArray("definition");
				listLan = new ArrayList<String>();
				for (int i = 0; i < jsArray.length(); i++) {
					listLan.add(jsArray.getString(i));
					Log.i("andy", listLan.get(i).toString());
				}
			}		
		} catch (JSONException e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			listLan = null;
		}
		return listLan;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver); // 取消广播
		intentFilter = null;
		receiver = null;
		adapter = null;
		progressDialog = null;
		// stopTime clears the pending timer callback, so the timeout cannot fire on a destroyed
		// activity.
		stopTime(); // 销毁定时器
	}

	/**
	 * 按退格键相应事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also sets result 1 before finishing; super.onKeyDown still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(1);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 设置超时定时器
	 */
	private void setTimer() {
		try {
			mTimer = new Runnable() {
				public void run() {
					// Counts one tick per second. At tick 8, about 8 s after onCreate, a spinner
					// still showing means no list arrived, so the screen shows a toast and
					// finishes; the runnable keeps reposting itself until stopTime.
					progress++;
					if (progress == 8) {
						runOnUiThread(new Runnable() {
							public void run() {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
									Toast.makeText(LanguageActivity.this, getResources().getString(R.string.st_internet_unnormal), Toast.LENGTH_SHORT)
											.show();
									finish();
								}
							}
						});
					}
					handler.postDelayed(this, 1000); // 延时1s,即1s在循环一次
				}
			};
			handler.postDelayed(mTimer, 1000);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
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
