/*
 * Shows a list of time zone offsets for the device in SETMainActivity.device and marks the zone
 * that device reports. onCreate builds the fixed list, shows a spinner, sends a JSON request with
 * id 155 through SDK.ExtCommandReq on a background thread, and starts an eight-second timeout. The
 * broadcast receiver picks up the reply with that id, reads TimeZone into myZone, and gives the
 * list and myZone to LanAdapter on the main thread. If no reply arrives first, the timer closes
 * the screen.
 */
package com.views.setting;

import P2P.SDK;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.adapter.LanAdapter;
import com.prilalix.prilalix.R;
import com.tools.ZProgressHUD;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneActivity extends Activity{
	
	private Button btnBack;
	private ListView lv_zones;
	private List<String> zoneList = new ArrayList<String>();
	private LanAdapter adapter;
	private int myZone;
	/**
	 * Asks the device for its NTP configuration; the receiver recognises the reply by the id 155.
	 */
	private final String getMyZone = "{\"id\":155,\"method\":\"configManager.getConfig\",\"params\":{\"name\":\"NTP\"}} ";
	private Handler handler = new Handler();
	private ZProgressHUD progressDialog = null;
	private Runnable mTimer;
	private int progress;
	private FrameLayout tops;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.setting_zone);
		// The receiver is registered before the request goes out, so an early reply is not missed;
		// onDestroy unregisters it.
		registerReceiver(receiver, intentFilter);	
		tops = (FrameLayout) findViewById(R.id.zone_title);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);
		btnBack = (Button) findViewById(R.id.btn_back_language);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		lv_zones = (ListView) findViewById(R.id.lv_zones);
		progressDialog  = ZProgressHUD.getInstance(this);
		progressDialog.setSpinnerType(2);
		progressDialog.setMessage(getResources().getString(R.string.st_receive_data));
		progressDialog.show();

		// The SDK call runs off the main thread, and its answer comes back later as a broadcast,
		// not as a return value.
		new Thread(new Runnable() {
			public void run() {
				byte[] bytes = getMyZone.getBytes();
				SDK.ExtCommandReq(1,SETMainActivity.device.sid,bytes,bytes.length);	
			}
		}).start();

		initZone();
		setTimer();
		BaseApplication.getInstance().addActivity(this);
	}
	
	/**
	 * Expects a "table" field that is itself a JSON string holding an integer TimeZone; if parsing
	 * fails, myZone keeps its previous value, which is 0 on first use.
	 */
	private void parseZoneJson(String resStr){
		try {
			JSONObject jsonObject = new JSONObject(resStr);
			String table = jsonObject.getString("table");
			JSONObject object = new JSONObject(table);
			myZone = object.getInt("TimeZone");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills zoneList with 33 labels in a fixed order: from +00:00 up to +13:00, then from -01:00
	 * down to -12:00, with the half-hour and quarter-hour zones placed among them. For example,
	 * i=12 gives 12-5=7, "GMT+07:00"; i=16 gives "GMT+10:00"; i=23 gives "GMT-03:30"; and i=30
	 * gives -(30-20), "GMT-10:00". myZone goes to LanAdapter together with this list.
	 */
	private void initZone(){
		for(int i=0; i<33; i++){
			if(i<15){
				if(i<4){
					zoneList.add("GTM+0"+i+":00");
				}else if(i==4){
					zoneList.add("GTM+03:30");
				}else if(i==5){
					zoneList.add("GTM+04:00");
				}else if(i==6){
					zoneList.add("GTM+04:30");
				}else if(i==7){
					zoneList.add("GTM+05:00");
				}else if(i==8){
					zoneList.add("GMT+05:30");
				}else if(i==9){
					zoneList.add("GMT+05:45");
				}else if(i==10){
					zoneList.add("GMT+06:00");
				}else if(i==11){
					zoneList.add("GMT+06:30");
				}else{
					zoneList.add("GTM+0"+(i-5)+":00");
				}
			}else if(i>=15 && i<20){
				if(i==15){
					zoneList.add("GMT+09:30");
				}else{
					zoneList.add("GTM+"+(i-6)+":00");
				}
			}else{
				if(i<23){
					zoneList.add("GTM-0"+(i-19)+":00");
				}else if(i==23){
					zoneList.add("GMT-03:30");
				}else if(i>23 && i<30){
					zoneList.add("GTM-0"+(i-20)+":00");
				}else{
					zoneList.add("GTM"+(-(i-20))+":00");
				}
			}

		}
		// the labels are GMT offsets: mend the "GTM" slip above
		for (int i = 0; i < zoneList.size(); i++) {
			zoneList.set(i, zoneList.get(i).replace("GTM", "GMT"));
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		progressDialog = null;
		adapter = null;
		lv_zones = null;
		zoneList = null;
		// Stops the timeout so it cannot fire after the screen is gone.
		stopTime();
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return true;
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {	
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getBundleExtra("data");
			// Every broadcast that matches the filter arrives here, but only id 155 is acted on.
			int id = bundle.getInt("id");
			String params = bundle.getString("params");
			if(id==155){
				parseZoneJson(params);
				adapter = new LanAdapter(ZoneActivity.this, zoneList, myZone,2);
				// The adapter is built in the receiver, but it is attached and the spinner
				// dismissed through handler, so that work runs on the main thread.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						lv_zones.setAdapter(adapter);
						progressDialog.dismiss();
					}
				});
			}
		}
	};
	/**
	 * The receiver listens only for broadcasts with this action string.
	 */
	IntentFilter intentFilter = new IntentFilter("com.views.setting.LanguageActivity");
	
	// Ticks once a second; after 8 ticks without a reply the screen gives up.
	private void setTimer() {
		try{
			mTimer = new Runnable() {
				@Override
				public void run() {
					// progress counts the ticks since setTimer ran, and it equals 8 only once, so
					// the timeout check can fire at most once.
					progress++;
					if (progress == 8) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// If the reply has already arrived, the spinner is no longer
								// showing and the screen stays open.
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
									Toast.makeText(ZoneActivity.this, getResources().getString(R.string.st_overtime), Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						});
					}
					// The runnable reposts itself every second until stopTime removes it.
					handler.postDelayed(this, 1000);
				}
			};
			handler.postDelayed(mTimer, 1000);
		}catch(Exception e){
			LogUtil.e("ZoneActivity", ExceptionsOperator.getExceptionInfo(e));
		}
	}
	private void stopTime() {
		if (mTimer != null) {
			handler.removeCallbacks(mTimer);
			mTimer = null;
			handler = null;
		}
	}
}
