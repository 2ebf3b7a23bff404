package com.views.opengl;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.adapter.Message;
import com.adapter.RealCloudMsgAdapter;
import com.basic.APP;
import com.ctrl.XImageBtn;
import com.prilalix.prilalix.R;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.views.BaseApplication;
import com.views.Fun_Cloud;
import com.views.analog.camera.audio.AudioQueue;
import com.views.analog.camera.audio.AudioRecorder;
import com.views.analog.camera.encode.DecoderDebugger;
import com.views.analog.camera.encode.DecoderQueueOpengl;
import com.views.opengl.yuv.GLFrameRenderer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint({ "WrongCall", "NewApi", "ClickableViewAccessibility", "SimpleDateFormat" })
public class Fun_RealPlayerOpenGL extends Activity implements View.OnClickListener, View.OnTouchListener, SurfaceTexture.OnFrameAvailableListener {
	private final String STREAM = "STREAM";
	// Used as the msg.what of the delayed message that closes a click sequence.
	public final int DOUBLE_CLICKED = 100;
	public static boolean isPlay = false;
	public static boolean isGpu = false;// 是否支持硬解码
	public static int _playId = 0;
	private static String endTime;
	private static String startTime;
	public int evt_vsize = 0;
	public int evt_unit = 0;
	public int evt_ManufacturerType = 0;
	private int _stream = 1;
	private String nTime = "";
	private String sTime = "";
	private final int MAX_IMG_BUFFER_SIZE = 12288000;
	public boolean isMsgPlay = false;
	public boolean isPlayBack = false;
	private byte[] m_imageData = null;
	private Bitmap m_imageBitmap = null;
	public DecoderDebugger _decoderDebugger = null;
	private String TAG = Fun_RealPlayerOpenGL.class.getSimpleName();
	private XImageBtn _btnTalk;
	private XImageBtn _audio;
	private XImageBtn _audio2;
	public AudioQueue _sQueue;
	public AudioRecorder _talkPlayer;
	public GLFrameRenderer renderer;
	public DecoderQueueOpengl _decoderQueue;
	private MyHandler _handler = null;
	private int channelNo = 0, channels = 0, isowner = 0, isNvr = 0, _subUserState = 0;
	private boolean _isRightsRecord = false/* 录像用户权限 */, _isRightsTalk = false/* 对讲用户权限 */;

	private String devName = "", devSid = "";

	private BaseApplication baseApp = null;
	private int current_position = -1;
	private boolean isScroll = false;
	private RecordTimeBean m_dirInfo = null;

	private TextView m_dataFlowView = null;
	long m_totalDataFlow = 0;
	private TextView p2pError = null;
	private List<RecordTimeBean> dirInfoList = new ArrayList<RecordTimeBean>();
	private List<RecordTimeBean> dirInfoAlarmList = new ArrayList<RecordTimeBean>();
	private boolean mQrLineIsShow = true;
	private int _StreamDefinition = 2;
	public boolean _isBack = false;

	private boolean _isScreen = false;
	private MyOnTouchListener myOnTouch = new MyOnTouchListener();
	private int devAudioInput = 0, devAudioOutput = 0;
	private LinearLayout linear_cloud = null;

