/*
 * Stand-in for the vendor's cloud server (test support, not app code). A small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver only) that serves every base URL the app uses: the
 * country server (get_dict, get_conf), the login/device-list server, the web/REST server and the
 * stored files. State lives in CloudData, loaded from seed.json beside this folder.
 * Run alone: java -cp <classes>:<fastjson jar> cloud.CloudServer [port] [seed.json]
 * Every known path answers HTTP 200 "OK" with a JSON body, GET and
 * POST alike; failures are business codes inside the body; 404 only for unknown paths.
 */
package cloud;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cloud.CloudData.Blob;
import cloud.CloudData.Code;
import cloud.CloudData.Device;
import cloud.CloudData.Event;
import cloud.CloudData.Share;
import cloud.CloudData.Square;
import cloud.CloudData.User;

public final class CloudServer {

	/** The one address every base URL points at (the app's country server is ets.vendor.example:9053). */
	public static final String HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 9053;

	// Business codes in reply bodies. 905/914/915 are the app's own e-mail codes
	// (NewRegMailActivity); the others are this stand-in's, shown by the app as SDK.GetErrorStr(code).
	static final int OK = 200;
	static final int E_PARAM = 915;			// missing or bad parameter
	static final int E_MAIL_USED = 905;
	static final int E_MAIL_INVALID = 914;
	static final int E_FORBIDDEN = 401;		// not the device's owner
	static final int E_VCODE = 403;			// wrong or expired e-mail code
	static final int E_NOT_FOUND = 404;		// unknown user, device, share or e-mail
	static final int E_EXISTS = 409;		// already there / nothing to do
	static final int E_OFFLINE = 410;		// device offline
	static final int E_LIMIT = 413;			// at most MAX_SHARES friends per device
	static final int MAX_SHARES = 3;
	static final long CODE_LIFE_MS = 30 * 60 * 1000L;
	private static final String EMAIL = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";

	private final CloudData _data = new CloudData();
	private final String _seed;
	private HttpServer _server;
	private ExecutorService _pool;
	private int _port;
	private boolean _log;
	private final List<String> _requests = new ArrayList<String>();

