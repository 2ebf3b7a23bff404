package com.views;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.adapter.MsgAdapter;
import com.basic.APP;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.views.analog.camera.audio.AudioQueue;
import com.views.analog.camera.encode.DecoderQueueOpengl;
import com.views.opengl.yuv.GLFrameRenderer;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Plays one cloud alarm clip. Started with no extras: the clip is Constants.evt_video
 * (evt_vsize bytes) of the camera Constants.devName. SDK.CurlSet downloads it and the SDK feeds
 * its frames into _decoderQueue while isMsgPlay is set, calling closeFirst() on the first one.
 */
public class Fun_RecordPlay extends Activity implements View.OnClickListener {
	private String TAG = Fun_RecordPlay.class.getSimpleName();

	public static Fun_RecordPlay instance = null;
	// set once the page is closing
	public boolean isClose = false;
	public boolean isMsgPlay = false;
	public long _alarmContext = 0;
	public String evt_video = "";
	public int evt_vsize = 0;
	public int evt_ManufacturerType = 0;
	public DecoderQueueOpengl _decoderQueue;
	public AudioQueue _sQueue;
	public Lock _Lock = new ReentrantLock();
	// bytes of the clip played so far
	public int byteLength = 0;
	// 1 once the first frame arrived
	public int flagOne = 0;

	public GLSurfaceView glView;
	public GLFrameRenderer renderer;
	private TextView _devName;
	private Dlg_WaitForActivity _dlgWait = null;
	private RecordHandler _handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recordplay_opengl);
		instance = this;
		_handler = new RecordHandler();

		_devName = (TextView) findViewById(R.id.dev_name);
		ImageView back = (ImageView) findViewById(R.id.btn_back_videos);
		back.setOnClickListener(this);
		findViewById(R.id.btn_play).setOnClickListener(this);

		glView = (GLSurfaceView) findViewById(R.id.gl_SurfaceViewPlay1);
		renderer = new GLFrameRenderer(glView);
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(renderer);
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// 180度机型先显示全景
		if (Constants.deviceType == -1) {
			renderer._is180Open = 1;
			renderer.changeMatrix();
		}

		_dlgWait = new Dlg_WaitForActivity(this, R.style.dialog);
		_dlgWait.setCancelable(true);
		_sQueue = new AudioQueue();
		play();
	}

	// Opened again with FLAG_ACTIVITY_REORDER_TO_FRONT: play the newly chosen clip.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		play();
	}

	/**
	 * (Re)starts the clip in Constants from its beginning.
	 */
	public void play() {
		try {
			stopMsg();
			isClose = false;
			_devName.setText(Constants.devName);
			evt_video = Constants.evt_video;
			evt_vsize = Constants.evt_vsize;
			evt_ManufacturerType = Constants.evt_ManufacturerType;
			if (evt_video == null || evt_video.equals("")) {
				APP.ShowToast(getString(R.string.Err_recordvide_null));
				return;
			}
			openWait();
			_decoderQueue = new DecoderQueueOpengl(renderer);
			_decoderQueue.Start();
			_sQueue.Start();
			flagOne = 0;
			byteLength = 0;
			_alarmContext = SDK.CurlSet();
			isMsgPlay = true;
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	// 停止下载和播放
	public void stopMsg() {
		_Lock.lock();
		try {
			isMsgPlay = false;
			if (_alarmContext != 0) {
				SDK.CleanPool(_alarmContext);
				SDK.CurldownloadFinish(_alarmContext);
				_alarmContext = 0;
			}
			if (_decoderQueue != null) {
				_decoderQueue.Stop();
				_decoderQueue = null;
			}
			if (_sQueue != null) {
				_sQueue.Stop();
			}
			if (renderer != null) {
				renderer.stopCloud();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		} finally {
			_Lock.unlock();
		}
	}

	/**
	 * Ends playback and closes the page (also used when a push notification is opened).
	 */
	public void stop() {
		isClose = true;
		stopMsg();
		closeWait();
		// 允许再次打开报警录像
		Constants._isAlarmOpen = true;
		MsgAdapter._isOpenAlarm = true;
		finish();
	}

	/**
	 * The first frame of the clip is on its way.
	 */
	public void closeFirst() {
		_handler.sendEmptyMessage(1001);
	}

	public void openWait() {
		try {
			_dlgWait.show();
			_dlgWait.UpdateText(getText(R.string.Video_NetWork_reload).toString());
		} catch (Exception e) {
		}
	}

	private void closeWait() {
		try {
			if (_dlgWait != null && _dlgWait.isShowing()) {
				_dlgWait.dismiss();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_videos:
			stop();
			break;
		case R.id.btn_play:
			play();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stop();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		closeWait();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isClose = true;
		stopMsg();
		if (_sQueue != null) {
			_sQueue.closeAudio();
			_sQueue = null;
		}
		if (renderer != null) {
			renderer.destroy();
		}
		Constants._isAlarmOpen = true;
		MsgAdapter._isOpenAlarm = true;
		if (instance == this) {
			instance = null;
		}
	}

	@SuppressLint("HandlerLeak")
	class RecordHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1001:
				Constants._isAlarmOpen = true;
				closeWait();
				break;
			default:
				break;
			}
		}
	}
}
