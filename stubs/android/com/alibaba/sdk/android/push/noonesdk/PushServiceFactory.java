/*
 * Stands in for com.alibaba.sdk.android.push.noonesdk.PushServiceFactory of the Aliyun mobile push SDK,
 * which no registry serves as a plain jar. There is no push server here: the service only gives this
 * install a device id, made once and kept in the app's preferences. Only the members the app calls.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.push.CloudPushService;

import java.util.UUID;

public class PushServiceFactory {
	private static final String PREFS = "alipush_stub";
	private static final String KEY_DEVICE_ID = "deviceId";

	private static CloudPushService _service;

	public static void init(Context context) {
		_service = new LocalPushService(context.getApplicationContext());
	}

	// null until init has been called
	public static CloudPushService getCloudPushService() {
		return _service;
	}

	private static class LocalPushService implements CloudPushService {
		private final Context _context;

		LocalPushService(Context context) {
			_context = context;
		}

		@Override
		public synchronized String getDeviceId() {
			SharedPreferences sp = _context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String id = sp.getString(KEY_DEVICE_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString(KEY_DEVICE_ID, id).commit();
			}
			return id;
		}
	}
}