	private CloudServer(String seedText) {
		_seed = seedText;
		_data.load(seedText);
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port) with the seed found by seedText(). */
	public static CloudServer start(int port) {
		try {
			CloudServer s = new CloudServer(seedText(null));
			s.listen(port);
			return s;
		} catch (IOException e) {
			throw new IllegalStateException("cloud stand-in: " + e, e);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		CloudServer s = new CloudServer(seedText(args.length > 1 ? args[1] : null));
		s._log = true;
		s.listen(port);
		System.out.println("cloud stand-in listening on " + s.baseUrl());
	}

	private void listen(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		_pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "cloud-stand-in");
			t.setDaemon(true);
			return t;
		});
		_server.setExecutor(_pool);
		_server.createContext("/", this::handle);
		_server.start();
		_port = _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
		_pool.shutdownNow();
	}

	/** Reloads the seed: sessions, codes and every change are dropped. */
	public void reset() {
		synchronized (_data) {
			_data.load(_seed);
			_requests.clear();
		}
	}

	public String baseUrl() {
		return "http://" + HOST + ":" + _port;
	}

	/** The seed: the given path, else stubs/cloud/seed.json in the working dir. */
	static String seedText(String path) throws IOException {
		return Files.readString(Path.of(path != null ? path : "stubs/cloud/seed.json"));
	}

	// ------------------------------------------------------------------ admin helpers for tests

	/** The camera binds itself to a user after smart link: "0" bound, "2" already bound, "1" unknown user. */
	public String bindDevice(String sid, String userId) {
		synchronized (_data) {
			if (!_data.users.containsKey(userId) || sid == null || sid.isEmpty())
				return "1";
			Device d = _data.devices.get(sid);
			if (d == null) {
				_data.addDevice(sid, userId, sid, "N1", true, 1);
				return "0";
			}
			if (!d.owner.isEmpty())
				return "2";
			d.owner = userId;
			d.online = 1;
			return "0";
		}
	}

	public void addDevice(String sid, String ownerId, String name, String model, boolean online, int channels) {
		synchronized (_data) {
			_data.addDevice(sid, ownerId, name, model, online, Math.max(1, channels));
		}
	}

	/** A user with no devices, so with no events either. */
	public void addUser(String login, String password) {
		synchronized (_data) {
			_data.addUser("", login, password, login + "@example.com", "");
		}
	}

	/** An event of the device with a picture and a clip: day is an offset from today, time "HH:mm:ss". */
	public void addEvent(String sid, int day, String time, int secs) {
		synchronized (_data) {
			_data.addEvent(sid, LocalDate.now().plusDays(day).atTime(LocalTime.parse(time)), secs, true);
		}
	}

	public void setOnline(String sid, boolean online) {
		synchronized (_data) {
			_data.devices.get(sid).online = online ? 1 : 0;
		}
	}

	public void renameDevice(String sid, String name) {
		synchronized (_data) {
			_data.devices.get(sid).devname = name;
		}
	}

	public String deviceName(String sid) {
		synchronized (_data) {
			Device d = _data.devices.get(sid);
			return d == null ? null : d.devname;
		}
	}

	public boolean userExists(String login) {
		synchronized (_data) {
			return _data.userByLogin(login) != null;
		}
	}

	/** Each request's method and URL, as a server or proxy log records them (bodies are not logged). */
	public List<String> requestLog() {
		synchronized (_data) {
			return new ArrayList<String>(_requests);
		}
	}

	/** The code last mailed to this address (what the user reads in the e-mail), or null. */
	public String mailCode(String email) {
		synchronized (_data) {
			Code c = _data.codes.get(email.toLowerCase());
			return c == null ? null : c.code;
		}
	}

	public boolean passwordMatches(String login, String plain) {
		synchronized (_data) {
			User u = _data.userByLogin(login);
			return u != null && CloudData.plainMatches(u, plain);
		}
	}

	/** Friends a device is shared to: uid, username, state, remark. */
	public List<Map<String, Object>> shares(String did) {
		synchronized (_data) {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Share s : _data.shares)
				if (s.did.equals(did))
					l.add(obj("uid", s.uid, "username", _data.users.get(s.uid).username, "state", s.state, "remark", s.remark));
			return l;
		}
	}

	/** The device's square share (livename, introduction, address, endtime) or null. */
	public Map<String, Object> squareShare(String did) {
		synchronized (_data) {
			Square q = _data.squares.get(did);
			return q == null ? null : obj("livename", q.name, "introduction", q.intro, "address", q.address, "endtime", q.end);
		}
	}

	/** The device's stored clips are gone: its events keep their clip keys, getUrl answers NoSuchKey. */
	public void dropClips(String sid) {
		synchronized (_data) {
			for (Event e : _data.events)
				if (e.uuid.equals(sid) && !e.video.isEmpty())
					_data.blobs.remove(e.video);
		}
	}

	/** The firmware version an upgrade was requested to (sendVerUp), or null. */
	public String pendingUpgrade(String sid) {
		synchronized (_data) {
			Device d = _data.devices.get(sid);
			return d == null ? null : d.upgrade;
		}
	}

	// ------------------------------------------------------------------ transport

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
			if (path.length() > 1 && path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			Map<String, String> p = params(ex);
			String line = ex.getRequestMethod() + " " + ex.getRequestURI();
			synchronized (_data) {
				_requests.add(line);
			}
			if (_log)
				System.out.println(line);
			if (path.startsWith("/files/") || path.startsWith("/images/")) {
				String key = path.startsWith("/files/") ? path.substring(7) : path.substring(1);
				Blob b;
				synchronized (_data) {
					b = _data.blobs.get(key);
				}
				if (b == null)
					send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
				else
					sendBlob(ex, b);
				return;
			}
			String html = page(path, p);
			if (html != null) {
				send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
				return;
			}
			Object reply;
			synchronized (_data) {
				reply = api(path, p);
			}
			if (reply == null)
				send(ex, 404, "application/json; charset=UTF-8", "{\"code\":404}".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "application/json; charset=UTF-8", JSON.toJSONString(reply, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Query and form body merged; lenient: split on '&', first '=', decode or keep the raw text. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			// A raw non-ASCII query arrives as ISO-8859-1 characters: read them back as UTF-8.
			if (q.chars().anyMatch(c -> c >= 0x80 && c <= 0xff))
				q = new String(q.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			parse(q, p);
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded")))
			parse(new String(body, StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parse(String s, Map<String, String> p) {
		for (String part : s.split("&")) {
			if (part.isEmpty())
				continue;
			int i = part.indexOf('=');
			String k = i < 0 ? part : part.substring(0, i);
			String v = i < 0 ? "" : part.substring(i + 1);
			p.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	/** Stored bytes; "Range: bytes=N-" gives 206 from N on, 416 when N is past the end. */
	private static void sendBlob(HttpExchange ex, Blob b) throws IOException {
		int len = b.data.length, from = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		int status = 200;
		if (range != null && range.startsWith("bytes=")) {
			try {
				from = Integer.parseInt(range.substring(6, range.indexOf('-')).trim());
			} catch (RuntimeException e) {
				from = len;
			}
			if (from >= len) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
		}
		send(ex, status, b.type, Arrays.copyOfRange(b.data, from, len));
	}

	private String url(String key) {
		return baseUrl() + "/files/" + key;
	}

	private static String get(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v.trim();
	}

	private static int getInt(Map<String, String> p, String k, int def) {
		try {
			return Integer.parseInt(get(p, k));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static Map<String, Object> code(int c) {
		return obj("code", c);
	}

	/** An ordered object from key/value pairs: obj("a", 1, "b", "x"). */
	static JSONObject obj(Object... kv) {
		JSONObject m = new JSONObject(true);
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	// ------------------------------------------------------------------ pages

	private String page(String path, Map<String, String> p) {
		switch (path) {
		case "/LiveAction_toPlays":
		case "/LiveAction_playVideo": {
			String did = get(p, "lc.deviceId");
			synchronized (_data) {
				Square q = _data.squares.get(did);
				Device d = _data.devices.get(did);
				if (q == null || d == null)
					return html("Not shared", "<p>This live video is not shared.</p>");
				String what = path.endsWith("toPlays") ? "Live" : "Recording";
				return html(q.name, "<p>" + what + " of " + esc(d.devname) + "</p><p>" + esc(q.intro) + "</p><p>"
						+ esc(q.address) + "</p><img src=\"" + url(CloudData.logoKey(did, 0)) + "\">");
			}
		}
		case "/downLoadAndroidApp.jsp":
			return html("Download", "<p>Download the Android app.</p>");
		default:
			return null;
		}
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ------------------------------------------------------------------ JSON API (caller holds _data)

	private Object api(String path, Map<String, String> p) {
		switch (path) {
		case "/get_dict": return getDict();
		case "/get_conf": return getConf(p);
		case "/logon_v1": return logon(p);
		case "/query_dev_info": return queryDevInfo(p);
		case "/android/getMessage": return getMessage(p);
		case "/android/getUrl": return getUrl(p, false);
		case "/rest/grantURL": return getUrl(p, true);
		case "/android/vaildOldPwd": return vaildOldPwd(p);
		case "/android/updatePwd": return updatePwd(p);
		case "/currency/registerEmail": return registerEmail(p);
		case "/currency/registerByEmail": return registerByEmail(p);
		case "/currency/resetPwdByEmail": return resetPwdByEmail(p);
		case "/android/updateDevName": return updateDevName(p);
		case "/device/getDeviceInfo": return getDeviceInfo(p);
		case "/rest/getVersion": return getVersion(p);
		case "/rest/sendVerUp": return sendVerUp(p);
		case "/rest/gradUserSonInfo": return gradUserSonInfo(p);
		case "/rest/getUserSonForDevice": return getUserSonForDevice(p);
		case "/rest/addingSubUser": return addingSubUser(p);
		case "/rest/setUserSonRight": return setUserSonRight(p);
		case "/rest/deleteUserSon": return deleteUserSon(p);
		case "/rest/getLiveStateInfo": return getLiveStateInfo(p);
		case "/rest/shareLiveInfo": return shareLiveInfo(p);
		case "/rest/canceShareLive": return canceShareLive(p);
		case "/jpush/setAlias": return setAlias(p);
		case "/admin/bind": return obj("code", OK, "result", bindDevice(get(p, "sid"), get(p, "userid")));
		case "/admin/upgrade": return takeUpgrade(p);
		case "/admin/version": return setVersion(p);
		case "/admin/push": return setPush(p);
		default: return null;
		}
	}

	// The country list.
	private Object getDict() {
		return new ArrayList<Object>(_data.countries);
	}

	// One server serves every base; web_info needs a third ":" segment (the app cuts it off).
	private Object getConf(Map<String, String> p) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> c : _data.countries)
			if (String.valueOf(c.get("nc")).equalsIgnoreCase(get(p, "nc"))) {
				String hp = HOST + ":" + _port;
				l.add(obj("web_info", hp + ":0", "reg_info", hp, "idm_info", hp, "ets_info", hp));
			}
		return l;
	}

	// Login: a new session each time.
	private Object logon(Map<String, String> p) {
		User u = _data.userByLogin(get(p, "username"));
		if (u == null)
			return obj("msg", "user_not_exist");
		if (!CloudData.loginMatches(u, get(p, "password")))
			return obj("msg", "pwd_error");
		u.session = _data.newSession();
		u.registrationId = get(p, "registrationId");
		u.pushId = get(p, "push_id");
		u.deviceInfo = get(p, "deviceInfo");
		String tt = get(p, "time_token");
		if (tt.isEmpty())
			tt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMddHHmmss.SSS"));
		return obj("msg", "success", "session_id", u.session, "time_token", tt,
				"data", obj("sid", u.id, "username", u.username, "phonenumber", u.phone, "email", u.email, "img", u.img));
	}

	// sid = user id, cid = session of the last login.
	private Object queryDevInfo(Map<String, String> p) {
		User u = _data.users.get(get(p, "sid"));
		if (u == null || u.session.isEmpty() || !u.session.equals(get(p, "cid")))
			return obj("data", "nologin");
		List<Object> devs = new ArrayList<Object>(), chans = new ArrayList<Object>(), cols = new ArrayList<Object>();
		for (Device d : _data.visibleDevices(u.id)) {
			devs.add(obj("sid", d.sid, "devname", d.devname, "type", 1, "online", d.online,
					"isowner", d.owner.equals(u.id) ? 1 : 0, "userid", d.owner, "model", d.model,
					"channels", d.channels, "channelNo", 0, "sdkver", d.sdkver, "logo", url(CloudData.logoKey(d.sid, 0))));
			for (int i = 1; i <= d.channels && d.channels > 1; i++)
				chans.add(obj("sid", d.sid, "channel", i, "name", i <= d.chanNames.size() ? d.chanNames.get(i - 1) : "CH" + i,
						"logo", url(CloudData.logoKey(d.sid, i))));
		}
		for (String[] c : _data.collects) {
			Square q = _data.squares.get(c[1]);
			if (c[0].equals(u.id) && q != null)
				cols.add(obj("sid", q.did, "livename", q.name, "img", url(CloudData.logoKey(q.did, 0)), "type", q.type));
		}
		return obj("data", devs, "collects", cols, "chan_conf", chans);
	}

	// Events of visible devices, filtered by sid and time, newest first, paged.
	private Object getMessage(Map<String, String> p) {
		User u = _data.users.get(get(p, "userId"));
		if (u == null)
			return obj("data", "nologin");
		String sid = get(p, "sid");
		if (sid.equalsIgnoreCase("All"))
			sid = "";
		LocalDateTime from = CloudData.parseTime(get(p, "startTime"), false);
		LocalDateTime to = CloudData.parseTime(get(p, "endTime"), true);
		int size = getInt(p, "pageSize", 10), no = getInt(p, "pageNo", 1);
		if (size < 1) size = 10;
		if (no < 1) no = 1;
		List<Event> l = new ArrayList<Event>();
		for (Event e : _data.events) {
			if (!sid.isEmpty() && !sid.equals(e.uuid))
				continue;
			if (!_data.eventsVisible(u.id, _data.devices.get(e.uuid)))
				continue;
			if ((from != null && e.time.isBefore(from)) || (to != null && e.time.isAfter(to)))
				continue;
			l.add(e);
		}
		l.sort(Comparator.comparing((Event e) -> e.time).thenComparingLong(e -> e.id).reversed());
		List<Object> out = new ArrayList<Object>();
		for (int i = (no - 1) * size; i < Math.min(l.size(), no * size); i++) {
			Event e = l.get(i);
			Device d = _data.devices.get(e.uuid);
			Blob clip = _data.blobs.get(e.video);
			out.add(obj("uuid", e.uuid, "devicename", d.devname, "model", d.model,
					"evt_time", CloudData.ts(e.time), "evt_stop", CloudData.ts(e.stop),
					"evt_picture", _data.blobs.containsKey(e.pic) ? url(e.pic) : "NoSuchKey",
					"thumb_url", _data.blobs.containsKey(e.thumb) ? url(e.thumb) : "NoSuchKey",
					"evt_video", e.video, "evt_vsize", clip == null ? 0 : clip.data.length));
		}
		return obj("data", out);
	}

	// The stored clip's URL; grantURL also checks the user may see that event.
	private Object getUrl(Map<String, String> p, boolean signed) {
		String key = get(p, "ossUrl");
		boolean ok = !key.isEmpty() && _data.blobs.containsKey(key);
		if (ok && signed) {
			ok = false;
			for (Event e : _data.events)
				if (key.equals(e.video) && _data.eventsVisible(get(p, "userId"), _data.devices.get(e.uuid)))
					ok = true;
		}
		return obj("url", ok ? url(key) : "NoSuchKey");
	}

	/** sessionId is the session of the user's last login. */
	private static boolean inSession(User u, Map<String, String> p) {
		return u != null && !u.session.isEmpty() && u.session.equals(get(p, "sessionId"));
	}

	// Plain old password, in the login's session.
	private Object vaildOldPwd(Map<String, String> p) {
		User u = _data.users.get(get(p, "userId"));
		return obj("result", inSession(u, p) && CloudData.plainMatches(u, get(p, "password")));
	}

	// Plain old and new passwords, in the login's session.
	private Object updatePwd(Map<String, String> p) {
		User u = _data.users.get(get(p, "userId"));
		String np = get(p, "newPwd");
		if (!inSession(u, p) || np.isEmpty() || !CloudData.plainMatches(u, get(p, "password")))
			return obj("result", "pwd_error");
		u.pwd = CloudData.md5(np);
		return obj("result", "success");
	}

	// Mails (here: stores) a code; only the user's mailbox gets it, the last step checks it. type=retrieve is for an existing address.
	private Object registerEmail(Map<String, String> p) {
		String email = get(p, "email");
		if (email.isEmpty())
			return code(E_PARAM);
		if (!email.matches(EMAIL))
			return code(E_MAIL_INVALID);
		boolean retrieve = "retrieve".equalsIgnoreCase(get(p, "type"));
		boolean known = _data.userByEmail(email) != null;
		if (retrieve && !known)
			return code(E_NOT_FOUND);
		if (!retrieve && known)
			return code(E_MAIL_USED);
		Code c = new Code();
		c.code = _data.newCode();
		c.purpose = retrieve ? "retrieve" : "register";
		c.expires = System.currentTimeMillis() + CODE_LIFE_MS;
		_data.codes.put(email.toLowerCase(), c);
		return code(OK);
	}

	/** The pending code for email and purpose matches vcode: consume it. */
	private boolean takeCode(String email, String vcode, String purpose) {
		Code c = _data.codes.get(email.toLowerCase());
		if (c == null || !c.purpose.equals(purpose) || !c.code.equals(vcode) || c.expires < System.currentTimeMillis())
			return false;
		_data.codes.remove(email.toLowerCase());
		return true;
	}

	// Final registration step: email, vcode, password (plain) [, username].
	private Object registerByEmail(Map<String, String> p) {
		String email = get(p, "email"), vcode = get(p, "vcode"), pwd = get(p, "password");
		String name = get(p, "username").isEmpty() ? email : get(p, "username");
		if (email.isEmpty() || vcode.isEmpty() || pwd.length() < 6)
			return code(E_PARAM);
		if (!email.matches(EMAIL))
			return code(E_MAIL_INVALID);
		if (_data.userByEmail(email) != null)
			return code(E_MAIL_USED);
		if (_data.userByLogin(name) != null)
			return code(E_EXISTS);
		if (!takeCode(email, vcode, "register"))
			return code(E_VCODE);
		User u = _data.addUser("", name, pwd, email, "");
		return obj("code", OK, "data", obj("sid", u.id, "username", u.username, "email", u.email));
	}

	// Password retrieval step: email, vcode, password (plain).
	private Object resetPwdByEmail(Map<String, String> p) {
		String email = get(p, "email"), vcode = get(p, "vcode"), pwd = get(p, "password");
		if (email.isEmpty() || vcode.isEmpty() || pwd.length() < 6)
			return code(E_PARAM);
		User u = _data.userByEmail(email);
		if (u == null)
			return code(E_NOT_FOUND);
		if (!takeCode(email, vcode, "retrieve"))
			return code(E_VCODE);
		u.pwd = CloudData.md5(pwd);
		return code(OK);
	}

	// No user id is sent; rename by sid.
	private Object updateDevName(Map<String, String> p) {
		Device d = _data.devices.get(get(p, "sid"));
		String name = get(p, "devicesname");
		if (name.isEmpty())
			return obj("code", E_PARAM, "result", "fail");
		if (d == null)
			return obj("code", E_NOT_FOUND, "result", "fail");
		d.devname = name;
		return obj("code", OK, "result", "success");
	}

	// data is an object, also for an unknown device.
	private Object getDeviceInfo(Map<String, String> p) {
		Device d = _data.devices.get(get(p, "sid"));
		if (d == null)
			return obj("code", E_NOT_FOUND, "data", obj());
		return obj("code", OK, "data", obj("ctrl_access", d.ctrlAccess, "model", d.model, "ver", d.ver, "mac", d.mac));
	}

	/** The catalogue entry newer than the device's firmware, or null. */
	private String[] newerFirmware(Device d) {
		String[] fw = _data.firmware.get(d.model);
		return fw != null && CloudData.compareVersions(fw[0], d.ver) > 0 ? fw : null;
	}

	// No "code" on success (the app toasts any code).
	private Object getVersion(Map<String, String> p) {
		Device d = _data.devices.get(get(p, "did"));
		if (d == null)
			return obj("ver", "error", "upver", "error", "data", obj());
		if (d.online == 0)
			return obj("ver", "notonline", "upver", "notonline", "data", obj());
		String[] fw = newerFirmware(d);
		if (fw == null)
			return obj("ver", d.ver, "upver", "notupver", "data", obj());
		return obj("ver", d.ver, "upver", fw[0], "data", obj("file_desc", fw[1]));
	}

	// Owner only; records the pending upgrade (the device reports progress over P2P).
	private Object sendVerUp(Map<String, String> p) {
		Device d = _data.devices.get(get(p, "did"));
		if (d == null)
			return code(E_NOT_FOUND);
		if (!d.owner.equals(get(p, "userId")))
			return code(E_FORBIDDEN);
		if (d.online == 0)
			return code(E_OFFLINE);
		String[] fw = newerFirmware(d);
		if (fw == null)
			return code(E_EXISTS);
		d.upgrade = fw[0];
		return code(OK);
	}

	// The camera takes the upgrade sendVerUp left for it.
	private Object takeUpgrade(Map<String, String> p) {
		Device d = _data.devices.get(get(p, "sid"));
		if (d == null || d.upgrade == null)
			return code(E_NOT_FOUND);
		return obj("code", OK, "ver", d.upgrade);
	}

	// The camera reports the firmware ver it upgraded to: no upgrade is pending then.
	private Object setVersion(Map<String, String> p) {
		Device d = _data.devices.get(get(p, "sid"));
		if (d == null || get(p, "ver").isEmpty())
			return code(E_NOT_FOUND);
		d.ver = get(p, "ver");
		d.upgrade = null;
		return code(OK);
	}

	// The camera reports its alarm push switch (action 112), read back as ctrl_access.
	private Object setPush(Map<String, String> p) {
		Device d = _data.devices.get(get(p, "sid"));
		if (d == null)
			return code(E_NOT_FOUND);
		d.ctrlAccess = "1".equals(get(p, "on_off")) ? 1 : 0;
		return code(OK);
	}

	/** The owned device did, or an error reply. */
	private Object ownedDevice(Map<String, String> p) {
		Device d = _data.devices.get(get(p, "did"));
		if (d == null)
			return code(E_NOT_FOUND);
		if (!d.owner.equals(get(p, "userId")))
			return code(E_FORBIDDEN);
		return d;
	}

	// Friends one device (did) or all my devices (did "") are shared to.
	private Object gradUserSonInfo(Map<String, String> p) {
		String uid = get(p, "userId"), did = get(p, "did");
		if (!_data.users.containsKey(uid))
			return code(E_NOT_FOUND);
		if (!did.isEmpty()) {
			Object o = ownedDevice(p);
			if (!(o instanceof Device))
				return o;
		}
		List<Object> l = new ArrayList<Object>();
		for (Share s : _data.shares) {
			Device d = _data.devices.get(s.did);
			if (d == null || !d.owner.equals(uid) || (!did.isEmpty() && !did.equals(s.did)))
				continue;
			l.add(obj("sid", s.uid, "username", _data.users.get(s.uid).username, "remark", s.remark, "state", s.state,
					"did", s.did, "devname", d.devname, "stime", CloudData.ts(s.stime), "logo", url(CloudData.logoKey(d.sid, 0))));
		}
		return obj("code", OK, "data", l);
	}

	// Devices friends shared to me; username = owner, stime = epoch ms.
	private Object getUserSonForDevice(Map<String, String> p) {
		String uid = get(p, "userId");
		if (!_data.users.containsKey(uid))
			return code(E_NOT_FOUND);
		List<Object> l = new ArrayList<Object>();
		for (Share s : _data.shares) {
			Device d = _data.devices.get(s.did);
			if (d == null || !s.uid.equals(uid))
				continue;
			User owner = _data.users.get(d.owner);
			l.add(obj("did", s.did, "devname", d.devname, "username", owner == null ? "" : owner.username,
					"state", s.state, "stime", String.valueOf(CloudData.millis(s.stime)), "logo", url(CloudData.logoKey(d.sid, 0))));
		}
		return obj("code", OK, "data", l);
	}

	// Shares did to the friend named username.
	private Object addingSubUser(Map<String, String> p) {
		if (get(p, "did").isEmpty() || get(p, "username").isEmpty())
			return code(E_PARAM);
		Object o = ownedDevice(p);
		if (!(o instanceof Device))
			return o;
		User f = _data.userByLogin(get(p, "username"));
		if (f == null)
			return code(E_NOT_FOUND);
		if (f.id.equals(get(p, "userId")))
			return code(E_PARAM);
		String did = get(p, "did");
		if (_data.share(did, f.id) != null)
			return code(E_EXISTS);
		int n = 0;
		for (Share s : _data.shares)
			if (s.did.equals(did))
				n++;
		if (n >= MAX_SHARES)
			return code(E_LIMIT);
		Share s = new Share();
		s.did = did;
		s.uid = f.id;
		s.remark = get(p, "remark");
		s.state = getInt(p, "state", 0);
		s.stime = LocalDateTime.now().withNano(0);
		_data.shares.add(s);
		return code(OK);
	}

	// Changes remark and rights of the share to uid.
	private Object setUserSonRight(Map<String, String> p) {
		Object o = ownedDevice(p);
		if (!(o instanceof Device))
			return o;
		Share s = _data.share(get(p, "did"), get(p, "uid"));
		if (s == null)
			return code(E_NOT_FOUND);
		if (p.containsKey("remark"))
			s.remark = get(p, "remark");
		s.state = getInt(p, "state", s.state);
		return code(OK);
	}

	// Ends the share of did to uid.
	private Object deleteUserSon(Map<String, String> p) {
		Object o = ownedDevice(p);
		if (!(o instanceof Device))
			return o;
		Share s = _data.share(get(p, "did"), get(p, "uid"));
		if (s == null)
			return code(E_NOT_FOUND);
		_data.shares.remove(s);
		return code(OK);
	}

	// result = a square share exists, resTime = before its end time.
	private Object getLiveStateInfo(Map<String, String> p) {
		if (!_data.devices.containsKey(get(p, "did")))
			return code(E_NOT_FOUND);
		Square q = _data.squares.get(get(p, "did"));
		if (q == null)
			return obj("code", OK, "result", false, "resTime", false, "data", obj());
		LocalDateTime end = CloudData.parseTime(q.end, true);
		return obj("code", OK, "result", true, "resTime", end != null && LocalDateTime.now().isBefore(end),
				"data", obj("livename", q.name, "introduction", q.intro, "address", q.address));
	}

	// Owner only; replaces the device's square share.
	private Object shareLiveInfo(Map<String, String> p) {
		Object o = ownedDevice(p);
		if (!(o instanceof Device))
			return o;
		if (get(p, "name").isEmpty() || CloudData.parseTime(get(p, "endtime"), true) == null)
			return code(E_PARAM);
		Square q = new Square();
		q.did = get(p, "did");
		q.name = get(p, "name");
		q.type = getInt(p, "type", 0);
		q.intro = get(p, "introduction");
		q.address = get(p, "address");
		q.start = get(p, "starttime");
		q.end = get(p, "endtime");
		_data.squares.put(q.did, q);
		return code(OK);
	}

	// Owner only; ends the device's square share.
	private Object canceShareLive(Map<String, String> p) {
		Object o = ownedDevice(p);
		if (!(o instanceof Device))
			return o;
		if (_data.squares.remove(get(p, "did")) == null)
			return code(E_NOT_FOUND);
		return code(OK);
	}

	// The alias goes to the user who logged in with that push id ("null" = none).
	private Object setAlias(Map<String, String> p) {
		String reg = get(p, "registrationId");
		for (User u : _data.users.values())
			if (!reg.isEmpty() && !reg.equals("null") && (reg.equals(u.registrationId) || reg.equals(u.pushId))) {
				u.alias = get(p, "alias");
				return code(OK);
			}
		return code(E_NOT_FOUND);
	}
}
