/*
 * Shows the members and settings of one chat group and lets the user manage it. The group's type
 * and id come from the launching intent. Department and role groups are built at once from the
 * organisation map in `app.getOrg()`. Every other type is fetched from the server on a background
 * thread, and `onDataDeal` then fills the grid on the UI thread. Every background job (load,
 * favourite, add member, quit, delete) hands its results back through the shared `handler`, so the
 * `elements` list, the adapter and the views are only changed on the UI thread. Other screens are
 * reached with request codes: 1000 for the user selector, 1001 for renaming and 1002 for removing
 * members.
 */
package com.priberel.teacher.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.db.Msg_groupDao;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.plugin.MeansGridView;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.notice.NoticeDetailActivity;
import com.priberel.teacher.ui.task.TaskDetailActivity;
import com.priberel.teacher.ui.webrtc.AndroidWebRtcClient;
import com.priberel.teacher.ui.widget.SlideSwitch;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 查看群聊
 */
public class VIewGroupChat extends BaseActivity implements SlideSwitch.SlideListener {
    private MeansGridView gridView;
    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI
     * thread; background threads use it for every view or list change.
     */
    private Handler handler;
    private EditText editGroupName;
    private FrameLayout loading;
    /**
     * Kept as the raw string from the intent; call checks parse it with Integer.parseInt, so a
     * non-numeric id throws there.
     */
    private String groupId;
    /**
     * One of "user", "temp", "app", "dep" or "role". It picks the title and decides whether data
     * is read from the local organisation map or requested from the server.
     */
    private String groupType;
    private LinearLayout ll_view, ll_app, ll_rename;
    private RelativeLayout rl_exit;
    private TextView rename, group_num, titleView;
    /**
     * Null for dep and role groups. Otherwise it is set by the server response and replaced by the
     * Group that the rename (1001) and delete-member (1002) screens return.
     */
    private Group group;
    /**
     * Only filled for "app" groups when the server response has an "app" entry; onViewDetialClick
     * reads it without a null check.
     */
    private App groupApp;
    private Local_user localUser;
    /**
     * The single list shared with the adapter. Member cells of type "user" come first, and for
     * owners of user or temp groups two trailing cells of type "btnAdd" and "btnDel" follow. It is
     * only ever cleared and refilled, never reassigned, because the adapter keeps this reference.
     */
    private ArrayList<Element> elements;
    private SlideSwitch slideSwitch;
    /**
     * Empty means the exit row does nothing. "delete" dissolves the group (owner of a user or temp
     * group) and "exit" leaves it (non-owner of a user or temp group). Set in onDataDeal.
     */
    private String currentExitType = "";

    GroupAddAdapter adapter;

