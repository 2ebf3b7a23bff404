package com.utils;

import android.content.Context;
import android.os.Build;

/** Describes the phone for the login request. */
public class SIMCardInfo {
	private Context _context;

	public SIMCardInfo(Context context) {
		_context = context;
	}

	public String getDeviceInfo() {
		return Build.MANUFACTURER + "_" + Build.MODEL + "_Android" + Build.VERSION.RELEASE;
	}
}
