package com.priberel.teacher.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.Local_setting;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.db.Msg_groupDao;
import com.priberel.teacher.db.Msg_read;
import com.priberel.teacher.db.Msg_readDao;
import com.priberel.teacher.im.messages.AppMsg;
import com.priberel.teacher.im.messages.BroadcastMsg;
import com.priberel.teacher.im.messages.ChatMsg;
import com.priberel.teacher.im.messages.FileMsg;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.more.App;
import com.priberel.teacher.util.im.IMFileSender;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

/**
 * 消息助手：消息与消息组（消息列表中的一行）的存取、发送聊天消息和文件、系统通知和角标。
 * <p>
 * 消息组：聊天（类型不是app_msg）按会话归组，单聊以对方ID（other_id，group_type为空）区分，
 * 群聊以group_type和group_id区分；应用消息（app_msg）按应用归组（isMsgGroup为true），
 * 或按应用下的记录归组（isMsgGroup为false，以record_id区分）。
 * 消息组的内容、时间等取自组内最新的一条消息，未读数为组内view_status为0的消息数。
 * <p>
 * 通知：标签为NotificationTag_Chat_GROUPBASE加群类型（单聊为NotificationTag_Chat_Group_No），
 * ID为群ID或对方ID；应用消息的标签为NotificationTag_APPBASE加应用代码，ID为应用ID。
 * 点击通知打开TaskmsgActivity，附带fromNotify、notifyTag、notifyId和args（消息JSON）。
 */
public class MessageHelper {
	/** 传输状态：未传输 */
	public static final int Transfer_status_no = 0;
	/** 传输状态：传输中 */
	public static final int Transfer_status_working = 1;
	/** 传输状态：成功 */
	public static final int Transfer_status_success = 2;
	/** 传输状态：失败 */
	public static final int Transfer_status_fail = 3;

	/** 应用消息通知的标签前缀，后接应用代码 */
	public static final String NotificationTag_APPBASE = "app_";
	/** 群聊消息通知的标签前缀，后接群类型 */
	public static final String NotificationTag_Chat_GROUPBASE = "chat_";
	/** 单聊消息通知的标签 */
	public static final String NotificationTag_Chat_Group_No = NotificationTag_Chat_GROUPBASE + "no";

	private static final String CHANNEL_ID = "message";
	private static final String CHANNEL_SILENT_ID = "message_silent";

	/** 下一条本地提示消息的查看状态，用一次后恢复为0（未读） */
	private static int messageStatus = 0;
	/** 最近收到的有内容的应用消息（原始JSON），点击其通知时传给界面 */
	private static String content;

	// ---------------- 消息 ----------------

