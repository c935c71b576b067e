/*
 * Lets the user browse a network disk, in either the personal or the public space, folder by
 * folder, and either pick files to return (type "selectFile") or choose a destination folder (type
 * "saveFile"). loadData sends a list or search request on a worker thread, then posts parsing and
 * the list update back through a Handler created on the UI thread. folderHis works as a stack of
 * folder ids whose top is the folder on screen: entering a folder pushes its id and goBack pops
 * it. Picked files collect in resultInfo, and onSaveClick returns them to the caller. In the
 * public space, protected items go through verifyPassword and getDiskService before they can be
 * opened or picked.
 */
package com.priberel.teacher.ui.netdisc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择网盘文件
 * 
 */
public class SelectDiskFileActivity extends BaseActivity {

    /**
     * Created in onCreate on the UI thread, so every posted Runnable, including the ones posted
     * from worker threads, runs on the UI thread.
     */
    private Handler handler;
    private ListView listview_disk;
    private EditText et_serach;
    /**
     * The adapter shares the diskInfos list, so changes to that list appear after
     * notifyDataSetChanged; its del flag marks multi-select mode.
     */
    private SelectDiskFileAdapter adapter;
    /**
     * diskInfos holds the rows on screen, folders first; resultInfo holds the files picked so far
     * and is returned by onSaveClick.
     */
    private List<NetDiskInfo> diskInfos, resultInfo;
    /**
     * Stack of entered folder ids; the last element is the current folder and an empty stack means
     * the root (id 0).
     */
    private ArrayList<Integer> folderHis;
    private LinearLayout rl_search,ll_footer;
    private boolean allowMultiple;
    /**
     * look is 0 for the personal space and 1 for the public space and picks the endpoint prefix;
     * maxSelectNum caps multi-select, default 9.
     */
    private int look,maxSelectNum;
    private String opeType; // 操作类型，选择文件:selectFile,保存文件到网盘：saveFile
    private ToggleButton tb_private, tb_public;
    private SuperSwipeRefreshLayout swipe_refresh; // 下拉或上拉刷新视图
    private ProgressBar headerProgressBar;
    private ImageView headerImageView;
    private TextView headerTextView,notice;
    /**
     * Last loading dialog shown by loadData; each call dismisses its own dialog through a local
     * holder rather than through this field.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_netdiskfile);

        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        tb_private = (ToggleButton) findViewById(R.id.tb_private);
        tb_public = (ToggleButton) findViewById(R.id.tb_public);
        et_serach = (EditText) findViewById(R.id.et_search);
        listview_disk = (ListView) findViewById(R.id.lv_netdisc);
        notice = (TextView)findViewById(R.id.notice);
        ll_footer = (LinearLayout)findViewById(R.id.ll_footer);
        rl_search = (LinearLayout) findViewById(R.id.rl_search);
        Button btn = (Button) findViewById(R.id.btn_back);
        btn.setText("返回");
        TextView title = (TextView) findViewById(R.id.txt_title);
        title.setText("网盘");
        Button btn_ok = (Button) findViewById(R.id.btn_ok);
        handler = new Handler();
        folderHis = new ArrayList<Integer>();
        diskInfos = new ArrayList<NetDiskInfo>();
        resultInfo = new ArrayList<NetDiskInfo>();
        Intent intent = getIntent();
        // opeType is read without a null check and compared in several places, so callers must
        // pass "type".
        opeType = intent.getStringExtra("type");
        allowMultiple = intent.getBooleanExtra("allowMultiple",false);
        maxSelectNum = intent.getIntExtra("maxNumber",9);
        // The activity starts in the personal space (look defaults to 0), matching this toggle.
        tb_private.setChecked(true);
        adapter = new SelectDiskFileAdapter(this, diskInfos);
        listview_disk.setAdapter(adapter);
        viewOnClickListener();
        // In save mode only folders are listed and search is hidden, so btn_ok confirms the
        // current folder instead of files.
        if (opeType.equals("saveFile")) {
            rl_search.setVisibility(View.GONE);
            btn_ok.setText("确定");
        }
        // First load of the root of the personal space, with the loading dialog.
        loadData(null, true);
    }

    /**
     * Fetches the current folder (top of folderHis) or searches it when keyword is non-empty,
     * using look to choose personal or public endpoints; isRefresh controls the loading dialog.
     */
    private void loadData(final String keyword, final boolean isRefresh) {
        // One-slot holder, so this call's finally block dismisses the dialog this call created
        // even if a later call has replaced pd.
        final ProgressDialog[] callDialog = new ProgressDialog[1];
        // Posted before the thread starts, so the show step is queued ahead of the dismiss step
        // that the thread posts later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isRefresh) {
                    pd = UIHelper.showLoadingDialog(SelectDiskFileActivity.this);
                    callDialog[0] = pd;
                }
            }
        });
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A plain listing uses "personal/list" or "public/list"; a keyword switches to
                    // the matching "/search" method instead.
                    String method = "personal/list";
                    if (look == 1)
                        method = "public/list";
                    HashMap<String, Object> reqMap = ServerHelper
                            .createArgsMap(app,true);
                    reqMap.put("folderId", getFolderId());

                    if (!TextUtils.isEmpty(keyword)) {
                        reqMap.put("keyword", keyword);
                        if (look == 0) {
                            method = "personal/search";
                        } else {
                            method = "public/search";
                        }
                    } else {
                        // listFile is sent only for plain listings, asking for files as well as
                        // folders.
                        reqMap.put("listFile", true);
                    }
                    reqMap.put("orderType", "desc");
                    reqMap.put("orderField", "lastupdate");
                    Utility.DebugMsg("服务："
                            + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService(
                            "netdisk", method, reqMap,
                            app);
                    // Code "0" means success; a missing code throws, and the catch below shows the
                    // exception message as a toast.
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Object folderObj = resMap.get("folders");
                                    Gson gson = Utility.CreateGson();
                                    // The "folders" value is cast to Object[], serialized back to
                                    // JSON and parsed into NetDiskInfo; a different type throws
                                    // and is only printed by the inner catch, leaving the list
                                    // unchanged.
                                    ArrayList<NetDiskInfo> folderLists = gson
                                            .fromJson(gson.toJson((Object[]) folderObj),
                                                    new TypeToken<ArrayList<NetDiskInfo>>() {
                                                    }.getType());
                                    // The server rows carry no category or space, so they are
                                    // tagged here; the adapter and click handlers branch on these
                                    // values.
                                    for (NetDiskInfo folder : folderLists) {
                                        folder.setCategory("folder");
                                        folder.setLook(look);
                                    }

                                    Object objFile = resMap.get("files");
                                    ArrayList<NetDiskInfo> fileLists = gson
                                            .fromJson(gson.toJson((Object[]) objFile),
                                                    new TypeToken<ArrayList<NetDiskInfo>>() {
                                                    }.getType());
                                    for (NetDiskInfo file : fileLists) {
                                        file.setCategory("file");
                                        file.setLook(look);
										// Files start unchecked; the checked state is tracked
										// separately through setChecked.
										file.setStatus(0);
                                    }
                                    // Posted once more so the swap of list contents runs as its
                                    // own UI message after parsing.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Replaces the list instead of appending: each load
                                            // shows exactly one folder's contents, folders before
                                            // files.
                                            diskInfos.clear();
                                            diskInfos.addAll(folderLists);
                                            // 保存文件时只列出文件夹
                                            if (opeType.equals("selectFile"))
                                            diskInfos.addAll(fileLists);
                                            adapter.notifyDataSetChanged();
                                            // The empty-state notice shows when the folder (or
                                            // search) returned nothing to display.
                                            if(diskInfos.size() > 0) {
                                                notice.setVisibility(View.GONE);
                                            } else {
                                                notice.setVisibility(View.VISIBLE);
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
								if (resMap.containsKey("message")) {
									if (resMap.get("message") != null) {
										Utility.DebugMsg(resMap.get("message").toString());
										ApplicationHelper.Alert(SelectDiskFileActivity.this,
												resMap.get("message").toString());
									}
								}
                            }
                        });

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.toastShort(SelectDiskFileActivity.this, e.getMessage());
                        }
                    });

                } finally {
                    // Runs after success, server error or exception alike, so the dialog is
                    // dismissed on every path.
                    if (isRefresh) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(callDialog[0], SelectDiskFileActivity.this);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Wires the list, scroll and pull-to-refresh listeners; createHeaderView must run first
     * because the refresh callbacks use the header views it assigns.
     */
    private void viewOnClickListener() {
        swipe_refresh.setHeaderView(createHeaderView());
        listview_disk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final NetDiskInfo info = diskInfos.get(position);
                final CheckBox check = (CheckBox) view.findViewById(R.id.check);
                // In save mode the list holds only folders, so any tap navigates: into the folder,
                // or into a password prompt when pwd_people is set.
                if (opeType.equals("saveFile")) {
                    if (info.getPwd_people() != null) {
                        verifyPassword(info, null);
                    } else {
                        folderHis.add(info.getId());
                        loadData(null, true);
                    }
                } else {
                    // Multi-select mode (entered by long press): folders are ignored and taps
                    // toggle a file's check.
                    if (adapter.getDel()) {
                        if (info.getCategory().equals("folder")) {
                            return;
                        }
                        if (info.getChecked()) {
                            info.setChecked(false);
                            check.setChecked(false);
                            resultInfo.remove(info);
                        } else {
                            // Blocks adding past the cap; e.g. with maxSelectNum 9 and nine files
                            // picked, a tenth tap only shows a toast, while unchecking still
                            // works.
                            if (resultInfo.size() >= maxSelectNum) {
                                Toast.makeText(SelectDiskFileActivity.this, "最多只能选择" + maxSelectNum + "个文件", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Personal-space files are picked without checks; public files need
                            // password verification when pwd_people is set, and an auth other than
                            // "read".
                            if (look == 0) {
                                info.setChecked(true);
                                check.setChecked(true);
                                resultInfo.add(info);
                            } else {
                                if (info.getPwd_people() != null) {
                                    verifyPassword(info, check);
                                } else {
                                    if (!info.getAuth().equals("read")) {
                                        info.setChecked(true);
                                        check.setChecked(true);
                                        resultInfo.add(info);
                                    } else {
                                        ApplicationHelper.Alert(SelectDiskFileActivity.this, "您没有操作权限,不能操作该文件");
                                    }
                                }
                            }
                        }
                    } else {
                        // Single-select mode: a folder tap enters it (public ones may ask for a
                        // password first); a file tap picks it and returns at once through
                        // onSaveClick.
                        if (info.getCategory().equals("folder")) {
                            if (look == 0) {
                                folderHis.add(info.getId());
                                loadData(null, true);
                            } else {
                                if (info.getPwd_people() != null) {
                                    verifyPassword(info, null);
                                } else {
                                    folderHis.add(info.getId());
                                    loadData(null, true);
                                }
                            }
                        } else {
                            if (look == 0) {
                                resultInfo.add(info);
                                onSaveClick(null);
                            } else {
                                if (info.getPwd_people() != null) {
                                    verifyPassword(info, check);
                                } else {
                                    if (!info.getAuth().equals("read")) {
                                        resultInfo.add(info);
                                        onSaveClick(null);
                                    } else {
                                        ApplicationHelper.Alert(SelectDiskFileActivity.this, "您没有操作权限,不能操作该文件");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // A long press enters multi-select only when picking files with allowMultiple and not yet
        // in that mode; the pressed row is pre-checked if it is a file.
        listview_disk.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                NetDiskInfo disk = diskInfos.get(position);
                if (opeType.equals("selectFile")) {
                    if (!adapter.getDel() && allowMultiple) {
                        rl_search.setVisibility(View.GONE);
                        ll_footer.setVisibility(View.VISIBLE);
                        adapter.setDel(true);
                        if (disk.getCategory().equals("file")) {
                            disk.setChecked(true);
                            resultInfo.add(disk);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });

        listview_disk.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only while the list is scrolled to its very top, so
                // the pull gesture does not fight normal scrolling.
                View firstView = v.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else {
                    swipe_refresh.setEnabled(false);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView v, int state) {
            }
        });

        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

            // Refresh first leaves multi-select, dropping the selection, then reloads the current
            // folder; the swipe spinner stops at once and the loading dialog shows progress
            // instead.
            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                onCancelClick(null);
                loadData(null, true);
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {

            }

            // enable is true once the pull is far enough to refresh; the arrow turns 180 degrees
            // and the text changes to "release to refresh".
            @Override
            public void onPullEnable(boolean enable) {
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });
    }

    /**
     * Builds the pull header and stores its progress bar, text and arrow in fields the refresh
     * callbacks update; it starts showing the down arrow with the progress bar hidden.
     */
    private View createHeaderView() {
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }

    /**
     * Returns the picked files to the caller as the "netdisk" extra (an ArrayList, hence
     * Serializable) along with an empty "data" list; with nothing picked it only shows a toast and
     * stays open.
     */
    public void onSaveClick(View v) {
        if (resultInfo.size() > 0) {
            // The JSON form is used only for the debug log.
            String jsonInfo = Utility.CreateGson().toJson(resultInfo);
            Utility.DebugMsg(jsonInfo);
            Intent intent = new Intent();
          intent.putExtra("netdisk",(Serializable)resultInfo);
            intent.putExtra("data",new ArrayList<String>());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Toast.makeText(this, "还没有选择文件", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaves multi-select mode: clears the selection, unchecks every row and shows search again.
     * Because it is posted, it takes effect after the caller returns; it does nothing when the
     * footer is hidden, meaning multi-select is not active.
     */
    public void onCancelClick(View v) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ll_footer.getVisibility() == View.VISIBLE) {
                    resultInfo.clear();
                    rl_search.setVisibility(View.VISIBLE);
                    ll_footer.setVisibility(View.GONE);
                    for (int i = 0; i < diskInfos.size(); ++i) {
                        NetDiskInfo disk = diskInfos.get(i);
                        if (disk.getChecked()) {
                            disk.setChecked(false);
                        }
                    }
                    adapter.setDel(false);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The state of the other toggle shows whether this is a real switch; only a switch resets to
     * the root and reloads. look is set before loadData because the worker thread reads it.
     */
    public void onPrivateButtonClick(View v) {
        boolean isChecked = tb_public.isChecked();
        tb_private.setChecked(true);
        tb_public.setChecked(false);
        look = 0;
        if (isChecked) {
            onCancelClick(null);
            folderHis.clear();
            diskInfos.clear();
            adapter.notifyDataSetChanged();
            loadData(null, true);
        }
    }

    /**
     * Mirror of onPrivateButtonClick for the public space (look 1); tapping the already selected
     * tab only re-asserts the toggle states.
     */
    public void onPublicButtonClick(View v) {
        boolean isChecked = tb_private.isChecked();
        tb_private.setChecked(false);
        tb_public.setChecked(true);
        look = 1;
        if (isChecked) {
            onCancelClick(null);
            folderHis.clear();
            diskInfos.clear();
            adapter.notifyDataSetChanged();
            loadData(null, true);
        }
    }

    /**
     * In save mode, OK returns the current space and folder id, where 0 means the root; the back
     * button walks up one folder or closes.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_ok) {
            if (opeType.equals("saveFile")) {
                Intent intent = new Intent();
                intent.putExtra("look", look);
                intent.putExtra("folderId", getFolderId());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Current folder id: the top of folderHis, e.g. [12, 40] gives 40, or 0 when the stack is
     * empty.
     */
    private Integer getFolderId() {
        if (folderHis.size() > 0) {
            return folderHis.get((folderHis.size() - 1));
        } else {
            return 0;
        }
    }

    /**
     * Asks for the item's password (at most 30 characters) and checks it with the server; on
     * success it finishes the action the tap wanted: enter the folder, or pick the file when its
     * auth is not "read". Callers pass a null check only for save-mode taps and folders, and the
     * checkbox is used only for files in multi-select mode.
     */
    private void verifyPassword(final NetDiskInfo info, final CheckBox check) {
        final EditText et = new EditText(this);
        et.setBackgroundResource(R.drawable.edit_white_border);
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_CLASS_TEXT);
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(20, 30, 20, 30);
        layout.addView(et, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        new AlertDialog.Builder(this)
                .setTitle("密码验证")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String password = et.getText().toString().trim();
                        // An empty or all-space password is rejected locally without a request.
                        if (!TextUtils.isEmpty(password)) {
                            HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app,true);
                            // The server expects folderId for folders and fileId for files.
                            if (info.getCategory().equals("folder")) {
                                reqMap.put("folderId", info.getId());
                            } else {
                                reqMap.put("fileId", info.getId());
                            }
                            reqMap.put("password", password);
                            getDiskService("verifyPassword", true, reqMap,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (info.getCategory().equals("folder")) {
                                                folderHis.add(info.getId());
                                                loadData(null, true);
                                            } else {
                                                if (!info.getAuth().equals("read")) {
                                                    // In multi-select mode the file is only checked;
                                                    // otherwise it is returned at once as a single pick.
                                                    if (adapter.getDel()) {
                                                        info.setChecked(true);
                                                        check.setChecked(true);
                                                        resultInfo.add(info);
                                                    } else {
                                                        resultInfo.add(info);
                                                        onSaveClick(null);
                                                    }
                                                } else {
                                                    ApplicationHelper.Alert(SelectDiskFileActivity.this,
                                                            "您没有操作权限,不能操作该文件");
                                                }
                                            }
                                        }
                                    });
                        } else {
                            Toast.makeText(SelectDiskFileActivity.this, "密码不能为空",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Calls "personal/<method>" or "public/<method>" (chosen by look when the thread runs) on a
     * worker thread. On code "0" the callback runs on the UI thread, but only for
     * "verifyPassword"; on other codes the server message, if any, is shown in an alert.
     */
    private void getDiskService(final String method, final boolean isToast,
                                final HashMap<String, Object> reqMap, final Runnable runnable) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String look1 = "personal/" + method;
                    if (look == 1)
                        look1 = "public/" + method;
                    Utility.DebugMsg("服务："
                            + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService(
                            "netdisk", look1, reqMap,
                            app);
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (method.equals("verifyPassword"))
                                    runnable.run();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (resMap.containsKey("message") && resMap.get("message") != null) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(SelectDiskFileActivity.this,
                                            resMap.get("message").toString());
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    // Network or parsing failures, including a missing code, end up here and are
                    // shown as a short toast.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.toastShort(SelectDiskFileActivity.this, e.getMessage());
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * The hardware back key is routed to goBack, so it walks up folders instead of closing at
     * once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Always leaves multi-select first; at the root it closes the screen, otherwise it pops one
     * folder and reloads its parent.
     */
    private void goBack() {
        onCancelClick(null);
        if (folderHis.size() == 0) {
            finish();
        } else {
            folderHis.remove(folderHis.size() - 1);
            loadData(null, true);
        }
    }
}
