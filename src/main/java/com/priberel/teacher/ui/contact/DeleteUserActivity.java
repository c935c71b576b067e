/*
 * Lets the user pick members to remove from a group chat. onCreate reads the member list, the
 * group and the isNewGroup flag from the intent. onData drops button entries and moves the current
 * user to the top. Tapping a row toggles its checked state, except on the user's own row. onSave
 * gathers the checked ids. For a group that does not exist yet it returns the remaining members
 * right away; otherwise it sends a delete request on a worker thread, updates the cached group and
 * the contact copy, writes a local notice and returns the group and the remaining members.
 */
package com.priberel.teacher.ui.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class DeleteUserActivity extends BaseActivity {
    private TextView titleView;
    private Button btn_more;
    /**
     * Rows shown in the list; lists holds the raw intent data, and currentLists holds the
     * unchecked members and is rebuilt on each save.
     */
    private ArrayList<Element> elements;
    private ArrayList<Element> lists;
    private ArrayList<Element> currentLists;

    private ListView listview;
    private DeleteUserAdapter adapter;
    private Group group;
    /**
     * Comma-separated ids of checked members, for example "12,15"; it is kept as a field so the
     * worker thread can read it.
     */
    private String ids;
    private Local_user localUser;
    private boolean isNewGroup;

    /**
     * Created on the main thread in onCreate, so runnables posted from the worker thread run on
     * the UI thread, where the dialog and alerts can be touched.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_listattachment);
        listview = (ListView) findViewById(R.id.lv_attachment);
        titleView = (TextView) findViewById(R.id.txt_title);
        btn_more = (Button) findViewById(R.id.btn_more);

        elements = new ArrayList<Element>();
        currentLists = new ArrayList<Element>();
        handler = new Handler();

        titleView.setText("删除群成员");

        btn_more.setText("确定");
        btn_more.setCompoundDrawables(null, null, null, null);
        btn_more.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        // If the "data" extra is missing, onData throws; the exception is caught and printed, and
        // the list stays empty.
        lists = (ArrayList<Element>) intent.getSerializableExtra("data");
        if (intent.hasExtra("group")) {
            group = (Group) intent.getSerializableExtra("group");
        }
        if (intent.hasExtra("isNewGroup")) {
            // Defaults to false, which means the group already exists on the server.
            isNewGroup = intent.getBooleanExtra("isNewGroup", false);
        }

        localUser = app.getCurrentUser(false);

        // The adapter shares the elements list, so the rows added by onData appear after
        // notifyDataSetChanged.
        adapter = new DeleteUserAdapter(this, elements);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Element element = elements.get(i);
                // The user's own row cannot be checked; a toast says you cannot delete yourself.
                if (element.getId() == localUser.getUser_id()) {
                    ApplicationHelper.toastShort(view.getContext(), "您不能删除自己");
                } else {
                    element.setIsChecked(!element.isChecked());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        try {
            onData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries of type "btnAdd" or "btnDel" are skipped. The user's own entry is held back and put
     * at index 0, so the order is the user first, then the others in their original order.
     */
    private void onData() throws Exception {
        //自己排在最前面
        int userId = localUser.getUser_id();
        Element meElement = null;
        for (Element element : lists) {
            if (element.getType().equals("btnAdd") ||
                    element.getType().equals("btnDel")) {
                continue;
            } else if (element.getId() == userId) {
                meElement = element;
            } else {
                elements.add(element);
            }
        }
        // When the user is not in the list, nothing is inserted.
        if (meElement != null) elements.add(0, meElement);
        adapter.notifyDataSetChanged();
    }

    public void onToolButtonClick(View view) {
        // Back closes without a result; the confirm button runs onSave.
        if (view.getId() == R.id.btn_back) {
            goBack();
        } else if (view.getId() == R.id.btn_more) {
            try {
                onSave();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Splits the rows into checked ids and unchecked members, checks the selection, then either
     * returns the result directly or deletes the members on the server.
     */
    private void onSave() throws Exception {

        ids = "";
        currentLists.clear();
        for (Element element : elements) {
            if (element.isChecked()) {
                // A comma goes only between ids, so checked 12 and 15 give "12,15".
                if (!ids.equals("")) ids += ",";
                ids += element.getId();
            } else {
                currentLists.add(element);
            }
        }
        // With nothing checked, a toast asks the user to choose someone and nothing is sent.
        if (TextUtils.isEmpty(ids)) {
            Toast.makeText(DeleteUserActivity.this, "还没有选择要删除的人员", Toast.LENGTH_SHORT).show();
            return;
        }

        // A group not yet created needs no server call; the remaining members go straight back to
        // the caller.
        if (isNewGroup) {
            Intent in = new Intent();
            in.putExtra("data", currentLists);
            setResult(RESULT_OK, in);
            finish();
        } else {
            // An existing group must keep at least 3 members. For example, 4 members with 2
            // checked leaves 2, so a toast refuses the save.
            if (currentLists.size() < 3) {
                Toast.makeText(this, "至少保留3个参与者", Toast.LENGTH_SHORT).show();
                return;
            }

            final ProgressDialog loadPd = UIHelper.showLoadingDialog(this, "正在保存，请稍候...");
            // The network request runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 提交内容
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("groupId", group.getId());
                        map.put("userIdList", ids);

                        HashMap<String, Object> resp = ServerHelper.RequestService("sys", "group/deleteUser", map, app);
                        // Code "0" means success.
                        if (resp.get("code").toString().equals("0")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(loadPd, DeleteUserActivity.this);
                                }
                            });
                            // The group name returned by the server replaces the cached one.
                            String groupName = resp.get("groupName").toString();

                            //更新缓存数据
                            int[] users = new int[currentLists.size()];
                            // Fills the users array with the remaining member ids in list order.
                            int irr = 0;
                            for (Element e : currentLists) {
                                users[irr++] = e.getId();
                            }
                            group.setUsers(users);
                            group.setName(groupName);

                            //更新联系人里的群组
                            if (localUser.getGroups() != null && localUser.getGroups().get("" + group.getId()) != null) {
                                // The contact cache keys groups by their id as a string. Only when
                                // this group is cached is its copy updated and the org-structure
                                // broadcast sent.
                                Group groupInContact = (Group) localUser.getGroups().get("" + group.getId());
                                groupInContact.setUsers(users);
                                groupInContact.setName(groupName);

                                //组织结构有变化，通知刷新
                                BroadcastHelper.getInstance();
                                BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");
                            }

                            //插入本地消息
                            MessageHelper.setMessageStatus(1);

                            // The removed ids are turned into names for the notice "您将…移出群聊" (you
                            // removed … from the group chat).
                            String youRemove = UserHelper.getUserNamesByIds(ids, DeleteUserActivity.this, true, true);

                            MessageHelper.insertNoticeMessage(app, "您将" + youRemove + "移出群聊",
                                    group.getType(),
                                    group.getId(),
                                    group.getName(),
                                    null);

                            // The caller receives the updated group and the remaining members.
                            Intent i = new Intent();
                            i.putExtra("group", group);
                            i.putExtra("data", currentLists);
                            setResult(RESULT_OK, i);
                            finish();
                        } else {
                            // When the response carries a message, the loading dialog closes and
                            // the message is shown in an alert.
                            if (resp.containsKey("message")) {
                                final String msg = resp.get("message").toString();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIHelper.dismissLoadingDialog(loadPd, DeleteUserActivity.this);
                                        ApplicationHelper.Alert(DeleteUserActivity.this, msg);
                                    }
                                });
                            }
                        }

                    } catch (Exception e) {
                        // The error is logged, and its message is shown with the prefix "删除失败："
                        // (delete failed).
                        Utility.DebugError(e);
                        final String error = e.getMessage();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(loadPd, DeleteUserActivity.this);
                                ApplicationHelper.Alert(DeleteUserActivity.this, "删除失败：" + error);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void goBack() {
        finish();
    }

    /**
     * The back key finishes without setResult, so the caller gets RESULT_CANCELED.
     */
    @Override
    public void onBackKey() {
        goBack();
    }
}
