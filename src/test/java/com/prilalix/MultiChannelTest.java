/*
 * Checks the devices tab's expandable list of recorder channels and the multi-channel player that
 * plays up to four picked channels. Helpers read the list through its ExpandableListAdapter, whose
 * groups are Device rows and whose children are ChannelInfoBean rows. They tap child rows by flat
 * position and pull the list to reload it from the server. play() and assertAllClosed() work as a
 * pair through the static _decoders set. play() fills it with the decoder threads that the player
 * started, and assertAllClosed() waits for those threads to end, so a test calls them in that
 * order for each player.
 */
package com.prilalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bean.ChannelInfoBean;
import com.bean.DevCart;
import com.bean.Device;
import com.prilalix.prilalix.R;
import com.views.Main;
import com.views.analog.camera.encode.DecoderQueueOpengl;
import com.views.opengl.Fun_RealPlayerOpenGL;
import com.views.opengl.yuv.Fun_RealPlayerMultiOpenGL;
import com.views.opengl.yuv.GLFrameRenderer;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import P2P.SDK;

/** The multi-channel list of the devices tab and the quad player. */
public class MultiChannelTest extends AppTestBase {
	/** The decoder threads of the quad player that play() started. */
	private static Set<Thread> _decoders;

	/** Logs alice in and switches the devices tab to the channel list, once it shows. */
	private static ExpandableListView channelList(Main main) {
		// The header button toggles between the device list and the channel list. The list is
		// returned only once its adapter has at least one group.
		main.findViewById(R.id.btn_multi_switch).performClick();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.myhome_devslist_refreshview);
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
		return list;
	}

	/**
	 * Looks a group up by device name, and fails the test when no group has that name instead of
	 * returning an index.
	 */
	private static int group(ExpandableListView list, String name) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			if (((Device) a.getGroup(g)).devname.equals(name)) {
				return g;
			}
		}
		throw new AssertionError("no group " + name);
	}

	private static List<String> channels(ExpandableListView list, int g) {
		List<String> out = new ArrayList<String>();
		for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
			out.add(((ChannelInfoBean) list.getExpandableListAdapter().getChild(g, c)).getName());
		}
		return out;
	}

	private static void pick(ExpandableListView list, int g, int c) {
		// performItemClick needs the flat position, which depends on which groups are expanded, so
		// it is derived from the packed child position. The id argument is simply the child index.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
	}

	private static boolean ticked(ExpandableListView list, int g, int c) {
		// A fresh child view is built from the adapter rather than read from the screen, so the
		// tick shows the adapter's current pick state.
		View row = list.getExpandableListAdapter().getChildView(g, c, false, null, list);
		return row.findViewById(R.id.home_devslist_channel_cell_select_img).getVisibility() == View.VISIBLE;
	}

	/** Drags the list down from its top by a third of its height. */
	private static void pull(ExpandableListView list) {
		// Sends a DOWN near the top and an UP a third of the height lower, 300 ms apart, with no
		// MOVE between them. For example, a list 900 px high is released at y = 5 + 300 = 305.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 5 + list.getHeight() / 3, 0));
	}

	private static GLFrameRenderer[] renderers(Fun_RealPlayerMultiOpenGL player) throws Exception {
		// The renderer array is private to the player, so it is read by reflection. Entries 0 and
		// 1 are the first two windows.
		Field f = Fun_RealPlayerMultiOpenGL.class.getDeclaredField("_renderers");
		f.setAccessible(true);
		return (GLFrameRenderer[]) f.get(player);
	}

	private static String label(Fun_RealPlayerMultiOpenGL player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/** The threads that run a decoder queue's loop. */
	private static Set<Thread> decoderThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		// A thread counts as a decoder when any frame of its stack is DecoderQueueOpengl.run, so
		// threads busy deeper inside the loop are found too. The set keeps each thread once even
		// when several frames match.
		Thread.getAllStackTraces().forEach((t, stack) -> {
			for (StackTraceElement e : stack) {
				if (e.getClassName().equals(DecoderQueueOpengl.class.getName()) && e.getMethodName().equals("run")) {
					threads.add(t);
				}
			}
		});
		return threads;
	}

	/** Plays the picked channels (two) and waits for frames in both windows; notes their decoder threads. */
	private static Fun_RealPlayerMultiOpenGL play(Main main) throws Exception {
		// Decoder threads already alive, such as those from an earlier play in the same test, are
		// noted first and removed below, so only this player's threads are kept.
		Set<Thread> others = decoderThreads();
		// The bottom button starts the multi-channel player for the picked channels.
		main.findViewById(R.id.myhome_devslist_bottomlayout03).performClick();
		Fun_RealPlayerMultiOpenGL player = launch(nextStarted(main));
		GLFrameRenderer[] r = renderers(player);
		// Both windows must have drawn a frame before the new decoder threads are collected.
		waitFor(() -> r[0].frameCount > 0 && r[1].frameCount > 0);
		_decoders = decoderThreads();
		_decoders.removeAll(others);
		// Two picked channels give exactly two new decoder threads.
		assertEquals(2, _decoders.size());
		return player;
	}

	/**
	 * Its links are gone and frames stop coming once every channel is closed. A decoder thread ends after the pass it
	 * is in, which may still show the picture it took before the close.
	 */
	private static void assertAllClosed(Fun_RealPlayerMultiOpenGL player, int linksBefore) throws Exception {
		assertTrue(player.isFinishing());
		// The SDK's channel play contexts must drop back to the count taken before play, so every
		// link that the player opened has been closed.
		assertEquals(linksBefore, SDK._ChannelPlayContext.size());
		waitFor(() -> _decoders.stream().noneMatch(Thread::isAlive));
		GLFrameRenderer[] r = renderers(player);
		// Frame counts are sampled only after the threads have ended, and they must not grow over
		// another half second.
		int n0 = r[0].frameCount, n1 = r[1].frameCount;
		idle(500);
		assertEquals(n0, r[0].frameCount);
		assertEquals(n1, r[1].frameCount);
	}

	@Test
	public void headerButtonSwitchesToTheChannelsAndPullReloadsThem() {
		Main main = loginAsAlice();
		ExpandableListView list = channelList(main);
		assertTrue(list.isShown());
		assertFalse(main.findViewById(R.id.main_list).isShown());
		int nvr = group(list, "Shop_NVR");
		// Four devices are listed for alice, but only the recorder has channels, and its group
		// starts expanded.
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		assertEquals(List.of("Entrance", "Counter", "Storeroom", "Backyard"), channels(list, nvr));
		assertTrue(list.isGroupExpanded(nvr));
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(group(list, "Door")));

		// The server-side rename shows only after the pull reloads the list. The same group index
		// is read afterwards, so the reload is expected to keep the group order.
		server.renameDevice("DEV1003", "Shop");
		pull(list);
		waitFor(() -> ((Device) list.getExpandableListAdapter().getGroup(nvr)).devname.equals("Shop"));

		main.findViewById(R.id.btn_multi_switch).performClick();
		assertTrue(main.findViewById(R.id.main_list).isShown());
		assertFalse(list.isShown());
		// the channels' reload left the device list whole: a tap opens its camera
		ListView devices = (ListView) main.findViewById(R.id.main_list);
		// A row view built from the adapter is clicked at position 0, and this opens the
		// single-camera player.
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		assertEquals(Fun_RealPlayerOpenGL.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void pickedChannelsPlayTogetherUntilLeft() throws Exception {
		Main main = loginAsAlice();
		ExpandableListView list = channelList(main);
		int nvr = group(list, "Shop_NVR");
		pick(list, nvr, 0);
		pick(list, nvr, 2);
		// The count is taken after picking, so the +2 below and the check in assertAllClosed
		// measure only what playing opened.
		int links = SDK._ChannelPlayContext.size();
		Fun_RealPlayerMultiOpenGL player = play(main);
		assertTrue(ticked(list, nvr, 0) && ticked(list, nvr, 2) && !ticked(list, nvr, 1));
		// Labels number channels from one: child 0 shows CH1 and child 2 shows CH3.
		assertEquals("Shop_NVR CH1", label(player, R.id.multi_txt1));
		assertEquals("Shop_NVR CH3", label(player, R.id.multi_txt2));
		assertEquals(links + 2, SDK._ChannelPlayContext.size());

		// Leaving through the back button must close both links and end both decoder threads.
		player.findViewById(R.id.nav_btn_back).performClick();
		assertAllClosed(player, links);

		// the picks stay; played again, a tapped push notification closes them too
		player = play(main);
		pushOpened(main, "Alarm", "Motion", "{}");
		idle(100);
		assertAllClosed(player, links);
	}

	@Test
	public void aFifthChannelIsRefusedAndPlayNeedsOne() {
		// Adds a second recorder for alice, Depot_NVR, so a fifth channel can be picked from
		// another device.
		server.addDevice("DEV1004", "U1001", "Depot_NVR", "NVR4", true, 4);
		Main main = loginAsAlice();
		ExpandableListView list = channelList(main);
		// Play with nothing picked only toasts, and no player is started.
		main.findViewById(R.id.myhome_devslist_bottomlayout03).performClick();
		idle(100);
		assertEquals(main.getString(R.string.Video_home_select_chn), lastToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		int nvr = group(list, "Shop_NVR"), depot = group(list, "Depot_NVR");
		for (int c = 0; c < 4; c++) {
			pick(list, nvr, c);
		}
		pick(list, depot, 0);
		// Four picks are the limit: a fifth one toasts alertMsg23 and stays unticked.
		assertEquals(main.getString(R.string.alertMsg23), lastToast());
		assertFalse(ticked(list, depot, 0));
		// a picked channel tapped again is let go, which makes room
		pick(list, nvr, 1);
		pick(list, depot, 0);
		assertTrue(ticked(list, depot, 0));

		main.findViewById(R.id.myhome_devslist_bottomlayout03).performClick();
		Intent intent = nextStarted(main);
		// The picks travel as DevCart entries in the order they were made. The depot channel,
		// picked last, is the fourth entry, and child 0 carries channel number 1.
		@SuppressWarnings("unchecked")
		List<DevCart> carts = (List<DevCart>) intent.getSerializableExtra("RealPlayer_devices");
		assertEquals(4, carts.size());
		assertEquals("DEV1004", carts.get(3).getDeviceInfo().sid);
		assertEquals(1, carts.get(3).getChannelNum());
	}

	@Test
	public void anOfflineRecordersChannelsCantBePicked() {
		Main main = loginAsAlice();
		ExpandableListView list = channelList(main);
		int nvr = group(list, "Shop_NVR");
		// The recorder goes offline on the server, and the list learns this only after the pull
		// reloads it.
		server.setOnline("DEV1003", false);
		pull(list);
		waitFor(() -> ((Device) list.getExpandableListAdapter().getGroup(nvr)).online == 0);
		pick(list, nvr, 0);
		idle(100);
		// Picking a channel of an offline device toasts the SDK's error string for -896 and leaves
		// the row unticked.
		assertEquals(SDK.GetErrorStr(-896), lastToast());
		assertFalse(ticked(list, nvr, 0));
	}
}
