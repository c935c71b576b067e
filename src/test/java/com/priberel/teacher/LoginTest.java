package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.ui.TaskmsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Logging in through the login screen against the stand-in IM server, and the auto-login at the next start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void logsInWithOrgCodeAndUserNameAndOpensTheMainScreen() throws Exception {
		AppRunner run = new AppRunner();
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		assertTrue(main instanceof TaskmsgActivity);
		Local_user user = MeansApplication.getInstance().getCurrentUser(false);
		assertEquals("zhangsan", user.getLoginname());
		assertNotNull(MeansApplication.getInstance().getSessionId());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndStaysOnTheLoginScreen() throws Exception {
		AppRunner run = new AppRunner();
		Activity login = run.startApp();
		assertNull(run.logIn(login, "demo", "zhangsan", "wrong"));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(alert);
		assertTrue(alert.isShowing());
		assertFalse(login.isFinishing());
	}
}
