/*
 * Handles taps on a group's member grid, where each element's type string picks the action:
 * "btnAdd" opens a user selector, "btnDel" toggles delete mode, and "user" either removes that
 * member or shows their profile. Delete mode lives in the adapter's delMode flag, and toggling it
 * takes the add element out of the adapter's list or puts it back. Removing a member calls the
 * server on a new thread, then posts the list change and the new group name back to the view's
 * thread. It then rebuilds the member id array on the activity's group, or on the current user's
 * cached copy of it.
 */
package com.priberel.teacher.ui.contact;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import java.util.HashMap;

public class GroupViewItemClickListener implements AdapterView.OnItemClickListener {
	private ViewGroupActivity activity;
	private GroupAddAdapter adapter;
	/**
	 * Sent as the groupId parameter of the group/deleteUser request.
	 */
	private String groupId;

	public GroupViewItemClickListener(ViewGroupActivity activity, GroupAddAdapter adapter, String groupId) {
		this.activity = activity;
		this.adapter = adapter;
		this.groupId = groupId;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Element element = (Element) adapter.getItem(position);
		// 先判断点中的是按钮还是用户
		final Context context = view.getContext();
		final MeansApplication app = Utility.GetApplication(context);
		if (element.getType().equals("btnAdd")) {
			ApplicationHelper.openUserSelector(view.getContext(), "添加成员", null, null, false, false, 1000);
		} else if (element.getType().equals("btnDel")) {
			if (adapter.delMode) {
				// 更改为添加按钮
				adapter.delMode = false;
				// Inserting at count - 1 puts the add element in front of the last element, the
				// delete button, so [A, B, btnDel] becomes [A, B, btnAdd, btnDel].
				adapter.getElements().add(adapter.getCount() - 1, new Element("btnAdd", "", 0, 0, 0, false, false, 0, 0));
				adapter.notifyDataSetChanged();
			} else {
				// 防止最小群人数过少
				if (adapter.getCount() <= 2) {
					return;
				}
				
				// 更改为删除按钮
				adapter.delMode = true;
				// 删除按钮并刷新
				adapter.getElements().remove(adapter.getCount() - 2);
				adapter.notifyDataSetChanged();
			}
		} else if (element.getType().equals("user")) {
			if (adapter.delMode) {
				// 不能删除自己
				if (element.getId() == app.getCurrentUser(false).getUser_id()) {
					ApplicationHelper.toastShort(view.getContext(), "您不能删除自己");
					return;
				}
				// 防止最小群人数过少
				if (adapter.getElements().size() <= 4) {
					ApplicationHelper.toastShort(view.getContext(), "至少保留3个参与者");
					return;
				}
				
				// 删除成员
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							HashMap<String, Object> params = new HashMap<String, Object>() ;
							params.put("groupId", GroupViewItemClickListener.this.groupId) ;
							params.put("userIdList", "" + element.getId()) ;
							// This is a blocking request, which is why it runs off the UI thread;
							// a code of "0" means success, and the reply carries the group name
							// after the removal.
							HashMap<String, Object> results = (HashMap<String, Object>) ServerHelper.RequestService("sys", "group/deleteUser", params, app) ;
							if (results.get("code").toString().equals("0")) {
								String groupName = results.get("groupName").toString() ;

								// 刷新UI
								view.post(new Runnable() {
									@Override
									public void run() {
										GroupViewItemClickListener.this.adapter.getElements().remove(element);
										GroupViewItemClickListener.this.activity.changeGroupName(groupName) ;
										GroupViewItemClickListener.this.adapter.notifyDataSetChanged() ;
									}
								}) ;

								// 更新本地缓存和数据记录
								Group group = activity.getGroupData() ;
								int[] users = group.getUsers() ;
								// newUsers is one shorter than users, so the removed id must occur
								// exactly once; for example, removing 7 from [5, 7, 9] gives [5,
								// 9].
								int[] newUsers = new int[users.length - 1] ;
								int j = 0 ;
								for (int i = 0 ; i < users.length ; i ++) {
									if (element.getId() == users[i]) {
										continue ;
									}
									newUsers[j] = users[i] ;
									j ++ ;
								}
								Local_user u = app.getCurrentUser(false) ;
								// Without a cached copy of this group the activity's group object
								// is updated. Otherwise the cached copy is changed and an
								// orgStructChange broadcast asks the receivers to reload.
								if (u.getGroups() == null || u.getGroups().get("" + group.getId()) == null) {
									group.setUsers(newUsers) ;
									group.setName(groupName);
								}
								else {
									Group cachedGroup = (Group)u.getGroups().get("" + group.getId()) ;
									cachedGroup.setUsers(newUsers) ;
									cachedGroup.setName(groupName) ;
									BroadcastHelper.getInstance();
									BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "") ;
								}
								MessageHelper.setMessageStatus(1) ;
								// Adds a local notice naming the removed member, filed under the
								// group's type, id and updated name.
								MessageHelper.insertNoticeMessage(app, "您将" + UserHelper.getUserNameById(element.getId(), context, null) + "移出群聊", group.getType(), group.getId(), group.getName(), null) ;
							}
						}
						catch(Exception ex) {
							Utility.DebugError(ex);
							ApplicationHelper.Alert(context, "保存失败：" + ex.getMessage());
						}
					}
				}).start() ;
				
			} else {
				// 显示用户资料
				ApplicationHelper.viewUser(view.getContext(), element.getId());
			}
		}
	}
}
