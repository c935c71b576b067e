package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.priberel.teacher.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts as Android starts it and, with no stored user, shows the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void withNoStoredUserTheLoginScreenShows() throws Exception {
		// With no stored user the first screen is the login one, in its phone-number mode.
		Activity screen = new AppRunner().startApp();
		assertTrue(screen instanceof LoginActivity);
		assertTrue(screen.findViewById(R.id.btn_login).isShown());
		assertEquals("手机号登录", ((android.widget.TextView) screen.findViewById(R.id.tv_mode)).getText().toString());
	}
}
