/*
 * Drives the smart-link add-camera flow through the app's screens under Robolectric: the add
 * chooser, the yellow-light check, the volume screen with its sound, the Wi-Fi form, the receive
 * wait and the connecting count-down. Each test reaches its screen through the private helpers.
 * They click and launch one activity after another in the order the app requires, so each helper
 * works on the activity the one before it returned. A test picks the camera that answers pairing
 * with SDK.setPairingCamera. It then polls with waitFor or waitToast until the camera's state or a
 * toast shows the outcome.
 */
package com.prilalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bean.Device;
import com.prilalix.prilalix.R;
import com.rendara.prilalix.smartlink.AddMuliActivity;
import com.rendara.prilalix.smartlink.CheckYellowLightActivity;
import com.rendara.prilalix.smartlink.ConnectingActivity;
import com.rendara.prilalix.smartlink.RaiseVolumeActivity;
import com.rendara.prilalix.smartlink.ReceiveWifiActivity;
import com.rendara.prilalix.smartlink.WifiLoginActivity;
import com.utils.Constants;
import com.views.Main;
import com.views.setting.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import P2P.SDK;
import start.StartApp;

/** Add a camera by smart link: choose the kind, prepare the camera, send the network, bound. */
public class SmartLinkTest extends AppTestBase {

	@Before
	public void hostAndCamera() {
		// Gives the host Wi-Fi a loopback address, so the add-device screens send their packets to
		// this machine.
		StartApp.Screen.onLoopback();
		// Clears the pairing camera, so a test that sets none, such as the count-down one, gets no
		// answer.
		SDK.setPairingCamera(null);
		// Registers the raise-volume sound with a 1000 ms duration and no preparation delay, so
		// the media player the volume screen creates can prepare and play under Robolectric.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.prilalix.prilalix/" + R.raw.raise_volume),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void addButtonOffersTheKinds() {
		Main main = loginAsAlice();
		main.findViewById(R.id.cloud_add).performClick();
		AddMuliActivity add = launch(nextStarted(main));
		add.findViewById(R.id.ll_layout_2).performClick();
		// Rows 2 and 3 show this same dialog object, which is why it is checked again after row 3
		// is clicked.
		Dialog rule = ShadowDialog.getLatestDialog();
		assertTrue(rule.isShowing());
		rule.findViewById(R.id.btn_pos).performClick();
		Intent web = nextStarted(add);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("download.example", web.getData().getHost());
		assertFalse(rule.isShowing());
		add.findViewById(R.id.ll_layout_3).performClick();
		assertTrue(rule.isShowing());
		// The negative button only closes the dialog; nothing is started afterwards.
		rule.findViewById(R.id.btn_neg).performClick();
		assertFalse(rule.isShowing());
		assertNull(shadowOf(add).getNextStartedActivity());

		// Row 1 moves on to the yellow-light check and finishes the chooser.
		add.findViewById(R.id.ll_layout_1).performClick();
		assertEquals(CheckYellowLightActivity.class.getName(), nextStarted(add).getComponent().getClassName());
		assertTrue(add.isFinishing());
	}

	@Test
	public void preparingTheCameraLeadsToTheWifiScreen() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects every player created from here on; the first one is the volume screen's sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		CheckYellowLightActivity check = checkLight(loginAsAlice());
		// Next stays disabled until the check box is ticked.
		assertFalse(check.findViewById(R.id.btnNext).isEnabled());
		check.findViewById(R.id.check).performClick();
		check.findViewById(R.id.btnNext).performClick();
		RaiseVolumeActivity raise = launch(nextStarted(check));
		assertTrue(players.get(0).isPlaying());

		raise.findViewById(R.id.noSound).performClick();
		Dialog picture = ShadowDialog.getLatestDialog();
		assertTrue(picture instanceof CustomDialog);
		assertEquals(raise.getString(R.string.sl_no_sound), ((TextView) picture.findViewById(R.id.tvPrompt)).getText().toString());
		// The prompt picture follows the app language: "zh" shows sl_raise_volumn, any other
		// language shows sl_raise_volumn_en.
		int image = "zh".equals(Constants.language) ? R.drawable.sl_raise_volumn : R.drawable.sl_raise_volumn_en;
		assertEquals(image, shadowOf(((ImageView) picture.findViewById(R.id.ivPrompt)).getDrawable()).getCreatedFromResId());
		// The cancel icon closes the dialog and leaves the volume screen open.
		picture.findViewById(R.id.ivCancle).performClick();
		assertFalse(picture.isShowing());

