/*
 * Exercises playback through the live player, the SDK's Camera objects and the server. Recordings
 * put into a camera's recordList appear on the live player's SD-card time line, cloud clips play
 * from the live page's grids, and alarm clips play from the event tab. Time-line checks draw the
 * ScaleScrollView into a bitmap and read one pixel. secsBetween() and pps(), at 72 dp per hour,
 * turn a time into an x offset from the middle line, and drag() uses the same conversion in
 * reverse. openLive() is the common entry: it logs in, opens the named device and runs the
 * renderer's surface setup so that frames are counted.
 */
package com.prilalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.adapter.Message;
import com.backprocess.BackLoginThread;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.views.Fun_RecordPlay;
import com.views.Main;
import com.views.event.detail.NewMsgDetail2;
import com.views.opengl.Fun_RealPlayerOpenGL;
import com.views.opengl.ScaleScrollView;
import com.views.opengl.ScaleScrollViewAlarm;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import P2P.Camera;
import P2P.SDK;

/** SD-card recordings on the live page's time line, cloud clips in the live page, the alarm clip player. Drawn natively: the time line is read off its pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest extends AppTestBase {

	@Test
	public void sdCardRecordingPlaysFromTheDraggedTimeThenLiveAgain() {
		String today = day(0);
		// Puts two spans on today: 00:05 to 00:10, and 00:20:00 to 00:20:06. The second lasts six
		// seconds, so its clip ends and live view comes back within the test.
		SDK.camera("DEV1001").recordList.put(today, Arrays.asList(new Camera.Recording(today + " 00:05:00",
				today + " 00:10:00", 0), new Camera.Recording(today + " 00:20:00", today + " 00:20:06", 0)));
		Fun_RealPlayerOpenGL live = openLive("Door");
		live.findViewById(R.id.btn_card).performClick();
		ScaleScrollView line = (ScaleScrollView) live.findViewById(R.id.scalePanel);
		// 00:09 lies inside the first span and 00:15 in the gap between the two spans.
		waitFor(() -> barAt(line, today + " 00:09:00"));
		assertFalse(barAt(line, today + " 00:15:00"));

		// Dragging to 00:20:02 lands inside the short span, four seconds before its end.
		drag(line, today + " 00:20:02");
		TextView label = (TextView) live.findViewById(R.id.result_text);
		assertEquals(today + " 00:20:02", label.getText().toString());
		waitFor(() -> live.isPlayBack);
		// the label follows the played frames
		waitFor(() -> label.getText().toString().compareTo(today + " 00:20:03") >= 0);
		// the end of the recording goes back to live view
		waitFor(() -> !live.isPlayBack);
		// Live view counts as back only once frames keep arriving after playback has ended.
		int frames = live.renderer.frameCount;
		waitFor(() -> Fun_RealPlayerOpenGL.isPlay && live.renderer.frameCount > frames + 5);
	}

	@Test
	public void cloudClipOfTodayPlaysWithItsOwnTimeScale() {
		Fun_RealPlayerOpenGL live = openLive("Door");
		live.findViewById(R.id.btn_cloud).performClick();
		GridView today = (GridView) live.findViewById(R.id.cloud_msg_gridview);
		GridView yesterday = (GridView) live.findViewById(R.id.cloud_msg_gridview_yesterday);
		// Both grids fill after the page is up: today's grid holds two clips and yesterday's holds
		// three events.
		waitFor(() -> count(today) == 2 && count(yesterday) == 3);
		View cell = today.getAdapter().getView(0, null, today);
		assertEquals("00:20:15", ((TextView) cell.findViewById(R.id.tv_time)).getText().toString());
		// the cell of yesterday's event without a clip is hidden, and shown again when reused for one with a clip
		int none = 0;
		// Scans for the first of yesterday's events whose evt_video is empty. The test expects one
		// such event to exist.
		while (!((Message) yesterday.getAdapter().getItem(none)).evt_video.isEmpty()) {
			none++;
		}
		View reused = yesterday.getAdapter().getView(none, null, yesterday);
		assertEquals(View.GONE, reused.findViewById(R.id.msg_img).getVisibility());
		// The hidden cell is passed back as convertView for a position that has a clip, which
		// checks that the adapter resets visibility on reuse.
		reused = yesterday.getAdapter().getView(none == 0 ? 1 : 0, reused, yesterday);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.msg_img).getVisibility());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.tv_time).getVisibility());

		// Tapping the image of today's first clip, timed 00:20:15, switches the live page into
		// clip mode.
		cell.findViewById(R.id.msg_img).performClick();
		waitFor(() -> live.isMsgPlay);
		int frames = live.renderer.frameCount;
		waitFor(() -> live.renderer.frameCount > frames + 10);
		assertEquals(View.VISIBLE, live.findViewById(R.id.tview_cloudTovideo).getVisibility());
		ScaleScrollViewAlarm scale = (ScaleScrollViewAlarm) live.findViewById(R.id.scalePanelAlarm);
		assertEquals(View.VISIBLE, scale.getVisibility());
		// The alarm scale takes the tapped clip's own date and time, not the live page's.
		assertEquals(day(0) + " 00:20:15", scale.startTime);
		assertEquals(12, scale.lineCount);

		// Back leaves the clip for live view
		live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back is handled on the key-down alone, so clip mode ends without a key-up.
		assertFalse(live.isMsgPlay);
		int liveFrames = live.renderer.frameCount;
		waitFor(() -> Fun_RealPlayerOpenGL.isPlay && live.renderer.frameCount > liveFrames + 5);
	}

	@Test
	public void alarmClipFromAnEventPlaysAndStopsWhenLeft() {
		Main main = loginAsAlice();
		main.findViewById(R.id.main_tab_event).performClick();
		ListView days = (ListView) main.findViewById(R.id.right_event_listView);
		waitFor(() -> count(days) > 0);
		// Each day row holds its own inner ListView of events, so the inner list is read from a
		// freshly built row.
		ListView events = (ListView) days.getAdapter().getView(0, null, days).findViewById(R.id.msg_listview);
		waitFor(() -> count(events) > 0);
		events.performItemClick(events.getAdapter().getView(0, null, events), 0, 0);
		NewMsgDetail2 detail = launch(nextStarted(main));
		ListView rows = (ListView) detail.findViewById(R.id.list_msgdetail);
		waitFor(() -> count(rows) > 0);
		// Tapping the frame of the first detail row opens Fun_RecordPlay, which is also found in
		// its static instance field.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.detil2_frame).performClick();
		Fun_RecordPlay player = launch(nextStarted(detail));
		assertSame(player, Fun_RecordPlay.instance);
		waitFor(() -> player.renderer.frameCount > 10);

		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());
		assertFalse(player.isMsgPlay);
		assertTrue(Constants._isAlarmOpen);
		// The frame count is sampled after 300 ms, so a frame already in flight is counted. The
		// count must then stay the same for another second.
		idle(300);
		int frames = player.renderer.frameCount;
		idle(1000);
		assertEquals(frames, player.renderer.frameCount);
	}

	@Test
	public void aDayWithoutRecordingsSaysSoAndTheNextDayStillLoads() {
		String today = day(0), yesterday = day(-1);
		Camera cam = SDK.camera("DEV1001");
		// Today's list is empty, so opening the card toasts no-record. Yesterday has a single
		// five-minute span at 08:00.
		cam.recordList.put(today, Collections.<Camera.Recording>emptyList());
		cam.recordList.put(yesterday,
				Arrays.asList(new Camera.Recording(yesterday + " 08:00:00", yesterday + " 08:05:00", 0)));
		Fun_RealPlayerOpenGL live = openLive("Door");
		live.findViewById(R.id.btn_card).performClick();
		waitFor(() -> live.getString(R.string.playback_no_record).equals(lastToast()));

		live.findViewById(R.id.prevday).performClick();
		ScaleScrollView line = (ScaleScrollView) live.findViewById(R.id.scalePanel);
		// 08:02:30 is 270 s after 07:58, so it is drawn 270 × 72 / 3600 = 5.4 dp right of the
		// middle line, well on screen.
		drag(line, yesterday + " 07:58:00");
		waitFor(() -> barAt(line, yesterday + " 08:02:30"));

		// a day whose list holds only an empty span: its last batch leaves nothing to show
		String before = day(-2);
		cam.recordList.put(before, Arrays.asList(new Camera.Recording(before + " 09:00:00", before + " 09:00:00", 0)));
		// prevday is tapped only once it is clickable, and after the empty result it must become
		// clickable again.
		waitFor(() -> live.findViewById(R.id.prevday).isClickable());
		// The toast from earlier in the test is cleared so that it cannot satisfy the wait below.
		ShadowToast.reset();
		live.findViewById(R.id.prevday).performClick();
		waitFor(() -> live.getString(R.string.playback_no_record).equals(lastToast()));
		waitFor(() -> live.findViewById(R.id.prevday).isClickable());
	}

	@Test
	public void aClipTheServerRefusesEndsInItsMessageAndLiveGoesOn() {
		Fun_RealPlayerOpenGL live = openLive("Door");
		GridView today = (GridView) live.findViewById(R.id.cloud_msg_gridview);
		waitFor(() -> count(today) == 2);
		// Once the server drops the device's clips, a tapped clip ends with the SDK's error string
		// for -1, the alarm flag set and live play going on.
		server.dropClips("DEV1001");
		today.getAdapter().getView(0, null, today).findViewById(R.id.msg_img).performClick();
		waitFor(() -> SDK.GetErrorStr(-1).equals(lastToast()) && Constants._isAlarmOpen);
		assertFalse(live.isMsgPlay);
		int frames = live.renderer.frameCount;
		waitFor(() -> Fun_RealPlayerOpenGL.isPlay && live.renderer.frameCount > frames + 5);

		// a link lookup answered with an error status ends the same way, and the clips stay open to taps
		Constants.hostUrl = server.baseUrl() + "/gone";
		// The earlier toast is cleared so that the second failure has to produce its own toast.
		ShadowToast.reset();
		today.getAdapter().getView(0, null, today).findViewById(R.id.msg_img).performClick();
		waitFor(() -> SDK.GetErrorStr(-1).equals(lastToast()) && Constants._isAlarmOpen);
	}

	// ------------------------------------------------------------------ helpers

	/** From the login: taps the device in the list and lets the player's GL surface come up. */
	private static Fun_RealPlayerOpenGL openLive(String name) {
		Main main = loginAsAlice();
		ListView list = (ListView) main.findViewById(R.id.main_list);
		waitFor(() -> BackLoginThread.state == 200 && count(list) > 0);
		int pos = 0;
		// Scans rows by their shown name, so the named device must be in the list.
		while (!((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.device_txt)).getText()
				.toString().equals(name)) {
			pos++;
		}
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Fun_RealPlayerOpenGL live = launch(nextStarted(main));
		// The surface callback is called directly, with null GL and config, so the renderer is set
		// up and starts counting frames.
		live.renderer.onSurfaceCreated(null, null);
		waitFor(() -> Fun_RealPlayerOpenGL.isPlay && live.renderer.frameCount > 0);
		return live;
	}

	private static int count(android.widget.AdapterView<?> v) {
		// A view with no adapter yet counts as empty, so waits can poll it before loading
		// finishes.
		return v.getAdapter() == null ? 0 : v.getAdapter().getCount();
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		// The local date as yyyy-MM-dd, the same form as the date part of Recording times and
		// scale.startTime. An offset of -1 gives yesterday.
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Whether the time line, as drawn, shows a recorded span at this time (a few pixels off the middle line). */
	private static boolean barAt(ScaleScrollView line, String at) {
		// Before layout the view has no size, and createBitmap would reject a zero size, so the
		// result is no bar.
		if (line.getWidth() == 0 || line.getHeight() == 0) {
			return false;
		}
		Bitmap b = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
		line.draw(new Canvas(b));
		// x is the middle plus the seconds from the line's current time multiplied by pixels per
		// second. For example, at density 2 a time 90 s later sits 90 × 0.04 = 3.6 px right of the
		// middle.
		float x = line.getWidth() / 2f + secsBetween(line.getTime(), at) * pps(line);
		// The pixel two rows above the bottom is compared with the bar colour, and points off the
		// bitmap count as no bar.
		return x >= 0 && x < b.getWidth() && b.getPixel((int) x, b.getHeight() - 2) == Color.parseColor("#7FC5F0");
	}

	/** Drags the time line so that its middle line stands on this time. */
	private static void drag(ScaleScrollView line, String to) {
		// The offset is negated: to bring a later time to the middle line, the finger moves left.
		// For example, 60 s later at density 2 gives dx = -2.4 px.
		float dx = -secsBetween(line.getTime(), to) * pps(line);
		long t = SystemClock.uptimeMillis();
		// Sends a DOWN, one MOVE and an UP at a fixed y, 50 ms apart, starting from x = 500.
		line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 10, 0));
		line.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500 + dx, 10, 0));
		line.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500 + dx, 10, 0));
	}

	// pixels a second on the time line (72 dp an hour)
	private static float pps(ScaleScrollView line) {
		// At density 1 this is 72 / 3600 = 0.02 px per second, and at density 2 it is 0.04.
		return 72 * line.getResources().getDisplayMetrics().density / 3600f;
	}

	private static long secsBetween(String from, String to) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Both strings are parsed in the default time zone, and the difference is truncated to
			// whole seconds. A parse error fails the test.
			return (f.parse(to).getTime() - f.parse(from).getTime()) / 1000;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
