/*
 * Wraps an Android Dialog in a chained builder. builder() has to run first because it inflates the
 * layout and creates the dialog that every setter and show() use; any of them called earlier meets
 * null fields. The button setters only record which buttons were requested, and show() turns those
 * flags into visibility.
 */
package com.rendara.prilalix.smartlink;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilalix.prilalix.R;

/**
 * Alert with a title, a message and up to two buttons, built by chained calls:
 * new RuleAlertDialog(ctx).builder().setTitle(..).setMsg(..).setPositiveButton(..).show().
 * Either button closes the dialog after its listener (which may be null) ran.
 */
public class RuleAlertDialog {
	private Context _context;
	private Dialog _dialog;
	private TextView _txtTitle, _txtMsg;
	private Button _btnNeg, _btnPos;
	private ImageView _imgLine;
	/**
	 * These flags only ever become true, so a button once set stays shown for this instance.
	 */
	private boolean _showPos = false;
	private boolean _showNeg = false;

	public RuleAlertDialog(Context context) {
		_context = context;
	}

	public RuleAlertDialog builder() {
		// With a null root, the inflated view takes no parent layout params; the dialog becomes
		// its parent through setContentView.
		View view = LayoutInflater.from(_context).inflate(R.layout.sl_rule_alert_dialog, null);
		_txtTitle = (TextView) view.findViewById(R.id.txt_title);
		_txtMsg = (TextView) view.findViewById(R.id.txt_msg);
		_btnNeg = (Button) view.findViewById(R.id.btn_neg);
		_btnPos = (Button) view.findViewById(R.id.btn_pos);
		_imgLine = (ImageView) view.findViewById(R.id.img_line);
		_dialog = new Dialog(_context);
		_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_dialog.setContentView(view);
		return this;
	}

	public RuleAlertDialog setTitle(String title) {
		_txtTitle.setText(title);
		return this;
	}

	public RuleAlertDialog setMsg(String msg) {
		_txtMsg.setText(msg);
		return this;
	}

	public RuleAlertDialog setCancelable(boolean cancel) {
		_dialog.setCancelable(cancel);
		return this;
	}

	public RuleAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
		_showPos = true;
		button(_btnPos, text, listener);
		return this;
	}

	public RuleAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
		_showNeg = true;
		button(_btnNeg, text, listener);
		return this;
	}

	/** The button runs the listener, then closes the dialog. */
	private void button(Button b, String text, final View.OnClickListener listener) {
		b.setText(text);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener the button only closes the dialog.
				if (listener != null) {
					listener.onClick(v);
				}
				_dialog.dismiss();
			}
		});
	}

	public void show() {
		_btnPos.setVisibility(_showPos ? View.VISIBLE : View.GONE);
		_btnNeg.setVisibility(_showNeg ? View.VISIBLE : View.GONE);
		// The divider shows only between two buttons, so a lone positive button hides both the
		// negative button and the line.
		_imgLine.setVisibility(_showPos && _showNeg ? View.VISIBLE : View.GONE);
		_dialog.show();
	}
}
