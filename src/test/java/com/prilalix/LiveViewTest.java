/*
 * Drives the live camera player from end to end under Robolectric. Each test logs in, taps a
 * camera in the device list and builds the player from the intent that tap started. It then checks
 * frames, the bitrate text, stream switching, snapshot and recording files, sound and talk,
 * rotation, leaving, and link failures. openCamera finds and taps the row, watch also waits for
 * pictures and the talk link, and waitShown, text and touch read or poke the player. Much of the
 * checked state is static on SDK and on the player class, so tests read it directly between steps.
 */
package com.prilalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.backprocess.BackLoginThread;
import com.bean.Device;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.views.Dlg_WaitForActivity;
import com.views.Fun_Cloud;
import com.views.Main;
import com.views.local.LocalMediaActivity;
import com.views.opengl.Fun_RealPlayerOpenGL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import P2P.SDK;

/** Live view of a camera: frames, stream, snapshot, record, sound and talk, full screen, leaving; link failures. */
public class LiveViewTest extends AppTestBase {
	/**
	 * The camera most tests tap; its sid must be in alice's device list.
	 */
	private static final String DOOR = "DEV1001";
	/** One period of a 1 kHz tone at 8 kHz. */
	private static final short[] TONE = { 0, 3536, 5000, 3536, 0, -3536, -5000, -3536 };

	/**
	 * Alternates 20 ms of virtual main-looper time with 20 ms of real sleep until ms of wall time
	 * have passed, so posted callbacks and real-time work both move on. The do-while always runs
	 * at least once. For example, runFor(50) takes about three rounds (20, 40, 60 ms) and so
	 * advances the looper about 60 ms.
	 */
	private static void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of cutting the wait short.
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Logs alice in and taps the camera in the device list; the player's GL surface comes up as the host's does. */
	private static ActivityController<Fun_RealPlayerOpenGL> openCamera(String sid) {
		return openCamera(loginAsAlice(), sid);
	}

