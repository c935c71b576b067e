package com.priberel.teacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.priberel.teacher.ui.LoginActivity;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.qiaoma.tab.TeachTabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Starts the app as Android would (README: "Start the app"): the stand-in servers, MeansApplication and its
 * services, then the launcher TaskmsgActivity and each screen that it opens; prints the texts of the last
 * screen and writes a PNG of it to target/screens/start.png. With -Dlogin=orgcode/username/password it types
 * them into the login screen, taps the login button and follows the screens that this opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppRunner run = new AppRunner();
		Activity screen = run.startApp();
		String login = System.getProperty("login");
		if (login != null && screen instanceof LoginActivity) {
			// Exactly three parts are expected. Fewer parts throw ArrayIndexOutOfBoundsException,
			// and a "/" inside the password splits it.
			String[] l = login.split("/");
			// After the login, each further screen gets 3 s to open.
			for (Activity next = run.logIn(screen, l[0], l[1], l[2]); next != null; next = run.next(3000)) {
				screen = next;
			}
			run.idle(3000);
			if (screen instanceof TaskmsgActivity) {
				// Robolectric's WebView loads no page: the teach page reports itself loaded, and the main screen shows
				WebView teach = ((TeachTabFragment) ((TaskmsgActivity) screen).tabAdapter.getCurrentFragment()).webView;
				shadowOf(teach).getWebViewClient().onPageFinished(teach, shadowOf(teach).getLastLoadedUrl());
				// This moves the looper clock 3 s so that delayed posts from the loaded page run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			}
		}
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===\n" + AppRunner.texts(screen));
		System.out.println("screen written to " + AppRunner.png(screen, "start"));
	}
}
