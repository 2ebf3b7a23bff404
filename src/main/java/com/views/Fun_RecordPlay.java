package com.views;

import android.os.Bundle;

import com.views.opengl.Fun_RecordPlay2;

/**
 * The alarm clip player the event screens and Fun_Cloud open, with no extras: Fun_RecordPlay2 under the name its
 * callers use. It plays the clip in Constants (evt_video, evt_vsize) as soon as it opens.
 */
public class Fun_RecordPlay extends Fun_RecordPlay2 {
	public static Fun_RecordPlay instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Fun_RecordPlay2 takes the clip from Constants, not from the times
		startCloudRecordPlay2(null, null);
	}

	/**
	 * Ends playback and closes the page (a push notification was opened).
	 */
	public void stop() {
		isClose = true;
		stopMsg();
		finish();
	}

	@Override
	protected void onDestroy() {
		isClose = true;
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}
}
