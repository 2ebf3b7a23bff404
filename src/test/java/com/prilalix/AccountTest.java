/*
 * Drives the account screens under Robolectric against the server that AppTestBase starts, by
 * clicking real views and following each started intent with nextStarted and launch. Each test
 * checks the result on screen (toasts, field text, the next activity) and on the server
 * (passwordMatches, userExists, mailCode, the request log). The private helpers chain in order:
 * mailScreen reaches the e-mail screen, askCode asks for a code, enterCode carries it on to the
 * set-password screen, and setPassword finishes there. Every toast check resets ShadowToast before
 * its click, so an older toast with the same text cannot end the wait early.
 */
package com.prilalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.prilalix.prilalix.R;
import com.utils.MD5Util;
import com.views.Login;
import com.views.Main;
import com.views.ModifyPasswordActivity;
import com.views.NewDetailAbout;
import com.views.NewDetailEdit;
import com.views.NewDetailHelp;
import com.views.NewRegActivity;
import com.views.NewRegMailActivity;
import com.views.NewRegSetPwdActivity;
import com.views.help.Feedback;
import com.views.help.NetWaiter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Register by e-mail, retrieve a password, personal settings, change password, help and about. */
public class AccountTest extends AppTestBase {
	/**
	 * An address with no account after resetServer; only the registration tests create one for it.
	 */
	private static final String CAROL = "carol@example.com";
	/**
	 * The e-mail of the existing "alice" account, so the register screen refuses it as used, and a
	 * reset sent to it changes the password of "alice".
	 */
	private static final String ALICE = "alice@example.com";

	@Test
	public void registerByEmailMakesAnAccountThatLogsIn() {
		// The register link passes type "register" to NewRegActivity; the forgot link below passes
		// "retrievePwd" instead.
		NewRegMailActivity mail = mailScreen(R.id.login_register, "register");
		askCode(mail, CAROL, R.string.register_send_vcode);
		// mailCode reads the code the server mailed, so the test types what the user would read.
		NewRegSetPwdActivity setPwd = enterCode(mail, server.mailCode(CAROL));
		setPassword(setPwd, "carol123", R.string.acc_register_success);
		assertTrue(server.passwordMatches(CAROL, "carol123"));
		assertMain(typeAndLogin(CAROL, "carol123"));
		assertNoPasswordInUrls();
	}

	@Test
	public void retrievePasswordReplacesTheOldOne() {
		NewRegMailActivity mail = mailScreen(R.id.login_fogot, "retrievePwd");
		askCode(mail, ALICE, R.string.register_send_vcode);
		NewRegSetPwdActivity setPwd = enterCode(mail, server.mailCode(ALICE));
		setPassword(setPwd, "alice456", R.string.acc_reset_pwd_success);
		// The old password is now refused with Err_USER_ERROR before the new one is tried.
		typeAndLogin("alice", "alice123");
		waitToast(R.string.Err_USER_ERROR);
		assertMain(typeAndLogin("alice", "alice456"));
	}

