/*
 * Drives the network-disk tab. It lists the folders and files of a private, public or shared disk
 * from the netdisk server service, and runs per-item actions chosen from tap and long-press menus:
 * open, preview, rename, delete, lock, password, version, log, share and commit edits. The field
 * look picks the disk, and only look 1 switches service paths from personal/ to public/; folderHis
 * is the stack of opened folder ids whose top is the folder being listed. Server calls run on
 * plain threads and post their results back through handler, and most successful changes end in
 * loadData, which rebuilds diskInfos behind the adapter. Transfers start through IMHelper and are
 * tracked in four maps that the Receiver updates from progress, finish and fail broadcasts. Local
 * copies live under the user's cache directory at netdisk/code/name, and a cached version record
 * lets the list flag newer server versions and local edits.
 */
package com.priberel.teacher.ui.netdisc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.im.messages.NetdiskResponseMsg;
import com.priberel.teacher.ui.BaseTabFragment;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.chat.SelectChatActivity;
import com.priberel.teacher.ui.contact.ListGroupActivity;
import com.priberel.teacher.ui.mail.MailHomeActivity;
import com.priberel.teacher.ui.mail.MailSendActivity;
import com.priberel.teacher.ui.mail.MailUtil;
import com.priberel.teacher.ui.renxin.RenXinSendActivity;
import com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uses title, context, getApp and the onSelect and onBackKey hooks from BaseTabFragment. The
 * hosting context is cast to TaskmsgActivity for menus, the back icon, back handling and receiver
 * registration, so the code expects to be hosted by that activity.
 */
public class NetDiskTabFragment extends BaseTabFragment {
    private SuperSwipeRefreshLayout swipe_refresh;
    private TextView headerTextView;
    private ProgressBar headerProgressBar;
    private ImageView headerImageView;
    private ToggleButton tb_private;
    private ToggleButton tb_public;
    private ToggleButton tb_share;
    private EditText et_serach;
    private Button btn_find;
    private ListView listview_disk;
    private LinearLayout ll_footer;
    private LinearLayout ll_space;
    private TextView text_space;
    private RelativeLayout rl_search;
    PopupWindow popMoreMenu;

    /**
     * Registered on the host activity in initReceiver. It reads this fragment's transfer maps and
     * adapter, so it is created only after onCreateView has built them.
     */
    public Receiver netdiskReceiver = null;
    /**
     * Created in onCreateView on the thread that inflates the view. Worker threads and broadcast
     * callbacks post their list, dialog and toast updates through it.
     */
    private Handler handler;

    private NetDiskPublicAdapter adapter;
    private List<NetDiskInfo> diskInfos;
    private List<NetDiskVersionInfo> versionLists;
    /**
     * Stack of opened folder ids, deepest last. getFolderId sends its top as the folder to list,
     * upload into or create in, and 0 when it is empty. Opening a folder pushes an id, goBack pops
     * one, and switching disk tabs clears it.
     */
    private ArrayList<Integer> folderHis;
    /**
     * Uploads of new files, keyed by the GUID code that names their cache directory. The Receiver
     * checks upload broadcasts against these keys first, and falls back to updateloadings only
     * while uploadDialog is showing.
     */
    private HashMap<String, NetDiskInfo> diskUploadings;
    /**
     * Commit-edit uploads started by updateFile, keyed by the new GUID code. Their progress goes
     * to uploadDialog, not to a list row.
     */
    private HashMap<String, NetDiskInfo> updateloadings;
    /**
     * Downloads started in order to open a file, keyed by the file id as a string. On finish the
     * Receiver caches the version record and opens the file.
     */
    private HashMap<String, NetDiskInfo> diskDownloadings;
    /**
     * Downloads started in order to send a file, keyed by the file id as a string. On finish the
     * Receiver calls sendDiskFile again, now that the file is present.
     */
    private HashMap<String, NetDiskInfo> diskSendDownloadings;

    /**
     * Each label holds an order word (正序 or 倒序) and a field word. loadData maps these substrings
     * to orderType and orderField, so a new label must contain both kinds of word.
     */
    private String[] sortTypes = {"名称正序", "名称倒序", "大小正序", "大小倒序", "类型正序", "类型倒序","创建时间正序", "创建时间倒序", "最后更新时间正序", "最后更新时间倒序"};
    private String sortType; // 排序方式
    /**
     * Index into sortTypes that onSort shows as checked. The value 9 starts on the last label,
     * which loadData turns into orderType desc and orderField lastupdate.
     */
    private int sort_checkedItem = 9;

    /**
     * Besides choosing the disk, this value picks the service prefix: only 1 uses public/, while 0
     * and 2 use personal/. With 2 the list shows two local placeholder folders and never calls the
     * list service.
     */
    private int look; // 0-私有网盘 1-公有网盘 2-共享网盘
    /**
     * shareInfo, shareTime and shareObj are set by selectShareObj before a selector opens.
     * setShareService reads them when that selector's result returns, so they carry state across
     * the activity round trip.
     */
    private NetDiskInfo shareInfo;
    private String shareTime;
    private String shareObj;
    /**
     * sendInfo is the item being shared to chat, and sendChat reads its id after
     * SelectChatActivity returns with request 1006. sendFilePath holds the local path last
     * computed by sendDiskFile.
     */
    private NetDiskInfo sendInfo;
    private String sendFilePath;
    /**
     * Set only by a successful getLoginUserAuth response in getDiskService.
     */
    private String curAuth;

    /**
     * Parallel arrays: onSelectFileType shows fileSels and passes the fileType entry at the same
     * index. Both arrays must keep the same length and order.
     */
    private String[] fileSels = {"word", "excel", "ppt", "txt"};
    private String[] fileType = {"docx", "xlsx", "pptx", "txt"};
    /**
     * Cached once in onCreateView. The long-press menus compare it with pwd_people and
     * lock_people, while setLock and updateHand read the current user again instead.
     */
    private int currentUserId;
    /**
     * Label of the last chosen share target. sendDiskFile branches on it after a download
     * completes, so it must be set before sendDiskFile runs.
     */
    private String currentSendType;
    /**
     * pd is the single tracked loading dialog: showLoadingDialog replaces it and hideLoadingDialog
     * dismisses and clears it. uploadDialog shows commit progress, and the Receiver treats upload
     * broadcasts as commits only while it is showing.
     */
    private ProgressDialog pd;
    private ProgressDialog uploadDialog;

    /**
     * The title set here is what onSelect passes to the host's changeTitle.
     */
    public NetDiskTabFragment() {
        title = "网盘";
    }

    /**
     * Stores the context before any view exists. onCreateView later replaces it with the inflated
     * view's context.
     */
    public static NetDiskTabFragment newInstance(Context context) {
        NetDiskTabFragment fragment = new NetDiskTabFragment();
        fragment.context = context;
        return fragment;
    }

