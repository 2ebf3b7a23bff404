package com.views.opengl;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.adapter.Message;
import com.alibaba.fastjson.JSONArray;
import com.basic.APP;
import com.ctrl.XImageBtn;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.DateUtil;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

@SuppressLint({"WrongCall", "NewApi", "ClickableViewAccessibility", "SimpleDateFormat"})
public class Fun_RealPlayerOpenGL extends Activity implements
        View.OnClickListener, View.OnTouchListener, SurfaceTexture.OnFrameAvailableListener {

    private String TAG = Fun_RealPlayerOpenGL.class.getSimpleName();
    public boolean isPlayBack = false;
    Handler taskHandler = new Handler();

    private int isowner;
    private int isNvr;
    private int devAudioInput;
    private int devAudioOutput;
    private Runnable mPollTask;

    public boolean _isTalking;
    private boolean _isScreen;
    private boolean _isRightsTalk;
    public boolean _bSound;
    private int _talkFlag;
    private LinearLayout talk_record;
    private XImageBtn _btnTalk;
    private XImageBtn _btnTalk2;
    private XImageBtn _audio;
    private XImageBtn _audio2;
    private TextView _result;
  
    int _nClickedCount;
    View _lastClieckView;


    @SuppressLint("HandlerLeak")
    class MyWinHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            try {
                switch (msg.what) {
                    // Hands over the accumulated click count, then resets it and the last view for
                    // the next run of clicks.
                    case 100:
                        selected(_nClickedCount);
                        _nClickedCount = 0;
                        _lastClieckView = null;
                        break;
                }
            } catch (Exception e) {
            }
        }
    }

    private MyHandler _handler = null;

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

                            // Talk is refused during playback, on an NVR, or when the device has
                            // neither audio input nor output; the event is still consumed.
                            if (isPlayBack || isNvr == 1
                                    || devAudioInput == 0 && devAudioOutput == 0) {
                                APP.ShowToast(getText(
                                        R.string.Video_realPlayer_tip)
                                        .toString());
                                return true;
                            }
                            
                            // Talking and sound are exclusive in these global flags; release swaps
                            // them back.
                            Constants.isOpenTalk = true;
                            Constants.isOpenSound = false;

                            // _isScreen picks which of the two button pairs shows the state.
                            if (_isScreen) {
                                _btnTalk2.SetImages(R.drawable.home_list_video_pre, R.drawable.home_list_video_pre);
                                _audio2.SetImages(R.drawable.home_list_sound, R.drawable.home_list_sound);
                            } else {
                                _btnTalk.SetImages(R.drawable.home_list_video_pre, R.drawable.home_list_video_pre);
                                _audio.SetImages(R.drawable.home_list_sound, R.drawable.home_list_sound);
                            }

                            // _talkFlag makes TalkCtrl start (1) go out once per press, and stop
                            // (2) on release only after a start.
                            if (_talkFlag == 0) {
                                _talkFlag = 1;
                                SDK.TalkCtrl(SDK._sessionIdContextTalk, 1);
                            }

                            // Message 103 is sent only on the first press while not already
                            // talking.
                            if (!_isTalking) {
                                _isTalking = true;
                                _handler.sendEmptyMessage(103);
                            }

                            talk_record.setVisibility(View.VISIBLE);
                            // Every accepted press starts a new thread running mPollTask.
                            Thread thread = new Thread(mPollTask);
                            thread.start();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // 判断是否有权限
                        if (isowner == 0 && !_isRightsTalk) {
                            // no right to talk: nothing to stop
                        } else {
                        	
                            // Same exits as on press, except only a missing audio input is tested.
                            if (isPlayBack || isNvr == 1 || devAudioInput == 0 ) {
                                return true;
                            }
                            
                            
                            Constants.isOpenTalk = false;
                            Constants.isOpenSound = true;

                            talk_record.setVisibility(View.GONE);

                            // This removes only copies of mPollTask posted to taskHandler; it does
                            // not stop the thread started on press.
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
    private ScaleScrollView scrollView;
    private RecordTimeBean m_dirInfo;
    private List<RecordTimeBean> dirInfoList;
    private static String startTime; // 开始时间
    private static String endTime; // 结束时间
    private Button prevday, nextday; // 前一天,后一天
    private ImageView mQrLineView;
    private boolean mQrLineIsShow = false;
   
    /**
	 * 录像回调用的
	 */
	@SuppressLint("HandlerLeak")
	public final class VideoBackHandler extends Handler {

		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what) {
				case 1: // 获取录像列表
					Bundle data = msg.getData(); 	
					
					int _result = data.getInt("_result");				
					
					// Each entry of file_list needs start_time, stop_time and type; a missing type
					// unboxes null and throws, which the catch below logs, dropping the rest of
					// the message.
					Iterator<Object> iter = JSONArray.parseArray(data.getString("file_list")).listIterator();
					while (iter.hasNext()) {						
						com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) iter.next();
						startTime = obj.getString("start_time");
						endTime = obj.getString("stop_time");
						int type = obj.getInteger("type");
						// Entries whose start equals their stop are skipped. Kept entries are
						// appended; dirInfoList is not cleared here, so repeated messages
						// accumulate.
						if(!startTime.equals(endTime)){
							RecordTimeBean bean = new RecordTimeBean();
							Date date1 = DateUtil.convertString2Date(startTime, "yyyy-MM-dd HH:mm:ss");
							Date date2 = DateUtil.convertString2Date(endTime, "yyyy-MM-dd HH:mm:ss");
							// These locals shadow the static startTime and endTime fields, which
							// keep the strings of the last parsed entry.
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
					
					// 表示加载完成
					if (_result == 0) {
						// A result of 0 marks the final batch. With an empty list this get throws
						// and everything after it is skipped.
						m_dirInfo = dirInfoList.get(0);
						System.out.println("test22  ===== _result = 0[dirInfoList size] = "+ dirInfoList.size() +"  isload="+scrollView._isLoad);
						
						RecordTimeBean b = dirInfoList.get(dirInfoList.size() -1);
						// The static endTime becomes the stop of the last bean, e.g. "2020-01-01
						// 10:30:00" read back in the same pattern.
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
						
						// Only one day button is re-enabled per message, prevday first.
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
					// Clears the loading marker so another load can begin.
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

			// The base handler runs after the cases, even when one threw.
			super.handleMessage(msg);
		}
	}

}