	/**
	 * Precondition: sid is in the list, because the search below has no end check.
	 */
	private static ActivityController<Fun_RealPlayerOpenGL> openCamera(Main main, String sid) {
		// The list only fills after the login has reached state 200 and the cloud view exists.
		waitFor(() -> BackLoginThread.state == 200 && Fun_Cloud.instance != null);
		ListView list = (ListView) main.findViewById(R.id.main_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		int pos = 0;
		// Linear search by sid; if DOOR is the first row, pos stays 0.
		while (!((Device) list.getAdapter().getItem(pos)).sid.equals(sid)) {
			pos++;
		}
		// A fresh row view from the adapter is passed as the tapped child, so the row need not be
		// laid out.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		// The tap must start the player, and that intent, extras included, is what the player is
		// built with.
		Intent intent = nextStarted(main);
		assertEquals(Fun_RealPlayerOpenGL.class.getName(), intent.getComponent().getClassName());
		ActivityController<Fun_RealPlayerOpenGL> ctl = Robolectric.buildActivity(Fun_RealPlayerOpenGL.class, intent)
				.setup();
		// Kept in the shared players list with the other controllers.
		players.add(ctl);
		ctl.get().renderer.onSurfaceCreated(null, null);
		return ctl;
	}

	/** Opens the camera and waits for its pictures and for the talk link the player opens after them (its own: an earlier page's stays in SDK). */
	private static Fun_RealPlayerOpenGL watch(String sid) {
		Fun_RealPlayerOpenGL p = openCamera(sid).get();
		waitFor(() -> p.renderer.frameCount > 3 && p.talkConnectID != 0);
		return p;
	}

	private static boolean waitShown() {
		// getShownDialogs also keeps dismissed dialogs, so each one is checked with isShowing;
		// only a wait dialog that is showing now counts.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof Dlg_WaitForActivity && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Precondition: id names a TextView in the player's layout, or the cast fails.
	 */
	private static String text(Fun_RealPlayerOpenGL p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	private static void touch(View v, int action) {
		// Down time and event time are 0, the point is (5, 5) and there are no meta keys: a touch
		// just inside the view's top-left corner, handed straight to the view.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
	}

	@Test
	public void liveViewShowsTheCamerasFramesAndBitrate() {
		Fun_RealPlayerOpenGL p = openCamera(DOOR).get();
		// A short run lets the wait dialog come up before it is checked.
		runFor(50);
		assertTrue(waitShown());
		waitFor(() -> p.renderer.frameCount > 5);
		// The rate needs a nonzero integer part and two decimals: "↓ 12.34KB/s" and "↓3.50KB/s"
		// match, "↓ 0.80KB/s" does not.
		waitFor(() -> text(p, R.id.realplayer_dataflow_txt).matches("↓ ?[1-9]\\d*\\.\\d\\dKB/s"));
		assertFalse(waitShown());
		assertEquals(View.GONE, p.findViewById(R.id.realplayer_p2perror_txt).getVisibility());
		// The playing channel must belong to the current session.
		assertTrue(SDK._ChannelPlayContext.containsValue(SDK._sessionIdContext));
	}

	@Test
	public void switchingToHighStreamReopensTheChannelAtItsSize() {
		Fun_RealPlayerOpenGL p = watch(DOOR);
		assertEquals(p.getString(R.string.Video_pop_low), text(p, R.id.stream_setting));
		// The player starts on the low stream, 640 wide.
		assertEquals(640, SDK._width);
		long ctx = SDK._sessionIdContext;
		int playId = Fun_RealPlayerOpenGL._playId;
		// The stream button opens a popup, taken here as the application's latest popup window.
		p.findViewById(R.id.stream_setting).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.stream_high).performClick();
		assertFalse(pop.isShowing());
		assertEquals(p.getString(R.string.Video_pop_high), text(p, R.id.stream_setting));
		// A new play id with an unchanged session context shows that the channel was reopened, not
		// the session.
		assertNotEquals(playId, Fun_RealPlayerOpenGL._playId);
		assertEquals(ctx, SDK._sessionIdContext);
		int n = p.renderer.frameCount;
		// Counting from n means only pictures drawn after the switch, at 1280x720, pass the wait.
		waitFor(() -> SDK._width == 1280 && SDK._height == 720 && p.renderer.frameCount > n + 5);
		// The choice is stored; the default of -1 makes a missing key fail rather than read as 0.
		assertEquals(0, p.getSharedPreferences("STREAM", 0).getInt("streamCode", -1));
	}

	@Test
	public void switchingStreamWithHardwareDecodingReopensTheChannel() {
		Fun_RealPlayerOpenGL p = watch(DOOR);
		// Hardware decoding is turned on first, so the reopen must also work on that path and
		// leave isPlay true.
		p.findViewById(R.id.btn_play_gpu).performClick();
		assertTrue(Fun_RealPlayerOpenGL.isGpu);
		int playId = Fun_RealPlayerOpenGL._playId;
		p.findViewById(R.id.stream_setting).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.stream_high)
				.performClick();
		assertTrue(Fun_RealPlayerOpenGL.isPlay);
		assertNotEquals(playId, Fun_RealPlayerOpenGL._playId);
		waitFor(() -> SDK._width == 1280);
	}

	@Test
	public void snapshotWritesThePictureAndSaysSo() {
		Fun_RealPlayerOpenGL p = watch(DOOR);
		View cut = p.findViewById(R.id.btn_play_cut);
		cut.performClick();
		// The button stays unclickable while the picture is written and becomes clickable again
		// after the success toast.
		assertFalse(cut.isClickable());
		waitFor(() -> ShadowToast.showedToast(p.getString(R.string.Video_snap_success)));
		File shot = new File(p._fileName);
		assertTrue(shot.getPath().startsWith(Constants.ImagePath));
		// At least 50 KiB (51,200 bytes), so the file holds a full picture.
		assertTrue(shot.length() >= 50 * 1024);
		assertTrue(cut.isClickable());
		// with no memory card: in the app's own folder (its path holds a "-" here), which My media reads
		assertTrue(Constants.ImagePath.startsWith(p.getFilesDir().getParent() + "/"));
		// A fresh My media page must list the new snapshot under exactly one date.
		LocalMediaActivity media = Robolectric.buildActivity(LocalMediaActivity.class).setup().get();
		media.findViewById(R.id.local_textImg).performClick();
		idle(100);
		ListView days = (ListView) media.findViewById(R.id.local_listView_img);
		assertEquals(1, days.getAdapter().getCount());
	}

	@Test
	public void recordWritesTheVideoAndItsThumbnail() throws Exception {
		Fun_RealPlayerOpenGL p = watch(DOOR);
		// the phone's storage: 4 GB free
		ShadowStatFs.registerStats(new File(Constants.RecordPath), 2000000, 1000000, 1000000);
		p.findViewById(R.id.btn_play_video).performClick();
		String name = p._recordfileName;
		assertTrue(name.startsWith(Constants.RecordPath));
		// The wait dialog covers the start of recording; the .bmp cover must exist once it closes.
		assertTrue(waitShown());
		waitFor(() -> !waitShown());
		assertTrue(new File(name + ".bmp").length() >= 5000);
		assertFalse(ShadowToast.showedToast(p.getString(R.string.Video_record_error)));
		// About 1.5 s of recording before the second click stops it.
		runFor(1500);
		p.findViewById(R.id.btn_play_video).performClick();
		waitFor(() -> ShadowToast.showedToast(p.getString(R.string.Video_record_end)));
		File mp4 = new File(name + ".mp4");
		assertTrue(mp4.length() > 10000);
		byte[] head = new byte[8];
		try (FileInputStream in = new FileInputStream(mp4)) {
			in.read(head);
		}
		// An MP4 file begins with a box whose bytes 4 to 7 hold its type, "ftyp" for the file-type
		// box.
		assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
		// No raw .h264 file may be left next to the .mp4.
		assertFalse(new File(name + ".h264").exists());
	}

	@Test
	public void soundTogglesTheAudioQueueAndHoldingTalkTalks() {
		AtomicLong played = new AtomicLong();
		// Counts every byte written to any AudioTrack, which is how sound playing is observed.
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> played.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(ear);
		try {
			Fun_RealPlayerOpenGL p = watch(DOOR);
			// the camera has sound in and out: sound is on and the talk link opens
			waitFor(() -> played.get() > 0);
			p.findViewById(R.id.btn_play_audio).performClick();
			assertFalse(p._bSound);
			// The first 300 ms lets already queued data drain; the next 600 ms must write nothing.
			runFor(300);
			long off = played.get();
			runFor(600);
			assertEquals(off, played.get());
			p.findViewById(R.id.btn_play_audio).performClick();
			// Turning sound back on must resume writing.
			waitFor(() -> played.get() > off);

			// the microphone hears a 1 kHz tone (8 kHz 16-bit mono), each recorder from its start
			ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
				int i = 0;

				@Override
				public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
					// Writes whole 16-bit samples little-endian, low byte first; i carries over
					// between reads so the tone runs on unbroken. A read of len 7 fills 3 samples
					// and returns 7 & ~1 = 6.
					for (int k = off; k + 1 < off + len; k += 2, i++) {
						b[k] = (byte) TONE[i % 8];
						b[k + 1] = (byte) (TONE[i % 8] >> 8);
					}
					return len & ~1;
				}
			});
			View talk = p.findViewById(R.id.btn_play_talk);
			touch(talk, MotionEvent.ACTION_DOWN);
			// Pressing talk must start talking on the camera side and show the recording bar.
			assertTrue(SDK.camera(DOOR).talking);
			assertEquals(View.VISIBLE, p.findViewById(R.id.ll_record).getVisibility());
			runFor(500);
			touch(talk, MotionEvent.ACTION_UP);
			assertFalse(SDK.camera(DOOR).talking);
			assertEquals(View.GONE, p.findViewById(R.id.ll_record).getVisibility());
			byte[] heard = SDK.camera(DOOR).heard.toByteArray();
			// 1600 bytes is 800 samples, which is 100 ms at 8 kHz.
			assertTrue(heard.length >= 1600);
			// Every received sample must equal TONE in order from index 0, so nothing was dropped,
			// padded or reordered.
			for (int k = 0; k < heard.length / 2; k++) {
				// The low byte is masked to 0..255 and the high byte is sign-extended by the
				// shift. For example, -3536 arrives as 0x30, 0xF2 and is rebuilt as 0x30 |
				// 0xFFFFF200, which as a short is -3536.
				assertEquals(TONE[k % 8], (short) ((heard[2 * k] & 0xff) | (heard[2 * k + 1] << 8)));
			}
		} finally {
			// The listener and the source are static, so they are removed even when an assertion
			// fails.
			ShadowAudioTrack.removeAudioDataListener(ear);
			ShadowAudioRecord.clearSource();
		}
	}

	@Test
	public void talkToACameraWithASpeakerButNoMicrophoneEndsOnRelease() {
		// The camera gets no sound input for this test; the value is put back in finally because
		// the camera's state outlives the test.
		SDK.camera(DOOR).audioIn = 0;
		try {
			Main main = loginAsAlice();
			SharedPreferences prefs = main.getSharedPreferences("Device_List", 0);
			// Both per-device keys must be stored before the player is opened.
			waitFor(() -> prefs.contains(DOOR + 202) && prefs.contains(DOOR + 203));
			Fun_RealPlayerOpenGL p = openCamera(main, DOOR).get();
			// Only frames are awaited here, not a talk link.
			waitFor(() -> p.renderer.frameCount > 3);
			View talk = p.findViewById(R.id.btn_play_talk);
			touch(talk, MotionEvent.ACTION_DOWN);
			// Talk still opens while the button is held and closes on release.
			assertTrue(Constants.isOpenTalk);
			assertEquals(View.VISIBLE, p.findViewById(R.id.ll_record).getVisibility());
			touch(talk, MotionEvent.ACTION_UP);
			assertFalse(Constants.isOpenTalk);
			assertEquals(View.GONE, p.findViewById(R.id.ll_record).getVisibility());
		} finally {
			SDK.camera(DOOR).audioIn = 1;
		}
	}

	@Test
	public void fullScreenTurnsAndRelaysTheViews() {
		ActivityController<Fun_RealPlayerOpenGL> ctl = openCamera(DOOR);
		Fun_RealPlayerOpenGL p = ctl.get();
		waitFor(() -> p.renderer.frameCount > 3 && p.talkConnectID != 0);
		View frame = p.findViewById(R.id.frame);
		int screenH = p.getResources().getDisplayMetrics().heightPixels;
		// In portrait the frame is a third of the screen height by integer division: 1920 gives
		// 640.
		assertEquals(screenH / 3, frame.getLayoutParams().height);

		p.findViewById(R.id.realplayer_flow_fullscreen).performClick();
		// The click only requests landscape; Robolectric does not rotate by itself, so new
		// qualifiers and a configuration change play the rotation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		ctl.configurationChange();
		// Read after the change, so these are the landscape metrics.
		int w = p.getResources().getDisplayMetrics().widthPixels, h = p.getResources().getDisplayMetrics().heightPixels;
		assertTrue(w > h);
		assertEquals(w, frame.getLayoutParams().width);
		assertEquals(h, frame.getLayoutParams().height);
		assertEquals(View.GONE, p.findViewById(R.id.hhheader).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.flow).getVisibility());
		assertTrue((p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// Going back to portrait must undo each step.
		RuntimeEnvironment.setQualifiers("+port");
		ctl.configurationChange();
		assertEquals(p.getResources().getDisplayMetrics().heightPixels / 3, frame.getLayoutParams().height);
		assertEquals(View.VISIBLE, p.findViewById(R.id.hhheader).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.flow).getVisibility());
		assertTrue((p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
		int n = p.renderer.frameCount;
		// Rendering must go on after both changes.
		waitFor(() -> p.renderer.frameCount > n + 3);
	}

	@Test
	public void leavingClosesTheLinksAndReturnsToTheList() {
		Fun_RealPlayerOpenGL p = watch(DOOR);
		// Both session contexts are kept so they can be probed after leaving.
		long video = SDK._sessionIdContext, talk = SDK._sessionIdContextTalk;
		p.findViewById(R.id.btn_back_videos).performClick();
		assertTrue(p.isFinishing());
		assertTrue(SDK._ChannelPlayContext.isEmpty());
		// -1 from both shows the video and talk sessions are closed.
		assertEquals(-1, SDK.P2PGetBitrate(video));
		assertEquals(-1, SDK.P2PGetBitrate(talk));
		// The camera's frame count must not move once the player has left.
		int frames = SDK.camera(DOOR).frames;
		runFor(500);
		assertEquals(frames, SDK.camera(DOOR).frames);
	}

	@Test
	public void refusingCameraShowsTheErrorOverlay() {
		server.addDevice("DENY1009", "U1001", "Attic", "N1", true, 1);
		ActivityController<Fun_RealPlayerOpenGL> ctl = openCamera("DENY1009");
		Fun_RealPlayerOpenGL p = ctl.get();
		// The expected text is SDK's own message for this code, which both the overlay and the
		// toast must show.
		String refused = SDK.GetErrorStr(-1997);
		waitFor(() -> p.findViewById(R.id.realplayer_p2perror_txt).getVisibility() == View.VISIBLE);
		assertEquals(refused, text(p, R.id.realplayer_p2perror_txt));
		assertTrue(ShadowToast.showedToast(refused));
		// A refusal leaves no wait dialog behind, and no frame is ever drawn.
		assertFalse(waitShown());
		runFor(500);
		assertEquals(0, p.renderer.frameCount);
	}

	@Test
	public void droppedLinkReconnectsAndFramesGoOn() {
		server.addDevice("DROP1009", "U1001", "Hall", "N1", true, 1);
		Fun_RealPlayerOpenGL p = openCamera("DROP1009").get();
		waitFor(() -> p.renderer.frameCount > 3);
		// The first session is kept to check that it is closed after the drop.
		long before = SDK._sessionIdContext;
		// The wait dialog comes back when the link drops.
		waitFor(() -> waitShown());
		assertEquals(-1, SDK.P2PGetBitrate(before));
		// Reconnected means a new nonzero session exists and the wait dialog is gone.
		waitFor(() -> SDK._sessionIdContext != before && SDK._sessionIdContext != 0 && !waitShown());
		int n = p.renderer.frameCount;
		waitFor(() -> p.renderer.frameCount > n + 5);
		assertEquals(View.GONE, p.findViewById(R.id.realplayer_p2perror_txt).getVisibility());
	}
}
