/*
 * A dialog with three uses, chosen by the constructor: a rename form for a device or one channel,
 * a prompt showing text with a picture, or the layout that asks whether to stop adding a device.
 * The rename form is built by init from the fields from, sid, channel and title. Confirm checks
 * the name with checkDevName. A valid name then takes one of two paths. For a multi-channel device
 * opened from SETMainActivity, a ChannelTitle setConfig command goes through the P2P SDK.
 * Otherwise updateDevName sends sid and the name over HTTP, and only a 200 reply closes the
 * settings screen and reloads the main view.
 */
package com.views.setting;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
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
import com.utils.LogUtil;
import com.views.Main;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * TODO <自定义Dialog,修改设备名>
 */
@SuppressLint("InflateParams")
public class CustomDialog extends Dialog {
	public final static int DIALOG_PROMPT = 0;
	public static final int DIALOG_WIFIS = 1;
	public final static int DIALOG_PROBLEM = 2;
	public static final int DIALOG_EXIT_ADD = 3;
	/**
	 * Of the DIALOG_* constants only DIALOG_EXIT_ADD is read; imageID makes the smart-link prompt.
	 */
	private TextView tv_cancel,tv_confirm;
	private EditText et_new_name;
	private ImageView im_clear;
	LayoutInflater inflater;
	/**
	 * Holds the name to prefill in the rename form, or the text of the prompt dialog; an empty
	 * string means no prefill.
	 */
	private String title = "";
	private Context context;
	/**
	 * The value "SETMainActivity" in from selects the multi-channel layout and command, and makes
	 * a successful HTTP rename finish that screen.
	 */
	private String sid,from;
	/**
	 * Channel index put into the ChannelTitle command; it is set only by the (Context, int)
	 * constructor and stays 0 otherwise.
	 */
	private int channel;
	private int imageID;
	private String dName = "";
	/**
	 * Starts at -1 so that onCreate skips the exit-add layout unless a type was passed.
	 */
	private int type = -1;
	/**
	 * Rename constructors call init at once, so the content view exists before show().
	 */
	public CustomDialog(Context context,String sid,String from) {
		super(context,R.style.Theme_dialog);
		this.context = context;
		this.sid = sid;
		this.from = from;
		init();
	}
	
	public CustomDialog(Context context,String sid,String devName,String from) {
		super(context,R.style.Theme_dialog);
		this.context = context;
		this.sid = sid;
		this.from = from;
		// devName must not be null, since equals is called on it; an empty name leaves title at ""
		// so init does not prefill the field.
		if(!devName.equals(""))
			this.title = devName;
		init();
	}
	
	public CustomDialog(Context context, int channel) {
		super(context, R.style.Theme_dialog);
		this.context = context;
		this.channel = channel;
		this.from = "SETMainActivity"; // channel rename: init() and confirm take the multi-channel branch
		init();
	}

	/**
	 * This constructor does not call init; onCreate builds the prompt later from title and
	 * imageID.
	 */
	public CustomDialog(Context context, String title,int imageID) {
		super(context, R.style.Theme_dialog);
		this.context = context;
		this.title = title;
		this.imageID = imageID;
	}

