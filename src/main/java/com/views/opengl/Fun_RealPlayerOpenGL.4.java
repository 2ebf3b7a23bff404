package com.views.opengl;

import P2P.SDK;
import P2P.ViESurfaceRenderer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.basic.APP;
import com.ctrl.XImageBtn;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.DateUtil;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.views.Dlg_WaitForActivity;
import com.views.analog.camera.encode.DecoderDebugger;
import com.views.analog.camera.encode.DecoderQueueOpengl;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "WrongCall", "NewApi",  "ClickableViewAccessibility",  "SimpleDateFormat" })
public class Fun_RealPlayerOpenGL extends Activity implements View.OnClickListener, View.OnTouchListener, SurfaceTexture.OnFrameAvailableListener {
	
	private String TAG = Fun_RealPlayerOpenGL.class.getSimpleName();
	
	public boolean isPlayBack = false;
	public boolean isMsgPlay =false;

	public void delayedShow() {
	}
	
	
	
	public SurfaceTexture mSurfaceTexture;
	private Surface mSurface;
	
	 Handler taskHandler = new Handler();

	private MyHandler _handler = null;
	private Dlg_WaitForActivity _dlgWait = null;
	public DecoderDebugger _decoderDebugger;
	public DecoderQueueOpengl _decoderQueueMsg;
	private int[] pixels;
	private int channelNo;
	private String alarmTime;
	private int flag;

	public void initCloudData() {
			try {
				// Fetching runs on a new thread, so the caller does not wait for the list.
				new Thread(new Runnable() {
					public void run() {
						getCloudMsgListBytDay();
					}
				}).start();
			} catch (Exception e) {}
	}

	// Picks the volume icon by level. Order of the tests matters: 33 or less gives p1, 34 gives
	// p2, 35 gives p3, 36 to 40 give p4, and above 40 gives p5. The check for more than 40 must
	// come before the check for more than 35, or high levels would show p4.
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

	private LinearLayout footer;
	
	private XImageBtn _audio;
	private XImageBtn _audio2;
	private XImageBtn _btnGpu;
	private TextView _streamSet;
	private Button _streamSet2;
	private FrameLayout _hreadframeLayout;
	private 	XImageBtn _btnTalk;
	private 	XImageBtn _btnTalk2;
	private PopupWindow _pWindow;
	private TextView _result;
	private int current_position;
	private ScaleScrollView scrollView;
	private ScaleScrollViewAlarm scrollViewAlarm;
	 private LinearLayout flow;
	private static String startTime ;
	private static String endTime ;

	public static boolean isPlay = false;
	public static boolean isGpu=false;
	private static String yyyyMMdd;
	private List<RecordTimeBean> dirInfoList;
	private List<RecordTimeBean> dirInfoAlarmList;
	public boolean _isBack;
	private boolean _isScreen;
	private Runnable mPollTask;
	public static  int _paly= 0;
	public Timer _dataTimer;

	private ImageView iv_volume;
	private RecordTimeBean m_dirInfo;
	private TextView m_dataFlowView;
	
	long t1;
	
	@SuppressLint("HandlerLeak")
	Handler refreshSpeedHandler;
	
