/*
 * Runs the email step of sign-up or password retrieval. The user enters an address, asks the
 * server to mail a code, then types that code to move on to the password screen. onClick
 * dispatches each button. getCodeSubmit builds a query signed by getParams, sends it with
 * HttpURLConnectionTools.get, and records codeSentTo on success. The next screen opens only when
 * the typed address equals codeSentTo, so a code must first be requested for that same address. A
 * Timer-based countdown sends second counts to the handler, which relabels the code button and
 * re-enables it at zero.
 */
package com.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.APP;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.FileUtil;
import com.utils.HttpURLConnectionTools;
import com.utils.MD5Util;
import com.utils.StatusBarUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRegMailActivity extends Activity implements OnClickListener {
	private EditText mail, code;
	private Button reg, back, getCode, hide;
	private TextView regPhone;
	private ImageView emailcView;
	private final String checkMail = "^([a-zA-Z0-9\\._-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)+$";
	private FrameLayout tops;
	private String email = "";
	private String vcode = "";
	// the address a code was sent to
	private String codeSentTo = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to come before setContentView, because Android rejects window features
		// requested after the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_reg_mail_activity);
		tops = findViewById(R.id.tipemail);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);
		initView();
	}

	private void initView() {
		regPhone = (TextView) findViewById(R.id.reg_phone);
		regPhone.setOnClickListener(this);
		reg = (Button) findViewById(R.id.btn_reg_mail);
		reg.setOnClickListener(this);
		back = (Button) findViewById(R.id.btn_back_reg);
		back.setOnClickListener(this);
		mail = (EditText) findViewById(R.id.et_mail);
		code = (EditText) findViewById(R.id.et_reg_pwd);
		getCode = (Button) findViewById(R.id.btn_hide);
		getCode.setOnClickListener(this);
		hide = (Button) findViewById(R.id.btn_hide1);
		hide.setOnClickListener(this);
		emailcView = (ImageView) findViewById(R.id.email_clear);
		emailcView.setOnClickListener(this);

		// It is created during onCreate, so it binds to the main thread's looper. Its
		// handleMessage therefore runs on the UI thread, even though the messages come from the
		// Timer's own thread, which may not touch views.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				String time = data.getString("time");

				// "0" is the last value the countdown posts, so only then does the button get back
				// its normal label and become clickable.
				if ("0".equals(time)) {
					offThread();
					getCode.setEnabled(true);
					getCode.setText(getString(R.string.register_getcode));
				} else {
					getCode.setText(time);
				}
			}

		};

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_back_reg:
			startActivity(new Intent(NewRegMailActivity.this, Login.class));
			this.finish();
			break;
		case R.id.email_clear:
			mail.setText("");
			break;
		case R.id.reg_phone:
			intent = new Intent(NewRegMailActivity.this, NewRegActivity.class);
			intent.putExtra("type", "register");
			startActivity(intent);
			this.finish();
			break;
		case R.id.btn_hide:
			// The field is overwritten on each click, so it always holds the latest trimmed text
			// rather than the address a code was requested for.
			email = mail.getText().toString().trim();
			if (check(email, checkMail)) {
				getCodeSubmit(email);
			} else {
				Toast.makeText(NewRegMailActivity.this, getResources().getString(R.string.register_email_invalid),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_reg_mail:
			email = mail.getText().toString().trim();
			vcode = code.getText().toString().trim();
			if (check(email, checkMail)) {
				if (vcode.isEmpty()) {
					Toast.makeText(NewRegMailActivity.this, getResources().getString(R.string.register_wrongcode),
							Toast.LENGTH_SHORT).show();
				} else {
					// If the user never requested a code, or edited the address after requesting
					// one, this shows the wrong-code message instead of moving on.
					if (email.equals(codeSentTo)) {
						Bundle b = new Bundle();
						b.putString("email", email);
						b.putString("vcode", vcode);
						// The type extra this activity was started with is passed on unchanged to
						// the next screen.
						b.putString("type", getIntent().getStringExtra("type"));
						forward(NewRegSetPwdActivity.class, b);
					} else {
						Toast.makeText(NewRegMailActivity.this, getResources().getString(R.string.register_wrongcode),
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			break;
		default:
			break;
		}

	}

	private void getCodeSubmit(final String email) {
		String code = "";
		// The country field follows the UI language: a language ending in "zh" yields "CN", and
		// any other, such as "en", yields "US".
		if(isZh()) {
			code = "CN";
		} else {
			code = "US";
		}
		try {
			long timeStamp = System.currentTimeMillis();
			// The same timeStamp value goes into both the query and the sign, so the two describe
			// one request.
			String param = "?apiKey=" + Constants.apikey + "&timeStamp=" + timeStamp + "&sign="
					+ getParams(timeStamp, email, code);
			param += "&email=" + email + "&coty=" + code;
			// Only the retrieval flow adds this flag; registration sends no type parameter.
			if ("retrievePwd".equals(getIntent().getStringExtra("type"))) param += "&type=retrieve";
			Log.i("andy", Constants.TempHostUrl + "/currency/registerEmail" + param);

			Map<String, Object> map = HttpURLConnectionTools
					.get(Constants.TempHostUrl + "/currency/registerEmail" + param);
			// There are two levels of status. The outer "code" is the transport result, and "data"
			// holds the server's JSON body, which carries its own code checked below.
			if (Integer.parseInt(map.get("code").toString()) != 200) {
				APP.showToast(NewRegMailActivity.this, NewRegMailActivity.this.getText(R.string.Err_CONNET).toString());
			} else {
				if (null != map.get("data")) {
					JSONObject json = new JSONObject(map.get("data").toString());
					// Codes other than those listed fall into the default case and show nothing.
					switch (json.getInt("code")) {
					case 200:
						codeSentTo = email;// the code goes to the mailbox alone: the server checks it at the last step
						Toast.makeText(NewRegMailActivity.this, getResources().getString(R.string.register_send_vcode),
								Toast.LENGTH_SHORT).show();
						break;
					case 905:
						Toast.makeText(NewRegMailActivity.this, getResources().getString(R.string.register_email_used),
								Toast.LENGTH_SHORT).show();
						break;
					case 914:
						Toast.makeText(NewRegMailActivity.this, getResources().getString(R.string.register_email_invalid),
								Toast.LENGTH_SHORT).show();
						break;
					case 915:
						Toast.makeText(NewRegMailActivity.this,  getResources().getString(R.string.WEB_ERRCODE_PARAM_915),
								Toast.LENGTH_SHORT).show();
						break;
					case 1013:
						Toast.makeText(NewRegMailActivity.this,  getResources().getString(R.string.WEB_ERRCODE_PARAM_1013),
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			}
		} catch (final NumberFormatException e1) {
			e1.printStackTrace();
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	private void forward(Class<?> cls, Bundle paramBundle) {
		Intent localIntent = new Intent(NewRegMailActivity.this, cls);
		localIntent.putExtras(paramBundle);
		startActivity(localIntent);
		// Pending countdown posts are dropped before this screen finishes.
		offThread();
		NewRegMailActivity.this.finish();

	}

	private Handler handler;

	// Counts down from 180 once per second, posting each value to the handler
	Runnable runnable = new Runnable() {
		Timer timer;
		TimerTask timerTask;
		int count;

		@Override
		public void run() {
			// Ticks start at once and then repeat every 1000 ms, posting 180, 179 … 0, which is
			// 181 messages. On the tick after 0, count is -1 and the timer cancels itself.
			count = 180;
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					if (count >= 0) {
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("time", String.valueOf(count));
						msg.setData(data);
						handler.sendMessage(msg);
					} else {
						timer.cancel();
					}
					count--;
				}
			};
			timer.schedule(timerTask, 0, 1000);
		}
	};

	/**
	 * The values are joined with no separator, in the iteration order of the map that
	 * FileUtil.sortMapByKey returns. The apisecret is appended and the whole string is hashed by
	 * MD5Util.MD5. If an exception occurs, whatever sign was built so far is returned.
	 */
	public String getParams(long timeStamp, String email, String coty) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		String sign = "";
		try {
			paramMap.put("apiKey", Constants.apikey);
			paramMap.put("coty", coty);
			paramMap.put("email", email);
			paramMap.put("timeStamp", timeStamp);
			Map<String, Object> resultMap = FileUtil.sortMapByKey(paramMap);
			for (Entry<String, Object> entry : resultMap.entrySet()) {
				String strValue = entry.getValue().toString();
				sign += strValue;
			}
			sign += Constants.apisecret;
			sign = MD5Util.MD5(sign);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sign;
	}
	public boolean check(String str, String verify) {
		Pattern p = Pattern.compile(verify);
		Matcher m = p.matcher(str);
		return m.matches();
	}
	private boolean isZh() {
		Locale locale = getResources().getConfiguration().locale; 
		String language = locale.getLanguage(); 
		if (language.endsWith("zh")) 
			return true; 
		else 
			return false; 
	}
	private void offThread() {
		// This removes only queued posts of runnable from the handler; the Timer is stopped
		// separately by its own task once count drops below zero.
		handler.removeCallbacks(runnable);
	}
}
