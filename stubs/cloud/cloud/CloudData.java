/*
 * Stand-in for the vendor's cloud server (test support, not app code): the server's in-memory
 * state (users, sessions, devices, channels, shares, square shares, collects, events, e-mail
 * codes, firmware catalogue, stored files), filled from seed.json. Pictures, thumbnails, logos
 * and clips are generated here. Callers hold the lock (the CloudData object) around every use.
 */
package cloud;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

final class CloudData {

	static final class User {
		String id, username, email, phone, img = "";
		byte[] pwd;				// md5(plain), raw digest
		String session = "", registrationId = "", pushId = "", deviceInfo = "", alias = "";
	}

	static final class Device {
		String sid, owner = "", devname, model, sdkver, ver, mac, upgrade;
		int online, channels = 1, ctrlAccess;
		List<String> chanNames = new ArrayList<String>();
	}

	static final class Share {
		String did, uid, remark;
		int state;				// 1 live, 2 card playback, 4 cloud records, 8 talk, 16 push
		LocalDateTime stime;
	}

	static final class Square {
		String did, name, intro, address, start, end;
		int type;
	}

	static final class Event {
		long id;
		String uuid, pic, thumb, video;
		LocalDateTime time, stop;
	}

	static final class Code {
		String code, purpose;
		long expires;
	}

	static final class Blob {
		final byte[] data;
		final String type;

		Blob(byte[] data, String type) {
			this.data = data;
			this.type = type;
		}
	}

	static final int RIGHT_CLOUD = 4;
	static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	final List<Map<String, Object>> countries = new ArrayList<Map<String, Object>>();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	final List<Share> shares = new ArrayList<Share>();
	final Map<String, Square> squares = new LinkedHashMap<String, Square>();
	final List<String[]> collects = new ArrayList<String[]>();		// {userId, did}
	final List<Event> events = new ArrayList<Event>();
	final Map<String, String[]> firmware = new LinkedHashMap<String, String[]>();	// model -> {ver, file_desc}
	final Map<String, Code> codes = new LinkedHashMap<String, Code>();		// lower-case e-mail -> code
	final Map<String, Blob> blobs = new LinkedHashMap<String, Blob>();
	private final Random _rnd = new Random();
	private int _nextUser;
	private long _nextEvent;

	/** Clears everything and loads the seed text. */
	@SuppressWarnings("unchecked")
	void load(String seedText) {
		countries.clear(); users.clear(); devices.clear(); shares.clear(); squares.clear();
		collects.clear(); events.clear(); firmware.clear(); codes.clear(); blobs.clear();
		_nextUser = 2001;
		_nextEvent = 1;
		Map<String, Object> seed = JSON.parseObject(seedText, Feature.OrderedField);
		LocalDateTime now = LocalDateTime.now().withNano(0);
		for (Map<String, Object> c : list(seed, "countries"))
			countries.add(c);
		for (Map<String, Object> m : list(seed, "firmware"))
			firmware.put(str(m, "model"), new String[] { str(m, "ver"), str(m, "file_desc") });
		for (Map<String, Object> m : list(seed, "users"))
			addUser(str(m, "id"), str(m, "username"), str(m, "password"), str(m, "email"), str(m, "phonenumber"));
		for (Map<String, Object> m : list(seed, "devices")) {
			Device d = addDevice(str(m, "sid"), str(m, "owner"), str(m, "devname"), str(m, "model"),
					num(m, "online") != 0, (int) Math.max(1, num(m, "channels")));
			if (m.containsKey("sdkver")) d.sdkver = str(m, "sdkver");
			if (m.containsKey("ver")) d.ver = str(m, "ver");
			if (m.containsKey("mac")) d.mac = str(m, "mac");
			d.ctrlAccess = (int) num(m, "ctrl_access");
			if (m.get("chan_names") instanceof List) {
				d.chanNames.clear();
				for (Object o : (List<Object>) m.get("chan_names"))
					d.chanNames.add(String.valueOf(o));
			}
		}
		for (Map<String, Object> m : list(seed, "shares")) {
			Share s = new Share();
			s.did = str(m, "did");
			s.uid = str(m, "uid");
			s.remark = str(m, "remark");
			s.state = (int) num(m, "state");
			s.stime = now.plusDays(num(m, "days")).minusHours(3);
			shares.add(s);
		}
		for (Map<String, Object> m : list(seed, "squares")) {
			Square q = new Square();
			q.did = str(m, "did");
			q.name = str(m, "name");
			q.type = (int) num(m, "type");
			q.intro = str(m, "introduction");
			q.address = str(m, "address");
			q.start = now.plusDays(num(m, "days")).format(TS);
			q.end = now.plusDays(num(m, "end_days")).format(TS);
			squares.put(q.did, q);
		}
		for (Map<String, Object> m : list(seed, "collects"))
			collects.add(new String[] { str(m, "uid"), str(m, "did") });
		for (Map<String, Object> m : list(seed, "events")) {
			LocalDateTime t = LocalDate.now().plusDays(num(m, "day")).atTime(LocalTime.parse(str(m, "time")));
			addEvent(str(m, "uuid"), t, (int) num(m, "secs"), !Boolean.FALSE.equals(m.get("video")));
		}
		byte[] qr = png(64, 64, "qrcode".hashCode());
		blobs.put("images/WechatMomentsqrcode.png", new Blob(qr, "image/png"));
	}

