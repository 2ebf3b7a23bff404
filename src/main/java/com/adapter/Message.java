/*
 * Serializable holder of one event's fields; every string starts empty and evt_vsize starts at
 * zero.
 */
package com.adapter;

import java.io.Serializable;

/** An event (android/getMessage "data" item). */
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;
	public String uuid = "";
	public String devicename = "";
	public String model = "";
	public String evt_time = "";
	public String evt_stop = "";
	public String evt_video = "";
	public String evt_picture = "";
	public String thumb_url = "";
	public int evt_vsize;
}
