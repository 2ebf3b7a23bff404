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
 * Time line of one alarm clip. It spans the first recorded span, one scale line per second
 * (lineCount lines, startTime is the first one); the middle line marks the chosen second.
 * Dragging reports onValueChange(seconds from the start) and, on release,
 * onValueChangeEnd(chosen time).
 */
public class ScaleScrollViewAlarm extends View {
	// 每秒的宽度(dp)
	private static final int SECOND_DP = 8;

	// start of the clip, "yyyy-MM-dd HH:mm:ss"; empty while there is none
	public String startTime = "";
	// seconds on the line
	public int lineCount = 100;

	private Calendar _start;
	private int _position = 0;
	private List<RecordTimeBean> _timeData;
	private OnAlarmValueChangeListener _listener;
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float _density;
	private float _lastX;
	private float _moved;

	public interface OnAlarmValueChangeListener {
		void onValueChange(float value);

		void onValueChangeEnd(Calendar mCalendar);
	}

	public ScaleScrollViewAlarm(Context context) {
		this(context, null);
	}

	public ScaleScrollViewAlarm(Context context, AttributeSet attrs) {
		super(context, attrs);
		_density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Takes the clip span from the first entry; the middle line goes back to its start. May be
	 * called off the UI thread, so it only stores values.
	 */
	public void setTimeData(List<RecordTimeBean> timeData) {
		_timeData = timeData;
		_position = 0;
		if (timeData != null && timeData.size() > 0) {
			RecordTimeBean bean = timeData.get(0);
			_start = (Calendar) bean.startTime.clone();
			startTime = format(_start);
			int seconds = (int) ((bean.endTime.getTimeInMillis() - bean.startTime.getTimeInMillis()) / 1000);
			lineCount = Math.max(1, seconds);
		} else {
			_start = null;
			startTime = "";
		}
	}

	public void setValueChangeListener(OnAlarmValueChangeListener listener) {
		_listener = listener;
	}

	/**
	 * The time under the middle line, "yyyy-MM-dd HH:mm:ss"; empty without a clip.
	 */
	public String getTime() {
		Calendar c = current();
		return c == null ? "" : format(c);
	}

	private Calendar current() {
		if (_start == null) {
			return null;
		}
		Calendar c = (Calendar) _start.clone();
		c.add(Calendar.SECOND, _position);
		return c;
	}

	private String format(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(c.getTime());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		float pps = SECOND_DP * _density;
		float center = w / 2f;
		canvas.drawColor(Color.parseColor("#F2F2F2"));
		if (_start == null) {
			return;
		}
		float x0 = center - _position * pps;

		// 录像段
		_paint.setColor(Color.parseColor("#F5A623"));
		canvas.drawRect(x0, h * 0.35f, x0 + lineCount * pps, h, _paint);

		// 刻度: 每秒一线，每10秒标时间
		_paint.setColor(Color.parseColor("#666666"));
		_paint.setStrokeWidth(_density);
		_paint.setTextSize(10 * _density);
		for (int s = 0; s <= lineCount; s++) {
			float x = x0 + s * pps;
			if (x < -80 || x > w + 80) {
				continue;
			}
			boolean mark = s % 10 == 0;
			canvas.drawLine(x, 0, x, mark ? h * 0.3f : h * 0.15f, _paint);
			if (mark) {
				Calendar c = (Calendar) _start.clone();
				c.add(Calendar.SECOND, s);
				String text = String.format(Locale.US, "%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY),
						c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
				canvas.drawText(text, x - _paint.measureText(text) / 2, h * 0.3f + 10 * _density, _paint);
			}
		}

		// 中线
		_paint.setColor(Color.RED);
		canvas.drawLine(center, 0, center, h, _paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_start == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_lastX = event.getX();
			_moved = 0;
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - _lastX;
			int step = Math.round(dx / (SECOND_DP * _density));
			if (step == 0) {
				return true;
			}
			_lastX = event.getX();
			_moved += Math.abs(dx);
			_position = Math.max(0, Math.min(lineCount, _position - step));
			invalidate();
			if (_listener != null) {
				_listener.onValueChange(_position);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (_listener != null && _moved > 0) {
				_listener.onValueChangeEnd(current());
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
