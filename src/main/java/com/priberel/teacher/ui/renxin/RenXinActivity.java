/*
 * Shows a paged list of task messages of one type, requested from the server's
 * "taskmsg/getMsgList" service, with pull-to-refresh, push-to-load-more, a local search over
 * sender names, sort and filter dialogs, and a selection mode for moving messages into a folder or
 * tag. onCreate reads the list type, title and optional ids from the intent, wires the adapters
 * and listeners, then loads page one. loadData and refresh send the request on a worker thread and
 * post list changes back to the main thread through a Handler. The paging fields toPage and
 * pageCount and the filter fields are shared, and each dialog or result handler resets them before
 * it reloads. A broadcast receiver and the unread message groups read from the local database keep
 * the unread marks on rows current.
 */
package com.priberel.teacher.ui.renxin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.db.Msg_groupDao;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two list views share one row type: listView shows every loaded row, and listSearch shows a
 * search subset of those same row objects. The screen toggles between the two by visibility while
 * the search box is in use.
 */
public class RenXinActivity extends BaseActivity {
    private SuperSwipeRefreshLayout swipe_refresh;
    private ListView listView;
    /**
     * All rows loaded so far across pages. It is appended to on load-more and cleared when a load
     * passes clear=true. The adapter holds this same list object, so every change must be followed
     * by notifyDataSetChanged on the main thread.
     */
    private List<RenXinElement> elements;
    /**
     * Rows from elements whose sender matches the current search key. search refills it in place,
     * because searchAdapter holds the same list object.
     */
    private List<RenXinElement> searchElements;
    private TextView notice;
    private TextView titleView;
    /**
     * Map from a user id string to that user's data map, which search reads for the keys "name",
     * "cc" and "fc". It is taken from the app's org data with an unchecked cast.
     */
    private HashMap<String, Object> users;
    /**
     * List type sent to the server as msgType. onFilter also uses it to choose the filter options,
     * and onActivityResult uses it to decide whether an archive needs a reload.
     */
    private String msgType;
    /**
     * Folder or tag id from the intent. listArgs sends it only when msgType is "文件夹" or "标签".
     */
    private int msgTypeId;
    private String title;
    private ListView listSearch;
    private LinearLayout lineSearch;
    private RenxinAdapter adapter;
    private RenXinSearchAdapter searchAdapter;
    private EditText editSearch;
    /**
     * Number of rows requested per page.
     */
    private int pageSize = 20;
    /**
     * Number of pages already loaded. A request always asks for page toPage + 1, because server
     * pages start at 1. For example, after the first load toPage is 1, and the next load-more asks
     * for page 2.
     */
    private int toPage = 0;
    /**
     * Page total from the last successful response. Load-more requests a page only while pageCount
     * > toPage, so with pageCount 3 two more pulls are possible after the first page.
     */
    private int pageCount = 0;
    /**
     * Id of the folder or tag chosen in the picker screen for request code 1003. listArgs sends it
     * only with those two filter types.
     */
    private int filterId;
    /**
     * Label from sortTypes that is sent to the server as sortType and passed to both adapters
     * after each loadData.
     */
    private String sortType;
    /**
     * Current filter. Null or empty means no filter, "按模板过滤" means filter by the template at
     * template_checkedItem, and any other value is sent as filterType.
     */
    private String filterType;
    /**
     * Posts work from the network threads to the main thread. Posts run in order, so a data update
     * posted before the dialog dismissal is applied first.
     */
    private Handler handler;
    private Receiver receiver;
    /**
     * Unread message groups for task messages, shared by reference with both adapters and both
     * click listeners. getUnreadTaskMsg therefore refills this list in place instead of assigning
     * a new one.
     */
    private List<Msg_group> unReadLists;
    private LinearLayout ll_footer;
    private Button bt_text;
    /**
     * Popup for the more button. createMoreMenu builds it only when there is more than one menu
     * entry.
     */
    PopupWindow popMoreMenu;
    /**
     * Set to "文件夹" by the archive entry or "标签" by the mark entry. It is passed as the type to the
     * move screen and chooses the toast and reload in onActivityResult.
     */
    private String currentMenu;// 移动的菜单
    /**
     * Template id from the intent. When it is nonzero, listArgs adds it to every list request.
     */
    private int templateId;
    /**
     * Template categories. getCategorys replaces this list on each fetch, and onCategoryFilter
     * shows it in list order, so a dialog index is also an index here.
     */
    private List<RenXinFolderElement> categoryLists = new ArrayList<RenXinFolderElement>();
    /**
     * Starts as every template from getMyTemplates. After a template is picked, it holds only the
     * chosen category's templates, so template_checkedItem indexes the same order the dialog
     * showed.
     */
    private List<RenXinFolderElement> templateLists = new ArrayList<RenXinFolderElement>();

    /**
     * Set to true once onCreate has wired the lists and the refresh layout.
     */
    public boolean hasInit = false;

    // 下拉刷新
    private TextView headerTextView;// 箭头下方的文字
    /**
     * These header and footer views are created by createHeaderView and createFooterView and then
     * updated by the refresh listeners.
     */
    private ImageView headerImageView;
    private ProgressBar headerProgressBar;
    private TextView footerTextView;
    private ImageView footerImageView;
    private ProgressBar footerProgressBar;

    /**
     * Rebuilt by onFilter each time the filter dialog opens, based on msgType. onActivityResult
     * reads it again with cuttentItem.
     */
    private String[] filterTypes = null;
    /**
     * Category names in categoryLists order. They are the labels of the category dialog.
     */
    private String[] categoryTypes = null;
    /**
     * Names of the selected category's templates. They are the labels of the template dialog.
     */
    private String[] templateTypes = null;
    /**
     * Sort labels sent to the server as they are. The index of a label is stored in
     * sort_checkedItem.
     */
    private String[] sortTypes = {"主题正序", "主题倒序", "发送人正序", "发送人倒序", "办理状态正序",
            "办理状态倒序", "发送时间正序", "发送时间倒序", "最后更新时间正序", "最后更新时间倒序"};

