/*
 * Robolectric tests that log a user in and drive the main activity's tab bar, side pane,
 * app-centre grid, blank web-page screen and JavaScript bridge objects. They check which URL each
 * web view loaded, which script it evaluated and which activity intents the app requested. Every
 * test starts with logIn, which builds a fresh AppRunner and stores it and the application
 * instance in fields that the helpers tab, started and session read. Shadow web views only record
 * URLs and scripts and never run a page, so the tests call WebViewClient callbacks by hand. The
 * helpers also move the main looper's clock on, because the app posts delayed work.
 */
package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.plugin.AttachmentListActivity;
import com.priberel.teacher.plugin.WebAppInterface;
import com.priberel.teacher.plugin.WebInterface;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.album.AlbumActivity;
import com.priberel.teacher.ui.chat.ChatActivity;
import com.priberel.teacher.ui.contact.ViewUserActivity;
import com.priberel.teacher.ui.mail.MailHomeActivity;
import com.priberel.teacher.ui.map.MapActivity;
import com.priberel.teacher.ui.more.MassSmsActivity;
import com.priberel.teacher.ui.more.MoreTabFragment;
import com.priberel.teacher.ui.netdisc.NetDiskHomeActivity;
import com.priberel.teacher.ui.netdisc.NetdiscActivity;
import com.priberel.teacher.ui.netdisc.NetdiskActivity;
import com.priberel.teacher.ui.notice.NoticeListActivity;
import com.priberel.teacher.ui.qiaoma.helper.QiaomaHelper;
import com.priberel.teacher.ui.qiaoma.tab.CommonTabFragment;
import com.priberel.teacher.ui.qiaoma.tab.ExerciseTabFragment;
import com.priberel.teacher.ui.qiaoma.tab.LeftTabFragment;
import com.priberel.teacher.ui.qiaoma.tab.MyTabFragment;
import com.priberel.teacher.ui.qiaoma.tab.TeachTabFragment;
import com.priberel.teacher.ui.schedule.ScheduleActivity;
import com.priberel.teacher.ui.set.ChangePassActivity;
import com.priberel.teacher.ui.task.TaskHomeActivity;
import com.priberel.teacher.ui.workReport.MyReport;
import com.priberel.teacher.ui.workcircle.WorkCircleActivity;
import com.priberel.teacher.util.ApplicationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import stubs.server.Store;

