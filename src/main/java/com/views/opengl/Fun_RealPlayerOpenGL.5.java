package com.views.opengl;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.adapter.Message;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ctrl.XButton;
import com.ctrl.XImageBtn;
import com.prilalix.prilalix.R;
import com.utils.BitmapUtils;
import com.utils.Constants;
import com.utils.DensityUtil;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.LogUtil;
import com.views.Dlg_WaitForActivity;
import com.views.Fun_Cloud;
import com.views.analog.camera.audio.AudioQueue;
import com.views.analog.camera.encode.DecoderDebugger;
import com.views.analog.camera.encode.DecoderQueueOpengl;
import com.views.opengl.yuv.GLFrameRenderer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"WrongCall", "NewApi", "ClickableViewAccessibility", "SimpleDateFormat"})
public class Fun_RealPlayerOpenGL extends Activity implements View.OnClickListener,
        View.OnTouchListener, SurfaceTexture.OnFrameAvailableListener {
    private String TAG = Fun_RealPlayerOpenGL.class.getSimpleName();
    public static boolean isPlay = false;
    public static boolean isGpu = false;
    private FrameLayout framelayout;
    public GLSurfaceView glView;
    public GLFrameRenderer renderer;
    private LinearLayout.LayoutParams params;
    private int[] pixels;
    public boolean isPlayBack = false;
    public boolean isMsgPlay = false;
    private MyHandler _handler = null;
    private Dlg_WaitForActivity _dlgWait = null;
    public static int _paly = 0;
    public AudioQueue _sQueue;
    public DecoderQueueOpengl _decoderQueue;
    private static int index = -1;
    public static boolean _runFlag = true;
    private byte[] m_imageData;
    private Bitmap m_imageBitmap;
    private LinearLayout flow;
    private Calendar calendar;
    public DecoderDebugger _decoderDebugger;
    private int channelNo;
    private int isowner;
    private int isNvr;
    private boolean _isRightsRecord;
    private String devName;
    private String devSid;
    private static String startTime;
    private static String endTime;
    private static String yyyyMMdd;
    private TextView p2pError;
    private List<RecordTimeBean> dirInfoList;
    private int _stream;
    public boolean _isBack;
    private XImageBtn _cut2;
    private boolean _isScreen;
    private XImageBtn _cut;
    private LinearLayout linear_card;
    private int backFlag;
    long t1;
    private boolean isUpdateView;
    private int screenCount;
    private XButton _cardBtn;
    private int i_flag;
    public boolean isStop;
    private int p2p_Count;
    private int videoWindowIndex;
    private int _type;
    @SuppressLint("HandlerLeak")
    private Handler connectChannelP2PHandler;
    @SuppressLint("HandlerLeak")
    private Handler alarmConnectChannelP2PHandler;
    private boolean isP2PError;
    public Timer _timer;
    int _backFlag;
    int _i;
    public String _fileName;
    public boolean _snapImg;
    private boolean _isRecording;
    public boolean _isTalking;

    private void layout() {
        // pixels holds width then height. Landscape fills the whole screen. Portrait gives the
        // video the top third, e.g. a 1920 px tall screen gives 640 px. The flow overlay then sits
        // 15 dp above the video's bottom edge.
        if (pixels[0] > pixels[1]) { // 横屏播放
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            params.height = pixels[1];
            params.width = pixels[0];
            framelayout.setLayoutParams(params);
            renderer.scaleBase = 0.4f;
            // Forces _is180Open to 1 for device type -1. changeMatrix runs only when the value
            // actually changes.
            if (Constants.deviceType == -1 && renderer._is180Open != 1) {
                renderer._is180Open = 1;
                renderer.changeMatrix();
            }

        } else {// 竖屏播放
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

    // Takes a still from the current frame for _snapImg. Each call is one attempt, and up to 9
    // attempts are made (screenCount 1 to 9). An attempt succeeds once snapPic reports at least 50
    // KB. The 10th call gives up, posts message 100 and re-enables the snapshot button.
    public void h264DecoderSnapImg(byte[] buffer, int length) {
        try {
            if (_snapImg) {
                screenCount++;
                if (screenCount < 10) {
                    if (m_imageData == null) {
                        // Allocated once on first use and reused for every later snapshot of this
                        // activity.
                        m_imageData = new byte[12288000];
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

    public void setBitmap() {
        // Renders only while isStop is set. stop() clears it.
        if (isStop) {
            glView.requestRender();
        }
    }

    // Nothing is decoded until a frame with flag 1 arrives. That first frame also closes the wait
    // dialog. If the decoder returns -1, i_flag drops back to 0, so decoding waits again for the
    // next flag 1 frame.
    public void h264Decoder(byte[] buffer, int length, int flag) {
        try {
            if (_decoderDebugger.canDecode) {
                if (i_flag == 0 && flag == 1) {
                    i_flag = 1;
                    closeWait();
                }
                if (i_flag == 1) {
                    // Snapshots are only attempted on flag 1 frames.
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

    public void stop() {
        try {
            // isStop guards teardown so it runs once per play session. Recording is stopped before
            // the decoder and queues are released.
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
                    // Each stored session is stopped the same way: playback sessions go through
                    // PlaybackCtrl, live ones through P2PCloseChannel. Every session is then
                    // passed to P2PClose before the map is cleared.
                    for (Map.Entry<String, Object> entry : SDK._ChannelPlayContext.entrySet()) {
                        long _sessionId = FileUtil.ConvertStringToLong(entry.getValue().toString(), -1L);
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

    public synchronized void doPlay(int type) {
        // 每次连接前释放内存
        Runtime.getRuntime().gc();
        try {
            _type = type;

            SDK.DataSourceDeviceType(Fun_Cloud.devType);

            LogUtil.d(TAG, "SDK.P2PConnect  start.....SDK._connectId=" + SDK._connectId + " SDK._connectId=" + SDK._connectId);

            long t1 = System.currentTimeMillis();
            // Runs on the reconnect Timer thread as well as from callers, hence synchronized.
            int nRet = SDK.connectChannelP2P_device(devSid, videoWindowIndex - 1, connectChannelP2PHandler);

            // Queued on every attempt, including retries, so several delayed 110 messages can be
            // pending at once.
            _handler.sendEmptyMessageDelayed(110, 12000L);
            long t2 = System.currentTimeMillis();
            LogUtil.d(TAG, "SDK.P2PConnect 实时 return= " + nRet + " time= " + Long.toString(t2 - t1) + " devSid = " + devSid + " devName = " + devName + " channelNo = " + channelNo);
            System.out.println("test22  doPlay = nRet= " + nRet);
            // 0 ends the retry timer. -1997 and -1998 fail at once. Any other code is counted, and
            // only the third such failure is reported. p2p_Count is reset only in errorP2PConnect.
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

    public synchronized void doBackPlay(String startTime, String endTime) {
        try {
            // Any earlier playback connection is stopped before a new one is opened.
            stopConnentBack();
            SDK.DataSourceDeviceType(Fun_Cloud.devType);
            int nRet = SDK.connectChannelP2P_device(devSid, videoWindowIndex - 1, alarmConnectChannelP2PHandler);
            LogUtil.i(TAG, "SDK.P2PConnect [doBackPlay] return= " + nRet + " devSid = " + devSid + " devName = " + devName + " channelNo = " + channelNo + " SDK._connectId=" + SDK._connectId);
            // Failures before the third trigger another attempt through message 1002. The third is
            // reported as an error.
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
            // Clearing _runFlag makes any running reconnect timer skip doPlay from now on.
            // Resetting p2p_Count lets the next series of attempts start from zero.
            _runFlag = false;
            p2p_Count = 0;

        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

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
                    // Error -4996 is not shown during message playback.
                    if (isMsgPlay && nRet == -4996) {
                    } else {
                        closeWait();
                        Toast.makeText(this, SDK.GetErrorStr(nRet), Toast.LENGTH_LONG).show();
                        // After a P2P error the card button no longer responds.
                        _cardBtn.setOnClickListener(null);
                        isP2PError = true;
                    }
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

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

    public void showGpu() {
        if (_decoderDebugger.isCanDecode()) {
            _handler.sendEmptyMessage(201);
        } else {
            _handler.sendEmptyMessage(107);
        }

    }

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

    // _runFlag is cleared only when a timer actually existed.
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

    // Local storage support is cached per devSid in "Info_Login": 0 means unknown, so the device
    // is asked; 1 means load the record list for yyyyMMdd; 2 means message 1003. NVRs are always
    // treated as 1. _backFlag makes the record list load only once.
    public void getVideoBlack() {
        try {
            if (linear_card.getVisibility() != View.GONE) {
                if (isowner == 1 || _isRightsRecord) {
                    if (!isPlayBack) {
                        SharedPreferences sharedPreferences = getSharedPreferences("Info_Login", Context.MODE_PRIVATE);
                        int isLocalSave = sharedPreferences.getInt(devSid, 0);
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

    @SuppressLint("UseValueOf")
    public void setIsLocalStore(String result) {
        try {
            if (result != null && !result.equals("")) {
                SharedPreferences sharedPreferences = getSharedPreferences("Info_Login", Context.MODE_PRIVATE);
                JSONObject jsonObject = JSON.parseObject(result);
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

    public void updateTimeView(int year, int month, int day, int hour, int minute, int second) {
        // Only every 10th call updates the calendar and posts 306. Year and month arguments are
        // not used.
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

    @SuppressLint("SimpleDateFormat")
    public String getFileName() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String strDate = sdf.format(date);
        String s;
        // Calendar.MONTH is zero-based, so 1 is added. Single digits are padded, e.g. index 2
        // becomes "03".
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
        path = path + strDate + devName + ".bmp";
        // Spaces, hyphens and colons are removed from the whole path, including devName, after the
        // directory has been created.
        path = path.replace(" ", "");
        path = path.replace("-", "");
        path = path.replace(":", "");
        return path;
    }
    public void screenshot(Bitmap bitmap){
        if (snapPic(bitmap, _fileName) >= 50 * 1024) {
            _snapImg = false;
            // Re-enables whichever snapshot button matches the current screen mode.
            if (_isScreen) {
                _cut2.setClickable(true);
            } else {
                _cut.setClickable(true);
            }
        }
    }

}
