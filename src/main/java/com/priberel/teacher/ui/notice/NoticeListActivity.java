/*
 * Lists the current user's notices from the server and opens NoticeDetailActivity for the one
 * tapped. On opening, the screen clears the notice notification and marks the user's notice
 * messages read in the local msg table. It also refreshes the message group and broadcasts
 * chatMsgView so the main screen can update. loadData fetches getMyList on a worker thread and
 * swaps the results into elements, the list shared with NoticeListAdapter, on the UI thread; it
 * runs again on each onRestart. The more button gets a single add entry that opens
 * AddNoticeActivity.
 */
package com.priberel.teacher.ui.notice;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeListActivity extends BaseActivity {

    /**
     * Backing list passed by reference to NoticeListAdapter. It is changed only inside posted UI
     * runnables, each followed by notifyDataSetChanged.
     */
    private List<NoticeElement> elements;
    private ListView listView;
    private NoticeListAdapter noticeListAdapter;
    private Handler handler;
    /**
     * Stays null here, because createMoreMenu only ever receives a single entry and its popup
     * branch does not run.
     */
    PopupWindow popMoreMenu;
    List<Map<String, Object>> moreMenuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);
        handler = new Handler();
        // 取消通知栏提醒
        MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + "notice",
                        app.appMap.get("notice").getId());
        // 将所有未读消息标记为已读
        String condiction = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='notice'";
        // Marks every notice message of the current user as read, not only the ones listed. The
        // condition is built from the user id and the fixed app code.
        DBHelper.executeSql(this, "update msg set view_status = 1 where " + condiction, null);
        // 将消息列表界面里面的数据进行更新显示
        MessageHelper.saveMsgGroup("app_msg", "notice", null, null, null, null, app);
        // 通知主界面聊天消息更新
        BroadcastHelper.getInstance();
        BroadcastHelper.sendNativeBroadcast(this, "com.priberel.teacher.chatMsgView", "");
        // 设置标题
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("公告通知");
        elements = new ArrayList<NoticeElement>();
        listView = (ListView) findViewById(R.id.lv_notice);
        noticeListAdapter = new NoticeListAdapter(this, elements);
        listView.setAdapter(noticeListAdapter);
        // The adapter is attached to the still-empty list before loading, so no rows appear until
        // the posted update arrives.
        loadData();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added, so the position indexes elements directly. The notice
                // id is passed as a string extra.
                CommonUtils.launchActivity(NoticeListActivity.this, NoticeDetailActivity.class, "noticeId",
                                elements.get(position).getId().toString());
            }
        });
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<>();
        // Because the only entry has "img", createMoreMenu shows the add icon on the button and
        // wires the button straight to this listener.
        map.put("img", R.drawable.icon_add);
        map.put("text", "发布公告");
        map.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.launchActivity(NoticeListActivity.this, AddNoticeActivity.class);
            }
        });
        list.add(map);
        createMoreMenu(list);
    }

    /**
     * Calls notice/getMyList on a new thread. The loading dialog's dismissal and any error toast
     * are posted to the UI thread in finally, so they run whether or not the request worked.
     */
    private void loadData() {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String errorMsg = null;
                try {
                    HashMap<String, Object> argsMap = ServerHelper.createArgsMap(app, true);
                    HashMap<String, Object> result = ServerHelper.RequestService("notice", "getMyList", argsMap, app);
                    if (result.get("code").toString().equals("0")) {
                        if (result.containsKey("notReadCount")) {
                            Integer.parseInt(result.get("notReadCount").toString());
                        }
                        // The data array is serialized back to JSON and parsed with a TypeToken,
                        // which turns the generically decoded values into NoticeElement objects.
                        Object[] jsonArr = (Object[]) result.get("data");
                        List<NoticeElement> sendItem = Utility.CreateGson().fromJson(Utility.CreateGson().toJson(jsonArr),
                                        new TypeToken<ArrayList<NoticeElement>>() {
                                        }.getType());
                        // The element list is replaced on the UI thread, followed by
                        // notifyDataSetChanged.
                        final List<NoticeElement> loadedItems = sendItem;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                elements.clear();
                                elements.addAll(loadedItems);
                                noticeListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    else {
                        errorMsg = "加载数据失败";
                    }

                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    // An exception adds its message to the toast text, while a non-zero code shows
                    // only the plain failure text.
                    errorMsg = "加载数据失败" + ex.getMessage();
                } finally {
                    // errorMsg is copied to a final local so the posted runnable can read it.
                    final String finalError = errorMsg;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, NoticeListActivity.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(NoticeListActivity.this, finalError);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same logic as in NoticeDetailActivity: the button stays hidden with no entries, becomes the
     * entry itself with one, and opens a popup list with more.
     */
    @Override
    public void createMoreMenu(List<Map<String, Object>> list) {
        final Button btnMore = ((Button) findViewById(R.id.btn_more));
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);

        if (list.size() == 0) {
            return;
        }
        else if (list.size() == 1) {
            HashMap<String, Object> map = (HashMap<String, Object>) list.get(0);
            Integer imgRes = (Integer) map.get("img");
            if (imgRes == null) {
                btnMore.setText(map.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            }
            else {
                btnMore.setText("");
                Drawable leftDrawable = getResources().getDrawable(imgRes);
                leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, leftDrawable, null);
            }
            btnMore.setOnClickListener((View.OnClickListener) map.get("onClick"));
            btnMore.setVisibility(View.VISIBLE);
        }
        else {
            View popView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView memuList = (ListView) popView.findViewById(R.id.list_moremenu);
            moreMenuList = list;
            memuList.setAdapter(new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu, new String[] { "img", "text" },
                            new int[] { R.id.img_mormenu, R.id.txt_mormenu }));
            memuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                    ((View.OnClickListener) moreMenuList.get(position).get("onClick")).onClick(view);
                    // After an entry's action, which may launch or close a screen, the popup is
                    // dismissed only while this activity is not finishing.
                    if (!NoticeListActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }
            });
            popMoreMenu = new PopupWindow(popView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the list each time the screen returns, for example after coming back from
     * AddNoticeActivity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadData();
    }

    /**
     * 返回
     */
    private void goBack() {
        finish();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // 关闭当前界面
            goBack();
        }
        else if (v.getId() == R.id.btn_more) {
            // Reached only if popMoreMenu was built. Here the single-entry menu sends the button
            // straight to AddNoticeActivity instead.
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    @Override
    public void onBackKey() {
        // 关闭当前界面
        goBack();
    }

}
