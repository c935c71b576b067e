package com.priberel.teacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.StandInServers;

/**
 * Runs the app under Robolectric as Android would: the stand-in servers, the services and activities that the
 * app starts, the main looper together with the app's own threads, and what the screen shows.
 */
public class AppRunner {
	public static StandInServers servers;
	private static Runnable stopServers;

	public final List<Service> services = new ArrayList<Service>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();

	public AppRunner() throws Exception {
		// each test has a new application and data folder, while the app's static fields outlive it
		reset(com.priberel.teacher.util.DBHelper.class, "db", "pushDb");
		reset(com.priberel.teacher.util.BroadcastHelper.class, "instance");
		reset(com.priberel.teacher.util.DialogHelper.class, "loadingDialog");
		// FileProvider keeps the roots of the first test's data folder
		java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		// threads of earlier tests' apps would open the database of their own data folder: this test's app opens it first
		com.priberel.teacher.util.DBHelper.getSession(app(), true);
		// and a thread of an earlier test's app that still handled a login may have saved its user in it
		com.priberel.teacher.util.DBHelper.getSession(app(), true).getDatabase().delete(com.priberel.teacher.db.Local_userDao.TABLENAME, null, null);
		Object running = System.getProperties().get(StandInServers.class.getName());
		if (servers == null || running != stopServers) {
			// another Robolectric sandbox (other graphics or Conscrypt mode) has its own classes: stop its servers first
			if (running != null) {
				((Runnable) running).run();
			}
			final StandInServers s = StandInServers.start(new File("target/stand-in-files"));
			stopServers = new Runnable() {
				public void run() {
					s.stop();
				}
			};
			System.getProperties().put(StandInServers.class.getName(), stopServers);
			servers = s;
		}
		// the apps of earlier tests in this JVM still hold their IM connections with the same device id: their
		// sessions end as if logged in elsewhere, so that they take no messages meant for this test's app
		synchronized (servers.store) {
			for (stubs.server.Store.Session session : servers.store.sessions.values()) {
				session.other = true;
			}
		}
		leaveNestedMainLoops();
	}

	private static Thread watchdog;

	/**
	 * ApplicationHelper's toasts and dialogs run Looper.loop() on the calling thread, so on the main thread a nested loop
	 * runs the app's messages while the caller waits. Under Robolectric the test itself is the main thread: once such a
	 * loop waits for messages, this ends it by a message that throws (Robolectric then holds the looper as crashed, which
	 * is undone), and the test runs the messages instead.
	 */
	private static synchronized void leaveNestedMainLoops() {
		if (watchdog != null) {
			return;
		}
		watchdog = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(200);
						Thread main = Looper.getMainLooper().getThread();
						if (nestedIn(main) && main.getState() != Thread.State.RUNNABLE) {
							leave(main);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, "leave-nested-main-loops");
		watchdog.setDaemon(true);
		watchdog.start();
	}

