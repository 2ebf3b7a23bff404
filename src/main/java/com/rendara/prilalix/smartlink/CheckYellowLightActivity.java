/*
 * Shows the first smart-link check: a picture picked by app language, a checkbox that gates the
 * next button, and a back icon. Next closes this screen and starts RaiseVolumeActivity, while back
 * only closes it. The activity registers itself with BaseApplication.
 */
package com.rendara.prilalix.smartlink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;

/**
 * First smart-link step: the user confirms that the camera's yellow light flashes, then goes on to
 * RaiseVolumeActivity.
 */
public class CheckYellowLightActivity extends Activity implements View.OnClickListener {
	private ImageView back;
	private ImageView camera;
	private CheckBox check;
	private Button btnNext;
	private RelativeLayout tops;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sl_activity_check_yellow_light);
		tops = (RelativeLayout) findViewById(R.id.top);
		StatusBarUtil.darkMode(this);
		// darkMode lets the window draw under a translucent status bar, so the top bar is padded
		// by the status bar height to stay visible.
		StatusBarUtil.setPaddingSmart(this, tops);
		back = (ImageView) findViewById(R.id.back);
		camera = (ImageView) findViewById(R.id.camera);
		check = (CheckBox) findViewById(R.id.check);
		btnNext = (Button) findViewById(R.id.btnNext);
		// Constants.language is "zh" for any Chinese locale, and every other language gets the
		// English picture.
		if ("zh".equals(Constants.language)) {
			camera.setImageResource(R.drawable.sl_check_yellowlight);
		} else {
			camera.setImageResource(R.drawable.sl_check_yellowlight_en);
		}
		// "next" only after the light is confirmed
		btnNext.setEnabled(false);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking disables the button again, so it always mirrors the box.
				btnNext.setEnabled(isChecked);
			}
		});
		back.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		BaseApplication.getInstance().addActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btnNext:
			// RaiseVolumeActivity's back button starts this screen again
			finish();
			startActivity(new Intent(this, RaiseVolumeActivity.class));
			break;
		}
	}
}
