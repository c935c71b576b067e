/*
 * Shows the attachments passed in through the launching intent and lets the user open, download,
 * or save each one to the network disk. A tap builds a cache path for the attachment. If the file
 * exists there it is opened; otherwise a blocking progress dialog is shown and IMHelper starts a
 * download. Progress, completion, and failure arrive as broadcasts, which are matched against the
 * single code held in fileCode. On completion the receiver reuses the filePath and fileType fields
 * set by the tap, then opens the file and stores a File_record row. A long press stores the code
 * in saveCode, asks SelectDiskFileActivity for a target folder, and NetdiskUtil saves to it when
 * the result returns.
 */
package com.priberel.teacher.ui.renxin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.File_record;
import com.priberel.teacher.db.File_recordDao;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.netdisc.NetdiskUtil;
import com.priberel.teacher.ui.netdisc.SelectDiskFileActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RenxinAttchActivity extends BaseActivity {
    private ListView listView;
    private List<Info> attachs = new ArrayList<Info>();
    private int msgId;
    private String msgName;
    private int templateId;
    private int senderId;
    private String senderName;
    private RenxinAttachAdapter adapter;
    private String fileName;
    private ProgressDialog downloadDialog;
    private Handler handler;
    /**
     * fileCode, filePath and fileType describe the one download in flight; a new tap overwrites
     * them, and the receiver reads them when the finish broadcast arrives.
     */
    private String fileCode;
    private String filePath;
    private String fileType;
    private Receiver receiver;
    /**
     * Holds the attachment code between saveAs and onActivityResult, because the picker's result
     * does not carry it back.
     */
    private String saveCode;

    // 数据库操作类
    private DaoSession session;
    private File_recordDao recordDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_listattachment);
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText("附件列表");
        Intent intent = getIntent();
        attachs.clear();
        // The list field is replaced by the intent extra before initView runs, because the adapter
        // keeps the list reference it is given there; swapping the field later would not reach the
        // adapter.
        attachs = (List<Info>) intent.getSerializableExtra("attach");
        // Missing extras fall back to 0, and those values end up in the File_record built after a
        // download.
        msgId = intent.getIntExtra("msgId", 0);
        msgName = intent.getStringExtra("msgName");
        templateId = intent.getIntExtra("templateId", 0);
        senderId = intent.getIntExtra("sender_id", 0);
        senderName = intent.getStringExtra("sender_name");
        initView();
        // The handler is created on the main thread before the receiver is registered, because
        // every receiver branch posts its UI work through it.
        handler = new Handler();
        initReceiver();

        session = DBHelper.getSession(this, true);
        recordDao = session.getFile_recordDao();
    }

    /**
     * 初始化视图
     */
    public void initView() {
        listView = (ListView) findViewById(R.id.lv_attachment);
        adapter = new RenxinAttachAdapter(this, attachs, senderId, senderName);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Info attach = attachs.get(position);
                fileName = attach.getName();
                // The same .timg renaming as the adapter, so the path probed here matches the one
                // the row's status is based on.
                if (attach.getName().toLowerCase().endsWith(".jpg") || attach.getName().toLowerCase().endsWith(".png")) {
                    fileName = FileHelper.getFileNameNoEx(attach.getName()) + ".timg";
                }
                filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/file/" + attach.getCode() + "/" + fileName;
                fileType = "file";
                // Unlike the adapter, the category here is judged from the attachment's original
                // name, and fileType records which subfolder was picked so it can be stored in the
                // record later.
                if (Utility.getFileType(attach.getName()).equals("图片")) {
                    filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/image/" + attach.getCode() + "/" + fileName;
                    fileType = "image";
                } else if (Utility.getFileType(attach.getName()).equals("视频")) {
                    filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/video/" + attach.getCode() + "/" + fileName;
                    fileType = "video";
                }
                File f = new File(filePath);
                // The canonical target must lie strictly under cacheDir + "taskmsg/" + fileType; a
                // code or name that resolves elsewhere (for example one containing "..") makes the
                // tap do nothing.
                if (!isInsideDir(app.getCurrentUser(false).getCacheDir() + "taskmsg/" + fileType, f)) {
                    return;
                }
                if (f.exists()) { // 附件已经存在
                    openFile(f);
                } else { // 下载附件
                    fileCode = attach.getCode();
                    downloadDialog = new ProgressDialog(RenxinAttchActivity.this);
                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    downloadDialog.setTitle("正在下载附件");
                    downloadDialog.setMessage(attach.getName());
                    downloadDialog.setIcon(R.drawable.icon_attach);
                    downloadDialog.setIndeterminate(false);
                    // The dialog cannot be cancelled, so it closes only when a finish or fail
                    // broadcast for this fileCode arrives.
                    downloadDialog.setCancelable(false);
                    downloadDialog.show();
                    // Only the code and the local target path come from this screen; progress is
                    // reported back through the broadcasts registered in initReceiver.
                    IMHelper.downloadAttach(app, 0, attach.getCode(), f.getPath(), null, 0);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Info attach = attachs.get(position);
                DialogHelper dp = new DialogHelper(RenxinAttchActivity.this, "保存到网盘");
                dp.showDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        saveAs(attach.getCode());
                    }
                });
                // Returning true consumes the long press, so the normal click handler does not
                // also fire.
                return true;
            }
        });
    }

    /**
     * Appending the separator stops a sibling folder whose name starts with the same text from
     * passing, and any IOException while resolving either path counts as outside.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void saveAs(String code) {
        this.saveCode = code;
        Intent data = new Intent(this, SelectDiskFileActivity.class);
        data.putExtra("type", "saveFile");
        // Request code 1001 must match the check in onActivityResult.
        startActivityForResult(data, 1001);
    }

    /**
     * 关闭当前页
     */
    private void goBack() {
        this.finish();
    }

    /**
     * 工具栏按钮事件
     *
     * @param view
     */
    public void onToolButtonClick(View view) {
        // Only the back button is handled; other ids fall through and do nothing.
        switch (view.getId()) {
            case R.id.btn_back:
                goBack();
                break;
        }
    }

    /**
     * 监听返回键
     */
    @Override
    public void onBackKey() {
        goBack();
    }

    /**
     * 初始化广播接收者
     */
    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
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
            // The start broadcast is received but causes no change.
            if (action.equals("com.priberel.teacher.attachmentDownloadStart")) {

            } else if (action.equals("com.priberel.teacher.attachmentDownloadProgress")) {
                // Broadcasts are ignored unless this screen's dialog is showing and the code
                // matches fileCode, so downloads started elsewhere do not move this dialog.
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    final String args = intent.getStringExtra("args");
                    // Progress args are "code,value"; the value is parsed as a double and
                    // truncated, so "abc,42.7" sets the bar to 42.
                    final String[] arr = args.split(",");
                    String code = arr[0]; // 附件编码
                    if (fileCode != null && code.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.setProgress(Double.valueOf((arr[1]).toString()).intValue());
                            }
                        });
                    }
                }
            } else if (action.equals("com.priberel.teacher.attachmentDownloadFinish")) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    // For finish and fail broadcasts the args extra is the bare attachment code,
                    // not a comma list.
                    String code = intent.getStringExtra("args"); // 获得附件编码
                    if (fileCode != null && code.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 关闭下载提示框
                                downloadDialog.dismiss();
                                // 更新附件列表
                                adapter.notifyDataSetChanged();
                                // 打开附件
                                File file = new File(filePath);
                                openFile(file);
                                // Each completed download inserts a new record with a fresh GUID,
                                // so downloading the same attachment twice gives two rows.
                                setFileRecord(filePath); // 设置文件记录
                            }
                        });
                    }
                }
            } else if (action.equals("com.priberel.teacher.attachmentDownloadFail")) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    String code = intent.getStringExtra("args"); // 获得附件编码
                    if (fileCode != null && code.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A failure only closes the dialog; the row stays at not
                                // downloaded and the user can tap it again.
                                downloadDialog.dismiss();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * 打开文件
     *
     * @param file
     */
    public void openFile(File file) {
        String type = FileHelper.getExtensionName(file.getPath());
        // "timg" is included so cached images saved under the renamed extension still open in the
        // image viewer.
        if (type.equals("jpg") || type.equals("gif") || type.equals("png") || type.equals("jpeg") || type.equals("bmp") || type.equals("timg")) {
            ApplicationHelper.openImage(this, file.getPath());
        } else {
            // A null intent from MediaHelper means nothing happens; an ActivityNotFound or other
            // start error shows a toast saying no app can open the file.
            Intent intent = MediaHelper.openFile(file.getPath());
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                // look and folderId come from the picker and default to 0 if it does not set them.
                int look = data.getIntExtra("look", 0);
                int folderId = data.getIntExtra("folderId", 0);
                NetdiskUtil util = new NetdiskUtil(this);
                util.saveAsNetdisk(look, folderId, saveCode, new NetdiskUtil.OnNetdiskResultListener() {
                    @Override
                    public void onResult(final int status, final String arg) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Status 0 means saved, -1 shows arg in an alert, and -2 shows arg
                                // as a toast only if it is non-empty; any other status is silently
                                // ignored.
                                if (status == 0) { // 保存成功
                                    Toast.makeText(RenxinAttchActivity.this, "已成功保存到网盘", Toast.LENGTH_SHORT).show();
                                } else if (status == -1) {
                                    ApplicationHelper.Alert(RenxinAttchActivity.this, arg);
                                } else if (status == -2) {
                                    if (!TextUtils.isEmpty(arg)) {
                                        Toast.makeText(RenxinAttchActivity.this, arg, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Activity销毁函数
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate; without this the registration would
        // outlive the activity.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * 设置文件记录
     *
     * @param fileName
     */
    private void setFileRecord(String fileName) {
        File f = new File(fileName);
        File_record file = createFileRecordMsg(); // 创建文件记录
        file.setType(fileType); // 设置文件类型
        file.setFile_path(fileName); // 设置文件路径
        file.setFile_size(f.length()); // 设置文件大小
        file.setFile_name(f.getName()); // 设置文件名
        recordDao.insert(file); // 新增文件记录
    }

    /**
     * 创建文件记录消息
     *
     * @return
     */
    private File_record createFileRecordMsg() {
        // The record ties the file to the current user and organisation, uses templateId, msgId
        // and msgName from the intent as its other id and group, and gets a fixed category string
        // and the current time.
        File_record file = new File_record();
        file.setId(Utility.GetGUID());
        file.setOrg_id(app.getCurrentUser(false).getOrg_id());
        file.setUser_id(app.getCurrentUser(false).getUser_id());
        file.setOther_id(templateId);
        file.setGroup_id(msgId);
        file.setGroup_name(msgName);

        file.setCreate_time(new Date());
        file.setCategory("任信");
        return file;
    }
}
