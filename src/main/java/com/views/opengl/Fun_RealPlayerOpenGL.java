/*
 * Plays one device channel in an Activity: a live P2P stream, recordings from the device's SD card
 * picked on a time line, and cloud event clips. A connect call to SDK reports back through
 * connectChannelP2PHandler or alarmConnectChannelP2PHandler. On success a channel or playback
 * range is opened and frames flow either to a software DecoderQueueOpengl feeding GLFrameRenderer
 * or to a hardware DecoderDebugger drawing into a SurfaceTexture, and glView redraws only when
 * asked. Much state is static or lives in SDK statics (isPlay, _paly, _playId, isGpu, startTime,
 * SDK._sessionIdContext), so starting and stopping must keep them in step. Timers, network
 * callbacks and SDK threads route UI work through MyHandler by message code, and stop() and
 * stopPause() undo what the connect handlers set up.
 */
package com.views.opengl;

import P2P.SDK;
import P2P.ViESurfaceRenderer;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.text.TextUtils;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.adapter.HttpUtil;
import com.adapter.Message;
import com.adapter.RealCloudMsgAdapter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.backprocess.BackLoginThread;
import com.basic.APP;
import com.bean.DeviceParcel;
import com.ctrl.XButton;
import com.ctrl.XImageBtn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.plugin.http.OkHttpUtils;
import com.plugin.http.callBack.StringCallback;
import com.prilalix.prilalix.R;
import com.utils.BitmapUtils;
import com.utils.Constants;
import com.utils.DateUtil;
import com.utils.DensityUtil;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.LogUtil;
import com.utils.SdCardUtils;
import com.utils.StatusBarUtil;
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
import com.views.setting.UpdateActivity;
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
import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for live view and playback of one device channel. isPlay, _playId, _paly and isGpu are
 * static, so they are shared by every instance.
 * Activity for live view and playback of a device stream; UI work triggered by the SDK and by
 * timers is routed through MyHandler message codes.
 * These suppressions only silence lint checks for the named categories. Runtime behaviour and the
 * platform's API limits are unchanged.
 */
@SuppressLint({ "WrongCall", "NewApi", "ClickableViewAccessibility",
	"SimpleDateFormat" })
