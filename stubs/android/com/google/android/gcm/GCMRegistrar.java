/*
 * Stands in for com.google.android.gcm.GCMRegistrar, the helper jar of the retired Google Cloud Messaging
 * client, which no registry serves. It reads the registration id a registration kept in the app's
 * preferences; nothing registers here (no Google services), so it is "" as for an unregistered app.
 * Only the member the app calls.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, "");
	}
}
