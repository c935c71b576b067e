/*
 * Handles system messages whose data type starts with "group/" by keeping the current user's
 * cached group map in step with the server and telling the UI. processGroupMsg splits the content
 * into group type, group name and user ids, then edits that map according to the subtype.
 * Depending on the subtype it also writes a notice message, or deletes the group's stored
 * messages, and sends broadcasts. When a group voice call on the affected group is running,
 * onGroupCallUpdate brings back the full call screen and broadcasts the change so the call's
 * member list can refresh.
 */
package com.priberel.teacher.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.db.Msg_groupDao;
import com.priberel.teacher.im.messages.AppMsg;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.im.model.User;
import com.priberel.teacher.ui.webrtc.AndroidWebRtcClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 应用接口辅助器
 * 
 */
public class AppHelper {


    /**
     * 是否属于群消息，后续做处理，如果为真，则通知界面刷新
     * 
     * @param msg
     * @param app
     * @return 是否被处理
     */
    public static boolean processGroupMsg(AppMsg msg, MeansApplication app) throws Exception {
        // Stays false unless the message is a system group message, so the return value tells the
        // caller whether this method consumed it.
        boolean succ = false;
        // getAppCode() is dereferenced directly, so a message without an app code throws
        // NullPointerException rather than returning false.
        if (msg.getAppCode().equals("sys") && msg.getAppDataType() != null && msg.getAppDataType().startsWith("group/")) {
            //系统消息的群组消息
            Local_user lu = app.getCurrentUser(false);
            // Content layout is type,name,id,id,... so for "t,Math,5,7" params[0] is the type "t",
            // params[1] is the name "Math" and the members are 5 and 7. Content with fewer than
            // two fields throws ArrayIndexOutOfBoundsException, and the method's throws clause
            // passes it to the caller.
            String[] params = msg.getContent().split(",");
            // String key of the groups map; it equals "" + group.getId() because the group id is
            // set from the same getAppDataId().
            String app_id_str = "" + msg.getAppDataId();
            Group group = new Group();
            group.setId(msg.getAppDataId());
            group.setType(params[0]);
            group.setName(params[1]);
            if (msg.getAppDataType().equals("group/addUser")) {
                // userIds feeds the notice text and skips the sender, whose slot stays null, while
                // userIds_int keeps every id for membership. For "t,n,3,9" sent by user 3 they are
                // {null,"9"} and {3,9}. A non-numeric id throws NumberFormatException.
                String[] userIds = new String[params.length - 2];
                int[] userIds_int = new int[params.length - 2];
                for (int i = 2; i < params.length; i++) {
                    if (msg.getSenderId() != Integer.parseInt(params[i])) {
                        userIds[i - 2] = params[i];
                    }
                    userIds_int[i - 2] = Integer.parseInt(params[i]);
                }

                // Added ids already in the member list are skipped. For example, users
                // {1,2} with added {2,3} becomes {1,2,3}.
                if (lu.getGroups() != null && lu.getGroups().get("" + group.getId()) != null) {
                    int[] users = lu.getGroups().get("" + group.getId()).getUsers();
                    // Sized for the worst case where every added id is new. Only the first count
                    // slots are meaningful. The inner search covers ids appended earlier in this
                    // loop, so an id repeated within the message is added once.
                    int[] newusers = Arrays.copyOf(users, userIds_int.length + users.length);
                    int count = users.length;
                    for (int id : userIds_int) {
                        boolean exists = false;
                        for (int k = 0; k < count; k++) {
                            if (newusers[k] == id) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            newusers[count++] = id;
                        }
                    }
                    // Trims the unused tail, so the stored array length equals the real member
                    // count.
                    newusers = Arrays.copyOf(newusers, count);
                    lu.getGroups().get("" + group.getId()).setUsers(newusers);
                    lu.getGroups().get("" + group.getId()).setName(group.getName());
                }
                String userNames = UserHelper.getUserNamesByIds(userIds, app.getApplicationContext(), false, true);
                String senderName = UserHelper.getUserNameById(msg.getSenderId(), app.getApplicationContext(), null);
                MessageHelper.insertNoticeMessage(app, msg.getSendtime(), senderName + "将" + userNames + "加入群聊", group.getType(), group.getId(),
                        group.getName(), null);

            }
            else if (msg.getAppDataType().equals("group/deleteUser")) {
                // Unlike addUser, every listed id is kept here, the sender included.
                String[] userIds = new String[params.length - 2];
                for (int i = 2; i < params.length; i++) {
                    userIds[i - 2] = params[i];
                }
                // 当前页面判断是否有语音通话情况
                onGroupCallUpdate(app, app_id_str, msg.getAppDataType(), userIds);
                // 当前用户是否在删除名单里
                boolean inIds = false;
                // Decides the branch below: if the current user is among the removed ids, the
                // group is wiped locally instead of getting a notice.
                for (int i = 0; i < userIds.length; i++) {
                    if(Integer.parseInt(userIds[i])==lu.getUser_id() ) {
                        inIds = true;
                        break;
                    }
                }
                if (lu.getGroups() != null && lu.getGroups().get("" + group.getId()) != null) {
                    int[] users = lu.getGroups().get("" + group.getId()).getUsers();
                    // Keeps, in order, each member not in the removed list; index counts the kept
                    // ones. Members {1,2,3} with removed {2} gives {1,3}. The membership is
                    // updated even when the current user was removed, just before the group entry
                    // is dropped.
                    int[] newusers = new int[users.length];
                    int index = 0;
                    for (int i = 0; i < users.length; i++) {
                        boolean find = false;
                        for (int j = 0; j < userIds.length; j++) {
                            if(Integer.parseInt(userIds[j])==users[i] ) {
                                find = true;
                                break;
                            }
                        }
                        if(find == false) {
                            newusers[index]  = users[i];
                            index++;
                        }
                    }
                    newusers = Arrays.copyOf(newusers, index);
                    
                    lu.getGroups().get("" + group.getId()).setUsers(newusers);
                    lu.getGroups().get("" + group.getId()).setName(group.getName());
                }
                // Self-removal path: the group leaves the map, this user's messages and
                // message-group rows for that type and id are deleted, then groupDelete is
                // broadcast. No notice is written, since the conversation no longer exists
                // locally.
                if(inIds) {
                    // 当前用户自己分组删除
                    if (lu.getGroups() != null && lu.getGroups().get("" + group.getId()) != null) {
                        lu.getGroups().remove(app_id_str);
                    }
                    DaoSession daoSession = DBHelper.getSession(app.getApplicationContext(), true);
                    // Deletes through a SQL delete query, which leaves any entities already loaded
                    // in the DAO session cached.
                    daoSession.getMsgDao().queryBuilder()
                        .where(MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()), MsgDao.Properties.Group_type.eq(params[0]), MsgDao.Properties.Group_id.eq(Integer.valueOf(app_id_str)))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                    daoSession.getMsg_groupDao().queryBuilder()
                        .where(Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()), Msg_groupDao.Properties.Group_type.eq(params[0]), Msg_groupDao.Properties.Group_id.eq(Integer.valueOf(app_id_str)))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                    
                    BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.groupDelete", "");
                } else {
                    String userNames = UserHelper.getUserNamesByIds(userIds, app.getApplicationContext(), false, true);
                    String senderName = UserHelper.getUserNameById(msg.getSenderId(), app.getApplicationContext(), null);
                    MessageHelper.insertNoticeMessage(app, msg.getSendtime(), senderName + "将" + userNames + "移出群聊", group.getType(), group.getId(),
                            group.getName(), null);
                }
            } else if (msg.getAppDataType().equals("group/update")) {
                if (lu.getGroups() != null && lu.getGroups().get("" + group.getId()) != null) {
                    // A rename changes only the cached name; the member list is untouched.
                    lu.getGroups().get(app_id_str).setName(group.getName());
                }
                String senderName = UserHelper.getUserNameById(msg.getSenderId(), app.getApplicationContext(), null);
                MessageHelper.insertNoticeMessage(app, msg.getSendtime(), senderName + "将群名称改为" + group.getName(), group.getType(), group.getId(),
                        group.getName(), null);
            } else if (msg.getAppDataType().equals("group/delete")) {
                // Whole-group deletion gets the same local cleanup as self-removal. The call
                // update gets null ids, so the broadcast it sends carries an empty content string.
                if (lu.getGroups() != null && lu.getGroups().get("" + group.getId()) != null) {
                    lu.getGroups().remove(app_id_str);
                }
                onGroupCallUpdate(app, app_id_str, msg.getAppDataType(), null);
                DaoSession daoSession = DBHelper.getSession(app.getApplicationContext(), true);
                daoSession.getMsgDao().queryBuilder()
                    .where(MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()), MsgDao.Properties.Group_type.eq(params[0]), MsgDao.Properties.Group_id.eq(Integer.valueOf(app_id_str)))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
                daoSession.getMsg_groupDao().queryBuilder()
                    .where(Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()), Msg_groupDao.Properties.Group_type.eq(params[0]), Msg_groupDao.Properties.Group_id.eq(Integer.valueOf(app_id_str)))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.groupDelete", "");
            } else if (msg.getAppDataType().equals("group/quit")) {
                // On quit only the sender leaves; every other member is copied in order and the
                // array is trimmed to index.
                if (lu.getGroups() != null && lu.getGroups().get("" + group.getId()) != null) {
                    int[] users = lu.getGroups().get("" + group.getId()).getUsers();
                    int[] newusers = new int[users.length];
                    int index = 0;
                    try {
                        for (int i = 0; i < users.length; i++) {
                            if (users[i] != msg.getSenderId()){
                                newusers[index] = users[i];
                                index++;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    newusers = Arrays.copyOf(newusers, index);
                    lu.getGroups().get(app_id_str).setName(group.getName());
                    lu.getGroups().get(app_id_str).setUsers(newusers);
                }
                String senderName = UserHelper.getUserNameById(msg.getSenderId(), app.getApplicationContext(), null);
                MessageHelper.insertNoticeMessage(app, msg.getSendtime(), senderName + "退出群聊", group.getType(), group.getId(), group.getName(), null);
            }

            // 系统消息都需要执行
            BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");
            // Set for every group/ subtype, including ones matched by no branch above, after the
            // orgStructChange broadcast.
            succ = true;
        }

        return succ;
    }
    /**
     * Fetches a group's member list on a new thread so the network call stays off the caller's
     * thread. The parsed ids live only in the local userIds array inside run.
     */
    static private void getUsers( final MeansApplication app,final String groupId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                args.put("groupId", groupId);
                int[] userIds = null;
                try {
                    HashMap<String, Object> data = ServerHelper.RequestService("sys", "group/getUserList", args, app);
                    // Users are parsed only when the response code reads "0"; any exception,
                    // including a missing code, goes to Utility.DebugError.
                    if (data.get("code").toString().equals("0")) {
                        Gson gson = Utility.CreateGson();
                        // Serialising and parsing again turns the map-shaped users value into a
                        // typed User list.
                        String userMaps = gson.toJson(data.get("users")); // 服务器端为HashMap，LinkedTreeMap
                        List<User> users = gson.fromJson(userMaps, new TypeToken<ArrayList<User>>() {
                        }.getType());
                        if (users != null) {
                            userIds = new int[users.size() ];
                            for (int i = 0; i < users.size(); i++) {
                                userIds[i] = users.get(i).getId();
                            }
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                }

                
                
            }
        }).start();

    }
    /**
     * Only does work when a WebRTC session is alive and its group type is set and its other id
     * equals this group's id. Otherwise the message changes nothing about the call.
     */
    static private void onGroupCallUpdate(MeansApplication app, String app_id_str, String type, final String[] userIds_str) {
        if (AndroidWebRtcClient.isWebRtcAlive()) {
            final Context appContext = app.getApplicationContext();
            AndroidWebRtcClient client = new AndroidWebRtcClient();

            // Integer.parseInt on the group id string; the id came from an int, so it parses back
            // to the same value.
            if (!TextUtils.isEmpty(client.getGroupType()) && client.getOtherId() == Integer.parseInt(app_id_str)) {
                // 更新通话人名单
                final String messageType = type;
                // Joins the ids with commas, e.g. {"4","8"} becomes "4,8"; with null ids the
                // content stays empty.
                String content2 = "";
                if (userIds_str != null) {
                    for (String userIdStr : userIds_str) {
                        if (!content2.equals("")) {
                            content2 += ",";
                        }
                        content2 += userIdStr;
                    }
                }
                final String message = content2;
                int getServiceStatusDelay = 1;
                // If the floating call service is running, the full call screen is reopened with
                // the same call parameters and the float service is stopped. The delay rises from
                // 1 ms to 1000 ms, so the broadcast goes out a second after the screen is
                // reopened.
                if (ServiceHelper.isServiceWork(appContext, "com.priberel.teacher.ui.webrtc.FloatService")) {
                    ApplicationHelper.openConverse(appContext, client.getType(), client.getOtherId(), client.getServerId(), client.getSendId(),
                            client.getRoom(), client.getPub(), client.getGroupType(), client.getUsersId(), client.isIsReceiver(), false, true);
                    ServiceHelper.stopFloatService(appContext);
                    getServiceStatusDelay = 1000;
                }
                // The no-argument Handler binds to the calling thread's Looper, so this path needs
                // a thread that has one, such as the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // 发送广播更新通话人列表
                        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.chatMsgCallQuit", new String[] { "args", "content" },
                                new String[] { messageType, message });
                    }
                }, 1 * getServiceStatusDelay);

            }
        }

    }
}
