/*
 * Shows the attachments of one workcircle element in a list, fetched from the server on a worker
 * thread and posted back through the handler into the list the adapter shares. Tapping a row opens
 * the cached copy under the user's cache folder, or else starts a download and shows a horizontal
 * progress dialog. The download reports back through broadcasts that Receiver matches against
 * fileCode: it updates the progress, opens the file on finish, or shows a toast on failure.
 * fileCode and fileName carry the state of the one tracked download from the click to the
 * receiver, which is registered in onCreate and unregistered in onDestroy.
 */
package com.priberel.teacher.ui.workcircle;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 附件
 */
public class WorkcircleAttachment extends BaseActivity {
    /**
     * Element whose id selects the attachments. It is read from the intent extra under the key
     * spelled "attachemnt", so a caller must use that same spelling.
     */
    private WorkcircleElement element;
    private ListView lv_workcircle;
    private WorkcircleAttachmentAdapter adapter;
    /**
     * Same list instance handed to the adapter. It is only changed inside runnables posted to the
     * main-thread handler, and each change is followed by notifyDataSetChanged.
     */
    private List<WorkcircleAttachs> attachs;
    private WorkcircleAttachment.Receiver receiver ;
    /**
     * Code of the attachment now downloading; broadcasts carrying any other code are ignored.
     * Together with fileName it rebuilds the cached path when the download finishes.
     */
    private String fileCode;
    private ProgressDialog downloadDialog;
    private String fileName;

