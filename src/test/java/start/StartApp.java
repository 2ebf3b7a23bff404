/*
 * Runs the app's login screen as a standalone program and reports what it shows. main starts the
 * cloud server on port 9053 and runs Screen through JUnit, so Robolectric hosts the activity. It
 * then prints each failure's trace, stops the server and exits with 0 only when the run succeeded.
 * Screen builds the screen, prints its visible text and renders it to a PNG.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.views.Login;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import cloud.CloudServer;

/**
 * The app's start under Robolectric, its host here: starts the cloud stand-in, launches the launcher activity,
 * prints what the screen shows and saves it as target/start.png.
 */
public class StartApp {
	public static void main(String[] args) {
		CloudServer server = CloudServer.start(9053);
		// JUnitCore honours Screen's RunWith annotation, so the test runs in Robolectric's Android
		// environment.
		Result r = JUnitCore.runClasses(Screen.class);
		for (Failure f : r.getFailures()) {
			System.out.println(f.getTrace());
		}
		// The server is stopped before System.exit, whatever the result.
		server.stop();
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {
		@Test
		public void run() throws Exception {
			onLoopback();
			// setup() takes the activity through create, start, resume and visible.
			Activity a = Robolectric.buildActivity(Login.class).setup().get();
			// Runs tasks the activity posted to the main looper, so views filled in later are
			// printed too.
			ShadowLooper.idleMainLooper();
			View root = a.getWindow().getDecorView();
			System.out.println("Screen: " + a.getClass().getName());
			print(root);
			// Measures and lays out at a fixed 720 x 1280 so the view matches the bitmap; the
			// NATIVE graphics mode is what makes draw produce real pixels.
			root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 720, 1280);
			Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			// The target directory must already exist, or FileOutputStream throws.
			File out = new File("target/start.png");
			FileOutputStream os = new FileOutputStream(out);
			// PNG is lossless, so the quality value 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			System.out.println("Saved " + out.getAbsolutePath());
		}

		/**
		 * The host's Wi-Fi is this machine's loopback (Robolectric has no DhcpInfo by default, and the add-device
		 * screen would then broadcast to 255.255.255.255): its broadcast address is 127.0.0.1.
		 */
		public static void onLoopback() {
			DhcpInfo dhcp = new DhcpInfo();
			dhcp.ipAddress = 0x0100007f;
			dhcp.netmask = -1;
			shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		}

		private static void print(View v) {
			// A hidden or gone view is skipped together with all its children.
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			if (v instanceof TextView) {
				TextView t = (TextView) v;
				// Empty text falls back to the hint in brackets; a missing hint prints as
				// "[null]".
				String text = t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]";
				System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
			}
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) {
					print(g.getChildAt(i));
				}
			}
		}
	}
}
