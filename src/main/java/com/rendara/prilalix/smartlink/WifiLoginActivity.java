package com.rendara.prilalix.smartlink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.basic.APP;
import com.prilalix.prilalix.R;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;

/**
 * Smart-link step: the user gives the Wi-Fi name and password for the camera. They go to ConstantValue
 * (read by ConnectingActivity) and to the smart-link sender, then ReceiveWifiActivity opens.
 * This screen stays open below it; ReceiveWifiActivity closes it through getInstance().
 */
public class WifiLoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "WifiLoginActivity";
	private static WifiLoginActivity instance = null;
	private EditText etSSID, etPassword;
	private Button btnConnWifi;
	private ImageView back;
	private RelativeLayout tops;

	public static WifiLoginActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sl_activity_wifi_login);
		instance = this;
		tops = (RelativeLayout) findViewById(R.id.top);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);
		back = (ImageView) findViewById(R.id.back);
		etSSID = (EditText) findViewById(R.id.etSSID);
		etPassword = (EditText) findViewById(R.id.etPassword);
		btnConnWifi = (Button) findViewById(R.id.btnConnWifi);
		etSSID.setText(getSSID());
		back.setOnClickListener(this);
		btnConnWifi.setOnClickListener(this);
		BaseApplication.getInstance().addActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// RaiseVolumeActivity closed itself when it opened this screen
			finish();
			startActivity(new Intent(this, RaiseVolumeActivity.class));
			break;
		case R.id.btnConnWifi:
			String ssid = etSSID.getText().toString().trim();
			String pwd = etPassword.getText().toString();
			if (ssid.isEmpty()) {
				APP.ShowToast(getString(R.string.sl_wifi_ssid_empty));
				break;
			}
			ConstantValue.ssid = ssid;
			ConstantValue.password = pwd;
			ConstantValue.ip = getIp();
			try {
				SnifferSmartLinker.getInstance().start(getApplicationContext(), pwd, ssid);
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
			startActivity(new Intent(this, ReceiveWifiActivity.class));
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// a new instance may already be open (ReceiveWifiActivity's back)
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Name of the Wi-Fi the phone is on, "" when unknown.
	 */
	private String getSSID() {
		WifiInfo info = wifiManager().getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
			return "";
		}
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * The phone's Wi-Fi address as a.b.c.d.
	 */
	private String getIp() {
		WifiInfo info = wifiManager().getConnectionInfo();
		int ip = info == null ? 0 : info.getIpAddress();
		return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
	}

	private WifiManager wifiManager() {
		return (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}
