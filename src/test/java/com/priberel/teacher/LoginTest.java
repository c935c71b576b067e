/*
 * Drives the app through AppRunner under Robolectric to check how logging in ends: reaching
 * TaskmsgActivity, a password the server rejects, field checks before anything is sent, auto-login
 * from the stored user, the mobile login mode, forced logout when the account is used elsewhere or
 * deleted, the upgrade offer, and session renewal. Each test builds its own AppRunner, but all
 * share the server store reached through the static AppRunner.servers, so a test that changes it
 * must restore it or use rows of its own. The private helpers poll with run.waitFor and advance
 * the main looper because several app steps are posted with a delay.
 */
package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.ui.LoginActivity;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.ServerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.server.Store;

/** Logging in through the login screen against the stand-in IM server, and the auto-login at the next start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void logsInWithOrgCodeAndUserNameAndOpensTheMainScreen() throws Exception {
		AppRunner run = new AppRunner();
		// logIn returns the activity opened after the login, or null when none opens in time, as
		// the wrong-password test relies on.
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		assertTrue(main instanceof TaskmsgActivity);
		// The current user and session id live on the application singleton, so once logIn returns
		// they can be read directly.
		Local_user user = MeansApplication.getInstance().getCurrentUser(false);
		assertEquals("zhangsan", user.getLoginname());
		assertNotNull(MeansApplication.getInstance().getSessionId());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndStaysOnTheLoginScreen() throws Exception {
		AppRunner run = new AppRunner();
		Activity login = run.startApp();
		// The rejected login opens no screen; the server's reply shows up only as the latest
		// AlertDialog.
		assertNull(run.logIn(login, "demo", "zhangsan", "wrong"));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(alert);
		assertTrue(alert.isShowing());
		assertFalse(login.isFinishing());
	}

	@Test
	public void aStoredUserWithAutoLoginIsLoggedInAgainAtTheNextStart() throws Exception {
		final AppRunner run = new AppRunner();
		Activity first = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		// the next start: the process begins again with only what the database keeps
		first.finish();
		final MeansApplication app = MeansApplication.getInstance();
		app.setSessionId(null);
		app.setCurrentUser(null);
		app.setOrg(null);
		// startApp returning TaskmsgActivity means the login screen was skipped.
		final Activity screen = run.startApp();
		assertTrue(screen instanceof TaskmsgActivity);
		// The main screen registers itself on the application only after its asynchronous setup,
		// so this polls for up to 10 s.
		assertTrue(run.waitFor(() -> app.mainActivity == screen, 10000));
		assertFalse(screen.isFinishing());
		assertNotNull(app.getSessionId());
		assertEquals("zhangsan", app.getCurrentUser(false).getLoginname());
	}

	@Test
	public void theMobileModeLogsInByMobileAndTheLoginScreenKeepsItAfterLogout() throws Exception {
		AppRunner run = new AppRunner();
		Activity login = run.startApp();
		// the mode that default_login_mode "mobile" (a build setting) gives the screen
		Field mode = LoginActivity.class.getDeclaredField("mode");
		// The field is private; it has to be changed before the click, since the test relies on
		// the click reading the mode to choose the mobile field.
		mode.setAccessible(true);
		mode.set(login, "mobile");
		((EditText) login.findViewById(R.id.edit_orgcode)).setText("demo");
		((EditText) login.findViewById(R.id.edit_mobile)).setText("13800000001");
		((EditText) login.findViewById(R.id.edit_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(run.next(10000) instanceof TaskmsgActivity);
		MeansApplication app = MeansApplication.getInstance();
		assertEquals("mobile", app.getCurrentUser(false).getLoginmode());
		// The store's user for this mobile number has id 1, which shows the login matched by
		// mobile.
		assertEquals(1, app.getCurrentUser(false).getUser_id().intValue());

		// After logout the new login screen must show the mobile row, hide the user-name row and
		// refill the number, so both the mode and the number have to outlast the logout.
		app.logout(true, "");
		Activity again = run.next(3000);
		assertTrue(again instanceof LoginActivity);
		assertTrue(again.findViewById(R.id.line_mobile).isShown());
		assertFalse(again.findViewById(R.id.line_username).isShown());
		assertEquals("13800000001", ((EditText) again.findViewById(R.id.edit_mobile)).getText().toString());
	}

	@Test
	public void emptyOrInvalidFieldsAreMarkedAndNothingIsSent() throws Exception {
		AppRunner run = new AppRunner();
		Activity login = run.startApp();
		EditText org = (EditText) login.findViewById(R.id.edit_orgcode);
		EditText name = (EditText) login.findViewById(R.id.edit_username);
		EditText password = (EditText) login.findViewById(R.id.edit_password);
		// Each click with one more field filled moves the error one field on: org code, user name
		// (empty, then the character rule), password.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入组织代码", String.valueOf(org.getError()));
		org.setText("demo");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入用户名", String.valueOf(name.getError()));
		// The space breaks the character rule that is checked once the name is non-empty.
		name.setText("zhang san");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("只能包含中文、英文字符、数字和下划线", String.valueOf(name.getError()));
		name.setText("zhangsan");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入密码", String.valueOf(password.getError()));
		// The button staying enabled and no activity starting within 500 ms show the login stopped
		// at validation.
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
		assertNull(run.next(500));
	}

	@Test
	public void loggedInElsewhereTheAppReturnsToTheLoginScreenWithTheReason() throws Exception {
		AppRunner run = new AppRunner();
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		// The other login is made only after the main screen is set up, so the forced return
		// starts from a finished main screen.
		assertTrue(shown(run, main));
		// zhangsan logs in on another phone
		AppRunner.servers.store.login(Store.reply("app", "sys", "service", "login", "orgcode", "demo", "loginname", "zhangsan",
				"password", Store.md5("123456"), "deviceId", "another-phone"), null);
		assertTrue(nextAfterDelays(run) instanceof LoginActivity);
		assertTrue(main.isFinishing());
		assertTrue(alertShows(run, "您的账号已在别处登录"));
	}

	@Test
	public void aDeletedAccountIsLoggedOutAndNotLoggedInAutomaticallyAgain() throws Exception {
		Store store = AppRunner.servers.store;
		// A copy of an existing row with a fresh id and code, so deleting it leaves the users that
		// other tests log in with untouched.
		Map<String, Object> user = new LinkedHashMap<String, Object>(store.find("users", "code", "wangwu"));
		int id = store.nextId("users");
		user.put("id", id);
		user.put("code", "zhouba");
		user.put("name", "周八");
		store.table("users").add(user);
		AppRunner run = new AppRunner();
		assertTrue(shown(run, run.logIn(run.startApp(), "demo", "zhouba", "123456")));

		store.deleteUser(id);
		assertTrue(nextAfterDelays(run) instanceof LoginActivity);
		assertTrue(alertShows(run, "您的账号已经被删除"));
		// autologin 0 in the local database for that id is what stops the next start from logging
		// the deleted user in.
		Cursor c = DBHelper.getSession(AppRunner.app(), false).getDatabase().rawQuery(
				"select autologin from local_user where user_id=?", new String[] { String.valueOf(id) });
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getInt(0));
		c.close();
	}

	@Test
	public void aNewerClientVersionOffersTheUpgradeInsteadOfLoggingIn() throws Exception {
		// The finally block puts the old version back, because later tests share the same store.
		Map<String, Object> version = Store.map(AppRunner.servers.store.values.get("clientVersion"));
		Object was = version.get("version");
		version.put("version", "9.9.9");
		try {
			final AppRunner run = new AppRunner();
			Activity login = run.startApp();
			((EditText) login.findViewById(R.id.edit_orgcode)).setText("demo");
			((EditText) login.findViewById(R.id.edit_username)).setText("zhangsan");
			((EditText) login.findViewById(R.id.edit_password)).setText("123456");
			login.findViewById(R.id.btn_login).performClick();
			assertTrue(alertShows(run, "客户端已有新的版本，需要升级！"));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// The positive button is expected to open a VIEW intent on the store's downAddress,
			// checked below.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			run.idle(300);
			Intent browser = shadowOf(AppRunner.app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(version.get("downAddress"), browser.getDataString());
			// No session id means the login did not go through.
			assertNull(MeansApplication.getInstance().getSessionId());
		} finally {
			version.put("version", was);
		}
	}

	@Test
	public void anExpiredSessionIsRenewedByLoggingInAgainAndTheCallIsRepeated() throws Exception {
		AppRunner run = new AppRunner();
		run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		final MeansApplication app = MeansApplication.getInstance();
		String expired = app.getSessionId();
		// Ending the session on the server leaves the app holding an id the server no longer
		// knows.
		AppRunner.servers.store.quit(expired);
		// A one-element array lets the lambda hand back the reply code or the exception.
		final Object[] ret = new Object[1];
		// The call blocks, so it runs on its own thread while run.waitFor keeps the app's looper
		// going for the re-login it triggers.
		Thread call = new Thread(() -> {
			try {
				ret[0] = ServerHelper.RequestService("sys", "app/getMyAppList", new HashMap<String, Object>(), app).get("code");
			} catch (Exception e) {
				ret[0] = e;
			}
		});
		call.start();
		assertTrue(run.waitFor(() -> !call.isAlive(), 15000));
		// String.valueOf also turns a caught exception into text, so that case fails here with its
		// message; a code of "0" means the repeated call succeeded.
		assertEquals("0", String.valueOf(ret[0]));
		assertNotEquals(expired, app.getSessionId());
	}

	/** The next screen that the app opens, the main looper's clock going on meanwhile (some steps are posted with a delay). */
	private static Activity nextAfterDelays(AppRunner run) throws Exception {
		// Each poll moves the main looper's clock on 50 ms, so delayed posts fire; the 5000 ms
		// limit is on polling, and the outcome is read from next(1000) alone.
		run.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return shadowOf(AppRunner.app()).peekNextStartedActivity() != null;
		}, 5000);
		return run.next(1000);
	}

	/** True once the main screen has set itself up after the login (the splash shows it after at least 2 s). */
	private static boolean shown(AppRunner run, final Activity main) throws Exception {
		// Polls for up to 5 s, which covers the splash's 2 s wait.
		return run.waitFor(() -> MeansApplication.getInstance().mainActivity == main, 5000);
	}

	/** True when the latest dialog, an alert of ApplicationHelper, shows the message. */
	private static boolean alertShows(AppRunner run, final String message) throws Exception {
		return run.waitFor(() -> {
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			// String.valueOf turns a null message into "null", so a dialog without a message
			// simply fails the match.
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		}, 10000);
	}
}
