/*
 * Shows netdisk files and folders shared by or with the current user, fetched page by page from
 * the "personal/listFileAuth" service, with search, pull-to-refresh and push-to-load-more.
 * loadData runs each request on a new thread and posts the result back through handler, where it
 * rebuilds elements for the ShareAdapter. toPage and pageCount are shared between loadData and the
 * scroll and load-more listeners, and together they decide whether another page may be requested.
 * In the "我的共享" window a long press offers permission settings, visit records and cancelling the
 * share; in other windows tapping a file opens a cached copy or starts a download. Download
 * progress, finish and failure arrive as broadcasts keyed by file id and are matched against
 * diskDownloadings, and a finished download is recorded in the file cache so later taps open it
 * directly.
 */
package com.priberel.teacher.ui.netdisc;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.db.Msg_groupDao;
import com.priberel.teacher.im.messages.NetdiskResponseMsg;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.more.App;
import com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description :我的共享。其他人共享的文件
 */
public class MyShareActivity extends BaseActivity {
    private SuperSwipeRefreshLayout swipe_refresh;
    /**
     * Loading dialog, replaced on every loadData call and dismissed on every success, failure and
     * exception path.
     */
    private ProgressDialog pd;
    private ListView listView;
    private Handler handler;
    private ShareAdapter adapter;
    private EditText editSearch;
    /**
     * Also used as the title text, and compared with "我的共享" to choose between managing one's own
     * shares and browsing someone else's.
     */
    private String type;//共享的窗口类型
    /**
     * Sent to the server only when type is not "我的共享"; it is 0 when the extra is absent.
     */
    private int create_uid;//共享人的id
    private TextView txt_title;
    private ImageView delete;
    private TextView notice;
    /**
     * Stays null when the intent has no "curType" extra, and then neither folderId nor fileId is
     * sent.
     */
    private String fileType;//从文件夹或文件夹进入的判断
    /**
     * Also matched against a message group's record_id in noticeIntoClear.
     */
    private int dataId;//文件夹id或文件版本id
    private Button bt_text;

    /**
     * Each loaded page adds its folders first and then its files. No header views are added to
     * listView, so a list position indexes this list directly.
     */
    private List<NetDiskInfo> elements;
    /**
     * Keys are file ids as strings, because the download broadcasts carry the id as a string in
     * their "args" extra.
     */
    private HashMap<String, NetDiskInfo> diskDownloadings;//正在下载的
    private int pageSize = 20;//一次加载数量
    private int toPage = 0;//进行循环加载数据，记录当前加载页
    /**
     * Set from each successful response. Load-more runs only while pageCount > toPage: with
     * pageCount 3, toPage is 1 after the first load and loading continues; after the third load
     * toPage is 3 and loading stops.
     */
    private int pageCount = 0;//共多少页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_share_activity);
        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        listView = (ListView) findViewById(R.id.listview);
        txt_title = (TextView) findViewById(R.id.txt_title);
        editSearch = (EditText) findViewById(R.id.et_search);

