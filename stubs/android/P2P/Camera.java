/*
 * Stand-in for the vendor's camera SDK (part of the simulated camera, not the vendor's code): one camera, known by
 * its sid. SDK.camera(sid) makes it on first use with factory settings; tests may read or change the public fields
 * (what the camera is) and read what it did. Device settings live in a per-channel config tree that
 * configManager.setConfig changes and getConfig reads.
 */
package P2P;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Camera {
	public final String sid;

	// what the camera is
	public int channels = 1;
	/** An SD card is in; without it the camera records nothing and reports no storage. */
	public boolean sdCard = true;
	/** magicBox MaxExtraStream: 2 has the centre stream, 1 has not. */
	public int extraStreams = 2;
	public boolean h265 = false;
	public int audioIn = 1, audioOut = 1;
	/** Byte 3 of DecodeUuid. */
	public int manufacturerType = 1;
	public String defaultLanguage = "English";
	public final List<String> languages = new ArrayList<String>();
	public boolean wired = false, wireless = true;
	public String ssid = "HomeWiFi";
	public int linkQuality = 78;
	public String ip;
	public long cardTotal = 31914983424L, cardUsed = 6442450944L;
	public String firmware = "", sdkver = "";
	/** How the next firmware upgrade ends: "Succeeded", "Failed", ... (upgrader.getState State). */
	public String upgradeResult = "Succeeded";
	/** Recordings per day ("yyyy-MM-dd"); a day put here replaces the ones the record schedule makes. */
	public final Map<String, List<Recording>> recordList = new ConcurrentHashMap<String, List<Recording>>();

	// what the camera did
	public volatile int frames = 0;
	public volatile boolean talking = false;
	public volatile boolean alarmPush = true;
	/** The user the camera bound itself to by smart link. */
	public volatile String owner = null;
	/** What the camera heard from the phone's microphone while talked to (8 kHz 16-bit mono PCM). */
	public final ByteArrayOutputStream heard = new ByteArrayOutputStream();

	/** A camera whose sid starts with "DENY" turns links down (-1997) and answers no command or packet. */
	final boolean refusing;
	/** A camera whose sid starts with "DROP" loses its first video link after two seconds of pictures (-5000). */
	volatile boolean dropsLink;
	volatile boolean upgrading = false;
	int upgradeProgress = 0;
	String upgradeState = "Invalid";
	String upgradeVer = null;
	final long cardHandle;
	/** The card's directory (handle cardHandle + 1) is open: from storage.getDirectory until releaseDirectory. */
	volatile boolean dirOpen = false;
	private final Map<Integer, JSONObject> _config = new HashMap<Integer, JSONObject>();

	static final String MOUNT = "/mnt/sd";
	static final String CARD = "sd0";
	private static final int SEGMENT_MIN = 5;
	private static final int KEEP_DAYS = 7;

	/** One recording on the card; times "yyyy-MM-dd HH:mm:ss". */
	public static class Recording {
		public final String start, stop;
		public final int type;

		public Recording(String start, String stop, int type) {
			this.start = start;
			this.stop = stop;
			this.type = type;
		}
	}

	Camera(String sid) {
		this.sid = sid;
		refusing = sid.startsWith("DENY");
		dropsLink = sid.startsWith("DROP");
		int hash = sid.hashCode() & 0x7fffffff;
		ip = "192.168.1." + (20 + hash % 200);
		cardHandle = 0x7f000000L + (hash & 0xffff) * 16 + 8;
		Collections.addAll(languages, "English", "SimpChinese", "German", "French", "Spanish");
	}

	/** The setting name ("NetLight", "MotionDetect[0].Enable", ...) of a channel, as getConfig returns it. */
	public synchronized Object get(int channel, String name) {
		Object v;
		if (name.equals("Network")) {
			v = network();
		} else if (name.equals("WLan")) {
			v = wlan();
		} else {
			v = getPath(config(channel), name);
		}
		return v == null ? null : JSON.parse(JSON.toJSONString(v));
	}

	/** Changes a setting as configManager.setConfig does. */
	public synchronized void set(int channel, String name, Object table) {
		setPath(config(channel), name, table == null ? null : JSON.parse(JSON.toJSONString(table)));
	}

	long cardFree() {
		return Math.max(0, cardTotal - cardUsed);
	}

	/** The card's recordings of a day: the ones put in recordList, else those the channel's record schedule made. */
	List<Recording> recordingsOn(int channel, String day) {
		List<Recording> put = recordList.get(day);
		if (put != null) {
			return new ArrayList<Recording>(put);
		}
		List<Recording> list = new ArrayList<Recording>();
		if (!sdCard) {
			return list;
		}
		SimpleDateFormat dayFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Date d;
		try {
			d = dayFmt.parse(day);
		} catch (Exception e) {
			return list;
		}
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		Calendar oldest = Calendar.getInstance();
		oldest.add(Calendar.DATE, -KEEP_DAYS);
		if (d.getTime() > now || c.before(oldest)) {
			return list;
		}
		// the weekday's row of Record[0].TimeSection: "M HH:MM:SS-HH:MM:SS", bit 0 of M = timed recording
		Object row = get(channel, "Record[0].TimeSection[" + (c.get(Calendar.DAY_OF_WEEK) - 1) + "]");
		if (!(row instanceof JSONArray) || ((JSONArray) row).isEmpty()) {
			return list;
		}
		String slot = ((JSONArray) row).getString(0);
		try {
			String[] parts = slot.split(" ");
			if ((Integer.parseInt(parts[0]) & 1) == 0) {
				return list;
			}
			String[] range = parts[1].split("-");
			long from = fmt.parse(day + " " + range[0]).getTime();
			long to = fmt.parse(day + " " + range[1]).getTime();
			// a recording of SEGMENT_MIN minutes every half hour, from the start of the range
			for (long s = from; s < to; s += 30 * 60000L) {
				long e = Math.min(to, s + SEGMENT_MIN * 60000L);
				if (e > now || e <= s) {
					break;
				}
				list.add(new Recording(fmt.format(new Date(s)), fmt.format(new Date(e)), 0));
			}
		} catch (Exception e) {
			list.clear();
		}
		return list;
	}

	private JSONObject config(int channel) {
		JSONObject c = _config.get(channel);
		if (c == null) {
			c = JSON.parseObject(defaults(channel));
			_config.put(channel, c);
		}
		return c;
	}

	private Object network() {
		JSONObject t = new JSONObject();
		t.put("DefaultInterface", wireless && !wired ? "eth2" : "eth0");
		JSONObject eth0 = new JSONObject();
		eth0.put("IPAddress", wired || !wireless ? ip : "0.0.0.0");
		eth0.put("SubnetMask", "255.255.255.0");
		JSONObject eth2 = new JSONObject();
		eth2.put("IPAddress", wireless && !wired ? ip : "0.0.0.0");
		eth2.put("SubnetMask", "255.255.255.0");
		t.put("eth0", eth0);
		t.put("eth2", eth2);
		return t;
	}

	private Object wlan() {
		JSONObject t = new JSONObject();
		JSONObject eth2 = new JSONObject();
		eth2.put("Enable", wireless);
		eth2.put("SSID", wireless ? ssid : "");
		t.put("eth2", eth2);
		if (!(wireless && !wired)) {
			JSONObject eth0 = new JSONObject();
			eth0.put("Enable", false);
			eth0.put("SSID", "");
			t.put("eth0", eth0);
		}
		return t;
	}

	private String defaults(int channel) {
		StringBuilder week = new StringBuilder("[");
		StringBuilder rec = new StringBuilder("[");
		for (int i = 0; i < 8; i++) {
			String day = "[\"1 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\","
					+ "\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\",\"0 00:00:00-23:59:59\"]";
			String recDay = "[\"1 00:00:00-23:59:59\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\","
					+ "\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\"]";
			if (i < 7) {
				week.append(i > 0 ? "," : "").append(day);
			}
			rec.append(i > 0 ? "," : "").append(recDay);
		}
		week.append("]");
		rec.append("]");
		String detect = "[{\"Enable\":false,\"Level\":3,\"EventHandler\":{\"RecordEnable\":true,"
				+ "\"SnapshotEnable\":true,\"TimeSection\":" + week + "}}]";
		String local = "{\"Local\":true}";
		String title = channels > 1 ? "Channel " + (channel + 1) : "Camera";
		return "{\"NetLight\":{\"Enable\":true},"
				+ "\"MotionDetect\":" + detect + ","
				+ "\"BlindDetect\":" + detect + ","
				+ "\"MNAlarmCloudRecord\":[{\"Enable\":false}],"
				+ "\"ChannelTitle\":[{\"Name\":\"" + title + "\"}],"
				+ "\"Language\":\"" + defaultLanguage + "\","
				+ "\"NTP\":{\"Enable\":true,\"Address\":\"time.example\",\"TimeZone\":13},"
				+ "\"VideoInOptions\":[{\"Mirror\":false,\"Flip\":false,\"NightOptions\":{\"Mirror\":false},"
				+ "\"NormalOptions\":{\"Mirror\":false}}],"
				+ "\"AudioOutputVolume\":[80],"
				+ "\"WirelessStatus\":{\"AccessInternet\":{\"EventHandler\":{\"VoiceEnable\":true}},"
				+ "\"CannotAccess\":{\"EventHandler\":{\"VoiceEnable\":true}}},"
				+ "\"Record\":[{\"HolidayEnable\":false,\"PreRecord\":5,\"Redundancy\":false,\"SnapShot\":false,"
				+ "\"Stream\":0,\"TimeSection\":" + rec + "}],"
				+ "\"RecordStoragePoint\":[{\"AlarmRecord\":" + local + ",\"EventRecord\":" + local
				+ ",\"ManualRecord\":" + local + ",\"TimingRecord\":" + local + ",\"VideoDetectRecord\":" + local
				+ ",\"AlarmSnapShot\":" + local + ",\"EventSnapShot\":" + local + ",\"ManualSnapShot\":" + local
				+ ",\"TimingSnapShot\":" + local + ",\"VideoDetectSnapShot\":" + local + "}]}";
	}

	// "A[0].B.C" paths into the config tree
	private static Object getPath(JSONObject root, String path) {
		Object cur = root;
		for (String tok : path.split("\\.")) {
			int b = tok.indexOf('[');
			String key = b < 0 ? tok : tok.substring(0, b);
			if (!(cur instanceof JSONObject)) {
				return null;
			}
			cur = ((JSONObject) cur).get(key);
			if (b >= 0) {
				int idx = Integer.parseInt(tok.substring(b + 1, tok.indexOf(']')));
				if (!(cur instanceof JSONArray) || ((JSONArray) cur).size() <= idx) {
					return null;
				}
				cur = ((JSONArray) cur).get(idx);
			}
		}
		return cur;
	}

	private static void setPath(JSONObject root, String path, Object value) {
		String[] toks = path.split("\\.");
		JSONObject cur = root;
		for (int i = 0; i < toks.length; i++) {
			boolean last = i == toks.length - 1;
			String tok = toks[i];
			int b = tok.indexOf('[');
			String key = b < 0 ? tok : tok.substring(0, b);
			Object next;
			if (b < 0) {
				if (last) {
					cur.put(key, value);
					return;
				}
				next = cur.get(key);
				if (!(next instanceof JSONObject)) {
					next = new JSONObject();
					cur.put(key, next);
				}
			} else {
				int idx = Integer.parseInt(tok.substring(b + 1, tok.indexOf(']')));
				Object arr = cur.get(key);
				if (!(arr instanceof JSONArray)) {
					arr = new JSONArray();
					cur.put(key, arr);
				}
				JSONArray a = (JSONArray) arr;
				while (a.size() <= idx) {
					a.add(last ? null : new JSONObject());
				}
				if (last) {
					a.set(idx, value);
					return;
				}
				next = a.get(idx);
				if (!(next instanceof JSONObject)) {
					next = new JSONObject();
					a.set(idx, next);
				}
			}
			cur = (JSONObject) next;
		}
	}
}
