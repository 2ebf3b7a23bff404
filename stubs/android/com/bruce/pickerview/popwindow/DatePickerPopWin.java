/*
 * Stands in for com.bruce.pickerview.popwindow.DatePickerPopWin of brucetoo/PickView as the app had changed
 * it: the builder takes a count and the popup picks one of 1..count (a channel) instead of a date. That
 * library is served by no registry. A popup at the bottom with one wheel and cancel/confirm buttons;
 * confirm reports the picked position and its text. Only what the app uses.
 */
package com.bruce.pickerview.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bruce.pickerview.LoopListener;
import com.bruce.pickerview.LoopView;
import com.prilalix.prilalix.R;

import java.util.ArrayList;

public class DatePickerPopWin extends PopupWindow implements View.OnClickListener {

	public interface OnDatePickedListener {
		// position is 0-based; desc is the text shown for it ("1" for position 0)
		void onDatePickCompleted(int position, String desc);
	}

	public static class Builder {
		private final Context _context;
		private final int _count;
		private final OnDatePickedListener _listener;
		private String _textConfirm, _textCancel;
		private int _btnTextSize = 16;		// sp
		private int _viewTextSize = 25;
		private int _colorCancel = 0xff999999;
		private int _colorConfirm = 0xff3280e0;

		public Builder(Context context, int count, OnDatePickedListener listener) {
			_context = context;
			_count = count;
			_listener = listener;
			_textConfirm = context.getString(R.string.pickerview_submit);
			_textCancel = context.getString(R.string.pickerview_cancel);
		}

		public Builder textConfirm(String text) {
			_textConfirm = text;
			return this;
		}

		public Builder textCancel(String text) {
			_textCancel = text;
			return this;
		}

		public Builder btnTextSize(int size) {
			_btnTextSize = size;
			return this;
		}

		public Builder viewTextSize(int size) {
			_viewTextSize = size;
			return this;
		}

		public Builder colorCancel(int color) {
			_colorCancel = color;
			return this;
		}

		public Builder colorConfirm(int color) {
			_colorConfirm = color;
			return this;
		}

		// Left from the date picker: the wheel here holds 1..count, not years.
		public Builder minYear(int year) {
			return this;
		}

		public Builder maxYear(int year) {
			return this;
		}

		public DatePickerPopWin build() {
			return new DatePickerPopWin(this);
		}
	}

	private final OnDatePickedListener _listener;
	private final ArrayList<String> _items = new ArrayList<String>();
	private int _position = 0;

	private DatePickerPopWin(Builder b) {
		super(b._context);
		_listener = b._listener;
		View root = LayoutInflater.from(b._context).inflate(R.layout.bruce_picker_popwin, null);
		TextView cancel = (TextView) root.findViewById(R.id.btn_cancel);
		TextView confirm = (TextView) root.findViewById(R.id.btn_confirm);
		cancel.setText(b._textCancel);
		cancel.setTextColor(b._colorCancel);
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, b._btnTextSize);
		cancel.setOnClickListener(this);
		confirm.setText(b._textConfirm);
		confirm.setTextColor(b._colorConfirm);
		confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, b._btnTextSize);
		confirm.setOnClickListener(this);

		for (int i = 1; i <= b._count; i++) {
			_items.add(String.valueOf(i));
		}
		LoopView wheel = (LoopView) root.findViewById(R.id.bruce_picker_loop);
		wheel.setTextSize(b._viewTextSize);
		wheel.setNotLoop();
		wheel.setArrayList(_items);
		wheel.setInitPosition(0);
		wheel.setListener(new LoopListener() {
			@Override
			public void onItemSelect(int item) {
				_position = item;
			}
		});

		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	// Shows the popup at the bottom of the activity's window.
	public void showPopWin(Activity activity) {
		showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_confirm && _listener != null && _position < _items.size()) {
			_listener.onDatePickCompleted(_position, _items.get(_position));
		}
		dismiss();
	}
}
