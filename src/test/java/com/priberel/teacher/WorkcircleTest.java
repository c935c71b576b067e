/*
 * Covers three work apps end to end: the work circle (posts, likes and comments seen by a second
 * user), the personal photo album (folders and photos uploaded, renamed and deleted), and mass SMS
 * (picked users' mobiles joined into one SMS intent). Every test builds its own AppRunner in the
 * field run. The helper methods choose, waitFinished and logOut poll through that field, so a test
 * must set it first. The static helpers find the screen's more menu by reflection and drive the
 * photo picker. They also hand a finished screen's result to its parent and search view trees.
 * PhotoTest reuses picture, pick and returnTo.
 */
package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.photoselector.ui.PhotoSelectorActivity;
import com.priberel.teacher.ui.LoginActivity;
import com.priberel.teacher.ui.album.AlbumActivity;
import com.priberel.teacher.ui.album.ShowAlbumActivity;
import com.priberel.teacher.ui.contact.SelectUserActivity;
import com.priberel.teacher.ui.more.MassSmsActivity;
import com.priberel.teacher.ui.workcircle.WorkCircleActivity;
import com.priberel.teacher.ui.workcircle.WorkcircleCommentActivity;
import com.priberel.teacher.ui.workcircle.WorkcircleSend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.Store;

/** Work apps: the work circle (job 27), the photo album (job 28) and mass SMS (job 29). */
@RunWith(RobolectricTestRunner.class)
public class WorkcircleTest {

	/**
	 * Set at the start of each test. The instance helpers that wait depend on it.
	 */
	private AppRunner run;

