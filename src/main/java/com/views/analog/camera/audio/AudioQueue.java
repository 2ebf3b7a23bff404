/*
 * Buffers incoming PCM blocks and plays them in order on a worker thread. OnAudioData copies each
 * block into the queue under the queue's lock and wakes the worker. run waits on that lock, takes
 * one block and writes it outside the lock, so a blocking write doesn't hold up incoming data. The
 * track is static, so every instance shares it; Start creates it only if none exists.
 */
package com.views.analog.camera.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.utils.ExceptionsOperator;
import com.utils.LogUtil;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Plays the device's sound: 8 kHz, 16-bit mono PCM handed in through OnAudioData is queued and
 * written to one AudioTrack (_talkAudio) by a single thread. Stop pauses, closeAudio releases.
 */
public class AudioQueue implements IAudioData, Runnable {
	private static final String TAG = "AudioQueue";
	private static final int SAMPLE_RATE = 8000;

	public static AudioTrack _talkAudio = null;

	private Queue<byte[]> queue = new LinkedList<byte[]>();
	private Thread _thread = null;
	private boolean runFlag = false;

	public AudioQueue() {
	}

	public void Start() {
		synchronized (queue) {
			try {
				if (_talkAudio == null) {
					int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					_talkAudio = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 3200) * 2, AudioTrack.MODE_STREAM);
				}
				_talkAudio.play();
				runFlag = true;
				if (_thread == null) {
					_thread = new Thread(this, TAG);
					_thread.start();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}
	}

	// 暂停播放，丢弃未播放的数据
	public void Stop() {
		synchronized (queue) {
			runFlag = false;
			// With _thread null, the running worker sees _thread != self and returns, and the next
			// Start makes a fresh thread; notifyAll wakes the worker from its wait.
			_thread = null;
			queue.clear();
			queue.notifyAll();
			try {
				if (_talkAudio != null) {
					_talkAudio.pause();
					_talkAudio.flush();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}
	}

	// 关闭并释放播放器
	public void closeAudio() {
		Stop();
		synchronized (queue) {
			try {
				if (_talkAudio != null) {
					_talkAudio.stop();
					_talkAudio.release();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
			_talkAudio = null;
		}
	}

	/**
	 * PCM from the device; dropped while the queue is stopped.
	 */
	public void OnAudioData(byte[] buff, int len) {
		synchronized (queue) {
			if (!runFlag || buff == null || len <= 0) {
				return;
			}
			byte[] data = new byte[len];
			// Queuing a copy of the first len bytes keeps later changes to the caller's array out
			// of the queued block.
			System.arraycopy(buff, 0, data, 0, len);
			queue.offer(data);
			queue.notifyAll();
		}
	}

	public void run() {
		Thread self = Thread.currentThread();
		while (true) {
			byte[] data;
			AudioTrack track;
			synchronized (queue) {
				while (runFlag && _thread == self && queue.isEmpty()) {
					try {
						// The 200 ms timeout makes the loop recheck the flags even when no notify
						// arrives.
						queue.wait(200);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!runFlag || _thread != self) {
					return;
				}
				data = queue.poll();
				// The track is read under the lock, but the write happens outside it; an exception
				// from the write is logged and the loop goes on.
				track = _talkAudio;
			}
			try {
				if (data != null && track != null) {
					track.write(data, 0, data.length);
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}
	}
}
