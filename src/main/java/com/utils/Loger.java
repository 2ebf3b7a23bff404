/*
 * Appends timestamped lines to one file per day, named yyyy-MM-dd.log, in Login.logPath, opening
 * and closing the writer on every call.
 */
package com.utils;

import com.views.Login;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Appends lines to a day's log file under Login.logPath. */
public class Loger {
	public static void print(String msg) {
		try {
			// Lines are dropped until logPath is set, and any I/O error is swallowed so printing
			// never throws.
			if (Login.logPath == null || Login.logPath.equals("")) {
				return;
			}
			File dir = new File(Login.logPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			FileWriter w = new FileWriter(new File(dir, day + ".log"), true);
			w.write(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + msg + "\n");
			w.close();
		} catch (Exception e) {
		}
	}
}
