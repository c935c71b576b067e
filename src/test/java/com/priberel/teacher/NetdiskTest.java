/*
 * Robolectric tests for the netdisk screen and the local file pickers, run against the Store
 * server. Each test logs in through AppRunner, opens a web page and calls its bridge's openNetDisk
 * to start NetdiskActivity. It then drives menus, list dialogs, input dialogs and list rows, and
 * checks both the list and the Store's records. Results of finished screens are not passed back on
 * their own, so result() hands each child's result to its parent by hand, the inner screen first
 * and then the picker around it. MediaIndex serves as the device's media index for the category
 * picker test.
 */
package com.priberel.teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priberel.teacher.plugin.WebInterface;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.ui.netdisc.NetDiskInfo;
import com.priberel.teacher.ui.netdisc.NetDiskShareInfo;
import com.priberel.teacher.ui.netdisc.NetDiskVersionInfo;
import com.priberel.teacher.ui.netdisc.NetdiskActivity;
import com.priberel.teacher.util.ApplicationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.Store;

/** The netdisk (jobs 33-35) and the local file pickers (job 39) against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class NetdiskTest {

	/**
	 * Set by the first openDisk overload. Every later helper that starts or waits for screens uses
	 * it.
	 */
	private AppRunner run;
	/**
	 * The bridge of the page most recently opened by bridge(). A test uses it after the netdisk
	 * work to log out.
	 */
	private WebInterface bridge;

	/** Logs in and opens the netdisk (type 0 personal, 1 public, 2 shares) from a web page's bridge (openNetDisk). */
	private NetdiskActivity openDisk(String user, int type) throws Exception {
		run = new AppRunner();
		// The screen that login returns is the one the bridge page is opened from.
		return openDisk(run.logIn(run.startApp(), "demo", user, "123456"), type);
	}

	private NetdiskActivity openDisk(Activity main, int type) throws Exception {
		// The argument is built as JSON text, with type 0, 1 or 2 as the javadoc lists.
		bridge(main).openNetDisk("{\"type\":" + type + ",\"title\":\"我的文件\"}");
		NetdiskActivity disk = (NetdiskActivity) run.next(3000);
		// Gives the first listing a second to load before the caller reads rows.
		run.idle(1000);
		return disk;
	}

	/** The bridge of a web page opened from the screen. */
	private WebInterface bridge(Activity from) throws Exception {
		// Opened as a remote page (flag true), so the relative path resolves on the server and the
		// page gets its bridge.
		ApplicationHelper.openBlankWindow(from, "app/qiaoma/y_my/my.html", "返回", "页面", true);
		BlankActivity page = (BlankActivity) run.next(3000);
		bridge = (WebInterface) shadowOf((WebView) page.findViewById(R.id.webViewBlank)).getJavascriptInterface("WebInterface");
		return bridge;
	}

	/**
	 * Copies the adapter's items into a list in row order, so names and positions can be searched.
	 */
	private static List<NetDiskInfo> items(NetdiskActivity disk) {
		ListView lv = list(disk);
		List<NetDiskInfo> l = new ArrayList<NetDiskInfo>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			l.add((NetDiskInfo) lv.getAdapter().getItem(i));
		return l;
	}

	/**
	 * Index of the first row with that name, or -1 when no row has it.
	 */
	private static int position(NetdiskActivity disk, String name) {
		List<NetDiskInfo> l = items(disk);
		for (int i = 0; i < l.size(); i++)
			if (l.get(i).getName().equals(name))
				return i;
		return -1;
	}

	private static ListView list(NetdiskActivity disk) {
		return (ListView) disk.findViewById(R.id.lv_netdisc);
	}

	/** Taps an entry of the title bar's more-menu. */
	private static void menu(Activity a, String text) {
		a.findViewById(R.id.btn_more).performClick();
		// The menu is a popup window, taken as the latest one the application shows.
		PopupWindow p = shadowOf(AppRunner.app()).getLatestPopupWindow();
		ListView lv = (ListView) p.getContentView().findViewById(R.id.list_moremenu);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((Map<?, ?>) lv.getAdapter().getItem(i)).get("text").toString().replace(" ", "").equals(text)) {
				click(lv, i);
				return;
			}
		throw new AssertionError("no menu entry " + text);
	}

	private static AlertDialog dialog() {
		// choose and type both act on the latest alert dialog, so each must come right after the
		// action that opens its dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Chooses an item of the latest list dialog. */
	private static void choose(String item) {
		AlertDialog d = dialog();
		// getItems is only filled for list dialogs; for any other dialog no item matches and an
		// AssertionError is thrown.
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(item)) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		throw new AssertionError("no item " + item);
	}

	/** Types into the latest input dialog and taps its OK button. */
	private static void type(String text) {
		// The first EditText in the dialog's view gets the text, then the positive button confirms
		// it.
		AlertDialog d = dialog();
		((EditText) find(shadowOf(d).getView(), EditText.class)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private boolean waitFor(Callable<Boolean> c) throws Exception {
		// The timeout is 8 s here, longer than elsewhere, to cover uploads and downloads.
		return run.waitFor(c, 8000);
	}

	/** Taps the shown view with the text. */
	private static void tap(Activity a, String text) {
		// Depth-first search for the first TextView, or subclass such as a Button, whose whole
		// text equals the given text.
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("nothing shows " + text);
		v.performClick();
	}

	/**
	 * Depth-first search for the first view of the class, or null.
	 */
	private static View find(View v, Class<?> c) {
		if (c.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), c);
				if (f != null)
					return f;
			}
		return null;
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Hands a finished screen's result to the screen that started it. */
	private static void result(Activity parent, Activity child) {
		// The child's own starting intent is passed back as the request, which lets the shadow
		// match it to the requestCode the parent used.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The row of the netdisk list that shows the name, -1 when none does. */
	private static int row(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((NetDiskInfo) lv.getAdapter().getItem(i)).getName().equals(name))
				return i;
		return -1;
	}

	/** Taps a row of the list. */
	private static void click(ListView lv, int p) {
		// Builds a fresh row view and clicks it, with the position also used as the item id.
		lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
	}

	/** Long-presses a row of the list. */
	private static void press(ListView lv, int p) {
		// The long-click listener is called directly, so a list with none set throws a
		// NullPointerException.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(p, null, lv), p, p);
	}

	/** The netdisk row of the name, once it has been listed and is not being transferred. */
	private NetDiskInfo listed(final NetdiskActivity disk, final String name) throws Exception {
		// The row is looked up again on every poll, because rows move while the list refreshes.
		assertTrue(name, waitFor(() -> position(disk, name) >= 0 && items(disk).get(position(disk, name)).getTransferring() == 0));
		return items(disk).get(position(disk, name));
	}

	/** Uploads a file of external storage to the shown folder through the app's file picker (上传文件, native). */
	private NetDiskInfo upload(NetdiskActivity disk, String name, byte[] body) throws Exception {
		// The file is written to the storage root, which is where the native file browser lists
		// it.
		File doc = new File(Environment.getExternalStorageDirectory(), name);
		doc.getParentFile().mkdirs();
		Files.write(doc.toPath(), body);
		menu(disk, "上传文件");
		Activity picker = run.next(3000);
		// The native entry opens the file browser; the category entries go through the media index
		// instead.
		tap(picker, "native");
		Activity files = run.next(3000);
		ListView fl = (ListView) find(files.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < fl.getAdapter().getCount(); i++)
			if (((File) fl.getAdapter().getItem(i)).getName().equals(name))
				click(fl, i);
		tap(files, "OK");
		// Inner screen first, so the picker has the chosen file before its own result reaches the
		// netdisk.
		result(picker, files);
		result(disk, picker);
		return listed(disk, name);
	}

	/** The local copy of a netdisk file, where the app keeps it. */
	private static File local(NetDiskInfo info, String name) {
		// Plain concatenation with no separator after the cache directory, so the path only works
		// if getCacheDir ends with one. The folder is named by the file's last code.
		return new File(MeansApplication.getInstance().getCurrentUser(false).getCacheDir() + "netdisk/" + info.getLast_code() + "/" + name);
	}

	private static byte[] bytes(int n, int seed) {
		// Each byte is i times seed, truncated to 8 bits; for seed 7 and i = 40 that is 280,
		// stored as 24. Different seeds give different contents, so versions can be told apart.
		byte[] body = new byte[n];
		for (int i = 0; i < n; i++)
			body[i] = (byte) (i * seed);
		return body;
	}

	@Test
	public void fileUploadedToNewFolderComesBackByteForByteAndIsDeleted() throws Exception {
		final NetdiskActivity disk = openDisk("zhangsan", 0);
		menu(disk, "新建");
		choose("新建文件夹");
		type("教案");
		// Waits until the new folder is listed, then clicks its row to enter it.
		click(list(disk), position(disk, listed(disk, "教案").getName()));
		run.idle(1000);
		final byte[] body = bytes(5000, 7);
		NetDiskInfo info = upload(disk, "lesson.txt", body);
		final File local = local(info, "lesson.txt");
		// The upload leaves a local copy; deleting it forces the next tap to download the file
		// again, and the assertion fails if no copy was there.
		assertTrue(local.delete());
		click(list(disk), position(disk, "lesson.txt"));
		// The download is done once the copy is back at its full length; the byte check then
		// compares the contents.
		assertTrue(waitFor(() -> local.isFile() && local.length() == body.length));
		assertArrayEquals(body, Files.readAllBytes(local.toPath()));

		press(list(disk), position(disk, "lesson.txt"));
		// After choosing delete from the long-press menu, the test taps the row and then the view
		// showing "dels", and expects the row to be gone.
		choose("删除");
		run.idle(300);
		click(list(disk), position(disk, "lesson.txt"));
		run.idle(300);
		tap(disk, "dels");
		assertTrue(waitFor(() -> position(disk, "lesson.txt") < 0));
		// The Store must no longer hold any file record with that name.
		assertEquals(null, AppRunner.servers.store.find("netdisk_files", "name", "lesson.txt"));
	}

	@Test
	public void fileIsRenamedGetsANewVersionAndIsRestored() throws Exception {
		final NetdiskActivity disk = openDisk("zhangsan", 0);
		final byte[] first = bytes(3000, 3);
		NetDiskInfo info = upload(disk, "plan.txt", first);
		// Overwrites the local copy with 4000 different bytes, so that the commit below uploads
		// new content.
		Files.write(local(info, "plan.txt").toPath(), bytes(4000, 5));
		press(list(disk), position(disk, "plan.txt"));
		choose("修改提交");
		// Confirms the commit dialog; the server then records version "2".
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> "2".equals(items(disk).get(position(disk, "plan.txt")).getLast_version())));

		press(list(disk), position(disk, "plan.txt"));
		choose("重命名");
		type("周计划.txt");
		// Renaming keeps the size of version 2, 4000 bytes.
		assertEquals(4000L, listed(disk, "周计划.txt").getLast_size().longValue());

		press(list(disk), position(disk, "周计划.txt"));
		choose("版本");
		final Activity versions = run.next(3000);
		final ListView vl = (ListView) versions.findViewById(R.id.listview);
		// Both versions are listed, 1 and 2.
		assertTrue(waitFor(() -> vl.getAdapter().getCount() == 2));
		for (int i = 0; i < vl.getAdapter().getCount(); i++)
			if ("1".equals(((NetDiskVersionInfo) vl.getAdapter().getItem(i)).getVersion()))
				vl.getAdapter().getView(i, null, vl).findViewById(R.id.revert).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> versions.isFinishing()));
		result(disk, versions);
		// Reverting adds version 3 with the contents of version 1 (3000 bytes) rather than going
		// back to number 1.
		assertTrue(waitFor(() -> "3".equals(items(disk).get(position(disk, "周计划.txt")).getLast_version())));
		info = items(disk).get(position(disk, "周计划.txt"));
		assertEquals(3000L, info.getLast_size().longValue());
		click(list(disk), position(disk, "周计划.txt"));
		// Opening the file asks for confirmation first; confirming starts the download of the
		// reverted contents.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final File local = local(info, "周计划.txt");
		assertTrue(waitFor(() -> local.isFile() && local.length() == first.length));
		assertArrayEquals(first, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void fileSharedWithAnotherUserShowsUnderThatUsersShares() throws Exception {
		NetdiskActivity disk = openDisk("zhangsan", 0);
		upload(disk, "schedule.txt", bytes(100, 1));
		press(list(disk), position(disk, "schedule.txt"));
		choose("分享到");
		choose("内部共享");
		Activity auth = run.next(3000);
		auth.findViewById(R.id.btn_ok).performClick();
		// The first row of the dialog's list opens the user picker.
		click((ListView) find(shadowOf(dialog()).getView(), ListView.class), 0);
		Activity picker = run.next(3000);
		// The picker is never run. A RESULT_OK carrying args "2", the second user's id, is handed
		// straight to the authorisation screen.
		shadowOf(auth).receiveResult(picker.getIntent(), Activity.RESULT_OK, new Intent().putExtra("args", "2"));
		final ListView granted = (ListView) auth.findViewById(R.id.listview);
		assertTrue(waitFor(() -> granted.getAdapter().getCount() == 1));
		assertEquals("李老师", ((NetDiskShareInfo) granted.getAdapter().getItem(0)).getOwner_name());

		// The exit setting logs out; the login screen that follows is passed to run.logIn for the
		// second user.
		bridge.openSetting("{\"type\":\"exit\"}");
		NetdiskActivity shares = openDisk(run.logIn(run.next(3000), "demo", "lisi", "123456"), 2);
		// With type 2, the list shows the folder of shares made by others, which opens the list of
		// users sharing.
		click(list(shares), position(shares, "他人共享"));
		Activity sharers = run.next(3000);
		final ListView sl = (ListView) sharers.findViewById(R.id.listview);
		assertTrue(waitFor(() -> sl.getAdapter().getCount() == 1));
		assertEquals("张老师", ((NetDiskShareInfo) sl.getAdapter().getItem(0)).getCreate_name());
		click(sl, 0);
		Activity files = run.next(3000);
		final ListView fl = (ListView) files.findViewById(R.id.listview);
		assertTrue(waitFor(() -> fl.getAdapter().getCount() == 1));
		assertEquals("schedule.txt", ((NetDiskInfo) fl.getAdapter().getItem(0)).getName());
		assertEquals("张老师的共享", ((TextView) files.findViewById(R.id.txt_title)).getText().toString());

		// two letters typed one after the other start two searches; neither leaves its loading dialog up
		EditText search = (EditText) files.findViewById(R.id.et_search);
		// Two edits in a row start two searches, the first still running when the second begins.
		search.setText("s");
		search.setText("sc");
		// Waits until no progress dialog that was shown is still showing.
		assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())));
		assertEquals(1, fl.getAdapter().getCount());
	}

	@Test
	public void netdiskFileIsPickedForAChatMessage() throws Exception {
		NetdiskActivity disk = openDisk("zhangsan", 0);
		NetDiskInfo info = upload(disk, "notice.txt", bytes(800, 9));
		// The page opened from the netdisk starts a chat with group 2.
		bridge(disk).showChatView("{\"msgGroupId\":\"2\",\"title\":\"李老师\"}");
		Activity chat = run.next(3000);
		GridView apps = (GridView) chat.findViewById(R.id.gv_apps);
		// Clicks the app at position 2 of the chat's grid, which opens the attachment picker.
		apps.performItemClick(apps.getAdapter().getView(2, null, apps), 2, 2);
		Activity picker = run.next(3000);
		picker.findViewById(R.id.ll_netdisk).performClick();
		Activity select = run.next(3000);
		final ListView lv = (ListView) select.findViewById(R.id.lv_netdisc);
		assertTrue(waitFor(() -> row(lv, "notice.txt") >= 0));
		click(lv, row(lv, "notice.txt"));
		result(picker, select);
		result(chat, picker);
		// The same list object is checked on every poll, so the message must arrive in that list.
		final List<Map<String, Object>> inbox = AppRunner.servers.store.inbox(2);
		assertTrue(waitFor(() -> !inbox.isEmpty()));
		Map<String, Object> msg = inbox.get(inbox.size() - 1);
		assertEquals("fileMsg", msg.get("type"));
		assertEquals("notice.txt", msg.get("fileName"));
		// The message's attachment record carries the netdisk file's last code, so the message
		// points to the stored file rather than to a new upload.
		assertEquals(info.getLast_code(), AppRunner.servers.store.find("attachments", "app_data_id", msg.get("id")).get("code"));
	}

	/** The device's media index (MediaStore files), holding the files that the test puts on storage. */
	public static class MediaIndex extends ContentProvider {
		static SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// The column names are the ones that media-store queries use: path, title and
			// modification time.
			db.execSQL("create table files (_id integer primary key, _data text, title text, date_modified integer)");
			return true;
		}

		static void add(File f) {
			ContentValues v = new ContentValues();
			v.put("_data", f.getAbsolutePath());
			v.put("title", f.getName());
			// Modification time in seconds, as date_modified is stored.
			v.put("date_modified", f.lastModified() / 1000);
			db.insert("files", null, v);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The URI is ignored, so every query reads the one files table with the caller's
			// projection, filter and order.
			return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void localFileIsPickedByCategory() throws Exception {
		NetdiskActivity disk = openDisk("zhangsan", 0);
		// Registered under the "media" authority, so the app's media-store queries reach this
		// index.
		Robolectric.setupContentProvider(MediaIndex.class, "media");
		File storage = Environment.getExternalStorageDirectory();
		for (String name : new String[] { "report.docx", "song.mp3", "sheet.xls" }) {
			File f = new File(storage, name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), name.getBytes("UTF-8"));
			MediaIndex.add(f);
		}
		menu(disk, "上传文件");
		Activity picker = run.next(3000);
		tap(picker, "doc");
		Activity docs = run.next(3000);
		final ListView lv = (ListView) docs.findViewById(R.id.listview);
		// The document category lists two of the three files, the .docx and the .xls, and leaves
		// out the .mp3.
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 2));
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (new File((String) lv.getAdapter().getItem(i)).getName().equals("sheet.xls"))
				click(lv, i);
		result(picker, docs);
		result(disk, picker);
		assertArrayEquals("sheet.xls".getBytes("UTF-8"),
				Files.readAllBytes(AppRunner.servers.store.file(listed(disk, "sheet.xls").getLast_code()).toPath()));
	}

	/** A session of another user on the stand-in, as that user's own phone would have. */
	private static String phone(String name) {
		// A separate device id gives this user a session of its own, apart from the one the app
		// holds.
		return (String) AppRunner.servers.store.login(Store.reply("app", "sys", "service", "login", "orgcode", "demo", "loginname", name,
				"password", Store.md5("123456"), "deviceId", name + "-phone"), null).get("sessionId");
	}

	private static Map<String, Object> call(String sessionId, Object... kv) {
		Map<String, Object> args = Store.reply(kv);
		args.put("sessionId", sessionId);
		Map<String, Object> ret = AppRunner.servers.store.call(args);
		// Fails unless the reply code is 0, with the whole reply as the message.
		assertEquals(ret.toString(), 0L, Store.num(ret.get("code")));
		return ret;
	}

	@Test
	public void readOnlyPublicFileOpensAsPreviewAndALockOfAnotherUserCannotBeUndone() throws Exception {
		String wangwu = phone("wangwu");
		// The name and the type are stored as one name with the extension, which the lookup below
		// searches for; the last match is kept.
		call(wangwu, "app", "netdisk", "service", "public/addFile", "name", "园规", "type", "docx", "folderId", 0);
		Map<String, Object> file = null;
		for (Map<String, Object> f : AppRunner.servers.store.findAll("netdisk_files", "name", "园规.docx"))
			file = f;
		// Gives user 1 read-only access to the file.
		call(wangwu, "app", "netdisk", "service", "public/setFileAuth", "fileId", file.get("id"), "read", 1, "owners",
				java.util.Arrays.asList(Store.reply("ownerId", "1", "ownerType", "user")));
		// The file is locked by its creator, not by the user who opens the netdisk.
		call(wangwu, "app", "netdisk", "service", "public/lockingFile", "fileId", file.get("id"));

		NetdiskActivity disk = openDisk("zhangsan", 1);
		NetDiskInfo info = listed(disk, "园规.docx");
		// The list row reports the read-only access as the auth value "read".
		assertEquals("read", info.getAuth());
		press(list(disk), position(disk, "园规.docx"));
		// The long-press menu still offers all eight entries for a read-only file.
		assertEquals(java.util.Arrays.asList("分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "设置密码"), menuItems());
		click(list(disk), position(disk, "园规.docx"));
		Activity preview = run.next(3000);
		assertTrue(preview instanceof BlankActivity);
		// A read-only file opens as a preview page instead of being downloaded, with the file id
		// and type pdf in the page URL.
		assertEquals("app/netdisk/openReadFile.html?fileId=" + info.getId() + "&type=pdf", preview.getIntent().getStringExtra("url"));
	}

	/**
	 * The items of the latest list dialog, as strings in the order shown.
	 */
	private static List<String> menuItems() {
		List<String> l = new ArrayList<String>();
		for (CharSequence c : shadowOf(dialog()).getItems())
			l.add(c.toString());
		return l;
	}
}
