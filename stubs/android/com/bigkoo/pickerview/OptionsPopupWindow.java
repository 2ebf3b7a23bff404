/*
 * Stands in for com.bigkoo.pickerview.OptionsPopupWindow of Android-PickerView 1.x (the app's modified copy,
 * whose constructor also takes the wheel text size), which no registry serves. A popup at the bottom with
 * one wheel of options and cancel/submit buttons; submit reports the picked position. Only what the app uses.
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bruce.pickerview.LoopListener;
import com.bruce.pickerview.LoopView;
import com.prilalix.prilalix.R;

import java.util.ArrayList;

public class OptionsPopupWindow extends PopupWindow implements View.OnClickListener {

	public interface OnOptionsSelectListener {
		// options1 is the position picked on the wheel; the app has no second or third wheel (0).
		void onOptionsSelect(int options1, int option2, int options3);
	}

	private final LoopView _wvOption1;
	private int _option1 = 0;
	private OnOptionsSelectListener _optionsSelectListener;

	public OptionsPopupWindow(Context context, int textSize) {
		super(context);
		View root = LayoutInflater.from(context).inflate(R.layout.pw_options, null);
		root.findViewById(R.id.btnSubmit).setOnClickListener(this);
		root.findViewById(R.id.btnCancel).setOnClickListener(this);
		_wvOption1 = (LoopView) root.findViewById(R.id.pw_options1);
		_wvOption1.setTextSize(textSize);
		_wvOption1.setNotLoop();
		_wvOption1.setListener(new LoopListener() {
			@Override
			public void onItemSelect(int item) {
				_option1 = item;
			}
		});
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	// A new list starts at its first item.
	public void setPicker(ArrayList<String> options1Items) {
		_wvOption1.setArrayList(options1Items);
		setSelectOptions(0);
	}

	public void setSelectOptions(int option1) {
		_option1 = option1;
		_wvOption1.setInitPosition(option1);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
		_optionsSelectListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSubmit && _optionsSelectListener != null) {
			_optionsSelectListener.onOptionsSelect(_option1, 0, 0);
		}
		dismiss();
	}
}