        delete = (ImageView) findViewById(R.id.delete);
        notice = (TextView) findViewById(R.id.notice);
        diskDownloadings = new HashMap<>();  //建立下载中的Map记录
        elements = new ArrayList<>();
        handler = new Handler();

        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        create_uid = intent.getIntExtra("create_uid", 0);
        // dataId must be read before noticeIntoClear runs, because that method matches message
        // groups against it.
        if (intent.hasExtra("curType")) {
            fileType = intent.getStringExtra("curType");
            dataId = intent.getIntExtra("dataId", 0);
            noticeIntoClear();
        }
        txt_title.setText(type);
        adapter = new ShareAdapter(this, elements);
        listView.setAdapter(adapter);
        // The adapter is attached before the first loadData, so the posted notifyDataSetChanged
        // has a list to refresh. The receiver is registered before any download can be started
        // from a tap.
        initSearchEdit();
        onSwipeRefresh();
        initReceiver();
        loadData(true, null);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                NetDiskInfo info = elements.get(i);
                // Taps do nothing in "我的共享" mode. In the other mode only items of category "file"
                // react, so folders are never opened by a tap.
                if (type.equals("我的共享"))  //只查看信息就可以了
                {
                    return;
                }
                if (info.getCategory().equals("file")) {
                    openFile(info);
                }
            }
        });

        //长按响应
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Always returns true, so the long press is consumed and no click follows, even
                // when no menu is shown.
                NetDiskInfo info = elements.get(position);
                if (type.equals("我的共享")) {
                    setShareLongClick(info);
                }
                return true;
            }
        });
    }

    /**
     * 加载共享列表，isClear为true时从第一页重新加载
     */
    private void loadData(final boolean isClear, final String searchText) {
        // The previous dialog is dismissed before a new one is shown, so repeated reloads (one per
        // search keystroke) do not stack dialogs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                UIHelper.dismissLoadingDialog(pd, MyShareActivity.this);
                pd = UIHelper.showLoadingDialog(MyShareActivity.this);
            }
        });
        //使用新线程进行后台操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                    if (!type.equals("我的共享")) {
                        args.put("create_uid", create_uid);
                    }
                    if (!TextUtils.isEmpty(searchText)) {
                        args.put("searchText", searchText);
                    }
                    // toPage is reset on the worker thread before it is sent, so a full reload
                    // always asks the server for page 0. It moves past the page sent only when the
                    // response code is "0", so a failed request leaves the page index unchanged
                    // and it is retried on the next call.
                    if (isClear) {
                        toPage = 0;
                    }
                    args.put("pageIndex", toPage);
                    args.put("orderName", "id");
                    args.put("orderType", "asc");
                    // Any fileType other than "folder" sends dataId as fileId.
                    if (fileType != null) {
                        if (fileType.equals("folder")) {
                            args.put("folderId", dataId);
                        } else {
                            args.put("fileId", dataId);
                        }
                    }
                    Utility.DebugMsg("获得信息列表服务：" + Utility.CreateGson().toJson(args, args.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "personal/listFileAuth", args, app);

                    // If the response has no "code", toString throws and the outer catch shows the
                    // exception message as a toast.
                    if (resMap.get("code").toString().equals("0")) {
                        toPage = (Integer) args.get("pageIndex") + 1;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UIHelper.dismissLoadingDialog(pd, MyShareActivity.this);
                                    Gson gson = Utility.CreateGson();
                                    // A non-numeric pageCount throws inside the inner try, so the
                                    // list stays as it was while the dialog is already gone.
                                    pageCount = Integer.parseInt(resMap.get("pageCount").toString());
                                    // The clear happens inside the posted runnable, so the old
                                    // rows stay on screen until the new page has arrived. When
                                    // appending, the new page's folders and files follow the
                                    // existing rows.
                                    if (isClear) {
                                        elements.clear();
                                    }
                                    //目录
                                    if (resMap.containsKey("folderList")) {
                                        // The list arrives as an Object[] and is re-serialized to
                                        // JSON, then parsed with a TypeToken to get typed
                                        // NetDiskInfo objects. The category is assigned from the
                                        // list the item came from; the click handlers and
                                        // cancelShare read it.
                                        ArrayList<NetDiskInfo> infoList = gson.fromJson(gson.toJson((Object[]) resMap.get("folderList")),
                                                new TypeToken<ArrayList<NetDiskInfo>>() {
                                                }.getType());
                                        for (NetDiskInfo info : infoList) {
                                            info.setCategory("folder");
                                        }
                                        elements.addAll(infoList);
                                    }
                                    //文件
                                    if (resMap.containsKey("fileList")) {
                                        ArrayList<NetDiskInfo> infoList = gson.fromJson(gson.toJson((Object[]) resMap.get("fileList")),
                                                new TypeToken<ArrayList<NetDiskInfo>>() {
                                                }.getType());
                                        for (NetDiskInfo info : infoList) {
                                            info.setCategory("file");
                                        }
                                        elements.addAll(infoList);

                                    }
                                    adapter.notifyDataSetChanged();

                                    // The empty-state notice is shown only when no rows remain
                                    // after the update.
                                    if (elements.size() > 0) {
                                        notice.setVisibility(View.GONE);
                                    } else {
                                        notice.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // A non-zero code shows an alert only when the response carries a message;
                        // otherwise the dialog just closes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, MyShareActivity.this);
                                if (resMap.containsKey("message") && resMap.get("message") != null) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(MyShareActivity.this, resMap.get("message").toString());
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Network or parsing failures on the worker thread leave toPage and elements
                    // untouched.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, MyShareActivity.this);
                            ApplicationHelper.toastShort(MyShareActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * 消除共享的通知
     */
    public void noticeIntoClear() {
        try {
            // Loads the current user's message groups that still have unread messages. The
            // ordering only decides which match is met first, because the loop stops after the
            // first match.
            List<Msg_group> msg_groups = DBHelper.getSession(this, false).getMsg_groupDao().queryBuilder()
                    .where(Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()), Msg_groupDao.Properties.Unread_count.gt(0))
                    .orderDesc(Msg_groupDao.Properties.Top_time, Msg_groupDao.Properties.Msg_time)
                    .orderAsc(Msg_groupDao.Properties.Create_time, Msg_groupDao.Properties.Sender_name).list();
            if (msg_groups == null || msg_groups.size() < 1) {
                return;
            } else {
                for (Msg_group msg_group : msg_groups) {
                    // Only a group with app code "netdisk.share" whose record_id equals dataId is
                    // handled; every other group is skipped.
                    if (TextUtils.isEmpty(msg_group.getApp_code()) || !msg_group.getApp_code().equals("netdisk.share")
                            || msg_group.getRecord_id().intValue() != dataId) {
                        continue;
                    }

                    // The local app shadows the activity's app field, so the application object is
                    // reached through this.app from here on.
                    App app = this.app.appMap.get(msg_group.getApp_code());
                    MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + app.getApp_code(), app.getId());

                    //更新信息为已读状态
                    String cond = " user_id=" + this.app.getCurrentUser(false).getUser_id() + " and app_code='" + app.getApp_code() + "'";
                    if (!app.isMsgGroup()) {
                        if (msg_group.getRecord_id() != null) {
                            cond += " and record_id=" + msg_group.getRecord_id();
                        }
                    }
                    DBHelper.executeSql(this.app.getApplicationContext(), "update msg set view_status = 1 where " + cond, null);

                    //清空消息提醒
                    MessageHelper.saveMsgGroup("app_msg", app.getApp_code(), app.isMsgGroup(),
                            msg_group.getRecord_id(), null, null, msg_group.getName(), null, this.app);

                    //通知消息列表刷新
                    BroadcastHelper.getInstance();
                    // Tells the message list screen to reload, so its unread badge matches.
                    BroadcastHelper.sendNativeBroadcast(this.app.getApplicationContext(), "com.priberel.teacher.chatMsgView", "");

                    // At most one matching group is cleared per call.
                    break;
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so opening the screen never fails because of notification
            // cleanup.
            Utility.DebugError(e);
        }
    }

    /**
     * 取消共享
     *
     * @param info
     */
    private void cancelShare(final NetDiskInfo info) {
        // 使用新线程进行后台操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request body is a list with one entry; openType is 0 for folders and 1
                    // for any other category.
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    Map<String, Object> fileInfo = new HashMap<>();
                    fileInfo.put("id", info.getId());
                    if (info.getCategory().equals("folder")) {
                        fileInfo.put("openType", 0);
                    } else {
                        fileInfo.put("openType", 1);
                    }
                    list.add(fileInfo);
                    final HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                    args.put("list", list.toArray());
                    Utility.DebugMsg("获得信息列表服务：" + Utility.CreateGson().toJson(args, args.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "personal/deleteAuth", args, app);
                    // On success the list reloads from page 0 with the current search text so the
                    // removed share disappears. An empty search text is dropped by loadData's
                    // isEmpty check.
                    if (resMap.get("code").toString().equals("0")) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadData(true, editSearch.getText().toString());
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // No loading dialog is shown for cancelling, so the failure path
                                // only alerts, and only when a message is present.
                                if (resMap.containsKey("message") && resMap.get("message") != null) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(MyShareActivity.this, resMap.get("message").toString());
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.toastShort(MyShareActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 共享的长按事件，权限设置和取消共享
     */
    private void setShareLongClick(final NetDiskInfo info) {
        // Files get three options and folders two, with no visit records. items is reassigned, so
        // a final copy is needed for the listener.
        String[] items = {"权限设置", "访问记录", "取消共享"};
        if (info.getCategory().equals("folder")) {
            items = new String[]{"权限设置", "取消共享"};
        }
        final String[] finalItems = items;
        new DialogHelper(this).showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int which) {
                // Choices are dispatched by label, not by index, because "取消共享" sits at index 2
                // for files but at index 1 for folders.
                if (finalItems[which].equals("权限设置")) {
                    Intent intent = new Intent(MyShareActivity.this, ShareAuthActivity.class);
                    intent.putExtra("id", info.getId());
                    intent.putExtra("type", info.getCategory());
                    // Request code 1001 is checked in onActivityResult to reload the list after
                    // permissions change.
                    startActivityForResult(intent, 1001);
                } else if (finalItems[which].equals("访问记录")) {
                    Intent intent = new Intent(MyShareActivity.this, VisitRecordActivity.class);
                    intent.putExtra("id", info.getId());
                    startActivity(intent);
                } else if (finalItems[which].equals("取消共享")) {
                    // Cancelling needs a confirmation before the server request is sent.
                    new DialogHelper(MyShareActivity.this, "确定要取消共享吗?").showDelDialog(new DialogHelper.OnDialogListener() {
                        @Override
                        public void onClick() {
                            cancelShare(info);
                        }
                    });
                }
            }
        });
    }

    /**
     * 打开文件
     */
    private void openFile(String fName) {
        // A null intent from MediaHelper means nothing happens. A missing handler app is caught
        // and reported with a toast instead of crashing.
        Intent intent = MediaHelper.openFile(fName);
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                ApplicationHelper.toastShort(MyShareActivity.this, "没有找到适合的程序打开该文件，请先安装");
            }
        }
    }

    private void openFile(NetDiskInfo info) {
        // The cache entry holds the code and name of the version downloaded earlier. If the entry
        // exists but its file was deleted, or the path is rejected, the file is downloaded again.
        String strTemp = getCacheData(info);

        if (strTemp != null) {
            NetDiskVersionInfo ndVersionInfo = Utility.CreateGson().fromJson(strTemp, NetDiskVersionInfo.class);

            // The path is built from the cached version's code, not from info's last code, so an
            // existing local copy opens as is.
            String newpath = getDownloadPath(ndVersionInfo.getCode(), ndVersionInfo.getName());
            if (newpath != null && new File(newpath).exists()) {
                openFile(newpath);
            } else {
                downloadFile(info);
            }
        } else {
            downloadFile(info);
        }
    }

    /**
     * 下载文件
     *
     * @param info
     */
    private void downloadFile(NetDiskInfo info) {
        // The target path uses the item's last code. A null path means code or name would leave
        // the cache directory, and nothing is downloaded.
        String url = getDownloadPath(info.getLast_code(), info.getName());
        if (url == null) {
            ApplicationHelper.toastShort(MyShareActivity.this, "文件名无效");
            return;
        }
        // The item is marked transferring and put in the map before the download starts, so the
        // first progress broadcast already finds it.
        info.setTransferring(1);
        diskDownloadings.put(info.getId() + "", info);
        adapter.notifyDataSetChanged();
        //按文件id下载到本地缓存路径
        IMHelper.downloadFile(app, 0, info.getId(), url, info.getCreate_uid());
    }

    /**
     * 获取文件在本地缓存中的路径，路径不在缓存目录下时返回null
     */
    private String getDownloadPath(String code, String name) {
        // Builds cacheDir + "netdisk/" + code + "/" + name, for example ".../netdisk/abc/a.pdf"
        // for code "abc" and name "a.pdf".
        String basePath = app.getCurrentUser(false).getCacheDir() + "netdisk/";
        String path = basePath + code + "/" + name;
        try {
            // The separator is appended to the canonical base so that a sibling directory whose
            // name merely starts with "netdisk" fails the prefix test.
            String base = new File(basePath).getCanonicalPath() + File.separator;
            // A name such as "../../x" resolves outside the base and yields null. Callers receive
            // the uncanonicalized path when it passes.
            if (!new File(path).getCanonicalPath().startsWith(base)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return path;
    }

    /**
     * 创建缓存数据
     *
     * @param info
     */

    private void setCacheData(NetdiskResponseMsg taskInfo, NetDiskInfo info, String status) {
        FileCacheHelper fileCacheHelper = new FileCacheHelper(MyShareActivity.this);

        String key = null;
        NetDiskVersionInfo ndVersionInfo = new NetDiskVersionInfo();
        // Only the "download" status fills the key and the version fields from info.
        if (status.equals("download")) {
            key = info.getId() + "";
            ndVersionInfo.setVersion(info.getLast_version());
            ndVersionInfo.setName(info.getName());
            ndVersionInfo.setCode(info.getLast_code());
            ndVersionInfo.setCreate_time(info.getLast_update_time());
            ndVersionInfo.setLastModified(info.getLastModified());
        }

        String strTemp = Utility.CreateGson().toJson(ndVersionInfo, NetDiskVersionInfo.class);

        try {
            // Stored under "taskmsg_netdisk" with the file id as key, the same pair getCacheData
            // reads. A save failure is only logged, so the next tap downloads again.
            fileCacheHelper.save("taskmsg_netdisk", key, strTemp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no entry exists and when reading it throws, so openFile(info) falls
     * back to downloading in either case.
     */
    private String getCacheData(NetDiskInfo info) {
        String ndVersionInfo = null;
        FileCacheHelper fileCacheHelper = new FileCacheHelper(MyShareActivity.this);
        boolean isFileExist = fileCacheHelper.isExist("taskmsg_netdisk", info.getId() + "");
        if (isFileExist) {
            try {
                ndVersionInfo = fileCacheHelper.get("taskmsg_netdisk", info.getId() + "");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ndVersionInfo;
        } else {
            return null;
        }
    }

    /**
     * 初始化搜索框
     */
    private void initSearchEdit() {
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit triggers a full reload from page 0. Whitespace-only text counts as
                // empty and loads without a filter; other text is sent untrimmed.
                if (editSearch.getText().toString().trim().equals("")) {
                    delete.setVisibility(View.GONE);
                    search("");
                } else {
                    delete.setVisibility(View.VISIBLE);
                    search(editSearch.getText().toString());
                }

            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged again, which hides the button and
                // reloads the unfiltered list.
                editSearch.setText("");
            }
        });
    }

    /**
     * 根据输入的文字搜索信息
     */
    private void search(String searchText) {
        if (!TextUtils.isEmpty(searchText)) {
            // Text containing characters in these surrogate-pair ranges or in U+2600 to U+27FF is
            // rejected: an error is shown on the field and no request is sent. Text such as
            // "report" passes and reloads with that filter.
            final String unicodeRegex = "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
            Pattern pattern = Pattern.compile(unicodeRegex, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE); //特殊字符
            Matcher matcher = pattern.matcher(searchText);
            if (matcher.find()) {
                editSearch.setError("不支持输入特殊字符");
                editSearch.requestFocus();
            } else {
                loadData(true, searchText);
            }
        } else {
            loadData(true, null);
        }

    }

    /**
     * 设置上拉下拉刷新
     */
    public void onSwipeRefresh() {
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

            @Override
            public void onRefresh() {
                // loadData returns at once because its work is asynchronous. The header is
                // therefore reset and refreshing stopped immediately, and the loading dialog shows
                // the actual progress.
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                loadData(true, editSearch.getText().toString());
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {
                // pull distance
            }

            @Override
            public void onPullEnable(boolean enable) {
                // The arrow turns 180 degrees when releasing would trigger the refresh.
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });
        swipe_refresh.setHeaderView(createHeaderView());// add headerview
        swipe_refresh.setFooterView(createFooterView());
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                {
                    // The footer returns to its arrow state at once and loading is stopped right
                    // after the request is started; progress is shown by loadData's dialog.
                    footerImageView.setVisibility(View.VISIBLE);
                    footerProgressBar.setVisibility(View.GONE);
                }
                // update or insert data
                if (pageCount > toPage) {
                    loadData(false, editSearch.getText().toString());
                }
                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushDistance(int distance) {
                // push distance
            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                footerImageView.setRotation(enable ? 0 : 180);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When firstVisibleItem is 0 this is the top row, and a top of 0 means the list is
                // fully scrolled up. Swiping stays enabled at the top or while more pages remain,
                // and is disabled otherwise.
                View child = view.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (child == null || child.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else if (pageCount > toPage) {
                    swipe_refresh.setEnabled(true);
                } else {
                    swipe_refresh.setEnabled(false);
                }
            }
        });
    }

    /**
     * 创建底部上拉加载控件
     */
    private View createFooterView() {
        // Assigns the footer fields that onLoadMore and onPushEnable use. setFooterView is called
        // right after the listeners are registered, so these fields are set before any gesture can
        // reach them.
        View footer = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) footer.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footer.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footer.findViewById(R.id.footer_text_view);

        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footer;
    }

    /**
     * Null until createFooterView runs.
     */
    private ProgressBar footerProgressBar;
    private TextView footerTextView;
    private ImageView footerImageView;

    /**
     * 创建顶部下拉刷新控件
     */
    private View createHeaderView() {
        // Assigns the header fields used by onRefresh and onPullEnable, in the same way the footer
        // is set up.
        View header = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) header.findViewById(R.id.pb_view);
        headerTextView = (TextView) header.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) header.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return header;
    }

    /**
     * Null until createHeaderView runs.
     */
    private ProgressBar headerProgressBar;
    private TextView headerTextView;
    private ImageView headerImageView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the permission screen reloads the list; any other result is
        // ignored.
        if (resultCode == RESULT_OK && requestCode == 1001) {

            loadData(true, editSearch.getText().toString());

            return;
        }
    }


    public void onToolButtonClick(View button) {
        // Only btn_back is handled; other ids do nothing.
        if (button.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onBackKey() {
        finish();
    }


    /**
     * Kept in a field so onDestroy can unregister the same instance.
     */
    private Receiver receiver = null;

    /**
     * 初始化通知截取
     */
    private void initReceiver() {
        // The three actions report download progress, completion and failure by file id.
        // Registration happens in onCreate and is undone in onDestroy.
        receiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.priberel.teacher.attachmentDownloadProgressById");
        intentFilter.addAction("com.priberel.teacher.attachmentDownloadFinishById");
        intentFilter.addAction("com.priberel.teacher.attachmentDownloadFailById");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * 消息广播接收器
     */
    public class Receiver extends BroadcastReceiver {
        /**
         * For progress, "args" holds "id,progress": for example "42,35.5" becomes id "42" and
         * progress 35.5. Finish and failure carry only the id. Broadcasts for ids not in
         * diskDownloadings are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String action = intent.getAction();
                String receId = intent.getStringExtra("args");
                if (action.equals("com.priberel.teacher.attachmentDownloadProgressById")) {
                    String[] temps = receId.split(",");
                    receId = temps[0];
                    String progress = temps[1];
                    if (diskDownloadings.containsKey(receId)) {
                        NetDiskInfo info = diskDownloadings.get(receId);
                        info.setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else if (action.equals("com.priberel.teacher.attachmentDownloadFinishById")) {
                    if (diskDownloadings.containsKey(receId)) {
                        NetDiskInfo info = diskDownloadings.get(receId);
                        // The broadcast carries no path, so it is rebuilt from the item. A
                        // rejected path clears the transferring state without caching or opening
                        // anything.
                        String url = getDownloadPath(info.getLast_code(), info.getName());
                        if (url == null) {
                            info.setTransferring(0);
                            diskDownloadings.remove(receId);
                            adapter.notifyDataSetChanged();
                            return;
                        }

                        // The file's timestamp is stored on info before the cache entry is
                        // written, so the saved version info includes it.
                        info.setLastModified(new File(url).lastModified());
                        setCacheData(null, info, "download");
                        info.setTransferring(0);
                        diskDownloadings.remove(receId);
                        adapter.notifyDataSetChanged();
                        // The file opens as soon as its download finishes.
                        openFile(url);
                    }
                    return;
                } else if (action.equals("com.priberel.teacher.attachmentDownloadFailById")) {
                    if (diskDownloadings.containsKey(receId)) {
                        NetDiskInfo info = diskDownloadings.get(receId);
                        info.setTransferring(0);
                        diskDownloadings.remove(receId);
                        adapter.notifyDataSetChanged();

                        // The failure message comes from the broadcast and is shown through
                        // handler as an alert.
                        final String message = intent.getStringExtra("message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(MyShareActivity.this, message);
                            }
                        });
                        return;
                    } else {
                        return;
                    }

                }

            } catch (Exception e) {
                // Malformed broadcasts, such as progress args without a comma or a missing action,
                // are logged and dropped.
                Utility.DebugError(e);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The unregister call is guarded because unregisterReceiver throws if the receiver is not
        // currently registered.
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }
}
