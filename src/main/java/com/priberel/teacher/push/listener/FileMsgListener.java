/*
 * Handles a pushed file message the same way as a chat one: it is stored once, then rechecked
 * after a delay to choose between notification and vibration. onReceiveMsg parses FileMsg, skips
 * it when the current user already has a row with that server id, and inserts a Msg row holding
 * the raw JSON plus group type, group id and sender id. A started thread waits two seconds, drops
 * the session cache, and reloads the row by its generated id through the shared DAO. It then
 * either calls MessageHelper.NotifyMsg or vibrates according to the user's local settings.
 * Failures before the thread starts are only logged.
 */
package com.priberel.teacher.push.listener;

import android.os.Vibrator;

import com.priberel.teacher.db.Local_setting;
import com.priberel.teacher.im.messages.FileMsg;
import com.priberel.teacher.push.CoreService;
import com.priberel.teacher.push.PushMessageListener;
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
 * FileMsg消息侦听者。由FileMsgListener负责实现接收到的FileMsg消息的内部处理。
 */
public class FileMsgListener extends PushMessageListener {
    /**
     * 构造函数。
     * @param core            推送核心服务。
     */
    public FileMsgListener(CoreService core) {
        super(core);
    }

    /**
     * 当接收到FileMsg消息时，会调用此方法。
     * @param response        收到的消息。
     */
    public void onReceiveMsg(String response) {
        try {
            // 解析收到的通用消息内容。
            FileMsg fileMsg = Utility.CreateGson().fromJson(response, FileMsg.class);

            // 检查FileMsg消息是否已经处理过了，防止重复处理。
            DaoSession session = DBHelper.getPushSession(service, true);
            final com.priberel.teacher.push.db.MsgDao dao = session
                    .getMsgDao();

            // Server id plus user id is the duplicate key; a second delivery of the same file
            // message returns here without storing or notifying.
            Msg msgCheckExit = dao
                    .queryBuilder()
                    .where(MsgDao.Properties.Server_id.eq(fileMsg.getId()),
                            MsgDao.Properties.User_id.eq(service.getUserId_2()))
                    .unique();

            if (msgCheckExit != null) {
                return;
            }

            // 未处理过的消息，入库。
            final Msg msg = new Msg();
            final String id = Utility.GetGUID();
            msg.setId(id);
            msg.setContent(response);
            msg.setType(fileMsg.getType());
            msg.setCreatetime(new Date());
            msg.setSendtime(fileMsg.getSendtime());
            msg.setServer_id(fileMsg.getId());
            msg.setUser_id(service.getUserId_2());
            msg.setReceive_status(0);
            // View status starts at 0; the delayed check treats a row still at 0 as unread and
            // notifies.
            msg.setView_status(0);
            msg.setGroup_type(fileMsg.getGroupType());
            msg.setGroup_id(fileMsg.getGroupId());
            msg.setSender_id(fileMsg.getSenderId());
            dao.insert(msg);
            // The thread captures session, dao, id and fileMsg; nothing waits for it, so
            // onReceiveMsg returns as soon as it is started.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        Utility.DebugError(e);
                    }

                    // Without this clear, the lookup below could return the cached object inserted
                    // above instead of the row as it now stands.
                    session.clear();

                    final Msg msgDao = dao.queryBuilder()
                            .where(MsgDao.Properties.Id.eq(id)).unique();

                    // Notification wins when the row is still unviewed, the app is in the
                    // background or the screen is locked. Otherwise, a row that no longer exists
                    // ends the thread quietly, and a viewed row falls through to vibration.
                    if ((msgDao != null && msgDao.getView_status() == 0)
                            || ApplicationHelper.isBackground(service)
                            || DeviceHelper.isLockScreenOn(service)) {
                        // 消息未读、在后台运行或锁屏时发送通知。
                        MessageHelper.NotifyMsg(fileMsg, Utility.GetApplication(service));
                    } else if (msgDao == null) {
                    } else {
                        // Begin:震动提醒
                        if (service == null) {
                            return;
                        }
                        // The current user's own messages end the thread without vibrating.
                        if (msgDao.getSender_id().intValue() == service.getUserId_2()) {
                            return;
                        }
                        // Settings come from the current user's map. The 150 ms vibration fires
                        // only when notify and notifyVibrating parse as true and isNoDisturb
                        // returns false; e.g. notify "true", notifyVibrating "true" and no-disturb
                        // active gives no vibration.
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