	@Test
	public void personalSettingsSwitchesAreObeyedByLogin() {
		NewDetailEdit edit = openFromMe(loginAsAlice(), R.id.me_mysetting);
		// One tap turns zddl_switch off; the fresh Login below then starts nothing by itself.
		edit.findViewById(R.id.zddl_switch).performClick();
		// startLogin runs the main looper for 300 ms of real time, long enough for an automatic
		// login to have started an activity.
		Login login = startLogin();
		assertNull(shadowOf(login).getNextStartedActivity());
		// remembered as the digest the login sends
		assertEquals(MD5Util.MD5(MD5Util.MD5("alice123")), text(login, R.id.login_pwds));

		// With bcmm_switch off as well, the next Login's password field stays empty.
		edit.findViewById(R.id.bcmm_switch).performClick();
		assertEquals("", text(startLogin(), R.id.login_pwds));

		// auto-login needs the remembered password: switching it on switches both on
		edit.findViewById(R.id.zddl_switch).performClick();
		assertMain(startLogin());

		edit.findViewById(R.id.rl_modify_pwd).performClick();
		// The same settings screen also opens ModifyPasswordActivity.
		assertEquals(ModifyPasswordActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
	}

	@Test
	public void changePasswordLetsTheNewOneLogIn() {
		NewDetailEdit edit = openFromMe(loginAsAlice(), R.id.me_mysetting);
		edit.findViewById(R.id.rl_modify_pwd).performClick();
		ModifyPasswordActivity modify = launch(nextStarted(edit));
		changePassword(modify, "alice123", "alice456", "alice456", R.string.pwd_mofiSucc);
		// Only a successful change finishes the screen; the failure test below checks it stays
		// open.
		assertTrue(modify.isFinishing());
		assertTrue(server.passwordMatches("alice", "alice456"));
		// the next start logs in by itself with the saved password
		assertMain(startLogin());
		assertMain(typeAndLogin("alice", "alice456"));
		assertNoPasswordInUrls();
	}

	@Test
	public void helpShowsTheFeedbackAndOnlineServicePages() {
		NewDetailHelp help = openFromMe(loginAsAlice(), R.id.me_myfeedback);
		// The idle lets the fragment transaction run before ui_container is read.
		idle(100);
		Fragment page = help.getSupportFragmentManager().findFragmentById(R.id.ui_container);
		assertTrue(page instanceof Feedback);
		assertTrue(page.getView().isShown());
		help.findViewById(R.id.tv_right).performClick();
		idle(100);
		assertTrue(help.getSupportFragmentManager().findFragmentById(R.id.ui_container) instanceof NetWaiter);
	}

	@Test
	public void aboutShowsTheAppVersion() {
		NewDetailAbout about = openFromMe(loginAsAlice(), R.id.me_aboutmanniu);
		// Both texts come from format resources, with version name "1.0" and version code 1.
		assertEquals(about.getString(R.string.acc_about_version, "1.0"), text(about, R.id.app_version));
		assertEquals(about.getString(R.string.acc_about_version_code, 1), text(about, R.id.about_version_code));
	}

	@Test
	public void mailCodesAreRefusedForUsedOrMalformedAddressesAndAWrongCodeStops() {
		NewRegMailActivity mail = mailScreen(R.id.login_register, "register");
		// The first refusal: an address that already has an account.
		askCode(mail, ALICE, R.string.register_email_used);
		// passes the app's pattern, refused by the server (code 914)
		askCode(mail, "carol@mail_box.com", R.string.register_email_invalid);
		// The server mailed nothing to the address it refused.
		assertNull(server.mailCode("carol@mail_box.com"));
		askCode(mail, "carol@", R.string.register_email_invalid);

		// no code was sent to this address yet
		((EditText) mail.findViewById(R.id.et_mail)).setText(CAROL);
		((EditText) mail.findViewById(R.id.et_reg_pwd)).setText("123456");
		// Reset so the wait below can only match a toast this click produced.
		ShadowToast.reset();
		mail.findViewById(R.id.btn_reg_mail).performClick();
		waitToast(R.string.register_wrongcode);
		assertNull(shadowOf(mail).getNextStartedActivity());

		// the server, which alone knows the code, refuses a wrong one at the last step
		askCode(mail, CAROL, R.string.register_send_vcode);
		// Adding "9" makes the code wrong; enterCode still passes it on unchanged as "vcode", so
		// the refusal can only come from the server.
		NewRegSetPwdActivity setPwd = enterCode(mail, server.mailCode(CAROL) + "9");
		((EditText) setPwd.findViewById(R.id.et_reg_pwd1)).setText("carol123");
		((EditText) setPwd.findViewById(R.id.et_confirm_pwd)).setText("carol123");
		setPwd.findViewById(R.id.confirm_pwd).performClick();
		// The toast carries the status 403 as a format argument, so it is matched as text, not
		// through waitToast, which takes no arguments.
		String refused = setPwd.getString(R.string.acc_setpwd_fail, 403);
		waitFor(() -> refused.equals(lastToast()));
		assertFalse(setPwd.isFinishing());
		// The refused step left the server without an account for the address.
		assertFalse(server.userExists(CAROL));
	}

	@Test
	public void changePasswordChecksTheFieldsAndRefusesAWrongOldOne() {
		NewDetailEdit edit = openFromMe(loginAsAlice(), R.id.me_mysetting);
		edit.findViewById(R.id.rl_modify_pwd).performClick();
		ModifyPasswordActivity modify = launch(nextStarted(edit));
		// Format is checked on the old field as well as the new one ("alice", then "alicebob").
		changePassword(modify, "alice", "alice456", "alice456", R.string.pwd_formatDesc);
		changePassword(modify, "alice123", "alicebob", "alicebob", R.string.pwd_formatDesc);
		changePassword(modify, "alice123", "alice123", "alice123", R.string.pwd_newidentical);
		changePassword(modify, "alice123", "alice456", "alice789", R.string.pwd_confrimNoMatch);
		// Only the wrong old password passes the screen's own checks; pwd_error is its refusal,
		// and the stored password stays "alice123".
		changePassword(modify, "alice999", "alice456", "alice456", R.string.pwd_error);
		assertFalse(modify.isFinishing());
		assertTrue(server.passwordMatches("alice", "alice123"));
	}

	/** Login's register or forgot link, through NewRegActivity to the e-mail screen. */
	private static NewRegMailActivity mailScreen(int link, String type) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(link).performClick();
		// nextStarted waits up to 20 s for Login to start NewRegActivity, which passes the type on
		// and then starts the e-mail screen.
		Intent reg = nextStarted(login);
		assertEquals(NewRegActivity.class.getName(), reg.getComponent().getClassName());
		assertEquals(type, reg.getStringExtra("type"));
		NewRegActivity chooser = launch(reg);
		return launch(nextStarted(chooser));
	}

