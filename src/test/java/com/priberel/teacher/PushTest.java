package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priberel.teacher.db.Msg;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.chat.ChatActivity;
import com.priberel.teacher.ui.renxin.RenXinDetailActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.MessageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.server.Store;

/**
 * Messages that the stand-in IM server pushes to the logged-in user (jobs 12 and 13): pulled with sys getNewMsg,
 * stored, notified, and opened from the notification; org changes pushed to everyone online.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private AppRunner run;
	private TaskmsgActivity main;

	/** Starts the app and logs zhangsan (user 1) in; the process also answers as the push service's own. */
	private void logIn() throws Exception {
		run = new AppRunner();
		Activity login = run.startApp();
		// Set before the login, so the process already has the push name when the session starts.
		asPushProcess();
		// Emptying user 1's inbox first means only messages sent within the test reach the app. It
		// also means an empty inbox later shows every message was acknowledged.
		AppRunner.servers.store.inbox(1).clear();
		main = (TaskmsgActivity) run.logIn(login, "demo", "zhangsan", "123456");
		// the main screen takes the pushes once it has set itself up (the splash shows for at least 2 s)
		assertTrue(run.waitFor(() -> MeansApplication.getInstance().mainActivity == main, 5000));
	}

	/**
	 * The push service keeps its messages in a database that only its own process (":push") may open; under
	 * Robolectric every part of the app runs in the one process, which now answers to that name.
	 */
	static void asPushProcess() {
		ActivityManager am = (ActivityManager) AppRunner.app().getSystemService(Context.ACTIVITY_SERVICE);
		// Only this one running process is reported: the package name plus ":push", with the
		// current pid. The push database then opens in the test's own process.
		shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
				AppRunner.app().getPackageName() + ":push", android.os.Process.myPid(), null)));
	}

	/** A session of lisi (user 2) on the stand-in, as her own phone would have it. */
	private static String lisi() {
		return (String) AppRunner.servers.store.login(Store.reply("app", "sys", "service", "login", "orgcode", "demo",
				"loginname", "lisi", "password", Store.md5("123456"), "deviceId", "lisi-phone"), null).get("sessionId");
	}

	private static Map<String, Object> call(String sessionId, Object... kv) {
		Map<String, Object> args = Store.reply(kv);
		args.put("sessionId", sessionId);
		return AppRunner.servers.store.call(args);
	}

	/** The intent of the app's notification with the tag, once it is shown. */
	private Intent notification(final String tag) throws Exception {
		final NotificationManager nm = (NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE);
		final Intent[] tap = new Intent[1];
		// Each poll looks through all shown notifications and keeps the last one whose content
		// intent has the tag in notifyTag. The test fails after 10 s without one.
		assertTrue("no notification " + tag, run.waitFor(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				Intent i = shadowOf(n.contentIntent).getSavedIntent();
				if (tag.equals(i.getStringExtra("notifyTag")))
					tap[0] = i;
			}
			return tap[0] != null;
		}, 10000));
		return tap[0];
	}

	/** The message with the server id, once the main screen has stored it. */
	private Msg stored(final int serverId) throws Exception {
		// The wait's result is ignored. On timeout this returns null, which the caller's
		// assertNotNull reports.
		run.waitFor(() -> MessageHelper.loadMsgByServerId(serverId, AppRunner.app()) != null, 10000);
		return MessageHelper.loadMsgByServerId(serverId, AppRunner.app());
	}

	@Test
	public void aChatMessageIsPulledStoredAndNotifiedAndItsNotificationOpensTheChat() throws Exception {
		logIn();
		Map<String, Object> sent = call(lisi(), "app", "sys", "service", "sendChatMsg", "receiverId", 1, "content", "下午三点开会",
				"contentType", "text");
		Msg msg = stored((int) Store.num(sent.get("msgId")));
		assertNotNull(msg);
		assertEquals("下午三点开会", msg.getContent());
		assertEquals(2, msg.getSender_id().intValue());
		assertTrue(run.waitFor(() -> AppRunner.servers.store.inbox(1).isEmpty(), 5000)); // acknowledged with receiveMsg

		Intent tap = notification(MessageHelper.NotificationTag_Chat_Group_No);
		// Hands the tapped intent straight to the running main screen, as a tap on the
		// notification does.
		main.processExtraData(tap);
		Activity chat = run.next(3000);
		assertTrue(chat instanceof ChatActivity);
		assertEquals("2", chat.getIntent().getStringExtra("otherId"));
	}

	@Test
	public void aPushedChatIsListedWithItsUnreadCountsOpensFromItsRowAndALongPressDeletesIt() throws Exception {
		logIn();
		main.findViewById(R.id.main_tab_message).performClick();
		run.idle(300);
		final ListView list = (ListView) main.findViewById(R.id.list_message);
		call(lisi(), "app", "sys", "service", "sendChatMsg", "receiverId", 1, "content", "明早升旗", "contentType", "text");
		// The row only appears after the push is pulled, and so does the unread badge; both must
		// hold in the same poll.
		assertTrue(run.waitFor(() -> list.getAdapter().getCount() == 1 && main.badgeMsg.getVisibility() == View.VISIBLE, 10000));
		assertEquals("1", main.badgeMsg.getText().toString());
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.text_content)).getText().toString().contains("明早升旗"));
		assertEquals("1", ((TextView) row.findViewById(R.id.text_badge)).getText().toString());

		list.performItemClick(row, 0, 0);
		Activity chat = run.next(3000);
		assertTrue(chat instanceof ChatActivity);
		assertEquals("2", chat.getIntent().getStringExtra("otherId"));

		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		// The first item of the long-press dialog is the delete entry, and afterwards the list is
		// empty.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 删除消息
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aNotificationTappedOverAnotherChatReachesTheRunningMainScreenAndOpensItsOwnChat() throws Exception {
		logIn();
		ApplicationHelper.openChat(main, "3", null, null, "王园长", null, null);
		Activity other = run.next(3000);
		call(lisi(), "app", "sys", "service", "sendChatMsg", "receiverId", 1, "content", "来一下办公室", "contentType", "text");
		other.startActivity(notification(MessageHelper.NotificationTag_Chat_Group_No));
		// Starting the notification's intent from another screen must first bring back the same
		// main screen instance. That screen then opens the chat with the sender, user 2.
		assertSame(main, run.next(3000));
		Activity chat = run.next(3000);
		assertTrue(chat instanceof ChatActivity);
		assertEquals("2", chat.getIntent().getStringExtra("otherId"));
	}

	@Test
	public void anAppMessageIsStoredAndNotifiedAndItsNotificationOpensTheScreenOfItsAppCode() throws Exception {
		logIn();
		Map<String, Object> sent = call(lisi(), "app", "sys", "service", "taskmsg/send", "主题", "周五家长会", "内容", "请准备材料",
				"接收人", Arrays.asList(Store.reply("id", 1)));
		int taskmsgId = (int) Store.num(sent.get("taskmsgId"));

		Intent tap = notification(MessageHelper.NotificationTag_APPBASE + "taskmsg");
		main.processExtraData(tap);
		Activity detail = run.next(3000);
		assertTrue(detail instanceof RenXinDetailActivity);
		assertEquals(taskmsgId, detail.getIntent().getIntExtra("msgId", 0));
		assertEquals("周五家长会", detail.getIntent().getStringExtra("title"));
	}

	@Test
	public void anOrgChangeMakesTheAppLoadTheOrgStructureAgain() throws Exception {
		logIn();
		Store store = AppRunner.servers.store;
		// A copy of wangwu's row with a fresh id and code, so the org structure gains exactly one
		// new user.
		Map<String, Object> user = new LinkedHashMap<String, Object>(store.find("users", "code", "wangwu"));
		user.put("id", store.nextId("users"));
		user.put("code", "sunqi");
		user.put("name", "孙七");
		store.table("users").add(user);
		try {
			store.orgChanged();
			assertTrue(run.waitFor(() -> String.valueOf(MeansApplication.getInstance().getOrg().get("users")).contains("name=孙七"),
					10000));
		} finally {
			// The store is static and shared with later tests, so the added user is removed even
			// when the wait fails.
			store.table("users").remove(user);
		}
	}
}
