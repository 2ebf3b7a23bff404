package com.views.opengl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Time line of one day for SD-card playback. The middle line marks the chosen time; dragging
 * moves the day under it. Recorded spans are drawn as bars. Dragging reports
 * onValueChange(seconds of the day) and, on release, onValueChangeEnd(chosen time).
 */
public class ScaleScrollView extends View {
	// 每小时的宽度(dp)
	private static final int HOUR_DP = 72;
	private static final int DAY_SECONDS = 24 * 3600;

	// 1 while the record list of a newly chosen day is loading
	public int _isLoad = 0;
	// 1: on the next draw the middle line jumps to the start of the first record
	public int flag = 0;

	private Calendar _calendar = Calendar.getInstance();
	private List<RecordTimeBean> _timeData;
	private OnValueChangeListener _listener;
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float _density;
	private float _lastX;
	private float _moved;

	public interface OnValueChangeListener {
		void onValueChange(float value);

		void onValueChangeEnd(Calendar mCalendar);
	}

	public ScaleScrollView(Context context) {
		this(context, null);
	}

	public ScaleScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Puts the middle line on this time; another day marks the list as loading.
	 */
	public void setCalendar(Calendar calendar) {
		if (calendar == null) {
			return;
		}
		if (calendar.get(Calendar.YEAR) != _calendar.get(Calendar.YEAR)
				|| calendar.get(Calendar.DAY_OF_YEAR) != _calendar.get(Calendar.DAY_OF_YEAR)) {
			_isLoad = 1;
		}
		_calendar = (Calendar) calendar.clone();
		postInvalidate();
	}

	public void setTimeData(List<RecordTimeBean> timeData) {
		_timeData = timeData;
	}

	public void setValueChangeListener(OnValueChangeListener listener) {
		_listener = listener;
	}

	/**
	 * The time under the middle line, "yyyy-MM-dd HH:mm:ss".
	 */
	public String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(_calendar.getTime());
	}

	private int secondOfDay(Calendar c) {
		return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
	}

	private float pixelsPerSecond() {
		return HOUR_DP * _density / 3600f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (flag == 1) {
			flag = 0;
			try {
				if (_timeData != null && _timeData.size() > 0) {
					Calendar first = _timeData.get(0).startTime;
					_calendar.set(Calendar.HOUR_OF_DAY, first.get(Calendar.HOUR_OF_DAY));
					_calendar.set(Calendar.MINUTE, first.get(Calendar.MINUTE));
					_calendar.set(Calendar.SECOND, first.get(Calendar.SECOND));
				}
			} catch (Exception e) {
			}
		}
		int w = getWidth();
		int h = getHeight();
		float pps = pixelsPerSecond();
		float center = w / 2f;
		// x of 00:00:00 of the shown day
		float x0 = center - secondOfDay(_calendar) * pps;
		canvas.drawColor(Color.parseColor("#F2F2F2"));

		// 录像段
		_paint.setColor(Color.parseColor("#7FC5F0"));
		try {
			for (int i = 0; _timeData != null && i < _timeData.size(); i++) {
				RecordTimeBean bean = _timeData.get(i);
				float left = x0 + daySeconds(bean.startTime) * pps;
				float right = x0 + daySeconds(bean.endTime) * pps;
				canvas.drawRect(left, h * 0.35f, Math.max(right, left + 1), h, _paint);
			}
		} catch (Exception e) {
			// the list is refilled while loading
		}

		// 刻度: 每10分钟一格，整点标时间
		_paint.setColor(Color.parseColor("#666666"));
		_paint.setStrokeWidth(_density);
		_paint.setTextSize(10 * _density);
		for (int s = 0; s <= DAY_SECONDS; s += 600) {
			float x = x0 + s * pps;
			if (x < -50 || x > w + 50) {
				continue;
			}
			boolean hour = s % 3600 == 0;
			canvas.drawLine(x, 0, x, hour ? h * 0.3f : h * 0.15f, _paint);
			if (hour) {
				String text = String.format(Locale.US, "%02d:00", s / 3600);
				canvas.drawText(text, x - _paint.measureText(text) / 2, h * 0.3f + 10 * _density, _paint);
			}
		}

		// 中线
		_paint.setColor(Color.RED);
		canvas.drawLine(center, 0, center, h, _paint);
	}

	// seconds from 00:00:00 of the shown day; other days are clipped to it
	private int daySeconds(Calendar c) {
		Calendar day = (Calendar) _calendar.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long s = (c.getTimeInMillis() - day.getTimeInMillis()) / 1000;
		return (int) Math.max(0, Math.min(DAY_SECONDS, s));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_lastX = event.getX();
			_moved = 0;
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - _lastX;
			_lastX = event.getX();
			_moved += Math.abs(dx);
			int seconds = secondOfDay(_calendar) - Math.round(dx / pixelsPerSecond());
			seconds = Math.max(0, Math.min(DAY_SECONDS - 1, seconds));
			_calendar.set(Calendar.HOUR_OF_DAY, seconds / 3600);
			_calendar.set(Calendar.MINUTE, seconds % 3600 / 60);
			_calendar.set(Calendar.SECOND, seconds % 60);
			invalidate();
			if (_listener != null) {
				_listener.onValueChange(seconds);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 只有拖动过才算选择了时间
			if (_listener != null && _moved > 0) {
				_listener.onValueChangeEnd((Calendar) _calendar.clone());
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
