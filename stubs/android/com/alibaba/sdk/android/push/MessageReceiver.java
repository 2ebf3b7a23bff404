/*
 * Stands in for com.alibaba.sdk.android.push.MessageReceiver of the Aliyun mobile push SDK, which no
 * registry serves as a plain jar. The push service reaches the app's receiver (declared in the manifest
 * with the notification-opened action) by a broadcast; this stand-in handles the one event the app
 * overrides: the user tapping a push notification.
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageReceiver extends BroadcastReceiver {
	// Action the app's manifest declares for its receiver.
	public static final String ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_SUMMARY = "summary";
	public static final String EXTRA_EXTRA_MAP = "extraMap";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			onNotificationOpened(context, intent.getStringExtra(EXTRA_TITLE),
					intent.getStringExtra(EXTRA_SUMMARY), intent.getStringExtra(EXTRA_EXTRA_MAP));
		}
	}

	// The user tapped a notification; extraMap is the JSON of the extra fields sent with it.
	protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
	}
}
