/*
 * A screen listing incoming friend requests. On creation it cancels the friend notification, marks
 * this user's "sys_friend" messages as viewed in the local database, saves the message group and
 * broadcasts so chat views refresh. It then loads the request list from the server on a background
 * thread and swaps the rows into the list shared with FriendApplyListAdapter on the UI thread. The
 * list reloads in onRestart. Tapping a row opens the profile of an existing friend, or
 * ViewFriendUserActivity in "agree" mode for someone else.
 */
package com.priberel.teacher.ui.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendApplyListActivity extends BaseActivity {
	private ListView listView;
	private FriendApplyListAdapter adapter;
	private ArrayList<FriendElement> elements;

	PopupWindow popMoreMenu;
	List<Map<String, Object>> moreMenuList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_friend_apply_list);

		// 进入好友申请列表时清除提示消息
		// 通知TAG位
		MessageHelper.cancelNotification(this,
				MessageHelper.NotificationTag_APPBASE + "sys_friend",
				app.appMap.get("sys_friend").getId());
		// 数据库
		String wherestr = " user_id="
				+ app.getCurrentUser(false).getUser_id()
				+ " and app_code='" + "sys_friend" + "'";
		// All of this user's "sys_friend" messages get view_status 1, so they no longer count as
		// unread once the list has been opened.
		DBHelper.executeSql(this, "update msg set view_status = 1 where "
				+ wherestr, null);
		// 更新应用消息组
		MessageHelper.saveMsgGroup("app_msg", "sys_friend", null, null,
				null, null, app);
		// 清除后发送广播
		BroadcastHelper.getInstance();
		// The broadcast carries an empty payload; it only signals listeners on the chat message
		// view to refresh.
		BroadcastHelper.sendNativeBroadcast(this,
				"com.priberel.teacher.chatMsgView", "");

		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("好友申请");

		// The same list instance goes to the adapter, so later clear/addAll calls here change what
		// the adapter shows once notifyDataSetChanged is called.
		elements = new ArrayList<FriendElement>();
		listView = (ListView) findViewById(R.id.lv_apply);
		adapter = new FriendApplyListAdapter(elements, getLayoutInflater(),
				app);
		listView.setAdapter(adapter);
		loadData();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				FriendElement element = elements.get(position);
				// The "friends" map is keyed by the user id as a string; a missing map means the
				// tap always goes to the "agree" screen.
				if (app.getOrg().containsKey("friends")
						&& ((HashMap<String, String>) app.getOrg().get(
								"friends")).containsKey(element.getId() + ""))
					ApplicationHelper
							.viewUser(view.getContext(), element.getId());
				else {
					Intent intent = new Intent();
					intent.setClass(FriendApplyListActivity.this,
							ViewFriendUserActivity.class);
					intent.putExtra("userid", element.getId());
					intent.putExtra("mode", "agree");
					startActivity(intent);
				}
			}

		});

		// An empty menu is passed, so createMoreMenu returns early with the "more" button
		// invisible and popMoreMenu never created.
		List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
		createMoreMenu(menuList);
	}

	private void loadData() {
		// The visible rows are cleared right away, so stale requests are not shown while the
		// dialog spins.
		elements.clear();
		adapter.notifyDataSetChanged();
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		// Rows are collected in this separate list off the UI thread; the adapter's list is
		// touched only inside the posted runnable.
		final ArrayList<FriendElement> loaded = new ArrayList<FriendElement>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg = null;
				try {
					HashMap<String, Object> map = ServerHelper
							.RequestService("sys", "user/getFriendApplyList",
									ServerHelper.createArgsMap(app, true), app);
					// A "code" of "0" means success; any other code, or a missing "code" or
					// "rows", ends with the failure toast.
					if (map.get("code").toString().equals("0")) {

						Object[] list = (Object[]) map.get("rows");
						loaded.clear();

						FriendElement element = null;
						HashMap<String, Object> row = null;
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");

						// sender_name, sender_id, sender_sex, head_id and send_time are required;
						// a null or unparsable value throws and lands in the catch. head_code and
						// content may be null.
						for (int i = 0, j = list.length; i < j; i++) {
							row = (HashMap<String, Object>) list[i];
							String head_code = row.get("head_code") != null ? row
									.get("head_code").toString() : null;
							String content = row.get("content") != null ? row
									.get("content").toString() : null;

							element = new FriendElement(row.get("sender_name")
									.toString(), Integer.parseInt(row.get(
									"sender_id").toString()), Integer
									.parseInt(row.get("sender_sex").toString()),
									Integer.parseInt(row.get("head_id")
											.toString()), head_code, content,
									sdf.parse(row.get("send_time").toString()));
							loaded.add(element);
						}

					} else {
						msg = "加载数据失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					msg = "加载数据失败";
				} finally {
					// Runs on both success and failure: the dialog is always dismissed, and the
					// toast appears only when msg was set.
					UIHelper.dismissLoadingDialog(pd,
							FriendApplyListActivity.this);
					if (msg != null) {
						ApplicationHelper.toastShort(
								FriendApplyListActivity.this, msg);
					}
					// The swap is posted to the list's UI thread because the adapter's data may
					// only change there.
					listView.post(new Runnable() {
						@Override
						public void run() {
							elements.clear();
							elements.addAll(loaded);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 创建“更多”菜单
	 */
	@Override
	public void createMoreMenu(List<Map<String, Object>> menuList) {
		// These map keys link each menu entry's icon, label and click listener to the
		// SimpleAdapter and the handlers below.
		final String methodItemTextKey = "text"; // 名称
		final String methodItemImageKey = "img"; // 图标
		final String methodItemClickKey = "onClick"; // 事件
		// 取得按钮
		final Button btnMore = (Button) this.findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		// 判断是否存在菜单
		if (menuList.size() == 0) {
			return;
		}
		// 只有单个菜单的处理
		else if (menuList.size() == 1) {
			// A single entry is put on the button itself: text only when it has no image,
			// otherwise icon only. Its own listener replaces the popup handler set above.
			HashMap<String, Object> menuItem = (HashMap<String, Object>) menuList
					.get(0);

			Integer img = (Integer) menuItem.get(methodItemImageKey);
			if (img == null) {
				btnMore.setText(menuItem.get(methodItemTextKey).toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable drawable = getResources().getDrawable(img);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, drawable, null);
			}

			btnMore.setOnClickListener((View.OnClickListener) menuItem
					.get(methodItemClickKey));
			btnMore.setVisibility(View.VISIBLE);
		}
		// 多个菜单的处理
		else {
			// Two or more entries go into a popup list. SimpleAdapter maps "img" and "text" to the
			// row's image and text views, and a tap runs that entry's stored listener.
			View moreView = LayoutInflater.from(this.getApplicationContext())
					.inflate(R.layout.popupwindow_moremenu, null);
			ListView moreListView = (ListView) moreView
					.findViewById(R.id.list_moremenu);
			moreMenuList = menuList;
			SimpleAdapter moreAdapter = new SimpleAdapter(this, moreMenuList,
					R.layout.listview_moremenu, new String[] {
							methodItemImageKey, methodItemTextKey }, new int[] {
							R.id.img_mormenu, R.id.txt_mormenu });
			moreListView.setAdapter(moreAdapter);
			moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 执行对应的方法
					((View.OnClickListener) moreMenuList.get(position).get(
							methodItemClickKey)).onClick(view);
					// 隐藏popup窗口
					if (FriendApplyListActivity.this != null
							&& FriendApplyListActivity.this.isFinishing() == false) {
						popMoreMenu.dismiss();
					}
				}
			});
			popMoreMenu = new PopupWindow(moreView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			// Setting a background drawable together with outside-touchable lets a touch outside
			// the popup dismiss it.
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloading here refreshes the list when the user comes back, for example after answering
		// a request in ViewFriendUserActivity.
		loadData();
	}

	private void goBack() {
		this.finish();
	}

	// 点击按钮事件
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}
}
