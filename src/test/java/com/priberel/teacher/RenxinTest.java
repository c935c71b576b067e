/*
 * Drives the 任信 screens under Robolectric as several users in turn and checks both what the
 * screens show and the rows in the server store reached through AppRunner.servers.store. Each test
 * switches users with logIn, which creates the runner on its first call. Screens are reached
 * through the tab and its box list (openBox), by starting an activity directly, or through
 * ApplicationHelper, and each new screen is taken from run.next in the order it was started. Work
 * by other users goes straight to the store through otherPhone and call. Results are polled with
 * run.waitFor over small Callables such as finished, discussed and hasMenu.
 */
package com.priberel.teacher;

import static com.priberel.teacher.WorkcircleTest.menu;
import static com.priberel.teacher.WorkcircleTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.photoselector.ui.PhotoSelectorActivity;
import com.priberel.teacher.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.teacher.ui.LoginActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.ui.renxin.RenXinActivity;
import com.priberel.teacher.ui.renxin.RenXinDetailActivity;
import com.priberel.teacher.ui.renxin.RenXinDraftsActivity;
import com.priberel.teacher.ui.renxin.RenXinImageViewActivity;
import com.priberel.teacher.ui.renxin.RenXinElement;
import com.priberel.teacher.ui.renxin.RenXinTemplateActivity;
import com.priberel.teacher.ui.renxin.RenXinTemplateDetailActivity;
import com.priberel.teacher.ui.renxin.RenXinTemplateSendActivity;
import com.priberel.teacher.ui.renxin.RenxinDiscussAdapter;
import com.priberel.teacher.ui.renxin.RenXinSendActivity;
import com.priberel.teacher.ui.TaskmsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.Store;