    /**
     * Sets up state in the order later calls need. It creates the collections and handler first,
     * then finds the views, builds the header, binds the adapter to diskInfos, and sets the
     * default sort and user. Listeners and the receiver come next, and last is a loadData of the
     * private root, folder 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_netdisk, null);
        context = view.getContext();

        handler = new Handler();
        folderHis = new ArrayList<Integer>();
        diskInfos = new ArrayList<NetDiskInfo>();
        versionLists = new ArrayList<NetDiskVersionInfo>();
        diskUploadings = new HashMap<String, NetDiskInfo>();
        diskDownloadings = new HashMap<String, NetDiskInfo>();
        diskSendDownloadings = new HashMap<String, NetDiskInfo>();
        updateloadings = new HashMap<String, NetDiskInfo>();

        swipe_refresh = (SuperSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        tb_private = (ToggleButton)view.findViewById(R.id.tb_private);
        tb_public = (ToggleButton)view.findViewById(R.id.tb_public);
        tb_share = (ToggleButton)view.findViewById(R.id.tb_share);
        et_serach = (EditText)view.findViewById(R.id.et_search);
        btn_find = (Button)view.findViewById(R.id.btn_find);
        text_space = (TextView)view.findViewById(R.id.text_space);
        listview_disk = (ListView)view.findViewById(R.id.lv_netdisc);
        ll_footer = (LinearLayout)view.findViewById(R.id.ll_footer);
        ll_space = (LinearLayout)view.findViewById(R.id.ll_space);
        rl_search = (RelativeLayout) view.findViewById(R.id.rl_search);

        // Must run before the listeners are set: createHeaderView assigns headerTextView,
        // headerProgressBar and headerImageView, which the pull listener uses.
        swipe_refresh.setHeaderView(createHeaderView());

        // 默认私有网盘状态
        tb_private.setChecked(true);
        // The private disk is the default, with look left at 0. The toggle handlers later use the
        // checked states to tell whether the tab really changed.
        ll_space.setVisibility(View.GONE);

        // The adapter holds this same diskInfos list. Changes to the list are therefore followed
        // by notifyDataSetChanged, not by a new adapter.
        adapter = new NetDiskPublicAdapter(context, diskInfos);
        listview_disk.setAdapter(adapter);

        sortType = sortTypes[sort_checkedItem];
        currentUserId = getApp(context).getCurrentUser(false).getUser_id();

        onClickListener();
        initReceiver();
        loadData(null);



        return view;
    }

    private void onClickListener() {
        btn_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed keyword is first tested against the character-range pattern; any
                // match puts an error on the field, focuses it and stops. An empty keyword sends
                // nothing, and after any load the field is cleared in loadData's finally block.
                String keyword = et_serach.getText().toString().trim();
                // 过滤掉输入特殊字符情形
                String regex = "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
                Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CASE| Pattern.CASE_INSENSITIVE);
                Matcher emoji = pattern.matcher(keyword);
                if (emoji.find()) {
                    et_serach.setError("不支持输入特殊字符");
                    et_serach.requestFocus();
                    return;
                }
                if (!TextUtils.isEmpty(keyword)) {
                    loadData(keyword);
                }
            }
        });
        listview_disk.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 只有列表位于顶部时才允许下拉刷新
                View firstView = view.getChildAt(firstVisibleItem);
                // Pull-to-refresh is enabled only while the first row is in view at its top edge,
                // or when that child view is not found. Any other scroll position disables it, so
                // the list can scroll up without starting a refresh.
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else {
                    swipe_refresh.setEnabled(false);
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
        listview_disk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The position indexes diskInfos directly, because the adapter is built on the
                // same list.
                final NetDiskInfo info = diskInfos.get(position);
                // Outside delete mode a tap opens the item; in delete mode a tap only flips the
                // item's checked flag, which dels later reads.
                if (!adapter.getDel()) {
                    if (info.getCategory().equals("folder")) {
                        // In the shared tab the rows are the two placeholder folders added by
                        // onShareButtonClick. The row named 我的共享 opens MyShareActivity, any other
                        // opens OtherShareActivity, and the row name is passed as type.
                        if (look == 2) { // 当前为共享网盘
                            Intent intent;
                            if (info.getName().equals("我的共享")) {
                                intent = new Intent(context, MyShareActivity.class);
                            } else {
                                intent = new Intent(context, OtherShareActivity.class);
                            }
                            intent.putExtra("type", info.getName());
                            startActivity(intent);
                        } else if (look == 1) { // 当前为公有网盘
                            // In the public disk a non-null pwd_people marks a password-protected
                            // item. verifyPassword repeats this open path only after the server
                            // accepts the password.
                            if (info.getPwd_people() != null) { // 加密文件
                                verifyPassword(info, "打开");
                            } else {
                                // Pushing the folder id makes loadData list that folder's
                                // contents; goBack pops it again.
                                folderHis.add(info.getId());
                                loadData(null);
                            }
                        } else {
                            folderHis.add(info.getId());
                            loadData(null);
                        }
                    } else if (info.getCategory().equals("file")) {
                        // Private files always go through openFile. Public files without a
                        // password are previewed online when their auth is read, and any other
                        // auth goes through openFile.
                        if (look == 0) { // 私有网盘
                            openFile(info);
                        } else if (look == 1) { // 公有网盘
                            if (info.getPwd_people() != null) { // 加密文件
                                verifyPassword(info, "打开");
                            } else {
                                if (info.getAuth().equals("read")) {
                                    onPreview(info);// 默认预览
                                } else {
                                    openFile(info);
                                }
                            }
                        }
                    }
                } else {
                    // The flip is posted to handler. info and diskInfos.get(position) are the same
                    // object, so the new flag is the inverse of its current value.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            diskInfos.get(position).setChecked(!info.getChecked());
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        listview_disk.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    // The menu depends on look, category, whether a password is set and by whom,
                    // and lock state. In the shared tab no menu is built, but the method still
                    // returns true so the press is consumed.
                    NetDiskInfo info = diskInfos.get(position);
                    String[] items;
                    if (look == 0) { // 当前为私有网盘
                        if (info.getCategory().equals("file")) {
                            items = new String[]{"分享到", "修改提交", "重命名", "删除", "日志", "版本"};
                        } else {
                            items = new String[]{"重命名", "共享", "删除"};
                        }
                        selectItem(items, info);
                    } else if (look == 1) { // 当前为公有网盘
                        if (info.getCategory().equals("file")) {
                            // Default for a public file: it is kept only when the file has no
                            // password and is not locked. For example, a file whose password was
                            // set by the current user but which was locked by someone else gets
                            // the list without 解锁, but with 修改密码 and 清空密码.
                            items = new String[]{"分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "锁定", "设置密码"};

                            if (info.getPwd_people() != null) { // 加密文件
                                // Rules kept by the branches below: only the user who set the
                                // password gets 修改密码 and 清空密码, only the locker gets 解锁, 设置密码
                                // appears only when there is no password, and 锁定 appears only on
                                // unlocked files without a password.
                                if (info.getPwd_people() == currentUserId) {
                                    if (info.getLock_status() == 1) {
                                        if (info.getLock_people() == currentUserId) {
                                            items = new String[]{"分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "解锁", "修改密码", "清空密码"};
                                        } else {
                                            items = new String[]{"分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "修改密码", "清空密码"};
                                        }
                                    } else {
                                        items = new String[]{"分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "修改密码", "清空密码"};
                                    }
                                } else {
                                    if (info.getLock_status() == 1) {
                                        if (info.getLock_people() == currentUserId) {
                                            items = new String[]{"分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "解锁"};
                                        } else {
                                            items = new String[]{"分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本"};
                                        }
                                    } else {
                                        items = new String[]{"分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本"};
                                    }
                                }
                            } else {
                                if (info.getLock_status() == 1) {
                                    if (info.getLock_people() == currentUserId) {
                                        items = new String[]{"分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "解锁", "设置密码"};
                                    } else {
                                        items = new String[]{"分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "设置密码"};
                                    }
                                }
                            }
                        } else {
                            // Public folders: the password owner can change or clear the password,
                            // other users get rename, delete and permissions only, and folders
                            // without a password offer 设置密码.
                            if (info.getPwd_people() != null) { // 加密文件
                                if (info.getPwd_people() == currentUserId) {
                                    items = new String[]{"重命名", "删除", "权限", "修改密码", "清空密码"};
                                } else {
                                    items = new String[]{"重命名", "删除", "权限"};
                                }
                            } else {
                                items = new String[]{"重命名", "删除", "权限", "设置密码"};
                            }
                        }
                        selectItem(items, info);
                    }
                return true;
            }
        });
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // loadData only queues its work, so setRefreshing(false) and hiding the bar happen
                // at once rather than after the response arrives. The shared tab skips the reload
                // because its two rows are local.
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                if (look != 2) {
                    loadData(null);
                }
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {
            }

            @Override
            public void onPullEnable(boolean enable) {
                // A true enable switches the label to 松开刷新 and turns the arrow 180 degrees; false
                // restores 下拉刷新 and 0 degrees.
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });
    }

    // 文件操作
    private void selectItem(final String[] items, final NetDiskInfo info) {
        // The choice is dispatched by comparing label text, so these labels must match the ones
        // built in the long-press listener exactly. A null items array shows nothing.
        if (items == null) {
            return;
        }
        DialogHelper dialogHelper = new DialogHelper(context);
        dialogHelper.showDialogList(items,
                new DialogHelper.OnChoiceDialogListener() {
                    @Override
                    public void onClick(int whichButton) {
                        if (items[whichButton].equals("修改提交")) {
                            updateHand(info);
                        } else if (items[whichButton].equals("重命名")) {
                            alterName(info);
                        } else if (items[whichButton].equals("更新")) {
                            // Status 3 means the server has a newer version and the local copy was
                            // edited, so the user is warned before downloadFile overwrites it.
                            if (info.getStatus() == 3) { // 此时文件版本较高，并且文件已修改
                                new android.app.AlertDialog.Builder(context).setMessage("您的本地文件已修改，更新后会覆盖掉修改的文件!").setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                downloadFile(info);
                                            }
                                        }).setNegativeButton("取消",null).show();
                            } else {
                                downloadFile(info);
                            }
                        } else if (items[whichButton].equals("删除")) {
                            deleteFolderOrFile(info);
                        } else if (items[whichButton].equals("权限")) {
                            Intent intent = new Intent(context, NetDiskAuthListActivity.class);
                            intent.putExtra("id", info.getId());
                            intent.putExtra("type", info.getCategory());
                            startActivity(intent);
                        } else if (items[whichButton].equals("日志")) {
                            Intent intent = new Intent(context, NetDiskLogActivity.class);
                            intent.putExtra("id", info.getId());
                            intent.putExtra("look", look);
                            startActivity(intent);
                        } else if (items[whichButton].equals("版本")) {
                            Intent intent = new Intent(context, NetDiskVersionActivity.class);
                            intent.putExtra("id", info.getId());
                            intent.putExtra("look", look);
                            intent.putExtra("version", info.getLast_version());
                            // Request 1001 makes onActivityResult reload the list when the version
                            // screen returns OK.
                            startActivityForResult(intent, 1001);
                        } else if (items[whichButton].equals("分享到")) { // 用于分享到「聊天」、「任信」、「邮件」
                            onShareTo(info);
                        } else if (items[whichButton].equals("共享")) {
                            currentSendType = "共享";
                            Intent intent = new Intent(context, ShareAuthActivity.class);
                            intent.putExtra("id", info.getId());
                            intent.putExtra("type", info.getCategory());
                            startActivity(intent);
                        } else if (items[whichButton].equals("锁定")) {
                            // Locking needs modify or full auth. Unlocking is checked inside
                            // setLock against the locker instead.
                            if (info.getAuth().equals("modify") || info.getAuth().equals("full")) {
                                setLock(info);
                            } else {
                                ApplicationHelper.Alert(context, "您没有修改权限,不能操作" + items[whichButton] + "功能");
                            }
                        }  else if (items[whichButton].equals("解锁")) {
                            setLock(info);
                        } else if (items[whichButton].equals("设置密码")) {
                            // Setting a password needs full auth. Changing one is offered by the
                            // menu only to the password owner and is not checked again here. Both
                            // return through request 1005, which reloads without the loading
                            // dialog.
                            if (info.getAuth().equals("full")) {
                                Intent intent = new Intent(context, NetDiskPasswordActivity.class);
                                intent.putExtra("title", "设置密码");
                                intent.putExtra("data", info);
                                startActivityForResult(intent, 1005);
                            } else {
                                ApplicationHelper.Alert(context, "您没有权限,不能" + items[whichButton]);
                            }
                        } else if (items[whichButton].equals("修改密码")) {
                            Intent intent = new Intent(context, NetDiskPasswordActivity.class);
                            intent.putExtra("title", "修改密码");
                            intent.putExtra("data", info);
                            startActivityForResult(intent, 1005);
                        } else if (items[whichButton].equals("清空密码")) {
                            // Sends folderId or fileId depending on category. getDiskService runs
                            // the callback only after code 0 for cancelPassword, and the list then
                            // reloads silently.
                            HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
                            if (info.getCategory().equals("folder")) {
                                reqMap.put("folderId", info.getId());
                            } else {
                                reqMap.put("fileId", info.getId());
                            }
                            getDiskService("cancelPassword", true, reqMap, new Runnable() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "密码已清空", Toast.LENGTH_SHORT).show();
                                            loadData(null, false);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Chooses lockingFile or unlockFile from the item's current lock_status. An unlock by anyone
     * but the locker stops before any request, and the alert names the locker. The success toast
     * reads the same pre-reload info, so a lock_status of 1 means the file was just unlocked.
     */
    private void setLock(final NetDiskInfo info) {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
        reqMap.put("fileId", info.getId());
        String service = "lockingFile";
        if (info.getLock_status() == 1) { // 已经锁定
            service = "unlockFile";
            // 判断是否为加锁人进行解锁
            if (info.getLock_people().intValue() != getApp(context).getCurrentUser(false).getUser_id().intValue()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String name = UserHelper.getUserNameById(info.getLock_people(), context, "");
                        ApplicationHelper.Alert(context, "该文件已被" + name + "锁定,暂时不能进行解锁");
                    }
                });
                return;
            }
        }
        getDiskService(service, false, reqMap, new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (info.getLock_status() == 1) {
                            Toast.makeText(context, "解锁成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "锁定成功", Toast.LENGTH_SHORT).show();
                        }
                        loadData(null, false);
                    }
                });
            }
        });
    }

    //是否显示删除按钮
    private void deleteFolderOrFile(final NetDiskInfo info) {
            // Enters multi-select mode instead of deleting: setDel shows check boxes and the
            // footer with delete and cancel appears. The request is sent by dels when bt_del is
            // pressed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setDel(true);
                    adapter.notifyDataSetChanged();
                    ll_footer.setVisibility(View.VISIBLE);
                    if (look == 0) {
                        ll_space.setVisibility(View.GONE);
                    }
                }
            });

    }
    // 修改提交
    private void updateHand(final NetDiskInfo info) {
        // 如果锁定,只能修改加锁人修改提交
        if  (!(info.getLock_status() == 1 && info.getLock_people().intValue() != getApp(context).getCurrentUser(false).getUser_id().intValue())) {
            // Commit is allowed unless the file is locked by another user. An unlocked file, or
            // one locked by the current user, gets a confirm dialog, and any updateFile exception
            // is only printed.
            new android.app.AlertDialog.Builder(context).setMessage("确定文件已经修改,要提交上传").setTitle("修改提交").setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                updateFile(info);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton("取消",null).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String name = UserHelper.getUserNameById(info.getLock_people(), context, "");
                    ApplicationHelper.Alert(context, "该文件已被" + name + "锁定,暂时不能进行修改提交");
                }
            });
        }
    }
    // 重命名
    private void alterName(final NetDiskInfo info) {
        // The dialog is prefilled with the current name. An empty name, or one that matches the
        // character-range pattern, shows a toast and sends nothing; otherwise rename picks the
        // folder or file service.
        final EditText et = new EditText(context);
        et.setBackgroundResource(R.drawable.edit_white_border);
        et.setText(info.getName());
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(20, 30, 20, 30);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(et, layoutParams);
        new android.app.AlertDialog.Builder(context).setTitle("重命名").setIcon(android.R.drawable.ic_dialog_info).setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        String filename = et.getText().toString();
                        if (!TextUtils.isEmpty(filename)) {
                            String regex = "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
                            Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CASE| Pattern.CASE_INSENSITIVE);
                            Matcher emoji = pattern.matcher(filename);
                            if (emoji.find()) {
                                Toast.makeText(context,"名称不支持特殊字符", Toast.LENGTH_SHORT).show();
                            } else {
                                rename(info.getCategory(), info.getId(), filename);
                            }
                        } else {
                            Toast.makeText(context, "名称不能为空", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消",null).show();
    }
    // 分享到
    private void onShareTo(final NetDiskInfo info) {
        // Targets depend on look and three user flags, where only a value of 1 disables. Chat is
        // hidden if either the message center or chat is disabled. For example, the private disk
        // with chat disabled and task messages allowed gives 任信, 邮件, 共享.
        String[] items = null;
        Local_user local_user = getApp(context).getCurrentUser(false);
        Integer disable_msg_center = local_user.getDisable_msg_center();
        Integer disable_chat = local_user.getDisable_chat();
        Integer disable_taskmsg = local_user.getDisable_taskmsg();

        if (look == 0) {   //当前为私有网盘
            if (!((disable_msg_center != null && disable_msg_center == 1) || (disable_chat != null && disable_chat == 1))) {
                if (disable_taskmsg != null && disable_taskmsg == 1) {
                    items = new String[]{"聊天", "邮件", "共享"};
                } else {
                    items = new String[]{"聊天", "任信", "邮件", "共享"};
                }
            } else {
                if (disable_taskmsg != null && disable_taskmsg == 1) {
                    items = new String[]{"邮件", "共享"};
                } else {
                    items = new String[]{"任信", "邮件", "共享"};
                }
            }
        } else if (look == 1) { //当前为公有网盘
            if (!((disable_msg_center != null && disable_msg_center == 1) || (disable_chat != null && disable_chat == 1))) {
                if (disable_taskmsg != null && disable_taskmsg == 1) {
                    items = new String[]{"聊天", "邮件"};
                } else {
                    items = new String[]{"聊天", "任信", "邮件"};
                }
            } else {
                if (disable_taskmsg != null && disable_taskmsg == 1) {
                    items = new String[]{"邮件"};
                } else {
                    items = new String[]{"任信", "邮件"};
                }
            }
        }
        DialogHelper dialogHelper = new DialogHelper(context);
        dialogHelper.setDialogTitle("分享到");
        final String[] finalItems = items;
        dialogHelper.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int whichButton) {
                // Each target records currentSendType first. In the public disk a
                // password-protected item goes through verifyPassword, and items with read auth
                // only are refused; the private disk skips both checks.
                if (finalItems[whichButton].equals("聊天")) {
                    currentSendType = "聊天";
                    sendInfo = info;
                    // 私人网盘直接可以进入聊天
                    // 公有网盘需要判断文件操作权限是否为read
                    if (look == 0) {
                        Intent intent = new Intent(context, SelectChatActivity.class);
                        // Request 1006 brings the chosen chat back to onActivityResult, which
                        // calls sendChat with the sendInfo set above.
                        CommonUtils.launchActivityForResult(NetDiskTabFragment.this, intent, 1006);
                    } else {
                        if (info.getPwd_people() != null) { // 加密文件
                            verifyPassword(info, "聊天");
                        } else {
                            if (!info.getAuth().equals("read")) {
                                Intent intent = new Intent(context, SelectChatActivity.class);
                                CommonUtils.launchActivityForResult(NetDiskTabFragment.this, intent, 1006);
                            } else {
                                ApplicationHelper.Alert(context, "您没有操作权限,不能分享到聊天");
                            }
                        }
                    }
                } else if (finalItems[whichButton].equals("任信")) {
                    currentSendType = "任信";
                    if (look == 0) {
                        Intent intent = new Intent(context, RenXinSendActivity.class);
                        intent.putExtra("netdisk", info);
                        startActivity(intent);
                    } else {
                        if (info.getPwd_people() != null) { // 加密文件
                            verifyPassword(info, "任信");
                        } else {
                            if (!info.getAuth().equals("read")) {
                                Intent intent = new Intent(context, RenXinSendActivity.class);
                                intent.putExtra("netdisk", info);
                                startActivity(intent);
                            } else {
                                ApplicationHelper.Alert(context, "您没有操作权限,不能分享到任信");
                            }
                        }
                    }
                } else if (finalItems[whichButton].equals("邮件")) {
                    currentSendType = "邮件";
                    if (look == 0) {
                        sendMail(info);
                    } else {
                        if (info.getPwd_people() != null) { // 加密文件
                            verifyPassword(info, "邮件");
                        } else {
                            if (!info.getAuth().equals("read")) {
                                sendMail(info);
                            } else {
                                ApplicationHelper.Alert(context, "您没有操作权限,不能分享到邮件");
                            }
                        }
                    }
                } else if (finalItems[whichButton].equals("共享")) {
                    currentSendType = "共享";
                    Intent intent = new Intent(context, ShareAuthActivity.class);
                    intent.putExtra("id", info.getId());
                    intent.putExtra("type", info.getCategory());
                    startActivity(intent);
                } else if (finalItems[whichButton].equals("其他")) {
                    currentSendType = "其他";
                    sendDiskFile(info);
                }

            }
        });

    }

    // 设置共享-人员/部门/群组
    private void selectShareObj(final NetDiskInfo shareInfo) {
        // Resets shareTime, stores the item, then offers person, department or group selection.
        // Text entered in the dialog's title area is captured through onText as the share end
        // time. Each choice sets shareObj and opens a selector whose result, request 1002, 1003 or
        // 1004, leads to setShareService.
        shareTime = "";
        NetDiskTabFragment.this.shareInfo = shareInfo;
        final String[] items = {"选择人员","选择部门","选择群组"};
        DialogHelper dialogHelper = new DialogHelper(context);
        dialogHelper.setDialogTitle("共享截止时间");
        dialogHelper.showDialogList(items, new DialogHelper.OnDialogTitleListener() {
            @Override
            public void onText(String text) {
                shareTime = text;
            }

            @Override
            public void onClick(final int whichButton, AlertDialog dialog) {
                dialog.dismiss();
                if (items[whichButton].equals("选择人员")) {
                    shareObj = "人员";
                    ApplicationHelper.openUserSelector(context, "选择人员", null,
                            null, false, false, true, false, 1002);
                } else if (items[whichButton].equals("选择部门")) {
                    shareObj = "部门";
                    ApplicationHelper.openDepSelector(context, "选择部门", null, true, true, false, 1003);
                } else if (items[whichButton].equals("选择群组")) {
                    shareObj = "群组";
                    Intent intent = new Intent(context, ListGroupActivity.class);
                    intent.putExtra("selectMode", true);
                    intent.putExtra("isShowDep", false);
                    startActivityForResult(intent, 1004);
                }

            }

        });
    }

    /**
     * Mail needs saved mail settings under the key userId_mail. Without them the mail home screen
     * opens instead of a compose screen with the item attached.
     */
    private void sendMail(NetDiskInfo info) {
        Object mailData = MailUtil.getData(context, getApp(context).getCurrentUser(false).getUser_id() + "_mail");
        if (mailData == null) {
            startActivity(new Intent(context, MailHomeActivity.class));
        } else {
            Intent intent = new Intent(context, MailSendActivity.class);
            intent.putExtra("netdisk", info);
            startActivity(intent);
        }
    }
    // 分享文件最终操作
    private void sendDiskFile(NetDiskInfo info) {
        // Sends the local copy if it exists. Otherwise it starts a download tracked in
        // diskSendDownloadings; the Receiver calls this method again on finish, when the file
        // exists and the currentSendType branch runs.
        sendFilePath = getNetdiskFilePath(info.getLast_code(), info.getName());
        if (sendFilePath == null) {
            ApplicationHelper.toastShort(context, "文件路径无效");
            return;
        }
        File file = new File(sendFilePath);
        if (file.exists()) {
            if (currentSendType.equals("邮件")) {
                Object mailData = MailUtil.getData(context, getApp(context).getCurrentUser(false).getUser_id() + "_mail");
                if (mailData == null) {
                    startActivity(new Intent(context, MailHomeActivity.class));
                } else {
                    Intent intent = new Intent(context, MailSendActivity.class);
                    intent.putExtra("netdisk", sendFilePath);
                    startActivity(intent);
                }
            } else if (currentSendType.equals("其他")) {
                setShare(sendFilePath);
            }
        } else {
            info.setTransferring(1);//正在传输
            diskSendDownloadings.put(info.getId() + "", info);
            adapter.notifyDataSetChanged();
            IMHelper.downloadFile(getApp(context), look, info.getId(), sendFilePath, 0);
        }
    }

    /**
     * Writes the version record that openFile and loadData compare against, in cache group
     * taskmsg_netdisk. An upload is keyed by the server fileId from the response with version 1. A
     * download uses the item id and its last_version, and an update uses the item id with the
     * response version. An unknown type leaves the key null.
     */
    private void setCacheData(NetdiskResponseMsg netdiskSendMsg, NetDiskInfo info, String type) {
        FileCacheHelper cacheHelper = new FileCacheHelper(context);
        String cacheKey = null;
        NetDiskVersionInfo data = new NetDiskVersionInfo();
        if (type.equals("upload")) { // 上传
            cacheKey = netdiskSendMsg.getFileId() + "";
            data.setVersion("1");
            data.setName(info.getName());
            data.setCode(info.getLast_code());
            data.setCreate_time(netdiskSendMsg.getCreatetime());
            data.setLastModified(info.getLastModified());
        } else if (type.equals("download")) { // 下载
            cacheKey = info.getId() + "";
            data.setVersion(info.getLast_version());
            data.setName(info.getName());
            data.setCode(info.getLast_code());
            data.setCreate_time(info.getLast_update_time());
            data.setLastModified(info.getLastModified());
        }else if (type.equals("update")) { // 修改并上传
            cacheKey = info.getId() + "";
            data.setVersion(netdiskSendMsg.getVersion() + "");
            data.setName(info.getName());
            data.setCode(info.getLast_code());
            data.setCreate_time(netdiskSendMsg.getCreatetime());
            data.setLastModified(info.getLastModified());
        }

        // The stored lastModified is the local file's timestamp at sync time. loadData and
        // openFile detect local edits when the file's current timestamp differs from it.
        String content = Utility.CreateGson().toJson(data, NetDiskVersionInfo.class);

        try {
            cacheHelper.save("taskmsg_netdisk", cacheKey, content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 获取网盘文件在缓存目录中的路径,路径不在netdisk目录内时返回null
    private String getNetdiskFilePath(String code, String name) {
        // Builds cacheDir/netdisk/code/name and returns it only if its canonical form stays inside
        // the canonical netdisk directory; otherwise, or on IOException, it returns null. For
        // example, the name ../../x resolves outside the directory and gives null, so callers show
        // 文件路径无效 or download instead.
        String baseDir = getApp(context).getCurrentUser(false).getCacheDir() + "netdisk/";
        String filePath = baseDir + code + "/" + name;
        try {
            // The trailing separator makes a sibling directory whose name merely begins with
            // netdisk fail the prefix test.
            String basePath = new File(baseDir).getCanonicalPath() + File.separator;
            if (new File(filePath).getCanonicalPath().startsWith(basePath)) {
                return filePath;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 查找修改前保存的内容
    private String getCacheData(NetDiskInfo info) {
        // Returns the JSON version record that setCacheData saved for this item id, or null when
        // none exists or the read fails. Callers treat null as never downloaded.
        String content = null;
        FileCacheHelper cacheHelper = new FileCacheHelper(context);
        if (cacheHelper.isExist("taskmsg_netdisk", info.getId() + "")) {
            try {
                content = cacheHelper.get("taskmsg_netdisk", info.getId() + "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    // 在线预览文件
    private void onPreview(final NetDiskInfo info) {
        //在线预览
        String extension = FileHelper.getExtensionName(info.getName().toLowerCase());
        // Maps the lowercased extension to a viewer type: office formats, pdf and txt become pdf,
        // common images img, mp3 and wav mp3, and the listed video formats mp4. Any other
        // extension passes through unchanged. For example, Report.DOCX gives docx, then pdf.
        if (extension.equals("doc") || extension.equals("docx") || extension.equals("xls") || extension.equals("xlsx") || extension.equals("ppt")
                || extension.equals("pptx") || extension.equals("pdf") || extension.equals("txt")) {
            extension = "pdf";
        } else if (extension.equals("bmp") || extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") ||
                extension.equals("gif")) {
            extension = "img";
        } else if ((extension.equals("mp3") || extension.equals("wav"))) {
            extension = "mp3";
        } else if ((extension.equals("avi") || extension.equals("mp4") || extension.equals("3gp") || extension.equals("mkv"))) {
            extension = "mp4";
        }
        // The URL is relative; openBlankWindow shows it in a web window titled with the file name.
        String url = "app/netdisk/openReadFile.html?fileId=" + info.getId() + "&type=" + extension;

        ApplicationHelper.openBlankWindow(context, url, "返回", info.getName(), true);
    }

    // 打开文件
    private void openFile(final NetDiskInfo info) {
        // Chooses between opening the local copy and downloading. With a cached record whose file
        // exists, equal versions open directly, and a newer server version asks whether to update,
        // then asks again if the local file was edited. A missing file or invalid path downloads.
        // Both version strings must parse as integers.
        String content = getCacheData(info);
        if (content != null) {
            final NetDiskVersionInfo version = Utility.CreateGson().fromJson(content, NetDiskVersionInfo.class);
            final String filePath = getNetdiskFilePath(version.getCode(), version.getName());
            if (filePath == null) {
                downloadFile(info);
                return;
            }
            final File file = new File(filePath);
            if (file.exists()) {// 文件已存在于本地
                // For example, a cached version of 2 and a last_version of 3 differ, so the update
                // dialog appears; choosing cancel opens the older local copy.
                if (Integer.parseInt(version.getVersion()) == Integer.parseInt(info.getLast_version())) { // 与当前版本一致,直接打开本地文件
                    openFile(filePath);
                } else { // 与当前版本不一致
                    new android.app.AlertDialog.Builder(context).setMessage("该文件有新的版本,是否更新?").setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 判断本地文件是否有修改
                                    if (file.lastModified() == version.getLastModified()) { // 此时文件版本较高，并且文件无修改，直接更新
                                        downloadFile(info);
                                    } else {
                                        new android.app.AlertDialog.Builder(context).setMessage("您的本地文件已修改，更新后会覆盖掉修改的文件!").setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        downloadFile(info);
                                                    }
                                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                openFile(filePath);
                                            }
                                        }).show();
                                    }
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openFile(filePath);
                        }
                    }).show();
                }
            } else { // 代表需要重新下载
                downloadFile(info);
            }
        } else {
            String filePath = getNetdiskFilePath(info.getLast_code(), info.getName());
            // Without a cached record, an existing file at the current last_code path opens
            // directly, and no version check is possible.
            if (filePath != null && new File(filePath).exists()) {
                openFile(filePath);
            } else {
                downloadFile(info);
            }
        }
    }
    // 最终下载
    private void downloadFile(NetDiskInfo info) {
        // Marks the row as transferring and registers it in diskDownloadings by id string, so the
        // Receiver can update and finish it. It then starts the download into the contained path.
        String filePath = getNetdiskFilePath(info.getLast_code(), info.getName());
        if (filePath == null) {
            ApplicationHelper.toastShort(context, "文件路径无效");
            return;
        }
        info.setTransferring(1);//正在传输
        diskDownloadings.put(info.getId() + "", info);
        adapter.notifyDataSetChanged();
        IMHelper.downloadFile(getApp(context), look, info.getId(), filePath, 0);

    }

    /**
     * A null intent from MediaHelper does nothing. An exception from startActivity, such as no app
     * to handle the file, shows a toast.
     */
    private void openFile(String filePath) {
        Intent intent = MediaHelper.openFile(filePath);
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                ApplicationHelper.toastShort(context, "没有找到适合的程序打开该文件，请先安装");
            }
        }
    }

    /**
     * Routes the three disk toggles and the footer's delete and cancel buttons by view id; any
     * other id is ignored.
     */
    public void onNetDiskClick(View v) {
        if (v.getId() == R.id.tb_private) {
            onPrivateButtonClick(v);
        }else if (v.getId() == R.id.tb_public) {
            onPublicButtonClick(v);
        }else if (v.getId() == R.id.tb_share) {
            onShareButtonClick(v);
        }else if (v.getId() == R.id.bt_del) {
            onDelsClick(v);
        }else if (v.getId() == R.id.bt_cancel) {
            onDelsCancelClick(v);
        }
    }

    /**
     * 私有网盘
     */
    public void onPrivateButtonClick(View view) {
        // select is true only when another tab was checked, so tapping the active tab just keeps
        // it checked. A real switch rebuilds the host menu, drops the folder history, empties the
        // list and loads the root.
        boolean select = false;
        if (tb_public.isChecked() || tb_share.isChecked()) {
            select = true;
        }
        tb_private.setChecked(true);
        tb_public.setChecked(false);
        tb_share.setChecked(false);
        rl_search.setVisibility(View.VISIBLE);
        ll_space.setVisibility(View.GONE);

        look = 0;
        if (select) {
            onSelect();
            folderHis.clear();
            diskInfos.clear();
            adapter.notifyDataSetChanged();
            loadData(null);
        }
    }

    /**
     * 公有网盘
     */
    public void onPublicButtonClick(View view) {
        boolean select = false;
        if (tb_private.isChecked() || tb_share.isChecked()) {
            select = true;
        }
        tb_private.setChecked(false);
        tb_public.setChecked(true);
        tb_share.setChecked(false);
        rl_search.setVisibility(View.VISIBLE);
        ll_space.setVisibility(View.GONE);

        look = 1;
        if (select) {
            onSelect();
            folderHis.clear();
            diskInfos.clear();
            adapter.notifyDataSetChanged();
            loadData(null);
        }
    }

    /**
     * 共享网盘
     */
    public void onShareButtonClick(View view) {
        // Switching to the shared tab clears the host menu and back icon, leaves delete mode, and
        // replaces the list with two local folders, ids 1 and 2, without any server call.
        boolean select = false;
        if (tb_private.isChecked() || tb_public.isChecked()) {
            select = true;
        }
        tb_private.setChecked(false);
        tb_public.setChecked(false);
        tb_share.setChecked(true);
        rl_search.setVisibility(View.GONE);
        ll_space.setVisibility(View.GONE);

        look = 2;
        if (select) {
            ((TaskmsgActivity) context).changeLeftIcon(false);
            ((TaskmsgActivity) context).createMoreMenu(new ArrayList<Map<String, Object>>());
            onCancelDels();
            folderHis.clear();
            diskInfos.clear();
            diskInfos.add(new NetDiskInfo(1, "folder", "我的共享", look,  getApp(context).getCurrentUser(false).getName(), new Date()));
            diskInfos.add(new NetDiskInfo(2, "folder", "他人共享", look, getApp(context).getCurrentUser(false).getName(), new Date()));
            adapter.notifyDataSetChanged();
        }
    }


    public void onDelsCancelClick(View v) {
        onCancelDels();
    }

    public void onDelsClick(View v) {
        dels();
    }

    /**
     * 文件夹或文件重命名
     */
    private void rename(String type, int fileId, String name) {
        // Folders use renameFolder and files use renameFile. onMyDiskService adds the personal/ or
        // public/ prefix and reloads on success.
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
        String service = "renameFile";
        if (type.equals("folder")) {
            service = "renameFolder";
        }

        reqMap.put("id", fileId);
        reqMap.put("name", name);
        onMyDiskService("netdisk", service, reqMap);
    }

    /**
     * 文件夹或文件删除
     */
    private void delete(String type, int fileId) {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
        List<Map<String, Object>> delObjs = new ArrayList<Map<String, Object>>();
        Map<String, Object> delObj = new HashMap<String, Object>();
        delObj.put("id", fileId);
        delObj.put("type", type);
        delObjs.add(delObj);

        reqMap.put("delObjs", delObjs.toArray());
        onMyDiskService("netdisk", "delete", reqMap);
    }

    /**
     * 多选删除文件或文件夹
     */
    private void dels() {
        // Collects every checked item as an id and type pair. If nothing is checked it shows a
        // toast and sends nothing; on a server failure onMyDiskService also leaves delete mode.
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
        List<Map<String, Object>> delObjs = new ArrayList<Map<String, Object>>();
        for (NetDiskInfo info: diskInfos) {
            if (info.getChecked()) {
                Map<String, Object> delObj = new HashMap<String, Object>();
                delObj.put("id", info.getId());
                delObj.put("type", info.getCategory());
                delObjs.add(delObj);
            }
        }
        if (delObjs.size() > 0) {
            reqMap.put("delObjs", delObjs.toArray());
            onMyDiskService("netdisk", "delete", reqMap);
        } else {
            Toast.makeText(context, "请选择要删除的文件夹或文件!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 新建文件夹 parentId, name
     */
    private void newFolder(String name) {
        // The new folder goes under the top of folderHis, or under 0 at the root.
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
        reqMap.put("name", name);
        reqMap.put("parentId", getFolderId());
        onMyDiskService("netdisk", "addFolder", reqMap);
    }

    /**
     * 新建文件 'name','type'  folderId
     */
    private void newFile(String name, String type) {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
        reqMap.put("name", name);
        reqMap.put("type", type);
        reqMap.put("folderId", getFolderId());
        Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
    }

    /**
     * 获取文件版本
     */
    private void getListFileVersion(int fileId, final Runnable runnable) {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
        reqMap.put("fileId", fileId);
        reqMap.put("pageSize", 100);
        reqMap.put("toPage", 1);
        reqMap.put("orderName", "id");
        reqMap.put("orderType", "asc");
        getDiskService("listFileVersion", false, reqMap, runnable);
    }

    /**
     * Runs one netdisk write call on a worker thread. A non-zero code shows the server message, or
     * a generic error when there is none, and success reloads the list. The finally block posts
     * error as a toast, and it runs after the early return too, where error is set only if the
     * message was missing.
     */
    private void onMyDiskService(final String app ,final String service, final HashMap<String, Object> reqMap) {
        new Thread(new Runnable() {
            // Written on the worker thread and read in a posted runnable. It stays null on the
            // paths that already alerted or succeeded.
            String error = null;
            @Override
            public void run() {

                try {
                    String path = "personal/" + service;
                    if (look == 1) { // 共有网盘
                        path = "public/" + service;
                    }
                    Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService(app, path, reqMap, getApp(context));
                    // A failed delete also leaves delete mode, so the checked rows are cleared
                    // before the alert.
                    if (!(resMap.get("code").toString().equals("0"))) {
                        if (!resMap.containsKey("message") || resMap.get("message") == null) {
                            error = "数据保存失败";
                        } else {
                            final String message = resMap.get("message").toString();
                            if (service.equals("delete")) {
                                onCancelDels();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(context, message);
                                }
                            });
                        }
                        return;
                    } else {
                        loadData(null);
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "数据保存失败：" + ex.getMessage();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(error)) {
                                ApplicationHelper.toastShort(context, error);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Plain load of the current folder, with the loading dialog.
     */
    private void loadData(final String keyword) {
        loadData(keyword, true);
    }

    /**
     * Lists or searches the current folder. It first posts a leave from delete mode and the
     * loading dialog; a worker then builds the request and calls the service. On the UI thread the
     * response is parsed, and the list is swapped in one more post. The search field is cleared in
     * finally, even after errors.
     */
    private void loadData(final String keyword, final boolean isloading) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onCancelDels();
                if (isloading) {
                    showLoadingDialog();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A non-empty keyword uses personal/search for look 0 and public/search
                    // otherwise. Without a keyword the call is a list with listFile set, and only
                    // look 1 uses public/list.
                    String service = "personal/list";
                    if (look == 1) {
                        service = "public/list";
                    }
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
                    reqMap.put("folderId", getFolderId());
                    if (!TextUtils.isEmpty(keyword)) {
                        reqMap.put("keyword", keyword);
                        if (look == 0) {
                            service = "personal/search";
                        } else {
                            service = "public/search";
                        }
                    } else {
                        reqMap.put("listFile", true);
                    }
                    // For example, the default label 最后更新时间倒序 has no 正序, so orderType is desc.
                    // Only 最后更新时间 matches among the field words, so orderField is lastupdate.
                    if (sortType.contains("正序")) {
                        reqMap.put("orderType", "asc");
                    } else {
                        reqMap.put("orderType", "desc");
                    }
                    String orderField = "";
                    if (sortType.contains("名称")) {
                        orderField = "name";
                    } else if (sortType.contains("大小")) {
                        orderField = "size";
                    } else if (sortType.contains("类型")) {
                        orderField = "type";
                    } else if (sortType.contains("创建时间")) {
                        orderField = "createtime";
                    } else if (sortType.contains("最后更新时间")) {
                        orderField = "lastupdate";
                    }
                    reqMap.put("orderField", orderField);
                    Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", service, reqMap, getApp(context));
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (isloading) {
                                        hideLoadingDialog();
                                    }
                                    // 获取需要用到的属性值
                                    Gson gson = Utility.CreateGson();
                                    // Folders and files arrive as separate arrays and are
                                    // converted through a Gson JSON round trip. Category and look
                                    // are set locally because the tap and menu code branch on
                                    // them.
                                    Object[] folderArray = (Object[]) resMap.get("folders");
                                    ArrayList<NetDiskInfo> folderLists = gson.fromJson(gson.toJson(folderArray),
                                            new TypeToken<ArrayList<NetDiskInfo>>(){}.getType());
                                    // 添加是什么文件,look默认为当前显示标记
                                    for (NetDiskInfo info: folderLists) {
                                        info.setCategory("folder");
                                        info.setLook(look);
                                    }
                                    Object[] fileArray = (Object[]) resMap.get("files");
                                    ArrayList<NetDiskInfo> fileLists = gson.fromJson(gson.toJson(fileArray),
                                            new TypeToken<ArrayList<NetDiskInfo>>(){}.getType());
                                    for (NetDiskInfo info: fileLists) {
                                        info.setCategory("file");
                                        info.setLook(look);
                                        // 获取每个文件属性值
                                        String content = getCacheData(info);
                                        // Row status: 0 means current and unchanged, or never
                                        // downloaded; 1 a newer server version with an unchanged
                                        // local copy; 2 the same version but an edited local file;
                                        // 3 a newer version with local edits. An edit is detected
                                        // when the file's lastModified differs from the cached
                                        // value.
                                        int status = 0;//没有修改且无新版本
                                        if (content != null) { // 不为空，代表有下载过此文件
                                            NetDiskVersionInfo version  = Utility.CreateGson().fromJson(content, NetDiskVersionInfo.class);
                                            String filePath = getNetdiskFilePath(version.getCode(), version.getName());
                                            final File file = filePath != null ? new File(filePath) : null;
                                            if (file != null && file.exists()) {// 文件已存在于本地
                                                if (Integer.parseInt(version.getVersion()) == Integer.parseInt(info.getLast_version())) { // 与当前版本一致,根据文件最后修改时间判断本地文件是否有修改
                                                    if (file.lastModified() == version.getLastModified()) { //没有修改
                                                        status = 0;
                                                    } else { // 修改过，但没有提交
                                                        status = 2;
                                                    }
                                                } else { // 与当前版本不一致
                                                    // 判断本地文件是否有修改
                                                    if (file.lastModified() == version.getLastModified()) { // 有新版本，本地文件无修改
                                                        status = 1;
                                                    } else {
                                                        status = 3;
                                                    }
                                                }
                                            }
                                        }
                                        info.setStatus(status);
                                    }

                                    // The swap is posted once more, so it runs after UI work
                                    // already queued. Folders are placed before files, and the
                                    // host's back icon shows only inside a subfolder.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            diskInfos.clear();
                                            diskInfos.addAll(folderLists);
                                            diskInfos.addAll(fileLists);
                                            adapter.notifyDataSetChanged();
                                            if (folderHis.size() > 0) {
                                                ((TaskmsgActivity) context).changeLeftIcon(true);
                                            } else {
                                                ((TaskmsgActivity) context).changeLeftIcon(false);
                                            }
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isloading) {
                                    hideLoadingDialog();
                                }
                                // On a non-zero code the server message is shown when present;
                                // otherwise only the dialog is hidden.
                                if (resMap.containsKey("message") && resMap.get("message") != null) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(context, resMap.get("message").toString());
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isloading) {
                                hideLoadingDialog();
                            }
                            ApplicationHelper.toastShort(context, ex.getMessage());
                        }
                    });
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            et_serach.setText("");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Generic call used for actions and reads. It optionally shows the loading dialog and sends
     * the request on a worker. On code 0 it hides the dialog and handles the response by its keys
     * first (list, file, folder, dataPage), then by service name, so lock, password and auth
     * callbacks run only when none of those keys is present. A non-zero code shows the server
     * message.
     */
    private void getDiskService(final String service, final boolean isFresh, final HashMap<String, Object> reqMap, final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFresh) {
                    showLoadingDialog();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = "personal/" + service;
                    if (look == 1) { // 共有网盘
                        path = "public/" + service;
                    }
                    // 日志中不输出密码
                    HashMap<String, Object> logMap = new HashMap<String, Object>(reqMap);
                    // The logged copy drops password, so verifyPassword input stays out of debug
                    // output; the real request still carries it.
                    logMap.remove("password");
                    Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(logMap));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", path, reqMap, getApp(context));
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isFresh) {
                                    hideLoadingDialog();
                                }
                                Gson gson = Utility.CreateGson();
                                Object[] list;
                                if (resMap.containsKey("list")) {
                                    list = (Object[])resMap.get("list");
                                    if (service.equals("listFileAuth") || service.equals("listFolderAuth")) {
                                        ArrayList<NetDiskAuthInfo> auList = gson.fromJson(gson.toJson(list),
                                                new TypeToken<ArrayList<NetDiskAuthInfo>>(){}.getType());
                                        if (auList != null && auList.size() > 0) {

                                        }
                                    } else if (service.equals("listFileLog")) {
                                        ArrayList<NetDiskLogInfo> fileLog = gson.fromJson(gson.toJson(list),
                                                new TypeToken<ArrayList<NetDiskLogInfo>>(){}.getType());
                                        if (fileLog == null || fileLog.size() <= 0) {
                                            Toast.makeText(context, "暂时还没有日志信息", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (service.equals("listFileVersion")) {
                                        ArrayList<NetDiskVersionInfo> versionLists = gson.fromJson(gson.toJson(list),
                                                new TypeToken<ArrayList<NetDiskVersionInfo>>(){}.getType());
                                        // A non-empty version list replaces versionLists and then
                                        // runs the callback; an empty one runs nothing.
                                        if (versionLists != null && versionLists.size() > 0) {
                                            NetDiskTabFragment.this.versionLists.clear();
                                            NetDiskTabFragment.this.versionLists.addAll(versionLists);
                                            runnable.run();
                                        }
                                    }
                                } else if (resMap.containsKey("file")) {
                                    NetDiskFileInfo fileInfo = gson.fromJson(gson.toJson((HashMap<String, Object>) resMap.get("file")),
                                            NetDiskFileInfo.class);
                                } else if (resMap.containsKey("folder")) {
                                    NetDiskFileInfo fileInfo = gson.fromJson(gson.toJson((HashMap<String, Object>) resMap.get("folder")),
                                            NetDiskFileInfo.class);
                                } else if (resMap.containsKey("dataPage")) {
                                    HashMap dataPage = (HashMap) resMap.get("dataPage");
                                    list = (Object[])dataPage.get("rows");
                                    ArrayList<NetDiskVersionInfo> versionLists = gson.fromJson(Utility.CreateGson().toJson(list),
                                            new TypeToken<ArrayList<NetDiskVersionInfo>>(){}.getType());
                                    if (versionLists != null && versionLists.size() > 0) {
                                        NetDiskTabFragment.this.versionLists.clear();
                                        NetDiskTabFragment.this.versionLists.addAll(versionLists);
                                        runnable.run();
                                    }
                                } else if (service.equals("lockingFile") || service.equals("unlockFile")) {
                                    runnable.run();
                                } else if (service.equals("getLoginUserAuth")) {
                                    if (resMap.containsKey("auth")) {
                                        curAuth = resMap.get("auth").toString();
                                        runnable.run();
                                    }
                                } else if (service.equals("cancelPassword")) {
                                    runnable.run();
                                } else if (service.equals("verifyPassword")) {
                                    runnable.run();
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isFresh) {
                                    hideLoadingDialog();
                                }
                                if (resMap.containsKey("message") && resMap.get("message") != null) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(context, resMap.get("message").toString());
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isFresh) {
                                hideLoadingDialog();
                            }
                            ApplicationHelper.toastShort(context, ex.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 获取文件版本
     */
    private void getFileVersion(final int id, final Runnable runnable) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String path = "personal/getFileVersion";
                    if (look == 1) { // 共有网盘
                        path = "public/getFileVersion";
                    }
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
                    reqMap.put("fileId", id);
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", path, reqMap, getApp(context));
                    if (resMap.get("code").toString().equals("0")) {
                        String version = resMap.get("version").toString();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        }).start();
    }

    /**
     * For example, folderHis of [5, 12] gives 12, and an empty stack gives 0, the root.
     */
    private Integer getFolderId() {
        if (folderHis.size() > 0)
            return folderHis.get(folderHis.size() - 1);

        return 0;
    }

    /**
     * Runs on the handler and acts only while the footer is visible. It hides the footer, clears
     * every checked flag and turns off delete mode in the adapter; the private disk also hides
     * ll_space.
     */
    private void onCancelDels() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ll_footer.getVisibility() == View.VISIBLE) {
                    ll_footer.setVisibility(View.GONE);
                    if (look == 0) {
                        ll_space.setVisibility(View.GONE);
                    }
                    for (NetDiskInfo info :diskInfos) {
                        if (info.getChecked()) {
                            info.setChecked(false);
                        }
                    }
                    adapter.setDel(false);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void uploadFile(String path) {
        //获取唯一的code
        String code = Utility.GetGUID();
        // Copying into cacheDir/netdisk/GUID/ gives uploads the same layout that downloads and
        // getNetdiskFilePath use.
        Utility.DebugMsg(code);
        Local_user currentUser = getApp(context).getCurrentUser(false);
        String saveDir = currentUser.getCacheDir() + "netdisk/" + code + "/";
        String filePath = saveDir + FileHelper.getFileName(path);
        //将文件复制到缓存目录的netdisk子目录中
        if (FileHelper.copyGeneralFile(path, saveDir, null)) {
            // The placeholder row (id 1, version 1, transferring) goes to the top and is tracked
            // in diskUploadings by the code. The finish broadcast caches the real server id and
            // reloads, which replaces the placeholder. A copy failure shows a toast and uploads
            // nothing.
            File file = new File(filePath);
            NetDiskInfo newInfo = new NetDiskInfo();
            newInfo.setId(1);
            newInfo.setCreate_time(new Date());
            newInfo.setCreater_name(currentUser.getName());
            newInfo.setCreate_uid(currentUser.getUser_id());
            newInfo.setLast_update_uid(currentUser.getUser_id());
            newInfo.setLast_update_time(new Date());
            newInfo.setLast_updater_name(currentUser.getName());
            newInfo.setLast_code(code);
            newInfo.setLast_version("1");
            newInfo.setFolder_id(getFolderId());
            newInfo.setCategory("file");
            newInfo.setName(file.getName());
            newInfo.setLast_size(file.length());
            newInfo.setType(FileHelper.getExtensionName(path));
            newInfo.setLook(look);
            newInfo.setLastModified(file.lastModified());
            newInfo.setStatus(0);
            newInfo.setProgress(0.0);
            newInfo.setTransferring(1);//正在传输
            diskInfos.add(0, newInfo);
            diskUploadings.put(code, newInfo);
            adapter.notifyDataSetChanged();

            IMHelper.uploadFile(getApp(context), look, path, code, getFolderId());

        } else {
            ApplicationHelper.toastShort(context, "复制文件出错!,请重新选择文件进行上传");
        }
    }


    // 更新文件内容
    private void updateFile(NetDiskInfo info) throws Exception {
        // Needs a cached record and an existing local file, else it shows a toast.
        String content = getCacheData(info);
        if (content != null) { // 不为空，代表有下载过此文件
            NetDiskVersionInfo version  = Utility.CreateGson().fromJson(content, NetDiskVersionInfo.class);
            String filePath = getNetdiskFilePath(version.getCode(), version.getName());
            if (filePath == null || !new File(filePath).exists()) {
                Toast.makeText(context, "该文件在本地已经不存在，不能进行修改上传!", Toast.LENGTH_SHORT).show();
                return;
            }
            //获取唯一的code
            String code = Utility.GetGUID();
            //将文件复制到缓存目录的netdisk子目录中
            String saveDir = getApp(context).getCurrentUser(false).getCacheDir() + "netdisk/" + code + "/";
            // The file is copied into a new GUID directory, and info takes that code and name
            // before it is tracked in updateloadings. IMHelper.updateFile is given the original
            // local path, the new code and the item id, and a progress dialog opens on the UI
            // thread.
            final String fileName = FileHelper.getFileName(filePath);
            if (FileHelper.copyGeneralFile(filePath, saveDir, null)) {
                info.setLast_code(code);
                info.setName(fileName);
                updateloadings.put(code, info);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploadDialog = new ProgressDialog(context);
                        uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        uploadDialog.setTitle("正在上传修改文件");
                        uploadDialog.setMessage(fileName);
                        uploadDialog.setIcon(R.drawable.icon_attach);
                        uploadDialog.setIndeterminate(false);
                        uploadDialog.setCancelable(false);
                        uploadDialog.show();
                    }
                });
                IMHelper.updateFile(getApp(context), look, filePath, code, info.getId());

            } else {
                ApplicationHelper.toastShort(context, "复制文件出错!,请重新进行上传");
            }
        } else {
            Toast.makeText(context, "该文件还没有下载，不能进行修改上传!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. File and photo selectors upload each path, 1001 and 1005
        // reload, and 1002 and 1003 share with user or department ids. 1004 shares with a group,
        // and 1006 sends to chat.
        final Activity context = (Activity) this.context;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {//选择文件
                if (data != null) {
                    // Each selected path is uploaded separately, so each gets its own GUID and
                    // placeholder row.
                    List<String> paths = (List<String>) data.getSerializableExtra("data");
                    for (String path : paths) {
                        uploadFile(path);
                    }
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {//选择图片
                if (data == null || data.getExtras() == null)
                    return;
                Bundle bundle = data.getExtras();
                @SuppressWarnings("unchecked")
                List<PhotoModel> photos = (List<PhotoModel>) bundle.getSerializable("photos");
                if (photos == null || photos.isEmpty())
                    return;

                for (PhotoModel photo : photos) {
                    uploadFile(photo.getOriginalPath());
                }
            } else if (requestCode == 1001) { // 网盘版本返回信息
                loadData(null);
            } else if (requestCode == 1002) { // 选择用户返回信息
                String args = data.getStringExtra("args");
                if (!TextUtils.isEmpty(args)) {
                    Utility.DebugMsg(args);
                    setShareService(args, null);
                }
            } else if (requestCode == 1003) { // 选择部门返回信息
                String args = data.getStringExtra("args");
                if (!TextUtils.isEmpty(args)) {
                    Utility.DebugMsg(args);
                    setShareService(args, null);
                }
            } else if (requestCode == 1004) { // 选择群组返回信息
                String groupId = data.getStringExtra("groupId");
                String groupType = data.getStringExtra("groupType");
                if (!TextUtils.isEmpty(groupId)) {
                    Utility.DebugMsg(groupId + "\n" + groupType);
                    setShareService(groupId, groupType);
                }
            } else if (requestCode == 1005) { // 密码返回信息
                loadData(null, false);
            } else if (requestCode == 1006) { // 聊天返回信息
                String groupType = data.getStringExtra("groupType");
                String groupId = data.getStringExtra("groupId");
                String groupName = data.getStringExtra("groupName");
                String otherId = data.getStringExtra("otherId");
                sendChat(groupType, groupId, groupName, otherId);

            }
        }
    }

    /**
     * Shares sendInfo to a chat through the server. A direct chat sends receiverId when groupType
     * is empty and otherId is present; otherwise groupType and groupId are sent. On success the
     * returned msgId and receiversCount are used to write a local outgoing message.
     */
    private void sendChat(final String groupType, final String groupId, final String groupName, final String otherId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
                    String path = "personal/sendChat";
                    if (look == 0) {
                        path = "personal/sendChat";
                    }else {
                        path = "public/sendChat";
                    }

                    reqMap.put("fileId", sendInfo.getId());
                    if (TextUtils.isEmpty(groupType) && otherId != null) {
                        reqMap.put("receiverId", otherId);
                    } else {
                        reqMap.put("groupType", groupType);
                        reqMap.put("groupId", groupId);
                    }
                    Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", path, reqMap, getApp(context));
                    if (!(resMap.get("code").toString().equals("0"))) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    hideLoadingDialog();
                                    ApplicationHelper.Alert(context, resMap.get("message").toString());

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    hideLoadingDialog();
                                    // msgId and receiversCount must be present and numeric; a
                                    // parse failure is printed, and the success toast is then
                                    // skipped.
                                    int msgId = Integer.parseInt(resMap.get("msgId").toString());
                                    int count = Integer.parseInt(resMap.get("receiversCount").toString());
                                    sendFileMsg(groupType, groupId, groupName, otherId, msgId, count, sendInfo);
                                    Toast.makeText(context, "文件已成功分享到聊天", Toast.LENGTH_SHORT).show();

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                            Toast.makeText(context, "分享失败：" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * args is a comma-separated list of ids, and each one becomes an owner whose type comes from
     * shareObj and groupType. For example, shareObj 人员 with args "3,8" gives two user owners. The
     * call always uses the personal path, grants down and read, and sends endTime only when a time
     * was captured.
     */
    private void setShareService(final String args, final String groupType) {
        final String[] auds = args.split(",");
        final List<HashMap<String, Object>> owners = new ArrayList<HashMap<String, Object>>();
        if (shareObj.equals("人员")) { // 共享人员
            for (String ownerId: auds) {
                HashMap<String, Object> owner = new HashMap<String, Object>();
                owner.put("ownerId", ownerId);
                owner.put("ownerType", "user");
                owners.add(owner);
            }
        } else if (shareObj.equals("部门")) { // 共享部门
            for (String ownerId: auds) {
                HashMap<String, Object> owner = new HashMap<String, Object>();
                owner.put("ownerId", ownerId);
                owner.put("ownerType", "dep");
                owners.add(owner);
            }
        } else if (shareObj.equals("群组")) { // 共享群组
            for (String ownerId: auds) {
                HashMap<String, Object> owner = new HashMap<String, Object>();
                owner.put("ownerId", ownerId);
                // Ids from request 1004 come with groupType: role maps to role, and any other
                // value to temp_group.
                if (groupType.equals("role")) {
                    owner.put("ownerType", "role");
                } else {
                    owner.put("ownerType", "temp_group");
                }
                owners.add(owner);
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
                    String path = "personal/setFileAuth";
                    if (shareInfo.getCategory().equals("folder") ){
                        path = "personal/setFolderAuth";
                        reqMap.put("folderId", shareInfo.getId());
                    } else {
                        reqMap.put("fileId", shareInfo.getId());
                    }
                    if (!TextUtils.isEmpty(shareTime)) {
                        reqMap.put("endTime", shareTime);
                    }

                    reqMap.put("down", 1);
                    reqMap.put("read", 1);
                    reqMap.put("owners", owners.toArray());
                    Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", path, reqMap, getApp(context));
                    if (!(resMap.get("code").toString().equals("0"))) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(context, resMap.get("message").toString());

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "共享成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "共享失败：" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    // 写入聊天文件消息
    private void sendFileMsg(String groupType, String groupId, String senderName, String receiverId, int msgId, int count, NetDiskInfo info) {
        // Writes an outgoing im_file message into the local chat database, pointing at the cached
        // path for the item's last code. The senderName argument receives the chat's groupName
        // from sendChat and is stored as the group name. A broadcast then tells the chat view to
        // refresh.
        Local_user currentUser = getApp(context).getCurrentUser(false);
        String saveDir = currentUser.getCacheDir() + "netdisk/" + info.getLast_code() + "/";
        String filePath = saveDir +  info.getName();

        Integer group_Id = null;
        if (!TextUtils.isEmpty(groupId))
            group_Id = Integer.valueOf(groupId);

        //将消息写入聊天数据库
        Integer receier_id = null;
        if (!TextUtils.isEmpty(receiverId)) {
            receier_id = Integer.valueOf(receiverId);
        }
        Msg msg = new Msg();
        msg.setGroup_id(group_Id);
        msg.setServer_id(msgId);

        //消息接收人数
        msg.setReceivers_count(count);
        msg.setGroup_type(groupType);
        msg.setGroup_name(senderName);

        msg.setCreate_time(new Date());
        msg.setDirectiond("out");
        msg.setId(Utility.GetGUID());
        msg.setMsg_time(ServerHelper.GetServerTime(getApp(context)));
        msg.setOrg_id(currentUser.getOrg_id());
        msg.setReceiver_id(receier_id);
        msg.setSender_id(currentUser.getUser_id());
        msg.setSender_name(currentUser.getName());
        msg.setSender_sex(currentUser.getSex());
        msg.setSender_head_id(currentUser.getHead_id());
        msg.setTransfer_status(MessageHelper.Transfer_status_success);
        msg.setUser_id(currentUser.getUser_id());
        msg.setView_status(1);//默认已读，必然是发送的消息
        msg.setPlay_status(2);//默认已播放

        msg.setContent(info.getName());
        msg.setType("im_file");
        msg.setContent_type("file");
        msg.setFile_path(filePath);
        msg.setFile_size(info.getLast_size());
        msg.setFile_transferred_size(0l);
        msg.setThumbnail(0);
        DBHelper.getSession(context, true).getMsgDao().insert(msg);
        MessageHelper.saveMsgGroup("im_msg", null, groupType, group_Id, senderName, receier_id, getApp(context));

        //通知消息中心刷新消息
        BroadcastHelper.getInstance();
        BroadcastHelper.sendNativeBroadcast(getApp(context), "com.priberel.teacher.chatMsgView", "");
    }

    /**
     * Runs when the tab becomes active and when the disk changes, and builds the host's more-menu.
     * The shared tab gets an empty menu; the others get sort, upload file, upload image and new
     * folder. The back icon shows when inside a subfolder.
     */
    @Override
    public void onSelect() {

        if (look == 2) {
            ((TaskmsgActivity) context).createMoreMenu(new ArrayList<Map<String, Object>>());
            ((TaskmsgActivity) context).changeTitle(title);
            return;
        }
        ArrayList<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("img", R.drawable.icon_add);
        item.put("text", "排         序");
        item.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSort();
            }
        });
        menus.add(item);

        item = new HashMap<String, Object>();
        item.put("text", "上传文件");
        item.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaHelper.SelectorAttachs(getActivity(), false, false);
            }
        });
        menus.add(item);

        item = new HashMap<String, Object>();
        item.put("text", "上传图片");
        item.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaHelper.SelectorPhoto(getActivity(), 1, false);
            }
        });
        menus.add(item);

        item = new HashMap<String, Object>();
        item.put("text", "新建文件夹");
        item.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewFolder();
            }
        });
        menus.add(item);

        ((TaskmsgActivity) context).createMoreMenu(menus);
        ((TaskmsgActivity) context).changeTitle(title);
        if (folderHis != null && folderHis.size() > 0)
            ((TaskmsgActivity) context).changeLeftIcon(true);


    }

    /**
     * Picking a label stores it and its index, closes the dialog on the first tap and reloads the
     * current folder.
     */
    private void onSort() {
        View myView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_title, null);
        TextView title = (TextView) myView.findViewById(R.id.title);
        title.setText("排    序");
        new android.app.AlertDialog.Builder(context).setCustomTitle(myView)
                .setSingleChoiceItems(sortTypes, sort_checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sortType = sortTypes[which];
                        sort_checkedItem = which;
                        loadData(null);
                    }
                }).show();
    }

    /**
     * Same checks as rename: a trimmed empty name or a pattern match shows a toast; otherwise
     * newFolder creates the folder in the current one.
     */
    private void createNewFolder() {
        final EditText et = new EditText(context);
        et.setBackgroundResource(R.drawable.edit_white_border);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(20, 30, 20, 30);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(et, layoutParams);

        new android.app.AlertDialog.Builder(context).setTitle("新建文件夹").setIcon(android.R.drawable.ic_input_add).setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String folderName = et.getText().toString().trim();
                        if (!TextUtils.isEmpty(folderName)) {
                            String regex = "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
                            Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CASE| Pattern.CASE_INSENSITIVE);
                            Matcher emoji = pattern.matcher(folderName);
                            if (emoji.find()) {
                                Toast.makeText(context,"名称不支持特殊字符", Toast.LENGTH_SHORT).show();
                            } else {
                                newFolder(folderName);
                            }
                        } else {
                            Toast.makeText(context, "文件夹名称不能为空", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消",null).show();
    }

    private void onSelectFileType() {
        DialogHelper dialogHelper = new DialogHelper(context);
        dialogHelper.setDialogTitle("选择文件类型");
        dialogHelper.showDialogList(fileSels, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int whichButton) {
                createNewFile(fileType[whichButton]);
            }
        });
    }

    private void createNewFile(final String fileName) {
        final EditText et = new EditText(context);
        et.setBackgroundResource(R.drawable.edit_white_border);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(20, 30, 20, 30);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(et, layoutParams);

        new android.app.AlertDialog.Builder(context).setTitle("新建" + fileName + "文件").setIcon(android.R.drawable.ic_input_add).setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = et.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            String regex = "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
                            Pattern pattern = Pattern.compile(regex, Pattern.UNICODE_CASE| Pattern.CASE_INSENSITIVE);
                            Matcher emoji = pattern.matcher(name);
                            if (emoji.find()) {
                                Toast.makeText(context,"名称不支持特殊字符", Toast.LENGTH_SHORT).show();
                            } else {
                                newFile(name, fileName);
                            }
                        } else {
                            Toast.makeText(context, "文件名称不能为空", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消",null).show();
    }

    /**
     * The password field is limited to 30 characters. A non-empty entry is sent to verifyPassword
     * with folderId or fileId, and only after code 0 does the callback repeat the action named by
     * opeType, with the same read-auth checks as the direct paths. An empty entry shows a toast.
     */
    private void verifyPassword(final NetDiskInfo info, final String opeType) {
        final EditText et = new EditText(context);
        et.setBackgroundResource(R.drawable.edit_white_border);
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(20, 30, 20, 30);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(et, layoutParams);
        new android.app.AlertDialog.Builder(context).setTitle("密码验证").setIcon(android.R.drawable.ic_dialog_info).setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        String password = et.getText().toString().trim();
                        if (!TextUtils.isEmpty(password)) {
                            HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
                            if (info.getCategory().equals("folder")) {
                                reqMap.put("folderId", info.getId());
                            } else {
                                reqMap.put("fileId", info.getId());
                            }
                            reqMap.put("password", password);

                            getDiskService("verifyPassword", true, reqMap, new Runnable() {
                                @Override
                                public void run() {
                                    if (opeType.equals("打开")) {
                                        if (info.getCategory().equals("folder")) { // 使用内部逻辑
                                            folderHis.add(info.getId());
                                            loadData(null);
                                        } else {
                                            if (info.getAuth().equals("read")) {
                                                onPreview(info);// 默认预览
                                            } else {
                                                openFile(info);
                                            }
                                        }
                                    } else if (opeType.equals("聊天")) {
                                        if (!info.getAuth().equals("read")) {
                                            Intent intent = new Intent(context, SelectChatActivity.class);
                                            CommonUtils.launchActivityForResult(NetDiskTabFragment.this, intent, 1006);
                                        } else {
                                            ApplicationHelper.Alert(context, "您没有操作权限,不能分享到聊天");
                                        }
                                    } else if (opeType.equals("任信")) {
                                        if (!info.getAuth().equals("read")) {
                                            Intent intent = new Intent(context, RenXinSendActivity.class);
                                            intent.putExtra("netdisk", info);
                                            startActivity(intent);
                                        } else {
                                            ApplicationHelper.Alert(context, "您没有操作权限,不能分享到任信");
                                        }
                                    } else if (opeType.equals("邮件")) {
                                        if (!info.getAuth().equals("read")) {
                                            sendMail(info);
                                        } else {
                                            ApplicationHelper.Alert(context, "您没有操作权限,不能分享到邮件");
                                        }
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消",null).show();
    }

    /**
     * With total fixed at 1 the single-send branch is taken, sharing a file URI with the MIME type
     * from the extension. For example, a .txt file maps to text/plain. An extension with no known
     * type shows a toast instead of the chooser.
     */
    private void setShare(String filePath) {
        //要分享的文件uri的集合
        ArrayList<Uri> imageUris = new ArrayList<Uri>();

        //需要传送的文件数量
        int total = 1;

        String mimeTypeFile = null;
        for (int i = 0; i < total; i++) {
            String extension = FileHelper.getExtensionName(filePath).toLowerCase();
            mimeTypeFile = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            imageUris.add(Uri.fromFile(new File(filePath)));

        }
        boolean isSendMultiple = imageUris.size() > 1;
        Intent shareIntent = new Intent(isSendMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (isSendMultiple) {
            shareIntent.setType("*/*");   //设置分享内容的类型
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        } else {
            shareIntent.setType(mimeTypeFile);   //设置分享内容的类型
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
        }
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(mimeTypeFile)) {
            startActivity(Intent.createChooser(shareIntent, "分享到"));
        } else {
            Toast.makeText(context, "此类型文件不支持分享到外部应用中", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflated with the refresh layout's context. The arrow is shown and the spinner hidden, which
     * is the idle state onPullEnable returns to.
     */
    private View createHeaderView() {
        View view = LayoutInflater.from(swipe_refresh.getContext()).inflate(
                R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) view.findViewById(R.id.pb_view);
        headerTextView = (TextView) view.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) view.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return view;
    }

    /**
     * Leaves delete mode first, then pops one folder and reloads. At the root it hands back
     * handling to the host.
     */
    private void goBack() {
        onCancelDels();
        if (folderHis.size() == 0) {
            ((TaskmsgActivity) context).onBackKey();
        } else {
            folderHis.remove(folderHis.size() - 1);
            loadData(null);
        }
    }

    /**
     * Covers upload progress, finish and fail, and the by-id download progress, finish and fail.
     * The receiver is registered on the host activity, not on the fragment.
     */
    private void initReceiver() {
        netdiskReceiver = new Receiver();
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.priberel.teacher.attachmentUploadProgress");
        myIntentFilter.addAction("com.priberel.teacher.attachmentUploadFinish");
        myIntentFilter.addAction("com.priberel.teacher.attachmentUploadFail");

        myIntentFilter.addAction("com.priberel.teacher.attachmentDownloadProgressById");
        myIntentFilter.addAction("com.priberel.teacher.attachmentDownloadFinishById");
        myIntentFilter.addAction("com.priberel.teacher.attachmentDownloadFailById");

        ((TaskmsgActivity) context).registerReceiver(netdiskReceiver, myIntentFilter);
    }

    /**
     * Updates rows and dialogs from transfer broadcasts, whose args is the task key: the upload
     * code, or the file id string for downloads. Progress actions carry "key,progress" instead.
     * Any exception is logged and dropped.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String action = intent.getAction();
                final String args = intent.getStringExtra("args");
                if (action.equals("com.priberel.teacher.attachmentUploadProgress")) { //传输进度，参数格式为 taskId,progress
                    // For example, args "a1b2,37.5" gives key a1b2 and progress 37.5. A tracked
                    // new upload stores that value on its row; otherwise an open commit dialog
                    // shows 37.
                    String[] pa = args.split(",");
                    String taskId = pa[0];
                    final String progress = pa[1];

                    if (diskUploadings.containsKey(taskId)) {
                        diskUploadings.get(taskId).setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();
                    } else {
                        if (uploadDialog != null && uploadDialog.isShowing() && taskId != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    uploadDialog.setProgress(Double.valueOf(progress).intValue());
                                }
                            });
                        }
                    }
                } else if (action.equals("com.priberel.teacher.attachmentUploadFinish")) {
                    // A tracked new upload is cached under the server fileId, marked done and
                    // reloaded. Otherwise, while the commit dialog is open, the broadcast is
                    // treated as the commit's completion.
                    if (diskUploadings.containsKey(args)) {
                        String value = intent.getStringExtra("value");
                        NetdiskResponseMsg netdiskSendMsg  = Utility.CreateGson().fromJson(value, NetdiskResponseMsg.class);

                        NetDiskInfo info = diskUploadings.get(args);
                        setCacheData(netdiskSendMsg, info, "upload");

                        info.setTransferring(0);//传输完成
                        diskUploadings.remove(args);
                        adapter.notifyDataSetChanged();
                        loadData(null);
                    } else {
                        if (uploadDialog != null && uploadDialog.isShowing() && args != null) {
                            String value = intent.getStringExtra("value");
                            final NetdiskResponseMsg netdiskSendMsg = Utility.CreateGson().fromJson(value, NetdiskResponseMsg.class);
                            NetDiskInfo info = updateloadings.get(args);
                            updateloadings.remove(args);

                            // lastModified is read from the copy in the new code directory, which
                            // is the path openFile later builds from the cached code and name.
                            String saveDir = getApp(context).getCurrentUser(false).getCacheDir() + "netdisk/" + info.getLast_code() + "/";
                            String filePath = saveDir + info.getName() ;
                            File file = new File(filePath);

                            info.setLastModified(file.lastModified());
                            setCacheData(netdiskSendMsg, info, "update");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is dismissed only while the host is not
                                    // finishing; the list reloads either way.
                                    if ((TaskmsgActivity) context != null && !((TaskmsgActivity) context).isFinishing()) {
                                        uploadDialog.dismiss();
                                    }
                                    loadData(null);
                                }
                            });
                        }
                    }
                } else if (action.equals("com.priberel.teacher.attachmentUploadFail")) {
                    // A failed new upload clears its row state and reloads without the dialog,
                    // which drops the placeholder; a failed commit closes the dialog. Both show
                    // the broadcast message.
                    if (diskUploadings.containsKey(args)) {
                        diskUploadings.get(args).setTransferring(0);//传输失败
                        diskUploadings.remove(args);
                        adapter.notifyDataSetChanged();

                        loadData(null, false);

                        final String message = intent.getStringExtra("message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(context, message);
                            }
                        });
                    } else {
                        if (uploadDialog != null && uploadDialog.isShowing() && args != null) {
                            updateloadings.remove(args);
                            final String message = intent.getStringExtra("message");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if ((TaskmsgActivity) context != null && !((TaskmsgActivity) context).isFinishing()) {
                                        uploadDialog.dismiss();
                                    }
                                    ApplicationHelper.Alert(context, message);

                                }
                            });
                        }
                    }
                } else if (action.equals("com.priberel.teacher.attachmentDownloadProgressById")) { //用于主动下载文件的显示
                    String[] pa = args.split(",");
                    String taskId = pa[0];
                    String progress = pa[1];
                    // The download progress is stored on whichever map holds the id, open or send;
                    // untracked ids are ignored.
                    if (diskDownloadings.containsKey(taskId)) {
                        diskDownloadings.get(taskId).setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();
                    } else if (diskSendDownloadings.containsKey(taskId)) {
                        diskSendDownloadings.get(taskId).setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();
                    }

                } else if (action.equals("com.priberel.teacher.attachmentDownloadFinishById")) {

                    // Recording the file's timestamp right after the download lets later loads
                    // report status 0 until the user edits the file. The file is then opened, and
                    // the list reloads without the dialog.
                    if (diskDownloadings.containsKey(args)) {
                        NetDiskInfo info = diskDownloadings.get(args);
                        String saveDir = getApp(context).getCurrentUser(false).getCacheDir() + "netdisk/" + info.getLast_code() + "/";
                        String filePath = saveDir + info.getName();
                        File file = new File(filePath);
                        info.setLastModified(file.lastModified());
                        setCacheData(null, info, "download");

                        info.setTransferring(0);//传输完成
                        diskDownloadings.remove(args);
                        adapter.notifyDataSetChanged();
                        openFile(filePath);

                        loadData(null, false);
                    } else if (diskSendDownloadings.containsKey(args)) {
                            NetDiskInfo info = diskSendDownloadings.get(args);
                            info.setTransferring(0);//传输完成

                            diskSendDownloadings.remove(args);
                            adapter.notifyDataSetChanged();

                            sendDiskFile(info);
                    }
                } else if (action.equals("com.priberel.teacher.attachmentDownloadFailById")) {
                    // Failed downloads clear the transferring flag, leave their map and show the
                    // broadcast message.
                    if (diskDownloadings.containsKey(args)) {
                        diskDownloadings.get(args).setTransferring(0);//下载失败
                        diskDownloadings.remove(args);
                        adapter.notifyDataSetChanged();

                        final String message = intent.getStringExtra("message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(context, message);
                            }
                        });
                    } else if (diskSendDownloadings.containsKey(args)) {
                        diskSendDownloadings.get(args).setTransferring(0);//下载失败
                        diskSendDownloadings.remove(args);
                        adapter.notifyDataSetChanged();

                        final String message = intent.getStringExtra("message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(context, message);
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
        }

    }

    /**
     * The hardware back key goes through goBack, so it climbs folders before leaving the tab.
     */
    @Override
    public void onBackKey(int keyCode) {
        goBack();
    }

    /**
     * The creation is posted, so this can be called from any thread; the new dialog replaces pd.
     */
    private void showLoadingDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = DialogHelper.showDialog(context, "加载中...", true);
            }
        });
    }

    /**
     * Must run on the UI thread, so callers call it inside posted runnables. Clearing pd lets a
     * later call create a fresh dialog, and pd is also cleared if dismiss throws.
     */
    private void hideLoadingDialog() {
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            pd = null;
        }
    }

}
