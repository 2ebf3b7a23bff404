/*
 * Tests the devices tab of Main after a login through AppTestBase: helpers read the list through
 * its adapter, tap rows with the main looper clock moved past the list's double-tap delay, and
 * drag a pull-to-refresh gesture. Tests change the server (renameDevice, addDevice, reset) or
 * static fields such as BackLoginThread.state and then check the list rows, the "Device_List"
 * preferences, the ACache entry "U1001_devices", toasts and started intents. Collected-video pages
 * are also fetched over HTTP to check the server's page text.
 */
package com.prilalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.backprocess.BackLoginThread;
import com.bean.Device;
import com.bean.DeviceParcel;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.views.Main;
import com.views.NewWebActivity;
import com.views.event.RefreshLayout;
import com.views.opengl.Fun_RealPlayerOpenGL;

import org.afinal.simplecache.ACache;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import P2P.SDK;

/** The devices tab: the list, pull to refresh, opening a device or a collected video, the add button. */
public class DevicesTest extends AppTestBase {

	/** The device list once it shows count rows: each device's name and its row's state text. */
	private static List<String> rows(Main main, int count) {
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// Waits for exactly count adapter items and at least one laid-out child, so the list has
		// drawn at least once.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() > 0);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// A null convertView makes a fresh row for every position, including rows scrolled out
			// of sight; each entry reads "name / state text".
			View row = list.getAdapter().getView(i, null, list);
			out.add(((Device) list.getAdapter().getItem(i)).devname + " / "
					+ ((TextView) row.findViewById(R.id.dev_state)).getText());
		}
		return out;
	}

	/** Taps a row; the list acts once its 300 ms double-tap window has passed. */
	private static void tap(Main main, int position) {
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// Scrolls the row into view; the 50 ms idle lets layout run so getChildAt(position - first
		// visible) finds it.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		// Advances the looper clock 300 ms so the delayed single-tap action runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Drags the list down from its top, past the distance that starts a refresh. */
	private static void pull(Main main) {
		View v = main.findViewById(R.id.pull_refresh_mainNew);
		long t = SystemClock.uptimeMillis();
		// Down at y 20, then moves every 60 px to 600 and up there: a 580 px drag, with event
		// times spread over 700 ms.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 60; y <= 600; y += 60) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	private static String fetch(String url) throws Exception {
		// try-with-resources closes the stream; the body is decoded as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void loginShowsTheDevicesWithStatePictureAndAudioReplies() {
		Main main = loginAsAlice();
		// Four own devices with their state text, then the two shared rows with the live and
		// recording labels.
		assertEquals(List.of("Door / Online", "Garage / Offline", "Shop_NVR / Online", "Yard / Online",
				"Bob's garden / " + main.getString(R.string.events_dev_live),
				"Bob's yard / " + main.getString(R.string.events_dev_record)), rows(main, 6));
		ListView list = (ListView) main.findViewById(R.id.main_list);
		assertEquals("Door", ((TextView) list.getChildAt(0).findViewById(R.id.device_txt)).getText().toString());
		// The picture loads asynchronously, so it is waited for.
		waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.device_img)).getDrawable() != null);
		assertEquals(View.GONE, main.findViewById(R.id.no_dev).getVisibility());

		// after the login to the camera network the single-channel cameras answer the audio queries
		assertEquals(200, BackLoginThread.state);
		SharedPreferences prefs = main.getSharedPreferences("Device_List", 0);
		// Keys are a device id followed by a code; waiting for these two keys waits for both
		// cameras' answers.
		waitFor(() -> prefs.contains("DEV1001153") && prefs.contains("DEV2001203"));
		// Each stored value must equal what the camera model in SDK reports.
		assertEquals(SDK.camera("DEV1001").audioIn, prefs.getInt("DEV1001202", -1));
		assertEquals(SDK.camera("DEV1001").audioOut, prefs.getInt("DEV1001203", -1));
		assertEquals(SDK.camera("DEV1001").defaultLanguage, prefs.getString("DEV1001153", ""));
		// not asked: the language of a camera shared by someone else, anything of the offline one or the recorder
		assertFalse(prefs.contains("DEV2001153"));
		assertFalse(prefs.contains("DEV1002202"));
		assertFalse(prefs.contains("DEV1003202"));
	}

	@Test
	public void pullShowsWhatChangedOnTheServer() {
		Main main = loginAsAlice();
		rows(main, 6);
		server.renameDevice("DEV1001", "Front door");
		// Adds an offline device for the same user, so the refreshed list grows from 6 to 7 rows.
		server.addDevice("DEV1004", "U1001", "Porch", "N1", false, 1);
		pull(main);
		List<String> rows = rows(main, 7);
		assertEquals("Front door / Online", rows.get(0));
		assertTrue(rows.contains("Porch / Offline"));
		// The refresh indicator must also stop, not only the rows change.
		waitFor(() -> !((RefreshLayout) main.findViewById(R.id.pull_refresh_mainNew)).isRefreshing());
	}

	@Test
	public void tapOpensAnOnlineCameraAfterTheLogin() {
		Main main = loginAsAlice();
		rows(main, 6);
		tap(main, 1);
		// Row 1 is the offline Garage: the tap only toasts SDK's text for -896.
		assertEquals(SDK.GetErrorStr(-896), lastToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// while the camera network's login is still running a tap only says so
		BackLoginThread.state = 0;
		BackLoginThread.runFlag = true;
		tap(main, 0);
		assertEquals(main.getString(R.string.sys_logining), lastToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		// once it has stopped short of 200, a tap starts it again
		BackLoginThread.runFlag = false;
		tap(main, 0);
		// This tap restarts the login and opens nothing; the wait then needs the state to reach
		// 200.
		assertNull(shadowOf(main).getNextStartedActivity());
		waitFor(() -> BackLoginThread.state == 200);

		tap(main, 0);
		Intent intent = nextStarted(main);
		assertEquals(Fun_RealPlayerOpenGL.class.getName(), intent.getComponent().getClassName());
		DeviceParcel dev = intent.getParcelableExtra("device");
		assertEquals("DEV1001", dev.sid);
		// The player gets the first row's id and channel 0.
		assertEquals(0, (int) dev.channelNo);
		// a second tap while the player opens starts nothing more
		tap(main, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		// Launched so AppTestBase.players records it and closeCameraLinks destroys it after the
		// test.
		launch(intent);
	}

	@Test
	public void collectedLiveAndRecordingOpenTheirPages() throws Exception {
		Main main = loginAsAlice();
		rows(main, 6);
		String[][] expect = { { "0", "/LiveAction_toPlays?lc.deviceId=DEV2002", "Live of Garden" },
				{ "1", "/LiveAction_playVideo?lc.deviceId=DEV2001", "Recording of Yard" } };
		for (int i = 0; i < 2; i++) {
			// Rows 4 and 5 are the collected live and the collected recording.
			tap(main, 4 + i);
			Intent intent = nextStarted(main);
			assertEquals(NewWebActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(expect[i][0], intent.getStringExtra("playType"));
			NewWebActivity web = launch(intent);
			String url = shadowOf((WebView) web.findViewById(R.id.fullWebView)).getLastLoadedUrl();
			// The WebView loads hostUrl plus the path that names the device.
			assertEquals(Constants.hostUrl + expect[i][1], url);
			// The page the server returns for that URL must name the video.
			assertTrue(fetch(url).contains(expect[i][2]));
			web.findViewById(R.id.nav_btn_back).performClick();
			assertTrue(web.isFinishing());
		}
	}

	@Test
	public void theListIsCachedPerUserAndShownAtTheNextStart() {
		// Fills the cache for alice's user before the rename.
		rows(loginAsAlice(), 6);
		server.renameDevice("DEV1001", "Front door");
		// bob's list is his own, not alice's cache
		assertEquals(List.of("Yard / Online", "Garden / Online", "Front door / Online"),
				rows(otherUserLogsIn("bob", "bob123"), 3));

		// alice's next start shows her cached list at once, until she pulls
		Main main = loginAsAlice();
		// Before any pull her cached list shows the old name at once.
		assertEquals("Door / Online", rows(main, 6).get(0));
		pull(main);
		ListView list = (ListView) main.findViewById(R.id.main_list);
		waitFor(() -> ((Device) list.getAdapter().getItem(0)).devname.equals("Front door"));
		// The pull also rewrites alice's cache entry with the new name.
		assertTrue(ACache.get(main).getAsString("U1001_devices").contains("Front door"));
	}

	@Test
	public void aUserWithoutDevicesSeesTheHint() {
		server.addUser("carol", "carol123");
		Main main = launch(nextStarted(typeAndLogin("carol", "carol123")));
		ListView list = (ListView) main.findViewById(R.id.main_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());
		// An empty adapter shows the no_dev hint.
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_dev).getVisibility());
	}

	@Test
	public void aSessionTheServerForgotChangesNothing() {
		Main main = loginAsAlice();
		rows(main, 6);
		String cached = ACache.get(main).getAsString("U1001_devices");
		ShadowToast.reset();
		// Clearing the server drops the session, so the pull below is refused.
		server.reset();
		server.renameDevice("DEV1001", "Front door");
		pull(main);
		RefreshLayout refresh = (RefreshLayout) main.findViewById(R.id.pull_refresh_mainNew);
		waitFor(() -> !refresh.isRefreshing());
		assertEquals("Door / Online", rows(main, 6).get(0));
		// The refused pull rewrites nothing: cache text, rows and toast count are unchanged.
		assertEquals(cached, ACache.get(main).getAsString("U1001_devices"));
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
