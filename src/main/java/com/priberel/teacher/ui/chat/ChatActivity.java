/*
 * Runs a single chat conversation: one-to-one when groupType is empty and otherId names the peer,
 * or a group conversation keyed by groupType plus groupId. Messages are read from the local
 * greenDAO Msg table in pages of 20, newest first, into msgList, which ChattingListAdapter
 * renders. Outgoing messages are inserted locally with a working transfer status, shown at once,
 * and sent on background threads; the nested Receiver then updates the matching row by local id
 * from send, file-progress, view and incoming-message broadcasts. Read receipts go to the server
 * in per-sender batches, and are held in screenMsgList while the screen is locked or the app is in
 * the background. Voice playback state lives in play_status and lastPlayMsg, headset and Bluetooth
 * flags pick the audio route, and leaving the screen stores unsent text as a draft row.
 */
package com.priberel.teacher.ui.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.audio.AudioRecorder;
import com.priberel.teacher.audio.RecordButton;
import com.priberel.teacher.audio.VoicePlayListener;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.File_record;
import com.priberel.teacher.db.File_recordDao;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.db.Msg_read;
import com.priberel.teacher.db.Msg_readDao;
import com.priberel.teacher.db.Sys_user;
import com.priberel.teacher.db.Sys_userDao;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.teacher.keyboard.bean.EmoticonBean;
import com.priberel.teacher.keyboard.view.EmoticonsToolBarView;
import com.priberel.teacher.keyboard.view.I.IView;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.contact.NewGroupActivity;
import com.priberel.teacher.ui.contact.VIewGroupChat;
import com.priberel.teacher.ui.netdisc.NetDiskInfo;
import com.priberel.teacher.ui.netdisc.NetdiskUtil;
import com.priberel.teacher.ui.netdisc.SelectDiskFileActivity;
import com.priberel.teacher.ui.renxin.RenXinSendActivity;
import com.priberel.teacher.ui.task.TaskDetailActivity;
import com.priberel.teacher.ui.webrtc.ConverseActivity;
import com.priberel.teacher.ui.webrtc.SelectCallerListActivity;
import com.priberel.teacher.ui.workcircle.WorkcircleImagePagerActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.DeviceHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.LocationHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ScreenListenerHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.ServiceHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.video.BrowseActivity;
import com.priberel.teacher.video.VideoActivity;
import com.priberel.teacher.video.VideoPlayActivity;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天窗口
 *
 */
