package com.views.opengl;

import P2P.SDK;
import P2P.ViESurfaceRenderer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.adapter.Message;
import com.adapter.RealCloudMsgAdapter;
import com.alibaba.fastjson.JSON;
import com.backprocess.BackLoginThread;
import com.bean.DeviceParcel;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.DateUtil;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.LogUtil;
import com.views.BaseApplication;
import com.views.Dlg_WaitForActivity;
import com.views.Main;
import com.views.analog.camera.audio.AudioQueue;
import com.views.analog.camera.audio.AudioRecorder;
import com.views.analog.camera.encode.DecoderDebugger;
import com.views.analog.camera.encode.DecoderQueueOpengl;
import com.views.opengl.yuv.GLFrameRenderer;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

@SuppressLint({ "WrongCall", "NewApi", "ClickableViewAccessibility", "SimpleDateFormat" })
public class Fun_RealPlayerOpenGL  extends Activity 
implements View.OnClickListener,View.OnTouchListener,SurfaceTexture.OnFrameAvailableListener{

	private String TAG =  Fun_RealPlayerOpenGL.class.getSimpleName();
	public static boolean isPlay = false;//视频是否播放
	public boolean isPlayBack = false;
	public boolean isMsgPlay = false;
	private Surface mSurface;
	public AudioQueue _sQueue;
	public AudioQueue _sQueueMsg;
	public AudioRecorder _talkPlayer;
	public GLSurfaceView glView;
	public GLFrameRenderer renderer;
	public SurfaceTexture mSurfaceTexture;
	public DecoderQueueOpengl _decoderQueueMsg;
	private MyHandler _handler = null;
	public boolean isResume = false;//onPause时正在播放，onResume时需重新加载
	private Dlg_WaitForActivity _dlgWait = null;
	private byte[] m_imageData;
	private Bitmap m_imageBitmap;
	public DecoderDebugger _decoderDebugger;
	public static int _paly = 0;
	private String devSid;
	public static Fun_RealPlayerOpenGL instance = null;
	private SharedPreferences _preferences;
	private BaseApplication baseApp;
	private DeviceParcel device;
	private SharedPreferences.Editor _editor;
	private int _StreamDefinition;
	private int _stream ;
	private TextView _streamSet;
	int _i;
	private RecordTimeBean m_dirInfo;
	private static int index = -1;
	private List<RecordTimeBean> dirInfoList;
	private List<RecordTimeBean> dirInfoAlarmList;
	private int channelNo;
	private static String startTime;
	private static String endTime;
	private static String yyyyMMdd;
	public boolean _isBack;
	private Runnable mPollTask;
	public boolean isStop;
	long [] _sessionId;
	private boolean _bNotify;
	public VideoBackHandler videoHandler;
	public int evt_vsize,evt_unit;//evt_unit是录像线控件的单位。
	public long _alarmContext=0;
	boolean isRange=false;
	public int flagOne=0;
	public Lock _Lock;
	private List<Message> msgList;
	private FrameLayout _hreadframeLayout;
	private RelativeLayout _linearTimeLine;
	private ScaleAnimation animation;
	private LinearLayout footer;
	private FrameLayout framelayout;
	private ImageView iv_volume;
	private LinearLayout llFirm;
	private ImageView mQrLineView;
	private LinearLayout.LayoutParams params;
	private ScaleScrollView scrollView;
	private ScaleScrollViewAlarm scrollViewAlarm;
	private LinearLayout talk_record;
	private MyOnTouchListener myOnTouch;
	private RealCloudMsgAdapter gridViewAdapterToday;
	private GridView gridViewToday;
	private HorizontalScrollView hs;
	private LinearLayout gridfooter;
	private RealCloudMsgAdapter gridViewAdapterYesterday;
	private GridView gridViewYesterday;
	private HorizontalScrollView hsYesterday;
	private LinearLayout gridfooterYesterday;
	View _lastClieckView;
	protected MyWinHandler _mHandler;
	
	
	// Stops device playback, closes the P2P link and drops its channel entry. The channel lookup
	// uses the current context, so it must run before the context is reset to 0.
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
	
	public void stopConnentBack() {
		try {
			// Device playback is stopped only when the mode flag is 1 (startCloudRecordPlay2 sets
			// it to 2). The back connection is closed in every case.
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
		try {
			// Runs only when more than one play context is registered. A single entry is left
			// alone even if its connect id differs from SDK._connectId.
			if(SDK._ChannelPlayContext.size()>1){
			    for (Map.Entry<String, Object> entry : SDK._ChannelPlayContext.entrySet()) {
			        String strValue = entry.getValue().toString(); 
			        String strKey = entry.getKey();
			        // A key or value that does not parse becomes -1.
			        long contextId = FileUtil.ConvertStringToLong(strValue,(long) -1);
			        long lConnectID = FileUtil.ConvertStringToLong(strKey,(long) -1);
			        Log.i("MNetSDK2", ".........checkConnent..._sessionIdContext=" + contextId + " lConnectID=" + lConnectID);
					// Every context except the one for the current connect id is stopped and
					// closed.
					if (SDK._connectId != lConnectID) {
						// PlaybackCtrl 最后一个参数: 2 停止, 1 开始
						SDK.PlaybackCtrl(contextId,0,"", startTime, endTime,channelNo, 2);
						int ret2 =  SDK.P2PClose(contextId);
						// The map entry is dropped only when P2PClose returns 0, so a failed close
						// keeps its entry.
						if( ret2 ==0){
							SDK._ChannelPlayContext.remove(""+lConnectID);
						}
					}
			    }   
			}
		} catch (Exception e) {

		}
	}
	
	// Moves on to the next record segment of the day: stops the current one, then restarts from
	// the next segment's start with the same endTime.
	public void backClose() {
		try {
			SDK.PlaybackCtrl(SDK._sessionIdContext,0,"", startTime, endTime,channelNo, 2);
			// index can reach dirInfoList.size(). Then nothing is restarted and
			// backCloseToRealPlayer takes over.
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
	
	public void backCloseToRealPlayer(){
		// Only the exact "past the last segment" value switches to live video.
		if (index == dirInfoList.size()) {
			LogUtil.i(TAG, "startTime== [跳到实时视频] yyyymmdd=" + yyyyMMdd);
			startRealPlayer();

		}
	}
	
	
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
		playPause(1);
	}
	
	// 0 recreates the activity. 1 stops live and device playback and sets isResume, so the next
	// onResume recreates it.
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
			// Cleared here rather than in onDestroy so that work still pending stops as soon as
			// the activity is hidden.
			isStop = true;
			SDK._isP2pSuccess = false;
			closeWait();
			stopTimer();
			// Messages 105 and 110 are also removed when cloud playback starts.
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
		// All cleanup shares one try block. The first exception ends it, and the fields after that
		// point keep their values.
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
			// The Surface is released before the SurfaceTexture.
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
	
	private void startNotify(int type) {
		// Only the first request is sent. Later ones are ignored until stopNotify clears the flag.
		if (!_bNotify) {
			_handler.sendEmptyMessage(type);
			_bNotify = true;
		}
	}

	private void stopNotify() {
		_bNotify = false;
	}
	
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
	
	void init(String yyyyMMdd){
		try {
			// The list is emptied before the request, so replies for the new day are not mixed
			// with the old list.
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
			// The request window is the whole of the given day, from 00:00:00 to 23:59:59.
			maps.put("start_time", yyyyMMdd+" 00:00:00");
			maps.put("stop_time", yyyyMMdd+" 23:59:59");
			maps.put("video_type", 0);
			
			String jsonString=new com.alibaba.fastjson.JSONObject(maps).toString();			
			// The SDK expects the device sid, then "|", then the JSON text.
			int result = SDK.SendJsonPck(0, sid+"|"+jsonString);
			System.out.println("test22  return value:" + result + " date= " + yyyyMMdd );
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	private void getStreams() {
		String setBreath = "{\"id\":200,\"method\":\"magicBox.getProductDefinition\",\"params\":{\"name\":\"MaxExtraStream\"}}";
		// The command text is ASCII, so its byte length equals its character count.
		SDK.ExtCommandReq(1, devSid, setBreath.getBytes(), setBreath.getBytes().length);
	}
	
	@SuppressLint("UseValueOf")
	public void setDevStream(String str) {
		try {
			// Null or empty input changes nothing. A reply that does not parse is ignored in
			// silence.
			if (str == null || str.equals(""))
				return;
			com.alibaba.fastjson.JSONObject obj = JSON.parseObject(str);

			_StreamDefinition = new Integer(obj.getString("definition"))
					.intValue();
			_editor = _preferences.edit();
			// The definition is stored per device, under its sid.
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
		// Stream 2 is chosen but the device reports definition 1, so the stored stream code and
		// the label are lowered to 1.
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
			// Steps stop device playback first, then live video, then any clip already playing,
			// before a new download context is made.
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
			// Example: evt_vsize 1000 and lineCount 10 give 1000*0.6/10 = 60. A lineCount of 0
			// gives Infinity, which the int cast turns into Integer.MAX_VALUE.
			evt_unit= (int) (evt_vsize*0.6/scrollViewAlarm.lineCount);//录像线控件的单位
			System.out.println("test22 startCloudRecordPlay2 step10");
			_alarmContext=0;
			System.out.println("test222 startCloudRecordPlay2 step11, SDK.CurlSet()1");
			// The download context is stored before doPlayMsg, because stopMsg frees it only while
			// it is non-zero.
			_alarmContext = SDK.CurlSet();
			System.out.println("test222 startCloudRecordPlay2 step11, SDK.CurlSet()2");
			// Mode 2 means clip playback. stopConnentBack stops device playback only in mode 1.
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
		llFirm.setVisibility(View.GONE);
		stopMsg();
	}
	
	public void doPlayMsg() {
		try {
			if (isRange) {
				_handler.sendEmptyMessage(1013);
			}
			
			// The video and audio queues are made only when absent, so they are reused until
			// stopMsg clears them.
			if (_decoderQueueMsg == null) {
				_decoderQueueMsg = new DecoderQueueOpengl(renderer);
				_decoderQueueMsg.Start();
			}
			if (_sQueueMsg == null) {
				_sQueueMsg = new AudioQueue();
				_sQueueMsg.Start();
			}

			// The state is set before the login thread starts, so that the thread sees 204.
			BackLoginThread.state=204;
			Main.Instance._loginThead.start();
			isMsgPlay = true;
			flagOne=0;
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	public void stopMsg(){
		System.out.println("TAG2 stopMsg end......_alarmContext="+_alarmContext);
		
		try {
			closeWait();
			// Held during teardown so the queues and the download context are not used while they
			// are being released.
			_Lock.lock();
			System.out.println("test22 stopMsg ..start......");
			Constants._isAlarmOpen = true;
			isMsgPlay = false;
			isRange = false;
			// Both queues are closed before the download context is finished.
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
			// Reset so that a second stopMsg skips CurldownloadFinish and CleanPool.
			_alarmContext=0;
			Runtime.getRuntime().gc();
			_Lock.unlock();
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			// Also unlocked on failure. Otherwise the lock would stay held after an exception.
			_Lock.unlock();
		}
	}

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
	
	
	public void updateCloudAlarmScaleView(String sTime, String eTime) {
		try {

			dirInfoAlarmList.clear();
			// Equal times add no segment and leave the view without a redraw. Both strings must
			// match "yyyy-MM-dd HH:mm:ss".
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
	
	public void clearCloudAlarmScaleView() {
		try {
			// A redraw is only needed when there was something to clear.
			if (dirInfoAlarmList.size() > 0) {
				dirInfoAlarmList.clear();
				scrollViewAlarm.setTimeData(dirInfoAlarmList);
				// postInvalidate may be called from any thread.
				scrollViewAlarm.postInvalidate();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	public void closeFirstForMsg() {
		_handler.sendEmptyMessage(1013);
	}
	
}
