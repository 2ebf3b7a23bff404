/*
 * Stands in for com.bigkoo.pickerview.TimePopupWindow of Android-PickerView 1.x (the app's modified copy,
 * whose constructor also takes the wheel text size), which no registry serves. A popup at the bottom with
 * year/month/day or hour/minute wheels and cancel/submit buttons; submit reports the picked date. Only
 * what the app uses.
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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePopupWindow extends PopupWindow implements View.OnClickListener {

	public enum Type {
		YEAR_MONTH_DAY, HOURS_MINS
	}

	public interface OnTimeSelectListener {
		void onTimeSelect(Date date);
	}

	private static final int START_YEAR = 1990, END_YEAR = 2100;

	private final LoopView _wvYear, _wvMonth, _wvDay, _wvHour, _wvMin;
	// the picked values (month 0-11); those without a wheel keep the date given to showAtLocation
	private int _year, _month, _day, _hour, _min;
	private OnTimeSelectListener _timeSelectListener;

	public TimePopupWindow(Context context, Type type, int textSize) {
		super(context);
		View root = LayoutInflater.from(context).inflate(R.layout.pw_time, null);
		root.findViewById(R.id.btnSubmit).setOnClickListener(this);
		root.findViewById(R.id.btnCancel).setOnClickListener(this);
		_wvYear = (LoopView) root.findViewById(R.id.pw_year);
		_wvMonth = (LoopView) root.findViewById(R.id.pw_month);
		_wvDay = (LoopView) root.findViewById(R.id.day);
		_wvHour = (LoopView) root.findViewById(R.id.hour);
		_wvMin = (LoopView) root.findViewById(R.id.pw_min);
		for (LoopView wv : new LoopView[] { _wvYear, _wvMonth, _wvDay, _wvHour, _wvMin }) {
			wv.setTextSize(textSize);
			wv.setNotLoop();
		}
		boolean ymd = type == Type.YEAR_MONTH_DAY;
		_wvYear.setVisibility(ymd ? View.VISIBLE : View.GONE);
		_wvMonth.setVisibility(ymd ? View.VISIBLE : View.GONE);
		_wvDay.setVisibility(ymd ? View.VISIBLE : View.GONE);
		_wvHour.setVisibility(ymd ? View.GONE : View.VISIBLE);
		_wvMin.setVisibility(ymd ? View.GONE : View.VISIBLE);

		_wvYear.setListener(new LoopListener() {
			@Override
			public void onItemSelect(int item) {
				_year = START_YEAR + item;
				fillDays();
			}
		});
		_wvMonth.setListener(new LoopListener() {
			@Override
			public void onItemSelect(int item) {
				_month = item;
				fillDays();
			}
		});
		_wvDay.setListener(new LoopListener() {
			@Override
			public void onItemSelect(int item) {
				_day = item + 1;
			}
		});
		_wvHour.setListener(new LoopListener() {
			@Override
			public void onItemSelect(int item) {
				_hour = item;
			}
		});
		_wvMin.setListener(new LoopListener() {
			@Override
			public void onItemSelect(int item) {
				_min = item;
			}
		});

		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setOnTimeSelectListener(OnTimeSelectListener listener) {
		_timeSelectListener = listener;
	}

	// Shows the popup with the wheels set to date.
	public void showAtLocation(View parent, int gravity, int x, int y, Date date) {
		Calendar c = Calendar.getInstance();
		if (date != null) {
			c.setTime(date);
		}
		_year = c.get(Calendar.YEAR);
		_month = c.get(Calendar.MONTH);
		_day = c.get(Calendar.DAY_OF_MONTH);
		_hour = c.get(Calendar.HOUR_OF_DAY);
		_min = c.get(Calendar.MINUTE);
		_wvYear.setArrayList(numbers(START_YEAR, END_YEAR, "%d"));
		_wvYear.setInitPosition(_year - START_YEAR);
		_wvMonth.setArrayList(numbers(1, 12, "%02d"));
		_wvMonth.setInitPosition(_month);
		fillDays();
		_wvHour.setArrayList(numbers(0, 23, "%02d"));
		_wvHour.setInitPosition(_hour);
		_wvMin.setArrayList(numbers(0, 59, "%02d"));
		_wvMin.setInitPosition(_min);
		super.showAtLocation(parent, gravity, x, y);
	}

	// The day wheel holds the days of the picked month; a day past its end becomes the last day.
	private void fillDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(_year, _month, 1);
		int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (_day > max) {
			_day = max;
		}
		_wvDay.setArrayList(numbers(1, max, "%02d"));
		_wvDay.setInitPosition(_day - 1);
	}

	private static ArrayList<String> numbers(int from, int to, String format) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			list.add(String.format(Locale.US, format, i));
		}
		return list;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSubmit && _timeSelectListener != null) {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(_year, _month, _day, _hour, _min, 0);
			_timeSelectListener.onTimeSelect(c.getTime());
		}
		dismiss();
	}
}
