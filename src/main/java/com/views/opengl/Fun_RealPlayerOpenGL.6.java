package com.views.opengl;

import P2P.SDK;
import P2P.ViESurfaceRenderer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.adapter.Message;
import com.basic.APP;
import com.bean.DeviceParcel;
import com.ctrl.XButton;
import com.ctrl.XImageBtn;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.DateUtil;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.utils.SdCardUtils;
import com.views.Dlg_WaitForActivity;
import com.views.Fun_Cloud;
import com.views.analog.camera.audio.AudioQueue;
import com.views.analog.camera.audio.AudioRecorder;
import com.views.analog.camera.encode.DecoderDebugger;
import com.views.analog.camera.encode.DecoderQueueOpengl;
import com.views.opengl.yuv.GLFrameRenderer;
import com.views.setting.SETMainActivity;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

/**
 * Activity for live view and playback of one device channel. isPlay, _playId, _paly and isGpu are
 * static, so they are shared by every instance.
 */
@SuppressLint({"WrongCall","NewApi","ClickableViewAccessibility","SimpleDateFormat"})
public class Fun_RealPlayerOpenGL extends Activity implements View.OnClickListener, View.OnTouchListener, SurfaceTexture.OnFrameAvailableListener {
	
	private String TAG = Fun_RealPlayerOpenGL.class.getSimpleName();
	
	private DeviceParcel device;
	/**是否显示播放*/
	public static boolean isPlay = false;
	/** 当前播放通道返回值 */
	public static int _playId = 0;
	/** 播放类型 */
	public static int _paly = 0;
	/** 回放标记 */
	public boolean isPlayBack = false;
	/** 推送标记*/
	public boolean isMsgPlay = false ;
	/** HandleMsg */
	private MyHandler _handler = null;
	/** 等待对话框 */
	private Dlg_WaitForActivity _dlgWait = null;
	/** 音频队列 */
	public AudioQueue _sQueue = null;
	/** 对讲 */
	public AudioRecorder _talkPlayer = null;
	/** 硬解码调取相机数据 */
	public DecoderDebugger _decoderDebugger = null;
	/** 软解码队列 */
	public DecoderQueueOpengl _decoderQueue;
	/** Open Gl显示方式绘图对象 */
	public GLFrameRenderer renderer;
	
