/*
 * Opens a logged-in web page, calls its JavaScript bridge objects directly from Java, and checks
 * the script the WebView last evaluated when a scanner or map screen returns. Every test needs
 * openPage first, because openPage fills the run, page and bridge fields. Images for the scanners
 * are drawn with ZXing, and positions come from a simulated GPS fix. returnTo passes the started
 * screen's result back to the page, which is what triggers the callback script. The last test
 * checks the BD-09 to GCJ-02 conversion against the forward formula, without any screen.
 */
package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.priberel.teacher.plugin.WebAppInterface;
import com.priberel.teacher.plugin.WebInterface;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.ui.ScanBarCodeActivity;
import com.priberel.teacher.ui.ScannerActivity;
import com.priberel.teacher.ui.map.Gps;
import com.priberel.teacher.ui.map.PoiLocationMapActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.PositionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;
import java.util.concurrent.Callable;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** Scanning codes and picking places for a web page (jobs 41 and 42), as the page's bridge calls start them. */
@RunWith(RobolectricTestRunner.class)
public class ScanMapTest {

	/**
	 * Each openPage replaces these three fields, so every test starts from a new AppRunner and a
	 * new page.
	 */
	private AppRunner run;
	private BlankActivity page;
	private WebInterface bridge;

	/** Logs in and opens a web page in BlankActivity, as a tab link does. */
	private void openPage() throws Exception {
		run = new AppRunner();
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		ApplicationHelper.openBlankWindow(main, "app/qiaoma/y_my/my.html", "返回", "页面", true);
		// run.next waits up to 3 s for the next activity to start; the cast fails if the helper
		// opened anything other than BlankActivity.
		page = (BlankActivity) run.next(3000);
		// Robolectric keeps a registry of the objects added under each JavaScript name, so the
		// tests call the bridge's Java methods without running any script.
		bridge = (WebInterface) shadowOf(webView()).getJavascriptInterface("WebInterface");
	}

	private WebView webView() {
		return (WebView) page.findViewById(R.id.webViewBlank);
	}

	/** Hands the result of the screen that the page started back to the page, as the system does. */
	private void returnTo(Activity screen) throws Exception {
		ShadowActivity s = shadowOf(screen);
		// The intent is taken from the page, which started the screen, and not from the screen
		// itself. receiveResult uses this exact intent to find the request code, so each started
		// screen can be returned only once.
		ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		shadowOf(page).receiveResult(started.intent, s.getResultCode(), s.getResultIntent());
		// The page evaluates the callback script only after this idle, so lastJs is read after
		// returnTo.
		run.idle(200);
	}

	/** Lets the main looper's clock run on, so that the screens' delayed steps (camera restarts) happen. */
	private void later(long ms) throws Exception {
		// idleFor moves the main looper's fake clock forward, which runs posted delayed work. The
		// idle that follows lets the app's other threads finish.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		run.idle(100);
	}

	private String lastJs() {
		// Only the most recent script is kept, so each check must directly follow the callback it
		// expects.
		return shadowOf(webView()).getLastEvaluatedJavascript();
	}

