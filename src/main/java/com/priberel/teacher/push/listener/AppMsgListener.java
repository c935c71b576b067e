/*
 * Turns one pushed application message into a stored Msg row and a notification. onReceiveMsg
 * first tries to parse the JSON as AppMsg. If Gson throws, it reads the JSON as a generic map and
 * builds an AppMsg, either from a few map keys (the org-change enableUsers case) or field by field
 * from an AppMsgCustom. The AppMsg id and the service's current user id are then checked against
 * the push database before the raw JSON is inserted and MessageHelper is asked to notify. Any
 * exception along the whole path is logged and the message is dropped.
 */
package com.priberel.teacher.push.listener;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.im.messages.AppMsg;
import com.priberel.teacher.im.messages.AppMsgCustom;
import com.priberel.teacher.push.CoreService;
import com.priberel.teacher.push.PushMessageListener;
import com.priberel.teacher.push.db.Msg;
import com.priberel.teacher.push.db.MsgDao;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AppMsgListener extends PushMessageListener {

	public AppMsgListener(CoreService core) {
		super(core);	
	}

	@Override
	public void onReceiveMsg(String response) {
		try {
			AppMsg appMsg = null;
			Gson g = Utility.CreateGson();

			try {
				appMsg = g.fromJson(response, AppMsg.class);
			} catch (Exception e2) {
				// 如果接收的推送消息不是AppMsg，是AppMsgCustom
				HashMap<String, Object> send = g.fromJson(response,
						Utility.GetApplication(service).mapTypeToken);

				// A payload without appCode makes get() return null and toString() throw, which
				// the outer catch logs, so such a message is never stored.
				String appCode = send.get("appCode").toString();

				String appDataType = "";
				if (send.containsKey("appDataType")) {
					appDataType = send.get("appDataType") == null ? ""
							: send.get("appDataType").toString();
				}

				// Only this exact pair takes the short path; sys.orgChange with any other
				// appDataType falls through to the AppMsgCustom parse.
				if (appCode.equals("sys.orgChange")
						&& appDataType.equals("enableUsers")) {
					// 组织变更中的启用用户消息
					appMsg = new AppMsg();
					// "HH" is the 24-hour field, so "13:05:00" and "12:30:00" parse
					// to the hour as sent.
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");

					appMsg.setId(Integer.parseInt(send.get("id").toString()));
					appMsg.setType(send.get("type").toString());
					// The message is set empty here, so the later isEmpty check skips
					// MessageHelper.setContent for these messages.
					appMsg.setMessage("");
					appMsg.setSendtime(format.parse(send.get("sendtime")
							.toString()));
					appMsg.setAppCode(appCode);
					appMsg.setAppDataType(appDataType);
				} else {
					AppMsgCustom msgCustom = (AppMsgCustom) g.fromJson(
							response, AppMsgCustom.class);

					appMsg = new AppMsg();
					appMsg.setReceiversId(msgCustom.getReceiversId());
					appMsg.setSendtime(msgCustom.getSendtime());

					if (msgCustom.getContent().get("content") != null) {
						appMsg.setContent(msgCustom.getContent().get("content")
								.toString());
					}

					if (msgCustom.getContent().get("appName") != null) {
						appMsg.setAppName(msgCustom.getContent().get("appName")
								.toString());

						// iconCode, appId and msgGroup are read only when appName is present;
						// without appName they stay unset even if sent.
						if (msgCustom.getContent().get("iconCode") != null) {
							appMsg.setIconCode(msgCustom.getContent()
									.get("iconCode").toString());
						}
						if (msgCustom.getContent().get("appId") != null) {
							appMsg.setAppId(Integer.valueOf(msgCustom
									.getContent().get("appId").toString()));
						}
						if (msgCustom.getContent().get("msgGroup") != null) {
							appMsg.setMsgGroup(Integer.valueOf(msgCustom
									.getContent().get("msgGroup").toString()));
						}

					}

					// For taskmsg with an empty message, the content map's title becomes the
					// message; e.g. message "" and title "Report due" gives message "Report due".
					// Every other case copies the message as is.
					if (msgCustom.getAppCode().equals("taskmsg")
							&& TextUtils.isEmpty(msgCustom.getMessage())) {
						if (msgCustom.getContent().get("title") != null) {
							appMsg.setMessage(msgCustom.getContent()
									.get("title").toString());
						}
					} else {
						appMsg.setMessage(msgCustom.getMessage());
					}

					appMsg.setAppDataType(msgCustom.getAppDataType());
					appMsg.setAppCode(msgCustom.getAppCode());
					appMsg.setAppDataId(msgCustom.getAppDataId());
					appMsg.setId(msgCustom.getId());
					appMsg.setSenderId(msgCustom.getSenderId());
					appMsg.setType(msgCustom.getType());
					
					appMsg.setLastReadId(msgCustom.getLastReadId());
					appMsg.setPcOnline(msgCustom.getPcOnline());

				}
			}

			MsgDao msgDao = DBHelper.getPushSession(service, true).getMsgDao();
			// A row with the same server id for the same user means the push was already handled,
			// so a repeat delivery returns before inserting or notifying.
			Msg msgCheckExit = msgDao
					.queryBuilder()
					.where(MsgDao.Properties.Server_id.eq(appMsg.getId()),
							MsgDao.Properties.User_id.eq(service.getUserId_2()))
					.unique();
			if (msgCheckExit != null) {
				return;
			}

			Msg msg = new Msg();
			String id = Utility.GetGUID();
			msg.setId(id);
			// The raw JSON is stored, not the rebuilt AppMsg.
			msg.setContent(response);
			msg.setType(appMsg.getType());
			msg.setCreatetime(new Date());
			msg.setSendtime(appMsg.getSendtime());
			msg.setServer_id(appMsg.getId());
			msg.setUser_id(service.getUserId_2());
			msg.setReceive_status(0);
			msg.setView_status(0);
			msgDao.insert(msg);

			if (!TextUtils.isEmpty(appMsg.getMessage())) {
				MessageHelper.setContent(response);
			}
			// 接收到消息，进行通知
			MessageHelper.NotifyMsg(appMsg, Utility.GetApplication(service));
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

}
