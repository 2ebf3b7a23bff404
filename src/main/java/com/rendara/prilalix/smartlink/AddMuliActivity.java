/*
 * Screen for choosing how to add a device. The back button closes it. The first option opens the
 * yellow-light check screen and closes this one. The second and third options share one
 * confirmation dialog whose positive button opens a web page in an outside app.
 */
package com.rendara.prilalix.smartlink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.prilalix.prilalix.R;

/**
 * 选择添加设备界面
 * 
 */
public class AddMuliActivity extends Activity implements View.OnClickListener {
	Button btn_back_reg;
	private RuleAlertDialog ruleAlertDialog;
	LinearLayout layout1;
	LinearLayout layout2;
	LinearLayout layout3;

	/**
	 * Web address opened by gotoN2Web from the dialog's positive button.
	 */
	String N2Url = "http://download.example/qcms/view/t/detail?id=3931668";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addmuli);
		layout1 = (LinearLayout) findViewById(R.id.ll_layout_1);
		layout2 = (LinearLayout) findViewById(R.id.ll_layout_2);
		layout3 = (LinearLayout) findViewById(R.id.ll_layout_3);
		btn_back_reg = (Button) findViewById(R.id.btn_back_reg);

		layout1.setOnClickListener(this);
		layout2.setOnClickListener(this);
		layout3.setOnClickListener(this);
		btn_back_reg.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_reg:
			finish();
			break;
		case R.id.ll_layout_1:
			Intent intend1;
			intend1 = new Intent(AddMuliActivity.this,
					CheckYellowLightActivity.class);
			startActivity(intend1);
			// Finishing here means pressing back on the next screen does not return to this
			// chooser.
			finish();
			break;
		case R.id.ll_layout_2:
		case R.id.ll_layout_3:
			// The dialog is built lazily on the first tap and reused on later taps; it cannot be
			// dismissed by tapping outside it, and the cancel button has no listener of its own.
			if (ruleAlertDialog == null) {
				ruleAlertDialog = new RuleAlertDialog(this).builder()
						.setCancelable(false).setTitle("提示")
						.setMsg("此类设备需要下载示例摄像机app进行添加")
						.setPositiveButton("前往", new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								gotoN2Web();
							}
						}).setNegativeButton("取消", null);

			}
			ruleAlertDialog.show();
			break;
		}
	}

	private void gotoN2Web() {
		// An implicit VIEW intent with the URL as data, so the system picks the app that shows it.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(N2Url);
		intent.setData(content_url);
		startActivity(intent);
	}
}
