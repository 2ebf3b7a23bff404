package com.views.opengl;

import java.util.Calendar;

/**
 * One recorded span on a time line: start, end and the record type the device reports.
 */
public class RecordTimeBean {
	public Calendar startTime;
	public Calendar endTime;
	public int type;
}
