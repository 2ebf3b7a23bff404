package com.plugin.http.callBack;

import okhttp3.Call;

/** Result of OkHttpUtils.getAsyn, delivered on the main thread. */
public abstract class StringCallback {
	public abstract void onError(Call call, Exception e);

	public abstract void onResponse(String response);
}