	/**
	 * 当前用户收到的服务器ID为serverId的消息，没有时为null
	 */
	public static Msg loadMsgByServerId(Integer serverId, Context context) {
		QueryBuilder<Msg> qb = DBHelper.getSession(context, true).getMsgDao().queryBuilder();
		qb.where(MsgDao.Properties.Server_id.eq(serverId));
		Local_user user = Utility.GetApplication(context).getCurrentUser(false);
		if (user != null) {
			qb.where(MsgDao.Properties.User_id.eq(user.getUser_id()));
		}
		List<Msg> list = qb.limit(1).list();
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 本地ID为id的消息，没有时为null
	 */
	public static Msg loadMsgById(String id, Context context) {
		List<Msg> list = DBHelper.getSession(context, true).getMsgDao().queryBuilder()
				.where(MsgDao.Properties.Id.eq(id)).limit(1).list();
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 保存消息的修改
	 */
	public static void UpdateMsg(Msg msg, Context context) {
		DBHelper.getSession(context, true).getMsgDao().update(msg);
	}

	/**
	 * 程序上次退出时仍在传输的消息改为传输失败
	 */
	public static void repairMsgTransferStatus(Context context) {
		DBHelper.executeSql(context, "update msg set transfer_status=? where transfer_status=?",
				new Object[] { Transfer_status_fail, Transfer_status_working });
	}

	/**
	 * 程序上次退出时仍在播放的语音改为已播放
	 */
	public static void repairMsgPlayStatus(Context context) {
		DBHelper.executeSql(context, "update msg set play_status=2 where play_status=1", null);
	}

	/**
	 * 服务器ID为serverId的消息的阅读记录
	 */
	public static List<Msg_read> getMsgReadLists(Context context, Integer serverId) {
		QueryBuilder<Msg_read> qb = DBHelper.getSession(context, true).getMsg_readDao().queryBuilder();
		qb.where(Msg_readDao.Properties.Msg_id.eq(serverId));
		Local_user user = Utility.GetApplication(context).getCurrentUser(false);
		if (user != null) {
			qb.where(Msg_readDao.Properties.User_id.eq(user.getUser_id()));
		}
		return qb.list();
	}

	/**
	 * 设置下一条insertNoticeMessage插入的提示消息的查看状态（1为已读，如自己的操作）
	 */
	public static void setMessageStatus(int status) {
		messageStatus = status;
	}

	/**
	 * 在会话中插入一条提示消息（如"某某加入群聊"），时间为服务器当前时间
	 */
	public static void insertNoticeMessage(MeansApplication app, String noticeContent, String groupType,
			Integer groupId, String groupName, Integer senderId) {
		insertNoticeMessage(app, ServerHelper.GetServerTime(app), noticeContent, groupType, groupId, groupName,
				senderId);
	}

	/**
	 * 在会话中插入一条提示消息，并更新消息组、发出chatMsg广播
	 * @param sendtime 消息时间
	 * @param noticeContent 提示内容
	 * @param groupType 群类型，单聊时为null
	 * @param groupId 群ID
	 * @param groupName 群名称
	 * @param senderId 单聊时为对方ID
	 */
	public static void insertNoticeMessage(MeansApplication app, Date sendtime, String noticeContent,
			String groupType, Integer groupId, String groupName, Integer senderId) {
		int viewStatus = messageStatus;
		messageStatus = 0;
		try {
			Local_user user = app.getCurrentUser(false);
			Msg msg = new Msg();
			msg.setId(Utility.GetGUID());
			msg.setUser_id(user.getUser_id());
			msg.setOrg_id(user.getOrg_id());
			msg.setType("im_msg");
			msg.setContent_type("notice");
			msg.setContent(noticeContent);
			msg.setDirectiond("in");
			msg.setCreate_time(new Date());
			msg.setMsg_time(sendtime == null ? new Date() : sendtime);
			msg.setTransfer_status(Transfer_status_success);
			msg.setView_status(viewStatus);
			msg.setPlay_status(2);
			msg.setSender_id(senderId);
			if (TextUtils.isEmpty(groupType)) {
				msg.setReceiver_id(user.getUser_id());
			} else {
				msg.setGroup_type(groupType);
				msg.setGroup_id(groupId);
				msg.setGroup_name(groupName);
			}
			DBHelper.getSession(app.getApplicationContext(), true).getMsgDao().insert(msg);
			saveMsgGroup("im_msg", null, TextUtils.isEmpty(groupType) ? null : groupType,
					TextUtils.isEmpty(groupType) ? null : groupId, groupName, senderId, app);
			BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.chatMsg", Utility.CreateGson().toJson(msg));
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	// ---------------- 消息组 ----------------

	/**
	 * 更新（没有时新建）消息组。聊天消息用此方法；应用消息用此方法时按应用归组
	 * @param type 消息类型，如im_msg、im_file、app_msg
	 * @param appCode 应用代码
	 * @param groupType 群类型，单聊为null
	 * @param groupId 群ID
	 * @param groupName 名称，为空时沿用原名称或按会话取名
	 * @param otherId 单聊的对方ID
	 */
	public static void saveMsgGroup(String type, String appCode, String groupType, Integer groupId,
			String groupName, Integer otherId, MeansApplication app) {
		saveMsgGroup(type, appCode, true, null, null, groupType, groupId, groupName, otherId, app);
	}

	/**
	 * 更新（没有时新建）消息组
	 * @param isMsgGroup 应用消息是否按应用归组，否则按记录归组
	 * @param recordId 应用消息的记录ID
	 */
	public static void saveMsgGroup(String type, String appCode, boolean isMsgGroup, Integer recordId,
			String groupType, Integer groupId, String groupName, Integer otherId, MeansApplication app) {
		saveMsgGroup(type, appCode, isMsgGroup, recordId, null, groupType, groupId, groupName, otherId, app);
	}

	/**
	 * 更新（没有时新建）消息组
	 * @param appDataType 应用消息的数据类型
	 */
	public static void saveMsgGroup(String type, String appCode, boolean isMsgGroup, Integer recordId,
			String appDataType, String groupType, Integer groupId, String groupName, Integer otherId,
			MeansApplication app) {
		try {
			Local_user user = app.getCurrentUser(false);
			DaoSession session = DBHelper.getSession(app.getApplicationContext(), true);
			Msg_groupDao groupDao = session.getMsg_groupDao();
			Msg_group group = findMsgGroup(session, type, appCode, isMsgGroup, recordId, groupType, groupId,
					otherId, user.getUser_id());

			// 组内最新的消息和未读数
			QueryBuilder<Msg> qb = session.getMsgDao().queryBuilder();
			WhereCondition where = msgCondition(qb, type, appCode, isMsgGroup, recordId, groupType, groupId,
					otherId, user.getUser_id());
			List<Msg> latest = qb.where(where)
					.orderDesc(MsgDao.Properties.Msg_time, MsgDao.Properties.Create_time).limit(1).list();
			QueryBuilder<Msg> countQb = session.getMsgDao().queryBuilder();
			long unread = countQb.where(msgCondition(countQb, type, appCode, isMsgGroup, recordId, groupType,
					groupId, otherId, user.getUser_id()), MsgDao.Properties.View_status.eq(0)).buildCount().count();

			if (latest.isEmpty()) {
				// 组内已没有消息：保留原有的消息组但清空内容，不新建
				if (group != null) {
					group.setContent("");
					group.setContent_type("text");
					group.setUnread_count(0);
					groupDao.update(group);
				}
				return;
			}
			Msg last = latest.get(0);
			boolean isNew = group == null;
			if (isNew) {
				group = new Msg_group();
				group.setId(Utility.GetGUID());
				group.setUser_id(user.getUser_id());
				group.setOrg_id(user.getOrg_id());
				group.setCreate_time(new Date());
			}
			group.setType(type);
			if (!TextUtils.isEmpty(appCode)) {
				group.setApp_code(appCode);
			} else if (TextUtils.isEmpty(group.getApp_code())) {
				group.setApp_code(last.getApp_code());
			}
			if ("app_msg".equals(type)) {
				group.setRecord_id(recordId != null ? recordId : last.getRecord_id());
				group.setApp_data_type(!TextUtils.isEmpty(appDataType) ? appDataType : last.getApp_data_type());
				group.setTemplateId(last.getTemplateId());
			} else {
				group.setGroup_type(TextUtils.isEmpty(groupType) ? null : groupType);
				group.setGroup_id(TextUtils.isEmpty(groupType) ? null : groupId);
			}
			if (otherId != null) {
				group.setOther_id(otherId);
			}
			if (!TextUtils.isEmpty(groupName)) {
				group.setName(groupName);
			} else if (TextUtils.isEmpty(group.getName()) && !"app_msg".equals(type)) {
				group.setName(getMsgGroupName(app, groupType, groupId, null, otherId));
			}
			group.setServer_id(last.getServer_id());
			group.setDirectiond(last.getDirectiond());
			group.setSender_id(last.getSender_id());
			group.setSender_name(last.getSender_name());
			group.setMsg_time(last.getMsg_time());
			group.setContent(last.getContent());
			group.setContent_type(last.getContent_type());
			group.setTransfer_status(last.getTransfer_status());
			group.setUnread_count((int) unread);
			if (isNew) {
				groupDao.insert(group);
			} else {
				groupDao.update(group);
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	/**
	 * 查找消息组，没有时为null
	 * @param groupType 聊天的群类型（应用消息不用）
	 * @param groupId 聊天的群ID（应用消息不用）
	 * @param otherId 单聊的对方ID
	 * @param userId 用户ID
	 */
	public static Msg_group loadMsgGroup(String type, String appCode, boolean isMsgGroup, Integer recordId,
			String groupType, Integer groupId, Integer otherId, Integer userId, MeansApplication app) {
		try {
			DaoSession session = DBHelper.getSession(app.getApplicationContext(), true);
			return findMsgGroup(session, type, appCode, isMsgGroup, recordId, groupType, groupId, otherId, userId);
		} catch (Exception e) {
			Utility.DebugError(e);
			return null;
		}
	}

	private static Msg_group findMsgGroup(DaoSession session, String type, String appCode, boolean isMsgGroup,
			Integer recordId, String groupType, Integer groupId, Integer otherId, Integer userId) {
		QueryBuilder<Msg_group> qb = session.getMsg_groupDao().queryBuilder();
		qb.where(Msg_groupDao.Properties.User_id.eq(userId));
		if ("app_msg".equals(type)) {
			qb.where(Msg_groupDao.Properties.Type.eq("app_msg"), Msg_groupDao.Properties.App_code.eq(appCode));
			if (!isMsgGroup) {
				qb.where(recordId == null ? Msg_groupDao.Properties.Record_id.isNull()
						: Msg_groupDao.Properties.Record_id.eq(recordId));
			}
		} else {
			qb.where(Msg_groupDao.Properties.Type.notEq("app_msg"));
			if (TextUtils.isEmpty(groupType)) {
				qb.where(Msg_groupDao.Properties.Group_type.isNull(), Msg_groupDao.Properties.Other_id.eq(otherId));
			} else {
				qb.where(Msg_groupDao.Properties.Group_type.eq(groupType), Msg_groupDao.Properties.Group_id.eq(groupId));
			}
		}
		List<Msg_group> list = qb.limit(1).list();
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 属于消息组的消息的条件
	 */
	private static WhereCondition msgCondition(QueryBuilder<Msg> qb, String type, String appCode,
			boolean isMsgGroup, Integer recordId, String groupType, Integer groupId, Integer otherId,
			Integer userId) {
		WhereCondition where = MsgDao.Properties.User_id.eq(userId);
		if ("app_msg".equals(type)) {
			where = qb.and(where, MsgDao.Properties.Type.eq("app_msg"), MsgDao.Properties.App_code.eq(appCode));
			if (!isMsgGroup) {
				where = qb.and(where, recordId == null ? MsgDao.Properties.Record_id.isNull()
						: MsgDao.Properties.Record_id.eq(recordId));
			}
		} else {
			where = qb.and(where, MsgDao.Properties.Type.notEq("app_msg"));
			if (TextUtils.isEmpty(groupType)) {
				where = qb.and(where, qb.or(MsgDao.Properties.Receiver_id.eq(otherId),
						MsgDao.Properties.Sender_id.eq(otherId)), MsgDao.Properties.Group_type.isNull());
			} else {
				where = qb.and(where, MsgDao.Properties.Group_type.eq(groupType),
						MsgDao.Properties.Group_id.eq(groupId));
			}
		}
		return where;
	}

	/**
	 * 会话的名称：有groupName时即为groupName；单聊为对方姓名；部门、角色取组织结构中的名称，
	 * 其它群取当前用户的群列表中的名称。取不到时为空串
	 */
	@SuppressWarnings("unchecked")
	public static String getMsgGroupName(MeansApplication app, String groupType, Integer groupId, String groupName,
			Integer otherId) {
		if (!TextUtils.isEmpty(groupName)) {
			return groupName;
		}
		try {
			if (TextUtils.isEmpty(groupType)) {
				String name = UserHelper.getUserNameById(otherId, app, null);
				return name == null ? "" : name;
			}
			if (groupId == null) {
				return "";
			}
			if (groupType.equals("dep") || groupType.equals("role")) {
				HashMap<String, Object> items = (HashMap<String, Object>) app.getOrg()
						.get(groupType.equals("dep") ? "deps" : "roles");
				if (items != null && items.get(groupId.toString()) != null) {
					Object name = ((HashMap<String, Object>) items.get(groupId.toString())).get("name");
					return name == null ? "" : name.toString();
				}
			} else {
				Local_user user = app.getCurrentUser(false);
				if (user != null && user.getGroups() != null) {
					Group group = user.getGroups().get(groupId.toString());
					if (group != null && group.getName() != null) {
						return group.getName();
					}
				}
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		return "";
	}

	// ---------------- 发送 ----------------

	/**
	 * 发送聊天消息（sys sendChatMsg，在调用的线程中请求）。消息须已存入数据库。
	 * 成功时记下服务器ID和接收人数并发出sendChatMsgSuccess广播（args为消息ID，另有serverId、
	 * receiversCount），失败时发出sendChatMsgFail广播（args为消息ID）
	 */
	public static void sendChatMsg(MeansApplication app, Msg msg) {
		Context context = app.getApplicationContext();
		msg.setTransfer_status(Transfer_status_working);
		UpdateMsg(msg, context);
		saveMsgGroup(msg.getType(), msg.getApp_code(), msg.getGroup_type(), msg.getGroup_id(), msg.getGroup_name(),
				msg.getReceiver_id(), app);
		try {
			HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
			if (TextUtils.isEmpty(msg.getGroup_type())) {
				args.put("receiverId", msg.getReceiver_id());
			} else {
				args.put("groupType", msg.getGroup_type());
				args.put("groupId", msg.getGroup_id());
			}
			args.put("content", msg.getContent());
			args.put("contentType", msg.getContent_type());
			HashMap<String, Object> result = ServerHelper.RequestService("sys", "sendChatMsg", args, app);
			if (toInt(result.get("code")) != 0) {
				throw new Exception(result.containsKey("message") ? String.valueOf(result.get("message")) : "发送失败");
			}
			int serverId = toInt(result.get("msgId"));
			int receiversCount = toInt(result.get("receiversCount"));
			msg.setServer_id(serverId);
			msg.setReceivers_count(receiversCount);
			msg.setTransfer_status(Transfer_status_success);
			UpdateMsg(msg, context);
			saveMsgGroup(msg.getType(), msg.getApp_code(), msg.getGroup_type(), msg.getGroup_id(),
					msg.getGroup_name(), msg.getReceiver_id(), app);
			BroadcastHelper.sendNativeBroadcast(context, "com.priberel.teacher.sendChatMsgSuccess",
					new String[] { "args", "serverId", "receiversCount" },
					new String[] { msg.getId(), String.valueOf(serverId), String.valueOf(receiversCount) });
		} catch (Exception e) {
			Utility.DebugError(e);
			msg.setTransfer_status(Transfer_status_fail);
			UpdateMsg(msg, context);
			saveMsgGroup(msg.getType(), msg.getApp_code(), msg.getGroup_type(), msg.getGroup_id(),
					msg.getGroup_name(), msg.getReceiver_id(), app);
			BroadcastHelper.sendNativeBroadcast(context, "com.priberel.teacher.sendChatMsgFail", msg.getId());
		}
	}

	/**
	 * 发送文件消息：通过文件服务器上传msg.getFile_path()，进度和结果由SendFileListener记录并广播。
	 * 消息须已存入数据库
	 */
	public static void sendFile(MeansApplication app, Msg msg) {
		saveMsgGroup(msg.getType(), msg.getApp_code(), msg.getGroup_type(), msg.getGroup_id(), msg.getGroup_name(),
				msg.getReceiver_id(), app);
		IMFileSender sender = new IMFileSender(app, msg.getReceiver_id() == null ? 0 : msg.getReceiver_id(),
				msg.getFile_path(), msg.getContent_type(), msg.getId(), msg.getSeconds() == null ? 0 : msg.getSeconds(),
				msg.getGroup_type(), msg.getGroup_id() == null ? 0 : msg.getGroup_id());
		sender.start();
	}

	private static int toInt(Object value) {
		if (value == null) {
			return 0;
		}
		return (int) Double.parseDouble(value.toString());
	}

	// ---------------- 设置 ----------------

	/**
	 * 是否开启了"电脑端在线时不提醒"
	 */
	public static boolean isNotifyPcOnline(MeansApplication app) {
		return isSettingOn(app, "notifyPcOnline");
	}

	/**
	 * 勿扰模式是否开启且当前时间在勿扰时段内（时段为"HH:mm"，可跨过午夜，如23:00至08:00）
	 */
	public static boolean isNoDisturb(Local_setting noDisturb, Local_setting noDisturbStart, Local_setting noDisturbEnd) {
		if (noDisturb == null || !Boolean.parseBoolean(noDisturb.getValue()) || noDisturbStart == null
				|| noDisturbEnd == null) {
			return false;
		}
		int start = toMinutes(noDisturbStart.getValue());
		int end = toMinutes(noDisturbEnd.getValue());
		if (start < 0 || end < 0) {
			return false;
		}
		Calendar cal = Calendar.getInstance();
		int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		if (start <= end) {
			return now >= start && now < end;
		}
		return now >= start || now < end;
	}

	private static int toMinutes(String value) {
		try {
			String[] parts = value.split(":");
			return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static boolean isSettingOn(MeansApplication app, String code) {
		Local_setting setting = getSetting(app, code);
		return setting != null && Boolean.parseBoolean(setting.getValue());
	}

	private static Local_setting getSetting(MeansApplication app, String code) {
		Local_user user = app.getCurrentUser(false, true);
		if (user == null || user.settings == null) {
			return null;
		}
		return user.settings.get(code);
	}

	// ---------------- 通知 ----------------

	/**
	 * 记下最近收到的有内容的应用消息（原始JSON），其通知被点击时传给界面
	 */
	public static void setContent(String response) {
		content = response;
	}

	/**
	 * 聊天消息的系统通知
	 */
	public static void NotifyMsg(ChatMsg msg, MeansApplication app) {
		String type = msg.getContentType() == null ? "text" : msg.getContentType();
		if (type.equals("call") || type.equals("switch") || type.equals("quit") || type.equals("busy")
				|| type.equals("camera")) {
			return;
		}
		String text;
		if (type.equals("image")) {
			text = "[图片]";
		} else if (type.equals("voice")) {
			text = "[语音]";
		} else if (type.equals("location")) {
			text = "[位置]";
		} else if (type.equals("video")) {
			text = "[小视频]";
		} else if (type.equals("file")) {
			text = "[文件]" + msg.getContent();
		} else {
			text = msg.getContent();
		}
		notifyChat(msg, msg.getGroupType(), msg.getGroupId(), msg.getGroupName(), msg.getSenderName(), text, app);
	}

	/**
	 * 文件消息的系统通知
	 */
	public static void NotifyMsg(FileMsg msg, MeansApplication app) {
		String fileType = msg.getFileType() == null ? "" : msg.getFileType();
		String text;
		if (fileType.equals("image")) {
			text = "[图片]";
		} else if (fileType.equals("voice")) {
			text = "[语音]";
		} else if (fileType.equals("video")) {
			text = "[小视频]";
		} else {
			text = "[文件]" + (msg.getFileName() == null ? "" : msg.getFileName());
		}
		notifyChat(msg, msg.getGroupType(), msg.getGroupId(), msg.getGroupName(), msg.getSenderName(), text, app);
	}

	/**
	 * 应用消息的系统通知（没有文字内容的应用消息不通知）
	 */
	public static void NotifyMsg(AppMsg msg, MeansApplication app) {
		if (TextUtils.isEmpty(msg.getMessage()) || !shouldNotify(msg, app)) {
			return;
		}
		String appCode = msg.getAppCode();
		App item = app.appMap == null ? null : app.appMap.get(appCode);
		int notifyId = item != null ? item.getId() : msg.getAppId();
		String title = item != null ? item.getApp_name() : msg.getAppName();
		if (TextUtils.isEmpty(title)) {
			title = app.getString(R.string.app_name);
		}
		String args = content != null ? content : Utility.CreateGson().toJson(msg);
		showNotification(app, NotificationTag_APPBASE + appCode, notifyId, title, msg.getMessage(), args,
				msg.getSendtime());
	}

	private static void notifyChat(BroadcastMsg msg, String groupType, int groupId, String groupName,
			String senderName, String text, MeansApplication app) {
		if (!shouldNotify(msg, app)) {
			return;
		}
		Local_user user = app.getCurrentUser(false, true);
		if (user != null && user.getUser_id() != null && user.getUser_id().intValue() == msg.getSenderId()) {
			return;
		}
		String tag;
		int notifyId;
		String title;
		if (TextUtils.isEmpty(groupType)) {
			tag = NotificationTag_Chat_Group_No;
			notifyId = msg.getSenderId();
			title = senderName;
		} else {
			tag = NotificationTag_Chat_GROUPBASE + groupType;
			notifyId = groupId;
			title = groupName;
			text = (TextUtils.isEmpty(senderName) ? "" : senderName + ": ") + text;
		}
		if (TextUtils.isEmpty(title)) {
			title = app.getString(R.string.app_name);
		}
		Gson gson = Utility.CreateGson();
		showNotification(app, tag, notifyId, title, text, gson.toJson(msg), msg.getSendtime());
	}

	/**
	 * 已在别处阅读的、电脑端在线且设置为不提醒的、关闭了新消息通知的都不通知
	 */
	private static boolean shouldNotify(BroadcastMsg msg, MeansApplication app) {
		if (msg.getLastReadId() >= msg.getId()) {
			return false;
		}
		if (Boolean.parseBoolean(msg.getPcOnline()) && isNotifyPcOnline(app)) {
			return false;
		}
		Local_setting notify = getSetting(app, "notify");
		return notify == null || Boolean.parseBoolean(notify.getValue());
	}

	private static void showNotification(MeansApplication app, String tag, int notifyId, String title, String text,
			String args, Date when) {
		Context context = app.getApplicationContext();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		boolean detail = getSetting(app, "notifyDetail") == null || isSettingOn(app, "notifyDetail");
		boolean noDisturb = isNoDisturb(getSetting(app, "noDisturb"), getSetting(app, "noDisturbStart"),
				getSetting(app, "noDisturbEnd"));
		boolean sound = !noDisturb && (getSetting(app, "notifySound") == null || isSettingOn(app, "notifySound"));
		boolean vibrate = !noDisturb
				&& (getSetting(app, "notifyVibrating") == null || isSettingOn(app, "notifyVibrating"));

		Intent intent = new Intent(context, TaskmsgActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("fromNotify", true);
		intent.putExtra("notifyTag", tag);
		intent.putExtra("notifyId", notifyId);
		intent.putExtra("args", args);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (tag + notifyId).hashCode(), intent, flags);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			boolean silent = !sound && !vibrate;
			String channelId = silent ? CHANNEL_SILENT_ID : CHANNEL_ID;
			if (nm.getNotificationChannel(channelId) == null) {
				NotificationChannel channel = new NotificationChannel(channelId, silent ? "消息通知（静音）" : "消息通知",
						silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
				nm.createNotificationChannel(channel);
			}
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context);
			int defaults = 0;
			if (sound) defaults |= Notification.DEFAULT_SOUND;
			if (vibrate) defaults |= Notification.DEFAULT_VIBRATE;
			builder.setDefaults(defaults);
		}
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(detail ? text : "收到一条新消息")
				.setTicker(detail ? title + ": " + text : "收到一条新消息")
				.setWhen(when == null ? System.currentTimeMillis() : when.getTime())
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		nm.notify(tag, notifyId, builder.build());
	}

	/**
	 * 取消通知
	 */
	public static void cancelNotification(Context context, String tag, int id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancel(tag, id);
		}
	}

	// ---------------- 角标 ----------------

	/**
	 * 消息页签的角标：当前用户所有消息组的未读数之和
	 */
	public static void badgeMsg(final MeansApplication app) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = DBHelper.getSession(app.getApplicationContext(), true).getDatabase().rawQuery(
					"select sum(unread_count) from msg_group where user_id=?",
					new String[] { app.getCurrentUser(false).getUser_id().toString() });
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (app.mainActivity != null) {
			setBadge(app.mainActivity, app.mainActivity.badgeMsg, count);
		}
	}

	/**
	 * 任信页签的角标
	 */
	public static void badgeRenxin(MeansApplication app, int count) {
		if (app.mainActivity != null) {
			setBadge(app.mainActivity, app.mainActivity.badgeRenxin, count);
		}
	}

	/**
	 * 应用页签的角标
	 */
	public static void badgeMore(MeansApplication app, int count) {
		if (app.mainActivity != null) {
			setBadge(app.mainActivity, app.mainActivity.badgeMore, count);
		}
	}

	private static void setBadge(TaskmsgActivity activity, final com.readystatesoftware.viewbadger.BadgeView badge,
			final int count) {
		if (badge == null) {
			return;
		}
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				badge.setText(count > 99 ? "99+" : String.valueOf(count));
				if (count > 0) {
					badge.show();
				} else {
					badge.hide();
				}
			}
		});
	}
}
