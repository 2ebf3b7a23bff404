/*
 * Captures microphone PCM on a worker thread and keeps a level reading that callers poll through
 * volume. Start and Stop are synchronized on the instance, and Start does nothing while a thread
 * exists. Stop clears the flag, drops _thread and releases the recorder. The worker leaves its
 * loop once it sees runFlag false, finds the recorder gone, or its read throws.
 */
package com.views.analog.camera.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.utils.ExceptionsOperator;
import com.utils.LogUtil;

/**
 * Talk microphone: records 8 kHz, 16-bit mono PCM on its own thread while started and keeps the
 * level of the last block in volume (decibels, about 30 when quiet, above 40 when speaking).
 */
public class AudioRecorder implements Runnable {
	private static final String TAG = "AudioRecorder";
	private static final int SAMPLE_RATE = 8000;

	public int volume = 0;

	private AudioRecord _record = null;
	private Thread _thread = null;
	private volatile boolean runFlag = false;

	public AudioRecorder() {
	}

	public synchronized void Start() {
		if (_thread != null) {
			return;
		}
		try {
			int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			_record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 640) * 2);
			_record.startRecording();
			runFlag = true;
			_thread = new Thread(this, TAG);
			_thread.start();
		} catch (Exception e) {
			// 没有录音权限或麦克风被占用
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			release();
		}
	}

	public synchronized void Stop() {
		runFlag = false;
		_thread = null;
		release();
		volume = 0;
	}

	private void release() {
		try {
			if (_record != null) {
				if (_record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					_record.stop();
				}
				_record.release();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
		_record = null;
	}

	public void run() {
		// 每块 40 ms
		short[] buffer = new short[320];
		while (runFlag) {
			AudioRecord record = _record;
			if (record == null) {
				break;
			}
			int n;
			try {
				n = record.read(buffer, 0, buffer.length);
			} catch (Exception e) {
				// released by Stop
				break;
			}
			if (n <= 0) {
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			long sum = 0;
			for (int i = 0; i < n; i++) {
				// Each square is at most 32768², about 1.07e9, which fits in an int; the long sum
				// holds 320 of them.
				sum += buffer[i] * buffer[i];
			}
			double mean = sum / (double) n;
			// volume is 10·log10 of the mean square: a mean of 10000 (RMS 100) gives 40, and a
			// mean of 1 or less gives 0.
			volume = mean > 1 ? (int) (10 * Math.log10(mean)) : 0;
		}
	}
}
