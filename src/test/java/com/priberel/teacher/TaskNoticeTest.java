/*
 * Runs tasks, notices and record attachments end to end, with users logging in one after another
 * on one AppRunner. The screens post to the back-end store reached through AppRunner.servers, and
 * the tests check both screen texts and the store's rows. Some setup skips the screens: session()
 * logs a user in straight on the store, and call() posts a service request with that session and
 * asserts code 0. fromNotification finds the notification a user received and gives its saved
 * intent to the main screen. User, file and date pickers are answered by handing results to the
 * screen that started them, and downloads are compared byte for byte with the uploaded files.
 */
package com.priberel.teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priberel.teacher.plugin.AttachmentListActivity;
import com.priberel.teacher.plugin.WebInterface;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.ui.LoginActivity;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.notice.AddNoticeActivity;
import com.priberel.teacher.ui.notice.NoticeAttachmentListActivity;
import com.priberel.teacher.ui.notice.NoticeDetailActivity;
import com.priberel.teacher.ui.notice.NoticeListActivity;
import com.priberel.teacher.ui.notice.NoticeReceiverListActivity;
import com.priberel.teacher.ui.task.AddTaskActivity;
import com.priberel.teacher.ui.task.ConfirmTaskActivity;
import com.priberel.teacher.ui.task.TaskDetailActivity;
import com.priberel.teacher.ui.task.TaskDiscussListActivity;
import com.priberel.teacher.ui.task.TaskHomeActivity;
import com.priberel.teacher.ui.task.TaskListActivity;
import com.priberel.teacher.ui.task.TaskReceiverListActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.MediaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.server.Store;

