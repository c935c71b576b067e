/*
 * Robolectric tests that log in through AppRunner and work the contacts screens by clicking views
 * and list rows, the way a user would. They check what the lists show and what the test server's
 * store recorded. Each test gets a fresh AppRunner before it logs in, and the helpers below poll
 * through run.waitFor instead of sleeping for a fixed time. Screens the app starts are opened with
 * run.next. When one screen finishes for another, returnResult hands its result back by hand.
 */
package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.plugin.WebInterface;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.chat.ChatActivity;
import com.priberel.teacher.ui.contact.ChatGroupNameActivity;
import com.priberel.teacher.ui.contact.ContactsNewTabFragment;
import com.priberel.teacher.ui.contact.DeleteUserActivity;
import com.priberel.teacher.ui.contact.FindUserActivity;
import com.priberel.teacher.ui.contact.FriendApplyListActivity;
import com.priberel.teacher.ui.contact.NewGroupActivity;
import com.priberel.teacher.ui.contact.RoleApplyListActivity;
import com.priberel.teacher.ui.contact.SelectUserActivity;
import com.priberel.teacher.ui.contact.VIewGroupChat;
import com.priberel.teacher.ui.contact.ViewFriendUserActivity;
import com.priberel.teacher.ui.contact.ViewUserActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.photoselector.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.Store;

