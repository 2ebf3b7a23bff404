/*
 * A Serializable record of one share that links the friend's sid and username to the shared
 * device's did and devname. It also holds a remark, the share time, a picture URL and an int
 * state. Every string starts empty.
 */
package com.bean;

import java.io.Serializable;

/** A share: friend (sid, username) of a device (did) with the rights bits in state. */
public class SubUserBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sid = "";
	private String username = "";
	private String did = "";
	private String devname = "";
	private String remark = "";
	private String shareTime = "";
	private String imageUrl = "";
	/**
	 * The rights are kept together in this one int; this class does not read single bits, so their
	 * meaning lies with the code that sets and reads state.
	 */
	private int state;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getDevname() {
		return devname;
	}

	public void setDevname(String devname) {
		this.devname = devname;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getShareTime() {
		return shareTime;
	}

	public void setShareTime(String shareTime) {
		this.shareTime = shareTime;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
