/*
 * Builds a dialog in code: a centered vertical layout holding a spinner above an opaque white text
 * line, whose text UpdateText replaces; touches outside the dialog don't dismiss it.
 */
package com.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A spinner with a line of text. */
public class Dlg_Wait extends Dialog {
	private TextView _text;

	public Dlg_Wait(Context context, int theme) {
		super(context, theme);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(40, 30, 40, 30);
		layout.addView(new ProgressBar(context));
		_text = new TextView(context);
		_text.setTextColor(0xffffffff);
		layout.addView(_text);
		setContentView(layout);
		setCanceledOnTouchOutside(false);
	}

	public void UpdateText(String text) {
		_text.setText(text);
	}
}
