/*
 * Shows the sign-in screen, restores saved server and account settings, and signs in over HTTP,
 * optionally on its own at start-up. onCreate loads the "COUNTRY" preferences into the host fields
 * of Constants, then ReadUserInfo fills the inputs and may run the same click path as the login
 * button. onClick checks the input and the network, shows a spinner, builds a form and hands it to
 * loginForETS on a new thread. That method posts result codes to MyHandler, which on the main
 * thread either dismisses the spinner with an error toast or opens Main and finishes. On success
 * SaveUserInfo writes the user name, the password as sent, and each non-empty user field to
 * "Info_Login", which the next launch reads back.
 */
package com.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.basic.Local;
import com.google.android.gcm.GCMRegistrar;
import com.prilalix.prilalix.R;
import com.tools.ZProgressHUD;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.HttpURLConnectionTools;
import com.utils.LogUtil;
import com.utils.Loger;
import com.utils.MD5Util;
import com.utils.SIMCardInfo;
import com.views.country.CountryCodeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class Login extends Activity implements View.OnClickListener {

	private String TAG = Login.class.getSimpleName();

	/**
	 * Set in onCreate and cleared in onDestroy; isNetworkAvailable reads it to reach the
	 * connectivity service.
	 */
	public Context context = null;
	/**
	 * Appended to Constants.ETShostUrl to form the login address; onCreate sets it to "/logon_v1".
	 */
	public String	_actionName = "";
	private EditText 	_user;//用户名
	private EditText 	_pwd;//密码
	private Button		_btnLogin;//登录 btn
	
	/**
	 * Static log folder, built by setFilePath from the storage root that getFilePath picks.
	 */
	public static String logPath = "";
	private ImageView _userclear,_pwdEye;
	private TextView _country;
	/**
	 * True while the password is shown as plain text; each tap on the eye icon flips it.
	 */
	private boolean _isEye = false;
	/**
	 * Assigned on the UI thread before the login thread starts, then read by that thread and by
	 * SaveUserInfo.
	 */
	private String _pwdMd5 = "";// the password as the login sends it, and as it is saved
	/**
	 * Gives month, day, hour, minute, second and milliseconds, 14 characters in all; used for log
	 * lines and as the time_token sent with the login.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss.SSS");
	
	private ZProgressHUD progressHUD;
	/**
	 * Created while the activity is built on the main thread, so its messages run on the UI thread
	 * even when the login thread posts them.
	 */
	private MyHandler _handler = new MyHandler();
	// ====================================================================
	// 登录成功的消息 code
	private static final int LOGIN_USER = 100;
	
	// 设置文件名
	public static final String SETFILE = "Info_Set";
	// 保存用户名和密码
	public final static String SAVEFILE = "Info_Login";

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow()
					.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(R.layout.activity_login);
	
		BaseApplication.getInstance().addActivity(this);
		progressHUD = ZProgressHUD.getInstance(this);
		// Dialog的显示样式为圆盘Loading窗样式
		progressHUD.setSpinnerType(2);
	
		context = this;

		// Both policies only log violations; the network call is made off the main thread anyway.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
				.penaltyLog().build());
		// Reset on each creation of this screen; setAlias sends this value as sessionId.
		Constants.sessionId = 0;
		_actionName = "/logon_v1";
		_btnLogin = (Button) findViewById(R.id.login_go);
		_btnLogin.setOnClickListener(this);
		_pwdEye  = (ImageView) findViewById(R.id.login_pwd_hint);
		_pwdEye.setOnClickListener(this);
		_userclear  = (ImageView) findViewById(R.id.login_phone_hint);
		findViewById(R.id.login_register).setOnClickListener(this);
		_userclear.setOnClickListener(this);
		findViewById(R.id.login_fogot).setOnClickListener(this);

		_user = (EditText) findViewById(R.id.login_users);
		_pwd = (EditText) findViewById(R.id.login_pwds);
		_country = (TextView) findViewById(R.id.tv_code);
		_country.setOnClickListener(this);

		SharedPreferences countryInfo = getSharedPreferences("COUNTRY", 0);
		String web_info = countryInfo.getString("web_info", "");
		// An empty web_info means no country was saved before, so the host values already in
		// Constants stay in use.
		if (!web_info.equals("")) {
			Constants.hostUrl = web_info;

			// Only for area code "+992" is the chosen host also copied to TempHostUrl.
			if (countryInfo.getString("ac", "").equals("+992")){
				Constants.TempHostUrl = Constants.hostUrl;
			}
			Constants.ETShostUrl = countryInfo.getString("reg_info", "");
			Constants.ETS_info = countryInfo.getString("ets_info", "");
			_country.setText(countryInfo.getString("ac", ""));
			System.out.println("test22 " + web_info + " "
					+ countryInfo.getString("reg_info", "") + "  "
					+ Constants.ETS_info);
		}
		// 设置日志路径
		String filePath = getFilePath();
		setFilePath(filePath);
		//隐藏软件盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Runs last because it needs the bound views and the loaded host addresses, and it may
		// start a login at once.
		ReadUserInfo();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	// 获取存储根路径
	private String getFilePath() {
		String path = "";
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory()+"/";
		} else {
				path = Environment.getDataDirectory()+"/";
		}
		return path;
	}


	@SuppressLint("SdCardPath")
	public void setFilePath(String path) {
		String logPath1 ;
		// "/data/" is what getFilePath returns without external storage; the app's own files
		// directory is used then.
		if (path.equals("/data/")) {
			logPath1 = getApplicationContext().getFilesDir().getAbsolutePath();
		} else {
			logPath1 = path;
		}
		logPath =logPath1 + "prilalix/logs/"; 
		
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		try {
			switch (v.getId()) {
			case R.id.tv_code:
				intent = new Intent(this, CountryCodeActivity.class);
				// Request code 1; the chosen code comes back through onActivityResult, which
				// checks the result code.
				this.startActivityForResult(intent, 1);
				break;
			case R.id.login_phone_hint:
				_user.setText("");
				break;
			case R.id.login_pwd_hint:
				if (_isEye) {
					_isEye = false;
					_pwdEye.setBackgroundResource(R.drawable.login_btn_look);
					_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else{
					_isEye = true;
					_pwdEye.setBackgroundResource(R.drawable.login_btn_look_pre);
					_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				// Changing the transformation method moves the cursor, so it is put back at the
				// end of the text.
				_pwd.setSelection(_pwd.getText().length());
				break;
			case R.id.login_go:
				final String user = _user.getText().toString();
				final String pwd = _pwd.getText().toString();
				// Captured at the moment of the tap and sent as time_token.
				final String time = sdf.format(new Date());
				Loger.print("logining... user:"+user+" time:"+time);
				// Only the check trims; the untrimmed user and password are what get sent.
				if ("".equals(user.trim()) || "".equals(pwd.trim())) {
					showToast(getText(R.string.Err_USER_NULL).toString());
					return;
				}

				if (!isNetworkAvailable()) {
					// 网络不可用
					showToast(getText(R.string.Err_NetConnect).toString());
					return;
				} else {
					// netWakeType was just set by isNetworkAvailable; 0 means a mobile network,
					// which only adds a warning toast, and the login goes on.
					if (Constants.netWakeType==0) {
						String netWake = getText(R.string.login_netWake_mobile).toString();
						Toast.makeText(context, netWake, Toast.LENGTH_LONG).show();
					}
					String msg = getText(R.string.logining).toString();
					progressHUD.setMessage(msg);
					progressHUD.show();
				} 
				PushServiceFactory.init(getApplicationContext());
				CloudPushService pushService = PushServiceFactory.getCloudPushService();
				final String push_id=pushService.getDeviceId();		
				Log.i("andy","NewLogin========push_id========"+push_id);
				// The password field may hold the stored value, which is already the hashed form,
				// so it is sent as is; otherwise it is hashed twice. Typing "abc" sends
				// MD5(MD5("abc")); that is saved as pwd0, and the next launch fills the field with
				// it and sends it unchanged.
				_pwdMd5 = pwd.equals(getSharedPreferences(SAVEFILE, Context.MODE_PRIVATE).getString("pwd0", "")) ? pwd : MD5Util.MD5(MD5Util.MD5(pwd));
				new Thread(new Runnable() {
					@Override
					public void run() {
						// A null registration id is written into the form as the text "null"; the
						// values are concatenated without URL encoding.
						String form = "username=" + user + "&password=" + _pwdMd5 + "&registrationId=" + getRegistrationId() + "&deviceInfo=" + getDeviceInfo()
						+"&time_token="+time+"&push_id="+push_id;
						// Only spaces are escaped, as %20.
						form = form.replaceAll(" ", "%20");
						loginForETS(form);
					}
				}).start();
		
				
				break;
			case R.id.login_register:
				forward(NewRegActivity.class,"register");
				break;
			case R.id.login_fogot:
				forward(NewRegActivity.class,"retrievePwd");
				break;
			default:
				break;
			}
		} catch (Exception e) {
			LogUtil.e(TAG,ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	// 登录
	private void loginForETS(String form) {
		try {	
			// The returned map carries the status under "code" and the response body under "data".
			Map<String, Object> map = HttpURLConnectionTools.post(Constants.ETShostUrl+_actionName, form);
			Log.i("andy","登陆==================="+Constants.ETShostUrl+_actionName);
			// Any status other than 200 gives message -3.
			if(Integer.parseInt(map.get("code").toString())==200){
				final JSONObject json = new JSONObject(map.get("data").toString());
				try {
					String msg = json.getString("msg");
					// A reply whose msg is not "success" is taken as wrong credentials, message
					// -1.
					if ("success".equals(msg)) {
						String data = json.getString("data");
						String time_token = "";
						if(json.has("time_token")){
							time_token = json.getString("time_token");
						}else{
							Log.d(TAG, "time_token is null!");
						}
						Constants.session_Id = json.getString("session_id");
						//保存用户信息
						if (JSON.parseObject(data).getString("sid").equals("")) {
							_handler.sendEmptyMessage(-4);
							return ;
						}
						// Saved before LOGIN_USER is posted, so Constants.userid and userName are
						// set before Main opens.
						SaveUserInfo(data,time_token);
						_handler.sendEmptyMessage(LOGIN_USER);
						LogUtil.d(TAG, "login success time:"+sdf.format(new Date()));
						return;
					}else{
						LogUtil.d("NewLogin",map.get("data").toString());
						_handler.sendEmptyMessage(-1);
					}
				} catch (JSONException e) {
					// A malformed reply is only logged here; no message is posted to the handler.
					LogUtil.e("NewLogin",e);
					Loger.print("login onSuccess exception time:"+sdf.format(new Date()));
				}	
			}else{
				_handler.sendEmptyMessage(-3);
			}		
		} catch (Exception e) {
			// Network failures and unreadable responses, such as a missing "code", also end as -3.
			_handler.sendEmptyMessage(-3);
			LogUtil.e("NewLogin",ExceptionsOperator.getExceptionInfo(e));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on the result code, not the request code, so any child started with request 1
		// that returns result 1 with an "ac" extra sets the area code.
		switch (resultCode) {
		case 1:
			try {
				// A missing or empty code leaves the current text as it is.
				if (data.getStringExtra("ac")==null||data.getStringExtra("ac").equals("")) {
					return ;
				}
				_country.setText(data.getStringExtra("ac"));
			} catch (Exception e) {
			}			
			break;
		
		}
	}

	/**
	 * Opens the registration screen in the given mode, "register" or "retrievePwd", with request
	 * code 1.
	 */
	private void forward(Class clazz,String type) {
		Intent intent = new Intent(this,clazz);
		intent.putExtra("type",type);
		startActivityForResult(intent,1);
	}
	
	/**
	 * Any failure to show the toast is ignored.
	 */
	private void showToast(String msg) {
		try {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			
		}
		
	}

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {			
			case -3:// 网络错误
				closeDialog();
				showToast(getText(R.string.Err_CONNET).toString());
				break;
			case -1:// -1 username or password error
				closeDialog();
				showToast(getText(R.string.Err_USER_ERROR).toString());
				break;
			case -2:// -2 user is disable
				closeDialog();
				showToast(getText(R.string.Err_USER_DISABLE).toString());
				break;
			case -4:// -4 user error
				closeDialog();
				showToast(getText(R.string.Err_USERINFO_ERROR).toString());
				break;
			case LOGIN_USER:// login
				load();
				break;
			// Posted by SaveUserInfo 500 ms after a sid is stored.
			case 102:
				FileUtil.getUserSonForDevice();
				break;
			default:
				break;
			}
		}
		
		private void closeDialog() {
			try {
				// The null check is needed because onDestroy clears progressHUD.
				if (progressHUD!=null&&progressHUD.isShowing()) {
					progressHUD.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Opens the main screen and closes this one, so back does not return here.
	 */
	private void load() {
		Intent it = new Intent(this, Main.class);
		startActivity(it);
		closeLogin();
	}

	public void closeLogin() {
		try {
			if (progressHUD.isShowing()) {
				progressHUD.dismiss();
			}
			finish();
		} catch (Exception e) {
			LogUtil.e(TAG,ExceptionsOperator.getExceptionInfo(e));
		}
	}
	//自动登陆，读取本地用户信息以及账号信息，满足条件则直接发起登录
	public void ReadUserInfo() {
		try {
			SharedPreferences pf = getSharedPreferences(SAVEFILE, Context.MODE_PRIVATE);
			String strUser = pf.getString("user0", "");
			String strPwd = pf.getString("pwd0", "");
			Constants.userName = strUser;
			_user.setText(strUser);
			_user.setSelection(_user.getText().length());
			
			SharedPreferences pf1 = getSharedPreferences(SETFILE, Context.MODE_PRIVATE);
			String bcmm = pf1.getString("bcmm", "");
			// Any value but "off", including a missing one, fills the field; the stored value is
			// the hashed form, which onClick then sends unchanged.
			if (!"off".equals(bcmm)) {//记住密码
				_pwd.setText(strPwd);
			}
			//自动登陆
			if (pf != null&&pf.getString("user0", "")!=""&&pf.getString("pwd0", "")!="") {
				pf1 = getSharedPreferences(SETFILE, Context.MODE_PRIVATE);
				String zddl = pf1.getString("zddl", "");
				if (!"off".equals(zddl)) {
					// Goes through the same checks as a tap, so empty fields or no network stop it
					// with a toast.
					this.onClick(_btnLogin);
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG,ExceptionsOperator.getExceptionInfo(e));
		}
		
	}

	private int SaveUserInfo(String userData,String token) {
		Loger.print("SaveUserInfo time:"+sdf.format(new Date())+" userData:"+userData+" token:"+token);
		SharedPreferences pf = getSharedPreferences(SAVEFILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pf.edit();

		Constants.userName = _user.getText().toString();
		editor.putString("user0", Constants.userName);
		editor.putString("pwd0", _pwdMd5);
		com.alibaba.fastjson.JSONObject obj = JSON.parseObject(userData);
		for (String key : obj.keySet()) {
			// Empty values are skipped, so any value stored earlier under that key is kept.
			if ("".equals(obj.getString(key)) || obj.getString(key) == null) {
				continue;
			}
			editor.putString(key, obj.getString(key));
			if ("sid".equals(key)) {
				Constants.userid = obj.getString(key);
				Loger.print("SaveUserInfo setJpushAlias time:"+sdf.format(new Date())+" token:"+token);
				// Message 102 waits 500 ms.
				_handler.sendEmptyMessageDelayed(102, 500);
			} else if("img".equals(key)){
				String img = obj.getString(key);
				// Only the part after the last slash is kept: "a/b/c.png" gives "c.png"; with no
				// slash the index is -1, so the whole string is kept.
				int index = img.lastIndexOf("/");
				Constants.userHeadImg = img.substring(index+1, img.length());
			}
		}

		// commit writes synchronously; here it runs on the login thread.
		editor.commit();// SharedPreferences.Editor对象进行修改之后,需要调用commit()方法进行数据的提交
		return 0;

	}
	
	/**
	 * parm must hold registration id, alias and time token separated by commas; with fewer than
	 * three parts the indexing throws and the exception is ignored.
	 */
	public void setAlias(final String parm) {
		try {
			HashMap<String, String> param = new  HashMap<String, String>();
			param.put("registrationId", parm.split(",")[0]);
			param.put("alias", parm.split(",")[1]);
			param.put("time_token", parm.split(",")[2]);
			param.put("sessionId", Constants.sessionId+"");
			Map<String, Object> map = HttpURLConnectionTools.post(Constants.hostUrl + "/jpush/setAlias",
					param);
			// Only a status other than 200 shows a toast; the response body is not read.
			if (Integer.parseInt(map.get("code").toString())!=200) {
				showToast(this.getResources().getString(R.string.E_SER_FAIL));
			}		
		} catch (Exception e) {
		}
	
	}

	/**
	 * Returns true only for connected Wi-Fi or mobile networks and records which one in
	 * Constants.netWakeType: 1 for Wi-Fi, 0 for mobile. Other connected network types return
	 * false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm;
		boolean networkStatus = false;
			try {
				cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					NetworkInfo netinfo = cm.getActiveNetworkInfo();
					if (netinfo != null) {
						if (netinfo.isConnected()) { // 网络已连接
							if(netinfo.getType() == ConnectivityManager.TYPE_WIFI) { // wifi网络
								Constants.netWakeType = 1;
								networkStatus = true;
							}else if(netinfo.getType() == ConnectivityManager.TYPE_MOBILE) { // 手机网络
								Constants.netWakeType = 0;
								networkStatus = true;
							}
						} else {
							Log.e(TAG, "当前没有网络连接，请确保你已经打开网络 ");
						}
					}
				}
			} catch (Exception e) {
			}
		return networkStatus;

	}

	/**
	 * Asks GCM for an id only when Constants.LOCAL is Local.US; otherwise returns null.
	 */
	public String getRegistrationId() {
		String id = null;
		if(Constants.LOCAL.equals(Local.US)) {
			id = GCMRegistrar.getRegistrationId(this);
		}
		
		return id;
	}

	/**
	 * Device details come from SIMCardInfo and are sent with the login form.
	 */
	public String getDeviceInfo() {
		SIMCardInfo siminfo = new SIMCardInfo(this);
		String info = siminfo.getDeviceInfo();
		return info;
	}
	

	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Clearing these lets closeDialog see a null spinner on messages that arrive after the
		// screen is gone.
		this.progressHUD = null;
		this.context = null;
		super.onDestroy();
	}
	
}
