/*
 * Hosts three tab views built over the layout's containers, and starts a background login thread
 * on creation. Tab clicks go through ShowXView, which hides the other views and shows the chosen
 * one, and through resetToolbarButton, which marks only the matching tab. The add button shows
 * only on the first tab. A broadcast on "com.views.Main" starts a once-a-second countdown kept in
 * the Login.SAVEFILE preferences and driven by _handler.
 */
package com.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.backprocess.BackLoginThread;
import com.prilalix.prilalix.R;
import com.rendara.prilalix.smartlink.AddMuliActivity;
import com.utils.Constants;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/** The main window: the devices, events and "me" tabs with the bottom bar. */
public class Main extends Activity implements View.OnClickListener {
	public static Main Instance = null;
	public BackLoginThread _loginThread;
	private XViewBasic[] _views;
	private Fun_My _funMy;
	private TextView[] _tabs;
	private View _btnAdd;
	/**
	 * The countdown starts here and drops by one each second, so "updating" stays true for about
	 * 180 seconds.
	 */
	private static final int UPDATING_SECONDS = 180;
	private final Handler _handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Instance = this;
		setContentView(R.layout.activity_main);
		BaseApplication.getInstance().addActivity(this);
		_loginThread = new BackLoginThread();
		_loginThread.start();
		_funMy = new Fun_My(this, R.id.fun_my, "fun_my");
		// The array order fixes the tab indexes (0 Fun_Cloud, 1 the event view, 2 _funMy) and must
		// match the order of _tabs.
		_views = new XViewBasic[] { new Fun_Cloud(this, R.id.fun_cloud, "fun_cloud"),
				new com.views.event.Fun_Event(this, R.id.fun_event, "fun_event"), _funMy };
		_tabs = new TextView[] { (TextView) findViewById(R.id.main_tab_cloud),
				(TextView) findViewById(R.id.main_tab_event), (TextView) findViewById(R.id.main_tab_my) };
		for (TextView tab : _tabs) {
			tab.setOnClickListener(this);
		}
		_btnAdd = findViewById(R.id.cloud_add);
		_btnAdd.setOnClickListener(this);
		ShowXView(0);
		resetToolbarButton(0);
		registerReceiver(_updateReceiver, new IntentFilter("com.views.Main"));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cloud_add) {
			startActivity(new Intent(this, AddMuliActivity.class));
			return;
		}
		for (int i = 0; i < _tabs.length; i++) {
			if (_tabs[i].getId() == id) {
				ShowXView(i);
				resetToolbarButton(i);
			}
		}
	}

	/** 0 devices, 1 events, 2 me. */
	public void ShowXView(int index) {
		for (int i = 0; i < _views.length; i++) {
			if (i != index) {
				_views[i].OnVisibility(View.GONE);
			}
		}
		// index must be 0 to 2; any other value throws here, after the loop has already hidden
		// every view.
		_views[index].OnVisibility(View.VISIBLE);
		_btnAdd.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
	}

	public void resetToolbarButton(int index) {
		for (int i = 0; i < _tabs.length; i++) {
			_tabs[i].setSelected(i == index);
		}
	}

	/** Reloads the device list from the server, not from the cache. */
	public void NewMainreLoad() {
		if (Fun_Cloud.instance != null) {
			Fun_Cloud.instance.cache.remove(Constants.userid + "_devices");
			Fun_Cloud.instance.isrefresh = true;
			Fun_Cloud.instance.loadDevList();
		}
	}

	/** "play" logs out (the saved password is dropped so Login doesn't log straight back in), "close" quits. */
	public void ExitApp(String type) {
		BackLoginThread.state = 0;
		if ("play".equals(type)) {
			getSharedPreferences(Login.SAVEFILE, MODE_PRIVATE).edit().remove("pwd0").commit();
		}
		_funMy.ExitApp(type);
	}

	@Override
	public void onBackPressed() {
		_funMy.showExitDialog();
	}

	/**
	 * Finds the phone's last known place and broadcasts it as "com.views.NewMainAddDev". The answer
	 * comes later, as a location fix would: callers register for it right after this call.
	 */
	public void startLocation() {
		_handler.post(_sendLocation);
	}

	private final Runnable _sendLocation = new Runnable() {
		public void run() {
			sendLocation();
		}
	};

	private void sendLocation() {
		String address = "";
		try {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location loc = null;
			// Takes the newest fix across the enabled providers: with fixes timed 1000 and 2000,
			// the one at 2000 wins.
			for (String p : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (loc == null || l.getTime() > loc.getTime())) {
					loc = l;
				}
			}
			if (loc != null) {
				// The coordinates have five decimals and always use a dot, e.g.
				// "48.85661,2.35222". They stay as the address when geocoding gives no line.
				address = String.format(Locale.US, "%.5f,%.5f", loc.getLatitude(), loc.getLongitude());
				List<Address> list = new Geocoder(this).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if (list != null && list.size() > 0 && list.get(0).getAddressLine(0) != null) {
					address = list.get(0).getAddressLine(0);
				}
			}
		} catch (Exception e) {
		}
		try {
			JSONObject json = new JSONObject();
			json.put("address", address);
			sendBroadcast(new Intent("com.views.NewMainAddDev").putExtra("location", json.toString()));
		} catch (Exception e) {
		}
	}

	public void stopLocation() {
	}

	/** A device began a firmware upgrade: it can't be opened until the count runs out. */
	private final BroadcastReceiver _updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final SharedPreferences sp = getSharedPreferences(Login.SAVEFILE, MODE_PRIVATE);
			sp.edit().putBoolean("updating", true).putString("updatingsid", intent.getStringExtra("sid"))
					.putInt("updatingcount", UPDATING_SECONDS).commit();
			// Removing the pending tick first keeps a single countdown chain; otherwise each
			// broadcast would add one and the count would fall faster.
			_handler.removeCallbacks(_countDown);
			_handler.postDelayed(_countDown, 1000);
		}
	};

	private final Runnable _countDown = new Runnable() {
		public void run() {
			SharedPreferences sp = getSharedPreferences(Login.SAVEFILE, MODE_PRIVATE);
			int count = sp.getInt("updatingcount", 0) - 1;
			// updating turns false on the tick that brings count to 0; a missing key reads as 0
			// and gives -1, also false.
			sp.edit().putInt("updatingcount", count).putBoolean("updating", count > 0).commit();
			if (count > 0) {
				_handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onDestroy() {
		_handler.removeCallbacks(_countDown);
		try {
			unregisterReceiver(_updateReceiver);
		} catch (Exception e) {
		}
		// The static is cleared only if it still points here, so a newer Main keeps its reference.
		if (Instance == this) {
			Instance = null;
		}
		super.onDestroy();
	}
}
