/*
 * Shows pending requests to join groups (roles) and lets the current user approve them. onCreate
 * first clears this app's notification, marks its stored messages as viewed, recounts the app
 * message group and broadcasts chatMsgView. It then builds the list and calls loadData, which
 * fetches role/getRoleApplyList on a worker thread and refills the elements list that
 * RoleApplyListAdapter reads. Tapping a row opens the group chat if the applicant is already a
 * member; otherwise it asks for confirmation and calls agreeJoin.
 */
package com.priberel.teacher.ui.contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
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

public class RoleApplyListActivity extends BaseActivity {
	private RoleApplyListAdapter adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_friend_apply_list);
		//移除通知
		MessageHelper.cancelNotification(
				RoleApplyListActivity.this,
				MessageHelper.NotificationTag_APPBASE
						+ "sys_applyRole", app.appMap
						.get("sys_applyRole").getId());
		// Only this user's messages from the sys_applyRole app are marked viewed. The user id
		// comes from the current user and the app code is fixed.
		String text = " user_id=" + app.getCurrentUser(false).getUser_id()
				+ " and app_code='sys_applyRole'";
		DBHelper.executeSql(
				this,
				"update msg set view_status = 1 where "
						+ text, null);
		// 重新统计APP消息
		MessageHelper.saveMsgGroup("app_msg",
				"sys_applyRole", null, null, null, null, app);

		BroadcastHelper.getInstance().sendNativeBroadcast(
				RoleApplyListActivity.this,
				"com.priberel.teacher.chatMsgView", "");

		TextView topTitle = (TextView) findViewById(R.id.txt_title);
		topTitle.setText("入群申请");
		// The list must exist before the adapter is built, since the adapter keeps this same list
		// and loadData refills it in place.
		this.elements = new ArrayList<FriendElement>();
		this.listView = (ListView) findViewById(R.id.lv_apply);
		this.adapter = new RoleApplyListAdapter(elements, getLayoutInflater(),
				app);
		this.listView.setAdapter(adapter);
		loadData();

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index,
					long arg3) {
				try {
					final FriendElement fe = elements.get(index);
					// content holds a role id and a role name separated by a comma. role[0] is
					// used as the id and role[1] as the shown name, so content with fewer than two
					// parts throws and is caught below.
					final String[] role = fe.getContent().split(",");
					MeansApplication app = Utility
							.GetApplication(RoleApplyListActivity.this);
					HashMap<String, Object> org = app.getOrg();
					HashMap<String, Object> roleMap = (HashMap<String, Object>) org
							.get("roles");
					HashMap<String, Object> roleItem = (HashMap<String, Object>) roleMap
							.get(role[0]);
					// Membership is decided from the cached organisation map: roles is keyed by
					// role id, and each role's users array is compared as strings against the
					// applicant id.
					Object[] roleUsers = (Object[]) roleItem.get("users");
					// 判断该用户是否在群中
					boolean isInGroup = false;
					for (Object u : roleUsers) {
						if (u.toString().equals(fe.getId() + "")) {
							isInGroup = true;
						}
					}
					// A user already in the group needs no approval, so the chat for that role
					// opens instead of the dialog.
					if (isInGroup) {
						ApplicationHelper.openChat(view.getContext(), null,
								"role",
								role[0], role[1], null, null);
					} else {
						new AlertDialog.Builder(RoleApplyListActivity.this)
								.setNegativeButton("取消", null)
								.setPositiveButton("确认",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												agreeJoin(fe.getId(), role[0]);
											}
										})
								.setMessage(
										"同意" + fe.getName() + "加入" + role[1])
								.setTitle("批准入群").show();
					}

				} catch (Exception ex) {
					// Any failure, such as a role id missing from the organisation map, is only
					// printed, and the tap then does nothing visible.
					ex.printStackTrace();
				}
			}
		});
		// An empty menu list leaves the more button hidden, though its listener is set.
		createMoreMenu(new ArrayList<Map<String, Object>>());
	}

	private ArrayList<FriendElement> elements;

	private void loadData() {
		// The rows are gathered on the worker thread and only put into the shown list on the UI
		// thread, together with notifyDataSetChanged.
		elements.clear();
		adapter.notifyDataSetChanged();
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				final ArrayList<FriendElement> rows = new ArrayList<FriendElement>();
				try {
					HashMap<String, Object> dic = ServerHelper.RequestService(
							"sys", "role/getRoleApplyList",
							ServerHelper.createArgsMap(app, true), app);
					// The server signals success with code "0". Any other code leaves rows empty
					// and shows the load error.
					if (dic.get("code").toString().equals("0")) {
						Object[] users = (Object[]) dic.get("rows");
						rows.clear();
						// send_time must match this pattern. A parse failure, or a missing or
						// non-numeric id, sex or head id, throws and ends the loop.
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						for (Object u : users) {
							HashMap<String, Object> user = (HashMap<String, Object>) u;
							FriendElement fe = new FriendElement(user.get(
									"sender_name").toString(), Integer
									.parseInt(user.get("sender_id").toString()),
									Integer.parseInt(user.get("sender_sex")
											.toString()), Integer.parseInt(user
											.get("head_id").toString()),
									user.get("head_code") == null ? null
											: user.get("head_code").toString(),
									user.get("content") == null ? null : user
											.get("content").toString(),
									dateFormat.parse(user.get("send_time")
											.toString()));
							rows.add(fe);
						}
					} else {
						error = "加载数据失败";
					}
				} catch (Exception e) {
					error = "加载数据失败";
					Utility.DebugError(e);
				} finally {
					// The finally block runs on success and failure alike. The dialog closes, any
					// error is toasted, and whatever rows were parsed before a failure replace the
					// shown list.
					UIHelper.dismissLoadingDialog(pd,
							RoleApplyListActivity.this);
					if (error != null)
						ApplicationHelper.toastShort(
								RoleApplyListActivity.this, error);
					listView.post(new Runnable() {
						@Override
						public void run() {
							elements.clear();
							elements.addAll(rows);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 同意加入
	 * 
	 * @param userId
	 *            加入的用户id
	 * @param roleId
	 *            加入的群id
	 */
	public void agreeJoin(final int userId, final String roleId) {
		// Sends the approval on a worker thread. The error variable carries whichever message is
		// toasted at the end, including the success text.
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> param = ServerHelper
							.createArgsMap(app, true);
					param.put("userId", userId);
					param.put("roleId", roleId);

					HashMap<String, Object> dic = ServerHelper.RequestService(
							"sys", "role/agreeJoin", param, app);
					// On success the organisation info is synced again and orgStructChange is
					// broadcast, so the cached roles include the new member. The success text goes
					// through error so it is toasted too.
					if (dic.get("code").toString().equals("0")) {
						// 刷新组织结构
						error = "验证成功";
						ServerHelper.syncOrgInfo(app,
								RoleApplyListActivity.this, false);
						BroadcastHelper.getInstance().sendNativeBroadcast(
								RoleApplyListActivity.this,
								"com.priberel.teacher.orgStructChange", "");
					} else {
						error = "验证失败";
						// A server message, when present, replaces the default failure text.
						if (dic.containsKey("message")) {
							error = dic.get("message").toString();
						}
					}
				} catch (Exception e) {
					error = "验证失败";
					Utility.DebugError(e);
				} finally {
					UIHelper.dismissLoadingDialog(pd,
							RoleApplyListActivity.this);
					if (error != null)
						ApplicationHelper.toastShort(
								RoleApplyListActivity.this, error);
				}
			}
		}).start();
	}

	/**
	 * Set only by the multi-item branch of createMoreMenu; the popup's list click reads it.
	 */
	List<Map<String, Object>> moreMenuList;
	PopupWindow popMoreMenu;

	@Override
	public void createMoreMenu(List<Map<String, Object>> menu) {
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		if (menu.size() == 0)
			return;
		if (menu.size() == 1) {
			HashMap<String, Object> item = (HashMap<String, Object>) menu.get(0);
			Integer img = (Integer) item.get("img");
			if (img == null){
				btnMore.setText(item.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			}else {
				btnMore.setText("");
		        // setCompoundDrawables needs bounds set first, unlike the WithIntrinsicBounds
		        // variant, so the drawable's minimum size is used as its bounds.
		        Drawable ng = getResources().getDrawable(img);  
		        ng.setBounds(0, 0, ng.getMinimumWidth(), ng.getMinimumHeight());
		        btnMore.setCompoundDrawables(null, null, ng, null);  
			}
			btnMore.setOnClickListener((android.view.View.OnClickListener) item
					.get("onClick"));
			btnMore.setVisibility(View.VISIBLE);
		} else {
			View moreView = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.popupwindow_moremenu, null);
			ListView list = (ListView) moreView
					.findViewById(R.id.list_moremenu);
			this.moreMenuList = menu;
			list.setAdapter(new SimpleAdapter(this, moreMenuList,
					R.layout.listview_moremenu, new String[] { "img", "text" },
					new int[] { R.id.img_mormenu, R.id.txt_mormenu }));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int i,
						long arg3) {
					((android.view.View.OnClickListener) moreMenuList.get(i)
							.get("onClick")).onClick(arg1);
					// The item's own listener runs first with the tapped row view. The popup is
					// dismissed only while the activity is not finishing.
					if (RoleApplyListActivity.this != null
							&& !RoleApplyListActivity.this.isFinishing()) {
						popMoreMenu.dismiss();
					}
				}
			});
			popMoreMenu = new PopupWindow(moreView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			// A background drawable is set so that, with outside touch enabled, a tap outside
			// closes the popup.
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen fetches the list again from the server.
		this.loadData();
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View view) {
		// Dispatches by view id: back finishes the activity, and more shows the popup built by
		// createMoreMenu.
		if (view.getId() == R.id.btn_back) {
			goBack();
		} else if (view.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(view, 0, 0);
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}
}