	User addUser(String id, String username, String plain, String email, String phone) {
		User u = new User();
		u.id = id.isEmpty() ? "U" + (_nextUser++) : id;
		u.username = username;
		u.pwd = md5(plain);
		u.email = email;
		u.phone = phone;
		String key = "images/users/" + u.id + ".png";
		blobs.put(key, new Blob(png(64, 64, key.hashCode()), "image/png"));
		u.img = "/" + key;
		users.put(u.id, u);
		return u;
	}

	Device addDevice(String sid, String owner, String name, String model, boolean online, int channels) {
		Device d = new Device();
		d.sid = sid;
		d.owner = owner == null ? "" : owner;
		d.devname = name;
		d.model = model;
		d.online = online ? 1 : 0;
		d.channels = channels;
		d.sdkver = "1.2.3";
		String[] fw = firmware.get(model);
		d.ver = fw != null ? fw[0] : "V1.0.0";
		int h = sid.hashCode();
		d.mac = String.format("AA:BB:%02X:%02X:%02X:%02X", (h >> 24) & 255, (h >> 16) & 255, (h >> 8) & 255, h & 255);
		for (int i = 1; i <= channels && channels > 1; i++)
			d.chanNames.add("CH" + i);
		blobs.put(logoKey(sid, 0), new Blob(png(48, 48, sid.hashCode()), "image/png"));
		for (int i = 1; i <= channels && channels > 1; i++)
			blobs.put(logoKey(sid, i), new Blob(png(48, 48, (sid + i).hashCode()), "image/png"));
		devices.put(sid, d);
		return d;
	}

	Event addEvent(String uuid, LocalDateTime time, int secs, boolean video) {
		Event e = new Event();
		e.id = _nextEvent++;
		e.uuid = uuid;
		e.time = time;
		e.stop = time.plusSeconds(Math.max(1, secs));
		e.pic = "pic/E" + e.id + ".png";
		e.thumb = "thumb/E" + e.id + ".png";
		e.video = video ? "clip/E" + e.id + ".bin" : "";
		int colour = (uuid + e.id).hashCode();
		blobs.put(e.pic, new Blob(png(64, 36, colour), "image/png"));
		blobs.put(e.thumb, new Blob(png(32, 18, colour), "image/png"));
		if (video)
			blobs.put(e.video, new Blob(clip(uuid, e, Math.max(1, secs) * 8192), "application/octet-stream"));
		events.add(e);
		return e;
	}

	static String logoKey(String sid, int channel) {
		return channel == 0 ? "logo/" + sid + ".png" : "logo/" + sid + "_" + channel + ".png";
	}

	/** A user by login name, e-mail or phone number. */
	User userByLogin(String name) {
		if (name == null || name.isEmpty())
			return null;
		for (User u : users.values())
			if (name.equals(u.username) || name.equalsIgnoreCase(u.email) || name.equals(u.phone))
				return u;
		return null;
	}

