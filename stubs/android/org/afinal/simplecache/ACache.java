/*
 * Stands in for org.afinal.simplecache.ACache (ASimpleCache), a one-file cache library no registry
 * serves. Each string is kept in its own file, named after its key, in a folder of the app's cache dir.
 * Only the members the app calls.
 */
package org.afinal.simplecache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ACache {
	private static final Map<String, ACache> _instances = new HashMap<String, ACache>();

	private final File _dir;

	private ACache(File dir) {
		_dir = dir;
	}

	// One cache per folder, shared by all callers.
	public static ACache get(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "ACache");
		synchronized (_instances) {
			ACache cache = _instances.get(dir.getAbsolutePath());
			if (cache == null) {
				cache = new ACache(dir);
				_instances.put(dir.getAbsolutePath(), cache);
			}
			return cache;
		}
	}

	public synchronized void put(String key, String value) {
		_dir.mkdirs();
		File tmp = new File(_dir, fileName(key) + ".tmp");
		try {
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(value.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			// the rename replaces the old value in one step
			if (!tmp.renameTo(file(key))) {
				tmp.delete();
			}
		} catch (IOException e) {
			tmp.delete();
		}
	}

	// null when nothing is kept under the key
	public synchronized String getAsString(String key) {
		File f = file(key);
		if (!f.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				byte[] data = new byte[(int) f.length()];
				int n = 0;
				while (n < data.length) {
					int r = in.read(data, n, data.length - n);
					if (r < 0) {
						break;
					}
					n += r;
				}
				return new String(data, 0, n, StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public synchronized boolean remove(String key) {
		return file(key).delete();
	}

	private File file(String key) {
		return new File(_dir, fileName(key));
	}

	private static String fileName(String key) {
		try {
			return URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
