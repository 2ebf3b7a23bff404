/*
 * On creation, a loading spinner appears and both config requests go out from a worker thread.
 * Replies come back as broadcasts whose bundle "data" holds an id and a params JSON string, and
 * the id picks the branch. Only the volume reply dismisses the spinner; if it is still showing
 * after eight timer ticks, the screen closes with a network error toast. The slider stores volume
 * as (device value − 50) × 2, and onClick maps it back before sending.
 */
package com.views.setting;

import P2P.SDK;

import android.annotation.SuppressLint;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prilalix.prilalix.R;
import com.tools.ZProgressHUD;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the device's wireless voice prompt state (id 186) and output volume (id 187), and writes
 * the slider's volume back when the screen is closed with the back button. A tap on the voice
 * switch writes the prompt state at once (ids 1861 and 1862).
 */
public class VolumeActivity extends Activity implements View.OnClickListener {

	/**
	 * Drives the load timer; onDestroy sets it to null so the runnable stops reposting.
	 */
	private Handler handler = new Handler();
	private ImageView ivBack, iv_voice;
	private SeekBar sb_volume;
	/**
	 * Results of the last parse; if a later parse throws before reaching one of them, it keeps its
	 * earlier value.
	 */
	private boolean accessInternetEnable, cannotAccessEnable;
	private FrameLayout tops;
	private TextView complete;