	private static void askCode(NewRegMailActivity mail, String address, int toast) {
		((EditText) mail.findViewById(R.id.et_mail)).setText(address);
		ShadowToast.reset();
		// btn_hide is the click that requests the mail code.
		mail.findViewById(R.id.btn_hide).performClick();
		waitToast(toast);
	}

	private static NewRegSetPwdActivity enterCode(NewRegMailActivity mail, String code) {
		((EditText) mail.findViewById(R.id.et_reg_pwd)).setText(code);
		mail.findViewById(R.id.btn_reg_mail).performClick();
		Intent next = nextStarted(mail);
		// The code leaves the e-mail screen unchanged as the "vcode" extra.
		assertEquals(code, next.getStringExtra("vcode"));
		return launch(next);
	}

	private static void setPassword(NewRegSetPwdActivity setPwd, String pwd, int toast) {
		((EditText) setPwd.findViewById(R.id.et_reg_pwd1)).setText(pwd);
		((EditText) setPwd.findViewById(R.id.et_confirm_pwd)).setText(pwd);
		setPwd.findViewById(R.id.confirm_pwd).performClick();
		waitToast(toast);
		// A successful set finishes the screen, so the caller can go on to log in.
		assertTrue(setPwd.isFinishing());
	}

	private static void changePassword(ModifyPasswordActivity modify, String old, String pwd, String repeat, int toast) {
		((EditText) modify.findViewById(R.id.et_old_pwd)).setText(old);
		((EditText) modify.findViewById(R.id.et_new_pwd)).setText(pwd);
		((EditText) modify.findViewById(R.id.et_new_pwd_repeat)).setText(repeat);
		ShadowToast.reset();
		modify.findViewById(R.id.tv_completes).performClick();
		waitToast(toast);
	}

	/** The "me" tab's row opens its screen. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T openFromMe(Main main, int row) {
		main.findViewById(R.id.main_tab_my).performClick();
		main.findViewById(row).performClick();
		// Unchecked cast: the caller's type must match the activity the row starts.
		return (T) launch(nextStarted(main));
	}

	/** The app starts again (the README's start). */
	private static Login startLogin() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		idle(300);
		return login;
	}

	private static void assertMain(Login login) {
		// Waits for the Login to start an activity and requires it to be Main.
		assertEquals(Main.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	private static void waitToast(int id) {
		// Resolved once, then compared with each newest toast until it matches or waitFor times
		// out.
		String text = RuntimeEnvironment.getApplication().getString(id);
		waitFor(() -> text.equals(lastToast()));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
