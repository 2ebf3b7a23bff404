/*
 * Plays recorded video clips in an OpenGL view and lists one day's messages for a device as a
 * horizontal strip of thumbnails. onCreate wires a GLSurfaceView to a GLFrameRenderer, sizes the
 * frame from the display, starts an AudioQueue, then fetches today's messages on a background
 * thread; msgRender fills msgList and posts message 1018 so RecordHandler builds the grid on the
 * main thread. startCloudRecordPlay2 stops any running clip, takes a new SDK context, starts a
 * DecoderQueueOpengl bound to the renderer and starts the login thread through doPlay. stopMsg
 * releases that context and decoder; the back key and onDestroy both call it. Touch handling
 * drives drag, pinch zoom and double tap by writing the renderer's scale and angle fields
 * directly.
 */
package com.views.opengl;

import P2P.SDK;
import P2P.ViESurfaceRenderer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.Message;
import com.adapter.RealCloudMsgAdapter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.backprocess.BackLoginThread;
import com.basic.APP;
import com.bean.DeviceParcel;
import com.prilalix.prilalix.R;
import com.plugin.http.OkHttpUtils;
import com.plugin.http.callBack.StringCallback;
import com.utils.Constants;
import com.utils.DateUtil;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.views.Dlg_WaitForActivity;
import com.views.Fun_Cloud;
import com.views.Main;
import com.views.analog.camera.audio.AudioQueue;
import com.views.analog.camera.encode.DecoderQueueOpengl;
import com.views.opengl.yuv.GLFrameRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class Fun_RecordPlay2 extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Handle returned by SDK.CurlSet; 0 means no context is held, and stopMsg releases it only
	 * when it is nonzero.
	 */
	public long _alarmContext;
	private String TAG = Fun_RecordPlay2.class.getSimpleName();
	RelativeLayout _layout;
	
	int _height;
	int _width;
	Button _btnBack;

	TextView _devName;

	public String devName = "";
	public String evt_video = "";
	public int evt_vsize = 0;
	public int evt_ManufacturerType = 0;
	Handler handler = new Handler();
	private RecordHandler _handlerRecord = null;
	private boolean isPause = true;

	private Dlg_WaitForActivity _dlgWait = null;

	/**
	 * Set in onCreate and cleared in onDestroy, so it refers to the live activity only between
	 * those two calls.
	 */
	public static Fun_RecordPlay2 instance = null;
	/**
	 * Set to 0 when Back is pressed and back to 1 in onDestroy.
	 */
	public int _flag = 1;

	public DecoderQueueOpengl _decoderQueue;

	private DeviceParcel device;

	FrameLayout framelayout;
	LinearLayout.LayoutParams params;

	private String devSid = "";
	private String nTime = "";
	/**
	 * Page counters are sent only when _direction is 1, and each is incremented before it is sent,
	 * so the first such request asks for page 2.
	 */
	private int pageNo_T = 1;// 当天页数
	private int pageNo_Y = 1;// 昨天页数

	private int _direction = 0; // 控制列表展示方向(前进、后退方向)
	private boolean isLastPage = false; // 是否最后一页

	/**
	 * Appended to by msgRender on the HTTP callback thread and read by RecordHandler case 1018 on
	 * the main thread.
	 */
	private List<Message> msgList = new ArrayList<Message>(); // 警报消息数据源
	public Lock _Lock = new ReentrantLock();
	public boolean isMsgPlay = false;

	public boolean isClose = false;
	public int byteLength = 0;
	public int thresholdpricelen = 0;
	boolean isRange = false;
	public int flagOne = 0;
	private RealCloudMsgAdapter gridViewAdapterToday = null;
	private GridView gridViewToday = null;
	private HorizontalScrollView hs = null;
	private AudioQueue _sQueue;
	int _nClickedCount = 0;
	View _lastClieckView = null;
	protected MyWinHandler _mHandler = new MyWinHandler();
	/**
	 * Message code that closes the 300 ms tap-counting window opened in onTouchClick.
	 */
	public static final int DOUBLE_CLICKED = 100;
	int _clickFlag = 0;
	public GLSurfaceView m_prevewview;
	public GLFrameRenderer renderer;
	private int[] pixels;
	FrameLayout _hreadframeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.realplay_opengl2);
		instance = this;
		// Fun_RecordPlay comes without a device: the clips of today are then those of every device
		if (!getIntent().hasExtra("device")) {
			getIntent().putExtra("device", (Parcelable) new DeviceParcel(new com.bean.Device()));
		}
		// devName taken here is overwritten a few lines below; only devSid from the parcel is
		// used, as the query's sid.
		device = getIntent().getParcelableExtra("device");
		devName = device.devname;
		devSid = device.sid;

		// These values come from static Constants rather than the intent, so they must already be
		// set when this activity starts.
		devName = Constants.devName;
		evt_video = Constants.evt_video;
		evt_vsize = Constants.evt_vsize;
		evt_ManufacturerType = Constants.evt_ManufacturerType;
		framelayout = (FrameLayout) this.findViewById(R.id.frame);
		_hreadframeLayout = (FrameLayout) this.findViewById(R.id.hhheader);
		params = (LinearLayout.LayoutParams) framelayout.getLayoutParams();
		m_prevewview = (GLSurfaceView) this
				.findViewById(R.id.gl_SurfaceViewPlay1);
		renderer = new GLFrameRenderer(m_prevewview);
		// The GL ES 2 context version must be set before setRenderer; with RENDERMODE_WHEN_DIRTY a
		// frame is drawn only when a render is requested, not continuously.
		m_prevewview.setEGLContextClientVersion(2);
		m_prevewview.setRenderer(renderer);
		m_prevewview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		m_prevewview.setOnTouchListener(this);

		// pixels must be filled before layout(), which reads both entries.
		pixels = getSize();
		layout();

		_handlerRecord = new RecordHandler();
		ViESurfaceRenderer.ResetSurfaceHolder(this);

		if (_dlgWait == null) {
			_dlgWait = new Dlg_WaitForActivity(this, R.style.dialog);
			_dlgWait.setCancelable(true);
		}
		Fun_Cloud._isOpen = true;
		_sQueue = new AudioQueue();
		_sQueue.Start();

		// Runs on its own thread; the grid appears later, when the HTTP response arrives.
		getCloudMsgListBytDay();
	}

	/** 加载当天数据 */
	private void getCloudMsgListBytDay() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					System.out.println("test22 加载今天数据  start..........");
					// nTime keeps today's date so getCloudMsgList can tell today's page counter
					// from yesterday's.
					nTime = DateUtil.getCurrentStringDate();
					DateUtil.convertDate2String(DateUtil.getDateAddDays(
							DateUtil.convertString2Date(nTime), -1),
							"yyyy-MM-dd");

					getCloudMsgList(nTime);

					System.out.println("test22 加载今天数据  end..........");
				}
			}).start();
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * 加载警报信息
	 * 
	 * @param date
	 */
	private void getCloudMsgList(final String date) {
		try {
			// Queries one whole day: for a date D the range is D 00:00:00 to D 23:59:59, three
			// items per page.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userId", Constants.userid);
			params.put("sid", devSid);
			params.put("startTime", date + " 00:00:00");
			params.put("endTime", date + " 23:59:59");
			params.put("pageSize", "3");
			if (_direction == 1) {
				if (date.equals(nTime)) {
					pageNo_T++;
					params.put("pageNo", pageNo_T + "");
				} else {
					pageNo_Y++;
					params.put("pageNo", pageNo_Y + "");
				}
			}
			// 获取警报信息
			OkHttpUtils
					.getAsyn(
							Constants.hostUrl + "/android/getMessage", params,
							new StringCallback() {
								@Override
								public void onError(Call call, Exception e) {
									APP.showToast(
											getApplicationContext(),
											getString(R.string.E_SER_FAIL));
								}

								@Override
								public void onResponse(final String response) {
									// A null or empty response is ignored and isLastPage keeps its
									// old value.
									if (response != null
											&& !response.equals("")) {
										try {
											JSONObject j_com = new JSONObject(
													response);
											String str = j_com
													.getString("data");
											// A data value of nologin means the session timed out;
											// it is only logged.
											if ("nologin".equals(str)) {
												LogUtil.d(TAG, "报警信息..session超时");
												isLastPage = false;
											} else if (str.equals("[]")
													&& (pageNo_T > 1
													|| pageNo_Y > 1)) {
												// An empty array on a page beyond the first marks
												// the last page and shows the SDK's text for code
												// -102.
												APP.ShowToast(SDK
														.GetErrorStr(-102));
												isLastPage = true;
											} else {
												isLastPage = false;

												// msgRender runs here, on the callback thread, so it
												// may not touch views itself.
												msgRender(str);
											}
										} catch (JSONException e) {
											isLastPage = false;
											LogUtil.e(TAG, "register exception:"
													+ e.getMessage());
										}
									}
								}
							});
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}

	}

	private void msgRender(String str) {
		try {
			// An empty object adds nothing but still posts 1018, so the grid is redrawn.
			if (!str.equals("{}")) {
				JSONArray array = JSON.parseArray(str);
				for (int i = 0; i < array.size(); i++) {
					Message msg = JSON.toJavaObject(
							(JSON) array.get(i), Message.class);
					// Entries with no picture, an empty one or the value NoSuchKey are skipped and
					// never shown.
					if (msg.evt_picture == null || msg.evt_picture.equals("")
							|| msg.evt_picture.equals("NoSuchKey"))
						continue;
					msgList.add(msg);
					String _msgTime = msg.evt_time.split(" ")[0];
				}
			}

			// _handlerRecord was created in onCreate, so it runs on the main thread, where the
			// grid views may be changed.
			_handlerRecord.sendEmptyMessage(1018);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// 开始播放
	public void startCloudRecordPlay2(String sTime, String eTime) {
		Runtime.getRuntime().gc();
		try {
			System.out
					.println("test22  start....startCloudRecordPlay....1111");
			// An active clip is stopped first so its SDK context and decoder are released before
			// the new context replaces _alarmContext.
			if (isMsgPlay) {
				stopMsg();
				renderer.stopCloud();
				System.out
						.println("test22  start....startCloudRecordPlay....2222");
			}
			_alarmContext = 0;
			_alarmContext = SDK.CurlSet();
			System.out.println("test22 SDK.CurlSet()=" + _alarmContext
					+ " evt_vsize= " + evt_vsize + " Constants.evt_video="
					);

			// stopMsg sets _decoderQueue to null, so a restart always gets a fresh decoder bound
			// to the current renderer.
			if (_decoderQueue == null) {
				_decoderQueue = new DecoderQueueOpengl(renderer);
				_decoderQueue.Start();
			}
			doPlay();

			System.out
					.println("test22  start....startCloudRecordPlay....333333");
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// 停止消息
	public void stopMsg() {

		try {
			closeWait();
			System.out.println("test22 stopMsg ..start......");
			Constants._isAlarmOpen = true;
			isMsgPlay = false;

			isRange = false;
			// CleanPool runs before CurldownloadFinish, and only for a context that was actually
			// taken.
			if (_alarmContext != 0) {
				SDK.CleanPool(_alarmContext);
				SDK.CurldownloadFinish(_alarmContext);
			}
			// close codec
			if (_decoderQueue != null) {
				_decoderQueue.Stop();
				_decoderQueue = null;
			}

			System.out.println("test22 stopMsg end......_alarmContext="
					+ _alarmContext);
			// Resetting to 0 makes a second stopMsg call skip the SDK calls.
			_alarmContext = 0;
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	private void closeActivity() {
		finish();
		System.gc();
	}

	public void closeFirst() {
		// Posts 1001 so the dialog is closed and _isAlarmOpen set on the main thread, whichever
		// thread calls this.
		_handlerRecord.sendEmptyMessage(1001);
	}

	/**
	 * Returns {width, height} of the default display in pixels, for its current orientation.
	 */
	private int[] getSize() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int[] pixels = { dm.widthPixels, dm.heightPixels };
		return pixels;
	}

	@SuppressWarnings("deprecation")
	private void layout() {

		// Wider than tall means landscape: full screen, and the frame fills the display. In
		// portrait the frame gets half the height minus 200 px, e.g. 1080x1920 gives 1080x760.
		if (pixels[0] > pixels[1]) {

			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			params.height = pixels[1];
			params.width = pixels[0];

			framelayout.setLayoutParams(params);

		} else {
			params.height = pixels[1] / 2 - 200;
			params.width = pixels[0];

			framelayout.setLayoutParams(params);

		}

	}

	public void isScreenChange() {
		// The header is hidden in landscape so the video frame can take the whole screen.
		Configuration mConfiguration = this.getResources().getConfiguration(); // 获取设置的配置信息
		int ori = mConfiguration.orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			_hreadframeLayout.setVisibility(View.GONE);
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			_hreadframeLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Sizes are read again because width and height swap on rotation.
		pixels = getSize();
		layout();
		isScreenChange();
	}

	public void setBitmap() {
		_handlerRecord.sendEmptyMessage(2);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back stops playback and finishes; true is returned for every key, so all key-up events
		// are consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			_flag = 0;
			stopMsg();
			closeActivity();
		}
		return true;
	}

	public void doPlay() {

		// The static state is set before the thread starts, so the thread sees 205 when it runs.
		BackLoginThread.state = 205;
		Main.Instance._loginThread.start();
		isMsgPlay = true;

		flagOne = 0;
	}

	private void closeWait() {
		// Dismisses the wait dialog only when it is showing.
		if (_dlgWait.isShowing()) {
			if (_dlgWait != null) {
				_dlgWait.dismiss();
			}
		}
	}

	@Override
	protected void onStop() {
		try {
			closeWait();
		} catch (Exception e) {
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		try {
			// the clip's download and decoder, when the page goes by any other way than Back
			stopMsg();
			if (_sQueue != null) {
				_sQueue.closeAudio();
				_sQueue = null;
			}
			device = null;
			m_prevewview = null;
			renderer.destroy();
			renderer = null;
			_flag = 1;
			_handlerRecord = null;
			_dlgWait = null;
			instance = null;

			// After this, a late HTTP response makes msgRender fail on the null list; the failure
			// is caught and logged there.
			msgList.clear();
			msgList = null;
			// The adapter exists only after the first 1018 message; when it was never built this
			// call throws, and the catch ends the cleanup at this point.
			gridViewAdapterToday.destroy();
			gridViewAdapterToday = null;
			gridViewToday = null;
			hs = null;
		} catch (Exception e) {
			System.out.println("test22  1111");
		}
	}

	public void openWait() {
		try {

			// Shows the wait dialog with the reload text; failures are ignored.
			_dlgWait.show();
			_dlgWait.UpdateText(this.getText(R.string.Video_NetWork_reload)
					.toString());

		} catch (Exception e) {
		}

	}

	@Override
	public void onClick(View v) {

		try {

			switch (v.getId()) {

			case R.id.btn_play:

				// Each click on btn_play flips isPause.
				if (isPause) {
					isPause = false;
				} else {
					isPause = true;
				}

				break;

			default:
				break;
			}

		} catch (Exception e) {
		}

	}

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Touch mode: NONE, DRAG for one finger, ZOOM for a pinch.
	 */
	private int mode = NONE;
	float oldDist = 0.0f;
	/**
	 * Scale step applied per accepted move event.
	 */
	public static float change = 0.1f;
	float base = 1.5f, tempX;
	private float mDownX, mDownX2, mPreviousY, mCurrentPosX,
			mCurrentPosY, mPreviousX, mDownY;
	/**
	 * MaxZomm is the scaleX above which pinching stops zooming in: 4 in 180 mode and 3 otherwise.
	 * flag 1 makes the next finger-up reset the view.
	 */
	private int flag = 0, MaxZomm = 4;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			float y = event.getY();
			float x = event.getX();
			// Masking the action lets the second finger's POINTER_DOWN and POINTER_UP reach their
			// own cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mode = DRAG;
				mDownX = event.getX();// 按下
				mDownY = event.getY();// 按下
				if (event.getPointerCount() == 2) {
					mode = ZOOM;
					break;
				}
				if (event.getPointerCount() == 1) {
					mode = DRAG;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mode == DRAG) {
					mDownX2 = event.getX();// 抬起
					// 判断是否单击
					if (Math.abs(mDownX - mDownX2) < 6) {
						onTouchClick(v);
					}
					if (flag == 1) {
						renderer.xAngle = 0f;
						renderer.yAngle = 0f;
						renderer.scaleX = renderer.scaleInitX;
						renderer.scaleY = renderer.scaleInitY;
						flag = 0;
					}
					// In this mode the drag angles are limited by a bound that grows with zoom.
					// E.g. scaleX 2.5 gives base 70, so mAngleX 90 is clamped to 70; if mAngleY is
					// below -70, base drops to 40 and mAngleY becomes -40.
					if (Constants.deviceType == -1 && renderer._is180Open == 0) {
						if (renderer.scaleX > 4) {
							base = 85;
						} else if (renderer.scaleX > 3) {
							base = 80;
						} else if (renderer.scaleX > 2) {
							base = 70;
						} else if (renderer.scaleX > 1.5) {
							base = 60;
						} else {
							base = 40;
						}
						if (renderer.mAngleX > base) {
							renderer.mAngleX = base;
							if (renderer.mAngleY < -base) {
								base = base >= 70 ? 40 : base;
								renderer.mAngleY = -base;
							}
							if (renderer.mAngleY > base) {
								base = base >= 70 ? 40 : base;
								renderer.mAngleY = base;
							}
						} else if (renderer.mAngleX < -base) {
							renderer.mAngleX = -base;
							if (renderer.mAngleY > base) {
								base = base >= 70 ? 40 : base;
								renderer.mAngleY = base;
							}
							if (renderer.mAngleY < -base) {
								base = base >= 70 ? 40 : base;
								renderer.mAngleY = -base;
							}
						} else if (renderer.mAngleY > base) {
							renderer.mAngleY = base;
						} else if (renderer.mAngleY < -base) {
							base = base >= 70 ? 40 : base;
							renderer.mAngleY = -base;
						}
					} else {
						// Otherwise pan offsets are clamped, e.g. scaleX 3 gives base 2.8, and
						// tempX keeps the xAngle that was clamped.
						if (renderer.scaleX > 4) {
							base = 3.5f;
						} else if (renderer.scaleX > 2.5f) {
							base = 2.8f;
						} else if (renderer.scaleX > 2) {
							base = 2.5f;
						} else {
							base = 1;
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
			case MotionEvent.ACTION_POINTER_DOWN:// 多个触控点
				// A pinch starts only when the fingers are over 10 px apart; that distance becomes
				// the baseline.
				if (caluDist(event) > 10f) {
					mode = ZOOM;
					oldDist = caluDist(event);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				break;

			case MotionEvent.ACTION_MOVE:// 滑动

				if (mode == ZOOM) { // 捏合缩放
					float newDist = caluDist(event);
					float gapLenght = newDist - oldDist;
					// Changes of 5 px or less are ignored, and oldDist moves only after a step, so
					// small movements add up until they pass 5 px.
					if (gapLenght != 0 && (Math.abs(gapLenght) > 5)) {
						if (gapLenght > 0) {// 如果滑动距离大于0，手指向外滑动，实现放大操作，进行重绘
							// Adds 0.1 while scaleX is not above MaxZomm, e.g. 4.0 becomes 4.1 and
							// further zooming in stops. For device type -1 zooming in also leaves
							// 180 mode and lowers the cap to 3.
							if (!(renderer.scaleX > MaxZomm)) {
								renderer.scaleX += change;
								renderer.scaleY += change;// x、y缩放倍数各加change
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
							// At or below the initial scale the view resets fully, and for device
							// type -1 goes back to 180 mode with a cap of 4.
							if (renderer.scaleX <= renderer.scaleInitX) {
								renderer.xAngle = 0f;
								renderer.yAngle = 0f;
								renderer.scaleX = renderer.scaleInitX;
								renderer.scaleY = renderer.scaleInitY;
								if (Constants.deviceType == -1
										&& renderer._is180Open != 1) {
									renderer._is180Open = 1;
									renderer.changeMatrix();
									MaxZomm = 4;
									_clickFlag = 0;
								}
								break;
							} else if ((tempX > base || tempX < -base)
									&& (base == 3 || base == 1.5)) {
								renderer.xAngle = 0f;
								renderer.yAngle = 0f;
								renderer.scaleX = renderer.scaleInitX;
								renderer.scaleY = renderer.scaleInitY;
								tempX = 0f;
								break;
							}
							renderer.scaleX -= change;
							renderer.scaleY -= change;
							if (Constants.deviceType == -1) {
								renderer.wheelEvent(gapLenght);
							}
						}
						oldDist = newDist;
					}
				} else if (mode == DRAG) {
					// Zoomed in, a drag pans: 50 px of movement adds 0.1 to xAngle and 5 to
					// mAngleX.
					if (renderer.scaleX > 1.0) {
						float dy = y - mPreviousY;
						float dx = x - mPreviousX;
						renderer.xAngle += 0.002f * dx;
						renderer.yAngle -= 0.002f * dy;
						renderer.mAngleX += 0.1f * dx;
						renderer.mAngleY += 0.1f * dy;
						flag = 0;
					} else if (renderer.scaleX <= 1.0) {
						// At base zoom flag becomes 1, so finger-up resets the view unless a
						// downward swipe set it to 2.
						if (flag == 0) {
							flag = 1;
						}
						mCurrentPosX = event.getX();
						mCurrentPosY = event.getY();
						if (mCurrentPosX - mDownX > 0
								&& Math.abs(mCurrentPosY - mDownY) < 10) {
							// 左右滑动
							if (renderer.scaleX >= renderer.scaleInitX) {
								renderer.scaleX = renderer.scaleX - change;
								renderer.scaleY = renderer.scaleY - change;
							}
						} else if (mCurrentPosX - mDownX < 0
								&& Math.abs(mCurrentPosY - mDownY) < 10) {
							// 左右滑动
						} else if (mCurrentPosY - mDownY > 0
								&& Math.abs(mCurrentPosX - mDownX) < 10) {
							// 上下滑动
							flag = 2;
							// A downward swipe zooms in by 0.1 - 0.07 = 0.03 per move event.
							renderer.scaleX += change - (float) 0.07;
							renderer.scaleY += change - (float) 0.07;
							if (Constants.deviceType == -1
									&& renderer._is180Open != 0) {
								renderer._is180Open = 0;
								renderer.changeMatrix();
								MaxZomm = 3;
							}
						} else if (mCurrentPosY - mDownY < 0
								&& Math.abs(mCurrentPosX - mDownX) < 10) {
							// 上下滑动
							if (renderer.scaleX >= renderer.scaleInitX) {
								renderer.scaleX = renderer.scaleX - change;
								renderer.scaleY = renderer.scaleY - change;
							}
						}
					}
				}
				break;
			}
			// Stored on every event, so dx and dy in the drag branch are per-event deltas.
			mPreviousY = y;
			mPreviousX = x;
		} catch (Exception e) {
		}
		return true;

	}

	public float caluDist(MotionEvent event) {
		// Needs two pointers; with one, getX(1) throws and onTouch's catch swallows it.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	// 触摸事件
	@SuppressLint("HandlerLeak")
	class MyWinHandler extends Handler {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOUBLE_CLICKED:
				// Runs 300 ms after the first tap and passes on how many taps landed in that
				// window.
				selected(_nClickedCount);
				_nClickedCount = 0;
				_lastClieckView = null;
				break;
			default:
				break;
			}
		}

	}

	public void onTouchClick(View v) {
		// The first tap on a view starts the 300 ms window; further taps on the same view inside
		// it only raise the count.
		if (v.equals(_lastClieckView)) {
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

	public void selected(int nClickedCount) {
		// Two or more taps on device type -1 toggle 180 mode: off with a cap of 3 when it is on
		// and _clickFlag is 0, otherwise on with a cap of 4.
		if (nClickedCount > 1 && Constants.deviceType == -1) {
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

	@SuppressLint("HandlerLeak")
	public class RecordHandler extends Handler {

		@Override
		public void handleMessage(android.os.Message msg) {

			try {

				switch (msg.what) {

				// 1001 comes from closeFirst, 103 shows the wait dialog and runs doPlay off the
				// main thread, and 1018 comes from msgRender.
				case 1001:

					Constants._isAlarmOpen = true;
					closeWait();
					break;

				case 103:

					openWait();
					new Thread(new Runnable() {
						@Override
						public void run() {
							doPlay();
						}
					}).start();

					break;

				case 1018:
					// The adapter and views are looked up once; later 1018 messages only pass the
					// list again.
					if (gridViewAdapterToday == null) {
						gridViewToday = (GridView) findViewById(R.id.cloud_msg_gridview);
						hs = (HorizontalScrollView) findViewById(R.id.cloud_msg_hs);
						gridViewAdapterToday = new RealCloudMsgAdapter(
								getApplicationContext(), gridViewToday);
						// 先初始化adapter内部数据
						gridViewAdapterToday.addItem(msgList);
					} else {
						gridViewAdapterToday.updateList(msgList);
					}

					int size = msgList.size();
					int length = 100;

					// 按最小长度设置horizontalscrollview
					// DisplayMetrics类中属性density
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					float density = dm.density;
					// All items sit in one row inside the scroll view: 3 items at density 2 give a
					// 624 px wide grid with 200 px columns.
					int gridviewWidth = (int) (size * (length + 4) * density);
					int itemWidth = (int) (length * density);

					// setParams
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					gridViewToday.setLayoutParams(params);

					// Sets the width of each column in the grid
					gridViewToday.setColumnWidth(itemWidth);

					// Sets the horizontal spacing between columns in the grid
					gridViewToday.setHorizontalSpacing(5);
					// Sets the stretch mode for columns
					gridViewToday.setStretchMode(GridView.NO_STRETCH);
					// Sets the number of columns in the grid
					gridViewToday.setNumColumns(size);
					// Sets the adapter that provides the data and the views to
					// represent the data
					// in this list
					gridViewToday.setAdapter(gridViewAdapterToday);

					break;

				default:
					break;
				}

			} catch (Exception e) {

			}

		}

	}

}
