/*
 * Formats, parses and shifts dates with a new SimpleDateFormat on each call, so the methods share
 * no formatter. Parse failures become null, which getTimeDifferenceToSecond turns into 0.
 */
package com.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	public static final String DEFAULT_DATE_TIME_FORMAT = "yyyyMMddHHmmss";

	/** Today, "yyyy-MM-dd". */
	public static String getCurrentStringDate() {
		return getCurrentStringDate(DEFAULT_DATE_FORMAT);
	}

	public static String getCurrentStringDate(String format) {
		return convertDate2String(new Date(), format);
	}

	public static Date getCurrentDate() {
		return new Date();
	}

	public static int getNowyear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** A day "yyyy-MM-dd". */
	public static Date convertString2Date(String s) {
		return convertString2Date(s, DEFAULT_DATE_FORMAT);
	}

	public static Date convertString2Date(String s, String format) {
		try {
			// parse may stop before the end of the text, so trailing characters are ignored. A
			// null or unparseable string is caught and gives null.
			return new SimpleDateFormat(format).parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static String convertDate2String(Date d, String format) {
		return new SimpleDateFormat(format).format(d);
	}

	public static Date getDateAddDays(Date d, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	/** Seconds from start to end, both in DEFAULT_FORMAT. */
	public static int getTimeDifferenceToSecond(String start, String end) {
		Date d1 = convertString2Date(start, DEFAULT_FORMAT);
		Date d2 = convertString2Date(end, DEFAULT_FORMAT);
		if (d1 == null || d2 == null) {
			return 0;
		}
		// For example, 10:00:00 to 10:01:30 on the same day gives 90, and an end before the start
		// gives a negative count. The int cast wraps for spans beyond about 68 years.
		return (int) ((d2.getTime() - d1.getTime()) / 1000);
	}

	/** An event time such as "2026-05-17 10:11:12.0" without its fraction: "2026-05-17 10:11:12". */
	public static String getTimeString(String evtTime) {
		// evtTime must not be null.
		return evtTime.length() > 19 ? evtTime.substring(0, 19) : evtTime;
	}
}
