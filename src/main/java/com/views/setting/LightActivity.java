/*
 * Shows the setting_light layout without a title bar and makes its tv_complete view visible;
 * nothing else is wired up, and no device request is sent.
 */
package com.views.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.prilalix.prilalix.R;

/**
 * TODO <光源频率Activity>
 */
public class LightActivity extends Activity {
	TextView complete; // 完成
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除Activity的title
		setContentView(R.layout.setting_light);

		complete = (TextView) findViewById(R.id.tv_complete);
		complete.setVisibility(View.VISIBLE);
	}
}
