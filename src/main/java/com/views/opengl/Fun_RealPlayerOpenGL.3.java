package com.views.opengl;

import P2P.SDK;
import P2P.ViESurfaceRenderer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.HttpUtil;
import com.bean.DeviceParcel;
import com.ctrl.XButton;
import com.ctrl.XImageBtn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prilalix.prilalix.R;
import com.utils.DateUtil;
import com.utils.FileUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;
import com.views.Dlg_WaitForActivity;
import com.views.Fun_Cloud;
import com.views.analog.camera.audio.AudioQueue;
import com.views.analog.camera.audio.AudioRecorder;
import com.views.opengl.yuv.GLFrameRenderer;
import com.views.setting.UpdateActivity;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "WrongCall", "NewApi", "ClickableViewAccessibility", "SimpleDateFormat" })
public class Fun_RealPlayerOpenGL extends Activity implements View.OnClickListener, View.OnTouchListener, SurfaceTexture.OnFrameAvailableListener {
	public static Fun_RealPlayerOpenGL instance = null;
	// Static, so the GPU state is shared across instances of this activity.
	public static boolean isGpu = false;		// GPU开启状态
	public static int _paly = 0;						// 视频播放状态
	public static boolean hasUpVersion = false;
	public boolean isPlayBack = false;
	private MyHandler _handler = null;
	private Dlg_WaitForActivity _dlgWait = null;
	private int channelNo;
	private int channels;
	private int isowner;
	private int isNvr;// 是否是NVR 0 摄像机 1 NVR
	private boolean _isRightsRecord;// 是否有录像權限
	private TextView _streamSet;// 码流设定
	private Button _streamSet2;
	/** View控件 */
	private RelativeLayout _linearTimeLine;
	private BaseApplication baseApp;
	private ScaleScrollView scrollView;
	private ScaleScrollViewAlarm scrollViewAlarm;
	private LinearLayout.LayoutParams params;
	private FrameLayout framelayout;
	private ImageView  mQrLineView;
	private static String yyyyMMdd;
	private Calendar calendar;
	private TextView _devName;
	private TextView _result;
	private ScaleAnimation animation;
	private String devName;
	private String devSid;
	private int devAudioInput;
	private int devAudioOutput;
	private Button prevday, nextday;
	private XButton _cardBtn, _cloudBtn;
	private Bundle updateInfo;
	private LinearLayout flow;
	private LinearLayout llFirm;
	private TextView btnGo,btnWait;
	private FrameLayout tops;
	public VideoBackHandler videoHandler;
	private TextView tv_live;
	private FrameLayout _hreadframeLayout;
	private LinearLayout linear_cloud;
	private LinearLayout linear_card;
	private LinearLayout linear_timeTools;
	private LinearLayout linear_bottomMemo;
	private LinearLayout linear_Yesterday;
	private int backFlag;
	private XImageBtn _audio;
	private XImageBtn _audio2;
	private ImageView _btnBack;
	private XImageBtn _btnGpu;
	private Button _btnSetting;
	private XImageBtn _btnTalk;
	private XImageBtn _btnTalk2;
	private XImageBtn _cut;
	private XImageBtn _cut2;
	String _language;
	public AudioQueue _sQueue;
	public AudioRecorder _talkPlayer;
	private XImageBtn _video;
	private XImageBtn _video2;
	private DeviceParcel device;
	private LinearLayout footer;
	public GLSurfaceView glView;
	private XImageBtn hds;
	private ImageView iv_fullscreen;
	private ImageView iv_volume;
	private int[] pixels;
	public GLFrameRenderer renderer;
	private LinearLayout talk_record;
	private TextView m_dataFlowView;
	private TextView p2pError;
	private int _stream;
	private int _StreamDefinition;
	private MyOnTouchListener myOnTouch;
	private boolean isP2PError;
	// Returns the default display size as {widthPixels, heightPixels}.
	private int[] getSize(){
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int []pixels =new  int[]{dm.widthPixels,dm.heightPixels};
		
		return pixels;
	}
	private int realFlag;
	private SharedPreferences _preferences;

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		setContentView(R.layout.realplay_opengl2);
		// Static reference to the current instance, replaced by each new onCreate.
		instance = this;
		tops = (FrameLayout) findViewById(R.id.hhheader);
		StatusBarUtil.darkMode(this);
		// 沉浸式布局
		StatusBarUtil.setPaddingSmart(this, tops);
		device = getIntent().getParcelableExtra("device");
		devName = device.devname;
		devSid  = device.sid;
		channelNo = device.channelNo;
		isowner = device.isowner;
		channels = device.channels;
		SharedPreferences listPreferences = getSharedPreferences("Device_List", Context.MODE_PRIVATE);
		// The key is plain string concatenation, so a sid of "abc" reads the key "abc153".
		_language = listPreferences.getString(device.sid + "" + 153, "");
		flow = (LinearLayout) findViewById(R.id.flow);
		// yyyyMMdd is static and only reset to today while _paly is 0, so the selected day
		// survives into a new instance.
		if (_paly == 0) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			yyyyMMdd = simpleDateFormat.format(new Date());
		}
		framelayout = (FrameLayout) findViewById(R.id.frame);
		_hreadframeLayout = (FrameLayout) findViewById(R.id.hhheader);
		params = (LinearLayout.LayoutParams) framelayout.getLayoutParams();
		m_dataFlowView = (TextView) findViewById(R.id.realplayer_dataflow_txt);
		 iv_fullscreen = (ImageView) findViewById(R.id.realplayer_flow_fullscreen);
		p2pError = (TextView) findViewById(R.id.realplayer_p2perror_txt);
		linear_Yesterday = (LinearLayout) findViewById(R.id.linear_yesterday);
		llFirm  = (LinearLayout) findViewById(R.id.firm_video);
		btnWait = (TextView) findViewById(R.id.wait_video);
		btnGo   = (TextView) findViewById(R.id.though_video);
		_streamSet = (TextView) findViewById(R.id.stream_setting);
		_streamSet.setOnClickListener(this);
		_streamSet2 = (Button) findViewById(R.id.stream_setting2);
		_streamSet2.setOnClickListener(this);
		tv_live = (TextView) findViewById(R.id.tview_cloudTovideo);
		prevday = (Button) findViewById(R.id.prevday);
		nextday = (Button) findViewById(R.id.nextday);
		_cloudBtn = (XButton) findViewById(R.id.btn_cloud);
		_cardBtn  = (XButton) findViewById(R.id.btn_card);
		linear_cloud = (LinearLayout) findViewById(R.id.linear_cloud);
		linear_card  = (LinearLayout) findViewById(R.id.linear_card);
		linear_timeTools = (LinearLayout) findViewById(R.id.linear_timeTool);
		linear_bottomMemo= (LinearLayout) findViewById(R.id.linear_bottom_memo);
		
		glView = (GLSurfaceView) findViewById(R.id.gl_SurfaceViewPlay1);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		renderer = new GLFrameRenderer(glView);
		// The GLES version must be set before setRenderer, and setRenderMode only works after it.
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(renderer);
		// Frames are drawn only when a render is requested, not continuously.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		glView.setOnTouchListener(this);
		
		ViESurfaceRenderer.ResetSurfaceHolder(this);
		 SharedPreferences sh = getSharedPreferences("wait_hours", Context.MODE_PRIVATE);

		 boolean flg = sh.getBoolean("keys", true);
		 String sids = sh.getString(devSid, "");
	     // The firmware check runs unless this device was deferred with the wait button, which
	     // stores the sid under its own key and clears "keys". A device that was never deferred is
	     // always checked.
	     if (!devSid.equals(sids)) {
	    	 getVersion(devSid);
		}
	     if (flg) {
		      if (devSid.equals(sids)) {
	               getVersion(devSid);
		     }
		}

		footer = (LinearLayout) findViewById(R.id.menu_pagefooter);
		_audio = (XImageBtn) findViewById(R.id.btn_play_audio);
		_cut   = (XImageBtn) findViewById(R.id.btn_play_cut);
		_video = (XImageBtn) findViewById(R.id.btn_play_video);
		_btnGpu = (XImageBtn) findViewById(R.id.btn_play_gpu);
		_btnTalk = (XImageBtn) findViewById(R.id.btn_play_talk);
		hds = (XImageBtn) findViewById(R.id.btnHds);
		hds.setOnClickListener(this);
		
		_audio2 = (XImageBtn) findViewById(R.id.btn_play_audio2);
		_cut2   = (XImageBtn) findViewById(R.id.btn_play_cut2);
		_video2 = (XImageBtn) findViewById(R.id.btn_play_video2);
		_btnTalk2 = (XImageBtn) findViewById(R.id.btn_play_talk2);
		
		_devName = (TextView) findViewById(R.id.dev_name);
		_linearTimeLine=(RelativeLayout) findViewById(R.id.linear_timeline);
		_btnSetting=(Button) findViewById(R.id.btn_setting_video);
		// More than one channel marks the device as an NVR. The label is 1-based, so channelNo 0
		// shows "channel:1".
		if (channels > 1) {
			_devName.setText(devName + " channel:" + (channelNo + 1));
			isNvr = 1;
			_btnSetting.setVisibility(View.GONE);
		} else {
			_devName.setText(devName);
		}
		calendar = Calendar.getInstance();
		baseApp = (BaseApplication) getApplication();
		videoHandler = new VideoBackHandler();
		_talkPlayer = new AudioRecorder();
		_sQueue = new AudioQueue();
		_result = (TextView) findViewById(R.id.result_text);
		scrollView = (ScaleScrollView) findViewById(R.id.scalePanel);
		scrollViewAlarm= (ScaleScrollViewAlarm) findViewById(R.id.scalePanelAlarm);
		// For a sub-user, settings are hidden and the time line stays hidden unless
		// _isRightsRecord is true after getSubUserRights().
		if (isowner == 0) {
			_btnSetting.setVisibility(View.GONE);
			getSubUserRights();
			if (!_isRightsRecord) {
				_linearTimeLine.setVisibility(View.GONE);
				linear_timeTools.setVisibility(View.INVISIBLE);
				linear_bottomMemo.setVisibility(View.INVISIBLE);
			}
		}
		// The clock text and calendar are set up only for owners or sub-users with record rights.
		if (isowner == 1 || _isRightsRecord) {
			_result.setText(DateUtil.getCurrentStringDate("yyyy-MM-dd HH:mm:ss"));
			scrollView.setCalendar(calendar);// 传递该窗口的日历对象给TimeListView
		}
	
		mQrLineView = (ImageView) findViewById(R.id.scale_data_line);
		// Scales X from 0 to 2 while Y stays 1, restarting forever with a 1200 ms cycle.
		animation = new ScaleAnimation(0, 2.00f, 1, 1);
		animation.setRepeatCount(-1);
		animation.setRepeatMode(Animation.RESTART);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(1200);
		talk_record = (LinearLayout) findViewById(R.id.ll_record);
		iv_volume = (ImageView) findViewById(R.id.iv_volume);
		_audio.setOnClickListener(this);
		_cut.setOnClickListener(this);
		_video.setOnClickListener(this);
		_btnGpu.setOnClickListener(this);
		_btnSetting.setOnClickListener(this);
		_btnTalk.setOnTouchListener(myOnTouch);
		_btnTalk2.setOnTouchListener(myOnTouch);
		
		
		_audio2.setOnClickListener(this);
		_cut2.setOnClickListener(this);
		_video2.setOnClickListener(this);
		
		iv_fullscreen.setOnClickListener(this);
		prevday.setOnClickListener(this);
		nextday.setOnClickListener(this);
		_cloudBtn.setOnClickListener(this);
		_cardBtn.setOnClickListener(this);
		_btnBack = (ImageView) findViewById(R.id.btn_back_videos);
		_btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaving playback returns to live. If GPU decoding was on, decoder model 1 is set
				// first and the GPU button is reset.
				if (isPlayBack) {
					realFlag = 0;
					backFlag = 0;
					if (isGpu) {
						SDK.SetDecoderModel(1, SDK._sessionIdContext);
						_btnGpu.SetImages(R.drawable.gpu_false,R.drawable.gpu_false);
						isGpu = false;
					}
					startRealPlayer();
				}else if (_paly == 2)  {
					// On a P2P error there is nothing to resume, so the page closes. Otherwise
					// live view restarts and the cloud alarm scale is cleared.
					if (isP2PError) {
						stop();
					}else {
						_btnTalk.setVisibility(View.VISIBLE);
						startRealPlayer();     
						clearCloudAlarmScaleView();
					}
				}else {
					stop();
				}     
			}
		});
		pixels = getSize();
			layout();
		if (_dlgWait == null) {
			_dlgWait = new Dlg_WaitForActivity(this, R.style.dialog);
			_dlgWait.setCancelable(true);
		}
		Fun_Cloud._isOpen = true;
		_handler = new MyHandler();
		_btnGpu.setClickable(true);
		_cut.setClickable(true);
		_preferences=getSharedPreferences("STREAM",Context.MODE_PRIVATE);
		// streamCode defaults to 1 (low). 0 is high and 2 is center; any other value leaves the
		// default texts.
		_stream=_preferences.getInt("streamCode", 1);
		if (_stream==0) {
			hds.SetImages(R.drawable.home_list_hds,R.drawable.home_list_hds);
			_streamSet.setText(getText(R.string.Video_pop_high).toString());
			_streamSet2.setText(getText(R.string.Video_pop_high).toString());
		}else if(_stream == 1){
			hds.SetImages(R.drawable.home_list_hds,R.drawable.home_list_lc);
			_streamSet.setText(getText(R.string.Video_pop_low).toString());
			_streamSet2.setText(getText(R.string.Video_pop_low).toString());
		}else if (_stream==2) {
			hds.SetImages(R.drawable.home_list_hds,R.drawable.home_list_bz);
			_streamSet.setText(getText(R.string.Video_pop_center).toString());
			_streamSet2.setText(getText(R.string.Video_pop_center).toString());
		}
		// The per-device flag defaults to 0. Streams are only queried for non-NVR devices at 0,
		// and 1 applies the stored stream instead.
		_StreamDefinition=_preferences.getInt(devSid, 0);
		if (_StreamDefinition==0&&isNvr==0) {
			getStreams();
		}else if (_StreamDefinition==1) {
			updateStream();
		}
		SharedPreferences preferences = getSharedPreferences("Device_List",	Context.MODE_PRIVATE);
		// Same concatenation: a sid of "abc" gives the keys "abc202" and "abc203".
		devAudioInput = preferences.getInt(devSid + 202, 0);// 设备输入
		devAudioOutput = preferences.getInt(devSid + 203, 0);// 设备输出
		// The cloud message list is fetched 2000 ms after creation on the thread that runs
		// onCreate.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				getCloudMsgListBytDay();
			}
		}, 2000);
		// 跳转到固件更新界面
		btnGo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				updateInfo.putString("dev_name", device.devname);
				updateInfo.putString("tig", "live");
				updateInfo.putString("dev_sid", device.sid);
				updateInfo.putString("dev_userId",device.userid);
				Intent intent = new Intent(Fun_RealPlayerOpenGL.this,UpdateActivity.class);
				intent.putExtras(updateInfo);
				startActivity(intent);
				llFirm.setVisibility(View.GONE);
				stop();
			}
		});
		// Deferring restores the video views and saves a per-device marker, so the next opening of
		// this device skips the version check.
		btnWait.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openDefaultAudio();
				hasUpVersion = false;
				flow.setVisibility(View.VISIBLE);
				llFirm.setVisibility(View.GONE);
				glView.setVisibility(View.VISIBLE);
				m_dataFlowView.setVisibility(View.VISIBLE);
				// 定义是否弹出固件更新界面的标值
				 SharedPreferences sh = getSharedPreferences("wait_hours",Context.MODE_PRIVATE);
				 SharedPreferences.Editor editor = sh.edit();
				 editor.putBoolean("keys", false);
				 editor.putString(devSid, devSid);
				 editor.commit();
			}
		});
	}
	private void getVersion(String deviceId) {
		RequestParams params = new RequestParams();
		long timeStamp = System.currentTimeMillis();
		params.put("did", deviceId);
		params.put("lang", _language);
		params.put("apiKey", com.utils.Constants.apikey);
		params.put("userId", com.utils.Constants.userid);
		params.put("timeStamp", timeStamp);
		// The sign is built from the same deviceId and timeStamp sent above, so both values must
		// stay the same between the params and the signature.
		params.put("sign",FileUtil.getParams(deviceId, timeStamp, "", _language));
		HttpUtil.get(com.utils.Constants.hostUrl + "/rest/getVersion", params,
			new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject jsonObj) {
					try {
						if (jsonObj.has("ver")) {
							// "notonline", "notupver" and "error" are status words, not versions.
							// Any other value is taken as the device firmware version.
							if ("notonline".equals(jsonObj.getString("ver"))) {
								// 不在线
								Log.i("dd", "");
							} else if ("notupver".equals(jsonObj.getString("ver"))) {
								// 无更新
								Log.i("dd", "");
							} else if ("error".equals(jsonObj.getString("ver"))) {
								// 请求异常
								Log.i("dd", "");
							} else {
								// 设备固件版本
								updateInfo.putString("ver",jsonObj.getString("ver"));
							}
						}
						// 是否显示更新界面
						if (jsonObj.has("upver")) {
							// Any value other than the three status words means a newer firmware
							// exists. The video area is hidden and audio closed so the update
							// prompt replaces playback.
							if ("notonline".equals(jsonObj.getString("upver"))) {
								// 不在线
								Log.i("dd", "");
							} else if ("notupver".equals(jsonObj.getString("upver"))) {
								// 无更新
							} else if ("error".equals(jsonObj.getString("upver"))) {
								// 请求异常
								Log.i("dd", "");
							} else {
								hasUpVersion = true;
								// 有新版本更新显示更新界面
								updateInfo.putString("upver",jsonObj.getString("upver"));
								llFirm.setVisibility(View.VISIBLE);
								flow.setVisibility(View.GONE);
								glView.setVisibility(View.GONE);
								m_dataFlowView.setVisibility(View.GONE);
								glView.setVisibility(View.GONE);
								m_dataFlowView.setVisibility(View.GONE);
								closeDefaultAudio();
							}
						}
						if (jsonObj.has("data")) {
							// "data" arrives as a JSON string, so it is parsed a second time to
							// reach "file_desc".
							JSONObject json = new JSONObject(jsonObj.getString("data"));
						    if (json.has("file_desc")) {
								updateInfo.putString("file_desc", json.getString("file_desc"));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					// 请求数据失败
					Log.i("dd", "");
				}
			});
	}
}