    /**
     * Index 9 selects the last entry, "最后更新时间倒序", as the default sort. onCreate copies that label
     * into sortType.
     */
    private int sort_checkedItem = 9;
    /**
     * -1 makes the single-choice dialog open with nothing checked. Cancelling the filter or
     * applying a new one updates this index.
     */
    private int filter_checkedItem = -1;
    /**
     * -1 until a template is picked. It is reset to -1 whenever a non-template filter is applied
     * or the filter is cancelled.
     */
    private int template_checkedItem = -1;
    /**
     * Category dialog selection. It must be set before onTemplateFilter runs, because that method
     * indexes categoryLists with it.
     */
    private int category_checkedItem = -1;

    /**
     * Index in filterTypes of the folder or tag entry. It is kept while the picker screen is open
     * and applied when that screen returns with request code 1003.
     */
    private int cuttentItem;

    /**
     * Reads the extras, finds the views, registers the receiver, creates the lists before the
     * adapters that hold them, wires the click and refresh listeners, loads the unread groups, and
     * then starts the first page load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN pans the window when the keyboard opens for the search box, instead of
        // resizing the list layout.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.fragment_renxin);

        Intent intent = getIntent();
        msgType = intent.getStringExtra("msgType");
        title = intent.getStringExtra("title");
        // Only one of the two extras is read. If msgTypeId is present, templateId is ignored. If
        // neither is present, both stay 0, and a templateId of 0 sends no template argument.
        if (intent.hasExtra("msgTypeId")) {
            msgTypeId = intent.getIntExtra("msgTypeId", 0);
        } else if (intent.hasExtra("templateId")) {
            templateId = intent.getIntExtra("templateId", 0);
        }

        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        listView = (ListView) this.findViewById(R.id.listview);
        listSearch = (ListView) this.findViewById(R.id.listSearch);
        lineSearch = (LinearLayout) this.findViewById(R.id.line_search);
        ll_footer = (LinearLayout) this.findViewById(R.id.ll_footer);
        bt_text = (Button) findViewById(R.id.bt_text);
        notice = (TextView) findViewById(R.id.notice);

        // Unchecked cast of the org's "users" entry. search looks up senders here by id string.
        users = (HashMap<String, Object>) app.getOrg().get("users");

        // The text watcher only fires on later edits, so it is safe to register before the
        // adapters it uses are created below.
        initSearchEdit();
        onSelect();

        // The receiver registered here is unregistered in onDestroy.
        initReceiver();

        // The lists must exist before the adapters below, which keep these exact list objects.
        elements = new ArrayList<RenXinElement>();
        searchElements = new ArrayList<RenXinElement>();
        unReadLists = new ArrayList<>();

        handler = new Handler();
        // The adapter receives unReadLists so it can mark rows that have unread messages.
        adapter = new RenxinAdapter(this, elements, unReadLists);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new RenxinItemClickListener(this,
                adapter, unReadLists));
        // The long-click handler is given the list type and id as they were when onCreate ran.
        listView.setOnItemLongClickListener(new RenxinItemLongClickListener(
                this, adapter, msgType, msgTypeId));

        searchAdapter = new RenXinSearchAdapter(this, searchElements,
                unReadLists);
        listSearch.setAdapter(searchAdapter);
        listSearch.setOnItemClickListener(new RenXinSearchItemClickListener(
                this, searchAdapter, unReadLists));
        listSearch.setOnItemLongClickListener(new RenxinSearchItemLongClickListener(
                this, searchAdapter, msgType, msgTypeId));
        // This runs after listView is found and has its adapter, because onSwipeRefresh also
        // installs the list's scroll listener.
        onSwipeRefresh();
        hasInit = true;


		/* 标题 */
        titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(title);
		/* 初始化排序类型 */
        sortType = sortTypes[sort_checkedItem];

        // sortType was set just above from sort_checkedItem. It must be set before the load,
        // because loadData(clear, msgType) reads the field. The unread groups are read first so
        // the first rows draw with their unread marks.
        getUnreadTaskMsg();

