package com.utils;

import android.os.StatFs;

import java.io.File;

public class SdCardUtils {
	/** Free megabytes on the volume that holds the path, 0 when it can't be read. */
	public static long getSurplusStorageSize(String path) {
		try {
			File f = new File(path);
			while (f != null && !f.exists()) {
				f = f.getParentFile();
			}
			StatFs sf = new StatFs(f.getPath());
			return sf.getAvailableBytes() / (1024 * 1024);
		} catch (Exception e) {
			return 0;
		}
	}
}