/**
 * Tasks, notices and the attachments of records (jobs 23, 24 and 44): the app's users give each other tasks
 * and notices through the stand-in back end, each logging in on the app in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskNoticeTest {

	/**
	 * Both fields stay null until the first logIn. After that, main is the TaskmsgActivity that
	 * fromNotification gives notification intents to.
	 */
	private AppRunner run;
	private Activity main;

	/** Logs the user in on the app, logging out whoever was logged in; leaves the main screen in main. */
	private void logIn(String user) throws Exception {
		if (main == null) {
			run = new AppRunner();
			Activity login = run.startApp();
			// the push service keeps its messages in a database only its own process (":push") may open;
			// under Robolectric every part of the app runs in the one process, which now answers to that name
			ActivityManager am = (ActivityManager) AppRunner.app().getSystemService(Context.ACTIVITY_SERVICE);
			// The process list is set before the first login, so that any check of the process
			// name made from then on sees the push name.
			shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
					AppRunner.app().getPackageName() + ":push", android.os.Process.myPid(), null)));
			main = run.logIn(login, "demo", user, "123456");
		} else {
			MeansApplication.getInstance().logout(true, "");
			// the app may open the login screen more than once; the user logs in on the last one
			Activity login = null;
			for (Activity a = run.next(3000); a != null; a = run.next(1000))
				if (a instanceof LoginActivity)
					login = a;
			main = run.logIn(login, "demo", user, "123456");
			// a login screen of the logout that came late is in front of the main screen: the user logs in there
			if (main instanceof LoginActivity)
				main = run.logIn(main, "demo", user, "123456");
		}
		// fromNotification casts main to TaskmsgActivity, so every logIn must end on that screen.
		assertTrue("main screen: " + main, main instanceof TaskmsgActivity);
	}

	/** Taps the app's notification of the app code: the main screen gets its intent, and opens what it names. */
	private Activity fromNotification(final String appCode) throws Exception {
		final NotificationManager nm = (NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-element array holds the match, because the lambda cannot assign a local variable.
		final Intent[] tap = new Intent[1];
		// Polls for up to 10 s, because the push arrives asynchronously after the other user's
		// action.
		assertTrue("no notification of " + appCode, run.waitFor(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				Intent i = shadowOf(n.contentIntent).getSavedIntent();
				// The tag is "app_" followed by the app code, for example app_task. When several
				// notifications match, the last one in the list wins.
				if (("app_" + appCode).equals(i.getStringExtra("notifyTag")))
					tap[0] = i;
			}
			return tap[0] != null;
		}, 10000));
		((TaskmsgActivity) main).processExtraData(tap[0]);
		return run.next(3000);
	}

	private boolean shows(final Activity a, final String text) throws Exception {
		return run.waitFor(() -> AppRunner.texts(a).contains(text), 5000);
	}

	/** Taps the list row that shows the text, and returns the screen it opens (null when it opens none). */
	private Activity tapRow(Activity a, int listId, String text) throws Exception {
		assertTrue(text + " not in\n" + AppRunner.texts(a), shows(a, text));
		ListView list = (ListView) a.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				// Child indexes count from the first visible position, so the adapter position and
				// id are worked out from that offset.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				// run.next waits 2 s and returns null when the row opens nothing, which the
				// confirm test relies on.
				return run.next(2000);
			}
		}
		throw new AssertionError(text + " not in a row");
	}

	/** Picks the entry of the screen's more menu (a popup of several entries). */
	private static void menu(Activity a, String text) {
		a.findViewById(R.id.btn_more).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.list_moremenu);
		// The labels are collected so that a failure lists every entry the menu offered.
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			entries.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("text")));
			if (text.equals(entries.get(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(text + " not in the menu " + entries);
	}

	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Answers the user picker that the screen opened with the ids, as the picker returns them. */
	private static void pickUsers(Activity a, String ids) {
		// getNextStartedActivity returns the intent the preceding click started. receiveResult
		// then finds the request code by matching that exact intent.
		Intent picker = shadowOf(AppRunner.app()).getNextStartedActivity();
		assertEquals("com.priberel.teacher.ui.contact.SelectUserActivity", picker.getComponent().getClassName());
		// The picker returns the chosen ids as one comma-separated string. For example, "2,3"
		// gives two receivers, whose names are joined with 、 on the add screen.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("args", ids));
	}

	/** Answers the file picker that the screen opened with the file. */
	private static void pickFile(Activity a, File file) {
		Intent picker = shadowOf(AppRunner.app()).getNextStartedActivity();
		assertEquals("com.priberel.teacher.ui.filemanager.FileManagerActivity", picker.getComponent().getClassName());
		// The paths are copied into a java.util.ArrayList, because Arrays.asList returns a
		// different list class.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("data", new ArrayList<String>(Arrays.asList(file.getPath()))));
	}

	/** Sets the day of the date-time picker dialog that is open, days from today, and confirms it. */
	private static void pickDay(int days) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's first child is used as the DatePicker.
		DatePicker picker = (DatePicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		Calendar c = Calendar.getInstance();
		// A negative number of days gives a past date. Calendar.MONTH already counts from zero, as
		// updateDate expects, so no adjustment is needed.
		c.add(Calendar.DATE, days);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File file(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// The byte cast keeps the low eight bits, so the content varies along the file. For
		// example, i = 9 gives 286, which is stored as 30, and a shifted or cut download fails the
		// byte comparison.
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i * 31 + 7);
		File f = new File(AppRunner.app().getFilesDir(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	private static List<Map<String, Object>> rows(String table, String key, Object value) {
		return AppRunner.servers.store.findAll(table, key, value);
	}


	/** A session of the user on the stand-in, as that user's own phone would have it. */
	private static String session(String user) {
		// Logs the user in on the store with the MD5 of the password and a device id of its own,
		// and returns only the session id from the reply.
		return (String) AppRunner.servers.store.login(Store.reply("app", "sys", "service", "login", "orgcode", "demo",
				"loginname", user, "password", Store.md5("123456"), "deviceId", user + "-phone"), null).get("sessionId");
	}

	/** Calls the stand-in back end with the session, as the app's ServerHelper would. */
	private static Map<String, Object> call(String sessionId, Object... kv) {
		// Store.reply builds the request from alternating keys and values. The session id is added
		// afterwards and replaces any session id the pairs held.
		Map<String, Object> args = Store.reply(kv);
		args.put("sessionId", sessionId);
		Map<String, Object> ret = AppRunner.servers.store.call(args);
		// A non-zero code fails with the store's message as the assertion text.
		assertEquals(String.valueOf(ret.get("message")), 0L, Store.num(ret.get("code")));
		return ret;
	}

	/** The row of the list that shows the text. */
	private View row(Activity a, int listId, String text) throws Exception {
		// Returns the visible row view itself, so callers can inspect that row's child views.
		assertTrue(text + " not in\n" + AppRunner.texts(a), shows(a, text));
		ListView list = (ListView) a.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError(text + " not in a row");
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	/**
	 * zhangsan gives a task with a deadline to lisi and wangwu and adds a file to it; each finds it with its file;
	 * lisi gives feedback; zhangsan sees it and confirms lisi.
	 */
	@Test
	public void taskForTwoReceiversIsSeenByBothAndConfirmedAfterFeedback() throws Exception {
		// The nanoTime suffix keeps the title unique across tests that share the store.
		String title = "布置教室" + System.nanoTime();
		File plan = file("座位表.xls", 5000);
		logIn("zhangsan");
		TaskHomeActivity home = run.launch(TaskHomeActivity.class, new Intent(AppRunner.app(), TaskHomeActivity.class));
		home.findViewById(R.id.btn_more).performClick();
		AddTaskActivity add = (AddTaskActivity) run.next(2000);
		((EditText) add.findViewById(R.id.et_title)).setText(title);
		((EditText) add.findViewById(R.id.et_content)).setText("周五前布置好大一班教室");
		add.findViewById(R.id.tv_receivers).performClick();
		pickUsers(add, "2,3");
		// Both picked users are shown, in the order the ids were given.
		assertEquals("李老师、王园长", ((TextView) add.findViewById(R.id.tv_receivers)).getText().toString());
		add.findViewById(R.id.tv_requireFinishTime).performClick();
		// Two days ahead keeps the deadline in the future, which the add screen requires.
		pickDay(2);
		add.findViewById(R.id.btn_ok).performClick();
		assertTrue(run.waitFor(add::isFinishing, 5000));
		// The task row is read from the store so its id can be used later to count feedback rows.
		Map<String, Object> task = AppRunner.servers.store.find("tasks", "name", title);
		home.onSendTitleClick(null);
		TaskDetailActivity detail = (TaskDetailActivity) tapRow(run.next(2000), R.id.lv_task, title);
		assertTrue(shows(detail, "周五前布置好大一班教室"));
		menu(detail, "上传附件");
		pickFile(detail, plan);
		final TextView count = (TextView) detail.findViewById(R.id.tv_attach);
		// The count view changes only when the upload has finished, so it is polled for up to 10
		// s.
		assertTrue(run.waitFor(() -> "1".equals(count.getText().toString()), 10000));

		for (String user : new String[] { "lisi", "wangwu" }) {
			logIn(user);
			// Each receiver reaches the task from a push notification, which opens the task list.
			Activity list = fromNotification("task");
			assertTrue(list instanceof TaskListActivity);
			detail = (TaskDetailActivity) tapRow(list, R.id.lv_task, title);
			assertTrue(shows(detail, "周五前布置好大一班教室"));
			assertTrue(AppRunner.texts(detail).contains("张老师"));
			detail.onLineAttachClick(null);
			assertTrue(shows(run.next(2000), "座位表.xls"));
			if (user.equals("lisi")) {
				// an empty feedback is dropped
				menu(detail, "反　　馈");
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				run.idle(300);
				// The empty feedback left no row behind, so the count below is exactly one.
				assertTrue(rows("task_discusses", "task_id", task.get("id")).isEmpty());
				menu(detail, "反　　馈");
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("桌椅已摆好");
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				assertTrue(run.waitFor(() -> rows("task_discusses", "task_id", task.get("id")).size() == 1, 5000));
			}
		}

		logIn("zhangsan");
		home = run.launch(TaskHomeActivity.class, new Intent(AppRunner.app(), TaskHomeActivity.class));
		home.onSendTitleClick(null);
		detail = (TaskDetailActivity) tapRow(run.next(2000), R.id.lv_task, title);
		assertTrue(shows(detail, "李老师、王园长"));
		// The discussion count on the detail screen shows the single feedback.
		assertEquals("1", ((TextView) detail.findViewById(R.id.tv_discuss)).getText().toString());
		detail.onLineDiscussClick(null);
		TaskDiscussListActivity discussions = (TaskDiscussListActivity) run.next(2000);
		assertTrue(shows(discussions, "桌椅已摆好"));
		assertTrue(AppRunner.texts(discussions).contains("李老师"));
		detail.onLineReceiversClick(null);
		TaskReceiverListActivity receivers = (TaskReceiverListActivity) run.next(2000);
		// The receiver who sent feedback and the receiver who only viewed the task are listed with
		// different states.
		assertTrue(shows(receivers, "已反馈"));
		assertTrue(AppRunner.texts(receivers).contains("已查看"));
		ConfirmTaskActivity confirm = (ConfirmTaskActivity) tapRow(receivers, R.id.lv_receiver, "李老师");
		((RadioButton) confirm.findViewById(R.id.rb_ok)).setChecked(true);
		confirm.findViewById(R.id.btn_ok).performClick();
		assertTrue(run.waitFor(confirm::isFinishing, 5000));
		detail.onLineReceiversClick(null);
		receivers = (TaskReceiverListActivity) run.next(2000);
		// After the confirmation, that receiver's state changes to finished, while the other stays
		// as viewed.
		assertTrue(shows(receivers, "已完成"));
		assertTrue(AppRunner.texts(receivers).contains("已查看"));
	}

	/** The add screen refuses, before anything is sent, a task without a title, without receivers, or due in the past. */
	@Test
	public void addTaskRefusesEmptyTitleNoReceiversAndPastDeadline() throws Exception {
		logIn("zhangsan");
		// The number of tasks is taken first, so the end of the test can show that no refused
		// attempt reached the store.
		int tasks = AppRunner.servers.store.table("tasks").size();
		AddTaskActivity add = run.launch(AddTaskActivity.class, new Intent(AppRunner.app(), AddTaskActivity.class));
		((EditText) add.findViewById(R.id.et_content)).setText("整理图书角");
		add.findViewById(R.id.btn_ok).performClick();
		// Each refusal shows its message as the error of the field at fault, checked in this
		// order: title, receivers, deadline.
		assertEquals("请输入任务标题", ((EditText) add.findViewById(R.id.et_title)).getError().toString());
		((EditText) add.findViewById(R.id.et_title)).setText("图书角");
		add.findViewById(R.id.btn_ok).performClick();
		assertEquals("请选择执行人", ((TextView) add.findViewById(R.id.tv_receivers)).getError().toString());
		add.findViewById(R.id.tv_receivers).performClick();
		pickUsers(add, "2");
		add.findViewById(R.id.tv_requireFinishTime).performClick();
		pickDay(-1);
		add.findViewById(R.id.btn_ok).performClick();
		assertEquals("要求完成时间应该在当前时间之后", ((TextView) add.findViewById(R.id.tv_requireFinishTime)).getError().toString());
		// Leaves time for any send to happen, so the unchanged task count below means something.
		run.idle(500);
		assertFalse(add.isFinishing());
		assertEquals(tasks, AppRunner.servers.store.table("tasks").size());
	}

	/**
	 * While a task is open its sender may confirm it, for all receivers or for one who has not finished; a receiver
	 * who has finished can no longer be confirmed, and once every receiver is confirmed the task is done and offers
	 * only attachments. Cancelling the whole task puts it in the sender's cancelled list.
	 */
	@Test
	public void taskStatusDecidesWhatItsSenderMayStillConfirm() throws Exception {
		String title = "晨检记录" + System.nanoTime();
		logIn("zhangsan");
		String me = MeansApplication.getInstance().getSessionId();
		// Sets up the task through the service calls, skipping the add screen. The first
		// receiver's session reads the task, and the sender's session confirms that receiver.
		int both = (int) Store.num(call(me, "app", "task", "service", "send", "name", title, "content", "每天八点", "receiversId", "2,3").get("taskId"));
		call(session("lisi"), "app", "task", "service", "getDetail", "taskId", both);
		call(me, "app", "task", "service", "confirmReceiver", "taskId", both, "receiverId", 2, "status", 4, "finishTime", "2024-01-01 08:00");

		TaskDetailActivity detail = run.launch(TaskDetailActivity.class,
				new Intent(AppRunner.app(), TaskDetailActivity.class).putExtra("taskId", "" + both));
		// The task as a whole is still unconfirmed, because one receiver is open.
		assertTrue(shows(detail, "未确认"));
		detail.onLineReceiversClick(null);
		TaskReceiverListActivity receivers = (TaskReceiverListActivity) run.next(2000);
		assertTrue(shows(receivers, "已完成"));
		// A receiver already finished opens no confirm screen, so tapRow returns null.
		assertNull(tapRow(receivers, R.id.lv_receiver, "李老师"));
		ConfirmTaskActivity confirm = (ConfirmTaskActivity) tapRow(receivers, R.id.lv_receiver, "王园长");
		((RadioButton) confirm.findViewById(R.id.rb_ok)).setChecked(true);
		// The finish-time row is shown only for the OK choice; choosing cancel hides it.
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.ll_finishTime).getVisibility());
		((RadioButton) confirm.findViewById(R.id.rb_cancel)).setChecked(true);
		assertEquals(View.GONE, confirm.findViewById(R.id.ll_finishTime).getVisibility());
		confirm.findViewById(R.id.btn_ok).performClick();
		assertTrue(run.waitFor(confirm::isFinishing, 5000));
		detail = run.launch(TaskDetailActivity.class, new Intent(AppRunner.app(), TaskDetailActivity.class).putExtra("taskId", "" + both));
		assertTrue(shows(detail, "已完成"));
		// Once every receiver is settled, the more button offers only the attachment upload.
		assertEquals("上传附件", ((TextView) detail.findViewById(R.id.btn_more)).getText().toString());

		String other = title + "乙";
		int cancelled = (int) Store.num(call(me, "app", "task", "service", "send", "name", other, "content", "每天九点", "receiversId", "3").get("taskId"));
		detail = run.launch(TaskDetailActivity.class, new Intent(AppRunner.app(), TaskDetailActivity.class).putExtra("taskId", "" + cancelled));
		assertTrue(shows(detail, "未确认"));
		// The menu label must match exactly, including its full-width spaces.
		menu(detail, "确　　认");
		confirm = (ConfirmTaskActivity) run.next(2000);
		((RadioButton) confirm.findViewById(R.id.rb_cancel)).setChecked(true);
		confirm.findViewById(R.id.btn_ok).performClick();
		assertTrue(run.waitFor(confirm::isFinishing, 5000));
		TaskListActivity list = run.launch(TaskListActivity.class, new Intent(AppRunner.app(), TaskListActivity.class).putExtra("type", "send"));
		// The newline after the title keeps the longer second title from matching the first task.
		assertTrue(run.waitFor(() -> AppRunner.texts(list).contains(title + "\n"), 5000));
		menu(list, "已取消");
		// The cancelled filter drops the first task and lists the second one with the cancelled
		// state.
		assertTrue(run.waitFor(() -> !AppRunner.texts(list).contains(title + "\n"), 5000));
		assertTrue(texts(row(list, R.id.lv_task, other)).contains("已取消"));
	}

	/** zhangsan publishes a notice to lisi with a file; lisi finds it from the notification, reads it and gets the file. */
	@Test
	public void noticeIsPublishedReadAndItsAttachmentDownloaded() throws Exception {
		String title = "家长会通知" + System.nanoTime();
		File upload = file("家长会议程.doc", 20000);
		logIn("zhangsan");
		NoticeListActivity list = run.launch(NoticeListActivity.class, new Intent(AppRunner.app(), NoticeListActivity.class));
		list.findViewById(R.id.btn_more).performClick();
		AddNoticeActivity add = (AddNoticeActivity) run.next(2000);
		((EditText) add.findViewById(R.id.et_title)).setText(title);
		((EditText) add.findViewById(R.id.et_content)).setText("周六上午九点在多功能厅召开家长会");
		add.findViewById(R.id.tv_receivers).performClick();
		pickUsers(add, "2");
		add.findViewById(R.id.btn_ok).performClick();
		assertTrue(run.waitFor(add::isFinishing, 5000));
		list = run.launch(NoticeListActivity.class, new Intent(AppRunner.app(), NoticeListActivity.class));
		NoticeDetailActivity detail = (NoticeDetailActivity) tapRow(list, R.id.lv_notice, title);
		// The read count shows readers out of receivers, and no one has read the notice yet.
		assertTrue(shows(detail, "0/1人已读"));
		// On the notice detail screen, btn_more goes straight to the file picker, without a menu.
		detail.findViewById(R.id.btn_more).performClick();
		pickFile(detail, upload);
		final TextView count = (TextView) detail.findViewById(R.id.tv_attach);
		assertTrue(run.waitFor(() -> "1".equals(count.getText().toString()), 10000));

		logIn("lisi");
		Activity inbox = fromNotification("notice");
		assertTrue(inbox instanceof NoticeListActivity);
		// The unread marker shows on the receiver's row until the notice is opened.
		assertEquals(View.VISIBLE, row(inbox, R.id.lv_notice, title).findViewById(R.id.text_status).getVisibility());
		detail = (NoticeDetailActivity) tapRow(inbox, R.id.lv_notice, title);
		assertTrue(shows(detail, "周六上午九点在多功能厅召开家长会"));
		// Opening the detail counts the read at once: 1 of 1.
		assertTrue(AppRunner.texts(detail).contains("1/1人已读"));
		detail.onLineAttachClick(null);
		NoticeAttachmentListActivity files = (NoticeAttachmentListActivity) run.next(2000);
		assertTrue(shows(files, "未下载"));
		tapRow(files, R.id.lv_attachment, "家长会议程.doc");
		assertTrue(shows(files, "已下载"));
		Map<String, Object> a = AppRunner.servers.store.find("attachments", "name", "家长会议程.doc");
		// The downloaded file is placed under the cache directory's attach folder, in a folder
		// named after the attachment's code, with its original name.
		File got = new File(MeansApplication.getInstance().getCurrentUser(false).getCacheDir() + "attach/" + a.get("code") + "/家长会议程.doc");
		assertArrayEquals(bytes(upload), bytes(got));
		inbox = run.launch(NoticeListActivity.class, new Intent(AppRunner.app(), NoticeListActivity.class));
		// The list is opened again so it reloads; the marker is now hidden.
		assertEquals(View.GONE, row(inbox, R.id.lv_notice, title).findViewById(R.id.text_status).getVisibility());

		logIn("zhangsan");
		Map<String, Object> notice = AppRunner.servers.store.find("notices", "title", title);
		detail = run.launch(NoticeDetailActivity.class, new Intent(AppRunner.app(), NoticeDetailActivity.class).putExtra("noticeId", "" + notice.get("id")));
		assertTrue(shows(detail, "1/1人已读"));
		detail.onLineReceiversClick(null);
		NoticeReceiverListActivity receivers = (NoticeReceiverListActivity) run.next(2000);
		assertTrue(texts(row(receivers, R.id.lv_receiver, "李老师")).contains("已查看"));
	}

	/** A web page uploads a file for its record through the bridge; the record's attachment list gets it back whole. */
	@Test
	public void webPageAttachmentIsUploadedListedAndDownloadedByteForByte() throws Exception {
		// The remainder plus one gives a record id from 1 to 1000000, never 0, so runs rarely
		// share a record.
		int record = (int) (System.nanoTime() % 1000000) + 1;
		File upload = file("请假单.pdf", 70001);
		logIn("zhangsan");
		ApplicationHelper.openBlankWindow(main, "app/qiaoma/y_my/my.html", "返回", "请假", true);
		BlankActivity page = (BlankActivity) run.next(3000);
		WebView web = (WebView) page.findViewById(R.id.webViewBlank);
		WebInterface bridge = (WebInterface) shadowOf(web).getJavascriptInterface("WebInterface");
		bridge.uploadAttach("{\"filePath\":\"" + upload.getPath() + "\",\"appCode\":\"oa.leave\",\"appDataId\":" + record
				+ ",\"callback\":\"onUploaded\"}");
		// The upload runs asynchronously, so the attachment row is only looked up after this idle.
		run.idle(300);
		Map<String, Object> a = AppRunner.servers.store.find("attachments", "app_data_id", record);
		assertNotNull(a);
		// The callback gets the store's id as a number and the code as a single-quoted string,
		// with no trailing semicolon.
		assertEquals("onUploaded(" + a.get("id") + ",'" + a.get("code") + "')", shadowOf(web).getLastEvaluatedJavascript());

		// The attachment list is chosen by the same app code and record id that the upload used.
		bridge.showAttachList("{\"appCode\":\"oa.leave\",\"appDataId\":" + record + "}");
		AttachmentListActivity files = (AttachmentListActivity) run.next(2000);
		assertTrue(shows(files, "未下载"));
		tapRow(files, R.id.lv_attachment, "请假单.pdf");
		assertTrue(shows(files, "已下载"));
		File got = new File(MeansApplication.getInstance().getCurrentUser(false).getCacheDir() + "attach/" + a.get("code") + "/请假单.pdf");
		assertArrayEquals(bytes(upload), bytes(got));
	}

	/** Two files picked at once in a task's detail both add to its attachment count, and no upload dialog stays up. */
	@Test
	public void taskDetailCountsEveryFilePickedAtOnceAndLeavesNoUploadDialog() throws Exception {
		File first = file("课程表.xls", 3000), second = file("值日表.doc", 4000);
		logIn("zhangsan");
		int task = (int) Store.num(call(MeansApplication.getInstance().getSessionId(), "app", "task", "service", "send",
				"name", "期末安排" + System.nanoTime(), "content", "见附件", "receiversId", "2").get("taskId"));
		TaskDetailActivity detail = run.launch(TaskDetailActivity.class,
				new Intent(AppRunner.app(), TaskDetailActivity.class).putExtra("taskId", "" + task));
		final TextView count = (TextView) detail.findViewById(R.id.tv_attach);
		// Waiting for 0 first means the detail has loaded, so the later 2 counts only the new
		// uploads.
		assertTrue(run.waitFor(() -> "0".equals(count.getText().toString()), 5000));
		menu(detail, "上传附件");
		Intent picker = shadowOf(AppRunner.app()).getNextStartedActivity();
		assertEquals("com.priberel.teacher.ui.filemanager.FileManagerActivity", picker.getComponent().getClassName());
		// Both paths come back in one result, so a single screen call has to upload two files.
		shadowOf(detail).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("data", new ArrayList<String>(Arrays.asList(first.getPath(), second.getPath()))));
		// The result of the wait is ignored; the assertEquals after it reports the actual count if
		// it never reaches 2.
		run.waitFor(() -> "2".equals(count.getText().toString()), 10000);
		assertEquals("2", count.getText().toString());
		// Looks only at dialogs still showing with the upload title, and gives them up to 3 s to
		// close.
		assertTrue("an upload dialog stays up", run.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(
				d -> d.isShowing() && "正在上传附件".equals(String.valueOf(shadowOf(d).getTitle()))), 3000));
		// The rows are also filtered by app code, because attachments of other apps may have the
		// same data id.
		assertEquals(2, rows("attachments", "app_data_id", task).stream().filter(a -> "task".equals(a.get("app_code"))).count());
	}
}
