package com.tools;

import android.content.Context;
import android.widget.Toast;

import com.prilalix.prilalix.R;
import com.views.Dlg_Wait;

/** A round spinner with a message, one per screen. */
public class ZProgressHUD extends Dlg_Wait {
	private int _spinnerType;

	public ZProgressHUD(Context context) {
		super(context, R.style.dialog);
	}

	public static ZProgressHUD getInstance(Context context) {
		return new ZProgressHUD(context);
	}

	public void setSpinnerType(int type) {
		_spinnerType = type;
	}

	public void setMessage(String msg) {
		UpdateText(msg);
	}

	public void dismissWithFailure(String msg) {
		dismiss();
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	}
}
