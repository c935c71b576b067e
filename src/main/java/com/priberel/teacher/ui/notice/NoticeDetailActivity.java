/*
 * Shows one notice fetched from the server by the noticeId extra and lets its sender attach files
 * to it. loadData sends the request on a worker thread, then posts the field updates and the
 * sender-only menu through handler to the UI thread; it runs again on each onRestart. When the
 * file selector returns, each chosen file is copied to its own cache directory, recorded in
 * pendingCodes and handed to IMHelper.uploadAttach while a progress dialog is shown. Receiver is
 * registered in onCreate and unregistered in onDestroy. It turns upload broadcasts into progress
 * updates, attachment count increments and, at the end, the dialog's dismissal.
 */
package com.priberel.teacher.ui.notice;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公告详情
 */
public class NoticeDetailActivity extends BaseActivity {

    /**
     * Listens for upload broadcasts: progress only for fileCode, the upload this screen started
     * most recently, and finish or fail for each upload it started; others are ignored.
     */
    public class Receiver extends BroadcastReceiver {

        /**
         * Each branch acts only while uploadDialog is showing, so broadcasts that arrive after the
         * dialog has been dismissed change nothing, not even pendingCodes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.priberel.teacher.attachmentUploadStart")) {
                // 上传开始时无需处理
            }
            else if (action.equals("com.priberel.teacher.attachmentUploadProgress")) {
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    // Progress extras come as "id,percent". For example "k1,42.7" splits into the
                    // id k1 and the percent 42.7, which the bar shows as 42 after intValue
                    // truncation.
                    String[] args = intent.getStringExtra("args").split(",");
                    String attFileId = args[0];
                    // Only the upload started last (fileCode) drives the bar, because each new
                    // upload replaces the dialog. Progress of earlier uploads in the same batch is
                    // not shown.
                    if (fileCode != null && attFileId.equals(fileCode)) {
                        handler.post(new Runnable() {
                            public void run() {
                                uploadDialog.setProgress(Double.valueOf(args[1]).intValue());
                            }
                        });
                    }
                }
            }
            else if (action.equals("com.priberel.teacher.attachmentUploadFinish")) {
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    String attFileId = intent.getStringExtra("args");
                    // Finish and fail carry only the file id of a pending upload in "args", with no
                    // percent part.
                    if (pendingCodes.remove(attFileId)) {
                        // remove returns false for an id this screen did not start or has already
                        // counted, so a repeated finish broadcast neither closes the dialog early
                        // nor adds to the count twice.
                        handler.post(new Runnable() {
                            public void run() {
                                // The dialog stays open until the last pending upload ends. With
                                // two files pending, the first finish leaves one code and keeps it
                                // open.
                                if (pendingCodes.isEmpty())
                                    uploadDialog.dismiss();
                                try {
                                    // The shown count is raised locally instead of being
                                    // refetched, so "3" becomes "4". Text that is not an integer
                                    // throws, is logged, and leaves the label unchanged.
                                    int attCount = Integer.parseInt(tv_attach.getText().toString());
                                    tv_attach.setText("" + (attCount + 1));
                                } catch (Exception ex) {
                                    Utility.DebugError(ex);
                                }
                            }
                        });
                    }
                }
            }
            else if (action.equals("com.priberel.teacher.attachmentUploadFail")) {
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    String attFileId = intent.getStringExtra("args");
                    // A failed upload leaves the attachment count as it is, but it still counts
                    // toward closing the dialog.
                    if (pendingCodes.remove(attFileId)) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (pendingCodes.isEmpty())
                                    uploadDialog.dismiss();
                            }
                        });
                    }
                }
            }
        }
    }

    TextView tv_title;
    TextView tv_sendTime;
    TextView tv_content;
    TextView tv_sender;
    TextView tv_receivers;
    TextView tv_attach;
    LinearLayout ll_receivers;
    LinearLayout ll_sender;
    /**
     * Created on the UI thread in onCreate. loadData's worker thread uses it to run view updates
     * there.
     */
    Handler handler;
    String noticeId;
    /**
     * Assigned only when createMoreMenu receives two or more entries.
     */
    PopupWindow popMoreMenu;
    List<Map<String, Object>> moreMenuList;
    /**
     * Recreated for each successfully copied file; a previous one that is still showing is
     * dismissed first.
     */
    private ProgressDialog uploadDialog;
    private Receiver receiver;
    /**
     * Code of the most recently started upload. It names that upload's cache directory and is the
     * only id whose progress is shown.
     */
    private String fileCode;
    /**
     * Codes of uploads started here whose finish or fail broadcast has not yet been seen. The
     * dialog is dismissed when this list becomes empty.
     */
    private List<String> pendingCodes = new ArrayList<String>();

