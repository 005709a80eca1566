/*
 * Drives the login, registration and password screens under Robolectric against a cloud server
 * object from TestSupport. The tests check toasts, started activities, saved preferences and the
 * parameters each request carried. Each test gets a fresh server in setUp and builds its own
 * activities. Helpers type into fields and click buttons, then wait, because replies arrive
 * asynchronously and the screen reacts only after waitFor sees the expected toast or started
 * activity. Users are seeded through addUser, whose last argument marks the account as activated;
 * an unactivated account yields the not-activated toast.
 */
package com.example.tyler.HomeLink.Activity;

import static com.example.tyler.HomeLink.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.tyler.HomeLink.TestSupport;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.prefs.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import hk.com.hundredpercent.HomeLink.R;
import stubs.cloud.CloudServer;

/** Log in, remember me, auto-skip, sign-up page, register, reset and change password (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	static final String EMAIL = "amy@home.test";
	CloudServer cloud;
	Application app;

	@Before
	public void setUp() {
		cloud = TestSupport.cloud();
		app = RuntimeEnvironment.getApplication();
	}

	/** The login screen, once its push token has arrived from the InstanceID stand-in. */
	LoginActivity login() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login request carries this token, as logInOpensMenu checks, so tests wait here until
		// the activity has it before clicking.
		waitFor(() -> login.token != null);
		return login;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void logIn(LoginActivity login, String email, String password) {
		// Clearing toasts first keeps expectToast from matching the previous attempt's message;
		// logInErrors expects login_fail twice in a row, and without the reset the second wait
		// would pass at once.
		ShadowToast.reset();
		type(login, R.id.et_username, email);
		type(login, R.id.et_password, password);
		login.findViewById(R.id.btn_login).performClick();
	}

	void expectToast(int message) {
		String text = app.getString(message);
		// Polls until the newest toast equals the resource text, since the toast follows the
		// server's reply rather than the click.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	Intent started(Activity a) {
		// Waits for the start that follows an asynchronous reply, then consumes it with getNext so
		// a later call sees only later starts.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void logInOpensMenu() {
		String userId = cloud.addUser(EMAIL, "secret", "Amy", true);
		LoginActivity login = login();
		logIn(login, EMAIL, "secret");
		assertEquals(MenuActivity.class.getName(), started(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(userId, Prefs.getString(app, "USERID"));
		assertEquals("", Prefs.getString(app, "PASSWORD")); // not kept on the device
		assertEquals("30000", Prefs.getString(app, "APPINTERVAL"));
		assertEquals("ON", AppConfig.userName); // the mode the device lists read
		String token = Prefs.getString(app, "TOKEN");
		assertFalse(token.isEmpty());
		// The token saved locally must be the same one the user/login request sent to the server.
		assertEquals(token, cloud.lastParams("user/login").get("token"));
	}

	@Test
	public void logInErrors() {
		cloud.addUser(EMAIL, "secret", "Amy", true);
		cloud.addUser("new@home.test", "secret", "New", false);
		LoginActivity login = login();
		// Each case runs in turn on one screen: blank email, blank password, wrong password,
		// unknown email, unactivated account, then a server failure injected by failNext.
		logIn(login, "", "secret");
		expectToast(R.string.login_email_error);
		logIn(login, EMAIL, "");
		expectToast(R.string.login_password_error);
		logIn(login, EMAIL, "wrong");
		expectToast(R.string.login_fail);
		logIn(login, "nobody@home.test", "secret");
		expectToast(R.string.login_fail);
		logIn(login, "new@home.test", "secret");
		expectToast(R.string.login_account_not_activated);
		cloud.failNext("user/login");
		logIn(login, EMAIL, "secret");
		expectToast(R.string.login_fail_internal_server);
		// No attempt, including the final failing one, may store a user id.
		assertEquals("", Prefs.getString(app, "USERID"));
	}

	@Test
	public void rememberMeKeepsEmail() {
		cloud.addUser(EMAIL, "secret", "Amy", true);
		LoginActivity first = login();
		logIn(first, EMAIL, "secret");
		started(first);
		Prefs.clearPreserving(app); // as logout does
		LoginActivity second = login();
		assertEquals(EMAIL, text(second, R.id.et_username));
		second.findViewById(R.id.radioButton_remember).performClick(); // off
		logIn(second, EMAIL, "secret");
		started(second);
		Prefs.clearPreserving(app);
		// With remember me off, the email no longer survives the preserving clear, so a fresh
		// login screen starts blank.
		assertEquals("", text(login(), R.id.et_username));
	}

	@Test
	public void savedSessionSkipsLogin() {
		Prefs.putString(app, "USERID", "u-1");
		// Only create() runs here, not setup(): with a stored USERID the screen opens the menu and
		// finishes during onCreate, without waiting for a token.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
		assertEquals(MenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		// Skipping login must make no request to the server.
		assertTrue(cloud.requests().isEmpty());
	}

	@Test
	public void signUpOpensWebPage() {
		LoginActivity login = login();
		login.findViewById(R.id.textview_signUp).performClick();
		Intent page = shadowOf(login).getNextStartedActivity();
		String url = "https://app.example/site/register?appId=107&lang=en";
		// The sign-up address travels as the url extra, and the web view must load exactly that
		// address with JavaScript on.
		assertEquals(url, page.getStringExtra("url"));
		WebView web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get().findViewById(R.id.web_view);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void registerReturnsEmailToLogin() {
		LoginActivity login = login();
		// The started intent is kept so that receiveResult can later pair the register screen's
		// result with this request.
		login.startActivityForResult(new Intent(login, RegisterActivity.class), 99);
		Intent request = shadowOf(login).getNextStartedActivity();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, request).setup().get();
		ViewPager pager = reg.pager;
		Runnable next = () -> reg.findViewById(R.id.button_right).performClick();

		// Page 0 takes the email: an invalid one keeps the pager there with a toast, and a valid
		// one moves to page 1 for the password. Page 2 holds the confirmation and the agreement
		// box.
		type(reg, R.id.register_email, "not-an-email");
		next.run();
		assertEquals("Email invalid", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.register_email, EMAIL);
		next.run();
		assertEquals(1, pager.getCurrentItem());
		next.run();
		assertEquals("Please input your password", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.register_password, "secret");
		next.run();
		assertEquals(2, pager.getCurrentItem());
		type(reg, R.id.register_confirm_password, "other");
		next.run();
		assertEquals("Please agree terms & conditions.", ShadowToast.getTextOfLatestToast());
		reg.findViewById(R.id.agree).performClick();
		// back to page 1 clears the confirmation and the agreement; forward again and agree
		reg.findViewById(R.id.button_left).performClick();
		next.run();
		assertEquals(2, pager.getCurrentItem());
		reg.findViewById(R.id.agree).performClick();
		type(reg, R.id.register_confirm_password, "other");
		next.run();
		// With the agreement given, a mismatched confirmation is the remaining check.
		assertEquals("Confirm Password not matched.", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.register_confirm_password, "secret");
		next.run();
		assertFalse(reg.isFinishing()); // the reply decides

		// Success is shown in a dialog naming the registered email; its positive button is what
		// finishes the screen with RESULT_OK.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(EMAIL));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(reg::isFinishing);
		assertEquals(EMAIL, cloud.lastParams("user/regist").get("email"));
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		// Feeding the register result back fills the login email and leaves the password blank.
		shadowOf(login).receiveResult(request, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertEquals(EMAIL, text(login, R.id.et_username));
		assertEquals("", text(login, R.id.et_password));
	}

	@Test
	public void resetPassword() {
		cloud.addUser(EMAIL, "secret", "Amy", true);
		LoginActivity login = login();
		login.findViewById(R.id.forget_pass).performClick();
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		Runnable send = () -> reset.findViewById(R.id.forgot_password_resetBtn).performClick();
		// Three attempts run on one screen: a malformed email gets the email error, and an unknown
		// one gets user-not-found and keeps the screen open. A known one shows the reset text and
		// closes the screen.
		type(reset, R.id.tfResetEmail, "amy@");
		send.run();
		expectToast(R.string.login_email_error);
		type(reset, R.id.tfResetEmail, "nobody@home.test");
		send.run();
		expectToast(R.string.change_password_user_not_found);
		assertFalse(reset.isFinishing());
		type(reset, R.id.tfResetEmail, EMAIL);
		send.run();
		expectToast(R.string.resetPassword_body);
		assertTrue(reset.isFinishing());
		// The reset request names the account by a username parameter holding the email.
		assertEquals(EMAIL, cloud.lastParams("user/resetpwd").get("username"));
	}

	@Test
	public void changePasswordModeFromMenu() {
		// Opened with the Activity extra set to Menu, the same screen relabels its button and
		// heading as a password change.
		Intent intent = new Intent(app, ResetPasswordActivity.class).putExtra("Activity", "Menu");
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
		String change = app.getString(R.string.changePassword);
		assertEquals(change, ((Button) reset.findViewById(R.id.forgot_password_resetBtn)).getText().toString());
		assertEquals(change, text(reset, R.id.forgot_password_text));
	}
}
