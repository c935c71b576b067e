/*
 * Shows a paged, pull-to-refresh list of work reports, either all reports or only the current
 * user's, and lets the user comment on a report through an emoticon keyboard bar. loadData fetches
 * one page from the "report/getList" service on a background thread and posts the parsed rows to
 * the UI thread, where they go into the elements list shared with the adapter. The fields toPage,
 * pageCount and userId carry paging and filter state between calls, and reloadData resets paging
 * before a clearing load. Before a comment is sent, setCommentWorkcircle must have set the target
 * report, because the send handler reads commentsWorkcircle directly. Menu entries open other
 * report screens with request code 1001, and any result for that code reloads the list.
 */
package com.priberel.teacher.ui.workReport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyReport extends BaseActivity {

    private SuperSwipeRefreshLayout swipe_refresh;
    private ListView lv_workcircle;
    private MyReportDetailedAdapter adapter;
    public MeansApplication app;
    /**
     * The same list instance is handed to the adapter, so it is only changed on the UI thread
     * through handler posts, followed by notifyDataSetChanged.
     */
    private List<ReportElement> elements;
    /**
     * Created in onCreate on the UI thread, so every Runnable posted to it runs on the UI thread,
     * including those posted from worker threads.
     */
    private Handler handler;
    private Local_user currentUser = null;
    /**
     * Rows requested per page, sent as "pageSize".
     */
    private int pageSize = 20;
    /**
     * Counts the pages already loaded. The request asks for toPage + 1, and toPage only advances
     * on a response with code "0". For example, after a refresh toPage is 0, page 1 is requested,
     * and success sets it to 1.
     */
    private int toPage = 0;
    /**
     * Sent unchanged as "favorite". This class never changes it from 0.
     */
    private int favorite = 0;
    /**
     * Both values are taken from the last successful response's "dataPage". pageCount decides
     * whether load-more sends another request.
     */
    private int rowsCount = 0;
    private int pageCount = 0;
    private boolean isLvChatScrolling = false;
    private static final String TAG = "MainActivity";
    private ToggleButton tb_allReport;
    private ToggleButton tb_myReport;

    private String[] pics = null;
    /**
     * Set to true only at the end of onCreate, after the first load has been started.
     */
    public boolean hasInit = false;
    private XhsEmoticonsKeyBoardBar kv_bar;
    private ImageView headerImageView;
    private TextView headerTextView;
    private ProgressBar headerProgressBar;
    private ImageView footerImageView;
    private TextView footerTextView;
    private ProgressBar footerProgressBar;
    /**
     * The list filter: null requests all reports, and the current user's id requests only their
     * own. It is sent as "userId" on each load.
     */
    private Integer userId;
    /**
     * Recipient of the next comment, set by showKeyBoard and sent as "toUser". It may be null.
     */
    private Integer toUserId = null;
    /**
     * Report that receives comments typed into the keyboard bar, set through setCommentWorkcircle.
     */
    private ReportElement commentsWorkcircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_report);

        app = Utility.GetApplication(this);
        handler = new Handler();

        swipe_refresh = findViewById(R.id.swipe_refresh);

        lv_workcircle = findViewById(R.id.lv_workcircle);
        adapter = new MyReportDetailedAdapter(this, this);
        elements = new ArrayList<>();
        // Because the adapter holds this exact list, later additions and clears only need a
        // notifyDataSetChanged call to appear.
        adapter.setData(elements);
        lv_workcircle.setAdapter(adapter);

        // A refresh resets toPage to 0 and loads with clear set. loadData returns at once, so
        // setRefreshing(false) runs before the data arrives, while the loading dialog covers the
        // wait.
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                toPage = 0;
                loadData(true);
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullEnable(boolean enable) {
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                // The arrow turns 180 degrees when releasing the pull would trigger a refresh.
                headerImageView.setRotation(enable ? 180 : 0);
            }

            @Override
            public void onPullDistance(int distance) {
            }
        });
        // The header and footer fields used by these listeners are assigned here, before any pull
        // gesture can call them.
        swipe_refresh.setHeaderView(createHeaderView());

        swipe_refresh.setFooterView(createFooterView());

        // Load-more only sends a request while pages remain. Otherwise it just closes the footer.
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // For example, with pageCount 3 and toPage 3, every page is loaded and no request
                // is made.
                if (pageCount > toPage) {
                    loadData(false);
                }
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

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setText("返回");
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText("工作汇报");

        // The "receive" toggle stands for all reports and the "send" toggle for the user's own,
        // matching onReceiveButtonClick and onSendButtonClick.
        tb_allReport = (ToggleButton) findViewById(R.id.tb_receive);
        tb_myReport = (ToggleButton) findViewById(R.id.tb_send);

        // Each entry is a map with "text" and "onClick" keys. createMoreMenu also reads an
        // optional "img" resource id.
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        HashMap<String, Object> curMenu = new HashMap<String, Object>();
        curMenu.put("text", "填写日报");
        curMenu.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyReport.this, ReportSend.class);
                // The "mode" extra tells ReportSend which report type to write. The values
                // "Daily", "weekly" and "month" are passed exactly as written.
                i.putExtra("mode", "Daily");
                // Request code 1001 makes onActivityResult reload the list when the opened screen
                // returns.
                startActivityForResult(i, 1001);
            }
        });
        moreMenuList.add(curMenu);
        curMenu = new HashMap<String, Object>();
        curMenu.put("text", "填写周报");
        curMenu.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyReport.this, ReportSend.class);
                i.putExtra("mode", "weekly");
                startActivityForResult(i, 1001);
            }
        });
        moreMenuList.add(curMenu);
        curMenu = new HashMap<String, Object>();
        curMenu.put("text", "填写月报");
        curMenu.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyReport.this, ReportSend.class);
                i.putExtra("mode", "month");
                startActivityForResult(i, 1001);
            }
        });
        moreMenuList.add(curMenu);
        curMenu = new HashMap<String, Object>();
        curMenu.put("text", "汇报查询");
        curMenu.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyReport.this, ReportQuery.class);
                startActivityForResult(i, 1001);
            }
        });
        moreMenuList.add(curMenu);
        curMenu = new HashMap<String, Object>();
        curMenu.put("text", "汇报统计");
        curMenu.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyReport.this, ReportStatistics.class);
                startActivityForResult(i, 1001);
            }
        });
        moreMenuList.add(curMenu);
        // There are five entries, so createMoreMenu builds the popup menu, not a single-action
        // button.
        createMoreMenu(moreMenuList);

        // initKeyboard must run first because hideKeyBoard uses kv_bar. The hide is posted, so it
        // runs after onCreate returns.
        initKeyboard();
        hideKeyBoard();

        // Loaded before any toggle click, because onSendButtonClick reads the user id from it.
        currentUser = app.getCurrentUser(false);
        // Nothing sets userId before this point, so the all-reports toggle starts checked.
        if (this.userId == null) {
            tb_allReport.setChecked(true);
        } else {
            tb_myReport.setChecked(true);
        }

        // toPage is still 0 here, so the first request asks for page 1.
        loadData(true);

        this.hasInit = true;

    }

    /**
     * Inflates the load-more footer with no parent and keeps its child views in fields so the push
     * listener can update them.
     */
    private View createFooterView() {
        View footerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);

        footerProgressBar = footerView.findViewById(R.id.footer_pb_view);
        footerImageView = footerView.findViewById(R.id.footer_image_view);
        footerTextView = footerView.findViewById(R.id.footer_text_view);

        footerProgressBar.setVisibility(View.GONE);

        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);

        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

    /**
     * Inflates the pull-refresh header and keeps its child views for the pull listener. The
     * progress bar starts hidden and the down arrow shows.
     */
    private View createHeaderView() {
        View headView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);

        headerProgressBar = headView.findViewById(R.id.pb_view);
        headerTextView = headView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = headView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);

        headerProgressBar.setVisibility(View.GONE);
        return headView;
    }


    /**
     * Shows a loading dialog, requests page toPage + 1 on a new thread, then posts the rows to the
     * UI thread. With clear set, the rows replace the list; otherwise they are appended. The
     * dialog is dismissed in every case.
     */
    public void loadData(final boolean clear) {
        // Recreates the handler if needed, because every result is delivered through it.
        if (handler == null) {
            handler = new Handler();
        }
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    //获取请求参数
                    HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(MyReport.this), true);
                    // userId, pageSize and toPage are read when the thread runs, so a toggle
                    // change made just before the call is included.
                    args.put("userId", userId);
                    args.put("pageSize", pageSize);
                    args.put("toPage", toPage + 1);
                    args.put("favorite", favorite);
                    //进行网络请求
                    HashMap resMap = ServerHelper.RequestService("minva", "report/getList", args, Utility.GetApplication(MyReport.this));
                    // Code "0" means success. toPage advances here on the worker thread, before
                    // the list update is posted.
                    if (resMap.get("code").toString().equals("0")) {
                        toPage = toPage + 1;
                        HashMap dataPage = (HashMap) resMap.get("dataPage");
                        rowsCount = Integer.parseInt(dataPage.get("rowsCount").toString());
                        pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
                        // The rows are turned back into JSON and parsed with a Gson TypeToken,
                        // which converts the generic row objects into typed ReportElement
                        // instances.
                        Object[] rows = (Object[]) dataPage.get("rows");
                        //获取数据
                        final ArrayList dataList = (ArrayList) Utility.CreateGson().fromJson(Utility.CreateGson().toJson(rows), new TypeToken<ArrayList<ReportElement>>() {
                        }.getType());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //请求到后续操作，更新界面
                                if (clear) {
                                    elements.clear();
                                }
                                elements.addAll(dataList);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {

                        // A non-zero code shows the server's message as an alert only when one is
                        // present. Otherwise the failure is silent, and the finally block shows no
                        // toast because error stays null.
                        if (resMap.containsKey("message")) {
                            final HashMap map = resMap;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(MyReport.this, map.get("message").toString());
                                }
                            });
                        }
                    }
                } catch (final Exception ex) {
                    // Any exception, including a missing "code", "dataPage" or number field, is
                    // logged and recorded so the finally block shows a failure toast.
                    Utility.DebugError(ex);
                    error = "加载数据失败: " + ex.getMessage();
                } finally {
                    // Runs on success, server error and exception alike, so the loading dialog is
                    // always dismissed on the UI thread.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, MyReport.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(MyReport.this, "加载数据失败");
                            }
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Stores the recipient for the next comment, shows the keyboard bar, moves focus to its input
     * field, and toggles the soft keyboard open.
     */
    public void showKeyBoard(Integer toUserId) {
        this.toUserId = toUserId;
        kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
        kv_bar.getEt_chat().setFocusable(true);
        kv_bar.getEt_chat().setFocusableInTouchMode(true);
        kv_bar.getEt_chat().requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//显示软件盘
    }

    /**
     * Posted through the handler, so it is safe to call from onCreate and from touch events, and
     * the views change on the UI thread.
     */
    public void hideKeyBoard() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                kv_bar.hideAutoView();
                kv_bar.getKeyboardLayout().setVisibility(View.GONE);
            }
        });

    }

    /**
     * Kept in a field so the popup's item listener can find each entry's "onClick" by its row
     * position.
     */
    List<Map<String, Object>> moreMenuList;
    PopupWindow popMoreMenu;

    @Override
    public void createMoreMenu(final List<Map<String, Object>> menuList) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);

        if (menuList.size() == 0)
            return;

        if (menuList.size() == 1) {
            HashMap first = (HashMap) menuList.get(0);

            // "img" is an optional drawable resource id. setBounds is needed because
            // setCompoundDrawables, unlike the intrinsic-bounds variant, draws using the bounds
            // already set on the drawable.
            Integer ico = (Integer) first.get("img");
            if (ico == null) {
                btnMore.setText(first.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable drawable = getResources().getDrawable(ico);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, drawable, null);
            }

            // For a single entry, this listener replaces the one set above, so the button runs the
            // entry directly instead of opening a popup.
            btnMore.setOnClickListener((View.OnClickListener) first.get("onClick"));
            btnMore.setVisibility(View.VISIBLE);
        } else {
            View menuView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView lvMoreMenu = (ListView) menuView.findViewById(R.id.list_moremenu);

            moreMenuList = menuList;
            SimpleAdapter sa = new SimpleAdapter(this,
                    moreMenuList,
                    R.layout.listview_moremenu,
                    new String[]{"img", "text"},
                    new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            lvMoreMenu.setAdapter(sa);
            lvMoreMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Runs the chosen entry's listener with the clicked row view, then closes the
                    // popup unless the activity is finishing.
                    View.OnClickListener onClick = (View.OnClickListener) moreMenuList.get(i).get("onClick");
                    onClick.onClick(view);
                    if (MyReport.this == null || MyReport.this.isFinishing()) {
                        return;
                    }
                    popMoreMenu.dismiss();
                }
            });

            // Setting focusable, outside-touchable and a background drawable together lets a touch
            // outside the popup dismiss it.
            popMoreMenu = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

            btnMore.setVisibility(View.VISIBLE);
        }
    }


    public void onReceiveButtonClick(View v) {
        // The old state is read before the toggles are forced, so a reload happens only when the
        // filter really changes from own reports to all reports.
        boolean bCkUser = tb_myReport.isChecked();//原来是否是用户
        tb_allReport.setChecked(true);
        tb_myReport.setChecked(false);
        userId = null;
        if (bCkUser) {
            reloadData();
        }
    }

    public void onSendButtonClick(View v) {
        // Same pattern in reverse: a reload happens only when switching away from all reports.
        // userId then comes from the user loaded in onCreate.
        boolean bCkUser = tb_allReport.isChecked();
        tb_allReport.setChecked(false);
        tb_myReport.setChecked(true);
        userId = currentUser.getUser_id();
        if (bCkUser) {
            reloadData();
        }
    }


    /**
     * The back button returns result code 1001 before finishing. The more button drops the popup
     * down below itself.
     */
    public void onToolButtonClick(View sender) {
        if (sender.getId() == R.id.btn_back) {
            setResult(1001);
            goBack();
        } else if (sender.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(sender, 0, 0);
        }
    }

    private void goBack() {
        MyReport.this.finish();
    }

    /**
     * Sets up the emoticon keyboard bar with a delete button, hides the multimedia and video
     * buttons, maps toolbar positions 3 to 5 onto the bar's pages, and handles comment sending.
     */
    public void initKeyboard() {
        kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rightToolsView = inflater.inflate(R.layout.view_toolbtn_right_simple, null);
        rightToolsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                kv_bar.del();
            }
        });
        kv_bar.addFixedView(rightToolsView, true);
        kv_bar.setMultimediaVisibility(false);
        kv_bar.setVideoVisibility(false);
        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {

            @Override
            public void onToolBarItemClick(int position) {
                // Only positions 3, 4 and 5 switch the bar's page. Other positions are ignored
                // here.
                if (position == 3) {
                    kv_bar.show(3);
                } else if (position == 4) {
                    kv_bar.show(4);
                } else if (position == 5) {
                    kv_bar.show(5);
                }
            }
        });

        kv_bar.getEmoticonsPageView().addIViewListener(new IView() {
            @Override
            public void onItemClick(EmoticonBean bean) {
                bean.getEventType();
            }

            @Override
            public void onItemDisplay(EmoticonBean bean) {

            }

            @Override
            public void onPageChangeTo(int position) {

            }
        });

        //只监听键盘事件
        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
            @Override
            public void OnKeyBoardStateChange(int state, int height) {

            }

            // The text is read from the input field, not from msg, and empty input sends nothing.
            @Override
            public void OnSendBtnClick(String msg) {

                //获取输入框的内容
                final String content = kv_bar.getEt_chat().getText().toString();
                if (content.isEmpty())
                    return;

                // The comment is built and added to the visible list locally without waiting for
                // the server. A failed request removes it again and shows a toast.
                final WorkcircleDiscuss discuss = new WorkcircleDiscuss();
                discuss.setContent(content);
                // The local comment carries the current user as creator and the time it was sent,
                // so it can be shown before the server answers.
                discuss.setCreater_id(Utility.GetApplication(MyReport.this).getCurrentUser(false).getUser_id());
                discuss.setCreater_name(Utility.GetApplication(MyReport.this).getCurrentUser(false).getName());
                discuss.setCreatetime(new Date());
                discuss.setTo_user_id(toUserId);
                // The input is cleared and the keyboard hidden at once, so failure is reported
                // only through the toast.
                kv_bar.getEt_chat().getText().clear();
                hideKeyBoard();
                // Captures the report at send time, so a rollback removes the comment from that
                // same report even if setCommentWorkcircle is called again in the meantime.
                final ReportElement target = commentsWorkcircle;

                //发送评论
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //获取请求参数
                        HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(MyReport.this), true);
                        // msgId is the id of the report being commented on.
                        args.put("msgId", commentsWorkcircle.getId());
                        args.put("content", content);
                        args.put("toUser", toUserId);
                        boolean posted = false;
                        try {
                            //进行网络请求
                            HashMap<String, Object> map = ServerHelper.RequestService("minva", "report/discuss", args, Utility.GetApplication(MyReport.this));
                            // String.valueOf turns a missing code into "null", so only an explicit
                            // "0" counts as posted. An exception also leaves posted false.
                            posted = "0".equals(String.valueOf(map.get("code")));
                        } catch (Exception ex) {
                            Utility.DebugError(ex);
                        }
                        if (!posted) {
                            handler.post(new Runnable() {
                                public void run() {
                                    // Runs on the UI thread, takes the optimistic comment off the
                                    // report, and redraws the list.
                                    target.getDiscusses().remove(discuss);
                                    adapter.notifyDataSetChanged();
                                    ApplicationHelper.toastShort(MyReport.this, "评论发送失败");
                                }
                            });
                        }
                    }
                }).start();
                commentsWorkcircle.getDiscusses().add(discuss);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void OnMultimediaBtnClick() {

            }

            @Override
            public void OnVideoBtnClick() {

            }
        });
        // Any touch on the list hides the keyboard bar. Returning false lets the list still scroll
        // and handle clicks.
        lv_workcircle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyBoard();
                return false;
            }
        });
    }

    /**
     * Selects the report that the next sent comment will be attached to.
     */
    public void setCommentWorkcircle(ReportElement commentsWorkcircle) {
        this.commentsWorkcircle = commentsWorkcircle;
    }

    /**
     * Resetting toPage before the clearing load makes the list start again from page 1.
     */
    public void reloadData() {
        toPage = 0;
        loadData(true);
    }

    /**
     * Every return from a screen opened with code 1001 reloads the list, whatever its result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            reloadData();
        }
    }
}
