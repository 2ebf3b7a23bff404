/*
 * Stand-in for the vendor's camera SDK (P2P.SDK, a native library in the product): a simulated camera network in
 * the app's process. Each camera (Camera, made on first use per sid) answers from its own state and makes its own
 * pictures; nothing is canned.
 * - Links: connectChannelP2P_device answers later through the caller's Handler (Context, Status, connectID,
 *   isTalking); channels and SD-card playback push I420 frames into the asking page's DecoderQueueOpengl (live
 *   page: _decoderQueue, or H.264 into h264Decoder when the decoder model is 0; quad page: getDecoderQueue(ctx)),
 *   at FPS frames a second on one thread per link.
 * - Sound: with each live-page frame, while that page has sound on (_bSound), the frame's PCM goes into its
 *   AudioQueue (_sQueue). While talked to (TalkCtrl 1 to 2) the camera hears the phone's microphone.
 * - Device commands (ExtCommandReq) come back in order, to the app process that asked, as broadcasts
 *   "com.views.setting.<Page>" with the Bundle "data" {id, params, result}, or as calls on the live page and the
 *   device list, as the app reads them.
 * - SendJsonPck action 106 (SD-card recordings of a day) comes back to BaseApplication's video handler.
 * - Cloud clips (CurlSet) are downloaded over HTTP from Constants.evt_video (loopback only) and played from the
 *   bytes into the clip player that plays (Fun_RecordPlay2, also as Fun_RecordPlay, or the live page's clip view).
 * - Smart link: the camera set by setPairingCamera learns the Wi-Fi from the smart-link sender (smartLink), takes
 *   the add-device screen's ZENO packet on 127.0.0.1:8086 and binds itself to its user on the cloud stand-in.
 * - Firmware: when the app announces an update ("com.views.Main" with sid and lang), the camera takes the
 *   upgrade from the cloud server and reports progress (id 32, then upgrader.getState), then its new version to
 *   the cloud. The cloud server is the one the app's config.ini names (DeviceSDKSetConfig).
 * Replies are posted to the main looper after short real-time delays on the stand-in's own threads.
 */
package P2P;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rendara.prilalix.smartlink.IsdkCallback;
import com.utils.Constants;
import com.views.BaseApplication;
import com.views.Fun_Cloud;
import com.views.analog.camera.encode.DecoderQueueOpengl;
import com.views.opengl.Fun_RealPlayerOpenGL;
import com.views.opengl.Fun_RecordPlay2;
import com.views.opengl.yuv.Fun_RealPlayerMultiOpenGL;

