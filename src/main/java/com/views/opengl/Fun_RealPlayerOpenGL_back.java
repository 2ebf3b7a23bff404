/*
 * Plays a device's video through the P2P SDK and draws it into a GLSurfaceView by way of
 * GLFrameRenderer. Software decoding feeds frames through DecoderQueueOpengl; GPU decoding goes
 * through DecoderDebugger, which writes into a SurfaceTexture built on the renderer's texture. The
 * same screen also plays recordings picked on the card timeline (ScaleScrollView) and cloud alarm
 * clips fetched through a curl context (ScaleScrollViewAlarm). It also handles snapshots, local
 * recording, push-to-talk, stream quality and a per-day cloud message list. Control mostly flows
 * through messages: glViewCreated sends 103 or 1002 to MyHandler, 103 starts a 5 s timer that
 * calls doPlay, and the connect results arrive on connectChannelP2PHandler or
 * alarmConnectChannelP2PHandler. State is shared through static fields of SDK and of this class
 * (_paly, isPlay, isGpu, index, startTime, endTime), so each path must reset them in the order the
 * teardown methods use.
 */
package com.views.opengl;

import P2P.SDK;
import P2P.ViESurfaceRenderer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.Message;
import com.adapter.RealCloudMsgAdapter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.backprocess.BackLoginThread;
import com.basic.APP;
import com.bean.DeviceParcel;
import com.ctrl.XButton;
import com.ctrl.XImageBtn;
import com.prilalix.prilalix.R;
import com.plugin.http.OkHttpUtils;
import com.plugin.http.callBack.StringCallback;
import com.utils.BitmapUtils;
import com.utils.Constants;
import com.utils.DateUtil;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.LogUtil;
import com.utils.SdCardUtils;
import com.views.BaseApplication;
import com.views.Dlg_WaitForActivity;
import com.views.Fun_Cloud;
import com.views.Main;
import com.views.analog.camera.audio.AudioQueue;
import com.views.analog.camera.audio.AudioRecorder;
import com.views.analog.camera.encode.DecoderDebugger;
import com.views.analog.camera.encode.DecoderQueueOpengl;
import com.views.opengl.yuv.GLFrameRenderer;
import com.views.setting.SETMainActivity;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;

import org.json.JSONException;

/**
 * The activity is the click listener for every button and the touch listener for the GL view,
 * where it handles pan, zoom and taps. It is also the frame-available listener of the hardware
 * decoder's SurfaceTexture, but that callback is empty, so frames appear only when something calls
 * glView.requestRender.
 */
@SuppressLint({"WrongCall", "NewApi", "ClickableViewAccessibility",
		"SimpleDateFormat" })
