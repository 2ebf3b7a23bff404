/*
 * Takes a new password twice and checks it on the main thread. A background thread then posts the
 * e-mail, vcode and password as a URL-encoded form to one of two endpoints, chosen by the type
 * extra. The worker turns the reply into an int code and sends it as Message.what to MyHandler.
 * MyHandler re-enables the button and shows success and finishes on 200, a connection error on -1,
 * or otherwise the code in a failure text.
 */
package com.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.basic.APP;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.HttpURLConnectionTools;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.utils.Validate;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Last step of the e-mail registration (extras email, vcode): the user sets the password and the account
 * is created. With extra type "retrievePwd" the same screen sets a new password for that e-mail.
 */
public class NewRegSetPwdActivity extends Activity implements OnClickListener {
	private static final String TAG = "NewRegSetPwdActivity";
	private EditText _pwd, _confirmPwd;
	private Button _confirm, _back;
	private FrameLayout tops;
	private String _email = "";
	private String _vcode = "";
	private boolean _retrieve = false;
	/**
	 * The handler is created along with the activity on the main thread, so handleMessage can
	 * touch the views.
	 */
	private MyHandler _handler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_reg_setpwd_activity);
		tops = (FrameLayout) findViewById(R.id.tops);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);
		_email = getIntent().getStringExtra("email");
		_vcode = getIntent().getStringExtra("vcode");
		_retrieve = "retrievePwd".equals(getIntent().getStringExtra("type"));
		_pwd = (EditText) findViewById(R.id.et_reg_pwd1);
		_confirmPwd = (EditText) findViewById(R.id.et_confirm_pwd);
		_confirm = (Button) findViewById(R.id.confirm_pwd);
		_confirm.setOnClickListener(this);
		_back = (Button) findViewById(R.id.btn_back_setpwd);
		_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_setpwd:
			finish();
			break;
		case R.id.confirm_pwd:
			if (checkPwd()) {
				submit(_pwd.getText().toString().trim());
			}
			break;
		default:
			break;
		}
	}

	private boolean checkPwd() {
		String pwd = _pwd.getText().toString().trim();
		// Checks stop at the first failure, in this order: empty, then under six characters or
		// failing Validate.isNumAndChar, then empty confirmation, then a mismatch. For example,
		// "abc12" fails the length rule. Both fields are trimmed first.
		if (pwd.isEmpty()) {
			APP.showToast(this, getString(R.string.pwd_newEmpty));
			return false;
		}
		if (pwd.length() < 6 || !Validate.isNumAndChar(pwd)) {
			APP.showToast(this, getString(R.string.pwd_formatDesc));
			return false;
		}
		String confirm = _confirmPwd.getText().toString().trim();
		if (confirm.isEmpty()) {
			APP.showToast(this, getString(R.string.pwd_confrimEmpty));
			return false;
		}
		if (!pwd.equals(confirm)) {
			APP.showToast(this, getString(R.string.pwd_confrimNoMatch));
			return false;
		}
		return true;
	}

	/**
	 * currency/registerByEmail or currency/resetPwdByEmail, a form POST; the reply's code goes to the handler
	 * (-1 = no connection).
	 */
	private void submit(final String pwd) {
		// The button stays disabled until MyHandler answers, so another tap can't start a second
		// request while one is running.
		_confirm.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = -1;
				try {
					String url = Constants.TempHostUrl + (_retrieve ? "/currency/resetPwdByEmail" : "/currency/registerByEmail");
					String body = "email=" + URLEncoder.encode(_email, "UTF-8") + "&vcode=" + URLEncoder.encode(_vcode, "UTF-8")
							+ "&password=" + URLEncoder.encode(pwd, "UTF-8");
					Map<String, Object> map = HttpURLConnectionTools.post(url, body);
					// The "data" string is parsed for its own "code" only when the map's "code" is
					// 200; any other value, or any exception, leaves code at -1.
					if (Integer.parseInt(map.get("code").toString()) == 200) {
						code = new JSONObject(map.get("data").toString()).getInt("code");
					}
				} catch (Exception e) {
					LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
				}
				// The message is sent whatever happened above, so the button is re-enabled after
				// every attempt.
				_handler.sendMessage(_handler.obtainMessage(code));
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			_confirm.setEnabled(true);
			switch (msg.what) {
			case 200:
				APP.showToast(NewRegSetPwdActivity.this,
						getString(_retrieve ? R.string.acc_reset_pwd_success : R.string.acc_register_success));
				finish();
				break;
			case -1:
				APP.showToast(NewRegSetPwdActivity.this, getString(R.string.Err_CONNET));
				break;
			default:
				// Any other code, e.g. a reply code of 500, is put into the acc_setpwd_fail
				// format.
				APP.showToast(NewRegSetPwdActivity.this, getString(R.string.acc_setpwd_fail, msg.what));
				break;
			}
		}
	}
}
