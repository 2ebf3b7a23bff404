/*
 * Callback interface that receives audio data as a byte array and a length.
 */
package com.views.analog.camera.audio;

/**
 * 音频数据回调接口
 *
 */
public interface IAudioData {

	public void OnAudioData(byte[] buff, int len);
}
