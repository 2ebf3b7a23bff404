/*
 * Robolectric tests that drive the sharing screens end to end against the test server from
 * AppTestBase, checking both what the screens show and what the server stores. Each test logs in
 * as alice, then reaches a screen through the same taps a user makes: the "me" tab for the lists
 * of shares, or a camera row's share entry for the share menu, its friend list, the edit screen
 * and the square form. The view helpers near the top flatten rows into their texts so the tests
 * can compare them, and the touch helpers send raw motion events where a plain click does not
 * reach the gesture code. Rights are a bit set whose bits follow the order of RIGHTS, so a state
 * such as 9 reads as "10010".
 */
package com.prilalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bruce.pickerview.LoopView;
import com.prilalix.prilalix.R;
import com.views.Main;
import com.views.MyShareActivity;
import com.views.share.CommItemLayout;
import com.views.share.CommListView;
import com.views.share.Share_FriendActivity;
import com.views.share.Share_FriendEditActivity;
import com.views.share.Share_SetActivity;
import com.views.share.Share_SquareActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** My shares, a camera's share menu, its friends and their rights, and the square. */
public class SharingTest extends AppTestBase {

	/** The texts of a view and its descendants, in order. */
	private static List<String> texts(View v) {
		// Walks the tree depth first, so texts come out in the order the children are laid out;
		// views that are neither text views nor groups add nothing.
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	private static List<String> rowTexts(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Asking the adapter for each row with no recycled view builds every row, including
			// rows scrolled off screen, and joins their texts into one flat list.
			out.addAll(texts(a.getView(i, null, list)));
		}
		return out;
	}

	/** Opens a row of the "me" tab and the screen it starts. */
	private static <T extends Activity> T openMeRow(Main main, int row) {
		main.findViewById(R.id.main_tab_my).performClick();
		main.findViewById(row).performClick();
		// The screen that the row click starts is launched and returned, typed as the caller
		// expects.
		return launch(nextStarted(main));
	}

	/** The device list row of the camera named name. */
	private static View deviceRow(Main main, String name) {
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// Only rows that are already laid out count as children, so this waits until the list has
		// some before searching.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row matches when its first text starts with the name, and the first matching row
			// wins.
			if (texts(list.getChildAt(i)).get(0).startsWith(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void myShareListsWhatIShareAndWhatIsSharedWithMe() {
		// a zone where the seeded shares (made 3 hours before now) fall in the afternoon
		TimeZone zone = TimeZone.getDefault();
		int utcHour = LocalTime.now(ZoneOffset.UTC).getHour();
		// Picks the offset that makes the local hour 18, so shares seeded 3 hours earlier fall at
		// 15:xx. For example, at 10 UTC the offset is 8, giving GMT+08:00; at 20 UTC it is 22,
		// which becomes -2, giving GMT-02:00, because offsets above +14 are out of range.
		int offset = (18 - utcHour + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
		try {
			server.reset();
			myShares();
		} finally {
			// Restores the default zone even if the test fails, so later tests keep their own
			// zone.
			TimeZone.setDefault(zone);
		}
	}

	private void myShares() {
		Main main = loginAsAlice();
		MyShareActivity my = openMeRow(main, R.id.me_myshare);
		ListView toFriends = (ListView) ((ViewGroup) my.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.share_listview_main);
		ListView toMe = (ListView) ((ViewGroup) my.findViewById(R.id.pager)).getChildAt(1).findViewById(R.id.share_listview_main);
		waitFor(() -> toFriends.getAdapter() != null && toMe.getAdapter() != null);
		// The dates the seeded shares should show: one and two days ago, minus the same 3 hours.
		String day1 = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L - 3 * 3600000L));
		String day2 = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 2 * 86400000L - 3 * 3600000L));
		// a group per camera, its friends with their rights (state 3) and the time shared
		List<String> rows = rowTexts(toFriends);
		assertEquals("Door", rows.get(0));
		assertEquals("bob", rows.get(1));
		assertEquals("Live view,Card playback", rows.get(2));
		assertTrue(rows.get(3), rows.get(3).startsWith(day1 + " 15:"));
		// Keeps the time part after "yyyy-MM-dd " (from index 11), because both seeded shares are
		// expected to carry the same clock time.
		String clock = rows.get(3).substring(11);
		// a group per friend, the cameras shared with me (state 13)
		rows = rowTexts(toMe);
		assertEquals("bob", rows.get(0));
		assertEquals("Yard", rows.get(1));
		// State 13 is bits 1, 4 and 8: live view, cloud records and talk.
		assertEquals("Live view,Cloud records,Talk", rows.get(2));
		assertEquals(day2 + " " + clock, rows.get(3));
	}

