/*
 * Builds request signatures and holds small helpers for models, dates, numbers and files. Each
 * getParams variant takes the shared fields from base(), adds its own non-empty fields to a
 * key-sorted map, and passes the map to sign(). sign() joins the values in key order, appends
 * Constants.apisecret and returns the MD5 hex. getUserSonForDevice uses that signature to fetch
 * the shared-device list on its own thread.
 */
package com.utils;

import com.bean.SubUserBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class FileUtil {
	private static final String TAG = "FileUtil";

	/** Models of the 180-degree (panoramic) cameras start with these. */
	public static boolean is180Device(String model) {
		// For example, "180X" matches the prefix, and "ap180" matches after upper-casing. null
		// gives false.
		return model != null && (model.startsWith("180") || model.toUpperCase().contains("P180"));
	}

	public static Map<String, Object> sortMapByKey(Map<String, Object> map) {
		// sign() always passes base() maps, which hold apiKey, userId and timeStamp, so it never
		// gets null back here.
		if (map == null || map.isEmpty()) {
			return null;
		}
		return new TreeMap<String, Object>(map);
	}

	/** Sign of a request: MD5 of the values sorted by key, then the api secret. */
	private static String sign(Map<String, Object> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : sortMapByKey(map).entrySet()) {
			// Only the values are joined, with no keys or separators. For example, {apiKey=a,
			// timeStamp=5, userId=u} gives "a5u" followed by the secret.
			sb.append(e.getValue());
		}
		return MD5Util.MD5(sb.toString() + Constants.apisecret);
	}

	private static Map<String, Object> base(String did, long timeStamp) {
		Map<String, Object> map = new TreeMap<String, Object>();
		map.put("apiKey", Constants.apikey);
		map.put("userId", Constants.userid);
		map.put("timeStamp", timeStamp);
		if (did != null && !did.equals("")) {
			map.put("did", did);
		}
		return map;
	}

	public static String getParams(String did, long timeStamp, String ossUrl, String lang) {
		Map<String, Object> map = base(did, timeStamp);
		if (ossUrl != null && !ossUrl.equals("")) {
			map.put("ossUrl", ossUrl);
		}
		if (lang != null && !lang.equals("")) {
			map.put("lang", lang);
		}
		return sign(map);
	}

	public static String getParams(String did, long timeStamp, String uid, String userName, String memo, int state) {
		Map<String, Object> map = base(did, timeStamp);
		if (uid != null && !uid.equals("")) {
			map.put("uid", uid);
		}
		if (userName != null && !userName.equals("")) {
			map.put("userName", userName);
		}
		// Unlike the other fields, an empty memo is still signed; only null is left out. A
		// negative state is left out.
		if (memo != null) {
			map.put("remark", memo);
		}
		if (state >= 0) {
			map.put("state", state);
		}
		return sign(map);
	}

	public static String getParamsSign(String did, long timeStamp, String name, int type, String introduction,
			String startTime, String endTime, String address) {
		Map<String, Object> map = base(did, timeStamp);
		// Every field goes in here, and a null value is appended to the sign as the text "null".
		map.put("name", name);
		map.put("type", type);
		map.put("introduction", introduction);
		map.put("starttime", startTime);
		map.put("endtime", endTime);
		map.put("address", address);
		return sign(map);
	}

	/** Fills Constants._subUserList with the devices friends share to this user (on its own thread). */
	public static void getUserSonForDevice() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long timeStamp = System.currentTimeMillis();
					String param = "?apiKey=" + Constants.apikey + "&userId=" + Constants.userid + "&timeStamp=" + timeStamp
							+ "&sign=" + getParams("", timeStamp, "", "", null, -1) + "&did=";
					Map<String, Object> map = HttpURLConnectionTools.get(Constants.hostUrl + "/rest/getUserSonForDevice" + param);
					// A failed request reports -1, so the old list stays unless both the HTTP
					// status and the body's own code are 200.
					if (Integer.parseInt(map.get("code").toString()) != 200 || map.get("data") == null) {
						return;
					}
					JSONObject json = new JSONObject(map.get("data").toString());
					if (json.getInt("code") != 200) {
						return;
					}
					JSONArray array = json.getJSONArray("data");
					List<SubUserBean> list = new ArrayList<SubUserBean>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						SubUserBean b = new SubUserBean();
						b.setDid(o.optString("did"));
						b.setUsername(o.optString("username"));
						b.setDevname(o.optString("devname"));
						b.setState(o.optInt("state"));
						list.add(b);
					}
					// The list is assigned only after the whole array has parsed, so a JSON error
					// leaves the previous list in place.
					Constants._subUserList = list;
				} catch (Exception e) {
					LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
				}
			}
		}).start();
	}

	/** The dates once each, newest first. */
	public static List<String> sortList(List<String> list) {
		// TreeSet drops duplicates and sorts by text, which for "yyyy-MM-dd" is date order. For
		// example, [2024-01-02, 2024-01-01, 2024-01-02] becomes [2024-01-02, 2024-01-01].
		List<String> sorted = new ArrayList<String>(new TreeSet<String>(list));
		Collections.reverse(sorted);
		return sorted;
	}

	public static long ConvertStringToLong(String s, long def) {
		try {
			// Surrounding spaces are trimmed, so " 42 " gives 42. null or "12a" gives def.
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static void deleteSelected(String path) {
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
	}
}
