/*
 * Lets the user change their password in two server round trips. A tap on the complete button
 * first runs local checks in checkPwd. Only if they pass is the old password sent to a validation
 * endpoint, and only a true result from that endpoint leads to modifyPwd, which posts the old and
 * new passwords to an update endpoint. Both requests carry the user id read from the Info_Login
 * preferences in onCreate and a shared session id. After a successful update the new password's
 * digest is stored and the screen closes.
 */
package com.views;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.HttpUtil;
import com.basic.APP;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.utils.MD5Util;
import com.utils.StatusBarUtil;
import com.utils.Validate;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends Activity implements View.OnClickListener {

	private EditText oldPwd, newPwd, newPwdRepeat;
	private TextView complete;
	/**
	 * Filled in onCreate from the sid key of Info_Login; it stays empty if that key is absent and
	 * is sent that way.
	 */
	String userId = "";
	private ImageView ivBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_password);
		tops = (RelativeLayout) findViewById(R.id.title_rl);

		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);

		// The preferences are read through the main activity's context rather than this one, but
		// SAVEFILE names the same file that a successful update later writes pwd0 into.
		Main main = APP.GetMainActivity();
		SharedPreferences sper = main.getSharedPreferences(SAVEFILE, 0);
		userId = sper.getString("sid", "");

		complete = (TextView) findViewById(R.id.tv_completes);
		complete.setOnClickListener(this);

		oldPwd = (EditText) findViewById(R.id.et_old_pwd);
		newPwd = (EditText) findViewById(R.id.et_new_pwd);
		newPwdRepeat = (EditText) findViewById(R.id.et_new_pwd_repeat);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any exception from the checks or from setting up a request is logged here instead of
		// escaping the click.
		try {
			switch (v.getId()) {
				case R.id.tv_completes:// 响应每个按钮
					// checkPwd shows its own toast when it fails, so a false result needs no
					// further handling here.
					if (checkPwd()) {
						checkOldPwd();
					}
					break;

				case R.id.iv_back:
					finish();
					break;

			}
		} catch (Exception e) {
			LogUtil.e(ModifyPasswordActivity.class.getSimpleName(), ExceptionsOperator.getExceptionInfo(e));
		}
	}

	private void checkOldPwd() {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("password", oldPwd.getText().toString().trim());
		params.put("sessionId", Constants.session_Id);

		// The request runs asynchronously, and its response decides whether the update request is
		// sent at all.
		HttpUtil.post(Constants.hostUrl + "/android/vaildOldPwd", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A success callback with any other status, or a JSON error while reading result,
				// ends without a toast.
				if (statusCode == 200) {
					try {
						if (!Boolean.valueOf(response.getBoolean("result"))) {
							APP.ShowToast(getString(R.string.pwd_error));
						} else {
							modifyPwd();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				APP.ShowToast(getString(R.string.pwd_veriFail));
			}
		});
	}

	/**
	 * When reached through checkOldPwd, checkPwd has already proved that the confirmation equals
	 * newPwd, so sending the confirmation field as newPwd carries the same value.
	 */
	public void modifyPwd() {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("password", oldPwd.getText().toString().trim());
		params.put("newPwd", newPwdRepeat.getText().toString().trim());
		params.put("sessionId", Constants.session_Id);

		// This request is posted to TempHostUrl, while the validation request went to hostUrl.
		HttpUtil.post(Constants.TempHostUrl + "/android/updatePwd", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (statusCode == 200) {
					try {
						// Only the exact string pwd_error counts as failure; any other result
						// value is treated as success.
						if (response.getString("result").equals("pwd_error")) {
							APP.ShowToast(getString(R.string.pwd_modiFail));
						} else {
							APP.ShowToast(getString(R.string.pwd_mofiSucc));
							// Login's auto-login sends the saved password: the digest it logs in with
							getSharedPreferences(SAVEFILE, 0).edit().putString("pwd0", MD5Util.MD5(MD5Util.MD5(newPwdRepeat.getText().toString().trim()))).commit();
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				APP.ShowToast(getString(R.string.E_SER_FAIL));
			}
		});
	}

	/**
	 * 验证密码
	 */
	public boolean checkPwd() {
		// 验证密码
		String _oldPwd = oldPwd.getText().toString().trim();
		// Checks stop at the first failure, and each one shows its own message: first the old
		// password, then the new one, then the confirmation, then the rules that compare fields.
		if (_oldPwd.isEmpty()) {
			Toast.makeText(this, getResources().getString(R.string.pwd_oldEmpty), Toast.LENGTH_SHORT).show();
			return false;
		}
		// Only the old password has a six-character minimum here; the new entries go through
		// Validate.isNumAndChar instead and share the same format message.
		if (_oldPwd.length() < 6) {
			APP.showToast(this, getString(R.string.pwd_formatDesc));
			return false;
		}
		String _newPwd = newPwd.getText().toString().trim();
		if (_newPwd.isEmpty()) {
			Toast.makeText(this, getResources().getString(R.string.pwd_newEmpty), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!Validate.isNumAndChar(_newPwd)) {
			APP.showToast(this, getString(R.string.pwd_formatDesc));
			return false;
		}

		String _newPwdRepeat = newPwdRepeat.getText().toString().trim();
		if (_newPwdRepeat.isEmpty()) {
			Toast.makeText(this, getResources().getString(R.string.pwd_confrimEmpty), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!Validate.isNumAndChar(_newPwdRepeat)) {
			APP.showToast(this, getString(R.string.pwd_formatDesc));
			return false;
		}

		// Values are compared after trimming, so " abc123" and "abc123" count as identical.
		if (_oldPwd.equals(_newPwd)) {
			Toast.makeText(this, getResources().getString(R.string.pwd_newidentical), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (!_newPwd.equals(_newPwdRepeat)) {
			Toast.makeText(this, getResources().getString(R.string.pwd_confrimNoMatch), Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	private RelativeLayout tops;
	/**
	 * The preference file shared by the read in onCreate and the write after a successful update.
	 */
	final static String SAVEFILE = "Info_Login";

}