	@Test
	public void shareEntryOfACameraOpensTheShareMenu() {
		Main main = loginAsAlice();
		// only the owner may share: a friend's camera has no share entry
		assertFalse(deviceRow(main, "Yard").findViewById(R.id.device_share).isShown());
		deviceRow(main, "Door").findViewById(R.id.device_share).performClick();
		Intent i = nextStarted(main);
		assertEquals(Share_SetActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("DEV1001", i.getStringExtra("deviceId"));
		Share_SetActivity set = launch(i);
		set.findViewById(R.id.ll_share_friend).performClick();
		Intent friends = nextStarted(set);
		assertEquals("com.views.share.Share_FriendActivity", friends.getComponent().getClassName());
		assertEquals("DEV1001", friends.getStringExtra("deviceId"));
		set.findViewById(R.id.ll_share_square).performClick();
		Intent square = nextStarted(set);
		assertEquals("com.views.share.Share_SquareActivity", square.getComponent().getClassName());
		// The square screen gets the account id rather than the camera id.
		assertEquals("U1001", square.getStringExtra("userId"));
	}

	/** From the device list: the camera's share menu, then its friends. */
	private static Share_FriendActivity openFriends(String camera) {
		Main main = loginAsAlice();
		deviceRow(main, camera).findViewById(R.id.device_share).performClick();
		Share_SetActivity set = launch(nextStarted(main));
		set.findViewById(R.id.ll_share_friend).performClick();
		return launch(nextStarted(set));
	}

	private static CommListView friendList(Share_FriendActivity f, int count) {
		CommListView list = (CommListView) f.findViewById(R.id.share_user_list);
		// Waiting for both the adapter count and the laid-out child count ensures getChildAt works
		// for every row; a count of 0 waits for the list to empty.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() == count);
		return list;
	}

	private static String memo(Share_FriendActivity f) {
		return ((TextView) f.findViewById(R.id.share_memo)).getText().toString();
	}

	private static boolean on(Activity a, int id) {
		// Each switch keeps its state in its view tag as the string "on".
		return "on".equals(a.findViewById(id).getTag());
	}

	private static final int[] RIGHTS = { R.id.share_friend_rights_realplayer, R.id.share_friend_rights_record,
			R.id.share_friend_rights_cloudRecord, R.id.share_friend_rights_talking, R.id.share_friend_rights_pushMsg };

	/** Which rights switches are on, lowest bit first, e.g. "11000". */
	private static String switches(Activity a) {
		StringBuilder sb = new StringBuilder();
		for (int id : RIGHTS) {
			sb.append(on(a, id) ? '1' : '0');
		}
		return sb.toString();
	}

	/** Taps the add button; returns the intent of the add screen. */
	private static Intent tapAdd(Share_FriendActivity f) {
		View add = f.findViewById(R.id.share_adduser);
		// The add button is reached with a touch down and a touch up 50 ms apart at the same
		// point, not with performClick.
		add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		add.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// The screen is started for a result, so callers can later feed that result back to the
		// friend list.
		return shadowOf(f).getNextStartedActivityForResult().intent;
	}

	/** Swipes the row left to show its delete button and taps it. */
	private static void swipeAndTapDelete(CommListView list, int row) {
		View item = list.getChildAt(row);
		// Touches go through the row's vertical centre. The swipe runs from 10 px inside the right
		// edge to x = 10 in five steps 10 ms apart; with a width of 480 the moves land at 378,
		// 286, 194, 102 and 10.
		float y = item.getTop() + item.getHeight() / 2f;
		float x0 = list.getWidth() - 10, x1 = 10;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int k = 1; k <= 5; k++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 10 * k, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 5, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, x1, y, 0));
		// The row must be open before its delete button can be tapped.
		assertTrue(((CommItemLayout) item).isOpen());
		item.findViewById(R.id.sub_holder).performClick();
	}

	@Test
	public void friendsOfACameraAreListedAndOneIsDeleted() {
		Share_FriendActivity f = openFriends("Door");
		CommListView list = friendList(f, 1);
		assertEquals("bob", texts(list.getChildAt(0)).get(0));
		// The note counts down from a limit of three friends: one friend leaves 2.
		assertEquals("You can still share with 2 more friends.", memo(f));
		// a tap shows the friend's rights (seeded state 3: live view and card playback)
		list.performItemClick(list.getChildAt(0), 0, 0);
		Share_FriendEditActivity edit = launch(shadowOf(f).getNextStartedActivityForResult().intent);
		assertEquals("bob", ((EditText) edit.findViewById(R.id.share_friend_userName)).getText().toString());
		// Seeded state 3 sets bits 1 and 2, so the first two switches are on.
		assertEquals("11000", switches(edit));

		swipeAndTapDelete(list, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(f.getString(R.string.delete_ask), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		friendList(f, 0);
		assertEquals(f.getString(R.string.SUCCESS_Operation), lastToast());
		// Confirming the dialog must remove the share on the server as well as the row.
		assertTrue(server.shares("DEV1001").isEmpty());
		assertEquals("You can share this device with up to 3 friends.", memo(f));
	}

	@Test
	public void shareWithAFriendThenChangeTheRights() {
		Share_FriendActivity f = openFriends("Garage");
		CommListView list = friendList(f, 0);
		Intent toAdd = tapAdd(f);
		Share_FriendEditActivity edit = launch(toAdd);
		assertEquals(f.getString(R.string.share_to_friends_add), ((TextView) edit.findViewById(R.id.share_friend_title)).getText().toString());
		// A new share starts with no rights.
		assertEquals("00000", switches(edit));
		((EditText) edit.findViewById(R.id.share_friend_userName)).setText("bob");
		((EditText) edit.findViewById(R.id.share_friend_memo)).setText("neighbour");
		edit.findViewById(R.id.share_friend_rights_realplayer).performClick();
		edit.findViewById(R.id.share_friend_rights_talking).performClick();
		// Live view (1) plus talk (8) gives the state 9 checked below.
		edit.findViewById(R.id.share_friend_edit_save).performClick();
		waitFor(edit::isFinishing);
		List<Map<String, Object>> shares = server.shares("DEV1002");
		assertEquals(1, shares.size());
		assertEquals("bob", shares.get(0).get("username"));
		assertEquals(9, shares.get(0).get("state"));
		assertEquals("neighbour", shares.get(0).get("remark"));
		// back on the friends screen the list reloads
		shadowOf(f).receiveResult(toAdd, shadowOf(edit).getResultCode(), null);
		friendList(f, 1);
		assertEquals("bob", texts(list.getChildAt(0)).get(0));

		list.performItemClick(list.getChildAt(0), 0, 0);
		edit = launch(shadowOf(f).getNextStartedActivityForResult().intent);
		assertEquals(f.getString(R.string.share_to_friends_update), ((TextView) edit.findViewById(R.id.share_friend_title)).getText().toString());
		assertEquals("neighbour", ((EditText) edit.findViewById(R.id.share_friend_memo)).getText().toString());
		assertEquals("10010", switches(edit));
		// Turning live view off and card playback on changes 9 into 9 − 1 + 2 = 10.
		edit.findViewById(R.id.share_friend_rights_realplayer).performClick();
		edit.findViewById(R.id.share_friend_rights_record).performClick();
		edit.findViewById(R.id.share_friend_edit_save).performClick();
		waitFor(edit::isFinishing);
		assertEquals(10, server.shares("DEV1002").get(0).get("state"));
	}

	@Test
	public void refusedAccounts() {
		Share_FriendActivity f = openFriends("Garage");
		friendList(f, 0);
		Share_FriendEditActivity edit = launch(tapAdd(f));
		EditText name = (EditText) edit.findViewById(R.id.share_friend_userName);
		edit.findViewById(R.id.share_friend_edit_save).performClick();
		// A short idle lets each local check post its toast before it is read.
		idle(100);
		assertEquals(edit.getString(R.string.userID_cant_empty), lastToast());
		name.setText("alice");
		edit.findViewById(R.id.share_friend_edit_save).performClick();
		idle(100);
		// Sharing with the logged-in account itself is refused before any request is sent.
		assertEquals(edit.getString(R.string.userID_cant_sameasower), lastToast());
		// an account the server doesn't know: its message, and the screen stays
		name.setText("carol");
		edit.findViewById(R.id.share_friend_edit_save).performClick();
		waitFor(() -> "It was not found".equals(lastToast()));
		// A server refusal keeps the edit screen open and stores nothing.
		assertFalse(edit.isFinishing());
		assertTrue(server.shares("DEV1002").isEmpty());
	}

	@Test
	public void deleteCanBeCancelledAndAGoneShareIsReported() {
		Share_FriendActivity f = openFriends("Door");
		CommListView list = friendList(f, 1);
		swipeAndTapDelete(list, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancelling the dialog must leave both the server share and the row in place.
		idle(300);
		assertEquals(1, server.shares("DEV1001").size());
		assertEquals(1, list.getAdapter().getCount());
		// the share was already removed from another phone: the server's message, the row stays
		try {
			// Deletes the share straight through the server endpoint, so the app's own delete then
			// meets a share that no longer exists.
			new URL(server.baseUrl() + "/rest/deleteUserSon?did=DEV1001&uid=U1002&userId=U1001").openStream().close();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		swipeAndTapDelete(list, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "It was not found".equals(lastToast()));
		assertEquals(1, list.getAdapter().getCount());
	}

	/** Taps the wheel rows below its middle one: it turns by that many items and reports the new one. */
	private static void turnWheel(LoopView w, int rows) {
		// Each item is taken as one fifth of the wheel's height below its middle; for a height of
		// 500 and 2 rows the tap lands at 250 + 200 = 450.
		float y = w.getHeight() / 2f + rows * w.getHeight() / 5f;
		w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w.getWidth() / 2f, y, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, w.getWidth() / 2f, y, 0));
		// Idling for 500 ms lets the wheel finish turning and report its item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static Share_SquareActivity openSquare(Main main, String camera) {
		deviceRow(main, camera).findViewById(R.id.device_share).performClick();
		Share_SetActivity set = launch(nextStarted(main));
		set.findViewById(R.id.ll_share_square).performClick();
		return launch(nextStarted(set));
	}

	@Test
	public void todaysLastEndMinuteIsAMinuteOfTheHour() {
		Share_SquareActivity sq = openSquare(loginAsAlice(), "Door");
		idle(300);
		sq.findViewById(R.id.iv_share).performClick();
		idle(100);
		// the minute wheel of today's hour turned to its last entry
		LoopView w = sq.minuteLoopViewEnd;
		w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w.getWidth() / 2f, w.getHeight() / 2f, 0));
		// A drag far above the view flings the wheel to its end.
		w.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, w.getWidth() / 2f, -10000, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, w.getWidth() / 2f, -10000, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		sq.findViewById(R.id.tv_time_confirm).performClick();
		String end = ((TextView) sq.findViewById(R.id.end_time)).getText().toString();
		// Reads the last two characters of the end time as the minute, which must be a valid
		// minute.
		assertTrue(end, Integer.parseInt(end.substring(end.length() - 2)) < 60);
	}

	@Test
	public void shareTheLiveViewToTheSquareUntilAChosenTimeThenStop() {
		Main main = loginAsAlice();
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(38.5598);
		here.setLongitude(68.787);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A fixed GPS fix, so the address the form fills in is known in advance.
		shadowOf(lm).simulateLocation(here);

		Share_SquareActivity sq = openSquare(main, "Door");
		idle(300);
		View form = sq.findViewById(R.id.layout_content);
		// The form stays hidden until sharing is switched on.
		assertFalse(form.isShown());
		sq.findViewById(R.id.iv_share).performClick();
		assertTrue(form.isShown());
		((EditText) sq.findViewById(R.id.share_title)).setText("Front door");
		((EditText) sq.findViewById(R.id.share_memo)).setText("Street view");
		sq.findViewById(R.id.iv_position).performClick();
		TextView address = (TextView) sq.findViewById(R.id.share_address);
		waitFor(() -> address.getText().length() > 0);
		// The position is written as latitude and longitude with five decimals, so 38.5598 becomes
		// 38.55980.
		assertEquals("38.55980,68.78700", address.getText().toString());
		// The dialog shown while locating must be closed once the address arrives.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// end: tomorrow at 02:00
		idle(100);
		// One day forward and two hours forward give tomorrow at 02:00 with the minute left
		// unchanged.
		turnWheel(sq.dayLoopViewEnd, 1);
		turnWheel(sq.hourLoopViewEnd, 2);
		sq.findViewById(R.id.tv_time_confirm).performClick();
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
		assertEquals(tomorrow + " 02:00", ((TextView) sq.findViewById(R.id.end_time)).getText().toString());
		sq.findViewById(R.id.share_save).performClick();
		idle(100);
		assertEquals(sq.getString(R.string.SUCCESS_Operation), lastToast());
		assertTrue(sq.isFinishing());
		Map<String, Object> shared = server.squareShare("DEV1001");
		assertEquals("Front door", shared.get("livename"));
		assertEquals("38.55980,68.78700", shared.get("address"));
		// The server stores the end time with seconds added.
		assertEquals(tomorrow + " 02:00:00", shared.get("endtime"));

		// opened again it shows the share; switching it off stops it
		sq = openSquare(main, "Door");
		EditText title = (EditText) sq.findViewById(R.id.share_title);
		// Reopening loads the saved share into the form, so this waits for the title to appear.
		waitFor(() -> title.getText().toString().equals("Front door"));
		assertTrue(sq.findViewById(R.id.layout_content).isShown());
		sq.findViewById(R.id.iv_share).performClick();
		// Tapping the switch on an active share stops it, and the server then has no square share
		// for the camera.
		waitFor(() -> server.squareShare("DEV1001") == null);
		idle(100);
		assertEquals(sq.getString(R.string.SUCCESS_Operation), lastToast());
	}
}
