/*
 * Runs a device firmware update: a confirmed request to the server's /rest/sendVerUp endpoint
 * starts it, then download and flash progress come back as broadcasts and show in one horizontal
 * progress dialog. Download reports (id 32) fill the first fifth of the bar. At 100 percent a
 * one-second timer starts asking the device for upgrader state (id 192). Its Progress and State
 * then drive the bar, the failure toast and the success dialog. Progress reports share the
 * `progress` field with the timers, which close the screen after 60 seconds without a report.
 */
package com.views.setting;

import P2P.SDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.HttpUtil;
import com.basic.APP;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends Activity {

	private String TAG = UpdateActivity.class.getSimpleName();
	private Bundle data;
	/**
	 * Last download percent from an id 32 message; setTimer's timeout only fires while this is
	 * below 100.
	 */
	private int downloadProgress;
	private String desc;
	private String name;
	private String upver;
	private String ver;
	/**
	 * Seconds since the last progress report: the setTimer runnable adds one each tick, while each
	 * id 32 message and each change in flash Progress set it back to 0.
	 */
	private int progress;
	private TextView tv_name, tv_ver, tv_upver, tv_desc;
	private ProgressDialog pDialog;
	private ImageView ivBack;
	private Handler mHandler = new Handler();
	/**
	 * Holds the runnable posted last; getStatus replaces the one setTimer stored here.
	 */
	private Runnable mTimer;
	/**
	 * Its id 192 matches the receiver branch that parses the state reply.
	 */
	private final String getUpdateStatus = "{\"method\":\"upgrader.getState\",\"params\":\"\",\"id\":192}";
	private FrameLayout tops;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_update);

		registerReceiver(receiver, intentFilter);

		tops = (FrameLayout) findViewById(R.id.update_firmware_title);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);

		initView();
	}

	private void initView() {
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_ver = (TextView) findViewById(R.id.tv_ver);
		tv_upver = (TextView) findViewById(R.id.tv_upver);
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		// An extra "tig" equal to "live" switches to live mode, where sid and userId come from the
		// intent instead of SETMainActivity.device.
		if (getIntent() != null) {
			Intent intent = getIntent();
			if (intent.getStringExtra("tig") != null) {
				if (intent.getStringExtra("tig").equals("live")) {
					tigLive = true;
					liveSid = intent.getStringExtra("dev_sid");
					liveUserid = intent.getStringExtra("dev_userId");
				}
			}
			name = intent.getStringExtra("dev_name");
			ver = intent.getStringExtra("ver");
			upver = intent.getStringExtra("upver");
			desc = intent.getStringExtra("file_desc");
			// The text holds a literal backslash-r-backslash-n sequence, not control characters;
			// swapping it for a newline puts "Fix A\r\nFix B" on two lines.
			if (desc.contains("\\r\\n")) {
				tv_desc.setText(desc.replace("\\r\\n","\n"));
			}else {
				tv_desc.setText(desc);
			}
			tv_name.setText(name);
			tv_ver.setText(ver);
			tv_upver.setText(upver);
		}

		ivBack = (ImageView) findViewById(R.id.up_back);
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Stays true until a failure or success State arrives; once false, getStatus stops both its
	 * query and its timeout check.
	 */
	private boolean DOWNLOADING = true;
	/**
	 * Ticks of the status timer; even ticks send a query.
	 */
	private int staCount = 0;
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			data = intent.getBundleExtra("data");
			int id = data.getInt("id");
			String s = data.getString("params");
			try {
				if (id == 32) {
					// A params value of "37%" splits to 37; the bar then shows 37 / 5 = 7 with
					// integer division, so the whole download fills 0 to 20.
					downloadProgress = Integer.parseInt(s.split("%")[0]);
					pDialog.setProgress(downloadProgress / 5);
					progress = 0;
					// Only an exact 100 starts state polling and retitles the dialog as updating.
					if (downloadProgress == 100) {
						getStatus();
						pDialog.setTitle(getResources().getString(R.string.st_updating));
					}
				} else if (id == 192) {
					JSONObject json = new JSONObject(s);
					int staProgress = json.getInt("Progress");

					// A changed Progress value restarts the 60-second count, and an unchanged one
					// lets it keep running.
					if (flashCount != staProgress) {
						flashCount = staProgress;
						progress = 0;
					}

					// Values of 20 or less are skipped, so the bar does not drop below where the
					// download left it.
					if (staProgress > 20) {
						pDialog.setProgress(staProgress);
					}

					String status = json.getString("State");
					/****************** 防止 “State” 为 null ***************************/
					if (status == null) {
						LogUtil.d(TAG, status);
					} else if (failStatus(status)) {
						DOWNLOADING = false;
						Toast.makeText(UpdateActivity.this, getResources().getString(R.string.st_device_update_prompt_fail), Toast.LENGTH_SHORT).show();
						if (!tigLive) {
							SETMainActivity.getInstance().finish();
						}
						finish();
					} else if (status.equals("Succeeded")) {
						DOWNLOADING = false;
						pDialog.setProgress(100);
						mHandler.removeCallbacks(mTimer);
						pDialog.dismiss();
						APP.ShowConfirmDialog2(getString(R.string.tip_title), getString(R.string.update_success), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (!tigLive) {
									SETMainActivity.getInstance().finish();
								}
								finish();
							}
						}, getString(R.string.confirm), UpdateActivity.this);
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	private int flashCount = 0;
	boolean tigLive = false;
	private String liveSid;
	private String liveUserid;
	/**
	 * Senders must use this same action string to reach the receiver.
	 */
	IntentFilter intentFilter = new IntentFilter("com.views.setting.UpdateActivity");

	/**
	 * After confirmation, sends the server request and broadcasts action "com.views.Main" with the
	 * sid and language to the activity APP.GetMainActivity returns.
	 */
	public void update(View view) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.prompt_title));
			builder.setMessage(getResources().getString(R.string.st_device_update_prompt));
			builder.setPositiveButton(getResources().getString(R.string.st_confirm), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent updatingDevice = new Intent("com.views.Main");
					if (tigLive) {
						update(liveSid, liveUserid);
						updatingDevice.putExtra("sid", liveSid);
					} else {
						update(SETMainActivity.device.sid, SETMainActivity.device.userid);
						updatingDevice.putExtra("sid", SETMainActivity.device.sid);
					}
					// _language was set by the update call just above, so it carries the value
					// read from preferences.
					updatingDevice.putExtra("lang", _language);
					APP.GetMainActivity().sendBroadcast(updatingDevice);
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.st_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * Matches case-sensitively against five names. Anything else, "Succeeded" included, returns
	 * false.
	 */
	private boolean failStatus(String status) {
		String[] failStr = new String[] { "Invalid", "Failed", "Cancelled", "NotEnoughMemory", "FileUnmatch" };
		for (int i = 0; i < failStr.length; i++) {
			if (status.equals(failStr[i])) {
				return true;
			}
		}
		return false;
	}

	private String _language;

	private void update(String sid, String liveUserid) {
		SharedPreferences preferences = getSharedPreferences("Device_List", MODE_PRIVATE);
		if (tigLive) {
			// The key is the sid followed by "153", so sid "abc" reads "abc153"; the default is an
			// empty string.
			_language = preferences.getString(liveSid + 153, "");
		} else {
			_language = preferences.getString(SETMainActivity.device.sid + 153, "");
		}
		try {
			RequestParams params = new RequestParams();
			long timeStamp = System.currentTimeMillis();
			params.put("did", sid);
            params.put("lang", _language);
			params.put("apiKey", Constants.apikey);
            params.put("userId", Constants.userid);
            // The same timestamp goes into the request and into the sign computed below.
            params.put("timeStamp", timeStamp);
            params.put("sign", FileUtil.getParams(sid, timeStamp, "", _language));
            HttpUtil.get(Constants.hostUrl + "/rest/sendVerUp", params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// Stays -1 if "code" is missing. Code 200 opens the progress dialog, and any
					// other code shows SDK.GetErrorStr's text.
					int code = -1;
						try {
							code = response.getInt("code");
							if (code == 200) {
								showProgress();
							} else {
								APP.showToast(UpdateActivity.this, SDK.GetErrorStr(code));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					LogUtil.i("UpdateActivity", "onFailure........");
				}
			});
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	public void showProgress() {
		try {
			pDialog = new ProgressDialog(this);
			pDialog.setTitle(getResources().getString(R.string.st_download_data));
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The dialog can't be cancelled, so it closes only through success, failure or
			// timeout.
			pDialog.setCancelable(false);
			pDialog.show();
			setTimer(60, pDialog);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * Ticks every second. When the count reaches exactly sec while the download is under 100, it
	 * fails the update; with reports at 10 s and 30 s, failure comes at 90 s unless another report
	 * arrives.
	 */
	private void setTimer(final int sec, final ProgressDialog pd) {
		try {
			mTimer = new Runnable() {
				@Override
				public void run() {
					progress++;
					if (progress == sec && downloadProgress < 100) {
						runOnUiThread(new Runnable() {
							public void run() {
								if (pd.isShowing()) {
									pd.dismiss();
									Toast.makeText(UpdateActivity.this, getResources().getString(R.string.st_device_update_prompt_fail), Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						});
					}
					// onDestroy sets mHandler to null, which stops this runnable from reposting.
					if (mHandler != null) {
						mHandler.postDelayed(this, 1000L);
					}
				}
			};
			mHandler.postDelayed(mTimer, 1000L);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * Ticks every second and queries state every two seconds. It only reads progress; the setTimer
	 * runnable, which keeps reposting on its own, is what counts it up.
	 */
	private void getStatus() {
		try {
			mTimer = new Runnable() {
				@Override
				public void run() {
					staCount++;
					// the flash has the same 60 seconds as the download: no new percent in that time fails it
					if (progress >= 60 && DOWNLOADING && pDialog.isShowing()) {
						pDialog.dismiss();
						Toast.makeText(UpdateActivity.this, getResources().getString(R.string.st_device_update_prompt_fail), Toast.LENGTH_SHORT).show();
						finish();
					}
					if (staCount % 2 == 0) {
						if (DOWNLOADING) {
							if (tigLive) {
								SDK.ExtCommandReq(1, liveSid, getUpdateStatus.getBytes(), getUpdateStatus.getBytes().length);
							} else {
								SDK.ExtCommandReq(1, SETMainActivity.device.sid, getUpdateStatus.getBytes(), getUpdateStatus.getBytes().length);
							}
						}
					}
					if (mHandler != null) {
						mHandler.postDelayed(this, 1000L);
					}
				}
			};
			mHandler.postDelayed(mTimer, 1000L);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	@Override
	public void finish() {
		// Removes only the runnable held in mTimer at this moment.
		mHandler.removeCallbacks(mTimer);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		pDialog = null;
		mHandler = null;
		mTimer = null;
		data = null;
		super.onDestroy();
	}
}
