/*
 * Runs the device settings screen and its pages against the SDK's Camera objects and the cloud
 * server, and checks both what the pages show and what reaches Camera.get() or the server. show()
 * creates each screen and keeps its controller in the static screens list. Before creating the
 * next screen, it pauses, stops and destroys the screens that are finishing. clickRow() taps a row
 * by its label, openPage() shows the started page and waitLoaded() waits out its spinner. Thread
 * checks compare the request threads alive before a test with those left after its screens are
 * destroyed.
 */
package com.prilalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bean.Device;
import com.bean.DeviceParcel;
import com.bruce.pickerview.LoopView;
import com.prilalix.prilalix.R;
import com.views.Main;
import com.views.setting.CameraInfoActivity;
import com.views.setting.ChannelActivity;
import com.views.setting.LanguageActivity;
import com.views.setting.LanguageZoneActivity;
import com.views.setting.PictureActivity;
import com.views.setting.SETMainActivity;
import com.views.setting.TFCardActivity;
import com.views.setting.UpdateActivity;
import com.views.setting.VolumeActivity;
import com.views.setting.ZoneActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import P2P.Camera;
import P2P.SDK;

/** Device settings: the settings screen and its pages against the camera and cloud stand-ins. */
public class SettingsTest extends AppTestBase {

	/** A camera of alice's of a 180 model (these show the lamp, volume and SD-card rows). */
	private static Camera camera180(String sid) {
		// Registers the sid for user U1001 with the name Porch and the model P180, which later
		// checks read back, and returns the SDK camera for that sid.
		server.addDevice(sid, "U1001", "Porch", "P180", true, 1);
		return SDK.camera(sid);
	}

