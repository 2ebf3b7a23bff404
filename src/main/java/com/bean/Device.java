/*
 * A Serializable device record whose public fields the adapters read directly and DeviceParcel
 * copies; the getters cover only some of them.
 */
package com.bean;

import java.io.Serializable;
import java.util.List;

/** A device of the user's list (query_dev_info "data"); types 100/101 are collected lives and recordings. */
public class Device implements Serializable {
	private static final long serialVersionUID = 1L;
	public String sid = "";
	public String devname = "";
	public String logo = "";
	public String userid = "";
	public String model = "";
	public String sdkver = "";
	public int type;
	public int online;
	/**
	 * channels and isowner start at 1, so a device without these values counts as single-channel
	 * and owned.
	 */
	public int channels = 1;
	public int isowner = 1;
	/**
	 * Boxed so it can be null; DeviceParcel turns null into 0.
	 */
	public Integer channelNo;
	public List<ChannelInfoBean> channelList;
	private String subUserName = "";

	public String getSid() {
		return sid;
	}

	public String getDevname() {
		return devname;
	}

	public String getLogo() {
		return logo;
	}

	public int getOnline() {
		return online;
	}

	public String getSubUserName() {
		return subUserName;
	}

	public void setSubUserName(String subUserName) {
		this.subUserName = subUserName;
	}
}