	/** 是否开启硬件渲染*/
	public static boolean isGpu = false;
	/**播放回放时间*/
	private static String startTime;
	/** 设备通道号 */
	private int channelNo;
	/** 视频流 */
	private int _stream;
	/** 码流清晰度 */
	private int _StreamDefinition;
	/** 屏幕状态 */
	private boolean _isScreen;
	/** 设备是否支持音频输入 */
	private int devAudioInput;
	/** 设备是否支持音频输出 */
	private int devAudioOutput;
	private boolean isP2PError;
	/** 播放状态标记 */
	private int backFlag, realFlag;
	/** 设备名 */
	private String devName;
	/** 实时播放标记 type=0(实时监播) */
	private int _type;
	/** 截图及录像文件名 */
	public String _fileName, _recordfileName;
	/** 是否截图 / 是否开启声音 */
	public boolean _snapImg, _bSound;
	/** 是否在录像 */
	private boolean _isRecording;
	/** 是否在对讲 */
	public boolean _isTalking;
	/**云存储btn*/
	private XButton _cloudBtn;
	/**面板按钮SD卡btn*/
	private  XButton _cardBtn;
	/**录像按钮*/
	private XImageBtn _video2,_video;
	/**显示播放画面方式按钮*/
	private XImageBtn _btnGpu,hds;
	/**截图按钮*/
	private XImageBtn _cut,_cut2;
	/**是否开启声音按钮*/
	private XImageBtn _audio2,_audio;
	/**对讲按钮*/
	private XImageBtn _btnTalk;
	/**前一天、后一天及码流按钮*/
	private Button prevday,nextday,_streamSet2;
	/**日历显示天数*/
	private Calendar calendar;
	/**云存储事件scalview*/
	private ScaleScrollView scrollView;
	/**云存储/SD卡回放layout*/
	private LinearLayout linear_cloud,linear_card;
	/**选择视频码流面板*/
	private PopupWindow _pWindow;
	private SharedPreferences _preferences;
	private SharedPreferences.Editor _editor;
	/** 对讲连接ID*/
	public long talkConnectID;
	/**解码切换状态标记*/
	private int i_flag;
	/** SD卡存储数据*/
	private List<RecordTimeBean> dirInfoList;
	/**显示日期及码流*/
	private TextView _result,_streamSet;
	@Override
	public void onClick(View v) {
		// Any exception in a branch is logged and swallowed, which can leave a branch half done,
		// for example a button left unclickable.
		try {
			switch (v.getId())
			{
				case R.id.realplayer_flow_fullscreen:
					orientation();
					break;
				case R.id.btn_play_audio:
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
					// Full-screen buttons reuse the small-screen branch by passing that view, so
					// both layouts share one code path.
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
					if(ViESurfaceRenderer._isH265){
						APP.ShowToast(getText(R.string.alertMsg56).toString());
					}else{
						// Stopping needs both flags; if recording is set while not playing, this
						// starts a new request instead.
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
							String strDate = DateUtil.getCurrentStringDate(DateUtil.DEFAULT_DATE_TIME_FORMAT);
							_recordfileName = Constants.RecordPath + strDate + devName ;
							// Drops the last character of RecordPath, its trailing separator,
							// before creating the directory.
							File dir = new File(Constants.RecordPath.substring(0, Constants.RecordPath.length() - 1));
							if (!dir.exists()) {
								dir.mkdirs();
							}
							// The size is truncated to int before the comparison with 20.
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
					if (devAudioInput == 1 && devAudioOutput == 1) {
						if (_bSound) {
							_bSound = false;
							_audio.SetImages(R.drawable.home_list_sound, R.drawable.home_list_sound);
							_sQueue.Stop();
						}
						// _bSound was forced false just above, so onClick(_audio) after stopTalk()
						// turns sound back on. This holds because devAudioInput is 1 here.
						if (_isTalking) {
							stopTalk();
							onClick(_audio);
						} else {
							_isTalking = true;
							_btnTalk.setClickable(false);
							_btnTalk.SetImages(R.drawable.home_list_voice_pre, R.drawable.home_list_voice_pre);
							_dlgWait.show();
							_dlgWait.UpdateText(getText(R.string.Video_P2PConnect).toString());
							// The talk connection is made in the handler's 103 message. The button
							// stays unclickable until stopTalk() re-enables it.
							_handler.sendEmptyMessage(103);
						}
					} else {
						APP.ShowToast(getText(R.string.Video_realPlayer_tip).toString());
					}
					break;
				case R.id.btn_play_gpu:
					// i_flag is -1 while switching, 1 once software decoding is on and 0 for
					// hardware. The 500 ms sleep blocks the UI thread, and the button stays
					// unclickable until it ends.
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
						// Hardware decoding is refused when deviceType is -1 or the stream is
						// H.265.
						if(Constants.deviceType == -1 || ViESurfaceRenderer._isH265){
							APP.ShowToast(getText(R.string.Video_err_gpu).toString());
						}else{
							SDK.SetDecoderModel(0, SDK._sessionIdContext);
							_btnGpu.setClickable(false);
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
					// The shown date is kept in the static startTime before leaving for settings.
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
					_cardBtn.setTextColor(ContextCompat.getColor(this, R.color.fun_bkcolor));
					_cloudBtn.setImageDrawableTop(R.drawable.home_tab_cloud_pre);
					_cloudBtn.setTextColor(ContextCompat.getColor(this, R.color.title_start));
					break;
				case R.id.btn_card:
					_cloudBtn.setImageDrawableTop(R.drawable.home_tab_cloud);
					_cloudBtn.setTextColor(ContextCompat.getColor(this, R.color.fun_bkcolor));
					_cardBtn.setImageDrawableTop(R.drawable.home_tab_card_pre);
					_cardBtn.setTextColor(ContextCompat.getColor(this, R.color.title_start));
					linear_cloud.setVisibility(View.GONE);
					linear_card.setVisibility(View.VISIBLE);
					// An empty list triggers loading through message 1016.
					if (dirInfoList.size() == 0) {
						_handler.sendEmptyMessage(1016);
					}
					break;
				case R.id.stream_high:
					_pWindow.dismiss();
					// Only acts while playing; otherwise neither the stream nor the saved
					// "streamCode" changes. The old channel is closed with the old _stream before
					// _stream is updated, and changeStream() reopens it with the new value.
					if (_stream != 0) {
						if(isPlay)
						{
							isPlay = false;
							SDK.P2PCloseChannel(SDK._sessionIdContext, channelNo,_stream);
							// Drops any pending 105 timer, so it cannot fire against the channel
							// that is about to be replaced.
							_handler.removeMessages(105);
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
						// When _StreamDefinition is 1, the center stream is refused before
						// anything is closed.
						if(_StreamDefinition == 1){
							APP.ShowToast(getText(R.string.Video_stream_center_error).toString());
							return;
						}
						if(isPlay)
						{
							isPlay = false;
							SDK.P2PCloseChannel(SDK._sessionIdContext, channelNo,_stream);
							_handler.removeMessages(105);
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
		// Left unclickable here; this method never re-enables it.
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
		// Refuses to step past today's day count. When refused, the returned value is the current
		// time rather than mDate, so the caller's calendar is replaced with now.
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
		// Counts whole days since the epoch in UTC, using 24*3600*1000 = 86,400,000 ms per day.
		// This fits in int arithmetic before the long division. Near local midnight the count can
		// differ from the local calendar day.
		return cal.getTimeInMillis()/(24*3600*1000);
	}
	
	/**
	 * 切换码流后重新建立播放通道
	 */
	public void changeStream() {
		try {
			// Software decoding is selected before the channel is created unless GPU rendering is
			// on.
			if (!isGpu) {
				SDK.SetDecoderModel(1, SDK._sessionIdContext);
			}
			_playId = SDK.P2PCreateChannel(SDK._sessionIdContext, channelNo, _stream, 20, 10000, 352, 288);
			LogUtil.i(TAG, "SDK.P2PCreateChannel return=" + _playId + " time=1 sessionID=" + SDK._sessionIdContext + " _stream:" + _stream);
			// A negative id means the channel was not created; it is passed as obj of message 101.
			if (_playId >= 0) {
				if (_type == 0) {
					isPlay = true;
					isPlayBack = false;
					if (Fun_Cloud.devType == 1) {
						// The 12 s message 105 is posted only when devType is 1.
						_handler.sendEmptyMessageDelayed(105, 12000);
					}
					// On the GPU path the wait dialog stays open and hardware decoding is enabled
					// instead.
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
	
	private void stopRecordingVideo() {
		try {
			if(_isScreen)
			{
				_video2.SetImages(R.drawable.home_list_video, R.drawable.home_list_video);
			}else{
				_video.SetImages(R.drawable.home_list_video, R.drawable.home_list_video);
			}
			_isRecording = false;
			// The finished file is _recordfileName with ".mp4". Failures here are ignored
			// silently.
			SDK.SetFinishVideo(_recordfileName + ".mp4",SDK._sessionIdContext);
		} catch (Exception e2) {
		}
	}
	
	/**
	 * 停止通话
	 */
	private void stopTalk() {
		try {
			_isTalking = false;
			// Local audio is stopped before the talk session is closed. The session id is reset to
			// 0 only after its channel context is removed and logged.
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so Back never finishes the activity by default; stop() or
		// startRealPlayer() decides instead.
		AudioManager mAudioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Leaving playback returns to live view and switches GPU decoding off first.
			if(isPlayBack){
				realFlag = backFlag = 0;
				if(isGpu){
					SDK.SetDecoderModel(1, SDK._sessionIdContext);
					_btnGpu.SetImages(R.drawable.gpu_false, R.drawable.gpu_false);
					isGpu = false;
				}
				startRealPlayer();
			}else{
				// For _paly 2, Back returns to live view unless a P2P error occurred.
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
			// Volume moves one step per key press.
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
	
	public void stopPause() { 
		try {
			// Recording and talk are stopped before the channel and session are closed. The
			// channel id is looked up from the session before _sessionIdContext is reset to 0.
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
}