        // 得到数据
        onLoad();
    }

    /**
     * Installs the header and footer refresh listeners and their views, and a scroll listener that
     * enables the swipe layout only at the top of the list or while more pages remain.
     */
    public void onSwipeRefresh() {
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // 头部下拉刷新时会调用
                headerTextView.setText("正在刷新");
                // These visibility changes all run in one main-thread call, so the bar shows no
                // lasting progress. loadData's own loading dialog is what the user sees.
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                // onLoad only starts a background request, so refreshing is ended right away
                // rather than when the data arrives.
                onLoad();
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);

            }

            @Override
            public void onPullDistance(int distance) {


            }

            @Override
            public void onPullEnable(boolean enable) {
                // header下拉时会回调的方法
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });
        swipe_refresh.setHeaderView(createHeaderView());// 添加头部动画
        swipe_refresh.setFooterView(createFooterView());// 尾部动画
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // 尾部上拉加载时会调用
                footerTextView.setText("正在加载...");// 文本

                // The footer icon and bar are set back to their resting state immediately, because
                // loadData shows its own dialog.
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // A page is requested only when the server reported more pages. For example, with
                // pageCount 3 and toPage 3, nothing is requested and the footer animation just
                // stops.
                if (pageCount > toPage) {// 数据加载
                    // clear=false appends the next page to elements instead of replacing it.
                    loadData(false, msgType);
                }
                swipe_refresh.setLoadMore(false);

            }

            @Override
            public void onPushDistance(int i) {

            }

            @Override
            public void onPushEnable(boolean enable) {
                // footer上拉时会回调的方法
                footerTextView.setText(enable ? "松开加载" : "上拉加载");// 设置文本
                footerImageView.setVisibility(View.VISIBLE);// 设置图标显示
                footerImageView.setRotation(enable ? 0 : 180);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // i is the first visible position, and getChildAt takes an index among visible
                // children. When i is 0, child 0 is the first row.
                View firstView = absListView.getChildAt(i);// 得到listview第一个item的view
                // The list counts as scrolled to the top when the first row is visible with its
                // top at 0. An empty list, with no child, also counts as the top.
                if (i == 0 && (firstView == null || firstView.getTop() == 0)) {

                    swipe_refresh.setEnabled(true);// top.开启下拉事件
                } else {
                    // Away from the top, the layout stays enabled while pages remain so the
                    // push-to-load gesture can fire. Otherwise both gestures are disabled.
                    if (pageCount > toPage) {
                        swipe_refresh.setEnabled(true);
                    } else {
                        swipe_refresh.setEnabled(false);// 关闭下拉事件
                    }
                }
            }
        });
    }

    /* 提供创建底部View的方法 */
    private View createFooterView() {
        // Inflated without a parent. The fields set here are the ones the footer listener updates.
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

    /* 提供创建头部View的方法 */
    private View createHeaderView() {
        // Inflated without a parent. The fields set here are the ones the header listener updates.
        View header = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) header.findViewById(R.id.pb_view);
        headerTextView = (TextView) header.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");//文本初始化

        headerImageView = (ImageView) header.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);//显示图标
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);

        headerProgressBar.setVisibility(View.GONE);
        return header;
    }

    /**
     * Listens for two app-internal actions: a new app message and a message that has been viewed.
     */
    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.appMsg");
        filter.addAction("com.priberel.teacher.chatMsgView");
        registerReceiver(receiver, filter);
    }

    /**
     * The "args" extra carries JSON for a Msg on the appMsg action, or an app code string on the
     * chatMsgView action.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String args = intent.getStringExtra("args");

            if (action.equals("com.priberel.teacher.appMsg")) {// 有通知，刷新
                // args is parsed as a Msg. Only messages whose app code is "taskmsg" affect this
                // screen.
                Msg msg = Utility.CreateGson().fromJson(args, Msg.class);
                if (msg.getApp_code().equals("taskmsg")) {
                    getUnreadTaskMsg();
                    // refresh reloads page one only, so rows from later pages loaded earlier are
                    // dropped until the user loads more again.
                    refresh();
                }

            } else if (action.equals("com.priberel.teacher.chatMsgView")) {// 查看了消息
                // TextUtils.isEmpty also covers a null extra. A viewed message only changes unread
                // marks, so the adapters redraw without any server request.
                if (!TextUtils.isEmpty(args) && args.equals("taskmsg")) {
                    getUnreadTaskMsg();
                    adapter.notifyDataSetChanged();
                    searchAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * When the search box is empty or holds only spaces, the paged list is shown and the search
     * list hidden. Otherwise the search list replaces the paged list and the clear icon appears.
     */
    private void initSearchEdit() {
        editSearch = (EditText) this.findViewById(R.id.et_search);
        final ImageView delete = (ImageView) this.findViewById(R.id.delete);

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editSearch.getText().toString().trim().equals("")) {
                    swipe_refresh.setVisibility(View.VISIBLE);
                    lineSearch.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                    // A null key makes search clear the results and notify the adapter, leaving
                    // the hidden search list empty.
                    search(null);
                } else {
                    swipe_refresh.setVisibility(View.GONE);
                    lineSearch.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.VISIBLE);
                    // The untrimmed text is passed, so leading or trailing spaces are part of the
                    // key that search matches.
                    search(editSearch.getText().toString());
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text triggers afterTextChanged, which restores the paged list and
                // hides the clear icon.
                editSearch.setText("");

            }
        });

    }

    /**
     * Filters only the rows already loaded; it sends nothing to the server. A row matches if the
     * lowercased key is in its sender's lowercased "name", else in "cc", else, for keys longer
     * than one character, in "fc". For example, "Wa" becomes "wa" and matches the name "Wang". A
     * one-letter key never checks "fc".
     */
    private void search(String searchKey) {
        try {
            searchElements.clear();
            if (!TextUtils.isEmpty(searchKey)) {
                searchKey = searchKey.toLowerCase();

                for (RenXinElement element : elements) {
                    // Senders are looked up by the string form of other_id. Rows whose sender is
                    // not in users are skipped.
                    HashMap<String, Object> user = (HashMap<String, Object>) users
                            .get(element.getOther_id().toString());
                    if (user == null) {
                        continue;
                    }

                    if (user.get("name").toString().toLowerCase()
                            .indexOf(searchKey) > -1) {
                        searchElements.add(element);
                    } else if (user.containsKey("cc")
                            && user.get("cc").toString().indexOf(searchKey) > -1) {
                        searchElements.add(element);
                    } else if (searchKey.length() > 1
                            && user.containsKey("fc")
                            && user.get("fc").toString().indexOf(searchKey) > -1) {
                        searchElements.add(element);
                    }
                }
            }
            // The adapter is notified even when the key is empty, so the search list then shows no
            // rows.
            searchAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            // If an exception is thrown, the rows added before the failure stay in searchElements
            // and the adapter is not notified.
            e.printStackTrace();
        }
    }

    /**
     * Uses the current sortType and filterType fields.
     */
    private void loadData(boolean clear, String msgType) {
        loadData(clear, msgType, this.sortType, this.filterType);
    }

    /**
     * Shows a loading dialog and requests page toPage + 1 on a worker thread. On code "0" it
     * advances toPage, stores pageCount, converts the rows to RenXinElement, and posts them to the
     * list. To load page one, a caller sets toPage to 0 first and passes clear=true, as onLoad,
     * onSort and the filter handlers do.
     */
    public void loadData(final boolean clear, final String msgType,
                         final String sortType, final String filterType) {
        /* 显示进度框 */
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        // 网络访问部分
        new Thread(new Runnable() {
            public void run() {
                String res = null;
                try {
                    // The arguments are built on the worker thread from the activity's fields as
                    // they stand when it runs.
                    HashMap<String, Object> args = listArgs(msgType, sortType, filterType);
                    args.put("pageSize", pageSize);
                    // toPage counts loaded pages, so 0 requests page 1.
                    args.put("toPage", toPage + 1);

                    HashMap<String, Object> resMap = ServerHelper
                            .RequestService("sys", "taskmsg/getMsgList",
                                    args, app);
                    if (resMap.get("code").toString().equals("0")) {
                        // toPage is advanced here on the worker thread, before the rows reach the
                        // list. On failure it stays unchanged, so the same page is asked for
                        // again.
                        toPage += 1;

                        HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap
                                .get("dataPage");
                        pageCount = Integer.parseInt(dataPage.get("pageCount")
                                .toString());

                        // Rows arrive as an Object[] of maps. Writing them back to JSON and
                        // reading them with a TypeToken turns them into typed RenXinElement
                        // objects.
                        Object[] datas = (Object[]) dataPage.get("rows");
                        Gson gson = Utility.CreateGson();
                        String json = gson.toJson(datas);

                        final List<RenXinElement> dataList = gson.fromJson(
                                json, new TypeToken<ArrayList<RenXinElement>>() {
                                }.getType());

                        // 在主线程中操作的主要务
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // With clear=true the old rows are dropped only when the new page
                                // arrives, so the list is never blank during the request.
                                if (clear) {
                                    elements.clear();
                                }
                                elements.addAll(dataList);

                                // Both adapters receive the sort used for this page. The notice is
                                // then shown only when the list is still empty after the merge.
                                adapter.changeSortType(sortType);
                                searchAdapter.changeSortType(sortType);
                                adapter.notifyDataSetChanged();
                                searchAdapter.notifyDataSetChanged();
                                // 显示无数据提示
                                if (elements.size() == 0) {
                                    notice.setVisibility(View.VISIBLE);
                                } else {
                                    notice.setVisibility(View.GONE);
                                }

                            }
                        });
                    } else {
                        // On a nonzero code, the server's message is shown as a toast, or a
                        // generic failure text if there is none. The rows are left unchanged.
                        if (resMap.containsKey("message")) {
                            res = resMap.get("message").toString();
                        } else {
                            res = "数据加载失败";
                        }
                    }
                } catch (Exception err) {
                    Utility.DebugError(err);
                    // Network, cast and parse failures all end up here, and the exception message
                    // is appended to the toast text.
                    res = "数据加载失败:" + err.getMessage();
                } finally {
                    // Always posted, whether the load succeeded or failed. It is posted after the
                    // data runnable, so the dialog closes after the list updates. On success error
                    // is null and no toast appears.
                    final String error = res;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 隐藏进度框并做错误处理
                            UIHelper.dismissLoadingDialog(pd,
                                    RenXinActivity.this);
                            if (error != null) {
                                ApplicationHelper.toastShort(
                                        RenXinActivity.this, error);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /* 列表请求的参数：类型、模板、排序和过滤 */
    private HashMap<String, Object> listArgs(String msgType, String sortType, String filterType) {
        // Starts from the common request arguments for the signed-in app, then adds type,
        // template, sort and filter only where they apply.
        HashMap<String, Object> args = ServerHelper
                .createArgsMap(app, true);
        if (!TextUtils.isEmpty(msgType)) {
            args.put("msgType", msgType);
        }
        // 文件夹或标签
        if (msgType.equals("文件夹") || msgType.equals("标签")) {
            // Folder and tag lists also need the id of which folder or tag to show.
            args.put("msgTypeId", msgTypeId);
        }
        if (templateId != 0) {
            // This is put before the filter section, so a template filter below overwrites the
            // same "templateId" key.
            args.put("templateId", templateId);
        }
        if (!TextUtils.isEmpty(sortType)) {
            args.put("sortType", sortType);
        }
        if (!TextUtils.isEmpty(filterType)) {
            // 按模板过滤
            if (filterType.equals("按模板过滤")) {
                // template_checkedItem indexes templateLists, which onTemplateFilter has narrowed
                // to the chosen category. If the category has templates A and B, picking B stores
                // 1, and get(1) returns B.
                args.put("templateId",
                        templateLists.get(template_checkedItem)
                                .getId());
            } else { // 过滤
                // Other filters send their label as they are. For folder and tag filters, the id
                // picked in the picker screen is sent too.
                args.put("filterType", filterType);
                // 文件夹或标签
                if (filterType.equals("文件夹")
                        || filterType.equals("标签")) {
                    args.put("filterId", filterId);
                }
            }
        }
        return args;
    }

    /* 重新加载第一页数据 */
    public void refresh() {
        // Resets paging so a single request fetches page 1, which then replaces every loaded row.
        toPage = 0;
        // Unlike loadData, this reload shows no progress dialog and reports no error.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HashMap<String, Object> args = listArgs(msgType, sortType, filterType);
                    args.put("pageSize", pageSize);
                    args.put("toPage", toPage + 1);

                    HashMap<String, Object> resMap = ServerHelper
                            .RequestService("sys", "taskmsg/getMsgList",
                                    args, app);
                    // A nonzero code is ignored: the list, toPage and pageCount keep their old
                    // values.
                    if (resMap.get("code").toString().equals("0")) {
                        toPage += 1;

                        HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap
                                .get("dataPage");
                        pageCount = Integer.parseInt(dataPage.get("pageCount")
                                .toString());

                        Object[] datas = (Object[]) dataPage.get("rows");
                        Gson gson = Utility.CreateGson();
                        String json = gson.toJson(datas);

                        final List<RenXinElement> dataList = gson.fromJson(
                                json, new TypeToken<ArrayList<RenXinElement>>() {
                                }.getType());

                        // 在主线程中操作的主要务
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                elements.clear();
                                elements.addAll(dataList);
                                // Only the main adapter is notified, and the adapters' sort type
                                // is not changed here.
                                adapter.notifyDataSetChanged();
                                // 显示无数据提示
                                if (elements.size() == 0) {
                                    notice.setVisibility(View.VISIBLE);
                                } else {
                                    notice.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                } catch (Exception err) {
                    // Failures are only logged, so a refresh triggered by a broadcast does not
                    // interrupt the user.
                    Utility.DebugError(err);
                }
            }
        }).start();
    }

    /* 获取可用的模板 */
    private void getMyTemplates() {
        /* 显示进度框 */
        final ProgressDialog getPd = UIHelper.showLoadingDialog(this,
                "正在获取模板,请稍候......");
        // 网络访问部分
        new Thread(new Runnable() {
            // Fetches every template the user can use, stores them in templateLists, and then
            // posts onTemplateFilter. It is called after a category is picked in onCategoryFilter.
            public void run() {
                String error = null;

                try {
                    HashMap<String, Object> args = ServerHelper
                            .createArgsMap(app, true);
                    final HashMap<String, Object> resMap = ServerHelper
                            .RequestService("sys",
                                    "taskmsg/getMyTemplates", args, app);
                    if (resMap.get("code").toString().equals("0")) {
                        // The response's "templates" array goes through the same JSON round trip
                        // as the list rows to become RenXinFolderElement objects.
                        Object[] tems = (Object[]) resMap.get("templates");
                        Gson gson = Utility.CreateGson();
                        String json = gson.toJson(tems);

                        templateLists.clear();
                        // The field is replaced by a new list on the worker thread.
                        // onTemplateFilter reads it only after the post below.
                        templateLists = gson
                                .fromJson(
                                        json,
                                        new TypeToken<ArrayList<RenXinFolderElement>>() {
                                        }.getType());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // onTemplateFilter declares Exception, for example from
                                    // reading a null category id, so the exception is caught and
                                    // printed here.
                                    onTemplateFilter();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        if (resMap.containsKey("message")) {
                            // A server message is shown as an alert dialog instead of a toast.
                            // error stays null, so the finally block only closes the loading
                            // dialog.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(
                                            RenXinActivity.this, resMap.get(
                                                    "message").toString());
                                }
                            });
                        } else {
                            error = "模板获取失败";
                        }
                    }
                } catch (Exception err) {
                    Utility.DebugError(err);
                    error = "模板获取失败:" + err.getMessage();
                } finally {
                    // Always posted, so the loading dialog closes on success, server error or
                    // exception alike.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 隐藏进度框并做错误处理

                            UIHelper.dismissLoadingDialog(getPd,
                                    RenXinActivity.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(
                                        RenXinActivity.this, finalError);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /* 获取所有的模板分类 */
    private void getCategorys() {
        /* 显示进度框 */
        final ProgressDialog getPd = UIHelper.showLoadingDialog(this,
                "正在获取模板分类,请稍候......");
        // 网络访问部分
        new Thread(new Runnable() {
            // Fetches template categories and then opens the category dialog. This is the first
            // network step of the template filter chain: onFilter, getCategorys, onCategoryFilter,
            // getMyTemplates, onTemplateFilter, loadData.
            public void run() {
                String error = null;

                try {
                    HashMap<String, Object> args = ServerHelper
                            .createArgsMap(app, true);
                    final HashMap<String, Object> resMap = ServerHelper
                            .RequestService("sys",
                                    "taskmsg/getCategorys", args, app);
                    if (resMap.get("code").toString().equals("0")) {
                        // The "categorys" array is converted to RenXinFolderElement objects by the
                        // same JSON round trip.
                        Object[] cates = (Object[]) resMap.get("categorys");
                        Gson gson = Utility.CreateGson();
                        String json = gson.toJson(cates);

                        categoryLists.clear();
                        categoryLists = gson
                                .fromJson(
                                        json,
                                        new TypeToken<ArrayList<RenXinFolderElement>>() {
                                        }.getType());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The category dialog must open on the main thread, after
                                // categoryLists has been replaced.
                                onCategoryFilter();
                            }
                        });
                    } else {
                        if (resMap.containsKey("message")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A server message is shown as an alert dialog instead of a
                                    // toast, and the finally block then only closes the loading
                                    // dialog.
                                    ApplicationHelper.Alert(
                                            RenXinActivity.this, resMap.get(
                                                    "message").toString());
                                }
                            });
                        } else {
                            error = "模板获取分类失败";
                        }
                    }
                } catch (Exception err) {
                    Utility.DebugError(err);
                    error = "模板获取分类失败:" + err.getMessage();
                } finally {
                    // Always posted, so the loading dialog closes whatever the outcome.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 隐藏进度框并做错误处理

                            UIHelper.dismissLoadingDialog(getPd,
                                    RenXinActivity.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(
                                        RenXinActivity.this, finalError);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reads the current user's message groups with unread_count greater than 0 from the local
     * database, on the caller's thread, and keeps those whose app code is "taskmsg". They are
     * ordered by top time and message time descending, then by creation time and sender name
     * ascending.
     */
    public void getUnreadTaskMsg() {

        // Creates the list if the method is called while unReadLists is still null.
        if (unReadLists == null) {
            unReadLists = new ArrayList<>();
        }
        try {
            List<Msg_group> groups = DBHelper.getSession(this, false)
                    .getMsg_groupDao()
                    .queryBuilder()
                    .where(Msg_groupDao.Properties.User_id.eq(app
                                    .getCurrentUser(false).getUser_id()),
                            Msg_groupDao.Properties.Unread_count.gt(0))
                    .orderDesc(Msg_groupDao.Properties.Top_time,
                            Msg_groupDao.Properties.Msg_time)
                    .orderAsc(Msg_groupDao.Properties.Create_time,
                            Msg_groupDao.Properties.Sender_name).list();

            // Cleared in place rather than replaced, because the adapters and click listeners hold
            // this list object. If the query throws, the clear is skipped and the previous unread
            // groups stay.
            unReadLists.clear();

            for (Msg_group group : groups) {
                // Groups with a null or empty app code are skipped, along with those of other
                // apps.
                if (!TextUtils.isEmpty(group.getApp_code())
                        && group.getApp_code().equals("taskmsg")) {
                    unReadLists.add(group);
                }
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    /**
     * Builds five menu entries, each a map with "img", "text" and "onClick". createMoreMenu reads
     * these keys for the popup rows and for click dispatch.
     */
    public void onSelect() {
        // 更多操作
        List<Map<String, Object>> moreItems = new ArrayList<Map<String, Object>>();
        {
            Map<String, Object> item1 = new HashMap<String, Object>();
            item1.put("img", R.drawable.icon_add);
            item1.put("text", "新        建");

            // New, sort and filter first leave selection mode, so any checked rows are cleared
            // before the next screen or dialog opens.
            item1.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoveCancelClick(null);
                    newCreate();
                }
            });

            moreItems.add(item1);

            Map<String, Object> item2 = new HashMap<String, Object>();
            item2.put("img", R.drawable.icon_add);
            item2.put("text", "归        档");

            // Archive enters selection mode. Both adapters show check boxes, and the footer with
            // bt_text appears. onMoveClick sends the checked rows with currentMenu as the target
            // type, and onMoveCancelClick leaves selection mode.
            item2.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    bt_text.setText("归    档");
                    currentMenu = "文件夹";
                    adapter.setShow(true);
                    adapter.notifyDataSetChanged();
                    searchAdapter.setShow(true);
                    searchAdapter.notifyDataSetChanged();
                    ll_footer.setVisibility(View.VISIBLE);
                }
            });

            moreItems.add(item2);

            Map<String, Object> item3 = new HashMap<String, Object>();
            item3.put("img", R.drawable.icon_add);
            item3.put("text", "标        记");

            // Mark works like archive, but sets "标签" as the target type.
            item3.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    bt_text.setText("标    记");
                    currentMenu = "标签";
                    adapter.setShow(true);
                    adapter.notifyDataSetChanged();
                    searchAdapter.setShow(true);
                    searchAdapter.notifyDataSetChanged();
                    ll_footer.setVisibility(View.VISIBLE);
                }
            });

            moreItems.add(item3);


            Map<String, Object> item4 = new HashMap<String, Object>();
            item4.put("img", R.drawable.icon_add);
            item4.put("text", "排         序");

            item4.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoveCancelClick(null);
                    onSort();
                }
            });
            moreItems.add(item4);

            Map<String, Object> item5 = new HashMap<String, Object>();
            item5.put("img", R.drawable.icon_add);
            item5.put("text", "过         滤");

            item5.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoveCancelClick(null);
                    onFilter();
                }
            });

            moreItems.add(item5);

        }

        // 创建右侧更多选项
        this.createMoreMenu(moreItems);
    }

    /**
     * Handles results from the move screen (1001), the folder or tag picker used by the filter
     * (1003) and the create screens (1004), plus request code 1002. A result that is not RESULT_OK
     * changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {// 移动标签或归档
                // Selection mode ends before the toast, whichever action the move screen
                // performed.
                onMoveCancelClick(null);
                if (currentMenu.equals("文件夹")) {
                    Toast.makeText(this, "消息归档成功", Toast.LENGTH_SHORT).show();
                    // Archived rows leave the current list only when a folder list is shown, so
                    // only that case reloads. Marking always reloads.
                    if (msgType.equals("文件夹")) {
                        refresh();
                    }
                } else {
                    Toast.makeText(this, "消息标记成功", Toast.LENGTH_SHORT).show();
                    refresh();
                }
            } else if (requestCode == 1002) {
                // For 1002, the list reloads from page one only when the result's "refresh" extra
                // is true.
                if (data.getBooleanExtra("refresh", false)) {
                    onLoad();
                }
            } else if (requestCode == 1003) {
                // The picker returns the folder or tag id as a string, which is parsed to the int
                // that listArgs sends as filterId.
                filterId = Integer.parseInt((data
                        .getStringExtra("id")));
                // The filter is applied only here, when the picker returns. If the picker is
                // cancelled, the previous filter and its checked item stay.
                filterType = filterTypes[cuttentItem];
                filter_checkedItem = cuttentItem;
                template_checkedItem = -1;
                category_checkedItem = -1;
                toPage = 0;
                // With toPage reset and clear=true, page one replaces the list under the new
                // filter.
                loadData(true, msgType, sortType, filterType);

            } else if (requestCode == 1004) {
                // A message was created, so page one is reloaded.
                refresh();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that initReceiver registered in onCreate.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

	/* 顶部菜单按钮 */

    public void onToolButtonClick(View view) {
        // In selection mode, the back button leaves selection mode instead of closing the screen.
        if (view.getId() == R.id.btn_back) {
            if (adapter.getShow()) {
                onMoveCancelClick(null);
            } else {
                goBack();
            }
        } else if (view.getId() == R.id.btn_more) {
            // popMoreMenu exists only when createMoreMenu received more than one entry. onSelect
            // passes five.
            popMoreMenu.showAsDropDown(view, 0, 0);
        }

    }

    /* 创建右侧更多菜单 */
    @Override
    public void createMoreMenu(final List<Map<String, Object>> moreMen) {
        // 添加事件
        final Button btnMore = (Button) findViewById(R.id.btn_more);

        // This handler shows the popup. It is replaced below when there is exactly one entry.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }

        });

        // 赋值
        btnMore.setText("");
        // Starts as an icon-only button and stays invisible if there are no entries.
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.icon_more, 0);

        // 默认隐藏掉
        btnMore.setVisibility(View.INVISIBLE);

        // 没有更多菜单
        if (moreMen.size() == 0) {
            // No entries: the button stays invisible.
            return;
        }
        // 只有一个菜单直接显示
        else if (moreMen.size() == 1) {
            // A single entry is shown directly on the button, with no popup.
            final HashMap<String, Object> menu = (HashMap<String, Object>) moreMen
                    .get(0);

            Integer img = (Integer) menu.get("img");
            if (img == null) {
                // Spaces are removed from the label because they only pad popup labels. For
                // example, "新        建" becomes "新建".
                btnMore.setText(menu.get("text").toString().replaceAll(" ", ""));
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable moreImg = getResources().getDrawable(img);
                // setCompoundDrawables needs the bounds set explicitly, so the drawable's minimum
                // size is used.
                moreImg.setBounds(0, 0, moreImg.getMinimumWidth(),
                        moreImg.getMinimumHeight()); // 设置边界
                btnMore.setCompoundDrawables(null, null, moreImg, null);
            }

            // The entry's own listener replaces the popup handler set above.
            btnMore.setOnClickListener((View.OnClickListener) menu
                    .get("onClick"));
            btnMore.setVisibility(View.VISIBLE);
        }
        // 多个菜单
        else {
            // 设置menu的布局
            LayoutInflater layoutInflater = LayoutInflater
                    .from(getApplicationContext());
            // Two or more entries: the popup list shows each entry's "img" and "text" through a
            // SimpleAdapter.
            View moreMenu = layoutInflater.inflate(
                    R.layout.popupwindow_moremenu, null);

            // 初始化Menu的内容
            final ListView menulist = (ListView) moreMenu
                    .findViewById(R.id.list_moremenu);
            SimpleAdapter simplead = new SimpleAdapter(this, moreMen,
                    R.layout.listview_moremenu, new String[]{"img", "text"},
                    new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            menulist.setAdapter(simplead);
            menulist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {
                    // position indexes moreMen directly, because the adapter was built from that
                    // same list.
                    final Map<String, Object> menu = moreMen.get(position);

                    ((View.OnClickListener) menu.get("onClick")).onClick(v);
                    // The popup closes after the entry's listener runs, unless the activity is
                    // finishing.
                    if(RenXinActivity.this != null && !RenXinActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }});


            // 创建弹出框
            popMoreMenu = new PopupWindow(moreMenu,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A focusable popup that can be touched outside, with a background drawable set,
            // closes on an outside touch or the back key.
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

            btnMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the user for a default or a custom template. Both choices open a create screen with
     * request code 1004, so a successful return reloads page one.
     */
    public void newCreate() {
        final String[] items = {"默认模板", "自定义模板"
        };
        DialogHelper mDialogHelper = new DialogHelper(this);
        mDialogHelper.showDialogList(items,
                new DialogHelper.OnChoiceDialogListener() {

                    @Override
                    public void onClick(int position) {
                        // Position 0 opens RenXinSendActivity and position 1 opens
                        // RenXinTemplateActivity. Any other position does nothing.
                        switch (position) {
                            case 0:
                                // 0-创建发送
                                Intent intentSend = new Intent(
                                        RenXinActivity.this,
                                        RenXinSendActivity.class);
                                startActivityForResult(intentSend, 1004);
                                break;
                            case 1:
                                // 1-自定义表单
                                Intent intentCustom = new Intent(
                                        RenXinActivity.this,
                                        RenXinTemplateActivity.class);
                                startActivityForResult(intentCustom, 1004);
                                break;
                            default:
                                break;
                        }
                    }
                });


    }

    /**
     * Joins the ids of the checked rows with commas. For example, checked rows 5 and 9 give "5,9".
     * Search results are the same row objects as in elements, so rows checked in the search list
     * are included.
     */
    public void onMoveClick(View view) {
        String msgIds = "";
        for (RenXinElement msg : elements) {
            if (msg.isCheck()) {
                if (!msgIds.equals("")) {
                    msgIds += ",";
                }
                msgIds += msg.getId();
            }
        }

        // The move screen opens only when at least one row is checked. Its result comes back as
        // 1001.
        if (!TextUtils.isEmpty(msgIds)) {
            Intent intent = new Intent(this, RenXinMoveActivity.class);
            intent.putExtra("type", currentMenu);
            intent.putExtra("msgIds", msgIds);
            startActivityForResult(intent, 1001);
        } else {
            // Nothing is checked: the user is told and no screen opens.
            ApplicationHelper.toastShort(this, "还没有选择消息");
        }
    }

    /**
     * Unchecks every loaded row, hides the check boxes in both adapters, and hides the footer. The
     * view argument is not used, so code calls it with null.
     */
    public void onMoveCancelClick(View view) {
        for (RenXinElement msg : elements) {
            msg.setCheck(false);
        }

        adapter.setShow(false);
        adapter.notifyDataSetChanged();

        searchAdapter.setShow(false);
        searchAdapter.notifyDataSetChanged();
        ll_footer.setVisibility(View.GONE);
    }

    /**
     * Opens a single-choice sort dialog with the current sort checked. A choice stores its label
     * and index, resets paging and reloads from page one.
     */
    private void onSort() {
		/* 加载自定义标题栏 */
        View titleView = LayoutInflater.from(this).inflate(
                R.layout.dialog_custom_title, null);
        ((TextView) titleView.findViewById(R.id.title)).setText("排    序");

        // Both the sort and the filter dialogs use the custom title layout in place of a plain
        // title.
        new AlertDialog.Builder(this)
                .setCustomTitle(titleView)
                .setSingleChoiceItems(sortTypes, sort_checkedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                sortType = sortTypes[which];
                                sort_checkedItem = which;
                                toPage = 0;
                                loadData(true, msgType, sortType, filterType);
                            }
                        }).show();
    }

    private void onFilter() {
        // The filter options depend on msgType. A msgType that matches none of these cases keeps
        // whatever filterTypes the previous call left.
        if (msgType.equals("未读和在办")) {
            filterTypes = new String[]{"未读", "在办", "接收的", "主送我的", "发送的",
                    "标签", "文件夹", "模板", "取消过滤"};
        } else if (msgType.equals("接收的")) {
            filterTypes = new String[]{"未读", "在办", "主送我的", "未办结", "已办结",
                    "已搁置", "已取消", "标签", "文件夹", "模板", "取消过滤"};
        } else if (msgType.equals("发送的")) {
            filterTypes = new String[]{"未读", "在办", "未办结", "已办结", "已搁置",
                    "已取消", "标签", "文件夹", "模板", "取消过滤"};
        } else if (msgType.equals("已办结") || msgType.equals("已搁置")
                || msgType.equals("已取消")) {
            filterTypes = new String[]{"接收的", "发送的", "标签", "文件夹", "模板",
                    "取消过滤"};
        } else if (msgType.equals("标签")) {
            filterTypes = new String[]{"未读", "在办", "接收的", "发送的", "未办结",
                    "已办结", "已搁置", "已取消", "文件夹", "模板", "取消过滤"};
        } else if (msgType.equals("文件夹")) {
            filterTypes = new String[]{"未读", "在办", "接收的", "发送的", "未办结",
                    "已办结", "已搁置", "已取消", "标签", "模板", "取消过滤"};
        }

		/* 加载自定义标题栏 */
        View titleView = LayoutInflater.from(this).inflate(
                R.layout.dialog_custom_title, null);
        ((TextView) titleView.findViewById(R.id.title)).setText("过    滤");
        new AlertDialog.Builder(this)
                .setCustomTitle(titleView)
                .setSingleChoiceItems(filterTypes, filter_checkedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // Folder and tag filters open the move screen in picker mode, with
                                // empty msgIds and getId=true. The index is kept in cuttentItem
                                // and the filter is applied in onActivityResult for request code
                                // 1003.
                                if (filterTypes[which].equals("文件夹")
                                        || filterTypes[which].equals("标签")) {
                                    cuttentItem = which;
                                    Intent intent = new Intent(
                                            RenXinActivity.this,
                                            RenXinMoveActivity.class);
                                    intent.putExtra("type", filterTypes[which]);
                                    intent.putExtra("msgIds", "");
                                    intent.putExtra("getId", true);
                                    startActivityForResult(intent,
                                            1003);
                                } else if (filterTypes[which].equals("模板")) {
                                    // The template filter only marks its entry here and starts the
                                    // category fetch. filterType changes only when a template is
                                    // finally picked.
                                    filter_checkedItem = which;
                                    getCategorys();
                                } else if (filterTypes[which].equals("取消过滤")) {
                                    // Cancelling the filter sets filterType to "", which listArgs
                                    // treats as no filter, and clears the template and category
                                    // selections.
                                    filter_checkedItem = which;
                                    template_checkedItem = -1;
                                    category_checkedItem = -1;
                                    filterType = "";
                                    toPage = 0;
                                    loadData(true, msgType, sortType, filterType);
                                } else {
                                    // Any other label is sent to the server as filterType, and the
                                    // template and category selections are reset.
                                    filterType = filterTypes[which];
                                    filter_checkedItem = which;
                                    template_checkedItem = -1;
                                    category_checkedItem = -1;
                                    toPage = 0;
                                    loadData(true, msgType, sortType, filterType);
                                }
                            }
                        }).show();
    }

    /**
     * Shows the fetched categories in a single-choice dialog. With no categories it returns
     * without showing anything.
     */
    private void onCategoryFilter() {
        if (categoryLists.size() < 1) {
            return;
        }

        int n = 0;
        // Labels are built in categoryLists order, so the dialog's "which" is also an index into
        // categoryLists.
        categoryTypes = new String[categoryLists.size()];
        for (RenXinFolderElement category : categoryLists) {
            categoryTypes[n] = category.getName();
            n++;
        }

		/* 加载自定义标题栏 */
        View titleView = LayoutInflater.from(this).inflate(
                R.layout.dialog_custom_title, null);
        ((TextView) titleView.findViewById(R.id.title)).setText("模板分类");
        new AlertDialog.Builder(this)
                .setCustomTitle(titleView)
                .setSingleChoiceItems(categoryTypes, category_checkedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // The category index is stored before the fetch, because
                                // onTemplateFilter reads it once the templates arrive.
                                category_checkedItem = which;
                                getMyTemplates();
                            }
                        }).show();

    }

    /**
     * Keeps the fetched templates whose category_id equals the chosen category's id. For example,
     * category id 4 keeps only templates with category_id 4. They are then shown in a dialog, or a
     * toast says the category has none.
     */
    private void onTemplateFilter() throws Exception {
        if (templateLists.size() < 1) {
            return;
        }

        // category_checkedItem was set by the category dialog before getMyTemplates ran, so it
        // indexes the categoryLists shown there.
        int categoryId = categoryLists.get(category_checkedItem).getId();
        final List<RenXinFolderElement> _templateLists = new ArrayList<RenXinFolderElement>();
        for (RenXinFolderElement template : templateLists) {

            // intValue is called on the template's category id, so a template without one throws.
            // getMyTemplates catches that exception.
            if (categoryId == template.getCategory_id().intValue()) {
                _templateLists.add(template);
            }
        }

        if (_templateLists.size() > 0) {
            int n = 0;
            templateTypes = new String[_templateLists.size()];
            for (RenXinFolderElement template : _templateLists) {
                templateTypes[n] = template.getName();
                n++;
            }

			/* 加载自定义标题栏 */
            View titleView = LayoutInflater.from(this).inflate(
                    R.layout.dialog_custom_title, null);
            ((TextView) titleView.findViewById(R.id.title)).setText("模板过滤");
            new AlertDialog.Builder(this)
                    .setCustomTitle(titleView)
                    .setSingleChoiceItems(templateTypes, template_checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    // The "按模板过滤" filter type tells listArgs to send the selected
                                    // template's id instead of a filterType.
                                    filterType = "按模板过滤";
                                    // templateLists is narrowed only after a pick, so
                                    // template_checkedItem indexes the same order the dialog
                                    // showed.
                                    templateLists = _templateLists;
                                    template_checkedItem = which;
                                    toPage = 0;
                                    loadData(true, msgType, sortType,
                                            filterType);
                                }
                            }).show();

        } else {
            // The category has no templates: the current filter stays as it was.
            Toast.makeText(this, "此项分类没有模板", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports RESULT_OK to the caller and closes the screen.
     */
    private void goBack() {
        setResult(RESULT_OK);
        finish();
    }
    /**
     * Reloads from page one, replacing all rows, with the current sort and filter.
     */
    public void onLoad() {

        toPage = 0;
        loadData(true, msgType);
    }



    /**
     * Same behavior as the back button: leave selection mode if it is shown, otherwise close.
     */
    @Override
    public void onBackKey() {
        if (adapter.getShow()) {
            onMoveCancelClick(null);
        } else {
            goBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves selection mode or closes the screen through goBack. super.onKeyDown is not
        // called for any key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (adapter.getShow()) {
                onMoveCancelClick(null);
            } else {
                goBack();
            }
        }
        // Returns false for every key, back included.
        return false;
    }


}
