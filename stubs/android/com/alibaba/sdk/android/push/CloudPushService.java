/*
 * Stands in for com.alibaba.sdk.android.push.CloudPushService of the Aliyun mobile push SDK, which no
 * registry serves as a plain jar. Only the member the app calls.
 */
package com.alibaba.sdk.android.push;

public interface CloudPushService {
	// Id the push service knows this install by; the app sends it to its server at login.
	String getDeviceId();
}