import org.jcodec.codecs.h264.BufferH264ES;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SDK {
	// state the app reads and writes
	public static long _sessionIdContext = 0;
	public static long _sessionIdContextTalk = 0;
	/** connectID of the newest video link. */
	public static long _connectId = 0;
	/** ""+connectID -> context of every link made. */
	public static Map<String, Object> _ChannelPlayContext = new ConcurrentHashMap<String, Object>();
	public static boolean _isP2pSuccess = false;
	public static boolean isInitDecoder = false;
	/** True while the SDK is logged in (Logout clears it, DeviceSDKSetConfig sets it). */
	public static boolean _isLogout = true;
	public static int _width = 0;
	public static int _height = 0;
	public static int _flag = 0;
	/** 1 once a played SD-card recording reached its end. */
	public static int endFlag = 0;

	/** The cloud server the cameras talk to (smart-link bind, firmware), as the app's config.ini names it. */
	public static String _cloudUrl = null;

	static final int FPS = 10;
	/** The camera's sound for one frame: 8 kHz 16-bit mono PCM (a quiet 400 Hz tone), little-endian. */
	private static final byte[] SOUND = new byte[8000 / FPS * 2];
	static {
		for (int i = 0; i < SOUND.length / 2; i++) {
			int v = (int) (3000 * Math.sin(2 * Math.PI * 400 * i / 8000));
			SOUND[2 * i] = (byte) v;
			SOUND[2 * i + 1] = (byte) (v >> 8);
		}
	}
	private static final long CONNECT_MS = 300;
	private static final long REPLY_MS = 60;
	/** The add-device screen's ZENO packet reaches the cameras on this port (of 127.0.0.1). */
	private static final int ZENO_PORT = 8086;
	// packet actions of the stand-in's own: cover refresh and connect-failure report
	private static final int ACTION_COVER = 108;
	private static final int ACTION_LINK_FAILED = 110;

	private static final int TO_PAGE = 0, TO_STREAM = 1, TO_LOCAL_STORE = 2, TO_DEVICE_LIST = 3;

	private static final Map<String, Camera> _cameras = new ConcurrentHashMap<String, Camera>();
	private static final Map<Long, Session> _sessions = new ConcurrentHashMap<Long, Session>();
	private static final Map<Long, Clip> _clips = new ConcurrentHashMap<Long, Clip>();
	private static final AtomicLong _ids = new AtomicLong(1);
	private static final ExecutorService _commands = Executors.newSingleThreadExecutor(daemon("camera-commands"));
	private static final ScheduledExecutorService _links = Executors.newSingleThreadScheduledExecutor(daemon("camera-links"));
	private static final Random _random = new Random();
	private static volatile int _devType = 1;
	private static volatile int _model = 1;
	private static volatile String _pairingSid = null;
	/** The Wi-Fi name and password the pairing camera heard from the smart-link sender (null: none yet). */
	private static volatile String[] _pairingWifi = null;
	private static volatile IsdkCallback _isdkCallback = null;
	private static BaseApplication _registeredOn = null;

	// the app's "device is updating" notice (UpdateActivity): the camera takes its upgrade
	private static final BroadcastReceiver _updateNotice = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sid = intent.getStringExtra("sid");
			if (sid != null && intent.hasExtra("lang")) {
				upgrade(camera(sid));
			}
		}
	};

	// ------------------------------------------------------------------ cameras (tests reach them here)

	/** The camera with this sid, made with factory settings on first use. */
	public static Camera camera(String sid) {
		Camera c = _cameras.get(sid);
		if (c == null) {
			Camera made = new Camera(sid);
			c = _cameras.putIfAbsent(sid, made);
			if (c == null) {
				c = made;
			}
		}
		return c;
	}

	/** The camera waiting in smart-link mode (null: none); it binds itself once the add-device screen waits. */
	public static void setPairingCamera(String sid) {
		_pairingSid = sid;
		_pairingWifi = null;
	}

	/** The smart-link sender's broadcast (SnifferSmartLinker): the camera in smart-link mode joins that Wi-Fi. */
	public static void smartLink(String ssid, String password) {
		String sid = _pairingSid;
		if (sid != null) {
			_pairingWifi = new String[] { ssid, password };
			camera(sid).ssid = ssid;
		}
	}

	// ------------------------------------------------------------------ links and channels

	public static int connectChannelP2P_device(String sid, int windowIndex, Handler handler) {
		if (sid == null || sid.length() == 0 || handler == null) {
			return -1;
		}
		app();
		Camera cam = camera(sid);
		if (cam.refusing) {
			return -1997;
		}
		// the page that asks: the one whose Handler this is (the live page when it can't be told)
		Class<?> asker = handler.getClass().getEnclosingClass();
		Activity page = asker == Fun_RealPlayerMultiOpenGL.class ? Fun_RealPlayerMultiOpenGL.instance
				: Fun_RealPlayerOpenGL.instance;
		final Session s = new Session(_ids.getAndIncrement() * 0x100 + 0x5a, _ids.getAndIncrement(), cam, handler,
				page);
		_sessions.put(s.ctx, s);
		_links.schedule(new Runnable() {
			@Override
			public void run() {
				if (s.closed) {
					return;
				}
				// a page that is closing, or left by an app process that has gone, gets no link
				if (s.page != null && (s.page.isFinishing() || s.page.isDestroyed()) || s.app != BaseApplication.getInstance()) {
					s.close();
					return;
				}
				_ChannelPlayContext.put("" + s.connectId, Long.valueOf(s.ctx));
				if (!s.talk) {
					_connectId = s.connectId;
				}
				post(s, 0);
			}
		}, CONNECT_MS, TimeUnit.MILLISECONDS);
		return 0;
	}

	public static void DataSourceDeviceType(int devType) {
		_devType = devType;
	}

	/** Opens the live channel on a link; > 0 on success. Streams: 0 high, 2 centre, 1 fluent. */
	public static int P2PCreateChannel(long ctx, int channelNo, int stream, int a, int b, int w, int h) {
		Session s = _sessions.get(ctx);
		if (s == null || s.closed) {
			return -3001;
		}
		if (stream == 2 && s.cam.extraStreams < 2) {
			return -3003;
		}
		s.channel = channelNo;
		s.stream = stream;
		s.playback = false;
		_isP2pSuccess = true;
		ViESurfaceRenderer._isH265 = s.cam.h265;
		startFeed(s);
		return (int) (_ids.getAndIncrement() & 0x3fffffff);
	}

	public static void P2PCloseChannel(long ctx, int channelNo, int stream) {
		Session s = _sessions.get(ctx);
		if (s != null) {
			s.feeder = null;
		}
	}

	/** Closes a link; 0 also for links already closed or unknown. _ChannelPlayContext is left to the app. */
	public static int P2PClose(long ctx) {
		Session s = _sessions.get(ctx);
		if (s != null) {
			s.close();
		}
		return 0;
	}

	public static long GetChannelIDByContext(long ctx) {
		Session s = _sessions.get(ctx);
		return s == null ? -1 : s.connectId;
	}

	public static void RemoveChannelPlayContext(long connectId) {
		_ChannelPlayContext.remove("" + connectId);
		for (Session s : _sessions.values()) {
			if (s.connectId == connectId && s.closed) {
				_sessions.remove(s.ctx);
			}
		}
	}

	/** Ends every link that played SD-card recordings. */
	public static void CloseP2PConnectBack() {
		for (Session s : _sessions.values()) {
			if (s.playback) {
				s.close();
			}
		}
	}

	/** Bytes a second the link received over the last second; -1 for no link. */
	public static long P2PGetBitrate(long ctx) {
		Session s = _sessions.get(ctx);
		if (s == null || s.closed) {
			return -1;
		}
		return s.bytesLastSecond();
	}

	/** SD-card playback: cmd 1 plays from startTime to the end of its recording (> 0 on success), 2 stops. */
	public static int PlaybackCtrl(long ctx, int a, String b, String startTime, String endTime, int channelNo, int cmd) {
		Session s = _sessions.get(ctx);
		if (cmd == 2) {
			if (s != null && s.playback) {
				s.feeder = null;
			}
			return 0;
		}
		if (cmd != 1) {
			return 0;
		}
		if (s == null || s.closed) {
			return -3001;
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		long from;
		try {
			from = fmt.parse(startTime).getTime();
		} catch (Exception e) {
			return -3004;
		}
		Camera.Recording found = null;
		long foundStart = 0, foundStop = 0;
		for (Camera.Recording r : s.cam.recordingsOn(channelNo, startTime.substring(0, 10))) {
			try {
				long rs = fmt.parse(r.start).getTime(), re = fmt.parse(r.stop).getTime();
				if (from < re && (found == null || rs < foundStart)) {
					found = r;
					foundStart = rs;
					foundStop = re;
				}
			} catch (Exception e) {
			}
		}
		if (found == null) {
			return -3004;
		}
		s.channel = channelNo;
		s.playPos = Math.max(from, foundStart);
		s.playEnd = foundStop;
		s.playback = true;
		endFlag = 0;
		_isP2pSuccess = true;
		startFeed(s);
		return (int) (_ids.getAndIncrement() & 0x3fffffff);
	}

	/** 1: the user speaks (the camera hears the phone's microphone until 2), 2: stops. */
	public static void TalkCtrl(long ctxTalk, int cmd) {
		Session s = _sessions.get(ctxTalk);
		if (s != null && !s.closed) {
			boolean was = s.cam.talking;
			s.cam.talking = cmd == 1;
			if (cmd == 1 && !was) {
				listen(s);
			}
		}
	}

	// the phone's microphone reaches the camera in real time while the user speaks (8 kHz 16-bit mono)
	private static void listen(final Session s) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, SOUND.length * 4);
				byte[] buf = new byte[SOUND.length];
				mic.startRecording();
				for (long due = System.currentTimeMillis(); s.cam.talking && !s.closed; due += 1000 / FPS) {
					int n = mic.read(buf, 0, buf.length);
					if (n > 0) {
						s.cam.heard.write(buf, 0, n);
					}
					nap(Math.max(0, due + 1000 / FPS - System.currentTimeMillis()));
				}
				mic.stop();
				mic.release();
			}
		}, "camera-talk");
		t.setDaemon(true);
		t.start();
	}

	/** 1: I420 frames into the live page's decoder queue, 0: H.264 into its h264Decoder (for every link). */
	public static void SetDecoderModel(int model, long ctx) {
		_model = model;
	}

	/** I420 to RGB (BT.601): rgb24 as R,G,B bytes, rgb565 as little-endian shorts. */
	public static void YuvToRgb(long ctx, byte[] y, byte[] u, byte[] v, int w, int h, int yStride, int uvStride,
			byte[] rgb24, byte[] rgb565) {
		if (y == null || u == null || v == null) {
			return;
		}
		boolean to24 = rgb24 != null && rgb24.length >= w * h * 3;
		boolean to565 = rgb565 != null && rgb565.length >= w * h * 2;
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c = 298 * ((y[j * yStride + i] & 0xff) - 16);
				int d = (u[(j / 2) * uvStride + i / 2] & 0xff) - 128;
				int e = (v[(j / 2) * uvStride + i / 2] & 0xff) - 128;
				int r = Picture.clamp((c + 409 * e + 128) >> 8);
				int g = Picture.clamp((c - 100 * d - 208 * e + 128) >> 8);
				int bl = Picture.clamp((c + 516 * d + 128) >> 8);
				int k = j * w + i;
				if (to24) {
					rgb24[k * 3] = (byte) r;
					rgb24[k * 3 + 1] = (byte) g;
					rgb24[k * 3 + 2] = (byte) bl;
				}
				if (to565) {
					int p = ((r >> 3) << 11) | ((g >> 2) << 5) | (bl >> 3);
					rgb565[k * 2] = (byte) p;
					rgb565[k * 2 + 1] = (byte) (p >> 8);
				}
			}
		}
	}

	/** The recording's thumbnail comes from the app's own snapshot of the next frame. */
	public static void PlayStartSnap(long ctx) {
	}

	/** Starts recording the link's stream as H.264 into h264Path (the recording has no sound). */
	public static void SetVideoPath(String h264Path, String aacPath, long ctx) {
		Session s = _sessions.get(ctx);
		if (s == null || h264Path == null) {
			return;
		}
		try {
			File f = new File(h264Path);
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			synchronized (s) {
				s.endRecording();
				s.rec = new BufferedOutputStream(new FileOutputStream(f), 1 << 16);
				s.recPath = h264Path;
				s.recKey = true;
				s.recTimes = new ArrayList<Long>();
				s.recTimes.add(s.clock());
			}
		} catch (Exception e) {
		}
	}

	/** Ends the recording and writes it as mp4Path (the .h264 goes once the MP4 is written). */
	public static void SetFinishVideo(String mp4Path, long ctx) {
		Session s = _sessions.get(ctx);
		if (s == null) {
			return;
		}
		String h264;
		List<Long> times;
		synchronized (s) {
			h264 = s.recPath;
			s.endRecording();
			s.recPath = null;
			times = s.recTimes;
			if (times != null) {
				times.add(s.clock());
			}
		}
		if (h264 != null && mp4Path != null && toMp4(h264, mp4Path, times) == 0) {
			new File(h264).delete();
		}
	}

	/** 0 when the MP4 was written: one avc1 track, FPS pictures a second. */
	public static int Ffmpegh264ToMp4(String h264, String aac, String mp4, int flag) {
		return toMp4(h264, mp4, null);
	}

	/**
	 * times: the recording's start, the time each picture was taken and its end (ms); the MP4 then lasts from start
	 * to end, its first picture shown from the start. Without times, FPS pictures a second.
	 */
	private static int toMp4(String h264, String mp4, List<Long> times) {
		SeekableByteChannel out = null;
		try {
			BufferH264ES es = new BufferH264ES(NIOUtils.fetchFromFile(new File(h264)));
			Packet p = es.nextFrame();
			if (p == null) {
				return -1;
			}
			out = NIOUtils.writableChannel(new File(mp4));
			MP4Muxer mux = MP4Muxer.createMP4MuxerToChannel(out);
			// the picture size from the SPS; the avcC from the stream's SPS and PPS
			MuxerTrack t = mux.addVideoTrack(Codec.H264,
					VideoCodecMeta.createSimpleVideoCodecMeta(H264Utils.getPicSize(es.getSps()[0]), ColorSpace.YUV420J));
			long period = 1000 / FPS;
			for (int n = 0; p != null; n++, p = es.nextFrame()) {
				long at = times == null ? n * period : n == 0 ? 0 : times.get(n + 1) - times.get(0);
				long next = times == null ? at + period : times.get(n + 2) - times.get(0);
				t.addFrame(Packet.createPacket(p.getData(), at, 1000, next - at, n, p.getFrameType(), null));
			}
			mux.finish();
			return 0;
		} catch (Exception e) {
			return -1;
		} finally {
			NIOUtils.closeQuietly(out);
		}
	}

	// ------------------------------------------------------------------ cloud clips

	/** A new clip download; it plays Constants.evt_video into the clip player once that is ready. */
	public static long CurlSet() {
		app();
		int offset = 0;
		Fun_RealPlayerOpenGL p = Fun_RealPlayerOpenGL.instance;
		if (p != null && p.isMsgPlay) {
			// a seek on the playing clip: the new download starts at the chosen byte
			offset = Math.max(0, p.thresholdpricelen);
		}
		Clip c = new Clip(_ids.getAndIncrement() * 0x100 + 0xc1, offset);
		_clips.put(c.handle, c);
		Thread t = new Thread(c, "camera-clip");
		t.setDaemon(true);
		t.start();
		return c.handle;
	}

	public static void CurldownloadFinish(long ctx) {
		Clip c = _clips.remove(ctx);
		if (c != null) {
			c.finish();
		}
	}

	/** Drops the downloaded bytes not played yet. */
	public static void CleanPool(long ctx) {
		Clip c = _clips.get(ctx);
		if (c != null) {
			c.clear();
		}
	}

	// ------------------------------------------------------------------ device commands and packets

	/** Asks the camera; the reply comes back later (see the class comment). -1 when nobody can answer. */
	public static int ExtCommandReq(int type, final String sid, byte[] json, int len) {
		if (sid == null || json == null) {
			return -1;
		}
		final JSONObject req;
		try {
			req = JSON.parseObject(new String(json, 0, Math.min(len, json.length), "UTF-8"));
		} catch (Exception e) {
			return -1;
		}
		if (req == null) {
			return -1;
		}
		final BaseApplication asker = app();
		final Camera cam = camera(sid);
		if (cam.refusing) {
			return -1;
		}
		_commands.execute(new Runnable() {
			@Override
			public void run() {
				nap(REPLY_MS);
				if (cam.refusing) {
					return;
				}
				final Reply r = answer(cam, req);
				if (r != null) {
					toMain(new Runnable() {
						@Override
						public void run() {
							// an app process that has gone gets no reply
							if (asker == BaseApplication.getInstance()) {
								deliver(sid, r);
							}
						}
					});
				}
			}
		});
		return 0;
	}

	/** kind 0: "sid|json" to the camera, kind 1: json naming "sid". */
	public static int SendJsonPck(int kind, String pkt) {
		if (pkt == null) {
			return -1;
		}
		String sid = null, json = pkt;
		int bar = pkt.indexOf('|');
		if (kind == 0 && bar > 0) {
			sid = pkt.substring(0, bar);
			json = pkt.substring(bar + 1);
		}
		final JSONObject o;
		try {
			o = JSON.parseObject(json);
		} catch (Exception e) {
			return -1;
		}
		if (o == null) {
			return -1;
		}
		if (sid == null) {
			sid = o.getString("sid");
		}
		if (sid == null) {
			return -1;
		}
		app();
		final Camera cam = camera(sid);
		if (cam.refusing) {
			return -1;
		}
		int action = o.getIntValue("action");
		if (action == 112) {
			cam.alarmPush = o.getIntValue("on_off") == 1;
			if (kind == 0) {
				// the camera reports its push switch to the cloud (device/getDeviceInfo ctrl_access)
				final String form = "sid=" + enc(sid) + "&on_off=" + (cam.alarmPush ? 1 : 0);
				_commands.execute(new Runnable() {
					@Override
					public void run() {
						postForm("/admin/push", form, new StringBuilder());
					}
				});
			}
		} else if (action == 106) {
			final String start = o.getString("start_time");
			final int channel = o.getIntValue("channel");
			_commands.execute(new Runnable() {
				@Override
				public void run() {
					nap(REPLY_MS);
					final List<Camera.Recording> list = start == null || start.length() < 10
							? new ArrayList<Camera.Recording>() : cam.recordingsOn(channel, start.substring(0, 10));
					toMain(new Runnable() {
						@Override
						public void run() {
							sendRecordList(list);
						}
					});
				}
			});
		}
		return 0;
	}

	/** The cover refresh packet for SendJsonPck(0, ...). */
	public static String getJson(String sid, int channelNo) {
		JSONObject o = new JSONObject();
		o.put("type", 1);
		o.put("action", ACTION_COVER);
		o.put("sid", sid);
		o.put("channel", channelNo);
		return sid + "|" + o.toJSONString();
	}

	/** The connect-failure report for SendJsonPck(1, ...). */
	public static String getJsonString(String sid) {
		JSONObject o = new JSONObject();
		o.put("type", 1);
		o.put("action", ACTION_LINK_FAILED);
		o.put("sid", sid);
		return o.toJSONString();
	}

	public static String GetErrorStr(int code) {
		switch (code) {
		case 0:
			return "Success";
		case -1:
			return "No video";
		case -100:
			return "The data could not be read";
		case -101:
			return "The server answered with an error";
		case -102:
			return "This is the last page";
		case -894:
			return "Connecting to the device timed out";
		case -896:
			return "The device is offline";
		case -1997:
			return "The device refused the connection";
		case -1998:
			return "The device has too many viewers";
		case -3001:
			return "The connection is closed";
		case -3003:
			return "The device has no such stream";
		case -3004:
			return "There is no recording at this time";
		case -4996:
			return "Sending to the device failed";
		case -4997:
			return "The connection to the device failed";
		case -5000:
			return "The connection to the device was lost";
		case 401:
			return "Only the owner of the device can do this";
		case 403:
			return "The code is wrong or has expired";
		case 404:
			return "It was not found";
		case 409:
			return "It is already there";
		case 410:
			return "The device is offline";
		case 413:
			return "The device is shared with too many friends";
		case 902:
		case 915:
		case 1013:
			return "The request parameters are wrong";
		case 905:
			return "This e-mail address is already registered";
		case 914:
			return "This e-mail address is not valid";
		default:
			return "Unknown error (" + code + ")";
		}
	}

	/** Fills out with what the camera tells of itself: 'M', channels, device type, manufacturer type, sid bytes. */
	public static void DecodeUuid(String uuid, byte[] out) {
		if (out == null) {
			return;
		}
		java.util.Arrays.fill(out, (byte) 0);
		if (uuid == null || uuid.length() == 0) {
			return;
		}
		Camera cam = camera(uuid);
		byte[] head = { 'M', (byte) cam.channels, (byte) _devType, (byte) cam.manufacturerType };
		System.arraycopy(head, 0, out, 0, Math.min(head.length, out.length));
		byte[] sid = uuid.getBytes();
		for (int i = 4; i < out.length && i - 4 < sid.length; i++) {
			out[i] = sid[i - 4];
		}
	}

	public static void AddDeviceVersion(String sid, String sdkver) {
		if (sid != null) {
			camera(sid).sdkver = sdkver;
		}
	}

	/** Start-up with the app's config folder: the SDK is up and logged in; its config.ini names the cloud server. */
	public static void DeviceSDKSetConfig(String dir) {
		try {
			for (String line : Files.readAllLines(new File(dir, "config.ini").toPath())) {
				if (line.startsWith("server=")) {
					_cloudUrl = "http://" + line.substring(7).trim();
				}
			}
		} catch (Exception e) {
		}
		_isLogout = true;
		app();
	}

	public static void Logout() {
		_isLogout = false;
		closeAll();
	}

	/** Stops every link, player and pending smart-link answer. The cameras stay as they are. */
	public static void UnInit() {
		closeAll();
		_ChannelPlayContext.clear();
		_sessions.clear();
		_connectId = 0;
		_isP2pSuccess = false;
		isInitDecoder = false;
		_isdkCallback = null;
		_model = 1;
	}

	/**
	 * The add-device screen waits: the pairing camera, on the Wi-Fi the smart-link sender gave it, takes the screen's
	 * ZENO packet, binds itself to the packet's user and answers.
	 */
	public static void setIsdkcall(final IsdkCallback cb) {
		_isdkCallback = cb;
		final String sid = _pairingSid;
		if (cb == null || sid == null) {
			return;
		}
		app();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject zeno = takeZeno(cb, sid);
				if (zeno == null) {
					return;
				}
				Camera cam = camera(sid);
				String user = zeno.getString("userID");
				StringBuilder body = new StringBuilder();
				int code = postForm("/admin/bind", "sid=" + enc(sid) + "&userid=" + enc(user), body);
				// the cloud's answer: {"code":200,"result":"0"} bound, "2" someone's already, else failed
				String result = "1";
				try {
					JSONObject o = JSON.parseObject(body.toString());
					if (code / 100 == 2 && o != null && o.getIntValue("code") == 200 && o.containsKey("result")) {
						result = o.getString("result");
					}
				} catch (Exception e) {
				}
				if ("0".equals(result)) {
					cam.owner = user;
					_pairingSid = null;
				}
				if (_isdkCallback != cb) {
					return;
				}
				if (cb instanceof Activity && (((Activity) cb).isFinishing() || ((Activity) cb).isDestroyed())) {
					return;
				}
				Bundle b = new Bundle();
				b.putString("result", result);
				b.putString("sid", sid);
				cb.OnRequestToBindDevice(b);
			}
		}, "camera-pairing");
		t.setDaemon(true);
		t.start();
	}

	/** The first ZENO packet on 127.0.0.1:8086 for the Wi-Fi the camera learned, while cb waits; else null. */
	private static JSONObject takeZeno(IsdkCallback cb, String sid) {
		DatagramSocket s = null;
		try {
			byte[] buf = new byte[2048];
			while (_isdkCallback == cb && sid.equals(_pairingSid)) {
				if (s == null) {
					try {
						s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), ZENO_PORT));
						s.setSoTimeout(200);
					} catch (SocketException e) {
						// the last add-device screen's camera still holds the port
						nap(100);
						continue;
					}
				}
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				JSONObject o = zeno(p.getData(), p.getLength());
				String[] wifi = _pairingWifi;
				if (o != null && wifi != null && wifi[0].equals(o.getString("SSID")) && wifi[1].equals(o.getString("password"))) {
					return o;
				}
			}
		} catch (Exception e) {
		} finally {
			if (s != null) {
				s.close();
			}
		}
		return null;
	}

	/** "ZENO", the body's length (2 bytes, big-endian), 0x01, the JSON body, 0xFF, "zeno"; else null. */
	private static JSONObject zeno(byte[] b, int n) {
		if (n < 12 || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("ZENO") || b[6] != 1) {
			return null;
		}
		int len = (b[4] & 0xFF) << 8 | (b[5] & 0xFF);
		if (n != 7 + len + 5 || b[7 + len] != (byte) 0xFF
				|| !new String(b, 8 + len, 4, StandardCharsets.US_ASCII).equals("zeno")) {
			return null;
		}
		try {
			return JSON.parseObject(new String(b, 7, len, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ inside the stand-in

	private static Reply answer(Camera cam, JSONObject req) {
		String method = req.getString("method");
		if (method == null) {
			return null;
		}
		Object po = req.get("params");
		JSONObject p = po instanceof JSONObject ? (JSONObject) po : new JSONObject();
		String name = p.getString("name");
		int ch = p.getIntValue("channel");
		Reply r = new Reply(req.getIntValue("id"));
		JSONObject o = new JSONObject();
		if (method.equals("configManager.getConfig") || method.equals("configManager.setConfig")) {
			String page = pageOf(name);
			if (page == null) {
				return null;
			}
			if (method.equals("configManager.setConfig")) {
				cam.set(ch, name, p.get("table"));
			} else {
				Object v = cam.get(ch, name);
				if (v == null) {
					return null;
				}
				o.put("table", v);
			}
			return r.to(page).with(o, Boolean.TRUE);
		}
		if (method.equals("magicBox.getProductDefinition")) {
			if ("MaxExtraStream".equals(name)) {
				o.put("definition", cam.extraStreams);
				r.call = TO_STREAM;
			} else if ("IsLocalStore".equals(name)) {
				o.put("definition", cam.sdCard);
				if (r.id == 201) {
					r.call = TO_LOCAL_STORE;
				} else {
					// the settings ask whether the camera takes a card at all; storage.getDeviceNames tells a missing one
					o.put("definition", true);
					r.to("SETMainActivity");
				}
			} else if ("Languages".equals(name)) {
				o.put("definition", cam.languages);
				r.to("LanguageActivity");
			} else if ("DefaultLanguage".equals(name)) {
				o.put("definition", cam.defaultLanguage);
				r.call = TO_DEVICE_LIST;
			} else {
				return null;
			}
			return r.with(o, Boolean.TRUE);
		}
		if (method.equals("devAudioInput.factory.getCollect") || method.equals("media.getAudioOutputDeviceChannels")) {
			o.put("channels", method.startsWith("devAudioInput") ? cam.audioIn : cam.audioOut);
			r.call = TO_DEVICE_LIST;
			return r.with(o, Boolean.TRUE);
		}
		if (method.equals("devVideoInput.getCaps")) {
			JSONObject caps = new JSONObject();
			caps.put("Mirror", true);
			caps.put("Flip", true);
			o.put("caps", caps);
			return r.to("SETMainActivity").to("PictureActivity").with(o, Boolean.TRUE);
		}
		if (method.equals("netApp.getNetInterfaces")) {
			JSONArray list = new JSONArray();
			list.add(netInterface("eth0", cam.wired));
			list.add(netInterface("eth2", cam.wireless));
			o.put("netInterface", list);
			return r.to("SETMainActivity").with(o, Boolean.TRUE);
		}
		if (method.equals("netApp.scanWLanDevices")) {
			r.to("CameraInfoActivity");
			if (!cam.wireless) {
				r.result = Boolean.FALSE;
				return r;
			}
			JSONObject ap = new JSONObject();
			ap.put("SSID", cam.ssid);
			ap.put("LinkQuality", cam.linkQuality);
			JSONArray list = new JSONArray();
			list.add(ap);
			o.put("wlanDevice", list);
			return r.with(o, Boolean.TRUE);
		}
		if (method.equals("storage.getDeviceNames")) {
			r.to("SETMainActivity");
			if (!cam.sdCard) {
				r.result = Boolean.FALSE;
				return r;
			}
			r.params = "[\"" + Camera.CARD + "\"]";
			r.result = Boolean.TRUE;
			return r;
		}
		if (method.equals("storage.getDevice")) {
			boolean ok = cam.sdCard && Camera.CARD.equals(name);
			return r.to("CameraInfoActivity").with(o, Long.valueOf(ok ? cam.cardHandle : 0));
		}
		if (method.equals("devStorage.getDeviceInfo")) {
			JSONObject dev = new JSONObject();
			JSONArray parts = new JSONArray();
			if (cam.sdCard && p.getLongValue("pointer") == cam.cardHandle) {
				dev.put("Name", Camera.CARD);
				JSONObject part = new JSONObject();
				part.put("MountOn", Camera.MOUNT);
				part.put("FileSystem", "FAT32");
				parts.add(part);
			}
			dev.put("Partitions", parts);
			o.put("device", dev);
			return r.to("CameraInfoActivity").with(o, Boolean.TRUE);
		}
		if (method.equals("storage.getDirectory")) {
			boolean ok = cam.sdCard && Camera.MOUNT.equals(p.getString("path"));
			cam.dirOpen |= ok;
			return r.to("CameraInfoActivity").with(o, Long.valueOf(ok ? cam.cardHandle + 1 : 0));
		}
		if (method.equals("workDirectory.getTotalSpace") || method.equals("workDirectory.getFreeSpace")) {
			boolean ok = cam.sdCard && cam.dirOpen && p.getLongValue("pointer") == cam.cardHandle + 1;
			if (ok) {
				if (method.endsWith("TotalSpace")) {
					o.put("totalSpace", cam.cardTotal);
				} else {
					o.put("freeSpace", cam.cardFree());
				}
			}
			return r.to("CameraInfoActivity").with(o, Boolean.valueOf(ok));
		}
		if (method.equals("workDirectory.releaseDirectory") || method.equals("devStorage.releaseDevice")) {
			if (method.startsWith("workDirectory") && p.getLongValue("pointer") == cam.cardHandle + 1) {
				cam.dirOpen = false;
			}
			return r.to("CameraInfoActivity").with(o, Boolean.TRUE);
		}
		if (method.equals("upgrader.getState")) {
			boolean upgraded = false;
			synchronized (cam) {
				if ("Upgrading".equals(cam.upgradeState)) {
					cam.upgradeProgress = Math.min(100, cam.upgradeProgress + 20);
					if (cam.upgradeProgress >= 100) {
						cam.upgradeState = cam.upgradeResult;
						cam.upgrading = false;
						if ("Succeeded".equals(cam.upgradeResult) && cam.upgradeVer != null) {
							cam.firmware = cam.upgradeVer;
							upgraded = true;
						}
					}
				}
				o.put("Progress", cam.upgradeProgress);
				o.put("State", cam.upgradeState);
			}
			// the upgraded camera reports its new version to the cloud
			if (upgraded) {
				postForm("/admin/version", "sid=" + enc(cam.sid) + "&ver=" + enc(cam.firmware), new StringBuilder());
			}
			return r.to("UpdateActivity").with(o, Boolean.TRUE);
		}
		return null;
	}

	// the settings page that reads a config
	private static String pageOf(String name) {
		if (name == null) {
			return null;
		}
		String base = name.split("[\\[.]")[0];
		if (base.equals("NetLight") || base.equals("MotionDetect") || base.equals("BlindDetect")
				|| base.equals("MNAlarmCloudRecord") || base.equals("ChannelTitle")) {
			return "SETMainActivity";
		}
		if (base.equals("Network") || base.equals("WLan")) {
			return "CameraInfoActivity";
		}
		if (base.equals("Language") || base.equals("NTP")) {
			return "LanguageActivity";
		}
		if (base.equals("VideoInOptions")) {
			return "PictureActivity";
		}
		if (base.equals("Record") || base.equals("RecordStoragePoint")) {
			return "TFCardActivity";
		}
		if (base.equals("WirelessStatus") || base.equals("AudioOutputVolume")) {
			return "VolumeActivity";
		}
		return null;
	}

	private static JSONObject netInterface(String name, boolean valid) {
		JSONObject o = new JSONObject();
		o.put("Name", name);
		o.put("Valid", valid);
		return o;
	}

	// on the main thread
	private static void deliver(String sid, Reply r) {
		Fun_RealPlayerOpenGL live = Fun_RealPlayerOpenGL.instance;
		switch (r.call) {
		case TO_STREAM:
			if (live != null) {
				live.setDevStream(r.params);
			}
			break;
		case TO_LOCAL_STORE:
			if (live != null) {
				live.setIsLocalStore(r.params);
			}
			break;
		case TO_DEVICE_LIST:
			if (Fun_Cloud.instance != null) {
				Fun_Cloud.instance.setDevAudioInput(sid, r.params, r.id);
			}
			break;
		default:
			for (String page : r.pages) {
				broadcast(page, r.id, r.params, r.result);
			}
			break;
		}
	}

	// on the main thread
	private static void broadcast(String page, int id, String params, Object result) {
		BaseApplication a = app();
		if (a == null) {
			return;
		}
		Bundle b = new Bundle();
		b.putInt("id", id);
		b.putString("params", params);
		if (result instanceof Boolean) {
			b.putBoolean("result", (Boolean) result);
		} else if (result instanceof Long) {
			b.putLong("result", (Long) result);
		}
		Intent i = new Intent("com.views.setting." + page);
		i.setPackage(a.getPackageName());
		i.putExtra("data", b);
		a.sendBroadcast(i);
	}

	// on the main thread: the recordings of a day to the live page's record list handler
	private static void sendRecordList(List<Camera.Recording> list) {
		BaseApplication a = app();
		Handler h = a == null ? null : a.getVideoHandler();
		if (h == null) {
			return;
		}
		if (list.isEmpty()) {
			h.sendEmptyMessage(2);
			return;
		}
		for (int i = 0; i < list.size(); i += 20) {
			JSONArray batch = new JSONArray();
			for (int k = i; k < Math.min(list.size(), i + 20); k++) {
				Camera.Recording r = list.get(k);
				JSONObject o = new JSONObject();
				o.put("start_time", r.start);
				o.put("stop_time", r.stop);
				o.put("type", r.type);
				batch.add(o);
			}
			Message m = h.obtainMessage(1);
			Bundle b = new Bundle();
			b.putInt("_result", i + 20 >= list.size() ? 0 : 1);
			b.putString("file_list", batch.toJSONString());
			m.setData(b);
			h.sendMessage(m);
		}
	}

	// the link's answer to the Handler the app gave connectChannelP2P_device
	private static void post(Session s, int status) {
		Message m = Message.obtain(s.handler);
		Bundle b = new Bundle();
		b.putLong("Context", s.ctx);
		b.putInt("Status", status);
		b.putLong("connectID", s.connectId);
		b.putBoolean("isTalking", s.talk);
		m.setData(b);
		s.handler.sendMessage(m);
	}

	// the camera takes the upgrade the cloud holds for it and reports the download (id 32), then installs
	private static void upgrade(final Camera cam) {
		synchronized (cam) {
			if (cam.upgrading) {
				return;
			}
			cam.upgrading = true;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				nap(1500);
				StringBuilder body = new StringBuilder();
				int code = postForm("/admin/upgrade", "sid=" + enc(cam.sid), body);
				String ver = null;
				int bodyCode = 200;
				try {
					JSONObject o = JSON.parseObject(body.toString());
					if (o != null) {
						ver = o.getString("ver");
						if (o.containsKey("code")) {
							bodyCode = o.getIntValue("code");
						}
					}
				} catch (Exception e) {
				}
				if (code / 100 != 2 || bodyCode != 200) {
					cam.upgrading = false;
					return;
				}
				synchronized (cam) {
					cam.upgradeVer = ver;
					cam.upgradeProgress = 0;
					cam.upgradeState = "Downloading";
				}
				for (int pct = 0; pct <= 100; pct += 10) {
					nap(300);
					if (pct == 100) {
						synchronized (cam) {
							cam.upgradeState = "Upgrading";
							cam.upgradeProgress = 20;
						}
					}
					final String params = pct + "%";
					toMain(new Runnable() {
						@Override
						public void run() {
							broadcast("UpdateActivity", 32, params, null);
						}
					});
				}
			}
		}, "camera-upgrade");
		t.setDaemon(true);
		t.start();
	}

	// form POST to the cloud stand-in; returns the HTTP status (-1: no answer) and the body
	private static int postForm(String path, String form, StringBuilder body) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(_cloudUrl + path).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			int code = c.getResponseCode();
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			if (in != null) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					b.write(buf, 0, n);
				}
				in.close();
				body.append(b.toString("UTF-8"));
			}
			return code;
		} catch (Exception e) {
			return -1;
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static void closeAll() {
		for (Session s : _sessions.values()) {
			s.close();
		}
		for (Clip c : _clips.values()) {
			c.finish();
		}
		_clips.clear();
	}

	private static synchronized BaseApplication app() {
		final BaseApplication a = BaseApplication.getInstance();
		if (a != null && a != _registeredOn) {
			_registeredOn = a;
			toMain(new Runnable() {
				@Override
				public void run() {
					IntentFilter f = new IntentFilter("com.views.Main");
					if (Build.VERSION.SDK_INT >= 33) {
						a.registerReceiver(_updateNotice, f, Context.RECEIVER_NOT_EXPORTED);
					} else {
						a.registerReceiver(_updateNotice, f);
					}
				}
			});
		}
		return a;
	}

	static void toMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	static void nap(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static ThreadFactory daemon(final String name) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	// picture sizes of the streams: 0 high, 2 centre, 1 fluent
	private static int[] size(int stream) {
		return stream == 0 ? new int[] { 1280, 720 } : stream == 2 ? new int[] { 960, 540 } : new int[] { 640, 360 };
	}

	// bits a second the camera sends on a stream
	private static int bitrate(int stream) {
		return stream == 0 ? 1536 * 1024 : stream == 2 ? 768 * 1024 : 384 * 1024;
	}

	// ------------------------------------------------------------------ the picture feed of a link

	private static void startFeed(final Session s) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				feed(s);
			}
		}, "camera-" + s.cam.sid);
		t.setDaemon(true);
		s.feeder = t;
		t.start();
	}

	private static void feed(Session s) {
		Thread me = Thread.currentThread();
		boolean play = s.playback;
		int stream = play ? 0 : s.stream;
		int[] wh = size(stream);
		int w = wh[0], h = wh[1];
		Picture pic = new Picture(w, h, s.cam.sid.hashCode() * 31 + s.channel);
		H264Encoder enc = null;
		int frameNum = 0;
		boolean encodedLast = false;
		int lastModel = -1;
		long period = 1000 / FPS;
		long t0 = System.currentTimeMillis();
		boolean first = true;
		for (int n = 0; s.feeder == me && !s.closed; n++) {
			long due = t0 + n * period;
			long late = System.currentTimeMillis() - due;
			if (late > 500) {
				t0 += late;
				due += late;
			}
			while (s.feeder == me && !s.closed && System.currentTimeMillis() < due) {
				nap(Math.min(20, due - System.currentTimeMillis()));
			}
			if (s.feeder != me || s.closed) {
				break;
			}
			if ((s.page != null && s.page.isDestroyed()) || s.app != BaseApplication.getInstance()) {
				s.close();
				break;
			}
			Fun_RealPlayerOpenGL p = s.live;
			try {
				long clock;
				if (play) {
					if (s.playPos >= s.playEnd) {
						segmentEnd(s);
						break;
					}
					clock = s.playPos;
					s.playPos += period;
				} else {
					clock = System.currentTimeMillis();
				}
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(clock);
				byte[][] f = pic.frame(clock, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
						c.get(Calendar.SECOND), (int) (clock / 1000 % 128));
				int model = _model;
				byte[] au = null;
				boolean key = false;
				boolean recording;
				synchronized (s) {
					recording = s.rec != null;
				}
				if (s.multi != null) {
					model = 1;
				}
				if (model == 0 || recording) {
					if (enc == null) {
						enc = H264Encoder.createH264Encoder();
					}
					key = !encodedLast || model != lastModel || s.recKey || n % (FPS * 2) == 0;
					s.recKey = false;
					frameNum = key ? 0 : frameNum + 1;
					au = encode(enc, f, w, h, frameNum, key);
					encodedLast = true;
				} else {
					encodedLast = false;
				}
				lastModel = model;
				_width = w;
				_height = h;
				ViESurfaceRenderer._nWidth = w;
				boolean delivered = false;
				if (model == 0 && p != null) {
					p.h264Decoder(au, au.length, key ? 1 : 0);
					delivered = true;
				} else if (model != 0) {
					DecoderQueueOpengl q = s.multi != null ? s.multi.getDecoderQueue(s.ctx) : p != null ? p._decoderQueue : null;
					if (q != null) {
						q.addData(ByteBuffer.wrap(f[0]), ByteBuffer.wrap(f[1]), ByteBuffer.wrap(f[2]),
								new int[] { w, h, w, w / 2 }, (int) ((n * period) & 0xffff));
						delivered = true;
					}
				}
				// the camera's sound, a frame's worth, into the page's audio queue while the page has sound on
				if (p != null && p._bSound && p._sQueue != null) {
					p._sQueue.OnAudioData(SOUND, SOUND.length);
				}
				if (p != null) {
					if (play) {
						p.updateTimeView(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
								c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
					}
				}
				if (recording) {
					synchronized (s) {
						if (s.rec != null) {
							s.rec.write(au);
							s.recTimes.add(clock);
						}
					}
				}
				s.count(bitrate(stream) / 8 / FPS * (85 + _random.nextInt(31)) / 100);
				if (!delivered) {
					continue;
				}
				s.cam.frames++;
				if (first) {
					first = false;
					isInitDecoder = true;
					_isP2pSuccess = true;
					ViESurfaceRenderer._flag = 1;
				}
				// a camera that drops links loses its first video link after two seconds of pictures
				if (n == FPS * 2 && !play && s.cam.dropsLink) {
					s.cam.dropsLink = false;
					for (Session o : _sessions.values()) {
						if (o.cam == s.cam && !o.closed) {
							o.close();
							if (!o.talk) {
								post(o, -5000);
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	// one picture as Annex-B (SPS, PPS and IDR slice when key); jcodec's planes hold value - 128
	private static byte[] encode(H264Encoder enc, byte[][] f, int w, int h, int frameNum, boolean key) {
		byte[][] planes = new byte[3][];
		for (int i = 0; i < 3; i++) {
			planes[i] = new byte[f[i].length];
			for (int k = 0; k < planes[i].length; k++) {
				planes[i][k] = (byte) (f[i][k] ^ 0x80);
			}
		}
		org.jcodec.common.model.Picture pic = org.jcodec.common.model.Picture.createPicture(w, h, planes,
				ColorSpace.YUV420J);
		return NIOUtils.toArray(enc.doEncodeFrame(pic, ByteBuffer.allocate(w * h * 2), key, frameNum,
				key ? SliceType.I : SliceType.P));
	}

	// a played recording ended: the live page moves on to the next one or back to live
	private static void segmentEnd(Session s) {
		endFlag = 1;
		s.feeder = null;
		final Fun_RealPlayerOpenGL p = s.live;
		if (p != null) {
			toMain(new Runnable() {
				@Override
				public void run() {
					if (!p.isDestroyed()) {
						p.backClose();
						p.backCloseToRealPlayer();
					}
				}
			});
		}
	}

	/** One link to a camera. */
	private static final class Session {
		final long ctx, connectId;
		final Camera cam;
		final Handler handler;
		final BaseApplication app;
		// the asking page: the live page or the quad page
		final Activity page;
		final Fun_RealPlayerOpenGL live;
		final Fun_RealPlayerMultiOpenGL multi;
		final boolean talk;
		volatile boolean closed = false;
		volatile int channel = 0, stream = 1;
		volatile boolean playback = false;
		volatile long playPos, playEnd;
		volatile Thread feeder;
		volatile boolean recKey = false;
		OutputStream rec;
		String recPath;
		// the recording's start and the time each of its pictures was taken
		List<Long> recTimes;
		private final long[] _rateT = new long[FPS * 3];
		private final int[] _rateB = new int[FPS * 3];
		private int _rateN = 0;

		Session(long ctx, long connectId, Camera cam, Handler handler, Activity page) {
			this.ctx = ctx;
			this.connectId = connectId;
			this.cam = cam;
			this.handler = handler;
			this.app = page != null ? (BaseApplication) page.getApplication() : BaseApplication.getInstance();
			this.page = page;
			this.live = page instanceof Fun_RealPlayerOpenGL ? (Fun_RealPlayerOpenGL) page : null;
			this.multi = page instanceof Fun_RealPlayerMultiOpenGL ? (Fun_RealPlayerMultiOpenGL) page : null;
			// the live page marks its talk link before it asks
			this.talk = live != null && live._isTalking;
		}

		void close() {
			closed = true;
			feeder = null;
			if (talk) {
				cam.talking = false;
			}
			synchronized (this) {
				endRecording();
			}
		}

		// caller holds the lock; the .h264 stays for SetFinishVideo
		void endRecording() {
			if (rec != null) {
				try {
					rec.close();
				} catch (Exception e) {
				}
				rec = null;
			}
		}

		// the camera's clock: the played recording's position, or now
		long clock() {
			return playback ? playPos : System.currentTimeMillis();
		}

		synchronized void count(int bytes) {
			_rateT[_rateN % _rateT.length] = System.currentTimeMillis();
			_rateB[_rateN % _rateB.length] = bytes;
			_rateN++;
		}

		synchronized long bytesLastSecond() {
			long now = System.currentTimeMillis(), sum = 0;
			for (int i = 0; i < _rateT.length; i++) {
				if (now - _rateT[i] < 1000) {
					sum += _rateB[i];
				}
			}
			return sum;
		}
	}

	/** A device command's answer and where it goes. */
	private static final class Reply {
		final int id;
		final List<String> pages = new ArrayList<String>();
		int call = TO_PAGE;
		String params = null;
		Object result = null;

		Reply(int id) {
			this.id = id;
		}

		Reply to(String page) {
			pages.add(page);
			return this;
		}

		Reply with(JSONObject p, Object result) {
			this.params = p.toJSONString();
			this.result = result;
			return this;
		}
	}

	/** One cloud clip: downloaded into a pool, played from it at FPS frames a second. */
	private static final class Clip implements Runnable {
		final long handle;
		final int offset;
		private volatile boolean _finished = false;
		private volatile boolean _downloaded = false;
		private volatile HttpURLConnection _conn;
		private byte[] _pool = new byte[0];
		private int _poolFrom = 0, _poolTo = 0;
		private volatile long _length = -1;

		Clip(long handle, int offset) {
			this.handle = handle;
			this.offset = offset;
		}

		void finish() {
			_finished = true;
			HttpURLConnection c = _conn;
			if (c != null) {
				c.disconnect();
			}
		}

		synchronized void clear() {
			_poolFrom = _poolTo = 0;
		}

		private synchronized void append(byte[] b, int n) {
			if (_poolTo + n > _pool.length) {
				int left = _poolTo - _poolFrom;
				byte[] grown = left + n > _pool.length / 2 ? new byte[Math.max(left + n, _pool.length) * 2] : _pool;
				System.arraycopy(_pool, _poolFrom, grown, 0, left);
				_pool = grown;
				_poolFrom = 0;
				_poolTo = left;
			}
			System.arraycopy(b, 0, _pool, _poolTo, n);
			_poolTo += n;
		}

		// the next n bytes, or null while fewer are there and more are coming
		private synchronized byte[] take(int n) {
			int left = _poolTo - _poolFrom;
			if (left < n && !_downloaded) {
				return null;
			}
			int k = Math.min(n, left);
			byte[] out = new byte[k];
			System.arraycopy(_pool, _poolFrom, out, 0, k);
			_poolFrom += k;
			return out;
		}

		// the page playing clips, once it is ready for frames
		private static Sink player() {
			final Fun_RecordPlay2 clip = Fun_RecordPlay2.instance;
			if (clip != null && !clip.isClose && clip.isMsgPlay && clip._decoderQueue != null) {
				return new Sink(clip._Lock) {
					DecoderQueueOpengl queue() {
						return clip.isMsgPlay ? clip._decoderQueue : null;
					}

					void shown(long played) {
						clip.byteLength = (int) played;
						if (clip.flagOne == 0) {
							clip.flagOne = 1;
							clip.closeFirst();
						}
					}
				};
			}
			final Fun_RealPlayerOpenGL live = Fun_RealPlayerOpenGL.instance;
			if (live != null && live.isMsgPlay && live._decoderQueueMsg != null) {
				return new Sink(live._Lock) {
					DecoderQueueOpengl queue() {
						return live.isMsgPlay ? live._decoderQueueMsg : null;
					}

					void shown(long played) {
						live.byteLength = (int) played;
						if (live.flagOne == 0) {
							live.flagOne = 1;
							live.closeFirstForMsg();
						}
					}

					int bytesPerSecond() {
						return live.evt_unit;
					}
				};
			}
			return null;
		}

		@Override
		public void run() {
			long wait = System.currentTimeMillis() + 5000;
			while (player() == null && !_finished && System.currentTimeMillis() < wait) {
				nap(50);
			}
			final String url = Constants.evt_video;
			if (_finished || player() == null || url == null || url.length() == 0) {
				return;
			}
			Thread down = new Thread(new Runnable() {
				@Override
				public void run() {
					download(url);
				}
			}, "camera-clip-download");
			down.setDaemon(true);
			down.start();
			long wait2 = System.currentTimeMillis() + 5000;
			while (_length < 0 && !_downloaded && !_finished && System.currentTimeMillis() < wait2) {
				nap(20);
			}
			Sink first = player();
			int perFrame = first == null ? 0 : first.bytesPerSecond() / FPS;
			if (perFrame <= 0) {
				perFrame = _length > 0 ? (int) ((_length + offset) / (10 * FPS)) : 4096;
			}
			perFrame = Math.max(64, perFrame);
			Picture pic = new Picture(640, 360, url.hashCode());
			long played = offset;
			long period = 1000 / FPS;
			int n = 0;
			long t0 = System.currentTimeMillis();
			while (!_finished) {
				long due = t0 + n * period;
				while (!_finished && System.currentTimeMillis() < due) {
					nap(Math.min(20, due - System.currentTimeMillis()));
				}
				Sink target = player();
				if (target == null) {
					t0 += period;
					continue;
				}
				byte[] chunk = take(perFrame);
				if (chunk == null) {
					t0 += period;
					continue;
				}
				if (chunk.length == 0) {
					break;
				}
				int tint = 0;
				for (byte b : chunk) {
					tint += b & 0xff;
				}
				long secs = played / ((long) perFrame * FPS);
				played += chunk.length;
				byte[][] f = pic.frame(played * period / perFrame, (int) (secs / 3600), (int) (secs / 60 % 60),
						(int) (secs % 60), tint & 0x7f);
				show(target, f, (int) ((n * period) & 0xffff), played);
				n++;
			}
		}

		private void show(Sink target, byte[][] f, int ts, long played) {
			if (!lock(target.lock)) {
				return;
			}
			try {
				DecoderQueueOpengl q = target.queue();
				if (q != null && !_finished) {
					q.addData(ByteBuffer.wrap(f[0]), ByteBuffer.wrap(f[1]), ByteBuffer.wrap(f[2]),
							new int[] { 640, 360, 640, 320 }, ts);
					target.shown(played);
				}
			} finally {
				target.lock.unlock();
			}
		}

		private static boolean lock(java.util.concurrent.locks.Lock l) {
			try {
				return l.tryLock(50, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return false;
			}
		}

		private void download(String url) {
			try {
				URL u = new URL(url);
				// the clip store is the cloud stand-in on this machine
				if (!InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
					return;
				}
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				_conn = c;
				c.setConnectTimeout(5000);
				c.setReadTimeout(10000);
				if (offset > 0) {
					c.setRequestProperty("Range", "bytes=" + offset + "-");
				}
				int code = c.getResponseCode();
				if (code / 100 != 2) {
					return;
				}
				long skip = offset > 0 && code != 206 ? offset : 0;
				_length = Math.max(0, c.getContentLengthLong() - skip);
				InputStream in = c.getInputStream();
				byte[] buf = new byte[16384];
				int n;
				while (!_finished && (n = in.read(buf)) > 0) {
					int from = 0;
					if (skip > 0) {
						from = (int) Math.min(skip, n);
						skip -= from;
					}
					if (n > from) {
						byte[] part = new byte[n - from];
						System.arraycopy(buf, from, part, 0, part.length);
						append(part, part.length);
					}
				}
				in.close();
			} catch (Exception e) {
			} finally {
				_downloaded = true;
				if (_length < 0) {
					_length = 0;
				}
			}
		}
	}

	/** A page that plays cloud clips: its lock, its frame queue while it plays, what it is told. */
	private abstract static class Sink {
		final java.util.concurrent.locks.Lock lock;

		Sink(java.util.concurrent.locks.Lock lock) {
			this.lock = lock;
		}

		abstract DecoderQueueOpengl queue();

		// after a frame went out: the bytes played so far, and the first frame's notice
		abstract void shown(long played);

		// clip bytes a second, 0 when the page does not say
		int bytesPerSecond() {
			return 0;
		}
	}
}
