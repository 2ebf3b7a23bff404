package com.prilalix;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.widget.EditText;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.views.Login;
import com.views.Fun_Cloud;
import com.views.Main;
import com.views.opengl.Fun_RealPlayerOpenGL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import P2P.SDK;

import cloud.CloudServer;

/** Runs the app under Robolectric against the cloud stand-in on 127.0.0.1:9053 (one per test class). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static CloudServer server;

	@BeforeClass
	public static void startServer() {
		server = CloudServer.start(9053);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void resetServer() {
		server.reset();
		Constants.hostUrl = Constants.ETShostUrl = Constants.TempHostUrl = "http://ets.vendor.example:9053";
	}

	/**
	 * Each test starts as a new app process would, with no camera playing or being opened, and software decoding: under Robolectric a player page that an
	 * earlier test left open stays Fun_RealPlayerOpenGL.instance, and while isPlay holds, a tapped push stops that page
	 * in place of the one this test opened.
	 */
	@Before
	public void noCameraPlaying() {
		Fun_RealPlayerOpenGL.isPlay = false;
		Fun_RealPlayerOpenGL.isGpu = false;
		Fun_Cloud._isOpen = true;
	}

	/**
	 * Player pages this test opened. Robolectric keeps a page alive after the test, and its decoder thread, which loops
	 * without rest while no picture comes, would take the CPU from the next tests' cameras.
	 */
	protected static final List<ActivityController<? extends Activity>> players = new ArrayList<>();

	/** The camera stand-in's links are static: close them so no test sees another's; the user leaves each player. */
	@After
	public void closeCameraLinks() {
		for (ActivityController<? extends Activity> c : players) {
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		players.clear();
		SDK.UnInit();
	}

	/**
	 * Lets the app run as on a device until the condition holds: the main looper's clock goes on with the real one
	 * (background threads post back to it).
	 */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** No password travels in a URL, where server and proxy logs keep it. */
	protected static void assertNoPasswordInUrls() {
		for (String line : server.requestLog()) {
			assertFalse(line, line.matches("(?i).*(pwd|password)=.*"));
		}
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for the activity to start another one and returns that intent. */
	protected static Intent nextStarted(Activity a) {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * The user taps a push notification: the push service sends the opened action to this app's package, which
	 * reaches the receiver the manifest declares for it (on the main looper).
	 */
	protected static void pushOpened(Context context, String title, String summary, String extraMap) {
		Intent intent = new Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED);
		intent.setPackage(context.getPackageName());
		intent.putExtra(MessageReceiver.EXTRA_TITLE, title);
		intent.putExtra(MessageReceiver.EXTRA_SUMMARY, summary);
		intent.putExtra(MessageReceiver.EXTRA_EXTRA_MAP, extraMap);
		context.sendBroadcast(intent);
	}

	protected static Login typeAndLogin(String user, String pwd) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_users)).setText(user);
		((EditText) login.findViewById(R.id.login_pwds)).setText(pwd);
		login.findViewById(R.id.login_go).performClick();
		return login;
	}

	/** Another user logs in on this phone: the saved user's automatic login would race the typed one, so it is off. */
	protected static Main otherUserLogsIn(String user, String pwd) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Info_Set", 0).edit().putString("zddl", "off").commit();
		return launch(nextStarted(typeAndLogin(user, pwd)));
	}

	/** Logs alice in and opens the main window as Login does. */
	protected static Main loginAsAlice() {
		return launch(nextStarted(typeAndLogin("alice", "alice123")));
	}

	/** Builds and shows the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> ctl = Robolectric.buildActivity(c, intent).setup();
			if (ctl.get() instanceof Fun_RealPlayerOpenGL) {
				players.add(ctl);
			}
			return ctl.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
