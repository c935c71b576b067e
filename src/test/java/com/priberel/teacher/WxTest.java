/*
 * Drives the page's JavaScript bridge for WeChat pay and share after logging in and opening a
 * blank web window, then checks the JavaScript the WebView last evaluated, the latest toast or the
 * latest dialog. A pay result reaches the app only when a test builds the pay entry activity and
 * hands it a response, so the page's callback can be checked before and after that. The phone-made
 * order test points default HTTPS at the pay server's own context and restores the earlier factory
 * at the end. The amount filter test types keys one at a time into a plain field.
 */
package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.priberel.teacher.plugin.WebInterface;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.wxapi.CashierInputFilter;
import com.priberel.teacher.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubs.server.WxPayStandIn;

/** WeChat pay and share from a web page (jobs 47 and 48). No WeChat app is on this device. */
@RunWith(RobolectricTestRunner.class)
public class WxTest {

	private AppRunner run;
	private BlankActivity page;
	private WebInterface bridge;

	/**
	 * Every bridge test calls this first: it sets run, page and bridge, which the helpers below
	 * read.
	 */
	private void openPage() throws Exception {
		run = new AppRunner();
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		ApplicationHelper.openBlankWindow(main, "app/qiaoma/y_my/my.html", "返回", "页面", true);
		// The cast holds only if the window that opens within 3000 ms is a BlankActivity.
		page = (BlankActivity) run.next(3000);
		// The object registered under this name is what the page's scripts call, so calling it
		// directly acts as the page would.
		bridge = (WebInterface) shadowOf(webView()).getJavascriptInterface("WebInterface");
	}

	private WebView webView() {
		return (WebView) page.findViewById(R.id.webViewBlank);
	}

	/**
	 * Null until the WebView has evaluated any script, which is why the checks accept null.
	 */
	private String lastJs() {
		return shadowOf(webView()).getLastEvaluatedJavascript();
	}

	/** What WeChat would hand back for the order: here only the test's own call does it. */
	private void payResult(int errCode, String prepayId) throws Exception {
		// onResp must finish the entry activity, and idling lets any posted work reach the WebView
		// before lastJs is read.
		WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
		PayResp resp = new PayResp();
		resp.errCode = errCode;
		resp.prepayId = prepayId;
		entry.onResp(resp);
		assertTrue(entry.isFinishing());
		run.idle(300);
	}

	@Test
	public void aPayOrderFromTheServerStaysUnpaidUntilWeChatReportsItPaid() throws Exception {
		openPage();
		bridge.showWxPayByServer("{\"callback\":\"onPaid\",\"appid\":\"wx0000000000000000\",\"partnerid\":\"1900000109\","
				+ "\"prepayid\":\"wx20240101120000abc\",\"package\":\"Sign=WXPay\",\"noncestr\":\"5K8264ILTKCH16CQ\","
				+ "\"timestamp\":\"1704081600\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}");
		run.idle(500);
		// the SDK finds no WeChat app: nothing is paid and the page is not called back
		assertTrue(String.valueOf(lastJs()), lastJs() == null || !lastJs().startsWith("onPaid"));
		// An error code of -2 must give the cancel alert and no callback.
		payResult(-2, "wx20240101120000abc");
		assertEquals("alert('用户取消了支付');", lastJs());
		// Code 0 with the order's own prepay id calls the callback with that id.
		payResult(0, "wx20240101120000abc");
		assertEquals("onPaid('wx20240101120000abc');", lastJs());
	}

	@Test
	public void anOrderMadeOnThePhoneGoesToWeChatsPayServerInCentsAndStaysUnpaid() throws Exception {
		openPage();
		final WxPayStandIn payServer = new WxPayStandIn();
		// Kept so the finally block can restore it for the other tests sharing this sandbox.
		SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(WxPayStandIn.context().getSocketFactory());
		try {
			bridge.showWxPayByMobile("{\"callback\":\"onPaid\",\"total_fee\":12.5,\"out_trade_no\":\"T20261212001\","
					+ "\"notify_url\":\"http://127.0.0.1:18080/pay/notify\"}");
			// Submission is only known from the toast, so this polls for it for up to ten seconds.
			assertTrue(run.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "订单提交成功".equals(ShadowToast.getTextOfLatestToast());
				}
			}, 10000));
			Map<String, String> order = payServer.orders.get(0);
			assertEquals("T20261212001", order.get("out_trade_no"));
			// An amount of 12.5 becomes 12.5 × 100 = 1250 cents.
			assertEquals("1250", order.get("total_fee"));
			assertEquals("APP", order.get("trade_type"));
			assertEquals("http://127.0.0.1:18080/pay/notify", order.get("notify_url"));
			assertNotNull(order.get("sign"));
			run.idle(300);
			// Submitting the order alone must not call the page back as paid.
			assertTrue(String.valueOf(lastJs()), lastJs() == null || !lastJs().startsWith("onPaid"));
		} finally {
			payServer.stop();
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
		}
	}

	@Test
	public void aPaidResultForAnotherOrderIsNotPassedToThePage() throws Exception {
		openPage();
		bridge.showWxPayByServer("{\"callback\":\"onPaid\",\"appid\":\"wx0000000000000000\",\"partnerid\":\"1900000109\","
				+ "\"prepayid\":\"wx20240101120000abc\",\"package\":\"Sign=WXPay\",\"noncestr\":\"5K8264ILTKCH16CQ\","
				+ "\"timestamp\":\"1704081600\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}");
		// The prepay id differs from the order's, so no callback may reach the page.
		payResult(0, "wx-someone-else");
		assertTrue(String.valueOf(lastJs()), lastJs() == null || !lastJs().startsWith("onPaid"));
	}

	@Test
	public void sharingToWeChatWithoutTheAppSaysItIsNotInstalled() throws Exception {
		openPage();
		bridge.weixinShare("{\"url\":\"http://127.0.0.1:18080/app/qiaoma/y_my/my.html\",\"title\":\"班级相册\",\"description\":\"今天的活动\"}");
		run.idle(200);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		sheet.findViewById(R.id.tv_wechat).performClick();
		run.idle(200);
		assertEquals("您的设备里未安装微信客户端!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Appending one character at a time makes the filter judge each key as a single insertion.
	 */
	private static String type(EditText field, String keys) {
		for (char c : keys.toCharArray())
			field.getText().append(String.valueOf(c));
		return field.getText().toString();
	}

	@Test
	public void anAmountTakesDigitsAndOnePointWithAtMostTwoDecimals() {
		EditText field = new EditText(AppRunner.app());
		field.setFilters(new android.text.InputFilter[] { new CashierInputFilter() });
		// 'a' is refused, '1', '.' and '2' kept, the second '.' refused, '3' kept, then '4' and
		// '5' refused past two decimals: 1.23.
		assertEquals("1.23", type(field, "a1.2.345"));
		field.setText("");
		// The field is not cleared again: a leading point is refused, then "05" leaves "0" and
		// ".5" extends it to "0.5".
		assertEquals("", type(field, "."));
		assertEquals("0", type(field, "05"));
		assertEquals("0.5", type(field, ".5"));
	}
}
