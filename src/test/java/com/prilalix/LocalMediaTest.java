/*
 * Checks the My media page against files laid out the way the player saves them. The snapshot and
 * recording helpers write real files, and openMedia reaches the page through Main's tabs. The
 * tests then read list rows, grid cells and dialogs to check grouping by date, browsing, batch
 * selection and deletion, playback, and the empty hints. The row and grid helpers read children by
 * index, so the rows must be laid out. fling and settle drive the picture browser's swipe and its
 * self-reposting animation on a stepped clock.
 */
package com.prilalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.views.Main;
import com.views.local.LocalMediaActivity;
import com.views.local.localsnap.BroGallery;
import com.views.local.localsnap.BroImageView;
import com.views.local.localsnap.BrowseAlbumActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** My media: local snapshots and recordings. */
public class LocalMediaTest extends AppTestBase {

	/** The phone has a memory card (a fresh folder per test), where the app keeps its media. */
	@Before
	public void mountCard() {
		// Runs before each test's login, so the page sees a card from the start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A small picture file (PNG data, whatever the name). */
	private static File picture(File f) {
		// Creates the month folder, or the record folder, on first use.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A 16x9 image saved as PNG; PNG is lossless, so the quality of 100 has no effect.
			Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// A write failure fails the test.
			throw new AssertionError(e);
		}
		return f;
	}

	/** A snapshot as the player saves it: ImagePath/yyyyMM/yyyyMMddHHmmss<device>.bmp. */
	private static File snapshot(String stamp, String dev) {
		// The first six digits name the month folder: "20250301093000" with "Door" gives
		// ImagePath/202503/20250301093000Door.bmp.
		return picture(new File(Constants.ImagePath + File.separator + stamp.substring(0, 6) + File.separator + stamp + dev + ".bmp"));
	}

	/** A recording as the player leaves it: RecordPath/yyyyMMddHHmmss<device>.mp4 with its .bmp cover. */
	private static File recording(String name, int size) {
		// RecordPath is joined with no separator, so it must end in one; the cover is written
		// before the video.
		picture(new File(Constants.RecordPath + name + ".bmp"));
		File f = new File(Constants.RecordPath + name + ".mp4");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Zero bytes of the given length, since only the size matters here; 10 bytes makes a
			// recording too small to play.
			out.write(new byte[size]);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return f;
	}

	/** Logs in and opens "my media" from the "me" tab. */
	private static LocalMediaActivity openMedia(Main main) {
		main.findViewById(R.id.main_tab_my).performClick();
		main.findViewById(R.id.me_myphoto).performClick();
		// launch builds the page from the intent Main started, and the idle lets its lists fill.
		LocalMediaActivity lm = launch(nextStarted(main));
		idle(100);
		return lm;
	}

