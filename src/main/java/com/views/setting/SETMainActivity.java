/*
 * Shows and edits the settings of the device passed in the launching intent, choosing a
 * single-channel or multi-channel layout from device.channels. For single-channel devices, a
 * background thread with its own Looper sends JSON configuration queries through
 * SDK.ExtCommandReq. Replies come back as broadcasts whose Bundle "id" matches the request id, and
 * the receiver updates the switches from them. Some results are cached in a per-device
 * SharedPreferences file so later visits skip those queries. Alarm-push state and firmware version
 * come from HTTP calls made in onResume, and a one-second timer closes the screen if loading has
 * not finished after ten ticks.
 */
package com.views.setting;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.HttpUtil;
import com.basic.APP;
import com.bean.DeviceParcel;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prilalix.prilalix.R;
import com.rendara.prilalix.smartlink.ConstantValue;
import com.tools.ZProgressHUD;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;
import com.views.Main;
import com.views.ShareContentCustomizeDemo;
import com.views.opengl.Fun_RealPlayerOpenGL;

import java.io.Serializable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SETMainActivity extends Activity implements View.OnClickListener {
	private ZProgressHUD progressHUD;
	/**
	 * Set from the intent in onCreate and cleared in finish; the receiver checks it for null, so a
	 * reply that arrives after finish only dismisses the progressHUD.
	 */
	public static DeviceParcel device;
	private View line1,line2;
	/**
	 * Tick count of the timer started by setTimer; when it reaches 10, roughly ten seconds after
	 * onCreate, loading is abandoned.
	 */
	private int progress;
	private RelativeLayout tops;
	private SettingItemSwitch cloud;
	private SettingItemSwitch alarmPush;
	private SettingItemSwitch cloudStorage;
	private ImageView ivBack;
	private TextView dev_item_version;
	private TextView btn_update;
	private View line_cloud;
	/**
	 * File named by device.sid plus " SETTING"; holds the keys localStore, cap, ETH0, ETH2,
	 * HIDEWIFI, noCard and storagePathName written by the receiver.
	 */
	private SharedPreferences _preferences;
	private SharedPreferences.Editor _editor;
	private LinearLayout _linearSaviInfo;
	Dialog deleteDialog;
	private SettingItemSwitch breathing_lamp;
	private TextView tv_right;
	private boolean breathLamp = false;
	/**
	 * The ctrl_access value from the server, 1 until a reply arrives; it is mirrored into
	 * ConstantValue.alarmEnable, which clickAlarmPush toggles.
	 */
	private int alarmEnable = 1;
	private Handler mHandler;
	private boolean alarmCloudRecord;
	private Handler handler = new Handler();
	private Runnable mTimer;
	/**
	 * Returned by getInstance and cleared in finish, so other screens get null once this one is
	 * closing.
	 */
	private static SETMainActivity instance;
	private boolean localStore;
	private boolean WIRELESS;//WiFi连接
	private boolean WIRED;//有线连接
	private String storagePathName;
	private SettingItemView volume;
	private boolean noCard;
	private boolean cap;
	private CustomDialog dialog;
	private EditText et_dev_name;
	/**
	 * True when FileUtil.is180Device rejects the model; clickTFCard then shows the not-supported
	 * message.
	 */
	private boolean not180;
	private String _language;
	private View line_lan;
	private View line_volume;

    /**
     * Each query carries an id that comes back in the reply Bundle, and the receiver branches on
     * it: 189 IsLocalStore, 164 NetLight, 159 MotionDetect, 188 MNAlarmCloudRecord, 190 storage
     * names, 938 video caps, 182 net interfaces.
     */
    private final String getSupportSDCard = "{\"id\":189,\"method\":\"magicBox.getProductDefinition\",\"params\":{\"name\":\"IsLocalStore\"}}";
	private final String getBreath = "{\"id\":164,\"method\":\"configManager.getConfig\",\"params\":{\"name\":\"NetLight\"}}";
	private final String getCloud1 = "{\"id\":159,\"method\":\"configManager.getConfig\",\"params\":{\"name\":\"MotionDetect\"}}";
	private final String getMNAlarmCloudRecord = "{\"method\":\"configManager.getConfig\",\"params\":{\"name\":\"MNAlarmCloudRecord\"},\"id\":188}";
	private final String getHaveSDCard = "{\"method\":\"storage.getDeviceNames\",\"params\":null,\"id\":190}";
	private final String getCap = "{\"id\":938,\"method\":\"devVideoInput.getCaps\",\"params\":{\"channel\":0}}";
	private final String getNetType = "{\"method\":\"netApp.getNetInterfaces\",\"params\":\"\",\"id\":182}";
	/**
	 * Static, so the value outlives this instance; it is set by reply 159 and by clickAlarmCloud,
	 * and setCloud hides the cloud rows only when both it and cloud2 are false.
	 */
	public static boolean cloud1 = false;
	private boolean cloud2 = false;
	/**
	 * Collects dev_name, ver, upver and file_desc for UpdateActivity; getVersion fills all of them
	 * except dev_name.
	 */
	private Bundle updateInfo = new Bundle();
	private Bundle data;
	/**
	 * Set to true and stored only when the net-interface query (182) reports a failed result.
	 */
	private boolean HIDEWIFI = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before anything else, because channels picks both the layout and whether device
		// queries are sent at all.
		device = (DeviceParcel) getIntent().getParcelableExtra("device");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int layout = 0;
		if (device.channels == 1) {
			layout = R.layout.setting_activity_main;
		} else {
			layout = R.layout.setting_activity_main_nvr;
		}
		setContentView(layout);
		// From API 33, a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. It is registered before any
		// query is sent, so no reply is missed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
		instance = this;
		_preferences = getSharedPreferences(device.sid + " SETTING", Activity.MODE_PRIVATE);
		tops = (RelativeLayout) findViewById(R.id.setmain_top);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);

		// Shown below and dismissed by reply 188, 182 or 167, by getVersion on multi-channel
		// devices, or by the timer.
		progressHUD = ZProgressHUD.getInstance(this);
		progressHUD.setSpinnerType(2);
		initView();
		SharedPreferences preferences = getSharedPreferences("Device_List",Activity.MODE_PRIVATE);
		// The key is the string concatenation of sid and 153; onResume runs after onCreate, so
		// _language is set before getVersion sends it.
		_language = preferences.getString(device.sid + 153, "");

		progressHUD.setMessage("正在加载...");
		progressHUD.show();
		if (device.channels == 1) {
			cloud = (SettingItemSwitch) findViewById(R.id.alarm_cloud);
			cloudStorage = (SettingItemSwitch) findViewById(R.id.alarm_cloud2);
			line1 = findViewById(R.id.line1);
			line2 = findViewById(R.id.line2);
			line_cloud = findViewById(R.id.line_cloud);
			breathing_lamp = (SettingItemSwitch) findViewById(R.id.breathing_lamp);
			volume = (SettingItemView) findViewById(R.id.volume);
			line_volume = findViewById(R.id.line_volume);
			line_lan = findViewById(R.id.line_lan);

			if (!FileUtil.is180Device(device.model)){
				breathing_lamp.setVisibility(View.GONE);
				volume.setVisibility(View.GONE);
				line_volume.setVisibility(View.GONE);
				line_lan.setVisibility(View.GONE);
				not180 = true;
			}

			// Queries run on a dedicated thread. Looper.prepare and loop keep it alive until
			// onDestroy quits _queryLooper.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					_queryLooper = Looper.myLooper();
					// A cached true goes straight to the storage-names query (190). A missing key
					// sends the support query (189), whose reply sends 190 itself. A cached false
					// sends neither.
					if (_preferences.contains("localStore")) {
						localStore = _preferences.getBoolean("localStore", false);
						if (localStore) {
							SDK.ExtCommandReq(1, device.sid, getHaveSDCard.getBytes(), getHaveSDCard.getBytes().length);
						}
					} else {
						SDK.ExtCommandReq(1, device.sid, getSupportSDCard.getBytes(), getSupportSDCard.getBytes().length);
					}

					SDK.ExtCommandReq(1, device.sid, getBreath.getBytes(), getBreath.getBytes().length);
					SDK.ExtCommandReq(1, device.sid, getCloud1.getBytes(), getCloud1.getBytes().length);
					SDK.ExtCommandReq(1, device.sid, getMNAlarmCloudRecord.getBytes(), getMNAlarmCloudRecord.getBytes().length);
					// cap is cached after the first 938 reply, so the caps query runs only once
					// per device.
					if (!_preferences.contains("cap")) {
						SDK.ExtCommandReq(1, device.sid, getCap.getBytes(), getCap.getBytes().length);
					} else {
						cap = _preferences.getBoolean("cap", false);
					}
					// The ETH2 key marks that a 182 reply has been stored; once present, both link
					// flags are read from the cache instead of being queried.
					if (!_preferences.contains("ETH2")) {
						SDK.ExtCommandReq(1, device.sid, getNetType.getBytes(), getNetType.getBytes().length);
					} else {
						WIRED = _preferences.getBoolean("ETH0",false);
						WIRELESS = _preferences.getBoolean("ETH2", false);
					}

					Looper.loop();
				}
			}).start();

		} else {
			// Multi-channel devices get no device queries here; onResume fetches alarm info again
			// right after.
			getAlarmInfo(device.sid);
		}

		setTimer();
		BaseApplication.getInstance().addActivity(this);
	}


	public static SETMainActivity getInstance() {
		return instance != null ? instance : null;
	}

	@Override
	protected void onResume() {
		getVersion(device.sid);
		getAlarmInfo(device.sid);
		super.onResume();
	}

	/**
	 * Sends a GET to /device/getDeviceInfo with the sid and reads data.ctrl_access. The value 1
	 * shows the switch on and any other value shows it off. A body code other than 200 shows the
	 * FAIL_CANCEL toast instead.
	 */
	private void getAlarmInfo(String sid) {
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		HttpUtil.get(Constants.hostUrl + "/device/getDeviceInfo", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject timeline) {
				if (statusCode == 200) {
					try {
						int errorcode = timeline.getInt("code");
						if(errorcode == 200){
							// A missing "data" or "ctrl_access" throws JSONException, which the
							// catch below handles by showing the switch as on.
							JSONObject data = (JSONObject) timeline.get("data");
							if(data != null){
								alarmEnable = data.getInt("ctrl_access");
								ConstantValue.alarmEnable = alarmEnable;
								if (alarmEnable == 1) {
									alarmPush.setRightImg(R.drawable.st_switch_on);
								} else {
									alarmPush.setRightImg(R.drawable.st_switch_off);
								}
							}
						}else{
							APP.ShowToast(getString(R.string.FAIL_CANCEL));
						}
					} catch (JSONException e) {
						alarmPush.setRightImg(R.drawable.st_switch_on);
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if(errorResponse!=null){
					Log.i("andy", "error1:" + errorResponse.toString());
				}
				APP.ShowToast(getString(R.string.E_SER_FAIL));
			}
		});

	}


	//根据告警云存储与告警上传图片的状态改变“告警云存储”与“告警推送”的开关的样式
	private void setCloud(){
		// Called only from the 167 branch. When both flags are false it hides the dependent rows.
		// Otherwise it sets only the tag, plus the image when cloud1 is true, because the caller
		// has already set the image for cloud2.
		if(cloud1 == false && cloud2 == false){
			cloud.setTag("off");
			cloud.setRightImg(R.drawable.st_switch_off);
			cloudStorage.setVisibility(View.GONE);
			alarmPush.setVisibility(View.GONE);
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			line_cloud.setVisibility(View.GONE);
		} else {
			cloud.setTag("on");
			if(cloud1){
				cloud.setRightImg(R.drawable.st_switch_on);
			}
		}
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// Binds the views that both layouts share; the cloud and lamp rows exist only in the
		// single-channel layout and are bound in onCreate.
		alarmPush = (SettingItemSwitch) findViewById(R.id.alarm);
		tv_right = ((TextView) findViewById(R.id.tv_right));
		tv_right.setText(device.getDevname());
		_linearSaviInfo = (LinearLayout) findViewById(R.id.linear_saveInfo);
		// While a player instance exists, the save row is hidden.
		if (Fun_RealPlayerOpenGL.instance != null) {
			_linearSaviInfo.setVisibility(View.GONE);
		}
		dev_item_version = (TextView) findViewById(R.id.dev_item_ver_version);
		btn_update = (TextView) findViewById(R.id.dev_item_update);
		btn_update.setOnClickListener(this);
		// Bound to the main looper; finish uses it when removing timer callbacks.
		mHandler = new Handler(this.getMainLooper());
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.dev_item_update:
			// UpdateActivity receives dev_name plus whatever version fields getVersion has put
			// into updateInfo so far.
			Intent intent = new Intent(SETMainActivity.this,UpdateActivity.class);
			updateInfo.putString("dev_name", device.devname);
			intent.putExtras(updateInfo);
			startActivity(intent);
			break;
		}


	}
	
	/**
	 * Runs on the main thread. It reads the "data" Bundle holding id, params and, for 182, result.
	 * Every branch except 189 and 190 also requires a single-channel device.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			data = intent.getBundleExtra("data");
			int id = data.getInt("id");
			String param = data.getString("params");
			try {
				if (device==null) {
					progressHUD.dismiss();
				} else if (id == 159 && device.channels == 1) {
					// The motion-detect state is the first Enable found in the reply's table
					// array. Turning on shows the dependent rows but leaves line2 as it was.
					cloud1 = parseJson(param);
					if (cloud1) {
						cloud.setTag("on");
						cloud.setRightImg(R.drawable.st_switch_on);
						line_cloud.setVisibility(View.VISIBLE);
						cloudStorage.setVisibility(View.VISIBLE);
						alarmPush.setVisibility(View.VISIBLE);
						line1.setVisibility(View.VISIBLE);
					} else {
						cloud.setTag("off");
						cloud.setRightImg(R.drawable.st_switch_off);
						line_cloud.setVisibility(View.GONE);
						cloudStorage.setVisibility(View.GONE);
						alarmPush.setVisibility(View.GONE);
						line1.setVisibility(View.GONE);
						line2.setVisibility(View.GONE);
					}
				} else if (id == 164 && device.channels == 1) {
					// The reply is shaped like {"table":{"Enable":true}}; the flag sets both the
					// tag and the image of the lamp switch.
					JSONObject json = new JSONObject(param);
					JSONObject table = new JSONObject(json.getString("table"));
					breathLamp = table.getBoolean("Enable");
					if (!breathLamp) {
						breathing_lamp.setTag("off");
						breathing_lamp.setRightImg(R.drawable.st_switch_off);
					} else {
						breathing_lamp.setTag("on");
						breathing_lamp.setRightImg(R.drawable.st_switch_on);
					}
				} else if (id == 188 && device.channels == 1) {
					// Once the cloud-record state is known, the progressHUD is dismissed if it is
					// still showing.
					JSONObject json = new JSONObject(param);
					JSONArray jsonArr = new JSONArray(json.getString("table"));
					for(int i = 0; i < jsonArr.length(); i++){
						JSONObject obj = jsonArr.getJSONObject(0);
						alarmCloudRecord = obj.getBoolean("Enable");
					}
					if (!alarmCloudRecord) {
						cloudStorage.setTag("off");
						cloudStorage.setRightImg(R.drawable.st_switch_off);
					} else {
						cloudStorage.setTag("on");
						cloudStorage.setRightImg(R.drawable.st_switch_on);
					}

					if(progressHUD.isShowing()){
						progressHUD.dismiss();
					}
				} else if (id == 167 && device.channels == 1) {
					// Parsed the same way as 159. The UI work is posted through handler, which was
					// created on the main thread, and it also refreshes alarm info from the
					// server.
					cloud2 = parseJson(param);
					handler.post(new Runnable(){
						@Override
						public void run() {
							if(cloud2){
								cloud.setTag("on");
								cloud.setRightImg(R.drawable.st_switch_on);
							}
							setCloud();
							getAlarmInfo(device.sid);
							progressHUD.dismiss();
						}
					});
				}else if (id == 938 && device.channels == 1) {
					// The mirror capability is stored, so later visits read cap from preferences
					// instead of querying again.
					parseCapJson(param);
					_editor = _preferences.edit();
					_editor.putBoolean("cap", cap);
					_editor.commit();
				} else if (id == 182 && device.channels == 1) {
					_editor = _preferences.edit();
					// A false result marks both links as available and stores HIDEWIFI. Otherwise
					// the interfaces are parsed. Both flags are then stored, and the ETH2 key
					// gates future queries.
					boolean b = data.getBoolean("result");

					if (!b) {
						WIRED = true;
						WIRELESS = true;
						HIDEWIFI = true;
						_editor.putBoolean("HIDEWIFI", HIDEWIFI);
					} else {
						parseETHJson(param);
					}

					_editor.putBoolean("ETH0", WIRED);
					_editor.putBoolean("ETH2", WIRELESS);
					_editor.commit();
					if(progressHUD.isShowing()){
						progressHUD.dismiss();
					}
				} else if (id == 189) {
					JSONObject json = new JSONObject(param);
					// The definition flag is cached. When it is true, the storage-names query
					// follows right away, sent from this thread.
					localStore = json.getBoolean("definition");
					_editor = _preferences.edit();
					_editor.putBoolean("localStore", localStore);
					_editor.commit();

					if (localStore) {
						SDK.ExtCommandReq(1, device.sid, getHaveSDCard.getBytes(), getHaveSDCard.getBytes().length);
					}
				} else if (id == 190) {
					if ("[]".equals(param)) {
						param = null;// an empty list names no storage either
					}
					// A null or "[]" list sets noCard. Otherwise the first two and last two
					// characters are stripped: for ["abc"], which has length 7, substring(2, 5)
					// gives abc.
					if (param == null) {
						noCard = true;
					} else {
						storagePathName = param.substring(2, param.length()-2);
					}
					_editor = _preferences.edit();
					_editor.putBoolean("noCard", noCard);
					_editor.putString("storagePathName", storagePathName);
					_editor.commit();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Replies must be broadcast with this exact action string to reach the receiver.
	 */
	IntentFilter intentFilter = new IntentFilter(
			"com.views.setting.SETMainActivity");

	/**
	 * Reads the netInterface array. A valid eth2 or wlan0 sets WIRELESS, and a valid eth0 sets
	 * WIRED; flags are only ever set to true here. Example:
	 * [{"Name":"eth0","Valid":true},{"Name":"wlan0","Valid":false}] gives WIRED true and WIRELESS
	 * unchanged. After a parse error, the flags as set so far are still stored by the caller.
	 */
	private void parseETHJson(String param){
		JSONObject json3 = null;
		try {
			json3 = new JSONObject(param);
			JSONArray jsonArr = new JSONArray(json3.getString("netInterface"));
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObject4 = jsonArr.getJSONObject(i);

				if ("eth2".equals(jsonObject4.getString("Name")) && jsonObject4.getBoolean("Valid")) {
					WIRELESS = true;
				}
				if ("wlan0".equals(jsonObject4.getString("Name")) && jsonObject4.getBoolean("Valid")) {
					WIRELESS = true;
				}
				if ("eth0".equals(jsonObject4.getString("Name")) && jsonObject4.getBoolean("Valid")) {
					WIRED = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads caps.Mirror into cap. On a parse error cap keeps its earlier value, which the 938
	 * branch then stores.
	 */
	private void parseCapJson(String param){
		JSONObject json4 = null;
		try {
			json4 = new JSONObject(param);
			JSONObject json5 = new JSONObject(json4.getString("caps"));
			cap = json5.getBoolean("Mirror");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private boolean parseJson(String param) {
		boolean b = false;
		JSONObject jsonObject2 = null;
		try {
			jsonObject2 = new JSONObject(param);
			JSONArray jsonArray = new JSONArray(jsonObject2.getString("table"));
			JSONObject obj = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				obj = (JSONObject) jsonArray.get(i);
				if (obj.has("Enable")) {
					b = obj.getBoolean("Enable");
					break;
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Passes the app name, the welcome texts, and a QR image URL and a download page URL under
	 * hostUrl to ShareContentCustomizeDemo.showShare.
	 */
	public void clickShare(View view) {
		ShareContentCustomizeDemo.showShare(
				getString(com.example.demo.R.string.app_name), this,
				"【" + getString(com.example.demo.R.string.app_name) + "】"
						+ getString(R.string.welcome_famliy_around_withme),
				getString(R.string.welcome_allbeautifulview_oftheworld_inmyhand),
				getString(R.string.welcome_allbeautifulview_oftheworld_inmyhand),
				Constants.hostUrl + "/images/WechatMomentsqrcode.png",
				Constants.hostUrl + "/downLoadAndroidApp.jsp", false, null);
	}

	public void clickCameraInfo(View view) {
		startActivity(new Intent(this, CameraInfoActivity.class));
	}

	public void clickLanguage(View view) {
		startActivity(new Intent(this, LanguageZoneActivity.class));
	}

	public void clickRename(View view) {
		// The dialog receives the sid, the current name and this class's name as its last
		// argument.
		dialog = new CustomDialog(this, device.sid, device.devname, "SETMainActivity");
		dialog.show();
	}

	public void clickTFCard(View view) {
		// not180 is checked before noCard, so a non-180 model gets the not-supported message
		// whatever the storage reply said.
		if (not180) {
			Toast.makeText(this, getResources().getString(R.string.st_not_support_card), Toast.LENGTH_SHORT).show();
		}else if (noCard) {
			Toast.makeText(this, getResources().getString(R.string.st_no_card), Toast.LENGTH_SHORT).show();
		}else {
			Intent intent = new Intent(this, TFCardActivity.class);
			intent.putExtra("channel", 0);
			startActivity(intent);
		}
	}

	public void clickDelete(View view) {

	}

	public void clickPicture(View view) {
		Intent intent = new Intent(this, PictureActivity.class);
		intent.putExtra("channel", 0);
		startActivity(intent);
	}

	public void clickVolume(View view) {
		Intent intent = new Intent(this, VolumeActivity.class);
		startActivity(intent);
	}

	/**
	 * Nothing is sent here; every switch sends its command when it is tapped, so saving only
	 * closes the screen.
	 */
	public void clickSave(View view) {
		finish();
		Toast.makeText(this, getResources().getString(R.string.st_save_data_success), Toast.LENGTH_SHORT).show();
	}

	public void clickChannelSetting(View view) {
		Intent i = new Intent(SETMainActivity.this, ChannelActivity.class);
		// A copy of the device is passed as a Serializable extra.
		DeviceParcel dev = new DeviceParcel(device);
		i.putExtra("device", (Serializable) dev);
		startActivity(i);
	}

	public void clickBreathingLamp(View view) {
		// The view tag, not breathLamp, decides the new state. The UI changes before setConfig id
		// 165 is sent, and no branch in the receiver handles that id.
		String Tag = (String) breathing_lamp.getTag();
		if ("on".equals(Tag)) {
			breathing_lamp.setTag("off");
			breathing_lamp.setRightImg(R.drawable.st_switch_off);
			breathLamp = false;
			String setBreath = "{\"id\":165,\"method\":\"configManager.setConfig\",\"params\":{" +
					"\"name\":\"NetLight\",\"table\":{\"Enable\":false}}}";
			SDK.ExtCommandReq(1, device.sid, setBreath.getBytes(), setBreath.getBytes().length);
		} else {
			breathing_lamp.setTag("on");
			breathing_lamp.setRightImg(R.drawable.st_switch_on);
			breathLamp = true;
			String setBreath = "{\"id\":165,\"method\":\"configManager.setConfig\",\"params\":{" +
					"\"name\":\"NetLight\",\"table\":{\"Enable\":true}}}";
			SDK.ExtCommandReq(1, device.sid, setBreath.getBytes(), setBreath.getBytes().length);
		}
	}

	//设置“告警云存储”开关的状态
	public void clickAlarmCloud(View view) {
		// Toggles cloud1 and cloud2 together, then sends eight setConfig commands. Ids 168 and
		// 1681-1683 set MotionDetect[0] Enable, RecordEnable, SnapshotEnable and TimeSection from
		// cloud1. Ids 169 and 1691-1693 set the same four for BlindDetect[0] from cloud2.
		String tag = (String) cloud.getTag();
		if ("on".equals(tag)) {
			cloud.setTag("off");
			cloud.setRightImg(R.drawable.st_switch_off);
			cloud1 = false;
			cloud2 = false;
			line_cloud.setVisibility(View.GONE);
			cloudStorage.setVisibility(View.GONE);
			alarmPush.setVisibility(View.GONE);
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
		} else {
			cloud.setTag("on");
			cloud.setRightImg(R.drawable.st_switch_on);
			cloud1 = true;
			cloud2 = true;
			line_cloud.setVisibility(View.VISIBLE);
			cloudStorage.setVisibility(View.VISIBLE);
			alarmPush.setVisibility(View.VISIBLE);
			line1.setVisibility(View.VISIBLE);
		}

		// Concatenating the boolean writes a bare JSON true or false as the table value.
		String setCloud1 = "{\"id\":168,\"method\":\"configManager.setConfig\",\"params\":{" +
				"\"name\":\"MotionDetect[0].Enable\",\"table\":"+cloud1 + ",\"options\":\"\"}}";
		SDK.ExtCommandReq(1, device.sid, setCloud1.getBytes(), setCloud1.getBytes().length);

		String setCloud11 = "{\"id\":1681,\"method\":\"configManager.setConfig\",\"params\":{\"name\":\"MotionDetect[0].EventHandler.RecordEnable\",\"table\":"+cloud1+",\"options\":\"\"}}";
		SDK.ExtCommandReq(1, device.sid, setCloud11.getBytes(), setCloud11.getBytes().length);

		String setCloud12 = "{\"id\":1682,\"method\":\"configManager.setConfig\",\"params\":{\"name\":\"MotionDetect[0].EventHandler.SnapshotEnable\",\"table\":"+cloud1+",\"options\":\"\"}}";
		SDK.ExtCommandReq(1, device.sid, setCloud12.getBytes(), setCloud12.getBytes().length);

		// Seven rows of six entries, each spanning 00:00:00-23:59:59, with the first entry of a
		// row prefixed 1 and the rest 0; the same table is sent whether the switch turned on or
		// off.
		String setCloud13 = "{\"id\":1683,\"method\":\"configManager.setConfig\",\"params\":{\"name\":\"MotionDetect[0].EventHandler.TimeSection\",\"table\":[[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"]],\"options\":\"\"}}";
		SDK.ExtCommandReq(1, device.sid, setCloud13.getBytes(), setCloud13.getBytes().length);

		String setCloud2 = "{\"id\":169,\"method\":\"configManager.setConfig\",\"params\":{\"name\":\"BlindDetect[0].Enable\",\"table\":"+cloud2+",\"options\":\"\"}}";
		SDK.ExtCommandReq(1, device.sid, setCloud2.getBytes(), setCloud2.getBytes().length);

		String setCloud21 = "{\"id\":1691,\"method\":\"configManager.setConfig\",\"params\":{\"name\":\"BlindDetect[0].EventHandler.RecordEnable\",\"table\":"+cloud2+",\"options\":\"\"}}";
		SDK.ExtCommandReq(1, device.sid, setCloud21.getBytes(), setCloud21.getBytes().length);

		String setCloud22 = "{\"id\":1692,\"method\":\"configManager.setConfig\",\"params\":{\"name\":\"BlindDetect[0].EventHandler.SnapshotEnable\",\"table\":"+cloud2+",\"options\":\"\"}}";
		SDK.ExtCommandReq(1, device.sid, setCloud22.getBytes(), setCloud22.getBytes().length);

		String setCloud23 = "{\"id\":1693,\"method\":\"configManager.setConfig\",\"params\":{\"name\":\"BlindDetect[0].EventHandler.TimeSection\",\"table\":[[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"],[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"]],\"options\":\"\"}}";
		SDK.ExtCommandReq(1, device.sid, setCloud23.getBytes(), setCloud23.getBytes().length);


	}

	//设置“告警上传照片”开关的状态
	public void clickCloud(View view) {
		// Toggles alarmCloudRecord from the tag and sends MNAlarmCloudRecord[0].Enable with id
		// 152.
		String tag = (String) cloudStorage.getTag();
		if ("on".equals(tag)) {
			cloudStorage.setTag("off");
			cloudStorage.setRightImg(R.drawable.st_switch_off);
			alarmCloudRecord = false;
		} else {
			cloudStorage.setTag("on");
			cloudStorage.setRightImg(R.drawable.st_switch_on);
			alarmCloudRecord = true;
		}
		String setMNAlarmCloudRecord = "{\"method\":\"configManager.setConfig\",\"params\":{" +
				"\"name\":\"MNAlarmCloudRecord[0].Enable\",\"table\":" + alarmCloudRecord + ",\"options\":\"\"},\"id\":152}";
		SDK.ExtCommandReq(1, device.sid, setMNAlarmCloudRecord.getBytes(), setMNAlarmCloudRecord.getBytes().length);
	}

	//设置告警推送
	public void clickAlarmPush(View view) {
		// Any nonzero value counts as on and becomes 0; only 0 becomes 1. The shared ConstantValue
		// field holds the state, not alarmEnable.
		if (ConstantValue.alarmEnable == 0) {
			ConstantValue.alarmEnable = 1;
			alarmPush.setRightImg(R.drawable.st_switch_on);
			alarmPush.setTag("on");
		} else {
			ConstantValue.alarmEnable = 0;
			alarmPush.setRightImg(R.drawable.st_switch_off);
			alarmPush.setTag("off");
		}

		// For sid A1 turning on, this builds A1|{"type":1,"action":112,"sid":"A1","on_off":1}.
		String setAlarm = device.sid + "|{" + "\"type\":1," + "\"action\":112,"
				+ "\"sid\":" + "\"" + device.sid + "\"," + "\"on_off\":"
				+ ConstantValue.alarmEnable + "}";
		Log.i("andy", "发送告警命令：" + setAlarm);
		SDK.SendJsonPck(0, setAlarm);
	}

	//设置告警推送时段
	public void clickAlarmRange(View view) {
		Toast.makeText(this, "告警推送时段设置......", Toast.LENGTH_SHORT).show();
	}


	/**
	 * 获取固件版本
	 */
	private void getVersion(String did) {
		// Sends a GET to /rest/getVersion with did, lang, apiKey, userId, a millisecond timeStamp
		// and a sign built by FileUtil.getParams from did, the timestamp, an empty string and the
		// language.
		RequestParams requestParams = new RequestParams();
		long timeStamp = System.currentTimeMillis();
		requestParams.put("did", did);
		requestParams.put("lang", _language);
		requestParams.put("apiKey", Constants.apikey);
		requestParams.put("userId", Constants.userid);
		requestParams.put("timeStamp", timeStamp);
		requestParams.put("sign", FileUtil.getParams(did, timeStamp, "", _language));
		HttpUtil.get(Constants.hostUrl + "/rest/getVersion", requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.d("andy", "response:" + response);
				try {
					// "notonline" shows offline and closes the screen, "notupver" shows latest,
					// and "error" shows the error text. Any other value is the version, which is
					// also kept for UpdateActivity.
					if (response.has("ver")) {
						//若“ver”字段的值为“notonline”，则说明设备不在线
						if("notonline".equals(response.getString("ver"))){
							dev_item_version.setText(getString(R.string.dev_offline));
							progressHUD.dismiss();
							Toast.makeText(SETMainActivity.this, getResources().getString(R.string.dev_offline), Toast.LENGTH_SHORT).show();
							finish();
						}else if ("notupver".equals(response.getString("ver"))) {
							dev_item_version.setText(getResources().getString(R.string.st_latest));
						}else if ("error".equals(response.getString("ver"))) {
							dev_item_version.setText(getString(R.string.Err_Error));
						} else {
							dev_item_version.setText(response.getString("ver"));
							updateInfo.putString("ver", response.getString("ver"));
						}
					}
					if (response.has("upver")) {
						// An upver that is none of the three marker values hides the version text
						// and reveals the update button.
						if (!"notonline".equals(response.getString("upver"))&&!"notupver".equals(response.getString("upver"))&&!"error".equals(response.getString("upver"))) {
							dev_item_version.setVisibility(View.GONE);
							btn_update.setText(getResources().getString(R.string.st_update));
							btn_update.setVisibility(View.VISIBLE);
							updateInfo.putString("upver", response.getString("upver"));
						}
					}
					if (response.has("data")) {
						JSONObject jso = new JSONObject(response.getString("data"));
						if (jso.has("file_desc")) {
							updateInfo.putString("file_desc", jso.getString("file_desc"));
						}
					}

					// A code field in the response is shown as the SDK's error string for that
					// code.
					if (response.has("code")) {
						APP.ShowToast(SDK.GetErrorStr(response.getInt("code")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Only multi-channel screens dismiss here; single-channel screens wait for
					// device replies or the timer.
					if(progressHUD.isShowing() && device.channels>1){
						progressHUD.dismiss();
					}
				}
			}

			@Override
	        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Log.d("andy", "failure~~");
	        }
		});
	}

	/**
	 * The runnable reposts itself every 1000 ms. On tick 10, if the progressHUD is still showing,
	 * it dismisses it, shows the network toast and finishes. The count keeps rising afterwards,
	 * but the equality test fires only once.
	 */
	private void setTimer() {
		try {
			mTimer = new Runnable() {
				@Override
				public void run() {
					progress++;
					if(progress==10){
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(progressHUD.isShowing()){
									progressHUD.dismiss();
									Toast.makeText(SETMainActivity.this, getResources().getString(R.string.st_internet_unnormal), Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						});
					}
					// onDestroy nulls handler, and that stops the reposting.
					if (handler != null) {
						handler.postDelayed(this, 1000);
					}
				}
			};
			handler.postDelayed(mTimer, 1000);
		} catch (Exception e) {
			LogUtil.e("SETMainActivity", ExceptionsOperator.getExceptionInfo(e));
		}
	}
	

	/** The query thread's looper, which runs until the screen goes. */
	private volatile Looper _queryLooper;

	@Override
	protected void onDestroy() {
		// Unregistering first stops replies from reaching the views, and quitting the looper lets
		// the query thread end.
		unregisterReceiver(receiver);
		if (_queryLooper != null) {
			_queryLooper.quit();
		}
		handler = null;
		mTimer = null;
		mHandler = null;
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Clearing the statics before super.finish makes any later broadcast take the null-device
		// branch.
		device = null;
		instance = null;
		// Removes pending timer ticks so the timeout cannot fire after the screen closes.
		if (mTimer != null) {
			mHandler.removeCallbacks(mTimer);
			handler.removeCallbacks(mTimer);
		}
		// When no player instance exists, the main screen is switched to view 0 and reloaded.
		if (Fun_RealPlayerOpenGL.instance == null) {
			APP.GetMainActivity().ShowXView(0);
			Main.Instance.NewMainreLoad();
		}
		super.finish();
	}
}