/** 任信 messages (jobs 30–32): sending, the inbox, the discussion and the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class RenxinTest {

	/**
	 * Set by the first logIn of each test, since JUnit builds a new instance per test method;
	 * openBox, pickUsers and the tests read it, so they all need a logIn first.
	 */
	private AppRunner run;

	/** Logs in as the user; a later call logs the current user out first, as the app does, and back in. */
	private Activity logIn(String user) throws Exception {
		// First call: the app is started and the login runs from its first screen, returning
		// whatever screen the login leads to.
		if (run == null) {
			run = new AppRunner();
			return run.logIn(run.startApp(), "demo", user, "123456");
		}
		MeansApplication.getInstance().logout(true, "");
		Activity login = null;
		// The logout brings up login screens over the next seconds, so run.next is drained (3000
		// ms for the first wait, 1000 ms after) and the last LoginActivity seen is kept.
		for (Activity a = run.next(3000); a != null; a = run.next(1000))
			if (a instanceof LoginActivity)
				login = a;
		Activity main = run.logIn(login, "demo", user, "123456");
		// a login screen of the logout that came late is in front of the main screen: the user logs in there
		if (main instanceof LoginActivity)
			main = run.logIn(main, "demo", user, "123456");
		// screens that earlier ones still open on the login broadcast: the last main screen is this user's
		for (Activity a = run.next(1500); a != null; a = run.next(1500))
			if (a instanceof TaskmsgActivity)
				main = a;
		// Checks that the switch took effect: the application's current user must be the requested
		// login name, whichever screen main ends up being.
		assertEquals(user, MeansApplication.getInstance().getCurrentUser(false).getLoginname());
		return main;
	}

	/** The 任信 tab on the main screen; a tap on one of its boxes opens that list. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T openBox(Activity main, final String box) throws Exception {
		// The tab is tapped first so that the tab adapter's current fragment is the 任信 one, and
		// the 500 ms idle lets it build its view before lv_box is read.
		main.findViewById(R.id.main_tab_renxin).performClick();
		run.idle(500);
		final ListView boxes = (ListView) ((TaskmsgActivity) main).tabAdapter.getCurrentFragment().getView().findViewById(R.id.lv_box);
		// Every row whose folder name equals box is clicked, not just the first; the unchecked
		// cast means a wrong T only surfaces as a ClassCastException in the caller.
		for (int i = 0; i < boxes.getCount(); i++)
			if (box.equals(((com.priberel.teacher.ui.renxin.RenXinFolderElement) boxes.getItemAtPosition(i)).getName()))
				boxes.performItemClick(null, i, i);
		return (T) run.next(2000);
	}

	/** Chooses users in the user selector, which hands them back as the web form [{id,name,code,sex}]. */
	private void pickUsers(Activity screen, String json) throws Exception {
		// Precondition: the screen has just started the selector, so it is the next activity. Its
		// intent matches the pending request, and the JSON comes back under "args" with RESULT_OK,
		// as if the user had chosen those people.
		Activity selector = run.next(2000);
		shadowOf(screen).receiveResult(selector.getIntent(), Activity.RESULT_OK, new Intent().putExtra("args", json));
	}

	/**
	 * Waits up to 5 s for the title in the list, then clicks each row with that title, passing a
	 * row view built by the adapter rather than null. The next screen must be a detail activity,
	 * and the method waits again until that screen shows the title.
	 */
	private RenXinDetailActivity openItem(final RenXinActivity list, String title) throws Exception {
		assertTrue(run.waitFor(shows(list, title), 5000));
		ListView lv = (ListView) list.findViewById(R.id.listview);
		for (int i = 0; i < lv.getCount(); i++)
			if (title.equals(((RenXinElement) lv.getItemAtPosition(i)).getTitle()))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		final RenXinDetailActivity detail = (RenXinDetailActivity) run.next(2000);
		assertTrue(run.waitFor(shows(detail, title), 5000));
		return detail;
	}

	@Test
	public void itemSentToTwoIsRepliedAndDoneAndTheSenderSeesBoth() throws Exception {
		Activity main = logIn("wangwu");
		// the tab's menu entry 发送任信
		main.startActivity(new Intent(main, RenXinSendActivity.class));
		RenXinSendActivity send = (RenXinSendActivity) run.next(2000);
		((EditText) send.findViewById(R.id.et_subject)).setText("周五消防演练");
		((EditText) send.findViewById(R.id.et_content)).setText("请各班做好准备");
		// Calls the screen's own handler for the recipient line, which starts the user selector
		// that pickUsers then answers.
		send.onLineToClick(send.findViewById(R.id.tv_to));
		pickUsers(send, "[{id:1,name:'张老师',code:'zhangsan',sex:0},{id:2,name:'李老师',code:'lisi',sex:0}]");
		// Menu entries are matched with the spacing exactly as the screen labels them.
		menu(send, "发        送");
		assertTrue(run.waitFor(finished(send), 5000));
		// Read from the store only after the screen has finished; picking ids 1 and 2 must give a
		// receivers list of size 2.
		final Map<String, Object> item = AppRunner.servers.store.find("taskmsgs", "title", "周五消防演练");
		assertNotNull(item);
		assertEquals(2, ((List<?>) item.get("receivers")).size());

		// lisi finds it among the received ones
		RenXinActivity inbox = openBox(logIn("lisi"), "接收的");
		assertTrue(run.waitFor(shows(inbox, "周五消防演练"), 5000));

		// zhangsan finds it unread, replies and marks it done
		inbox = openBox(logIn("zhangsan"), "未读和在办");
		RenXinDetailActivity detail = openItem(inbox, "周五消防演练");
		assertTrue(AppRunner.texts(detail).contains("请各班做好准备"));
		// The reply goes through the emoticon keyboard bar: its text box is filled and the
		// TextView labelled 发送 inside the bar is clicked.
		XhsEmoticonsKeyBoardBar bar = WorkcircleTest.find(detail.getWindow().getDecorView(), XhsEmoticonsKeyBoardBar.class);
		bar.getEt_chat().setText("大一班已准备好");
		for (TextView t : WorkcircleTest.all(bar, TextView.class))
			if ("发送".equals(t.getText().toString()))
				t.performClick();
		// Waits for the reply to reach taskmsg_discuss under this item's id before marking the
		// item done, so the two reach the store in that order.
		assertTrue(run.waitFor(discussed(item, "大一班已准备好"), 5000));
		menu(detail, "已        办");
		// Polls the status of receiver id 1 (张老师, zhangsan in the picked JSON) until it equals 4;
		// the check after it requires id 2 (lisi) to stay below 4.
		assertTrue(run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Store.num(receiver(item, 1).get("status")) == 4;
			}
		}, 5000));
		// lisi's part stays open
		assertTrue(Store.num(receiver(item, 2).get("status")) < 4);

		// the sender sees the reply and who received it
		detail = openItem(openBox(logIn("wangwu"), "发送的"), "周五消防演练");
		assertTrue(run.waitFor(shows(detail, "大一班已准备好"), 5000));
		String shown = AppRunner.texts(detail);
		assertTrue(shown, shown.contains("张老师"));
	}

	@Test
	public void filesAttachedToRepliesAreAllDownloadedByTheSender() throws Exception {
		Activity main = logIn("zhangsan");
		// The sender's item is created through a separate store session for wangwu, so only
		// zhangsan uses the app in the first half of the test.
		Map<String, Object> sent = call(otherPhone("wangwu"), "service", "taskmsg/send", "主题", "交教案", "接收人",
				Store.reply("id", 1, "name", "张老师"));
		// The store's reply carries the new item's id as taskmsgId, and it is narrowed to int for
		// ApplicationHelper.
		int id = (int) Store.num(sent.get("taskmsgId"));
		ApplicationHelper.openRenXin(main, id, "交教案", false);
		RenXinDetailActivity detail = (RenXinDetailActivity) run.next(2000);
		assertTrue(run.waitFor(shows(detail, "交教案"), 5000));
		// two files from the keyboard's 文件 (the picker hands back one at a time)
		for (String name : new String[] { "plan-1.txt", "plan-2.txt" }) {
			File f = new File(AppRunner.app().getFilesDir(), name);
			Files.write(f.toPath(), ("教案 " + name).getBytes(StandardCharsets.UTF_8));
			((GridView) detail.findViewById(R.id.gv_apps)).performItemClick(null, 2, 2);
			shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra("data", new ArrayList<String>(Arrays.asList(f.getPath()))));
		}
		// Done when two attachment rows with app_code taskmsg.file exist, one for each file
		// written above.
		assertTrue(run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRunner.servers.store.findAll("attachments", "app_code", "taskmsg.file").size() == 2;
			}
		}, 5000));

		// Now as the sender; waiting for plan-2.txt, the second file sent, gives the list time to
		// load both replies.
		ApplicationHelper.openRenXin(logIn("wangwu"), id, "交教案", false);
		final RenXinDetailActivity theirs = (RenXinDetailActivity) run.next(2000);
		assertTrue(run.waitFor(shows(theirs, "plan-2.txt"), 5000));
		AppRunner.receiversGetTheirScreen(RenxinDiscussAdapter.class, theirs);
		// Each discussion row of the item is a file reply here. The expected download path is the
		// current user's cache dir, joined by plain string concatenation with
		// taskmsg/file/<file_code>/<file_name>. The row is clicked through the parent of the
		// TextView showing the name, and the test waits until the file exists with the exact text
		// written earlier, e.g. "教案 plan-1.txt".
		for (final Map<String, Object> d : AppRunner.servers.store.findAll("taskmsg_discuss", "msg_id", id)) {
			final File got = new File(MeansApplication.getInstance().getCurrentUser(false).getCacheDir() + "taskmsg/file/"
					+ d.get("file_code") + "/" + d.get("file_name"));
			for (TextView t : WorkcircleTest.all(theirs.findViewById(R.id.listview), TextView.class))
				if (t.getText().toString().equals(d.get("file_name")))
					((View) t.getParent()).performClick();
			assertTrue(run.waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return got.exists() && new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8)
							.equals("教案 " + d.get("file_name"));
				}
			}, 5000));
		}
	}

	@Test
	public void templateFormIsFilledAndSent() throws Exception {
		Activity main = logIn("zhangsan");
		// as the template library opens a template
		Intent open = new Intent(main, RenXinTemplateSendActivity.class).putExtra("id", 1).putExtra("name", "请假申请");
		main.startActivity(open);
		final RenXinTemplateSendActivity form = (RenXinTemplateSendActivity) run.next(2000);
		// A field label showing means the template's fields have been built and can be found by
		// tag.
		assertTrue(run.waitFor(shows(form, "请假天数"), 5000));
		// Fields are found by their index tag: 1 is the text that becomes the title, 2 the
		// receiver field (its ll_widget1 opens the user selector), and 3 and 4 the days and the
		// reason.
		edit(form, 1).setText("张老师请假");
		field(form, 2).findViewById(R.id.ll_widget1).performClick();
		pickUsers(form, "[{id:3,name:'王园长',code:'wangwu',sex:1}]");
		edit(form, 3).setText("2");
		edit(form, 4).setText("家中有事");
		menu(form, "发        送");
		assertTrue(run.waitFor(finished(form), 5000));
		// The stored item holds the template id and a data map keyed by field name; the picked
		// user id 3 must appear as a receiver.
		Map<String, Object> item = AppRunner.servers.store.find("taskmsgs", "title", "张老师请假");
		assertEquals(1L, Store.num(item.get("template_id")));
		Map<?, ?> data = (Map<?, ?>) item.get("data");
		assertEquals("2", data.get("请假天数"));
		assertEquals("家中有事", data.get("事由"));
		assertEquals(3L, Store.num(receiver(item, 3).get("receiver_id")));

		// the filled form as the sender opens it again
		ApplicationHelper.openTemplate(main, (int) Store.num(item.get("id")), "张老师请假");
		RenXinTemplateDetailActivity detail = (RenXinTemplateDetailActivity) run.next(2000);
		assertTrue(run.waitFor(shows(detail, "家中有事"), 5000));
		assertTrue(AppRunner.texts(detail).contains("请假天数"));
	}

	/** The template library's request is refused with a code and no message: its loading dialog still closes. */
	@Test
	public void aRefusedTemplateListClosesItsLoadingDialog() throws Exception {
		Activity main = logIn("zhangsan");
		final Store store = AppRunner.servers.store;
		// The category request is answered with only code 1. The finally block restores a handler
		// that replies with the categorys table, so the store answers normally after this test
		// even if an assertion fails.
		store.handle("sys", "taskmsg/getCategorys", (s, a) -> Store.reply("code", 1));
		try {
			main.startActivity(new Intent(main, RenXinTemplateActivity.class));
			run.next(2000);
			// getShownDialogs also lists dialogs that have been dismissed, so the test passes once
			// no ProgressDialog among them is still showing.
			assertTrue(run.waitFor(() -> ShadowDialog.getShownDialogs().stream()
					.noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 5000));
		} finally {
			store.handle("sys", "taskmsg/getCategorys", (s, a) -> Store.reply("categorys", store.table("taskmsg_categorys")));
		}
	}

	/** Of three picked photos, the user deletes the last one and then another in the viewer, which hands back the one left. */
	@Test
	public void photosDeletedFromTheLastOneInTheViewerLeaveTheRest() throws Exception {
		Activity main = logIn("zhangsan");
		// Template 3 is added only if absent, so repeated runs against the same store do not add
		// it twice. Its field 1 is text and its field 2 holds several photos.
		if (AppRunner.servers.store.find("taskmsg_templates", "id", 3) == null)
			AppRunner.servers.store.table("taskmsg_templates").add(Store.map(Store.GSON.fromJson("{id:3,name:'活动照片',type:'form',"
					+ "fields:[{id:8,index:1,name:'主题',type:'text',multi:0,not_null:1,show_label:1},"
					+ "{id:9,index:2,name:'现场照片',type:'photo',multi:1,not_null:0,show_label:1}]}", Map.class)));
		// Three 320×240 pictures, event-1.png to event-3.png, are made for the selector to offer.
		for (int i = 1; i <= 3; i++)
			WorkcircleTest.picture("event-" + i + ".png", 320, 240);
		main.startActivity(new Intent(main, RenXinTemplateSendActivity.class).putExtra("id", 3).putExtra("name", "活动照片"));
		RenXinTemplateSendActivity form = (RenXinTemplateSendActivity) run.next(2000);
		// The form's fields come from the template request, so the test polls until field 2 exists
		// before using its photo grid.
		assertTrue(run.waitFor(() -> field(form, 2) != null, 5000));
		GridView grid = (GridView) field(form, 2).findViewById(R.id.gv_pic);
		// Item 0 of the still-empty grid opens the photo selector, where positions 0, 1 and 2 are
		// picked and handed back to the form.
		grid.performItemClick(null, 0, 0);
		PhotoSelectorActivity picker = (PhotoSelectorActivity) run.next(2000);
		WorkcircleTest.pick(picker, 0, 1, 2);
		WorkcircleTest.returnTo(picker, form);
		// the third photo, then del twice and ok
		grid.performItemClick(null, 2, 2);
		RenXinImageViewActivity viewer = (RenXinImageViewActivity) run.next(2000);
		// Copied before any deletion, so the expected survivor can still be named after the viewer
		// has changed its own list.
		List<String> picked = new ArrayList<String>(viewer.getIntent().getStringArrayListExtra(RenXinImageViewActivity.EXTRA_IMAGE_URLS));
		assertEquals(3, picked.size());
		// The expected result is picked.get(1) alone: of [p0, p1, p2], viewed at the third, only
		// the middle photo survives the two deletions, and ok finishes the viewer with it under
		// "pics".
		viewer.findViewById(R.id.btn_del).performClick();
		viewer.findViewById(R.id.btn_del).performClick();
		viewer.findViewById(R.id.btn_ok).performClick();
		assertTrue(viewer.isFinishing());
		assertEquals(Arrays.asList(picked.get(1)), shadowOf(viewer).getResultIntent().getSerializableExtra("pics"));
	}

	@Test
	public void draftIsSavedAndSentLater() throws Exception {
		Activity main = logIn("lisi");
		main.startActivity(new Intent(main, RenXinSendActivity.class));
		RenXinSendActivity send = (RenXinSendActivity) run.next(2000);
		((EditText) send.findViewById(R.id.et_subject)).setText("下周教研安排");
		send.onLineToClick(send.findViewById(R.id.tv_to));
		pickUsers(send, "[{id:1,name:'张老师',code:'zhangsan',sex:0}]");
		// Saving a draft must finish the screen without creating any taskmsgs row.
		menu(send, "保 存 草 稿");
		assertTrue(run.waitFor(finished(send), 3000));
		assertEquals(null, AppRunner.servers.store.find("taskmsgs", "title", "下周教研安排"));

		// later: the drafts box, the draft, send
		RenXinDraftsActivity drafts = openBox(main, "草稿箱");
		assertTrue(run.waitFor(shows(drafts, "下周教研安排"), 3000));
		ListView lv = WorkcircleTest.find(drafts.getWindow().getDecorView(), ListView.class);
		lv.performItemClick(null, 0, 0);
		send = (RenXinSendActivity) run.next(2000);
		assertEquals("下周教研安排", ((EditText) send.findViewById(R.id.et_subject)).getText().toString());
		menu(send, "发        送");
		assertTrue(run.waitFor(finished(send), 5000));
		Map<String, Object> item = AppRunner.servers.store.find("taskmsgs", "title", "下周教研安排");
		assertNotNull(item);
		// The receiver chosen before saving is kept in the draft and sent with it.
		assertEquals(1L, Store.num(receiver(item, 1).get("receiver_id")));
	}

	@Test
	public void searchFindsItemsBySenderName() throws Exception {
		String wangwu = otherPhone("wangwu");
		// Two items from two other senders reach lisi before she logs in, so both are unread when
		// her screens load.
		call(wangwu, "service", "taskmsg/send", "主题", "园务会议通知", "接收人", Store.reply("id", 2, "name", "李老师"));
		String zhangsan = otherPhone("zhangsan");
		call(zhangsan, "service", "taskmsg/send", "主题", "借用投影仪", "接收人", Store.reply("id", 2, "name", "李老师"));
		final TaskmsgActivity main = (TaskmsgActivity) logIn("lisi");
		// the 任信 button counts the two unread, once the message tab has loaded
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals("2", main.badgeRenxin.getText().toString());
		assertEquals(View.VISIBLE, main.badgeRenxin.getVisibility());
		final RenXinActivity inbox = openBox(main, "接收的");
		assertTrue(run.waitFor(shows(inbox, "借用投影仪"), 5000));
		assertTrue(titles((ListView) inbox.findViewById(R.id.listview)).contains("园务会议通知"));
		((EditText) inbox.findViewById(R.id.et_search)).setText("王园");
		ListView found = (ListView) inbox.findViewById(R.id.listSearch);
		run.idle(300);
		assertTrue(found.getCount() > 0);
		for (int i = 0; i < found.getCount(); i++)
			assertEquals("王园长", ((RenXinElement) found.getItemAtPosition(i)).getSender_name());
	}

	@Test
	public void menuFollowsRoleAndState() throws Exception {
		String wangwu = otherPhone("wangwu");
		// lisi is the main receiver and 张老师 is given under 抄送 as an array of one person; the
		// store's reply carries the new id.
		Map<String, Object> sent = call(wangwu, "service", "taskmsg/send", "主题", "检查消防器材", "接收人",
				Store.reply("id", 2, "name", "李老师"), "抄送", new Object[] { Store.reply("id", 1, "name", "张老师") });
		int id = (int) Store.num(sent.get("taskmsgId"));
		Activity main = logIn("lisi");

		// a main receiver of an open item: done or pause, not finish or cancel
		ApplicationHelper.openRenXin(main, id, "检查消防器材", false);
		final RenXinDetailActivity detail = (RenXinDetailActivity) run.next(2000);
		assertTrue(run.waitFor(shows(detail, "检查消防器材"), 5000));
		// Waits for 已办 to appear, then checks that as a main receiver lisi can also pause, but can
		// neither finish nor cancel.
		assertTrue(run.waitFor(hasMenu(detail, "已        办"), 3000));
		assertMenu(detail, "搁        置", true);
		assertMenu(detail, "办        结", false);
		assertMenu(detail, "取        消", false);
		menu(detail, "搁        置");
		// After pausing, the menu offers 启用 and no longer 已办.
		assertTrue(run.waitFor(hasMenu(detail, "启        用"), 5000));
		assertMenu(detail, "已        办", false);

		// the sender may cancel an open item; a cancelled one can no longer be paused or finished
		main.startActivity(new Intent(main, RenXinSendActivity.class));
		RenXinSendActivity send = (RenXinSendActivity) run.next(2000);
		((EditText) send.findViewById(R.id.et_subject)).setText("更换班级门牌");
		send.onLineToClick(send.findViewById(R.id.tv_to));
		pickUsers(send, "[{id:1,name:'张老师',code:'zhangsan',sex:0}]");
		menu(send, "发        送");
		assertTrue(run.waitFor(finished(send), 5000));
		Map<String, Object> own = AppRunner.servers.store.find("taskmsgs", "title", "更换班级门牌");
		ApplicationHelper.openRenXin(main, (int) Store.num(own.get("id")), "更换班级门牌", false);
		final RenXinDetailActivity mine = (RenXinDetailActivity) run.next(2000);
		assertTrue(run.waitFor(hasMenu(mine, "取        消"), 5000));
		assertMenu(mine, "办        结", true);
		assertMenu(mine, "已        办", false);
		menu(mine, "取        消");
		// Waits for 取消 to leave the menu; the stored status must then be 3, and pause and finish
		// must be gone too.
		assertTrue(run.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !hasMenu(mine, "取        消").call();
			}
		}, 5000));
		assertEquals(3L, Store.num(own.get("status")));
		assertMenu(mine, "搁        置", false);
		assertMenu(mine, "办        结", false);
	}

	/** The first visible text box of a form field (the field's row is tagged with its index). */
	private static EditText edit(Activity form, int index) {
		// Only a text box that is shown counts; if the field has none, the test fails with the
		// field's index.
		for (EditText e : WorkcircleTest.all(field(form, index), EditText.class))
			if (e.isShown())
				return e;
		throw new AssertionError("no text box in field " + index);
	}

	private static View field(Activity form, int index) {
		// The tag is the boxed Integer index; findViewWithTag matches with equals and returns null
		// when no view has it, which the photo test polls for.
		return form.getWindow().getDecorView().findViewWithTag(index);
	}

	/** Whether the screen's more menu (its button, or the popup behind it) offers the entry. */
	private static Callable<Boolean> hasMenu(final Activity a, final String text) {
		// False while the more button is hidden. When the button carries a label, only that label
		// is compared, with all spaces dropped from the entry (e.g. 已        办 becomes 已办).
		// Otherwise the popup's rows are maps whose "text" must equal the entry with its spacing;
		// with no popup the loop ends and the answer is false.
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				android.widget.Button more = (android.widget.Button) a.findViewById(R.id.btn_more);
				if (!more.isShown())
					return false;
				if (more.getText().length() > 0)
					return more.getText().toString().equals(text.replace(" ", ""));
				ListView items = WorkcircleTest.popupMenu(a);
				for (int i = 0; items != null && i < items.getCount(); i++)
					if (text.equals(((Map<?, ?>) items.getItemAtPosition(i)).get("text")))
						return true;
				return false;
			}
		};
	}

	private static void assertMenu(Activity a, String text, boolean present) throws Exception {
		// The entry text is the assertion message, so a failure names the menu entry.
		assertEquals(text, present, hasMenu(a, text).call());
	}

	/** A session of a user on the stand-in, as that user's other phone would have (not the app's user). */
	private static String otherPhone(String name) {
		// Logs the named user straight into the store with the MD5 of the password and a device id
		// of name + "-phone", returning only the session id for call.
		Map<String, Object> ret = AppRunner.servers.store.login(Store.reply("orgcode", "demo", "loginname", name,
				"password", Store.md5("123456"), "deviceId", name + "-phone"), null);
		return (String) ret.get("sessionId");
	}

	private static Map<String, Object> call(String sessionId, Object... kv) {
		// The key/value pairs are turned into the request; app sys and the session id are added,
		// and any reply whose code is not 0 fails the test, showing the whole reply.
		Map<String, Object> args = Store.reply(kv);
		args.put("app", "sys");
		args.put("sessionId", sessionId);
		Map<String, Object> r = AppRunner.servers.store.call(args);
		assertEquals(r.toString(), 0L, Store.num(r.get("code")));
		return r;
	}

	private static List<String> titles(ListView lv) {
		List<String> l = new java.util.ArrayList<String>();
		// Only RenXinElement rows count; rows of other types are skipped.
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) instanceof RenXinElement)
				l.add(((RenXinElement) lv.getItemAtPosition(i)).getTitle());
		return l;
	}

	private Callable<Boolean> finished(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Each poll advances the main looper by 100 ms, so pending work that finishes the
				// screen gets to run between checks.
				shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
				return a.isFinishing();
			}
		};
	}

	private static Callable<Boolean> discussed(final Map<String, Object> item, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// True once any discussion row of the item's id has exactly this content.
				for (Map<String, Object> d : AppRunner.servers.store.findAll("taskmsg_discuss", "msg_id", item.get("id")))
					if (text.equals(d.get("content")))
						return true;
				return false;
			}
		};
	}

	private static Map<String, Object> receiver(Map<String, Object> item, int userId) {
		// Returns the receivers entry whose receiver_id equals userId, compared through Store.num,
		// or null when the user is not a receiver.
		for (Object r : (List<?>) item.get("receivers"))
			if (Store.num(((Map<?, ?>) r).get("receiver_id")) == userId)
				return Store.map(r);
		return null;
	}
}
