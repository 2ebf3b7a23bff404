/*
 * Displays a picture option list for one device channel. On creation it shows a loading spinner,
 * fills the option labels from a per-device preference, and sends a configuration query through
 * SDK.ExtCommandReq on a worker thread. The reply arrives as a broadcast whose bundle id 157
 * matches the id in that request. The receiver reads the Mirror flag, builds a LanAdapter and
 * dismisses the spinner. A one-second ticker runs in parallel and closes the screen with an error
 * toast if the spinner is still up at the tenth tick; onDestroy unregisters the receiver and stops
 * the ticker.
 */
package com.views.setting;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureActivity extends Activity
{
	private String 					getP = " "; 
	private String					getCap = " "; 
	private List<String> 			pList = new ArrayList<String>();
	private SharedPreferences 		_preferences;
	private ListView 				lv_pic;
	private LanAdapter				adapter;
	private ImageView 				ivBack;
	private Handler 				handler = new Handler();
	private Runnable 				mTimer;
	/**
	 * Both the reply path and the timeout dismiss it, and the timeout uses isShowing to tell
	 * whether a reply already came.
	 */
	private ZProgressHUD 			progressDialog = null;
	/**
	 * Seconds counted since setTimer, incremented once per tick.
	 */
	private int 					progress;
	private FrameLayout 			tops;
	/**
	 * 1 when the device reports Mirror true, otherwise 0, including when no item has Mirror or
	 * parsing fails; passed to LanAdapter.
	 */
	private int 					myPicture;
	private int 					channel;
	TextView						complete;
	public static boolean 			cap = true;
	/**
	 * Expects each broadcast to carry a "data" bundle with an int "id".
	 */
	BroadcastReceiver 				receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle data = intent.getBundleExtra("data");
			final int id = data.getInt("id");
			if(id == 157)
			{
				String params = data.getString("params");
				parseJson(params);
				// Built after parseJson so the adapter gets the freshly parsed myPicture; pList
				// already holds the labels added by initPList.
				adapter = new LanAdapter(PictureActivity.this, pList, myPicture, 3, channel);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						lv_pic.setAdapter(adapter);
						progressDialog.dismiss();
					}
				});
			}
			else if (id == 938 && SETMainActivity.device.channels > 1)
			{
				pList.add(getResources().getString(R.string.st_picture_rotate0));
			}
		}
	};
	/**
	 * Senders must use exactly this action for the receiver to see their broadcast.
	 */
	IntentFilter intentFilter = new IntentFilter("com.views.setting.PictureActivity");
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_picture);
		registerReceiver(receiver, intentFilter);
		tops = (FrameLayout) findViewById(R.id.picture_title);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);
		progressDialog = ZProgressHUD.getInstance(this);
		progressDialog.setSpinnerType(2);
		progressDialog.setMessage(getResources().getString(R.string.st_receive_data));
		progressDialog.show();
		ivBack = (ImageView) findViewById(R.id.iv_back);
		
		// For sid "abc" this opens the file "abc SETTING"; the "cap" key defaults to false, which
		// gives a single list entry.
		_preferences = getSharedPreferences(SETMainActivity.device.sid + " SETTING", MODE_PRIVATE);
		initPList(_preferences.getBoolean("cap", false));
		lv_pic = (ListView) findViewById(R.id.lv_picture);
		if (getIntent() == null)
		{
			getCap = "{\"id\":938,\"method\":\"devVideoInput.getCaps\",\"params\":{\"channel\":0}}";
			getP = "{\"id\":157,\"method\":\"configManager.getConfig\",\"params\":{\"channel\":0,\"name\":\"VideoInOptions\"}}";
		}
		else
		{
			// A missing extra falls back to 0; with channel 2, getP carries
			// "params":{"channel":2,"name":"VideoInOptions"}.
			channel = getIntent().getIntExtra("channel", 0);
			getCap = "{\"id\":938,\"method\":\"devVideoInput.getCaps\",\"params\":{\"channel\":"+channel+"}}";
			getP = "{\"id\":157,\"method\":\"configManager.getConfig\",\"params\":{\"channel\":" + channel + ",\"name\":\"VideoInOptions\"}}";
		}
		// The request runs off the UI thread, and its answer comes back only through the broadcast
		// receiver.
		new Thread(new Runnable()
		{
			public void run()
			{
				SDK.ExtCommandReq(1, SETMainActivity.device.sid, getP.getBytes(), getP.getBytes().length);
			}
		}).start();
		setTimer();
		BaseApplication.getInstance().addActivity(PictureActivity.this);
		ivBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	/**
	 * Reads "table" as an array and stops at the first element that has a Mirror key, so
	 * {"table":[{"Mirror":true}]} sets myPicture to 1. On a JSONException the trace is printed and
	 * myPicture keeps its previous value.
	 */
	@SuppressLint("NewApi")
	private void parseJson(String json)
	{
		try
		{
			JSONObject obj = new JSONObject(json);
			JSONArray jsonArray = new JSONArray(obj.getString("table"));
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonItem = (JSONObject) jsonArray.get(i);
				if(jsonItem.has("Mirror"))
				{
					boolean Mirror = jsonItem.getBoolean("Mirror");
					if(Mirror)
					{
						myPicture = 1;
					}				
					else
					{
						myPicture = 0;
					}
					Log.i("andy", "获取的图像配置为===================" + myPicture);
					break;
				}
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Appends two labels (rotate0, rotate3) when cap is true and only rotate0 otherwise, without
	 * clearing the list first.
	 */
	private void initPList(boolean cap)
	{
		if(cap)
		{
			pList.add(getResources().getString(R.string.st_picture_rotate0));
			pList.add(getResources().getString(R.string.st_picture_rotate3));
		}
		else
		{
			pList.add(getResources().getString(R.string.st_picture_rotate0));
		}
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(receiver);
		handler.removeCallbacks(mTimer);
		// Nulling handler also stops a tick that is already running from rescheduling itself,
		// because run checks it before posting.
		handler = null;
		mTimer = null;
		super.onDestroy();
	}
	
	private void setTimer()
	{
		try
		{
			mTimer = new Runnable()
			{
				@Override
				public void run()
				{
					// Keeps counting after a reply arrives, but only the tick where progress
					// equals 10 checks the dialog.
					progress++;
					// give up after 10 seconds without a reply
					if (progress == 10)
					{
						PictureActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// False once the reply has dismissed the spinner, so a late
								// timeout leaves the screen open.
								if (progressDialog.isShowing())
								{
									progressDialog.dismiss();
									Toast.makeText(PictureActivity.this, getResources().getString(R.string.st_internet_unnormal), Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						});
					}
					if (handler != null)
						handler.postDelayed(this, 1000);
				}
			};
			handler.postDelayed(mTimer, 1000);
		} catch (Exception e)
		{
			LogUtil.e("PictureActivity",ExceptionsOperator.getExceptionInfo(e));
		}
	}
}
