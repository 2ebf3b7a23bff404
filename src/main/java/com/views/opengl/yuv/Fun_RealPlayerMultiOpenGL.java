package com.views.opengl.yuv;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bean.DevCart;
import com.prilalix.prilalix.R;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.views.BaseApplication;
import com.views.analog.camera.encode.DecoderQueueOpengl;

import java.util.List;

/**
 * Live view of up to four channels at once (extra "RealPlayer_devices", the DevCarts picked in the
 * multi-channel list). Window i connects its channel like the single player: connectChannelP2P_device
 * with window index i, then P2PCreateChannel on the session it answers; frames go through that
 * window's DecoderQueueOpengl to its GLFrameRenderer.
 */
public class Fun_RealPlayerMultiOpenGL extends Activity implements View.OnClickListener {
	public static Fun_RealPlayerMultiOpenGL instance = null;
	private final String TAG = "Fun_RealPlayerMultiOpenGL";
	private static final int[] GL_IDS = { R.id.multi_gl1, R.id.multi_gl2, R.id.multi_gl3, R.id.multi_gl4 };
	private static final int[] TXT_IDS = { R.id.multi_txt1, R.id.multi_txt2, R.id.multi_txt3, R.id.multi_txt4 };
	// The fluent stream suits a quarter of the screen.
	private final int _stream = 1;
	private List<DevCart> _devCarts;
	private int _count = 0;
	private GLFrameRenderer[] _renderers = new GLFrameRenderer[4];
	private DecoderQueueOpengl[] _decoderQueues = new DecoderQueueOpengl[4];
	private TextView[] _labels = new TextView[4];
	private long[] _contexts = new long[4];
	private long[] _connectIds = new long[4];
	private boolean _isClosed = false;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.realplay_multi);
		BaseApplication.getInstance().addActivity(this);
		instance = this;
		findViewById(R.id.nav_btn_back).setOnClickListener(this);
		_devCarts = (List<DevCart>) getIntent().getSerializableExtra("RealPlayer_devices");
		_count = Math.min(_devCarts.size(), 4);
		for (int i = 0; i < _count; i++) {
			GLSurfaceView glView = (GLSurfaceView) findViewById(GL_IDS[i]);
			_renderers[i] = new GLFrameRenderer(glView);
			glView.setEGLContextClientVersion(2);
			glView.setRenderer(_renderers[i]);
			glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			_labels[i] = (TextView) findViewById(TXT_IDS[i]);
			_labels[i].setText(title(i) + " " + getString(R.string.events_connecting));
			// 1 = camera, as Fun_Cloud.devType for a device opened from the list.
			SDK.DataSourceDeviceType(1);
			int nRet = SDK.connectChannelP2P_device(_devCarts.get(i).getDeviceInfo().sid, i, new ConnectHandler(i));
			if (nRet != 0) {
				_labels[i].setText(title(i) + " " + SDK.GetErrorStr(nRet));
			}
		}
	}

	private String title(int index) {
		DevCart cart = _devCarts.get(index);
		return cart.getDeviceInfo().devname + " CH" + cart.getChannelNum();
	}

	/**
	 * The YUV sink of the window that plays session ctx, or null: the SDK feeds each quad window's
	 * frames here as it feeds Fun_RealPlayerOpenGL.instance._decoderQueue for the single player.
	 */
	public DecoderQueueOpengl getDecoderQueue(long ctx) {
		for (int i = 0; i < _count; i++) {
			if (ctx != 0 && _contexts[i] == ctx) {
				return _decoderQueues[i];
			}
		}
		return null;
	}

	// Answer of connectChannelP2P_device for one window: Bundle {Context, Status, connectID}.
	@SuppressLint("HandlerLeak")
	class ConnectHandler extends Handler {
		private int _index;

		ConnectHandler(int index) {
			_index = index;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				Bundle bdData = msg.getData();
				long lContext = bdData.getLong("Context");
				int nStatus = bdData.getInt("Status");
				// A session that opens after the screen closed is closed at once.
				if (_isClosed) {
					if (nStatus == 0) {
						SDK.P2PClose(lContext);
					}
					return;
				}
				if (nStatus == 0) {
					_contexts[_index] = lContext;
					_connectIds[_index] = bdData.getLong("connectID");
					SDK.SetDecoderModel(1, lContext);
					// DevCart channels are 1-based, the SDK's are 0-based like DeviceParcel.channelNo.
					int playId = SDK.P2PCreateChannel(lContext, _devCarts.get(_index).getChannelNum() - 1, _stream, 20, 10000, 352, 288);
					if (playId >= 0) {
						_decoderQueues[_index] = new DecoderQueueOpengl(_renderers[_index]);
						_decoderQueues[_index].Start();
						_labels[_index].setText(title(_index));
					} else {
						_labels[_index].setText(title(_index) + " " + SDK.GetErrorStr(playId));
					}
				} else {
					_labels[_index].setText(title(_index) + " " + SDK.GetErrorStr(nStatus));
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}
	}

	// Closes every window's channel and session.
	private void closeAll() {
		if (_isClosed) {
			return;
		}
		_isClosed = true;
		for (int i = 0; i < _count; i++) {
			try {
				if (_decoderQueues[i] != null) {
					_decoderQueues[i].Stop();
				}
				if (_contexts[i] != 0) {
					SDK.P2PCloseChannel(_contexts[i], _devCarts.get(i).getChannelNum() - 1, _stream);
					SDK.P2PClose(_contexts[i]);
					SDK.RemoveChannelPlayContext(_connectIds[i]);
					_contexts[i] = 0;
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}
	}

	/**
	 * Leaves the quad view: closes all channels and finishes (back, or a tapped push notification).
	 */
	public void exitDeleteDevice() {
		closeAll();
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nav_btn_back) {
			exitDeleteDevice();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitDeleteDevice();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		closeAll();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
