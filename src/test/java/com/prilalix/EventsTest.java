package com.prilalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.adapter.MsgAdapter;
import com.bruce.pickerview.LoopView;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.views.Fun_RecordPlay;
import com.views.Main;
import com.views.event.EventSearchActivity;
import com.views.event.detail.NewMsgDetail2;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The events tab: the list by day, refresh and more pages, the device picker, search, detail, push. */
public class EventsTest extends AppTestBase {
	private static final String LAST_PAGE = "This is the last page";

	/**
	 * Each test starts as a new app process would, with no event or clip open: under Robolectric a
	 * started screen doesn't pause the one below, whose onPause would clear these.
	 */
	@Before
	public void nothingOpen() {
		MsgAdapter._isOpenAlarm = true;
		Constants._isAlarmOpen = true;
	}

	@Test
	public void eventsTabShowsTheEventsByDayWithPictures() {
		ListView days = openEventsTab(loginAsAlice());
		// the first page (10 events, newest first); yesterday's 07:01:02 has no clip and is left out
		assertEquals(Arrays.asList(day(0), day(-1), day(-2), day(-3)), dates(days));
		assertEquals(Arrays.asList("Door 00:20:15", "Shop_NVR 00:10:00", "Door 00:05:40"), events(days, 0));
		assertEquals(Arrays.asList("Shop_NVR 22:45:30", "Door 18:30:05", "Yard 12:00:00", "Door 09:12:44"), events(days, 1));
		ListView today = (ListView) days.getChildAt(0).findViewById(R.id.msg_listview);
		waitFor(() -> today.getChildCount() == 3 && picture(today.getChildAt(0), R.id.msg_img) && picture(today.getChildAt(2), R.id.msg_img));
	}

	@Test
	public void pullDownReloadsAndPullUpLoadsTheNextPage() {
		ListView days = openEventsTab(loginAsAlice());
		server.renameDevice("DEV1003", "Shop");
		days.setSelection(0);
		idle(100);
		drag(((Main) days.getContext()).findViewById(R.id.swipe_container), 50, 500);
		// the reload dropped the days: the list holds no row it can't make
		assertFalse(dates(days).contains(null));
		later(2000);
		waitFor(() -> events(days, 0).contains("Shop 00:10:00"));

		pullUpAtTheEnd(days);
		waitFor(() -> dates(days).size() == 5);
		assertEquals(Arrays.asList("Garage 11:11:11", "Door 08:08:08"), events(days, 3));
		assertEquals(Arrays.asList("Door 20:20:20"), events(days, 4));
	}

	@Test
	public void pagingStopsAtTheLastPageUntilAReload() {
		ListView days = openEventsTab(loginAsAlice());
		pullUpAtTheEnd(days);
		waitFor(() -> dates(days).size() == 5);
		pullUpAtTheEnd(days);
		waitFor(() -> LAST_PAGE.equals(lastToast()));
		assertEquals(5, dates(days).size());

		pullDown(days);
		waitFor(() -> dates(days).size() == 4);
		pullUpAtTheEnd(days);
		waitFor(() -> dates(days).size() == 5);
	}

