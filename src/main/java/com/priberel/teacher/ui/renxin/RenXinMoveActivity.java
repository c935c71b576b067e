/*
 * Shows a selectable list of message folders or tags that are loaded from the server, and either
 * hands the user's choice back to the calling screen or files the given messages under it on the
 * server. The "type" extra picks the mode: "文件夹" uses the taskmsg/dir services and "标签" uses the
 * taskmsg/tag services plus four built-in tags. onCreate builds the built-in tags, sets up the
 * title and list in init, then starts getFolder. getFolder fills the shared Lists on a background
 * thread. The adapter and the click handler both read that list, and onSave collects its checked
 * entries to return or to post through addMsg.
 */
package com.priberel.teacher.ui.renxin;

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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 人信分类列表页面
 */
public class RenXinMoveActivity extends BaseActivity {
    /**
     * Backing list shared by reference with the adapter; every change is made on the main thread
     * and followed by notifyDataSetChanged.
     */
    private List<RenXinFolderElement> Lists;
    private RenXinMoveAdapter adapter;
    private String type;
    /**
     * Display names of the checked entries, rebuilt by onSave and returned by addMsg as "name".
     */
    private String currentName = "";
    /**
     * Colour of the last checked tag seen by onSave; only set and returned in tag mode.
     */
    private String currentColor;
    private TextView titleView;
    private String title;// 左上角标题
    private Button btn_more;
    /**
     * These three flags record only whether the extra is present; its value is never read.
     */
    private boolean isGetId = false;
    private boolean isGetInfo = false;
    /**
     * Ids to preselect, either a single id or a comma-separated list such as "3,7".
     */
    private String values;
    private boolean isSend = false;
    /**
     * Passed unchanged as msg_id to the addMsg service.
     */
    private String msgIds;

    /**
     * Created in onCreate on the main thread, so runnables posted from worker threads run on the
     * UI thread.
     */
    private Handler handler;