	private static void leave(Thread main) throws Exception {
		Object control = field(Shadow.extract(Looper.getMainLooper()), "looperControlService").get(
				Shadow.extract(Looper.getMainLooper()));
		java.lang.reflect.Field state = field(control, "state");
		Object before = state.get(control);
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				throw new IllegalStateException("the test leaves a nested main loop");
			}
		});
		while (!"CRASHED".equals(String.valueOf(state.get(control)))) {
			Thread.sleep(10);
		}
		state.set(control, before);
		java.lang.reflect.Constructor<?> wake = Class.forName(
				"org.robolectric.shadows.LooperControlService$EmptyCancelableFuture").getDeclaredConstructor();
		wake.setAccessible(true);
		@SuppressWarnings("unchecked")
		java.util.concurrent.BlockingQueue<Object> queue = (java.util.concurrent.BlockingQueue<Object>) field(control,
				"controlQueue").get(control);
		queue.add(wake.newInstance());
		while (nestedIn(main)) {
			Thread.sleep(10);
		}
		ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
	}

	private static java.lang.reflect.Field field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static boolean nestedIn(Thread main) {
		for (StackTraceElement e : main.getStackTrace()) {
			if (e.getClassName().equals("android.os.Looper") && e.getMethodName().equals("loop")) {
				return true;
			}
		}
		return false;
	}

	private static void reset(Class<?> c, String... fields) throws Exception {
		for (String name : fields) {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the services that the app asked for, as the system would: a running one gets the new start command. */
	public void startServices() throws Exception {
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			Service running = null;
			for (Service s : services) {
				if (s.getClass().getName().equals(i.getComponent().getClassName())) {
					running = s;
				}
			}
			if (running != null) {
				running.onStartCommand(i, 0, services.size() + 1);
				continue;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
			services.add(Robolectric.buildService(c, i).create().startCommand(0, 1).get());
		}
	}

	/** Runs the main looper, with the app's threads, until the condition holds or the time is up. */
	public boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			startServices();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	public void idle(long ms) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, ms);
	}

	/**
	 * As on a device, a receiver that an owner of this type registered gets the owner's screen as its context (the
	 * app casts it); Robolectric hands it the sender's base context.
	 */
	public static void receiversGetTheirScreen(Class<?> owner, final Context screen) {
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
			final BroadcastReceiver r = w.broadcastReceiver;
			Class<?> of = r.getClass().getEnclosingClass();
			if (of != null && owner.isAssignableFrom(of))
				w.broadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						r.onReceive(screen, intent);
					}
				};
		}
	}

	public <T extends Activity> T launch(Class<T> c, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(c, intent);
		activities.add(controller);
		return controller.setup().get();
	}

	/** The next activity that the app started, launched as the system would; null when there is none. */
	public Activity next(long ms) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = shadowOf(app()).getNextStartedActivity();
				if (found[0] != null && found[0].getComponent() == null) {
					System.out.println("started outside the app: " + found[0]);
					found[0] = null;
				}
				return found[0] != null;
			}
		}, ms);
		if (found[0] == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(found[0].getComponent().getClassName());
		// a singleTask activity that runs takes the intent in onNewIntent
		if (app().getPackageManager().getActivityInfo(found[0].getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
			for (ActivityController<? extends Activity> running : activities) {
				if (running.get().getClass() == c && !running.get().isFinishing()) {
					return running.newIntent(found[0]).get();
				}
			}
		}
		return launch(c, found[0]);
	}

	/** Starts the app from its launcher and follows the screens that it opens; returns the last one. */
	public Activity startApp() throws Exception {
		startServices();
		Activity screen = launch(com.priberel.teacher.ui.TaskmsgActivity.class, new Intent(Intent.ACTION_MAIN));
		for (Activity next = next(10000); next != null; next = next(2000)) {
			screen = next;
		}
		return screen;
	}

	/** Types into the login screen, taps the login button and returns the screen that it opens (once set up), or null. */
	public Activity logIn(Activity login, String orgCode, String userName, String password) throws Exception {
		((android.widget.EditText) login.findViewById(R.id.edit_orgcode)).setText(orgCode);
		((android.widget.EditText) login.findViewById(R.id.edit_username)).setText(userName);
		((android.widget.EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		final Activity screen = next(10000);
		if (screen instanceof com.priberel.teacher.ui.TaskmsgActivity) {
			// the main screen sets itself up once the login's data is in; what follows the login runs after that
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return MeansApplication.getInstance().mainActivity == screen;
				}
			}, 10000);
			idle(1000);
		}
		return screen;
	}

	/** The texts of the views that are shown, in order. */
	public static String texts(Activity a) {
		StringBuilder sb = new StringBuilder();
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			CharSequence h = ((TextView) v).getHint();
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			} else if (h != null && h.length() > 0) {
				sb.append('[').append(h).append("]\n");
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}

	/** Lays out and draws the activity's window into a PNG file (needs native graphics). */
	public static File png(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File f = new File("target/screens/" + name + ".png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getAbsoluteFile();
	}
}
