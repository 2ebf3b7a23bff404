/*
 * Shows a form to add a friend to a shared device or to edit an existing friend's rights and memo,
 * and submits it to a REST endpoint. onCreate reads the intent extras and uses "acttype" to pick
 * the title, the endpoint path and, for "edit", preloads the fields and the rights switches from
 * the bitmask "state". Each rights switch keeps its on/off value in its view tag, and saveRights
 * folds those tags back into a bitmask when saving. The cloud record and push message switches
 * also send a JSON packet through SDK each time they are toggled, separately from the save
 * request.
 */
package com.views.share;

import P2P.SDK;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.views.BaseApplication;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Share_FriendEditActivity extends Activity implements View.OnClickListener {
	private String TAG = Share_FriendEditActivity.class.getSimpleName();
	private Button _btnBack;
	private ImageView _rightsRealplayer, _rightsRecord, _rightsCloudRecord, _rightsTalking, _rightsPushMsg;
	private TextView _title;
	/**
	 * Endpoint path appended to Constants.TempHostUrl in appointUser; it stays empty if acttype is
	 * neither "add" nor "edit".
	 */
	private String _actionName = "";
	private EditText _userName, _memo;
	private TextView _friendEditSave;
	private Context context;
	private String sid;
    private FrameLayout tops;
    private String userName, remark, deviceId, acttype;
	private int state;
	/**
	 * Last on/off value sent by the cloud record or push message toggle, shared by both and reused
	 * in strJson.
	 */
	int onAndOff = 0;
	String strJson = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_to_friend_edit);
		BaseApplication.getInstance().addActivity(this);
		context = this;
		// The extras bundle must exist and must carry "acttype", because the equals calls below
		// would otherwise throw.
		acttype = getIntent().getExtras().getString("acttype");
		sid = getIntent().getExtras().getString("sid");
		state = getIntent().getExtras().getInt("state");
		userName = getIntent().getExtras().getString("userName");
		deviceId = getIntent().getExtras().getString("deviceId");
		remark = getIntent().getExtras().getString("memo");

		tops = (FrameLayout) findViewById(R.id.topsSh);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);
		
		_title = (TextView) findViewById(R.id.share_friend_title);
		_friendEditSave = (TextView) findViewById(R.id.share_friend_edit_save);
		_userName = (EditText) findViewById(R.id.share_friend_userName);
		_memo = (EditText) findViewById(R.id.share_friend_memo);
		
		_rightsRealplayer = (ImageView) findViewById(R.id.share_friend_rights_realplayer);
		_rightsRecord = (ImageView) findViewById(R.id.share_friend_rights_record);
		_rightsCloudRecord = (ImageView) findViewById(R.id.share_friend_rights_cloudRecord);
		_rightsTalking = (ImageView) findViewById(R.id.share_friend_rights_talking);
		_rightsPushMsg = (ImageView) findViewById(R.id.share_friend_rights_pushMsg);
		if (acttype.equals("add")) {
			_title.setText(getText(R.string.share_to_friends_add).toString());
			_actionName = "/rest/addingSubUser";
		} else if (acttype.equals("edit")) {
			_title.setText(getText(R.string.share_to_friends_update).toString());
			_userName.setText(userName);
			_memo.setText(remark);
			// the user name cannot be changed when editing
			_userName.setInputType(InputType.TYPE_NULL);
			_userName.setCursorVisible(false);
			_userName.setFocusable(false);
			_userName.setFocusableInTouchMode(false);

			// Runs after the switch views are looked up, since it writes their tags and images.
			getState();
			_actionName = "/rest/setUserSonRight";
		}

		_btnBack = (Button) findViewById(R.id.share_friend_edit_back);
		_btnBack.setOnClickListener(this);
		_friendEditSave.setOnClickListener(this);
		_rightsRealplayer.setOnClickListener(this);
		_rightsRecord.setOnClickListener(this);
		_rightsCloudRecord.setOnClickListener(this);
		_rightsTalking.setOnClickListener(this);
		_rightsPushMsg.setOnClickListener(this);
		
	}
	
	/**
	 * Decodes the rights bitmask into the switch tags and images; for example state 13 (1+4+8)
	 * turns on play video, cloud record and talking. Only the play video switch is set to "off"
	 * when its bit is clear; the other switches are left as they are when their bit is clear.
	 */
	public void getState() {
		// rights bits: 1 play video, 2 record, 4 cloud record, 8 talking, 16 push messages
		if((state&1) == 1) {
			_rightsRealplayer.setTag("on");
			_rightsRealplayer.setImageResource(R.drawable.st_switch_on);
		} else {
			_rightsRealplayer.setTag("off");
			_rightsRealplayer.setImageResource(R.drawable.st_switch_off);
		}
		if((state&2) ==2) {
			_rightsRecord.setTag("on");
			_rightsRecord.setImageResource(R.drawable.st_switch_on);
		}
		if((state&4) == 4) {
			_rightsCloudRecord.setTag("on");
			_rightsCloudRecord.setImageResource(R.drawable.st_switch_on);
		}
		if((state&8) == 8){
			_rightsTalking.setTag("on");
			_rightsTalking.setImageResource(R.drawable.st_switch_on);
		}		
		if((state&16) == 16) {
			_rightsPushMsg.setTag("on");
			_rightsPushMsg.setImageResource(R.drawable.st_switch_on);
		}
	}
	
	/**
	 * Rebuilds the bitmask from the switch tags, the inverse of getState; play video and talking
	 * on gives 1|8 = 9.
	 */
	public int saveRights() {
		int state = 0;
		if(_rightsRealplayer.getTag().toString().equals("on")) {
			state |= 0x01;
		}
		if(_rightsRecord.getTag().toString().equals("on")) {
			state |= 0x02;
		}
		if(_rightsCloudRecord.getTag().toString().equals("on")) {
			state |= 0x04;
		}
		if(_rightsTalking.getTag().toString().equals("on")) {
			state |= 0x08;
		}
		if(_rightsPushMsg.getTag().toString().equals("on")) {
			state |= 0x10;
		}
		return state;
	}
	
	
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.share_friend_edit_back:
				setResult(2);
				finish();
				break;
			case R.id.share_friend_edit_save:
				// For "edit" the field was filled from the extras and made read-only, so this is
				// the existing user name.
				String prompt_text = _userName.getText().toString();
				int state;
				if (acttype.equals("add")) {
					String strUserName = APP.GetSharedPreferences("Info_Login", "username", "");
					String strPhoneNumber = APP.GetSharedPreferences("Info_Login", "phonenumber", "");

					// An empty or blank name stops the request with a toast.
					if ("".equals(prompt_text.trim()) || prompt_text == null) {
						APP.ShowToast(context.getString(R.string.userID_cant_empty));

					} else if (strUserName.equals(prompt_text) || strPhoneNumber.equals(prompt_text)) {
						APP.ShowToast(context.getString(R.string.userID_cant_sameasower));
					} else {
						state = saveRights();
						appointUser(prompt_text, state);
					}
				} else if (acttype.equals("edit")) {
					state = saveRights();
					appointUser(prompt_text, state);
				}
				// Result 1 is set after any save click; the activity itself only closes when the
				// server answers with code 200.
				setResult(1);
				break;

			case R.id.share_friend_rights_realplayer:
				// The tag doubles as the switch state, so flipping it here is what saveRights
				// later reads.
				String tag = (String) _rightsRealplayer.getTag();
				if ("on".equals(tag)) {
					_rightsRealplayer.setTag("off");
					_rightsRealplayer.setImageResource(R.drawable.st_switch_off);
				} else {
					_rightsRealplayer.setTag("on");
					_rightsRealplayer.setImageResource(R.drawable.st_switch_on);
				}
				break;
			case R.id.share_friend_rights_record:
				String tag1 = (String) _rightsRecord.getTag();
				if ("on".equals(tag1)) {
					_rightsRecord.setTag("off");
					_rightsRecord.setImageResource(R.drawable.st_switch_off);
				} else {
					_rightsRecord.setTag("on");
					_rightsRecord.setImageResource(R.drawable.st_switch_on);
				}
				break;
			case R.id.share_friend_rights_cloudRecord:
				String tag2 = (String) _rightsCloudRecord.getTag();
				if ("on".equals(tag2)) {
					_rightsCloudRecord.setTag("off");
					_rightsCloudRecord.setImageResource(R.drawable.st_switch_off);
					onAndOff = 0;
				} else {
					_rightsCloudRecord.setTag("on");
					_rightsCloudRecord.setImageResource(R.drawable.st_switch_on);
					onAndOff = 1;
				}

				// Sends the new cloud record value straight to the device as a JSON packet with
				// action 117, without waiting for Save.
				strJson = "{\"type\":1,\"action\":117,\"sid\":\"" + deviceId + "\",\"on_off\":" + onAndOff + "}";
				SDK.SendJsonPck(1, strJson);
				break;
			case R.id.share_friend_rights_talking:
				String tag3 = (String) _rightsTalking.getTag();
				if ("on".equals(tag3)) {
					_rightsTalking.setTag("off");
					_rightsTalking.setImageResource(R.drawable.st_switch_off);
				} else {
					_rightsTalking.setTag("on");
					_rightsTalking.setImageResource(R.drawable.st_switch_on);
				}
				break;
			case R.id.share_friend_rights_pushMsg:
				String tag4 = (String) _rightsPushMsg.getTag();
				if ("on".equals(tag4)) {
					_rightsPushMsg.setTag("off");
					_rightsPushMsg.setImageResource(R.drawable.st_switch_off);
					onAndOff = 0;
				} else {
					_rightsPushMsg.setTag("on");
					_rightsPushMsg.setImageResource(R.drawable.st_switch_on);
					onAndOff = 1;
				}

				// Same as the cloud record switch, but with action 112 for push messages.
				strJson = "{\"type\":1,\"action\":112,\"sid\":\"" + deviceId + "\",\"on_off\":" + onAndOff + "}";
				SDK.SendJsonPck(1, strJson);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * Sends the add or edit request. "add" sends the typed username, and "edit" sends the friend's
	 * sid as uid. Both send the device id, the memo and the rights bitmask, plus the API key, the
	 * user id, a millisecond timestamp and a signature.
	 */
	private void appointUser(String userName, int state) {
		String memo = _memo.getText().toString();
		long timeStamp = System.currentTimeMillis();
		
		RequestParams params = new RequestParams();
		params.put("did", deviceId);
		params.put("remark", memo);
		params.put("state", state);
		if (acttype.equals("add")) {
			params.put("username", userName);
		}
		else if (acttype.equals("edit")) {
			// Cleared so that the signature for an edit is computed with an empty user name.
			userName = "";
			params.put("uid", sid);
		}
		params.put("apiKey", Constants.apikey);
		params.put("userId", Constants.userid);
		params.put("timeStamp", timeStamp);
		// The signature takes the same deviceId, timestamp, memo and state values that are sent,
		// so they must not change after this point.
		params.put("sign", FileUtil.getParams(deviceId, timeStamp, sid, userName, memo, state));
		Log.d(TAG, "appointUser action:" + _actionName);
		
		HttpUtil.get(Constants.TempHostUrl + _actionName, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.has("code")) {
						int code = response.getInt("code");
						// Only code 200 closes the form; any other code shows the SDK's error text
						// and leaves the form open for another try.
						if (code == 200) {
							Share_FriendEditActivity.this.finish();
						} else {
							APP.showToast(context, SDK.GetErrorStr(code));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			}
		});
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(2);
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
