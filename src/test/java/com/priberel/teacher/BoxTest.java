package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.priberel.teacher.ui.BaseTabFragment;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.qiaoma.ui.CourseListActivity;
import com.priberel.teacher.ui.qiaoma.ui.CurriculaListActivity;
import com.priberel.teacher.ui.qiaoma.ui.LessonListActivity;
import com.priberel.teacher.ui.qiaoma.ui.QmConnetActivity;
import com.priberel.teacher.util.ShareUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import me.dm7.barcodescanner.zbar.ZBarScannerView;
import stubs.box.BoxStandIn;

/** The Qiaoma box from the Course tab (jobs 7, 8, 10) against the box stand-in on this machine (boxServerAddr). */
@RunWith(RobolectricTestRunner.class)
public class BoxTest {
	/**
	 * Set by logIn, which each test calls before it uses run, main or app.
	 */
	private AppRunner run;
	private TaskmsgActivity main;
	private MeansApplication app;
	/**
	 * Stays null in the test where no box should answer, which is why stopBox checks for null.
	 */
	private BoxStandIn box;

	@After
	public void stopBox() {
		if (box != null)
			box.stop();
	}

	/**
	 * Builds a fresh AppRunner, follows the launch to the login screen and logs in with the demo
	 * account; the cast expects the login to lead to TaskmsgActivity.
	 */
	private void logIn() throws Exception {
		run = new AppRunner();
		main = (TaskmsgActivity) run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		app = MeansApplication.getInstance();
		// the main screen shows its tabs after the splash time
		assertTrue(run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.mainActivity == main;
			}
		}, 5000));
		// Receivers are rewrapped before and after the tab tap, so any receiver registered on
		// switching to the Course tab also gets the main screen as its context instead of
		// Robolectric's base context.
		AppRunner.receiversGetTheirScreen(BaseTabFragment.class, main);
		main.findViewById(R.id.main_tab_course).performClick();
		AppRunner.receiversGetTheirScreen(BaseTabFragment.class, main);
		run.idle(300);
	}

	/**
	 * Encodes the text as a 240 by 240 QR matrix and paints each module opaque black or opaque
	 * white, one pixel per module.
	 */
	private static Bitmap qr(String text) throws Exception {
		BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
		return b;
	}

	/** The screen that the app started, under a controller, so that it can be closed as the system does. */
	private ActivityController<? extends Activity> started() throws Exception {
		Intent i = null;
		// Polls for about 2 s, idling 50 ms per round; peeking leaves the intent queued until its
		// class has been read.
		for (long end = System.currentTimeMillis() + 2000; i == null && System.currentTimeMillis() < end; run.idle(50))
			i = shadowOf(AppRunner.app()).peekNextStartedActivity();
		assertNotNull(i);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		// The intent is consumed here so that a later AppRunner.next does not launch the same
		// screen a second time.
		shadowOf(AppRunner.app()).getNextStartedActivity();
		return Robolectric.buildActivity(c, i).setup();
	}

	/** Hands the result of a screen that the main screen started back to it, as the system does. */
	private void returnToMain(ActivityController<? extends Activity> controller) throws Exception {
		Activity screen = controller.get();
		// The screen goes through its closing lifecycle first, so its result code and intent are
		// final before they are handed over.
		controller.pause().stop().destroy();
		ShadowActivity s = shadowOf(screen);
		// The main screen's pending startActivityForResult record supplies the request intent that
		// receiveResult matches the result against.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(started.intent, s.getResultCode(), s.getResultIntent());
		run.idle(300);
	}

	/** 我要上课 without a bound box opens the scanner; the box's QR code binds it. */
	private void bindByQr() throws Exception {
		bindByQr("http://qm.boxserver.example:8001/app/qiaoma/download.html?QM0001&Qiaoma_demo");
	}

	private void bindByQr(String code) throws Exception {
		main.findViewById(R.id.rl_start).performClick();
		ActivityController<? extends Activity> controller = started();
		Activity scanner = controller.get();
		assertTrue(String.valueOf(scanner), scanner instanceof QmConnetActivity);
		((ZBarScannerView) scanner.findViewById(R.id.scannerView))
				.show(qr(code));
		// Decoding a valid box code finishes the scanner at once, before the main screen has
		// received any result.
		assertTrue(scanner.isFinishing());
		returnToMain(controller);
	}

	@Test
	public void aScannedBoxCodeBindsTheBoxAndThePageUnbindsIt() throws Exception {
		logIn();
		bindByQr();
		// The code's query splits at '&' into the token QM0001 and the SSID Qiaoma_demo, and the
		// whole query is stored under QIAOMA_KEY.
		assertEquals("QM0001", app.QIAOMA_TOKEN);
		assertEquals("Qiaoma_demo", app.SSID);
		assertEquals("QM0001&Qiaoma_demo", ShareUtil.getString(main, "QIAOMA_KEY"));
		// The bridge method is called directly, as page script would call it, with a JSON argument
		// naming the callback; it must clear both the token in memory and the stored key.
		new com.priberel.teacher.plugin.WebInterface(main, new android.webkit.WebView(main))
				.qiaomaRelieveToken("{\"callback\":\"onUnbound\"}");
		assertEquals(null, app.QIAOMA_TOKEN);
		assertTrue(android.text.TextUtils.isEmpty(ShareUtil.getString(main, "QIAOMA_KEY")));
	}

	/** The phone joined to the box's hotspot: its Wi-Fi names the box's SSID and its gateway is the box (boxServerAddr). */
	private static void onBoxWifi() {
		WifiManager wm = (WifiManager) AppRunner.app().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The SSID matches the one in the bound box code, so the app takes this network for the
		// box's hotspot.
		shadowOf(info).setSSID("Qiaoma_demo");
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.serverAddress = 0x0100007f; // 127.0.0.1
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/** Runs the app, letting the main looper's clock go on (the box connection waits 2 s for the hotspot). */
	private boolean until(final Callable<Boolean> c) throws Exception {
		// Receivers are rewrapped once before waiting and again on every round, because screens
		// opened during the wait may register new ones.
		AppRunner.receiversGetTheirScreen(BaseTabFragment.class, main);
		return run.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				AppRunner.receiversGetTheirScreen(BaseTabFragment.class, main);
				// Each round moves the looper clock 100 ms, so the 2 s hotspot wait passes after
				// about 20 rounds, well inside the 15 s limit.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return c.call();
			}
		}, 15000);
	}

		/**
		 * Waits with the clock moving until a started activity is queued, then lets AppRunner.next
		 * launch it; only peeking here leaves the intent for next to take.
		 */
		private Activity nextScreen() throws Exception {
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(AppRunner.app()).peekNextStartedActivity() != null;
			}
		}));
		return run.next(100);
	}

	/**
	 * Waits until the adapter holds exactly the expected number of rows; any other count times out
	 * after 15 s.
	 */
	private ListView listed(Activity a, final int rows) throws Exception {
		final ListView lv = (ListView) a.findViewById(R.id.listview);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == rows;
			}
		}));
		return lv;
	}

	private boolean boxHas(final Callable<Boolean> c) throws Exception {
		return until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				synchronized (box) {
					return c.call();
				}
			}
		});
	}

	@Test
	public void theBoundBoxIsJoinedRegistersTheTeacherListsLessonsAndPlaysThem() throws Exception {
		box = new BoxStandIn(new File("stubs/seed.json"), new File("target/box-files"));
		logIn();
		onBoxWifi();
		bindByQr();
		Activity curricula = nextScreen();
		assertTrue(String.valueOf(curricula), curricula instanceof CurriculaListActivity);
		// Joining the box registers the teacher: the box records the token as sn, together with
		// the logged-in user's name.
		assertEquals("QM0001", box.teacher.get("sn"));
		assertEquals(app.getCurrentUser(false).getName(), box.teacher.get("Name"));
		ListView cl = listed(curricula, 2);
		cl.performItemClick(null, 0, 0);
		Activity courses = nextScreen();
		assertTrue(courses instanceof CourseListActivity);
		ListView col = listed(courses, 2);
		col.performItemClick(null, 0, 0);
		final Activity lessons = nextScreen();
		assertTrue(lessons instanceof LessonListActivity);
		ListView ll = listed(lessons, 2);
		// The adapter builds a fresh row view for position 0 and its play button is tapped; this
		// relies on the click being tied to the position the adapter was given.
		ll.getAdapter().getView(0, null, ll).findViewById(R.id.img_play).performClick();
		assertTrue(boxHas(() -> "res/wash.mp4".equals(box.playing) && "playing".equals(box.playerState)));
		Thread.sleep(700);
		lessons.findViewById(R.id.qm_status).performClick();
		assertTrue(boxHas(() -> "paused".equals(box.playerState)));
		Thread.sleep(300);
		// A single volume-up key press on the lessons screen must bring the box's volume to 6.
		lessons.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(boxHas(() -> box.volume == 6));
	}

	@Test
	public void aBoxOnAnOlderVersionGetsThePackagePushedOverTcp() throws Exception {
		box = new BoxStandIn(new File("stubs/seed.json"), new File("target/box-files"));
		logIn();
		onBoxWifi();
		// the package of the version that the server offers, downloaded before
		File apk = new File(app.getCurrentUser(false).getCacheDir() + "安装包/box1.0.3.apk");
		apk.getParentFile().mkdirs();
		// A 3000-byte body whose bytes vary with their index, so the byte comparison below proves
		// this same file was pushed, whole and in order.
		byte[] body = new byte[3000];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) (i * 7);
		java.nio.file.Files.write(apk.toPath(), body);
		// the box's code names its resource and app versions after the SSID
		bindByQr("http://qm.boxserver.example:8001/app/qiaoma/download.html?QM0001&Qiaoma_demo&5&1.0.2");
		assertTrue(boxHas(() -> box.uploads.size() == 1));
		// The pushed file's name carries the offered version: UpdateFromPhone- followed by 1.0.3.
		assertEquals("UpdateFromPhone-1.0.3", box.uploads.get(0).getName());
		org.junit.Assert.assertArrayEquals(body, java.nio.file.Files.readAllBytes(box.uploads.get(0).toPath()));
	}

	@Test
	public void theMyPageUpgradesTheBoxWithThePackageThatItDownloads() throws Exception {
		box = new BoxStandIn(new File("stubs/seed.json"), new File("target/box-files"));
		logIn();
		onBoxWifi();
		bindByQr();
		assertTrue(boxHas(() -> box.teacher != null)); // the box runs 1.0.3
		// the server offers newer box software
		java.util.Map<String, Object> offer = stubs.server.Store.map(stubs.server.Store.list(stubs.server.Store.map(
				AppRunner.servers.store.values.get("box")).get("boxes")).get(0));
		offer.put("appVersion", "1.0.4");
		offer.put("appVersionUrl", "http://127.0.0.1:18080/app/qiaoma/box1.0.4.apk");
		try {
			main.findViewById(R.id.main_tab_my).performClick();
			run.idle(300);
			// updateBox is called on the bridge directly, as the My page would call it, after the
			// My tab has been shown.
			new com.priberel.teacher.plugin.WebInterface(main, new android.webkit.WebView(main)).updateBox();
			assertTrue(boxHas(() -> box.uploads.size() == 1));
		} finally {
			offer.put("appVersion", "1.0.3");
			offer.put("appVersionUrl", "http://127.0.0.1:18080/app/qiaoma/box1.0.3.apk");
		}
		assertEquals("UpdateFromPhone-1.0.4", box.uploads.get(0).getName());
		File apk = new File(app.getCurrentUser(false).getCacheDir() + "安装包/box1.0.4.apk");
		// The app's own download of 1.0.4 must be non-empty and byte for byte equal to what
		// reached the box.
		assertTrue(apk.length() > 0);
		org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(apk.toPath()),
				java.nio.file.Files.readAllBytes(box.uploads.get(0).toPath()));
	}

	@Test
	public void whenNoBoxAnswersThePhoneTriesOnceMoreThenSaysSo() throws Exception {
		// No BoxStandIn is started here, so nothing answers at the gateway.
		logIn();
		onBoxWifi();
		bindByQr();
		// The failure toast is the sign that the connection attempts are over.
		assertTrue(until(() -> "连接失败，请检查热点是否正确".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
		// Each connection attempt is a broadcast with the app's connect action; a count of 2 means
		// one first try plus one retry.
		int connects = 0;
		for (Intent i : shadowOf(AppRunner.app()).getBroadcastIntents())
			if ("com.priberel.teacher.connect".equals(i.getAction()))
				connects++;
		assertEquals(2, connects);
	}
}
