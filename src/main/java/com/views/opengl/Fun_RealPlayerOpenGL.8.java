package com.views.opengl;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import com.adapter.Message;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.basic.APP;
import com.prilalix.prilalix.R;
import com.plugin.http.OkHttpUtils;
import com.plugin.http.callBack.StringCallback;
import com.utils.Constants;
import com.utils.DateUtil;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.views.opengl.yuv.GLFrameRenderer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "WrongCall", "NewApi", "ClickableViewAccessibility", "SimpleDateFormat" })
public class Fun_RealPlayerOpenGL extends Activity implements
		View.OnClickListener, View.OnTouchListener, SurfaceTexture.OnFrameAvailableListener {

	public GLSurfaceView glView;
	public GLFrameRenderer renderer;
	protected MyWinHandler _mHandler;
	private LinearLayout footer;
	View _lastClieckView;  //最近一次点击的view
	private LinearLayout.LayoutParams params;
	private float mDownY;
	float tempX;
	private float mPreviousY;
	private float mPreviousX;
	private float mDownX;
	private float mDownX2;
	private float mCurrentPosX;
	private float mCurrentPosY;
	private int _direction;
	private List<Message> msgList,msgListYesterday;
	LinearLayout cloudfooter;
	private boolean isBottom;
	private String nTime,sTime;
	private int pageNo_T,pageNo_Y;
	private boolean isLastPage;
	private LinearLayout linear_Yesterday;
	private int _stream;
	private String TAG = Fun_RealPlayerOpenGL.class.getSimpleName();
	private MyHandler _handler = null;

	/** 加载昨天和今天的云消息**/
	private void getCloudMsgListBytDay() {
		// Only the thread start is guarded. Exceptions thrown inside run are not caught here.
		try{
			new Thread(new Runnable() {
				@Override
				public void run() {
					System.out.println("test22 加载今天数据  start..........");
					nTime = DateUtil.getCurrentStringDate();
					Date nowDate = DateUtil.convertString2Date(nTime);
					sTime = DateUtil.convertDate2String(DateUtil.getDateAddDays(nowDate, -1), "yyyy-MM-dd") ;
					// sTime is set before either request so that msgRender can tell the two
					// responses apart by comparing the day string against nTime and sTime. Both
					// are "yyyy-MM-dd" days, yesterday and today.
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
		try {
			HashMap<String,String> params=new HashMap<String,String>();
			params.put("userId", Constants.userid);
			params.put("sid", devSid);
			params.put("startTime", time+" 00:00:00");
			params.put("endTime", time+" 23:59:59");
			params.put("pageSize", "10");
			// Page counters are only advanced and sent when _direction is 1. Otherwise the request
			// carries no pageNo. The counter is increased before the request, so the first paged
			// call asks for page 1 when the counter starts at 0.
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
					// A null or empty response is ignored, and the loading footer is not closed.
					if(response!=null&&!response.equals("")){
						try {
							JSONObject jsonObject=new JSONObject(response);
							String data=jsonObject.getString("data");
							if ("nologin".equals(data)) {
								LogUtil.d(TAG, "报警信息..session超时");
								isLastPage=false;
							}else{
								// An empty array counts as the end of the list only once either
								// counter has passed 1. An empty first page still goes through
								// msgRender.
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
		try {
			if(!data.equals("{}")){
				if(time.equals(nTime)){
					JSONArray array = JSON.parseArray(data);
					for (int i = 0; i < array.size(); i++) {
						Message m = JSON.toJavaObject((JSON) array.get(i), Message.class);
						// Entries with no picture key, or with "NoSuchKey", are dropped. The
						// titles below are shown based on the raw array size, so they can appear
						// even when every entry was dropped.
						if(!(m.evt_picture==null||m.evt_picture.equals("")||m.evt_picture.equals("NoSuchKey"))){
							msgList.add(m);
						}
					}

					if((findViewById(R.id.cloud_listite_title_today).getVisibility()==View.GONE)&&array.size()>0){
						findViewById(R.id.cloud_listite_title_today).setVisibility(View.VISIBLE);
						findViewById(R.id.iv_today1).setVisibility(View.VISIBLE);
						findViewById(R.id.iv_today2).setVisibility(View.VISIBLE);
						findViewById(R.id.cloud_msg_hs).setVisibility(View.VISIBLE);
					}
					// 1018 signals the today list and 1019 the yesterday list to _handler.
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
		try {
			isBottom=false;
			// INVISIBLE keeps the footer's layout space.
			if(cloudfooter.getVisibility()!=View.INVISIBLE)
				cloudfooter.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}
	}

	/** 手势放大缩小的变化 **/
	public static float change = 0.1f;
	// 手势放大缩小
	private int mode = 0;// 0—初始状态 1—拖动状态 2—缩放状态
	float oldDist;
	// 0 初始状态下手势 1 最小缩放时拖动 2 纵向拖动放大
	private int flag = 0;
	float base;
	private int MaxZomm;// 缩放上限，母机为3或4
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
						// The touch counts as a tap only if the finger moved less than 6 px
						// horizontally between down and up.
						if (Math.abs(mDownX - mDownX2) < 6.0f) {
							onTouchClick(arg0);
						}
						if (flag == 1) {
							renderer.xAngle = 0;
							renderer.yAngle = 0;
							renderer.scaleX = renderer.scaleInitX;
							renderer.scaleY = renderer.scaleInitY;
							flag = 0;
						}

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

							// When X is clamped and Y is out of range too, a base of 70 or more is
							// lowered to 40 before Y is clamped. For example, at scaleX 2.5 X is
							// limited to 70 but Y to 40. The lowered base stays in the field for
							// later moves.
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
							// The fisheye limits are in renderer angle units. tempX keeps the X
							// value from before clamping, for the zoom-out check.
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
						if (gapLenght == 0) {
							break;
						}
						// Pinch changes of 15 px or less are ignored and oldDist is kept, so small
						// movements add up until they pass 15.
						if (Math.abs(gapLenght) > 15) {// gapLenght
							// 是两点距离的变化 当 >0的时候是放大 <0的时候是缩小
							if (gapLenght > 0) {
								// Zoom stops only after scaleX exceeds MaxZomm. With steps of 0.1
								// it can end up to 0.1 above the limit.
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
								// At or below the initial scale, device type -1 outside 180 mode
								// keeps shrinking. Once it drops below 1, it switches into 180
								// mode and raises the limit to 4. Every other case snaps back to
								// the initial scale.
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
						// Panning uses 0.002 per pixel for xAngle and 0.1 for mAngle. A 50 px drag
						// adds 0.1 and 5.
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
								// This grows the scale by 0.03 per move event, slower than a pinch
								// step.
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
					// The view is redrawn here only when _stream is 0.
					if(_stream==0) glView.requestRender();//更新 glsurfaceView 显示
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger closer than 10 px does not start a pinch.
					if (caluDist(event) > 10f) {
						mode = 2;
						oldDist = caluDist(event);
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// After a finger is lifted, mode 0 makes later moves do nothing, and the final
					// UP is not treated as a tap.
					mode = 0;
					break;
			}
			// These are updated after every event, including DOWN, so the first move delta is
			// measured from the touch-down point.
			mPreviousY = y;
			mPreviousX = x;
		} catch (Exception e) {
		}
		return true;
	}

	/** 获取两点之间的距离 **/
	public float caluDist(MotionEvent event) {
		// Reads pointers 0 and 1. It is reached only after a second pointer has gone down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
	}

	int _nClickedCount;//连击次数  
	//短时间内连击 切换母机显示模式
	public void onTouchClick(View window) {
		// Only the first click on a view posts message 100 with a 300 ms delay. Later clicks on
		// the same view only raise the count.
		if (window.equals(_lastClieckView) ) {//是否同窗口
			_nClickedCount++;//增加点击数
		} else {
			_nClickedCount = 1;//重置次数
			//延迟检测连击次数
			android.os.Message msg = new android.os.Message();
			msg.what = 100;
			msg.obj = window;//传递过去检测的View
			_mHandler.sendMessageDelayed(msg, 300);
			//当要消息到达时，最后一个点击的view 要和消息的view是不是同一个
		}
		_lastClieckView = window;
	}

	//选中
	public void selected(int count) {
		// A multi-click switches device type -1 between 180 mode (limit 4) and normal mode (limit
		// 3). _clickFlag decides which way it goes.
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
		// A single click toggles the footer only while _isScreen is set.
		if(count == 1&&_isScreen) {
			if(footer.getVisibility()==View.GONE){
				footer.setVisibility(View.VISIBLE);
			}else if(footer.getVisibility()==View.VISIBLE){
				footer.setVisibility(View.GONE);
			}
		}
	}

	int _clickFlag;

	private boolean _isScreen;
	private int _subUserState; //用户权限状态
	private String devSid;
	private boolean _isRightsTalk,_isRightsRecord;
	//获取子账户权限信息
	public void getSubUserRights() {
		// Bit 8 grants talk and bit 2 grants record. If devSid is not in the list, the flags keep
		// their previous values. If it appears more than once, the last match wins.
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
}