		raise.findViewById(R.id.btnNext).performClick();
		WifiLoginActivity wifi = launch(nextStarted(raise));
		// the host's Wi-Fi has no name: the empty field is refused
		wifi.findViewById(R.id.btnConnWifi).performClick();
		waitToast(R.string.sl_wifi_ssid_empty);
		assertNull(shadowOf(wifi).getNextStartedActivity());
	}

	@Test
	public void theNetworkReachesTheCameraWhichBindsToTheUser() {
		// DEV3001 is the camera that answers this pairing; its ssid and owner are read back
		// through SDK.camera.
		SDK.setPairingCamera("DEV3001");
		WifiLoginActivity wifi = wifiScreen(loginAsAlice());
		// a name with a letter of two UTF-8 bytes, and a long password: the packet's text is 128 bytes or more
		ReceiveWifiActivity receive = sendNetwork(wifi, "Café", "correct-horse-battery-staple-correct-horse-battery-staple-42");
		// the smart-link sender gave the camera the network
		waitFor(() -> "Café".equals(SDK.camera("DEV3001").ssid));
		// The network reaches the camera during the receive wait, and the binding is checked only
		// once the connecting screen runs.
		ConnectingActivity connecting = connecting(receive);
		// the ZENO packet (to 127.0.0.1:8086) carried alice's id and the same network
		waitFor(() -> "U1001".equals(SDK.camera("DEV3001").owner));
		// Success finishes the connecting screen.
		waitFor(connecting::isFinishing);
	}

	@Test
	public void aBoundCameraIsNamedAndListed() {
		SDK.setPairingCamera("DEV3002");
		Main main = loginAsAlice();
		ConnectingActivity connecting = connecting(sendNetwork(wifiScreen(main), "HomeNet", "net12345"));
		waitToast(R.string.add_device_success);
		assertTrue(connecting.isFinishing());
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// The list fills in after the toast, so it is polled rather than read once.
		waitFor(() -> listed(list, "DEV3002", "N1 Smart Camera"));
		assertTrue(list.isShown());
	}

	@Test
	public void aCameraBoundToSomeoneElseIsRefused() {
		// DEV2001 is already bound on the server under the name "Yard". The refusal must leave
		// both the camera's owner and that name unchanged.
		SDK.setPairingCamera("DEV2001");
		ConnectingActivity connecting = connecting(sendNetwork(wifiScreen(loginAsAlice()), "HomeNet", "net12345"));
		waitToast(R.string.device_already_bind);
		assertTrue(connecting.isFinishing());
		assertNull(SDK.camera("DEV2001").owner);
		assertEquals("Yard", server.deviceName("DEV2001"));
	}

	@Test
	public void noAnswerWithinTheCountDownIsAFailure() {
		// No pairing camera is set, so nothing ever answers and only the count-down can end the
		// screen.
		ConnectingActivity connecting = connecting(sendNetwork(wifiScreen(loginAsAlice()), "HomeNet", "net12345"));
		// Back asks first, and waiting on goes on adding
		connecting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		connecting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(connecting.isFinishing());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.findViewById(R.id.btnContinueWait).performClick();
		assertFalse(ask.isShowing());
		// The label drops by one for each second the main looper idles. After 1 + 118 = 119 s the
		// screen is still open, and the failure comes with the 120th second.
		int left = seconds(connecting);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(left - 1, seconds(connecting));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(118));
		assertFalse(connecting.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitToast(R.string.add_failure);
		assertTrue(connecting.isFinishing());
	}

	/** The add button and the chooser's first row. */
	private static CheckYellowLightActivity checkLight(Main main) {
		main.findViewById(R.id.cloud_add).performClick();
		AddMuliActivity add = launch(nextStarted(main));
		add.findViewById(R.id.ll_layout_1).performClick();
		return launch(nextStarted(add));
	}

	/**
	 * Goes from the main screen to the Wi-Fi form. The check box must be ticked before Next, and
	 * the volume screen's Next is clicked without touching its sound.
	 */
	private static WifiLoginActivity wifiScreen(Main main) {
		CheckYellowLightActivity check = checkLight(main);
		check.findViewById(R.id.check).performClick();
		check.findViewById(R.id.btnNext).performClick();
		RaiseVolumeActivity raise = launch(nextStarted(check));
		raise.findViewById(R.id.btnNext).performClick();
		return launch(nextStarted(raise));
	}

	/**
	 * Fills in the name and password and clicks connect; the receive screen this starts is
	 * returned launched.
	 */
	private static ReceiveWifiActivity sendNetwork(WifiLoginActivity wifi, String ssid, String pwd) {
		((EditText) wifi.findViewById(R.id.etSSID)).setText(ssid);
		((EditText) wifi.findViewById(R.id.etPassword)).setText(pwd);
		wifi.findViewById(R.id.btnConnWifi).performClick();
		return launch(nextStarted(wifi));
	}

	/** "Next" comes after 5 s and opens the connecting screen. */
	private static ConnectingActivity connecting(ReceiveWifiActivity receive) {
		// Checking that Next is off first shows that the enabling comes from the 5 s wait, not
		// from the screen's start.
		assertFalse(receive.findViewById(R.id.btn_next).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		receive.findViewById(R.id.btn_next).performClick();
		return launch(nextStarted(receive));
	}

	private static boolean listed(ListView list, String sid, String name) {
		// A null adapter counts as no rows. Each item is cast to Device and must match on both sid
		// and name.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Device d = (Device) list.getAdapter().getItem(i);
			if (sid.equals(d.getSid()) && name.equals(d.getDevname())) {
				return true;
			}
		}
		return false;
	}

	private static void waitToast(int id) {
		// The string is resolved once, then compared with the newest toast until they match.
		String text = RuntimeEnvironment.getApplication().getString(id);
		waitFor(() -> text.equals(lastToast()));
	}

	/** The count-down's "Ns". */
	private static int seconds(ConnectingActivity connecting) {
		// Drops every "s", so "57s" gives 57; any other character makes parseInt throw.
		return Integer.parseInt(text(connecting, R.id.tvCounting).replace("s", ""));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