	private static Bitmap code(String text, BarcodeFormat format, int w, int h) throws Exception {
		// The matrix size follows the requested width and height. For example, a 200 x 200 QR code
		// gives a 240 x 240 bitmap once the margin is added below.
		BitMatrix m = new MultiFormatWriter().encode(text, format, w, h);
		// Adding 40 pixels gives a 20-pixel white margin on every side, the quiet zone that
		// barcode readers expect around a symbol.
		Bitmap b = Bitmap.createBitmap(m.getWidth() + 40, m.getHeight() + 40, Bitmap.Config.ARGB_8888);
		// A new ARGB_8888 bitmap starts with all pixels transparent and zero. Filling it white
		// first means only the matrix's set modules end up dark.
		b.eraseColor(0xffffffff);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get(x, y))
					b.setPixel(x + 20, y + 20, 0xff000000);
		return b;
	}

	private static ZBarScannerView camera(Activity a) {
		return (ZBarScannerView) a.findViewById(R.id.scannerView);
	}

	@Test
	public void aScannedQrCodeGoesToThePagesCallback() throws Exception {
		openPage();
		// The test requires single-scan mode: one recognised code is enough for the scanner to
		// finish on its own.
		bridge.showBarcodeScanner("{\"callback\":\"onCode\",\"codeType\":2}");
		Activity scanner = run.next(2000);
		assertTrue(scanner instanceof ScannerActivity);
		camera(scanner).show(code("https://example.org/x?1", BarcodeFormat.QR_CODE, 200, 200));
		assertTrue(scanner.isFinishing());
		returnTo(scanner);
		// The code reaches the page as one single-quoted string argument to the named callback,
		// followed by a semicolon.
		assertEquals("onCode('https://example.org/x?1');", lastJs());
	}

	/** The older page interface's scan has no callback of its own: the code goes to OnBarcodeScanner as one string. */
	@Test
	public void aCodeWithAQuoteReachesTheOlderInterfacesCallbackWhole() throws Exception {
		openPage();
		((WebAppInterface) shadowOf(webView()).getJavascriptInterface("WebAppInterface")).BarcodeScanner();
		Activity scanner = run.next(2000);
		camera(scanner).show(code("Tom's class", BarcodeFormat.QR_CODE, 200, 200));
		returnTo(scanner);
		// The quote inside the code is escaped with a backslash, so Tom's class arrives as 'Tom\'s
		// class' and the string literal is not cut short.
		assertEquals("OnBarcodeScanner('Tom\\'s class');", lastJs());
	}

	@Test
	public void multiScanJoinsTheCodesAndSkipsARepeatedOne() throws Exception {
		openPage();
		// Multi mode keeps the scanner open after each code, so results build up until the OK view
		// is clicked.
		bridge.showBarcodeScanner("{\"callback\":\"onCodes\",\"codeType\":1,\"isMulti\":true,\"isRepetition\":true}");
		Activity scanner = run.next(2000);
		camera(scanner).show(code("6937013821374", BarcodeFormat.EAN_13, 300, 120));
		// Moves the clock past the scanner's delayed restart after a read; without it, the next
		// image would not be taken.
		later(1700);
		// a QR code is not read in barcode mode, and the same barcode again is refused
		camera(scanner).show(code("qr", BarcodeFormat.QR_CODE, 200, 200));
		camera(scanner).show(code("6937013821374", BarcodeFormat.EAN_13, 300, 120));
		later(1700);
		camera(scanner).show(code("CODE128-42", BarcodeFormat.CODE_128, 300, 120));
		// Only a plain idle is needed here, because no further image is shown before the OK click.
		run.idle(200);
		scanner.findViewById(R.id.tv_ok).performClick();
		returnTo(scanner);
		// The accepted codes appear in scan order, comma-separated and unquoted inside brackets.
		// The QR image and the repeated barcode are missing.
		assertEquals("onCodes('[6937013821374,CODE128-42]');", lastJs());
	}

	@Test
	public void aProductBarcodeOnTheListIsTakenAndOneOffTheListIsNot() throws Exception {
		openPage();
		// The page gives the scanner a product list. The callback receives the id of the product
		// whose code was scanned, not the code itself.
		bridge.showProductBarCodeScanner("{\"callback\":\"onGoods\",\"list\":[{\"id\":7,\"code\":\"6937013821374\",\"name\":\"牛奶\"},"
				+ "{\"id\":8,\"code\":\"4006381333931\",\"name\":\"铅笔\"}]}");
		Activity scanner = run.next(2000);
		assertTrue(scanner instanceof ScanBarCodeActivity);
		camera(scanner).show(code("9787115275790", BarcodeFormat.EAN_13, 300, 120));
		run.idle(200);
		// A code not on the list opens an alert instead of adding a row. The positive button below
		// closes it so scanning can go on.
		assertEquals("查不到此商品", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the scanner time to restart after the alert, before the next image.
		later(1500);
		camera(scanner).show(code("4006381333931", BarcodeFormat.EAN_13, 300, 120));
		run.idle(200);
		// Only the matching product is listed; the refused code left no row behind.
		assertEquals(1, ((ListView) scanner.findViewById(R.id.listview)).getAdapter().getCount());
		scanner.findViewById(R.id.btn_ok).performClick();
		returnTo(scanner);
		assertEquals("onGoods('8');", lastJs());
	}

	private void givePosition(double latitude, double longitude) {
		// Permissions are granted on the application shadow, so the app's runtime checks pass. The
		// GPS provider is enabled and a fix stamped with the current time is pushed to the
		// location manager.
		shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) AppRunner.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
	}

	@Test
	public void theCurrentPositionReachesThePagesCallback() throws Exception {
		openPage();
		givePosition(39.915, 116.404);
		bridge.getLocation("{\"callback\":\"onPos\"}");
		// waitFor polls the condition for up to 3 s, because the fix is delivered asynchronously.
		assertTrue(run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lastJs() != null && lastJs().startsWith("onPos(");
			}
		}, 3000));
		String js = lastJs();
		// substring(6, length - 2) removes the 6-character "onPos(" and the trailing ");". What
		// remains is a JSON object, not a quoted string.
		Map<?, ?> pos = new Gson().fromJson(js.substring(6, js.length() - 2), Map.class);
		// The current position comes back with the same numbers as the fix, to within 1e-9, so no
		// datum conversion is applied to it.
		assertEquals(39.915, (Double) pos.get("latitude"), 1e-9);
		assertEquals(116.404, (Double) pos.get("longitude"), 1e-9);
	}

	@Test
	public void aPickedPlaceReturnsItsNameAndItsCoordinatesInGcj02() throws Exception {
		openPage();
		givePosition(39.915, 116.404);
		// places is static, so it is cleared before use to remove entries left by another test in
		// the same JVM.
		PoiSearch.places.clear();
		PoiInfo near = new PoiInfo();
		near.name = "天安门";
		near.address = "东长安街";
		near.location = new LatLng(39.9151, 116.4039);
		PoiInfo far = new PoiInfo();
		far.name = "上海";
		far.address = "黄浦区";
		far.location = new LatLng(31.23, 121.47);
		PoiSearch.places.add(near);
		PoiSearch.places.add(far);
		bridge.showLocation("{\"callback\":\"onPlace\",\"tolerance\":1000}");
		final Activity map = run.next(2000);
		assertTrue(map instanceof PoiLocationMapActivity);
		final ListView list = (ListView) map.findViewById(R.id.listview_pos);
		// Waits until both added places are listed, whatever their distance from the fix.
		assertTrue(run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		}, 3000));
		list.performItemClick(null, 1, 1);
		map.findViewById(R.id.btn_ok).performClick();
		returnTo(map);
		String js = lastJs();
		assertTrue(js, js.startsWith("onPlace({"));
		// substring(8, length - 2) removes the 8-character "onPlace(" and the trailing ");".
		Map<?, ?> place = new Gson().fromJson(js.substring(8, js.length() - 2), Map.class);
		assertEquals("天安门", place.get("name"));
		// The place is stored in BD-09, and the page receives it converted to GCJ-02. The expected
		// values come from the same PositionUtil call, so this checks that the conversion is
		// applied, not its arithmetic.
		Gps gcj = PositionUtil.bd09_To_Gcj02(39.9151, 116.4039);
		assertEquals(gcj.getWgLat(), (Double) place.get("latitude"), 1e-9);
		assertEquals(gcj.getWgLon(), (Double) place.get("longitude"), 1e-9);
		PoiSearch.places.clear();
	}

	@Test
	public void baiduCoordinatesConvertBackToTheGcj02PointTheyCameFrom() {
		// GCJ-02 to BD-09 as Baidu defines it; bd09_To_Gcj02 must undo it
		double lat = 39.90866, lon = 116.39763;
		// This is the forward GCJ-02 to BD-09 step: perturb the polar radius and angle, then shift
		// latitude by 0.006 and longitude by 0.0065.
		double xPi = Math.PI * 3000.0 / 180.0;
		double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * xPi);
		double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * xPi);
		Gps gcj = PositionUtil.bd09_To_Gcj02(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
		// A tolerance of 1e-5 degrees is about one metre of latitude. The inverse is an
		// approximation, so the test does not ask for an exact round trip.
		assertEquals(lat, gcj.getWgLat(), 1e-5);
		assertEquals(lon, gcj.getWgLon(), 1e-5);
	}
}