	/**
	 * Smart-link dialog of the given type: DIALOG_EXIT_ADD asks whether to stop adding (data unused). Its
	 * buttons call the activity's onClick(View) (android:onClick).
	 */
	public CustomDialog(Context context, int type, Object data) {
		super(context, R.style.Theme_dialog);
		this.context = context;
		this.type = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The checks run in a fixed order: the exit-add type first, then a non-zero imageID for
		// the prompt, and only then the rename form.
		if (type == DIALOG_EXIT_ADD) {
			setContentView(R.layout.sl_dialog_exit_add);
			return;
		}
		// smart-link prompt: the text and its picture, closed by the cross
		if (imageID != 0) {
			setContentView(R.layout.sl_dialog_prompt);
			((TextView) findViewById(R.id.tvPrompt)).setText(title);
			((ImageView) findViewById(R.id.ivPrompt)).setImageResource(imageID);
			findViewById(R.id.ivCancle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			return;
		}
		// For rename dialogs, init runs here a second time after the constructor's call, so the
		// content view and listeners are set again.
		init();
	}

	/**
	 * TODO <Initialize the data>
	 */
	@SuppressLint("InflateParams")
	public void init() {
		try {
			LayoutInflater inflater = LayoutInflater.from(context);

			// SETMainActivity.device is static and must already be set here. Both layouts need the
			// same view ids, or the findViewById calls below return null and the listener setup
			// throws.
			if (from.equals("SETMainActivity")&&SETMainActivity.device.channels > 1) {
				View view = inflater.inflate(R.layout.setting_rename_nvr, null);
				setContentView(view);
			}else{
				View view = inflater.inflate(R.layout.setting_rename, null);
				setContentView(view);
			}
			
			et_new_name = (EditText) findViewById(R.id.et_new_name);
			tv_cancel = (TextView) findViewById(R.id.tv_cancel);
			tv_confirm = (TextView) findViewById(R.id.tv_confirm);
			im_clear = (ImageView) findViewById(R.id.del_clear_name);
			tv_cancel.setOnClickListener(new ClickListener());
			tv_confirm.setOnClickListener(new ClickListener());
			im_clear.setOnClickListener(new ClickListener());
			
			// The window is sized from the screen. For example, on a 1080x1920 screen the width is
			// 648 pixels and the height is 403, since 1920 x 0.21 is 403.2 and the int cast drops
			// the fraction.
			Window dialogWindow = this.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
			lp.width = (int) (d.widthPixels * 0.6); // 宽度为屏幕的0.6
			lp.height = (int) (d.heightPixels * 0.21); // 高度为屏幕的0.21
			dialogWindow.setAttributes(lp);
			
			if(!title.equals("")){
				et_new_name.setText(title);
			}
		}catch (Exception e) {
			LogUtil.e("CustomDialog",ExceptionsOperator.getExceptionInfo(e));
		}

	}

	/**
	 * A new instance is attached to each of the three views, and it dispatches on the clicked
	 * view's id.
	 */
	public class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			// 取消按钮
			case R.id.tv_cancel:
				dismiss();
				break;
			case R.id.del_clear_name:
				et_new_name.setText("");
				break;
			case R.id.tv_confirm:
				dName = et_new_name.getText().toString().trim();

				// For an invalid name, the toast is shown and break skips dismiss(), so the dialog
				// stays open for a correction.
				if (checkDevName(dName)) {
					if (from.equals("SETMainActivity")&&SETMainActivity.device.channels > 1) {
						// The JSON is built by string concatenation. A name that passed
						// checkDevName holds only word characters, so it needs no escaping. For
						// example, channel 2 and the name Cam1 give
						// "params":{"channel":2,"name":"ChannelTitle","table":[{"Name":"Cam1"}]}.
						String obj = "{\"id\":184,\"method\":\"configManager.setConfig\",\"params\":{\"channel\":" + channel
								+ ",\"name\":\"ChannelTitle\",\"table\":[{\"Name\":\"" + dName + "\"}]}}";
						SDK.ExtCommandReq(1, SETMainActivity.device.sid, obj.getBytes(), obj.getBytes().length);
						ChannelActivity.getInstance().finish();
					} else {
						updateDevName(sid);
					}
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.st_wrong_name),
							Toast.LENGTH_SHORT).show();
					break;
				}
				// The dialog closes right after the request is sent; the HTTP reply, if any,
				// arrives after the dialog is gone.
				dismiss();
			}

		}
	}

	/**
	 * Sends a GET with sid and devicesname; the name is read from et_new_name again, trimmed,
	 * which gives the same value as dName.
	 */
	private void updateDevName(final String sid) {
		RequestParams params = new RequestParams();
		params.put("sid",sid);
		params.put("devicesname",et_new_name.getText().toString().trim());
		HttpUtil.get(Constants.TempHostUrl + "/android/updateDevName", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				Log.d("andy", "statusCode：" + statusCode);
				// Only status 200 updates the UI. Constants.devNameIsChanged and
				// devNameIsChangedSid record which device was renamed before NewMainreLoad runs.
				if(statusCode==200){
					Log.d("andy", json.toString());
					//判断是否从修改设置页面而来
					if(from.equals("SETMainActivity")){
						SETMainActivity.getInstance().finish();
					}
					APP.GetMainActivity().ShowXView(0);
					Constants.devNameIsChanged = true;
					Constants.devNameIsChangedSid = sid;
					Main.Instance.NewMainreLoad();// 更新界面
					Log.d("andy", json.toString());
				}
			} 
			// Both failure callbacks give the user no message; only the string variant logs the
			// body.
			@Override
			public void onFailure(int statusCode,Header[] headers,Throwable throwable,JSONObject errorResponse) 
			{	
			}

			@Override
			public void onFailure(int statusCode,Header[] headers,String responseString, Throwable throwable) {
				Log.d("andy", ""+responseString);
			}

		});
	}

	/**
	 * Java's \w without the UNICODE flag accepts only ASCII letters, digits and underscore, and +
	 * requires at least one character. So "Cam_1" passes, while "", "Cam 1" and non-Latin names
	 * fail.
	 */
	public boolean checkDevName(String dName) {
		String str = "^\\w+$";
		// 创建Pattern对象
		Pattern p = Pattern.compile(str);
		// 创建Matcher对象
		Matcher m = p.matcher(dName);
		// 开始验证
		System.out.println(m.matches());
		return m.matches();
	}
}
