package com.tools;

import android.content.Context;

import com.prilalix.prilalix.R;
import com.views.Dlg_Wait;

/** A round spinner with a message, one per screen. */
public class ZProgressHUD extends Dlg_Wait {
	public ZProgressHUD(Context context) {
		super(context, R.style.dialog);
	}

	public static ZProgressHUD getInstance(Context context) {
		return new ZProgressHUD(context);
	}

	/** The spinner's look is fixed here. */
	public void setSpinnerType(int type) {
	}

	public void setMessage(String msg) {
		UpdateText(msg);
	}

	/** Its callers toast msg themselves. */
	public void dismissWithFailure(String msg) {
		dismiss();
	}
}
