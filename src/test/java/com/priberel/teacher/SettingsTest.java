/*
 * Covers the settings centre and the settings that the web "我的" page opens through its bridge:
 * password change, notification switches, the update check, motto and feedback. Each test logs in
 * with logIn, which also records the application object in app. The tests then drive screens with
 * run.next or run.launch and check the results both in the app's state and in
 * AppRunner.servers.store. That server state lasts beyond a single test. So restoreServer puts the
 * seed password back after each test, and the version test restores the value it changed in a
 * finally block.
 */
package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.priberel.teacher.plugin.WebInterface;
import com.priberel.teacher.ui.LoginActivity;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.qiaoma.tab.MyTabFragment;
import com.priberel.teacher.ui.set.AboutActivity;
import com.priberel.teacher.ui.set.ChangePassActivity;
import com.priberel.teacher.ui.set.SetCenterActivity;
import com.priberel.teacher.ui.set.SetChatActivity;
import com.priberel.teacher.ui.set.SetContactActivity;
import com.priberel.teacher.ui.set.SetFeedbackActivity;
import com.priberel.teacher.ui.set.SetMottoActivity;
import com.priberel.teacher.ui.set.SetNotifyActivity;
import com.priberel.teacher.ui.set.SetPermissionsActivity;
import com.priberel.teacher.util.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.server.Store;

