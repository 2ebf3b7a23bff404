package com.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionsOperator {
	/** The stack trace as text, for the log. */
	public static String getExceptionInfo(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