	private static ListView snapshotTab(LocalMediaActivity lm) {
		// The page opens on recordings; this switches to the snapshot tab.
		lm.findViewById(R.id.local_textImg).performClick();
		idle(100);
		return (ListView) lm.findViewById(R.id.local_listView_img);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.img_listite_title)).getText().toString();
	}

	private static GridView grid(View row) {
		return (GridView) row.findViewById(R.id.img_gridview);
	}

	private static void tapCell(GridView g, int i) {
		// Index i serves as both position and id, and the cell must be a laid-out child.
		g.performItemClick(g.getChildAt(i), i, i);
	}

	private static boolean marked(GridView g, int i) {
		// A cell's check image has a drawable only while the cell is selected.
		return ((ImageView) g.getChildAt(i).findViewById(R.id.isselected)).getDrawable() != null;
	}

	private static void confirm(int button) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Makes sure the latest dialog is the delete question before a button is pressed.
		assertEquals(ask.getContext().getString(R.string.local_del_chose_ask), shadowOf(ask).getMessage().toString());
		ask.getButton(button).performClick();
	}

	@Test
	public void snapshotsAreListedByDateInGrids() {
		Main main = loginAsAlice();
		snapshot("20250301093000", "Door");
		snapshot("20250301101500", "Door");
		snapshot("20250228200000", "Garage");
		ListView list = snapshotTab(openMedia(main));
		// Three files on two days give two rows, the later day first, holding two cells and one
		// cell.
		assertEquals(2, list.getChildCount());
		assertEquals("2025-03-01", title(list.getChildAt(0)));
		assertEquals(2, grid(list.getChildAt(0)).getChildCount());
		assertEquals("2025-02-28", title(list.getChildAt(1)));
		assertEquals(1, grid(list.getChildAt(1)).getChildCount());
		assertFalse(list.getRootView().findViewById(R.id.local_img_nofile).isShown());
	}

	/** In the graphics mode the start uses, the browser decodes the pictures itself. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTapBrowsesThePicturesOneByOne() {
		Main main = loginAsAlice();
		snapshot("20250301093000", "Door");
		snapshot("20250301101500", "Door");
		snapshot("20250228200000", "Garage");
		LocalMediaActivity lm = openMedia(main);
		ListView list = snapshotTab(lm);
		// Cell 1 of the first day is the second picture of 2025-03-01, so the browser gets
		// position 1.
		tapCell(grid(list.getChildAt(0)), 1);
		Intent browse = shadowOf(lm).getNextStartedActivity();
		assertEquals(BrowseAlbumActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals(1, browse.getIntExtra("position", -1));
		BrowseAlbumActivity b = launch(browse);
		BroGallery gallery = (BroGallery) b.findViewById(R.id.bro_gallery);
		idle(100);
		assertEquals(1, gallery.getSelectedItemPosition());
		assertTrue(gallery.getSelectedView() instanceof BroImageView);
		// The gallery spans all three pictures across both days: a left swipe reaches 2 (the 02-28
		// picture), then two right swipes go back to 1 and 0.
		fling(gallery, -1);
		assertEquals(2, gallery.getSelectedItemPosition());
		fling(gallery, 1);
		assertEquals(1, gallery.getSelectedItemPosition());
		fling(gallery, 1);
		assertEquals(0, gallery.getSelectedItemPosition());
	}

	/** A quick swipe across the gallery: dir -1 to the left (next picture), 1 to the right. */
	private static void fling(View g, int dir) {
		// Swipes 200 px across the middle: dir -1 starts at center+100 and ends at center-100.
		// Four moves at 5 ms steps and the up at 25 ms make it fast.
		float y = g.getHeight() / 2f, x0 = g.getWidth() / 2f - dir * 100, x1 = g.getWidth() / 2f + dir * 100;
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int k = 1; k <= 4; k++) {
			g.dispatchTouchEvent(MotionEvent.obtain(0, 5 * k, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 4, y, 0));
		}
		g.dispatchTouchEvent(MotionEvent.obtain(0, 25, MotionEvent.ACTION_UP, x1, y, 0));
		// Runs the animation to its end before positions are read.
		settle();
	}

	/** Runs the gallery's animation (it reposts itself each step) frame by frame until it ends. */
	private static void settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// At most 500 steps of 10 ms, 5 s of clock in all; each task runs after the clock moves,
		// so the animation can progress.
		for (int k = 0; k < 500 && !looper.isIdle(); k++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			looper.runOneTask();
		}
		// An animation still running after the cap fails here.
		assertTrue(looper.isIdle());
	}

	@Test
	public void batchDeleteOfSnapshots() {
		Main main = loginAsAlice();
		File a = snapshot("20250301093000", "Door");
		File b = snapshot("20250301101500", "Door");
		File c = snapshot("20250228200000", "Garage");
		LocalMediaActivity lm = openMedia(main);
		ListView list = snapshotTab(lm);
		// Batch mode shows the delete bar and a checkbox on each day.
		lm.findViewById(R.id.btn_check_img).performClick();
		idle(100);
		View bar = lm.findViewById(R.id.localalbum_delete);
		assertTrue(bar.isShown());
		assertTrue(list.getChildAt(0).findViewById(R.id.img_listite_checkbox).isShown());
		// one picture of the first date, and the whole second date
		tapCell(grid(list.getChildAt(0)), 0);
		assertTrue(marked(grid(list.getChildAt(0)), 0));
		CheckBox day = (CheckBox) list.getChildAt(1).findViewById(R.id.img_listite_checkbox);
		assertTrue(day.isShown());
		// The day checkbox marks every cell of that day.
		day.performClick();
		idle(100);
		assertTrue(marked(grid(list.getChildAt(1)), 0));
		lm.findViewById(R.id.local_delete_iv).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		// Deletion runs after confirmation, and the list shrinks to one day.
		waitFor(() -> list.getAdapter().getCount() == 1);
		idle(100);
		// Cell 0 of the first day was b, the 10:15 picture, so the later picture comes first
		// within a day, and a stays.
		assertFalse(b.exists());
		assertFalse(c.exists());
		assertTrue(a.exists());
		assertEquals("2025-03-01", title(list.getChildAt(0)));
		assertEquals(1, grid(list.getChildAt(0)).getChildCount());
	}

	@Test
	public void recordingsAreListedPlayedAndDeleted() {
		Main main = loginAsAlice();
		File older = recording("20250301090000Door", 4096);
		File newer = recording("20250302120000Door", 4096);
		recording("20250228080000Door", 10);
		LocalMediaActivity lm = openMedia(main);
		ListView list = (ListView) lm.findViewById(R.id.local_listView_video);
		// Three recordings, newest first by name: 0302, 0301, 0228.
		assertEquals(3, list.getChildCount());
		assertEquals("20250302120000Door", ((TextView) list.getChildAt(0).findViewById(R.id.video_item_name)).getText().toString());
		assertEquals("20250301090000Door", ((TextView) list.getChildAt(1).findViewById(R.id.video_item_name)).getText().toString());
		// A tap asks the system to view the .mp4 by its file URI, with type video/mp4.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent play = shadowOf(lm).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(older), play.getData());
		assertEquals("video/mp4", play.getType());
		// a recording stopped at once holds nothing to play
		list.performItemClick(list.getChildAt(2), 2, 2);
		idle(100);
		// The 10-byte file gets the small-file tip and starts nothing.
		assertEquals(lm.getString(R.string.local_smalfile_tip), lastToast());
		assertNull(shadowOf(lm).getNextStartedActivity());

		// The same button turns on batch mode for recordings, so a tap now marks the row instead
		// of playing it.
		lm.findViewById(R.id.btn_check_img).performClick();
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle(100);
		assertTrue(list.getChildAt(0).findViewById(R.id.video_item_check).isShown());
		lm.findViewById(R.id.local_video_delete_iv).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertFalse(newer.exists());
		// Deleting a recording also deletes its .bmp cover.
		assertFalse(new File(Constants.RecordPath + "20250302120000Door.bmp").exists());
		assertTrue(older.exists());
	}

	@Test
	public void emptyFoldersShowTheHint() {
		LocalMediaActivity lm = openMedia(loginAsAlice());
		// The recordings empty hint is visible on open, before the snapshot tab is chosen.
		assertTrue(lm.findViewById(R.id.local_video_nofile).isShown());
		ListView list = snapshotTab(lm);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(lm.findViewById(R.id.local_img_nofile).isShown());
	}

	@Test
	public void batchSelectionOfSnapshots() {
		Main main = loginAsAlice();
		File a = snapshot("20250301093000", "Door");
		File b = snapshot("20250301101500", "Door");
		LocalMediaActivity lm = openMedia(main);
		ListView list = snapshotTab(lm);
		lm.findViewById(R.id.btn_check_img).performClick();
		idle(100);
		// nothing selected: delete asks nothing
		lm.findViewById(R.id.local_delete_iv).performClick();
		// Null means no dialog was shown during the test.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// picking every picture of a date checks the date; dropping one unchecks it
		tapCell(grid(list.getChildAt(0)), 0);
		tapCell(grid(list.getChildAt(0)), 1);
		idle(100);
		// The checkbox is looked up again after each idle, to read the row as it is now shown.
		CheckBox day = (CheckBox) list.getChildAt(0).findViewById(R.id.img_listite_checkbox);
		assertTrue(day.isChecked());
		tapCell(grid(list.getChildAt(0)), 1);
		idle(100);
		day = (CheckBox) list.getChildAt(0).findViewById(R.id.img_listite_checkbox);
		assertFalse(day.isChecked());
		assertFalse(marked(grid(list.getChildAt(0)), 1));
		// cancel keeps the files
		lm.findViewById(R.id.local_delete_iv).performClick();
		confirm(DialogInterface.BUTTON_NEGATIVE);
		idle(100);
		// Cancel leaves both files in place.
		assertTrue(a.exists() && b.exists());
		// leaving batch mode drops the marks, and a tap browses again
		lm.findViewById(R.id.btn_check_img).performClick();
		idle(100);
		// Leaving batch mode hides the delete bar.
		assertFalse(lm.findViewById(R.id.localalbum_delete).isShown());
		assertFalse(marked(grid(list.getChildAt(0)), 0));
		assertFalse(list.getChildAt(0).findViewById(R.id.img_listite_checkbox).isShown());
		tapCell(grid(list.getChildAt(0)), 0);
		assertEquals(BrowseAlbumActivity.class.getName(), shadowOf(lm).getNextStartedActivity().getComponent().getClassName());
	}
}
