package com.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilalix.prilalix.R;
import com.utils.StatusBarUtil;

/**
 * Personal settings: remember password (Info_Set "bcmm") and auto-login (Info_Set "zddl"), both "on"/"off"
 * and read by Login; entry to ModifyPasswordActivity.
 * Login only logs in by itself with a filled password, so auto-login needs the remembered password:
 * switching "bcmm" off also switches "zddl" off, switching "zddl" on also switches "bcmm" on.
 */
public class NewDetailEdit extends Activity implements OnClickListener {
	private static final String BCMM = "bcmm";
	private static final String ZDDL = "zddl";
	private Button _back;
	private ImageView _bcmm, _zddl;
	private RelativeLayout tops;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_detail_edit);
		tops = (RelativeLayout) findViewById(R.id.title_rl);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);
		_back = (Button) findViewById(R.id.btn_back_personal);
		_back.setOnClickListener(this);
		_bcmm = (ImageView) findViewById(R.id.bcmm_switch);
		_bcmm.setOnClickListener(this);
		_zddl = (ImageView) findViewById(R.id.zddl_switch);
		_zddl.setOnClickListener(this);
		findViewById(R.id.rl_modify_pwd).setOnClickListener(this);
		showSwitches();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_personal:
			finish();
			break;
		case R.id.bcmm_switch:
			if (isOn(BCMM)) {
				setValue(BCMM, "off");
				setValue(ZDDL, "off");
			} else {
				setValue(BCMM, "on");
			}
			showSwitches();
			break;
		case R.id.zddl_switch:
			if (isOn(ZDDL)) {
				setValue(ZDDL, "off");
			} else {
				setValue(ZDDL, "on");
				setValue(BCMM, "on");
			}
			showSwitches();
			break;
		case R.id.rl_modify_pwd:
			startActivity(new Intent(this, ModifyPasswordActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Login treats every value but "off" (also none) as on.
	 */
	private boolean isOn(String key) {
		return !"off".equals(getSharedPreferences(Login.SETFILE, Context.MODE_PRIVATE).getString(key, ""));
	}

	private void setValue(String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences(Login.SETFILE, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	private void showSwitches() {
		_bcmm.setImageResource(isOn(BCMM) ? R.drawable.st_switch_on : R.drawable.st_switch_off);
		_zddl.setImageResource(isOn(ZDDL) ? R.drawable.st_switch_on : R.drawable.st_switch_off);
	}
}
