package com.views.local.localsnap;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Local snapshots grouped by day. getImgList scans a folder (with its month subfolders) and fills
 * the date keys (yyyyMMdd, newest first), the images of each date (newest first) and all paths in
 * that same browse order. The lists are built aside and swapped in at the end, since a delete
 * thread rebuilds them while the screen may read them.
 */
public class AlbumHelper {
	private static AlbumHelper instance;
	Context context;
	public List<String> imgDateList = new ArrayList<String>();
	public Map<String, List<ImageItem>> dataImgMap = new HashMap<String, List<ImageItem>>();
	public List<String> imglistPath = new ArrayList<String>();

	private AlbumHelper() {
	}

	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		if (this.context == null) {
			this.context = context;
		}
	}

	public synchronized void getImgList(String root) {
		List<File> files = new ArrayList<File>();
		if (root != null && root.length() > 0) {
			collect(new File(root), files);
		}
		// Snapshot names start with yyyyMMddHHmmss, so name order is time order.
		File[] sorted = files.toArray(new File[0]);
		Arrays.sort(sorted, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				int c = b.getName().compareTo(a.getName());
				return c != 0 ? c : Long.compare(b.lastModified(), a.lastModified());
			}
		});
		List<String> dates = new ArrayList<String>();
		Map<String, List<ImageItem>> map = new HashMap<String, List<ImageItem>>();
		List<String> paths = new ArrayList<String>();
		for (File f : sorted) {
			String date = getDateKey(f);
			List<ImageItem> list = map.get(date);
			if (list == null) {
				list = new ArrayList<ImageItem>();
				map.put(date, list);
				dates.add(date);
			}
			ImageItem item = new ImageItem();
			item.imageId = String.valueOf(paths.size());
			item.imagePath = f.getPath();
			item.thumbnailPath = f.getPath();
			item.imageName = f.getName();
			list.add(item);
			paths.add(item.imagePath);
		}
		// Dates come out newest first because the files were sorted by name.
		dataImgMap = map;
		imglistPath = paths;
		imgDateList = dates;
	}

	private void collect(File dir, List<File> out) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		for (File f : list) {
			if (f.isDirectory()) {
				collect(f, out);
			} else if (isImage(f.getName())) {
				out.add(f);
			}
		}
	}

	private static boolean isImage(String name) {
		String n = name.toLowerCase(Locale.US);
		return n.endsWith(".bmp") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png");
	}

	// yyyyMMdd from the name's leading timestamp, else from the file's modification date.
	private static String getDateKey(File f) {
		String name = f.getName();
		if (name.length() >= 8 && name.substring(0, 8).matches("\\d{8}")) {
			return name.substring(0, 8);
		}
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(f.lastModified()));
	}

	public synchronized void clear() {
		imgDateList = new ArrayList<String>();
		dataImgMap = new HashMap<String, List<ImageItem>>();
		imglistPath = new ArrayList<String>();
	}

	// Leaving selection: every image is unselected again, in fresh lists for new grid adapters.
	public synchronized void reloadImgMap() {
		Map<String, List<ImageItem>> map = new HashMap<String, List<ImageItem>>();
		for (Map.Entry<String, List<ImageItem>> e : dataImgMap.entrySet()) {
			List<ImageItem> list = new ArrayList<ImageItem>();
			for (ImageItem item : e.getValue()) {
				item.isSelected = false;
				list.add(item);
			}
			map.put(e.getKey(), list);
		}
		dataImgMap = map;
	}
}