	private ZProgressHUD progressDialog = null;
	/**
	 * Ids 186 and 187 select the matching receiver branches.
	 */
	public static final String getVoice = "{\"id\":186,\"method\":\"configManager.getConfig\",\"params\":{\"name\":\"WirelessStatus\"}}";
	public static final String getVolume = "{\"id\":187,\"method\":\"configManager.getConfig\",\"params\":{\"name\":\"AudioOutputVolume\"}}";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_volume_control);
		registerReceiver(receiver, intentFilter);

		tops = (FrameLayout) findViewById(R.id.voice_title);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);

		/************************** 请求数据时候出现进度框 **********************/
		progressDialog = ZProgressHUD.getInstance(this);
		progressDialog.setSpinnerType(2);
		progressDialog.setMessage("正在加载...");

		ivBack = (ImageView) findViewById(R.id.iv_backs);
		ivBack.setOnClickListener(this);
		iv_voice = (ImageView) findViewById(R.id.iv_voice);
		iv_voice.setOnClickListener(this);
		sb_volume = (SeekBar) findViewById(R.id.sb_volume);
		sb_volume.setOnClickListener(this);

		progressDialog.show();
		// The two requests are sent from a new thread, not the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				SDK.ExtCommandReq(1, SETMainActivity.device.sid, getVoice.getBytes(), getVoice.getBytes().length);
				SDK.ExtCommandReq(1, SETMainActivity.device.sid, getVolume.getBytes(), getVolume.getBytes().length);
			}
		}).start();
		setTimer();

		/************************** 每个Activity 添加到集合当中 **********************/
		BaseApplication.getInstance().addActivity(VolumeActivity.this);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		@SuppressLint("NewApi") public void onReceive(Context context, Intent intent) {
			data = intent.getBundleExtra("data");
			int id = data.getInt("id");
			String s = data.getString("params");
			try {
				if (id == 186) {
					// The "on"/"off" tag records the state so onClick can toggle from it.
					boolean enable = parseVoiceJson(s);
					if (enable) {
						iv_voice.setImageResource(R.drawable.st_switch_on);
						iv_voice.setTag("on");
					} else {
						iv_voice.setImageResource(R.drawable.st_switch_off);
						iv_voice.setTag("off");
					}
				} else if (id == 187) {
					JSONObject json = new JSONObject(s);
					JSONArray jsonArray = new JSONArray(json.getString("table"));
					// The first element of the "table" array is the volume: 75 becomes slider 50,
					// 100 becomes 100 and 50 becomes 0.
					int volum = jsonArray.getInt(0);
					sb_volume.setProgress((volum - 50) * 2);
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LogUtil.e("VolumeActivity", ExceptionsOperator.getExceptionInfo(e));
			}
		}
	};
	private Runnable mTimer;
	private int progress;
	private Bundle data;
	IntentFilter intentFilter = new IntentFilter("com.views.setting.VolumeActivity");

	public VolumeActivity() {
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// The callback is removed before the handler is cleared, so a queued tick can't run again.
		handler.removeCallbacks(mTimer);
		handler = null;
		mTimer = null;
		super.onDestroy();
	}

	/**
	 * Reads table.AccessInternet.EventHandler.VoiceEnable and
	 * table.CannotAccess.EventHandler.VoiceEnable. A missing key makes org.json's getString throw,
	 * which is caught, so the result is false.
	 */
	public boolean parseVoiceJson(String s) {
		try {
			JSONObject json = new JSONObject(s);
			JSONObject table = new JSONObject(json.getString("table"));

			if (table.getString("AccessInternet") != null) {
				JSONObject accessInternetObject = new JSONObject(table.getString("AccessInternet"));
				accessInternetEnable = new JSONObject(accessInternetObject.getString("EventHandler")).getBoolean("VoiceEnable");
			}

			if (table.getString("CannotAccess") != null) {
				JSONObject cannotAccessObject = new JSONObject(table.getString("CannotAccess"));
				cannotAccessEnable = new JSONObject(cannotAccessObject.getString("EventHandler")).getBoolean("VoiceEnable");
			}

			// Both prompts must be on; one on and one off reads as off.
			if (accessInternetEnable & cannotAccessEnable) {
				return true;
			}
		} catch (Exception e) {
			Log.e("VolumeActivity", ExceptionsOperator.getExceptionInfo(e));
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_backs:
				// 设置音量大小
				int proValue = sb_volume.getProgress();
				// Halving with integer division comes before rounding: slider 60 sends 60 / 2 + 50
				// = 80, and 61 also sends 80. The command's id 192 has no receiver branch here.
				int modifyProValue = Math.round(proValue / 2) + 50;
				String setVolume = "{\"method\":\"configManager.setConfig\",\"params\":{\"name\":\"AudioOutputVolume\",\"table\":[" + modifyProValue + "],\"options\":\"\"},\"id\":192}";
				SDK.ExtCommandReq(1, SETMainActivity.device.sid, setVolume.getBytes(), setVolume.getBytes().length);
				finish();
				break;
			case R.id.iv_back:
				// 设置音量大小
				int pValue = sb_volume.getProgress();
				int mPValue = Math.round(pValue / 2) + 50;
				String setVolum = "{\"method\":\"configManager.setConfig\",\"params\":{\"name\":\"AudioOutputVolume\",\"table\":[" + mPValue + "],\"options\":\"\"},\"id\":192}";
				SDK.ExtCommandReq(1, SETMainActivity.device.sid, setVolum.getBytes(), setVolum.getBytes().length);
				finish();
				break;
			case R.id.iv_voice:
				// The tag is null until a 186 reply arrives, so a first tap then turns the switch
				// on.
				String s = (String) v.getTag();
				if ("on".equals(s)) {
					iv_voice.setImageResource(R.drawable.st_switch_off);
					iv_voice.setTag("off");
					voice = false;
				} else {
					iv_voice.setImageResource(R.drawable.st_switch_on);
					iv_voice.setTag("on");
					voice = true;
				}
				// Both voice prompts follow the switch, as the 186 reply reads them.
				String setVoice1 = "{\"id\":1861,\"method\":\"configManager.setConfig\",\"params\":{\"name\":\"WirelessStatus.AccessInternet.EventHandler.VoiceEnable\",\"table\":" + voice + ",\"options\":\"\"}}";
				String setVoice2 = "{\"id\":1862,\"method\":\"configManager.setConfig\",\"params\":{\"name\":\"WirelessStatus.CannotAccess.EventHandler.VoiceEnable\",\"table\":" + voice + ",\"options\":\"\"}}";
				// voice is concatenated into the JSON as the literal true or false.
				SDK.ExtCommandReq(1, SETMainActivity.device.sid, setVoice1.getBytes(), setVoice1.getBytes().length);
				SDK.ExtCommandReq(1, SETMainActivity.device.sid, setVoice2.getBytes(), setVoice2.getBytes().length);
				break;
		}
	}

	/**
	 * Overwritten on every tap before the commands are built.
	 */
	boolean voice = true;

	/**
	 * Counts seconds; at tick 8, if the spinner still shows, it toasts and closes the screen. The
	 * runnable keeps reposting until the handler is null.
	 */
	private void setTimer() {
		try {
			mTimer = new Runnable() {
				@Override
				public void run() {
					progress++;
					if (progress == 8) {
						runOnUiThread(new Runnable() {
							public void run() {
								// A 187 reply has already dismissed the spinner, so this check
								// turns the timeout into a no-op.
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
									Toast.makeText(VolumeActivity.this, getResources().getString(R.string.st_internet_unnormal), Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						});
					}
					if (handler != null) {
						handler.postDelayed(this, 1000L);
					}
				}
			};
			handler.postDelayed(mTimer, 1000L);
		} catch (Exception e1) {
			LogUtil.e("VolumeActivity", ExceptionsOperator.getExceptionInfo(e1));
		}
	}
}
