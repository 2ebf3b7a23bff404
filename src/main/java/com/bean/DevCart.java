package com.bean;

import java.io.Serializable;

/** One picked channel of a device for the multi-channel player. */
public class DevCart implements Serializable {
	private static final long serialVersionUID = 1L;
	private Device deviceInfo;
	private int channelNum;

	public Device getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(Device deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public int getChannelNum() {
		return channelNum;
	}

	public void setChannelNum(int channelNum) {
		this.channelNum = channelNum;
	}
}