	@SuppressLint("DefaultLocale")
	public void startRefreshDataSpeedInfoThread() {
		// Any running timer is cancelled first, so only one sampling task is ever scheduled.
		if (_dataTimer != null) {

			_dataTimer.cancel();
			_dataTimer = null;
		}

		if (_dataTimer == null) {
			_dataTimer = new Timer();
		}

		// First sample comes after 40 ms, then one every 1000 ms. Ticks do nothing while there is
		// no session (context 0) or when the bitrate is negative.
		_dataTimer.schedule(new TimerTask() {
			public void run() {
				if (SDK._sessionIdContext !=0) {

					long dataFlowEachSecond = SDK.P2PGetBitrate(SDK._sessionIdContext);
					if (dataFlowEachSecond<0) {
						return;
					}
					double curVideoBPS = dataFlowEachSecond;
					// Multiplying by 8.0 and dividing by 8.0 cancel out, so this is the bitrate
					// value divided by 1024. For example, 2048 becomes "2.00KB/s".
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
		View vPopupWindow = ((LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.realplayer_stream_pop, null, false);

		_pWindow = new PopupWindow(this);

		_pWindow.setContentView(vPopupWindow);
		_pWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		_pWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// Measuring with unspecified specs (0, 0) is needed before getMeasuredWidth/Height return
		// usable sizes for placing the popup.
		vPopupWindow.measure(0, 0);
		_pWindow.setFocusable(true);
		_pWindow.setOutsideTouchable(true);
		int popupWidth = vPopupWindow.getMeasuredWidth();
		int popupHeight = vPopupWindow.getMeasuredHeight();
		int[] location = new int[2];
		if (_isScreen) {
			_streamSet2.getLocationOnScreen(location);
			// Centres the popup above the anchor with a 10 px gap. For example, an anchor at x=100
			// with width 80 and a popup 120 wide gives x = 100 + 40 - 60 = 80.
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
				if(keycode ==KeyEvent.KEYCODE_BACK){
					_pWindow.dismiss();
				}
				
				// Returning true consumes every key while the popup has focus, not only Back.
				return true;
			}
		});
		
		vPopupWindow.findViewById(R.id.stream_high).setOnClickListener(this);
		vPopupWindow.findViewById(R.id.stream_center).setOnClickListener(this);
		vPopupWindow.findViewById(R.id.stream_fluent).setOnClickListener(this);
	}

	private void orientation() {
		Configuration cfg = getResources().getConfiguration();
		if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	int isFileFlag;
	
	public void glViewCreated(int textureID){
		try {
			// The SurfaceTexture, Surface and decoder are created only on the first call; later GL
			// surface creations reuse them.
			if (_decoderDebugger == null) {

				mSurfaceTexture = new SurfaceTexture(textureID);
				mSurface = new Surface(mSurfaceTexture);
				_decoderDebugger = new DecoderDebugger(mSurface,
						getApplicationContext());
				mSurfaceTexture.setOnFrameAvailableListener(this);
			}
			// _paly==1 resumes playback of yyyyMMdd; any other value asks the handler for live
			// view (103).
			if(_paly==1) {
				_handler.sendEmptyMessage(1002);

				init(yyyyMMdd);
				_isBack = true;
				_i = 8;
				startRefreshDataSpeedInfoThread();
			}else {
                _handler.sendEmptyMessage(103);

            }
			
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}
	private static  int index =-1;
	private boolean isScroll;
	
	private void findView() {
		try {
			System.out.println("test22 findView...start....");

			scrollView.setTimeData(dirInfoList);
			scrollView.setValueChangeListener(new ScaleScrollView.OnValueChangeListener() {
				public void onValueChangeEnd(Calendar mCalendar) {
					try {
						Fun_RealPlayerOpenGL.this.isScroll =true;
						if (!_isRecording) {
							long current_time = DateUtil.convertString2Date(_result.getText().toString(), "yyyy-MM-dd HH:mm:ss").getTime();
							// The start time is inclusive and the end time exclusive. index is
							// static and is left unchanged when no segment contains the current
							// time.
							for (int i = 0; i  < dirInfoList.size(); i++) {
								RecordTimeBean dirInfo = dirInfoList.get(i);
								long start = dirInfo.startTime
										.getTimeInMillis();
								long end = dirInfo.endTime
										.getTimeInMillis();

								if ((current_time >= start) && (current_time < end)) {
									index =i;
									isFileFlag =1;
									break;
								}

							}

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


								// Debounce: a seek within 1000 ms of the previous one is dropped,
								// but t1 still moves forward. Rapid drags therefore keep being
								// dropped until the user pauses for a second.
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
									
									// Playback state is reset before message 1002 asks the handler
									// to reload at the new position.
									ViESurfaceRenderer._flag = 0;
									_i = 0;
									isFileFlag =0;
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
			 
			 
			// A segment starting at hour 0 sets scrollView.flag to 1 before the redraw.
			if (startTime.get(Calendar.HOUR_OF_DAY) == 0) {
				scrollView.flag = 1;
			}
			scrollView.postInvalidate();
			
			System.out.println("test22 findView...end....");
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	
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
							// Seconds from the axis start to the chosen time, plus one. For
							// example, 5 s with evt_unit 100 gives thresholdpricelen = 600.
							int item =DateUtil.getTimeDifferenceToSecond(scrollViewAlarm.startTime,alarmTime)+1;
							thresholdpricelen= evt_unit*item;
							
							// The old decoder queue and download are torn down before a new curl
							// context is created. Only then does 1015 start loading from the new
							// offset.
							if(_decoderQueueMsg!=null){
								_decoderQueueMsg.Stop();
								_decoderQueueMsg = null;
							}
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

	
	public void startRealPlayer() {
		Runtime.getRuntime().gc();
		try {
			// realFlag is set to 1 below, so switching back to live runs once until realFlag is
			// cleared again.
			if (realFlag==0) {
				if (isPlayBack||_paly==2) {
					realFlag =1;
					_backFlag =0;
					isUpdateView=true;
					if (isPlayBack) {
						isPlayBack = false;
						SDK.PlaybackCtrl(SDK._sessionIdContext,0,"", startTime,endTime,channelNo, 2);
					}
					if(isMsgPlay){
						stopMsg();
					}
					
					
					// The playback session is closed and its channel context removed before the
					// live stream is requested with 103.
					if (SDK._sessionIdContext !=0) {
						SDK.P2PClose(SDK._sessionIdContext);
						SDK.RemoveChannelPlayContext(SDK.GetChannelIDByContext(SDK._sessionIdContext));
						SDK._sessionIdContext =0;
					}
					
					stopPause();
					
					
					_i = 8;
					_paly=0;
					// The timeline date resets to today, and the record list is emptied for
					// reloading.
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

	public void getBeforeDayList(String day) {

			// Only a different day clears the list and triggers a reload through 305. Picking the
			// same day just resets the scroll view's _isLoad.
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

	private int backFlag;
    private int realFlag;
	boolean  isRange;
	public int thresholdpricelen;
	private boolean isUpdateView;
	 int _backFlag;

	public void isScreenChange() {
		Configuration mConfiguration = this.getResources().getConfiguration();
		int ori = mConfiguration.orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {

			_hreadframeLayout.setVisibility(View.GONE);
			flow.setVisibility(View.GONE);
			_isScreen = true;
			// Turning to landscape ends an open talk session, re-enables sound, and resets the
			// talk and audio buttons in both layouts.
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
			// Clearing fullscreen and no-limits flags brings the status bar back in portrait.
			attrs.flags &=(~WindowManager.LayoutParams.FLAG_FULLSCREEN);  
			getWindow().setAttributes(attrs);  
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);   
		}
	}

	int _i;
	

	


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new size is read first, so layout() and the visibility changes use the rotated
		// dimensions.
		pixels = getSize();
		layout();
		isScreenChange();
	}

	
	private boolean _isRecording;
	public boolean _bSound;
	private int _talkFlag;
	private TextView tv_live;
	private LinearLayout talk_record;
	public int  evt_unit;
	public long _alarmContext;
}
