/*
 * Lets the signed-in user gather members for a new named group ("user" type) or a temporary group
 * chat ("temp" type), chosen by the "type" intent extra, and then creates it on the server. The
 * elements list holds user entries followed by an add-button entry and a delete-button entry. The
 * grid adapter reads that same list, so each change is followed by notifyDataSetChanged. Add opens
 * a user selector (request 1000) and delete opens DeleteUserActivity (request 1001), and
 * onActivityResult rebuilds the list from their results. Save is debounced, then a background
 * thread sends the server requests and posts alerts back through handler.
 */
package com.priberel.teacher.ui.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.plugin.MeansGridView;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class NewGroupActivity extends BaseActivity {

    /**
     * Same list object the adapter was built with, so it is cleared and refilled in place and
     * never reassigned after initView. User entries come first and the "btnAdd" and "btnDel"
     * entries are always re-appended last, so the two buttons stay at the end of the grid.
     */
    private ArrayList<Element> elements;

    private Local_user localUser;

    private FrameLayout loading;

    private LinearLayout ll_view;

    private TextView titleView;

    private MeansGridView gridView;

    private RelativeLayout rl_exit;

    /**
     * Built in the field initializer while the activity is constructed on the main thread, so
     * runnables posted from the worker threads run on the UI thread where alerts can be shown.
     */
    private Handler handler = new Handler();

    private Button btn_more;

    private TextView group_num;

    GroupAddAdapter adapter;

    private EditText editGroupName;

    /**
     * Either "temp" or "user"; it hides the name field in onCreate and picks which create path
     * save takes.
     */
    private String groupType;
    /**
     * Time of the last accepted save click in milliseconds, used to drop repeat taps on the save
     * button.
     */
    private long lastTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_group);
        // Must be created before initView, which hands this list to GroupAddAdapter; assigning it
        // later would leave the adapter holding null.
        elements = new ArrayList<>();
        localUser = app.getCurrentUser(false);
        initView();

        ll_view.setVisibility(View.GONE);
        rl_exit.setVisibility(View.GONE);
        //初始化菊花
        loading.setVisibility(View.GONE);
        // The "type" extra is read before anything else because the name field, the title and save
        // all depend on it.
        Intent intent = getIntent();
        groupType = intent.getStringExtra("type");
        if (groupType.equals("temp")) {
            editGroupName.setVisibility(View.GONE);
        }
        try {
            String tital = "新建群组";
            if (groupType.equals("temp"))
                tital = "新建群聊";
            titleView.setText(tital);
            // The current user is always the first member. Another user passed as "otherId" is
            // added only if it differs from the current user, so a chat opened with yourself does
            // not list you twice.
            Element element = new Element(localUser.getUser_id(), localUser.getName(), "user");
            elements.add(element);
            if (intent.hasExtra("otherId")) {
                int otherId = intent.getIntExtra("otherId", 0);
                if (app.getCurrentUser(false).getUser_id() != otherId) {
                    String otherName = UserHelper.getUserNameById(otherId, this, "");
                    element = new Element(otherId, otherName, "user");
                    elements.add(element);
                }
            }
            // The two button entries carry id 0 and an empty name; only their type string tells
            // the click handler what to do.
            elements.add(new Element(0, "", "btnAdd"));
            elements.add(new Element(0, "", "btnDel"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        group_num.setVisibility(View.GONE);
    }

    private void initView() {
        ll_view = (LinearLayout) findViewById(R.id.ll_view);
        rl_exit = (RelativeLayout) findViewById(R.id.rl_exit);
        loading = (FrameLayout) findViewById(R.id.loading);
        titleView = (TextView) findViewById(R.id.txt_title);
        group_num = (TextView) findViewById(R.id.group_num);
        editGroupName = (EditText) findViewById(R.id.edit_groupName);
        btn_more = (Button) findViewById(R.id.btn_more);
        // The toolbar's more button is reused as the save button, with its text replaced and its
        // icons removed.
        btn_more.setText("保存");
        btn_more.setCompoundDrawables(null, null, null, null);
        btn_more.setVisibility(View.VISIBLE);
        gridView = (MeansGridView) findViewById(R.id.grideview);
        adapter = new GroupAddAdapter(elements, this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position maps straight into elements because the adapter renders that same
                // list in order.
                Element ele = elements.get(position);
                try {
                    if (ele.getType().equals("btnAdd")) {
                        // Joins member ids with a leading comma and then strips the first
                        // character, e.g. ids 5 and 8 give ",5,8" and then "5,8". The result is
                        // passed as the selector's preselected ids.
                        String userids = "";
                        for (Element element : elements) {
                            if (element.getType().equals("user")) {
                                userids += "," + element.getId();
                            }
                        }
                        if (!userids.equals("")) {
                            userids = userids.substring(1);
                        }
                        ApplicationHelper.openUserSelector(view.getContext(), "添加成员", userids, null, false, false, 1000);
                    } else if (ele.getType().equals("btnDel")) {
                        Intent intent = new Intent(NewGroupActivity.this, DeleteUserActivity.class);
                        // The whole list, button entries included, is sent as a serializable
                        // extra. The deletion screen's returned "data" list replaces it in
                        // onActivityResult.
                        intent.putExtra("data", elements);
                        intent.putExtra("isNewGroup", true);
                        startActivityForResult(intent, 1001);
                    } else if (ele.getType().equals("user")) {
                        ApplicationHelper.viewUser(NewGroupActivity.this, ele.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Selector result: "args" is a comma-separated id list. The member list is rebuilt
            // from scratch with the current user first, then each returned id in order, then the
            // two buttons.
            if (requestCode == 1000 && data != null && data.hasExtra("args")) {
                try {
                    String str = data.getStringExtra("args"); // 选择的人员Id
                    String[] strs = str.split(",");
                    HashMap<String, HashMap<String, Object>> users = (HashMap<String, HashMap<String, Object>>) app.getOrg().get("users");
                    elements.clear();
                    Element element = new Element(localUser.getUser_id(), localUser.getName(), "user");
                    elements.add(element);
                    for (String string : strs) {
                        // Blank pieces from stray commas are skipped, e.g. "3,,7" yields members 3
                        // and 7. A non-numeric piece or an unknown user throws and is only logged,
                        // leaving the list as far as it got.
                        if (TextUtils.isEmpty(string)) {
                            continue;
                        } else {
                            HashMap<String, Object> user_value = UserHelper.getUserMap(app, string);
                            element = new Element(Integer.parseInt(string), user_value.get("name").toString(), "user");
                            elements.add(element);
                        }
                    }
                    elements.add(new Element(0, "", "btnAdd"));
                    elements.add(new Element(0, "", "btnDel"));
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 1001) {
                // Deletion result: the returned list becomes the new member list and the button
                // entries are appended after it.
                ArrayList<Element> elements1 = (ArrayList<Element>) data.getSerializableExtra("data");
                elements.clear();
                elements.addAll(elements1);
                elements.add(new Element(0, "", "btnAdd"));
                elements.add(new Element(0, "", "btnDel"));
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void goBack() {
        finish();
    }

    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            goBack();
        } else if (view.getId() == R.id.btn_more) {
            // Debounce: a tap is accepted only if more than 2500 ms have passed since the last
            // accepted one. For example, taps at 10000 and 11000 ms run save once, and the second
            // is dropped because lastTime moves only when save runs.
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTime > 2500) {
                lastTime = currentTime;
                save();
            }
        }

    }

    /**
     * Dispatches on groupType; any other value does nothing.
     */
    public void save() {
        if (groupType.equals("user")) {
            try {
                createGroup();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (groupType.equals("temp")) {
            createGroupChat();
        }

    }

    private void createGroupChat() {
        String userIds = "";
        // Reads members through the adapter, which was given the same elements list.
        for (Element element : adapter.getElements()) {
            if (element.getType().equals("user")) {
                userIds += "," + element.getId();
            }
        }
        if (userIds.equals("")) {
            Toast.makeText(this, "请添加群聊成员", Toast.LENGTH_SHORT).show();
            return;
        }
        final String finalUserIds = userIds.substring(1);
        String[] strings = finalUserIds.split(",");
        // The count includes the current user, so at least two others are needed. For example,
        // "12,5" splits into 2 entries and shows the toast, while "12,5,8" passes.
        if (strings.length < 3) {
            Toast.makeText(this, "至少需要3个参与者", Toast.LENGTH_SHORT).show();
            return;
        }
        // The network request runs off the UI thread. Server errors and exceptions reach the user
        // only through handler posts.
        Thread thread = new Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("type", "temp");
                    data.put("userIdList", finalUserIds);
                    // One "group/add" call with type "temp" both creates the chat and sets its
                    // members. The group name and id come back from the server.
                    final HashMap<String, Object> result = ServerHelper.RequestService("sys", "group/add", data, app);
                    // The server signals success with code "0"; any other code shows the server's
                    // "message" if present, and otherwise nothing is shown.
                    if (result.get("code").toString().equals("0")) { // 服务端创建成功后发起的请求
                        try {
                            Group group = new Group();
                            group.setId(Integer.parseInt(result.get("groupId").toString()));
                            group.setName(result.get("groupName").toString());
                            group.setUser_id(app.getCurrentUser(false).getUser_id());
                            group.setType("temp");
                            String[] userArr = finalUserIds.split(",");
                            int[] userIds = new int[userArr.length];
                            for (int i = 0; i < userArr.length; i++) {
                                userIds[i] = Integer.parseInt(userArr[i]);
                            }
                            group.setUsers(userIds);
                            // After a successful create, the new chat is opened, a notice listing
                            // the added member names is stored, and this screen closes.
                            ApplicationHelper.openChat(NewGroupActivity.this, null, group.getType(), group.getId() + "", group.getName(), null, null);
                            MessageHelper.setMessageStatus(1);
                            MessageHelper.insertNoticeMessage(app, "您将" + UserHelper.getUserNamesByIds(finalUserIds, NewGroupActivity.this, true, true) + "加入群聊", group.getType(), group.getId(), group.getName(), null);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (result.containsKey("message")) {
                        final String message = result.get("message").toString();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(NewGroupActivity.this, message);
                            }
                        });
                    }
                } catch (final Exception e) {
                    Utility.DebugError(e);
                    final String error = e.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.Alert(NewGroupActivity.this, "创建群组失败：" + error);
                        }
                    });
                }
            }

        });
        thread.start();

    }

    private void createGroup() throws Exception {
        // Only "user" groups reach here through save, so an empty or blank name always stops with
        // a field error.
        if (groupType.equals("user") && editGroupName.getText().toString().trim().equals("")) {
            editGroupName.setError("请输入群组名称");
            editGroupName.requestFocus();
            return;
        } else if (!Pattern.matches("^[a-zA-Z0-9_\u4e00-\u9fa5]+$", editGroupName.getText().toString())) {
            editGroupName.setError("只能包含中文、英文字符、数字和下划线");
            return;
        }

        String userIds = "";
        for (Element element : adapter.getElements()) {
            if (element.getType().equals("user")) {
                userIds += "," + element.getId();
            }
        }
        if (userIds.equals("")) {
            Toast.makeText(this, "请添加群组成员", Toast.LENGTH_SHORT).show();
            return;
        }
        final String finalUserIds = userIds.substring(1);
        String[] strings = finalUserIds.split(",");
        if (strings.length < 3) {
            Toast.makeText(this, "至少需要3个参与者", Toast.LENGTH_SHORT).show();
            return;
        }
        // Runs two server calls in sequence: "group/add" with name and type creates the group,
        // then "group/addUser" adds the members to the returned groupId.
        Thread thread = new Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                try {
                    final HashMap<String, Object> data = new HashMap<>();

                    data.put("name", editGroupName.getText().toString());
                    data.put("type", groupType);
                    final HashMap<String, Object> result = ServerHelper.RequestService("sys", "group/add", data, app);
                    if (result.get("code").toString().equals("0")) { // 服务端创建成功后发起的请求
                        try {

                            Group group = new Group();
                            group.setId(Integer.parseInt(result.get("groupId").toString()));
                            // Unlike the temp path, the name comes from the request data the user
                            // typed, not from the server reply.
                            group.setName(data.get("name").toString());
                            group.setUser_id(localUser.getUser_id());
                            group.setType(groupType);

                            // The group is cached in the current user's groups map, keyed by its
                            // id as a string, before members are added. It stays there even if the
                            // member request then fails.
                            app.getCurrentUser(false).getGroups().put(group.getId() + "", group);
                            // 添加成员请求
                            final HashMap<String, Object> data1 = new HashMap<String, Object>();
                            data1.put("groupId", result.get("groupId"));
                            data1.put("userIdList", finalUserIds);
                            final HashMap<String, Object> result1 = ServerHelper.RequestService("sys", "group/addUser", data1, app);
                            if (result1.get("code").toString().equals("0")) {
                                int[] usersId = group.getUsers();
                                String[] str = finalUserIds.split(",");
                                int[] strid = new int[str.length];
                                for (int i = 0; i < str.length; i++) {
                                    strid[i] = Integer.parseInt(str[i]);
                                }
                                // Appends the new member ids after the group's existing ids. For
                                // example, existing [2] and "1,5,8" give [2, 1, 5, 8].
                                int[] newUsersId = new int[str.length + usersId.length];
                                System.arraycopy(usersId, 0, newUsersId, 0, usersId.length);
                                System.arraycopy(strid, 0, newUsersId, usersId.length, strid.length);

                                group.setUsers(newUsersId);
                                BroadcastHelper.getInstance();
                                // Announces the new group through a native broadcast so other
                                // screens can react to the change in the organisation structure.
                                BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");
                                MessageHelper.setMessageStatus(1);

                                MessageHelper.insertNoticeMessage(app, "您将" + UserHelper.getUserNamesByIds(finalUserIds, NewGroupActivity.this, true, true) + "加入群聊", group.getType(), group.getId(), group.getName(), null);
                                finish();
                            } else {
                                // The "message" key is expected on every non-zero code. Without it
                                // a NullPointerException is caught by the inner catch and an
                                // alert is shown.
                                final String message = result1.get("message").toString();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ApplicationHelper.Alert(NewGroupActivity.this, message);
                                    }
                                });
                            }

                        } catch (Exception e) {
                            // Failures after the group was created are reported as a member-add
                            // failure, so the user can tell the group itself already exists.
                            e.printStackTrace();
                            final String error = e.getMessage();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(NewGroupActivity.this, "添加成员失败：" + error);
                                }
                            });
                        }
                    } else {
                        // Failure code from "group/add": the server's message is shown and no
                        // member request is sent.
                        final String message = result.get("message").toString();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(NewGroupActivity.this, message);
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Catches request or parsing failures around group creation and reports them
                    // as a group-creation failure with the exception message.
                    Utility.DebugError(e);
                    final String error = e.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.Alert(NewGroupActivity.this, "创建群组失败：" + error);
                        }
                    });
                }
            }

        });
        thread.start();
    }

    /**
     * The back key takes the same path as the toolbar back button and closes the screen without
     * saving.
     */
    @Override
    public void onBackKey() {
        goBack();
    }
}