public class ChatActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Peer user id for a one-to-one chat, parsed from a string extra; it stays null when the extra
     * is missing or empty, and it becomes the receiver id of every message built by
     * createNewSendMsg.
     */
    private Integer otherId;
    /**
     * Empty or null marks a one-to-one chat; nearly every branch in this class (queries,
     * notifications, menus, calls, receipts) splits on TextUtils.isEmpty(groupType).
     */
    public String groupType;
    private String groupName;
    /**
     * Group id paired with groupType; null for one-to-one chats, where it is sent as null in
     * broadcasts and message rows.
     */
    private Integer groupId;
    private String appCode;
    /**
     * Parsed from the intent and copied onto each outgoing message by createNewSendMsg; forwarded
     * messages clear it again.
     */
    private Integer recordId;
    private Local_user currentUser;
    private String title;
    private XhsEmoticonsKeyBoardBar kv_bar;
    private TextView titleView;
    /**
     * Registered in initReceiver and unregistered in onDestroy; it runs on the main thread and
     * mutates msgList and the adapter directly.
     */
    private ChatActivity.Receiver receiver;
    /**
     * Created in findView around msgList, so it must exist before loadData, the send methods or
     * any Receiver branch run.
     */
    private ChattingListAdapter chatListAdapter;
    private ListView lv_chat;
    /**
     * Backing list shared with the adapter; positions passed to onImageClick, deleteMsg, revokeMsg
     * and similar methods index into it, and its size is the offset of the next page in loadData.
     */
    private List<Msg> msgList;
    /**
     * Incoming messages that arrived while the screen was off or the app was in the background;
     * read() sends their receipts on unlock or resume and the list is then cleared.
     */
    private List<Msg> screenMsgList;
    private ScreenListenerHelper screenHelper;
    private MeansApplication app;
    private MsgDao dao;
    private File_recordDao recordDao;
    private DaoSession session;
    /**
     * Last voice message started by playOrStopVoice; a play_status of 1 on it means audio is
     * currently playing, which stopAudio, recordStart and onDestroy check before stopping.
     */
    private Msg lastPlayMsg;
    /**
     * Set by the ACTION_HEADSET_PLUG and becoming-noisy branches of Receiver; when true (and no
     * Bluetooth), playOrStopVoice picks audio route 1.
     */
    private boolean isInsertEar = false;
    /**
     * Set by getConnectBt at start and by ACL connect/disconnect broadcasts; when true,
     * playOrStopVoice picks audio route 2 ahead of any other.
     */
    private boolean isBloothEar = false;
    /**
     * Message chosen in forwardMsg; read back in onActivityResult request 1000 once the user has
     * picked a target conversation.
     */
    private Msg lastForwardMsg;
    /**
     * Set when the user taps an incoming image so that the chatFileFinish branch opens the viewer
     * as soon as its download completes; a new incoming message resets it.
     */
    private boolean isCurPageImg = false;
    /**
     * True between onScreenOff and onScreenOn/onUserPresent; while true, incoming messages are
     * queued instead of acknowledged.
     */
    private boolean isScreen = false;
    /**
     * Set by the chatMsg branch when the app is detected in the background; onResume uses it to
     * flush screenMsgList once.
     */
    private boolean isBackground = false;
    /**
     * True for about 1.2 seconds after onCreate; during that window refreshEnd scrolls to the
     * bottom so the first render lands on the newest message.
     */
    private boolean isOpening;
    /**
     * Tracks whether the user is touching or flinging the list; scrollToEnd does nothing while it
     * is true so it does not fight a manual scroll.
     */
    private boolean isLvChatScrolling;
    /**
     * Existing draft row for this conversation (content_type "draft"), loaded by loadData;
     * onCreate restores its text and clearTextDraft updates or deletes it.
     */
    private Msg draftMsg;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Handler handler = new Handler();
    private VoicePlayListener voicePlayListener;
    /**
     * Message chosen in saveAsNetdisk; its server id is sent when request 1002 returns a folder.
     */
    private Msg currentAsMsg;
    /**
     * Assigned only by createMoreMenu when more than one menu item exists; the popup list reads
     * item maps from it by position.
     */
    List<Map<String, Object>> moreMenuList;
    /**
     * Built only in the multi-item path of createMoreMenu; onToolButtonClick shows it below the
     * more button.
     */
    PopupWindow popMoreMenu;
    /**
     * Background thread that plays consecutive unread incoming voice messages; onDestroy
     * interrupts it and sets it to null, and posted playback steps check for null before running.
     */
    private Thread voiceThread;

    /**
     * Setup order matters: DAOs and currentUser are needed by initData, findView creates the
     * adapter, list and refresh layout that loadData uses, and the receiver is registered only
     * after the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // The session and both DAOs are taken once here and reused by the send, delete and
        // broadcast handlers for the life of the activity.
        app = Utility.GetApplication(this);
        currentUser = app.getCurrentUser(false);
        session = DBHelper.getSession(this, true);
        dao = session.getMsgDao();
        recordDao = session.getFile_recordDao();

        Intent intent = getIntent();
        // Ids arrive as string extras; Integer.valueOf throws NumberFormatException if a non-empty
        // extra is not numeric.
        if (!TextUtils.isEmpty(intent.getStringExtra("otherId"))) {
            otherId = Integer.valueOf(intent.getStringExtra("otherId"));
        }
        groupType = intent.getStringExtra("groupType");
        groupName = intent.getStringExtra("groupName");
        if (!TextUtils.isEmpty(intent.getStringExtra("groupId"))) {
            groupId = Integer.valueOf(intent.getStringExtra("groupId"));
        }
        appCode = intent.getStringExtra("appCode");
        if (!TextUtils.isEmpty(intent.getStringExtra("recordId"))) {
            recordId = Integer.valueOf(intent.getStringExtra("recordId"));
        }
        // Both lists must exist before findView hands msgList to the adapter and before loadData
        // reads its size as the page offset.
        msgList = new ArrayList<Msg>();
        screenMsgList = new ArrayList<Msg>();
        // Seeds isBloothEar from the current Bluetooth profile state; later changes come from ACL
        // broadcasts in Receiver.
        getConnectBt();
        // Marks existing messages viewed and clears the notification before anything is drawn.
        initData();
        changeTitle();
        // Must run before loadData, which dereferences chatListAdapter, lv_chat and
        // swipeRefreshLayout.
        findView();
        // First page load (offset 0 because msgList is empty); false means receipts are sent for
        // unread incoming messages in that page.
        loadData(false);

        // The flag is cleared by a plain thread after a 1200 ms sleep; an interrupt only logs and
        // still clears it.
        isOpening = true;
        scrollToEnd();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1200);
                } catch (InterruptedException e) {
                    Utility.DebugError(e);
                }
                isOpening = false;
            }
        }).start();

        initReceiver();
        initScreen();

        // Called when a voice file finishes; the path check ensures only the message that was
        // playing is marked as played (2) before the list is redrawn.
        voicePlayListener = new VoicePlayListener() {
            @Override
            public void onFinish(String mediaPath) {
                if (lastPlayMsg != null) {
                    if (lastPlayMsg.getFile_path().equals(mediaPath)) {
                        lastPlayMsg.setPlay_status(2);
                        dao.update(lastPlayMsg);
                    }
                    chatListAdapter.notifyDataSetChanged();
                }
            }
        };

        // Builds the top-right menu; with an empty item list the more button stays hidden.
        createMenu();

        // For a one-to-one chat the peer's profile is refreshed from the server in the background
        // and written to the local user table and cached org map.
        if (TextUtils.isEmpty(groupType) && otherId != null) {
            getUserFromServer();
        }

        // draftMsg was filled by loadData above, so an unsent draft from a previous visit
        // reappears in the input box.
        if (draftMsg != null) {
            kv_bar.getEt_chat().setText(draftMsg.getContent());
        }
    }

    /**
     * Sets the title from MessageHelper; for groups of type "app" it also fetches the group from
     * the server on a background thread and, if it is a task group with an app data id, makes the
     * title open TaskDetailActivity with that id as taskId.
     */
    private void changeTitle() {
        title = MessageHelper.getMsgGroupName(app, groupType, groupId, groupName, otherId);

        titleView = (TextView) this.findViewById(R.id.txt_title);
        titleView.setText(title);

        if (groupType != null && groupType.equals("app")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                    args.put("groupId", groupId);

                    try {
                        HashMap<String, Object> resultObj = (HashMap<String, Object>) ServerHelper.RequestService("sys", "group/get", args, app);
                        if (resultObj.get("code").toString().equals("0")) {
                            Gson gson = Utility.CreateGson();
                            // The response map is serialized back to JSON and parsed as Group,
                            // turning the untyped map into a typed object.
                            final Group group = gson.fromJson(gson.toJson(resultObj.get("group")), new TypeToken<Group>() {
                            }.getType());
                            // Requires app_code "task" and a non-null app_data_id; any other group
                            // leaves the title without a click handler, and any exception is only
                            // logged.
                            if (group != null && group.getApp_code() != null && group.getApp_code().equals("task") && group.getApp_data_id() != null) {
                                titleView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CommonUtils.launchActivity(ChatActivity.this, TaskDetailActivity.class, "taskId", group.getApp_data_id().toString());
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Utility.DebugError(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Adds at most one item, "chat info", and only when the current user's create_group value is
     * 1; otherwise the list stays empty and createMoreMenu hides the button.
     */
    private void createMenu() {
        List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();

        if (currentUser.getCreate_group() == 1) {
            Map<String, Object> item = new HashMap<String, Object>();
            // One-to-one chats choose an icon by the peer's sex: a sex value of "1" selects
            // icon_chat_1, any other value or a missing user selects icon_chat_0; group chats use
            // icon_chat_2.
            if (TextUtils.isEmpty(groupType)) {
                HashMap<String, Object> org = app.getOrg();
                HashMap<String, Object> users = (HashMap<String, Object>) org.get("users");
                HashMap<String, Object> user = UserHelper.getUserMap(app, otherId.toString());
                if (user != null && user.get("sex").toString().equals("1")) {
                    item.put("img", R.drawable.icon_chat_1);
                } else {
                    item.put("img", R.drawable.icon_chat_0);
                }
            } else {
                item.put("img", R.drawable.icon_chat_2);
            }
            item.put("text", "聊天信息");
            // One-to-one opens NewGroupActivity in "temp" mode seeded with the peer; groups open
            // VIewGroupChat with request code 1001, whose result can close this chat.
            item.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(groupType)) {
                        Intent intent = new Intent(ChatActivity.this, NewGroupActivity.class);
                        intent.putExtra("type", "temp");
                        intent.putExtra("otherId", otherId);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ChatActivity.this, VIewGroupChat.class);
                        intent.putExtra("groupId", groupId.toString());
                        intent.putExtra("groupType", groupType);
                        startActivityForResult(intent, 1001);
                    }
                }
            });
            moreMenuList.add(item);
        }
        this.createMoreMenu(moreMenuList);
    }

    /**
     * The notification is keyed by conversation: one-to-one uses otherId with the no-group tag,
     * groups use groupId with the group base tag plus groupType; e.g. groupType "class" and
     * groupId 12 cancel tag GROUPBASE+"class" with id 12.
     */
    private void cancelNotify() {
        int notifyTagId = 0;
        String notifyTag = "";
        if (TextUtils.isEmpty(groupType)) {
            notifyTagId = otherId;
            notifyTag = MessageHelper.NotificationTag_Chat_Group_No;
        } else {
            notifyTagId = groupId;
            notifyTag = MessageHelper.NotificationTag_Chat_GROUPBASE + groupType;
        }
        MessageHelper.cancelNotification(this, notifyTag, notifyTagId);
    }

    /**
     * 初始化聊天信息
     */
    private void initData() {
        // Runs at open and again on every resume so a notification posted while the chat was
        // visible is removed.
        cancelNotify();

        // Builds the same filter loadData builds with QueryBuilder: this user's rows, excluding
        // app_msg, and either both directions with the peer and no group type, or the given group
        // type and id.
        String sql = " user_id=" + currentUser.getUser_id();

        DBHelper.getSession(app.getApplicationContext(), true);
        sql += " and type<>'app_msg'";
        Object[] bindArgs;
        // The one-to-one branch needs no bind arguments; the group branch binds groupType through
        // the single placeholder while groupId is concatenated.
        if (TextUtils.isEmpty(groupType)) {
            sql += " and (receiver_id=" + otherId + " or sender_id=" + otherId + ") and group_type is null";
            bindArgs = new Object[0];
        } else {
            sql += " and group_type=? and group_id=" + groupId;
            bindArgs = new Object[]{groupType};
        }
        // One UPDATE marks every matching message as viewed (view_status 1), so unread counts for
        // this conversation drop to zero on entry.
        dao.getDatabase().execSQL("update msg set view_status = 1 where " + sql, bindArgs);

        // Refreshes the conversation summary row, then broadcasts chatMsgView with the
        // conversation keys so list screens can update their counts.
        MessageHelper.saveMsgGroup("im_msg", appCode, groupType, groupId, groupName, otherId, app);
        String[] keys = {"groupType", "groupId", "otherId", "userId"};
        String[] values = {groupType, groupId == null ? null : groupId.toString(), otherId == null ? null : otherId.toString(), currentUser.getUser_id().toString()};
        BroadcastHelper.getInstance().sendNativeBroadcast(ChatActivity.this, "com.priberel.teacher.chatMsgView", keys, values);
    }

    /**
     * Loads the next older page: the offset is the number of rows already in msgList, so with 40
     * loaded the query returns the 41st to 60th newest messages (msg_time descending, then
     * create_time).
     */
    @SuppressWarnings("rawtypes")
    private void loadData(boolean isReceiveBroadCast) {
        // The name reads as a page number but the value is a row count used directly as the query
        // offset.
        int page = msgList == null ? 0 : msgList.size();

        WhereCondition where_sql_common = MsgDao.Properties.User_id.eq(currentUser.getUser_id());

        MsgDao dao = DBHelper.getSession(app.getApplicationContext(), true).getMsgDao();

        // The filter is combined step by step: user id, not app_msg, then either one-to-one
        // direction with no group type or matching group type and id.
        QueryBuilder<Msg> builder = dao.queryBuilder();
        where_sql_common = builder.and(where_sql_common, MsgDao.Properties.Type.notEq("app_msg"));
        if (TextUtils.isEmpty(groupType)) {
            where_sql_common = builder.and(where_sql_common, builder.or(MsgDao.Properties.Receiver_id.eq(otherId), MsgDao.Properties.Sender_id.eq(otherId)), MsgDao.Properties.Group_type.isNull());
        } else {
            where_sql_common = builder.and(where_sql_common, MsgDao.Properties.Group_type.eq(groupType), MsgDao.Properties.Group_id.eq(groupId));
        }

        // Looks up at most one draft row for this conversation with the same filter plus
        // content_type "draft"; null when none exists.
        draftMsg = dao.queryBuilder().where(where_sql_common, MsgDao.Properties.Content_type.eq("draft")).limit(1).unique();

        // Fetches up to 20 rows; an empty result leaves the list unchanged.
        List<Msg> list = builder.where(where_sql_common).orderDesc(MsgDao.Properties.Msg_time, MsgDao.Properties.Create_time).limit(20).offset(page).list();
        chatListAdapter.addData(list, true);
        if (list.size() > 0) {
            // With a non-empty page the list is positioned at index list.size() with a 50 dp top
            // offset; e.g. a page of 20 rows selects row 20.
            lv_chat.setSelectionFromTop(list.size(), DensityHelper.dip2px(this, 50));
        }

        // Ends the pull-to-refresh spinner started by the gesture that led to onRefresh.
        swipeRefreshLayout.setRefreshing(false);

        // Broadcast-triggered reloads skip receipts because the chatMsg branch of Receiver already
        // handled the receipt for the new message.
        if (!isReceiveBroadCast) {
            read(list);
        }
    }

    /**
     * Sends read receipts for unread incoming text, location and image messages in the given list;
     * voice, file and video rows are acknowledged when opened instead.
     */
    @SuppressWarnings("rawtypes")
    private void read(List<Msg> list) {
        List<Msg> LastUnReadInList = new ArrayList<Msg>();
        for (Msg msg : list) {
            String contentType = msg.getContent_type();
            // A message counts as unread here when its direction is "in" and play_status is 0.
            if (msg.getDirectiond().equals("in") && msg.getPlay_status() == 0 && (contentType.equals("text") || contentType.equals("location") || contentType.equals("image"))) {
                LastUnReadInList.add(msg);
            }
        }

        if (LastUnReadInList.size() > 0) {
            // Sorts ascending by server id so receipt ids go out oldest first; the comparator does
            // not return 0 for equal ids.
            Collections.sort(LastUnReadInList, new Comparator<Msg>() {
                @Override
                public int compare(Msg msg1, Msg msg2) {
                    return msg1.getServer_id() > msg2.getServer_id() ? 1 : -1;

                }
            });

            // In groups one receipt request is sent per sender, because readMsg sends a single
            // receiverId per request; in one-to-one chats one request carries the whole list.
            if (!TextUtils.isEmpty(groupType)) {
                // Records a sender id whenever it differs from the previous message's sender; e.g.
                // senders A, A, B give [A, B], and each recorded id then gets a request with all
                // of that sender's messages.
                List<Integer> senderIdList = new ArrayList<Integer>();
                Integer senderId = 0;
                for (Msg msg : LastUnReadInList) {
                    if (senderId.intValue() != msg.getSender_id().intValue()) {
                        senderId = msg.getSender_id();
                        senderIdList.add(senderId);
                    }
                }
                for (Integer sender_id : senderIdList) {
                    List<Msg> senderMsgs = new ArrayList<Msg>();
                    for (Msg msg : LastUnReadInList) {
                        if (sender_id.intValue() == msg.getSender_id().intValue()) {
                            senderMsgs.add(msg);
                        }
                    }
                    readMsg(null, senderMsgs);
                }
            } else {
                // readMsg takes the receiverId from the last message in the list.
                readMsg(null, LastUnReadInList);
            }
        }
    }

    /**
     * Pull-to-refresh waits one second on the main handler, then loads the next older page;
     * loadData clears the spinner.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData(false);
            }
        }, 1000);
    }

    /**
     * When returning from the background, receipts are sent for messages that arrived meanwhile
     * and the queue is cleared; the notification is cleared on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // isBackground is set only by the chatMsg branch of Receiver, so a resume without an
        // intervening incoming message skips this block.
        if (isBackground) {
            Utility.DebugMsg("应用回到前台运行");
            isBackground = false;
            if (screenMsgList.size() > 0) {
                read(screenMsgList);
            }
            screenMsgList.clear();
        }
        cancelNotify();
    }

    /**
     * Tracks screen state: screen-off marks isScreen and stops voice playback; screen-on clears
     * the flag without sending receipts, which wait for the unlock event.
     */
    private void initScreen() {
        screenHelper = new ScreenListenerHelper(this);
        screenHelper.begin(new ScreenListenerHelper.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                Utility.DebugMsg("开屏");
                isScreen = false;
            }

            // Stopping audio on lock also marks the playing message as played (2).
            @Override
            public void onScreenOff() {
                Utility.DebugMsg("锁屏");
                isScreen = true;
                stopAudio();
            }

            // After unlock, queued receipts are sent now unless the app is also in the background,
            // in which case onResume sends them.
            @Override
            public void onUserPresent() {
                Utility.DebugMsg("解锁");
                isScreen = false;
                if (!isBackground && screenMsgList.size() > 0) {
                    read(screenMsgList);
                    screenMsgList.clear();
                }
            }
        });
    }

    /**
     * Registers for the app's chat and file actions plus headset plug, becoming-noisy and
     * Bluetooth ACL events; onDestroy unregisters it.
     */
    private void initReceiver() {
        receiver = new ChatActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.orgStructChange");
        filter.addAction("com.priberel.teacher.sendChatMsgSuccess");
        filter.addAction("com.priberel.teacher.sendChatMsgFail");
        filter.addAction("com.priberel.teacher.chatMsg");
        filter.addAction("com.priberel.teacher.chatMsgView");
        filter.addAction("com.priberel.teacher.chatMsgCall");
        filter.addAction("com.priberel.teacher.chatFileStart");
        filter.addAction("com.priberel.teacher.chatFileProgress");
        filter.addAction("com.priberel.teacher.chatFileFinish");
        filter.addAction("com.priberel.teacher.chatFileFail");
        filter.addAction("com.priberel.teacher.attachmentDownloadFinishById");
        filter.addAction("com.priberel.teacher.groupDelete");
        // Wired headset and Bluetooth events keep isInsertEar and isBloothEar current for the
        // route choice in playOrStopVoice.
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(receiver, filter);
    }

    /**
     * Initial Bluetooth check: returns at once without an adapter or with Bluetooth off; otherwise
     * checks HEADSET, then A2DP, then HEALTH for a connected state.
     */
    private void getConnectBt() {
        BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
        if (blueadapter == null || !blueadapter.isEnabled()) {
            Utility.DebugMsg("蓝牙没开启");
            return;
        }
        // getProfileConnectionState returns a state constant, not a boolean; STATE_CONNECTED is
        // compared against below.
        int headset = blueadapter.getProfileConnectionState(BluetoothProfile.HEADSET);

        int headphone = blueadapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int helath = blueadapter.getProfileConnectionState(BluetoothProfile.HEALTH);

        // bind stays -1 when none of the three profiles reports STATE_CONNECTED; otherwise it
        // holds that STATE_CONNECTED value and is passed as the profile argument to
        // getProfileProxy.
        int bind = -1;
        if (headset == BluetoothProfile.STATE_CONNECTED) {
            bind = headset;
        } else if (headphone == BluetoothProfile.STATE_CONNECTED) {
            bind = headphone;
        } else if (helath == BluetoothProfile.STATE_CONNECTED) {
            bind = helath;
        }
        if (bind != -1) {
            // The proxy answers asynchronously; isBloothEar becomes true only if the proxy lists
            // at least one connected device.
            blueadapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                    if (mDevices != null && mDevices.size() > 0) {
                        for (BluetoothDevice device : mDevices) {
                            Utility.DebugMsg("蓝牙设备已连接");
                            isBloothEar = true;
                        }
                    } else {
                        Utility.DebugMsg("蓝牙设备未连接");
                    }
                }

                public void onServiceDisconnected(int profile) {
                }
            }, bind);
        }
    }

    /**
     * One-shot location callback: dismisses the progress dialog, validates the fix, sends it as a
     * location message, and stops the client in finally so a tap yields one result.
     */
    class ChatLocationListener implements BDLocationListener {
        LocationClient client;
        private ProgressDialog pd;

        /**
         * pd may be null; the client is kept so it can be stopped after the first callback.
         */
        public ChatLocationListener(LocationClient client, ProgressDialog pd) {
            this.client = client;
            this.pd = pd;
        }

        /**
         * Failures are thrown as exceptions whose message starts with a code ("0," or "1,") and
         * are shown in a long toast.
         */
        public void onReceiveLocation(BDLocation location) {
            try {
                // The dialog is dismissed through the handler because this callback is not assumed
                // to run on the main thread.
                if (pd != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, ChatActivity.this);
                        }
                    });
                }

                // Rejects a fix whose latitude and longitude are both Double.MIN_VALUE, or both 0.
                if ((location.getLatitude() == Double.MIN_VALUE && location.getLongitude() == Double.MIN_VALUE) || (location.getLatitude() == 0d && location.getLongitude() == 0d)) {
                    throw new Exception("0,位置返回结果无效");
                }

                // Only GPS, network, offline and cache fix types are accepted; any other type is
                // thrown as an error.
                int locationType = location.getLocType();
                if (locationType != BDLocation.TypeGpsLocation && locationType != BDLocation.TypeNetWorkLocation && locationType != BDLocation.TypeOffLineLocation && locationType != BDLocation.TypeCacheLocation) {
                    throw new Exception("1,位置信息类型无效");
                }

                // Content is "longitude,latitude,android", e.g. "116.4,39.9,android"; onMsgClick
                // splits it back in that order and passes the third part as the coordinate source
                // tag.
                String content = location.getLongitude() + "," + location.getLatitude() + ",android";
                sendLocationMsg(content);
            } catch (Exception error) {
                try {
                    ApplicationHelper.toastLong(ChatActivity.this, "获取位置信息失败：" + error.getMessage());
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            } finally {
                // Stop errors are swallowed so a failing stop cannot hide the result handling
                // above.
                try{
                    client.stop();
                }catch(Exception ex){
                    //ignore
                }
            }
        }
    }

    /**
     * Stops voice only when the last played message is marked playing (1); it is then set to
     * played (2), saved, and the list redrawn.
     */
    private void stopAudio() {
        if (lastPlayMsg != null && lastPlayMsg.getPlay_status() != null && lastPlayMsg.getPlay_status() == 1) {
            Utility.DebugMsg("关闭语音");
            lastPlayMsg.setPlay_status(2);
            dao.update(lastPlayMsg);
            MediaHelper.StopVoicePlay(ChatActivity.this);
            chatListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Wires the input bar, voice recorder, app grid and message list; it must run before loadData
     * and before any method that touches kv_bar or chatListAdapter.
     */
    public void findView() {
        swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
        // Supplies emoticon data to the keyboard bar; EmoticonsUtils is a sibling in this package.
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Adds a fixed toolbar button whose click calls kv_bar.del() on the input.
        View toolbg_AnimationIMG = layoutInflater.inflate(R.layout.view_toolbtn_right_simple, null);
        toolbg_AnimationIMG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kv_bar.del();
            }
        });
        kv_bar.addFixedView(toolbg_AnimationIMG, true);

        // Voice recordings are written under the current user's cache directory in "voice/".
        kv_bar.setAudioRecorder(new AudioRecorder(currentUser.getCacheDir() + "voice/", this));
        // Recording and playback are coordinated here: starting a recording stops current
        // playback, and a finished recording is sent as a voice file message.
        kv_bar.setRecordListener(new RecordButton.RecordListener() {

            @Override
            public void recordStart() {

                // Same stop sequence as stopAudio: mark the playing message played, save it, stop
                // the player, redraw.
                if (lastPlayMsg != null && lastPlayMsg.getPlay_status() != null && lastPlayMsg.getPlay_status() == 1) {
                    lastPlayMsg.setPlay_status(2);
                    dao.update(lastPlayMsg);
                    MediaHelper.StopVoicePlay(ChatActivity.this);
                    chatListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void recordEnd(final String mediaPath, final int seconds) {
                // Posted to the main handler because sendFileMsg updates the adapter and the input
                // view.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendFileMsg(mediaPath, "voice", seconds);
                    }
                });
            }
        });

        // Builds the grid of extra functions shown in the keyboard bar's expandable panel, four
        // columns wide.
        View appView = layoutInflater.inflate(R.layout.view_apps, null);
        kv_bar.add(appView);
        GridView appsGrid = (GridView) appView.findViewById(R.id.gv_apps);
        appsGrid.setNumColumns(4);
        ArrayList<AppBean> appBeanList = new ArrayList<AppBean>();

        // Names and icons are parallel resource arrays; entry i of each becomes AppBean i, whose
        // id equals its grid position.
        String[] appNameArray = getResources().getStringArray(R.array.apps_func);
        String[] appIconArray = getResources().getStringArray(R.array.apps_func_icon);

        int lenght = appNameArray.length;
        // Group chats drop the last entry and show the group-call icon on the new last one; e.g.
        // with 8 entries, positions 0 to 6 are shown and position 6 uses "group_call".
        if (!TextUtils.isEmpty(groupType)) {
            lenght = appNameArray.length - 1;
            appIconArray[lenght - 1] = "group_call"; //群组会话去掉最后一项，并改用群组通话图标
        }

        // Grid position equals the array index, which the click switch below relies on.
        for (int i = 0; i < lenght; i++) {
            AppBean bean = new AppBean();
            bean.setId(i);
            bean.setIcon(appIconArray[i]);
            bean.setFuncName(appNameArray[i]);
            appBeanList.add(bean);
        }
        // Positions: 0 photo picker (up to 9), 1 camera, 2 file picker (up to 9), 3 location, 4
        // barcode scan, 5 video recording, 6 voice call, 7 video call; several are refused by
        // isWorking while a call service runs.
        appsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 7 never appears in group chats because the last grid entry is dropped
                // there.
                switch (position) {
                    case 0: //photo
                        MediaHelper.SelectorPhoto(ChatActivity.this, 9, true);
                        break;
                    case 1: //camera
                        if (!isWorking()) {
                            MediaHelper.CatchPicture(ChatActivity.this, true);
                        }
                        break;
                    case 2: //file
                        MediaHelper.SelectorFiles(ChatActivity.this, 9, true, false, true);
                        break;
                    case 3: //location
                        // A fresh location client is created per tap; its listener stops it after
                        // the first fix.
                        LocationClient client = LocationHelper.GetLocationClient(ChatActivity.this, 0, true);
                        ProgressDialog pd = UIHelper.showLoadingDialog(ChatActivity.this, "正在获取位置，请稍候....");
                        client.registerLocationListener(new ChatLocationListener(client, pd));
                        client.start();
                        break;
                    case 4: //barscanner
                        if (!isWorking()) {
                            MediaHelper.BarcodeScanner(ChatActivity.this);
                        }
                        break;
                    case 5: //video
                        if (!isWorking()) {
                            Intent intent = new Intent(ChatActivity.this, VideoActivity.class);
                            startActivityForResult(intent, MediaHelper.ActivityRequestCode.VideoRecord.value());
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                        break;
                    case 6: //chatVoice
                        // GetNetState returning "no" means no network; the alert is posted to run
                        // after the click handling.
                        if (DeviceHelper.GetNetState(app.getApplicationContext()).equals("no")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(ChatActivity.this, "当前网络不可用,请检查网络设置");
                                }
                            });
                        } else {
                            // One-to-one voice calls start ConverseActivity directly; group calls
                            // open SelectCallerListActivity with an unsaved message template
                            // carrying this conversation's addressing.
                            if (TextUtils.isEmpty(groupType)) {
                                onConverse("语音");
                            } else {
                                if (!isWorking()) {
                                    // createNewSendMsg is used only as a template here; nothing is
                                    // inserted into the database or list.
                                    Msg sendMsg = createNewSendMsg();
                                    Intent intent = new Intent(ChatActivity.this, SelectCallerListActivity.class);
                                    intent.putExtra("groupId", groupId.toString());
                                    intent.putExtra("groupType", groupType);
                                    intent.putExtra("type", "selectUsers");
                                    intent.putExtra("msg", sendMsg);
                                    startActivity(intent);
                                }
                            }
                        }

                        break;
                    // Video calls go through onConverse in both chat kinds.
                    case 7: //chatVideo

                        if (DeviceHelper.GetNetState(app.getApplicationContext()).equals("no")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(ChatActivity.this, "当前网络不可用,请检查网络设置");
                                }
                            });
                        } else {
                            onConverse("视频");
                        }

                        break;
                }
            }
        });
        AppsAdapter appsAdapter = new AppsAdapter(ChatActivity.this, appBeanList);
        appsGrid.setAdapter(appsAdapter);


        // Toolbar items 3, 4 and 5 open the matching panel page; other positions are ignored.
        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                if (position == 3) {
                    kv_bar.show(3);
                } else if (position == 4) {
                    kv_bar.show(4);
                } else if (position == 5) {
                    kv_bar.show(5);
                }
            }
        });

        // Emoticon page callbacks; none of them changes state.
        kv_bar.getEmoticonsPageView().addIViewListener(new IView() {
            @Override
            public void onItemDisplay(EmoticonBean bean) {
            }

            @Override
            public void onItemClick(EmoticonBean bean) {
                bean.getEventType();
            }

            @Override
            public void onPageChangeTo(int position) {
            }
        });

        // Keyboard height changes scroll to the newest message, and the send button sends the
        // typed text as a text message.
        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {

            // Called on open, close and resize of the soft keyboard or panel.
            @Override
            public void OnKeyBoardStateChange(int state, int height) {
                scrollToEnd();
            }

            @Override
            public void OnSendBtnClick(String msg) {
                sendTextMsg(msg);
            }

            @Override
            public void OnMultimediaBtnClick() {
            }

            @Override
            public void OnVideoBtnClick() {
            }


        });

        // Tracks scroll state so automatic scrolling pauses during user interaction.
        lv_chat = (ListView) this.findViewById(R.id.list_msg);
        lv_chat.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 0 is idle, 1 is touch scroll and 2 is fling; a touch scroll also collapses the
                // expanded input panel.
                switch (scrollState) {
                    case 0:
                        isLvChatScrolling = false;
                        break;
                    case 1:
                        isLvChatScrolling = true;
                        kv_bar.hideAutoView();
                        break;
                    case 2:
                        isLvChatScrolling = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // The adapter keeps a reference to msgList, so later changes to the list show after
        // notifyDataSetChanged.
        chatListAdapter = new ChattingListAdapter(ChatActivity.this, msgList);
        lv_chat.setAdapter(chatListAdapter);
    }

    /**
     * Called from a call-record row: an unviewed record (play_status 0) is first marked viewed
     * (2), then a new call of the same type is started.
     */
    public void onConverse(String type, int position) {

        if (!isWorking()) {
            Msg msg = msgList.get(position);
            // The database update is local only; no receipt is sent for call records.
            if (msg.getPlay_status() == 0) {
                msg.setPlay_status(2);
                dao.update(msg);
                chatListAdapter.notifyDataSetChanged();
            }
            onConverse(type);
        }
    }

    /**
     * Records a "call" message in this conversation, then opens ConverseActivity as the caller
     * with that message's local id as sendId.
     */
    public void onConverse(String type) {
        if (!isWorking()) {
            // The content is "发起" + type + "通话", so "语音" and "视频" give the two call record texts.
            Msg msg = updateCall("发起" + type + "通话");

            Intent intent = new Intent(ChatActivity.this, ConverseActivity.class);
            // The otherId extra carries the peer id for one-to-one chats and the group id for
            // groups; groupType tells the two apart.
            intent.putExtra("otherId", TextUtils.isEmpty(groupType) ? otherId : groupId);
            intent.putExtra("sendId", msg.getId());
            intent.putExtra("type", type);
            intent.putExtra("groupType", groupType);
            intent.putExtra("isReceiver", false);
            // Type "视频" uses the video-call request code; any other type uses the audio-call code.
            int requestCode = MediaHelper.ActivityRequestCode.AudioCall.value();
            if (type.equals("视频")) {
                requestCode = MediaHelper.ActivityRequestCode.VideoCall.value();
            }

            startActivityForResult(intent, requestCode);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            kv_bar.hideAutoView();
        }
    }

    /**
     * A running FloatService is taken to mean a call is in progress; the user is told with a toast
     * and callers abort.
     */
    private boolean isWorking() {
        String webRtcIsWork = "com.priberel.teacher.ui.webrtc.FloatService";
        boolean isWork = ServiceHelper.isServiceWork(this, webRtcIsWork);
        if (isWork) {
            Toast.makeText(this, "当前正在通话中,无法使用此功能", Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every branch runs only for RESULT_OK; cancelled pickers and calls change nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request codes 1000 to 1002 are local to this class; the others come from
        // MediaHelper.ActivityRequestCode.
        if (resultCode == Activity.RESULT_OK) {
            // Forward: a new outgoing message for the selected conversation is built from
            // lastForwardMsg's content and file fields; it is stored but not added to this list,
            // since the target may be another conversation.
            if (requestCode == 1000) { //选择要转发的会话列表
                String groupType = intent.getStringExtra("groupType");
                String groupIdValue = intent.getStringExtra("groupId");
                String groupName = intent.getStringExtra("groupName");
                String otherIdStr = intent.getStringExtra("otherId");

                // The template's addressing is overwritten below with the selected target;
                // app_code and record_id are cleared.
                final Msg msg = createNewSendMsg();
                msg.setGroup_name(groupName);
                msg.setType(lastForwardMsg.getType());
                msg.setApp_code(null);
                msg.setRecord_id(null);
                msg.setContent(lastForwardMsg.getContent());
                msg.setContent_type(lastForwardMsg.getContent_type());
                msg.setGroup_id(TextUtils.isEmpty(groupIdValue) ? null : Integer.valueOf(groupIdValue));
                msg.setGroup_type(groupType);
                msg.setReceiver_id(TextUtils.isEmpty(otherIdStr) ? null : Integer.valueOf(otherIdStr));
                msg.setTransfer_status(1);
                msg.setFile_transferred_size(0l);
                msg.setFile_path(lastForwardMsg.getFile_path());
                msg.setFile_size(lastForwardMsg.getFile_size());
                msg.setSeconds(lastForwardMsg.getSeconds());

                // Outgoing sources reuse their thumbnail; incoming images get a new 100 dp
                // thumbnail from the local file; anything else is sent without a thumbnail.
                if (lastForwardMsg.getDirectiond().equals("out")) {
                    msg.setThumbnail(lastForwardMsg.getThumbnail());
                    msg.setThumbnail_size(lastForwardMsg.getThumbnail_size());
                    msg.setThumbnail_path(lastForwardMsg.getThumbnail_path());
                    msg.setThumbnail_transfer_status(lastForwardMsg.getThumbnail_transfer_status());
                    msg.setThumbnail_transferred_size(lastForwardMsg.getThumbnail_transferred_size());
                } else if (lastForwardMsg.getContent_type().equals("image")) {
                    String thumbnailPath = BitmapHelper.compressBitmap(ChatActivity.this, currentUser.getUser_id().toString(), lastForwardMsg.getFile_path(), "timg", DensityHelper.dip2px(ChatActivity.this, 100), DensityHelper.dip2px(ChatActivity.this, 100), false);
                    msg.setThumbnail(1);
                    msg.setThumbnail_path(thumbnailPath);
                    msg.setThumbnail_transfer_status(2);
                    msg.setThumbnail_size(FileHelper.getFileSize(thumbnailPath));
                    msg.setThumbnail_transferred_size(msg.getThumbnail_size());
                } else {
                    msg.setThumbnail(0);
                }

                // The row is stored before the send so the send helpers can report on it by local
                // id.
                dao.insert(msg);

                // im_file messages go through the upload path, all others through the chat-message
                // path; the "forwarded" toast is shown after the call returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (msg.getType().equals("im_file")) {
                            MessageHelper.sendFile(app, msg);
                        } else {
                            MessageHelper.sendChatMsg(app, msg);
                        }
                        ApplicationHelper.toastShort(ChatActivity.this, "已转发");
                    }
                }).start();
            } else if (requestCode == 1001) { //查看群聊信息

                // The group-info screen can ask this chat to close by returning isFinish true.
                boolean isFinish = intent.getBooleanExtra("isFinish", false);
                if (isFinish) {
                    finish();
                }
            } else if (requestCode == 1002) { //saveAs网盘

                // Save to net disk: the chosen folder and visibility flag are sent with the
                // remembered message's server id.
                int look = intent.getIntExtra("look", 0);
                int folderId = intent.getIntExtra("folderId", 0);

                HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                args.put("folderId", folderId);
                args.put("msgId", currentAsMsg.getServer_id());
                NetdiskUtil util = new NetdiskUtil(this);
                // Result codes: 0 success toast, -1 alert with the message, -2 long toast only
                // when a message is present; the listener hops to the main thread first.
                util.saveAsNetdisk(look, args, new NetdiskUtil.OnNetdiskResultListener() {
                    @Override
                    public void onResult(final int code, final String message) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (code == 0) {
                                    Toast.makeText(ChatActivity.this, "已成功保存到网盘", Toast.LENGTH_SHORT).show();
                                } else if (code == -1) {
                                    ApplicationHelper.Alert(ChatActivity.this, message);
                                } else if (code == -2) {
                                    if (!TextUtils.isEmpty(message)) {
                                        Toast.makeText(ChatActivity.this, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                });
            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                // Each selected photo's original path is sent as its own image message, in picker
                // order.
                if (intent != null && intent.getExtras() != null) {
                    @SuppressWarnings("unused")
                    String type = intent.getExtras().getString("type");
                    @SuppressWarnings("unchecked")
                    List<PhotoModel> photos = (List<PhotoModel>) intent.getExtras().getSerializable("photos");
                    if (photos == null || photos.isEmpty()) {
                        return;
                    }

                    // Each image gets its own thumbnail and upload thread in sendFileMsg.
                    for (PhotoModel model : photos) {
                        String filePath = model.getOriginalPath();
                        sendFileMsg(filePath, "image", null);
                    }
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()) {
                // The camera's output path is read back from stored state, then compressed to fit
                // 1024 by 1024 as jpg before sending.
                String currentPhotoPath = CommonUtils.query(app.getApplicationContext(), MediaHelper.PicturePath);
                String newPicturePath = BitmapHelper.compressBitmap(ChatActivity.this, app.getCurrentUser(false).getUser_id().toString(), currentPhotoPath, "jpg", 1024, 1024, false);
                sendFileMsg(newPicturePath, "image", null);
            } else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                // Local files are sent first as "file" messages, then net-disk files are sent one
                // at a time.
                if (intent != null) {
                    @SuppressWarnings("unchecked")
                    List<String> filePathList = (List<String>) intent.getSerializableExtra("data");
                    for (String filePath : filePathList) {
                        sendFileMsg(filePath, "file", null);
                    }
                    // Net-disk entries are not uploaded; sendFileFromNetDisk asks the server to
                    // send the stored file, with a 100 ms pause on the main thread between
                    // requests.
                    if (intent.hasExtra("netdisk")) {
                        @SuppressWarnings("unchecked")
                        List<NetDiskInfo> list = (List<NetDiskInfo>) intent.getSerializableExtra("netdisk");
                        for (NetDiskInfo info:list){
                            sendFileFromNetDisk(info);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Utility.DebugError(e);
                            }
                        }
                    }
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.BarScanner.value()) {
                // A barcode scan result is sent as an ordinary text message.
                String nickName = intent.getExtras().getString("value");
                sendTextMsg(nickName);
            } else if (requestCode == MediaHelper.ActivityRequestCode.VideoRecord.value()) {
                String path = intent.getExtras().getString("path");
                int seconds = intent.getExtras().getInt("second", 0);
                // A recording that reports 0 seconds is not sent.
                if (seconds != 0) {
                    sendFileMsg(path, "video", seconds);
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.AudioCall.value()) {
                String value = intent.getStringExtra("content");
            } else if (requestCode == MediaHelper.ActivityRequestCode.VideoCall.value()) {
                String value = intent.getStringExtra("content");
            }
        }
    }

    /**
     * Creates, stores and shows an outgoing "call" record, updates the conversation summary, and
     * returns the row so its id can go to ConverseActivity.
     */
    private Msg updateCall(final String content) {
        final Msg msg = createNewSendMsg();
        msg.setType("im_msg");
        msg.setContent(content);
        msg.setContent_type("call");
        dao.insert(msg);
        chatListAdapter.addData(msg, true, false);
        scrollToEnd();

        // Updates the conversation summary so the record appears in the conversation list.
        MessageHelper.saveMsgGroup("im_msg", appCode, groupType, groupId, groupName, otherId, app);
        BroadcastHelper.getInstance();
        // The empty payload makes this activity's own Receiver return early for chatMsgCall.
        BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.chatMsgCall", "");
        return msg;
    }

    public void onListViewItemClick(View view) {
        kv_bar.hideAutoView();
    }

    /**
     * Template file record for this conversation with category "聊天"; the chatFileFinish branch
     * adds type, path, size and name before inserting it.
     */
    private File_record createFileRecordMsg() {
        File_record record = new File_record();
        record.setId(Utility.GetGUID());
        record.setOrg_id(currentUser.getOrg_id());
        record.setUser_id(currentUser.getUser_id());
        record.setOther_id(otherId);
        record.setGroup_id(groupId);
        record.setGroup_type(groupType);
        record.setGroup_name(groupName);
        record.setCreate_time(new Date());
        record.setCategory("聊天");
        return record;
    }

    /**
     * Base for every outgoing message: addressing comes from this activity's fields, the local id
     * is a GUID, and callers set type, content_type and content.
     */
    public Msg createNewSendMsg() {
        Msg msg = new Msg();

        msg.setGroup_id(groupId);
        msg.setGroup_type(groupType);
        msg.setGroup_name(groupName);
        msg.setApp_code(appCode);
        msg.setCreate_time(new Date());
        msg.setDirectiond("out");
        // The local GUID is the key the Receiver uses to match send and file broadcasts back to
        // this row.
        msg.setId(Utility.GetGUID());
        // msg_time comes from server time so ordering in loadData matches server-side messages.
        msg.setMsg_time(ServerHelper.GetServerTime(app));
        msg.setOrg_id(currentUser.getOrg_id());
        msg.setReceiver_id(otherId);
        msg.setRecord_id(recordId);
        msg.setSender_id(currentUser.getUser_id());
        msg.setSender_name(currentUser.getName());
        msg.setSender_sex(currentUser.getSex());
        msg.setSender_head_id(currentUser.getHead_id());
        msg.setTransfer_status(MessageHelper.Transfer_status_working);
        msg.setUser_id(currentUser.getUser_id());
        // Outgoing messages start as viewed (1) and played (2), so read() and unread counts ignore
        // them.
        msg.setView_status(1);
        msg.setPlay_status(2);
        return msg;
    }

    /**
     * Empty text is ignored; otherwise the row is stored and shown first, then sent off the main
     * thread.
     */
    public void sendTextMsg(final String content) {
        if (!TextUtils.isEmpty(content)) {
            final Msg textMsg = createNewSendMsg();
            textMsg.setType("im_msg");
            textMsg.setContent(content);
            textMsg.setContent_type("text");
            // Stored before sending so a later sendChatMsgSuccess or sendChatMsgFail broadcast can
            // find the row by id.
            dao.insert(textMsg);
            chatListAdapter.addData(textMsg, true, false);

            scrollToEnd();
            kv_bar.clearEditText();

            // Network work runs on a plain thread; the outcome arrives through broadcasts.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageHelper.sendChatMsg(app, textMsg);
                }
            }).start();
        }
    }

    /**
     * Same flow as sendTextMsg with content_type "location"; the content format is built by
     * ChatLocationListener.
     */
    public void sendLocationMsg(final String content) {
        if (!TextUtils.isEmpty(content)) {
            final Msg textMsg = createNewSendMsg();
            textMsg.setType("im_msg");
            textMsg.setContent(content);
            textMsg.setContent_type("location");
            dao.insert(textMsg);
            chatListAdapter.addData(textMsg, true, false);

            scrollToEnd();
            kv_bar.clearEditText();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageHelper.sendChatMsg(app, textMsg);
                }
            }).start();
        }
    }

    /**
     * Builds an im_file message: content is the file name, file size is read from disk, and images
     * get a local thumbnail before the upload starts.
     */
    public void sendFileMsg(String filePath, String content_type, Integer seconds) {
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(content_type)) {
            final Msg fileMsg = createNewSendMsg();
            // The displayed content is only the file name; the full path goes in file_path.
            fileMsg.setContent(FileHelper.getFileName(filePath));
            fileMsg.setType("im_file");
            fileMsg.setContent_type(content_type);
            fileMsg.setFile_path(filePath);
            fileMsg.setSeconds(seconds);
            fileMsg.setFile_size(FileHelper.getFileSize(filePath));
            fileMsg.setFile_transferred_size(0l);

            // Images get a thumbnail scaled to 100 dp; its status is set to 2 and its transferred
            // size to its full size, and width and height are taken from the thumbnail.
            if (content_type.equals("image")) {
                String thumbnailPath = BitmapHelper.compressBitmap(ChatActivity.this, currentUser.getUser_id().toString(), filePath, "timg", DensityHelper.dip2px(ChatActivity.this, 100), DensityHelper.dip2px(ChatActivity.this, 100), false);
                // Dimensions are read from the thumbnail file's bounds, so the stored width and
                // height are the thumbnail's, not the original's.
                final BitmapFactory.Options opts = BitmapHelper.getBitmapOptions(thumbnailPath);
                fileMsg.setWidth(opts.outWidth);
                fileMsg.setHeight(opts.outHeight);
                fileMsg.setThumbnail(1);
                fileMsg.setThumbnail_path(thumbnailPath);
                fileMsg.setThumbnail_transfer_status(2);
                fileMsg.setThumbnail_size(FileHelper.getFileSize(thumbnailPath));
                fileMsg.setThumbnail_transferred_size(fileMsg.getThumbnail_size());
            } else {
                fileMsg.setThumbnail(0);
            }

            // Inserted and shown before the upload so chatFileStart, chatFileProgress and
            // chatFileFinish broadcasts can update it.
            dao.insert(fileMsg);
            chatListAdapter.addData(fileMsg, true, false);

            kv_bar.clearEditText();

            // Upload runs on its own thread; progress and completion come back as broadcasts.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageHelper.sendFile(app, fileMsg);
                }
            }).start();
            scrollToEnd();
        }
    }

    /**
     * Resets the row to working and resends by type; types other than im_file and im_msg are left
     * in working state without a send.
     */
    public void reSendMsg(final Msg msg) {
        msg.setTransfer_status(MessageHelper.Transfer_status_working);
        dao.update(msg);
        chatListAdapter.notifyDataSetChanged();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // im_file rows with location_addr set failed as net-disk sends; that field holds
                // the NetDiskInfo JSON saved by sendChatFromDiskFile, so the server-side send is
                // retried.
                if (msg.getType().equals("im_file")) {
                    // Other im_file rows are uploaded again from the local path.
                    if(!TextUtils.isEmpty(msg.getLocation_addr())){
                        NetDiskInfo info=Utility.CreateGson().fromJson(msg.getLocation_addr(), NetDiskInfo.class);
                        sendChatFromDiskFile(info,msg);
                    }else {
                        MessageHelper.sendFile(app, msg);
                    }
                } else if (msg.getType().equals("im_msg")) {
                    MessageHelper.sendChatMsg(app, msg);
                }
            }
        }).start();
    }

    /**
     * Messages without a server id cannot be fetched and are ignored; otherwise the row shows as
     * working until a file broadcast updates it.
     */
    public void downloadMsgFile(Msg msg) {
        // A null server id means the message was never confirmed by the server.
        if (msg.getServer_id() == null) {
            return;
        }
        msg.setTransfer_status(MessageHelper.Transfer_status_working);
        dao.update(msg);
        chatListAdapter.notifyDataSetChanged();

        // Results arrive through the chatFile* broadcasts handled in Receiver.
        IMHelper.receiveFile(app, msg.getServer_id(), msg.getFile_path(), 0);
    }

    /**
     * Incoming images open the gallery when downloaded and still on disk, and download otherwise;
     * isCurPageImg lets the finished download open the viewer.
     */
    @SuppressWarnings("unused")
    public void onImageClick(int position) {
        Msg msg = msgList.get(position);
        String directiond = msg.getDirectiond();
        int transfer_status = msg.getTransfer_status();

        // Incoming rows in working state fall through every branch and nothing happens.
        if (directiond.equals("in")) {
            isCurPageImg = true;
            if (transfer_status == MessageHelper.Transfer_status_success) {
                final File file = new File(msg.getFile_path());
                if (!file.exists()) {
                    downloadMsgFile(msg);
                } else {
                    browse(position);
                }
            } else if (transfer_status == MessageHelper.Transfer_status_no) {
                downloadMsgFile(msg);
            } else if (transfer_status == MessageHelper.Transfer_status_fail) {
                downloadMsgFile(msg);
            }
        } else { //out
            // Outgoing rows with a thumbnail (1) need their file on disk; a missing file triggers
            // a download before browsing.
            if (msg.getThumbnail() == 1) {
                final File file = new File(msg.getFile_path());
                if (!file.exists()) {
                    downloadMsgFile(msg);
                } else {
                    browse(position);
                }
            } else {
                browse(position);
            }
        }
    }

    /**
     * Dispatches a tap by content_type; rows of other types do nothing here.
     */
    @SuppressWarnings("unused")
    public void onMsgClick(final Msg msg) {
        String directiond = msg.getDirectiond();
        int transfer_status = msg.getTransfer_status();

        // Position of the tapped row, used as the start index for sequential voice playback.
        final int position = msgList.indexOf(msg);

        // Voice is refused during a call; incoming voice plays only after a successful download.
        if (msg.getContent_type().equals("voice")) {
            if (isWorking()) {
                return;
            }

            // Incoming voice in working state falls through and nothing happens.
            if (directiond.equals("in")) {
                if (transfer_status == MessageHelper.Transfer_status_success) {
                    // Unplayed voice starts a sequence from the tapped row onward; already played
                    // voice is toggled directly.
                    if (msg.getPlay_status() == 0) {
                        // Walks forward through msgList and plays each incoming, downloaded,
                        // unplayed voice message in turn.
                        voiceThread = new Thread() {
                            @Override
                            public void run() {
                                // play_status is re-read at each step, so messages marked played
                                // by earlier steps or by the user are skipped.
                                for (int i = position; i < msgList.size(); i++) {
                                    final Msg m = msgList.get(i);
                                    if (m.getDirectiond().equals("in") && m.getContent_type().equals("voice") && m.getPlay_status() == 0 && m.getTransfer_status() == MessageHelper.Transfer_status_success) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A null voiceThread means onDestroy ran, so posted
                                                // steps after that do nothing.
                                                if (voiceThread != null) {
                                                    readMsg(m);
                                                    playOrStopVoice(m);
                                                }
                                            }
                                        });
                                        try {
                                            // Waits the clip length plus half a second before the
                                            // next step; e.g. a 3-second clip waits 3500 ms.
                                            Thread.sleep(500 + m.getSeconds() * 1000);
                                        } catch (InterruptedException e) {
                                            Utility.DebugError(e);
                                        }
                                    }
                                }
                            }
                        };
                        voiceThread.start();
                    } else {
                        // A played message is toggled: it stops if it is playing and starts again
                        // if not.
                        playOrStopVoice(msg);
                    }
                } else if (transfer_status == MessageHelper.Transfer_status_no) {
                    downloadMsgFile(msg);
                } else if (transfer_status == MessageHelper.Transfer_status_fail) {
                    downloadMsgFile(msg);
                }
            } else {

                playOrStopVoice(msg);
            }

        } else if (msg.getContent_type().equals("image")) {
            // Incoming images open only after a successful download; outgoing ones open straight
            // from their local path.
            if (directiond.equals("in")) {
                if (transfer_status == MessageHelper.Transfer_status_success) {
                    browse(msg.getFile_path());
                } else if (transfer_status == MessageHelper.Transfer_status_no) {
                    downloadMsgFile(msg);
                } else if (transfer_status == MessageHelper.Transfer_status_fail) {
                    downloadMsgFile(msg);
                }
            } else {
                browse(msg.getFile_path());
            }
        } else if (msg.getContent_type().equals("file")) {
            // An incoming file is opened once downloaded, and a receipt is sent the first time
            // (play_status 0).
            if (directiond.equals("in")) {
                if (transfer_status == MessageHelper.Transfer_status_success) {
                    // A null type lets MediaHelper pick the viewer from the file itself.
                    openMsgFile(msg.getFile_path(), null);
                    if (msg.getPlay_status() == 0) {
                        readMsg(msg);
                    }
                } else if (transfer_status == MessageHelper.Transfer_status_no) {
                    downloadMsgFile(msg);
                } else if (transfer_status == MessageHelper.Transfer_status_fail) {
                    downloadMsgFile(msg);
                }
            } else {
                // Outgoing files whose local copy is gone are downloaded before they can be
                // opened.
                final File file = new File(msg.getFile_path());
                if (!file.exists()) {
                    downloadMsgFile(msg);
                } else {
                    openMsgFile(msg.getFile_path(), null);
                }
            }
        } else if (msg.getContent_type().equals("location")) {
            // Content is split on commas: longitude, latitude, then an optional source tag passed
            // to the converter.
            String loc[] = msg.getContent().split(",");
            // A non-numeric part throws NumberFormatException from parseDouble.
            LatLng latLng = LocationHelper.convertLocation(Double.parseDouble(loc[0]), Double.parseDouble(loc[1]), loc.length > 2 ? loc[2] : null);
            ApplicationHelper.openMap(ChatActivity.this, latLng.longitude, latLng.latitude);
        } else if (msg.getContent_type().equals("video")) {
            // Video playback is refused while a call is active.
            if (isWorking()) {
                return;
            }

            if (directiond.equals("in")) {
                if (transfer_status == MessageHelper.Transfer_status_success) {
                    playVideo(msg);
                } else if (transfer_status == MessageHelper.Transfer_status_no) {
                    downloadMsgFile(msg);
                } else if (transfer_status == MessageHelper.Transfer_status_fail) {
                    downloadMsgFile(msg);
                }
            } else {
                playVideo(msg);
            }
        }
    }

    /**
     * Asks the server to revoke the message by server id on a background thread; on success the
     * local row becomes a notice saying the user revoked a message.
     */
    public void revokeMsg(final int position) {
        final Msg msg = msgList.get(position);
        // The request runs off the main thread; all UI and database changes are posted back
        // through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ChatActivity.this), true);
                args.put("msgId", msg.getServer_id());
                try {
                    final HashMap<String, Object> resMap = (HashMap<String, Object>) ServerHelper.RequestService("sys", "chat/revokeMsg", args, Utility.GetApplication(ChatActivity.this));
                    // Code "0" means revoked; any other code shows the server's message when one
                    // is present.
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The row is kept but rewritten as an incoming notice, which
                                    // changes how it is drawn and what actions apply.
                                    msg.setDirectiond("in");
                                    msg.setContent_type("notice");
                                    msg.setContent("你撤回了一条消息");
                                    dao.update(msg);
                                    chatListAdapter.notifyDataSetChanged();

                                    MessageHelper.saveMsgGroup("im_msg", appCode, groupType, groupId, groupName, otherId, app);
                                    BroadcastHelper.getInstance();
                                    BroadcastHelper.sendNativeBroadcast(ChatActivity.this, "com.priberel.teacher.chatMsgView", "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Non-zero codes without a message produce no UI feedback beyond the debug
                        // log.
                        if (resMap.containsKey("message") && resMap.get("message") != null) {
                            Utility.DebugMsg(resMap.get("message").toString());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(ChatActivity.this, resMap.get("message").toString());
                                }
                            });
                        }
                    }
                } catch (final Exception e) {
                    // Network or parsing errors are shown in a short toast with the exception
                    // text.
                    Utility.DebugError(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChatActivity.this, "撤回失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * File messages need their local file before opening RenXinSendActivity; other messages are
     * passed as they are.
     */
    public void sendRenxin(Msg item) {
        if (item.getType().equals("im_file")) {
            File sourceFile = new File(item.getFile_path());
            if (!sourceFile.exists()) {
                ApplicationHelper.Alert(ChatActivity.this, "文件不存在");
                return;
            }
        }
        Intent intent = new Intent(ChatActivity.this, RenXinSendActivity.class);
        intent.putExtra("chatMsg", item);
        startActivity(intent);
    }

    /**
     * Remembers the message for request 1002 and lets the user pick a net-disk folder.
     */
    public void saveAsNetdisk(Msg msg) {
        currentAsMsg = msg;

        Intent intent = new Intent(ChatActivity.this, SelectDiskFileActivity.class);
        intent.putExtra("type", "saveFile");
        startActivityForResult(intent, 1002);
    }

    /**
     * Opens the per-member receipt list for group messages; in one-to-one chats this does nothing.
     */
    public void onViewMsgStatusList(int position) {
        Msg msg = msgList.get(position);
        // The server id, group id and type identify the message for the receipt list.
        if (!TextUtils.isEmpty(groupType)) {
            Intent intent = new Intent(this, MsgReceiveListActivity.class);
            intent.putExtra("serverId", msg.getServer_id());
            intent.putExtra("groupId", groupId.toString());
            intent.putExtra("groupType", groupType);
            startActivity(intent);
        }
    }

    /**
     * Single-message receipt, e.g. when a voice, file or video message is opened.
     */
    public void readMsg(final Msg msg) {
        readMsg(msg, null);
    }

    /**
     * Two modes: with a list, one request acknowledges all listed messages; with reads null, one
     * request acknowledges msg alone. Local play_status is updated only after the server returns
     * code 0.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void readMsg(final Msg msg, final List<Msg> reads) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread; the request and its result handling never block the UI.
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ChatActivity.this), true);
                // An empty list returns without a request.
                if (reads != null) {
                    if (reads.size() < 1) {
                        return;
                    } else {
                        // Server ids are comma-joined in list order; e.g. ids 101, 102, 105 give
                        // "101,102,105".
                        String ids = "";
                        int receiverId = 0;
                        for (Msg msg : reads) {
                            if(!ids.equals("")){
                                ids+=",";
                            }
                            // Each pass overwrites receiverId, so the last message's sender is the
                            // one sent.
                            ids += msg.getServer_id();
                            // The receipt's receiverId is the original sender of the messages
                            // being acknowledged.
                            receiverId = msg.getSender_id();
                        }
                        args.put("msgId", ids);
                        args.put("receiverId", receiverId);

                        args.put("msgType", "chatMsg");
                    }
                } else {
                    // Text and location are sent as chatMsg, every other content type as fileMsg.
                    args.put("msgId", msg.getServer_id());
                    args.put("receiverId", msg.getSender_id());
                    String contentType = msg.getContent_type();
                    if (contentType.equals("text") || contentType.equals("location")) {
                        args.put("msgType", "chatMsg");
                    } else {
                        args.put("msgType", "fileMsg");
                    }
                }

                try {
                    Utility.DebugMsg("正在发送已读回执：" + Utility.CreateGson().toJson(args));
                    HashMap<String, Object> resultObj = (HashMap<String, Object>) ServerHelper.RequestService("sys", "readMsg", args, Utility.GetApplication(ChatActivity.this));
                    // Local state changes only on success; failures are logged and play_status
                    // stays 0, so a later tap or load retries.
                    if (resultObj.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Batch rows become played (2); a single voice message becomes
                                    // playing (1), matching the state playOrStopVoice gives it,
                                    // and other single messages become played.
                                    if (reads != null && reads.size() > 0) {
                                        for (Msg msg : reads) {
                                            msg.setPlay_status(2);
                                            dao.update(msg);
                                        }
                                    } else {
                                        if (msg.getContent_type().equals("voice")) {
                                            msg.setPlay_status(1);
                                        } else {
                                            msg.setPlay_status(2);
                                        }
                                        dao.update(msg);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Utility.DebugMsg("回执消息已经发送");
                            }
                        });

                    } else {
                        Utility.DebugMsg("回执失败：" + resultObj.get("message").toString());
                    }
                } catch (Exception e1) {
                    Utility.DebugError(e1);
                }
            }
        }).start();
    }

    /**
     * Removes the row from the database and list first, then cleans up read-status rows and
     * unshared attachment files.
     */
    public void deleteMsg(int position) {
        Msg msg = msgList.get(position);

        // Deleted before the reference checks below, so those queries no longer count this row.
        dao.delete(msg);
        msgList.remove(position);
        chatListAdapter.notifyDataSetChanged();

        // Updates the conversation summary, since the deleted message may have been the latest.
        MessageHelper.saveMsgGroup("im_msg", appCode, groupType, groupId, groupName, otherId, app);
        BroadcastHelper.getInstance();
        BroadcastHelper.sendNativeBroadcast(ChatActivity.this, "com.priberel.teacher.chatMsgView", "");

        try {
            // Outgoing messages other than call records drop this user's stored read status rows
            // for the server id.
            if (msg.getDirectiond().equals("out") && !msg.getContent_type().equals("call")) {
                QueryBuilder<Msg_read> deleteBuilder = session.getMsg_readDao().queryBuilder();
                deleteBuilder.where(deleteBuilder.and(Msg_readDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()), Msg_readDao.Properties.Msg_id.eq(msg.getServer_id()))).buildDelete().executeDeleteWithoutDetachingEntities();
            }
            // The attachment or thumbnail file is removed only if no other im_file row of this
            // user still points to the same path, e.g. an image forwarded twice keeps its file
            // until the last copy is deleted.
            if (msg.getType().equals("im_file") && !msg.getContent_type().equals("file")) { // delete attachment, no delete other file
                if (!TextUtils.isEmpty(msg.getFile_path())) {
                    // The lookup runs after the delete above, so it finds only other rows sharing
                    // the path.
                    List<Msg> msgList = dao.queryBuilder().where(MsgDao.Properties.User_id.eq(currentUser.getUser_id()), MsgDao.Properties.Type.eq("im_file"), MsgDao.Properties.User_id.eq(currentUser.getUser_id()), MsgDao.Properties.File_path.eq(msg.getFile_path())).list();
                    if (msgList.size() == 0) {
                        File file = new File(msg.getFile_path());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                if (!TextUtils.isEmpty(msg.getThumbnail_path())) {
                    List<Msg> msgList = dao.queryBuilder().where(MsgDao.Properties.User_id.eq(currentUser.getUser_id()), MsgDao.Properties.Type.eq("im_file"), MsgDao.Properties.User_id.eq(currentUser.getUser_id()), MsgDao.Properties.Thumbnail_path.eq(msg.getThumbnail_path())).list();
                    if (msgList.size() == 0) {
                        File file = new File(msg.getThumbnail_path());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception error) {
            Utility.DebugError(error);
        }
    }

    /**
     * Copies an image message's file into the shared image folder with a .jpg extension, e.g.
     * "photo.png" is saved as "photo.jpg".
     */
    public void saveImage(Msg item) {
        File sourceFile = new File(item.getFile_path());
        if (!sourceFile.exists()) {
            ApplicationHelper.Alert(ChatActivity.this, "图片文件不存在");
            return;
        }
        // Only the base name is kept; its extension is replaced below.
        String fileName = FileHelper.getFileName(item.getFile_path());
        String to = FileHelper.getDir("image/");
        fileName = FileHelper.getFileNameNoEx(fileName) + ".jpg";
        FileHelper.copyGeneralFile(item.getFile_path(), to, fileName);
        ApplicationHelper.toastShort(ChatActivity.this, "图片已成功保存到 " + to + fileName);
    }

    /**
     * File messages need their local file; the message is remembered and the target chooser opens
     * with request 1000.
     */
    public void forwardMsg(Msg msg) {
        if (msg.getType().equals("im_file")) {
            File sourceFile = new File(msg.getFile_path());
            if (!sourceFile.exists()) {
                ApplicationHelper.Alert(ChatActivity.this, "文件不存在");
                return;
            }
        }

        lastForwardMsg = msg;
        CommonUtils.launchActivityForResult(this, SelectChatActivity.class, 1000);
    }

    /**
     * Opens one local image in the image pager at index 0.
     */
    public void browse(final String imageUri) {
        List<String> imgs = new ArrayList<String>();
        imgs.add(imageUri);

        Intent intent = new Intent(this, WorkcircleImagePagerActivity.class);
        intent.putExtra("image_urls", (Serializable) imgs);
        intent.putExtra("image_index", 0);
        intent.putExtra("image_flag", "native");
        startActivity(intent);
    }

    /**
     * Opens the tapped image inside a gallery of every image message in this list whose file still
     * exists, in list order.
     */
    public void browse(int position) {
        List<String> imgs = new ArrayList<String>();
        String file_path = this.msgList.get(position).getFile_path();
        File file = new File(file_path);
        // A missing file for the tapped row stops here with an alert.
        if (!file.exists()) {
            ApplicationHelper.Alert(ChatActivity.this, "图片文件不存在");
            return;
        }

        // The gallery skips images whose files are gone, so ID is the index among existing files;
        // e.g. images at rows 2, 5 and 9 with row 5 missing give [2, 9], and tapping row 9 gives
        // ID 1.
        for (Msg msg : msgList) {
            if (msg.getContent_type().equals("image") && !TextUtils.isEmpty(msg.getFile_path())) {
                file = new File(msg.getFile_path());
                if (file.exists()) {
                    imgs.add(msg.getFile_path());
                }
            }
        }

        int ID = imgs.indexOf(file_path);
        Intent intent = new Intent(this, ShowImageActivity.class);
        intent.putExtra("image", (Serializable) imgs);
        intent.putExtra("ID", ID);
        intent.putExtra("isChatMsg", true);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Like browse(int) but mixing videos and images, and it requires a successful transfer and an
     * existing file for the tapped message.
     */
    public void browseImageVideo(Msg msg) {
        File file = null;
        if (!TextUtils.isEmpty(msg.getFile_path())) {
            file = new File(msg.getFile_path());
        }
        // Fails with a toast naming video or image when the file is missing, not fully
        // transferred, or the path is empty.
        if (file != null && file.exists() && msg.getTransfer_status() == MessageHelper.Transfer_status_success) {
            List<String> imgs = new ArrayList<String>();
            for (Msg m : msgList) {
                String ct = m.getContent_type();
                if (ct.equals("video") || ct.equals("image")) {
                    if (!TextUtils.isEmpty(m.getFile_path()) && new File(m.getFile_path()).exists()) {
                        imgs.add(m.getFile_path());
                    }
                }
            }
            // Index of the tapped file among the collected paths, used as the start page.
            int index = imgs.indexOf(msg.getFile_path());
            Intent intent = new Intent(this, BrowseActivity.class);
            intent.putExtra("path", (Serializable) imgs);
            intent.putExtra("page", index);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            if (msg.getContent_type().equals("video")) {
                Toast.makeText(this, "视频文件不存在", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "图片文件不存在", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Plays a local video after starting the media service; unread incoming videos get a receipt.
     */
    private void playVideo(Msg msg) {
        File file = null;
        if (!TextUtils.isEmpty(msg.getFile_path())) {
            file = new File(msg.getFile_path());
        }

        // Missing or empty paths produce an alert instead of playback.
        if (file != null && file.exists()) {
            ServiceHelper.startMediaService(this);
            Intent intent = new Intent(this, VideoPlayActivity.class);
            intent.putExtra("video_path", msg.getFile_path());
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // Outgoing videos and already played incoming ones send no receipt.
            if (msg.getDirectiond().equals("in")) {
                if (msg.getPlay_status() == 0) {
                    readMsg(msg);
                }
            }
        } else {
            ApplicationHelper.Alert(this, "播放失败,视频文件不存在");
        }
    }

    /**
     * Toggles voice playback for msg; only one message plays at a time, tracked through
     * lastPlayMsg and play_status.
     */
    private void playOrStopVoice(Msg msg) {
        File file = new File(msg.getFile_path());
        if (!file.exists()) {
            ApplicationHelper.Alert(ChatActivity.this, "播放失败,语音文件不存在");
            return;
        }
        try {
            // Route 2 when Bluetooth is connected, otherwise route 1 with a wired headset or when
            // the user's chatVoiceCall setting is true, otherwise route 0.
            int audioType = 0;
            if (isBloothEar) {
                audioType = 2;
            } else if (isInsertEar || Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())) {
                audioType = 1;
            }
            // Three cases: the tapped message is playing (stop it), another message is playing
            // (stop it, start this one), or nothing is playing (start this one).
            if (lastPlayMsg != null && lastPlayMsg.getPlay_status() != null && lastPlayMsg.getPlay_status() == 1) {
                // Messages are compared by local id, so the same row loaded twice still counts as
                // the same message.
                if (lastPlayMsg.getId().equals(msg.getId())) {
                    msg.setPlay_status(2);
                    dao.update(msg);
                    MediaHelper.StopVoicePlay(ChatActivity.this);
                } else {
                    // The old message is marked played before the new one becomes lastPlayMsg, so
                    // two rows never both show playing.
                    lastPlayMsg.setPlay_status(2);
                    dao.update(lastPlayMsg);
                    MediaHelper.StopVoicePlay(ChatActivity.this);
                    lastPlayMsg = msg;
                    msg.setPlay_status(1);
                    dao.update(msg);
                    MediaHelper.PlayVoiceFile(msg.getFile_path(), audioType, ChatActivity.this, voicePlayListener);
                    BroadcastHelper.getInstance();
                    BroadcastHelper.sendNativeBroadcast(ChatActivity.this, "com.priberel.teacher.chatMsgView", "");
                }
            } else {
                // Playback completion is reported to voicePlayListener, which marks the row
                // played.
                lastPlayMsg = msg;
                msg.setPlay_status(1);
                dao.update(msg);
                MediaHelper.PlayVoiceFile(msg.getFile_path(), audioType, ChatActivity.this, voicePlayListener);
                BroadcastHelper.getInstance();
                BroadcastHelper.sendNativeBroadcast(ChatActivity.this, "com.priberel.teacher.chatMsgView", "");
            }
            chatListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a local file with an external app; a missing file alerts, and a missing viewer or
     * start failure shows a toast.
     */
    private void openMsgFile(String filePath, String type) {
        File file = new File(filePath);
        if (!file.exists()) {
            ApplicationHelper.Alert(ChatActivity.this, "打开失败,文件不存在");
            return;
        }
        Intent intent = null;
        // An explicit type overrides the one MediaHelper would choose from the file.
        if (TextUtils.isEmpty(type)) {
            intent = MediaHelper.openFile(filePath);
        } else {
            intent = MediaHelper.openFile(filePath, type);
        }
        // A null intent means no handler could be determined for the file.
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (Exception error) {
                Utility.DebugError(error);
                ApplicationHelper.toastShort(ChatActivity.this, "没有找到适合的程序打开该文件，请先安装");
            }
        } else {
            ApplicationHelper.toastShort(ChatActivity.this, "没有找到适合的程序打开该文件，请先安装");
        }
    }

    /**
     * Sets up the more button: hidden for no items, a direct action for one item, a popup list for
     * several.
     */
    @Override
    public void createMoreMenu(List<Map<String, Object>> menuObj) {
        final Button btnMore = (Button) this.findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolButtonClick(btnMore);
            }
        });

        // Starts hidden with the default more icon; visibility is restored below only when there
        // are items.
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);

        // With no items the button stays invisible and its click handler is never reached.
        if (menuObj.size() == 0) {
            return;
        } else if (menuObj.size() == 1) {
            // A single item sets its image or text on the button and replaces the click listener
            // set above, so the popup is only shown when it was built.
            HashMap<String, Object> item = (HashMap<String, Object>) menuObj.get(0);
            Integer img = (Integer) item.get("img");
            // Items without an image show their text instead.
            if (img == null) {
                btnMore.setText(item.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable drawable = getResources().getDrawable(img);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, drawable, null);
            }
            // The item's own listener replaces the one that would show the popup.
            btnMore.setOnClickListener((View.OnClickListener) item.get("onClick"));
            btnMore.setVisibility(View.VISIBLE);
        } else {
            // Several items are shown as a popup list; each row runs the item's listener and
            // closes the popup while the activity is alive.
            View moreMenuView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView moreMenuListView = (ListView) moreMenuView.findViewById(R.id.list_moremenu);
            moreMenuList = menuObj;
            SimpleAdapter moreMenuAdapter = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu, new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            moreMenuListView.setAdapter(moreMenuAdapter);
            moreMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String, Object> item = moreMenuList.get(position);
                    ((View.OnClickListener) item.get("onClick")).onClick(view);
                    if (ChatActivity.this != null && !ChatActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }
            });
            // The popup is built once here and shown by onToolButtonClick under the button.
            popMoreMenu = new PopupWindow(moreMenuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            // A background drawable lets the outside-touch setting dismiss the popup on older
            // platform versions.
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The back button tells the message tab to come back, then saves the draft and finishes.
     */
    public void onToolButtonClick(View btn) {
        if (btn.getId() == R.id.btn_back) {
            BroadcastHelper.getInstance();
            BroadcastHelper.sendNativeBroadcast(ChatActivity.this, "com.priberel.teacher.rebackMessageTab", "");
            goBack();
        } else if (btn.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(btn, 0, 0);
        }
    }


    /**
     * Routes the base class's back callback through the draft-saving path.
     */
    @Override
    public void onBackKey() {
        goBack();
    }

    /**
     * The draft must be saved before finish so the text is not lost.
     */
    private void goBack() {
        clearTextDraft();
        finish();
    }

    /**
     * Keeps a single draft row per conversation: trimmed non-empty text updates or inserts it,
     * empty text deletes an existing one, and no draft with empty text changes nothing but the
     * final broadcast.
     */
    private void clearTextDraft() {
        String content = kv_bar.getEt_chat().getText().toString().trim();
        if (!TextUtils.isEmpty(content)) {
            // An existing draft is updated in place with new times so it sorts by the latest edit.
            if (draftMsg != null) {
                draftMsg.setCreate_time(new Date());
                draftMsg.setMsg_time(ServerHelper.GetServerTime(app));
                draftMsg.setContent(content);
                dao.update(draftMsg);
            } else {
                // New drafts are outgoing rows with content_type "draft" and transfer status "no",
                // so they are not sent.
                Msg msg = createNewSendMsg();
                msg.setTransfer_status(MessageHelper.Transfer_status_no);
                msg.setType("im_msg");
                msg.setContent(content);
                msg.setContent_type("draft");
                dao.insert(msg);
            }
            MessageHelper.saveMsgGroup("im_msg", appCode, groupType, groupId, groupName, otherId, app);
        } else if (draftMsg != null) {
            // Clearing the text removes the stored draft and refreshes the conversation summary.
            dao.delete(draftMsg);
            MessageHelper.saveMsgGroup("im_msg", appCode, groupType, groupId, groupName, otherId, app);
        }
        // The broadcast carries no message id, so this activity's own Receiver ignores it.
        BroadcastHelper.getInstance();
        BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.sendChatMsgFail", "");
    }

    /**
     * Releases the receiver and screen listener, stops sequential voice playback, and stops and
     * marks any last played voice message.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver is null only if setup failed before initReceiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        screenHelper.unregisterListener();
        // Interrupting ends the current sleep; clearing the field makes pending posted steps skip
        // playback.
        if (voiceThread != null) {
            voiceThread.interrupt();
            voiceThread = null;
        }
        // lastPlayMsg is marked played even if it had already finished.
        if (lastPlayMsg != null) {
            lastPlayMsg.setPlay_status(2);
            dao.update(lastPlayMsg);
            MediaHelper.StopVoicePlay(ChatActivity.this);
        }
    }

    /**
     * Posted to the list so it runs after pending layout, and skipped while the user is scrolling.
     */
    private void scrollToEnd() {
        lv_chat.post(new Runnable() {
            @Override
            public void run() {
                if (!isLvChatScrolling) {
                    lv_chat.setSelection(lv_chat.getBottom());
                }
            }
        });
    }

    /**
     * Scrolls to the end during the opening window; afterwards the result of
     * getLastVisiblePosition is not used.
     */
    public void refreshEnd(int changedCount) {
        // isOpening is true for about 1.2 s after onCreate.
        if (isOpening) {
            scrollToEnd();
        } else if (!isLvChatScrolling) {
            lv_chat.getLastVisiblePosition();
        }
    }

    /**
     * Sends a net-disk file without uploading it: a local file row is shown at once and the server
     * is asked to send the stored file.
     */
    public void sendFileFromNetDisk(final NetDiskInfo unit){
        // Path is the user's cache directory plus "netdisk/", the file's last_code and its name;
        // the file need not exist there.
        String localPath=app.getCurrentUser(false).getCacheDir() + "netdisk/" +unit.getLast_code() + "/" + unit.getName();
        final Msg fileMsg = createNewSendMsg();
        fileMsg.setContent(unit.getName());
        fileMsg.setType("im_file");
        fileMsg.setContent_type("file");
        fileMsg.setFile_path(localPath);
        fileMsg.setFile_size(unit.getLast_size());
        fileMsg.setFile_transferred_size(0l);
        fileMsg.setThumbnail(0);
        dao.insert(fileMsg);
        chatListAdapter.addData(fileMsg, true, false);
        kv_bar.clearEditText();
        scrollToEnd();
        sendChatFromDiskFile(unit,fileMsg);
    }

    /**
     * Asks the net-disk service to send the file into this conversation on a background thread,
     * then marks the row succeeded or failed.
     */
    private void sendChatFromDiskFile(final NetDiskInfo unit,final Msg fileMsg){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                    String method="personal/sendChat";
                    // A look value of 0 uses the personal space method, any other value the public
                    // one.
                    if(unit.getLook()!=0){
                        method="public/sendChat";
                    }
                    args.put("fileId", unit.getId());
                    // One-to-one chats address the peer; every other case sends group type and id.
                    if (TextUtils.isEmpty(groupType) && otherId != null) {
                        args.put("receiverId", otherId);
                    } else {
                        args.put("groupType", groupType);
                        args.put("groupId", groupId);
                    }
                    final HashMap<String, Object> resMap = (HashMap<String, Object>) ServerHelper.RequestService("netdisk", method, args, app);
                    // On failure the NetDiskInfo is stored as JSON in location_addr so reSendMsg
                    // can retry the same server-side send.
                    if (!resMap.get("code").toString().equals("0")) {
                        fileMsg.setTransfer_status(MessageHelper.Transfer_status_fail);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                chatListAdapter.notifyDataSetChanged();
                            }
                        });
                        // location_addr is reused here to hold retry data, not an address.
                        fileMsg.setLocation_addr(Utility.CreateGson().toJson(unit));
                        dao.update(fileMsg);
                        Utility.DebugMsg("来自网盘文件 " + unit.getName() + " 发送失败: \n" + resMap.get("message").toString());
                    }else{
                        // On success the server's message id and receiver count are stored on the
                        // main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    int msgId=Integer.parseInt(resMap.get("msgId").toString());
                                    int receiversCount=Integer.parseInt(resMap.get("receiversCount").toString());
                                    fileMsg.setServer_id(msgId);
                                    fileMsg.setReceivers_count(receiversCount);
                                    fileMsg.setTransfer_status(MessageHelper.Transfer_status_success);
                                    dao.update(fileMsg);
                                    chatListAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }catch(Exception ex){
                    // Any exception marks the row failed with the same retry data as a server-side
                    // failure.
                    ex.printStackTrace();
                    fileMsg.setTransfer_status(MessageHelper.Transfer_status_fail);
                    fileMsg.setLocation_addr(Utility.CreateGson().toJson(unit));
                    dao.update(fileMsg);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            chatListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 从服务器获取用户信息
     */
    private void getUserFromServer() {
        // Fetches the peer's profile, stores it in the local user table, and updates the cached
        // org map so names and avatars match the server.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The session is opened with the second argument false, unlike the session
                    // used for messages.
                    DaoSession userSession = DBHelper.getSession(ChatActivity.this, false);
                    Sys_userDao dao = userSession.getSys_userDao();
                    // Existing local user with this server id, or null; a new row is created only
                    // if the server returns the user.
                    final Sys_user[] user = new Sys_user[]{dao.queryBuilder().where(Sys_userDao.Properties.Server_id.eq(otherId)).limit(1).unique()};

                    HashMap<String, Object> args = new HashMap<String, Object>();
                    args.put("userId", otherId);

                    HashMap<String, Object> resultObj = (HashMap<String, Object>) ServerHelper.RequestService("sys", "user/get", args, app);
                    // Only code "0" updates anything; other codes and exceptions leave local data
                    // unchanged.
                    if (resultObj.get("code").toString().equals("0")) {
                        // Missing users get a fresh GUID row tied to the server id.
                        if (user[0] == null) {
                            user[0] = new Sys_user();
                            user[0].setId(Utility.GetGUID());
                            user[0].setServer_id(otherId);
                        }
                        HashMap<String, Object> userMap = (HashMap<String, Object>) resultObj.get("user");

                        user[0].setCode(userMap.get("code").toString());
                        user[0].setName(userMap.get("name").toString());
                        // Optional fields are copied only when present, so stored values are kept
                        // when the server omits them.
                        if (userMap.get("post") != null) {
                            user[0].setPost(userMap.get("post").toString());
                        }
                        if (userMap.get("motto") != null) {
                            user[0].setMotto(userMap.get("motto").toString());
                        }
                        if (userMap.get("email") != null) {
                            user[0].setEmail(userMap.get("email").toString());
                        }
                        if (userMap.get("mobile") != null) {
                            user[0].setMobile(userMap.get("mobile").toString());
                        }
                        if (userMap.get("sex") != null) {
                            user[0].setSex(Integer.valueOf(userMap.get("sex").toString()));
                        }
                        if (userMap.get("dep_id") != null) {
                            user[0].setDep_id(Integer.valueOf(userMap.get("dep_id").toString()));
                        }
                        if (userMap.get("dep_name") != null) {
                            user[0].setDep_name(userMap.get("dep_name").toString());
                        }
                        // A head id also triggers the avatar check for this user.
                        if (userMap.get("head_id") != null) {
                            user[0].setHead_id(Integer.valueOf(userMap.get("head_id").toString()));
                            ServerHelper.CheckUserHead(app, otherId.toString(), userMap);
                        }

                        // insertOrReplace handles both the new and the existing row.
                        dao.insertOrReplace(user[0]);

                        // The cached org map is looked up under "users" first, then "friends";
                        // only a found entry is updated and saved.
                        HashMap<String, Object> org = app.getOrg();
                        HashMap<String, Object> localUser = null;
                        // Keys in the org map are user ids as strings.
                        if (((HashMap<String, Object>) org.get("users")).containsKey(otherId.toString())) {
                            localUser = (HashMap<String, Object>) ((HashMap<String, Object>) org.get("users")).get(otherId.toString());
                        } else if (org.containsKey("friends")) {
                            localUser = (HashMap<String, Object>) ((HashMap<String, Object>) org.get("friends")).get(otherId.toString());
                        }
                        if (localUser != null) {
                            localUser.put("code", user[0].getCode());
                            localUser.put("name", user[0].getName());
                            localUser.put("sex", user[0].getSex());
                            localUser.put("head_id", user[0].getHead_id());
                            app.SaveOrgStruct();
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        }).start();
    }

    public void at(int id) {
        try {
            EditText et_chat = kv_bar.getEt_chat();
            int start = et_chat.getSelectionStart();
            String text = "@" + UserHelper.getUserNameById(id, ChatActivity.this, null) + " ";
            Editable editable = et_chat.getEditableText();
            // A cursor at the very end counts as outside, so append and insert give the same text
            // there.
            if (start < 0 || start >= editable.length()) {
                editable.append(text);
            } else {
                editable.insert(start, text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the platform default touch dispatch except that onUserInteraction is not called.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * The back key is consumed and goes through goBack so the draft is saved.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Receives app and system broadcasts registered in initReceiver and applies them to msgList,
     * the adapter and the audio route flags; it runs on the main thread.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Branches are exclusive; an action not listed does nothing.
            String action = intent.getAction();
            // The group name is recomputed but the title view is not updated in this branch.
            if (action.equals("com.priberel.teacher.orgStructChange")) {
                TextUtils.isEmpty(MessageHelper.getMsgGroupName(app, groupType, groupId, null, otherId));
            } else if (action.equals("com.priberel.teacher.sendChatMsgSuccess")) {
                // Finds the row by local id in "args" and stores the server id and receiver count
                // in memory before redrawing.
                String msgId = intent.getStringExtra("args");
                String serverId = intent.getStringExtra("serverId");
                String count = intent.getStringExtra("receiversCount");
                for (Msg msg : msgList) {
                    if (msg.getId().equals(msgId)) {
                        msg.setServer_id(Integer.parseInt(serverId));
                        msg.setReceivers_count(Integer.parseInt(count));
                        msg.setTransfer_status(MessageHelper.Transfer_status_success);
                        chatListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else if (action.equals("com.priberel.teacher.sendChatMsgFail")) {
                // An empty id, as sent by clearTextDraft, skips the search.
                String msgId = intent.getStringExtra("args");
                if (!TextUtils.isEmpty(msgId)) {
                    for (Msg msg : msgList) {
                        if (msg.getId().equals(msgId)) {
                            msg.setTransfer_status(MessageHelper.Transfer_status_fail);
                            chatListAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            } else if (action.equals("com.priberel.teacher.chatMsg")) {
                // Incoming or synced message: ignored unless it belongs to this conversation;
                // otherwise queued or acknowledged, the list reloads from the first page, and the
                // message is marked viewed.
                isCurPageImg = false;
                String msgObjStr = intent.getStringExtra("args");
                Msg msg = Utility.CreateGson().fromJson(msgObjStr, Msg.class);
                // One-to-one accepts only ungrouped messages from the peer, or from the current
                // user to the peer; e.g. with peer 7, sender 7 passes, sender 9 is dropped.
                if (TextUtils.isEmpty(groupType)) {
                    if (!TextUtils.isEmpty(msg.getGroup_type()) || (otherId.intValue() != msg.getSender_id().intValue() && (msg.getSender_id().intValue() != currentUser.getUser_id().intValue() || msg.getReceiver_id().intValue() != otherId.intValue()))) {
                        return;
                    }
                } else {
                    if (msg.getGroup_type() == null || !msg.getGroup_type().equals(groupType) || groupId.intValue() != msg.getGroup_id().intValue()) {
                        return;
                    }
                }
                String contentType = msg.getContent_type();
                String directiond = msg.getDirectiond();
                // While locked or in the background the message is queued for a later receipt;
                // background also sets isBackground so onResume flushes it.
                if (isScreen || ApplicationHelper.isBackground(ChatActivity.this)) {
                    if (ApplicationHelper.isBackground(ChatActivity.this)) {
                        Utility.DebugMsg("当前应用处于后台运行中");
                        screenMsgList.add(msg);
                        isBackground = true;
                    } else {
                        Utility.DebugMsg("当前应用处于锁屏状态");
                        screenMsgList.add(msg);
                    }
                } else if (directiond.equals("in") && msg.getPlay_status() == 0 && (contentType.equals("text") || contentType.equals("location") || contentType.equals("image"))) {
                    readMsg(msg);
                }
                // A message carrying a group name renames the title.
                if (!TextUtils.isEmpty(msg.getGroup_name())) {
                    title = msg.getGroup_name();
                    titleView.setText(title);
                }
                // true tells loadData not to send receipts for the reloaded page, since this
                // message was handled above.
                boolean isReceiveBroadCast = true;

                // Clearing the list makes loadData read the newest page again, at offset 0.
                msgList.clear();
                loadData(isReceiveBroadCast);


                // scrollToEnd posts to the list, so calling it from this thread after 200 ms still
                // touches the view on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                        scrollToEnd();
                    }
                }).start();

                // Marks the new message viewed locally and in the summary, then announces the view
                // with the conversation keys.
                msg.setView_status(1);
                dao.update(msg);

                MessageHelper.saveMsgGroup(msg.getType(), appCode, groupType, groupId, title, otherId, app);
                String[] keys = {"groupType", "groupId", "otherId", "userId"};
                String[] values = {groupType, groupId == null ? null : groupId.toString(), otherId == null ? null : otherId.toString(), currentUser.getUser_id().toString()};
                BroadcastHelper.getInstance().sendNativeBroadcast(ChatActivity.this, "com.priberel.teacher.chatMsgView", keys, values);
            } else if (action.equals("com.priberel.teacher.chatMsgView")) {
                // With a message payload, the matching row takes the new content and type, is
                // marked viewed, and its local attachment file is deleted; without one the list is
                // just redrawn.
                String msgObjStr = intent.getStringExtra("args");
                if (msgObjStr != null && !TextUtils.isEmpty(msgObjStr)) {
                    Msg msg = Utility.CreateGson().fromJson(msgObjStr, Msg.class);
                    for (Msg item : msgList) {
                        if (item.getId().equals(msg.getId())) {
                            item.setContent_type(msg.getContent_type());
                            item.setContent(msg.getContent());
                            chatListAdapter.notifyDataSetChanged();
                            item.setView_status(1);
                            dao.update(item);

                            MessageHelper.saveMsgGroup(item.getType(), appCode, groupType, groupId, title, otherId, app);
                            BroadcastHelper.getInstance();
                            BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.chatMsgView", "");

                            try {
                                if (item.getType().equals("im_file") && !TextUtils.isEmpty(item.getFile_path())) {
                                    File file = new File(item.getFile_path());
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            } catch (Exception error) {
                                Utility.DebugError(error);
                            }
                            break;
                        }
                    }
                }
                chatListAdapter.notifyDataSetChanged();
            } else if (action.equals("com.priberel.teacher.chatMsgCall")) {
                // Empty args (as sent by updateCall) are ignored; "group_call" adds the message in
                // "value"; anything else updates content and play_status of the matching call row.
                String msgObjStr = intent.getStringExtra("args");
                if (TextUtils.isEmpty(msgObjStr)) {
                    return;
                } else if (msgObjStr.equals("group_call")) {
                    // The message is added to the list but not stored by this branch.
                    String value = intent.getStringExtra("value");
                    Msg msg = Utility.CreateGson().fromJson(value, Msg.class);
                    chatListAdapter.addData(msg, true, false);
                } else {
                    // Matching is by local id; unknown ids change nothing.
                    Msg msg = Utility.CreateGson().fromJson(msgObjStr, Msg.class);
                    for (Msg item : msgList) {
                        if (item.getId().equals(msg.getId())) {
                            item.setContent(msg.getContent());
                            item.setPlay_status(msg.getPlay_status());
                            chatListAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            } else if (action.equals("com.priberel.teacher.chatFileStart")) {
                // Upload or download start: sets the size and status and resets transferred bytes
                // to 0 so progress starts from empty.
                String msgObjStr = intent.getStringExtra("args");
                Msg msg = Utility.CreateGson().fromJson(msgObjStr, Msg.class);
                for (Msg item : msgList) {
                    if (item.getId().equals(msg.getId())) {
                        item.setFile_size(msg.getFile_size());
                        item.setTransfer_status(msg.getTransfer_status());
                        item.setFile_transferred_size(0l);
                        chatListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else if (action.equals("com.priberel.teacher.chatFileProgress")) {
                // Updates transferred bytes only; the adapter computes the displayed progress.
                String msgObjStr = intent.getStringExtra("args");
                Msg msg = Utility.CreateGson().fromJson(msgObjStr, Msg.class);
                for (Msg item : msgList) {
                    if (item.getId().equals(msg.getId())) {
                        item.setFile_transferred_size(msg.getFile_transferred_size());
                        chatListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else if (action.equals("com.priberel.teacher.chatFileFinish")) {
                // Transfer finished: stores server id and receiver count, records success,
                // auto-opens incoming images or files, and logs a file record on success.
                String msgObjStr = intent.getStringExtra("args");
                Msg msg = Utility.CreateGson().fromJson(msgObjStr, Msg.class);
                // Counts rows before the match so the index can be passed to onImageClick.
                int recordPosition = 0;
                for (Msg item : msgList) {
                    if (item.getId().equals(msg.getId())) {
                        item.setServer_id(msg.getServer_id());
                        item.setReceivers_count(msg.getReceivers_count());

                        // A non-success file status may still report a finished thumbnail, which
                        // then becomes successful.
                        if (msg.getTransfer_status() == MessageHelper.Transfer_status_success) {
                            item.setFile_transferred_size(msg.getFile_transferred_size());
                            item.setTransfer_status(MessageHelper.Transfer_status_success);
                        } else {
                            if (msg.getThumbnail_transfer_status() == MessageHelper.Transfer_status_success) {
                                item.setThumbnail_transferred_size(msg.getFile_transferred_size());
                                item.setThumbnail_transfer_status(MessageHelper.Transfer_status_success);
                            }
                        }
                        // Incoming images open only if the user tapped them (isCurPageImg);
                        // incoming files open through onMsgClick, which also sends their receipt.
                        if (item.getDirectiond().equals("in")) {
                            if (item.getContent_type().equals("image") && isCurPageImg) {
                                onImageClick(recordPosition);
                            } else if (item.getContent_type().equals("file")) {
                                onMsgClick(item);
                            }
                        }
                        // Only successful transfers are recorded in the file history table.
                        if (item.getTransfer_status() == MessageHelper.Transfer_status_success) {
                            File_record fileRecord = createFileRecordMsg();
                            fileRecord.setType(item.getContent_type());
                            fileRecord.setFile_path(item.getFile_path());
                            fileRecord.setFile_size(item.getFile_transferred_size());
                            fileRecord.setFile_name(FileHelper.getFileName(item.getFile_path()));
                            recordDao.insert(fileRecord);
                        }
                        chatListAdapter.notifyDataSetChanged();
                        break;
                    }
                    // Incremented only for rows that did not match, since the match breaks out of
                    // the loop.
                    recordPosition++;
                }
            } else if (action.equals("com.priberel.teacher.chatFileFail")) {
                // Marks the matching row failed so the adapter can offer a resend.
                String msgObjStr = intent.getStringExtra("args");
                Msg msg = Utility.CreateGson().fromJson(msgObjStr, Msg.class);
                for (Msg item : msgList) {
                    if (item.getId().equals(msg.getId())) {
                        item.setTransfer_status(MessageHelper.Transfer_status_fail);
                        chatListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else if (action.equals("com.priberel.teacher.attachmentDownloadFinishById")) {
                // A download finished somewhere else; the list is redrawn so rows see the new
                // file.
                chatListAdapter.notifyDataSetChanged();
            } else if (action.equals("com.priberel.teacher.groupDelete")) {
                // The conversation's group was deleted, so the chat closes.
                finish();
            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // State 0 means unplugged; any other value means plugged in, which also stops
                // current playback.
                int state = intent.getIntExtra("state", 0);
                if (state == 0) {  // 拔出耳机
                    isInsertEar = false;
                } else {  //插入耳机
                    isInsertEar = true;
                    stopAudio();
                }
            } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Audio about to switch to the speaker: the wired headset flag is cleared and
                // playback stops.
                isInsertEar = false;
                stopAudio();
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // Any Bluetooth device connecting sets the flag, not only audio devices.
                Utility.DebugMsg("蓝牙已连接");
                isBloothEar = true;
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // Disconnection clears the flag, so playOrStopVoice no longer picks route 2.
                Utility.DebugMsg("蓝牙连接已断开");
                isBloothEar = false;
            }
        }
    }
}
