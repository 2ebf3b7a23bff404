/*
 * Plain record of a collected live or recording: sid, name, picture and an int type, with every
 * string starting empty. It is neither Serializable nor Parcelable.
 */
package com.bean;

/** A collected square live or recording (query_dev_info "collects"). */
public class LiveVideo {
	private String sid = "";
	private String livename = "";
	private String img = "";
	private int type;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getLivename() {
		return livename;
	}

	public void setLivename(String livename) {
		this.livename = livename;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
