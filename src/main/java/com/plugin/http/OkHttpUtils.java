/*
 * Wraps one shared OkHttpClient for asynchronous GET requests. Parameters are added as encoded
 * query parameters and the call is enqueued. Both outcomes are posted to the main thread, so
 * StringCallback methods may touch views.
 */
package com.plugin.http;

import android.os.Handler;
import android.os.Looper;

import com.plugin.http.callBack.StringCallback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
	private static final OkHttpClient client = new OkHttpClient();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** GET url?params; the callback runs on the main thread. */
	public static void getAsyn(String url, Map<String, String> params, final StringCallback cb) {
		// url must be a valid http or https URL; HttpUrl.parse returns null otherwise.
		HttpUrl.Builder b = HttpUrl.parse(url).newBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				b.addQueryParameter(e.getKey(), e.getValue());
			}
		}
		client.newCall(new Request.Builder().url(b.build()).build()).enqueue(new Callback() {
			@Override
			public void onFailure(final Call call, final IOException e) {
				handler.post(new Runnable() {
					public void run() {
						cb.onError(call, e);
					}
				});
			}

			@Override
			public void onResponse(final Call call, Response response) throws IOException {
				final boolean ok = response.isSuccessful();
				// The body is read on OkHttp's thread before posting, so no network reading
				// happens on the main thread; string() also closes the body.
				final String body = response.body().string();
				handler.post(new Runnable() {
					public void run() {
						if (ok) {
							cb.onResponse(body);
						} else {
							// A non-2xx status reaches onError with the response body in the
							// message, not the status code.
							cb.onError(call, new IOException("HTTP " + body));
						}
					}
				});
			}
		});
	}
}