    List<Map<String, Object>> moreMenuList;
    PopupWindow popMoreMenu;
    private Handler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_attachement);
        element = (WorkcircleElement)getIntent().getSerializableExtra("attachemnt");
        lv_workcircle = (ListView)findViewById(R.id.lv_workcircle);
        attachs = new ArrayList<WorkcircleAttachs>();
        handler = new Handler();
        adapter = new WorkcircleAttachmentAdapter(this);
        adapter.setData(attachs);
        lv_workcircle.setAdapter(adapter);
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("附件");
        lv_workcircle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WorkcircleAttachs obj = attachs.get(position);
                String name = obj.getName();
                // Cached JPEG files are stored under a .timg name, which openFile still treats as
                // an image. Other names are kept as they are.
                if (obj.getName().endsWith(".jpg")) {
                    name = FileHelper.getFileNameNoEx(obj.getName()) + ".timg";
                }
                // The path layout is <cache dir>attach/<code>/<name>. The receiver rebuilds the
                // same layout on finish, so both places must change together.
                File base = new File(app.getCurrentUser(false).getCacheDir() + "attach/");
                File f = new File(app.getCurrentUser(false).getCacheDir() + "attach/" + obj.getCode() + "/" + name);
                // Rejects a code or name whose ../ segments would resolve outside the attach
                // folder, before anything is opened or downloaded.
                if (!isInsideFolder(base, f)) {
                    ApplicationHelper.toastLong(WorkcircleAttachment.this, "文件下载失败");
                    return;
                }
                // Stored before branching because the finish broadcast needs the local name,
                // including the .timg change.
                fileName = name;
                if (f.exists()) {
                    openFile(f);
                } else {
                    fileCode = obj.getCode();
                    downloadDialog = new ProgressDialog(WorkcircleAttachment.this);
                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    downloadDialog.setTitle("正在下载附件");
                    downloadDialog.setMessage(obj.getName());
                    downloadDialog.setIcon(R.drawable.icon_attach);
                    downloadDialog.setIndeterminate(false);
                    // Not cancelable, so the dialog stays up until a finish or fail broadcast for
                    // fileCode dismisses it.
                    downloadDialog.setCancelable(false);
                    downloadDialog.show();

                    // Progress for this download comes back only through the broadcasts registered
                    // in initReceiver.
                    IMHelper.downloadAttach(app, obj.getId(), obj.getCode(), f.getPath(), "workcircle.attach", 0);
                }
            }

        });
        initReceiver();
        loadData();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }


    /**
     * Fetches the attachment list for element on a worker thread. When the server code is "0", the
     * rows are turned back into JSON with Gson and parsed into typed objects, then posted to the
     * main thread to replace the list contents. A non-zero code or any exception leaves the list
     * unchanged and shows a failure toast.
     */
    public void loadData() {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strResult = null;
                try {
                    HashMap<String, Object> mapArgs = ServerHelper
                            .createArgsMap(Utility.GetApplication(WorkcircleAttachment.this), true);
                    mapArgs.put("appDataId", element.getId());
                    mapArgs.put("appCode","workcircle.attach");
                    HashMap<String, Object> map = ServerHelper.RequestService("sys","app/getAttachList",
                            mapArgs, Utility.GetApplication(WorkcircleAttachment.this));
                    if (map.get("code").toString().equals("0")) {
                        Object[] rows = (Object[])map.get("attachList");
                        Gson gson = Utility.CreateGson();
                        String json = Utility.CreateGson().toJson(rows);
                        Utility.DebugMsg(json);
                        final ArrayList<WorkcircleAttachs> dataList =
                                gson.fromJson(json, new TypeToken<ArrayList<WorkcircleAttachs>>() { }.getType());
                        handler.post(new Runnable() {

                            @Override
                            public void run()
                            {
                                //加载完成后更新界面
                                attachs.clear();
                                attachs.addAll(dataList);
                                adapter.notifyDataSetChanged();
                            }

                        });
                    } else {
                        strResult = "加载数据失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    strResult = "加载数据失败";
                } finally {
                    // Runs on success and on failure, so the loading dialog is closed even when
                    // the request throws.
                    UIHelper.dismissLoadingDialog(pd, WorkcircleAttachment.this);
                }

                //最后判断是否出错
                if (strResult != null) {
                    final String strRet = strResult;
                    ApplicationHelper.toastShort(WorkcircleAttachment.this, strRet);
                }
            }
        })
                .start();
    }

    private void initReceiver() {
        receiver = new WorkcircleAttachment.Receiver();
        IntentFilter filter = new IntentFilter();
        // Start is registered but needs no handling; progress, finish and fail drive the dialog.
        filter.addAction("com.priberel.teacher.attachmentDownloadStart");
        filter.addAction("com.priberel.teacher.attachmentDownloadProgress");
        filter.addAction("com.priberel.teacher.attachmentDownloadFinish");
        filter.addAction("com.priberel.teacher.attachmentDownloadFail");
        registerReceiver(receiver, filter);
    }

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.priberel.teacher.attachmentDownloadStart")) {

            } else if (action.equals("com.priberel.teacher.attachmentDownloadProgress")) {
                // Broadcasts that arrive while no download dialog is showing are dropped.
                if (downloadDialog == null || !downloadDialog.isShowing()) return;
                String strCode = intent.getStringExtra("args");
                // Progress args are "code,percent". For "ab12,42.7" the code is ab12 and the
                // dialog shows 42, because the value is parsed as a double and truncated.
                String[] args = strCode.split(",");
                final String code = args[0];
                if (fileCode == null || !code.equals(fileCode)) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
                    }
                });

            } else if (action.equals("com.priberel.teacher.attachmentDownloadFinish")) {
                if (downloadDialog == null || !downloadDialog.isShowing()) return;
                // Finish and fail args carry the code alone, with no percent part.
                String code = intent.getStringExtra("args");
                if (fileCode == null || !code.equals(fileCode)) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.dismiss();
                        adapter.notifyDataSetChanged();
                        // Rebuilt from fileCode and fileName rather than taken from the broadcast,
                        // so it points at the file the last tap asked for.
                        File f = new File(app.getCurrentUser(false).getCacheDir() + "attach/" + fileCode + "/" + fileName);
                        openFile(f);
                    }
                });
            } else if (action.equals("com.priberel.teacher.attachmentDownloadFail")) {
                if (downloadDialog == null || !downloadDialog.isShowing()) return;
                String code = intent.getStringExtra("args");
                if (fileCode == null || !code.equals(fileCode)) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.dismiss();
                        ApplicationHelper.toastLong(WorkcircleAttachment.this, "文件下载失败");
                    }
                });
            }
        }
    }


    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The separator is
     * appended so that a sibling folder such as attach2 does not pass as inside attach. For base
     * /c/attach and f /c/attach/x/../../y, the canonical path /c/y fails the check. An IOException
     * while resolving counts as outside.
     */
    private static boolean isInsideFolder(File base, File f) {
        try {
            String basePath = base.getCanonicalPath();
            String path = f.getCanonicalPath();
            return path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Image extensions, including the .timg cache name, go to the in-app image viewer. Anything
     * else goes to MediaHelper for an intent, and a toast asks the user to install a suitable app
     * if starting it throws. A null intent opens nothing. The extension match is case sensitive,
     * so JPG falls through to MediaHelper.
     */
    public void openFile(File f) {
        String ext = FileHelper.getExtensionName(f.getPath());
        if (ext.equals("jpg") || ext.equals("gif") || ext.equals("png")
                || ext.equals("jpeg") || ext.equals("bmp") || ext.equals("timg")) {

            ApplicationHelper.openImage(this, f.getPath());
            return;
        }

        Intent test = MediaHelper.openFile(f.getPath());
        if (test != null) {
            try {
                startActivity(test);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Registered once in onCreate; unregistering here stops broadcasts from reaching a
        // destroyed activity.
        if (receiver != null)
            unregisterReceiver(receiver);
    }


}
