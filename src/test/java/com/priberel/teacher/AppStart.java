package com.priberel.teacher;

import android.app.Activity;
import android.content.Intent;

import com.priberel.teacher.ui.TaskmsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would (README: "Start the app"): the stand-in servers, MeansApplication and its
 * services, then the launcher TaskmsgActivity and each screen that it opens; prints the texts of the last
 * screen and writes a PNG of it to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppRunner run = new AppRunner();
		run.startServices();
		Activity screen = run.launch(TaskmsgActivity.class, new Intent(Intent.ACTION_MAIN));
		for (Activity next = run.next(3000); next != null; next = run.next(3000)) {
			screen = next;
		}
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===\n" + AppRunner.texts(screen));
		System.out.println("screen written to " + AppRunner.png(screen, "start"));
	}
}
