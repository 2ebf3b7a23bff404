/*
 * A per-channel settings screen for the device whose sid is in SETMainActivity.device. It sends
 * JSON configManager requests through SDK.ExtCommandReq and gets the replies back as broadcasts on
 * the action in intentFilter. The receiver picks a branch by the reply id and updates the channel
 * title row and the alarm switch. The cloud1/cloud2 flags and the 1-based preChannel are shared by
 * the receiver, the click handlers and the request builders. The receiver is registered before any
 * request goes out, and a loading dialog stays up until the BlindDetect reply arrives or the
 * ten-second timer finishes the screen.
 */
package com.views.setting;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.APP;
import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.prilalix.prilalix.R;
import com.rendara.natasa.progressviews.CircleProgressBar;
import com.views.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelActivity extends Activity {
	
	EditText et_dev_name;
	TextView dev_item_version;
	Button btn_update;
	private CustomDialog dialog;
	private SettingItemSwitch cloud;
	/**
	 * Set in onCreate, so getInstance returns null only before the first onCreate.
	 */
	private static ChannelActivity instance;
	private ProgressDialog pDialog;
	/**
	 * Seconds counted by mTimer; the timeout check runs when it reaches 10.
	 */
	private int progress;
	private Dialog progressDialog;
	private TextView tv_progress;
	private TextView tv_right;
	private CircleProgressBar circleProgressBar;
	private Thread thread;
	/**
	 * Startup reads for channel 0; ids 159, 167 and 183 are the ones the receiver matches on.
	 */
	private final String getCloud1 = "{\"id\":159,\"method\":\"configManager.getConfig\",\"params\":{\"channel\":0,\"name\":\"MotionDetect\"}}";
	private final String getCloud2 = "{\"id\":167,\"method\":\"configManager.getConfig\",\"params\":{\"channel\":0,\"name\":\"BlindDetect\"}}";
	private final String getChannelName = "{\"id\":183,\"method\":\"configManager.getConfig\",\"params\":{\"channel\":0,\"name\":\"ChannelTitle\"}}";
	/**
	 * Enable values last read or set for BlindDetect (cloud2) and MotionDetect (cloud1) on the
	 * current channel; clickAlarmCloud always sets both to the same value.
	 */
	private boolean cloud2 = false;
	private boolean cloud1 = false;
	private Bundle data;
	private Handler mHandler;
	private Runnable mTimer;
	/**
	 * Created with the activity, so it posts to the main thread; the receiver uses it for the
	 * BlindDetect UI update.
	 */
	private Handler handler = new Handler();
	private ProgressDialog progressDialog2 = null;
	private ProgressDialog progressDialog3 = null;
	private SettingItemView chooseChannel;
	/**
	 * Channel number as shown to the user, 1-based; every request sends preChannel-1, so picking
	 * index 2 gives preChannel 3 and "channel":2.
	 */
	private int preChannel = 1;
	private SettingItemView channelName;
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast must carry a "data" bundle holding an int "id" and a string "params"
			// with the reply JSON.
			data = intent.getBundleExtra("data");
			int id = data.getInt("id");
			String s = data.getString("params");
			Log.i("chan_log", "ChannelActivity收到配置回调====="+s);
			try {
				// 159: motion detect, 167: blind detect, 32: upgrade progress, 183: channel title
				if (id==159&&s!=null) {
					// Runs on the main thread, as registered receivers do; this branch can only
					// turn the switch on, and turning it off is left to setCloud after the 167
					// reply.
					cloud1 = parseJson(s);
					if (cloud1) {
						cloud.setTag("on");
						cloud.setRightImg(R.drawable.st_switch_on);
					}
				}else if(id==155){
					JSONObject jsonObject = new JSONObject(s);
					JSONObject jsonObject2 = new JSONObject(jsonObject.getString("table"));
					
				}else if(id==167&&s!=null){
					cloud2 = parseJson(s);
					// Posted rather than run inline; dismissing progressDialog2 here is what ends
					// the loading state, and the timer's isShowing check then does nothing.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (cloud2) {
								cloud.setTag("on");
								cloud.setRightImg(R.drawable.st_switch_on);
							}
							setCloud();
							progressDialog2.dismiss();
						}
					});
				}else if (id==32) {
					// params starts with a percentage such as "45%", so the split yields "45"; at
					// 100 the dialog closes, the main screen is told which sid is updating, and
					// this screen finishes.
					String res = s.split("%")[0];
					int intres = Integer.parseInt(res);
					// pDialog is the horizontal dialog built by showProgress.
					pDialog.setProgress(intres);
					if (intres==100) {
						pDialog.dismiss();
						Toast.makeText(ChannelActivity.this, getResources().getString(R.string.st_wait_restart), Toast.LENGTH_LONG).show();
						Intent updatingDevice = new Intent("com.views.Main");
						updatingDevice.putExtra("sid", SETMainActivity.device.sid);
						APP.GetMainActivity().sendBroadcast(updatingDevice);
						finish();
					}
				}else if (id==183&&s!=null) {
					// The reply's "table" is array text, and the Name of its first element becomes
					// the title row's text.
					JSONObject jsonObject = new JSONObject(s);
					JSONArray jsonArray = new JSONArray(jsonObject.getString("table"));
					JSONObject jsonObject2 = (JSONObject) jsonArray.get(0);
					channelName.setRightText(jsonObject2.getString("Name"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	private IntentFilter intentFilter = new IntentFilter("com.views.setting.SETMainActivity");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_activity_nvr_channel);
		// On Android 13 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
		// reaching this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
		instance = this;
		initView();
		// An indeterminate loading dialog; the 167 reply or the timeout dismisses it.
		progressDialog2 = ProgressDialog.show(ChannelActivity.this, getResources().getString(R.string.st_one_moment), getResources().getString(R.string.st_receive_data), true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request thread gets its own looper and records it so onDestroy can quit it;
				// Looper.loop then blocks this thread after the three requests are sent.
				Looper.prepare();
				keepLooper();
				SDK.ExtCommandReq(1,SETMainActivity.device.sid,getChannelName.getBytes(),getChannelName.getBytes().length);
				SDK.ExtCommandReq(1,SETMainActivity.device.sid,getCloud1.getBytes(),getCloud1.getBytes().length);
				SDK.ExtCommandReq(1,SETMainActivity.device.sid,getCloud2.getBytes(),getCloud2.getBytes().length);
				Looper.loop();
			}
		}).start();
		
		// Started after progressDialog2 exists, because the timer reads it.
		setTimer();
		BaseApplication.getInstance().addActivity(this);
	}
	
	public static ChannelActivity getInstance(){
		if (instance != null) {
			return instance;
		}
		return null;
	};
	
	/**
	 * The tag is "on" if either flag is set, but the image is set only for cloud1; when only
	 * cloud2 is true, the 167 branch has already set the image just before this call.
	 */
	private void setCloud(){
		if (cloud1||cloud2) {
			cloud.setTag("on");
			if (cloud1) {
				cloud.setRightImg(R.drawable.st_switch_on);
			}
		}else {
			cloud.setTag("off");
			cloud.setRightImg(R.drawable.st_switch_off);
		}
	}

	/**
	 * Must run before any reply arrives, since the receiver writes into these views; mHandler is
	 * bound to the main looper for the timer.
	 */
	private void initView() {
		chooseChannel = (SettingItemView) findViewById(R.id.chooseChannel);
		channelName = (SettingItemView) findViewById(R.id.channelName);
		cloud = (SettingItemSwitch) findViewById(R.id.alarm_cloud_nvr);
		mHandler = new Handler(getMainLooper());
	}
	
	/**
	 * Non-cancelable horizontal dialog whose value the id 32 replies advance until they reach 100.
	 */
	void showProgress() {
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(getResources().getString(R.string.st_download_data));
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCancelable(false);
		pDialog.show();
	}
	
	@SuppressLint("NewApi")
	private boolean parseJson(String resStr){
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(resStr);
			JSONArray arr = new JSONArray(jsonObject.getString("table"));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject temp = (JSONObject) arr.get(i);
				if (temp.has("Enable")) {
					boolean b = temp.getBoolean("Enable");
					Log.i("chan_log", "云存储开关============="+b);
					return b;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	

	/**
	 * Opens TFCardActivity with the zero-based channel in "channel".
	 */
	public void clickLanguage(View view) {
		Intent intent = new Intent(this, TFCardActivity.class);
		intent.putExtra("channel", preChannel-1);
		startActivity(intent);
	}
	
	/**
	 * Integer.parseInt needs the row's text to be a decimal number, as chooseChannel writes it;
	 * the dialog gets the zero-based index, and the same text is stored as the device's devname.
	 */
	public void clickRename(View view) {
		SETMainActivity.device.devname = chooseChannel.getRightText();
		dialog = new CustomDialog(this,Integer.parseInt(chooseChannel.getRightText())-1);
		dialog.show();
	}

	/**
	 * Passes the zero-based channel, preChannel-1.
	 */
	public void clickPicture(View view) {
		Intent intent = new Intent(this, PictureActivity.class);
		intent.putExtra("channel", preChannel-1);
		startActivity(intent);
	}
	
	/**
	 * Unlike clickLanguage, no channel extra is passed.
	 */
	public void clickTFCard(View view) {
		Intent intent = new Intent(this, TFCardActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The picker is given the device's channel count and reports a zero-based channelNumber.
	 */
	public void chooseChannel(View view) {
		DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(
				ChannelActivity.this, SETMainActivity.device.channels.intValue(),
				new DatePickerPopWin.OnDatePickedListener() {
					@Override
					public void onDatePickCompleted(int channelNumber,
							String dateDesc) {
						// For example, index 0 shows "1" and sets preChannel to 1; the three reads
						// below use the raw index 0.
						preChannel = channelNumber+1;
						chooseChannel.setRightText(String.valueOf(channelNumber+1));
						final String getChannelNameByChannle = "{\"id\":183,\"method\":\"configManager.getConfig\",\"params\":{\"channel\":"+channelNumber+",\"name\":\"ChannelTitle\"}}";
						final String getCloud1ByChannel = "{\"id\":159,\"method\":\"configManager.getConfig\",\"params\":{\"channel\":"+channelNumber+",\"name\":\"MotionDetect\"}}";
						final String getCloud2ByChannel = "{\"id\":167,\"method\":\"configManager.getConfig\",\"params\":{\"channel\":"+channelNumber+",\"name\":\"BlindDetect\"}}";
						// Each pick starts a new thread whose looper is kept until onDestroy, and
						// the replies flow through the same receiver branches as at startup.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Looper.prepare();
								keepLooper();
								SDK.ExtCommandReq(1,SETMainActivity.device.sid,getChannelNameByChannle.getBytes(),getChannelNameByChannle.getBytes().length);
								SDK.ExtCommandReq(1,SETMainActivity.device.sid,getCloud1ByChannel.getBytes(),getCloud1ByChannel.getBytes().length);
								SDK.ExtCommandReq(1,SETMainActivity.device.sid,getCloud2ByChannel.getBytes(),getCloud2ByChannel.getBytes().length);
								Looper.loop();
							}
						}).start();
					}
				}).textConfirm(getResources().getString(R.string.st_confirm))
				.textCancel(getResources().getString(R.string.st_cancel))
				.btnTextSize(16)
				.viewTextSize(25)
				.colorCancel(Color.parseColor("#999999"))
				.colorConfirm(Color.parseColor("#3280e0"))
				.minYear(1990)
				.maxYear(2550)
				.build();
		pickerPopWin.showPopWin(ChannelActivity.this);
	}
	
	/**
	 * The tag holds the switch state; toggling it sets both flags together, then writes
	 * MotionDetect (id 168) and BlindDetect (id 169) for the current channel.
	 */
	public void clickAlarmCloud(View view) {
		String tag = (String) cloud.getTag();
		if ("on".equals(tag)) {
			cloud.setTag("off");
			cloud.setRightImg(R.drawable.st_switch_off);
			cloud1 = false;
			cloud2 = false;
		}else {
			cloud.setTag("on");
			cloud.setRightImg(R.drawable.st_switch_on);
			cloud1 = true;
			cloud2 = true;
		}
		// Only Enable and channel vary; every other table field is sent as the fixed values in
		// these strings.
		String str = "{\"id\":168,\"method\":\"configManager.setConfig\",\"params\":{\"channel\":"+(preChannel-1)+",\"name\":\"MotionDetect\",\"table\":[{\"Enable\":"+cloud1+",\"EventHandler\":{\"AlarmOut\":1,\"AlarmOutChannels\":[0],\"AlarmOutEnable\":false,\"AlarmOutLatch\":10,\"BeepEnable\":false,\"Dejitter\":5,\"Delay\":0,\"ExAlarmOut\":1,\"ExAlarmOutChannels\":[0],\"ExAlarmOutEnable\":false,\"LogEnable\":true,\"MMSEnable\":false,\"MailEnable\":false,\"Matrix\":1,\"MatrixChannels\":[0],\"MatrixEnable\":false,\"MessageEnable\":false,\"PtzLink\":[[\"None\",1]],\"PtzLinkEnable\":false,\"Record\":1,\"RecordChannels\":[0],\"RecordEnable\":true,\"RecordLatch\":10,\"Snapshot\":1,\"SnapshotChannels\":[0],\"SnapshotEnable\":true,\"TimeSection\":[[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"]],\"TipEnable\":false,\"Tour\":1,\"TourChannels\":[0],\"TourEnable\":false,\"VoiceEnable\":false},\"Level\":3,\"MotionDetectWindow\":[{\"Id\":0,\"Sensitive\":50,\"Threshold\":30,\"Window\":[0,0,8191,8191]}],\"Region\":[4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303,4194303]}],\"options\":\"\"}}";
		String str2 = "{\"id\":169,\"method\":\"configManager.setConfig\",\"params\":{\"channel\":"+(preChannel-1)+",\"name\":\"BlindDetect\",\"table\":[{\"Enable\":"+cloud2+",\"EventHandler\":{\"AlarmOut\":1,\"AlarmOutChannels\":[0],\"AlarmOutEnable\":false,\"AlarmOutLatch\":10,\"BeepEnable\":false,\"Dejitter\":1,\"Delay\":0,\"ExAlarmOut\":1,\"ExAlarmOutChannels\":[0],\"ExAlarmOutEnable\":false,\"LogEnable\":true,\"MMSEnable\":false,\"MailEnable\":false,\"Matrix\":1,\"MatrixChannels\":[0],\"MatrixEnable\":false,\"MessageEnable\":false,\"PtzLink\":[[\"None\",1]],\"PtzLinkEnable\":false,\"Record\":1,\"RecordChannels\":[0],\"RecordEnable\":true,\"RecordLatch\":10,\"Snapshot\":1,\"SnapshotChannels\":[0],\"SnapshotEnable\":true,\"TimeSection\":[[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"]],\"TipEnable\":false,\"Tour\":1,\"TourChannels\":[0],\"TourEnable\":false,\"VoiceEnable\":false},\"Level\":3,\"Region\":null}],\"options\":\"\"}}";
		// Sent from the UI thread, unlike the reads in onCreate and chooseChannel.
		SDK.ExtCommandReq(1,SETMainActivity.device.sid,str.getBytes(),str.getBytes().length);
		SDK.ExtCommandReq(1,SETMainActivity.device.sid,str2.getBytes(),str2.getBytes().length);
	}
	
	public void clickAlarmRange(View view) {
		// A duration of 0 is Toast.LENGTH_SHORT.
		Toast.makeText(this, "告警推送时段设置......", 0).show();
	}
	
	// Ticks once a second; after ten ticks a still-open loading dialog counts as a timeout.
	private void setTimer(){
		mTimer = new Runnable() {
			@Override
			public void run() {
				// The counter keeps rising every second, so it equals 10 once and the timeout
				// check runs once; the runnable reposts itself until onDestroy removes it.
				progress++;
				if (progress==10) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// If the 167 reply has already dismissed the dialog, the timeout does
							// nothing.
							if (progressDialog2.isShowing()) {
								progressDialog2.dismiss();
								Toast.makeText(ChannelActivity.this, getResources().getString(R.string.st_overtime), Toast.LENGTH_SHORT).show();
								finish();
							}
						}
					});
				}
				mHandler.postDelayed(this, 1000);
			}
		};
		mHandler.postDelayed(mTimer, 1000);
	}
	
	/** The request threads' loopers, which run until the screen goes. */
	private final List<Looper> _loopers = new ArrayList<Looper>();

	/**
	 * Must be called on a request thread after Looper.prepare; it is synchronized because each
	 * pick adds a looper from a new thread.
	 */
	private void keepLooper() {
		synchronized (_loopers) {
			_loopers.add(Looper.myLooper());
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters first so no reply touches views being torn down, then stops the timer and
		// quits each request looper so those threads can end.
		unregisterReceiver(receiver);
		mHandler.removeCallbacks(mTimer);
		synchronized (_loopers) {
			for (Looper l : _loopers) {
				l.quit();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Re-reads the title for the current channel whenever the screen resumes, for example
		// after the rename dialog or on returning from another screen; on first start this repeats
		// onCreate's channel 0 title request.
		final String refreshChannelName = "{\"id\":183,\"method\":\"configManager.getConfig\",\"params\":{\"channel\":"+(preChannel-1)+",\"name\":\"ChannelTitle\"}}";
		SDK.ExtCommandReq(1,SETMainActivity.device.sid,refreshChannelName.getBytes(),refreshChannelName.getBytes().length);
	}

}
