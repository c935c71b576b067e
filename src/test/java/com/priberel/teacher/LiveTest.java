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
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.priberel.teacher.ui.BaseTabFragment;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.qiaoma.rtc.RoomActivity;
import com.priberel.teacher.ui.qiaoma.ui.QmConnetActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import me.dm7.barcodescanner.zbar.ZBarScannerView;
import stubs.box.BoxStandIn;
import stubs.server.Store;

/** Live broadcast on the box and link-mic with the host (job 9) from the Course tab, against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
	private AppRunner run;
	private TaskmsgActivity main;
	private MeansApplication app;
	private BoxStandIn box;
	private Map<String, Object> live;

	@After
	public void stop() {
		if (box != null)
			box.stop();
		// The live is added to the shared server store, so it is taken out again and later tests
		// don't see it.
		if (live != null)
			lives().remove(live);
	}

	private static List<Object> lives() {
		return Store.list(Store.map(AppRunner.servers.store.values.get("box")).get("lives"));
	}

	/** Logs in and, once the Course tab is in place, shows it. */
	private void logInToTheCourseTab() throws Exception {
		run = new AppRunner();
		main = (TaskmsgActivity) run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		app = MeansApplication.getInstance();
		// btn_live exists only once the Course tab is in place.
		assertTrue(until(() -> app.mainActivity == main && main.findViewById(R.id.btn_live) != null));
	}

	private static Bitmap qr(String text) throws Exception {
		// A 240×240 QR code drawn pixel by pixel, black on white, so the scanner view can decode
		// it.
		BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
		return b;
	}

	/** The screen that the app started, under a controller, so that it can be closed as the system does. */
	private ActivityController<? extends Activity> started() throws Exception {
		// Peek waits without taking the intent; the next call takes it from the queue.
		assertTrue(until(() -> shadowOf(AppRunner.app()).peekNextStartedActivity() != null));
		Intent i = shadowOf(AppRunner.app()).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		// setup() runs create, start and resume, as the system does when it shows a screen.
		return Robolectric.buildActivity(c, i).setup();
	}

	/** The scanner that the main screen opened reads the box's QR code; its result goes back to the main screen. */
	private void scanTheBox() throws Exception {
		ActivityController<? extends Activity> controller = started();
		Activity scanner = controller.get();
		assertTrue(String.valueOf(scanner), scanner instanceof QmConnetActivity);
		((ZBarScannerView) scanner.findViewById(R.id.scannerView))
				.show(qr("http://qm.boxserver.example:8001/app/qiaoma/download.html?QM0001&Qiaoma_demo"));
		// The scanner is closed through its lifecycle before its result code and data are read.
		controller.pause().stop().destroy();
		ShadowActivity s = shadowOf(scanner);
		// The main screen started the scanner for a result; the recorded intent carries the
		// request code that receiveResult needs.
		ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(forResult.intent, s.getResultCode(), s.getResultIntent());
	}

	/** The phone joined to the box's hotspot: its Wi-Fi names the box's SSID and its gateway is the box (boxServerAddr). */
	private static void onBoxWifi() {
		WifiManager wm = (WifiManager) AppRunner.app().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Qiaoma_demo");
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.serverAddress = 0x0100007f; // 127.0.0.1
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/** Runs the app, letting the main looper's clock go on (the box connection waits 2 s for the hotspot). */
	private boolean until(final Callable<Boolean> c) throws Exception {
		AppRunner.receiversGetTheirScreen(BaseTabFragment.class, main);
		return run.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				AppRunner.receiversGetTheirScreen(BaseTabFragment.class, main);
				// Each poll moves the main looper's clock 100 ms, so countdowns and the 2 s
				// hotspot wait run out while the test waits.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return c.call();
			}
		}, 15000);
	}

	/** The link-mic requests (StartLm) that the box got, as "cmd name liveUrl". */
	private String boxLm() {
		StringBuilder b = new StringBuilder();
		// The box records requests from its own thread, so they are read under the box's lock.
		synchronized (box) {
			for (Map<String, Object> r : box.requests)
				if ("StartLm".equals(r.get("msgType")))
					b.append(r.get("cmd")).append(' ').append(r.get("name")).append(' ').append(r.get("liveUrl")).append(';');
		}
		return b.toString();
	}

	private boolean boxHas(final Callable<Boolean> c) throws Exception {
		return until(() -> {
			synchronized (box) {
				return c.call();
			}
		});
	}

	@Test
	public void theLiveCountdownShowsLiveAndLinkMicWhichPlayTheStreamOnTheBoxAndOpenTheRoom() throws Exception {
		box = new BoxStandIn(new File("stubs/seed.json"), new File("target/box-files"));
		logInToTheCourseTab();
		onBoxWifi();
		// the server announces a live that starts in 3 s
		final String url = "rtmp://127.0.0.1/live/qm2";
		// The start time is 3 s ahead, so the countdown shows 00:00:0x and then runs out during
		// the test.
		live = Store.reply("name", "家长课堂直播", "url", url, "start_time",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3000)), "roomKey", "qmroom2");
		lives().add(live);
		main.findViewById(R.id.main_tab_course).performClick();
		final TextView tvLive = (TextView) main.findViewById(R.id.tv_live);
		final TextView btnLive = (TextView) main.findViewById(R.id.btn_live);
		final View btnLm = main.findViewById(R.id.btn_lm);
		assertTrue(until(() -> tvLive.getText().toString().startsWith("家长课堂直播\n距离直播还有：00:00:0")));
		// Before the start only the countdown shows; after it the live and link-mic buttons
		// replace it.
		assertEquals(View.GONE, btnLive.getVisibility());
		assertTrue(until(() -> btnLive.getVisibility() == View.VISIBLE));
		assertEquals("家长课堂直播", btnLive.getText().toString());
		assertEquals(View.VISIBLE, btnLm.getVisibility());
		assertEquals(View.GONE, tvLive.getVisibility());

		// live: no box bound yet, so its code is scanned first; then the box plays the stream
		btnLive.performClick();
		scanTheBox();
		assertTrue(boxHas(() -> url.equals(box.playing) && "playing".equals(box.playerState)));
		assertTrue(until(() -> "直播中".equals(btnLive.getText().toString())));
		// while live, the volume keys drive the box
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// One volume-up press brings the box's volume to 6.
		assertTrue(boxHas(() -> box.volume == 6));
		btnLive.performClick();
		assertTrue(boxHas(() -> "closed".equals(box.playerState)));
		assertEquals("家长课堂直播", btnLive.getText().toString());

		// link-mic: the box joins the live's room under the teacher's name, the phone shows the room with its token
		run.idle(600);
		btnLm.performClick();
		String name = app.getCurrentUser(false).getName();
		assertTrue(boxHas(() -> boxLm().equals("start " + name + " " + url + ";")));
		ActivityController<? extends Activity> controller = started();
		Activity room = controller.get();
		assertTrue(String.valueOf(room), room instanceof RoomActivity);
		List<Map<String, Object>> tokens = AppRunner.servers.store.table("rtc_tokens");
		// The newest token is the one issued for this room.
		Map<String, Object> token = tokens.get(tokens.size() - 1);
		assertEquals("qmroom2", token.get("roomKey"));
		assertEquals(token.get("token"), room.getIntent().getStringExtra("ROOM_TOKEN"));
		assertEquals("zhangsan", room.getIntent().getStringExtra("USER_ID"));
		assertEquals(url, room.getIntent().getStringExtra("LIVE_URL"));
		// hanging up ends the link-mic on the box
		room.findViewById(R.id.iv_hangup).performClick();
		assertTrue(room.isFinishing());
		// Hanging up adds a stop with the same name and stream after the start.
		assertTrue(boxHas(() -> boxLm().equals("start " + name + " " + url + ";stop " + name + " " + url + ";")));
	}
}
