/*
 * A Serializable channel record tied to its device by sid; ExpandableListViewAdapter groups
 * channels by this sid and shows the name, or a CH label when the name is empty.
 */
package com.bean;

import java.io.Serializable;

/** A recorder's channel (query_dev_info "chan_conf"). */
public class ChannelInfoBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sid = "";
	private String logo = "";
	private String name = "";

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