    /**
     * Builds the screen in a fixed order: handler and list first, then views, then intent data,
     * then loading. The title falls back to the generic text when groupType is null or not one of
     * the five known types.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.view_group);
        handler = new Handler();
        // Must exist before initView, which gives this same list to the adapter.
        elements = new ArrayList<Element>();
        initView();
        Intent data = getIntent();
        groupType = data.getStringExtra("groupType");
        groupId = data.getStringExtra("groupId");
        // The current user is needed for owner checks and for the map of saved groups, which is
        // read and changed by several methods below.
        localUser = app.getCurrentUser(false);

        String title = "查看群组";
        if ("user".equals(groupType)) {
            title = "查看用户群组";
        } else if ("temp".equals(groupType)) {
            title = "查看群聊";
        } else if ("app".equals(groupType)) {
            title = "查看应用群组";
        } else if ("dep".equals(groupType)) {
            title = "查看部门群组";
        } else if ("role".equals(groupType)) {
            title = "查看系统群组";
        }

        titleView.setText(title);

        // Errors from the synchronous dep and role branches, such as a missing "name" or an
        // unexpected cast, end up here and are only printed, which leaves the screen partly
        // filled.
        try {
            loadGroupData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up all views, registers this activity as the switch listener and binds the grid to
     * `elements`. Clicks are dispatched by the type of the clicked cell.
     */
    private void initView() {
        ll_app = ((LinearLayout) findViewById(R.id.ll_app));
        ll_view = ((LinearLayout) findViewById(R.id.ll_view));
        ll_rename = ((LinearLayout) findViewById(R.id.ll_rename));
        rl_exit = ((RelativeLayout) findViewById(R.id.rl_exit));
        loading = ((FrameLayout) findViewById(R.id.loading));
        titleView = ((TextView) findViewById(R.id.txt_title));
        group_num = ((TextView) findViewById(R.id.group_num));
        editGroupName = ((EditText) findViewById(R.id.edit_groupName));
        rename = ((TextView) findViewById(R.id.rename));
        slideSwitch = ((SlideSwitch) findViewById(R.id.swit));
        slideSwitch.setSlideListener(this);
        gridView = ((MeansGridView) findViewById(R.id.grideview));
        adapter = new GroupAddAdapter(elements, this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Element element = elements.get(position);
                if (element.getType().equals("btnAdd")) {
                    // Request code 1000; the chosen ids come back in onActivityResult as a
                    // comma-separated "args" extra.
                    ApplicationHelper.openUserSelector(VIewGroupChat.this, "添加成员", null, null, false, false, 1000);
                } else if (element.getType().equals("btnDel")) {
                    // The size includes the two button cells, so the check blocks removal while
                    // there are fewer than 4 members: with 3 members plus 2 buttons the size is 5
                    // and only the toast is shown.
                    if (elements.size() < 6) {
                        ApplicationHelper.toastShort(view.getContext(), "至少保留3个参与者");
                    } else {
                        boolean isReturn = false;
                        // A call counts as running on this group when the WebRTC client reports a
                        // non-empty group type and its other id equals groupId parsed as an int.
                        // In that case member removal is refused.
                        if (AndroidWebRtcClient.isWebRtcAlive()) {
                            AndroidWebRtcClient client = new AndroidWebRtcClient();
                            if (!TextUtils.isEmpty(client.getGroupType()) && client.getOtherId() == Integer.parseInt(groupId)) {
                                isReturn = true;
                                ApplicationHelper.toastShort(view.getContext(), "当前该群组正在通话中,不能执行删除操作");
                            }
                        }
                        if (!isReturn) {
                            onDelUsers();
                        }
                    }
                } else if (element.getType().equals("user")) {
                    ApplicationHelper.viewUser(VIewGroupChat.this, element.getId());
                }
            }
        });
    }

    /**
     * Hands the whole list, button cells included, and the current group to DeleteUserActivity
     * under request code 1002. The list it returns replaces the members in onActivityResult.
     */
    private void onDelUsers() {
        Intent intent = new Intent(VIewGroupChat.this, DeleteUserActivity.class);
        intent.putExtra("data", elements);
        intent.putExtra("group", group);
        startActivityForResult(intent, 1002);
    }

    /**
     * 加载群组信息
     */
    private void loadGroupData() throws Exception {
        // With no type the screen cannot decide its data source, so it closes right away; the
        // return stops the rest of loading on a finishing activity.
        if (groupType == null) {
            Toast.makeText(VIewGroupChat.this, "群组类型不明", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        // User id strings mapped to user maps. Both local branches use it to turn each member id
        // into a display name.
        HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");
        // Department groups are read-only. Renaming, the save switch and the exit row are hidden,
        // and the name field is shown disabled and multi-line instead of the rename label.
        if (groupType.equals("dep")) { //显示部门群组
            //部门群组无操作按钮
            editGroupName.setEnabled(false);
            editGroupName.setSingleLine(false);
            ll_view.setVisibility(View.GONE);
            rl_exit.setVisibility(View.GONE);
            HashMap<String, Object> deps = (HashMap<String, Object>) app.getOrg().get("deps");
            if (deps != null && deps.containsKey(groupId)) {
                HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(groupId);
                editGroupName.setText(dep.get("name").toString());
                // Member ids are stored as an Object array; each id is compared by its toString
                // form against the user map and parsed to int for the cell.
                Object[] userIds = (Object[]) dep.get("users");
                for (Object userId : userIds) {
                    // Ids that have no entry in the organisation's user map are silently left out,
                    // so the shown count can be lower than the department's id list.
                    if (users.containsKey(userId.toString())) {
                        HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());
                        Element element = new Element(Integer.parseInt(userId.toString()), user.get("name").toString(), "user");
                        elements.add(element);
                    }
                }
            }
        } else if (groupType.equals("role")) { //显示系统群组
            //系统群组无操作按钮
            editGroupName.setEnabled(false);
            editGroupName.setSingleLine(false);
            ll_view.setVisibility(View.GONE);
            rl_exit.setVisibility(View.GONE);
            // Same read-only handling as departments, but reading from the "roles" map of the
            // organisation data.
            HashMap<String, Object> roles = (HashMap<String, Object>) app.getOrg().get("roles");
            if (roles != null && roles.containsKey(groupId)) {
                HashMap<String, Object> role = (HashMap<String, Object>) roles.get(groupId);
                editGroupName.setText(role.get("name").toString());
                Object[] userIds = (Object[]) role.get("users");
                for (Object userId : userIds) {
                    if (users.containsKey(userId.toString())) {
                        HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());
                        Element element = new Element(Integer.parseInt(userId.toString()), user.get("name").toString(), "user");
                        elements.add(element);
                    }
                }
            }
        } else {
            // For user, temp and app groups the data lives on the server, so a loading dialog is
            // shown and the request runs off the UI thread.
            final ProgressDialog loadPd = UIHelper.showLoadingDialog(this, "正在获取群组信息，请稍候...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String message = null;
                    try {
                        HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                        args.put("groupId", groupId);
                        // The args map is built with the app context and the flag true, then the
                        // target group id is added.
                        HashMap<String, Object> ret = ServerHelper.RequestService("sys", "group/get", args, app);
                        // Code "0" means success; any other code carries a "message" that is shown
                        // or interpreted below.
                        if (ret.get("code").toString().equals("0")) {
                            Gson gson = Utility.CreateGson();
                            // The response value is a generic map, so it is written back to JSON
                            // and parsed again to get a typed Group object.
                            group = gson.fromJson(gson.toJson(ret.get("group")), new TypeToken<Group>() {
                            }.getType());
                            // Members arrive as a comma-separated id string; for example
                            // "12,15,12" becomes the int array [12, 15, 12], and onDataDeal later
                            // removes the duplicate. When the string is empty, setUsers is not
                            // called here.
                            if (!TextUtils.isEmpty(group.getMembersId())) {
                                String[] users = group.getMembersId().split(",");
                                group.setUsers(Utility.toIntArray(users));
                            }
                            // The app description is only parsed for app groups; for other types
                            // groupApp stays null.
                            if (groupType.equals("app") && ret.containsKey("app")) {
                                groupApp = gson.fromJson(gson.toJson(ret.get("app")), new TypeToken<App>() {
                                }.getType());
                            }
                            // The parsed data is handed to the UI thread, where onDataDeal builds
                            // the cells and sets up the controls.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        onDataDeal();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // The server's text is kept so that the finally block can show it as a
                            // toast.
                            message = ret.get("message").toString();
                            // A message containing this phrase is taken to mean the group no
                            // longer exists; instead of a toast the user gets a dialog saying the
                            // owner deleted the group.
                            if (message.contains("正确的群组编号")) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VIewGroupChat.this);
                                        builder.setTitle("请注意");
                                        builder.setMessage("该群组已被群主删除!");
                                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // Removes this user's stored messages and the
                                                    // conversation entry for the group, matched on user
                                                    // id, group type and group id, then tells other
                                                    // screens about the change by broadcast.
                                                    DaoSession session = DBHelper.getSession(VIewGroupChat.this, true);
                                                    session.getMsgDao().queryBuilder().where(MsgDao.Properties.User_id.eq(localUser.getUser_id()), MsgDao.Properties.Group_type.eq(groupType), MsgDao.Properties.Group_id.eq(groupId)).buildDelete().executeDeleteWithoutDetachingEntities();
                                                    session.getMsg_groupDao().queryBuilder().where(Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()), Msg_groupDao.Properties.Group_type.eq(groupType), Msg_groupDao.Properties.Group_id.eq(groupId)).buildDelete().executeDeleteWithoutDetachingEntities();
                                                    BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.groupDelete", "");
                                                    // If the group was saved to the contacts list, it is
                                                    // dropped from the saved-group map and a broadcast
                                                    // tells the org views to refresh.
                                                    if (localUser.getGroups() != null && localUser.getGroups().get(groupId + "") != null) {
                                                        app.getCurrentUser(false).getGroups().remove(groupId + "");
                                                        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");
                                                    }

                                                    // Returns "isFinish" = true with RESULT_OK so the
                                                    // calling screen can close as well, then finishes
                                                    // this one.
                                                    Intent intent = new Intent();
                                                    intent.putExtra("isFinish", true);
                                                    setResult(Activity.RESULT_OK, intent);
                                                    VIewGroupChat.this.finish();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                        // The dialog can't be dismissed with back, so the local
                                        // cleanup above always runs before leaving.
                                        builder.setCancelable(false);
                                        AlertDialog dialog = builder.create();
                                        try {
                                            dialog.show();
                                        } catch (Exception e) {
                                            Utility.DebugError(e);
                                        }
                                    }
                                });
                                // Cleared so the finally block shows no extra toast next to the
                                // dialog.
                                message = null;
                            } else {
                                message = "获取群组信息失败：" + message;
                            }
                        }
                    } catch (Exception ex) {
                        Utility.DebugError(ex);
                        message = "获取群组信息失败:" + ex.getMessage();
                    } finally {
                        // Runs on success, failure and exception alike, so the loading dialog is
                        // always dismissed. A toast appears only when a message is left, as in
                        // "获取群组信息失败：" followed by the server text.
                        final String finalMessage = message;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(loadPd, VIewGroupChat.this);
                                if (!TextUtils.isEmpty(finalMessage)) {
                                    Toast.makeText(VIewGroupChat.this, finalMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        // For server-loaded groups the list is still empty here, because onDataDeal runs later on
        // this same UI thread, so this only shows the cells built by the dep and role branches.
        if (elements.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loading.setVisibility(View.GONE);
                    onChangePersonNum();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Turns the fetched group into grid cells and sets which controls are active. Ownership is
     * decided by comparing group.getUser_id() with the local user's id, and that same rule decides
     * whether onChangePersonNum subtracts 2.
     */
    private void onDataDeal() throws Exception {
        // Server-loaded groups show their name in the rename label, so the read-only name field is
        // hidden. The final else branch below still writes to this hidden field.
        editGroupName.setVisibility(View.GONE);
        if (group != null) {
            rename.setText(group.getName());
            int[] user_ids = group.getUsers();
            // Duplicate ids are dropped through a HashSet, so cells follow the set's iteration
            // order rather than the server's list order.
            Set<Integer> set = new HashSet<>();
            for (int user_id : user_ids) {
                set.add(user_id);
            }

            for (int user_id : set) {
                HashMap<String, Object> user = UserHelper.getUserMap(app, "" + user_id);
                // Ids that UserHelper can't resolve get no cell, so the count can be lower than
                // the length of group.getUsers().
                if (user != null) {
                    Element element = new Element(user_id, user.get("name").toString(), "user");
                    elements.add(element);
                }
            }

            if (group.getType().equals("user") || group.getType().equals("temp") || group.getType().equals("app")) {
                //只针对用户群组开放可编辑修改
                if (group.getUser_id() == localUser.getUser_id().intValue()) {
                    // Only the owner of a user or temp group gets the add and remove cells, may
                    // rename, and dissolves the group on exit. The owner of an app group gets none
                    // of these.
                    if (group.getType().equals("user") || group.getType().equals("temp")) { //只针对用户群组开放编辑操作
                        Element addele = new Element(0, "", "btnAdd");
                        Element delele = new Element(0, "", "btnDel");
                        elements.add(addele);
                        elements.add(delele);
                        ll_rename.setClickable(true);
                        currentExitType = "delete";
                    } else {
                        ll_rename.setClickable(false);
                    }
                } else {
                    // Non-owners can't rename. For user and temp groups their exit means leaving;
                    // for app groups currentExitType stays empty.
                    ll_rename.setClickable(false);
                    if (group.getType().equals("user") || group.getType().equals("temp")) {
                        currentExitType = "exit";
                    }
                }
                // The switch shows whether this group is already saved to the current user's
                // contacts.
                if (!isSaveGroup()) {
                    slideSwitch.setState(false);
                } else {
                    slideSwitch.setState(true);
                }


                // App groups have no exit row. The app row appears only when the response had app
                // data.
                if (group.getType().equals("app")) {
                    if (this.groupApp != null) {
                        ll_app.setVisibility(View.VISIBLE);
                    } else {
                        ll_app.setVisibility(View.GONE);
                    }

                    rl_exit.setVisibility(View.GONE);
                } else { //不显示应用视图
                    ll_app.setVisibility(View.GONE);
                }
            } else {
                // Any other type returned by the server is shown read-only, like department
                // groups.
                editGroupName.setText(group.getName());
                //部门群组无操作按钮
                editGroupName.setEnabled(false);
                editGroupName.setSingleLine(false);
                ll_view.setVisibility(View.GONE);
                rl_exit.setVisibility(View.GONE);
            }
        }

        if (elements.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loading.setVisibility(View.GONE);
                    onChangePersonNum();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * For built-in apps the url is empty or starts with "#". In that case only two app names are
     * handled, both opening a local detail screen for the group's app data id; any other name does
     * nothing. Any other url opens in a web window.
     */
    public void onViewDetialClick(View v) {
        String url = this.groupApp.url_phone_detail;
        String app_name = groupApp.app_name;
        if (TextUtils.isEmpty(url) || url.startsWith("#")) {
            //先只针对'任务安排'及'公告通知'两个系统内置应用
            if (app_name.equals("任务安排")) {
                String taskId = String.valueOf(group.getApp_data_id());
                CommonUtils.launchActivity(this, TaskDetailActivity.class, "taskId", "" + taskId);
            } else if (app_name.equals("公告通知")) {
                String noticeId = String.valueOf(group.getApp_data_id());
                CommonUtils.launchActivity(this, NoticeDetailActivity.class, "noticeId", "" + noticeId);
            }
        } else {
            ApplicationHelper.openBlankWindow(this, groupApp.url_phone_detail, "返回", "", true);
        }
    }

    /**
     * Request code 1001; the renamed Group comes back in onActivityResult and only the label is
     * refreshed.
     */
    public void onUpdateNameClick(View v) {
        Intent i = new Intent(VIewGroupChat.this, ChatGroupNameActivity.class);
        i.putExtra("group", group);
        startActivityForResult(i, 1001);
    }

    /**
     * Refused while a call on this group is running, using the same test as member removal.
     * Otherwise it dissolves or leaves according to currentExitType, and an empty type does
     * nothing.
     */
    public void onExitClick(View v) {
        boolean isReturn = false;
        if (AndroidWebRtcClient.isWebRtcAlive()) {
            AndroidWebRtcClient client = new AndroidWebRtcClient();
            if (!TextUtils.isEmpty(client.getGroupType()) && client.getOtherId() == Integer.parseInt(groupId)) {
                isReturn = true;
                ApplicationHelper.toastShort(VIewGroupChat.this, "当前该群组正在通话中,不能执行删除退出");
            }
        }
        if (!TextUtils.isEmpty(currentExitType) && !isReturn) {
            if (currentExitType.equals("delete")) {
                deleteGroup();
            } else if (currentExitType.equals("exit")) {
                quitGroup();
            }
        }
    }

    /**
     * Saved groups are keyed by the group id as a string, for example "37", so the id is
     * concatenated with "" before the lookup.
     */
    private boolean isSaveGroup() {
        return localUser.getGroups() != null && localUser.getGroups().get(group.getId() + "") != null;
    }

    /**
     * The count leaves out the two button cells when the local user owns a non-app group, since
     * only then were they added. For example, 5 members plus 2 buttons make 7 cells, which shows
     * "(5)".
     */
    public void onChangePersonNum() {
        if (group == null || group.getUser_id() != localUser.getUser_id().intValue() || groupType.equals("app")) {
            group_num.setText("全部群成员 (" + elements.size() + ")");
        } else {
            group_num.setText("全部群成员 (" + (elements.size() - 2) + ")");
        }
    }

    /**
     * 按钮点击事件处理
     */
    public void onToolButtonClick(View v) {
        // Only the back button is handled here; other ids are ignored.
        if (v.getId() == R.id.btn_back) {
            goBack();
        }
    }


    private void goBack() {
        this.finish();
    }

    /**
     * Switch turned on: save the group to the contacts list.
     */
    @Override
    public void open() {
        collectGroup(true);
    }


    /**
     * Switch turned off: remove the group from the contacts list.
     */
    @Override
    public void close() {
        collectGroup(false);
    }

    /**
     * Only RESULT_OK results are handled; cancelled returns leave the screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1000) {
                if (data != null) {
                    if (data.hasExtra("args")) {
                        try {
                            String result = data.getStringExtra("args");
                            // Picked ids are filtered before the request. Empty tokens and ids
                            // already shown as members are skipped. For example, "5,,7,9" with 7
                            // present builds ",5,9", and dropping the leading comma gives "5,9".
                            String[] users = result.split(",");
                            String ids = "";
                            for (String id : users) {
                                if (!TextUtils.isEmpty(id)) {
                                    boolean isFound = false;
                                    for (Element element : elements) {
                                        if (element.getType().equals("user") && element.getId() == Integer.parseInt(id)) {
                                            isFound = true;
                                            break;
                                        }
                                    }
                                    if (!isFound) {
                                        ids += "," + id;
                                    }
                                }
                            }
                            if (!ids.equals("")) {
                                ids = ids.substring(1);
                                onAddUser(ids);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else if (requestCode == 1001) {
                // The rename screen returns the updated Group, which replaces the local one; the
                // member list is untouched.
                group = (Group) data.getSerializableExtra("group");
                rename.setText(group.getName());
            } else if (requestCode == 1002) {
                // The delete screen returns the new Group and member list. The list replaces every
                // cell, and the two button cells are appended again so they stay last.
                group = (Group) data.getSerializableExtra("group");
                ArrayList<Element> elem = (ArrayList<Element>) data.getSerializableExtra("data");
                rename.setText(group.getName());
                elements.clear();
                elements.addAll(elem);
                elements.add(new Element(0, "", "btnAdd"));
                elements.add(new Element(0, "", "btnDel"));
                adapter.notifyDataSetChanged();
                onChangePersonNum();
            }
        }
    }

    /**
     * After confirmation, GroupElement.deleteGroup runs off the UI thread and the screen then
     * closes on the UI thread, whatever the outcome of the call.
     */
    public void deleteGroup() {
        new DialogHelper(VIewGroupChat.this, "如果删除,该群将解散,确定删除吗?").showDelDialog(new DialogHelper.OnDialogListener() {
            @Override
            public void onClick() {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        GroupElement.deleteGroup(group.getType(), group.getId(), app, VIewGroupChat.this);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                VIewGroupChat.this.finish();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    public void quitGroup() {
        String exitType = "确定退出该群吗?";
        int[] users = group.getUsers();
        // With exactly three members, leaving would dissolve the group, so the confirmation text
        // warns of that; otherwise it is a plain quit prompt.
        if (users.length == 3) {
            exitType = "如果退出,该群将解散,确定退出吗?";
        }
        new DialogHelper(VIewGroupChat.this, exitType).showDelDialog(new DialogHelper.OnDialogListener() {
            @Override
            public void onClick() {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Runs off the UI thread like deleteGroup; the screen closes afterwards
                        // without checking the result here.
                        GroupElement.quitGroup(group.getType(), group.getId(), app, VIewGroupChat.this);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                VIewGroupChat.this.finish();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Saves the group to the contacts list, or removes it, through the server. On success it
     * updates the saved-group map and broadcasts "orgStructChange". On a server message or an
     * exception the switch is set back to its previous position. A failure code with no message
     * changes nothing, and the switch keeps its new position.
     */
    private void collectGroup(final boolean isSave) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url;
                    if (!isSave) {
                        url = "group/cancelFavorite";
                    } else {
                        url = "group/favorite";
                    }
                    HashMap<String, Object> args = new HashMap<String, Object>();
                    args.put("groupId", group.getId());
                    HashMap<String, Object> ret = ServerHelper.RequestService("sys", url, args, app);
                    if (ret.get("code").toString().equals("0")) {
                        try {
                            if (isSave) {
                                // The first saved group creates the map. Otherwise any existing
                                // entry under this id is replaced by the current Group object.
                                if (localUser.getGroups() == null) {
                                    HashMap groups = new HashMap();
                                    groups.put(group.getId() + "", group);
                                    localUser.setGroups(groups);
                                } else {
                                    Group g = (Group) localUser.getGroups().get(group.getId() + "");
                                    if (g != null) {
                                        localUser.getGroups().remove(group.getId() + "");
                                    }
                                    localUser.getGroups().put(group.getId() + "", group);
                                }

                            } else {
                                // Removal assumes the map exists, which holds when the switch was
                                // on because the group was found in it.
                                localUser.getGroups().remove(group.getId() + "");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");
                                if (isSave) {
                                    Toast.makeText(VIewGroupChat.this, "已保存至通讯录", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(VIewGroupChat.this, "已从通讯录移除", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else if (ret.containsKey("message")) {
                        final String ms = ret.get("message").toString();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                slideSwitch.setState(!isSave);
                                ApplicationHelper.Alert(VIewGroupChat.this, ms);
                            }
                        });
                    }
                } catch (final Exception ex) {
                    Utility.DebugError(ex);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            slideSwitch.setState(!isSave);
                            ApplicationHelper.toastLong(VIewGroupChat.this, "保存失败：" + ex.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Adds the given comma-separated ids to the group on the server. The server's "groupName"
     * becomes the new label. New cells go onto the grid on the UI thread while the local member
     * array is extended in this thread.
     */
    private void onAddUser(final String userIds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> args = new HashMap<String, Object>();
                    args.put("groupId", group.getId());
                    args.put("userIdList", userIds);
                    HashMap<String, Object> ret = ServerHelper.RequestService("sys", "group/addUser", args, app);
                    if (ret.get("code").toString().equals("0")) {
                        try {
                            // A local user map is needed for each new id to build its cell; a
                            // missing user throws, and the catch below reports it as "添加成员失败".
                            int[] users = group.getUsers();
                            String[] newUsers = userIds.split(",");
                            int[] newUser = new int[newUsers.length];
                            final ArrayList<Element> added = new ArrayList<Element>();
                            for (int i = 0; i < newUsers.length; i++) {
                                newUser[i] = Integer.parseInt(newUsers[i]);
                                HashMap<String, Object> user = UserHelper.getUserMap(app, newUsers[i]);
                                Element element = new Element(Integer.parseInt(newUsers[i]), user.get("name").toString(), "user");
                                // The new members are inserted at size minus 2 on the UI thread
                                // below, which keeps them ahead of the
                                // btnAdd and btnDel cells, which must stay last; this only holds
                                // when those two cells are present, that is, when the owner of a
                                // user or temp group adds members.
                                added.add(element);
                            }
                            final String message = ret.get("groupName").toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    elements.addAll(elements.size() - 2, added);
                                    rename.setText(message);
                                    onChangePersonNum();
                                    adapter.notifyDataSetChanged();
                                }
                            });

                            // The new ids are appended after the old ones. For example, [4, 7]
                            // plus "9,11" gives [4, 7, 9, 11].
                            int[] result = new int[newUser.length + users.length];
                            System.arraycopy(users, 0, result, 0, users.length);
                            System.arraycopy(newUser, 0, result, users.length, newUser.length);
                            // If the group is saved in contacts, the stored copy gets the new
                            // members and name and the org views are told by broadcast; otherwise
                            // only this screen's group is changed.
                            if (localUser.getGroups() != null && localUser.getGroups().get(group.getId() + "") != null) {
                                Group g = (Group) localUser.getGroups().get(group.getId() + "");
                                g.setUsers(result);
                                g.setName(message);
                                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");
                            } else {
                                group.setUsers(result);
                                group.setName(message);
                            }
                            MessageHelper.setMessageStatus(1);
                            // Adds a local notice to the chat naming the added users, using the
                            // group's updated name.
                            MessageHelper.insertNoticeMessage(app, "您将" + UserHelper.getUserNamesByIds(userIds, VIewGroupChat.this, true, true) + "加入群聊", group.getType(), group.getId(), group.getName(), null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            final String error = ex.getMessage();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(VIewGroupChat.this, "添加成员失败：" + error);
                                }
                            });
                        }
                    } else if (ret.containsKey("message")) {
                        final String ms = ret.get("message").toString();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(VIewGroupChat.this, ms);
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Network or parsing errors before the success check end here and are reported
                    // as "添加失败".
                    Utility.DebugError(ex);
                    final String msg = ex.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.Alert(VIewGroupChat.this, "添加失败：" + msg);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Removes one member on the server and then mirrors the change: the cell is removed on the UI
     * thread, and a member array one shorter is built here.
     */
    private void ondeleteUser(final Element element) {
        final String userIds = "" + element.getId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> args = new HashMap<String, Object>();
                    args.put("groupId", groupId);
                    args.put("userIdList", userIds);
                    HashMap<String, Object> ret = ServerHelper.RequestService("sys", "group/deleteUser", args, app);
                    if (ret.get("code").toString().equals("0")) {
                        final String message = ret.get("groupName").toString();
                        // The element is removed on the UI thread, where the adapter is notified.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                elements.remove(element);
                                onChangePersonNum();
                                adapter.notifyDataSetChanged();
                            }
                        });

                        // The array keeps every id except the removed one, in order. For example,
                        // [4, 7, 9] without 7 gives [4, 9].
                        int[] newUsers = group.getUsers();
                        int[] result = new int[newUsers.length - 1];
                        int j = 0;
                        try {
                            for (int i = 0; i < newUsers.length; i++) {
                                if (element.getId() != newUsers[i]) {
                                    result[j] = newUsers[i];
                                    j++;
                                }

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Same update rule as after adding: the saved contacts copy is updated and
                        // broadcast if present, otherwise the local group.
                        if (localUser.getGroups() != null && localUser.getGroups().get(group.getId() + "") != null) {
                            Group g = (Group) localUser.getGroups().get(group.getId() + "");
                            g.setUsers(result);
                            g.setName(message);
                            BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");
                        } else {
                            group.setUsers(result);
                            group.setName(message);
                        }
                        MessageHelper.setMessageStatus(1);
                        // Records a local notice that this user removed the named member from the
                        // chat.
                        MessageHelper.insertNoticeMessage(app, "您将" + UserHelper.getUserNameById(element.getId(), VIewGroupChat.this, null) + "移出群聊", group.getType(), group.getId(), group.getName(), null);
                    } else if (ret.containsKey("message")) {
                        final String mess = ret.get("message").toString();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(VIewGroupChat.this, mess);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    final String msg = ex.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.Alert(VIewGroupChat.this, "移除失败：" + msg);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Target of the Gson parse of the response's "app" entry; its fields are filled by name from
     * that JSON.
     */
    public class App {
        Integer app_id;
        String app_name;
        String url_phone_detail;
    }
}
