/*
 * Shows a paged list of report entries fetched from the "report/getList" service on a background
 * thread. Pulling down reloads from the first page, and pushing up appends the next page while
 * pageCount is still above toPage. Rows are parsed off the UI thread, and the list changes are
 * posted through handler so they happen on the main thread. An emoticon keyboard bar posts a
 * discussion on the entry chosen through setCommentWorkcircle. The discussion is shown locally at
 * once and is taken back if "report/discuss" fails.
 */
package com.priberel.teacher.ui.workReport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.teacher.keyboard.bean.EmoticonBean;
import com.priberel.teacher.keyboard.view.EmoticonsToolBarView;
import com.priberel.teacher.keyboard.view.I.IView;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.chat.EmoticonsUtils;
import com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.teacher.ui.workcircle.WorkcircleDiscuss;
import com.priberel.teacher.ui.workcircle.WorkcircleTag;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ReportDetail extends BaseActivity {
    private final static String TAG = "MainActivity";
    private Local_user currentUser = null;
    private SuperSwipeRefreshLayout swipe_refresh;
    private ListView lv_workcircle;
    private List<ReportElement> elements;
    private List<WorkcircleTag> tags;
    private ReportDetailAdapter adapter;
    private ImageView headerImageView;
    private ProgressBar headerProgressBar;
    private TextView headerTextView;
    private ImageView footerImageView;
    private ProgressBar footerProgressBar;
    private TextView footerTextView;
    private Handler handler;
    public MeansApplication app;
    /**
     * Reply target set by showKeyBoard; it is sent as "toUser" and stored on each new discussion,
     * and stays null until showKeyBoard is called.
     */
    private Integer toUserId = null;
    private int pageSize = 20;
    /**
     * Number of pages loaded so far; a request asks for toPage + 1, and only a successful response
     * increments it, so 0 means nothing is loaded yet.
     */
    private int toPage = 0;
    private int favorite = 0;
    private int rowsCount = 0;
    /**
     * Total pages reported by the last successful response; load-more is allowed only while it is
     * greater than toPage.
     */
    private int pageCount = 0;
    private boolean isLvChatScrolling = false;
    private String[] pics = null;
    public boolean hasInit = false;
    private int type;
    private String user;
    private Integer userId;
    private String beginDate;
    private String endDate;
    private String yearWeek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workre_port_detail);

        app = Utility.GetApplication(this);
        this.handler = new Handler();
        // The extras become request filters; a missing "type" or "userid" arrives as 0, and null
        // or empty date strings are left out of the request.
        type = getIntent().getIntExtra("type", 0);
        userId = getIntent().getIntExtra("userid", 0);
        beginDate = getIntent().getStringExtra("beginDate");
        endDate = getIntent().getStringExtra("endDate");
        yearWeek = getIntent().getStringExtra("yearWeek");

        swipe_refresh = findViewById(R.id.swipe_refresh);
        lv_workcircle = findViewById(R.id.lv_workcircle);
        adapter = new ReportDetailAdapter(this, this);
        elements = new ArrayList<>();
        tags = new ArrayList<>();
        adapter.setData(elements);
        lv_workcircle.setAdapter(adapter);

        lv_workcircle.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-down needs the list at its very top, so refresh is enabled there; further
                // down it stays enabled only while pages remain (pageCount 3, toPage 2 enables it;
                // toPage 3 disables it), which keeps push-to-load-more working.
                View firstlyVisibleItem = absListView.getChildAt(firstVisibleItem);
                if(firstVisibleItem == 0 && (firstlyVisibleItem == null || firstlyVisibleItem.getTop() == 0)){
                    swipe_refresh.setEnabled(true);
                }else{
                    if(pageCount > toPage){
                        swipe_refresh.setEnabled(true);
                    }else{
                        swipe_refresh.setEnabled(false);
                    }
                }
            }
        });

        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                // A refresh restarts paging, so the next request asks for page 1 and clear=true
                // replaces the rows instead of appending.
                toPage = 0;
                // loadData returns at once because its work runs on a thread, so the lines below
                // collapse the header before the new rows arrive.
                loadData(true);
                // 加载完数据设置为不刷新状态，将下拉进度收起来
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {
                // 滑动改变的距离
            }

            @Override
            public void onPullEnable(boolean enable) {
                // 是否在下拉一段距离之后启动刷新动画
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });

        // The header and footer views are created here, and this fills the header and footer
        // fields that the refresh and load-more listeners use.
        swipe_refresh.setHeaderView(createHeaderView());// 添加headerView
        swipe_refresh.setFooterView(createFooterView());// 添加footerView
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // 到达底部时
                footerTextView.setText("正在加载...");
                // The footer is switched to loading and then straight back, because loading runs
                // in the background and only the dialog from loadData shows progress.
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                // 加载完数据设置为不加载状态，将加载进度收起来
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // With no pages left the push is still accepted and collapsed, but no request is
                // sent; clear=false appends the next page to the rows already shown.
                if (pageCount > toPage) {
                    loadData(false);
                }
                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushDistance(int distance) {

            }

            @Override
            public void onPushEnable(boolean enable) {
                // 是否在上拉一段距离之后启动加载动画
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                footerImageView.setRotation(enable ? 0 : 180);
            }
        });

        Button btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setText("返回");
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("详情");
        initKeyboard();
        hideKeyBoard();
        currentUser = app.getCurrentUser(false);
        loadData(true);
        hasInit = true;
    }

    /**
     * 创建FooterView
     */
    private View createFooterView() {
        // The header view here has no parent; the progress bar, arrow and text are kept in fields
        // that onPushEnable and onLoadMore later update.
        View footerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = footerView.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

    /**
     * 创建HeaderView
     */
    private View createHeaderView() {
        // The refresh listeners change these header fields, so this must run before the first pull
        // gesture.
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }

    /**
     * Runs the request on a new thread and puts the page's rows on the main thread, replacing the
     * list when clear is true and appending otherwise. The loading dialog is shown before the
     * thread starts and is closed in finally in every case.
     */
    public void loadData(boolean clear) {
        if(handler == null)
            handler = new Handler();
        ProgressDialog pd = UIHelper.showLoadingDialog(this);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String except_msg = null;
                try
                {
                    HashMap<String, Object> params = ServerHelper.createArgsMap(Utility.GetApplication(ReportDetail.this), true);
                    params.put("userId", userId);
                    params.put("pageSize", pageSize);
                    // The server counts pages from 1, while toPage counts loaded pages, so with
                    // toPage 0 this asks for page 1.
                    params.put("toPage", toPage + 1);
                    if (!TextUtils.isEmpty(beginDate)) {
                        params.put("beginDate", beginDate);
                    }
                    if (!TextUtils.isEmpty(endDate)) {
                        params.put("endDate", endDate);
                    }
                    if (!TextUtils.isEmpty(yearWeek)) {
                        params.put("yearWeek", yearWeek);
                    }
                    params.put("type", type);
                    HashMap<String, Object> map = ServerHelper.RequestService("minva", "report/getList", params, Utility.GetApplication(ReportDetail.this));
                    // Only code "0" counts as success; any other code takes the error path, and
                    // toPage stays unchanged so the same page can be asked for again.
                    if (map.get("code").toString().equals("0")) {
                        toPage++;
                        HashMap<String, Object> pageData = (HashMap<String, Object>) map.get("dataPage");
                        rowsCount = Integer.parseInt(pageData.get("rowsCount").toString());
                        pageCount = Integer.parseInt(pageData.get("pageCount").toString());
                        // The rows arrive as a generic Object[], so they are written back to JSON
                        // and read again with a TypeToken to get typed ReportElement objects.
                        Object[] arr = (Object[]) pageData.get("rows");
                        String json = Utility.CreateGson().toJson(arr);
                        final ArrayList<ReportElement> dataList = Utility.CreateGson().fromJson(json, new TypeToken<ArrayList<ReportElement>>() {
                        }.getType());
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                // elements is the list given to the adapter, so it is changed only
                                // inside this main-thread post and then notified.
                                if (clear) {
                                    elements.clear();
                                }
                                elements.addAll(dataList);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        except_msg = "加载数据失败";
                    }
                }
                catch (Exception e)
                {
                    Utility.DebugError(e);
                    except_msg = "加载数据失败";
                } finally {
                    // The error text is copied into a final local so the posted Runnable can read
                    // it. Because both posts go to the same handler, the rows are applied before
                    // the dialog closes.
                    final String finalError = except_msg;
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            UIHelper.dismissLoadingDialog(pd, ReportDetail.this);
                            if(finalError != null){
                                ApplicationHelper.toastShort(ReportDetail.this, "加载数据失败");
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * 显示键盘
     */
    public void showKeyBoard(Integer toUserId) {
        // The id is stored before the keyboard opens, so the next send goes to this user.
        this.toUserId = toUserId;
        kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
        kv_bar.getEt_chat().setFocusable(true);
        kv_bar.getEt_chat().setFocusableInTouchMode(true);
        kv_bar.getEt_chat().requestFocus();

        // 显示键盘
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyBoard() {
        // The hide is posted rather than run directly, so in onCreate it happens after setup ends,
        // and from the touch listener it happens after the touch event.
        handler.post(new Runnable()
        {
            public void run()
            {
                kv_bar.hideAutoView();
                kv_bar.getKeyboardLayout().setVisibility(View.GONE);
            }
        });
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // An empty RESULT_OK intent tells the caller that the detail screen closed normally.
            setResult(Activity.RESULT_OK, new Intent());
            goBack();
        }
    }

    private void goBack() {
        this.finish();
    }

    private XhsEmoticonsKeyBoardBar kv_bar;

    /**
     * 加载表情控件
     */
    public void initKeyboard() {
        // This also sets the touch listener on lv_workcircle, so it must run after that list is
        // found in onCreate.
        kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        View rightToolBtn = inflater.inflate(R.layout.view_toolbtn_right_simple, null);
        rightToolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 删除按钮
                kv_bar.del();
            }
        });

        kv_bar.addFixedView(rightToolBtn, true);

        kv_bar.setMultimediaVisibility(false); // 是否显示多媒体按钮
        kv_bar.setVideoVisibility(false); // 是否显示视频按钮

        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int pos) {
                // Only tool bar positions 3, 4 and 5 open a page, each showing the same index;
                // taps on other positions are ignored.
                if (pos == 3) {
                    kv_bar.show(3);
                } else if (pos == 4) {
                    kv_bar.show(4);
                } else if (pos == 5) {
                    kv_bar.show(5);
                }
            }
        });

        kv_bar.getEmoticonsPageView().addIViewListener(new IView() {
            @Override
            public void onItemDisplay(EmoticonBean bean) {

            }

            @Override
            public void onItemClick(EmoticonBean bean) {
                bean.getEventType();
            }

            @Override
            public void onPageChangeTo(int position) {

            }
        });

        // 设置键盘回调事件
        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
            @Override
            public void OnSendBtnClick(String msg) {
                // The text is read from the edit field, not from the msg argument, and empty text
                // sends nothing.
                String content = kv_bar.getEt_chat().getText().toString();

                if (!content.isEmpty()) {
                    final WorkcircleDiscuss discuss = new WorkcircleDiscuss();
                    discuss.setContent(content);
                    // Author id and name come from the application's current user at send time,
                    // and the date is the local clock.
                    discuss.setCreater_id(Utility.GetApplication(ReportDetail.this).getCurrentUser(false).getUser_id());
                    discuss.setCreater_name(Utility.GetApplication(ReportDetail.this).getCurrentUser(false).getName());
                    discuss.setCreatetime(new Date());
                    discuss.setTo_user_id(toUserId);
                    kv_bar.getEt_chat().getText().clear();
                    hideKeyBoard();
                    // The entry is kept as it is now, so a failed post removes the discussion from
                    // this same entry even if another one is chosen later. setCommentWorkcircle
                    // must have been called before sending.
                    final ReportElement target = commentsWorkcircle;
                    Thread thread = new Thread(new Runnable() {
                        public void run()
                        {
                            HashMap<String, Object> params = ServerHelper.createArgsMap(Utility.GetApplication(ReportDetail.this), true);
                            params.put("msgId", commentsWorkcircle.getId());
                            params.put("content", content);
                            params.put("toUser", toUserId);
                            boolean posted = false;
                            try{
                                HashMap<String, Object> map = ServerHelper.RequestService("minva", "report/discuss", params, Utility.GetApplication(ReportDetail.this));
                                // The post counts as done only when a response came back with code
                                // "0"; a null response or an exception counts as failed.
                                posted = map != null && "0".equals(String.valueOf(map.get("code")));
                            }catch (Exception ex){
                                Utility.DebugError(ex);
                            }
                            // On failure the discussion is removed on the main thread. That post
                            // runs after this click handler has added the discussion below, so the
                            // remove always comes after the add.
                            if (!posted) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        target.getDiscusses().remove(discuss);
                                        adapter.notifyDataSetChanged();
                                        ApplicationHelper.toastShort(ReportDetail.this, "评论发送失败");
                                    }
                                });
                            }
                        }
                    });
                    thread.start();
                    // The discussion is added locally right away, on the UI thread, without
                    // waiting for the server call. A failed request removes it again and shows a toast.
                    commentsWorkcircle.getDiscusses().add(discuss);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void OnMultimediaBtnClick() {

            }

            @Override
            public void OnVideoBtnClick() {

            }

            @Override
            public void OnKeyBoardStateChange(int state, int height) {
            }

        });

        // 设置触屏隐藏事件
        lv_workcircle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the keyboard; returning false lets the list still
                // scroll and handle clicks.
                hideKeyBoard();
                return false;
            }
        });
    }

    //评论的朋友圈
    private ReportElement commentsWorkcircle;

    /**
     * Chooses the entry that the next sent discussion is attached to and posted under as "msgId".
     */
    public void setCommentWorkcircle(ReportElement workcircle) {
        this.commentsWorkcircle = workcircle;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only request 1001 with RESULT_OK reloads; paging starts again at page 1 and the current
        // rows are replaced.
        if(resultCode == Activity.RESULT_OK && requestCode == 1001){
            toPage = 0;
            loadData(true);
        }
    }
}