/**
 * Jobs 4, 5, 6, 22 and 49: the main screen with its tabs and side pane, the web tabs, web pages in
 * BlankActivity, the app centre behind the sixth tab button and the JavaScript bridge of the pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Set only by logIn, so every helper that uses it (tab, started, tap) needs logIn to have run
	 * first in the same test.
	 */
	private AppRunner run;
	private MeansApplication app;

	/** Logs zhangsan in and waits until the teach page has loaded and the main screen shows. */
	private TaskmsgActivity logIn() throws Exception {
		run = new AppRunner();
		// The returned activity is cast to TaskmsgActivity, so a login that lands on any other
		// screen fails here with a ClassCastException.
		final TaskmsgActivity main = (TaskmsgActivity) run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		app = MeansApplication.getInstance();
		// The adapter is assigned asynchronously after login, so the test polls for it for up to
		// five seconds rather than reading it at once.
		assertTrue(run.waitFor(() -> main.tabAdapter != null, 5000));
		WebView teach = ((TeachTabFragment) main.tabAdapter.getCurrentFragment()).webView;
		// A shadow web view never finishes loading by itself, so onPageFinished is called with the
		// URL it last loaded, letting the fragment carry on as if the page had arrived.
		shadowOf(teach).getWebViewClient().onPageFinished(teach, shadowOf(teach).getLastLoadedUrl());
		// Runs what the app posted after the page finished, such as showing the main screen,
		// before the test starts asserting.
		later(600);
		return main;
	}

	/** Runs what the app posted for the coming ms (delayed posts need the clock moved on). */
	private static void later(long ms) {
		// idleFor both moves the paused clock forward and runs every task that falls due in that
		// window; running the queue without moving the clock would leave delayed posts waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Clicks the tab button with the given id, then idles 500 ms so the fragment switch and title
	 * change are done before the caller asserts.
	 */
	private void tab(TaskmsgActivity main, int id) throws Exception {
		main.findViewById(id).performClick();
		run.idle(500);
	}

	/** Runs the frames that draw the side pane sliding until it is open (or closed). */
	private static void slide(TaskmsgActivity main, boolean open) {
		// At most 30 steps of 50 ms, 1.5 s of simulated time in all. computeScroll is called by
		// hand because no frames are drawn, so the pane's scroller would not move otherwise. The
		// loop ends early once the state is reached, and the assertion below fails if it never is.
		for (int i = 0; i < 30 && main.getSlidingPaneLayout().isOpen() != open; i++) {
			later(50);
			main.getSlidingPaneLayout().computeScroll();
		}
		assertEquals(open, main.getSlidingPaneLayout().isOpen());
	}

	private static void back(Activity a) {
		// Sends a whole press, key down then key up, so the activity handles back the way it would
		// for a real tap, whichever event it acts on.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Depth-first search that returns the first WebView in the tree, or null when the tree holds
	 * none.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}

	private static String url(WebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	/** The intent of the next screen that the app asked for, without starting it. */
	private Intent started() throws Exception {
		// A one-element array lets the lambda hand the intent out, since a local it captures must
		// be effectively final.
		final Intent[] found = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call sees the next request
		// in turn. The activity is never created. When nothing comes within three seconds, the
		// timeout is ignored and null is returned.
		run.waitFor(() -> (found[0] = shadowOf(AppRunner.app()).getNextStartedActivity()) != null, 3000);
		return found[0];
	}

	private static String target(Intent i) {
		// Null both when no intent came and when the intent names no component, so comparisons
		// against a class name simply fail.
		return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
	}

	private String session() {
		return app.getSessionId();
	}

	@Test
	public void tabsSwitchAndEachWebTabLoadsItsPageWithTheSession() throws Exception {
		TaskmsgActivity main = logIn();
		assertEquals(View.VISIBLE, main.findViewById(R.id.slidingpanellayout).getVisibility());
		String server = app.getServerUrl();
		// Every page URL is the server URL, a path under app/qiaoma, then ?sessionId= followed by
		// the current session.
		assertEquals(server + "app/qiaoma/y_home/calendar.html?sessionId=" + session(),
				url(((TeachTabFragment) main.tabAdapter.getCurrentFragment()).webView));
		assertEquals("教学", ((TextView) main.findViewById(R.id.txt_title)).getText().toString());

		// Each row holds the tab button id, the fragment class it should show, the page path under
		// app/qiaoma/ and the expected title-bar text.
		Object[][] tabs = { { R.id.main_tab_common, CommonTabFragment.class, "y_baby/link.html", "共育" },
				{ R.id.main_tab_exercise, ExerciseTabFragment.class, "y_activity/index.html", "活动" },
				{ R.id.main_tab_my, MyTabFragment.class, "y_my/my.html", "我的" } };
		for (Object[] t : tabs) {
			tab(main, (Integer) t[0]);
			Fragment f = main.tabAdapter.getCurrentFragment();
			// After a switch, the adapter's current tab and its now-tab must agree.
			assertEquals(main.tabAdapter.getCurrentTab(), main.tabAdapter.getNowTab());
			assertEquals(t[1], f.getClass());
			assertTrue(f.isVisible());
			assertEquals(server + "app/qiaoma/" + t[2] + "?sessionId=" + session(), url(webView(f.getView())));
			assertEquals(t[3], ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
		}

		// on "我的" a teacher (type 0) gets the side pane with the master page
		assertTrue(run.waitFor(() -> main.findViewById(R.id.btn_user).isShown(), 3000));
		LeftTabFragment left = null;
		// The side-pane fragment is found by scanning the attached fragments; if none is attached,
		// left stays null and the next line throws.
		for (Fragment f : main.getFragmentManager().getFragments())
			if (f instanceof LeftTabFragment)
				left = (LeftTabFragment) f;
		WebView master = webView(left.getView());
		assertEquals(server + "app/qiaoma/y_home/master.html?sessionId=" + session(), url(master));
		main.findViewById(R.id.btn_user).performClick();
		// The click only starts the slide, which has to be stepped until the pane reports open.
		slide(main, true);
		assertEquals(left, main.getCurrentFragment(false));

		// Back closes the open pane first; with the pane closed it sends the app to the background
		back(main);
		slide(main, false);
		// The first back press is used up by closing the pane, so the task stays in front.
		assertFalse(shadowOf(main).isTaskMovedToBack());
		back(main);
		assertTrue(shadowOf(main).isTaskMovedToBack());
		// The second press moves the task to the background without finishing the activity.
		assertFalse(main.isFinishing());

		// the teach tab hides the side pane button again
		tab(main, R.id.main_tab_teach);
		assertFalse(main.findViewById(R.id.btn_user).isShown());
	}

	@Test
	public void sixthButtonShowsTheAppCenterWithItsAppsAndBadges() throws Exception {
		TaskmsgActivity main = logIn();
		// lisi gives zhangsan a task, which the task app's badge counts
		Store store = AppRunner.servers.store;
		// Logs the second user in directly on the Store, with an MD5-hashed password; the reply
		// map carries that user's sessionId.
		Map<String, Object> lisi = store.login(Store.reply("orgcode", "demo", "loginname", "lisi", "password", Store.md5("123456")), null);
		// Code 0 means the send succeeded. receiversId "1" is the id of the logged-in user, as the
		// user-info checks further down show.
		assertEquals(0, ((Number) store.call(Store.reply("app", "task", "service", "send", "sessionId", lisi.get("sessionId"),
				"name", "准备六一节目", "content", "排练", "receiversId", "1")).get("code")).intValue());

		tab(main, R.id.main_tab_more);
		assertTrue(main.tabAdapter.getCurrentFragment() instanceof MoreTabFragment);
		assertEquals("应用中心", ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
		// AppRunner.texts joins the shown texts with newlines, so the 1 right after the task app's
		// name is its badge count from the task sent above.
		assertTrue(run.waitFor(() -> AppRunner.texts(main).contains("公告通知\n任务安排\n1\n日程安排\n请假\n"), 5000));
	}

	@Test
	public void appCenterTapsOpenNativeAppsAndWebApps() throws Exception {
		TaskmsgActivity main = logIn();
		tab(main, R.id.main_tab_more);
		GridView grid = (GridView) main.tabAdapter.getCurrentFragment().getView().findViewById(R.id.grid_more);
		// Eleven apps: the ten native ones checked below plus the leave web app.
		assertTrue(run.waitFor(() -> grid.getAdapter().getCount() == 11, 5000));

		// each native app of the seed opens its screen
		Object[][] apps = { { "任务安排", TaskHomeActivity.class }, { "公告通知", NoticeListActivity.class },
				{ "日程安排", ScheduleActivity.class }, { "工作汇报", MyReport.class }, { "工作圈", WorkCircleActivity.class },
				{ "相册", AlbumActivity.class }, { "群发短信", MassSmsActivity.class }, { "网盘", NetdiscActivity.class },
				{ "云盘", NetDiskHomeActivity.class }, { "邮件", MailHomeActivity.class } };
		for (Object[] a : apps) {
			tap(grid, (String) a[0]);
			// The app name is the assertion message. started() takes the intent without launching
			// the screen, so the grid stays in front for the next tap.
			assertEquals((String) a[0], ((Class<?>) a[1]).getName(), target(started()));
		}

		tap(grid, "请假");
		// Unlike started(), run.next gives the screen itself, so its title and web view can be
		// inspected.
		Activity page = run.next(3000);
		assertTrue(page instanceof BlankActivity);
		assertEquals("请假", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
		// The page gets an empty id, the user's id 1 and then the session.
		assertEquals(app.getServerUrl() + "app/leave/mobile/index.html?id=&user=1&sessionId=" + session(),
				url(((BlankActivity) page).webView));
	}

	/**
	 * Finds the app by name, builds a fresh row view for it and clicks it with its position as the
	 * id. Throws an AssertionError when no app has that name.
	 */
	private void tap(GridView grid, String name) throws Exception {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((com.priberel.teacher.ui.more.App) grid.getAdapter().getItem(i)).getApp_name().equals(name)) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				run.idle(300);
				return;
			}
		}
		throw new AssertionError("no app " + name);
	}

	@Test
	public void blankActivityShowsThePageWithTitleBarMenuAndErrorView() throws Exception {
		TaskmsgActivity main = logIn();
		WebView teach = ((TeachTabFragment) main.tabAdapter.getCurrentFragment()).webView;
		((WebInterface) shadowOf(teach).getJavascriptInterface("WebInterface"))
				.openWebPage("{url:'app/qiaoma/y_home/detail.html?day=1',title:'今日安排'}");
		// The relative URL gets the server URL in front, and the session is appended with &
		// because the URL already has a query.
		BlankActivity page = (BlankActivity) run.next(3000);
		assertEquals(app.getServerUrl() + "app/qiaoma/y_home/detail.html?day=1&sessionId=" + session(), url(page.webView));
		assertTrue(page.findViewById(R.id.rl_titlebar).isShown());
		assertEquals("今日安排", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());

		// the page names its title and a menu entry, which runs the page's script
		WebInterface bridge = (WebInterface) shadowOf(page.webView).getJavascriptInterface("WebInterface");
		bridge.setTitle("周一安排");
		bridge.setMoreMenu("[{text:'打印',jsStatement:'printDay()'}]");
		assertTrue(run.waitFor(() -> page.findViewById(R.id.btn_more).isShown(), 3000));
		assertEquals("周一安排", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
		assertEquals("打印", ((TextView) page.findViewById(R.id.btn_more)).getText().toString());
		page.findViewById(R.id.btn_more).performClick();
		// A menu entry's jsStatement is run by loading it as a javascript: URL into the same web
		// view.
		assertEquals("javascript:printDay()", url(page.webView));

		// a page that fails to load gives the error view, whose menu entry loads it again
		shadowOf(page.webView).getWebViewClient().onReceivedError(page.webView, -2, "net", url(page.webView));
		run.idle(300);
		assertTrue(page.findViewById(R.id.error).isShown());
		assertEquals("刷新", ((TextView) page.findViewById(R.id.btn_more)).getText().toString());
		page.findViewById(R.id.btn_more).performClick();
		// The refresh entry reloads exactly once and hides the error view again.
		assertEquals(1, shadowOf(page.webView).getReloadInvocations());
		assertFalse(page.findViewById(R.id.error).isShown());

		// the back button leaves the page
		page.findViewById(R.id.btn_back).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void bridgeGivesPagesTheSessionUserDataAndServerCalls() throws Exception {
		TaskmsgActivity main = logIn();
		WebView teach = ((TeachTabFragment) main.tabAdapter.getCurrentFragment()).webView;
		WebInterface web = (WebInterface) shadowOf(teach).getJavascriptInterface("WebInterface");
		WebAppInterface legacy = (WebAppInterface) shadowOf(teach).getJavascriptInterface("WebAppInterface");

		// The bridge returns the session directly, while the calls that take a callback name
		// answer by evaluating script in the web view.
		assertEquals(session(), web.getSessionId());
		assertEquals("1.0.016", web.getVersionCode());
		web.getCurUserInfo("onUser");
		// The user's data reaches the page as a call to the named callback with an object literal.
		assertTrue(run.waitFor(() -> ("onUser({id:1,name:'张老师',code:'zhangsan',sex:0});").equals(shadowOf(teach).getLastEvaluatedJavascript()), 3000));

		// what a page keeps is there for the page again
		web.setLocalSource("plan", "周一");
		web.getLocalSource("plan", "onPlan");
		assertTrue(run.waitFor(() -> "onPlan('周一');".equals(shadowOf(teach).getLastEvaluatedJavascript()), 3000));

		// The legacy interface takes a success callback name and a failure callback name.
		legacy.GetSessionId("onSession", "onFail");
		assertTrue(run.waitFor(() -> ("onSession('" + session() + "');").equals(shadowOf(teach).getLastEvaluatedJavascript()), 3000));
		// requestService is a proxy to the server: the answer goes to serviceSuccessCallback
		legacy.requestService(7, "sys", "user/get", "{userId:2}");
		assertTrue(run.waitFor(() -> String.valueOf(shadowOf(teach).getLastEvaluatedJavascript()).startsWith("serviceSuccessCallback(7,'"), 5000));
		String answer = shadowOf(teach).getLastEvaluatedJavascript();
		// The whole answer is the assertion message, so a failure shows what the server returned.
		assertTrue(answer, answer.contains("李老师") && answer.contains("\"code\":0"));
	}

	@Test
	public void bridgeOpensNativeScreens() throws Exception {
		TaskmsgActivity main = logIn();
		tab(main, R.id.main_tab_my);
		WebView my = webView(main.tabAdapter.getCurrentFragment().getView());
		WebInterface web = (WebInterface) shadowOf(my).getJavascriptInterface("WebInterface");
		WebAppInterface legacy = (WebAppInterface) shadowOf(my).getJavascriptInterface("WebAppInterface");

		// Arguments are object literals with unquoted keys; userId turns into the int extra
		// "userid".
		web.showUserInfo("{userId:2}");
		Intent i = started();
		assertEquals(ViewUserActivity.class.getName(), target(i));
		assertEquals(2, i.getIntExtra("userid", 0));

		web.showChatView("{msgGroupId:'3',msgGroupType:'role',title:'园务组'}");
		i = started();
		assertEquals(ChatActivity.class.getName(), target(i));
		assertEquals("role", i.getStringExtra("groupType"));
		assertEquals("3", i.getStringExtra("groupId"));

		// The type given to openNetDisk reaches the netdisk screen as the int extra "LOOK".
		web.openNetDisk("{title:'资料',type:1}");
		i = started();
		assertEquals(NetdiskActivity.class.getName(), target(i));
		assertEquals(1, i.getIntExtra("LOOK", 0));

		web.showAttachList("{appCode:'notice',appDataId:5}");
		i = started();
		assertEquals(AttachmentListActivity.class.getName(), target(i));
		assertEquals(5, i.getIntExtra("appDataId", 0));

		web.openSetting("{type:'updatePassword'}");
		assertEquals(ChangePassActivity.class.getName(), target(started()));

		// the map centres on the extras: the point that the page gave
		legacy.OpenMap(31.2304, 121.4737, null);
		i = started();
		assertEquals(MapActivity.class.getName(), target(i));
		assertEquals(31.2304, i.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(121.4737, i.getDoubleExtra("longitude", 0), 1e-9);

		// The intent keeps the relative URL; BlankActivity adds the server URL and the session
		// itself, as the last test shows.
		legacy.OpenBlankWindow("app/notice/mobile/index.html", "返回", "通知", true);
		i = started();
		assertEquals(BlankActivity.class.getName(), target(i));
		assertEquals("app/notice/mobile/index.html", i.getStringExtra("url"));
	}

	@Test
	public void pageUrlsGetTheSessionOnceAndTheUserInPlaceholders() throws Exception {
		TaskmsgActivity main = logIn();
		Local_user user = app.getCurrentUser(false);
		String sid = session();
		// With no query, the session is appended after ?, and after & when a query already exists.
		assertEquals("http://h/a.html?sessionId=" + sid, QiaomaHelper.checkUrl("http://h/a.html", user, sid));
		assertEquals("http://h/a.html?x=1&sessionId=" + sid, QiaomaHelper.checkUrl("http://h/a.html?x=1", user, sid));
		// A URL that already carries a sessionId is left as it is, even when that session is
		// different.
		assertEquals("http://h/a.html?sessionId=old", QiaomaHelper.checkUrl("http://h/a.html?sessionId=old", user, sid));
		// With no session the URL comes back unchanged.
		assertEquals("http://h/a.html", QiaomaHelper.checkUrl("http://h/a.html", user, null));
		// The placeholders are filled from the user (id, name, org code, login name) before the
		// session is appended.
		assertEquals("http://h/u.html?u=1&n=张老师&o=demo&l=zhangsan&sessionId=" + sid,
				QiaomaHelper.checkUrl("http://h/u.html?u={userId}&n={userName}&o={orgCode}&l={loginName}", user, sid));

		// BlankActivity: a remote page is on the server, with the session and the user filled in;
		// a page that is not remote is one of the app's own
		ApplicationHelper.openBlankWindow(main, "app/x.html?u={userId}", "返回", "x", true);
		// With the remote flag true, the path is resolved on the server and gets the placeholders
		// filled and the session appended.
		BlankActivity remote = (BlankActivity) run.next(3000);
		assertEquals(app.getServerUrl() + "app/x.html?u=1&sessionId=" + sid, url(remote.webView));
		ApplicationHelper.openBlankWindow(main, "local/x.html", "返回", "x", false);
		// With the remote flag false, the path is looked up under the app's bundled www assets.
		BlankActivity local = (BlankActivity) run.next(3000);
		assertEquals("file:///android_asset/www/local/x.html", url(local.webView));
		assertNotNull(local);
	}
}