    private ListView listview;
    private List<RenXinFolderElement> basicTags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_listattachment);

        listview = (ListView) findViewById(R.id.lv_attachment);
        titleView = (TextView) findViewById(R.id.txt_title);
        btn_more = (Button) findViewById(R.id.btn_more);

        handler = new Handler();
        Lists = new ArrayList<RenXinFolderElement>();
        basicTags = new ArrayList<RenXinFolderElement>();

        // Must run before init, because in tag mode init copies basicTags into Lists.
        initTagData();

        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        msgIds = intent.getStringExtra("msgIds");
        if (intent.hasExtra("isSend")) {
            isSend= true;
        }
        if (intent.hasExtra("getId")){
            isGetId =true;
        }
       if (intent.hasExtra("getInfo")){
           isGetInfo = true;
       }
        if (intent.hasExtra("value")) {
            values = intent.getStringExtra("value");
        }
        // Any exception from init is only printed, and getFolder still runs.
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }

        getFolder();
    }

    /**
     * Builds the four built-in tags with negative ids -1 to -4 and fixed hex colours; clearing
     * first keeps repeated calls from adding duplicates.
     */
    public void initTagData() {

        basicTags.clear();
        RenXinFolderElement urgentAndImportant = new RenXinFolderElement("紧急且重要", -1, "#cc0000");
        basicTags.add(urgentAndImportant);
        RenXinFolderElement urgentAndUnimportant = new RenXinFolderElement("紧急不重要", -2, "#f000f0");
        basicTags.add(urgentAndUnimportant);
        RenXinFolderElement importantAndUrgent = new RenXinFolderElement("重要不紧急", -3, "#ff9900");
        basicTags.add(importantAndUrgent);
        RenXinFolderElement unImportantAndUnUrgent = new RenXinFolderElement("不紧急不重要", -4, "#00ddff");
        basicTags.add(unImportantAndUnUrgent);
    }

    /**
     * Title priority: the getId flag wins, then getInfo (whose title is the type text itself),
     * then the type; if nothing matches, title stays null.
     */
    private void init() throws Exception {

        if (isGetId){
            title = "过滤";
        }else if (isGetInfo ){
            title = type;
        }else if (type.equals("文件夹") ){
            title = "归档";
        }else if(type.equals("标签")){
            title = "标记";
        }

        titleView.setText(title);

        // The toolbar's more button becomes the confirm button; its drawables are removed so only
        // the text shows.
        btn_more.setText("确定");
        btn_more.setCompoundDrawables(null, null, null, null);
        btn_more.setVisibility(View.VISIBLE);

        // In tag mode the built-in tags are shown at once, before the server list arrives.
        Lists.clear();
        if (type.equals("标签")) {
            Lists.addAll(basicTags);
        }

        // The adapter gets this same list instance, so getFolder's later clear and addAll show up
        // after a notify.
        adapter = new RenXinMoveAdapter(this, Lists, type);

        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Single choice in getId and tag modes: every row is unchecked except those whose
                // id matches the tapped one. intValue avoids comparing boxed Integers by
                // reference.
                RenXinFolderElement temp = Lists.get(position);

                if (isGetId){

                    for (RenXinFolderElement elment  : Lists){
                        if (temp.getId().intValue() == elment.getId().intValue()) {
                            elment.setIsChecked(true);
                        } else {
                            elment.setIsChecked(false);
                        }
                    }
                    adapter.notifyDataSetChanged();

                } else if (type.equals("文件夹")) {
                    // In folder mode, rows flagged clickable by getFolder already hold the
                    // messages, so tapping them only shows a toast; other rows toggle, which
                    // allows several to be checked.
                    if (temp.isClickable()) {
                        Toast.makeText(RenXinMoveActivity.this,"消息已经归档到此文件夹",Toast.LENGTH_SHORT).show();
                    } else {
                        temp.setIsChecked(!temp.isChecked());
                        adapter.notifyDataSetChanged();
                    }
                } else if (type.equals("标签")) {

                    for (RenXinFolderElement element : Lists) {
                        if (temp.getId().intValue() == element.getId().intValue()) {
                            element.setIsChecked(true);
                        } else {
                            element.setIsChecked(false);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void getFolder() {

        // The dialog opened here is dismissed by the runnable posted from the finally block,
        // whatever the outcome.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在获取" + type + "列表,请稍候......");

        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The service path depends only on type; any other type leaves it null.
                String strService = null;

                if (type.equals("文件夹")) {
                    strService = "taskmsg/dir/getList";
                } else if (type.equals("标签")) {
                    strService = "taskmsg/tag/getList";
                }
                String strError = null;
                try {
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", strService,
                            ServerHelper.createArgsMap(app, true), app);
                    // Code "0" means success. The Object[] list is turned into JSON and read back
                    // through a TypeToken so each entry becomes a typed RenXinFolderElement.
                    if (resMap.get("code").toString().equals("0")) {
                        Object[] objList = (Object[]) resMap.get("list");
                        Gson gson = Utility.CreateGson();
                        String strList = gson.toJson(objList);
                        final ArrayList<RenXinFolderElement> list = gson.fromJson(strList,
                                new TypeToken<ArrayList<RenXinFolderElement>>() {
                                }.getType());
                        // Lists is changed only inside this posted runnable, so the adapter's data
                        // never changes off the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Lists.clear();
                                    Lists.addAll(list);

                                    if (type.equals("标签")) {
                                        // Built-in tags go in front, so positions 0 to 3 are
                                        // always the fixed tags in tag mode.
                                        Lists.addAll(0, basicTags);
                                    }

                                    if (Lists.size() > 0) {
                                        if (!TextUtils.isEmpty(values)) {

                                            // A comma list is applied only in folder mode. A
                                            // single value, in any mode, goes to the else branch,
                                            // which parses the whole string as one id.
                                            if (!type.equals("标签") && values.contains(",")) {
                                                if (type.equals("文件夹")) {
                                                    String[] temps = values.split(",");
                                                    for (RenXinFolderElement element : Lists) {
                                                        for (int i = 0; i < temps.length; i++) {
                                                            // getId() is unboxed for the == against an int, so
                                                            // ids are compared by value; values "3,7" checks the
                                                            // entries with ids 3 and 7.
                                                            if (element.getId() == Integer.parseInt(temps[i])) {
                                                                element.setIsChecked(true);
                                                                // Unless the screen is in send mode, preselected
                                                                // folders are marked clickable, which the click
                                                                // listener treats as already filed and refuses to
                                                                // toggle.
                                                                if (!isSend) {
                                                                    element.setClickable(true);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                for (RenXinFolderElement elementss : Lists) {
                                                    if (elementss.getId() == Integer.parseInt(values)) {
                                                        elementss.setIsChecked(true);
                                                        if (type.equals("文件夹")) {
                                                            if (!isSend) {
                                                                elementss.setClickable(true);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                        adapter.notifyDataSetChanged();

                                    } else {
                                        // The server returned an empty list and no built-in tags
                                        // were added.
                                        ApplicationHelper.toastShort(RenXinMoveActivity.this, "还没有创建" + type);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // A server message is shown as an alert and strError stays null, so the
                        // finally block only dismisses the dialog.
                        if (resMap.containsKey("message")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper
                                            .Alert(RenXinMoveActivity.this, resMap.get("message").toString());
                                }
                            });
                        } else {
                            strError = type + "列表获取失败";
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    strError = type + "列表获取失败:" + e.getMessage();
                } finally {
                    final String finalError = strError;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinMoveActivity.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(RenXinMoveActivity.this, finalError);
                            }
                        }
                    });

                }
            }
        });
        t.start();
    }

    /**
     * The parameters shadow the fields of the same names. The checked id string is posted as
     * dir_id or tag_id along with msg_id. On success the result goes back to the caller with
     * RESULT_OK and the activity finishes; the finally block still posts its own dismissal.
     */
    public void addMsg(final String type, final String id, final String msgIds) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在" + title + "消息,请稍候......");
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String strService = null;

                if (type.equals("文件夹")) {
                    strService = "taskmsg/dir/addMsg";
                } else if (type.equals("标签")) {
                    strService = "taskmsg/tag/addMsg";
                }
                String strError = null;
                try {
                    HashMap<String, Object> map = ServerHelper.createArgsMap(app, true);
                    if (type.equals("文件夹")) {
                        map.put("dir_id", id);
                    } else if (type.equals("标签")) {
                        map.put("tag_id", id);
                    }
                    map.put("msg_id", msgIds);
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", strService, map, app);
                    if (resMap.get("code").toString().equals("0")) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, RenXinMoveActivity.this);
                                Intent intent = new Intent();
                                intent.putExtra("type", type);
                                intent.putExtra("id", id);
                                // currentName and currentColor were filled in by onSave just
                                // before this call.
                                intent.putExtra("name", currentName);
                                // The whole list, checked flags included, is returned, not just
                                // the chosen entries.
                                intent.putExtra("info", (Serializable) Lists);
                                if (type.equals("标签")) {
                                    intent.putExtra("color", currentColor);
                                }
                                RenXinMoveActivity.this.setResult(RESULT_OK, intent);
                                finish();
                            }
                        });

                    } else {
                        if (resMap.containsKey("message")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper
                                            .Alert(RenXinMoveActivity.this, resMap.get("message").toString());
                                }
                            });
                        } else {
                            // Reached when the server reports failure without a message; the error
                            // is shown as a toast by the finally block.
                            strError = "消息" + RenXinMoveActivity.this.title + "失败";
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    strError = "消息" + RenXinMoveActivity.this.title + "失败:" + e.getMessage();
                } finally {
                    final String finalError = strError;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinMoveActivity.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(RenXinMoveActivity.this, finalError);
                            }
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Joins checked ids with "," and their names with "、". For example, checked entries 2 "A" and
     * 5 "B" give inbox_id "2,5" and currentName "A、B". It then returns the ids (getId), returns
     * the type and full list (getInfo), or posts them through addMsg.
     */
    public void onSave() throws Exception {
        String inbox_id = "";
        currentName = "";
        for (RenXinFolderElement item : Lists) {
            if (item.isChecked()) {
                // A separator is added only once something has already been appended, so there is
                // no leading comma.
                if (!inbox_id.equals("")) {
                    inbox_id += ",";
                    currentName += "、";
                }
                inbox_id += item.getId();
                currentName += item.getName();
                if (type.equals("标签")) {
                    currentColor = item.getColor();
                }
            }
        }

        // If nothing is checked, only a toast is shown and the screen stays open.
        if (!TextUtils.isEmpty(inbox_id)) {
            if (isGetId){
                Intent intent = new Intent();
                intent.putExtra("id" ,inbox_id);
                setResult(RESULT_OK, intent);
                finish();
            }else if(isGetInfo){
                Intent intent = new Intent();
                intent.putExtra("type" ,type);
                intent.putExtra("info" ,(Serializable) Lists);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                addMsg(type, inbox_id, msgIds);
            }
        } else {
            ApplicationHelper.toastShort(this, "还没有选择" + type);
        }
    }

    /**
     * The back button finishes the activity; the more button confirms through onSave, and any
     * exception from onSave is only printed.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            try {
                onSave();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void goBack() {
        finish();
    }

    /**
     * The hardware back key behaves like the toolbar back button.
     */
    @Override
    public void onBackKey() {
        goBack();
    }
}