/** Jobs 45 and 46: the settings centre and the settings that the web "我的" page opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Shared with the helpers, so logIn has to run before myPage or any wait.
	 */
	private AppRunner run;
	private MeansApplication app;

	private TaskmsgActivity logIn() throws Exception {
		run = new AppRunner();
		final TaskmsgActivity main = (TaskmsgActivity) run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		app = MeansApplication.getInstance();
		// myPage reads tabAdapter, so the test waits until the main screen has built it.
		assertTrue(run.waitFor(() -> main.tabAdapter != null, 5000));
		return main;
	}

	/** The bridge of the web "我的" page. */
	private WebInterface myPage(TaskmsgActivity main) throws Exception {
		// Switching to the "my" tab creates its fragment. The idle lets the fragment's view and
		// WebView exist before they are looked up.
		main.findViewById(R.id.main_tab_my).performClick();
		run.idle(500);
		MyTabFragment my = (MyTabFragment) main.tabAdapter.getCurrentFragment();
		WebView w = (WebView) my.getView().findViewById(R.id.webview);
		// The test calls the Java object registered on that WebView under "WebInterface" directly,
		// the way the page's script would.
		return (WebInterface) shadowOf(w).getJavascriptInterface("WebInterface");
	}

	/**
	 * Looks up the server's user row by code. restoreServer writes the password back through the
	 * map this returns.
	 */
	private static Map<String, Object> zhangsan() {
		return AppRunner.servers.store.find("users", "code", "zhangsan");
	}

	/**
	 * Runs after every test, whether it passed or failed. The null check covers a test that
	 * stopped before any server was created. The store keeps MD5 hashes of passwords, so the seed
	 * password is written back hashed.
	 */
	@After
	public void restoreServer() {
		// the stand-in servers outlive the test: give back the seed's password
		if (AppRunner.servers != null)
			zhangsan().put("password", Store.md5("123456"));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static CharSequence error(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getError();
	}

	/**
	 * Checks the new password in three places: the server row, the local user table and an actual
	 * login.
	 */
	@Test
	public void aChangedPasswordIsTheOneTheNextLoginNeeds() throws Exception {
		TaskmsgActivity main = logIn();
		WebInterface my = myPage(main);
		// The bridge accepts relaxed JSON with unquoted keys and single-quoted values.
		my.openSetting("{type:'updatePassword'}");
		Activity change = run.next(3000);
		assertTrue(change instanceof ChangePassActivity);
		type(change, R.id.edit_oldPass, "123456");
		type(change, R.id.edit_newPass, "abc789");
		type(change, R.id.edit_rePass, "abc789");
		change.findViewById(R.id.btn_ok).performClick();
		// The screen closes only after the server has accepted the change, so the server row can
		// be checked right after.
		assertTrue(run.waitFor(change::isFinishing, 5000));
		// the server keeps the new one, and so does the app for its next automatic login
		assertEquals(Store.md5("abc789"), zhangsan().get("password"));
		String id = app.getCurrentUser(false).getId();
		// The local user table, keyed by the current user's id, holds the new password as typed.
		// Automatic login uses that copy.
		assertEquals("abc789", DBHelper.getSession(app, true).getLocal_userDao().load(id).getPassword());

		// log out from the page and log in again with the new password
		my.openSetting("{type:'exit'}");
		Activity login = run.next(3000);
		assertTrue(login instanceof LoginActivity);
		// A successful login with the new password returns the main screen.
		assertTrue(run.logIn(login, "demo", "zhangsan", "abc789") instanceof TaskmsgActivity);
	}

	/**
	 * Each bad input puts an error on its own field and nothing reaches the server.
	 */
	@Test
	public void aWrongOldPasswordOrADifferentRepeatIsRefusedBeforeTheServer() throws Exception {
		logIn();
		Activity change = run.launch(ChangePassActivity.class, new Intent(app, ChangePassActivity.class));
		type(change, R.id.edit_oldPass, "111111");
		type(change, R.id.edit_newPass, "abc789");
		type(change, R.id.edit_rePass, "abc789");
		change.findViewById(R.id.btn_ok).performClick();
		assertEquals("输入的旧密码不正确", String.valueOf(error(change, R.id.edit_oldPass)));

		type(change, R.id.edit_oldPass, "123456");
		// Old password now right, repeat different: the error moves to the repeat field.
		type(change, R.id.edit_rePass, "abc780");
		change.findViewById(R.id.btn_ok).performClick();
		assertEquals("两次输入的新密码不一致", String.valueOf(error(change, R.id.edit_rePass)));

		// With the new password empty, its own error is shown even though the repeat ("abc780")
		// still differs. So the empty check wins over the mismatch check.
		type(change, R.id.edit_newPass, "");
		change.findViewById(R.id.btn_ok).performClick();
		assertEquals("请输入新密码", String.valueOf(error(change, R.id.edit_newPass)));

		// The idle gives any stray request time to run before the test asserts that the screen
		// stayed open and the server hash is unchanged.
		run.idle(500);
		assertFalse(change.isFinishing());
		assertEquals(Store.md5("123456"), zhangsan().get("password"));
	}

	@Test
	public void notificationSettingsSurviveARestart() throws Exception {
		logIn();
		SetCenterActivity center = run.launch(SetCenterActivity.class, new Intent(app, SetCenterActivity.class));
		center.onSetMessageClick(null);
		Activity notify = run.next(3000);
		assertTrue(notify instanceof SetNotifyActivity);
		Switch sound = (Switch) notify.findViewById(R.id.switch_notify_sound);
		Switch noDisturb = (Switch) notify.findViewById(R.id.switch_noDisturb);
		// Sound and no-disturb are both on by default. The no-disturb start row is shown only
		// while no-disturb is on.
		assertTrue(sound.isChecked());
		assertTrue(noDisturb.isChecked());
		assertTrue(notify.findViewById(R.id.line_noDisturb_start).isShown());
		sound.performClick();
		noDisturb.performClick();
		assertFalse(notify.findViewById(R.id.line_noDisturb_start).isShown());

		// a new start of the app: nothing kept in memory, the user and settings come from the database
		for (Activity a : app.activities.toArray(new Activity[0]))
			a.finish();
		// Clearing the session, the user and the two static database handles (through reflection)
		// makes the next start read everything from the database again.
		app.setSessionId(null);
		app.setCurrentUser(null);
		reset(DBHelper.class, "db");
		reset(DBHelper.class, "pushDb");
		// With a stored user, starting the app lands on the main screen and logs in automatically.
		Activity main = run.startApp();
		assertTrue(main instanceof TaskmsgActivity);
		assertTrue(run.waitFor(() -> app.getSessionId() != null, 10000));
		// Settings are kept as strings. Vibration was never touched, so it stays "true".
		assertEquals("false", app.getCurrentUser(false).settings.get("notifySound").getValue());
		assertEquals("true", app.getCurrentUser(false).settings.get("notifyVibrating").getValue());

		center = run.launch(SetCenterActivity.class, new Intent(app, SetCenterActivity.class));
		center.onSetMessageClick(null);
		notify = run.next(3000);
		assertFalse(((Switch) notify.findViewById(R.id.switch_notify_sound)).isChecked());
		assertFalse(((Switch) notify.findViewById(R.id.switch_noDisturb)).isChecked());
		assertTrue(((Switch) notify.findViewById(R.id.switch_notify_vibrating)).isChecked());
	}

	/**
	 * Sets a static field to null. The null target in f.set works only for static fields.
	 */
	private static void reset(Class<?> c, String field) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void anUpdateIsOfferedWhenTheServerHasANewerVersion() throws Exception {
		TaskmsgActivity main = logIn();
		Map<String, Object> version = Store.map(AppRunner.servers.store.values.get("clientVersion"));
		// Map.put returns the seeded value, which the finally block puts back. "1.0.017" is newer
		// than the "1.0.016" that the settings centre shows.
		Object seeded = version.put("version", "1.0.017");
		try {
			myPage(main).openSetting("{type:'updateVersion'}");
			final Intent[] found = new Intent[1];
			// getNextStartedActivity removes each intent it returns, so the assignment keeps the
			// first one for the checks below.
			assertTrue(run.waitFor(() -> (found[0] = shadowOf(AppRunner.app()).getNextStartedActivity()) != null, 5000));
			assertEquals(Intent.ACTION_VIEW, found[0].getAction());
			// The offered update opens the server's download address as a VIEW intent.
			assertEquals(version.get("downAddress"), found[0].getDataString());
		} finally {
			version.put("version", seeded);
		}
	}

	@Test
	public void theSettingsCentreOpensItsScreensAndSavesMottoAndFeedback() throws Exception {
		logIn();
		SetCenterActivity center = run.launch(SetCenterActivity.class, new Intent(app, SetCenterActivity.class));
		assertEquals("1.0.016", ((TextView) center.findViewById(R.id.tv_version)).getText().toString());
		// The change-password row is shown and the private-service row is hidden for this user.
		assertTrue(center.findViewById(R.id.line_set_changepass).isShown());
		assertFalse(center.findViewById(R.id.line_set_priservice).isShown());
		// Each entry pairs a public click handler of the centre with the activity that handler
		// must start.
		Object[][] entries = { { "onSetChatClick", SetChatActivity.class }, { "onSetContactClick", SetContactActivity.class },
				{ "onSetMessageClick", SetNotifyActivity.class }, { "onPermissionsClick", SetPermissionsActivity.class },
				{ "onAboutClick", AboutActivity.class }, { "onChangePasswordClick", ChangePassActivity.class },
				{ "onSetFeedbackClick", SetFeedbackActivity.class }, { "onMottoClick", SetMottoActivity.class } };
		for (Object[] e : entries) {
			// Called by reflection with a null view.
			SetCenterActivity.class.getMethod((String) e[0], View.class).invoke(center, (View) null);
			// Taking the next started intent removes it from the queue, so each round sees only
			// the intent its own click started.
			Intent i = shadowOf(AppRunner.app()).getNextStartedActivity();
			assertEquals(((Class<?>) e[1]).getName(), i.getComponent().getClassName());
		}

		// the motto goes to the server and to the current user
		Activity motto = run.launch(SetMottoActivity.class, new Intent(app, SetMottoActivity.class));
		type(motto, R.id.edit_motto, "每天进步一点");
		motto.findViewById(R.id.btn_ok).performClick();
		assertTrue(run.waitFor(motto::isFinishing, 5000));
		// The motto is checked both in the server row and on the app's current user.
		assertEquals("每天进步一点", zhangsan().get("motto"));
		assertEquals("每天进步一点", app.getCurrentUser(false).getMotto());

		// feedback is kept by the server
		Activity feedback = run.launch(SetFeedbackActivity.class, new Intent(app, SetFeedbackActivity.class));
		feedback.findViewById(R.id.btn_more).performClick();
		// Submitting with an empty text sets an error on the field and keeps the screen open.
		assertEquals("请输入反馈内容", String.valueOf(error(feedback, R.id.edit_content)));
		type(feedback, R.id.edit_content, "希望增加班级相册");
		feedback.findViewById(R.id.btn_more).performClick();
		assertTrue(run.waitFor(feedback::isFinishing, 5000));
		java.util.List<Map<String, Object>> rows = AppRunner.servers.store.table("feedback");
		// The feedback text is expected in the last row of the server's feedback table.
		assertEquals("希望增加班级相册", rows.get(rows.size() - 1).get("content"));
	}
}
