/*
 * Drives the login screen, the region picker and the main screen through Robolectric, against the
 * CloudServer that is reached on port 9053. Picking a region stores its code and hosts.
 * Credentials lead either to Main or to a toast. A saved login skips the form, and the me tab and
 * the back key leave through confirmation sheets. Steps within a test depend on each other through
 * the COUNTRY and Info_Login preferences and the static fields of Constants, so their order
 * matters.
 */
package com.prilalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.views.Login;
import com.views.Main;
import com.views.country.CountryBean;
import com.views.country.CountryCodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;

/** Pick a region, log in, the "me" tab, log out. */
public class LoginTest extends AppTestBase {

	@Test
	public void pickRegionSavesItsHostsAndShowsTheCode() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.tv_code).performClick();
		// The login starts the picker for a result, and that request's intent is kept so the
		// result can be handed back to the same request below.
		Intent toCountry = shadowOf(login).getNextStartedActivityForResult().intent;
		CountryCodeActivity cc = launch(toCountry);
		ListView list = (ListView) cc.findViewById(R.id.country_lvcountry);
		// The region list is filled from the server after the screen is up, so the test waits for
		// all three entries.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// sorted by the English names' letters, with the side index letters set
		assertEquals("China", ((CountryBean) list.getAdapter().getItem(0)).getEn_name());
		// Position 1 is the entry with sort letter T, and tapping it below yields the code +992.
		assertEquals("T", ((CountryBean) list.getAdapter().getItem(1)).getSortLetters());
		list.performItemClick(null, 1, 1);
		// the region's hosts are asked for off the main thread, which the tap leaves at once
		assertFalse(cc.isFinishing());
		// Finishing comes only after the host lookup's reply, so the result intent is read once
		// the picker is finishing.
		waitFor(cc::isFinishing);
		Intent result = shadowOf(cc).getResultIntent();
		// Result code 1 is the code that receiveResult passes back to the login below.
		assertEquals(1, shadowOf(cc).getResultCode());
		assertEquals("+992", result.getStringExtra("ac"));
		assertEquals("+992", cc.getSharedPreferences("COUNTRY", 0).getString("ac", ""));
		// The looked-up web host is the test server's own address and port, which later requests
		// of the app read back.
		assertEquals("http://127.0.0.1:9053", cc.getSharedPreferences("COUNTRY", 0).getString("web_info", ""));
		// Only after the result reaches the login's request does its code label change to +992.
		shadowOf(login).receiveResult(toCountry, 1, result);
		assertEquals("+992", ((TextView) login.findViewById(R.id.tv_code)).getText().toString());
	}

	@Test
	public void countryListThatCannotBeLoadedSaysSo() {
		// With the server stopped, the picker's list request cannot connect. The finally block
		// restarts the server on the same port so the next tests find it at the stored host.
		server.stop();
		try {
			Robolectric.buildActivity(CountryCodeActivity.class).setup();
			waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.Err_CONNET).equals(lastToast()));
		} finally {
			server = CloudServer.start(9053);
		}
	}

	@Test
	public void countrySearchFiltersByName() {
		CountryCodeActivity cc = Robolectric.buildActivity(CountryCodeActivity.class).setup().get();
		ListView list = (ListView) cc.findViewById(R.id.country_lvcountry);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		((EditText) cc.findViewById(R.id.filter_edit)).setText("zhong");
		// The filter narrows the list as soon as the text is set, so the count is checked without
		// a wait. The three entries drop to the single CN one.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("CN", ((CountryBean) list.getAdapter().getItem(0)).getNc());
	}

	@Test
	public void loginOpensMainWithTheSavedUser() {
		Login login = typeAndLogin("alice", "alice123");
		Intent main = nextStarted(login);
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		// The server's user id for alice, U1001, is both saved in Info_Login and put in the static
		// Constants.userid.
		assertEquals("U1001", login.getSharedPreferences("Info_Login", 0).getString("sid", ""));
		assertEquals("U1001", Constants.userid);
		assertTrue(login.isFinishing());
		assertNoPasswordInUrls();
	}

	@Test
	public void loginErrorsAreToasted() {
		Login login = typeAndLogin("alice", "wrong");
		waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.Err_USER_ERROR).equals(lastToast()));
		assertNull(shadowOf(login).getNextStartedActivity());

		// An empty user name is refused before anything is sent, so its toast is asserted at once
		// without a wait.
		typeAndLogin("", "x");
		assertEquals(login.getString(R.string.Err_USER_NULL), lastToast());

		// The static host is pointed at port 1 on the loopback, which the test expects to refuse
		// the connection. A fresh Login then turns the typed login into the connection-error
		// toast.
		Constants.ETShostUrl = "http://127.0.0.1:1";
		login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_users)).setText("alice");
		((EditText) login.findViewById(R.id.login_pwds)).setText("alice123");
		login.findViewById(R.id.login_go).performClick();
		waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.Err_CONNET).equals(lastToast()));
	}

	@Test
	public void savedUserLogsInAtStart() {
		nextStarted(typeAndLogin("alice", "alice123"));
		// what is saved for the next start is not the password itself
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("Info_Login", 0).getAll().containsValue("alice123"));
		// A new Login created after a successful login goes straight to Main with nothing typed.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals(Main.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void meTabShowsTheUserAndLogOutReturnsToLogin() {
		Main main = loginAsAlice();
		main.findViewById(R.id.main_tab_my).performClick();
		assertTrue(main.findViewById(R.id.fun_my).isShown());
		assertEquals("alice", ((TextView) main.findViewById(R.id.me_name)).getText().toString());
		// the head image comes from the server's /images/users/<img>
		ImageView photo = (ImageView) main.findViewById(R.id.me_photo);
		waitFor(() -> photo.getDrawable() instanceof GlideBitmapDrawable);

		main.findViewById(R.id.btn_exit_account).performClick();
		// The sheet is the latest dialog, and its title tells the logout sheet apart from the exit
		// sheet used below.
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.logout_tip), ((TextView) sheet.findViewById(R.id.title)).getText().toString());
		sheet.findViewById(R.id.logout_confirm).performClick();
		assertTrue(main.isFinishing());
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());

		Login login = launch(toLogin);
		// After logout the login must not sign in again by itself: half a second passes with no
		// screen started, yet the user name stays in the field.
		idle(500);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("alice", ((EditText) login.findViewById(R.id.login_users)).getText().toString());
	}

	@Test
	@SuppressWarnings("removal")
	public void backKeyAsksAndExitEndsTheApp() {
		Main main = loginAsAlice();
		main.onBackPressed();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.exit_tip), ((TextView) sheet.findViewById(R.id.title)).getText().toString());
		// A one-element array lets the anonymous SecurityManager record the status. A value of -1
		// means exit was never requested.
		final int[] status = { -1 };
		SecurityManager old = System.getSecurityManager();
		// checkExit records the status and throws, so System.exit does not end the JVM running the
		// test. The empty checkPermission lets every other check pass.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException("exit");
			}

			@Override
			public void checkPermission(java.security.Permission p) {
			}
		});
		try {
			sheet.findViewById(R.id.logout_confirm).performClick();
		} finally {
			// The earlier manager is restored in finally, so later tests run under it even if the
			// click throws.
			System.setSecurityManager(old);
		}
		// Status 0 shows that the confirm button asked for exit(0). Main is also finishing and
		// started no other screen.
		assertEquals(0, status[0]);
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
