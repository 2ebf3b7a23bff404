/*
 * Callback contract for delivering a buffer of raw audio bytes.
 */
package com.media.audio;

public interface IAudioData {
	void OnAudioData(byte[] pData, int len);
}
