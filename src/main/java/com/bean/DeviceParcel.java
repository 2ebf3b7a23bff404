/*
 * Carries a device between screens as a Parcelable. It copies the scalar fields of a Device or
 * another DeviceParcel, and writes them to a Parcel and reads them back in one fixed order. It
 * leaves out logo, type and the channel list.
 */
package com.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** The device handed to the player and settings screens in the "device" extra. */
public class DeviceParcel implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;
	public String sid = "";
	public String devname = "";
	public String model = "";
	public String userid = "";
	public String sdkver = "";
	public Integer channels = 1;
	public int channelNo;
	public int isowner = 1;
	public int online;

	public DeviceParcel(Device d) {
		sid = d.sid;
		devname = d.devname;
		model = d.model;
		userid = d.userid;
		sdkver = d.sdkver;
		channels = d.channels;
		// A null channelNo becomes 0, because the field here is a primitive int.
		channelNo = d.channelNo == null ? 0 : d.channelNo;
		isowner = d.isowner;
		online = d.online;
	}

	/**
	 * Copy constructor; channelNo is already an int here, so it needs no null check.
	 */
	public DeviceParcel(DeviceParcel d) {
		sid = d.sid;
		devname = d.devname;
		model = d.model;
		userid = d.userid;
		sdkver = d.sdkver;
		channels = d.channels;
		channelNo = d.channelNo;
		isowner = d.isowner;
		online = d.online;
	}

	/**
	 * Reads must follow the order of writeToParcel exactly: five strings, then channels,
	 * channelNo, isowner and online. Changing one side without the other shifts every later field.
	 */
	protected DeviceParcel(Parcel in) {
		sid = in.readString();
		devname = in.readString();
		model = in.readString();
		userid = in.readString();
		sdkver = in.readString();
		channels = in.readInt();
		channelNo = in.readInt();
		isowner = in.readInt();
		online = in.readInt();
	}

	public String getDevname() {
		return devname;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(sid);
		out.writeString(devname);
		out.writeString(model);
		out.writeString(userid);
		out.writeString(sdkver);
		// channels is boxed, so a null is written as 1, the same value the field starts with.
		out.writeInt(channels == null ? 1 : channels);
		out.writeInt(channelNo);
		out.writeInt(isowner);
		out.writeInt(online);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<DeviceParcel> CREATOR = new Creator<DeviceParcel>() {
		public DeviceParcel createFromParcel(Parcel in) {
			return new DeviceParcel(in);
		}

		public DeviceParcel[] newArray(int size) {
			return new DeviceParcel[size];
		}
	};
}
