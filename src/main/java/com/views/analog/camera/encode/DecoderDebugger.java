package com.views.analog.camera.encode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.utils.ExceptionsOperator;
import com.utils.LogUtil;

import java.nio.ByteBuffer;

/**
 * Hardware H.264 decoder (MediaCodec) that renders straight onto the player's Surface.
 * canDecode is switched by the player; flag 0 marks a new stream, so the decoder is flushed
 * before its next frame; decoderSuccess turns 1 once a frame has been rendered.
 */
public class DecoderDebugger {
	private static final String TAG = "DecoderDebugger";
	private static final String MIME = "video/avc";

	public int flag = 0;
	public boolean canDecode = false;
	public int decoderSuccess = 0;

	private MediaCodec _codec = null;
	private MediaCodec.BufferInfo _info = new MediaCodec.BufferInfo();
	private long _pts = 0;

	public DecoderDebugger(Surface surface, Context context) {
		try {
			MediaFormat format = MediaFormat.createVideoFormat(MIME, 1920, 1080);
			_codec = MediaCodec.createDecoderByType(MIME);
			_codec.configure(format, surface, null, 0);
			_codec.start();
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			if (_codec != null) {
				_codec.release();
			}
			_codec = null;
		}
	}

	/**
	 * Whether this device has a working H.264 decoder.
	 */
	public boolean isCanDecode() {
		return _codec != null;
	}

	/**
	 * Decodes one frame (Annex-B) and renders what is ready; returns -1 on error.
	 */
	public int decoder(byte[] buffer, int length) {
		if (_codec == null) {
			return -1;
		}
		try {
			if (flag == 0) {
				// 新的码流，丢弃旧数据
				_codec.flush();
				flag = 1;
			}
			int in = _codec.dequeueInputBuffer(10000);
			if (in >= 0) {
				ByteBuffer input = _codec.getInputBuffer(in);
				input.clear();
				input.put(buffer, 0, length);
				_codec.queueInputBuffer(in, 0, length, _pts, 0);
				_pts += 40000;
			}
			int out = _codec.dequeueOutputBuffer(_info, 0);
			while (out >= 0 || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				if (out >= 0) {
					_codec.releaseOutputBuffer(out, true);
					decoderSuccess = 1;
				}
				out = _codec.dequeueOutputBuffer(_info, 0);
			}
			return 0;
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			return -1;
		}
	}

	public void close() {
		try {
			if (_codec != null) {
				_codec.stop();
				_codec.release();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
		_codec = null;
		canDecode = false;
		decoderSuccess = 0;
	}
}
