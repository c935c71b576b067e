/*
 * Shows one contact's profile. It looks the user up in the local Sys_user table by the server id
 * passed as the "userid" extra and shows that copy at once. It then fetches fresh data from the
 * "sys" / "user/get" service on a worker thread, saves it and redraws, with all view updates
 * posted through one Handler. A broadcast receiver redraws the avatar when a download carrying a
 * matching head id finishes, and flags on the signed-in user decide which bottom chat and message
 * rows appear. The rows support tap-to-dial or mail and long-press copy, and a single-entry "more"
 * button shares the card by SMS.
 */
package com.priberel.teacher.ui.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Sys_user;
import com.priberel.teacher.db.Sys_userDao;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.mail.MailHomeActivity;
import com.priberel.teacher.ui.mail.MailSendActivity;
import com.priberel.teacher.ui.mail.MailUtil;
import com.priberel.teacher.ui.renxin.RenXinSendActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewUserActivity extends BaseActivity {

    /**
     * 主用户ID
     */
    private int userId = -1;

    /**
     * 用户对象
     */
    private Sys_user user;

    /**
     * handler
     */
    private Handler handler;

    /**
     * 用户头像
     */
    private ImageView photo;

    /**
     * 用户名称、部门、邮箱、手机号码、工作职务、座右铭、短号
     */
    private TextView textUserName, textViewDepName, textViewEmail, textViewMobile, textViewPost, textViewMotto, tv_tel_short;

    /**
     * 网络状态
     */
    private TextView tv_netstatus;

    /**
     * 邮箱
     **/
    private LinearLayout meail;
    /**
     * 手机号码、短号、工作电话、家庭电话、其他电话
     **/
    private LinearLayout mobilePhone, mobileShortPhone, workPhone, homePhone, otherPhone;
    /**
     * Value texts for the work, home and other phone rows; only showUser fills them.
     */
    private TextView tv_tel_work;
    private TextView tv_tel_home;
    private TextView tv_tel_other;

    /**
     * 设置消息，显示隐藏
     **/
    private LinearLayout line_set_chat;
    /**
     * Bottom action bar; setBottomView hides it entirely when both chat and task messages are off,
     * and otherwise hides only ll_chat or ll_sendMsg.
     */
    private LinearLayout line_bootom;
    private LinearLayout ll_chat;
    private LinearLayout ll_sendMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_viewuser);
        //数据显示
        meail = findViewById(R.id.line_set_message);
        otherPhone = findViewById(R.id.ll_tel_other);
        homePhone = findViewById(R.id.ll_tel_home);
        workPhone = findViewById(R.id.ll_tel_work);
        mobileShortPhone = findViewById(R.id.ll_tel_short);
        mobilePhone = findViewById(R.id.ll_mobile);
        photo = findViewById(R.id.photo);
        textUserName = findViewById(R.id.username);
        textViewDepName = findViewById(R.id.dep);
        textViewEmail = findViewById(R.id.email);
        textViewMobile = findViewById(R.id.mobile);
        textViewPost = findViewById(R.id.post);
        textViewMotto = findViewById(R.id.motto);
        tv_tel_short = findViewById(R.id.tv_tel_short);
        tv_tel_work = findViewById(R.id.tv_tel_work);
        tv_tel_home = findViewById(R.id.tv_tel_home);
        tv_tel_other = findViewById(R.id.tv_tel_other);
        tv_netstatus = findViewById(R.id.netstatus);
        //底部设置聊天行和消息行
        line_set_chat = findViewById(R.id.line_set_chat);
        line_bootom = findViewById(R.id.line_bootom);
        //聊天点击
        ll_chat = findViewById(R.id.ll_chat);
        //消息发送
        ll_sendMsg = findViewById(R.id.ll_sendMsg);
        TextView txt_title = this.findViewById(R.id.txt_title);
        txt_title.setText("用户信息");
        // The index picks which user field a long press copies: 0 mobile, 1 short number, 2 work,
        // 3 home, 4 other phone, 5 email, matching the switch in setTextMsgLongClick.
        setTextMsgLongClick(mobilePhone, 0);
        setTextMsgLongClick(mobileShortPhone, 1);
        setTextMsgLongClick(workPhone, 2);
        setTextMsgLongClick(homePhone, 3);
        setTextMsgLongClick(otherPhone, 4);
        setTextMsgLongClick(meail, 5);
        // Must exist before showUser runs below, because showUser posts through it.
        handler = new Handler();
        userId = this.getIntent().getIntExtra("userid", -1);
        try {
            // The local copy is read first so the screen fills without waiting for the network;
            // limit(1).unique() yields one row or null when no row has this server id.
            final Sys_userDao dao = DBHelper.getSession(this, false)
                    .getSys_userDao();
            user = dao.queryBuilder()
                    .where(Sys_userDao.Properties.Server_id.eq(userId)).limit(1)
                    .unique();
            if (user != null) {
                showUser();
            }
            // The fetch runs off the UI thread and refreshes the same user field and table row;
            // its failures are only printed, leaving the cached display in place.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getUserFromServer(userId, dao);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception ex) {
            // A failure opening the database or querying skips both the cached display and the
            // server fetch, but the receiver, bottom view and menu below are still set up.
            Utility.DebugError(ex);
        }
        // 初始化接收器
        initReceiver();
        //控制底部布局显示、隐藏
        setBottomView();
        //分享名片
        ArrayList<Map<String, Object>> moreFucs = new ArrayList<Map<String, Object>>();
        Map<String, Object> moreFuc1 = new HashMap<String, Object>();
        moreFuc1.put("text", "分享名片");
        moreFuc1.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    shareCard();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        moreFucs.add(moreFuc1);
        createMoreMenu(moreFucs);
    }

    /**
     * 控制最下面的三行布局显示、隐藏
     */
    private void setBottomView() {

        // Traced: a disabled message centre or viewing one's own card hides the chat settings row;
        // then a task-message flag of 1 hides the whole bottom bar, otherwise only the chat entry.
        // On another user's card a chat flag of 1 acts the same way; with chat allowed but task
        // messages at 1, only ll_sendMsg goes. For example disable_chat 0 and disable_taskmsg 1
        // keep chat and hide send-message.
        Local_user curr_user = this.app.getCurrentUser(false);
        // A null flag counts as not disabled.
        Integer disable_taskmsg = curr_user.getDisable_taskmsg();
        Integer disable_chat = curr_user.getDisable_chat();
        if (Integer.valueOf(1).equals(curr_user.getDisable_msg_center())) {//禁用消息中心时隐藏聊天区域
            line_set_chat.setVisibility(View.GONE);
            if (disable_taskmsg != null && disable_taskmsg == 1) {
                line_bootom.setVisibility(View.GONE);
            } else {
                ll_chat.setVisibility(View.GONE);
            }
        } else if (userId == curr_user.getUser_id()) {//点自己查看信息时隐藏聊天区域
            line_set_chat.setVisibility(View.GONE);


            if (disable_taskmsg != null && disable_taskmsg == 1) {
                line_bootom.setVisibility(View.GONE);
            } else {
                ll_chat.setVisibility(View.GONE);
            }

        } else {//禁用客户端聊天时隐藏聊天区域
            // Comparing through Integer.valueOf(1).equals lets a null flag count as enabled
            // without unboxing it.
            if (Integer.valueOf(1).equals(disable_chat)) {
                line_set_chat.setVisibility(View.GONE);
                if (disable_taskmsg != null && disable_taskmsg == 1) {
                    line_bootom.setVisibility(View.GONE);
                } else {
                    ll_chat.setVisibility(View.GONE);
                }
            } else if (disable_taskmsg != null && disable_taskmsg == 1) {
                ll_sendMsg.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 设置长按复制
     *
     * @param tv
     * @param index
     */
    private void setTextMsgLongClick(LinearLayout tv, int index) {
        // The listener captures tv and index and reads user only when the dialog is confirmed, so
        // it copies whatever was loaded by that moment.
        tv.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                DialogHelper dh = new DialogHelper(tv.getContext(), "复制");
                dh.showDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        // With no local row and no server answer yet, confirming copies nothing.
                        if (user == null) {
                            return;
                        }
                        switch (index) {
                            case 0:
                                // Null or empty values are skipped, so copying is only attempted
                                // with real text.
                                if (!TextUtils.isEmpty(user.getMobile())) {
                                    Utility.CopyText(user.getMobile(), tv.getContext());
                                }
                                break;
                            case 1:
                                if (!TextUtils.isEmpty(user.getTel_short())) {
                                    Utility.CopyText(user.getTel_short(), tv.getContext());
                                }
                                break;
                            case 2:
                                if (!TextUtils.isEmpty(user.getTel_work())) {
                                    Utility.CopyText(user.getTel_work(), tv.getContext());
                                }
                                break;
                            case 3:
                                if (!TextUtils.isEmpty(user.getTel_home())) {
                                    Utility.CopyText(user.getTel_home(), tv.getContext());
                                }
                                break;
                            case 4:
                                if (!TextUtils.isEmpty(user.getTel_other())) {
                                    Utility.CopyText(user.getTel_other(), tv.getContext());
                                }
                                break;
                            case 5:
                                if (!TextUtils.isEmpty(user.getEmail())) {
                                    Utility.CopyText(user.getEmail(), tv.getContext());
                                }
                                break;

                        }
                    }
                });
                //长按事件已消费，不再触发点击事件
                return true;
            }
        });
    }

    /**
     * 从服务器获取用户信息
     *
     * @param userId
     * @param dao
     * @throws Exception
     */
    private void getUserFromServer(int userId, Sys_userDao dao)
            throws Exception {
        // Runs on the worker thread; exceptions propagate to the thread's catch, which only prints
        // them.
        HashMap<String, Object> pms = new HashMap<String, Object>();
        pms.put("userId", userId);
        HashMap<String, Object> rst = ServerHelper.RequestService("sys",
                "user/get", pms, app);
        // Only code "0" counts as success; any other code leaves user, the table and the
        // organisation cache untouched. A reply without "code" throws here.
        if (rst.get("code").toString().equals("0")) {
            // No local row existed, so a new entity is built with a fresh GUID as its local key
            // and the server id; insertOrReplace then adds it as a new row.
            if (this.user == null) {
                this.user = new Sys_user();
                user.setId(Utility.GetGUID());
                user.setServer_id(userId);
            }
            // The top-level department name is applied first; a "dep_name" inside the user map,
            // when present, overwrites it further down.
            if (rst.get("dep_name") != null) {
                user.setDep_name(rst.get("dep_name").toString());
            }
            HashMap<String, Object> u = (HashMap<String, Object>) rst
                    .get("user");
            // "code" and "name" are read without null checks, while the optional fields below are
            // set only when present, so a missing optional key keeps the previously cached value
            // instead of clearing it.
            user.setCode(u.get("code").toString());
            user.setName(u.get("name").toString());
            if (u.get("post") != null) {
                user.setPost(u.get("post").toString());
            }
            if (u.get("motto") != null) {
                user.setMotto(u.get("motto").toString());
            }
            if (u.get("email") != null) {
                user.setEmail(u.get("email").toString());
            }
            if (u.get("mobile") != null) {
                user.setMobile(u.get("mobile").toString());
            }
            if (u.get("tel_short") != null) {
                user.setTel_short(u.get("tel_short").toString());
            }
            if (u.get("tel_work") != null) {
                user.setTel_work(u.get("tel_work").toString());
            }
            if (u.get("tel_home") != null) {
                user.setTel_home(u.get("tel_home").toString());
            }
            if (u.get("tel_other") != null) {
                user.setTel_other(u.get("tel_other").toString());
            }
            if (u.get("sex") != null) {
                // Numeric fields are parsed from their string form, so a value such as "1.0"
                // throws NumberFormatException and skips the save.
                user.setSex(Integer.valueOf(u.get("sex").toString()));
            }
            if (u.get("dep_id") != null) {
                user.setDep_id(Integer.valueOf(u.get("dep_id").toString()));
            }
            if (u.get("dep_name") != null) {
                user.setDep_name(u.get("dep_name").toString());
            }
            if (u.get("head_id") != null) {
                user.setHead_id(Integer.valueOf(u.get("head_id").toString()));
                // The new head id is stored on user before CheckUserHead runs, so a later download
                // broadcast carrying this id matches in the receiver.
                ServerHelper.CheckUserHead(app, "" + userId, u);
            }
            if (u.get("netstatus") != null) {
                user.setNetstatus(u.get("netstatus").toString());
            }
            // Saved before redrawing so the next visit starts from the fresh copy; showUser posts
            // its work to the handler, so calling it here from the worker thread is allowed.
            dao.insertOrReplace(user);
            showUser();
            // 更新系统缓存
            HashMap<String, Object> org = app.getOrg();
            HashMap<String, Object> orgUsers = (HashMap<String, Object>) org
                    .get("users");
            HashMap<String, Object> orgUser = null;
            if (orgUsers.containsKey("" + userId)) {
                orgUser = (HashMap<String, Object>) orgUsers.get("" + userId);
            } else {
                if (app.getOrg().containsKey("friends")) {
                    HashMap<String, Object> friends = (HashMap<String, Object>) app
                            .getOrg().get("friends");
                    orgUser = (HashMap<String, Object>) friends.get(""
                            + userId);
                }

            }
            if (orgUser != null) {
                orgUser.put("code", this.user.getCode());
                orgUser.put("name", this.user.getName());
                orgUser.put("sex", this.user.getSex());
                orgUser.put("head_id", this.user.getHead_id());
                app.SaveOrgStruct();
            }

        }
    }

    /**
     * 显示用户信息
     */
    private void showUser() {
        //默认用户图标，根据性别确定图标
        final int defaultPhoto = user.getSex() == 0 ? R.drawable.online_0
                : R.drawable.online_1;
        // The default icon was chosen from sex just above: 0 gives online_0, any other value
        // online_1. Everything else is posted to the handler because this method is also called
        // from the worker thread.
        if (user != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //本地存在头像时显示头像，否则显示默认头像
                    String filePath = FileHelper
                            .getCacheDir("users/head")
                            + "/" + user.getHead_id() + ".timg";
                    // On one's own card the avatar comes from the "users/selfHead/" cache named by
                    // user id rather than "users/head" named by head id; for user 42 with head 7,
                    // that means 42.timg instead of 7.timg.
                    if (("" + userId).equals(app.getCurrentUser(false)
                            .getUser_id().toString())) {
                        filePath = FileHelper
                                .getCacheDir("users/selfHead/")
                                + userId + ".timg";
                    }
                    if (new File(filePath).exists()) {
                        // Scaled to 96x96 and given corner radius 2; a null from the rounding step
                        // falls back to the default icon at the same size and radius.
                        Bitmap bmp = BitmapHelper.zoomBitmap(filePath, 96, 96, false);
                        bmp = BitmapHelper.getRoundedCornerBitmap(bmp, 2.0F);
                        if (bmp == null) {
                            Bitmap defalutHeadBitmap = BitmapHelper.zoomBitmap(getResources(), defaultPhoto, 96, 96, false);
                            bmp = BitmapHelper.getRoundedCornerBitmap(defalutHeadBitmap, 2.0F);
                            photo.setImageBitmap(bmp);
                        } else {
                            photo.setImageBitmap(bmp);
                        }
                    } else {
                        Bitmap defalutHeadBitmap = BitmapHelper.zoomBitmap(getResources(), defaultPhoto, 96, 96, false);
                        defalutHeadBitmap = BitmapHelper.getRoundedCornerBitmap(defalutHeadBitmap, 2.0F);
                        photo.setImageBitmap(defalutHeadBitmap);
                    }
                    // Each field is set even when null, which TextView shows as empty text, so a
                    // value cleared on the server side displays blank.
                    textViewMobile.setText(user.getMobile());
                    tv_tel_short.setText(user.getTel_short());
                    tv_tel_work.setText(user.getTel_work());
                    tv_tel_home.setText(user.getTel_home());
                    tv_tel_other.setText(user.getTel_other());
                    textViewPost.setText(user.getPost());
                    textViewDepName.setText(user.getDep_name());
                    textViewEmail.setText(user.getEmail());
                    textViewMotto.setText(user.getMotto());
                    textUserName.setText(user.getName());
                    //网络状态
                    tv_netstatus.setText(user.getNetstatus());
                }
            });
        }
    }

    /**
     * 事件
     *
     * @param view
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            // The toolbar back returns RESULT_OK to a caller waiting for a result; the hardware
            // back in onBackKey finishes without setting it.
            setResult(RESULT_OK);
            goBack();
        } else if (view.getId() == R.id.btn_more) {
            // popMoreMenu exists only when more than one entry was given; with the single share
            // entry the button's listener is replaced, so its clicks go straight to shareCard.
            popMoreMenu.showAsDropDown(view, 0, 0);
        }
    }

    /**
     * 打电话
     *
     * @param view
     */
    public void onMobileClick(View view) {
        if (user == null)
            return;
        String mobile = null;
        // The tapped row's id picks the number; any other view leaves mobile null and nothing
        // happens.
        if (view.getId() == R.id.ll_mobile) {
            mobile = user.getMobile();
        } else if (view.getId() == R.id.ll_tel_short) {
            mobile = user.getTel_short();
        } else if (view.getId() == R.id.ll_tel_work) {
            mobile = user.getTel_work();
        } else if (view.getId() == R.id.ll_tel_home) {
            mobile = user.getTel_home();
        } else if (view.getId() == R.id.ll_tel_other) {
            mobile = user.getTel_other();
        }
        if (mobile != null && !TextUtils.isEmpty(mobile)) {
            // ACTION_DIAL only opens the dialer with the number filled in, so the user still has
            // to place the call.
            Uri uri = Uri.parse("tel:" + mobile);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
        }

    }

    /**
     * 聊天
     *
     * @param view
     */
    public void onChatClick(View view) {
        // Opens chat by the viewed user's id as a string with all other arguments null, then
        // finishes this screen so back returns to whatever was below it.
        ApplicationHelper.openChat(this, "" + userId, null, null, null, null,
                null);
        this.finish();
    }

    /**
     * 任务、消息
     *
     * @param view
     */
    public void onTaskClick(View view) {
        // Only the "isRebackMessage" flag is passed; the viewed user id is not sent to
        // RenXinSendActivity.
        Intent intent = new Intent(this, RenXinSendActivity.class);
        intent.putExtra("isRebackMessage", true);
        startActivity(intent);
        this.finish();
    }

    /**
     * 邮件
     *
     * @param view
     */
    public void onEmailClick(View view) {
        // Mail settings are stored per signed-in user under "<id>_mail", e.g. "42_mail" for user
        // 42; with none saved, the mail home screen opens instead of a compose screen.
        String mailStr = app.getCurrentUser(false).getUser_id() + "_mail";
        if (MailUtil.getData(this, mailStr) == null) {
            startActivity(new Intent(this, MailHomeActivity.class));
        } else {
            // Composing needs a loaded user with an address; the name and email are passed as
            // extras to prefill the recipient.
            if (user == null || TextUtils.isEmpty(user.getEmail())) {
                return;
            }
            Intent i = new Intent(this, MailSendActivity.class);
            i.putExtra("name", user.getName());
            i.putExtra("email", user.getEmail());
            startActivity(i);
        }

    }

    /**
     * 分享名片
     */
    public void shareCard() throws Exception {
        // Builds one "label：value" line per non-empty field in the order name, department, post,
        // mobile, email, short number; a user with only a name and mobile gives two lines. With no
        // user loaded the body stays empty.
        StringBuffer buf = new StringBuffer();
        if (user != null) {
            if (!TextUtils.isEmpty(user.getName())) {
                buf.append("姓名：");
                buf.append(user.getName());
                buf.append("\n");
            }
            if (!TextUtils.isEmpty(user.getDep_name())) {
                buf.append("部门：");
                buf.append(user.getDep_name());
                buf.append("\n");
            }
            if (!TextUtils.isEmpty(user.getPost())) {
                buf.append("职务：");
                buf.append(user.getPost());
                buf.append("\n");
            }
            if (!TextUtils.isEmpty(user.getMobile())) {
                buf.append("电话：");
                buf.append(user.getMobile());
                buf.append("\n");
            }
            if (!TextUtils.isEmpty(user.getEmail())) {
                buf.append("邮箱：");
                buf.append(user.getEmail());
                buf.append("\n");
            }
            if (!TextUtils.isEmpty(user.getTel_short())) {
                buf.append("内部小号：");
                buf.append(user.getTel_short());
                buf.append("\n");
            }
        }

        // "smsto:" with no recipient lets the messaging app ask for one; if no app handles it,
        // startActivity throws and the menu's handler only prints the error.
        Uri uri = Uri.parse("smsto:");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", buf.toString());
        startActivity(it);
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    /**
     * 返回
     */
    private void goBack() {
        finish();
    }

    /**
     * 注册头像下载完成的接收器
     */
    private void initReceiver() {
        // Registered for the whole life of the activity and removed in onDestroy; the action
        // string must equal the one used by the download-finished sender.
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter
                .addAction("com.priberel.teacher.attachmentDownloadFinishById");
        this.registerReceiver(receiver, filter);
    }

    private Receiver receiver;

    /**
     * Redraws only the avatar, and only when the "args" extra parsed as an integer equals the
     * viewed user's head id: args "7" with head id 7 redraws, "8" is ignored, and a non-numeric
     * value throws NumberFormatException inside onReceive.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent
                    .getAction()
                    .equals("com.priberel.teacher.attachmentDownloadFinishById")) {
                String args = intent.getStringExtra("args");
                if (user != null && !TextUtils.isEmpty(args)) {
                    final int defaultPhotoId = user.getSex() == 0 ? R.drawable.online_0
                            : R.drawable.online_1;
                    if (user.getHead_id() == Integer.parseInt(args)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Always reads the "users/head" cache by head id, with the same
                                // 96x96 scaling, rounding and default-icon fallback as showUser.
                                String filePath = FileHelper
                                        .getCacheDir("users/head")
                                        + "/"
                                        + user.getHead_id()
                                        + ".timg";
                                if (new File(filePath).exists()) {
                                    Bitmap bmp = BitmapHelper.zoomBitmap(filePath, 96, 96, false);
                                    bmp = BitmapHelper.getRoundedCornerBitmap(bmp, 2.0F);
                                    if (bmp == null) {
                                        Bitmap defalutHeadBitmap = BitmapHelper.zoomBitmap(getResources(), defaultPhotoId, 96, 96, false);
                                        bmp = BitmapHelper.getRoundedCornerBitmap(defalutHeadBitmap, 2.0F);
                                        photo.setImageBitmap(bmp);
                                    } else {
                                        photo.setImageBitmap(bmp);
                                    }
                                } else {
                                    Bitmap defalutHeadBitmap = BitmapHelper.zoomBitmap(getResources(), defaultPhotoId, 96, 96, false);
                                    defalutHeadBitmap = BitmapHelper.getRoundedCornerBitmap(defalutHeadBitmap, 2.0F);
                                    photo.setImageBitmap(defalutHeadBitmap);
                                }
                            }
                        });
                    }
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initReceiver; without it Android reports a leaked
        // receiver when the activity is destroyed.
        if (receiver != null) {
            this.unregisterReceiver(receiver);
        }
    }

    //=======更多菜单

    private PopupWindow popMoreMenu;

    @Override
    public void createMoreMenu(final List<Map<String, Object>> dataList) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        ((Button) btnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Default listener routes through onToolButtonClick to show the popup; the
                // single-entry branch below replaces it.
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.icon_more, 0);
        // Hidden until a branch below finds something to show.
        btnMore.setVisibility(View.INVISIBLE);
        if (dataList.size() == 0) {
            return;
        } else if (dataList.size() == 1) {
            // 只有1项，直接显示
            HashMap<String, Object> data = (HashMap<String, Object>) dataList
                    .get(0);
            Integer imgsrc = (Integer) data.get("img");
            // Without an image the label is shown with spaces removed, e.g. "分享 名片" becomes
            // "分享名片".
            if (imgsrc == null) {
                ((Button) btnMore).setText(data.get("text").toString()
                        .replaceAll(" ", ""));
                ((Button) btnMore).setCompoundDrawables(null, null, null, null);
            } else {
                ((Button) btnMore).setText("");
                Drawable img = getResources().getDrawable(imgsrc);
                // Bounds must be set by hand because setCompoundDrawables, unlike the
                // WithIntrinsicBounds variant, draws with the bounds it is given.
                img.setBounds(0, 0, img.getMinimumWidth(),
                        img.getMinimumHeight());
                ((Button) btnMore).setCompoundDrawables(null, null, img, null);
            }
            ((Button) btnMore).setOnClickListener((View.OnClickListener) data
                    .get("onClick"));
            btnMore.setVisibility(View.VISIBLE);
        } else if (dataList.size() > 1) {
            View moreMenu = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.popupwindow_moremenu, null);
            ListView list = (ListView) moreMenu.findViewById(R.id.list_moremenu);
            // SimpleAdapter binds each map's "img" and "text" to the row's image and text views.
            SimpleAdapter la = new SimpleAdapter(this, dataList,
                    R.layout.listview_moremenu, new String[]{"img", "text"},
                    new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            list.setAdapter(la);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Map<String, Object> data = dataList
                            .get(position);
                    View.OnClickListener onClick = (View.OnClickListener) data
                            .get("onClick");
                    // The entry's action runs first; the isFinishing check then skips dismissing
                    // when that action has already closed the activity.
                    onClick.onClick(view);
                    if (ViewUserActivity.this != null
                            && !ViewUserActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }
            });
            this.popMoreMenu = new PopupWindow(moreMenu, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            this.popMoreMenu.setFocusable(true);
            this.popMoreMenu.setOutsideTouchable(true);
            // A non-null background lets setOutsideTouchable close the popup on older Android
            // versions.
            this.popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }
}
