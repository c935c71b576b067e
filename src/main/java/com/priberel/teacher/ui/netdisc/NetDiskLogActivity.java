/*
 * Shows a paged list of operation log entries for one net-disk file, newest first by id, with
 * pull-down refresh and push-up loading of further pages. onCreate reads the file id and the look
 * flag from the launching intent, connects the list to the adapter over the shared elements list,
 * installs the swipe listeners and loads page one. Each load goes through getListFileLog, which
 * builds the request, and then getPublicService, which calls the server on a new thread and posts
 * every UI change back through the handler. toPage and pageCount are shared between the loader and
 * the swipe and scroll listeners to decide whether another page exists.
 */
package com.priberel.teacher.ui.netdisc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetDiskLogActivity extends BaseActivity{

    private SuperSwipeRefreshLayout swipe_refresh;
    private ImageView headerImageView;
    private ProgressBar headerProgressBar;
    private TextView headerTextView;
    private ImageView footerImageView;
    private ProgressBar footerProgressBar;
    private TextView footerTextView;
    private ListView listView;
    private NetDiskLogAdapter adapter;
    /**
     * This is the same list instance the adapter reads; it is changed only inside handler posts,
     * and each change is followed by notifyDataSetChanged.
     */
    private List<NetDiskLogInfo> elements;
    private TextView titleView;
    private Button bt_text;

    private TextView notice;
    private ProgressDialog pd;

    private Handler handler;

    /**
     * Number of pages loaded so far; the next request asks for toPage + 1, and a refresh resets it
     * to 0.
     */
    private int toPage=0;
    /**
     * Total pages reported by the last successful response; while it exceeds toPage, load-more is
     * allowed to request another page.
     */
    private int pageCount=0;
    private int pageSize=20;
    private int fileId;
    /**
     * When 1, requests go to the public service path instead of the personal one.
     */
    private int look;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disk_log);
        listView= (ListView) findViewById(R.id.listview);
        swipe_refresh= (SuperSwipeRefreshLayout) findViewById(R.id.swipe);
        elements=new ArrayList<NetDiskLogInfo>();
        handler=new Handler();
        ((Button)findViewById(R.id.btn_back)).setText("返回");
        ((TextView)findViewById(R.id.txt_title)).setText("日志列表");
        Intent intent=getIntent();
        // Missing extras fall back to 0 for both the file id and look, so look 0 selects the
        // personal path.
        fileId=intent.getIntExtra("id",0);
        look=intent.getIntExtra("look",0);
        adapter=new NetDiskLogAdapter(this,elements);
        listView.setAdapter(adapter);
        // The listeners and the header and footer views are installed first, so any gesture finds
        // them in place; the first page is then fetched with needClear true.
        onSwipeRefresh();
        getListFileLog(true);

    }
    /**
     * Requests the page after the last one loaded, pageSize rows per page, ordered by id
     * descending; needClear decides whether the result replaces or extends the list. Example:
     * after two successful loads toPage is 2, so toPage 3 is sent.
     */
    private void getListFileLog(boolean needClear){
        HashMap<String, Object> reqArgs = ServerHelper.createArgsMap(app, true);
        reqArgs.put("fileId",fileId);
        reqArgs.put("pageSize",pageSize);
        reqArgs.put("toPage", (toPage + 1));
        reqArgs.put("orderName", "id");
        reqArgs.put("orderType", "desc");
        getPublicService("listFileLog",needClear,reqArgs);
    }
    private void getPublicService(final String servicesName, final boolean needClear,final HashMap<String,Object> reqArgs){
        // Posted from the calling thread before the worker starts, so the dialog is created before
        // any of the dismiss posts below run and pd is set when they read it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(NetDiskLogActivity.this);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String path="personal/"+servicesName;
                    // look 1 gives public/listFileLog; any other value gives personal/listFileLog.
                    if(look==1){
                        path="public/"+servicesName;
                    }
                    // Serialized only for the debug message; the request itself sends reqArgs.
                    String tmp = Utility.CreateGson().toJson(reqArgs, reqArgs.getClass());
                    Utility.DebugMsg("获得文件日志列表服务："+tmp);
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", path, reqArgs, app);
                    String code = resMap.get("code").toString();
                    if(code.equals("0")){
                        // Incremented on the worker thread before the UI post, so a load-more
                        // gesture arriving after this point already sees the new page count.
                        toPage = toPage+1;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, NetDiskLogActivity.this);
                                Gson gson = Utility.CreateGson();
                                HashMap<String, Object> page = (HashMap<String, Object>) resMap.get("dataPage");
                                pageCount =Integer.parseInt(page.get("pageCount").toString());
                                // Rows arrive as a raw object array; serializing them back to JSON
                                // and parsing with a TypeToken turns each row map into a
                                // NetDiskLogInfo.
                                Object[] rows = (Object[]) page.get("rows");
                                ArrayList<NetDiskLogInfo> list = gson.fromJson(
                                        Utility.CreateGson().toJson(rows),
                                        new TypeToken<ArrayList<NetDiskLogInfo>>() {
                                        }.getType()
                                );
                                // A refresh or the first load replaces the list; load-more appends
                                // to it.
                                if (needClear) {
                                    elements.clear();
                                }
                                elements.addAll(list);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, NetDiskLogActivity.this);
                                // A failure without a message only dismisses the dialog and shows
                                // nothing to the user.
                                if(resMap.containsKey("message") && resMap.get("message") != null) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(NetDiskLogActivity.this,resMap.get("message").toString());
                                }
                            }
                        });

                    }
                }catch (final Exception e){
                    e.printStackTrace();
                    // Only failures on the worker thread land here, such as a missing code field;
                    // parsing of dataPage happens later in the posted runnable and is outside this
                    // catch.
                    handler.post( new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, NetDiskLogActivity.this);
                            ApplicationHelper.toastShort(NetDiskLogActivity.this,  e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
    /**
     *工具栏按钮点击
     */
    public void onToolButtonClick(View view) {
        // Only the back button is handled; any other tool button is ignored.
        if (view.getId() == R.id.btn_back) {
            goBack();
        }
    }

    /**
     * Attaches the pull-to-refresh, push-to-load and scroll listeners, and creates the header and
     * footer views whose child views those listeners update.
     */
    public void onSwipeRefresh(){
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                // Resetting toPage to 0 makes getListFileLog ask for page 1 and, with needClear
                // true, replace the list.
                toPage = 0;
                getListFileLog(true);
                // The refreshing state is cleared right after the request is started, without
                // waiting for the response.
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }
            @Override
            public void onPullEnable(boolean enable) {
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                // The arrow turns 180 degrees while releasing would trigger a refresh.
                headerImageView.setRotation(enable ? 180 : 0);
            }

            @Override
            public void onPullDistance(int distance) {
            }
        });

        swipe_refresh.setHeaderView(createHeaderView());//设置刷新头部
        swipe_refresh.setFooterView(createFooterView());//设置加载底部
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // Example: pageCount 3 and toPage 3 means every page is loaded, so no request is
                // made; with toPage 2, page 3 is requested and appended.
                if (pageCount> toPage) {
                    getListFileLog(false);
                }
                // Load-more state is cleared at once whether or not a request was sent.
                swipe_refresh.setLoadMore(false);

            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                footerImageView.setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int distance) {
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstView = view.getChildAt(firstVisibleItem);//获取位置中第一个空间
                // Swiping stays enabled at the top of the list for refresh, or anywhere while more
                // pages remain for load-more; otherwise it is disabled once the list leaves the
                // top and every page is loaded.
                if(firstVisibleItem==0&&(firstView==null||firstView.getTop()==0)){
                    swipe_refresh.setEnabled(true);//启用SuperSwipeRefreshLayout上下滑动
                }else if(pageCount> toPage){
                    swipe_refresh.setEnabled(true);
                }else{
                    swipe_refresh.setEnabled(false);//禁用SuperSwipeRefreshLayout上下滑动
                }
            }
        });
    }

    /* 刷新尾部 */
    private View createFooterView() {
        // Inflated without a parent; the three child views are kept in fields so the load-more
        // listener can update them.
        View footerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }
    /* 刷新头部 */
    private View createHeaderView() {
        // Inflated without a parent; the progress bar, text and arrow are kept in fields for the
        // pull-refresh listener.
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


    @Override
    public void onBackKey() {
        goBack();
    }
    private void goBack() {
        this.finish();
    }
}