    /**
     * Binds the views, then starts loading and registers the upload receiver. noticeId comes from
     * the launching intent, and the two line-click handlers do nothing while it is empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);
        handler = new Handler();
        Intent intent = getIntent();
        noticeId = intent.getStringExtra("noticeId");
        // 设置标题
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("查看公告");
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_receivers = (TextView) findViewById(R.id.tv_receivers);
        tv_sender = (TextView) findViewById(R.id.tv_sender);
        tv_sendTime = (TextView) findViewById(R.id.tv_sendTime);
        tv_attach = (TextView) findViewById(R.id.tv_attach);
        tv_content = (TextView) findViewById(R.id.tv_content);
        ll_receivers = (LinearLayout) findViewById(R.id.ll_receivers);
        ll_sender = (LinearLayout) findViewById(R.id.ll_sender);
        loadData();
        initReceiver();
    }

    /**
     * Shows a loading dialog and calls the server's notice/get on a new thread. When code is "0",
     * it posts the field updates and the menu rebuild to the UI thread. Any other code, or an
     * exception, ends in a load-failure toast.
     */
    private void loadData() {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String errorMsg = null;
                try {
                    HashMap<String, Object> argsMap = ServerHelper.createArgsMap(app, true);
                    argsMap.put("noticeId", noticeId);
                    HashMap<String, Object> result = (HashMap<String, Object>) ServerHelper.RequestService("notice", "get",
                                    argsMap, app);
                    // Only the string "0" in code counts as success; in any other case the whole
                    // result is logged as JSON.
                    if (result.get("code").toString().equals("0")) {
                        final HashMap<String, Object> sendInfo = (HashMap<String, Object>) result.get("sendInfo");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String currentUserId = app.getCurrentUser(false).getUser_id().toString();
                                String sendUserId = sendInfo.get("sender_id").toString();
                                List<Map<String, Object>> list = new ArrayList<>();
                                // Only the sender gets the upload entry. For anyone else the list
                                // stays empty and createMoreMenu keeps the more button hidden.
                                if (sendUserId.equals(currentUserId)) {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("text", "上传附件");
                                    map.put("onClick", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MediaHelper.SelectorAttachs(NoticeDetailActivity.this, false, false);
                                        }
                                    });
                                    list.add(map);
                                }
                                tv_title.setText(sendInfo.get("title").toString());
                                tv_sendTime.setText(sendInfo.get("send_time").toString());
                                tv_content.setText(sendInfo.get("content").toString());
                                tv_sender.setText(sendInfo.get("sender_name").toString());
                                tv_sender.setTag(sendInfo.get("sender_id").toString());
                                // The raw ysrs and jsrzs values are concatenated, so 3 and 10 show
                                // as 3/10 followed by the read suffix. A missing key shows as
                                // null.
                                tv_receivers.setText(sendInfo.get("ysrs") + "/" + sendInfo.get("jsrzs") + "人已读");
                                tv_attach.setText(sendInfo.get("attach_count").toString());
                                // Called on every load, including after onRestart, so the menu is
                                // rebuilt from scratch each time.
                                createMoreMenu(list);
                            }
                        });
                    }
                    else {
                        Utility.DebugMsg(Utility.CreateGson().toJson(result));
                        errorMsg = "加载数据失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    errorMsg = "加载数据失败";
                } finally {
                    // The dialog is dismissed whether the request succeeded or failed. On success,
                    // the posted view updates may run after this point.
                    UIHelper.dismissLoadingDialog(pd, NoticeDetailActivity.this);
                }
                if (errorMsg != null) {
                    ApplicationHelper.toastShort(NoticeDetailActivity.this, errorMsg);
                }
            }
        }).start();
    }

    /**
     * Reloads whenever the screen comes back into view, so counts changed on the receiver or
     * attachment screens opened from here are refreshed.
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
            // popMoreMenu exists only when the menu has two or more entries. With a single entry
            // the button's listener is replaced and never comes here.
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    @Override
    public void onBackKey() {
        // 关闭当前界面
        goBack();
    }

    /**
     * Opens the receiver list for this notice, passing noticeId under the same extra key.
     */
    public void onLineReceiversClick(View v) {
        if (!TextUtils.isEmpty(noticeId)) {
            CommonUtils.launchActivity(this, NoticeReceiverListActivity.class, "noticeId", noticeId);
        }
    }

    public void onLineAttachClick(View v) {
        if (!TextUtils.isEmpty(noticeId)) {
            CommonUtils.launchActivity(this, NoticeAttachmentListActivity.class, "noticeId", noticeId);
        }
    }

    /**
     * Handles only RESULT_OK from the file selector request. Each returned path becomes a separate
     * upload with its own code and cache directory.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
            if (data != null) {
                List<String> filePathArr = (List<String>) data.getSerializableExtra("data");
                for (String filePath : filePathArr) {
                    // A fresh GUID per file keeps the copies in separate directories even when two
                    // files share a name. After the loop, fileCode holds the last file's code.
                    fileCode = Utility.GetGUID();
                    String attachDirectory = app.getCurrentUser(false).getCacheDir() + "attach/" + fileCode + "/";
                    String displayName = FileHelper.getFileName(filePath);
                    // The upload later reads attachDirectory + displayName, so it relies on the
                    // copy keeping the source file name.
                    boolean isCopyOk = FileHelper.copyGeneralFile(filePath, attachDirectory, null);
                    if (isCopyOk) {
                        // A dialog still open for an earlier upload is closed. That upload's code
                        // stays in pendingCodes, so its finish or fail is still counted against
                        // the new dialog.
                        if (uploadDialog != null && uploadDialog.isShowing()) {
                            uploadDialog.dismiss();
                        }
                        uploadDialog = new ProgressDialog(this);
                        uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 设置进度条风格，风格为长形
                        uploadDialog.setTitle("正在上传附件");// 设置ProgressDialog 标题
                        uploadDialog.setMessage(displayName);
                        uploadDialog.setIcon(R.drawable.icon_attach);// 设置ProgressDialog 标题图标
                        uploadDialog.setIndeterminate(false);
                        // Not cancelable, so the dialog closes only through the receiver or when
                        // the next upload replaces it.
                        uploadDialog.setCancelable(false);
                        uploadDialog.show();
                        // The code is added before the upload starts, so a finish broadcast
                        // arriving right after will find it in pendingCodes.
                        pendingCodes.add(fileCode);
                        // noticeId must parse as an int here; a non-numeric id throws
                        // NumberFormatException out of onActivityResult.
                        IMHelper.uploadAttach(app, "notice", attachDirectory + displayName, fileCode, Integer.parseInt(noticeId),
                                        false);
                    }
                    else {
                        // A failed copy skips only this file; the loop goes on with the remaining
                        // paths.
                        ApplicationHelper.toastShort(this, "复制文件出错");
                    }
                }
            }
        }
    }

    /**
     * Resets btn_more to a hidden icon_more button, then sets it up by entry count. With no
     * entries it stays hidden, with one the button becomes that entry, and with two or more it
     * opens a popup list when clicked.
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
            // An entry without "img" shows its text on the button. An entry with "img" shows only
            // that drawable, placed in the right-hand slot with its minimum size as bounds.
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
            // This replaces the listener set above, so clicks go straight to the entry instead of
            // to onToolButtonClick.
            btnMore.setOnClickListener((View.OnClickListener) map.get("onClick"));
            btnMore.setVisibility(View.VISIBLE);
        }
        else {
            View popView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView memuList = (ListView) popView.findViewById(R.id.list_moremenu);
            moreMenuList = list;
            // SimpleAdapter binds each map's "img" and "text" values to the row's image and text
            // views. The "onClick" value is read back by position when an item is clicked.
            memuList.setAdapter(new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu, new String[] { "img", "text" },
                            new int[] { R.id.img_mormenu, R.id.txt_mormenu }));
            memuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                    ((View.OnClickListener) moreMenuList.get(position).get("onClick")).onClick(view);
                    popMoreMenu.dismiss();
                }
            });
            popMoreMenu = new PopupWindow(popView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            // With a background drawable and outside touch enabled, a touch outside the popup
            // closes it.
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Listens for the four upload actions. The receiver is unregistered in onDestroy, so it stays
     * active for the activity's lifetime.
     */
    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.attachmentUploadStart");
        filter.addAction("com.priberel.teacher.attachmentUploadProgress");
        filter.addAction("com.priberel.teacher.attachmentUploadFinish");
        filter.addAction("com.priberel.teacher.attachmentUploadFail");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

}