public class Fun_RealPlayerOpenGL_back extends Activity implements
		View.OnClickListener, View.OnTouchListener, SurfaceTexture.OnFrameAvailableListener {

	private String TAG = Fun_RealPlayerOpenGL_back.class.getSimpleName();
	// Static handle to the running activity; onCreate sets it and onDestroy clears it.
	public static Fun_RealPlayerOpenGL_back instance = null;
	// Static flag set once a live channel or a playback session is open. Most teardown paths clear
	// it before closing SDK resources, which keeps a second teardown from closing them again.
	public static boolean isPlay = false;
	// Result of P2PCreateChannel or PlaybackCtrl. A negative value is an SDK error code, which
	// message 101 shows through SDK.GetErrorStr.
	public  static int _playId = 0;
	// True while GPU decoding is selected. The code pairs it with SDK.SetDecoderModel(0); software
	// decoding uses model 1.
	public  static boolean isGpu = false;
	// Static, so the mode outlives an instance. stop() puts it back to 0, startCloudRecordPlay
	// sets 2, and a timeline seek sets 1.
	public static int _paly = 0; // 0 正常播放， 1 回放  2 报警消息推送
	// Position in dirInfoList of the card recording being played, or -1 for none. backClose
	// advances it to reach the next file, and stop() resets it.
	private static int index = -1;
	// Step added to or taken from renderer.scaleX/scaleY on each zoom or swipe move that passes
	// its threshold.
	public static float change = 0.1f;
	public boolean isPlayBack = false; // 区别是否是录像回放
	public boolean isMsgPlay = false;
	// Created on the UI thread with the activity; mPollTask reposts itself here, so its later runs
	// happen on the UI thread.
	Handler taskHandler = new Handler();
	private MyHandler _handler = null;
	public boolean isResume = false;
	// Gate for each 5 s timer tick in startTimer. stopTimer and errorP2PConnect clear it; messages
	// 103 and -5000 set it again after restarting the timer.
	public static boolean _runFlag = true;

	private Dlg_WaitForActivity _dlgWait = null;

	// glView is the drawing target for both decode paths. mSurfaceTexture and mSurface are built
	// once in glViewCreated around the renderer's texture, and are released in onDestroy.
	public GLSurfaceView glView;
	public SurfaceTexture mSurfaceTexture;
	private Surface mSurface; 
	public GLFrameRenderer renderer; 
	// Software-decode frame queue that feeds renderer. It is created when a channel opens in
	// software mode and is stopped and nulled when switching to GPU, on disconnect, and in every
	// teardown path.
	public DecoderQueueOpengl _decoderQueue;
	
	 // Touch modes for onTouch: DRAG pans or swipes, ZOOM pinches, NONE ignores moves after a
	 // second finger lifts.
	 static final int NONE = 0; 
	 static final int DRAG = 1; 
	 static final int ZOOM = 2; 
 
	 // Pointer position from the previous touch event, used to turn ACTION_MOVE into pan deltas.
	 private float mPreviousY; 
	 private float mPreviousX;

	//截图相关
	private final int MAX_IMG_BUFFER_SIZE = 12288000;
	// Raw buffer lent to BitmapUtils.getScreenBitmap. It is allocated once, at MAX_IMG_BUFFER_SIZE
	// bytes, on the first snapshot attempt and then reused.
	private byte[] m_imageData = null;
	private Bitmap m_imageBitmap = null;
	public DecoderDebugger _decoderDebugger = null;
	
	private FrameLayout _hreadframeLayout;
	private FrameLayout framelayout;
	private TextView _devName;
	private LinearLayout.LayoutParams params;
	// Screen size from getSize as {width, height}; layout() treats width > height as landscape.
	private int[] pixels;
	private RelativeLayout _linearTimeLine;

	// 通道号
	private int channelNo = 0;
	// A count above 1 marks the device as multi-channel, which sets isNvr to 1 in onCreate.
	private int channels = 0;
	// 1维 是主人 0维 子帐号
	private int isowner = 0;
	// isNvr 1 changes several paths: sound starts without a capability check, talk is refused, and
	// the card storage mode is assumed.
	private int isNvr = 0;
	// Sub-account permission bitmask from Constants._subUserList; getSubUserRights derives the two
	// booleans below from it.
	private int _subUserState = 0;
	private boolean _isRightsTalk = false;
	private boolean _isRightsRecord = false;

	private String devName = "";
	private String devSid = "";

	// 录像回放相关
	private BaseApplication baseApp;

	private Calendar calendar;

	private Button nextday, prevday;
	private TextView _result;
	private TextView tv_live;

	// Index of the card file that the last timeline seek started; a new seek compares against it.
	private int current_position = -1;
	private boolean isScroll = false;
	// Recording chosen on the timeline. VideoBackHandler sets it to the first file of the day, and
	// findView reads its start hour.
	private RecordTimeBean m_dirInfo = null;
	private TextView m_dataFlowView = null;
	long m_totalDataFlow = 0;
	private TextView p2pError = null;
	private List<RecordTimeBean> dirInfoList = new ArrayList<RecordTimeBean>();
	private List<RecordTimeBean> dirInfoAlarmList = new ArrayList<RecordTimeBean>();
	// 扫光线
	private boolean mQrLineIsShow = true;
	private ImageView mQrLineView;
	private ScaleAnimation animation;
	private Button _btnBack;
	// Day whose card recordings are listed, as yyyy-MM-dd. It is static, so a new instance in
	// playback mode keeps the previous day.
	private static String yyyyMMdd;
	// Start of the range passed to SDK.PlaybackCtrl; it is set from the timeline text or the next
	// file in backClose.
	private static String startTime;

	// End of the playback range. VideoBackHandler sets it to the end of the day's last file.
	private static String endTime;
	// Name of the SharedPreferences file that stores the chosen stream ("streamCode") and each
	// device's stream definition, keyed by devSid.
	private final String STREAM = "STREAM";
	// Selected stream: 0 high, 1 low (fluent), 2 center, following the labels set in onCreate.
	private int _stream = 1;
	// Device stream capability cached per devSid. 0 means unknown, so the device is asked through
	// getStreams; 1 makes updateStream drop the center stream to low.
	private int _StreamDefinition = 2;
	// Set when a recording list request has been made or playback mode started; message 1003 and
	// alarm-clip mode clear it.
	public boolean _isBack = false;
	// True in landscape (full screen). Shared handlers then update the full-screen copies of the
	// buttons (_audio2, _cut2, ...).
	private boolean _isScreen = false;
	private MyOnTouchListener myOnTouch = new MyOnTouchListener();

	private ImageView iv_fullscreen;

	/**
	 * 对讲动画
	 */
	private LinearLayout talk_record;
	private ImageView iv_volume;
	// Audio capabilities read in onCreate from the "Device_List" preferences, under devSid with
	// 202 and 203 appended. Both must be 1 for talk.
	private int devAudioInput = 0;
	private int devAudioOutput = 0;

	// add for cloud
	private ScaleScrollView scrollView;
	private ScaleScrollViewAlarm scrollViewAlarm;
	// Receives the parsed card recording list: case 1 fills the timeline, and case 2 clears it
	// when there is nothing to show.
	public VideoBackHandler videoHandler;

	private ListView listViewMsg = null;
	private LinearLayout linear_cloud = null;
	private LinearLayout linear_card = null;
	
	private LinearLayout linear_timeTools = null;
	private LinearLayout linear_bottomMemo = null;

	// Polls _talkPlayer.volume every 100 ms to animate the talk volume icon. The ACTION_DOWN
	// handler starts the first run on a plain thread; taskHandler.removeCallbacks stops the chain
	// on release.
	private Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			try {
				int mVolume = _talkPlayer.volume;
				updateVolume(mVolume);
				taskHandler.postDelayed(mPollTask, 100);
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}
	};

	// Timer that reports the download rate each second; only one runs at a time because
	// startRefreshDataSpeedInfoThread cancels any earlier one.
	public Timer _dataTimer = null;
	@SuppressLint("HandlerLeak")
	Handler refreshSpeedHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg != null && msg.getData().containsKey("dataStr")) {
				String dataStr = msg.getData().getString("dataStr");
				if (m_dataFlowView != null) {
					m_dataFlowView.setText(dataStr);
				}
			}
		}
	};
	
	// Set to 1 when the time picked on the timeline falls inside a recording; cleared once
	// playback of that file is requested.
	int isFileFlag = 0;
	// Ensures a timeline seek turns GPU decoding off only once per playback session; stop() and
	// the back paths reset it.
	private int backFlag = 0;
	// Time of the last accepted timeline seek, used to drop seeks that arrive less than a second
	// apart.
	long t1 = 0;
	private String alarmTime="";
	// Guard for startRealPlayer: 1 while a switch back to live is under way, reset to 0 once a
	// channel opens or the user backs out of playback.
	private int realFlag = 0;
	// Gates updateTimeView. It is false while another day's list is being fetched, so incoming
	// frame times do not move the timeline.
	private boolean isUpdateView = true;
	// Number of snapshot attempts made for the current capture; h264DecoderSnapImg gives up on the
	// tenth.
	private int screenCount = 0;
	// GPU decode state: 0 waits for an I-frame, 1 decodes, -1 blocks both steps while switching
	// back to software.
	private int i_flag = 0;
	// Starts true. stop() tears down only while it is true and then clears it, so repeated calls
	// do nothing until onStop sets it again; setBitmap also draws only while it is true.
	public boolean isStop = true;
	long[] _sessionId = new long[1];

	// Failed connect attempts in a row. The third one reports the error through errorP2PConnect,
	// which resets the count.
	private int p2p_Count = 0;
	// 用来设置窗口
	private int videoWindowIndex = 1;
	// Play type given to doPlay: 0 is live video. changeStream and the connect handler only close
	// the wait dialog for 1.
	private int _type = 0;
	
	// Connection id of the talk session, taken from the connect result; stopTalk removes its
	// channel context with it.
	public long talkConnectID=0;

	/**
	 * 连接上设备
	 */
	@SuppressLint("HandlerLeak")
	private Handler connectChannelP2PHandler = new Handler() {
		// Handles the SDK connect result, read from the Context, Status, connectID and isTalking
		// bundle keys. Talk results start the recorder; video results open the channel and start
		// the decode and audio queues. Failures are routed to reconnect (-5000) or to an error
		// display (-4996/-4997).
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				Bundle bdData = msg.getData();
				long lContext = (long) bdData.getLong("Context");
				int nStatus = (int) bdData.getInt("Status");

				long lConnectID = (long) bdData.getLong("connectID");
				boolean isTalking = bdData.getBoolean("isTalking");
				// Handle message
				if (isTalking) {
					// Only a zero status is acted on for talk. On success the talk context is
					// stored where SDK.TalkCtrl and stopTalk read it.
					if (nStatus == 0) {
						long t3 = System.currentTimeMillis();
						SDK._sessionIdContextTalk = lContext;
						_talkPlayer.Start();
						// 关闭等待的进度条
						closeWait();
						// 对讲的连接返回 重启对讲的按钮可点击
						_btnTalk.setClickable(true);
						talkConnectID = lConnectID;
						Log.i(TAG,"对讲lConnectID="+lConnectID);

						long t4 = System.currentTimeMillis();
						System.out.println("test22   对讲成功 。。。。time="+ (t4 - t3));
					}
				} else {

					// A successful video connect must cancel the 12 s timeout (message 110) that
					// doPlay posted; otherwise that message would report a failure after playback
					// had started.
					if (nStatus == 0) {

						if (_handler != null) {
							_handler.removeMessages(110);
						}
						SDK._isP2pSuccess = false;
						SDK._sessionIdContext = lContext;// sessionid
						// Decoder model 1 goes with software decoding; in GPU mode the model set
						// when the user enabled GPU is kept.
						if (!isGpu) {
							SDK.SetDecoderModel(1, SDK._sessionIdContext);
						}
						// The trailing numeric arguments are fixed for every live channel; the
						// same call is repeated in changeStream when the stream changes.
						_playId = SDK.P2PCreateChannel(
								SDK._sessionIdContext, channelNo, _stream, 20,
								10000, 352, 288);

						System.out.println("test22  doPlay = _playId= "+ _playId);

						if (_playId >= 0) {
							long t1 = System.currentTimeMillis();
							// 实时视频
							if (_type == 0) {
								isPlay = true;
								isPlayBack = false;
								if (_sQueue == null) {
									_sQueue = new AudioQueue();
								}
								// For devType 1, message 105 checks after 12 s that the decoder
								// actually started and stops the player if it did not.
								if (Fun_Cloud.devType == 1) {
									_handler.sendEmptyMessageDelayed(105, 12000);
								}
								if (_decoderDebugger != null)
									_decoderDebugger.flag = 0;
								// In software mode the wait dialog closes as soon as the channel
								// opens. In GPU mode it stays until h264Decoder sees the first
								// I-frame.
								if (!isGpu) {
									closeWait();
								} else {
									_decoderDebugger.canDecode = true;
								}
								// The decode queue is created lazily, so a reconnect that kept the
								// queue does not start a second one.
								if (_decoderQueue == null) {
									_decoderQueue = new DecoderQueueOpengl( renderer);
									_decoderQueue.Start();
								}
								// Allows the next -5000 disconnect to trigger a reconnect again.
								_flag5000 = 0;

								// Multi-channel devices get sound without a capability check;
								// devAudioInput is forced to 1 so the audio button works.
								if (isNvr == 1) {
									_sQueue.Start();
									_bSound = true;
									_audio.SetImages(R.drawable.real_audio1,
											R.drawable.real_audio1);
									_audio2.SetImages(R.drawable.real_audio1,
											R.drawable.real_audio1);
									devAudioInput = 1;
								} else {
										// Other devices start sound and talk only with both audio
										// input and output, and only for the owner or a
										// sub-account with the talk right. _isTalking is set
										// before sending 103, so that message starts another
										// connect round without showing the wait dialog.
										if (devAudioInput == 1) {
											if (devAudioOutput == 1) {
												if (isowner == 1
														|| (isowner == 0 && _isRightsTalk)) {
													_sQueue.Start();
													_bSound = true;
													_isTalking = true;
													_handler.sendEmptyMessage(103);
													_audio.SetImages(
															R.drawable.real_audio1,
															R.drawable.real_audio1);
													_audio2.SetImages(
															R.drawable.real_audio1,
															R.drawable.real_audio1);
												}
											}
									}
								}
							} else if (_type == 1) {
								closeWait();
							}

							// Re-arms startRealPlayer and starts the per-second rate display for
							// the new session.
							realFlag = 0;
							startRefreshDataSpeedInfoThread();

							long t2 = System.currentTimeMillis();
							System.out.println("test22   打洞成功 createChnl 。。。。time="+ (t2 - t1));
						} else {
							android.os.Message err_msg = new android.os.Message();
							err_msg.what = 101;
							err_msg.obj = _playId;
							_handler.sendMessage(err_msg);
						}
					} else {
						System.out.println("test22    收到 -5000  nStatus:"+ nStatus + "  isMsgPlay= " + isMsgPlay);
						// Connect errors are ignored while a cloud alarm clip is playing, since
						// that clip does not use this session.
						if (isMsgPlay == false) {
							// -5000 goes through closeNewSurface, so MyHandler's -5000 case does
							// the reconnect as a UI-thread message.
							if (nStatus == -5000) {
								closeNewSurface(SDK._sessionIdContext, -5000);
							} else {
								if ((nStatus == -4996) || (nStatus == -4997)) {
									APP.ShowToast(SDK.GetErrorStr(nStatus));
									// sdk stop解码
									stopPause();
									// 提示P2P错误
									p2pErrorShowAndGone(nStatus);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		};
	};
	/**
	 * 拨打报警下设备
	 */
	@SuppressLint("HandlerLeak")
	private Handler alarmConnectChannelP2PHandler = new Handler() {
		// Handles the connect result for card playback. On success it clears other channels, picks
		// the decoder model and starts PlaybackCtrl for startTime..endTime; on failure it retries
		// after -5000 or stops after -4996/-4997.
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				Bundle bdData = msg.getData();
				long lContext = (long) bdData.getLong("Context");
				int nStatus = (int) bdData.getInt("Status");
				// Handle message
				if (nStatus == 0) {
					// Closes any other open channel contexts before playback reuses the
					// connection.
					checkConnent();	
					
					SDK._sessionIdContext = lContext;
					// Unlike the live path, both decoder models are set explicitly here, and GPU
					// mode also unblocks DecoderDebugger.
					if (!isGpu) {
						SDK.SetDecoderModel(1, SDK._sessionIdContext);
					} else {
						SDK.SetDecoderModel(0, SDK._sessionIdContext);
						_decoderDebugger.canDecode = true;
					}
					
					// The last argument 1 opens playback; every close in this class passes 2 with
					// the same times.
					_playId = SDK.PlaybackCtrl(SDK._sessionIdContext, 0, "",
							startTime, endTime, channelNo, 1);
					LogUtil.i(TAG, " SDK [PlaybackCtrl] return=" + _playId
							+ " sessionID=" + SDK._sessionIdContext
							+ " SDK._connectId=" + SDK._connectId);
					if (_playId >= 0) {
						isPlay = true;
						isPlayBack = true;
						if (_decoderQueue == null) {
							_decoderQueue = new DecoderQueueOpengl( renderer);
							_decoderQueue.Start();
						}
						if (_sQueue == null) {
							_sQueue = new AudioQueue();
						}
						
						// Playback always starts with sound, whatever the device's audio
						// capabilities.
						_sQueue.Start();
						_bSound = true;
						_audio.SetImages(R.drawable.real_audio1,
								R.drawable.real_audio1);
						closeWait();
					} else {
						android.os.Message msg1 = new android.os.Message();
						msg1.what = 101;
						msg1.obj = _playId;
						_handler.sendMessage(msg1);
					}
				} else {
					LogUtil.d(TAG,"[PlaybackCtrl]收到 -5000  nStatus:" + nStatus);
					if (nStatus == -5000) {
						closeNewSurface(SDK._sessionIdContext, -5000);
					} else {
						if ((nStatus == -4996) || (nStatus == -4997)) {
							APP.ShowToast(SDK.GetErrorStr(nStatus));
							stop();
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		};
	};

	// Returns {widthPixels, heightPixels} of the default display; the values swap on rotation, so
	// onConfigurationChanged calls it again.
	private int[] getSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int[] pixels = new int[] { dm.widthPixels, dm.heightPixels, };
		return pixels;
	}

	// Builds the screen from the "device" parcel in the intent; its fields are read without a null
	// check, so the intent must carry it. The GL view is set up here, but connecting only starts
	// when glViewCreated runs.
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.realplay_opengl);
		instance = this;
		// Device name, sid, channel, ownership and channel count are copied out once; later code
		// uses the copies.
		device = (DeviceParcel) getIntent().getParcelableExtra("device");
		devName = device.devname;
		devSid = device.sid;
		channelNo = device.channelNo;
		isowner = device.isowner;
		channels = device.channels;

		// Only live mode resets the listed day to today; in playback mode the static day is kept.
		if (_paly == 0) {
			yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		}

		framelayout = (FrameLayout) this.findViewById(R.id.frame);
		
		_hreadframeLayout = (FrameLayout) this.findViewById(R.id.hhheader);
		
		params = (LinearLayout.LayoutParams) this.framelayout.getLayoutParams();
		m_dataFlowView = (TextView) this
				.findViewById(R.id.realplayer_dataflow_txt);
		iv_fullscreen = (ImageView) this
				.findViewById(R.id.realplayer_flow_fullscreen);
		p2pError = (TextView) this.findViewById(R.id.realplayer_p2perror_txt);
		// 设置码率
		_streamSet = (TextView) this.findViewById(R.id.stream_setting);
		_streamSet.setOnClickListener(this);

		// 设置全屏码流
		_streamSet2 = (Button) this.findViewById(R.id.stream_setting2);
		_streamSet2.setOnClickListener(this);
		tv_live = (TextView) this.findViewById(R.id.tview_cloudTovideo);
		prevday = (Button) this.findViewById(R.id.prevday);
		nextday = (Button) this.findViewById(R.id.nextday);

		_cloudBtn = (XButton) this.findViewById(R.id.btn_cloud);
		_cardBtn = (XButton) this.findViewById(R.id.btn_card);
		listViewMsg = (ListView) this.findViewById(R.id.real_cloudMsg_listView);
		linear_cloud = (LinearLayout) this.findViewById(R.id.linear_cloud);
		linear_card = (LinearLayout) this.findViewById(R.id.linear_card);
		linear_timeTools=(LinearLayout)this.findViewById(R.id.linear_timeTool);
		linear_bottomMemo=(LinearLayout)this.findViewById(R.id.linear_bottom_memo);
		glView =  (GLSurfaceView) this.findViewById(R.id.gl_SurfaceViewPlay1);
		 
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// OpenGL ES 2 renderer in render-when-dirty mode, so a frame is drawn only on
		// requestRender (h264Decoder, setBitmap, touch moves).
		renderer = new GLFrameRenderer(glView);
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(renderer); 
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY); 
		glView.setOnTouchListener(this);

		ViESurfaceRenderer.ResetSurfaceHolder(this);
		footer = (LinearLayout) findViewById(R.id.menu_pagefooter);
		_audio = (XImageBtn) this.findViewById(R.id.btn_play_audio);
		_cut = (XImageBtn) this.findViewById(R.id.btn_play_cut);
		_video = (XImageBtn) this.findViewById(R.id.btn_play_video);
		_btnGpu = (XImageBtn) this.findViewById(R.id.btn_play_gpu);
		_btnTalk = (XImageBtn) this.findViewById(R.id.btn_play_talk);

		 // 全屏时用到的控件
		_audio2 = (XImageBtn) this.findViewById(R.id.btn_play_audio2);
		_cut2 = (XImageBtn) this.findViewById(R.id.btn_play_cut2);
		_video2 = (XImageBtn) this.findViewById(R.id.btn_play_video2);
		_btnTalk2 = (XImageBtn) this.findViewById(R.id.btn_play_talk2); 

		_devName = (TextView) this.findViewById(R.id.dev_name);
		_linearTimeLine = (RelativeLayout) this
				.findViewById(R.id.linear_timeline);
		_btnSetting = (Button) this.findViewById(R.id.btn_setting_video);
		// Multi-channel devices show a 1-based channel number; for channelNo 0 the title reads
		// "name channel:1". The settings button is hidden for them.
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
		// 对讲控件
		_talkPlayer = new AudioRecorder();
		// Audio playback queue made up front; later paths may null it and recreate it when a
		// channel opens.
		_sQueue = new AudioQueue();
		_result = (TextView) findViewById(R.id.result_text);
		scrollView = (ScaleScrollView) findViewById(R.id.scalePanel);
		scrollViewAlarm=(ScaleScrollViewAlarm)findViewById(R.id.scalePanelAlarm);
		// 如果不能录像不需要拉回放
		if (isowner == 0) {
			_btnSetting.setVisibility(View.GONE);
			// 检查权限，如是否有录像权限，如果不能录像不能拉取录像
			getSubUserRights();
			// A sub-account without the record right gets no timeline and no time tools, so no
			// card playback can be started.
			if (_isRightsRecord == false) {
				_linearTimeLine.setVisibility(View.GONE);
				linear_timeTools.setVisibility(View.INVISIBLE);
				linear_bottomMemo.setVisibility(View.INVISIBLE);
			}
		}
		// The timeline starts at the current time for anyone allowed to see recordings.
		if (isowner == 1 || _isRightsRecord) {
			String strDate = DateUtil.getCurrentStringDate("yyyy-MM-dd HH:mm:ss");
			_result.setText(strDate);
			scrollView.setCalendar(calendar);
		}

		mQrLineView = (ImageView) this.findViewById(R.id.scale_data_line);
		// 扫光线动画
		animation = new ScaleAnimation(0.0f, 2.0f, 1.0f, 1.0f);
		// Scan line: it stretches horizontally from 0 to 2× over 1.2 s and restarts forever, until
		// message 105, 110, -5000 or the list result hides it.
		animation.setRepeatCount(-1);
		animation.setRepeatMode(Animation.RESTART);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(1200);
		talk_record = (LinearLayout) this.findViewById(R.id.ll_record);
		iv_volume = (ImageView) this.findViewById(R.id.iv_volume);
		
		_audio.setOnClickListener(this);
		_cut.setOnClickListener(this);
		_video.setOnClickListener(this);
		_btnGpu.setOnClickListener(this);
		_btnSetting.setOnClickListener(this);
		_btnTalk.setOnTouchListener(myOnTouch);
		_btnTalk2.setOnTouchListener(myOnTouch);
		// 全屏
		_audio2.setOnClickListener(this);
		_cut2.setOnClickListener(this);
		_video2.setOnClickListener(this);
		iv_fullscreen.setOnClickListener(this);
		prevday.setOnClickListener(this);
		nextday.setOnClickListener(this);
		_cloudBtn.setOnClickListener(this);
		_cardBtn.setOnClickListener(this);
		
		// The back button does the same as the hardware back key in onKeyDown: playback returns to
		// live with GPU off, an alarm clip returns to live unless a P2P error is shown, and
		// anything else stops and closes.
		_btnBack=(Button)this.findViewById(R.id.btn_back_video);
		_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlayBack) {
					realFlag = 0;
					backFlag = 0;
					if (isGpu) {
						SDK.SetDecoderModel(1, SDK._sessionIdContext);
						_btnGpu.SetImages(R.drawable.gpu_false,
								R.drawable.gpu_false);
						isGpu = false;
					}
					startRealPlayer();
				} else if (_paly == 2) {  
					if (isP2PError) {
						stop();
					} else {
						_btnTalk.setVisibility(View.VISIBLE);
						startRealPlayer(); 
						
						clearCloudAlarmScaleView();
					} 
				} else {
					stop();
				}
			}
		});

		// Sizes the video frame for the current orientation before the first frame arrives.
		pixels = getSize();
		layout();
		// The wait dialog is cancelable, so the user can dismiss it while a connect is still
		// pending.
		if (_dlgWait == null) {
			_dlgWait = new Dlg_WaitForActivity(this, R.style.dialog); 
			_dlgWait.setCancelable(true);
		}

		// 标志Fun_Cloud页面是否被打开
		Fun_Cloud._isOpen = true;
		// Both message handlers must exist before any SDK result or timer tick can post to them.
		_handler = new MyHandler();
		_btnGpu.setClickable(true);
		_cut.setClickable(true);
		// 视频码流相关
		_preferences = this.getSharedPreferences(STREAM, Activity.MODE_PRIVATE);
		// The saved stream choice defaults to 1 (low); the two stream buttons show the matching
		// label.
		_stream = _preferences.getInt("streamCode", 1);
		if (_stream == 0) {
			_streamSet.setText(getText(R.string.Video_pop_high).toString());
			_streamSet2.setText(getText(R.string.Video_pop_high).toString());
		} else if (_stream == 1) {
			_streamSet.setText(getText(R.string.Video_pop_low).toString());
			_streamSet2.setText(getText(R.string.Video_pop_low).toString());
		} else if(_stream == 2){
			_streamSet.setText(getText(R.string.Video_pop_center).toString());
			_streamSet2.setText(getText(R.string.Video_pop_center).toString());
		}

		// An unknown capability (0) on a single-channel device is queried with getStreams, and the
		// reply comes back to setDevStream. A known 1 is applied at once.
		_StreamDefinition = _preferences.getInt(devSid, 0); // 默认为0
		if (_StreamDefinition == 0 && isNvr == 0) {
			getStreams();
		} else if (_StreamDefinition == 1) {
			updateStream();
		}

		// 获发音，喊话 能力状态
		SharedPreferences p = getSharedPreferences("Device_List",
				Activity.MODE_PRIVATE);
		// Audio capabilities decide whether sound, talk and the audio button are allowed.
		devAudioInput = p.getInt(devSid + 202, 0);
		devAudioOutput = p.getInt(devSid + 203, 0);
		// Only owners load the cloud message list, through message 1015.
		if (isowner == 1) {
			_mHandler.sendEmptyMessage(1015);
		}
	}
	// Runs getCloudMsgListBytDay on a new thread; that method starts its own worker thread as
	// well.
	public void initCloudData() {
		try {
		new Thread(new Runnable() {
			@Override
			public void run() {
				getCloudMsgListBytDay();	
			}
		}).start();
		} catch (Exception e) {
		}
	}

	// Maps the recorder volume to five icons: 33 or less shows p1, 34 p2, 35 p3, 36–40 p4, above
	// 40 p5. For example, 37 fails the > 40 test and passes the > 35 test, so it shows p4.
	private void updateVolume(int volume) {
		try {
			if (volume <= 33) {
				iv_volume.setImageResource(R.drawable.p1);
			} else if (volume > 40) {
				iv_volume.setImageResource(R.drawable.p5);
			} else if (volume > 35) {
				iv_volume.setImageResource(R.drawable.p4);
			} else if (volume > 34) {
				iv_volume.setImageResource(R.drawable.p3);
			} else if (volume > 33) {
				iv_volume.setImageResource(R.drawable.p2);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// Replaces any running rate timer with one that starts after 40 ms and ticks every second.
	// Each tick reads P2PGetBitrate for the current session and skips when there is no session or
	// the result is negative.
	@SuppressLint("DefaultLocale")
	public void startRefreshDataSpeedInfoThread() {
		if (_dataTimer != null) {
			_dataTimer.cancel();
			_dataTimer = null;
		}

		if (_dataTimer == null) {
			_dataTimer = new Timer();
		}

		_dataTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (SDK._sessionIdContext != 0) {
					long kRet = SDK
							.P2PGetBitrate(SDK._sessionIdContext);
					if (kRet >= 0) {
						long dataFlowEachSecond = kRet;
						// The value is multiplied by 8 and then divided by 1024 and by 8, which
						// amounts to dividing by 1024; a reading of 51200 shows as "50.00KB/s".
						double curVideoBPS = (double) (((double) dataFlowEachSecond)) * 8;
						double byte_per_second = curVideoBPS / 1024 / 8;
						String dataStr = String.format(
								"%2.2fKB/s", byte_per_second);
						android.os.Message msg = new android.os.Message();
						msg.what = 0;
						Bundle bundle = new Bundle();
						bundle.putString("dataStr", dataStr);
						msg.setData(bundle);
						refreshSpeedHandler.sendMessage(msg);
					}
				}
			}
		}, 40, 1000);
	}

	public void stopRefreshDataSpeedInfoThread() {
		if (_dataTimer != null) {
			_dataTimer.cancel();
			_dataTimer = null;
		}
	}

	// 拉流
	@SuppressLint("InflateParams")
	private void showPopwindow() {
		// Shows the stream quality popup centered above whichever stream button is visible (the
		// full-screen one in landscape). The popup's three choices are handled in onClick.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// popupWindow
		View vPopupWindow = inflater.inflate(R.layout.realplayer_stream_pop, null, false);
		// 创建PopupWindow对象，指定宽度和高度
		_pWindow = new PopupWindow(this);
		_pWindow.setContentView(vPopupWindow);
		_pWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		_pWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// measure(0, 0) gives the popup its size before it is shown, which the centering needs.
		vPopupWindow.measure(0, 0);
		_pWindow.setFocusable(true); // 设置可以获得焦点
		_pWindow.setOutsideTouchable(true); // 设置可以触摸弹出框以外的区域
		// 显示在码率按钮上方居中
		int popupWidth = vPopupWindow.getMeasuredWidth();
		// Example: a button at x=300 and 100 px wide with a 160 px popup puts the popup at x = 300
		// + 50 - 80 = 270, and 10 px above the button's top.
		int popupHeight = vPopupWindow.getMeasuredHeight();
		int[] location = new int[2];
		if (_isScreen) {
			_streamSet2.getLocationOnScreen(location);
			_pWindow.showAtLocation(_streamSet2, Gravity.NO_GRAVITY, location[0]
					+ _streamSet2.getWidth() / 2 - popupWidth / 2, location[1]
					- popupHeight - 10);
		} else {
			_streamSet.getLocationOnScreen(location);
			_pWindow.showAtLocation(_streamSet, Gravity.NO_GRAVITY, location[0]
					+ _streamSet.getWidth() / 2 - popupWidth / 2, location[1]
					- popupHeight - 10);

		}
		// The back key only dismisses the popup and is consumed, so it does not reach the
		// activity's back handling.
		vPopupWindow.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
					_pWindow.dismiss();
				}
				return true;
			}
		});
		vPopupWindow.findViewById(R.id.stream_high).setOnClickListener(this);
		vPopupWindow.findViewById(R.id.stream_center).setOnClickListener(this);
		vPopupWindow.findViewById(R.id.stream_fluent).setOnClickListener(this);
	}
	 
	  @Override 
	 public void onFrameAvailable(SurfaceTexture surfaceTexture) { 
	  }
	    
	  // Receives a GL texture id, builds the SurfaceTexture and Surface around it and creates the
	  // hardware decoder on that surface, only the first time. Then it starts either card playback
	  // (_paly 1) or a live connect.
	  public void glViewCreated(int textureID) { 
	 try {
	  
		 if (_decoderDebugger == null) {
				mSurfaceTexture = new SurfaceTexture(textureID); 
				mSurface = new Surface(mSurfaceTexture);
				_decoderDebugger = new DecoderDebugger(mSurface,this); 
				mSurfaceTexture.setOnFrameAvailableListener(this);
			}
		 
		 // For playback, setting _i to 8 lets updateTimeView move the timeline after two frames
		 // (counts 9 and 10) instead of ten.
		 if (_paly == 1) {
				_handler.sendEmptyMessage(1002);
				init(yyyyMMdd);
				_isBack = true;
				_i = 8;
				startRefreshDataSpeedInfoThread();
			} else {
				_handler.sendEmptyMessage(103);
			}
	 } catch (Exception e) {
		LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
	}
 } 
  
	// Binds the day's recordings to the timeline and installs the seek listener. When the timeline
	// drag ends and no recording is running, it finds the file that holds the displayed time and
	// restarts playback there through message 1002.
	private void findView() {
		try {
			System.out.println("test22 findView...start....");
			scrollView.setTimeData(dirInfoList);
			// The scroll callbacks run outside the layout pass; the end callback does the seek,
			// and the change callback only updates the time text.
			scrollView.setValueChangeListener(new ScaleScrollView.OnValueChangeListener() {
				public void onValueChangeEnd(Calendar mCalendar) {
					try {
						isScroll = true;
						// 视频不在录像状态才能滑动
						if (!_isRecording) {
							// 滑动完后判断相交集合 更新文图剧
							long current_time = DateUtil.convertString2Date(
									_result.getText().toString(),
									"yyyy-MM-dd HH:mm:ss").getTime();
							// Linear search for the first file whose [start, end) range holds the
							// displayed time; a match records its index and sets isFileFlag.
							int i = 0;
							for (; i < dirInfoList.size(); i++) {
								RecordTimeBean dirInfo = dirInfoList.get(i);
								long start = dirInfo.startTime.getTimeInMillis();
								long end = dirInfo.endTime.getTimeInMillis();
								if (current_time >= start && current_time < end) {
									index = i;
									isFileFlag = 1;
									break;
								}
							}
							// 如有相同文件则不滑动
							if (index == current_position) {
								isScroll = false;
								if (isFileFlag == 1) {
									isScroll = true;
								}
							} else {
								if(index==-1){
									isPlay=false;
								isScroll = false;
								}
							}
							// A seek restarts playback only inside a file. Seeks less than a
							// second after the previous one are dropped: with t1 = 1000 and t2 =
							// 1500 the difference is 500, so the method returns and t1 becomes
							// 1500.
							if (isScroll && isFileFlag == 1) {
								long t2 = System.currentTimeMillis();
								// 每秒刷新一次
								if (t2 != t1 && t2 - t1 < 1000) {
									t1 = t2;
									return;
								}
								t1 = t2;
								current_position = index;
								m_dirInfo = dirInfoList.get(current_position);
								startTime = _result.getText().toString();
								LogUtil.d(TAG,m_dirInfo + "|" + startTime
												+ "|" + endTime);
								
								// Card playback is restarted in software mode; backFlag keeps this
								// switch to once per session.
								if (isGpu) {
									if (backFlag == 0) {
										backFlag = 1;
										_btnGpu.SetImages(R.drawable.gpu_false,
												R.drawable.gpu_false);
										isGpu = false;
									}
								}
								isUpdateView = true;
								// Local decoding is released before the new range is requested, so
								// frames from the old range are not queued behind the new ones.
								stopPause();

								ViESurfaceRenderer._flag = 0;
								_i = 0;
								isFileFlag = 0;
								// Marks playback mode; message 1002 then runs doBackPlay with
								// startTime set from the timeline and the day's endTime.
								_paly = 1;
								_handler.sendEmptyMessage(1002);
							}
						} else {
							APP.ShowToast(getText(R.string.alertMsg39).toString());
						}
					} catch (Exception e) {
					}

				}

				// 数值改变时回调
				@Override
				public void onValueChange(float value) {  
					_result.setText(scrollView.getTime());	
					if (_isRecording) {
						// 只是提示，不执行滚动
						APP.ShowToast(getText(R.string.alertMsg39).toString());
					} else {
						// 滑动位置松手后在执行获取录像逻辑
						if (_dlgWait != null && _dlgWait.isShowing()) {
						}
					}
				}
			});
			// A first recording that starts in hour 0 sets the scroll view's flag to 1 before the
			// redraw.
			Date date1 = m_dirInfo.startTime.getTime();
			Calendar startTime = Calendar.getInstance();
			startTime.setTime(date1);
			if (startTime.get(Calendar.HOUR_OF_DAY) == 0) {
				scrollView.flag = 1;
			}
			scrollView.postInvalidate();
			System.out.println("test22 findView...end....");
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));	
		}
	}

	// Binds the alarm clip range to its scale and installs a seek listener. A drag end during
	// cloud playback discards buffered data, works out a new download offset and restarts the
	// download with a new curl context.
	private void findViewCloudAlarm() {
		try {
			scrollViewAlarm.setTimeData(dirInfoAlarmList);
			scrollViewAlarm.setValueChangeListener(new ScaleScrollViewAlarm.OnAlarmValueChangeListener() {
				// 数值改变结束时回调
				@Override
				public void onValueChangeEnd(Calendar mCalendar) {
					try {
						// Seeking is only acted on while a cloud clip is playing.
						if (isMsgPlay) {
							openWait();
							isRange = true;
							
							SDK.CleanPool(_alarmContext);
							
							// The offset counts scale steps, taken as DateUtil's second difference
							// between the scale start and the picked time plus one. For example,
							// with evt_unit 8000 and a difference of 4, thresholdpricelen becomes
							// 40000.
							int item=DateUtil.getTimeDifferenceToSecond(scrollViewAlarm.startTime, alarmTime) + 1;
							thresholdpricelen=evt_unit*item;
							
							if (_decoderQueue != null) {
								_decoderQueue.Stop();
								_decoderQueue = null;
							}
							// The old download is finished and its context zeroed before a new one
							// is made; message 9 then restarts playback through doPlayMsg.
							SDK.CurldownloadFinish(_alarmContext);
							_alarmContext=0;
							_alarmContext = SDK.CurlSet();
							_mHandler.sendEmptyMessage(9);
						}
					} catch (Exception e) {
						closeWait();
					}

				}
				// 数值改变时回调
				@Override
				public void onValueChange(float value) { 
					alarmTime=scrollViewAlarm.getTime();
				}
			});
			scrollViewAlarm.postInvalidate();
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));	
		}
	}

	// Switches from card playback or a cloud alarm clip back to live video; it does nothing in
	// live mode or while realFlag shows a switch is under way. It closes the current playback or
	// clip, resets to today and sends 103 to reconnect.
	public void startRealPlayer() {
		try {
			// The nested if means both conditions must hold: realFlag 0, and playback or alarm
			// mode.
			if(realFlag == 0)
			if (isPlayBack || (_paly == 2)) {
				realFlag = 1;
				_backFlag = 0;
				isUpdateView = true;
				// Card playback is closed with PlaybackCtrl(..., 2), and the cloud download with
				// stopMsg, before the session itself is closed.
				if (isPlayBack) {
					isPlayBack = false;
					SDK.PlaybackCtrl(SDK._sessionIdContext, 0, "",
							startTime, endTime, channelNo, 2); // 关闭回放
				}
				if (isMsgPlay) {
					stopMsg();
				}
				if (SDK._sessionIdContext != 0) {
					SDK.P2PClose(SDK._sessionIdContext);
					SDK.RemoveChannelPlayContext(SDK
							.GetChannelIDByContext(SDK._sessionIdContext));
					SDK._sessionIdContext = 0;
				}
				// 释放本地
				stopPause();
				// stopPause ran while _paly still held 1 or 2, so its live-channel close branch
				// was skipped; the session had already been closed above.
				_i = 8;
				_paly = 0;

				// The list day goes back to today, and the cleared list makes the card tab fetch
				// it again.
				Date date = new Date();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				String currentDate = simpleDateFormat.format(date);
				yyyyMMdd = currentDate;
				dirInfoList.clear();
				// SDK.endFlag is reset so the next playback starts from a clean end state.
				SDK.endFlag = 0;
					
				if (tv_live.getVisibility() != View.GONE) {
					tv_live.setVisibility(View.GONE);
				}
				// Reconnects live video through the 5 s timer.
				_handler.sendEmptyMessage(103);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));	
		}
	}

	// Starts loading another day's recordings, with the timeline frozen until they arrive. Asking
	// for the day already shown only resets the scroll view's _isLoad.
	public void getBeforeDayList(final String day) {
		if (day.equals(yyyyMMdd) == false) {
			_backFlag = 0;
			isUpdateView = false;
			yyyyMMdd = day;
			dirInfoList.clear();
			_handler.sendEmptyMessage(305);
		} else {
			scrollView._isLoad = 0;
		}
	}

	// Requests the opposite orientation (sensor landscape or sensor portrait), which triggers
	// onConfigurationChanged.
	private void orientation() {
		Configuration cfg = getResources().getConfiguration();
		if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	// Applies the control changes for the current orientation. Going to landscape also ends
	// push-to-talk if it is held, since the portrait talk button is hidden. Going to portrait
	// restores the header and rate text and clears the full-screen window flags.
	public void isScreenChange() {
		Configuration mConfiguration = this.getResources().getConfiguration(); // 获取设置的配置信息
		int ori = mConfiguration.orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			m_dataFlowView.setVisibility(View.GONE);
			_hreadframeLayout.setVisibility(View.GONE);
			_isScreen = true;
			// Same release steps as ACTION_UP in MyOnTouchListener: TalkCtrl(2), sound flags
			// restored, overlay and polling stopped, both icon sets reset.
			if (_talkFlag == 1) {
				_talkFlag = 0;
				SDK.TalkCtrl(SDK._sessionIdContextTalk, 2);
				Constants.isOpenTalk = false;
				Constants.isOpenSound = true;
				talk_record.setVisibility(View.GONE);
				taskHandler.removeCallbacks(mPollTask);
				if (_bSound == false) {
					_bSound = true;
				}
				_btnTalk2.SetImages(R.drawable.talk1, R.drawable.talk1);
				_audio2.SetImages(R.drawable.real_audio1, R.drawable.real_audio1);
				_btnTalk.SetImages(R.drawable.talk1, R.drawable.talk1);
				_audio.SetImages(R.drawable.real_audio1, R.drawable.real_audio1);
			}
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			_hreadframeLayout.setVisibility(View.VISIBLE);
			m_dataFlowView.setVisibility(View.VISIBLE);
			footer.setVisibility(View.GONE);
			_isScreen = false;
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	/**
	 * 横竖屏切换
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-measures the screen, resizes the video frame and updates the controls for the new
		// orientation.
		super.onConfigurationChanged(newConfig);
		pixels = getSize();
		layout();
		isScreenChange();
	}

	// Sizes the video frame: landscape fills the screen, and portrait uses the full width and half
	// the height minus 200 px (a 1080×1920 screen gives 1080×760). For deviceType -1 it also makes
	// sure the renderer is in _is180Open mode 1.
	private void layout() {
		if (pixels[0] > pixels[1]) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			params.height = (pixels[1]);
			params.width = (pixels[0]);
			framelayout.setLayoutParams(params); 
			// Landscape alone sets scaleBase to 0.4; portrait leaves the renderer's value
			// unchanged.
			renderer.scaleBase=0.4f;
			if(Constants.deviceType==-1){
				if (renderer._is180Open !=1){
					renderer._is180Open=1;
					renderer.changeMatrix();
				}
			}
		} else {
			params.height = (pixels[1] / 2 - 200);
			params.width = (pixels[0]);
			framelayout.setLayoutParams(params); 
			if (Constants.deviceType == -1) {
				if (renderer._is180Open != 1) {
					renderer._is180Open = 1;
					renderer.changeMatrix();
				}
			}
		}
	}

	/**
	 * 处理数据截图
	 * 
	 * @param data
	 * @param len
	 */
	public void h264DecoderSnapImg(byte[] data, int len) {
		// Saves the current I-frame as the snapshot while _snapImg is set. An attempt succeeds
		// once snapPic reports at least 50 KB; attempts 1 through 9 retry, and the tenth call
		// gives up and sends 100, which deletes the file and shows an error.
		try {
			if (_snapImg) {
				screenCount++;
				if (screenCount < 10) {
					if (m_imageData == null) {
						m_imageData = new byte[MAX_IMG_BUFFER_SIZE];
					}
					m_imageBitmap = BitmapUtils.getScreenBitmap(data, m_imageData,len, SDK._width, SDK._height,SDK._sessionIdContext);
					// On success the bitmap reference is dropped and the cut button is enabled
					// again; the byte buffer is kept for the next capture.
					if (m_imageBitmap != null && snapPic(m_imageBitmap, _fileName) >= 50 * 1024) {
						_snapImg = false;
						screenCount = 0;
						m_imageBitmap = null;
						_cut.setClickable(true);
					}
				} else {
					_snapImg = false;
					screenCount = 0;
					_handler.sendEmptyMessage(100);
					_cut.setClickable(true);
				}
			}
		} catch (Exception e) {
		}

	}

	// Draws the current frame, but only while isStop is true.
	public void setBitmap() {
		if (isStop) {
			glView.requestRender();
		}

	}

	// Entry point for GPU-decoded frames; the frames are ignored until DecoderDebugger allows
	// decoding. Nothing is decoded until the first I-frame, which also closes the wait dialog.
	public void h264Decoder(byte[] data, int len, int isIFrame) {
		try {
			if (_decoderDebugger.canDecode) {
				if (i_flag == 0 && isIFrame == 1) {
					i_flag = 1;
					closeWait();
				}
				if (i_flag == 1) {
					// Snapshots are taken only from I-frames.
					if (_snapImg && isIFrame == 1) {
						h264DecoderSnapImg(data, len);
					}
					// A decode error (-1) returns to waiting for the next I-frame; every frame
					// that reaches the decoder also requests a redraw.
					if (_decoderDebugger.decoder(data, len) == -1) {
						i_flag = 0;
					}
					glView.requestRender();
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));	
		}
	}

	// Full teardown that ends with finish(); isStop limits it to one run per stop cycle. The order
	// is: finalize any recording, then audio, the hardware decoder, the software queue, talk and
	// the rate timer; then close every SDK channel context and any cloud clip.
	public void stop() {
		try {
			if (isStop) {
				System.out.println("test22 stop()  .........start..... ");
				isGpu = false;
				isStop = false;
				_paly = 0;
				index = -1;
				backFlag = 0;
				// The recording must be finalized while the session is still open, because
				// SetFinishVideo uses SDK._sessionIdContext.
				if (_isRecording) {
					stopRecordingVideo();
				}
				if (_sQueue != null) {
					_sQueue.closeAudio();
					_sQueue = null;
				}
				
				if(_decoderDebugger!=null){
					if(_decoderDebugger.isCanDecode()){
						_decoderDebugger.close();
					}
					_decoderDebugger = null;
				}
				
				if (_decoderQueue != null) {
					_decoderQueue.Stop();
					_decoderQueue = null;
				}
				if (_isTalking) {
					stopTalk();
					System.out.println("test22  stopTalk()  end..");

				}
				stopRefreshDataSpeedInfoThread();
				
				// The next session must initialize its decoder again; message 105 reads this flag.
				SDK.isInitDecoder = false;
				if (isPlay) {
					isPlay = false;
					for (Map.Entry<String, Object> entry : SDK._ChannelPlayContext
							.entrySet()) {
						// Map values are context ids held as strings; a value that cannot be
						// parsed becomes -1.
						long contextId = FileUtil.ConvertStringToLong(entry
								.getValue().toString(), -1); 
						// isPlayBack is cleared on the first entry, so later entries in the same
						// loop take the P2PCloseChannel branch.
						if (isPlayBack) {
							isPlayBack = false;
							SDK.PlaybackCtrl(contextId, 0, "", startTime, endTime,
									channelNo, 2); // 关闭回放
						} else {
							SDK.P2PCloseChannel(contextId, channelNo,_stream);
						}

						SDK.P2PClose(contextId);
					}
					SDK._sessionIdContext = 0;
					SDK._ChannelPlayContext.clear();
					Log.i("MNetSDK2", "...stop()...mapsize22="
							+ SDK._ChannelPlayContext.size());
					// On logout, a single-channel owner sends the device's cover refresh request
					// through refreshCover.
					if (isNvr != 1) {
						if (isowner == 1) {
							if (SDK._isLogout
									&& Constants._isOnclickOpened == false) {
								refreshCover();
							}
						}
					}
				}
				if (isMsgPlay) {
					stopMsg();
				}
				
				System.out.println("test22 stop()  .........end ");
				// System.gc() only asks the VM for a collection.
				finish();
				System.gc();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			
		}
	}

	// Sends the JSON that SDK.getJson builds for this device and channel.
	private void refreshCover() {
		String json = SDK.getJson(devSid, channelNo);
		SDK.SendJsonPck(0, json);
	}

	// Called every 5 s from the timer thread, so it is synchronized. Each call starts a connect
	// whose result arrives on connectChannelP2PHandler, and posts a 12 s timeout (110) that the
	// handler cancels on success.
	synchronized public void doPlay(int type) {
		try {  
			_type = type;
			SDK.DataSourceDeviceType(Fun_Cloud.devType);
			LogUtil.d(TAG,"SDK.P2PConnect  start.....SDK._connectId="+ SDK._connectId+" SDK._connectId="+SDK._connectId);

			long t1 = System.currentTimeMillis();
			// A zero return stops the retry timer. -1997 and -1998 fail at once; other errors fail
			// on the third attempt, so with ticks at 0, 5 and 10 s the error appears at about 10
			// s.
			int nRet = SDK.connectChannelP2P_device(devSid,( videoWindowIndex - 1),connectChannelP2PHandler);
			_handler.sendEmptyMessageDelayed(110, 12000);

			long t2 = System.currentTimeMillis();
			LogUtil.d(
					TAG,
					"SDK.P2PConnect 实时 return= " + nRet + " time= " + (t2 - t1)
							+ " devSid = " + devSid + " devName = " + devName
							+ " channelNo = " + channelNo);
			System.out.println("test22  doPlay = nRet= "+nRet);
			if (nRet == 0) {
				stopTimer();
			} else if (nRet == -1997 || nRet == -1998) {
				errorP2PConnect(nRet);
			} else {
				// The counter is only reset by errorP2PConnect, so failures in separate sessions
				// keep adding up.
				p2p_Count++;
				if (p2p_Count == 3) {
					errorP2PConnect(nRet);
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}

	}

	// Connects for card playback; the result goes to alarmConnectChannelP2PHandler. A failed call
	// retries through message 1002 until the third failure is reported.
	synchronized public void doBackPlay(String startTime, String endTime) {
		try {
			// Closes the previous playback range and any pending playback connect first.
			stopConnentBack();
			SDK.DataSourceDeviceType(Fun_Cloud.devType);
			int nRet = SDK.connectChannelP2P_device(devSid, videoWindowIndex - 1,alarmConnectChannelP2PHandler);
			LogUtil.i(TAG, "SDK.P2PConnect [doBackPlay] return= "+ nRet + " devSid = " + devSid + " devName = "+ devName + " channelNo = " + channelNo+ " SDK._connectId=" + SDK._connectId);

			if (nRet != 0) {
				p2p_Count++;
				if (p2p_Count == 3) {
					errorP2PConnect(nRet);
				} else {
					_handler.sendEmptyMessage(1002);
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// Ends connecting after a failure: it stops the software queue, sends the device error notice
	// built by SDK.getJsonString and reports the code through message 104. The session is zeroed
	// and _runFlag cleared, so further timer ticks do nothing.
	private void errorP2PConnect(int nRet) {
		try {
			if (_decoderQueue != null) {
				_decoderQueue.Stop();
				_decoderQueue = null;
			}
			SDK.SendJsonPck(1,
					SDK.getJsonString(devSid));
			closeWait();
			
			android.os.Message msg = new android.os.Message();
			msg.what = 104;
			msg.obj = nRet;
			if (_handler != null) {
				_handler.sendMessage(msg);
			}
			SDK._sessionIdContext = 0;
			_runFlag = false;
			p2p_Count = 0;
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// Shows or clears the P2P error text: 200 clears it, and any other code shows SDK.GetErrorStr
	// for it. During cloud clip playback a -4996 is ignored.
	private void p2pErrorShowAndGone(int error) {
		try {
			if (error != 200) {
				if (this.isMsgPlay) {
					if (error == -4996) {
						return;
					}
				}
				closeWait();
				p2pError.setText(SDK.GetErrorStr(error));
				p2pError.setVisibility(View.VISIBLE);
				// While an error is shown the card tab button loses its listener, and isP2PError
				// makes the back paths stop instead of reconnecting.
				_cardBtn.setOnClickListener(null);
				this.isP2PError = true;
			} else {
				if (p2pError.getVisibility() != View.GONE) {
					p2pError.setText("");
					p2pError.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// Safe to call when the dialog is missing or already hidden; exceptions are swallowed.
	public void closeWait() {
		try {
			if (_dlgWait != null && _dlgWait.isShowing()) {
				_dlgWait.dismiss();
			}
		} catch (Exception e) {
			
		}
	}

	// Checks whether the hardware decoder can run: 201 marks GPU on, and 107 falls back to
	// software and disables the GPU button.
	public void showGpu() {
		if (_decoderDebugger.isCanDecode()) {
			_handler.sendEmptyMessage(201);
		} else {
			_handler.sendEmptyMessage(107);
		}
	}

	// Shows the wait dialog with the reload text; it fails silently if the dialog is gone.
	public void openWait() {
		try {
			_dlgWait.show();
			_dlgWait.UpdateText(getText(R.string.Video_NetWork_reload)
					.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * 定时连接
	 */

	public void startTimer(final int type) { 
		// Restarts the 5 s connect timer. Its first tick runs at once on the Timer's own thread,
		// and ticks are skipped while _runFlag is false.
		try {
			if (_timer != null) {
				_timer.cancel();
				_timer = null;
			}
			if (_timer == null) {
				_timer = new Timer();
			}
			_timer.schedule(new TimerTask() {
				public void run() {
					// Each tick cancels the pending 12 s decoder check (105) before connecting
					// again, so the check belongs only to the latest channel.
					if (_runFlag == true) {
						if (_handler != null) {
							_handler.removeMessages(105);
						} 
						
						doPlay(type);
					}
				}
			}, 0, 5000);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * 停止定时器
	 */
	void stopTimer() {
		// Clears _runFlag only when a timer existed.
		try {
			if (_timer != null) {
				_timer.cancel();
				_timer = null;
				_runFlag = false;
			}
		} catch (Exception e) {
		}
	}

	// Posts a MyHandler message whose what is the error code and whose obj is the session, so the
	// reconnect runs on the UI thread.
	public void closeNewSurface(long sessionID, int error) {
		try {
			if (_handler != null) {
				android.os.Message msg = new android.os.Message();
				msg.what = error;
				msg.obj = sessionID;
				_handler.sendMessage(msg);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * 页面初次加载时，需要查询录像，是否此设备存卡或存流 如返回1，则证明设备存流
	 */
	public void getVideoBlack() {
		// Decides how to load card recordings, only when the card panel is visible, the user may
		// record and nothing is playing back. The storage mode is cached in "Info_Login" under
		// devSid: 0 asks the device, 1 lists the day once, 2 hides the timeline.
		try {
			if (linear_card.getVisibility() != View.GONE) {
				if (isowner == 1 || _isRightsRecord) {
					if (isPlayBack == false) {
						SharedPreferences preferences = getSharedPreferences(
								"Info_Login", Activity.MODE_PRIVATE);
						int ret = preferences.getInt(devSid, 0);
						// Multi-channel devices skip the query and are treated as storing on card.
						if (isNvr == 1) {
							ret = 1;
						}
						// The query reply reaches setIsLocalStore, which caches 1 or 2.
						if (ret == 0) {
							// 查询当前设备的存储方式
							String getC0 = "{\"id\":201,\"method\":\"magicBox.getProductDefinition\",\"params\":{\"name\":\"IsLocalStore\"}}";
							SDK.ExtCommandReq(1, devSid, getC0.getBytes(),
									getC0.getBytes().length);
						} else {
							if (ret == 1) {
								// _backFlag keeps the list request to once until a reconnect or a
								// day change resets it.
								if (_backFlag == 0) {
									_backFlag = 1; // 已经发起过请求
									dirInfoList.clear();
									init(yyyyMMdd);
									_isBack = true;
								}
							} else if (ret == 2) {
								_handler.sendEmptyMessage(1003);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println(11);
		}
	}

	// Parses the device's "definition" boolean, caches storage mode 1 (card) or 2 (none) under
	// devSid and acts on it right away. Null or empty input is ignored.
	@SuppressLint("UseValueOf")
	public void setIsLocalStore(String str) {
		try {
			if (str != null && !str.equals("")) {
				SharedPreferences preferences = getSharedPreferences(
						"Info_Login", Activity.MODE_PRIVATE);
				boolean localStore = JSON.parseObject(str).getBoolean(
						"definition");
				SharedPreferences.Editor editor = preferences.edit();
				if (localStore) {
					editor.putInt(devSid, 1);
					// 可以拉录像 更新UI
					init(yyyyMMdd);
					_isBack = true;
				} else {
					editor.putInt(devSid, 2);
					_handler.sendEmptyMessage(1003);
				}
				editor.commit();
			}
		} catch (Exception e) {
		}
	}

	// Advances the timeline from the frame time: every 10th call while isUpdateView is set, it
	// copies day, hour, minute and second into calendar and sends 306 to redraw. Year and month
	// are not applied.
	public void updateTimeView(int yy, int ym, int dd, int hh, int mm, int ss) {
		if (isUpdateView) {
			_i++;
			if (_i == 10) {
				calendar.set(Calendar.DATE, dd);
				calendar.set(Calendar.HOUR_OF_DAY, hh);
				calendar.set(Calendar.MINUTE, mm);
				calendar.set(Calendar.SECOND, ss);
				_handler.sendEmptyMessage(306);
				_i = 0;
			}
		}
	}

	// Saves the bitmap and returns a size that callers compare with 50 KB. Paths containing
	// "records" (recording thumbnails) are saved at quality 30 and count as done once the file
	// exists, returning exactly 50 KB.
	@SuppressLint("SimpleDateFormat")
	public long snapPic(Bitmap bitmap, String fileName) {
		long l = 50 * 1024;
		File file;
		if (fileName.indexOf("records") != -1) {
			BitmapUtils.saveBitmapQuality(bitmap, fileName, 30);
			file = new File(fileName);
			if (file.isFile() && file.exists()) {
				return l;
			}
		} else {
			// Snapshots are saved in full. A file of at least 50 KB shows the success toast (106);
			// a smaller file returns its real length so the caller retries.
			BitmapUtils.saveBitmap(bitmap, fileName);
			file = new File(fileName);
			if (file.isFile() && file.exists() && file.length() >= 50 * 1024) {
				_handler.sendEmptyMessage(106);
			}
		}
		l = file.length();
		return l;
	}

	// Builds the snapshot path Constants.ImagePath/yyyyMM/ with the timestamp and device name.
	// Spaces, dashes and colons are removed from the whole string, directory part included.
	@SuppressLint("SimpleDateFormat")
	public String getFileName() {
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String strDate = sdf.format(date);
		
		// The calendar month is 0-based, so 1 is added and single digits are zero-padded: index 2
		// gives "03".
		String s = (calendar.get(Calendar.MONTH) + 1) < 10 ? "0" + (calendar.get(Calendar.MONTH)+1) : "" + (calendar.get(Calendar.MONTH)+1);
		
		String path = Constants.ImagePath
				+ File.separator
				+ calendar.get(Calendar.YEAR)
				+ s
				+ File.separator;
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return (path+ strDate+devName+".bmp").replace(" ", "").replace("-", "").replace(":", "");
	}

	// Saves a finished bitmap and re-enables the cut button of the current orientation once it
	// reaches 50 KB.
	public void screenshot(Bitmap bitmap) {
		if (snapPic(bitmap, _fileName) >= 50 * 1024) {
			_snapImg = false;
			if (_isScreen) {
				_cut2.setClickable(true);
			} else {
				_cut.setClickable(true);
			}
		}
	}

	// Handles every button on the screen. The full-screen buttons call this method again with
	// their portrait twins, so each action lives in one case.
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			// Only sets _snapImg and the file name; h264Decoder takes the picture from the next
			// I-frame.
			case R.id.btn_play_cut: // 截图
				// In landscape the full-screen cut button stays clickable, while the portrait one
				// is disabled until the snapshot is done.
				if (_isScreen) {
					_cut2.setClickable(true);
					_cut2.SetImages(R.drawable.control_icon_small_cut_p,R.drawable.control_icon_small_cut_p);
				} else {
					_cut.setClickable(false);
					_cut.SetImages(R.drawable.control_icon_small_cut_p,R.drawable.control_icon_small_cut_p);
				}
				_fileName = getFileName();
				_snapImg = true;
				break;
			case R.id.btn_play_video: // 录像功能
				//当非H264录像时 给出提示
				if (ViESurfaceRenderer._isH265) {
					// Recording is refused for H.265 streams.
					APP.ShowToast(getText(R.string.alertMsg56).toString());
					return;
				}
				// A second press while recording and playing stops and finalizes the file.
				if (_isRecording == true && isPlay) {
					APP.ShowToast(getText(R.string.Video_record_end).toString());
					stopRecordingVideo();
				} else {
					if (_isScreen) {
						_video2.SetImages(R.drawable.control_icon_small_video_p, R.drawable.control_icon_small_video_p);
					} else {
						_video.SetImages(R.drawable.control_icon_small_video_p, R.drawable.control_icon_small_video_p);
					}
					String strDate = DateUtil.getCurrentStringDate(DateUtil.DEFAULT_DATE_TIME_FORMAT);
					// Base name shared by the recording's .bmp thumbnail, its .h264/.aac parts
					// (message 13) and the final .mp4 (stopRecordingVideo).
					_recordfileName = Constants.RecordPath + strDate + devName;
					// 录像之前/video文件夹创建
					File dir = new File(Constants.RecordPath.substring(0,
							Constants.RecordPath.length() - 1));
					// The record directory is RecordPath without its last character and is created
					// on demand.
					if (!dir.exists()) {
						dir.mkdirs();
					}
					int freeSpace = (int) SdCardUtils
							.getSurplusStorageSize(Constants.RecordPath);
					// Recording needs more than 20 units of free space as reported by SdCardUtils.
					if (freeSpace > 20) {
						_fileName = _recordfileName + ".bmp"; // 用于底图
						_snapImg = true; 
						// Recording does not start here. A thumbnail snapshot is requested, and
						// message 13 polls for it every 500 ms before SetVideoPath starts the
						// recording.
						SDK.PlayStartSnap(SDK._sessionIdContext);
						_dlgWait.show();
						_dlgWait.UpdateText(getText(R.string.set_pwd).toString());
						startNotify(13);
					} else {
						if (_isScreen) {
							_video2.SetImages(R.drawable.control_icon_small_video_n,
									R.drawable.control_icon_small_video_n);
						} else {
							_video.SetImages(R.drawable.control_icon_small_video_n,
									R.drawable.control_icon_small_video_n);
						}
						APP.ShowToast(getText(R.string.Video_Storage_space_err).toString());
					}

				}
				break;
			case R.id.btn_setting_video: // 设置
				// Remembers the timeline time before leaving for settings and stops the rate
				// timer.
				startTime = _result.getText().toString();
				stopRefreshDataSpeedInfoThread();
				Intent intent = new Intent(this, SETMainActivity.class);
				intent.putExtra("device", (Serializable) device);
				startActivity(intent);
				break;

			case R.id.realplayer_flow_fullscreen:
				orientation();
				break;
			// Full-screen buttons forward to their portrait twins.
			case R.id.btn_play_audio2:
				onClick(_audio);
				break;
			case R.id.btn_play_video2:
				onClick(_video);
				break;
			case R.id.btn_play_cut2:
				onClick(_cut);
				break;
			case R.id.stream_setting2:
				onClick(_streamSet);
				break;
			case R.id.btn_play_audio:
				// The audio button only toggles _bSound and the icons; without audio input it
				// shows a tip instead.
				if(devAudioInput==0)
				{
					APP.ShowToast(getText(R.string.Video_realPlayer_tip).toString());
				}
				else if (_bSound) {
					_bSound = false;
						_audio2.SetImages(R.drawable.real_audio2,
								R.drawable.real_audio2);
						_audio.SetImages(R.drawable.real_audio2,
								R.drawable.real_audio2);
				} else {
					_audio2.SetImages(R.drawable.real_audio1,
							R.drawable.real_audio1);
					_audio.SetImages(R.drawable.real_audio1,
							R.drawable.real_audio1);
					_bSound = true;
				}
				break;
			// Toggles talk: sound is muted first. An active talk session is closed and sound
			// toggled back through onClick(_audio); otherwise talk is started through 103 with the
			// button disabled until the talk connect result arrives.
			case R.id.btn_play_talk: // 对讲
			{
				// 检测是否有音频输入，没有则提示用户
				if(devAudioInput==1&&devAudioOutput==1)
				{
					if (_bSound) {						
						_bSound = false;
						_audio.SetImages(R.drawable.real_audio2, R.drawable.real_audio2);
						_sQueue.Stop();
					}
					if (_isTalking) {
						stopTalk();
						onClick(_audio);
						
					} else {
						_isTalking = true;
						_btnTalk.setClickable(false);
						_btnTalk.SetImages(R.drawable.talk2, R.drawable.talk2);
						_dlgWait.show();
						_dlgWait.UpdateText(getText(R.string.Video_P2PConnect).toString());
						_handler.sendEmptyMessage(103);
					}
				}else {
					APP.ShowToast(getText(R.string.Video_realPlayer_tip).toString());
				}

			}
				break;
			// Switches the decode path; each direction sleeps 500 ms on the UI thread before
			// re-enabling the button.
			case R.id.btn_play_gpu: { // 解码方式
				if (isGpu) {
					SDK.SetDecoderModel(1, SDK._sessionIdContext);
					_btnGpu.setClickable(false);

					// Software switch: i_flag -1 and canDecode false stop h264Decoder, and a
					// software queue is made before decoding resumes with i_flag 1.
					i_flag = -1;
					isGpu = false;
					_decoderDebugger.canDecode = false;

					if (_decoderQueue == null) {
						_decoderQueue = new DecoderQueueOpengl( renderer);
						_decoderQueue.Start();
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					_btnGpu.SetImages(R.drawable.gpu_false, R.drawable.gpu_false);
					i_flag = 1;
					APP.ShowToast(getText(R.string.Video_stop_gpu).toString());
					_btnGpu.setClickable(true);
				} else {
					// GPU decoding is refused for deviceType -1 and for H.265 streams.
					if (Constants.deviceType == -1
							|| ViESurfaceRenderer._isH265) {
						APP.ShowToast(getText(R.string.Video_err_gpu).toString());
					} else {
						SDK.SetDecoderModel(0, SDK._sessionIdContext);
						_btnGpu.setClickable(false);
						// GPU switch: i_flag 0 makes h264Decoder wait for an I-frame. showGpu
						// confirms the decoder or reverts, and the software queue is dropped.
						i_flag = 0;
						isGpu = true;
						if (_decoderDebugger != null) {
							_decoderDebugger.canDecode = true;
							showGpu();
						}
						if (_decoderQueue != null) {
							_decoderQueue.Stop();
							_decoderQueue = null;
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						APP.ShowToast(getText(R.string.Video_start_gpu).toString());
						_btnGpu.setClickable(true);
					}
				}
			}
				break;
			case R.id.stream_setting: { // 设置码率
				// Stream changes are offered only for live video and not while recording.
				if (isPlayBack == false) {
					if (_isRecording) {
						APP.ShowToast(getText(R.string.alertMsg39).toString());
					} else {
						showPopwindow();
					}
				}
			}
				break;
			// Moves the timeline one day back or forward and reloads its recordings.
			case R.id.prevday: {
				calendar = prevDay(calendar);
			}
				break;
			case R.id.nextday:
				calendar = nextDay(calendar);
				break;

			// Cloud tab: shows the message list and updates both tab styles.
			case R.id.btn_cloud:
			{
				linear_cloud.setVisibility(View.VISIBLE);
				linear_card.setVisibility(View.GONE);
				_cardBtn.setImageDrawableTop(R.drawable.card);
				_cardBtn.setTextColor(getResources().getColor(R.color.fun_bkcolor));
				_cloudBtn.setImageDrawableTop(R.drawable.cloud_p);
				_cloudBtn.setTextColor(getResources().getColor(R.color.blue_menu));
			}
				break;
			
			// Card tab: shows the timeline and loads recordings through 1016 when the list is
			// empty.
			case R.id.btn_card: 
			{
				_cloudBtn.setImageDrawableTop(R.drawable.cloud);
				_cloudBtn.setTextColor(getResources().getColor(R.color.fun_bkcolor));
				_cardBtn.setImageDrawableTop(R.drawable.card_p);
				_cardBtn.setTextColor(getResources().getColor(R.color.blue_menu));
				
				linear_cloud.setVisibility(View.GONE);
				linear_card.setVisibility(View.VISIBLE);
				if(dirInfoList.size()==0)
				{
					_mHandler.sendEmptyMessage(1016);
				}
			}
				break;
			// Each stream choice acts only if it differs from the current one and a channel is
			// open. It closes the old channel, cancels the 105 check, empties the software queue,
			// saves the choice and reopens on the same session through changeStream.
			case R.id.stream_high: {  // 设置 高清
				_pWindow.dismiss();
				if (_stream != 0) {
					if (isPlay == true) {
						isPlay = false;
						SDK.P2PCloseChannel(SDK._sessionIdContext, channelNo,_stream);
						_handler.removeMessages(105);
						// hardware decoding has no software queue
						if (_decoderQueue != null)
							_decoderQueue.clearQueue();
						_streamSet2.setText(getText(R.string.Video_pop_high)
								.toString());
						_streamSet.setText(getText(R.string.Video_pop_high)
								.toString());
						_editor = _preferences.edit();
						_editor.putInt("streamCode", 0);
						_editor.commit();
						_stream = 0;
						changeStream();
					}
				}
			}
				break;
			case R.id.stream_center: {  // 设置 中清
				_pWindow.dismiss();
				if (_stream != 2) {
					// Devices with stream definition 1 refuse the center stream.
					if(_StreamDefinition == 1){
						APP.ShowToast(getText(R.string.Video_stream_center_error).toString());
					}else{
					if (isPlay == true) {
						isPlay = false;
						SDK.P2PCloseChannel(SDK._sessionIdContext, channelNo,_stream);
						_handler.removeMessages(105);
						if (_decoderQueue != null)
							_decoderQueue.clearQueue();
						_streamSet2.setText(getText(R.string.Video_pop_center)
								.toString());
						_streamSet.setText(getText(R.string.Video_pop_center)
								.toString());
						_editor = _preferences.edit();
						_editor.putInt("streamCode", 2);
						_editor.commit();
						_stream = 2;
						changeStream();
					}
					}
				}
			}
				break;
			case R.id.stream_fluent: {  // 设置 流畅
				_pWindow.dismiss();
				if (_stream != 1) {
					if (isPlay == true) {
						isPlay = false;
						SDK.P2PCloseChannel(SDK._sessionIdContext, channelNo,_stream);
						_handler.removeMessages(105);
						if (_decoderQueue != null)
							_decoderQueue.clearQueue();
						_streamSet2.setText(getText(R.string.Video_pop_low)
								.toString());
						_streamSet.setText(getText(R.string.Video_pop_low)
								.toString());
						_editor = _preferences.edit();
						_editor.putInt("streamCode", 1);
						_editor.commit();
						_stream = 1;
						changeStream();
					}
				}
			}
				break;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// Returns a copy of the date one day earlier, updates the time text and timeline, and loads
	// that day. The button stays disabled until VideoBackHandler re-enables it.
	private Calendar prevDay(Calendar mDate) {
		prevday.setClickable(false);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mDate.getTimeInMillis());
		cal.add(Calendar.DAY_OF_YEAR, -1);
		_result.setText(DateFormat.format(DateUtil.DEFAULT_FORMAT, cal));
		getBeforeDayList(DateFormat.format(DateUtil.DEFAULT_DATE_FORMAT, cal)
				.toString());
		scrollView.setCalendar(cal);
		return cal;
	}

	// Moves one day forward unless the shown day is already today or later; then it only shows a
	// toast.
	private Calendar nextDay(Calendar mDate) {
		Calendar cal = Calendar.getInstance();
		// Days are whole UTC days since the epoch. When refused, the returned calendar holds the
		// current time, which onClick stores in calendar.
		if (getDay(mDate) >= getDay(cal)) {
			APP.ShowToast("date error!");
		} else {
			nextday.setClickable(false);

			cal.setTimeInMillis(mDate.getTimeInMillis());
			cal.add(Calendar.DAY_OF_YEAR, 1);
			_result.setText(DateFormat.format(DateUtil.DEFAULT_FORMAT, cal));
			scrollView.setCalendar(cal);
			getBeforeDayList(DateFormat.format(DateUtil.DEFAULT_DATE_FORMAT,
					cal).toString());
		}
		return cal;
	}

	// Divides by 86,400,000 ms per day; 172,800,000 ms gives day 2.
	private long getDay(Calendar cal) {
		return cal.getTimeInMillis() / (24 * 60 * 60 * 1000);
	}

	/**
	 * 改变当前码流
	 */
	public void changeStream() {
		// Reopens the live channel on the existing session with the new _stream. It repeats the
		// success steps of connectChannelP2PHandler without creating queues or audio.
		try {
			if (!isGpu) {
				SDK.SetDecoderModel(1, SDK._sessionIdContext);
			}
			_playId = SDK.P2PCreateChannel(SDK._sessionIdContext, channelNo,_stream, 20, 10000, 352, 288);
			LogUtil.i(TAG, "SDK.P2PCreateChannel return=" + _playId
					+ " time=1 sessionID=" + SDK._sessionIdContext
					+ " _stream:" + _stream);
			if (_playId >= 0) {
				// 实时视频
				if (_type == 0) {
					isPlay = true;
					isPlayBack = false;
					if (Fun_Cloud.devType == 1) {
						_handler.sendEmptyMessageDelayed(105, 12000);
					}

					if (!isGpu) {
						closeWait();
					} else {
						_decoderDebugger.canDecode = true;
					}
				} else if (_type == 1) {
					closeWait();
				}
				realFlag=0;
			} else {
				android.os.Message msg = new android.os.Message();
				msg.what = 101;
				msg.obj = _playId;
				_handler.sendMessage(msg);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	private void stopRecordingVideo() {
		try {
			if (_isScreen) {
				_video2.SetImages(R.drawable.control_icon_small_video_n , R.drawable.control_icon_small_video_n);
			} else {
				_video.SetImages(R.drawable.control_icon_small_video_n,R.drawable.control_icon_small_video_n);
			}
			_isRecording = false;
			// The finished recording is written as _recordfileName plus ".mp4" for the current
			// session.
			SDK.SetFinishVideo(_recordfileName+".mp4", SDK._sessionIdContext);
		} catch (Exception e) {
		}
	}

	// Ends a talk session: it stops the audio queue and recorder, closes the talk session and its
	// channel context, zeroes the stored talk context and re-enables the talk button.
	private void stopTalk() {
		try {
			_isTalking = false;
			if (_sQueue != null) {
				_sQueue.Stop();
			}
			if (_talkPlayer != null) {
				_talkPlayer.Stop();
			}

			SDK.P2PClose(SDK._sessionIdContextTalk);
			SDK.RemoveChannelPlayContext(talkConnectID);
			LogUtil.i(TAG,"stopTalk() remove connectid end..._sessionIdContextTalk="+SDK._sessionIdContextTalk+" ==  "+talkConnectID);
			SDK._sessionIdContextTalk = 0;
			_btnTalk.setClickable(true);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// Volume keys move the music stream one step with the system volume UI. Back does the same as
	// the on-screen back button. Returning true for every key means no key reaches the default
	// handling.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int currentVolume = 0;
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC); // 音量
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP: {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currentVolume + 1, AudioManager.FLAG_SHOW_UI);
		}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currentVolume - 1, AudioManager.FLAG_SHOW_UI);
		}
			break;
		case KeyEvent.KEYCODE_BACK: { 
			if (isPlayBack) {
				realFlag = 0;
				backFlag = 0;
				if (isGpu) {
					SDK.SetDecoderModel(1, SDK._sessionIdContext);
					_btnGpu.SetImages(R.drawable.gpu_false, R.drawable.gpu_false);
					isGpu = false;
				}

				startRealPlayer();
			} else if (_paly == 2) {
				if (isP2PError) {
					stop();
				} else {
					_btnTalk.setVisibility(View.VISIBLE); 
					startRealPlayer();
					// 清除云报警的刻度尺
					clearCloudAlarmScaleView();
				} 
			} else {
				stop();
			}
		}
			break;
		}
		return true;
	}

	// Releases local playback without finishing the activity: recording, audio, talk and the
	// software queue. Live mode closes its channel and session, alarm mode stops the cloud
	// download, and the renderer's data is cleared.
	public void stopPause() {
		try { 
			if (_isRecording) {
				stopRecordingVideo();
			}
			if (_sQueue != null) {
				_sQueue.closeAudio();
				_sQueue = null;
			}
			if (_isTalking) {
				stopTalk();
			}
			SDK.isInitDecoder = false;
			// Only live mode closes the channel here; card playback is closed by the callers, such
			// as stopBackConnent.
			if (_paly == 0) {
				if (isPlay) {
					isPlay = false;
					SDK.P2PCloseChannel(SDK._sessionIdContext, channelNo,_stream);
					SDK.P2PClose(SDK._sessionIdContext);
					SDK.RemoveChannelPlayContext(SDK
							.GetChannelIDByContext(SDK._sessionIdContext));
					SDK._sessionIdContext = 0;
					System.out.println("test22  切换到报警回放...关闭实时   end....");
				}
			} else if (_paly == 2) {
				if (isMsgPlay) {
					stopMsg();
				}
			}

			if (_decoderQueue != null) {
				_decoderQueue.Stop();
				_decoderQueue = null;
			}

			// Clears ViESurfaceRenderer.instance's data.
			ViESurfaceRenderer.instance.clearData( );
		} catch (Exception e) {
			LogUtil.e(TAG, "stopPause.." + ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// Closes card playback and its session unconditionally and removes its channel context.
	public void stopBackConnent() {
		try {
			SDK.PlaybackCtrl(SDK._sessionIdContext, 0, "", startTime, endTime,
					channelNo, 2); // 关闭回放
			LogUtil.i(TAG, "切换到时实视频...PlaybackCtrl()...contextId="
					+ SDK._sessionIdContext);

			SDK.P2PClose(SDK._sessionIdContext);
			SDK.RemoveChannelPlayContext(SDK
					.GetChannelIDByContext(SDK._sessionIdContext));
			SDK._sessionIdContext = 0;
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}

	}

	// Closes the playback range only when a session exists and the mode is playback;
	// SDK.CloseP2PConnectBack runs in every case.
	public void stopConnentBack() {
		try {
			if (SDK._sessionIdContext != 0) {
				if (_paly == 1) {
					SDK.PlaybackCtrl(SDK._sessionIdContext, 0, "", startTime,
							endTime, channelNo, 2); // 关闭回放
					SDK._sessionIdContext=0;
					Log.i(TAG,"stopConnent()...PlaybackCtrl()...contextId="+ SDK._sessionIdContext);
				}
			}
		SDK.CloseP2PConnectBack();
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}

	}

	// Before playback starts, closes every channel context except the current connection
	// (SDK._connectId), when more than one exists. An entry is removed from the map only when
	// P2PClose returns 0.
	public void checkConnent() {
		try {
			// 回播前先判断是否有其他的通道 如果有其他通道 清除
			if (SDK._ChannelPlayContext.size() > 1) {
				for (Map.Entry<String, Object> entry : SDK._ChannelPlayContext
						.entrySet()) {
					String strValue = entry.getValue().toString();
					String strKey = entry.getKey();
					long contextId = FileUtil.ConvertStringToLong(strValue, -1);
					long lConnectID = FileUtil
							.ConvertStringToLong(strKey, -1);
					Log.i("MNetSDK2",".........checkConnent..._sessionIdContext="+contextId+" lConnectID="+lConnectID);
					if(SDK._connectId!=lConnectID){
						
						SDK.PlaybackCtrl(contextId, 0, "",
								startTime, endTime, channelNo,
								2);
						
						int ret = SDK.P2PClose(contextId);
						if (ret == 0) {
							SDK._ChannelPlayContext.remove("" + lConnectID);
						}
					}
				}
			}
		} catch (Exception e) {
		}

	}

	// Moves card playback to the next recording: it closes the current range, advances index and
	// opens the next file from its start to the day's endTime. Past the last file nothing new is
	// opened.
	public void backClose() {
		try {
			SDK.PlaybackCtrl(SDK._sessionIdContext, 0, "", startTime, endTime,
					channelNo, 2); // 关闭回放

			// 下载下一个录像
			index++;
			LogUtil.i(TAG, "startTime[下载新的录像start]===index=" + index + " size="+ dirInfoList.size() + " oldtime= " + startTime);
			if (index < dirInfoList.size()) {
				RecordTimeBean dirInfo = dirInfoList.get(index);
				startTime = DateUtil.convertDate2String(dirInfo.startTime.getTime(), "yyyy-MM-dd HH:mm:ss");
				SDK.PlaybackCtrl(SDK._sessionIdContext, 0, "", startTime, endTime, channelNo, 1); 
				LogUtil.i(TAG, "startTime[下载新的录像end]==== newstartTime=" + startTime + "----endTime = " + endTime);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// When index has passed the last file, playback returns to live video.
	public void backCloseToRealPlayer() {
		// 回放下载完成退出，切换到实时
		if (index == dirInfoList.size()) {
			LogUtil.i(TAG, "startTime== [跳到实时视频] yyyymmdd=" + yyyyMMdd);
			startRealPlayer();
		}
	}

	// 1 (from onPause) releases playback if something is playing and marks isResume. 0 (from
	// onResume) recreates the activity, so playback starts again from onCreate.
	public void playPause(int bPause) {
		if (bPause == 0) {
			recreate();
		}
		if (bPause == 1) {
			if (isPlay) {
				stopPause();
				if (isPlayBack) {
					stopBackConnent();
					isPlayBack = false;
				}
				isResume = true;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isResume) {
			playPause(0);
			isResume = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		playPause(1);
	}

	// isStop set to true lets a later stop() run its teardown. The retry timer and the pending
	// 105/110 checks are removed so none fires after the screen is hidden.
	@Override
	protected void onStop() {
		try {
			SDK._flag = 0;
			isStop = true;
			SDK._isP2pSuccess = false;

			closeWait();
			stopTimer();
			_handler.removeMessages(105);
			_handler.removeMessages(110);
			ViESurfaceRenderer.instance.clearData( );
		} catch (Exception e) {

		}
		super.onStop();
	}

	// Releases the surface, renderer, lists and handlers and resets static decoder state, so the
	// next instance starts clean.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			stopRefreshDataSpeedInfoThread();
			devSid = "";
			instance = null;
			m_imageData = null;
			// Static size and codec flags of ViESurfaceRenderer are reset for the next stream.
			ViESurfaceRenderer._nWidth = 0;
			ViESurfaceRenderer._isH265 = false;

			m_imageBitmap = null;
			//解码器相关
			_decoderDebugger = null;
			
			_handler = null;
			_sessionId = null;

			_dlgWait = null;
			_talkPlayer = null;
			mSurface.release(); 
			mSurface=null;
			mSurfaceTexture.release();
			mSurfaceTexture=null;
			glView = null;
			renderer.clear();
			renderer = null;
			SDK._sessionIdContext = 0;

			mQrLineView = null;
			animation = null;
			iv_volume = null;
			scrollView = null;
			dirInfoList = null;
			device = null;
			videoHandler = null;
			baseApp = null;
			mPollTask = null;
			taskHandler = null;

			msgList = null;
			_msgDateList = null;
			_dataAndMsgMap = null;
			_msgListViewAdapter.del();
			_msgListViewAdapter = null;
			isMsgPlay = false;
			scrollViewAlarm = null;
			dirInfoAlarmList = null;
			
			_lastClieckView=null;
			_mHandler=null;
			
			flagOne=0;
			isMsgPlay=false;
			isRange=false;
			_alarmContext = 0;
			_Lock=null;
		} catch (Exception e) {
			System.out.println("ondestroy");
		}
 	}

	// Action buttons; the "2" versions are the full-screen copies that onClick forwards.
	private XImageBtn _audio, _cut, _video, _btnGpu, _btnTalk;
	private XButton _cloudBtn, _cardBtn;
	private XImageBtn _audio2, _cut2, _video2, _btnTalk2;
	private TextView _streamSet; // 设置码率
	private Button _streamSet2;
	private PopupWindow _pWindow;
	private LinearLayout footer;
	private SharedPreferences _preferences;
	private SharedPreferences.Editor _editor;
	// Snapshot request flag, read by h264Decoder and cleared when a capture succeeds or gives up.
	public boolean _snapImg = false;
	private boolean _isRecording = false;
	public String _fileName = "";
	public boolean _isTalking = false;
	public boolean _bSound = false;
	// 1 while push-to-talk is held, which makes sure TalkCtrl(1) and TalkCtrl(2) alternate.
	private int _talkFlag = 0;
	private Button _btnSetting;
	private DeviceParcel device;
	public Timer _timer = null;
	// 1 once the recording list has been requested for the current connection.
	int _backFlag = 0;
	public AudioRecorder _talkPlayer;
	public AudioQueue _sQueue;
	// Frame counter for updateTimeView; values set here decide how many frames pass before the
	// first timeline update.
	int _i = 0;
	public String _recordfileName = "";
	// Poll counter shared by messages 13 and 109, reset whenever either finishes.
	private int recordCount = 0;
	// 1 after a -5000 reconnect has started; the next successful channel open resets it, so one
	// disconnect triggers one reconnect.
	private int _flag5000 = 0;
	// Set while a P2P error is shown; the back paths then stop instead of returning to live.
	private boolean isP2PError = false;

	// Keeps message 13 or 109 reposting itself; startNotify sets it and stopNotify ends the loop.
	private boolean _bNotify = false;
	public String evt_video = "";// video name
	public int evt_vsize = 0;// size
	// Share of the clip size per scale step: evt_vsize × 0.8 / lineCount in startCloudRecordPlay
	// and × 0.6 in startCloudRecordPlay2. 1,000,000 bytes over 100 lines gives 8000 or 6000.
	public int evt_unit = 0;
	public int evt_ManufacturerType = 0; // 厂商类型
	// Curl context of the cloud clip download from SDK.CurlSet; 0 means none.
	public long  _alarmContext=0;
	public int byteLength=0;
	// Download offset computed when the alarm scale is dragged.
	public int thresholdpricelen=0;
	boolean isRange=false;
	public int flagOne=0;
	// Serializes the background thread of startCloudRecordPlay2.
	public Lock _Lock = new ReentrantLock(); 
	private String nTime = "";
	// Page counters for today and yesterday; each starts at 1 and is increased before a load-more
	// request.
	private int pageNo_T = 1; // 今天加载的分页数目
	private int pageNo_Y = 1; // 昨天加载下标

	// 1 after the first load-more, from then on getCloudMsgList sends a pageNo.
	private int _direction = 0; // 刷新方向 默认加载时向下滚动
	private boolean isLastPage = false;

	// Messages accumulate across loads; msgRender regroups all of them by date each time.
	private List<Message> msgList = new ArrayList<Message>();
	// Holds one date string per message kept by msgRender and is passed through FileUtil.sortList.
	private List<String> _msgDateList = new ArrayList<String>();
	// Messages grouped by their date string, rebuilt on each msgRender.
	private HashMap<String, List<Message>> _dataAndMsgMap = new HashMap<String, List<Message>>();

	private MsgListViewAdapter _msgListViewAdapter = null;

	// isLoading tracks an active load-more; isBottom blocks a second one until the response
	// arrives.
	private boolean isLoading = false;
	private boolean isBottom = false;// 是否滑至底部
	// Tells the next ShowDetailGridView to hide its footer once a load-more has been answered.
	private boolean isCloseFooter = false;
	// Footer of the date row whose load-more is pending, hidden by closeCloudLoading.
	LinearLayout cloudfooter = null;

	// Push-to-talk on the talk buttons: press starts sending voice and release stops it. Returning
	// true consumes every event, so the buttons never get a click.
	private class MyOnTouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			try {
			 
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A sub-account without the talk right gets a toast and nothing else.
					if (isowner == 0) {
						if (_isRightsTalk == false) {// 没有对讲权限
							APP.ShowToast(getText(R.string.Err_NoRight).toString());
							return true;
						}
					}
					// Playback and multi-channel devices only get a tip; ACTION_DOWN also refuses
					// when input and output are both 0.
					if (isPlayBack || isNvr == 1) {
						APP.ShowToast(getText(R.string.Video_realPlayer_tip).toString());
					} else {
						if(devAudioInput==0&&devAudioOutput==0)
						{
							APP.ShowToast(getText(R.string.Video_realPlayer_tip).toString());
							return true;
						}
						
						
						// The global flags tell other code that the microphone is open and local
						// sound is off while talking.
						Constants.isOpenTalk = true;
						Constants.isOpenSound = false;
						if (_isScreen) {
							_btnTalk2.SetImages(R.drawable.talk2, R.drawable.talk2);
							_audio2.SetImages(R.drawable.real_audio2, R.drawable.real_audio2);
						} else {
							_btnTalk.SetImages(R.drawable.talk2, R.drawable.talk2);
							_audio.SetImages(R.drawable.real_audio2, R.drawable.real_audio2);
						
						}
						// TalkCtrl(1) is sent once per press; a talk connection is started through
						// 103 if none is open.
						if (_talkFlag == 0) {
							_talkFlag = 1;
							SDK.TalkCtrl(SDK._sessionIdContextTalk, 1);
						}
						if (!_isTalking) { 
							_isTalking = true;
							_handler.sendEmptyMessage(103);
						}

						talk_record.setVisibility(View.VISIBLE);
						// The first volume poll runs on a new thread, and later polls repost to
						// taskHandler.
						Thread t = new Thread(mPollTask);
						t.start();
					}
					break;
				case MotionEvent.ACTION_UP:
					
					if (isowner == 0) {
						if (_isRightsTalk == false) {// 没有对讲权限
							return true;
						}
					}
					// Release repeats the press checks, but checks only devAudioInput for
					// capability.
					if (isPlayBack || isNvr == 1||devAudioInput==0)
						break;
					Constants.isOpenTalk = false;
					Constants.isOpenSound = true;
					talk_record.setVisibility(View.GONE);
					taskHandler.removeCallbacks(mPollTask);
					if (_bSound == false) {
						_bSound = true;
					}
					if (_isScreen) {
						_btnTalk2.SetImages(R.drawable.talk1, R.drawable.talk1);
						_audio2.SetImages(R.drawable.real_audio1,
								R.drawable.real_audio1);
					} else {
						_btnTalk.SetImages(R.drawable.talk1, R.drawable.talk1);
						_audio.SetImages(R.drawable.real_audio1,
								R.drawable.real_audio1);
					}

					// Sends TalkCtrl(2) only if a press sent TalkCtrl(1).
					if (_talkFlag == 1) {
						_talkFlag = 0;
						SDK.TalkCtrl(SDK._sessionIdContextTalk, 2);
					}

					break;
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
 
			return true;
		}
	}

	// UI-thread message hub for this screen. It receives connect errors, timeouts, snapshot and
	// record results and card list steps, and the -5000 disconnect message from closeNewSurface.
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what) {
				// Device busy: the whole player stops.
				case 0: { // 设备忙
					APP.ShowToast(getText(R.string.Video_Device_BUSY).toString());
					stop();
				}
					break;
				// Busy while talking on the talk session only toggles audio through
				// onClick(_audio); any other session stops the player.
				case 1: {
					long sessionIdContext = (Long) msg.obj;
					LogUtil.i(TAG, "设备忙    sessionIdContext = "+ sessionIdContext + " SDK._sessionIdContextTalk= "+ SDK._sessionIdContextTalk);

					String str = getText(R.string.Video_Device_BUSY).toString();
					APP.ShowToast(str);
					if (_isTalking && sessionIdContext == SDK._sessionIdContextTalk) {
						onClick(_audio);
					} else {
						stop();
					}
				}
					break;
				// Snapshot gave up: the partial file is deleted.
				case 100: { // 截图失败
					APP.ShowToast(getText(R.string.Video_snap_error).toString());
					File temFile = new File(_fileName);
					if (temFile.exists()) {
						temFile.delete();
					}
				}
					break;
				// Opening the channel or playback failed: the _playId error is shown and the
				// channel and session are closed before finishing.
				case 101:
					closeWait();
					APP.ShowToast(SDK.GetErrorStr(_playId));
					SDK.P2PCloseChannel(SDK._sessionIdContext, channelNo,_stream);
					SDK.P2PClose(SDK._sessionIdContext);
					SDK._sessionIdContext = 0;
					finish();
					break;
				// Starts or restarts live connecting. The wait dialog is shown only when not
				// talking, since talk connects reuse this message.
				case 103:
					if (!_isTalking) {
						_dlgWait.show();
						_dlgWait.UpdateText(getText(R.string.Video_P2PConnect).toString());
					}
					startTimer(0); 
					_runFlag = true;
					if (!_isTalking) {
						_dlgWait.UpdateText(getText(R.string.Video_reopen_stream).toString());
					}
					
					LogUtil.d(TAG,"收到 打洞消息。..");
					break;
				// Connect failure: the code is shown and the 12 s timeout is cancelled, since the
				// error is already known.
				case 104:
					int ret = (Integer) msg.obj;
					APP.ShowToast(SDK.GetErrorStr(ret));
					p2pErrorShowAndGone(ret);  
					_handler.removeMessages(110);
						break;
				// 12 s after a channel opened: if the decoder never initialized, the player
				// reports it and stops.
				case 105: 
					if (SDK.isInitDecoder == false && _playId > 0 && isPlay) {
						APP.ShowToast(getText(R.string.Video_failopen).toString());
						
						LogUtil.d(TAG, "12秒未收到数据调 实时...stop()....");
						stop();
					}
					
					// The scan line is hidden for deviceType -1 whatever the check found.
					if (Constants.deviceType == -1) {
						if (mQrLineIsShow && mQrLineView != null) {
							mQrLineView.clearAnimation();
							mQrLineView.setVisibility(View.GONE);
						}
					}
					System.out.println("test22   .....12秒收到数据调 实时....");
					break;
				// Snapshot saved: toast, and the cut icon of the current orientation is restored.
				case 106:
					APP.showToast(Fun_RealPlayerOpenGL_back.this,
							getText(R.string.Video_snap_success).toString());
					if (_isScreen) {
						_cut2.SetImages(R.drawable.control_icon_small_cut_n,
								R.drawable.control_icon_small_cut_n);
					} else {
						_cut.SetImages(R.drawable.control_icon_small_cut_n,
								R.drawable.control_icon_small_cut_n);
					}
					break;
				// GPU decoding unavailable: back to software, with the GPU button disabled.
				case 107:
					isGpu = false;
					_btnGpu.SetImages(R.drawable.gpu_false, R.drawable.gpu_false);
					APP.ShowToast(getText(R.string.Video_err_gpu).toString());
					_btnGpu.setClickable(false);
					break;
				// Recording start poll every 500 ms while _bNotify is set. When the thumbnail
				// reaches 5000 bytes the .h264 and .aac parts start and recording is marked on;
				// the tenth poll (about 5 s) deletes the thumbnail and reports failure.
				case 13:  
					// 录像状态
					// 如果在10次大于5k sps被获取完成，如果小于则提示用户录像失败
					recordCount++;
					File efile = new File(_recordfileName + ".bmp");
					if (recordCount < 10) {
						if (efile.exists() && efile.length() >= 5000) {
							// 5k完成 保存sps pps h264
							SDK.SetVideoPath(_recordfileName + ".h264",_recordfileName + ".aac", SDK._sessionIdContext);
							_isRecording = true;
							stopNotify();
							closeWait();
							recordCount = 0;
						}
						if (_bNotify) {
							_handler.sendEmptyMessageDelayed(13, 500);
						}
					} else {
						recordCount = 0;
						if (_isScreen) {
							_video2.SetImages(
									R.drawable.control_icon_small_video_n,
									R.drawable.control_icon_small_video_n);
						} else {
							_video.SetImages(
									R.drawable.control_icon_small_video_n,
									R.drawable.control_icon_small_video_n);
						}
						efile.delete();
						stopNotify();
						closeWait();
						APP.ShowToast(getText(R.string.Video_record_error).toString());
					}
					break;
				// Audio start poll every 400 ms: the first two polls play AudioQueue._talkAudio if
				// it exists, and the third turns sound off.
				case 109:
					recordCount++;
					if (recordCount < 3) {
						if (AudioQueue._talkAudio != null) {
							_bSound = true;
							stopNotify();

							AudioQueue._talkAudio.play();
							_audio.setClickable(true);
						}
					} else {
						recordCount = 0;
						stopNotify();
						_bSound = false;
						_audio.SetImages(R.drawable.real_audio2, R.drawable.real_audio2);
						_audio.setClickable(true);
					}
					if (_bNotify) {
						_handler.sendEmptyMessageDelayed(109, 400);
					}
					break;
				// 12 s connect timeout: if the SDK did not report success, error -894 is shown and
				// local playback is released.
				case 110:
					if (SDK._isP2pSuccess == false) {
						APP.ShowToast(SDK.GetErrorStr(-894));
						stopPause();
						p2pErrorShowAndGone(-894);
						LogUtil.i(TAG, "打洞失败,网络超时  -894  stop()....");
					}  
					if (mQrLineIsShow && mQrLineView != null) {
						mQrLineView.clearAnimation();
						mQrLineView.setVisibility(View.GONE);
					}
					break;
				// Hardware decoder confirmed: GPU icon on.
				case 201:
					isGpu = true;
					_btnGpu.SetImages(R.drawable.gpu_true, R.drawable.gpu_true);
					break;
				// Reloads the list for yyyyMMdd, first closing any card playback so its frames
				// stop updating the timeline.
				case 305:
					_dlgWait.show();
					_dlgWait.UpdateText(getText(R.string.openning_ReloadData).toString());
					// 重新获取
					if (isPlayBack) {
						stopPause();
						stopBackConnent();
						isPlayBack = false;
					}
					init(yyyyMMdd);
					break;
				// Shows calendar as text and moves the timeline to it.
				case 306: // 累加hh mm ss 更新
					_result.setText(DateUtil.convertDate2String(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"));
					scrollView.setCalendar(calendar); 
					break;
				// Starts card playback for startTime..endTime through doBackPlay.
				case 1002:
					_dlgWait.show();
					_dlgWait.UpdateText(getText(R.string.Video_P2PConnect).toString());
					doBackPlay(startTime, endTime);
					break;
				// No card storage: the timeline and its tools are hidden.
				case 1003:
					_linearTimeLine.setVisibility(View.GONE);
					linear_timeTools.setVisibility(View.INVISIBLE);
					linear_bottomMemo.setVisibility(View.INVISIBLE);
					
					_isBack = false;
					break;
				// Starts the scan line while a recording list loads.
				case 1004:
					if (mQrLineView != null) {
						mQrLineView.setVisibility(View.VISIBLE);
						mQrLineView.startAnimation(animation);
					} 
					break;
				// Connection lost. Card playback releases local decoding and connects again. Live
				// video reconnects once per connection through the 5 s timer, after closing the
				// session and releasing audio and the decode queue.
				case -5000:
				{ 
					LogUtil.i(TAG,"   收到 -5000   start...sessionId="+ SDK._sessionIdContext); 
					if (_isTalking) {
						stopTalk();
					}
					if (isPlayBack) {
						stopPause();
						doBackPlay(startTime, endTime);
					} else {
						if (_flag5000 == 0) {
							_flag5000 = 1;
							SDK.P2PClose(SDK._sessionIdContext);
							_backFlag=0;
							if (isPlay) {
								openWait();
								if (_sQueue != null) {
									_sQueue.closeAudio();
									_sQueue = null;
								}

								if (_decoderQueue != null) {
									_decoderQueue.Stop();
									_decoderQueue = null;
								}

								startTimer(0); 
								_runFlag = true;
								if (mQrLineIsShow && mQrLineView != null) {
									mQrLineView.clearAnimation();
									mQrLineView.setVisibility(View.GONE);
								}
							}
						}else{
							System.out.println("test222   ---------------------");
						}
					}
					LogUtil.i(TAG,"   收到 -5000   end...");  
				}
					break;
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}
	};

	// Sends the first poll message of the given type only if no poll loop is running.
	private void startNotify(int type) {
		if (!_bNotify) {
			_handler.sendEmptyMessage(type);
			_bNotify = true;
		}
	}

	private void stopNotify() {
		_bNotify = false;
	}

	/**
	 * 查询当日 录像列表
	 * 
	 * @param yyyyMMdd
	 */
	void init(String yyyyMMdd) {
		// Requests the card recording list of one day for this channel. It sends the JSON (type 1,
		// action 106, whole day 00:00:00–23:59:59) as "sid|json" through SDK.SendJsonPck(0, ...),
		// and starts the scan line first through 1004.
		try {
			dirInfoList.clear();
			_handler.sendEmptyMessage(1004);

			String sid = devSid;
			Map<String, Object> maps = new HashMap<String, Object>();
			maps.put("type", 1);
			maps.put("action", 106);
			maps.put("channel", channelNo);
			maps.put("sid", sid);
			maps.put("start_time", yyyyMMdd + " 00:00:00");
			maps.put("stop_time", yyyyMMdd + " 23:59:59");
			maps.put("video_type", 0);
			String jsonString = new JSONObject(maps).toString();
			String str = sid + "|" + jsonString;
			int _result = SDK.SendJsonPck(0, str);
			System.out.println("test22  return value:" + _result+" date= "+yyyyMMdd);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// Asks the device for its MaxExtraStream definition; setDevStream handles the value.
	private void getStreams() {
		String setBreath = "{\"id\":200,\"method\":\"magicBox.getProductDefinition\",\"params\":{\"name\":\"MaxExtraStream\"}}";
		SDK.ExtCommandReq(1, devSid, setBreath.getBytes(),
				setBreath.getBytes().length);
	}

	// Stores the device's "definition" as _StreamDefinition under devSid and applies it. A missing
	// or non-numeric value throws inside the try and changes nothing.
	@SuppressLint("UseValueOf")
	public void setDevStream(String str) {
		try {
			if (str != null && !str.equals("")) {
				_StreamDefinition = Integer.parseInt(JSON.parseObject(str)
						.getString("definition"));
				_editor = _preferences.edit();
				_editor.putInt(devSid, _StreamDefinition);
				_editor.commit();
				updateStream();
			}
		} catch (Exception e) {

		}
	}

	// With definition 1, a saved center stream is replaced by low, both in memory and in
	// preferences.
	private void updateStream() {
		if (_stream == 2 && _StreamDefinition == 1) {
			_editor = _preferences.edit();
			_editor.putInt("streamCode", 1);
			_editor.commit();
			_stream = 1;
			_streamSet.setText(getText(R.string.Video_pop_low).toString());
		}
	}

	// Switches to a cloud alarm clip for sTime..eTime on the UI thread. It closes card playback,
	// live video and any earlier clip, draws the alarm scale on a worker thread, then opens a new
	// curl context in mode 2 and starts the download through message 9.
	public void startCloudRecordPlay(String sTime,String eTime){
		try {
		LogUtil.d(TAG, "start....startCloudRecordPlay....1111");
		System.out.println("test22  start....startCloudRecordPlay....1111");
		openWait();
		if(isPlayBack){
			isPlayBack = false;
			stopConnentBack();
		}
		
		if (isPlay) {
			stopPause();
			 renderer.stop();
			stopRefreshDataSpeedInfoThread();
			m_dataFlowView.setText("0.00KB/s");
			_i = 0;
			if (_handler != null) {
				_handler.removeMessages(110);
			}
			if (_handler != null) {
				_handler.removeMessages(105);
			}
		}
		
		LogUtil.d(TAG, "start....startCloudRecordPlay....222222");
		System.out.println("test22  start....startCloudRecordPlay....222222");
		if(isMsgPlay){
			stopMsg();
			 renderer.stop();
		}
		p2pErrorShowAndGone(200);	
		
		// Building the alarm scale runs on another thread; only postInvalidate is used there to
		// redraw.
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateCloudAlarmScaleView(sTime, eTime);
			}
		}).start();
		
		if (tv_live.getVisibility() != View.VISIBLE) {
			tv_live.setVisibility(View.VISIBLE);
		}
		if (scrollViewAlarm.getVisibility() != View.VISIBLE) {
			scrollViewAlarm.setVisibility(View.VISIBLE);
		}	
		
		evt_video = Constants.evt_video;
		evt_vsize = Constants.evt_vsize;
		evt_ManufacturerType = Constants.evt_ManufacturerType;
		// Each scale step stands for 0.8 of the clip size divided by the scale's line count.
		evt_unit = (int) ((evt_vsize* 0.8) / scrollViewAlarm.lineCount);
		
		
		_alarmContext = SDK.CurlSet();
		System.out.println("test22 SDK.CurlSet()="+_alarmContext);
		
		_paly=2;
		_isBack = false;
		_btnTalk.setVisibility(View.GONE);
		_mHandler.sendEmptyMessage(9);
		LogUtil.d(TAG, "start....startCloudRecordPlay....33333");
		System.out.println("test22  start....startCloudRecordPlay....333333");

		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));	
		}
	}
	   
	// Same switch as startCloudRecordPlay, but done on a background thread under _Lock. View
	// changes are posted as message 1017, and each scale step stands for 0.6 of the clip size.
	public void startCloudRecordPlay2(final String sTime,final String eTime){
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					_Lock.lock();
					System.out.println("test22  start....startCloudRecordPlay....1111");
					if(isPlayBack){
						isPlayBack = false;
						stopConnentBack();
					}
					
					if (isPlay) {
						stopPause();
						renderer.stopCloud();
						stopRefreshDataSpeedInfoThread();
						_i = 0;
						if (_handler != null) {
							_handler.removeMessages(110);
						}
						if (_handler != null) {
							_handler.removeMessages(105);
						}
					}
					
					System.out.println("test22  start....startCloudRecordPlay....222222");
					if(isMsgPlay){
						stopMsg();
						renderer.stopCloud();
					}
					updateCloudAlarmScaleView(sTime, eTime);
					
					_mHandler.sendEmptyMessage(1017);
					
					evt_video = Constants.evt_video;
					evt_vsize = Constants.evt_vsize;
					evt_ManufacturerType = Constants.evt_ManufacturerType;
					evt_unit = (int) ((evt_vsize*0.6) / scrollViewAlarm.lineCount);
					_alarmContext=0;
					_alarmContext = SDK.CurlSet();
					System.out.println("test22 SDK.CurlSet()="+_alarmContext+" evt_vsize= "+evt_vsize+" Constants.evt_video=");
					_paly=2;
					_isBack = false;
					_mHandler.sendEmptyMessage(9);
					System.out.println("test22  start....startCloudRecordPlay....333333");
                    _Lock.unlock();
				}
			}).start();
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));	
		}
	}

	// Starts cloud clip playback. It closes the wait dialog first when re-seeking, starts the
	// login thread held by Main.Instance with BackLoginThread.state 204, and makes sure the decode
	// and audio queues exist.
	public void doPlayMsg() {
		try {  
			if (isRange) {
				_mHandler.sendEmptyMessage(1013);
				
			}
			BackLoginThread.state = 204;
			Main.Instance._loginThread.start();
			
			if (_decoderQueue == null) {
				_decoderQueue = new DecoderQueueOpengl( renderer);
				_decoderQueue.Start();
			}
			
			if (_sQueue == null) {
				_sQueue = new AudioQueue();
				_sQueue.Start();
			}
			
			isMsgPlay=true;
			flagOne=0;
			
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}

	}
 
	// Ends cloud clip playback: clears the mode flags, stops audio and decoding, discards buffered
	// data and finishes the curl download.
	public void stopMsg() { 
		try {
		 
		System.out.println("test22 stopMsg ..start......");
		isMsgPlay=false;
		isRange = false;
		
		if (_sQueue != null) {
			_sQueue.closeAudio();
			_sQueue = null;
		}

		if (_decoderQueue != null) {
			_decoderQueue.Stop();
			_decoderQueue = null;
		}
		 
		SDK.CleanPool(_alarmContext);
		SDK.CurldownloadFinish(_alarmContext);
		_alarmContext=0;
		System.out.println("test22 stopMsg end......"+"_alarmContext="+_alarmContext);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	// Builds the one-entry alarm range of type 1 for the scale; equal times leave the scale empty.
	public void updateCloudAlarmScaleView(String sTime,String eTime){
		try {
		dirInfoAlarmList.clear();	
		if (!sTime.equals(eTime)) { 
			RecordTimeBean bean = new RecordTimeBean();
			Date date1 = DateUtil.convertString2Date(sTime, "yyyy-MM-dd HH:mm:ss");
			Date date2 = DateUtil.convertString2Date(eTime, "yyyy-MM-dd HH:mm:ss");

			Calendar startTime = Calendar.getInstance();
			startTime.setTime(date1);
			bean.startTime = startTime;

			Calendar endTime = Calendar.getInstance();
			endTime.setTime(date2);
			bean.endTime = endTime;
			bean.type = 1;

			dirInfoAlarmList.add(bean); 
			findViewCloudAlarm();
		} 
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));	
		}
	}

	// Empties the alarm scale and redraws it, if it held anything.
	public void clearCloudAlarmScaleView(){
		try {
			if (dirInfoAlarmList.size() > 0) {
				dirInfoAlarmList.clear();
				scrollViewAlarm.setTimeData(dirInfoAlarmList);
				scrollViewAlarm.postInvalidate();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));		
		}
	}
	
	 
	// Closes the wait dialog through the UI-thread handler.
	public void closeFirstForMsg(){
		_mHandler.sendEmptyMessage(1013);
		
	}
	
	
	// Loads yesterday's and then today's messages on a new thread; today is taken as DateUtil's
	// current date string, kept in nTime.
	private void getCloudMsgListBytDay(){
		try {
			new Thread(new Runnable() {
				public void run() {
					System.out.println("test22 加载今天数据  start..........");
					nTime = DateUtil.getCurrentStringDate();
					String sTime = DateUtil.convertDate2String(DateUtil.getDateAddDays(DateUtil.convertString2Date(nTime), -1), "yyyy-MM-dd");
					getCloudMsgList(sTime);
					getCloudMsgList(nTime);
					System.out.println("test22 加载今天数据  end..........");
				}
			}).start();
		}catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// Requests one page (10 items) of cloud messages for a day from the server at
	// Constants.hostUrl. Before any load-more no pageNo is sent; afterwards the counter of that
	// day is raised first, so today's second load-more sends pageNo 3.
	private void getCloudMsgList(final String time) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userId", Constants.userid);
			params.put("sid", devSid);
			params.put("startTime", time + " 00:00:00");
			params.put("endTime", time + " 23:59:59");
			params.put("pageSize", "10");
			if (_direction == 1) {
				if (time.equals(nTime)) {
					pageNo_T++;
					params.put("pageNo", pageNo_T + "");
				} else {
					pageNo_Y++;
					params.put("pageNo", pageNo_Y + "");
				}
			}

			OkHttpUtils.getAsyn(Constants.hostUrl + "/android/getMessage", params, new StringCallback() {
				@Override
				public void onError(Call call, Exception e) {
					APP.showToast(Fun_RealPlayerOpenGL_back.this, getString(R.string.E_SER_FAIL));
					closeCloudLoading();
				}

				@Override
				public void onResponse(String response) {
					if (response != null && !response.equals("")) {
						try {
							org.json.JSONObject jsonObject = new org.json.JSONObject(response);
							String str = jsonObject.getString("data");
							// "nologin" means the server session expired; nothing is shown.
							if ("nologin".equals(str)) {
								LogUtil.d(TAG, "报警信息..session超时");
								isLastPage = false;
								return;
							} else {
								// An empty array on a later page marks the last page and hides the
								// loading footer.
								if (str.equals("[]") && (pageNo_T > 1 || pageNo_Y > 1)) {
									APP.ShowToast(SDK.GetErrorStr(-102));
									closeCloudLoading();
									isLastPage = true;
									return;
								} else {
									isLastPage = false;
									msgRender(str);
								}
							}
						} catch (JSONException e) {
							isLastPage = false;
							LogUtil.e(TAG, "register exception:" + e.getMessage());
						}
					}
				}
			});
		}catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
		
	}

	// Keeps only messages whose evt_picture is a real value, then regroups every message kept so
	// far by the date part of evt_time and refreshes the list through 1001.
	private void msgRender(String json) {
		try {
			if (!json.equals("{}")) {
				JSONArray array = JSON.parseArray(json);
				for (int i = 0; i < array.size(); i++) {
					Message msg = JSON.toJavaObject((JSON) array.get(i), Message.class);
					if (msg.evt_picture != null && !msg.evt_picture.equals("") && !msg.evt_picture.equals("NoSuchKey")) {
						msgList.add(msg);
						// evt_time is expected as "date time"; the part before the first space is
						// the key.
						String strDate = msg.evt_time.split(" ")[0];
						_msgDateList.add(strDate);
					}
				}
			}

			if (_msgDateList.size() != 0) {
				_msgDateList = FileUtil.sortList(_msgDateList);
				for (int i = 0; i < _msgDateList.size(); i++) {
					String str = _msgDateList.get(i);
					List<Message> list = new ArrayList<Message>();
					for (int j = 0; j < msgList.size(); j++) {
						String mTime = msgList.get(j).evt_time.split(" ")[0];
						if (str.equals(mTime)) {
							Message b = msgList.get(j);
							list.add(b);
						}
					}
					_dataAndMsgMap.put(str, list);
				}
				_mHandler.sendEmptyMessage(1001);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// Ends a load-more by hiding the footer of the row that asked for it.
	private void closeCloudLoading(){
		try {
			isBottom = false;
			if (cloudfooter.getVisibility() != View.INVISIBLE) {
				cloudfooter.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
		}
	}
	
	
	private float mDownX,mDownY; 
	private float mDownX2; 
	 private float mCurrentPosX; 
	 private float mCurrentPosY; 
	 float oldDist;// 二指按下时的距离，用于记录手指两两之间的距离，以便算出缩放倍数。 
	 // Pan limit chosen from the zoom level on finger up; the zoom-out branch also reads it.
	 float base=1.5f;
	 float tempX;
	 
	 // Current gesture mode, from NONE, DRAG and ZOOM.
	 private int mode = 0;// 初始状态 
	 // Swipe state when not zoomed: 1 snaps the view back on finger up, and 2 marks a downward
	 // enlarge.
	 private int flag = 0;// 下拉状态 
	 // Zoom ceiling: 4 in the normal view and 3 once a deviceType -1 view leaves _is180Open mode
	 // 1.
	 private int MaxZomm = 4;// 最大缩放限制
	// Gestures on the GL view: one finger pans or swipes, two fingers pinch-zoom and a short tap
	// counts toward single or double click. Every event is consumed.
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			float y = event.getY();
			float x = event.getX();
			switch (event.getAction()& MotionEvent.ACTION_MASK) {
			//单点按压
			case MotionEvent.ACTION_DOWN: {
				mode = DRAG;
				mDownX = event.getX();
				mDownY = event.getY();
				// 二次指按下时判定为缩放模式
				if (event.getPointerCount() == 2) {
					// A second pointer on the first down event starts zoom mode.
					mode = ZOOM;
					
				} else if (event.getPointerCount() == 1) {
					mode = DRAG;
				}	

				
			}
				break;
			// 多点屏幕
			case MotionEvent.ACTION_POINTER_DOWN:
				// Pinching starts only when the fingers are more than 10 px apart, which also
				// gives the base distance.
				if (caluDist(event) > 10) {
					mode = ZOOM;
					oldDist = caluDist(event); 
				}
				break;
			//单点抬起
			case MotionEvent.ACTION_UP:
				
				if (mode == DRAG) {
					mDownX2 = event.getX();
					// Less than 6 px of horizontal travel counts as a tap.
					if(Math.abs(mDownX-mDownX2)<6){
						onTouchClick(v);
					}
 
					// A swipe while not zoomed snaps the view back to its initial scale and
					// position.
					if (flag == 1) {
						renderer.xAngle = 0; 
						renderer.yAngle = 0;
						renderer.scaleX = renderer.scaleInitX;
						renderer.scaleY = renderer.scaleInitY;
						flag = 0;
					} 
					
						   // On release, the pan is clamped to a limit that grows with zoom. The
						   // unwrapped deviceType -1 view clamps mAngleX/mAngleY with limits from
						   // 40 to 85; at scale 1.8 the limit is 60, so mAngleX 75 becomes 60.
						   if (Constants.deviceType == -1 && renderer._is180Open == 0) {
								if (renderer.scaleX > 4.0f) {
									base = 85f;
								} else if (renderer.scaleX > 3.0) {
									base = 80f;
								}else if (renderer.scaleX > 2.0f){
									base = 70f;
								}else if (renderer.scaleX > 1.5) {
									base = 60f;
								} else { 
									base = 40f;
								}
								if (renderer.mAngleX > base) {
									renderer.mAngleX = base;
									if (renderer.mAngleY < -base) {
										if (base >= 70) {
											base = 40f;
										}
										renderer.mAngleY = -base;
									}
									if (renderer.mAngleY > base) {
										if (base >= 70) {
											base = 40f;
										}
										renderer.mAngleY = base;
									} 
								} else if (renderer.mAngleX < -base) {
									renderer.mAngleX = -base;
									if (renderer.mAngleY > base) {
										if (base >= 70) {
											base = 40f;
										}
										renderer.mAngleY = base;
									}
									if (renderer.mAngleY < -base) {
										if (base >= 70) {
											base = 40f;
										}
										renderer.mAngleY = -base;
									} 
								} else if (renderer.mAngleY > base) {
									renderer.mAngleY  = base;  
								} else if (renderer.mAngleY < -base) {
									if (base >= 70) {
										base = 40f;
									}  
									renderer.mAngleY = -base;  
								}
							} else { 
								// Other views clamp xAngle/yAngle: at scaleX 2.5 the limit is 1.7,
								// so xAngle 2.0 becomes 1.7, and tempX keeps 2.0 for the zoom-out
								// check.
								if (renderer.scaleX > 4.0f) {
									base = 3.5f;
								} else if (renderer.scaleX > 3.0) {
									base = 2.5f;
								}else if (renderer.scaleX > 2.0f){
									base = 1.7f;
								}else if (renderer.scaleX > 1.5f) {
									base = 1.2f;
								} else { 
									base = 0.7f;
								}

								if (renderer.xAngle > base) {
									tempX = renderer.xAngle;
									renderer.xAngle = base;
									if (renderer.yAngle < -base) {
										renderer.yAngle = -base;
									}
									if (renderer.yAngle > base) {
										renderer.yAngle = base;
									} 
								} else if (renderer.xAngle < -base) {
									tempX = renderer.xAngle;
									renderer.xAngle = -base;
									if (renderer.yAngle > base) {
										renderer.yAngle = base;
									}
									if (renderer.yAngle < -base) {
										renderer.yAngle = -base;
									} 
								} else if (renderer.yAngle > base) {
									renderer.yAngle = base;
									
								} else if (renderer.yAngle < -base) {
									renderer.yAngle = -base; 
								}
							}
				}
				break;
			// 多点松开
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one of two fingers ends the gesture.
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == ZOOM) {	 
					// 滑动缩放
					float newDist = caluDist(event);
					// Zoom changes only after the finger distance has moved more than 15 px;
					// oldDist then moves to the new distance, so each step needs another 15 px.
					float gapLenght =newDist - oldDist ;
					if(gapLenght==0){
						break;
					}
					 if(Math.abs(gapLenght)>15){
						 if (newDist > oldDist) {// 拉伸 
							 // Zooms in by change per step until scaleX passes MaxZomm; deviceType
							 // -1 views switch to the unwrapped view and also pass the distance
							 // change to wheelEvent.
							 if (!(renderer.scaleX > MaxZomm)) {
								renderer.scaleX += change;
								renderer.scaleY += change; 
								
								if (Constants.deviceType == -1) {
									if (renderer._is180Open != 0) {
										renderer._is180Open = 0;
										renderer.changeMatrix();
										MaxZomm = 3;
									}
									renderer.wheelEvent(gapLenght);
								}
							 }
						 } else {// 缩小

								// At or below the initial scale the pan resets. A deviceType -1
								// view keeps shrinking until scaleX drops under 1, then goes back
								// to _is180Open mode 1 with a limit of 4; other views stick at the
								// initial scale.
								if (renderer.scaleX <= renderer.scaleInitX) {
									renderer.xAngle = 0;
									renderer.yAngle = 0;
									if (Constants.deviceType == -1 && renderer._is180Open != 1) {
										renderer.scaleX -= change;
										renderer.scaleY -= change;
										if (renderer.scaleX < 1) {
											renderer._is180Open = 1;
											renderer.changeMatrix();
											MaxZomm = 4;
											_clickFlag = 0;
										}
										break;
									}
									renderer.scaleX = renderer.scaleInitX;
									renderer.scaleY = renderer.scaleInitY;
									break;
								} else { 
									// A clamped pan (tempX beyond the limit) with a limit of 3 or
									// 1.5 resets zoom and pan at once.
									if ((tempX > base || tempX < -base)&&(base==3||base==1.5)) { 
										renderer.xAngle = 0;
										renderer.yAngle = 0;
										renderer.scaleX = renderer.scaleInitX;
										renderer.scaleY = renderer.scaleInitY;
										tempX = 0;
										break;
									}

									renderer.scaleX -= change;
									renderer.scaleY -= change;
									if (Constants.deviceType == -1) {
										renderer.wheelEvent(gapLenght);
									}
								}
							}
						oldDist = newDist;
					}
				} else if (mode == DRAG) { 
					// When zoomed in, a drag pans: xAngle moves 0.002 and mAngleX 0.1 per pixel,
					// so 50 px right adds 0.1 and 5.
					if (renderer.scaleX > 1.0f) { 
						float dy = y-mPreviousY;
						float dx = x-mPreviousX;
							renderer.xAngle +=(0.002f*dx);
							renderer.yAngle -=(0.002f*dy);
							
							renderer.mAngleX+=+(0.1f*dx);
							renderer.mAngleY+=+(0.1f*dy);
							flag = 0;
					 } else if (renderer.scaleX <= 1.0f) {
							// When not zoomed, near-straight swipes under 10 px of cross movement
							// resize the view. Right or up shrink it down to the initial scale,
							// and down enlarges it by change - 0.07, which is 0.03 with the
							// default change of 0.1.
							if (flag == 0)
								flag = 1;
							mCurrentPosX = event.getX();
							mCurrentPosY = event.getY();
							if (mCurrentPosX - mDownX > 0
							&& Math.abs(mCurrentPosY - mDownY) < 10) {
							// 向右滑动  缩小
							if (renderer.scaleX >= renderer.scaleInitX) {
							renderer.scaleX -= change;
							renderer.scaleY -= change;
							}
							} else if (mCurrentPosX - mDownX < 0
							&& Math.abs(mCurrentPosY - mDownY) < 10) {
							// 向左滑动  不用写
							} else if (mCurrentPosY - mDownY > 0&& Math.abs(mCurrentPosX - mDownX) < 10) {
							// 向下滑动 放大
							 flag = 2;
							 renderer.scaleX += change-0.07f;
							 renderer.scaleY += change-0.07f; 
							
							if (Constants.deviceType == -1) {
									if (renderer._is180Open != 0) {
										renderer._is180Open = 0;
										renderer.changeMatrix();
										MaxZomm = 3;
									}
							}
							} else if (mCurrentPosY - mDownY < 0
							&& Math.abs(mCurrentPosX - mDownX) < 10) {
							// 向上滑动 缩小
								if (renderer.scaleX >= renderer.scaleInitX) {
									renderer.scaleX -= change;
									renderer.scaleY -= change;
								}
								
							}
						}
				}	
				// Redraw is forced here only for stream 0.
				if (_stream == 0){
				 
					 glView.requestRender();
				}
				break;
			}

			// Stored after every event so the next move measures from this one.
			mPreviousY = y;
			mPreviousX = x;
		} catch (Exception e) {
		}
		return true;
	}

	// Straight-line distance between the first two pointers; offsets of 30 and 40 px give 50. It
	// needs at least two pointers.
	public float caluDist(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	} 
	
	// Tap counting: the first tap schedules message DOUBLE_CLICKED (100) after 300 ms, and that
	// message passes the count to selected().
	protected MyWinHandler _mHandler = new MyWinHandler();
	int _nClickedCount;// 记录被点击次数
	View _lastClieckView; // 第一次被点击的view
	public final int DOUBLE_CLICKED = 100;// 双击事件

	// Handles cloud message list and clip messages on the UI thread: loading pages, opening clips,
	// tap counts and the card list request.
	@SuppressLint("HandlerLeak")
	class MyWinHandler extends Handler {
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				// Starts cloud clip playback with the wait dialog showing.
				case 9://加载界数据
				{
					openWait();
					doPlayMsg();
				}
				break;
				// The tap window has closed: it reports the count and resets it for the next
				// gesture.
				case 100://双击 单击
					selected(_nClickedCount);
					_nClickedCount = 0;
					_lastClieckView = null;
					break;
				// New message data: the list adapter is created once and then refilled. A pending
				// load-more is marked finished, so the next row drawn hides its footer.
				case 1001: {
					if (isBottom) {
						isBottom = false;
						isLoading = false;
						isCloseFooter = true;
					}
					
					if (_msgListViewAdapter == null) {
						_msgListViewAdapter = new MsgListViewAdapter( Fun_RealPlayerOpenGL_back.this);
						_msgListViewAdapter.addItem(_msgDateList);
						listViewMsg.setAdapter(_msgListViewAdapter);
					} else {
						_msgListViewAdapter.updateList(_msgDateList);
					}
				}
					break;
				// Load-more for one day: later requests send a page number, fetched on a new
				// thread.
				case 1012: {
					_direction = 1;
					final String day = (String) msg.obj;
					new Thread(new Runnable() {
						@Override
						public void run() {
							 getCloudMsgList(day);
						}
					}).start();
				}
					break;
				case 1013:
					closeWait();
				break;
				case 1014:{
					
					stopMsg();
				}
					break;
				case 1015:
					getCloudMsgListBytDay();
					break;
				case 1016:
				{
					System.out.println("test22    1016....start...");
					getVideoBlack();
					System.out.println("test22    1016....end...");
				}
					break;
				// View part of startCloudRecordPlay2: clears the error text, shows the live label
				// and alarm scale, resets the rate text and hides talk.
				case 1017:
				{
					p2pErrorShowAndGone(200);	
					
					if (tv_live.getVisibility() != View.VISIBLE) {
						tv_live.setVisibility(View.VISIBLE);
					}
					if (scrollViewAlarm.getVisibility() != View.VISIBLE) {
						scrollViewAlarm.setVisibility(View.VISIBLE);
					}	
					m_dataFlowView.setText("0.00KB/s");
						
					_btnTalk.setVisibility(View.GONE); 
				}
					break;
				}
			} catch (Exception e) {
			}
		}
	} 

	// 记录连续点击
	public void onTouchClick(View v) {
		// Taps on the same view within 300 ms add to the count; a tap on a new view starts a new
		// window.
		if (v.equals(_lastClieckView)) {
			// 连续点击
			_nClickedCount++;
		} else {
			_nClickedCount = 1;
			android.os.Message msg = new android.os.Message();
			msg.what = DOUBLE_CLICKED;
			msg.obj = v;
			_mHandler.sendMessageDelayed(msg, 300);
		}
		_lastClieckView = v;
	}

	// 执行点击 双击事件
	int _clickFlag = 0;

	// A double tap on a deviceType -1 view toggles between the unwrapped view (limit 3) and
	// _is180Open mode 1 (limit 4). A single tap in full screen shows or hides the footer.
	public void selected(int nClickedCount) {
		if (nClickedCount > 1) {   
			if (Constants.deviceType == -1) {
				if (renderer._is180Open != 0 && _clickFlag == 0) {
					_clickFlag = 1;
					renderer._is180Open = 0;
					renderer.changeMatrix();
					MaxZomm = 3;
				} else {
					if (renderer._is180Open != 1) {
						renderer._is180Open = 1;
						renderer.changeMatrix();
						MaxZomm = 4;
						_clickFlag = 0;
					}
				}
			}
		}
		if (nClickedCount == 1 && _isScreen == true) {
			if (footer.getVisibility() == View.GONE) {
				footer.setVisibility(View.VISIBLE);
			} else if (footer.getVisibility() == View.VISIBLE) {
				footer.setVisibility(View.GONE);
			}
		}
	}
	
	// 获取子帐号权限
	public void getSubUserRights() {
		// Looks up this device's permissions; if several entries match, the last one wins.
		for (int i = 0; i < Constants._subUserList.size(); i++) {
			// 根据SID在权限列表中找到该设备的权限值
			if (devSid.equals(Constants._subUserList.get(i).getDid())) {
				// Bit 8 allows talk and bit 2 allows recording, so a state of 10 allows both and 8
				// allows talk only.
				_subUserState = Constants._subUserList.get(i).getState();
				// 获取权限 8 对讲 ，2 录像
				_isRightsTalk = (_subUserState & 8) == 8;
				_isRightsRecord = (_subUserState & 2) == 2;
			}
		}
	}
	
	// Lists one row per message date, each with a one-row horizontal grid of that day's messages.
	// Grid adapters are cached per date in imgListGridView, and updateList clears that cache so
	// new messages show.
	class MsgListViewAdapter extends BaseAdapter {
		/**
		 * Row views by date, filled by getView.
		 */
		HashMap<String, View> _htViewList = new HashMap<String, View>();// hashmap
		public List<String> _data = new ArrayList<String>();
		HashMap<String, RealCloudMsgAdapter> imgListGridView = new HashMap<String, RealCloudMsgAdapter>();
		public HorizontalScrollView hs;
		public String tempTime = "";

		Context context;

		MsgListViewAdapter(Context context) {
			this.context = context;
		}

		public void clear() {
			_data.clear();
		}

		public void addItem(List<String> data) {
			_data.addAll(data);
		}

		/**
		 * Replaces the dates, drops the cached grid adapters and returns the new row count.
		 */
		public int updateList(List<String> data) {
			imgListGridView.clear();
			_data.clear();
			_data.addAll(data);
			this.notifyDataSetChanged();
			return _data.size();
		}

		/**
		 * Drops the adapter's collections; any later getCount call would fail, so this runs only
		 * in onDestroy.
		 */
		public void del() {
			_htViewList = null;
			_data = null;
			imgListGridView = null;
			hs = null;
		}

		@Override
		public int getCount() {
			return _data.size();
		}

		@Override
		public Object getItem(int position) {
			return _data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reads the activity's _msgDateList, not the adapter's _data.
		 */
		public String GetPositionDate(int nPosition) {
			String strDate = _msgDateList.get(nPosition);
			return strDate;
		}

		public class VideoHolder {
			TextView title;
			ImageView iv;
			TextView time;
			ImageView play_image;
		}

		/**
		 * After a 2 s delay, asks MyWinHandler (1012) to load the next page for the day.
		 */
		public void onLoad(final String day) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					android.os.Message msg=new android.os.Message();
					msg.what = 1012;
					msg.obj =  day;
					_mHandler.sendMessage(msg);
					 
				}
			}, 2000);

		}

		/**
		 * Sizes one date row's grid to hold all its messages in one scrolling row and arms
		 * load-more at the right end.
		 */
		public void ShowDetailGridView(View convertView,final String strDate,TextView txt) {
			try {

				GridView gridView = (GridView) convertView.findViewById(R.id.cloud_msg_gridview);

				hs = (HorizontalScrollView) convertView.findViewById(R.id.cloud_msg_hs);
				final LinearLayout gridfooter = (LinearLayout) convertView.findViewById(R.id.cloud_msg_footer);
				// Hides the footer once, after a finished load-more.
				if (isCloseFooter) {
					isCloseFooter = false;
					gridfooter.setVisibility(View.INVISIBLE);
				}

				List<Message> imgList = null;
				if (_dataAndMsgMap.containsKey(strDate)) {
					imgList = _dataAndMsgMap.get(strDate);
				}

				RealCloudMsgAdapter gridViewAdapter = null;
				if (imgListGridView.containsKey(strDate)) {
					gridViewAdapter = imgListGridView.get(strDate);
				} else {
					gridViewAdapter = new RealCloudMsgAdapter( Fun_RealPlayerOpenGL_back.this, gridView);
					imgListGridView.put(strDate, gridViewAdapter);
					gridViewAdapter.addItem(imgList);
				}

				// The width is size × (100 + 4) × density: 5 messages at density 2 give 1040 px,
				// with 200 px columns.
				final int size = imgList.size();
				int length = 100;
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				float density = dm.density;

				int gridviewWidth = (int) (size * (length + 4) * density);
				int itemWidth = (int) (length * density);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						gridviewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				gridView.setLayoutParams(params);
				gridView.setColumnWidth(itemWidth);
				gridView.setHorizontalSpacing(5);
				gridView.setStretchMode(GridView.NO_STRETCH);
				gridView.setNumColumns(size);
				gridView.setAdapter(gridViewAdapter);
				// Load-more runs when the row is scrolled to within 2 px of its end. A first page
				// with fewer than 10 messages never loads more, and a change of date clears
				// isLastPage.
				hs.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_MOVE:
							HorizontalScrollView hs = (HorizontalScrollView) v;
							View view = (View) hs.getChildAt(0);
							if (view.getMeasuredWidth() <= hs.getScrollX() + hs.getWidth() + 2) {
								if (_dataAndMsgMap.containsKey(strDate)) {
									List<Message> msgList = _dataAndMsgMap
											.get(strDate);
									System.out.println("test22   "+ msgList.size() + "  " + strDate+ "  " + pageNo_T + "  " + pageNo_Y);
									if (pageNo_T == 1 || pageNo_Y == 1) {
										if (msgList.size() < 10) {
											break;
										}
									}
								}
								if (!tempTime.equals(strDate)) {
									tempTime = strDate;
									isLastPage = false;
								}
								if (isLastPage == false) {
									if (isBottom == false) {
										isBottom = true;
										gridfooter.setVisibility(View.VISIBLE);
										isLoading = true;
										onLoad(strDate);
										cloudfooter = gridfooter;
									}
								}
							} else {
								if (gridfooter.getVisibility() != View.INVISIBLE) {
									gridfooter.setVisibility(View.INVISIBLE);
								}
								isLoading = false;
							}
							break;
						}
						// Returning false lets the scroll view keep scrolling.
						return false;
					}
				});
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}

		/**
		 * Every row is titled today when its date equals nTime and yesterday otherwise. The grid
		 * is built only while the cloud tab is visible.
		 */
		public View getView(int position, View convertView, ViewGroup parent) { 
			try {
				if (_msgDateList.size() > 0) {
					final String strDate = _msgDateList.get(position);
					VideoHolder holder = null;
					// Holders are created but never stored with setTag, so views are looked up
					// again each time.
					if (convertView == null) { 
						holder = new VideoHolder();
						convertView = LayoutInflater.from(context).inflate(R.layout.realplay_cloud_listitem_layout, null);
					} else {
						holder = (VideoHolder) convertView.getTag();
					}
					final TextView txt = (TextView) convertView.findViewById(R.id.cloud_listite_title);
					txt.setVisibility(View.VISIBLE);

					String str;
					if (nTime.equals(strDate)) {
						str = getString(R.string.Video_cloud_list_today);
					} else {
						str = getString(R.string.Video_cloud_list_yesterday);
					}
					txt.setText(str);
					

					if (linear_cloud.getVisibility() == View.VISIBLE) {
						ShowDetailGridView(convertView,strDate,txt);
					}
					
					_htViewList.put(strDate, convertView);
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
			return convertView;
		}
	}

	// Receives card recording lists on the UI thread: case 1 fills the timeline, and case 2 shows
	// an empty one. Either case re-enables the day button that was disabled.
	@SuppressLint("HandlerLeak")
	public final class VideoBackHandler extends Handler {

		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what) {
				case 1: {
					Bundle data = msg.getData();
					int _result = data.getInt("_result");
					JSONArray jsonArray = JSONArray.parseArray(data
							.getString("file_list"));
					// Adds each file_list entry with a non-zero length as a timeline range; the
					// static startTime and endTime are overwritten per entry.
					Iterator<Object> iter = jsonArray.listIterator();
					while (iter.hasNext()) {
						JSONObject obj = (JSONObject) iter.next();
						startTime = obj.getString("start_time");
						endTime = obj.getString("stop_time");
						int type = obj.getInteger("type");
						if (!startTime.equals(endTime)) {
							RecordTimeBean bean = new RecordTimeBean();
							Date date1 = DateUtil.convertString2Date(startTime,
									"yyyy-MM-dd HH:mm:ss");
							Date date2 = DateUtil.convertString2Date(endTime,
									"yyyy-MM-dd HH:mm:ss");

							Calendar startTime = Calendar.getInstance();
							startTime.setTime(date1);
							bean.startTime = startTime;

							Calendar endTime = Calendar.getInstance();
							endTime.setTime(date2);
							bean.endTime = endTime;
							bean.type = type;
							dirInfoList.add(bean);
						}
					}
			 
					// 第一天有录像存在直接拉取第一段时间的录像回放开始
					if (_result == 0) {
						// 回放 获取第一段时间
						m_dirInfo = dirInfoList.get(0);
						// For result 0 the playback range runs from the first file to the end of
						// the last file, and findView installs the seek listener.
						System.out.println("test22  ===== _result = 0[dirInfoList size] = "+ dirInfoList.size() + "  isload="+ scrollView._isLoad);
						RecordTimeBean b = dirInfoList.get(dirInfoList.size()-1);
						endTime = DateUtil.convertDate2String(b.endTime.getTime(), "yyyy-MM-dd HH:mm:ss");
						 findView();
						closeWait();
						if (scrollView._isLoad != 0) {
							scrollView._isLoad = 0;
						}

						if (mQrLineView != null) {
							mQrLineIsShow = false;
							mQrLineView.clearAnimation();
							mQrLineView.setVisibility(View.GONE);
						}
						// Only one day button is disabled at a time, so the first one found
						// unclickable is re-enabled.
						if (!prevday.isClickable()) {
							prevday.setClickable(true);
						} else {
							if (!nextday.isClickable()) {
								nextday.setClickable(true);
							}
						}

						System.out.println("test22  ===== _result = 0[dirInfoList size] = 加载完成....");
					}
				}
					break;
				// No recordings: the timeline is redrawn from the current list and the scan line
				// stops.
				case 2: {
					closeWait();
					if (scrollView != null) {
						if (scrollView._isLoad != 0) {
							scrollView._isLoad = 0;
						}
					}

					scrollView.setTimeData(dirInfoList);
					scrollView.postInvalidate();
					// 不加载，刷新关闭
					if (mQrLineView != null) {
						mQrLineView.clearAnimation();
						mQrLineView.setVisibility(View.GONE);
						mQrLineIsShow = false;
					}

					if (!prevday.isClickable()) {
						prevday.setClickable(true);
					} else {
						if (!nextday.isClickable()) {
							nextday.setClickable(true);
						}
					}

				}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
			super.handleMessage(msg);
		}
	}
}