	private LinearLayout linear_card = null;
	private LinearLayout linear_timeTools = null;
	private LinearLayout linear_bottomMemo = null;
	private RealCloudMsgAdapter gridViewAdapterToday = null;
	private GridView gridViewToday = null;
	private HorizontalScrollView hs = null;
	private LinearLayout gridfooter = null;
	private RealCloudMsgAdapter gridViewAdapterYesterday = null;
	private GridView gridViewYesterday = null;
	private HorizontalScrollView hsYesterday = null;
	private LinearLayout gridfooterYesterday = null;
	private Bundle updateInfo = new Bundle();
	// Polls the talk recorder's volume every 100 ms
	private Runnable mPollTask = new Runnable() {
		public void run() {
			try {
				int mVolume = _talkPlayer.volume;
				updateVolume(mVolume);

				// The next poll is posted only after the volume was read and shown, so any
				// exception here, such as an unset talk recorder, ends the polling loop after it
				// is logged.
				taskHandler.postDelayed(mPollTask, 100);
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}
	};
	Handler taskHandler = new Handler();
	public Timer _dataTimer = null;
	@SuppressLint("HandlerLeak")
	Handler refreshSpeedHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg == null) {

				return;
			}
			// Only messages carrying "dataStr" update the view. The text is shown after a down
			// arrow.
			if (msg.getData().containsKey("dataStr")) {
				String dataStr = msg.getData().getString("dataStr");
				if (m_dataFlowView != null)
					m_dataFlowView.setText("↓" + dataStr);
			}

		};

	};
	int isFileFlag = 0;
	private int backFlag = 0;
	long t1 = 0;
	private String alarmTime = "";
	private int realFlag = 0;
	private boolean isUpdateView = true;
	private int screenCount = 0;

	private int i_flag = 0;

	private boolean isP2PError = false;
	public Timer _timer = null;
	int _backFlag = 0;
	int _i = 0;
	public String _fileName = "";// 截图
	public String _recordfileName = "";// 录像
	public boolean _snapImg = false;
	private boolean _isRecording = false;

	public boolean _isTalking = false;

	public boolean _bSound = false;

	private int _talkFlag = 0;

	private int recordCount = 0;

	private int _flag5000 = 0;
	private boolean _bNotify = false;

	public long _alarmContext = 0;

	public int byteLength = 0;

	public int thresholdpricelen = 0;

	boolean isRange = false;

	public int flagOne = 0;

	public Lock _Lock = new ReentrantLock();

	public boolean isStop = true;

	long[] _sessionId = new long[1];
	private int p2p_Count = 0;
	private int videoWindowIndex = 1;
	private int _type = 0;
	public long talkConnectID = 0;

	// Result of a P2P connection, either for talk or for live video
	@SuppressLint("HandlerLeak")
	private Handler connectChannelP2PHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				Bundle bdData = msg.getData();
				long lContext = bdData.getLong("Context");
				int nStatus = bdData.getInt("Status");
				long lConnectID = bdData.getLong("connectID");

				boolean isTalking = bdData.getBoolean("isTalking");
				if (isTalking) {
					if (nStatus == 0) {

						long t3 = System.currentTimeMillis();
						// The talk session context is kept apart from the video context in
						// SDK._sessionIdContext, so talk and live video can run on separate
						// sessions.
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

						if(_handler != null){
							// A pending message 110 is cancelled once the connection succeeds, so
							// it cannot fire against a live channel.
							_handler.removeMessages(110);
						}
						SDK._isP2pSuccess = false;
						SDK._sessionIdContext = lContext;
						// The decoder model is set on the new session before the channel is
						// opened. It is set only for software decoding.
						if (!isGpu) {
							SDK.SetDecoderModel(1, SDK._sessionIdContext);
						}
						_playId = SDK.P2PCreateChannel(SDK._sessionIdContext, channelNo, _stream, 20, 10000, 352, 288);

						System.out.println("test22  doPlay = _playId= " + _playId);
						Log.d(TAG, "test22  doPlay = _playId= " + _playId);

						// A negative id is a failure. Message 101 carries the code in obj.
						if (_playId >= 0) {
							
							long t1 = System.currentTimeMillis();
							if (_type == 0) {
								isPlay = true;
								isPlayBack = false;
								if (_sQueue == null) {
									_sQueue = new AudioQueue();
								}
								// For devType 1, message 105 is queued to arrive 12 seconds after
								// the channel opens.
								if (Fun_Cloud.devType == 1) {
									_handler.sendEmptyMessageDelayed(105, 12000);
								}
								if (_decoderDebugger != null) {
									_decoderDebugger.flag = 0;
								}
								// With software decoding the wait view closes at once. With
								// hardware decoding it stays open and decoding is only enabled
								// here.
								if (!isGpu) {
									closeWait();
								} else {
									_decoderDebugger.canDecode = true;
								}
								// The decoder and audio queues are created once and reused when
								// the connection is made again.
								if (_decoderQueue == null) {
									_decoderQueue = new DecoderQueueOpengl(renderer);
									_decoderQueue.Start();
								}
								_flag5000 = 0;
								// An NVR always gets sound, whatever the rights, and is marked as
								// having audio input.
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
						// Failures are ignored while a message clip is playing. Only -5000 and
						// -4996/-4997 are handled, and any other status is dropped.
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

		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				Bundle bdData = msg.getData();
				long lContext = bdData.getLong("Context");
				int nStatus = bdData.getInt("Status");
				if (nStatus == 0) {
					checkConnent();
					SDK._sessionIdContext = lContext;
					if (!isGpu) {
						SDK.SetDecoderModel(1, SDK._sessionIdContext);
					} else {
						SDK.SetDecoderModel(0, SDK._sessionIdContext);
						_decoderDebugger.canDecode = true;
					}
					// Playback uses the static startTime and endTime, so they must be set before
					// this connection result arrives.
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
						// Unlike live view, playback always starts sound, with no check of device
						// audio or user rights.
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
					// Here -4996/-4997 call stop(), where live view calls stopPause() and shows
					// the error view.
					if (nStatus == -5000) {
						closeNewSurface(SDK._sessionIdContext, -5000);
					} else if (nStatus == -4996 || nStatus == -4997) {
						APP.ShowToast(SDK.GetErrorStr(nStatus));
						stop();
					}
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}
	};

	private int pageNo_T = 1;
	private int pageNo_Y = 1;
	private int _direction = 0;
	private boolean isLastPage = false;

	private List<Message> msgList = new ArrayList<Message>();
	private List<Message> msgListYesterday = new ArrayList<Message>();
	private boolean isLoading = false;
	private boolean isBottom = false;
	private boolean isCloseFooter = false;
	LinearLayout cloudfooter = null;

	private int mode = 0;
	float oldDist = 0f;
	float base = 1.5f;

	private int flag = 0;

	private int MaxZomm = 4;

	int _nClickedCount = 0;

	View _lastClieckView = null;

	int _clickFlag = 0;

	protected MyWinHandler _mHandler = new MyWinHandler();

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
				case DOUBLE_CLICKED:
					selected(_nClickedCount);
					_nClickedCount = 0;
					_lastClieckView = null;
					break;

				}
			} catch (Exception e) {
			}
		}
	}

}
