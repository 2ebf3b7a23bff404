package com.views.opengl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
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
import com.adapter.Message;
import com.adapter.RealCloudMsgAdapter;
import com.bean.DeviceParcel;
import com.ctrl.XButton;
import com.ctrl.XImageBtn;
import com.views.BaseApplication;
import com.views.Dlg_WaitForActivity;
import com.views.analog.camera.audio.AudioQueue;
import com.views.analog.camera.audio.AudioRecorder;
import com.views.analog.camera.encode.DecoderDebugger;
import com.views.analog.camera.encode.DecoderQueueOpengl;
import com.views.opengl.yuv.GLFrameRenderer;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;

/**
 * These suppressions only silence lint checks for the named categories. Runtime behaviour and the
 * platform's API limits are unchanged.
 */
@SuppressLint({ "WrongCall", "NewApi", "ClickableViewAccessibility",
	"SimpleDateFormat" })
public class Fun_RealPlayerOpenGL extends Activity implements
		View.OnClickListener, View.OnTouchListener, SurfaceTexture.OnFrameAvailableListener {
	private String TAG = Fun_RealPlayerOpenGL.class.getSimpleName();
	private String TAG2 = "RealCloudMsgAdapter";
	// Three distinct touch states, 0 to 2, held as plain ints so they can be compared against
	// mode.
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	public boolean isPlayBack = false;
	public boolean isMsgPlay = false;
	// / <summary>
	// / 单实例
	// / </summary>
	public static Fun_RealPlayerOpenGL instance = null;
	public static boolean isPlay = false;// 视图第一次加载时，为false,开始播放
	public static boolean isGpu = false;
	// Static fields outlive any single activity instance, so their values persist between openings
	// until something overwrites them.
	public static int _playId = 0;
	public static int _paly = 0;
	public static boolean hasUpVersion = false;
	private static int index = -1;
	public static boolean _runFlag = true;
	public static float change = 0.1F;
	private static String startTime;
	private static String endTime;
	private static String yyyyMMdd;

	/* 创建Handler对象 */
	Handler taskHandler = new Handler();

	private MyHandler _handler = null;
	public boolean isResume = false;
	private Dlg_WaitForActivity _dlgWait = null;
	// A blank final that every constructor must set, since the compiler rejects a constructor path
	// that leaves it unassigned.
	private final int MAX_IMG_BUFFER_SIZE;
	private byte[] m_imageData;// 存放图片缓冲区
	private Bitmap m_imageBitmap;// 存放图片缓冲区

	public DecoderDebugger _decoderDebugger;
	public DecoderQueueOpengl _decoderQueue;
	public DecoderQueueOpengl _decoderQueueMsg;
	public AudioQueue _sQueue;
	public AudioQueue _sQueueMsg;
	public AudioRecorder _talkPlayer;

	private XImageBtn _audio;
	private XImageBtn _audio2;
	private ImageView _btnBack;
	private XImageBtn _btnGpu;
	private Button _btnSetting;
	private XImageBtn _btnTalk;
	private XImageBtn _btnTalk2;
	private XButton _cardBtn;
	private XButton _cloudBtn;
	private XImageBtn _cut;
	private XImageBtn _cut2;
	private TextView _devName;
	private SharedPreferences.Editor _editor;
	private FrameLayout _hreadframeLayout;
	String _language;
	private RelativeLayout _linearTimeLine;
	private PopupWindow _pWindow;
	private SharedPreferences _preferences;
	private TextView _result;
	private TextView _streamSet;
	private Button _streamSet2;
	private XImageBtn _video;
	private XImageBtn _video2;
	private ScaleAnimation animation;
	private TextView btnGo;
	private TextView btnWait;
	private AlertDialog.Builder builder;
	private Calendar calendar;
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
	private int[] pixels;
	private Button prevday;
	public GLFrameRenderer renderer;
	private ScaleScrollView scrollView;
	private ScaleScrollViewAlarm scrollViewAlarm;
	private LinearLayout talk_record;
	float tempX;
	private FrameLayout tops;
	private TextView tv_live;
	public VideoBackHandler videoHandler;

	private int channelNo;// 当前通道号
	private int channels;// 通道数量
	private int isowner;// 分享

	private int isNvr;

	// /// <summary>
	// /// 订阅用户结果信息类型
	// /// </summary>
	private int _subUserState;
	// 用以判断是否具有权限
	private boolean _isRightsTalk;
	private boolean _isRightsRecord;

	private String devName;
	private String devSid;

	private BaseApplication baseApp;

	private int current_position;
	private boolean isScroll;
	private RecordTimeBean m_dirInfo;

	private TextView m_dataFlowView;
	long m_totalDataFlow;// 总流量
	private TextView p2pError;
	private List<RecordTimeBean> dirInfoList;
	private List<RecordTimeBean> dirInfoAlarmList;

	private boolean mQrLineIsShow;

	// A blank final with the same rule: each constructor assigns it once, and it cannot change
	// afterwards.
	private final String STREAM;
	private int _stream;
	private int _StreamDefinition;
	public boolean _isBack;
	private boolean _isScreen;

	private MyOnTouchListener myOnTouch;

	private int devAudioInput;
	private int devAudioOutput;

	private LinearLayout linear_cloud;
	private LinearLayout linear_card;
	private LinearLayout linear_timeTools;
	private LinearLayout linear_bottomMemo;

	private RealCloudMsgAdapter gridViewAdapterToday;
	private GridView gridViewToday;
	private HorizontalScrollView hs;

	private LinearLayout gridfooter;

	private RealCloudMsgAdapter gridViewAdapterYesterday;
	private GridView gridViewYesterday;
	private HorizontalScrollView hsYesterday;
	private LinearLayout gridfooterYesterday;

	private Bundle updateInfo;
	private Runnable mPollTask;
	public Timer _dataTimer;
	// This Handler, like the other suppressed ones, is an inner object of the activity, so pending
	// messages keep the activity reachable until they are handled.
	@SuppressLint("HandlerLeak")
	Handler refreshSpeedHandler;
	int isFileFlag;
	private int backFlag;
	long t1;
	private String alarmTime;
	private int realFlag;
	private boolean isUpdateView;
	private int screenCount;
	private int i_flag;
	public boolean isStop;
	long[] _sessionId;
	private int p2p_Count;
	private int videoWindowIndex;
	private int _type;
	public long talkConnectID;
	@SuppressLint("HandlerLeak")
	private Handler connectChannelP2PHandler;
	@SuppressLint("HandlerLeak")
	private Handler alarmConnectChannelP2PHandler;
	private boolean isP2PError;
	public Timer _timer;
	int _backFlag;
	int _i;
	public String _fileName;
	public String _recordfileName;
	public boolean _snapImg;
	private boolean _isRecording;
	public boolean _isTalking;
	public boolean _bSound;
	private int _talkFlag;
	private int recordCount;
	private int _flag5000;
	private boolean _bNotify;
	public int evt_vsize;
	public int evt_unit;
	public int evt_ManufacturerType;
	public long _alarmContext;

	public int byteLength;

	public int thresholdpricelen;

	boolean isRange;
	public int flagOne;
	public Lock _Lock;

	///////////////////////云录云存/////////////////////
	private String nTime;
	private String sTime;
	private int pageNo_T;
	private int pageNo_Y;
	private int _direction;
	private boolean isLastPage;
	private List<Message> msgList;
	private List<Message> msgListYesterday;
	private boolean isLoading;// 是否正在加载
	private boolean isBottom;
	private boolean isCloseFooter;
	LinearLayout cloudfooter;
	private int mode;
	float oldDist;
	float base;
	private int flag;
	private int MaxZomm;

	// 监听连续点击屏幕
	int _nClickedCount = 0;
	// 上次点击的View
	View _lastClieckView = null;
	protected MyWinHandler _mHandler;
	// A blank final, so every constructor must assign it exactly once. Reading it before then
	// yields the default zero.
	public final int DOUBLE_CLICKED;
	int _clickFlag;

	/**
	 * 处理连续点击的延时消息
	 */
	@SuppressLint("HandlerLeak")
	class MyWinHandler extends Handler {
		/**
		 * Runs on the handler's thread. Message 100 ends a run of clicks: the count gathered so
		 * far goes to selected, then the count and the remembered view are cleared so the next run
		 * starts from zero. Any exception is dropped, and if selected throws, the two resets are
		 * skipped and the old count carries into the next run.
		 */
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 100:
					selected(_nClickedCount);
					// Resetting only after selected returns means selected sees the full count.
					// Clearing first would always pass zero.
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
}
