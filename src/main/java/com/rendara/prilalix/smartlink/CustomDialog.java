package com.rendara.prilalix.smartlink;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilalix.prilalix.R;

/**
 * Dialogs of the smart-link screens: a prompt with a text and a picture, or the "exit adding?" question.
 * The buttons of the question use android:onClick="onClick", so they reach the activity's onClick(View).
 */
public class CustomDialog extends Dialog {
	public static final int DIALOG_EXIT_ADD = 3;
	private int _type = -1;
	private String _text = "";
	private int _imageID;

	/**
	 * Prompt with a text and a picture, closed by the cross.
	 */
	public CustomDialog(Context context, String text, int imageID) {
		super(context, R.style.Theme_dialog);
		_text = text;
		_imageID = imageID;
	}

	/**
	 * Dialog of the given type; data is not used by DIALOG_EXIT_ADD.
	 */
	public CustomDialog(Context context, int type, Object data) {
		super(context, R.style.Theme_dialog);
		_type = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (_type == DIALOG_EXIT_ADD) {
			setContentView(R.layout.sl_dialog_exit_add);
			return;
		}
		setContentView(R.layout.sl_dialog_prompt);
		((TextView) findViewById(R.id.tvPrompt)).setText(_text);
		((ImageView) findViewById(R.id.ivPrompt)).setImageResource(_imageID);
		findViewById(R.id.ivCancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
