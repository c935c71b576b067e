/*
 * Holds one group row's data for the contact screens and offers three static server actions on a
 * group. deleteGroup and quitGroup differ only in the service path. Each calls the sys service; on
 * code "0" it deletes the current user's stored messages and message-group rows for that group
 * type and id. It then sends groupDelete, drops the id from the user's groups and sends
 * orgStructChange. cancelFavoriteGroup only drops the id and sends orgStructChange. Any other code
 * shows the server's message in an alert.
 */
package com.priberel.teacher.ui.contact;

import android.content.Context;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.db.Msg_groupDao;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.util.HashMap;

public class GroupElement {
	/**
	 * Callers in this package run it on a new thread. groupType is matched against the Group_type
	 * column of both tables.
	 */
	public static void deleteGroup(String groupType, final int groupId,	MeansApplication app, Context context) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("groupId", groupId);

		try {
			// The result must carry a code entry, plus a message entry when the code is not "0".
			// If an entry is missing, toString throws, and the catch below handles it.
			HashMap<String, Object> result = ServerHelper.RequestService("sys","group/delete", args, app);

			if (result.get("code").toString().equals("0")) {
				DaoSession daoSession = DBHelper.getSession(context, true);
				// The three conditions combine with AND, so only rows of this user, type and id
				// go. The delete leaves cached entities attached to the session.
				daoSession
						.getMsgDao()
						.queryBuilder()
						.where(MsgDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id()),
								MsgDao.Properties.Group_type.eq(groupType)
							   ,MsgDao.Properties.Group_id.eq(groupId))
						.buildDelete().executeDeleteWithoutDetachingEntities();
				daoSession
						.getMsg_groupDao()
						.queryBuilder()
						.where(Msg_groupDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id()),
								Msg_groupDao.Properties.Group_type.eq(groupType),
								Msg_groupDao.Properties.Group_id.eq(groupId))
						.buildDelete().executeDeleteWithoutDetachingEntities();
				
				BroadcastHelper.getInstance();
				BroadcastHelper.sendNativeBroadcast(app,"com.priberel.teacher.groupDelete", "");
				
				// Groups are keyed by the id as text, so the int id is turned into a string first.
				// orgStructChange is sent only after this removal.
				app.getCurrentUser(false).getGroups().remove("" + groupId);
				BroadcastHelper.getInstance();
				BroadcastHelper.sendNativeBroadcast(app,"com.priberel.teacher.orgStructChange", "");
			} else {
				ApplicationHelper.Alert(context, result.get("message").toString());
			}
		} catch (Exception e) {
			// Network, database and missing-entry failures all end here and are only logged; the
			// caller gets no signal.
			Utility.DebugError(e);
		}
	}
	
	/**
	 * Same steps as deleteGroup against group/quit. GroupItemLongClickListener picks this action
	 * when isMine is false.
	 */
	public static void quitGroup(String groupType, final int groupId, MeansApplication app, Context context) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("groupId", groupId);

		try {
			HashMap<String, Object> result = ServerHelper.RequestService("sys","group/quit", args, app);

			if (result.get("code").toString().equals("0")) {
				DaoSession daoSession = DBHelper.getSession(context, true);
				daoSession
						.getMsgDao()
						.queryBuilder()
						.where(MsgDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id()),
								MsgDao.Properties.Group_type.eq(groupType)
							   ,MsgDao.Properties.Group_id.eq(groupId))
						.buildDelete().executeDeleteWithoutDetachingEntities();
				daoSession
						.getMsg_groupDao()
						.queryBuilder()
						.where(Msg_groupDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id()),
								Msg_groupDao.Properties.Group_type.eq(groupType),
								Msg_groupDao.Properties.Group_id.eq(groupId))
						.buildDelete().executeDeleteWithoutDetachingEntities();
				
				BroadcastHelper.getInstance();
				BroadcastHelper.sendNativeBroadcast(app,"com.priberel.teacher.groupDelete", "");
				
				app.getCurrentUser(false).getGroups().remove("" + groupId);
				BroadcastHelper.getInstance();
				BroadcastHelper.sendNativeBroadcast(app,"com.priberel.teacher.orgStructChange", "");
			} else {
				ApplicationHelper.Alert(context, result.get("message").toString());
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}
	
	/**
	 * Unlike the other two actions, this keeps the stored messages for the group; only the user's
	 * group set changes.
	 */
	public static void cancelFavoriteGroup(final int groupId, MeansApplication app, Context context) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("groupId", groupId);

		try {
			HashMap<String, Object> result = ServerHelper.RequestService("sys","group/cancelFavorite", args, app);

			if (result.get("code").toString().equals("0")) {
				app.getCurrentUser(false).getGroups().remove("" + groupId);
				
				BroadcastHelper.getInstance();
				BroadcastHelper.sendNativeBroadcast(app,"com.priberel.teacher.orgStructChange", "");
			} else {
				ApplicationHelper.Alert(context, result.get("message").toString());
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}
	
	private boolean checked;
	private String name;
	/**
	 * Public and set outside the constructors. The click listeners use it as the chat type for
	 * personal groups, and the long-press menu checks it for user, temp or app.
	 */
	public String itemType;
	private int id;
	private String type;
	/**
	 * GroupAdapter uses it as the sticky header id, so elements of one type share one header.
	 */
	private long typeId;
	private int userCount;
	/**
	 * Decides between deleting and quitting in the long-press menu.
	 */
	private boolean isMine;
	// 群组类型
	private String typeName;
	// 群组头像
	private int head_id;
	// 是否允许申请加入
	private int allow_apply_join;
	// 描述
	private String description;

	/**
	 * Leaves typeName and description null, so GroupAdapter shows only the bare count and hides
	 * the description.
	 */
	public GroupElement(String _name, String _type, long _typeId, int _id,
			int _userCount, boolean _isMine) {
		name = _name;
		type = _type;
		typeId = _typeId;
		id = _id;
		isMine = _isMine;
		userCount = _userCount;
	}

	public GroupElement(String _name, String _type, long _typeId, int _id,
			int _userCount, boolean _isMine, String _typeName, int _head_id,
			int _allow_apply_join, String _description) {
		name = _name;
		type = _type;
		typeId = _typeId;
		id = _id;
		isMine = _isMine;
		userCount = _userCount;
		typeName = _typeName;
		head_id = _head_id;
		allow_apply_join = _allow_apply_join;
		description = _description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isMine() {
		return isMine;
	}

	public void setIsMine(boolean _isMine) {
		isMine = _isMine;
	}

	public long getTypeId() {
		return typeId;
	}

	public void setTypeId(long typeId) {
		this.typeId = typeId;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int _userCount) {
		userCount = _userCount;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String _typeName) {
		typeName = _typeName;
	}

	public int getHead_id() {
		return head_id;
	}

	public void setHead_id(int _head_id) {
		head_id = _head_id;
	}

	public int getAllow_apply_join() {
		return allow_apply_join;
	}

	public void setAllow_apply_join(int _allow_apply_join) {
		allow_apply_join = _allow_apply_join;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String _description) {
		description = _description;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