	User userByEmail(String email) {
		for (User u : users.values())
			if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	Share share(String did, String uid) {
		for (Share s : shares)
			if (s.did.equals(did) && s.uid.equals(uid))
				return s;
		return null;
	}

	/** Owned devices, then devices shared to the user. */
	List<Device> visibleDevices(String uid) {
		List<Device> l = new ArrayList<Device>();
		for (Device d : devices.values())
			if (d.owner.equals(uid))
				l.add(d);
		for (Share s : shares) {
			Device d = devices.get(s.did);
			if (s.uid.equals(uid) && d != null && !d.owner.equals(uid))
				l.add(d);
		}
		return l;
	}

	/** Events of a device are visible to its owner and to friends holding the cloud right. */
	boolean eventsVisible(String uid, Device d) {
		if (d == null)
			return false;
		if (d.owner.equals(uid))
			return true;
		Share s = share(d.sid, uid);
		return s != null && (s.state & RIGHT_CLOUD) != 0;
	}

	/** The login sends md5hex(md5hex(plain)); the inner hex case is unknown, so both are taken. */
	static boolean loginMatches(User u, String sent) {
		return sent != null && (sent.equalsIgnoreCase(hex(md5(hex(u.pwd, false)), false))
				|| sent.equalsIgnoreCase(hex(md5(hex(u.pwd, true)), false)));
	}

	static boolean plainMatches(User u, String plain) {
		return plain != null && Arrays.equals(u.pwd, md5(plain));
	}

	static byte[] md5(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b, boolean upper) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format(upper ? "%02X" : "%02x", x & 255));
		return sb.toString();
	}

	String newSession() {
		return "S" + Long.toHexString(_rnd.nextLong() & Long.MAX_VALUE);
	}

	String newCode() {
		return String.format("%06d", _rnd.nextInt(1000000));
	}

	/** "yyyy-MM-dd HH:mm:ss.0", the form the app cuts 2 characters from. */
	static String ts(LocalDateTime t) {
		return t.format(TS) + ".0";
	}

	static long millis(LocalDateTime t) {
		return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** Parses "yyyy-MM-dd[ HH:mm[:ss[.f]]]"; a bare date means its start, or its end when endOfDay. */
	static LocalDateTime parseTime(String s, boolean endOfDay) {
		if (s == null)
			return null;
		s = s.trim();
		try {
			if (s.length() == 10)
				return endOfDay ? LocalDate.parse(s).atTime(23, 59, 59) : LocalDate.parse(s).atStartOfDay();
			if (s.length() == 16)
				s += ":00";
			return LocalDateTime.parse(s.substring(0, 19), TS);
		} catch (Exception e) {
			return null;
		}
	}

	/** Compares "V2.1.0"-like versions by their number groups. */
	static int compareVersions(String a, String b) {
		String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
		String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q)
				return p < q ? -1 : 1;
		}
		return 0;
	}

	/** A small opaque PNG: a colour from seed with a light diagonal band. */
	static byte[] png(int w, int h, int seed) {
		int r = 64 + ((seed >> 16) & 127), g = 64 + ((seed >> 8) & 127), b = 64 + (seed & 127);
		byte[] raw = new byte[h * (1 + w * 3)];
		int p = 0;
		for (int y = 0; y < h; y++) {
			raw[p++] = 0;
			for (int x = 0; x < w; x++) {
				boolean band = Math.abs(x * h / w - y) < Math.max(2, h / 8);
				raw[p++] = (byte) (band ? 240 : r);
				raw[p++] = (byte) (band ? 240 : g);
				raw[p++] = (byte) (band ? 240 : b);
			}
		}
		Deflater def = new Deflater();
		def.setInput(raw);
		def.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!def.finished())
			z.write(buf, 0, def.deflate(buf));
		def.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		byte[] ihdr = { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 };
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int n = data.length;
		out.writeBytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.writeBytes(t);
		out.writeBytes(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.writeBytes(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	/** Clip bytes: a text header naming the event, then deterministic filler. */
	private static byte[] clip(String uuid, Event e, int size) {
		byte[] head = ("CLIP " + uuid + " " + e.time.format(TS) + " " + e.stop.format(TS) + "\n")
				.getBytes(StandardCharsets.US_ASCII);
		byte[] data = new byte[Math.max(size, head.length)];
		new Random(e.id).nextBytes(data);
		System.arraycopy(head, 0, data, 0, head.length);
		return data;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v instanceof List ? (List<Map<String, Object>>) v : new ArrayList<Map<String, Object>>();
	}

	private static String str(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : String.valueOf(v);
	}

	private static long num(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v instanceof Number ? ((Number) v).longValue() : 0;
	}
}
