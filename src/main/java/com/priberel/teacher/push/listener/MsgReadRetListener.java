/*
 * Records read receipts from the push channel in the push database without notifying anyone. The
 * receipt type picks the duplicate key and the stored ids: appMsgReadRet receipts are keyed by
 * appDataId and user, other receipts by id, user and sender id. A new Msg row keeps the raw JSON;
 * parse or lookup failures are logged and dropped.
 */
package com.priberel.teacher.push.listener;

import com.google.gson.Gson;
import com.priberel.teacher.im.messages.ReadRetMsg;
import com.priberel.teacher.push.CoreService;
import com.priberel.teacher.push.PushMessageListener;
import com.priberel.teacher.push.db.Msg;
import com.priberel.teacher.push.db.MsgDao;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.Utility;

import java.util.Date;

public class MsgReadRetListener extends PushMessageListener {

    public MsgReadRetListener(CoreService core) {
        super(core);
    }

    @Override
    public void onReceiveMsg(String response) {
        try {
            Gson g = Utility.CreateGson();
            MsgDao msgDao = DBHelper.getPushSession(service, true).getMsgDao();
            ReadRetMsg readRetMsg = g.fromJson(response, ReadRetMsg.class);

            Msg msgCheckExit;
            // E.g. type appMsgReadRet with appDataId 57 looks for server id 57 for the current
            // user, ignoring the sender; any other type also requires the sender id to match.
            if (readRetMsg.getType().equals("appMsgReadRet")) {
                msgCheckExit = msgDao.queryBuilder()
                        .where(MsgDao.Properties.Server_id.eq(Integer.valueOf(readRetMsg.getAppDataId())),
                                MsgDao.Properties.User_id.eq(service.getUserId_2()))
                        .unique();
            } else {
                msgCheckExit = msgDao.queryBuilder()
                        .where(MsgDao.Properties.Server_id.eq(Integer.valueOf(readRetMsg.getId())),
                                MsgDao.Properties.User_id.eq(service.getUserId_2()),
                                MsgDao.Properties.Sender_id.eq(Integer.valueOf(readRetMsg.getSenderId())))
                        .unique();
            }

            if (msgCheckExit != null) {
                return;
            }

            Msg msg = new Msg();
            String id = Utility.GetGUID();
            msg.setId(id);
            msg.setContent(response);
            msg.setType(readRetMsg.getType());
            msg.setCreatetime(new Date());
            msg.setSendtime(readRetMsg.getSendtime());
            msg.setUser_id(service.getUserId_2());
            msg.setReceive_status(0);
            msg.setView_status(0);

            // This branch must match the one above so that the stored row is found by the same key
            // on a repeat delivery.
            if (readRetMsg.getType().equals("appMsgReadRet")) {
                msg.setServer_id(readRetMsg.getAppDataId());
            } else {
                msg.setServer_id(readRetMsg.getId());
                msg.setSender_id(readRetMsg.getSenderId());
            }

            msgDao.insert(msg);
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

}
