package com.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.prilalix.prilalix.R;

/**
 * Plays a collected square video in a web page: extra "url" is the page, extra "playType" is "0"
 * for a live and "1" for a recording.
 */
public class NewWebActivity extends Activity implements View.OnClickListener {
	private WebView _webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_web);
		BaseApplication.getInstance().addActivity(this);
		// Fun_Cloud blocks further taps until the opened screen clears this, as the players do.
		Fun_Cloud._isOpen = true;
		findViewById(R.id.nav_btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("1".equals(getIntent().getStringExtra("playType"))
				? R.string.events_web_record : R.string.events_web_live);
		_webView = (WebView) findViewById(R.id.fullWebView);
		_webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this page, not in a browser.
		_webView.setWebViewClient(new WebViewClient());
		_webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nav_btn_back) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		_webView.destroy();
		super.onDestroy();
	}
}
