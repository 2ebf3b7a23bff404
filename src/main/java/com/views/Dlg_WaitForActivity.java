package com.views;

import android.content.Context;

/** The wait dialog of the player screens. */
public class Dlg_WaitForActivity extends Dlg_Wait {
	public Dlg_WaitForActivity(Context context, int theme) {
		super(context, theme);
	}
}