/**
 * Contacts (jobs 17 to 21): the contacts tab of the main screen with its org tree, search and
 * groups, a user's profile, friend requests, chat groups, and the user picker for a web page.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Set by logIn, or directly in a test. Every helper uses it, so one of the two must run first.
	 */
	private AppRunner run;

	/**
	 * Always logs in to org "demo" with the same password. The cast fails if the login opens any
	 * screen other than the main one.
	 */
	private TaskmsgActivity logIn(String user) throws Exception {
		run = new AppRunner();
		return (TaskmsgActivity) run.logIn(run.startApp(), "demo", user, "123456");
	}

	/** Taps the contacts button of the main screen's tab bar and returns its tab. */
	private ContactsNewTabFragment contactsTab(final TaskmsgActivity main) throws Exception {
		// The tab bar can be clicked only after the main screen has built tabAdapter.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return main.tabAdapter != null;
			}
		});
		((RadioButton) main.findViewById(R.id.main_tab_contacts)).performClick();
		// The idle lets the fragment transaction run before the fragments are searched. The result
		// is null if no contacts fragment was added.
		run.idle(200);
		for (Fragment f : main.getFragmentManager().getFragments())
			if (f instanceof ContactsNewTabFragment)
				return (ContactsNewTabFragment) f;
		return null;
	}

	private void until(Callable<Boolean> condition) throws Exception {
		// Fails the test if the condition does not hold within 8 seconds.
		assertTrue(run.waitFor(condition, 8000));
	}

	/** Waits until the list shows the given rows, one a line. */
	private void untilRows(final AdapterView<?> list, final String rows) throws Exception {
		boolean shown = run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).equals(rows);
			}
		}, 8000);
		// Asserting equality first gives a readable diff of expected and actual rows. The second
		// assertion catches rows that matched only after the last poll.
		assertEquals(rows, rows(list));
		assertTrue(shown);
	}

	/** The name that each row of a list shows, one a line. */
	private static String rows(AdapterView<?> list) {
		// Each row is built fresh through getView with no convertView, so this reads the adapter's
		// data, not the views on screen. The name is taken from tv_left if the row has it,
		// otherwise from the first text in the row. An empty adapter gives "".
		Adapter a = list.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			View name = row.findViewById(R.id.tv_left);
			sb.append(i > 0 ? "\n" : "").append(firstText(name != null ? name : row));
		}
		return sb.toString();
	}

	/**
	 * Depth-first search for the first non-empty text. Hidden views and their children are
	 * skipped.
	 */
	private static String firstText(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = firstText(((ViewGroup) v).getChildAt(i));
				if (!t.isEmpty())
					return t;
			}
		return "";
	}

	/** Taps a row of a list or grid as the user would. */
	private void tap(AdapterView<?> list, int position) throws Exception {
		// Calls the OnItemClickListener with a freshly built row view and the adapter's id, as a
		// real tap would, then lets the app run for 200 ms.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		run.idle(200);
	}

	private void longTap(AbsListView list, int position) throws Exception {
		// Calls the long-click listener directly, passing the position as the id. It throws if the
		// list has no such listener.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position,
				position);
		run.idle(200);
	}

	/** Opens the title bar's "more" menu and taps the item with the given text. */
	private void menu(Activity screen, String item) throws Exception {
		screen.findViewById(R.id.btn_more).performClick();
		// The menu is the app's latest popup window. Items are matched on their map's "text"
		// entry, and a missing item fails the test with the rows it did find.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) popup.getContentView().findViewById(R.id.list_moremenu);
		for (int i = 0; i < items.getCount(); i++)
			if (item.equals(((Map<?, ?>) items.getItemAtPosition(i)).get("text"))) {
				tap(items, i);
				return;
			}
		throw new AssertionError("no menu item " + item + " in " + rows(items));
	}

	/** Hands the result that the screen finished with to the screen that started it, as Android does. */
	private void returnResult(Activity caller, final Activity screen) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		// Passes the screen's own start intent, result code and result data, as Android would on
		// finish.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		run.idle(200);
	}

	/** The screen the app asked to start, left unopened (here the new group's chat). */
	private Intent startedBeforeNext() throws Exception {
		// Takes the next started intent off the queue without launching it, so a later run.next
		// will not see it.
		final Intent[] found = new Intent[1];
		until(new Callable<Boolean>() {
			public Boolean call() {
				return (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
			}
		});
		return found[0];
	}

	private static void typeInto(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static Map<String, Object> group(String name) {
		// The first store row in "groups" with that name, or null if there is none.
		return AppRunner.servers.store.find("groups", "name", name);
	}

	@Test
	public void browsingTheOrgTreeAndSearchingByNameOrPinyinOpensAProfile() throws Exception {
		TaskmsgActivity main = logIn("zhangsan");
		ContactsNewTabFragment tab = contactsTab(main);
		ListView list = (ListView) tab.getView().findViewById(R.id.listview);
		untilRows(list, "演示幼儿园");
		// Tapping the root expands it, tapping the last class expands its members, and tapping the
		// root again collapses everything.
		tap(list, 0);
		untilRows(list, "演示幼儿园\n王园长\n大一班\n大二班");
		tap(list, 3);
		untilRows(list, "演示幼儿园\n王园长\n大一班\n大二班\n李老师");
		tap(list, 0);
		untilRows(list, "演示幼儿园");

		EditText search = (EditText) tab.getView().findViewById(R.id.et_search);
		// Search matches by character, by pinyin initials ("zls" finds two people) and by full
		// pinyin.
		search.setText("李");
		untilRows(list, "李老师");
		search.setText("zls");
		untilRows(list, "张老师\n赵老师");
		search.setText("wyz");
		untilRows(list, "王园长");
		search.setText("zhaolaoshi");
		untilRows(list, "赵老师");
		tap(list, 0);
		// Tapping a search result opens the profile screen, whose data arrives later, hence the
		// wait below.
		final Activity profile = run.next(3000);
		assertTrue(profile instanceof ViewUserActivity);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return AppRunner.texts(profile).contains("大一班");
			}
		});
		assertTrue(AppRunner.texts(profile).contains("赵老师"));
		assertTrue(AppRunner.texts(profile).contains("13800000004"));
		// The mobile row starts ACTION_DIAL with a tel: Uri. The chat row starts a chat carrying
		// otherId and finishes the profile.
		profile.findViewById(R.id.ll_mobile).performClick();
		Intent dial = startedBeforeNext();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000004", dial.getDataString());
		profile.findViewById(R.id.ll_chat).performClick();
		Intent chat = startedBeforeNext();
		assertEquals("4", chat.getStringExtra("otherId"));
		assertTrue(profile.isFinishing());
		// Clearing the search brings the collapsed tree back.
		search.setText("");
		untilRows(list, "演示幼儿园");
		// the chat's back button brings the message tab up
		run.launch(ChatActivity.class, chat).findViewById(R.id.btn_back).performClick();
		run.idle(300);
		assertTrue(((RadioButton) main.findViewById(R.id.main_tab_message)).isChecked());
	}

	@Test
	public void aUserWhoMaySeeOnlyTheOwnClassGetsItAsTheTreeRootAndFindsNoOneElse() throws Exception {
		// This user may see only their own class, so that class is the root. Searching for someone
		// outside it finds no one.
		TaskmsgActivity main = logIn("lisi");
		ContactsNewTabFragment tab = contactsTab(main);
		ListView list = (ListView) tab.getView().findViewById(R.id.listview);
		untilRows(list, "大二班");
		tap(list, 0);
		untilRows(list, "大二班\n李老师");
		EditText search = (EditText) tab.getView().findViewById(R.id.et_search);
		search.setText("老师");
		untilRows(list, "李老师");
		search.setText("wyz");
		untilRows(list, "");
	}

	@Test
	public void theFavouritesShowTheExternalContactsByGroupAndOpenTheirCard() throws Exception {
		TaskmsgActivity main = logIn("zhangsan");
		ContactsNewTabFragment tab = contactsTab(main);
		ListView list = (ListView) tab.getView().findViewById(R.id.listview);
		// The favourites toggle switches the same list to contact groups.
		tab.getView().findViewById(R.id.tb_friend).performClick();
		untilRows(list, "我的好友\n家长");
		// the friends come in a second request, with no loading dialog; a group opened before they arrive stays empty
		until(() -> !MeansApplication.getInstance().contactsUsers.isEmpty());
		tap(list, 1);
		untilRows(list, "我的好友\n家长\n陈家长");
		// Row 2 is the contact inside the expanded group. Tapping it opens the card.
		tap(list, 2);
		final Activity card = run.next(3000);
		assertTrue(AppRunner.texts(card).contains("陈家长"));
		assertTrue(AppRunner.texts(card).contains("13900000001"));
		assertTrue(AppRunner.texts(card).contains("家长"));
	}

	@Test
	public void aFriendRequestIsSentAndTheOtherUserAcceptsIt() throws Exception {
		run = new AppRunner();
		Activity login = run.startApp();
		PushTest.asPushProcess();
		TaskmsgActivity main = (TaskmsgActivity) run.logIn(login, "demo", "zhangsan", "123456");
		contactsTab(main);
		menu(main, "添加好友");
		FindUserActivity find = (FindUserActivity) run.next(3000);
		typeInto(find, R.id.et_search, "王");
		// Called directly, with no view, in place of tapping the search key.
		find.onSearchButtonClick(null);
		ListView found = (ListView) find.findViewById(R.id.lv_users);
		untilRows(found, "王园长");
		tap(found, 0);
		Activity apply = run.next(3000);
		assertEquals("apply", apply.getIntent().getStringExtra("mode"));
		typeInto(apply, R.id.et_content, "我是张老师，加个好友");
		apply.findViewById(R.id.btn_friend).performClick();
		final Store store = AppRunner.servers.store;
		until(new Callable<Boolean>() {
			public Boolean call() {
				// The request is on the server once a row with the sender's id 1 exists.
				return store.find("friendApplies", "sender_id", 1) != null;
			}
		});

		// wangwu logs in on this phone and takes the request from the list of requests
		MeansApplication.getInstance().logout(true, null);
		TaskmsgActivity main3 = (TaskmsgActivity) run.logIn(run.next(3000), "demo", "wangwu", "123456");
		// the request's row in the message tab opens the list of requests
		main3.findViewById(R.id.main_tab_message).performClick();
		run.idle(300);
		final ListView messages = (ListView) main3.findViewById(R.id.list_message);
		// Polls until the message list has a row for app code sys_friend. row handles a list with
		// no adapter yet.
		until(() -> row(messages, "sys_friend") >= 0);
		tap(messages, row(messages, "sys_friend"));
		FriendApplyListActivity requests = (FriendApplyListActivity) run.next(3000);
		ListView rows = (ListView) requests.findViewById(R.id.lv_apply);
		untilRows(rows, "张老师");
		assertTrue(firstTextOf(rows, R.id.text_content).contains("加个好友"));
		tap(rows, 0);
		final ViewFriendUserActivity agree = (ViewFriendUserActivity) run.next(3000);
		assertEquals("agree", agree.getIntent().getStringExtra("mode"));
		agree.findViewById(R.id.btn_friend).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Accepting updates the org data, whose friends map is then keyed by the sender's
				// id "1".
				Object friends = MeansApplication.getInstance().getOrg().get("friends");
				return friends instanceof Map && ((Map<?, ?>) friends).containsKey("1");
			}
		});
		// The store's friends table must hold exactly two rows.
		assertEquals(2, store.table("friends").size());
	}

	@Test
	public void aRequestToJoinAGroupIsApprovedByAMember() throws Exception {
		TaskmsgActivity main = logIn("zhaoliu");
		ContactsNewTabFragment tab = contactsTab(main);
		// The group toggle changes what the "more" menu offers.
		tab.getView().findViewById(R.id.tb_group).performClick();
		menu(main, "查找群");
		Activity find = run.next(3000);
		ListView found = (ListView) find.findViewById(R.id.lv_group);
		untilRows(found, "全体教师\n园务组");
		tap(found, 0);
		final Activity role = run.next(3000);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return AppRunner.texts(role).contains("全园教师");
			}
		});
		typeInto(role, R.id.et_content, "我是赵老师，申请加入");
		role.findViewById(R.id.btn_join).performClick();
		final Store store = AppRunner.servers.store;
		until(new Callable<Boolean>() {
			public Boolean call() {
				// This user's id is 4. The store row is checked for the text typed above.
				return store.find("roleApplies", "user_id", 4) != null;
			}
		});
		assertEquals("我是赵老师，申请加入", store.find("roleApplies", "user_id", 4).get("content"));
		// the request's worker thread shows its toast and ends
		until(() -> "申请成功，等待验证".equals(ShadowToast.getTextOfLatestToast()) && Thread.getAllStackTraces().values().stream()
				.noneMatch(t -> Arrays.stream(t).anyMatch(f -> f.getClassName().equals(ApplicationHelper.class.getName()) && f.getMethodName().startsWith("toast"))));

		// zhangsan, a member of the group, logs in on this phone and approves it from the list of requests
		MeansApplication.getInstance().logout(true, null);
		TaskmsgActivity main1 = (TaskmsgActivity) run.logIn(run.next(3000), "demo", "zhangsan", "123456");
		// Opens the group request list directly, with no path through the menus.
		CommonUtils.launchActivity(main1, RoleApplyListActivity.class);
		Activity requests = run.next(3000);
		ListView rows = (ListView) requests.findViewById(R.id.lv_apply);
		untilRows(rows, "赵老师");
		assertEquals("赵老师申请加入全体教师", firstTextOf(rows, R.id.text_content));
		tap(rows, 0);
		// Tapping a request opens a confirm dialog. Its positive button approves.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Store.list gives longs, hence 4L.
				return Store.list(store.find("roles", "id", 1).get("users")).contains(4L);
			}
		});
	}

	/** The row of the message list that groups the app's messages, -1 when there is none. */
	private static int row(ListView messages, String appCode) {
		for (int i = 0; messages.getAdapter() != null && i < messages.getAdapter().getCount(); i++)
			if (appCode.equals(((Msg_group) messages.getAdapter().getItem(i)).getApp_code()))
				return i;
		return -1;
	}

	private static String firstTextOf(ListView list, int id) {
		// Reads only the first row.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void aDepartmentGroupIsCreatedRenamedAndAMemberRemoved() throws Exception {
		TaskmsgActivity main = logIn("zhangsan");
		ContactsNewTabFragment tab = contactsTab(main);
		ListView list = (ListView) tab.getView().findViewById(R.id.listview);
		untilRows(list, "演示幼儿园");
		longTap(list, 0);
		// Long-tapping the org root and choosing the first dialog item creates a group from the
		// org's members. Here that is 4 users, and a chat is started for the new group.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return group("演示幼儿园") != null;
			}
		});
		assertEquals(4, Store.list(group("演示幼儿园").get("users")).size());
		assertEquals(group("演示幼儿园").get("id").toString(), startedBeforeNext().getStringExtra("groupId"));

		tab.getView().findViewById(R.id.tb_group).performClick();
		// The group tab lists four categories. Tapping the third expands it, and the new group
		// appears under it.
		untilRows(list, "系统群组\n部门群组\n用户群组\n临时讨论组");
		tap(list, 2);
		untilRows(list, "系统群组\n部门群组\n用户群组\n演示幼儿园\n临时讨论组");
		// The right-hand text of the group row is its member count.
		assertEquals("4人", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.tv_right)).getText().toString());
		longTap(list, 3);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("查看群组", shadowOf(menu).getItems()[0]);
		shadowOf(menu).clickOnItem(0);
		final VIewGroupChat view = (VIewGroupChat) run.next(3000);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return AppRunner.texts(view).contains("全部群成员 (4)");
			}
		});

		// Renaming sends the new name back as a result. Both the shown title and the store row
		// must change.
		view.findViewById(R.id.ll_rename).performClick();
		ChatGroupNameActivity rename = (ChatGroupNameActivity) run.next(3000);
		typeInto(rename, R.id.edit_motto, "教研组");
		rename.findViewById(R.id.btn_ok).performClick();
		returnResult(view, rename);
		assertEquals("教研组", ((TextView) view.findViewById(R.id.rename)).getText().toString());
		final String groupId = view.getIntent().getStringExtra("groupId");
		assertEquals("教研组", AppRunner.servers.store.find("groups", "id", groupId).get("name"));

		AdapterView<?> grid = (AdapterView<?>) view.findViewById(R.id.grideview);
		// The grid's last cell opens the member-removal screen.
		tap(grid, grid.getCount() - 1);
		DeleteUserActivity remove = (DeleteUserActivity) run.next(3000);
		ListView members = (ListView) remove.findViewById(R.id.lv_attachment);
		assertEquals("张老师", firstText(members.getAdapter().getView(0, null, members)).trim());
		// Selects every row whose text contains the member to be removed.
		for (int i = 0; i < members.getCount(); i++)
			if (rows(members).split("\n")[i].contains("赵老师"))
				tap(members, i);
		// The title bar button confirms, and the finished screen's result updates the group view.
		remove.findViewById(R.id.btn_more).performClick();
		returnResult(view, remove);
		assertTrue(AppRunner.texts(view).contains("全部群成员 (3)"));
		assertFalse(Store.list(AppRunner.servers.store.find("groups", "id", groupId).get("users")).contains(4L));
		assertEquals(3, Store.list(AppRunner.servers.store.find("groups", "id", groupId).get("users")).size());

		// 新建群组 with two colleagues: it shows among the groups
		menu(main, "新建群组");
		final NewGroupActivity create = (NewGroupActivity) run.next(3000);
		typeInto(create, R.id.edit_groupName, "备课组");
		// Position 1 of the new group's grid is the add button. It opens the user picker.
		tap((AdapterView<?>) create.findViewById(R.id.grideview), 1); // the add button
		// Hands back the picker's answer, user ids "2,3", instead of picking in the picker.
		shadowOf(create).receiveResult(run.next(3000).getIntent(), Activity.RESULT_OK, new Intent().putExtra("args", "2,3"));
		create.findViewById(R.id.btn_more).performClick();
		// Waits until the create screen finishes and the tab list is back at its categories,
		// before expanding again.
		until(() -> create.isFinishing() && rows(list).startsWith("系统群组"));
		tap(list, 2);
		untilRows(list, "系统群组\n部门群组\n用户群组\n教研组\n备课组\n临时讨论组");
	}

	@Test
	public void theUserPickerHandsThePickedUsersBackToTheWebPage() throws Exception {
		TaskmsgActivity main = logIn("zhangsan");
		ApplicationHelper.openBlankWindow(main, "app/qiaoma/y_my/my.html", "返回", "页面", true);
		BlankActivity page = (BlankActivity) run.next(3000);
		WebView web = (WebView) page.findViewById(R.id.webViewBlank);
		// The page's JavaScript bridge is the object registered under "WebInterface".
		WebInterface bridge = (WebInterface) shadowOf(web).getJavascriptInterface("WebInterface");
		// The JSON gives the picker's title, turns on multi-select and names the page function
		// that receives the result.
		bridge.showUserPicker("{\"title\":\"选择接收人\",\"isMutiSelect\":true,\"callback\":\"onPicked\"}");
		SelectUserActivity picker = (SelectUserActivity) run.next(3000);
		assertTrue(AppRunner.texts(picker).contains("选择接收人"));
		ListView found = (ListView) picker.findViewById(R.id.listSearch);
		typeInto(picker, R.id.et_search, "张");
		// Searching for this character returns no rows in the picker.
		untilRows(found, "");
		typeInto(picker, R.id.et_search, "李");
		untilRows(found, "李老师");
		tap(found, 0);
		typeInto(picker, R.id.et_search, "wyz");
		untilRows(found, "王园长");
		tap(found, 0);
		picker.findViewById(R.id.btn_more).performClick();
		returnResult(page, picker);
		run.idle(300);
		// The page's callback gets an array of the picked users, in the order they were tapped,
		// each with id, name, code and sex.
		assertEquals("onPicked([{id:2,name:'李老师',code:'lisi',sex:0},{id:3,name:'王园长',code:'wangwu',sex:1}])",
				shadowOf(web).getLastEvaluatedJavascript());
	}
}
