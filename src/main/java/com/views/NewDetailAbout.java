/*
 * Shows the about screen with a dark status bar and a padded title bar. It reads the app's own
 * PackageInfo and puts its version name and version code into two string formats. Back finishes
 * the page.
 */
package com.views;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilalix.prilalix.R;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;

/**
 * About page: logo and the app's version name and code.
 */
public class NewDetailAbout extends Activity implements OnClickListener {
	private ImageView _back;
	private TextView _version, _versionCode;
	private RelativeLayout tops;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_detail_about);
		tops = (RelativeLayout) findViewById(R.id.title_rl);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);
		_back = (ImageView) findViewById(R.id.about_back);
		_back.setOnClickListener(this);
		_version = (TextView) findViewById(R.id.app_version);
		_versionCode = (TextView) findViewById(R.id.about_version_code);
		// getPackageInfo throws if the package name isn't found; the error is logged and both
		// texts keep their layout values.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			_version.setText(getString(R.string.acc_about_version, info.versionName));
			_versionCode.setText(getString(R.string.acc_about_version_code, info.versionCode));
		} catch (Exception e) {
			LogUtil.e("NewDetailAbout", ExceptionsOperator.getExceptionInfo(e));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.about_back) {
			finish();
		}
	}
}
