package com.views.opengl;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.adapter.Message;
import com.adapter.RealCloudMsgAdapter;
import com.basic.APP;
import com.ctrl.XImageBtn;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.DateUtil;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.views.Dlg_WaitForActivity;
import com.views.analog.camera.audio.AudioQueue;
import com.views.analog.camera.encode.DecoderQueueOpengl;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * Activity for live view and playback of a device stream; UI work triggered by the SDK and by
 * timers is routed through MyHandler message codes.
 */
@SuppressLint({ "WrongCall", "NewApi", "ClickableViewAccessibility", "SimpleDateFormat" })
public class Fun_RealPlayerOpenGL extends Activity implements View.OnClickListener, View.OnTouchListener,
		SurfaceTexture.OnFrameAvailableListener {
	private String TAG = Fun_RealPlayerOpenGL.class.getSimpleName();
	public boolean isPlayBack = false; // 是否为回放
	public static boolean isPlay = false;
	public static boolean isGpu = false;
	private List<Message> msgList;
	private List<Message> msgListYesterday;
	private XImageBtn _audio;
	private XImageBtn _btnTalk;
	public AudioQueue _sQueue;
	private XImageBtn _video;
	private XImageBtn _video2;
	private XImageBtn _cut;
	private XImageBtn _cut2;
	public static int _playId = 0;
	private MyHandler _handler = null;
	private Dlg_WaitForActivity _dlgWait = null;
	public static boolean _runFlag = true;
	private int channelNo;
	private int _stream;
	public boolean _isBack;
	private boolean _isScreen;
	private LinearLayout linear_timeTools;
	private RelativeLayout _linearTimeLine;
	private RealCloudMsgAdapter gridViewAdapterToday;
	private GridView gridViewToday;
	private HorizontalScrollView hs;
	private LinearLayout gridfooter;
	private RealCloudMsgAdapter gridViewAdapterYesterday;
	private GridView gridViewYesterday;
	private HorizontalScrollView hsYesterday;
	private LinearLayout gridfooterYesterday;

	public DecoderQueueOpengl _decoderQueue;
	private TextView m_dataFlowView;
	private XImageBtn _btnGpu;
	private ImageView mQrLineView;
	private boolean mQrLineIsShow;
	private TextView tv_live;
	private ScaleScrollViewAlarm scrollViewAlarm;
	private ScaleScrollView scrollView;
	private TextView _result;
	public String _fileName;
	public String _recordfileName;
	private Calendar calendar;
	private boolean _isRecording;
	public boolean _isTalking; // 是否对讲
	public boolean _bSound; // 是否声音播放
	private int recordCount;// 通知效果计数定时器
	// Set to 1 on the first live-mode -5000 so that any later -5000 in live mode returns early
	// instead of closing and reopening the session again.
	private int _flag5000 = 0;
	private static String startTime;
	private static String endTime;
	private boolean _bNotify;
	private String nTime;
	private String sTime;
	private static String yyyyMMdd;
	private int pageNo_T;
	private int pageNo_Y;
	private int _direction;
	private boolean isLastPage;
	private LinearLayout.LayoutParams params;
	private boolean isLoading;
	private ScaleAnimation animation;
	int _backFlag;
	private boolean isBottom;
	private boolean isCloseFooter;
	LinearLayout cloudfooter;

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {

		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what) {
				case 100:
					// 截图失败
					APP.ShowToast(getText(R.string.Video_snap_error).toString());
					// The failed snapshot file is deleted so no partial image is left behind.
					File temFile = new File(_fileName);
					if (temFile.exists()) {
						temFile.delete();
					}
					break;
				case 101:
					closeWait();
					APP.ShowToast(SDK.GetErrorStr(_playId));
					// The channel is closed before its session, and the session id is reset to 0
					// before finish().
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
					// Each later -5000 in playback mode restarts playback here. Only live mode is
					// limited to one reconnect by _flag5000.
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
					// Keeps the time label and the timeline in step with calendar after a swipe
					// ends.
					_result.setText(DateUtil.convertDate2String(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"));
					scrollView.setCalendar(calendar);
					break;
				case 1:
					long sessionIdContext = (Long) msg.obj;
					LogUtil.i(TAG, "设备忙    sessionIdContext = " + sessionIdContext + " SDK._sessionIdContextTalk= "
							+ SDK._sessionIdContextTalk);
					String str = getText(R.string.Video_Device_BUSY).toString();
					APP.ShowToast(str); 
					// A busy reply on the talk session only leaves talk mode, by toggling the
					// audio button. The return skips stop(), so video keeps playing.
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
					// Polls every 500 ms while _bNotify stays set. Recording starts only once the
					// .bmp file reaches 5000 bytes. On the 10th tick it gives up, restores the
					// icon, deletes the .bmp and shows an error.
					if (recordCount < 10) {
						if (efile.exists()) {
							if (efile.length() >= 5 * 1000) {
								// The stream is routed into the .h264 and .aac files only after
								// that size check, so recording never starts before the file has
								// data.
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
					// Polls every 400 ms. Sound playback starts once AudioQueue._talkAudio exists.
					// On the 3rd tick it gives up, restores the sound icon and leaves _bSound
					// false.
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
					// The cloud message list is fetched off this thread. _direction is set before
					// the thread starts.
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
					int ret = (Integer) msg.obj;
					APP.ShowToast(SDK.GetErrorStr(ret));
					// 设备不在线，断开与服务器连接
					p2pErrorShowAndGone(ret);
					// Removes any pending 110 timeout so a second error toast is not shown for the
					// same failure.
					_handler.removeMessages(110);
					break;
				case 103:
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
					if (isBottom) {
						// A load that reached the bottom is finished. isCloseFooter hides the
						// footer when the adapter is first created.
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
					// Each column reserves 104 dp for a 100 dp item. With 10 items at density 2
					// that gives 10*104*2 = 2080 px total and 200 px items.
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
								// Fires when the scroll is within 2 px of the content's right
								// edge.
								if ((localView.getMeasuredWidth()) <= (v.getScrollX() + v.getWidth() + 2)) {
									System.out.println(
											"test22   " + msgList.size() + "  " + msgList + "  " + pageNo_T + "  " + pageNo_Y);
									// A first page with fewer than 10 items counts as complete, so
									// no next page is requested.
									if ((pageNo_T == 1 || pageNo_Y == 1) && msgList.size() < 10) {	// 更新换出来的数据个数不足一页时不加载下一页
										return false;
									}
									// isBottom blocks repeat loads until 1018 or 1019 clears it.
									// isBottom and isLastPage are shared by the today and
									// yesterday lists.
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
							// Returns false so the scroll view still handles the scroll itself.
							return false;
						}
					});
					break;
				case 1019:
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
					// Same layout as today's list: 104 dp per column and 100 dp items. The next
					// page is keyed by sTime instead of nTime.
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
					// Timeout check: if hole punching has not succeeded by now, it reports error
					// -894 and pauses.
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
						// The session is closed before the audio and decoder queues are torn down.
						// startTimer(0) then drives the reconnect, and 103 reports its progress.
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
}