	@Test
	public void postWithPhotoIsSeenLikedAndCommentedByAnotherUser() throws Exception {
		run = new AppRunner();
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		// The picker will list this 320x240 solid-colour image.
		picture("class.png", 320, 240);

		// the app center's workcircle entry
		main.startActivity(new Intent(main, WorkCircleActivity.class));
		final WorkCircleActivity circle = (WorkCircleActivity) run.next(3000);
		// a text post needs its text
		menu(circle, "发表文字");
		// Posting an empty text sets an error on the field and keeps the screen open. The test
		// then closes this screen itself.
		WorkcircleSend empty = (WorkcircleSend) run.next(2000);
		empty.findViewById(R.id.btn_more).performClick();
		assertEquals("请输入内容", ((EditText) empty.findViewById(R.id.et_text)).getError().toString());
		assertTrue(!empty.isFinishing());
		empty.finish();

		menu(circle, "发表图片");
		PhotoSelectorActivity picker = (PhotoSelectorActivity) run.next(2000);
		pick(picker, 0);
		// The picker's result goes to the circle screen, which then opens the send screen with the
		// chosen photo.
		returnTo(picker, circle);
		WorkcircleSend send = (WorkcircleSend) run.next(2000);
		((EditText) send.findViewById(R.id.et_text)).setText("今天的手工课");
		send.findViewById(R.id.btn_more).performClick();
		// waitFinished also advances the main looper's clock, so delayed posts from the upload
		// run.
		assertTrue(waitFinished(send, 10000));
		returnTo(send, circle);

		final Map<String, Object> post = AppRunner.servers.store.find("workcircle", "content", "今天的手工课");
		assertNotNull(post);
		// Exactly one work-circle image attachment shows that the photo was uploaded with the
		// post.
		assertEquals(1, AppRunner.servers.store.findAll("attachments", "app_code", "workcircle.image").size());
		assertTrue(run.waitFor(shows(circle, "今天的手工课"), 5000));

		// lisi sees it, likes it and comments on it
		Activity login = logOut();
		main = run.logIn(login, "demo", "lisi", "123456");
		main.startActivity(new Intent(main, WorkCircleActivity.class));
		final WorkCircleActivity other = (WorkCircleActivity) run.next(3000);
		assertTrue(run.waitFor(shows(other, "今天的手工课"), 5000));
		// row builds a fresh view from the adapter, so the test fetches it again before each
		// click.
		View row = row(other, 0);
		row.findViewById(R.id.good).performClick();
		assertTrue(run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRunner.servers.store.findAll("workcircle_praises", "msg_id", post.get("id")).size() == 1;
			}
		}, 5000));
		// a second like is refused on the phone
		row(other, 0).findViewById(R.id.good).performClick();
		assertEquals("您已经赞过了", ShadowToast.getTextOfLatestToast());
		// The idle gives any request time to arrive before the test asserts that the praise count
		// is still one.
		run.idle(300);
		assertEquals(1, AppRunner.servers.store.findAll("workcircle_praises", "msg_id", post.get("id")).size());
		row(other, 0).findViewById(R.id.comments).performClick();
		WorkcircleCommentActivity comment = (WorkcircleCommentActivity) run.next(2000);
		((EditText) comment.findViewById(R.id.et_comment)).setText("做得真好");
		comment.onToolButtonClick(comment.findViewById(R.id.btn_more));
		assertTrue(waitFinished(comment, 5000));
		returnTo(comment, other);
		assertTrue(run.waitFor(shows(other, "做得真好"), 2000));
		assertTrue(AppRunner.texts(other).contains("李老师"));

		// the author is told of both
		List<Map<String, Object>> told = new java.util.ArrayList<Map<String, Object>>();
		// Only "sys" messages whose appDataType starts with "workcircle/" and that point at this
		// post count. The test expects the praise message first and the discussion message second.
		for (Map<String, Object> m : AppRunner.servers.store.findAll("msgs", "appDataId", post.get("id")))
			if ("sys".equals(m.get("appCode")) && String.valueOf(m.get("appDataType")).startsWith("workcircle/"))
				told.add(m);
		assertEquals(2, told.size());
		assertEquals("workcircle/praise", told.get(0).get("appDataType"));
		assertEquals("workcircle/discuss", told.get(1).get("appDataType"));
		assertEquals("做得真好", AppRunner.servers.store.find("workcircle_discuss", "msg_id", post.get("id")).get("content"));
	}

	// ---- the photo album (job 28)

	@Test
	public void photoIsUploadedToAFolderRenamedAndDeleted() throws Exception {
		run = new AppRunner();
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		picture("garden.png", 200, 200);
		final Store store = AppRunner.servers.store;

		// the app center's album entry, then the personal album
		main.startActivity(new Intent(main, AlbumActivity.class));
		AlbumActivity album = (AlbumActivity) run.next(3000);
		album.findViewById(R.id.ll_show_personphoto).performClick();
		final ShowAlbumActivity show = (ShowAlbumActivity) run.next(2000);
		assertTrue(run.waitFor(shows(show, "个人相册"), 2000));

		// a folder needs a name
		int folders = store.table("album_folders").size();
		menu(show, "新建目录");
		input("");
		assertEquals("目录名称不能为空", ShadowToast.getTextOfLatestToast());
		run.idle(300);
		assertEquals(folders, store.table("album_folders").size());

		menu(show, "新建目录");
		input("春游");
		assertTrue(run.waitFor(shows(show, "春游"), 5000));
		final Map<String, Object> folder = store.find("album_folders", "name", "春游");
		// A new folder is created with look_auth 0.
		assertEquals(0L, Store.num(folder.get("look_auth")));

		// into the folder, add a photo from the picker
		final GridView grid = (GridView) show.findViewById(R.id.gv_show_album);
		// Clicking the first grid item opens that folder. The grid then reloads with the folder's
		// photos, none yet.
		grid.performItemClick(null, 0, 0);
		assertTrue(run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getCount() == 0;
			}
		}, 5000));
		menu(show, "添加照片");
		PhotoSelectorActivity picker = (PhotoSelectorActivity) run.next(2000);
		pick(picker, 0);
		returnTo(picker, show);
		// Waits for both the server row and the grid, because the upload and the grid refresh
		// happen separately.
		assertTrue(run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return store.find("album_photos", "file_name", "garden.png") != null && grid.getCount() == 1;
			}
		}, 10000));
		final Map<String, Object> photo = store.find("album_photos", "file_name", "garden.png");
		assertEquals(Store.num(folder.get("id")), Store.num(photo.get("folder_id")));
		// The uploaded file stored on the server is not empty.
		assertTrue(store.file(String.valueOf(photo.get("file_code"))).length() > 0);

		// long press: rename, then delete
		choose(grid, "重命名");
		input("春游合影.png");
		assertTrue(run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// This polls the map fetched earlier, so it becomes true only when the rename is
				// written into that same row object.
				return "春游合影.png".equals(photo.get("file_name"));
			}
		}, 5000));

		choose(grid, "删除");
		// Deleting asks for confirmation. Only the positive button removes the photo.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getCount() == 0;
			}
		}, 5000));
		assertNull(store.find("album_photos", "id", photo.get("id")));

		// two photos one after the other: each keeps its own file
		for (int n = 1; n <= 2; n++) {
			menu(show, "添加照片");
			PhotoSelectorActivity next = (PhotoSelectorActivity) run.next(2000);
			pick(next, 0);
			returnTo(next, show);
			final int count = n;
			assertTrue(run.waitFor(() -> store.findAll("album_photos", "folder_id", folder.get("id")).size() == count, 10000));
		}
		// Each photo's file_code must point at an attachment of its own.
		for (Map<String, Object> p : store.findAll("album_photos", "folder_id", folder.get("id")))
			assertNotNull(store.find("attachments", "code", p.get("file_code")));
	}

	/** After opening a folder and going back, deleting a folder leaves the other one in the grid. */
	@Test
	public void folderDeletedAfterGoingBackLeavesTheOtherShown() throws Exception {
		run = new AppRunner();
		Activity main = run.logIn(run.startApp(), "demo", "wangwu", "123456");
		main.startActivity(new Intent(main, AlbumActivity.class));
		AlbumActivity album = (AlbumActivity) run.next(3000);
		album.findViewById(R.id.ll_show_personphoto).performClick();
		final ShowAlbumActivity show = (ShowAlbumActivity) run.next(2000);
		final GridView grid = (GridView) show.findViewById(R.id.gv_show_album);
		// Baseline before the two new folders. After one is deleted, the server has one folder
		// more than this.
		final int folders = AppRunner.servers.store.table("album_folders").size();
		for (String name : new String[] { "一班", "二班" }) {
			menu(show, "新建目录");
			input(name);
			assertTrue(run.waitFor(shows(show, name), 5000));
		}

		// into the first folder (empty) and back, then delete the first folder
		grid.performItemClick(null, 0, 0);
		assertTrue(run.waitFor(() -> grid.getCount() == 0, 5000));
		show.findViewById(R.id.btn_back).performClick();
		assertTrue(run.waitFor(() -> grid.getCount() == 2, 5000));
		choose(grid, "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(run.waitFor(() -> AppRunner.servers.store.table("album_folders").size() == folders + 1, 5000));
		// The grid has to show one folder. Any other count fails the wait.
		assertTrue("the grid shows the deleted folder's contents", run.waitFor(() -> grid.getCount() == 1, 5000));
	}

	/** Long-presses the grid's first item and chooses the entry of the list dialog that it opens. */
	private void choose(final GridView grid, String item) throws Exception {
		// Each poll checks for a showing list dialog and, if there is none, long-presses the first
		// item again. The press is repeated until the grid has children and the dialog opens, or
		// until 3000 ms pass.
		assertTrue(run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				if (d != null && d.isShowing() && d.getListView() != null)
					return true;
				grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
				return false;
			}
		}, 3000));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's list items are matched by their text, and the first match is clicked.
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++)
			if (item.equals(items[i].toString())) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		// Fails the test when the dialog has no entry with that text.
		throw new AssertionError("no item " + item);
	}

	/** Types into the input dialog on top and confirms. */
	private static void input(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The first EditText in the dialog's custom view receives the text.
		EditText et = WorkcircleTest.find(shadowOf(d).getView(), EditText.class);
		et.setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work that the confirm button posted before the caller
		// checks the result.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	// ---- mass SMS (job 29): the picked colleagues' mobiles go to the phone's SMS app in one message

	private MassSmsActivity sms;

	/** Logs in (lisi has a mobile for this test only) and opens the app center's mass SMS screen. */
	private void open() throws Exception {
		// The mobile is added to user 2's server row before login and removed in the finally
		// block, so other tests never see it.
		run = new AppRunner();
		AppRunner.servers.store.find("users", "id", 2).put("mobile", "13800000002");
		try {
			Activity main = run.logIn(run.startApp(), "demo", "wangwu", "123456");
			// The idle gives the app time to load users while the mobile is still set. The mobile
			// is removed right after the screen opens.
			run.idle(1000);
			main.startActivity(new Intent(main, MassSmsActivity.class));
			sms = (MassSmsActivity) run.next(3000);
		} finally {
			AppRunner.servers.store.find("users", "id", 2).remove("mobile");
		}
	}

	/** Picks the users in the user selector, which hands back their ids as "1,2". */
	private void pickUsers(String ids) throws Exception {
		// Opens the user selector but does not drive it. The result is injected directly below.
		sms.onReceiversClick(sms.findViewById(R.id.receivers));
		Activity selector = run.next(2000);
		assertTrue(selector instanceof SelectUserActivity);
		// receiveResult matches the pending request by the selector's intent and delivers ids as
		// the "args" extra, e.g. "1,2".
		shadowOf(sms).receiveResult(selector.getIntent(), Activity.RESULT_OK, new Intent().putExtra("args", ids));
	}

	private Intent send(String text) throws Exception {
		((EditText) sms.findViewById(R.id.et_content)).setText(text);
		sms.onToolButtonClick(sms.findViewById(R.id.btn_ok));
		// Null when the screen refused to send and started nothing.
		return shadowOf(sms).getNextStartedActivity();
	}

	@Test
	public void oneMessageGoesToEveryPickedMobile() throws Exception {
		open();
		// Only users 1 and 2 have mobiles, so the SMS intent lists two numbers joined with ';'.
		pickUsers("1,2,3"); // wangwu has no mobile
		String names = ((android.widget.TextView) sms.findViewById(R.id.receivers)).getText().toString();
		assertTrue(names, names.contains("张老师") && names.contains("李老师"));
		Intent it = send("明天八点开会");
		assertEquals(Intent.ACTION_SENDTO, it.getAction());
		assertEquals("smsto:13800000001;13800000002", it.getDataString());
		assertEquals("明天八点开会", it.getStringExtra("sms_body"));
	}

	@Test
	public void noMessageWithoutReceiversOrPlainText() throws Exception {
		open();
		// With no receivers chosen, the error goes on the receivers field and nothing is started.
		assertNull(send("通知"));
		assertEquals("请选择收信人", ((android.widget.TextView) sms.findViewById(R.id.receivers)).getError().toString());

		pickUsers("1");
		assertNull(send(""));
		assertEquals("请输入短信内容", ((EditText) sms.findViewById(R.id.et_content)).getError().toString());
		assertNull(send("好的\u2600"));
		assertEquals("短信内容不支持输入特殊字符", ((EditText) sms.findViewById(R.id.et_content)).getError().toString());
		assertEquals("smsto:13800000001", send("好的").getDataString());
	}

	// ---- helpers

	/** A picture in the device's Pictures folder, where the photo picker finds it. */
	static File picture(String name, int w, int h) throws Exception {
		// The folder is created when missing. The image is filled with the colour that PhotoTest
		// checks in the clipped result.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(200, 120, 40));
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// PNG is lossless, so the quality argument has no effect and every pixel keeps its colour.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/** Taps the given entry of the screen's more menu. */
	@SuppressWarnings("unchecked")
	static void menu(Activity a, String text) throws Exception {
		// Walks up from the screen's class to the first declared moreMenuList field. Each entry is
		// a map whose "text" key names it and whose "onClick" key holds the listener, which is
		// called with the more button. If a list has no matching entry, the search continues in
		// the superclasses.
		for (Class<?> c = a.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField("moreMenuList");
				f.setAccessible(true);
				for (Map<String, Object> item : (List<Map<String, Object>>) f.get(a))
					if (text.equals(item.get("text"))) {
						((View.OnClickListener) item.get("onClick")).onClick(a.findViewById(R.id.btn_more));
						return;
					}
			} catch (NoSuchFieldException e) {
				// on to the superclass
			}
		}
		// screens that keep their own more menu: one entry is the button itself, more are the popup's list
		Button more = (Button) a.findViewById(R.id.btn_more);
		// A screen without that list is matched against the more button's own label, with the
		// spaces removed from the wanted text.
		if (more.isShown() && more.getText().toString().equals(text.replace(" ", ""))) {
			more.performClick();
			return;
		}
		// Otherwise the entry is looked for in the screen's popup list, which is null when no
		// popup exists.
		ListView items = popupMenu(a);
		for (int i = 0; items != null && i < items.getCount(); i++)
			if (text.equals(((Map<?, ?>) items.getItemAtPosition(i)).get("text"))) {
				items.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no menu entry " + text);
	}

	/** The list of the screen's own more-menu popup, null when it has none. */
	static ListView popupMenu(Activity a) throws Exception {
		// Reads popMoreMenu from the first class up the hierarchy that declares it. The result is
		// null when that popup has not been created, or when no class declares the field.
		for (Class<?> c = a.getClass(); c != null; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField("popMoreMenu");
				f.setAccessible(true);
				android.widget.PopupWindow pop = (android.widget.PopupWindow) f.get(a);
				return pop == null ? null : find(pop.getContentView(), ListView.class);
			} catch (NoSuchFieldException e) {
				// on to the superclass
			}
		return null;
	}

	/** Ticks the photos at the positions and confirms. */
	static void pick(PhotoSelectorActivity picker, int... positions) {
		// Uses the first GridView in the picker's window. Each position is clicked once, so
		// clicking the same position twice would untick it.
		GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
		for (int p : positions)
			grid.performItemClick(null, p, p);
		// ok ends up as the last button whose label starts with "确定". If there is none, the click
		// below throws a NullPointerException.
		Button ok = null;
		for (Button b : all(picker.getWindow().getDecorView(), Button.class))
			if (b.getText().toString().startsWith("确定"))
				ok = b;
		ok.performClick();
	}

	/** Hands the result of a finished screen to the screen that started it. */
	static void returnTo(Activity child, Activity parent) {
		// The child must already be finishing. Its result code and intent are passed to the parent
		// as the answer to the request made with the child's intent.
		ShadowActivity s = shadowOf(child);
		assertTrue(child.getClass().getSimpleName() + " is still open", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), s.getResultCode(), s.getResultIntent());
	}

	/** Waits for the screen to close, letting the main looper's clock run on for delayed posts. */
	boolean waitFinished(final Activity a, long ms) throws Exception {
		return run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll moves the main looper's clock forward 100 ms, so delayed posts that
				// close the screen can run.
				shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
				return a.isFinishing();
			}
		}, ms);
	}

	static Callable<Boolean> shows(final Activity a, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Polls the screen's visible texts as collected by AppRunner.texts.
				return AppRunner.texts(a).contains(text);
			}
		};
	}

	/** Logs the current user out as the app does and returns the login screen. */
	Activity logOut() throws Exception {
		// Logs out the way the app itself does.
		MeansApplication.getInstance().logout(true, "");
		// the app may open the login screen more than once: the last one is in front
		Activity login = null;
		// Waits 3000 ms for the first started screen, then keeps taking screens until 1000 ms pass
		// with none. The last login screen seen is the one returned.
		for (Activity a = run.next(3000); a != null; a = run.next(1000))
			if (a instanceof LoginActivity)
				login = a;
		assertNotNull("no login screen", login);
		return login;
	}

	static View row(Activity a, int position) {
		ListView list = find(a.getWindow().getDecorView(), ListView.class);
		// Header rows come first in the adapter, so position 0 means the first data row.
		int p = position + list.getHeaderViewsCount();
		// The view is built fresh by the adapter and is not the one on screen, but clicks on it
		// reach the listeners the adapter sets.
		return list.getAdapter().getView(p, null, list);
	}

	static <T extends View> T find(View v, Class<T> type) {
		List<T> l = all(v, type);
		// Null when the tree holds no view of that type.
		return l.isEmpty() ? null : l.get(0);
	}

	static <T extends View> List<T> all(View v, Class<T> type) {
		List<T> l = new java.util.ArrayList<T>();
		collect(v, type, l);
		return l;
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> l) {
		// Pre-order, depth first: a view is added before its children. A matching ViewGroup is
		// still searched inside, so nested matches follow their parent in the list.
		if (type.isInstance(v))
			l.add(type.cast(v));
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), type, l);
	}
}