	@Test
	public void pickingADeviceShowsOnlyItsEvents() {
		Main main = loginAsAlice();
		ListView days = openEventsTab(main);
		main.findViewById(R.id.event_textDev).performClick();
		// the device of the newest event first, then those online, the offline Garage last
		View picker = latestPopup();
		turn(wheel(picker, R.id.pw_options1), 3);
		picker.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> dates(days).equals(Arrays.asList(day(-3))));
		assertEquals(Arrays.asList("Garage 11:11:11"), events(days, 0));
	}

	@Test
	public void searchShowsTheDeviceAndSpanAlsoOnTheNextPage() {
		for (int i = 0; i < 10; i++) {
			server.addEvent("DEV1001", -1, "10:0" + i + ":00", 5);
		}
		Main main = loginAsAlice();
		ListView days = openEventsTab(main);
		main.findViewById(R.id.enevt_search).performClick();
		EventSearchActivity search = launch(nextStarted(main));
		// the first device is picked already
		assertEquals("Door", ((TextView) search.findViewById(R.id.sear_device)).getText().toString());
		search.findViewById(R.id.sear_startymd).performClick();
		View picker = latestPopup();
		Calendar now = Calendar.getInstance(), to = Calendar.getInstance();
		to.add(Calendar.DATE, -1);
		turn(wheel(picker, R.id.pw_year), to.get(Calendar.YEAR) - now.get(Calendar.YEAR));
		turn(wheel(picker, R.id.pw_month), to.get(Calendar.MONTH) - now.get(Calendar.MONTH));
		turn(wheel(picker, R.id.day), to.get(Calendar.DATE) - Math.min(now.get(Calendar.DATE), to.getActualMaximum(Calendar.DATE)));
		picker.findViewById(R.id.btnSubmit).performClick();
		assertEquals(day(-1), ((TextView) search.findViewById(R.id.sear_startymd)).getText().toString());
		search.findViewById(R.id.sear_confirm).performClick();
		assertTrue(search.isFinishing());

		// Door from yesterday 00:00 to now, 10 a page: today's events whose time has come, then yesterday's
		waitFor(() -> dates(days).contains(day(-1)) && allEvents(days).size() == 10 && allEvents(days).stream().allMatch(e -> e.startsWith("Door ")));
		int yesterday = dates(days).indexOf(day(-1));
		pullUpAtTheEnd(days);
		waitFor(() -> events(days, yesterday).contains("Door 09:12:44"));
		assertEquals(Arrays.asList(day(0), day(-1)).subList(1 - yesterday, 2), dates(days));
		assertEquals(12, events(days, yesterday).size());
	}

	@Test
	public void detailShowsTheEventWithItsPlayButton() {
		Main main = loginAsAlice();
		ListView days = openEventsTab(main);
		ListView today = (ListView) days.getChildAt(0).findViewById(R.id.msg_listview);
		today.performItemClick(today.getChildAt(1), 1, 1);
		NewMsgDetail2 detail = launch(nextStarted(main));
		ListView list = (ListView) detail.findViewById(R.id.list_msgdetail);
		waitFor(() -> list.getChildCount() > 0 && picture(list.getChildAt(0), R.id.preview_img));
		View row = list.getChildAt(0);
		assertEquals("Shop_NVR", ((TextView) row.findViewById(R.id.from_where)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.log_time)).getText().toString().startsWith(day(0) + " 00:10:00"));
		assertTrue(row.findViewById(R.id.start_play_btn).isShown());
	}

	@Test
	public void openedPushShowsTheRefreshedEventsTab() {
		Main main = loginAsAlice();
		ListView days = openEventsTab(main);
		main.findViewById(R.id.event_textDev).performClick();
		View picker = latestPopup();
		turn(wheel(picker, R.id.pw_options1), 3);
		picker.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> dates(days).size() == 1);
		main.findViewById(R.id.main_tab_cloud).performClick();
		assertFalse(days.isShown());

		pushOpened(main, "Door", "Motion detected", "{\"sid\":\"DEV1001\"}");
		idle(100);
		assertTrue(main.findViewById(R.id.main_tab_event).isSelected());
		assertTrue(days.isShown());
		waitFor(() -> dates(days).size() == 4);

		// a clip is playing: it stops
		ListView today = (ListView) days.getChildAt(0).findViewById(R.id.msg_listview);
		today.performItemClick(today.getChildAt(0), 0, 0);
		NewMsgDetail2 detail = launch(nextStarted(main));
		ListView list = (ListView) detail.findViewById(R.id.list_msgdetail);
		waitFor(() -> list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.detil2_frame).performClick();
		Fun_RecordPlay player = launch(nextStarted(detail));
		pushOpened(main, "Door", "Motion detected", "{\"sid\":\"DEV1001\"}");
		idle(100);
		assertTrue(player.isFinishing());
	}

	@Test
	public void aPushBeforeTheEventsTabWasOpenedListsEachEventOnce() {
		Main main = loginAsAlice();
		ListView devices = (ListView) main.findViewById(R.id.main_list);
		waitFor(() -> devices.getAdapter() != null);
		// the tab shows (a load) and the push refreshes it (another): both pages come in turn
		pushOpened(main, "Door", "Motion detected", "{\"sid\":\"DEV1001\"}");
		ListView days = (ListView) main.findViewById(R.id.right_event_listView);
		waitFor(() -> dates(days).size() == 4 && server.requestLog().stream().filter(l -> l.contains("getMessage")).count() == 2);
		idle(500);
		assertEquals(Arrays.asList("Door 00:20:15", "Shop_NVR 00:10:00", "Door 00:05:40"), events(days, 0));
		assertEquals(4, events(days, 1).size());
	}

	@Test
	public void anEmptySearchAndAUserWithNoEventsSeeTheNoDataLayout() {
		Main main = loginAsAlice();
		ListView days = openEventsTab(main);
		main.findViewById(R.id.enevt_search).performClick();
		EventSearchActivity search = launch(nextStarted(main));
		search.findViewById(R.id.sear_device_Lay).performClick();
		View picker = latestPopup();
		turn(wheel(picker, R.id.pw_options1), 3);
		picker.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Garage", ((TextView) search.findViewById(R.id.sear_device)).getText().toString());
		// Garage has nothing today, the span the screen offers
		search.findViewById(R.id.sear_confirm).performClick();
		waitFor(() -> main.findViewById(R.id.event_nodata_lay).isShown());
		assertFalse(days.isShown());
		assertEquals(0, days.getAdapter().getCount());

		server.addUser("carol", "carol123");
		Main carol = otherUserLogsIn("carol", "carol123");
		openEventsTab(carol);
		assertTrue(carol.findViewById(R.id.event_nodata_lay).isShown());
	}

	// ---------------------------------------------------------------- helpers

	/** Waits for the device list as the user sees it first, then opens the events tab and waits for its list. */
	private static ListView openEventsTab(Main main) {
		ListView devices = (ListView) main.findViewById(R.id.main_list);
		waitFor(() -> devices.getAdapter() != null);
		main.findViewById(R.id.main_tab_event).performClick();
		ListView days = (ListView) main.findViewById(R.id.right_event_listView);
		View noData = main.findViewById(R.id.event_nodata_lay);
		waitFor(() -> days.getAdapter() != null && (days.getAdapter().getCount() > 0 || noData.isShown()));
		idle(100);
		return days;
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}

	/** The day titles of the list's rows; null for a row the list holds and can't make. */
	private static List<String> dates(ListView days) {
		List<String> l = new ArrayList<String>();
		ListAdapter a = days.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, days);
			l.add(row == null ? null : ((TextView) row.findViewById(R.id.msg_listite_title)).getText().toString());
		}
		return l;
	}

	/** "device time" of each event row of the given day. */
	private static List<String> events(ListView days, int day) {
		List<String> l = new ArrayList<String>();
		if (days.getAdapter() == null || days.getAdapter().getCount() <= day) {
			return l;
		}
		View row = days.getAdapter().getView(day, null, days);
		if (row == null) {
			return l;
		}
		ListView inner = (ListView) row.findViewById(R.id.msg_listview);
		for (int j = 0; inner.getAdapter() != null && j < inner.getAdapter().getCount(); j++) {
			View r = inner.getAdapter().getView(j, null, inner);
			l.add(((TextView) r.findViewById(R.id.from_where)).getText() + " " + ((TextView) r.findViewById(R.id.tv_time)).getText());
		}
		return l;
	}

	/** "device time" of every event row, day after day. */
	private static List<String> allEvents(ListView days) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < dates(days).size(); i++) {
			l.addAll(events(days, i));
		}
		return l;
	}

	private static boolean picture(View row, int id) {
		return ((ImageView) row.findViewById(id)).getDrawable() != null;
	}

	private static View latestPopup() {
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(pw);
		assertTrue(pw.isShowing());
		return pw.getContentView();
	}

	private static LoopView wheel(View picker, int id) {
		return (LoopView) picker.findViewById(id);
	}

	/** Taps the row so many rows below (above, if negative) the wheel's middle: the wheel turns to it. */
	private static void turn(LoopView wheel, int rows) {
		if (rows == 0) {
			return;
		}
		float y = wheel.getHeight() / 2f + rows * 36 * wheel.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
		later(500);
	}

	/** Lets the main looper's clock run on, for what the app posts with a delay (wheels, the next page). */
	private static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** Scrolls to the first day and drags the list down. */
	private static void pullDown(ListView days) {
		days.setSelection(0);
		idle(100);
		drag(((Main) days.getContext()).findViewById(R.id.swipe_container), 50, 500);
		later(2000);
	}

	/** Scrolls to the last day and, once the list shows it, drags the list up past it. */
	private static void pullUpAtTheEnd(ListView days) {
		days.setSelection(days.getAdapter().getCount() - 1);
		waitFor(() -> days.getLastVisiblePosition() == days.getAdapter().getCount() - 1);
		drag(((Main) days.getContext()).findViewById(R.id.swipe_container), 500, 50);
		later(2000);
	}
}