public class Fun_RealPlayerOpenGL extends Activity implements
		View.OnClickListener, View.OnTouchListener, SurfaceTexture.OnFrameAvailableListener {
	private String TAG = Fun_RealPlayerOpenGL.class.getSimpleName();
	private String TAG2 = "RealCloudMsgAdapter";
	// Same values as the literals onTouch stores in mode: 1 for a one-finger drag, 2 for a pinch,
	// and 0 after a second finger lifts.
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/** 回放标记 */
	public boolean isPlayBack = false;
	/** 推送标记*/
	public boolean isMsgPlay = false;
	// / <summary>
	// / 单实例
	// / </summary>
	public static Fun_RealPlayerOpenGL instance = null;
	/**是否显示播放*/
	public static boolean isPlay = false;// 视图第一次加载时，为false,开始播放
	/** 是否开启硬件渲染*/
	public static boolean isGpu = false;
	/** 当前播放通道返回值 */
	public static int _playId = 0;
	/** 播放类型 */
	public static int _paly = 0;
	// Set when getVersion reports a newer firmware and the update panel is shown; the "wait"
	// button clears it again.
	public static boolean hasUpVersion = false;
	// Position in dirInfoList of the recording being played, or -1 when none. It is static, so
	// stop() resets it to keep a new screen from inheriting it.
	private static int index = -1;
	// Gate for the reconnect timer: each tick calls doPlay only while this is true. stopTimer and
	// errorP2PConnect clear it, and the 103 and -5000 handlers set it after startTimer.
	public static boolean _runFlag = true;
	/** 手势放大缩小的变化 **/
	public static float change = 0.1F;
	/**播放回放时间*/
	private static String startTime;
	private static String endTime;
	// Day whose SD-card list is requested, as yyyy-MM-dd. Being static, it keeps the last playback
	// day across instances unless onCreate (with _paly 0) or startRealPlayer resets it to today.
	private static String yyyyMMdd;

	/* 创建Handler对象 */
	Handler taskHandler = new Handler();

	/** HandleMsg */
	private MyHandler _handler = null;
	// Set by playPause(1) when a stream was playing at pause time; onResume then calls
	// playPause(0), which recreates the Activity.
	public boolean isResume = false;
	/** 等待对话框 */
	private Dlg_WaitForActivity _dlgWait = null;
	// Size in bytes of m_imageData, the scratch buffer allocated once on the first snapshot and
	// reused for every later frame conversion.
	private final int MAX_IMG_BUFFER_SIZE = 12288000;
	private byte[] m_imageData = null;
	private Bitmap m_imageBitmap = null;
	/** 硬解码调取相机数据 */
	public DecoderDebugger _decoderDebugger;
	/** 软解码队列 */
	public DecoderQueueOpengl _decoderQueue;
	// Software decoder queue used only while a cloud event clip plays; doPlayMsg creates it, and
	// stopMsg or a drag on the alarm time line stops it.
	public DecoderQueueOpengl _decoderQueueMsg;
	/** 音频队列 */
	public AudioQueue _sQueue;
	// Audio queue for cloud clip playback, created and started in doPlayMsg and closed in stopMsg.
	public AudioQueue _sQueueMsg;
	/** 对讲 */
	public AudioRecorder _talkPlayer;

	/**是否开启声音按钮*/
	private XImageBtn _audio;
	private XImageBtn _audio2;
	private ImageView _btnBack;
	/**显示播放画面方式按钮*/
	private XImageBtn _btnGpu;
	private Button _btnSetting;
	/**对讲按钮*/
	private XImageBtn _btnTalk;
	private XImageBtn _btnTalk2;
	/**面板按钮SD卡btn*/
	private XButton _cardBtn;
	/**云存储btn*/
	private XButton _cloudBtn;
	/**截图按钮*/
	private XImageBtn _cut;
	private XImageBtn _cut2;
	private TextView _devName;
	private SharedPreferences.Editor _editor;
	private FrameLayout _hreadframeLayout;
	String _language;
	/** View控件 */
	private RelativeLayout _linearTimeLine;
	/**选择视频码流面板*/
	private PopupWindow _pWindow;
	private SharedPreferences _preferences;
	/**显示日期及码流*/
	private TextView _result;
	private TextView _streamSet;
	/**前一天、后一天及码流按钮*/
	private Button _streamSet2;
	/**录像按钮*/
	private XImageBtn _video;
	private XImageBtn _video2;
	private ScaleAnimation animation;
	private TextView btnGo;
	private TextView btnWait;
	private AlertDialog.Builder builder;
	/**日历显示天数*/
	private Calendar calendar;
	// Parcel from the launching Intent; onCreate reads name, sid, channel number, owner flag and
	// channel count from it.
	private DeviceParcel device;// 设备
	private LinearLayout flow;
	private LinearLayout footer;
	private FrameLayout framelayout;
	public GLSurfaceView glView;
	private XImageBtn hds;
	private ImageView iv_fullscreen;
	private ImageView iv_volume;
	private LinearLayout linear_Yesterday;
	private LinearLayout llFirm;
	// Touch coordinates: mDown* hold the ACTION_DOWN point, mPrevious* the point of the previous
	// event so drags move by the difference, and mCurrentPos* the latest point during a drag at
	// minimum zoom.
	private float mCurrentPosX;
	private float mCurrentPosY;
	private float mDownX;
	private float mDownX2;
	private float mDownY;
	private float mPreviousX;
	private float mPreviousY;
	private ImageView mQrLineView;
	private Surface mSurface;
	public SurfaceTexture mSurfaceTexture;
	private Button nextday;
	private LinearLayout.LayoutParams params;
	// Current display size as {width, height} in pixels from getSize; layout compares the two to
	// pick landscape or portrait sizing.
	private int[] pixels;
	private Button prevday;
	/** Open Gl显示方式绘图对象 */
	public GLFrameRenderer renderer;
	/**云存储事件scalview*/
	private ScaleScrollView scrollView;
	private ScaleScrollViewAlarm scrollViewAlarm;
	private LinearLayout talk_record;
	// xAngle as it was before the last clamp in ACTION_UP, read when a pinch zooms out.
	float tempX;
	private FrameLayout tops;
	private TextView tv_live;
	public VideoBackHandler videoHandler;
	// /// <summary>
	// /// 订阅用户结果信息类型
	// /// </summary>
	/** 设备通道号 */
	private int channelNo;
	// A count above 1 makes onCreate treat the device as multi-channel: isNvr becomes 1 and the
	// settings button is hidden.
	private int channels;
	// 0 makes onCreate load sub-user rights through getSubUserRights; 1 skips the rights checks
	// throughout the class.
	private int isowner;
	private int isNvr;
	private int _subUserState;
	// 用以判断是否具有权限
	private boolean _isRightsRecord;
	private boolean _isRightsTalk;

	/** 设备名 */
	private String devName = "", devSid = "";

	private BaseApplication baseApp;
	// Index of the recording last started from the time line, compared with index when a drag
	// ends.
	private int current_position = -1;
	private boolean isScroll = false;
	// After a list loads this is the first recording; findView uses its start hour to set the time
	// line's initial flag.
	private RecordTimeBean m_dirInfo;

	private TextView m_dataFlowView;
	long m_totalDataFlow = 0;
	private TextView p2pError;
	/** SD卡存储数据*/
	private List<RecordTimeBean> dirInfoList = new ArrayList<RecordTimeBean>();
	// Holds at most one range, the cloud clip being played, drawn on scrollViewAlarm.
	private List<RecordTimeBean> dirInfoAlarmList = new ArrayList<RecordTimeBean>();
	private boolean mQrLineIsShow = true;
	// Name of the preferences file holding the chosen stream under "streamCode" and each device's
	// definition under its sid.
	private final String STREAM = "STREAM";
	/** 视频流 */
	private int _stream = 1;
	/** 码流清晰度 */
	private int _StreamDefinition = 2;
	// Set once an SD-card list request has been sent for the current view (init callers,
	// glViewCreated); message 1003 and cloud playback clear it.
	public boolean _isBack;

	/** 屏幕状态 */
	private boolean _isScreen;
	private MyOnTouchListener myOnTouch = new MyOnTouchListener();
	/** 设备是否支持音频输入 */
	/** 设备是否支持音频输出 */
	private int devAudioInput;
	private int devAudioOutput;
	/**云存储/SD卡回放layout*/
	private LinearLayout linear_cloud = null;

	private LinearLayout linear_card;
	private LinearLayout linear_timeTools;
	private LinearLayout linear_bottomMemo = null;
	private RealCloudMsgAdapter gridViewAdapterToday;
	private GridView gridViewToday;
	private HorizontalScrollView hs;
	private LinearLayout gridfooter;
	private RealCloudMsgAdapter gridViewAdapterYesterday;
	private GridView gridViewYesterday;
	private HorizontalScrollView hsYesterday;
	private LinearLayout gridfooterYesterday;
	private Bundle updateInfo = new Bundle();
	// Polls the talk recorder's volume every 100 ms
	private Runnable mPollTask = new Runnable() {
		// Reads the recorder's level and repaints the meter, then reposts itself through
		// taskHandler. It stops only when the talk button is released or the screen turns
		// landscape and removeCallbacks runs.
		public void run() {
			try {
				int mVolume = _talkPlayer.volume;
				updateVolume(mVolume);

				// Reposting keeps the meter updating every 100 ms; without it the icon would show
				// a single reading.
				taskHandler.postDelayed(mPollTask, 100);
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}
	};
	public Timer _dataTimer = null;
	// Receives the formatted rate from the _dataTimer thread and shows it under the video with a
	// down arrow; messages without a "dataStr" entry are ignored.
	@SuppressLint("HandlerLeak")
	Handler refreshSpeedHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg == null) {

				return;
			}
			if (msg.getData().containsKey("dataStr")) {
				String dataStr = msg.getData().getString("dataStr");
				if (m_dataFlowView != null)
					m_dataFlowView.setText("↓" + dataStr);
			}

		};

	};
	// 1 after a time-line drag lands inside a recording, reset to 0 once that recording is
	// started.
	int isFileFlag = 0;
	/** 播放状态标记 */
	private int backFlag;
	// Time of the last accepted time-line drag end, used for a one-second debounce in findView.
	long t1;
	private String alarmTime = "";
	// startRealPlayer runs only while this is 0 and sets it to 1; a successful live channel
	// (connect handler or changeStream) sets it back to 0.
	private int realFlag;
	// Lets updateTimeView move the time line. getBeforeDayList clears it while another day is
	// loaded, and startRealPlayer and a time-line jump set it again.
	private boolean isUpdateView = true;
	// Snapshot attempts made for the current request; h264DecoderSnapImg gives up on the tenth
	// call.
	private int screenCount = 0;

	/**解码切换状态标记*/
	private int i_flag;

	// stop() runs its teardown only while this is true and then sets it false, so it runs at most
	// once until onStop sets it true again. setBitmap also renders only while true.
	public boolean isStop = true;

	long[] _sessionId = new long[1];
	// Failed connect attempts in doPlay and doBackPlay; the error path fires when it reaches 3 and
	// resets it.
	private int p2p_Count = 0;
	// The connect calls pass this minus one, so they always use window 0.
	private int videoWindowIndex = 1;
	/** 实时播放标记 type=0(实时监播) */
	private int _type;
	/** 对讲连接ID*/
	public long talkConnectID;

	// Result of a P2P connection, either for talk or for live video
	@SuppressLint("HandlerLeak")
	private Handler connectChannelP2PHandler = new Handler() {

		// The Bundle carries Context, Status, connectID and isTalking; isTalking picks between the
		// talk branch and the live-video branch.
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				Bundle bdData = msg.getData();
				long lContext = bdData.getLong("Context");
				int nStatus = bdData.getInt("Status");
				long lConnectID = bdData.getLong("connectID");

				boolean isTalking = bdData.getBoolean("isTalking");
				// Talk connection: only a Status of 0 is handled; the context is kept in
				// SDK._sessionIdContextTalk, which TalkCtrl, stopTalk and the busy message compare
				// against.
				if (isTalking) {
					if (nStatus == 0) {

						long t3 = System.currentTimeMillis();
						SDK._sessionIdContextTalk = lContext;
						_talkPlayer.Start();
						closeWait();
						_btnTalk.setClickable(true);
						talkConnectID = lConnectID;
						Log.i(TAG, "对讲lConnectID=" + lConnectID);
						
						long t4 = System.currentTimeMillis();
						System.out.println("test22   对讲成功 。。。。time="+(t4 - t3));
					}
				} else {
					if (nStatus == 0) {

						// The connection worked, so the 12-second message 110 posted by doPlay is
						// cancelled before it can report a timeout.
						if(_handler != null){
							_handler.removeMessages(110);
						}
						SDK._isP2pSuccess = false;
						SDK._sessionIdContext = lContext;
						// Decoder model 1 is what this class sets for software decoding and 0 for
						// hardware; with hardware decoding the current model is left as it is.
						if (!isGpu) {
							SDK.SetDecoderModel(1, SDK._sessionIdContext);
						}
						// _playId keeps the channel result: zero or more continues below, and a
						// negative value is sent as message 101, which shows its error text,
						// closes the session and finishes the Activity.
						_playId = SDK.P2PCreateChannel(SDK._sessionIdContext, channelNo, _stream, 20, 10000, 352, 288);

						System.out.println("test22  doPlay = _playId= " + _playId);
						Log.d(TAG, "test22  doPlay = _playId= " + _playId);

						if (_playId >= 0) {
							
							long t1 = System.currentTimeMillis();
							// Live play: the play flags are set here because stop(), stopPause and
							// the stream popup act only while isPlay is true.
							if (_type == 0) {
								isPlay = true;
								isPlayBack = false;
								if (_sQueue == null) {
									_sQueue = new AudioQueue();
								}
								// Arms the 12-second check 105, which stops playback if the
								// decoder has not been initialised by then.
								if (Fun_Cloud.devType == 1) {
									_handler.sendEmptyMessageDelayed(105, 12000);
								}
								if (_decoderDebugger != null) {
									_decoderDebugger.flag = 0;
								}
								// With software decoding the picture comes from _decoderQueue, so
								// the wait dialog goes now. With hardware decoding h264Decoder
								// closes it at the first frame flagged 1.
								if (!isGpu) {
									closeWait();
								} else {
									_decoderDebugger.canDecode = true;
								}
								// Created once per session; stop, stopPause, the -5000 handler and
								// the hardware switch set it to null so the next connect makes a
								// fresh one.
								if (_decoderQueue == null) {
									_decoderQueue = new DecoderQueueOpengl(renderer);
									_decoderQueue.Start();
								}
								// Re-arms the -5000 handler, which acts only once per session
								// while this is 0.
								_flag5000 = 0;
								// A multi-channel device always starts sound and marks audio input
								// as present, so the sound button is not refused later.
								if (isNvr == 1) {
									_sQueue.Start();
									_bSound = true;
									_audio.SetImages(R.drawable.home_list_sound_pre, R.drawable.home_list_sound_pre);
									_audio2.SetImages(R.drawable.home_list_sound_pre, R.drawable.home_list_sound_pre);
									devAudioInput = 1;
								}

								else if (devAudioInput == 1 && devAudioOutput == 1 && (isowner == 1 || isowner == 0 && _isRightsTalk)) {
									_sQueue.Start();
									_bSound = true;
									_isTalking = true;
									_handler.sendEmptyMessage(103);
									_audio.SetImages(R.drawable.home_list_sound_pre, R.drawable.home_list_sound_pre);
									_audio2.SetImages(R.drawable.home_list_sound_pre, R.drawable.home_list_sound_pre);
								}
							} else if (_type == 1) {
								closeWait();
							}
							// realFlag back to 0 lets a later back press leave playback again; the
							// rate timer starts for this session.
							realFlag = 0;
							startRefreshDataSpeedInfoThread();
							long t2 = System.currentTimeMillis();
							System.out.println("test22   打洞成功 createChnl 。。。。time="+(t2 - t1));
						} else {
							android.os.Message err_msg = new android.os.Message();
							err_msg.what = 101;
							err_msg.obj = _playId;
							_handler.sendMessage(err_msg);
						}

					} else {
						System.out.println("test22    收到 -5000  nStatus:" + nStatus + "  isMsgPlay= " + isMsgPlay);
						if (!isMsgPlay) {
							if (nStatus == -5000) {
								closeNewSurface(SDK._sessionIdContext, -5000);
							} else if (nStatus == -4996 || nStatus == -4997) {
								APP.ShowToast(SDK.GetErrorStr(nStatus));
								stopPause();
								p2pErrorShowAndGone(nStatus);
							}

						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}
	};

	// Result of a P2P connection made to play back an alarm recording
	@SuppressLint("HandlerLeak")
	private Handler alarmConnectChannelP2PHandler = new Handler() {

		// Result of the connection doBackPlay opens for SD-card playback of startTime to endTime
		// on channelNo.
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				Bundle bdData = msg.getData();
				long lContext = bdData.getLong("Context");
				int nStatus = bdData.getInt("Status");
				if (nStatus == 0) {
					// Before the new context is stored, checkConnent stops and closes every other
					// context when SDK's channel map holds more than one.
					checkConnent();
					SDK._sessionIdContext = lContext;
					// Unlike the live handler, both models are set here, and hardware decoding
					// also sets canDecode so h264Decoder starts accepting frames.
					if (!isGpu) {
						SDK.SetDecoderModel(1, SDK._sessionIdContext);
					} else {
						SDK.SetDecoderModel(0, SDK._sessionIdContext);
						_decoderDebugger.canDecode = true;
					}
					// A negative return is sent to message 101, which shows the error and finishes
					// the Activity.
					_playId = SDK.PlaybackCtrl(SDK._sessionIdContext, 0, "", startTime, endTime, channelNo, 1);
					LogUtil.i(TAG, " SDK [PlaybackCtrl] return=" + _playId + " sessionID=" + SDK._sessionIdContext + " SDK._connectId=" + SDK._connectId);
					if (_playId >= 0) {
						isPlay = true;
						isPlayBack = true;
						if (_decoderQueue == null) {
							_decoderQueue = new DecoderQueueOpengl(renderer);
							_decoderQueue.Start();
						}
						if (_sQueue == null) {
							_sQueue = new AudioQueue();
						}
						// Playback always starts sound, with no capability or rights check as in
						// live play.
						_sQueue.Start();
						_bSound = true;
						_audio.SetImages(R.drawable.home_list_sound_pre, R.drawable.home_list_sound_pre);
						closeWait();
					} else {
						android.os.Message msg1 = new android.os.Message();
						msg1.what = 101;
						msg1.obj = _playId;
						_handler.sendMessage(msg1);
					}
				} else {
					LogUtil.d(TAG, "[PlaybackCtrl]收到 -5000  nStatus:" + nStatus);
					if (nStatus == -5000) {
						closeNewSurface(SDK._sessionIdContext, -5000);
					} else if (nStatus == -4996 || nStatus == -4997) {
						APP.ShowToast(SDK.GetErrorStr(nStatus));
						// stop() here ends the Activity, while the live handler only stops local
						// playback and shows the overlay.
						stop();
					}
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}
	};

	// Set once a connection error is shown; the back button and back key then close the screen
	// instead of returning to live view.
	private boolean isP2PError;
	public Timer _timer = null;
	// 1 once the SD-card list was requested for the current day; getVideoBlack asks again only
	// while it is 0.
	int _backFlag;
	// Counts updateTimeView calls; the time line moves on every tenth. Setting it to 8 makes the
	// second call after a restart move it (8 to 9, then 10).
	int _i;
	/** 截图及录像文件名 */
	public String _fileName = "";// 截图
	public String _recordfileName = "";// 录像
	/** 是否截图 / 是否开启声音 */
	public boolean _snapImg = false;
	/** 是否在录像 */
	private boolean _isRecording;

	/** 是否在对讲 */
	public boolean _isTalking;

	// Sound on or off as toggled by the sound button together with its icons; the talk and notify
	// paths also change it.
	public boolean _bSound;

	// 1 while TalkCtrl was last called with 1, so repeated presses don't resend it; release or a
	// turn to landscape sends 2 and resets it.
	private int _talkFlag;

	// Poll counter shared by messages 13 and 109, reset when either finishes.
	private int recordCount = 0;

	private int _flag5000 = 0;
	// True while the poll loop of message 13 or 109 runs; startNotify sets it and stopNotify
	// clears it, which ends the loop.
	private boolean _bNotify = false;
	// evt_vsize is the selected clip's size copied from Constants; evt_unit is that size per
	// time-line line, used to turn a dragged time into thresholdpricelen.
	public int evt_vsize = 0;
	public int evt_unit = 0;
	public int evt_ManufacturerType = 0;

	// Context from SDK.CurlSet for the cloud clip; 0 means none, and stopMsg finishes and cleans
	// it only when non-zero.
	public long _alarmContext;

	public int byteLength = 0;

	public int thresholdpricelen = 0;

	// Set when the alarm time line is dragged, so doPlayMsg first sends 1013 to close the wait
	// dialog.
	boolean isRange = false;

	public int flagOne = 0;

	// Held by stopMsg while it tears down the cloud queues and context; both paths unlock it.
	public Lock _Lock = new ReentrantLock();
	///////////////////////云录云存/////////////////////
	private String nTime = "";
	private String sTime = "";

	// Page counters for the two strips, starting at 1. They are incremented before a request only
	// when _direction is 1, so the first loads send no pageNo.
	private int pageNo_T = 1;
	private int pageNo_Y = 1;
	// Set to 1 by message 1012 before a scroll-triggered load; from then on every request asks for
	// the next page.
	private int _direction;
	// True after a later page came back empty, which stops further end-of-strip loads.
	private boolean isLastPage;

	private List<Message> msgList = new ArrayList<Message>();
	private List<Message> msgListYesterday = new ArrayList<Message>();
	private boolean isLoading = false;
	// True from the moment a next page is requested until its result is rendered or fails, so a
	// strip asks only once at a time.
	private boolean isBottom;
	private boolean isCloseFooter = false;
	// Footer of the strip that started the current load, hidden again by closeCloudLoading.
	LinearLayout cloudfooter;

	// 手势放大缩小
	private int mode = 0;
	// Finger distance at the last applied pinch step; it only changes when a step is applied, so
	// slow pinches build up to the 15-pixel threshold.
	float oldDist;
	// Limit for the drag angles, recomputed from scaleX on each ACTION_UP and used by the
	// pinch-out branch.
	float base = 1.5f;

	// 0 初始状态下手势 1 最小缩放时拖动 2 纵向拖动放大
	private int flag = 0;

	// Pinch zoom-in stops once scaleX exceeds this; it is 3 after switching _is180Open to 0 and 4
	// after switching back to 1.
	private int MaxZomm = 4;

	// 监听连续点击屏幕
	int _nClickedCount = 0;
	// 上次点击的View
	View _lastClieckView = null;

	protected MyWinHandler _mHandler = new MyWinHandler();
	// What value of the message MyWinHandler turns into a call to selected; onTouchClick sends it
	// 300 ms after the first tap.
	public final int DOUBLE_CLICKED = 100;

	// 1 after a double tap switched the renderer out of _is180Open 1, so the next double tap
	// switches it back.
	int _clickFlag = 0;

	/**
	 * 处理连续点击的延时消息
	 */
	// Hands the collected click count to selected() once the double-click delay has passed
	@SuppressLint("HandlerLeak")
	class MyWinHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				// By the time this arrives, every tap made within the delay has been counted. The
				// count and last view are reset so the next tap starts a new sequence.
				// Hands over the accumulated click count, then resets it and the last view for
				// the next run of clicks.
				case DOUBLE_CLICKED:
					selected(_nClickedCount);
					_nClickedCount = 0;// 初始化为0
					_lastClieckView = null;
					break;
				default:
					break;
				}
			} catch (Exception ex) {
			}
		}
	}

	// Width and height come from the current display metrics, so after rotation the two swap;
	// onConfigurationChanged calls this again before layout.
	private int[] getSize(){
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int []pixels =new  int[]{dm.widthPixels,dm.heightPixels};
		
		return pixels;
	}

	// Builds the screen but does not connect; playback begins in glViewCreated with message 103 or
	// 1002. The GL view renders only on requestRender, and the firmware check, stream choice,
	// audio capabilities and a delayed cloud message load are set up here.
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		setContentView(R.layout.realplay_opengl2);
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
		// Language stored for this device under the key sid+"153", sent as the lang parameter of
		// getVersion.
		_language = listPreferences.getString(device.sid + "" + 153, "");
		flow = (LinearLayout) findViewById(R.id.flow);
		// Only live mode resets the static day to today; otherwise the last playback day is kept
		// for glViewCreated to reload.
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
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(renderer);
		// Frames are drawn only on requestRender, which the decoders, setBitmap and onTouch call.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		glView.setOnTouchListener(this);
		
		ViESurfaceRenderer.ResetSurfaceHolder(this);
		 SharedPreferences sh = getSharedPreferences("wait_hours", Context.MODE_PRIVATE);

		 // getVersion runs unless the "wait" button stored this sid and set keys to false. For
		 // example, after "wait" on one device keys is false, but another device whose sid is not
		 // stored still gets the check through the first branch.
		 boolean flg = sh.getBoolean("keys", true);
		 String sids = sh.getString(devSid, "");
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
		// Multi-channel devices show a 1-based channel number: channelNo 0 is shown as
		// "channel:1".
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
		// Sub-users never see settings; without the record right the time line and its tools are
		// hidden.
		if (isowner == 0) {
			_btnSetting.setVisibility(View.GONE);
			getSubUserRights();
			if (!_isRightsRecord) {
				_linearTimeLine.setVisibility(View.GONE);
				linear_timeTools.setVisibility(View.INVISIBLE);
				linear_bottomMemo.setVisibility(View.INVISIBLE);
			}
		}
		if (isowner == 1 || _isRightsRecord) {
			_result.setText(DateUtil.getCurrentStringDate("yyyy-MM-dd HH:mm:ss"));
			scrollView.setCalendar(calendar);// 传递该窗口的日历对象给TimeListView
		}
	
		mQrLineView = (ImageView) findViewById(R.id.scale_data_line);
		// Scan line shown while a day's list loads: it stretches from width 0 to twice its width,
		// height unchanged, every 1.2 s without end. Message 1004 starts it and list completion or
		// timeouts stop it.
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
			// Same decision as the back key in onKeyDown: leave playback or cloud play for live
			// view, or close the screen.
			public void onClick(View v) {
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
		// Sizing needs the display metrics and must run before the handler exists, since layout
		// does not post messages.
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
		_preferences=getSharedPreferences(STREAM,Context.MODE_PRIVATE);
		// Saved stream defaults to 1 (fluent); the hds icon and both labels are set to match.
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
		// Definition defaults to 0: a single-channel device is asked for it through getStreams,
		// and a stored 1 moves a saved center stream back to fluent.
		_StreamDefinition=_preferences.getInt(devSid, 0);
		if (_StreamDefinition==0&&isNvr==0) {
			getStreams();
		}else if (_StreamDefinition==1) {
			updateStream();
		}
		SharedPreferences preferences = getSharedPreferences("Device_List",	Context.MODE_PRIVATE);
		// The keys are the sid followed by 202 or 203 as text; missing values count as 0, which
		// disables sound and talk.
		devAudioInput = preferences.getInt(devSid + 202, 0);// 设备输入
		devAudioOutput = preferences.getInt(devSid + 203, 0);// 设备输出
		// Today's and yesterday's cloud messages load two seconds after creation, on a background
		// thread started by getCloudMsgListBytDay.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				getCloudMsgListBytDay();
			}
		}, 2000);
		// 跳转到固件更新界面
		btnGo.setOnClickListener(new View.OnClickListener() {

			// Passes the version details that getVersion collected to UpdateActivity, then stop()
			// finishes this screen.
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
		btnWait.setOnClickListener(new View.OnClickListener() {
			// Resumes audio and video, and stores keys=false plus this sid so onCreate skips the
			// firmware check for this device from now on.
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
	// Signed GET to /rest/getVersion. "ver" and "data.file_desc" go into updateInfo for the update
	// screen; an "upver" other than notonline, notupver or error hides the video, stops audio and
	// shows the update panel. Failures are only logged.
	private void getVersion(String deviceId) {
		RequestParams params = new RequestParams();
		long timeStamp = System.currentTimeMillis();
		params.put("did", deviceId);
		params.put("lang", _language);
		params.put("apiKey", com.utils.Constants.apikey);
		params.put("userId", com.utils.Constants.userid);
		params.put("timeStamp", timeStamp);
		params.put("sign",FileUtil.getParams(deviceId, timeStamp, "", _language));
		HttpUtil.get(com.utils.Constants.hostUrl + "/rest/getVersion", params,
			new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject jsonObj) {
					try {
						if (jsonObj.has("ver")) {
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

	public void delayedShow() {
	}

	// Runs getCloudMsgListBytDay on a new thread, which itself starts another thread for the two
	// requests.
	public void initCloudData() {
			try {
				new Thread(new Runnable() {
					public void run() {
						getCloudMsgListBytDay();
					}
				}).start();
			} catch (Exception e) {}
	}

	// Maps the recorder level to five icons: up to 33 is p1, 34 is p2, 35 is p3, 36 to 40 is p4
	// and above 40 is p5.
	private void updateVolume(int volume) {
		try {
			if (volume <= 33) {
				iv_volume.setImageResource(R.drawable.p1);
			}
			else if(volume>40){
				iv_volume.setImageResource(R.drawable.p5);
			}else if(volume>35){
				iv_volume.setImageResource(R.drawable.p4);
			}else if(volume>34){
				iv_volume.setImageResource(R.drawable.p3);
			}else if(volume>33){
				iv_volume.setImageResource(R.drawable.p2);
			}
		}catch (Exception e) {
			
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	
	}
	
	// One timer at a time: any previous one is cancelled first, then the rate is sampled every
	// second starting after 40 ms. A session of 0 or a negative bitrate skips that tick.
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
			public void run() {
				if (SDK._sessionIdContext !=0) {

					long dataFlowEachSecond = SDK.P2PGetBitrate(SDK._sessionIdContext);
					if (dataFlowEachSecond<0) {
						return;
					}
					double curVideoBPS = dataFlowEachSecond;
					// 8.0 * x / 1024.0 / 8.0 equals x / 1024, so a bitrate of 51200 is shown as
					// "50.00KB/s".
					String dataStr = String.format("%2.2fKB/s", 8.0 * curVideoBPS / 1024.0 / 8.0);

					android.os.Message msg = new android.os.Message();
					msg.what = 0;
					Bundle bundle = new Bundle();
					bundle.putString("dataStr", dataStr);
					Log.d(TAG, dataStr);
					if (bundle != null && !TextUtils.isEmpty(dataStr)) {
						msg.setData(bundle);
							try {
								if (refreshSpeedHandler !=null) {
									refreshSpeedHandler.sendMessage(msg);
								}
							} catch (Exception e) {
								// If sending fails the timer cancels itself, so the rate stops
								// updating until the timer is started again.
								_dataTimer.cancel();
								_dataTimer = null;
							}
					} else {
						return;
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

	/**
	 * 弹出选择实况码流popupwindow
	 */
	@SuppressLint("InflateParams")
	private void showPopwindow() {
		// Builds the stream popup each time it is shown, with high, center and fluent choices
		// handled by onClick.
		View vPopupWindow = ((LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.realplayer_stream_pop, null, false);

		_pWindow = new PopupWindow(this);

		_pWindow.setContentView(vPopupWindow);
		_pWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		_pWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// measure(0, 0) measures without limits so the popup's natural size is known before it is
		// placed.
		vPopupWindow.measure(0, 0);
		_pWindow.setFocusable(true);
		_pWindow.setOutsideTouchable(true);
		int popupWidth = vPopupWindow.getMeasuredWidth();
		int popupHeight = vPopupWindow.getMeasuredHeight();
		int[] location = new int[2];
		// Centred over whichever stream button is visible and 10 px above it: a button at x=100
		// with width 200 and a popup 120 wide gives x = 100 + 100 - 60 = 140.
		if (_isScreen) {
			_streamSet2.getLocationOnScreen(location);
			_pWindow.showAtLocation(_streamSet2, Gravity.NO_GRAVITY,
					location[0] + _streamSet2.getWidth() / 2 - popupWidth / 2,
					location[1] - popupHeight - 10);
		} else {
			_streamSet.getLocationOnScreen(location);
			_pWindow.showAtLocation(_streamSet, Gravity.NO_GRAVITY,
					location[0] + _streamSet.getWidth() / 2 - popupWidth / 2,
					location[1] - popupHeight - 10);
		}

		vPopupWindow.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keycode, KeyEvent arg2) {
				// Returns true for every key, so the popup view consumes all keys and dismisses
				// itself on back.
				if(keycode ==KeyEvent.KEYCODE_BACK){
					_pWindow.dismiss();
				}
				
				return true;
			}
		});
		
		vPopupWindow.findViewById(R.id.stream_high).setOnClickListener(this);
		vPopupWindow.findViewById(R.id.stream_center).setOnClickListener(this);
		vPopupWindow.findViewById(R.id.stream_fluent).setOnClickListener(this);
	}

	// Requests the other orientation with sensor variants; the resulting configuration change goes
	// through onConfigurationChanged.
	private void orientation() {
		Configuration cfg = getResources().getConfiguration();
		if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}
	
	// Creates the SurfaceTexture, Surface and hardware decoder only once for the given texture id.
	// It then restarts SD-card playback (1002, list request, rate timer) when _paly is 1, or
	// starts a live connection with 103.
	public void glViewCreated(int textureID){
		try {
			if (_decoderDebugger == null) {

				mSurfaceTexture = new SurfaceTexture(textureID);
				mSurface = new Surface(mSurfaceTexture);
				_decoderDebugger = new DecoderDebugger(mSurface,
						getApplicationContext());
				mSurfaceTexture.setOnFrameAvailableListener(this);
			}
			if(_paly==1) {
				_handler.sendEmptyMessage(1002);

				init(yyyyMMdd);
				_isBack = true;
				// With _i at 8 the second updateTimeView call moves the time line to the playing
				// position.
				_i = 8;
				startRefreshDataSpeedInfoThread();
			}else {
                _handler.sendEmptyMessage(103);

            }
			
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	// Binds the day's recordings to the time line. When a drag ends the recording containing the
	// shown time is found and, at most once per second, played from that time through stopPause
	// and message 1002.
	private void findView() {
		try {
			System.out.println("test22 findView...start....");

			scrollView.setTimeData(dirInfoList);
			scrollView.setValueChangeListener(new ScaleScrollView.OnValueChangeListener() {
				public void onValueChangeEnd(Calendar mCalendar) {
					try {
						Fun_RealPlayerOpenGL.this.isScroll =true;
						if (!_isRecording) {
							// The time shown in _result, which onValueChange keeps in sync with
							// the drag, decides which recording plays.
							long current_time = DateUtil.convertString2Date(_result.getText().toString(), "yyyy-MM-dd HH:mm:ss").getTime();
							for (int i = 0; i  < dirInfoList.size(); i++) {
								RecordTimeBean dirInfo = dirInfoList.get(i);
								long start = dirInfo.startTime
										.getTimeInMillis();
								long end = dirInfo.endTime
										.getTimeInMillis();

								// A recording covers its start but not its end: a time equal to
								// one file's end falls into the next file.
								if ((current_time >= start) && (current_time < end)) {
									index =i;
									isFileFlag =1;
									break;
								}

							}

							// The same recording again still restarts at the new time, because
							// isScroll is set back to true when the time lies inside a file.
							if (index ==current_position) {
								isScroll = false;
								
								if (isFileFlag ==1) {
									isScroll = true;
								}

							}else if(index ==-1){
								isPlay = false;
								isScroll = false;
							}
							
							if (isScroll &&isFileFlag==1) {


								// Debounce: a drag end less than 1000 ms after the previous one
								// only moves t1 and returns. Ends at 0, 600 and 1700 ms start
								// playback at 0 and 1700, because 600 moves t1 to 600.
								long t2 = System.currentTimeMillis() ;
								if (t2 !=t1) {
									if (t2 - t1 < 1000) {
										t1 =t2;
										return;
									}
								}

									t1 =t2;
									current_position = Fun_RealPlayerOpenGL.index;
									m_dirInfo = dirInfoList.get(current_position);
									startTime = _result.getText()
											.toString();
									LogUtil.d(TAG,m_dirInfo+"|"+ startTime+"|"+ endTime);
									// Playback uses software decoding; the first jump only turns
									// the flag and icon off and marks it with backFlag.
									if (isGpu) {
										if (backFlag==0) {
											backFlag=1;
											_btnGpu.SetImages(R.drawable.gpu_false,
													R.drawable.gpu_false);
											isGpu = false;
										}
									}
									isUpdateView =true;
									stopPause();
									
									ViESurfaceRenderer._flag = 0;
									_i = 0;
									isFileFlag =0;
									// _paly 1 marks SD-card playback; message 1002 shows the wait
									// dialog and calls doBackPlay with the new startTime.
									_paly =1;
									_handler.sendEmptyMessage(1002);
							}

						} else {
							APP.ShowToast(getText(R.string.alertMsg39).toString());
						}
					} catch (Exception e) {
					}
				}

				public void onValueChange(float value) {
					_result.setText(scrollView.getTime());
					if (_isRecording) {
						APP.ShowToast(getText(R.string.alertMsg39).toString());
					} else {
						if (_dlgWait != null && _dlgWait.isShowing()) {
						}
					}
				}
			});

			// 时间轴移到响应的初始位置
			Date date1 = m_dirInfo.startTime.getTime();
			 Calendar startTime = Calendar.getInstance();
			 startTime.setTime(date1);
			 
			 
			// A first recording that begins in hour 0 sets the time line's flag to 1 before it is
			// redrawn.
			if (startTime.get(Calendar.HOUR_OF_DAY) == 0) {
				scrollView.flag = 1;
			}
			scrollView.postInvalidate();
			
			System.out.println("test22 findView...end....");
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	
	// Only during cloud clip play: a finished drag on the alarm time line restarts the download
	// from the chosen point. The offset in seconds plus one times evt_unit gives
	// thresholdpricelen; an offset of 4 with evt_unit 1000 gives 5000.
	private void findViewCloudAlarm() {
		try {
			scrollViewAlarm.setTimeData(dirInfoAlarmList);
			scrollViewAlarm.setValueChangeListener(new ScaleScrollViewAlarm.OnAlarmValueChangeListener() {

				public void onValueChange(float value) {
					alarmTime = scrollViewAlarm.getTime();
				}

				public void onValueChangeEnd(Calendar mCalendar) {

					try {
						
						if (isMsgPlay) {
							openWait();
							isRange =true;
							SDK.CleanPool(_alarmContext);
							int item =DateUtil.getTimeDifferenceToSecond(scrollViewAlarm.startTime,alarmTime)+1;
							thresholdpricelen= evt_unit*item;
							
							if(_decoderQueueMsg!=null){
								_decoderQueueMsg.Stop();
								_decoderQueueMsg = null;
							}
							// The old download is finished and a new curl context made before
							// message 1015 rebuilds the queues in doPlayMsg.
							SDK.CurldownloadFinish(_alarmContext);
							_alarmContext= SDK.CurlSet();
							_handler.sendEmptyMessage(1015);
						}
					}
					catch (Exception e) {
						closeWait();
					}
				}
			});

			// 时间轴移到响应的初始位置
			scrollViewAlarm.postInvalidate();
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	
	// Returns from SD-card or cloud playback to live view, once per realFlag cycle. It ends the
	// playback range or cloud clip, closes the session, resets the day to today and sends 103 to
	// connect live.
	public void startRealPlayer() {
		Runtime.getRuntime().gc();
		try {
			if (realFlag==0) {
				if (isPlayBack||_paly==2) {
					realFlag =1;
					_backFlag =0;
					isUpdateView=true;
					if (isPlayBack) {
						isPlayBack = false;
						// Stops the range with the static startTime and endTime still set for it.
						SDK.PlaybackCtrl(SDK._sessionIdContext,0,"", startTime,endTime,channelNo, 2);
					}
					if(isMsgPlay){
						stopMsg();
					}
					
					
					if (SDK._sessionIdContext !=0) {
						SDK.P2PClose(SDK._sessionIdContext);
						SDK.RemoveChannelPlayContext(SDK.GetChannelIDByContext(SDK._sessionIdContext));
						SDK._sessionIdContext =0;
					}
					
					stopPause();
					
					
					// 8 makes the second time update after going live move the time line.
					_i = 8;
					_paly=0;
					String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
					yyyyMMdd =currentDate;
					dirInfoList.clear();
					SDK.endFlag = 0;
					if (tv_live.getVisibility()!=View.GONE) {
						tv_live.setVisibility(View.GONE);
					}
				
					_handler.sendEmptyMessage(103);
				}				
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// A different day clears the list and sends 305, which leaves playback if needed and requests
	// that day. The same day only resets the time line's _isLoad flag.
	public void getBeforeDayList(String day) {

			if (!day.equals(yyyyMMdd)) {
				_backFlag =0;
				isUpdateView =false;
				yyyyMMdd=day;
				dirInfoList.clear();
				_handler.sendEmptyMessage(305);
			}else {
				scrollView._isLoad=0;
			}

	}

	// Landscape hides the header and flow panel and ends an active push-to-talk the same way a
	// button release does. Portrait shows them again and clears the full-screen flags that layout
	// set.
	public void isScreenChange() {
		Configuration mConfiguration = this.getResources().getConfiguration();
		int ori = mConfiguration.orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {

			_hreadframeLayout.setVisibility(View.GONE);
			flow.setVisibility(View.GONE);
			_isScreen = true;
			if (_talkFlag == 1) {
				_talkFlag = 0;
				SDK.TalkCtrl(SDK._sessionIdContextTalk, 2);
				Constants.isOpenTalk = false;
				Constants.isOpenSound = true;
				talk_record.setVisibility(View.GONE);
				taskHandler.removeCallbacks(mPollTask);
				if (!_bSound) {
					_bSound = true;
				}
				
				_btnTalk2.SetImages(R.drawable.home_list_voice,	R.drawable.home_list_voice);
				_audio2.SetImages(R.drawable.home_list_sound_pre,	R.drawable.home_list_sound_pre);
				_btnTalk.SetImages(R.drawable.home_list_voice,	R.drawable.home_list_voice);
				_audio.SetImages(R.drawable.home_list_sound_pre,	R.drawable.home_list_sound_pre);
			}

		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {

			_hreadframeLayout.setVisibility(View.VISIBLE);
			m_dataFlowView.setVisibility(View.VISIBLE);
			flow.setVisibility(View.VISIBLE);
			footer.setVisibility(View.GONE);
			_isScreen = false;
			WindowManager.LayoutParams attrs = getWindow().getAttributes();  
			attrs.flags &=(~WindowManager.LayoutParams.FLAG_FULLSCREEN);  
			getWindow().setAttributes(attrs);  
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);   
		}
	}
	

	


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		pixels = getSize();
		layout();
		isScreenChange();
	}

    // Landscape gives the video the whole screen with a smaller renderer scaleBase; portrait gives
    // it a third of the height. On deviceType -1 both put the renderer into _is180Open 1 if it is
    // not already.
    private void layout() {
        if (pixels[0] > pixels[1]) { // 横屏播放
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            params.height = pixels[1];
            params.width = pixels[0];
            framelayout.setLayoutParams(params);
            renderer.scaleBase = 0.4f;
            if (Constants.deviceType == -1 && renderer._is180Open != 1) {
                renderer._is180Open = 1;
                renderer.changeMatrix();
            }

        } else {// 竖屏播放
            // The flow panel's top margin is the video height minus 15 dp, so it overlaps the
            // video by 15 dp: at 1920 px high and density 3 this is 640 - 45 = 595 px.
            params.height = pixels[1] / 3;
            params.width = pixels[0];
            framelayout.setLayoutParams(params);

            RelativeLayout.LayoutParams flowParams = (RelativeLayout.LayoutParams) flow.getLayoutParams();

            flowParams.setMargins(DensityUtil.dip2px(this, 15.0f), pixels[1] / 3
                    - DensityUtil.dip2px(this, 15.0f), DensityUtil.dip2px(this, 15.0f), 0);
            flow.setLayoutParams(flowParams);
            if (Constants.deviceType == -1 && renderer._is180Open != 1) {
                renderer._is180Open = 1;
                renderer.changeMatrix();
            }

        }
    }

    // Converts a decoded frame into a bitmap and saves it to _fileName; a saved file of at least
    // 50 KB ends the request. screenCount rises before the test, so calls 1 to 9 try and the tenth
    // gives up with message 100, which deletes the file and shows the failure.
    public void h264DecoderSnapImg(byte[] buffer, int length) {
        try {
            if (_snapImg) {
                screenCount++;
                if (screenCount < 10) {
                    if (m_imageData == null) {
                        m_imageData = new byte[MAX_IMG_BUFFER_SIZE];
                    }
                    m_imageBitmap = BitmapUtils.getScreenBitmap(buffer,
                            m_imageData, length, SDK._width, SDK._height, SDK._sessionIdContext);
                    if (m_imageBitmap != null) {
                        if (snapPic(m_imageBitmap, _fileName) >= 50 * 1024) {
                            _snapImg = false;
                            screenCount = 0;
                            m_imageBitmap = null;
                            _cut.setClickable(true);
                        }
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

    // Redraws only while isStop is true.
    public void setBitmap() {
        if (isStop) {
            glView.requestRender();
        }
    }

    // Hardware decoding path. Frames are dropped until one with flag 1 arrives, which also closes
    // the wait dialog; a decoder result of -1 goes back to waiting for such a frame. Each accepted
    // frame requests a redraw.
    public void h264Decoder(byte[] buffer, int length, int flag) {
        try {
            if (_decoderDebugger.canDecode) {
                if (i_flag == 0 && flag == 1) {
                    i_flag = 1;
                    closeWait();
                }
                if (i_flag == 1) {
                    // Snapshots in this path use only flag-1 frames.
                    if (_snapImg && flag == 1) {
                        h264DecoderSnapImg(buffer, length);
                    }
                    if (_decoderDebugger.decoder(buffer, length) == -1) {
                        i_flag = 0;
                    }
                    glView.requestRender();
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

    // Full teardown before finishing: recording, audio, decoders, talk and rate timer stop, then
    // every context in SDK._ChannelPlayContext is stopped and closed and the map cleared. The
    // isStop guard makes a second call a no-op.
    public void stop() {
        try {
            if (isStop) {
                System.out.println("test22 stop()  .........start..... ");
                isGpu = false;
                isStop = false;
                _paly = 0;
                index = -1;
                backFlag = 0;
                if (_isRecording) {
                    stopRecordingVideo();
                }
                if (_sQueue != null) {
                    _sQueue.closeAudio();
                    _sQueue = null;
                }
                if (_decoderDebugger != null) {
                    if (_decoderDebugger.isCanDecode()) {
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
                SDK.isInitDecoder = false;
                if (isPlay) {
                    isPlay = false;
                    for (Map.Entry<String, Object> entry : SDK._ChannelPlayContext.entrySet()) {
                        long _sessionId = FileUtil.ConvertStringToLong(entry.getValue().toString(), -1L);
                        // isPlayBack is cleared at the first entry, so only that entry gets
                        // PlaybackCtrl stop and any later entries get P2PCloseChannel before
                        // P2PClose.
                        if (isPlayBack) {
                            isPlayBack = false;
                            SDK.PlaybackCtrl(_sessionId, 0, "", startTime, endTime, channelNo, 2);
                        } else {
                            SDK.P2PCloseChannel(_sessionId, channelNo, _stream);
                        }
                        SDK.P2PClose(_sessionId);
                    }

                    SDK._sessionIdContext = 0;
                    SDK._ChannelPlayContext.clear();
                    Log.i("MNetSDK2", "...stop()...mapsize22=" + SDK._ChannelPlayContext.size());
                    /**
                     * 刷新封面：不为主人不更新，为NVR不更新，主人并且此页面没有锁时停止播放后更新
                     */
                    if (isNvr != 1 && isowner == 1 && SDK._isLogout
                            && !Constants._isOnclickOpened) {
                        // The cover is refreshed only for single-channel devices the user owns,
                        // with SDK._isLogout set and Constants._isOnclickOpened false.
                        refreshCover();
                    }
                }
                if (isMsgPlay) {
                    stopMsg();
                }
                System.out.println("test22 stop()  .........end ");
                finish();
                System.gc();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));

        }
    }

    private void refreshCover() {
        String sRecord = SDK.getJson(devSid, channelNo);
        SDK.SendJsonPck(0, sRecord);
    }

    // Called on the reconnect timer's thread every five seconds, hence synchronized. Each call
    // arms the 12-second message 110. A return of 0 stops the timer, -1997 or -1998 fail at once,
    // and other errors fail when the third one is counted.
    public synchronized void doPlay(int type) {
        // 每次连接前释放内存
        Runtime.getRuntime().gc();
        try {
            _type = type;

            SDK.DataSourceDeviceType(Fun_Cloud.devType);

            LogUtil.d(TAG, "SDK.P2PConnect  start.....SDK._connectId=" + SDK._connectId + " SDK._connectId=" + SDK._connectId);

            long t1 = System.currentTimeMillis();
            int nRet = SDK.connectChannelP2P_device(devSid, videoWindowIndex - 1, connectChannelP2PHandler);

            _handler.sendEmptyMessageDelayed(110, 12000L);
            long t2 = System.currentTimeMillis();
            LogUtil.d(TAG, "SDK.P2PConnect 实时 return= " + nRet + " time= " + Long.toString(t2 - t1) + " devSid = " + devSid + " devName = " + devName + " channelNo = " + channelNo);
            System.out.println("test22  doPlay = nRet= " + nRet);
            if (nRet == 0) {
                stopTimer();

            } else if (nRet == -1997 || nRet == -1998) {
                errorP2PConnect(nRet);
            } else {
                p2p_Count++;
                if (p2p_Count == 3) {
                    errorP2PConnect(nRet);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

    // Opens a connection for SD-card playback after closing any earlier one. Failures retry at
    // once through message 1002 until the shared counter reaches 3, then errorP2PConnect reports
    // it.
    public synchronized void doBackPlay(String startTime, String endTime) {
        try {
            stopConnentBack();
            SDK.DataSourceDeviceType(Fun_Cloud.devType);
            int nRet = SDK.connectChannelP2P_device(devSid, videoWindowIndex - 1, alarmConnectChannelP2PHandler);
            LogUtil.i(TAG, "SDK.P2PConnect [doBackPlay] return= " + nRet + " devSid = " + devSid + " devName = " + devName + " channelNo = " + channelNo + " SDK._connectId=" + SDK._connectId);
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

    // Ends a failed connection: the software queue stops, the wait dialog closes, and message 104
    // shows the error and cancels 110. _runFlag false keeps timer ticks from calling doPlay, and
    // the counter restarts at 0.
    private void errorP2PConnect(int nRet) {
        try {
            if (_decoderQueue != null) {
                _decoderQueue.Stop();
                _decoderQueue = null;
            }
            SDK.SendJsonPck(1, SDK.getJsonString(devSid));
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

    // 200 hides the error overlay. Any other code shows it with a toast, detaches the SD-card
    // tab's click handler and sets isP2PError; -4996 during cloud playback is ignored.
    private void p2pErrorShowAndGone(int nRet) {
        try {
            switch (nRet) {
                case 200:
                    if (p2pError.getVisibility() != View.GONE) {
                        p2pError.setText("");
                        p2pError.setVisibility(View.GONE);
                    }
                    break;
                default:
                    if (isMsgPlay && nRet == -4996) {
                    } else {
                        closeWait();
                        Toast.makeText(this, SDK.GetErrorStr(nRet), Toast.LENGTH_LONG).show();
                        p2pError.setText(SDK.GetErrorStr(nRet));
                        p2pError.setVisibility(View.VISIBLE);
                        _cardBtn.setOnClickListener(null);
                        isP2PError = true;
                    }
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

    // Exceptions are swallowed, so it can be called after the dialog or window is gone.
    public void closeWait() {
        try {
            if (_dlgWait != null) {
                if (_dlgWait.isShowing()) {
                    _dlgWait.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }

    // Message 201 marks hardware decoding as on; 107 turns it back off and disables the button
    // when the decoder cannot decode.
    public void showGpu() {
        if (_decoderDebugger.isCanDecode()) {
            _handler.sendEmptyMessage(201);
        } else {
            _handler.sendEmptyMessage(107);
        }

    }

    // Any exception, such as a null dialog after onDestroy, is swallowed.
    public void openWait() {
        try {
            _dlgWait.show();
            _dlgWait.UpdateText(getText(R.string.Video_NetWork_reload).toString());
        } catch (Exception e) {
        }
    }

    /**
     * 定时重连设备
     *
     * @param type
     */
    public void startTimer(final int type) {
        // Restarts the reconnect loop: the first tick runs at once and then every 5 s on the timer
        // thread. Each tick removes a pending 105 and calls doPlay(type) while _runFlag is true.
        try {
            if (this._timer != null) {
                _timer.cancel();
                _timer = null;
            }
            if (this._timer == null) {
                this._timer = new Timer();
            }
            this._timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (_runFlag) {
                        if (_handler != null) {
                            _handler.removeMessages(105);
                        }
                        doPlay(type);
                    }
                }
            }, 0, 5 * 1000);
        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

    // Only an existing timer is cancelled; _runFlag is cleared in that case alone.
    void stopTimer() {
        try {
            if (this._timer != null) {
                this._timer.cancel();
                this._timer = null;
                _runFlag = false;
            }
        } catch (Exception e) {
        }

    }

    // Passes a status to MyHandler with the status as what and the session id as obj; the -5000
    // case reads them from there.
    public void closeNewSurface(long sessionID, int what) {
        try {
            if (_handler != null) {
                android.os.Message msg = new android.os.Message();
                msg.what = what;
                msg.obj = sessionID;
                _handler.sendMessage(msg);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

    // Runs only with the SD-card tab visible, with ownership or the record right, and outside
    // playback. The value stored for the sid in Info_Login decides: 0 asks the device through
    // ExtCommandReq, 1 requests the day's list once per _backFlag, and 2 hides the time line with
    // 1003.
    public void getVideoBlack() {
        try {
            if (linear_card.getVisibility() != View.GONE) {
                if (isowner == 1 || _isRightsRecord) {
                    if (!isPlayBack) {
                        SharedPreferences sharedPreferences = getSharedPreferences("Info_Login", Context.MODE_PRIVATE);
                        int isLocalSave = sharedPreferences.getInt(devSid, 0);
                        // Multi-channel devices are always treated as having local storage.
                        if (isNvr == 1) {
                            isLocalSave = 1;
                        }
                        if (isLocalSave == 0) {
                            String getC0 = "{\"id\":201,\"method\":\"magicBox.getProductDefinition\",\"params\":{\"name\":\"IsLocalStore\"}}";
                            SDK.ExtCommandReq(1, devSid, getC0.getBytes(), getC0.getBytes().length);
                        } else if (isLocalSave == 1) {
                            if (_backFlag == 0) {
                                _backFlag = 1;
                                dirInfoList.clear();
                                init(yyyyMMdd);
                                _isBack = true;
                            }
                        } else if (isLocalSave == 2) {
                            _handler.sendEmptyMessage(1003);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(11);
        }
    }

    // Caches the device's "definition" answer per sid as 1 or 2, so getVideoBlack does not ask
    // again. True requests the day's list, false hides the time line.
    @SuppressLint("UseValueOf")
    public void setIsLocalStore(String result) {
        try {
            if (result != null && !result.equals("")) {
                SharedPreferences sharedPreferences = getSharedPreferences("Info_Login", Context.MODE_PRIVATE);
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(result);
                boolean isLocalStore = jsonObject.getBoolean("definition");
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (isLocalStore) {
                    edit.putInt(devSid, 1);
                    init(yyyyMMdd);
                    _isBack = true;
                } else {
                    edit.putInt(devSid, 2);
                    _handler.sendEmptyMessage(1003);
                }
                edit.commit();
            }
        } catch (Exception e) {
        }

    }

    // Every tenth call copies day, hour, minute and second (not month or year) into calendar and
    // sends 306, which shows it and moves the time line.
    public void updateTimeView(int year, int month, int day, int hour, int minute, int second) {
        if (isUpdateView) {
            _i++;
            if (_i == 10) {
                calendar.set(Calendar.DATE, day);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);
                _handler.sendEmptyMessage(306);
                _i = 0;
            }
        }
    }

    // Paths containing "records" are saved at quality 30 and count as done, returning 50 * 1024,
    // as soon as the file exists. Other paths are saved in full, and a file of at least 50 KB
    // sends success message 106. The file's length is returned otherwise, 0 if it was not written.
    @SuppressLint("SimpleDateFormat")
    public long snapPic(Bitmap bitmap, String str) {
        String path = str;
        long len = 50 * 1024;
        File f;
        if (path.indexOf("records") != -1) {
            BitmapUtils.saveBitmapQuality(bitmap, path, 30);
            f = new File(path);
            if (f.isFile() && f.exists()) {
                return len;
            }
        } else {
            BitmapUtils.saveBitmap(bitmap, path);
            f = new File(path);
            if (f.isFile() && f.exists() && f.length() >= 50 * 1024) {
                _handler.sendEmptyMessage(106);
            }
        }
        len = f.length();
        return len;
    }

    // Builds ImagePath/<year><2-digit month>/<yyyyMMddHHmmss><devName>.bmp and creates the folder.
    // Month 3 becomes "03", and a device named "Cam 1-A" appears as "Cam1A".
    @SuppressLint("SimpleDateFormat")
    public String getFileName() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String strDate = sdf.format(date);
        String s;
        if (calendar.get(Calendar.MONTH) + 1 < 10) {
            s = "0" + (calendar.get(Calendar.MONTH) + 1);
        } else {
            s = "" + (calendar.get(Calendar.MONTH) + 1);
        }
        String path = Constants.ImagePath + File.separator
                + calendar.get(Calendar.YEAR) + s
                + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        String dir = path;
        path = strDate + devName + ".bmp";
        // Spaces, hyphens and colons are removed from the file name only, so it stays in that folder.
        path = path.replace(" ", "");
        path = path.replace("-", "");
        path = path.replace(":", "");
        return dir + path;
    }
    // Same 50 KB success test as the decoder path, then re-enables the snapshot button of the
    // current orientation.
    public void screenshot(Bitmap bitmap){
        if (snapPic(bitmap, _fileName) >= 50 * 1024) {
            _snapImg = false;
            if (_isScreen) {
                _cut2.setClickable(true);
            } else {
                _cut.setClickable(true);
            }
        }
    }
	// Every button, including the popup's stream choices, comes through here; the full-screen
	// twins forward to their portrait buttons so each action lives in one case.
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId())
			{
				case R.id.realplayer_flow_fullscreen:
					orientation();
					break;
				case R.id.btn_play_audio:
					// Without audio input the button only explains why; otherwise it toggles the
					// sound flag and both icons.
					if (devAudioInput == 0) {
						APP.ShowToast(getText(R.string.Video_realPlayer_tip).toString());
					} else {
						if (_bSound) {
							_bSound = false;
							_audio2.SetImages(R.drawable.home_list_sound, R.drawable.home_list_sound);
							_audio.SetImages(R.drawable.home_list_sound, R.drawable.home_list_sound);

						} else {
							_audio2.SetImages(R.drawable.home_list_sound_pre, R.drawable.home_list_sound_pre);
							_audio.SetImages(R.drawable.home_list_sound_pre, R.drawable.home_list_sound_pre);
							_bSound = true;
						}
					}
					break;
				case R.id.btn_play_audio2://全屏控制声音
					onClick(_audio);
					break;
				case R.id.btn_play_video2://全屏控制视频
					onClick(_video);
					break;
				case R.id.btn_play_cut2://全屏页面拍照
					onClick(_cut);
					break;
				case R.id.stream_setting2:
					onClick(_streamSet);
					break;
				case R.id.stream_setting:
					if(!isPlayBack){
						if (!_isRecording){
							showPopwindow();
						} else {
							APP.ShowToast(getText(R.string.alertMsg39).toString());
						}
					}
					break;
				case R.id.btn_play_video:
					// H.265 streams can't be recorded here.
					if(ViESurfaceRenderer._isH265){
						APP.ShowToast(getText(R.string.alertMsg56).toString());
					}else{
						if (_isRecording && isPlay) {
							APP.ShowToast(getText(R.string.Video_record_end).toString());
							closeWait();
							stopRecordingVideo();
						} else {	
							if(_isScreen)
							{
								_video2.SetImages(R.drawable.home_list_video_pre, R.drawable.home_list_video_pre);
							}else{
								_video.SetImages(R.drawable.home_list_video_pre, R.drawable.home_list_video_pre);
							}
							// Recording starts with a thumbnail: RecordPath + time + devName +
							// ".bmp" is snapshotted, and message 13 polls until it exists before
							// recording begins.
							String strDate = DateUtil.getCurrentStringDate(DateUtil.DEFAULT_DATE_TIME_FORMAT);
							_recordfileName = Constants.RecordPath + strDate + devName ;
							// Drops the path's last character, which leaves the folder without its
							// trailing separator.
							File dir = new File(Constants.RecordPath.substring(0, Constants.RecordPath.length() - 1));
							if (!dir.exists()) {
								dir.mkdirs();
							}
							int unused = (int) SdCardUtils.getSurplusStorageSize(Constants.RecordPath);
							//剩余存储空间
							if (unused > 20) {
								_fileName = _recordfileName + ".bmp";
								_snapImg = true;
								SDK.PlayStartSnap(SDK._sessionIdContext);
								_dlgWait.show();
								_dlgWait.UpdateText(getText(R.string.set_pwd).toString());
								startNotify(13);
								return;
							}
							if(_isScreen){
								_video2.SetImages(R.drawable.home_list_video, R.drawable.home_list_video);
							}else{
								_video.SetImages(R.drawable.home_list_video, R.drawable.home_list_video);
							}
							APP.ShowToast(getText(R.string.Video_Storage_space_err).toString());
						}
					}
					break;
				case R.id.btn_play_cut:
					// In landscape the full-screen button stays clickable; in portrait _cut stays
					// disabled until a snapshot succeeds.
					if(_isScreen)
					{
						_cut2.setClickable(true);
						_cut2.SetImages(R.drawable.control_icon_small_cut_p, R.drawable.control_icon_small_cut_p);
					}else{
						_cut.setClickable(false);
						_cut.SetImages(R.drawable.control_icon_small_cut_p, R.drawable.control_icon_small_cut_p);
					}
					_fileName = getFileName();
					_snapImg = true;
					break;
				case R.id.btn_play_talk:
					// Both audio directions are required. Sound is switched off first; a second
					// press ends talk and toggles sound back through onClick(_audio).
					if (devAudioInput == 1 && devAudioOutput == 1) {
						if (_bSound) {
							_bSound = false;
							_audio.SetImages(R.drawable.home_list_sound, R.drawable.home_list_sound);
							_sQueue.Stop();
						}
						if (_isTalking) {
							stopTalk();
							onClick(_audio);
						} else {
							_isTalking = true;
							_btnTalk.setClickable(false);
							_btnTalk.SetImages(R.drawable.home_list_voice_pre, R.drawable.home_list_voice_pre);
							_dlgWait.show();
							_dlgWait.UpdateText(getText(R.string.Video_P2PConnect).toString());
							_handler.sendEmptyMessage(103);
						}
					} else {
						APP.ShowToast(getText(R.string.Video_realPlayer_tip).toString());
					}
					break;
				case R.id.btn_play_gpu:
					// Back to software: hardware decoding is blocked with i_flag -1 and canDecode
					// false, the software queue starts, and after 500 ms on this thread i_flag is
					// set to 1.
					if(isGpu == true){
						SDK.SetDecoderModel(1, SDK._sessionIdContext);
						_btnGpu.setClickable(false);
						i_flag = -1;
						isGpu = false;
						_decoderDebugger.canDecode = false;
						if(_decoderQueue == null){
							_decoderQueue = new DecoderQueueOpengl(renderer);
							_decoderQueue.Start();					
						} 
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						_btnGpu.SetImages(R.drawable.gpu_false,R.drawable.gpu_false);
						i_flag = 1;
						APP.ShowToast(getText(R.string.Video_stop_gpu).toString());
						_btnGpu.setClickable(true);
					}else{
						// Hardware decoding is refused on deviceType -1 and for H.265 streams.
						if(Constants.deviceType == -1 || ViESurfaceRenderer._isH265){
							APP.ShowToast(getText(R.string.Video_err_gpu).toString());
						}else{
							SDK.SetDecoderModel(0, SDK._sessionIdContext);
							_btnGpu.setClickable(false);
							// i_flag 0 makes h264Decoder wait for a frame with flag 1 before
							// decoding.
							i_flag = 0;
							isGpu=true;
							if(_decoderDebugger !=null){
								_decoderDebugger.canDecode = true;
								showGpu();
							}
							if(_decoderQueue != null){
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
					break;
				case R.id.btn_setting_video:
					// Keeps the shown time in startTime and stops the rate timer before opening
					// settings.
					startTime=_result.getText().toString();
					stopRefreshDataSpeedInfoThread();
					Intent intent = new Intent(this, SETMainActivity.class);
					intent.putExtra("device",(Serializable)device);
					startActivity(intent);
					break;
				case R.id.prevday:
					calendar = prevDay(calendar);
					break;
				case R.id.nextday:
					calendar = nextDay(calendar);
					break;
				case R.id.btn_cloud:
					linear_cloud.setVisibility(View.VISIBLE);
					linear_card.setVisibility(View.GONE);		
					_cardBtn.setImageDrawableTop(R.drawable.home_tab_card);
					_cardBtn.setTextColor(getResources().getColor(R.color.fun_bkcolor));
					_cloudBtn.setImageDrawableTop(R.drawable.home_tab_cloud_pre);
					_cloudBtn.setTextColor(getResources().getColor(R.color.title_start));
					break;
				case R.id.btn_card:
					_cloudBtn.setImageDrawableTop(R.drawable.home_tab_cloud);
					_cloudBtn.setTextColor(getResources().getColor(R.color.fun_bkcolor));
					_cardBtn.setImageDrawableTop(R.drawable.home_tab_card_pre);
					_cardBtn.setTextColor(getResources().getColor(R.color.title_start));
					linear_cloud.setVisibility(View.GONE);
					linear_card.setVisibility(View.VISIBLE);
					// With no recordings loaded yet, message 1016 runs getVideoBlack to find out
					// whether the device stores locally.
					if (dirInfoList.size() == 0) {
						_handler.sendEmptyMessage(1016);
					}
					break;
				case R.id.stream_high:
					_pWindow.dismiss();
					// A new stream only applies while playing: the channel on the old stream is
					// closed, queued frames are dropped, the choice is saved, and changeStream
					// opens the channel again.
					if (_stream != 0) {
						if(isPlay)
						{
							isPlay = false;
							SDK.P2PCloseChannel(SDK._sessionIdContext, channelNo,_stream);
							_handler.removeMessages(105);
							// hardware decoding has no software queue
							if (_decoderQueue != null)
								_decoderQueue.clearQueue();
							_streamSet2.setText(getText(R.string.Video_pop_high).toString());
							_streamSet.setText(getText(R.string.Video_pop_high).toString());
							hds.SetImages(R.drawable.home_list_hds, R.drawable.home_list_hds);
							_editor=_preferences.edit();
							_editor.putInt("streamCode", 0);
							_editor.commit();
							_stream = 0;
							changeStream();
						}
					}
					break;
				case R.id.stream_center:
					_pWindow.dismiss();
					if(_stream != 2){
						// Definition 1 has no center stream, so this choice is refused.
						if(_StreamDefinition == 1){
							APP.ShowToast(getText(R.string.Video_stream_center_error).toString());
							return;
						}
						if(isPlay)
						{
							isPlay = false;
							SDK.P2PCloseChannel(SDK._sessionIdContext, channelNo,_stream);
							_handler.removeMessages(105);
							if (_decoderQueue != null)
								_decoderQueue.clearQueue();
							hds.SetImages(R.drawable.home_list_hds, R.drawable.home_list_bz);
							_streamSet2.setText(getText(R.string.Video_pop_center).toString());
							_streamSet.setText(getText(R.string.Video_pop_center).toString());
							_editor=_preferences.edit();
							_editor.putInt("streamCode", 2);
							_editor.commit();
							_stream = 2;
							changeStream();
						}						
					}
					break;
				case R.id.stream_fluent:
					_pWindow.dismiss();
					if(_stream != 1){
						if(isPlay)
						{
							isPlay = false;
							SDK.P2PCloseChannel(SDK._sessionIdContext, channelNo,_stream);
							_handler.removeMessages(105);
							if (_decoderQueue != null)
								_decoderQueue.clearQueue();
							hds.SetImages(R.drawable.home_list_hds, R.drawable.home_list_lc);
							_streamSet2.setText(getText(R.string.Video_pop_low).toString());
							_streamSet.setText(getText(R.string.Video_pop_low).toString());
							_editor=_preferences.edit();
							_editor.putInt("streamCode", 1);
							_editor.commit();
							_stream = 1;
							changeStream();
						}
					}
					break;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	/**
	 * 获取前一天
	 * @param mDate
	 * @return
	 */
	private Calendar prevDay(Calendar mDate){
		// The button stays disabled until VideoBackHandler finishes loading the day's list.
		prevday.setClickable(false);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mDate.getTimeInMillis());
		cal.add(Calendar.DAY_OF_YEAR, -1);
		_result.setText(DateFormat.format(DateUtil.DEFAULT_FORMAT, cal));
		getBeforeDayList(DateFormat.format(DateUtil.DEFAULT_DATE_FORMAT, cal).toString());
		scrollView.setCalendar(cal);
		return cal;
	}
	/**
	 * 获取后一天
	 * @param mDate
	 * @return
	 */
	private Calendar nextDay(Calendar mDate){
		Calendar cal = Calendar.getInstance();
		// Days are compared as whole days since the epoch, so the next day is refused once the
		// shown day reaches today.
		if(getDay(mDate) >= getDay(cal)){
			APP.ShowToast("date error!");
		}else{
			nextday.setClickable(false);
			cal.setTimeInMillis(mDate.getTimeInMillis());
			cal.add(Calendar.DAY_OF_YEAR, 1);
			_result.setText(DateFormat.format(DateUtil.DEFAULT_FORMAT, cal));
			scrollView.setCalendar(cal);
			getBeforeDayList(DateFormat.format(DateUtil.DEFAULT_DATE_FORMAT, cal).toString());
		}
		return cal;
	}
	private long getDay(Calendar cal){
		// Divides epoch milliseconds by 86,400,000: 1,641,600,000 ms gives day 19.
		return cal.getTimeInMillis()/(24*3600*1000);
	}
	
	/**
	 * 切换码流后重新建立播放通道
	 */
	public void changeStream() {
		// Reopens the live channel on _stream in the existing session. Like the connect handler it
		// sets the play flags and resets realFlag, but it starts no queues, sound or rate timer.
		try {
			if (!isGpu) {
				SDK.SetDecoderModel(1, SDK._sessionIdContext);
			}
			_playId = SDK.P2PCreateChannel(SDK._sessionIdContext, channelNo, _stream, 20, 10000, 352, 288);
			LogUtil.i(TAG, "SDK.P2PCreateChannel return=" + _playId + " time=1 sessionID=" + SDK._sessionIdContext + " _stream:" + _stream);
			if (_playId >= 0) {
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
				realFlag = 0;
			} else {
				android.os.Message errMsg = new android.os.Message();
				errMsg.what = 101;
				errMsg.obj = _playId;
				_handler.sendMessage(errMsg);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	// Ends recording to _recordfileName + ".mp4", while SetVideoPath had been given the .h264 and
	// .aac names.
	private void stopRecordingVideo() {
		try {
			if(_isScreen)
			{
				_video2.SetImages(R.drawable.home_list_video, R.drawable.home_list_video);
			}else{
				_video.SetImages(R.drawable.home_list_video, R.drawable.home_list_video);
			}
			_isRecording = false;
			SDK.SetFinishVideo(_recordfileName + ".mp4",SDK._sessionIdContext);
		} catch (Exception e2) {
		}
	}
	
	/**
	 * 停止通话
	 */
	private void stopTalk() {
		// Tears down talk: both audio queues stop, the talk context is closed and removed from
		// SDK's channel map by its connect id, and the button is enabled again.
		try {
			_isTalking = false;
			if (_sQueue != null)_sQueue.Stop();
			if (_talkPlayer != null)_talkPlayer.Stop();
			SDK.P2PClose(SDK._sessionIdContextTalk);
			SDK.RemoveChannelPlayContext(talkConnectID);
			LogUtil.i(TAG,"stopTalk() remove connectid end..._sessionIdContextTalk="	+ SDK._sessionIdContextTalk + " ==  " + talkConnectID);
			SDK._sessionIdContextTalk = 0L;
			_btnTalk.setClickable(true);
		} catch (Exception e) {
			LogUtil.e(TAG,ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	// Returns true for every key, so no key reaches default handling. Back follows the back
	// button's logic, and the volume keys move the music stream one step and show the system
	// volume UI.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AudioManager mAudioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(isPlayBack){
				realFlag = backFlag = 0;
				if(isGpu){
					SDK.SetDecoderModel(1, SDK._sessionIdContext);
					_btnGpu.SetImages(R.drawable.gpu_false, R.drawable.gpu_false);
					isGpu = false;
				}
				startRealPlayer();
			}else{
				if(_paly == 2){
					if(isP2PError){
						stop();
					}else{
						_btnTalk.setVisibility(View.VISIBLE);
						startRealPlayer();
						clearCloudAlarmScaleView();
					}
				}else{
					stop();
				}
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currentVolume + 1, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currentVolume - 1, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			break;
		}
		return true;
	}
	
	// Stops playback without finishing the screen: recording, audio and talk end. Live mode with
	// isPlay closes the channel and session, and cloud mode ends the clip; the software queue and
	// renderer data are cleared in both.
	public void stopPause() { 
		try {
			if (_isRecording)stopRecordingVideo();
			if (_sQueue != null) {
				_sQueue.closeAudio();
				_sQueue = null;
			}
			if (_isTalking)stopTalk();
			SDK.isInitDecoder = false;
			if (_paly == 0 && isPlay) {
				isPlay = false;
				SDK.P2PCloseChannel(SDK._sessionIdContext, channelNo,_stream);
				SDK.P2PClose(SDK._sessionIdContext);
				SDK.RemoveChannelPlayContext(SDK.GetChannelIDByContext(SDK._sessionIdContext));
				SDK._sessionIdContext = 0L;
				System.out.println("test22  切换到报警回放...关闭实时   end....");
			} else if(_paly == 2 && isMsgPlay){
				stopMsg();
			}
			if(_decoderQueue != null){
				_decoderQueue.Stop();
				_decoderQueue = null;
			}
			ViESurfaceRenderer.instance.clearData();
		} catch (Exception e) {
			LogUtil.e(TAG, "stopPause.."+ExceptionsOperator.getExceptionInfo(e));
		}
	}	
	
	
	// Ends the playback range and closes the session.
	public void stopBackConnent(){
		try {
			// PlaybackCtrl 最后一个参数: 2 停止, 1 开始
			SDK.PlaybackCtrl(SDK._sessionIdContext,0,"", startTime, endTime,channelNo, 2);
			LogUtil.i(TAG,"切换到时实视频...PlaybackCtrl()...contextId=" + SDK._sessionIdContext);

			/****************结束连接*******************/
			SDK.P2PClose(SDK._sessionIdContext);
			SDK.RemoveChannelPlayContext(SDK.GetChannelIDByContext(SDK._sessionIdContext));
			SDK._sessionIdContext = 0;
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}

	}
	
	// The range is stopped only in SD-card mode with an open context; CloseP2PConnectBack is
	// called every time.
	public void stopConnentBack() {
		try {
			if (SDK._sessionIdContext != 0 && _paly ==1) {
				// PlaybackCtrl 最后一个参数: 2 停止, 1 开始
				SDK.PlaybackCtrl(SDK._sessionIdContext,0,"", startTime, endTime,channelNo, 2);
				SDK._sessionIdContext = 0;
				Log.i(TAG, "stopConnent()...PlaybackCtrl()...contextId="+ SDK._sessionIdContext);
			}
			SDK.CloseP2PConnectBack();
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}

	}
	
	
	
	/**
	 * 检查旧链接，释放资源。PS:当回放开启多条链接，会自动执行
	 * */
	public void checkConnent() {
		// Keeps only the connection SDK._connectId points at: every other entry gets playback
		// stopped and its context closed. An entry is removed from the map only when the close
		// returns 0.
		try {
			if(SDK._ChannelPlayContext.size()>1){
			    for (Map.Entry<String, Object> entry : SDK._ChannelPlayContext.entrySet()) {
			        String strValue = entry.getValue().toString(); 
			        String strKey = entry.getKey();
			        long contextId = FileUtil.ConvertStringToLong(strValue,(long) -1);
			        long lConnectID = FileUtil.ConvertStringToLong(strKey,(long) -1);
			        Log.i("MNetSDK2", ".........checkConnent..._sessionIdContext=" + contextId + " lConnectID=" + lConnectID);
					if (SDK._connectId != lConnectID) {
						// PlaybackCtrl 最后一个参数: 2 停止, 1 开始
						SDK.PlaybackCtrl(contextId,0,"", startTime, endTime,channelNo, 2);
						int ret2 =  SDK.P2PClose(contextId);
						if( ret2 ==0){
							SDK._ChannelPlayContext.remove(""+lConnectID);
						}
					}
			    }   
			}
		} catch (Exception e) {

		}
	}
	
	// Stops the range, moves index to the next recording and starts it from its own start time.
	// Past the last one nothing starts, which backCloseToRealPlayer detects.
	public void backClose() {
		try {
			SDK.PlaybackCtrl(SDK._sessionIdContext,0,"", startTime, endTime,channelNo, 2);
			index = index + 1;
			
			LogUtil.i(TAG, "startTime[下载新的录像start]===index="+index +" size="+dirInfoList.size()+" oldtime= " + startTime);
			
			if (index < dirInfoList.size()) {
				RecordTimeBean dirInfo = dirInfoList.get(index);

				startTime = DateUtil.convertDate2String(dirInfo.startTime
						.getTime(), "yyyy-MM-dd HH:mm:ss");
				
				SDK.PlaybackCtrl(SDK._sessionIdContext,0,"", startTime, endTime,channelNo, 1);

				LogUtil.i(TAG, "startTime[下载新的录像end]====" +" newstartTime=" + startTime + "----endTime = " + endTime);
				
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	// index equal to the list size means every recording has played, so live view takes over.
	public void backCloseToRealPlayer(){
		if (index == dirInfoList.size()) {
			LogUtil.i(TAG, "startTime== [跳到实时视频] yyyymmdd=" + yyyyMMdd);
			startRealPlayer();

		}
	}
	
	
	// A pause during playback set isResume, and playPause(0) recreates the Activity so onCreate
	// and glViewCreated connect again.
	@Override
	protected void onResume() {
		super.onResume();
		if (isResume) {
			playPause(0);
			isResume = false;
		}
		llFirm.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// playPause(1) stops playback only if something is playing.
		playPause(1);
	}
	
	// 0 recreates the Activity; 1 stops playback and any playback range and remembers to restart
	// on resume.
	public void playPause(int bPause){
		if (bPause == 0) {
			recreate();
		}
		if (bPause == 1 ) {
			if(isPlay){
				stopPause();
				if(isPlayBack){
					stopBackConnent();
					isPlayBack = false;
				}
				isResume = true;
			}
		}
	}
	
	@Override
	protected void onStop() {
		try {
			SDK._flag=0;
			// isStop true lets stop() run its teardown later. The reconnect timer and the pending
			// 105 and 110 checks are cancelled so none fires while stopped.
			isStop = true;
			SDK._isP2pSuccess = false;
			closeWait();
			stopTimer();
			_handler.removeMessages(105);
			_handler.removeMessages(110);
			ViESurfaceRenderer.instance.clearData();
		} catch (Exception e) {
		}
		super.onStop();
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Statics outlive the Activity, so instance, the renderer's size and H.265 flags and the
		// session context are reset. The GL, surface and adapter objects are released in this
		// order.
		try {
			devSid = "";
			instance = null;
			m_imageData = null;
			ViESurfaceRenderer._nWidth = 0;
			ViESurfaceRenderer._isH265=false;
			m_imageBitmap = null;
			_decoderDebugger = null;
			_sessionId = null;
			_dlgWait = null;
			_talkPlayer = null;
			mSurface.release();
			mSurface = null;
			mSurfaceTexture.release();
			mSurfaceTexture = null;
			glView = null;
			renderer.destroy();
			renderer=null;
			SDK._sessionIdContext =0;
			mQrLineView = null;
			animation = null;
			iv_volume=null;
			scrollView=null;
			dirInfoList=null;
			device=null;
			baseApp=null;
			mPollTask=null;
			framelayout = null;
			_hreadframeLayout=null;
			params = null;
			footer = null;
			m_dirInfo = null;
			_linearTimeLine = null;
			talk_record = null;
			myOnTouch = null;
			msgList =  null;
			scrollViewAlarm = null;
			dirInfoAlarmList = null;
			_lastClieckView = null;
			_mHandler = null;
			flagOne = 0;
			isMsgPlay = false;
			isRange = false;
			Constants._isAlarmOpen = true;
			_alarmContext = 0;
			_Lock =  null;
			gridViewAdapterToday.destroy();
			gridViewAdapterToday = null;
			gridViewToday = null;
			hs = null;
			gridfooter = null;
			gridViewAdapterYesterday.destroy();
			gridViewAdapterYesterday = null;
			gridViewYesterday = null;
			hsYesterday = null;
			gridfooterYesterday = null;
			
		} catch (Exception e) {
			System.out.println("test22   onDestroy error  " + e.getMessage());
		}
		
	}
	
	// Only the first call posts the message; the 13 and 109 cases repost themselves while _bNotify
	// stays true.
	private void startNotify(int type) {
		if (!_bNotify) {
			_handler.sendEmptyMessage(type);
			_bNotify = true;
		}
	}

	private void stopNotify() {
		_bNotify = false;
	}
	
	// Two seconds later sends message 1012 with the day, which loads the next cloud page on a new
	// thread; a null or empty day sends nothing.
	public void onLoad(final String day){
		// 延迟2秒后通知加载指定日期的数据
				Handler mHandler = new Handler();   
				mHandler.postDelayed(new Runnable() {
					@Override
						public void run() {
							android.os.Message msg = new android.os.Message();
							msg.what = 1012;
							msg.obj = day;
							if (day != null && !TextUtils.isEmpty(day)) {
								_handler.sendMessage(msg);
							}
					}
				}, 2000); 
	    	}
	
	// Clears the list, starts the scan animation (1004) and hands videoHandler to the application
	// object. It then asks the device for the whole day's recordings as "sid|json", and replies
	// arrive at VideoBackHandler.
	void init(String yyyyMMdd){
		try {
			dirInfoList.clear();
			_handler.sendEmptyMessage(1004);
			baseApp.setVideoHandler(videoHandler);

			//向设备发送获取录像列表请求
			String sid = devSid;
			
			Map<String, Object> maps=new HashMap<String, Object>();
			maps.put("type", 1);
			maps.put("action", 106);
			maps.put("channel", channelNo);
			maps.put("sid", sid);
			maps.put("start_time", yyyyMMdd+" 00:00:00");
			maps.put("stop_time", yyyyMMdd+" 23:59:59");
			maps.put("video_type", 0);
			
			String jsonString=new com.alibaba.fastjson.JSONObject(maps).toString();			
			int result = SDK.SendJsonPck(0, sid+"|"+jsonString);
			System.out.println("test22  return value:" + result + " date= " + yyyyMMdd );
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	// Asks for MaxExtraStream with command id 200; setDevStream reads the answer's "definition".
	private void getStreams() {
		String setBreath = "{\"id\":200,\"method\":\"magicBox.getProductDefinition\",\"params\":{\"name\":\"MaxExtraStream\"}}";
		SDK.ExtCommandReq(1, devSid, setBreath.getBytes(), setBreath.getBytes().length);
	}
	
	// Stores the answer's "definition" for this sid and applies it with updateStream; a null or
	// empty reply changes nothing.
	@SuppressLint("UseValueOf")
	public void setDevStream(String str) {
		try {
			if (str == null || str.equals(""))
				return;
			com.alibaba.fastjson.JSONObject obj = JSON.parseObject(str);

			_StreamDefinition = new Integer(obj.getString("definition"))
					.intValue();
			_editor = _preferences.edit();
			_editor.putInt(devSid, _StreamDefinition);
			_editor.commit();
			updateStream();
		} catch (Exception e) {
		}
	}
	
	/**
	 * 修改多余码流
	 */
	private void updateStream() {
		// Only the saved choice, the field and one label change; an open channel keeps its stream.
		if (_stream == 2 && _StreamDefinition == 1) {
			_editor = _preferences.edit();
			_editor.putInt("streamCode", 1);
			_editor.commit();
			_stream = 1;
			_streamSet.setText(getText(R.string.Video_pop_low).toString());
		}
	}
	
	/**
	 * 开始播放云录像
	 * @param sTime
	 * @param eTime
	 */
	public void startCloudRecordPlay2(String sTime, String eTime){
		
    
		// Stops any SD-card playback, live stream or earlier clip, switches the screen to cloud
		// mode (1017) and draws the clip range. It then sizes evt_unit, opens a new curl context,
		// sets _paly to 2 and starts the clip through doPlayMsg.
		System.out.println("test22 startCloudRecordPlay2 step1");
		llFirm.setVisibility(View.GONE);
		try {
			System.out.println("test22 startCloudRecordPlay2 step a1");
			System.out.println("test22 startCloudRecordPlay2 step a2");
		} catch (Exception e) {
			System.out.println("test22 startCloudRecordPlay2 step a3"+e.getLocalizedMessage());
		}
		System.out.println("test22 startCloudRecordPlay2 step a4");	
		try{
			
			System.out.println("test22 startCloudRecordPlay2 step2");
			openWait();
			if (isPlayBack) {
				isPlayBack = false;
				stopConnentBack();
			}
			System.out.println("test22 startCloudRecordPlay2 step3");
			if (isPlay) {
				System.out.println("test22 startCloudRecordPlay2 step4");
				stopPause();
				renderer.stopCloud();
				stopRefreshDataSpeedInfoThread();
				_i = 0;
				if(_handler != null)
				_handler.removeMessages(110);
				if(_handler != null)
				_handler.removeMessages(105);
				System.out.println("test22 startCloudRecordPlay2 step5");
			}
			System.out.println("test22 startCloudRecordPlay2 step6");
			if(isMsgPlay){
				System.out.println("test22 startCloudRecordPlay2 step7");
				stopMsg();
				System.out.println("test22 startCloudRecordPlay2 step8");
				renderer.stopCloud();
				System.out.println("test22 startCloudRecordPlay2 step9");
			}
			_handler.sendEmptyMessage(1017);
			// the clip the adapter chose: its size, and its span on the alarm time line (sets lineCount)
			evt_vsize = Constants.evt_vsize;
			updateCloudAlarmScaleView(sTime, eTime);
			// evt_vsize * 0.6 / lineCount: a size of 1,000,000 over 60 lines gives 10000.
			evt_unit= (int) (evt_vsize*0.6/scrollViewAlarm.lineCount);//录像线控件的单位
			System.out.println("test22 startCloudRecordPlay2 step10");
			_alarmContext=0;
			System.out.println("test222 startCloudRecordPlay2 step11, SDK.CurlSet()1");
			_alarmContext = SDK.CurlSet();
			System.out.println("test222 startCloudRecordPlay2 step11, SDK.CurlSet()2");
			_paly = 2;
			_isBack = false;
			doPlayMsg();
			System.out.println("test22 startCloudRecordPlay2 step12");
		} catch(Exception e){
			System.out.println("test22 startCloudRecordPlay2 step13");
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
		System.out.println("test22 startCloudRecordPlay2 step14");	
	}
	
	public void startCloudRecordPlay2Failed(){
		// Hides the firmware panel and tears the clip down.
		llFirm.setVisibility(View.GONE);
		stopMsg();
	}
	
	public void doPlayMsg() {
		// Creates the clip's decoder and audio queues once, sets BackLoginThread.state to 204 and
		// starts the thread held by Main.Instance._loginThread, then marks cloud play active.
		try {
			if (isRange) {
				_handler.sendEmptyMessage(1013);
			}
			
			if (_decoderQueueMsg == null) {
				_decoderQueueMsg = new DecoderQueueOpengl(renderer);
				_decoderQueueMsg.Start();
			}
			if (_sQueueMsg == null) {
				_sQueueMsg = new AudioQueue();
				_sQueueMsg.Start();
			}

			BackLoginThread.state=204;
			Main.Instance._loginThread.start();
			isMsgPlay = true;
			flagOne=0;
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	// Ends cloud clip play under _Lock: flags off, queues closed, and the curl context finished
	// and cleaned if one exists. Exceptions also unlock before logging.
	public void stopMsg(){
		System.out.println("TAG2 stopMsg end......_alarmContext="+_alarmContext);
		
		try {
			closeWait();
			_Lock.lock();
			System.out.println("test22 stopMsg ..start......");
			Constants._isAlarmOpen = true;
			isMsgPlay = false;
			isRange = false;
			if (_sQueueMsg != null) {
				_sQueueMsg.closeAudio();
				_sQueueMsg = null;
			}
			if(_decoderQueueMsg != null){
				_decoderQueueMsg.Stop();
				_decoderQueueMsg = null;
			}
			if(_alarmContext != 0){
				System.out.println("test222 SDK.CurldownloadFinish()....1"+_alarmContext);
				SDK.CurldownloadFinish(_alarmContext);
				SDK.CleanPool(_alarmContext);
				System.out.println("test222 SDK.CurldownloadFinish()....2"+_alarmContext);
			}
			System.out.println("TAG2 stopMsg end......_alarmContext="+_alarmContext);
			_alarmContext=0;
			Runtime.getRuntime().gc();
			_Lock.unlock();
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			_Lock.unlock();
		}
	}

	// Pauses live audio without closing the queue, so openDefaultAudio can restart it.
	public void closeDefaultAudio() {
		if (_sQueue != null){
			_sQueue.Stop();
		}
	}

	public void openDefaultAudio() {
		if (_sQueue != null){
			_sQueue.Start();
		}
	}
	
	
	// Replaces the alarm time line with one range from sTime to eTime and rebinds its listener;
	// equal times leave the list empty and nothing is redrawn.
	public void updateCloudAlarmScaleView(String sTime, String eTime) {
		try {

			dirInfoAlarmList.clear();
			if (!sTime.equals(eTime)) {
				RecordTimeBean time = new RecordTimeBean();
				Date d1 = DateUtil.convertString2Date(sTime, "yyyy-MM-dd HH:mm:ss");
				Date d2 = DateUtil.convertString2Date(eTime, "yyyy-MM-dd HH:mm:ss");
				Calendar c1=Calendar.getInstance();
				c1.setTime(d1);
				time.startTime=c1;
				Calendar c2=Calendar.getInstance();
				c2.setTime(d2);
				time.endTime=c2;
				time.type=1;
				dirInfoAlarmList.add(time);
				findViewCloudAlarm();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	// Empties and redraws the alarm time line only when it holds a range.
	public void clearCloudAlarmScaleView() {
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
	
	public void closeFirstForMsg() {
		// 1013 closes the wait dialog.
		_handler.sendEmptyMessage(1013);
	}

	/** 加载昨天和今天的云消息**/
	private void getCloudMsgListBytDay() {
		// Yesterday is requested before today; both requests are asynchronous, so either result
		// may be rendered first.
		try{
			new Thread(new Runnable() {
				@Override
				public void run() {
					System.out.println("test22 加载今天数据  start..........");
					nTime = DateUtil.getCurrentStringDate();
					Date nowDate = DateUtil.convertString2Date(nTime);
					sTime = DateUtil.convertDate2String(DateUtil.getDateAddDays(nowDate, -1), "yyyy-MM-dd") ;
					getCloudMsgList(sTime);
					getCloudMsgList(nTime);
					System.out.println("test22 加载今天数据  end..........");
				}
			})
			.start();
		}catch(Exception e){
			LogUtil.e(TAG,ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * 获取云录像列表
	 * @param time
	 */
	private void getCloudMsgList(final String time){
		// Requests one day's messages, 10 per page; a pageNo is sent only after a scroll load set
		// _direction to 1. "nologin" keeps paging open, an empty array after the first page ends
		// it with a toast, and other data goes to msgRender.
		try {
			HashMap<String,String> params=new HashMap<String,String>();
			params.put("userId", Constants.userid);
			params.put("sid", devSid);
			params.put("startTime", time+" 00:00:00");
			params.put("endTime", time+" 23:59:59");
			params.put("pageSize", "10");
			if(_direction==1){
				if(time.equals(nTime)){
					pageNo_T++;
					params.put("pageNo",pageNo_T+"");
				}else{
					pageNo_Y++;
					params.put("pageNo",pageNo_Y+"");
				}
			}
			OkHttpUtils.getAsyn(Constants.hostUrl+"/android/getMessage",params,new StringCallback() {
				@Override
				public void onError(Call call, Exception e){
					APP.showToast(getApplicationContext(), getString(R.string.E_SER_FAIL));
					closeCloudLoading();
				}

				@Override
				public void onResponse(String response) {
					if(response!=null&&!response.equals("")){
						try {
							JSONObject jsonObject=new JSONObject(response);
							String data=jsonObject.getString("data");
							if ("nologin".equals(data)) {
								LogUtil.d(TAG, "报警信息..session超时");
								isLastPage=false;
							}else{
								// "[]" on a first page is passed on to msgRender, which adds
								// nothing.
								if(data.equals("[]")&&(pageNo_T>1||pageNo_Y>1)){
									APP.ShowToast(SDK.GetErrorStr(-102));
									closeCloudLoading();
									isLastPage=true;
								}else{
									isLastPage=false;
									msgRender(data,time);
								}
							}
						}catch (JSONException e) {
							isLastPage=false;
							LogUtil.e(TAG, "register exception:" + e.getMessage());
						}
					}
				}
			});
		} catch (Exception e) {
			LogUtil.e(TAG,ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * 渲染消息列表
	 */
	private void msgRender(String data,String time) {
		// Appends each message with a picture, other than "NoSuchKey", to today's or yesterday's
		// list and reveals that section. 1018 or 1019 then rebuilds the strip; "{}" or another day
		// adds nothing.
		try {
			if(!data.equals("{}")){
				if(time.equals(nTime)){
					JSONArray array = JSON.parseArray(data);
					for (int i = 0; i < array.size(); i++) {
						Message m = JSON.toJavaObject((JSON) array.get(i), Message.class);
						if(!(m.evt_picture==null||m.evt_picture.equals("")||m.evt_picture.equals("NoSuchKey"))){
							msgList.add(m);
						}
					}

					// Sections are revealed when the array has items, even if none of them had a
					// usable picture.
					if((findViewById(R.id.cloud_listite_title_today).getVisibility()==View.GONE)&&array.size()>0){
						findViewById(R.id.cloud_listite_title_today).setVisibility(View.VISIBLE);
						findViewById(R.id.iv_today1).setVisibility(View.VISIBLE);
						findViewById(R.id.iv_today2).setVisibility(View.VISIBLE);
						findViewById(R.id.cloud_msg_hs).setVisibility(View.VISIBLE);
					}
					_handler.sendEmptyMessage(1018);
				}else if(time.equals(sTime)){
					JSONArray array = JSON.parseArray(data);
					for (int i = 0; i < array.size(); i++) {
						Message m = JSON.toJavaObject((JSON) array.get(i), Message.class);
						if(!(m.evt_picture==null||m.evt_picture.equals("")||m.evt_picture.equals("NoSuchKey"))){
							msgListYesterday.add(m);
						}
					}
					if(linear_Yesterday.getVisibility()==View.GONE&&array.size()>0){
						linear_Yesterday.setVisibility(View.VISIBLE);
					}
					_handler.sendEmptyMessage(1019);
				}
			}
		}catch (Exception e) {
			LogUtil.e(TAG,ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * 停止云录像尾部加载
	 */
	private void closeCloudLoading() {
		// Clears isBottom so the next end-of-strip scroll can load again, and hides the footer
		// that started the load.
		try {
			isBottom=false;
			if(cloudfooter.getVisibility()!=View.INVISIBLE)
				cloudfooter.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}
	}
	// Gestures on the video: taps go to onTouchClick, one-finger drags pan or change zoom, and
	// pinches zoom in steps of change. ACTION_UP clamps the pan angles to limits that grow with
	// zoom. The event is always consumed.
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		try {
			float y = event.getY();// 通过event 获取到Y轴的位置
			float x = event.getX();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// 按下
				case MotionEvent.ACTION_DOWN: {
					mode = 1;
					mDownX = event.getX();
					mDownY = event.getY();
					if (event.getPointerCount() == 2) {
						mode = 2;
					} else if (event.getPointerCount() == 1) {
						mode = 1;
					}
				}
				break;
				// 抬起
				case MotionEvent.ACTION_UP:
					if (mode == 1) {
						mDownX2 = event.getX();
						// Less than 6 px of horizontal movement between down and up counts as a
						// tap.
						if (Math.abs(mDownX - mDownX2) < 6.0f) {
							onTouchClick(arg0);
						}
						// A drag at minimum zoom resets angles and scale to their initial values
						// on release.
						if (flag == 1) {
							renderer.xAngle = 0;
							renderer.yAngle = 0;
							renderer.scaleX = renderer.scaleInitX;
							renderer.scaleY = renderer.scaleInitY;
							flag = 0;
						}

						// deviceType -1 with _is180Open 0 clamps mAngleX and mAngleY. For example
						// scaleX 2.5 gives base 70, mAngleX 90 becomes 70, and mAngleY -80 drops
						// base to 40 and becomes -40.
						if (Constants.deviceType == -1 && renderer._is180Open == 0) {//设置母机上下左右范围
							if (renderer.scaleX > 4) {
								base = 85f;
							} else if (renderer.scaleX > 3) {
								base = 80f;
							} else if (renderer.scaleX > 2) {
								base = 70f;
							} else if (renderer.scaleX > 1.5) {
								base = 60f;
							} else {
								base = 40f;
							}

							if (renderer.mAngleX > base) {
								renderer.mAngleX = base;
								if (renderer.mAngleY < -base) {
									if(base>=70f)base=40f;
									renderer.mAngleY = -base;
								}
								if (renderer.mAngleY > base) {
									if(base>=70f)base=40f;
									renderer.mAngleY = base;
								}
							} else if (renderer.mAngleX < -base) {
								renderer.mAngleX = -base;
								if (renderer.mAngleY > base) {
									if(base>=70f)base=40f;
									renderer.mAngleY = base;
								}
								if (renderer.mAngleY < -base) {
									if(base>=70f)base=40f;
									renderer.mAngleY = -base;
								}
							} else {
								if (renderer.mAngleY > base) {
									renderer.mAngleY = base;
								} else if (renderer.mAngleY < -base) {
									if(base>=70f)base=40f;
									renderer.mAngleY = -base;
								}
							}
						} else {//设置鱼眼上下左右范围
							if (renderer.scaleX > 4) {
								base = 3.5f;
							} else if (renderer.scaleX > 3) {
								base = 2.5f;
							} else if (renderer.scaleX > 2) {
								base = 1.7f;
							} else if (renderer.scaleX > 1.5f) {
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
							} else {
								if (renderer.yAngle > base) {
									renderer.yAngle = base;
								} else if (renderer.yAngle < -base) {
									renderer.yAngle = -base;
								}
							}
						}
					}
					break;
				// 移动
				case MotionEvent.ACTION_MOVE:

					if (mode == 2) {
						float newDist = caluDist(event);
						float gapLenght = newDist - oldDist;
						// A changed distance is applied only beyond 15 px from the last applied
						// step, and each step changes scale by change (0.1).
						if (gapLenght == 0) {
							break;
						}
						if (Math.abs(gapLenght) > 15) {// gapLenght
							// 是两点距离的变化 当 >0的时候是放大 <0的时候是缩小
							if (gapLenght > 0) {
								// Beyond MaxZomm further zooming in is ignored, but zooming out
								// still works.
								if (renderer.scaleX > MaxZomm) {
									/** 防止放到最大后不能往回缩小 **/
								} else {
									renderer.scaleX = renderer.scaleX + change;
									renderer.scaleY = renderer.scaleY + change;
									if (Constants.deviceType == -1) {
										if (renderer._is180Open != 0) {
											renderer._is180Open = 0;
											renderer.changeMatrix();
											MaxZomm = 3;
										}
										renderer.wheelEvent(gapLenght);
									}
								}
							} else {
								// At or below the initial scale on deviceType -1, shrinking
								// continues until scaleX drops under 1, then the renderer switches
								// to _is180Open 1. Other views are held at the initial scale.
								if (renderer.scaleX <= renderer.scaleInitX) {
									renderer.xAngle = 0.0f;
									renderer.yAngle = 0.0f;
									if (Constants.deviceType == -1
											&& renderer._is180Open != 1) {
										renderer.scaleX = renderer.scaleX
												- change;
										renderer.scaleY = renderer.scaleY
												- change;
										if (renderer.scaleX < 1f) {
											renderer._is180Open = 1;
											renderer.changeMatrix();
											MaxZomm = 4;
											_clickFlag = 0;
										}
									} else {
										renderer.scaleX = renderer.scaleInitX;
										renderer.scaleY = renderer.scaleInitY;
									}
									break;
								} else if ((tempX > base || tempX < -base)
										&& (base == 3.0f || base == 1.5)) {
									renderer.xAngle = 0.0f;
									renderer.yAngle = 0.0f;
									renderer.scaleX = renderer.scaleInitX;
									renderer.scaleY = renderer.scaleInitY;
									tempX = 0.0f;
									break;
								}
								renderer.scaleX = renderer.scaleX - change;
								renderer.scaleY = renderer.scaleY - change;
								if (Constants.deviceType == -1) {
									renderer.wheelEvent(gapLenght);
								}

							}
							oldDist = newDist;
						}
					} else if (mode == 1) {
						// Zoomed in, a drag pans: 50 px to the right adds 0.1 to xAngle and 5 to
						// mAngleX.
						if (renderer.scaleX > 1f) {
							// 计算位移
							float dy = y - mPreviousY;
							float dx = x - mPreviousX;

							renderer.xAngle += (dx) * 0.002f;
							renderer.yAngle -= (dy) * 0.002f;

							renderer.mAngleX += (dx) * 0.1f;
							renderer.mAngleY += (dy) * 0.1f;

							flag = 0;
						}
						// 最小缩放时拖动
						else if (renderer.scaleX <= 1f) {
							if (flag == 0) {
								flag = 1;
							}
							mCurrentPosX = event.getX();
							mCurrentPosY = event.getY();

							// At minimum zoom only near-straight drags count, within 10 px on the
							// other axis: rightward or upward drags shrink toward the initial
							// scale, and downward ones grow by change - 0.07 (0.03) per event.
							if ((mCurrentPosX - mDownX) > 0
									&& Math.abs(mCurrentPosY - mDownY) < 10) {
								if (renderer.scaleX >= renderer.scaleInitX) {
									renderer.scaleX = renderer.scaleX - change;
									renderer.scaleY = renderer.scaleY - change;
								}

							} else if ((mCurrentPosX - mDownX) < 0
									&& Math.abs(mCurrentPosY - mDownY) < 10) {
								// 向左拖动不处理
							} else if ((mCurrentPosY - mDownY) > 0
									&& Math.abs(mCurrentPosX - mDownX) < 10) {
								flag = 2;
								renderer.scaleX += change - 0.07f;
								renderer.scaleY += change - 0.07f;
								if (Constants.deviceType == -1) {
									if (renderer._is180Open != 0) {
										renderer._is180Open = 0;
										renderer.changeMatrix();
										MaxZomm = 3;
									}
								}
							} else if ((mCurrentPosY - mDownY) < 0
									&& Math.abs(mCurrentPosX - mDownX) < 10) {
								if (renderer.scaleX >= renderer.scaleInitX) {
									renderer.scaleX = renderer.scaleX - change;
									renderer.scaleY = renderer.scaleY - change;
								}
							}
						}
					}
					// Redraws here only on stream 0; other streams show the change at the next
					// decoded frame.
					if(_stream==0) glView.requestRender();//更新 glsurfaceView 显示
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger starts a pinch only when the fingers are more than 10 px
					// apart.
					if (caluDist(event) > 10f) {
						mode = 2;
						oldDist = caluDist(event);
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					mode = 0;
					break;
			}
			// Stored after every event so the next move measures from this point.
			mPreviousY = y;
			mPreviousX = x;
		} catch (Exception e) {
		}
		return true;
	}

	/** 获取两点之间的距离 **/
	public float caluDist(MotionEvent event) {
		// Distance between pointers 0 and 1: fingers at (0,0) and (30,40) are 50 px apart.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
	}
	//短时间内连击 切换母机显示模式
	public void onTouchClick(View window) {
		// The first tap on a view posts DOUBLE_CLICKED after 300 ms; further taps on the same view
		// before then only raise the count. Two quick taps therefore call selected(2).
		if (window.equals(_lastClieckView) ) {//是否同窗口
			_nClickedCount++;//增加点击数
		} else {
			_nClickedCount = 1;//重置次数
			//延迟检测连击次数
			android.os.Message msg = new android.os.Message();
			msg.what = DOUBLE_CLICKED;
			msg.obj = window;//传递过去检测的View
			_mHandler.sendMessageDelayed(msg, 300);
			//当要消息到达时，最后一个点击的view 要和消息的view是不是同一个
		}
		_lastClieckView = window;
	}

	//选中
	public void selected(int count) {
		// Two or more taps on deviceType -1 alternate between _is180Open 0 (zoom limit 3) and 1
		// (limit 4). A single tap in landscape shows or hides the bottom controls.
		if(count>1){
			if(Constants.deviceType==-1){//母机
				if(renderer._is180Open != 0&&_clickFlag==0) {
					_clickFlag=1;
					renderer._is180Open = 0;
					renderer.changeMatrix();
					MaxZomm = 3;
				}else{
					if(renderer._is180Open != 1) {
						renderer._is180Open = 1;
						renderer.changeMatrix();
						MaxZomm = 4;
						_clickFlag=0;
					}
				}
			}
		}
		if(count == 1&&_isScreen) {
			if(footer.getVisibility()==View.GONE){
				footer.setVisibility(View.VISIBLE);
			}else if(footer.getVisibility()==View.VISIBLE){
				footer.setVisibility(View.GONE);
			}
		}
	}
	//获取子账户权限信息
	public void getSubUserRights() {
		// Bit 8 of the state grants talk and bit 2 recording: state 10 grants both, state 4
		// neither. If several entries match the sid, the last one wins.
		for(int i=0;i<Constants._subUserList.size();i++) {
			if(devSid.equals(Constants._subUserList.get(i).getDid())) {
				_subUserState = Constants._subUserList.get(i).getState();
				if((_subUserState & 8) == 8) _isRightsTalk = true;
				else _isRightsTalk = false;
				if((_subUserState & 2) == 2) _isRightsRecord = true;
				else _isRightsRecord = false;
			}
		}
	}

	// Every UI action from SDK callbacks, timers and network threads comes here by code: connect
	// and playback outcomes, error and timeout checks, snapshot and record polling, cloud strip
	// rebuilds and reconnects.
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {

		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what) {
				case 100:
					// 截图失败
					APP.ShowToast(getText(R.string.Video_snap_error).toString());
					// A failed snapshot may have left a partial file, which is removed.
					File temFile = new File(_fileName);
					if (temFile.exists()) {
						temFile.delete();
					}
					break;
				case 101:
					// Channel creation failed: the error for _playId is shown, the session closed
					// and the screen finished.
					closeWait();
					APP.ShowToast(SDK.GetErrorStr(_playId));
					SDK.P2PCloseChannel(SDK._sessionIdContext, channelNo, _stream);
					SDK.P2PClose(SDK._sessionIdContext);
					SDK._sessionIdContext = 0L;
					finish();
					break;
				case 1004:
					if (mQrLineView != null) {
						mQrLineView.setVisibility(View.VISIBLE);
						mQrLineView.startAnimation(animation);
					}
					break;
				case 1003:
					_linearTimeLine.setVisibility(View.GONE);
					linear_timeTools.setVisibility(View.INVISIBLE);
					_isBack = false;
					break;
				case 1013:
					// 设置报警灯开
					Constants._isAlarmOpen = true;
					closeWait();
					break;
				case 1002:
					_dlgWait.show();
					_dlgWait.UpdateText(getText(R.string.Video_P2PConnect).toString());
					// doBackPlay's own retries also come back through this case.
					doBackPlay(startTime, endTime);
					break;
				case 106:
					// 截图成功
					APP.showToast(getApplicationContext(), getText(R.string.Video_snap_success).toString());
					if (_isScreen) {
						_cut2.SetImages(R.drawable.home_list_camera, R.drawable.home_list_camera);
					} else {
						_cut.SetImages(R.drawable.home_list_camera, R.drawable.home_list_camera);
					}
					break;
				case 305:
					_dlgWait.show();
					_dlgWait.UpdateText(getText(R.string.openning_ReloadData).toString());
					// 如果是回放，回到实时
					if (isPlayBack) {
						stopPause();
						stopBackConnent();
						isPlayBack = false;
					}
					init(yyyyMMdd);
					break;
				case 306:// 左滑或右滑抬起
					_result.setText(DateUtil.convertDate2String(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"));
					scrollView.setCalendar(calendar);
					break;
				case 1:
					// obj must be the session id as a Long. A busy talk session toggles sound
					// instead of closing the screen.
					long sessionIdContext = (Long) msg.obj;
					LogUtil.i(TAG, "设备忙    sessionIdContext = " + sessionIdContext + " SDK._sessionIdContextTalk= "
							+ SDK._sessionIdContextTalk);
					String str = getText(R.string.Video_Device_BUSY).toString();
					APP.ShowToast(str); 
					if (_isTalking && sessionIdContext == SDK._sessionIdContextTalk) {
						// 对讲退出setOnClickListener
						onClick(_audio);
						return;
					}
					stop();
					break;
				case 13:
					// 通知效果sdcard录像图标
					recordCount = recordCount + 1;
					File efile = new File(_recordfileName + ".bmp");
					if (recordCount < 10) {
						if (efile.exists()) {
							if (efile.length() >= 5 * 1000) {
								SDK.SetVideoPath(_recordfileName + ".h264", _recordfileName + ".aac",
										SDK._sessionIdContext);
								_isRecording = true;
								stopNotify();
								closeWait();
								recordCount = 0;
							}
						}
						if (_bNotify) {
							_handler.sendEmptyMessageDelayed(13, 500);
						}
						return;
					}
					recordCount = 0;
					if (_isScreen) {
						_video2.SetImages(R.drawable.home_list_video, R.drawable.home_list_video);
					} else {
						_video.SetImages(R.drawable.home_list_video, R.drawable.home_list_video);
					}
					efile.delete();
					stopNotify();
					closeWait();
					APP.ShowToast(getText(R.string.Video_record_error).toString());
					break;
				case 109:
					// 通知效果对讲图标
					recordCount = recordCount + 1;
					if (recordCount < 3) {
						// 对讲模式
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
						_audio.SetImages(R.drawable.home_list_sound, R.drawable.home_list_sound);
						_audio.setClickable(true);
					}
					if (_bNotify) {
						_handler.sendEmptyMessageDelayed(109, 400);
					}
					break;
				case 1012:
					_direction = 1;
					final String time = (String) msg.obj;
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							getCloudMsgList(time);
						}
					});
					t.start();
					break;
				case 1015:
					doPlayMsg();
					break;
				case 104:
					// obj is the Integer error code from errorP2PConnect; the pending 110 timeout
					// is dropped because the failure is already shown.
					int ret = (Integer) msg.obj;
					APP.ShowToast(SDK.GetErrorStr(ret));
					// 设备不在线，断开与服务器连接
					p2pErrorShowAndGone(ret);
					_handler.removeMessages(110);
					break;
				case 103:
					// During talk the dialog is not shown, so talk keeps the screen usable.
					if (!_isTalking)
						_dlgWait.show();
					if (!_isTalking)
						_dlgWait.UpdateText(getText(R.string.Video_P2PConnect).toString());
					
					startTimer(0);
					_runFlag = true;

					if (!_isTalking)
						_dlgWait.UpdateText(getText(R.string.Video_reopen_stream).toString());
					LogUtil.d(TAG, "收到 打洞消息。...");
					break;
				case 0:
					APP.ShowToast(getText(R.string.Video_Device_BUSY).toString());
					stop();
					break;
				case 105:
					// 12秒未收到数据调 实时
					if (!SDK.isInitDecoder && _playId > 0 && isPlay) {
						APP.ShowToast(getText(R.string.Video_failopen).toString());
						LogUtil.d(TAG, "12秒未收到数据调 实时...stop()....");
						stop();
					}
					if (Constants.deviceType == -1) {
						if (mQrLineIsShow && mQrLineView != null) {
							mQrLineView.clearAnimation();
							mQrLineView.setVisibility(View.GONE);
						}
					}
					System.out.println("test22   .....12秒收到数据调 实时....");
					break;
				case 107:
					isGpu = false;
					_btnGpu.SetImages(R.drawable.gpu_false, R.drawable.gpu_false);
					APP.ShowToast(getText(R.string.Video_err_gpu).toString());
					_btnGpu.setClickable(false);
					break;
				case 1018:
					// A page arrived after a scroll load, so the load state is cleared and the
					// footer hidden when the strip is rebuilt.
					if (isBottom) {
						isBottom = false;
						isLoading = false;
						isCloseFooter = true;
					}
					if (gridViewAdapterToday == null) {
						gridViewToday = (GridView) findViewById(R.id.cloud_msg_gridview);
						hs = (HorizontalScrollView) findViewById(R.id.cloud_msg_hs);
						gridfooter = (LinearLayout) findViewById(R.id.cloud_msg_footer);
						if (isCloseFooter) {
							isCloseFooter = false;
							gridfooter.setVisibility(View.INVISIBLE);
						}
						gridViewAdapterToday = new RealCloudMsgAdapter(getApplicationContext(), gridViewToday);
						gridViewAdapterToday.addItem(msgList);
					} else {
						gridViewAdapterToday.updateList(msgList);
					}
					int count = msgList.size();
					int width = 100;
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					float density = dm.density;
					// Strip width is count * (100 + 4) * density: 12 messages at density 2 give
					// 2496 px with 200 px columns.
					int gridviewWidth = (int) (count * (width + 4) * density);
					int itemWidth = (int) (width * density);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					gridViewToday.setLayoutParams(params); // 设置当前日志的事件列表的GirdText控件的布局
					gridViewToday.setColumnWidth(itemWidth); // 设置列表的项宽
					gridViewToday.setHorizontalSpacing(5); // 设置列表项水平间距
					gridViewToday.setStretchMode(GridView.NO_STRETCH);
					gridViewToday.setNumColumns(count); // 设置列表显示列数
					gridViewToday.setAdapter(gridViewAdapterToday); // 设置列表填充的数据源
					hs.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_MOVE:
								HorizontalScrollView sc = (HorizontalScrollView) v;
								View localView = sc.getChildAt(0);
								// Scrolled to within 2 px of the end: the next page loads two
								// seconds later through onLoad, unless a first page held fewer
								// than 10 items, the last page was reached or a load is running.
								if ((localView.getMeasuredWidth()) <= (v.getScrollX() + v.getWidth() + 2)) {
									System.out.println(
											"test22   " + msgList.size() + "  " + msgList + "  " + pageNo_T + "  " + pageNo_Y);
									if ((pageNo_T == 1 || pageNo_Y == 1) && msgList.size() < 10) {	// 更新换出来的数据个数不足一页时不加载下一页
										return false;
									}
									if (!isLastPage && !isBottom) {
										isBottom = true;
										gridfooter.setVisibility(View.VISIBLE);
										isLoading = true;
										onLoad(nTime);
										cloudfooter = gridfooter;
									}
								} else {
									if (gridfooter.getVisibility() != View.INVISIBLE) {
										gridfooter.setVisibility(View.INVISIBLE);
									}
									isLoading = false;
								}
								break;
							}
							return false;
						}
					});
					break;
				case 1019:
					// Same rebuild as 1018 for yesterday's strip; its scroll end loads more with
					// sTime.
					if (isBottom) {
						isBottom = false;
						isLoading = false;
						isCloseFooter = true;
					}
					if (gridViewAdapterYesterday == null) {
						gridViewYesterday = (GridView) findViewById(R.id.cloud_msg_gridview_yesterday);
						hsYesterday = (HorizontalScrollView) findViewById(R.id.cloud_msg_hs_yesterday);
						gridfooterYesterday = (LinearLayout) findViewById(R.id.cloud_msg_footer_yesterday);
						if (isCloseFooter) {
							isCloseFooter = false;
							gridfooterYesterday.setVisibility(View.INVISIBLE);
						}
						gridViewAdapterYesterday = new RealCloudMsgAdapter(getApplicationContext(), gridViewYesterday);
						gridViewAdapterYesterday.addItem(msgListYesterday);
					} else {
						gridViewAdapterYesterday.updateList(msgListYesterday);
					}
					int countY = msgListYesterday.size();
					int widthY = 100;
					DisplayMetrics dmY = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dmY);
					float densityY = dmY.density;
					gridviewWidth = (int) (countY * (widthY + 4) * densityY);
					itemWidth = (int) (widthY * densityY);
					LinearLayout.LayoutParams paramsY = new LinearLayout.LayoutParams(gridviewWidth,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					gridViewYesterday.setLayoutParams(paramsY); // 设置当前日志的事件列表的GirdText控件的布局
					gridViewYesterday.setColumnWidth(itemWidth); // 设置列表的项宽
					gridViewYesterday.setHorizontalSpacing(5); // 设置列表项水平间距
					gridViewYesterday.setStretchMode(GridView.NO_STRETCH);
					gridViewYesterday.setNumColumns(countY); // 设置列表显示列数
					gridViewYesterday.setAdapter(gridViewAdapterYesterday); // 设置列表填充的数据源
					hsYesterday.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_MOVE:
								HorizontalScrollView sc = (HorizontalScrollView) v;
								View localView = sc.getChildAt(0);
								if ((localView.getMeasuredWidth()) <= (v.getScrollX() + v.getWidth() + 2)) {
									System.out.println(
											"test22   " + msgListYesterday.size() + "  " + msgListYesterday + "  " + pageNo_T + "  " + pageNo_Y);
									if ((pageNo_T == 1 || pageNo_Y == 1) && msgListYesterday.size() < 10) {	// 更新换出来的数据个数不足一页时不加载下一页
										return false;
									}
									if (!isLastPage && !isBottom) {
										isBottom = true;
										gridfooterYesterday.setVisibility(View.VISIBLE);
										isLoading = true;
										onLoad(sTime);
										cloudfooter = gridfooterYesterday;
									}
								} else {
									if (gridfooterYesterday.getVisibility() != View.INVISIBLE) {
										gridfooterYesterday.setVisibility(View.INVISIBLE);
									}
									isLoading = false;
								}
								break;
							}
							return false;
						}
					});
					break;
				case 1016:
					System.out.println("test22    1016....start...");
					getVideoBlack();
					System.out.println("test22    1016....end...");
					break;
				case 110:
					// Twelve seconds after doPlay the success flag is still unset, so the
					// connection counts as timed out with code -894.
					if (!SDK._isP2pSuccess) {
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
				case -5000:
					LogUtil.i(TAG, "   收到 -5000   start...sessionId=" + SDK._sessionIdContext);
					// Connection drop. Playback reconnects at once through doBackPlay. Live view
					// handles it once per session (_flag5000): the session closes, queues are torn
					// down and the reconnect timer restarts.
					if (_isTalking) {
						stopTalk();
					}
					if (isPlayBack) {
						stopPause();
						doBackPlay(startTime, endTime);
					} else {
						if (_flag5000 != 0) {
							System.out.println("test222   ---------------------");
							return;
						}
						_flag5000 = 1;
						SDK.P2PClose(SDK._sessionIdContext);
						_backFlag = 0;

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
					}
					LogUtil.i(TAG, "   收到 -5000   end...");
					break;
				case 201:
					//支持gpu硬解
					isGpu = true;
					_btnGpu.SetImages(R.drawable.gpu_true, R.drawable.gpu_true);
					break;
				case 1017:
					// Cloud mode hides the error overlay, shows the back-to-live label, resets the
					// rate text and hides the talk button.
					p2pErrorShowAndGone(200);
					if (tv_live.getVisibility() != View.VISIBLE) {
						tv_live.setVisibility(View.VISIBLE);
					}
					if (scrollViewAlarm.getVisibility() != View.VISIBLE) {
						scrollViewAlarm.setVisibility(View.INVISIBLE);
					}
					m_dataFlowView.setText("↓0.00kb/s");
					_btnTalk.setVisibility(View.GONE);
					break;
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}

	}

    // Push-to-talk on the talk buttons: press checks rights and capability, switches icons, sends
    // TalkCtrl 1 once, opens the talk connection once through 103 and starts the volume meter.
    // Release undoes it with TalkCtrl 2.
    private class MyOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 判断是否有权限
                        if (isowner == 0 && !_isRightsTalk) {
                            APP.ShowToast(getText(R.string.Err_NoRight).toString());
                        } else {

                            // && binds tighter than ||: only both directions missing refuse, so
                            // input 1 with output 0 still passes, while playback and multi-channel
                            // devices always refuse.
                            if (isPlayBack || isNvr == 1
                                    || devAudioInput == 0 && devAudioOutput == 0) {
                                APP.ShowToast(getText(
                                        R.string.Video_realPlayer_tip)
                                        .toString());
                                return true;
                            }
                            
                            Constants.isOpenTalk = true;
                            Constants.isOpenSound = false;

                            if (_isScreen) {
                                _btnTalk2.SetImages(R.drawable.home_list_video_pre, R.drawable.home_list_video_pre);
                                _audio2.SetImages(R.drawable.home_list_sound, R.drawable.home_list_sound);
                            } else {
                                _btnTalk.SetImages(R.drawable.home_list_video_pre, R.drawable.home_list_video_pre);
                                _audio.SetImages(R.drawable.home_list_sound, R.drawable.home_list_sound);
                            }

                            if (_talkFlag == 0) {
                                _talkFlag = 1;
                                SDK.TalkCtrl(SDK._sessionIdContextTalk, 1);
                            }

                            if (!_isTalking) {
                                _isTalking = true;
                                _handler.sendEmptyMessage(103);
                            }

                            talk_record.setVisibility(View.VISIBLE);
                            Thread thread = new Thread(mPollTask);
                            thread.start();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // 判断是否有权限
                        if (isowner == 0 && !_isRightsTalk) {
                            // no right to talk: nothing to stop
                        } else {
                        	
                            // Same exits as on press.
                            if (isPlayBack || isNvr == 1 || devAudioInput == 0 && devAudioOutput == 0) {
                                return true;
                            }
                            
                            
                            Constants.isOpenTalk = false;
                            Constants.isOpenSound = true;

                            talk_record.setVisibility(View.GONE);

                            taskHandler.removeCallbacks(mPollTask);

                            if (!_bSound) {
                                _bSound = true;
                            }

                            if(_isScreen){
                                _btnTalk2.SetImages(R.drawable.home_list_voice, R.drawable.home_list_voice);
                                _audio2.SetImages(R.drawable.home_list_sound_pre, R.drawable.home_list_sound_pre);
                            }else{
                                _btnTalk.SetImages(R.drawable.home_list_voice, R.drawable.home_list_voice);
                                _audio.SetImages(R.drawable.home_list_sound_pre, R.drawable.home_list_sound_pre);
                            }


                            if (_talkFlag == 1) {
                                // 切换到关闭状态
                                _talkFlag = 0;
                                // 关闭对讲
                                SDK.TalkCtrl(SDK._sessionIdContextTalk, 2);
                            }

                        }
                        break;
                }
            } catch (Exception e) {
                LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
            }
            return true;
        }
    }
   
    /**
	 * 录像回调用的
	 */
	@SuppressLint("HandlerLeak")
	public final class VideoBackHandler extends Handler {

		/**
		 * Case 1 receives one batch of the day's list; "_result" 0 marks the last batch. Case 2
		 * reports a day without recordings; both re-enable whichever day button was disabled.
		 */
		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what) {
				case 1: // 获取录像列表
					Bundle data = msg.getData(); 	
					
					int _result = data.getInt("_result");				
					
					Iterator<Object> iter = JSONArray.parseArray(data.getString("file_list")).listIterator();
					while (iter.hasNext()) {						
						com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) iter.next();
						// The static startTime and endTime are overwritten by every entry; entries
						// of zero length are skipped.
						startTime = obj.getString("start_time");
						endTime = obj.getString("stop_time");
						int type = obj.getInteger("type");
						if(!startTime.equals(endTime)){
							RecordTimeBean bean = new RecordTimeBean();
							Date date1 = DateUtil.convertString2Date(startTime, "yyyy-MM-dd HH:mm:ss");
							Date date2 = DateUtil.convertString2Date(endTime, "yyyy-MM-dd HH:mm:ss");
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
					
					// a final batch that leaves nothing to show is a day without recordings
					if (_result == 0 && dirInfoList.isEmpty()) {
						sendEmptyMessage(2);
						break;
					}
					// 表示加载完成
					if (_result == 0) {
						m_dirInfo = dirInfoList.get(0);
						System.out.println("test22  ===== _result = 0[dirInfoList size] = "+ dirInfoList.size() +"  isload="+scrollView._isLoad);
						
						RecordTimeBean b = dirInfoList.get(dirInfoList.size() -1);
						endTime = DateUtil.convertDate2String(b.endTime.getTime(),"yyyy-MM-dd HH:mm:ss");
						
						findView();
						closeWait();
						
						if (scrollView._isLoad != 0) {
							scrollView._isLoad = 0;						
						}
						
						if(mQrLineView != null){
							mQrLineIsShow = false;
							mQrLineView.clearAnimation();
							mQrLineView.setVisibility(View.GONE);
						}
						
						if( !prevday.isClickable() )
							prevday.setClickable(true);
						else if( !nextday.isClickable())
							nextday.setClickable(true);
						
						System.out.println("test22  ===== _result = 0[dirInfoList size] = 加载完成....");
					}

					break;

				case 2:
					// 错误
					closeWait();
					APP.ShowToast(getString(R.string.playback_no_record));
					if (scrollView != null && scrollView._isLoad != 0) {
						scrollView._isLoad = 0;
					}
					
					scrollView.setTimeData(dirInfoList);
					scrollView.postInvalidate();
					
					if(mQrLineView != null){
						mQrLineView.clearAnimation();
						mQrLineView.setVisibility(View.GONE);
						mQrLineIsShow = false;
					}
					
					if( !prevday.isClickable() )
						prevday.setClickable(true);
					else if( !nextday.isClickable())
							nextday.setClickable(true);
					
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
