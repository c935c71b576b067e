/*
 * Robolectric tests that drive the app's chat screen end to end against the in-process server
 * store in AppRunner.servers. Each test calls openChat first: it logs in as user 1, opens a chat
 * with user 2 through a web page's JavaScript bridge, and sets the fields run and chat. A test
 * then acts in the UI and polls the receiver's inbox in the store for the message the server
 * queued, checking its fields and the attachment bytes the store kept. The other user's side is
 * played by logging in to the store directly and calling its service methods with that session.
 * Helpers find views by text, prefix, type or onClick method name, force a layout so that list
 * rows exist, and hand screen results back by hand.
 */
package com.priberel.teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.priberel.teacher.audio.RecordButton;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.teacher.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.teacher.plugin.WebInterface;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.ui.chat.ChatActivity;
import com.priberel.teacher.ui.chat.SelectChatActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.video.MovieRecorderView;
import com.priberel.teacher.video.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.Store;

/** Chat one-to-one and in groups (jobs 15 and 43) between the app's user and a second user of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * A new runner is made by openChat for every test; waitFor, next and idle all go through it.
	 */
	private AppRunner run;
	/**
	 * Reassigned when the forwarding test opens other chats; shows, layOut and msgList always read
	 * the current one.
	 */
	private ChatActivity chat;

	/**
	 * Robolectric runs one process: once the application has started, it is made to look like the app's push process
	 * (whose database the received messages go through) beside the app's main process.
	 */
	static void asPushProcess() {
		// The pid only has to differ from the current one. The current pid goes to the ':push'
		// entry, so the running code finds itself in the push process while a foreground main
		// process is also listed.
		RunningAppProcessInfo main = new RunningAppProcessInfo("com.priberel.teacher", android.os.Process.myPid() + 1, null);
		main.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		RunningAppProcessInfo push = new RunningAppProcessInfo("com.priberel.teacher:push", android.os.Process.myPid(), null);
		// The shadow's process list is replaced, so these two entries are the only ones reported.
		shadowOf((ActivityManager) AppRunner.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(main, push));
	}

	/** Logs in as zhangsan and opens a chat with lisi from a web page's bridge (showChatView). */
	private ChatActivity openChat() throws Exception {
		run = new AppRunner();
		// This must happen before anything is sent: waitForMessage accepts any matching message in
		// the inbox, so a leftover chatMsg would pass before the new one arrives.
		AppRunner.servers.store.inbox.clear(); // what earlier tests left for the users
		// The process list is set before the login runs.
		asPushProcess();
		// The activity returned by logIn is the one from which the web page is opened.
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		ApplicationHelper.openBlankWindow(main, "app/qiaoma/y_my/my.html", "返回", "页面", true);
		// next(3000) takes the next started screen, waiting up to 3 s.
		BlankActivity page = (BlankActivity) run.next(3000);
		// Robolectric's WebView shadow keeps the objects passed to addJavascriptInterface, so the
		// test calls the bridge method directly instead of running page script.
		WebInterface bridge = (WebInterface) shadowOf((WebView) page.findViewById(R.id.webViewBlank)).getJavascriptInterface("WebInterface");
		// Group "2" is the chat whose messages the tests then find in user 2's inbox.
		bridge.showChatView("{\"msgGroupId\":\"2\",\"title\":\"李老师\"}");
		chat = (ChatActivity) run.next(3000);
		return chat;
	}

	/** A session of a second user on the stand-in, as that user's own phone would have. */
	private static String loginOther(String name) {
		// The keys and values alternate in the argument list. A deviceId per name keeps this
		// session apart from the app's own login.
		Map<String, Object> ret = AppRunner.servers.store.login(Store.reply("app", "sys", "service", "login", "orgcode", "demo",
				"loginname", name, "password", Store.md5("123456"), "deviceId", name + "-phone"), null);
		// Every later action of that user passes this id to call.
		return (String) ret.get("sessionId");
	}

	private static Map<String, Object> call(String sessionId, Object... kv) {
		// Alternating keys and values become one request map. For example, call(s, "app", "sys",
		// "service", "readMsg") gives app=sys, service=readMsg and sessionId=s.
		Map<String, Object> args = Store.reply(kv);
		// Added last, so it overrides any sessionId among the pairs.
		args.put("sessionId", sessionId);
		return AppRunner.servers.store.call(args);
	}

	/** The newest message of the type (chatMsg, fileMsg, appMsg) that waits for the user on the stand-in. */
	private Map<String, Object> waitForMessage(final int userId, final String type) throws Exception {
		// A one-element array lets the anonymous Callable hand back the match, since captured
		// locals must be effectively final.
		final Object[] found = new Object[1];
		run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The inbox is read again on every poll. The loop keeps the last match, so with
				// several messages of the type, the one latest in inbox order wins.
				for (Map<String, Object> m : AppRunner.servers.store.inbox(userId))
					if (type.equals(m.get("type")))
						found[0] = m;
				// True ends the wait; otherwise waitFor polls again for up to 8000 ms.
				return found[0] != null;
			}
		}, 8000);
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) found[0];
		// After a timeout, found[0] is still null and this assert fails with the type and user id.
		// The boolean from waitFor is not used.
		assertNotNull(type + " for user " + userId, m);
		return m;
	}

	/**
	 * Polls for up to 8 s and lays the window out on every try, because list rows are only created
	 * during layout.
	 */
	private boolean shows(final String text) throws Exception {
		return run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				layOut(chat);
				return AppRunner.texts(chat).contains(text);
			}
		}, 8000);
	}

	/** Lays the window out as a frame would, so that lists show the rows of their adapters. */
	private static void layOut(Activity a) {
		View root = a.getWindow().getDecorView();
		// The decor view is measured at exactly 480×800 before layout, as Android requires a
		// measure pass first.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** The bytes the stand-in keeps for a chat file message. */
	private static byte[] storedFile(Map<String, Object> fileMsg) throws Exception {
		// Attachments are matched by app_data_id equal to the message id, and only those with
		// app_code "im.file" count. Their code names the file in the store. With no match the
		// result is null, and the callers' array asserts then fail.
		for (Map<String, Object> a : AppRunner.servers.store.findAll("attachments", "app_data_id", fileMsg.get("id")))
			if ("im.file".equals(a.get("app_code")))
				return Files.readAllBytes(AppRunner.servers.store.file((String) a.get("code")).toPath());
		return null;
	}

	/** Taps an item of the chat's "+" panel (图片, 拍照, 文件, 位置, 扫码, 小视频, 语音通话, 视频通话). */
	private static void tapApp(ChatActivity chat, int position) {
		GridView apps = (GridView) chat.findViewById(R.id.gv_apps);
		// A null view is passed and the position doubles as the id. The tests use position 0 for
		// pictures, 2 for files, 3 for location and 5 for short video.
		apps.performItemClick(null, position, position);
	}

	/** Hands the result of a screen back to the screen that started it, as the system does. */
	private void returnTo(Activity parent, Activity child) throws Exception {
		// The shadow recorded the child's setResult. receiveResult runs the parent's
		// onActivityResult with that code and data, and the idle lets the work it posts run.
		ShadowActivity s = shadowOf(child);
		shadowOf(parent).receiveResult(child.getIntent(), s.getResultCode(), s.getResultIntent());
		run.idle(300);
	}

	/**
	 * Depth-first search in child order for the first TextView whose whole text equals the
	 * argument. It returns null when none is found, and callers then fail with a
	 * NullPointerException.
	 */
	private static View findByText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findByText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static File writeFile(File dir, String name, byte[] bytes) throws Exception {
		// mkdirs does nothing if the directory exists; FileOutputStream replaces any earlier file
		// of that name.
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		return f;
	}

	/**
	 * Text goes out, the receipt turns the mark from unread to read, and the reply comes in and
	 * sends its own read receipt back.
	 */
	@Test
	public void textGoesBothWaysBetweenTwoUsersWithReadReceipts() throws Exception {
		openChat();
		chat.sendTextMsg("你好，李老师");
		Map<String, Object> sent = waitForMessage(2, "chatMsg");
		assertEquals("你好，李老师", sent.get("content"));
		// Number.longValue is used so the check does not depend on which numeric type the store
		// keeps.
		assertEquals(1L, ((Number) sent.get("senderId")).longValue());
		assertTrue(shows("未读"));

		// lisi reads it on her phone: zhangsan's message turns read
		String lisi = loginOther("lisi");
		// The readMsg call names the sender (receiverId 1) whose copy should turn read.
		call(lisi, "app", "sys", "service", "readMsg", "msgId", sent.get("id"), "receiverId", 1, "msgType", "chatMsg");
		assertTrue(shows("已读"));

		// lisi answers: the answer shows in zhangsan's open chat, which tells lisi it was read
		AppRunner.servers.store.inbox(2).clear();
		Map<String, Object> ret = call(lisi, "app", "sys", "service", "sendChatMsg", "receiverId", 1, "content", "收到，张老师", "contentType", "text");
		assertTrue(shows("收到，张老师"));
		Map<String, Object> receipt = waitForMessage(2, "appMsg");
		assertEquals("sys.ReadRet", receipt.get("appCode"));
		// The receipt's content parses to a map holding the id as a string, so the reply's msgId
		// is converted before comparing.
		assertEquals(String.valueOf(ret.get("msgId")), Store.map(receipt.get("content")).get("msgId"));
	}

	@Test
	public void voiceClipIsRecordedSentAndPlayedBack() throws Exception {
		openChat();
		XhsEmoticonsKeyBoardBar bar = (XhsEmoticonsKeyBoardBar) chat.findViewById(R.id.kv_bar);
		// The voice toggle swaps the text field for the record button, which is then found by its
		// label.
		findByText(bar, "语音").performClick();
		RecordButton record = (RecordButton) findByText(bar, "按住 说话");
		long down = SystemClock.uptimeMillis();
		// The same down time is used for the UP event, so both belong to one gesture.
		record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// the microphone is a device: the clip that it would record is written where the recorder writes
		Field f = RecordButton.class.getDeclaredField("mAudioRecorder");
		f.setAccessible(true);
		String path = ((com.priberel.teacher.audio.RecordStrategy) f.get(record)).getFilePath();
		byte[] clip = "#!AMR\nclip of two seconds".getBytes("UTF-8");
		writeFile(new File(path).getParentFile(), new File(path).getName(), clip);
		// Real time must pass between down and up; a hold of just over 2 s is reported as seconds
		// == 2.
		Thread.sleep(2300);
		record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));

		Map<String, Object> sent = waitForMessage(2, "fileMsg");
		assertEquals("voice", sent.get("fileType"));
		// 2L is a boxed Long, so the stored value must be a Long, not an Integer.
		assertEquals(2L, sent.get("seconds"));
		assertArrayEquals(clip, storedFile(sent));

		// a tap on the clip plays it back
		final List<Msg> msgs = msgList();
		// The voice clip is taken to be the newest row of the chat's list.
		Msg voice = msgs.get(msgs.size() - 1);
		// The media player shadow needs info for this data source: a 2000 ms length and no
		// preparation delay.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
				org.robolectric.shadows.util.DataSource.toDataSource(voice.getFile_path()),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
		chat.onMsgClick(voice);
		// After the tap, the message's play status is 1.
		assertEquals(Integer.valueOf(1), voice.getPlay_status());
	}

	@SuppressWarnings("unchecked")
	private List<Msg> msgList() throws Exception {
		// The private list is read by reflection, so the rows the screen shows are inspected
		// directly.
		Field f = ChatActivity.class.getDeclaredField("msgList");
		f.setAccessible(true);
		return (List<Msg>) f.get(chat);
	}

	@Test
	public void pictureFromTheAlbumIsSentWithItsThumbnail() throws Exception {
		openChat();
		// A 320×240 PNG is written to the public Pictures folder, where the album picker lists it.
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "class.png"));
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		tapApp(chat, 0);
		Activity picker = run.next(3000);
		GridView grid = findGrid(picker.getWindow().getDecorView());
		// The first grid cell is the only picture written, and the button whose text starts with
		// the confirm label sends it.
		grid.performItemClick(null, 0, 0);
		((Button) findByPrefix(picker.getWindow().getDecorView(), "确定")).performClick();
		returnTo(chat, picker);

		Map<String, Object> sent = waitForMessage(2, "fileMsg");
		assertEquals("image", sent.get("fileType"));
		byte[] stored = storedFile(sent);
		Bitmap received = android.graphics.BitmapFactory.decodeByteArray(stored, 0, stored.length);
		// Width 320 shows that the full picture was stored, not a scaled copy.
		assertEquals(320, received.getWidth());
		// The newest row holds the sent image, its thumbnail file and its transfer status.
		Msg image = msgList().get(msgList().size() - 1);
		assertTrue(new File(image.getThumbnail_path()).isFile());
		assertEquals(MessageHelper.Transfer_status_success, (int) image.getTransfer_status());
	}

	/**
	 * Depth-first search for the first GridView in child order; null if none.
	 */
	private static GridView findGrid(View v) {
		if (v instanceof GridView)
			return (GridView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridView g = findGrid(((ViewGroup) v).getChildAt(i));
				if (g != null)
					return g;
			}
		return null;
	}

	/**
	 * Matches on a text prefix, so a button whose label carries more after the prefix is still
	 * found.
	 */
	private static View findByPrefix(View v, String prefix) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findByPrefix(((ViewGroup) v).getChildAt(i), prefix);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void fileFromTheFilePickerIsSent() throws Exception {
		openChat();
		byte[] plan = "本周教案：认识颜色".getBytes("UTF-8");
		// The file is written to the external storage root before the picker opens.
		writeFile(Environment.getExternalStorageDirectory(), "教案.txt", plan);
		tapApp(chat, 2);
		Activity files = run.next(3000);
		// The key is found by the method named in its layout onClick, not by text.
		View nativeKey = findOnClick(files.getWindow().getDecorView(), "onNativeClick");
		nativeKey.performClick();
		Activity picker = run.next(3000);
		ListView list = (ListView) findList(picker.getWindow().getDecorView());
		// The picker's items are File objects; each one named like the plan is clicked.
		for (int i = 0; i < list.getCount(); i++)
			if (((File) list.getItemAtPosition(i)).getName().equals("教案.txt"))
				list.performItemClick(null, i, i);
		findByText(picker.getWindow().getDecorView(), "OK").performClick();
		// Results go back in the reverse order of opening: from the picker to the file screen,
		// then from that screen to the chat.
		returnTo(files, picker);
		returnTo(chat, files);

		Map<String, Object> sent = waitForMessage(2, "fileMsg");
		assertEquals("file", sent.get("fileType"));
		assertEquals("教案.txt", sent.get("fileName"));
		assertArrayEquals(plan, storedFile(sent));
		assertTrue(shows("教案.txt"));
		// a long-press on the file's name reaches the row's fl_file, which offers the menu
		View pressed = findByText(chat.getWindow().getDecorView(), "教案.txt");
		// Walks up from the text view to the first long-clickable ancestor; with none, getParent
		// eventually gives null and the loop fails.
		while (!pressed.isLongClickable())
			pressed = (View) pressed.getParent();
		assertEquals(R.id.fl_file, pressed.getId());
		pressed.performLongClick();
		assertEquals("转发", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
	}

	@Test
	public void theVideoRecorderOffersOkOnlyOnceAClipIsRecorded() throws Exception {
		// Camera id 0 is registered with Robolectric's camera shadow.
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo()); // the phone's camera
		openChat();
		tapApp(chat, 5);
		VideoActivity video = (VideoActivity) run.next(3000);
		// Before any recording, the OK button is not shown.
		assertFalse(video.findViewById(R.id.btn_ok).isShown());
		View shoot = video.findViewById(R.id.shoot_button);
		long down = SystemClock.uptimeMillis();
		shoot.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The main looper's clock moves 600 ms so that delayed work runs while the button is held.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600)); // held: recording starts
		// the camera is a device: the clip that it would record is written where the recorder writes
		File clip = ((MovieRecorderView) video.findViewById(R.id.movieRecorderView)).getmRecordFile();
		// The clip file is written where the recorder writes, before the button is released.
		writeFile(clip.getParentFile(), clip.getName(), "clip of two seconds".getBytes("UTF-8"));
		Thread.sleep(2300);
		shoot.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		// After the release, the posted work runs before the OK button is checked.
		run.idle(300);
		assertTrue(video.findViewById(R.id.btn_ok).isShown());
	}

	private static View findOnClick(View root, String method) {
		for (View v : all(root, new java.util.ArrayList<View>())) {
			// Only views with a listener are checked. Listeners without an mMethodName field
			// throw, and the catch skips them.
			if (v.hasOnClickListeners()) {
				try {
					Field f = View.class.getDeclaredField("mListenerInfo");
					f.setAccessible(true);
					Object info = f.get(v);
					Field l = info.getClass().getDeclaredField("mOnClickListener");
					l.setAccessible(true);
					Object listener = l.get(info);
					Field m = listener.getClass().getDeclaredField("mMethodName");
					m.setAccessible(true);
					if (method.equals(m.get(listener)))
						return v;
				} catch (Exception e) {
					// not a listener from the layout's onClick
				}
			}
		}
		return null;
	}

	private static List<View> all(View v, List<View> into) {
		// Pre-order list of the view and all its descendants, root first.
		into.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), into);
		return into;
	}

	/**
	 * The first ListView in pre-order, or null.
	 */
	private static ListView findList(View root) {
		for (View v : all(root, new java.util.ArrayList<View>()))
			if (v instanceof ListView)
				return (ListView) v;
		return null;
	}

	@Test
	public void locationIsSentAndShownWithItsAddress() throws Exception {
		openChat();
		// Both location permissions are granted and GPS is enabled before the fix, so the app can
		// read it.
		shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) AppRunner.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9088);
		fix.setLongitude(116.3976);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);

		// The location item (position 3) is tapped only after the fix is in place.
		tapApp(chat, 3);
		Map<String, Object> sent = waitForMessage(2, "chatMsg");
		assertEquals("location", sent.get("contentType"));
		// The content starts with longitude, then latitude, separated by a comma.
		assertTrue(((String) sent.get("content")).startsWith("116.3976,39.9088"));
		assertTrue(shows("北京市东城区演示路1号演示幼儿园"));
	}

	@Test
	public void aMessageIsForwardedToAnotherConversation() throws Exception {
		openChat();
		chat.sendTextMsg("明天开家长会");
		waitForMessage(2, "chatMsg");
		// a chat with wangwu, then back to lisi's
		ApplicationHelper.openChat(chat, "3", null, null, "王园长", null, null);
		chat = (ChatActivity) run.next(3000);
		chat.sendTextMsg("王园长好");
		waitForMessage(3, "chatMsg");
		// Emptied so that the copy awaited for user 3 later is the forwarded one.
		AppRunner.servers.store.inbox.clear();
		ApplicationHelper.openChat(chat, "2", null, null, "李老师", null, null);
		chat = (ChatActivity) run.next(3000);

		// The last row of the reopened chat with user 2 is the first text sent in this test.
		chat.forwardMsg(msgList().get(msgList().size() - 1));
		Activity select = run.next(3000);
		assertTrue(select instanceof SelectChatActivity);
		ListView list = findList(select.getWindow().getDecorView());
		// The selection list holds the two conversations, with users 2 and 3.
		assertEquals(2, list.getCount());
		for (int i = 0; i < list.getCount(); i++)
			if (((com.priberel.teacher.db.Msg_group) list.getItemAtPosition(i)).getOther_id() == 3)
				list.performItemClick(null, i, i);
		returnTo(chat, select);
		Map<String, Object> forwarded = waitForMessage(3, "chatMsg");
		assertEquals("明天开家长会", forwarded.get("content"));
		// The forwarded copy keeps the text and has user 1 as its sender.
		assertEquals(1L, ((Number) forwarded.get("senderId")).longValue());
	}

	@Test
	public void emoticonCodesShowAsPicturesAndTheKeyboardInsertsThem() throws Exception {
		openChat();
		// Of the three bracket codes, only known ones get an ImageSpan, so two spans are expected,
		// at the first and third codes.
		String text = "早上好[微笑][不存在][玫瑰]";
		SpannableString s = new SpannableString(text);
		TextView tv = new TextView(chat);
		EmoticonsRexgexUtils.setTextFace(chat, tv, text, s, 0, 0);
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		assertEquals(text.indexOf("[微笑]"), s.getSpanStart(spans[0]));
		assertEquals(text.indexOf("[玫瑰]"), s.getSpanStart(spans[1]));

		// the sets that the app seeded at start fill the keyboard; a tap on the first face types its code
		List<com.priberel.teacher.keyboard.bean.EmoticonSetBean> sets = com.priberel.teacher.ui.chat.EmoticonsUtils.getBuilder(chat).getEmoticonSetBeanList();
		assertEquals("phiz", sets.get(0).getName());
		// The first seeded set holds 105 faces.
		assertEquals(105, sets.get(0).getEmoticonList().size());
		assertEquals("office", sets.get(1).getName());
		XhsEmoticonsKeyBoardBar bar = (XhsEmoticonsKeyBoardBar) chat.findViewById(R.id.kv_bar);
		// The face button is the clickable ImageView that shares a parent with the voice toggle.
		for (View v : all(bar, new java.util.ArrayList<View>()))
			if (v instanceof android.widget.ImageView && v.hasOnClickListeners() && v.getParent() == findByText(bar, "语音").getParent()) {
				v.performClick();
				break;
			}
		// The page view gets its children only after a layout and a short idle.
		layOut(chat);
		run.idle(200);
		// The first clickable child of the page view is the first face, whose code is typed into
		// the field.
		for (View v : all(bar.getEmoticonsPageView(), new java.util.ArrayList<View>()))
			if (v != bar.getEmoticonsPageView() && v.hasOnClickListeners()) {
				v.performClick();
				break;
			}
		assertEquals("[微笑]", bar.getEt_chat().getText().toString());
	}

	/** The items of the menu that a long press on the shown text opens. */
	private List<CharSequence> menuOf(String text) throws Exception {
		// The rows are laid out first, so the text view exists to be long-pressed.
		layOut(chat);
		findByText(chat.getWindow().getDecorView(), text).performLongClick();
		return java.util.Arrays.asList(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	@Test
	public void onlyOwnMessagesAreRevokedAndARevokeReachesTheOtherSide() throws Exception {
		openChat();
		String lisi = loginOther("lisi");
		Map<String, Object> hers = call(lisi, "app", "sys", "service", "sendChatMsg", "receiverId", 1, "content", "这条发错了", "contentType", "text");
		assertTrue(shows("这条发错了"));
		// The menu for the received message has no revoke item.
		assertTrue(!menuOf("这条发错了").contains("撤回"));
		// Closed so that the next lookup of the latest dialog returns the new menu.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();

		chat.sendTextMsg("发错了");
		Map<String, Object> sent = waitForMessage(2, "chatMsg");
		assertTrue(shows("未读"));
		List<CharSequence> menu = menuOf("发错了");
		// The revoke item is clicked by its position in this menu.
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menu.indexOf("撤回"));
		assertTrue(shows("你撤回了一条消息"));
		Map<String, Object> notice = waitForMessage(2, "appMsg");
		assertEquals("revokeChatMsg", notice.get("appDataType"));
		// The server's notice to user 2 points at the id of the revoked message.
		assertEquals(((Number) sent.get("id")).longValue(), ((Number) notice.get("appDataId")).longValue());

		// lisi takes hers back: zhangsan's copy turns into the notice
		call(lisi, "app", "sys", "service", "chat/revokeMsg", "msgId", hers.get("msgId"));
		assertTrue(shows("李老师撤回了一条消息"));
		// The original text is no longer shown anywhere in the chat.
		assertTrue(!AppRunner.texts(chat).contains("这条发错了"));
	}
}