	/** The device list's row of this camera, once the list shows it. */
	private static Device row(Main main, String sid) {
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// A one-element array carries the found row out of the lambda, since the lambda can only
		// return whether a row was found.
		Device[] found = new Device[1];
		waitFor(() -> {
			// The adapter is checked in the loop condition, so polling before the list has an
			// adapter just returns false.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				Device d = (Device) list.getAdapter().getItem(i);
				if (d.sid.equals(sid)) {
					found[0] = d;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Holds the controller of every screen that show() created. It is cleared before each test, so
	 * no test destroys another test's screens.
	 */
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	@Before
	public void forgetScreens() {
		screens.clear();
	}

	/** Shows the screen an intent names, after the system destroyed the screens that finished. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T show(Intent intent) {
		// Walks a copy of the list because finished controllers are removed during the loop. Their
		// destroy runs before the next screen is created.
		for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
			if (c.get().isFinishing()) {
				c.pause().stop().destroy();
				screens.remove(c);
			}
		}
		try {
			// The class is loaded from the intent's component name, so the intent must be
			// explicit. setup() brings the screen up to resumed and visible.
			ActivityController<T> c = Robolectric.buildActivity(
					(Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
			screens.add(c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The system destroys the screens that finished. */
	private static void destroyFinished() {
		// The same pass as in show(), for when no new screen follows. Tests call it before
		// checking that request threads have ended.
		for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
			if (c.get().isFinishing()) {
				c.pause().stop().destroy();
				screens.remove(c);
			}
		}
	}

	/** Live threads running a request runnable of the settings screen or the channel screen. */
	private static Set<Thread> requestThreads() {
		Set<Thread> s = new HashSet<>();
		// A thread counts when any frame of its stack belongs to a nested or anonymous class of
		// SETMainActivity or ChannelActivity, which are the names containing $.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : e.getValue()) {
				if (f.getClassName().startsWith("com.views.setting.SETMainActivity$")
						|| f.getClassName().startsWith("com.views.setting.ChannelActivity$")) {
					s.add(e.getKey());
				}
			}
		}
		return s;
	}

	/** Opens the settings as the live player's gear does. */
	private static SETMainActivity startSettings(Main main, String sid) {
		Intent i = new Intent(main, SETMainActivity.class);
		// The cast selects the Serializable overload of putExtra, and the row goes in under the
		// device key.
		i.putExtra("device", (Serializable) new DeviceParcel(row(main, sid)));
		return show(i);
	}

	/** Opens the settings and waits until the camera's state is in. */
	private static SETMainActivity openSettings(Main main, String sid) {
		SETMainActivity set = startSettings(main, sid);
		waitLoaded();
		// a camera's last replies (network, card) are kept in its settings file
		SharedPreferences kept = set.getSharedPreferences(sid + " SETTING", 0);
		// Only layouts that have the lamp row wait for the kept file. ETH2 must always be present,
		// while noCard is required only when localStore is true.
		if (set.findViewById(R.id.breathing_lamp) != null) {
			waitFor(() -> kept.contains("ETH2") && (!kept.getBoolean("localStore", false) || kept.contains("noCard")));
		}
		return set;
	}

	/** Waits until the page's spinner is gone and the replies behind it are in. */
	private static void waitLoaded() {
		// Expects the page to have shown a dialog already. The extra 300 ms lets replies that
		// arrive as the spinner closes be handled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		idle(300);
	}

	/** Opens the page a click started and waits until it is loaded. */
	private static <T extends Activity> T openPage(Activity from) {
		T page = show(nextStarted(from));
		waitLoaded();
		return page;
	}

	/** Clicks the row that shows this label, as a user taps it. */
	private static void clickRow(Activity a, int label) {
		// Takes the first TextView, depth-first, whose text equals the label, then climbs to the
		// nearest clickable ancestor, because rows rather than their labels take the click. The
		// label must be on screen.
		View v = find(a.getWindow().getDecorView(), a.getString(label));
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private static View find(View v, String text) {
		// Depth-first with children in order, returning the first match or null.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static boolean shows(ImageView iv, int drawable) {
		// Compares the resource id that Robolectric's shadow recorded when the drawable was
		// created. A drawable that has none never matches.
		return iv.getDrawable() != null && shadowOf(iv.getDrawable()).getCreatedFromResId() == drawable;
	}

	/** The switch image of a settings row. */
	private static boolean on(Activity a, int row) {
		// Each settings row has its own imageView2, so it is found inside the row rather than
		// across the whole screen.
		return shows((ImageView) a.findViewById(row).findViewById(R.id.imageView2), R.drawable.st_switch_on);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** A row of a language, time-zone or picture list. */
	private static View item(Activity a, int list, int pos) {
		ListView lv = (ListView) a.findViewById(list);
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** The list's checked row. */
	private static int checked(Activity a, int list) {
		ListView lv = (ListView) a.findViewById(list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Returns the first row that shows the st_language mark, or -1 when no row does. Rows
			// are built fresh from the adapter.
			if (shows((ImageView) item(a, list, i).findViewById(R.id.iv_zoneImg), R.drawable.st_language)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Types into the rename dialog and confirms. Whether the dialog closes is left to the dialog.
	 */
	private static void type(Dialog d, String s) {
		((EditText) d.findViewById(R.id.et_new_name)).setText(s);
		d.findViewById(R.id.tv_confirm).performClick();
	}

	/** Lets the app's clock run (timers, the wheels' motion), with the camera's replies coming in. */
	private static void runFor(long ms) {
		// Each 500 ms step advances the main looper's clock and then lets background replies in.
		// runFor(1000) makes two steps, and runFor(14000) makes 28.
		for (long t = 0; t < ms; t += 500) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			idle(80);
		}
	}

	/** Taps a wheel `rows` rows below its middle. */
	private static void tapWheel(LoopView wheel, int rows, float textSp) {
		// Row spacing is taken as twice the text size times the density. For example, one row at
		// 25 sp and density 2 is 1 × 25 × 2 × 2 = 100 px below the middle.
		float y = wheel.getHeight() / 2f + rows * textSp * 2 * wheel.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// A DOWN and an UP at the same time and place make a tap, and a second of clock then lets
		// the wheel settle.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
		runFor(1000);
	}

	@Test
	public void settingsShowAndSetTheCameraState() {
		Camera cam = camera180("DEV1801");
		// The lamp is switched on before the screen opens, so the first check reads the camera's
		// state rather than a default.
		cam.set(0, "NetLight.Enable", true);
		Main main = loginAsAlice();
		SETMainActivity set = openSettings(main, "DEV1801");
		assertEquals("Porch", text(set, R.id.tv_right));
		waitFor(() -> "V1.0.0".equals(text(set, R.id.dev_item_ver_version)));
		assertTrue(on(set, R.id.breathing_lamp));
		assertFalse(on(set, R.id.alarm_cloud));
		// While cloud alarm is off, both its second row and the alarm row are hidden.
		assertEquals(View.GONE, set.findViewById(R.id.alarm_cloud2).getVisibility());
		assertEquals(View.GONE, set.findViewById(R.id.alarm).getVisibility());

		// Turns the lamp off and cloud alarm on, which reveals alarm_cloud2, then taps
		// alarm_cloud2 and alarm. The writes are checked on the camera after 1.5 s.
		set.findViewById(R.id.breathing_lamp).performClick();
		set.findViewById(R.id.alarm_cloud).performClick();
		assertEquals(View.VISIBLE, set.findViewById(R.id.alarm_cloud2).getVisibility());
		assertFalse(on(set, R.id.alarm));
		set.findViewById(R.id.alarm_cloud2).performClick();
		set.findViewById(R.id.alarm).performClick();
		idle(1500);
		assertEquals(Boolean.FALSE, cam.get(0, "NetLight.Enable"));
		assertEquals(Boolean.TRUE, cam.get(0, "MotionDetect[0].Enable"));
		assertEquals(Boolean.TRUE, cam.get(0, "MNAlarmCloudRecord[0].Enable"));
		assertTrue(cam.alarmPush);

		// A new settings screen has to read every change back from the camera.
		set.findViewById(R.id.iv_back).performClick();
		SETMainActivity again = openSettings(main, "DEV1801");
		assertFalse(on(again, R.id.breathing_lamp));
		assertTrue(on(again, R.id.alarm_cloud));
		assertTrue(on(again, R.id.alarm_cloud2));
		waitFor(() -> on(again, R.id.alarm));

		clickRow(again, R.string.st_share_app);
		Intent share = nextStarted(again);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The share row starts a chooser that wraps a send intent whose text ends with the
		// download page path.
		String sent = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(sent, sent.endsWith("/downLoadAndroidApp.jsp"));
	}

	@Test
	public void cameraInfoShowsTheServersAndTheCamerasFacts() {
		Camera cam = camera180("DEV1802");
		Main main = loginAsAlice();
		SETMainActivity set = openSettings(main, "DEV1802");
		clickRow(set, R.string.st_camera_info);
		CameraInfoActivity info = openPage(set);
		// The model row is filled by a later reply, so the page is polled until P180 shows.
		waitFor(() -> "P180".equals(text(info, R.id.tv_ca_model)));
		assertEquals("V1.0.0", text(info, R.id.tv_ca_version));
		assertTrue(text(info, R.id.tv_ca_mac).startsWith("AA:BB:"));
		assertEquals(cam.ip, text(info, R.id.tv_ca_ip));
		assertEquals("HomeWiFi", text(info, R.id.tv_wifi));
		waitFor(() -> "6.0 GB/29.7 GB".equals(text(info, R.id.tv_tfcard)));
		// Refreshing the Wi-Fi asks the camera again, and the signal value 78 then appears.
		info.findViewById(R.id.tv_refresh_wifi).performClick();
		waitFor(() -> "78".equals(text(info, R.id.tv_wifi_stat)));
	}

	@Test
	public void renameChecksTheNameAndTheDeviceListShowsTheNewOne() {
		// Request threads that are already alive are noted, so the final check covers only threads
		// that this test started.
		Set<Thread> before = requestThreads();
		Main main = loginAsAlice();
		SETMainActivity set = openSettings(main, "DEV1001");
		clickRow(set, R.string.st_dev_name);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Door", ((EditText) d.findViewById(R.id.et_new_name)).getText().toString());
		// A space makes the name invalid: the dialog stays open and toasts. The underscore form is
		// accepted and closes both the dialog and the settings screen.
		type(d, "Front door");
		assertEquals(set.getString(R.string.st_wrong_name), lastToast());
		assertTrue(d.isShowing());
		type(d, "Front_door");
		assertFalse(d.isShowing());
		waitFor(set::isFinishing);
		assertEquals("Front_door", server.deviceName("DEV1001"));
		waitFor(() -> "Front_door".equals(row(main, "DEV1001").devname));
		// the screen gone, its request thread is over too
		destroyFinished();
		// No request thread may remain that was not there at the start.
		waitFor(() -> before.containsAll(requestThreads()));
	}

	@Test
	public void channelsOfARecorderAreListedRenamedAndShowTheirState() {
		Set<Thread> before = requestThreads();
		Camera cam = SDK.camera("DEV1003");
		// Sets four channels, each with a title, and turns motion detection on only for channel
		// index 1.
		cam.channels = 4;
		String[] names = { "Entrance", "Counter", "Storeroom", "Backyard" };
		for (int c = 0; c < 4; c++) {
			// ChannelTitle is an array that holds one object with a Name field.
			cam.set(c, "ChannelTitle", JSON.parse("[{\"Name\":\"" + names[c] + "\"}]"));
			cam.set(c, "MotionDetect[0].Enable", c == 1);
			cam.set(c, "BlindDetect[0].Enable", false);
		}
		Main main = loginAsAlice();
		SETMainActivity set = openSettings(main, "DEV1003");
		clickRow(set, R.string.st_channel_setting);
		ChannelActivity ch = openPage(set);
		// The page opens on channel index 0, Entrance, whose alarm switch is off.
		assertEquals("Entrance", text(ch.findViewById(R.id.channelName), R.id.tv_right));
		assertFalse(on(ch, R.id.alarm_cloud_nvr));

		// the channel picker lists channels 1..4; the second one is picked
		ch.findViewById(R.id.chooseChannel).performClick();
		// The picker is a popup window, reached through the application's latest popup.
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		LoopView wheel = (LoopView) picker.findViewById(R.id.bruce_picker_loop);
		// A tap one row below the middle, with 25 sp text, moves the wheel from channel 1 to
		// channel 2.
		tapWheel(wheel, 1, 25);
		picker.findViewById(R.id.btn_confirm).performClick();
		waitFor(() -> "Counter".equals(text(ch.findViewById(R.id.channelName), R.id.tv_right)));
		idle(300);
		// The picker shows 2 for channel index 1, and that channel's switch is on because its
		// motion detection was set.
		assertEquals("2", text(ch.findViewById(R.id.chooseChannel), R.id.tv_right));
		assertTrue(on(ch, R.id.alarm_cloud_nvr));

		ch.findViewById(R.id.channelName).performClick();
		// Renaming finishes the page at once. After half a second only channel 1's title has
		// changed.
		type(ShadowDialog.getLatestDialog(), "Till");
		assertTrue(ch.isFinishing());
		idle(500);
		assertEquals("Till", ((JSONArray) cam.get(1, "ChannelTitle")).getJSONObject(0).getString("Name"));
		assertEquals("Entrance", ((JSONArray) cam.get(0, "ChannelTitle")).getJSONObject(0).getString("Name"));
		// the screen gone, the threads of its requests (at the start and for the pick) are over too
		destroyFinished();
		waitFor(() -> before.containsAll(requestThreads()));
	}

	@Test
	public void aRecordersChannelScheduleIsSet() {
		SDK.camera("DEV1003").channels = 4;
		Main main = loginAsAlice();
		SETMainActivity set = openSettings(main, "DEV1003");
		clickRow(set, R.string.st_channel_setting);
		ChannelActivity ch = openPage(set);
		clickRow(ch, R.string.st_tf_info);
		TFCardActivity tf = openPage(ch);
		// Day buttons carry their state as an on or off tag.
		assertEquals("on", tf.findViewById(R.id.btn_sun).getTag());
		// Turns Sunday off and saves. Index 0 of the week is Sunday, and an off day is saved
		// ending in 00:00:00-00:00:00, while Monday keeps a real range.
		tf.findViewById(R.id.btn_sun).performClick();
		tf.findViewById(R.id.tv_completes).performClick();
		waitFor(() -> tf.getString(R.string.set_success).equals(lastToast()));
		idle(500);
		JSONArray week = (JSONArray) SDK.camera("DEV1003").get(0, "Record[0].TimeSection");
		assertTrue(week.getJSONArray(0).getString(0).endsWith(" 00:00:00-00:00:00"));
		assertFalse(week.getJSONArray(1).getString(0).endsWith(" 00:00:00-00:00:00"));
	}

	@Test
	public void languageAndTimeZoneAreShownListedAndSet() {
		Camera cam = SDK.camera("DEV1001");
		// The zone list later shows index 13 as GMT+08:00, the same number that is stored here.
		cam.set(0, "Language", "English");
		cam.set(0, "NTP.TimeZone", 13);
		Main main = loginAsAlice();
		SETMainActivity set = openSettings(main, "DEV1001");
		clickRow(set, R.string.st_language_zone);
		LanguageZoneActivity lz = show(nextStarted(set));
		waitFor(() -> "English".equals(text(lz, R.id.tv_choose_lan)));

		clickRow(lz, R.string.st_camera_language);
		// The language page is started for a result, and that result is replayed to lz by hand
		// below.
		Intent toLang = shadowOf(lz).getNextStartedActivityForResult().intent;
		LanguageActivity lang = show(toLang);
		waitLoaded();
		assertEquals(cam.languages.size(), ((ListView) lang.findViewById(R.id.lv_lans)).getAdapter().getCount());
		// English is row 0 of the camera's language list and German is row 2.
		assertEquals(0, checked(lang, R.id.lv_lans));
		View german = item(lang, R.id.lv_lans, 2);
		assertEquals("German", text(german, R.id.tv_zoneText));
		german.findViewById(R.id.zone).performClick();
		assertEquals(2, checked(lang, R.id.lv_lans));
		lang.findViewById(R.id.btn_back_language).performClick();
		// Result 1 is handed back to lz with null data, and lz then shows German.
		assertEquals(1, shadowOf(lang).getResultCode());
		shadowOf(lz).receiveResult(toLang, 1, null);
		waitFor(() -> "German".equals(text(lz, R.id.tv_choose_lan)));
		assertEquals("German", cam.get(0, "Language"));

		clickRow(lz, R.string.st_zone);
		ZoneActivity zone = openPage(lz);
		// There are 33 zones, and the checked row index equals NTP.TimeZone: 13 at first, and 0
		// after the pick below.
		assertEquals(33, ((ListView) zone.findViewById(R.id.lv_zones)).getAdapter().getCount());
		assertEquals(13, checked(zone, R.id.lv_zones));
		assertEquals("GMT+08:00", text(item(zone, R.id.lv_zones, 13), R.id.tv_zoneText));
		// Picking row 0 writes zone 0 to the camera without leaving the page.
		item(zone, R.id.lv_zones, 0).findViewById(R.id.zone).performClick();
		idle(500);
		assertEquals(0, cam.get(0, "NTP.TimeZone"));
		zone.findViewById(R.id.btn_back_language).performClick();
		clickRow(lz, R.string.st_zone);
		zone = openPage(lz);
		assertEquals(0, checked(zone, R.id.lv_zones));
	}

	@Test
	public void pictureMirrorIsSetOnTheCameraAndShownChecked() {
		Camera cam = SDK.camera("DEV1001");
		// Mirror is off before the page opens, so row 0 is checked and row 1 is the mirror option.
		cam.set(0, "VideoInOptions[0].Mirror", false);
		Main main = loginAsAlice();
		SETMainActivity set = openSettings(main, "DEV1001");
		clickRow(set, R.string.st_picture_flip);
		PictureActivity pic = openPage(set);
		assertEquals(2, ((ListView) pic.findViewById(R.id.lv_picture)).getAdapter().getCount());
		assertEquals(0, checked(pic, R.id.lv_picture));
		View mirror = item(pic, R.id.lv_picture, 1);
		assertEquals(pic.getString(R.string.st_picture_rotate3), text(mirror, R.id.tv_zoneText));
		mirror.findViewById(R.id.zone).performClick();
		idle(500);
		// The pick writes both the day and the night mirror keys.
		assertEquals(Boolean.TRUE, cam.get(0, "VideoInOptions[0].Mirror"));
		assertEquals(Boolean.TRUE, cam.get(0, "VideoInOptions[0].NightOptions.Mirror"));
		pic.findViewById(R.id.iv_back).performClick();
		clickRow(set, R.string.st_picture_flip);
		pic = openPage(set);
		assertEquals(1, checked(pic, R.id.lv_picture));
	}

	@Test
	public void sdCardRecordModeAndScheduleAreReadAndSet() {
		Camera cam = camera180("DEV1803");
		cam.set(0, "MotionDetect[0].Enable", true);
		StringBuilder week = new StringBuilder("[");
		// Builds 8 days of six sections each. The first section has prefix 1 with
		// 08:00:00-18:00:00, or 00:00:00-00:00:00 on days 0 and 6. It is followed by five sections
		// of 0 00:00:00-00:00:00.
		for (int day = 0; day < 8; day++) {
			String range = day == 0 || day == 6 ? "00:00:00-00:00:00" : "08:00:00-18:00:00";
			week.append(day > 0 ? "," : "").append("[\"1 ").append(range).append("\"");
			for (int k = 0; k < 5; k++) {
				week.append(",\"0 00:00:00-00:00:00\"");
			}
			week.append("]");
		}
		cam.set(0, "Record[0].TimeSection", JSON.parse(week + "]"));
		Main main = loginAsAlice();
		SETMainActivity set = openSettings(main, "DEV1803");
		clickRow(set, R.string.st_tf_info);
		TFCardActivity tf = openPage(set);
		// The empty days 0 and 6 read as Sunday and Saturday off, and Monday's range reads as on.
		assertEquals("off", tf.findViewById(R.id.btn_sun).getTag());
		assertEquals("on", tf.findViewById(R.id.btn_mon).getTag());
		assertEquals("off", tf.findViewById(R.id.btn_sat).getTag());
		assertTrue(shows((ImageView) tf.findViewById(R.id.iv_common), R.drawable.st_switch_on));
		assertTrue(shows((ImageView) tf.findViewById(R.id.iv_alarm), R.drawable.st_switch_off));

		// Sunday on, alarm recording on, the start an hour later
		tf.findViewById(R.id.btn_sun).performClick();
		tf.findViewById(R.id.iv_alarm).performClick();
		// One row down on the start-hour wheel moves the start from 08 to 09.
		tapWheel(tf.hourLoopViewStart, 1, 25);
		tf.findViewById(R.id.tv_completes).performClick();
		waitFor(() -> tf.getString(R.string.set_success).equals(lastToast()));
		idle(500);
		JSONArray saved = (JSONArray) cam.get(0, "Record[0].TimeSection");
		// After saving, Sunday (0) and Monday (1) both hold 09:00 to 18:00, Saturday (6) stays
		// empty, and every first section now has prefix 7.
		assertEquals("7 09:00:00-18:00:00", saved.getJSONArray(0).getString(0));
		assertEquals("7 09:00:00-18:00:00", saved.getJSONArray(1).getString(0));
		assertEquals("7 00:00:00-00:00:00", saved.getJSONArray(6).getString(0));
		assertEquals(Boolean.TRUE, cam.get(0, "RecordStoragePoint[0].AlarmRecord.Local"));

		tf.findViewById(R.id.tfcard_back).performClick();
		clickRow(set, R.string.st_tf_info);
		TFCardActivity again = openPage(set);
		assertEquals("on", again.findViewById(R.id.btn_sun).getTag());
		assertTrue(shows((ImageView) again.findViewById(R.id.iv_alarm), R.drawable.st_switch_on));
	}

	@Test
	public void volumeAndVoicePromptAreSetOnTheCamera() {
		Camera cam = camera180("DEV1804");
		Main main = loginAsAlice();
		SETMainActivity set = openSettings(main, "DEV1804");
		clickRow(set, R.string.st_volume);
		VolumeActivity vol = openPage(set);
		SeekBar bar = (SeekBar) vol.findViewById(R.id.sb_volume);
		// The camera starts at volume 60 with the voice prompt on.
		assertEquals(60, bar.getProgress());
		assertTrue(shows((ImageView) vol.findViewById(R.id.iv_voice), R.drawable.st_switch_on));
		bar.setProgress(20);
		vol.findViewById(R.id.iv_voice).performClick();
		vol.findViewById(R.id.iv_backs).performClick();
		assertTrue(vol.isFinishing());
		idle(500);
		assertEquals(JSON.parse("[60]"), cam.get(0, "AudioOutputVolume"));
		// The voice prompt switch is written under both WirelessStatus event handlers.
		assertEquals(Boolean.FALSE, cam.get(0, "WirelessStatus.AccessInternet.EventHandler.VoiceEnable"));
		assertEquals(Boolean.FALSE, cam.get(0, "WirelessStatus.CannotAccess.EventHandler.VoiceEnable"));

		clickRow(set, R.string.st_volume);
		vol = openPage(set);
		// Opened again, the page shows the bar at 20 and the voice prompt off.
		assertEquals(20, ((SeekBar) vol.findViewById(R.id.sb_volume)).getProgress());
		assertTrue(shows((ImageView) vol.findViewById(R.id.iv_voice), R.drawable.st_switch_off));
	}

	@Test
	public void firmwareUpdateRunsToTheEndWhileTheListHoldsTheCamera() {
		// DEV1002 is set online so that the settings screen can learn its version and show the
		// update row.
		server.setOnline("DEV1002", true);
		Main main = loginAsAlice();
		SETMainActivity set = openSettings(main, "DEV1002");
		TextView update = (TextView) set.findViewById(R.id.dev_item_update);
		waitFor(() -> update.getVisibility() == View.VISIBLE);
		assertEquals(set.getString(R.string.st_update), update.getText().toString());
		update.performClick();
		UpdateActivity up = show(nextStarted(set));
		assertEquals("Garage", text(up, R.id.tv_name));
		assertEquals("V2.0.5", text(up, R.id.tv_ver));
		assertEquals("V2.1.0", text(up, R.id.tv_upver));
		assertEquals("Stable release.", text(up, R.id.tv_desc));

		// The update row opens an AlertDialog whose positive button starts the update. A
		// ProgressDialog then replaces it, and the server holds V2.1.0 as pending.
		clickRow(up, R.string.st_update);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("V2.1.0", server.pendingUpgrade("DEV1002"));

		// the device list keeps the camera shut while it updates
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// Tapping the updating camera in Main's list toasts that the firmware is updating instead
		// of opening the camera.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Device) list.getAdapter().getItem(i)).sid.equals("DEV1002")) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		runFor(500);
		assertEquals(main.getString(R.string.st_firmware_updating), lastToast());

		waitFor(() -> bar.getProgress() == 20);
		// At most 30 one-second runs, ending as soon as another dialog replaces the progress bar.
		for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == bar; i++) {
			runFor(1000);
		}
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(up.getString(R.string.update_success), shadowOf(done).getMessage().toString());
		// Confirming the success dialog finishes both the update page and the settings screen.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(up.isFinishing());
		assertTrue(set.isFinishing());

		// the camera told the cloud its new version: no update is offered any more
		assertNull(server.pendingUpgrade("DEV1002"));
		// Settings opened again show V2.1.0 and hide the update row.
		set = openSettings(main, "DEV1002");
		assertEquals("V2.1.0", text(set, R.id.dev_item_ver_version));
		assertEquals(View.GONE, set.findViewById(R.id.dev_item_update).getVisibility());
	}

	@Test
	public void aFirmwareFlashThatStallsEndsInTheFailureAfterAMinute() {
		server.setOnline("DEV1002", true);
		Camera cam = SDK.camera("DEV1002");
		// With Upgrading as the result the flash does not finish. Succeeded is restored in finally
		// so that later tests flash normally.
		cam.upgradeResult = "Upgrading";
		try {
			SETMainActivity set = openSettings(loginAsAlice(), "DEV1002");
			TextView update = (TextView) set.findViewById(R.id.dev_item_update);
			waitFor(() -> update.getVisibility() == View.VISIBLE);
			update.performClick();
			UpdateActivity up = show(nextStarted(set));
			clickRow(up, R.string.st_update);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
			// downloaded, the flash stays at one percent from then on
			waitFor(() -> bar.getProgress() == 100);
			// At most 90 one-second runs. Within them the page must finish, hide the progress bar
			// and toast the failure.
			for (int i = 0; i < 90 && !up.isFinishing(); i++) {
				runFor(1000);
			}
			assertTrue(up.isFinishing());
			assertFalse(bar.isShowing());
			assertEquals(up.getString(R.string.st_device_update_prompt_fail), lastToast());
		} finally {
			cam.upgradeResult = "Succeeded";
		}
	}

	@Test
	public void aCameraThatDoesNotAnswerTimesTheScreensOut() {
		camera180("DENY1805");
		Main main = loginAsAlice();
		// startSettings skips the wait for the camera's state that openSettings would do.
		SETMainActivity set = startSettings(main, "DENY1805");
		clickRow(set, R.string.st_camera_info);
		CameraInfoActivity info = show(nextStarted(set));
		// The info page survives 14 s of clock and has finished by 15.5 s, so its timeout falls
		// between the two.
		runFor(14000);
		assertFalse(info.isFinishing());
		runFor(1500);
		assertTrue(info.isFinishing());
		assertEquals(info.getString(R.string.st_internet_unnormal), lastToast());

		set.findViewById(R.id.iv_back).performClick();
		SETMainActivity again = startSettings(main, "DENY1805");
		// A fresh settings screen by itself has finished within 10.5 s of clock, with the same
		// toast.
		runFor(10500);
		assertTrue(again.isFinishing());
		assertEquals(again.getString(R.string.st_internet_unnormal), lastToast());
	}

	@Test
	public void aCameraWithoutCardOrCardSupportSaysSo() {
		Camera cam = camera180("DEV1806");
		// Without a card, the card row toasts st_no_card and opens nothing, and camera info shows
		// the same text.
		cam.sdCard = false;
		Main main = loginAsAlice();
		SETMainActivity set = openSettings(main, "DEV1806");
		clickRow(set, R.string.st_tf_info);
		assertEquals(set.getString(R.string.st_no_card), lastToast());
		assertNull(shadowOf(set).getNextStartedActivity());
		clickRow(set, R.string.st_camera_info);
		CameraInfoActivity info = openPage(set);
		assertEquals(set.getString(R.string.st_no_card), text(info, R.id.tv_tfcard));

		// a model without a card slot (not a 180 model)
		info.findViewById(R.id.btn_back_language).performClick();
		set.findViewById(R.id.iv_back).performClick();
		// DEV1001 is not a 180 model, so its card row reports that cards are not supported and
		// opens nothing.
		set = openSettings(main, "DEV1001");
		clickRow(set, R.string.st_tf_info);
		assertEquals(set.getString(R.string.st_not_support_card), lastToast());
		assertNull(shadowOf(set).getNextStartedActivity());
	}
}
