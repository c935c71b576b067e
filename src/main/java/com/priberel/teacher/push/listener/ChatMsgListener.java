/*
 * Stores each newly pushed chat message and, two seconds later on a background thread, decides
 * between a MessageHelper notification and a short vibration. onReceiveMsg parses the JSON as
 * ChatMsg. It returns if a row with the same server id already exists for the current user;
 * otherwise it inserts a Msg row carrying the raw JSON and the group and sender fields. The worker
 * thread shares the DaoSession, the DAO and the generated row id with the caller, and re-reads
 * that row by id to see whether its view status changed during the wait. Errors before the thread
 * starts are logged and swallowed.
 */
package com.priberel.teacher.push.listener;

import android.os.Vibrator;

import com.priberel.teacher.db.Local_setting;
import com.priberel.teacher.im.messages.ChatMsg;
import com.priberel.teacher.push.CoreService;
import com.priberel.teacher.push.db.DaoSession;
import com.priberel.teacher.push.db.Msg;
import com.priberel.teacher.push.db.MsgDao;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DeviceHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.Utility;

import java.util.Date;
import java.util.HashMap;

/**
 * Chat消息侦听者。由ChatMsgListener负责实现接收到的Chat消息的内部处理。
 */
public class ChatMsgListener extends AppMsgListener {
    /**
     * 构造函数。
     * @param core            推送核心服务。
     */
    public ChatMsgListener(CoreService core) {
        super(core);
        
    }

    /**
     * 当接收到Chat消息时，会调用此方法。
     * @param response        收到的消息。
     */
    public void onReceiveMsg(String response) {
        try {
            // 解析收到的通用消息内容。
            ChatMsg chatMsg = Utility.CreateGson().fromJson(response, ChatMsg.class);

            // 检查Chat消息是否已经处理过了，防止重复处理。
            DaoSession session = DBHelper.getPushSession(service, true);
            final com.priberel.teacher.push.db.MsgDao dao = session
                    .getMsgDao();

            Msg msgCheckExit = dao
                    .queryBuilder()
                    .where(MsgDao.Properties.Server_id.eq(chatMsg.getId()),
                            MsgDao.Properties.User_id.eq(service.getUserId_2()))
                    .unique();

            if (msgCheckExit != null) {
                return;
            }

            // 未处理过的消息，入库。
            final Msg msg = new Msg();
            // The generated id is the only key the delayed thread uses to find this row again.
            final String id = Utility.GetGUID();
            msg.setId(id);
            msg.setContent(response);
            msg.setType(chatMsg.getType());
            msg.setCreatetime(new Date());
            msg.setSendtime(chatMsg.getSendtime());
            msg.setServer_id(chatMsg.getId());
            msg.setUser_id(service.getUserId_2());
            msg.setReceive_status(0);
            msg.setView_status(0);
            msg.setGroup_type(chatMsg.getGroupType());
            msg.setGroup_id(chatMsg.getGroupId());
            msg.setSender_id(chatMsg.getSenderId());
            dao.insert(msg);
            // The work runs off the calling thread because it sleeps; the caller returns right
            // after start().
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // If the sleep is interrupted, the error is logged and the check still
                        // runs at once.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        Utility.DebugError(e);
                    }

                    // Clearing the session's cached entities makes the query below read the row as
                    // stored now, so a view status changed during the wait is seen.
                    session.clear();

                    final Msg chatDao = dao.queryBuilder()
                            .where(MsgDao.Properties.Id.eq(id)).unique();

                    // Any one condition is enough; e.g. a row already viewed while the app is in
                    // the background still notifies. Only a viewed row with the app in the
                    // foreground and the screen unlocked reaches the vibration branch, and a
                    // vanished row in that same state does nothing.
                    if ((chatDao != null && chatDao.getView_status() == 0)
                            || ApplicationHelper.isBackground(service)
                            || DeviceHelper.isLockScreenOn(service)) {
                        // 消息未读、在后台运行或锁屏时发送通知。
                        MessageHelper.NotifyMsg(chatMsg, Utility.GetApplication(service));
                    } else if (chatDao == null) {
                    } else {
                        // Begin:震动提醒
                        if (service == null) {
                            return;
                        }
                        // Messages sent by the current user never vibrate.
                        if (chatDao.getSender_id().intValue() == service.getUserId_2()) {
                            return;
                        }
                        // Vibration needs notify true, notifyVibrating true and isNoDisturb false;
                        // e.g. true, true, false vibrates for 150 ms, while a true no-disturb
                        // result silences it.
                        HashMap<String, Local_setting> hm = Utility.GetApplication(service)
                                .getCurrentUser(false).settings;
                        Local_setting localSetting_notify = hm.get("notify");
                        Local_setting localSetting_noDisturb = hm.get("noDisturb");
                        Local_setting localSetting_noDisturbStart = hm.get("noDisturbStart");
                        Local_setting localSetting_noDisturbEnd = hm.get("noDisturbEnd");
                        Local_setting localSetting_notifyVibrating = hm.get("notifyVibrating");
                        // 如果设置中的提醒已经开启
                        if (Boolean.parseBoolean(localSetting_notify.getValue())) {
                            // 获取设置中是否震动
                            boolean yes_VibratorChecked = Boolean.parseBoolean(localSetting_notifyVibrating.getValue());
                            // 获取设置中的免打扰是否开启
                            boolean after_Voice_NoDisturb = MessageHelper.isNoDisturb(localSetting_noDisturb, localSetting_noDisturbStart, localSetting_noDisturbEnd);
                            // 如果免打扰没有开启可以震动
                            if (after_Voice_NoDisturb) {
                                yes_VibratorChecked = false;
                            }
                            Vibrator vibrator = (Vibrator) service.getSystemService(service.VIBRATOR_SERVICE);
                            if (yes_VibratorChecked) {
                                vibrator.vibrate(150);
                            }
                        }
                        // End:震动提醒
                    }
                }
            }).start();

        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }
}
