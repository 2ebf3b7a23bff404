/*
 * A picker entry whose natural order is ascending state, so sorting puts lower state values first.
 * Entries with equal state keep their relative order under a stable sort such as Collections.sort.
 */
package com.bean;

/** A device in a picker; sorted by state (selected 0, online 1, offline last). */
public class BriefInfoBean implements Comparable<BriefInfoBean> {
	private String sid = "";
	public String name = "";
	private String logo = "";
	private int state;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public int compareTo(BriefInfoBean o) {
		return Integer.compare(state, o.state);
	}
}
