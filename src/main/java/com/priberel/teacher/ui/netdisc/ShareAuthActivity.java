/*
 * Shows who a net-disk file or folder is shared with, and lets the user add share targets (users,
 * departments or groups, with an optional end time) or delete checked entries. onCreate reads the
 * item id and type from the intent, wires the list and pull-to-refresh widgets, then loads the
 * first page with getAuthService(true). The toolbar button's label is the mode switch: "设置" opens
 * selectShareObj, whose selector activities report back through onActivityResult to
 * setShareService, which reloads the list on success; a long press enters delete mode, and the
 * button then collects checked entries for deleteAuth. Every server call runs on a new thread and
 * posts its UI work through handler, so elements, dels, toPage and pageCount are only changed on
 * the main thread.
 */
package com.priberel.teacher.ui.netdisc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.contact.ListGroupActivity;
import com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareAuthActivity extends BaseActivity {
    private Button btn_back; //后退按钮
    private Button btn_ok; //设置/删除按钮
    private Button bt_text;
    private TextView txt_title; //主程序标题文本
    private TextView notice; //提示信息
    /**
     * Chooses the endpoints: "folder" uses the folder calls with folderId, and any other value
     * uses the file calls with fileId.
     */
    private String curType; // 目录类别
    /**
     * Taken from the intent extra "id" (0 when absent) and sent as folderId or fileId in every
     * request.
     */
    private int shareId;

    private ProgressDialog pd;
    private ListView listview;
    private Handler handler;
    /**
     * Backing list of the adapter; it is only changed on the main thread, followed by
     * notifyDataSetChanged.
     */
    private List<NetDiskShareInfo> elements;
    /**
     * Rebuilt on each delete press with the checked entries, and removed from elements only after
     * the server confirms the delete.
     */
    private List<NetDiskShareInfo> dels;
    private ShareAuthAdapter adapter;
    private SuperSwipeRefreshLayout swipe_refresh; //下拉刷新组件
    //页面参数
    private int pageSize = 20; //记录数
    /**
     * Counts the pages already loaded (0 means none); a request asks for toPage + 1, and toPage
     * only advances when a load succeeds.
     */
    private int toPage = 0; //当前页码
    /**
     * Total pages reported by the last successful load; load-more and the scroll listener compare
     * it with toPage.
     */
    private int pageCount = 0; //总页码
    // 下拉刷新组件
    private TextView titleView,headerTextView,footerTextView;
    private ImageView headerImageView,footerImageView;
    private ProgressBar footerProgressBar,headerProgressBar;

    /**
     * Set by the dialog choice ("人员", "部门" or "群组") and read later in setShareService to pick
     * ownerType.
     */
    private String shareObj;
    /**
     * End time typed in the dialog; reset before each dialog, and an empty value means no endTime
     * is sent.
     */
    private String shareTime;
    /**
     * (非 Javadoc)
     *
     * @see BaseActivity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); //调用基类OnCreate事件
        setContentView(R.layout.share_auth_activity); //加载Layout资源

        //UI界面初始化
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_ok = (Button)findViewById(R.id.btn_ok);
        txt_title = (TextView)findViewById(R.id.txt_title);
        notice = (TextView)findViewById(R.id.notice);
        listview = (ListView)findViewById(R.id.listview);
        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe);


        btn_back.setText("返回");
        btn_ok.setText("设置");
        txt_title.setText("共享设置");
        // Needs swipe_refresh and listview to be found first, because it installs listeners on
        // both and creates the header and footer views.
        onSwipeRefresh();
        elements = new ArrayList<>();
        dels = new ArrayList<>();
        // Created on the main thread, so the Runnables posted from worker threads run on the UI
        // thread; it must exist before getAuthService runs below.
        handler = new Handler();

        // 获取传递的数据
        Intent intent = this.getIntent();
        shareId = intent.getIntExtra("id", 0);
        curType = intent.getStringExtra("type");

        adapter = new ShareAuthAdapter(this, elements);
        listview.setAdapter(adapter);
        //监听list点击事件
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                NetDiskShareInfo obj = elements.get(position);
                // A plain tap only toggles the check when the adapter is already in delete mode;
                // otherwise it does nothing.
                if(adapter.getDel()) {
                    obj.setChecked(!obj.isChecked());
                    adapter.notifyDataSetChanged();
                }
            }
        });
        //监听list选择
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int index, long arg3) {
                // A long press toggles the entry and switches to delete mode; returning true
                // consumes the event, so the tap handler does not toggle it back.
                NetDiskShareInfo obj = elements.get(index);
                obj.setChecked(!obj.isChecked());
                adapter.setDel(true);
                adapter.notifyDataSetChanged();
                btn_ok.setText("删除");
                return true;
            }
        });
        //获得共享信息
        getAuthService(true);
    }

    /**
     * 按钮事件处理
     * @param v 当前视图
     */
    public void onToolButtonClick(View v) {
        if(v.getId() == R.id.btn_back){
            // The caller gets RESULT_OK only when no share entries remain; otherwise no result is
            // set before finishing.
            if(elements.size()==0) {
                setResult(RESULT_OK);
            }
            finish();
        }else{
            // The label set elsewhere doubles as the mode flag: "设置" adds targets, and any other
            // label ("删除") deletes.
            if(btn_ok.getText().toString().equals("设置")) {
                selectShareObj();
            } else {
                // Joins the checked ids with commas, e.g. checked ids 5 and 9 give "5,9", and
                // keeps those same objects in dels for local removal.
                String ids = "";
                dels.clear();
                for(NetDiskShareInfo obj : elements){
                    if(obj.isChecked()){
                        if(!ids.equals(""))
                            ids += ",";
                        ids += obj.getId();
                        dels.add(obj);
                    }
                }
                // With nothing checked, no request is made and only a hint is shown.
                if(!TextUtils.isEmpty(ids)) {
                    deleteAuth(ids);
                }else {
                    Toast.makeText(this,"请选择待删除共享的成员",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    //展示选择共享对象对话框
    private void selectShareObj() {
        // Cleared so that an end time from an earlier dialog is not sent with a new share.
        shareTime = "";
        final String[] items= new String[] { "选择人员", "选择部门", "选择群组" };
        DialogHelper dialog = new DialogHelper(this);
        dialog.setDialogTitle("共享截止时间");
        // onText stores the entered end time, and onClick picks the target kind and opens the
        // matching selector; the request codes 1002, 1003 and 1004 are matched in
        // onActivityResult.
        dialog.showDialogList(items, new DialogHelper.OnDialogTitleListener() {
            @Override
            public void onText(String value) {
                shareTime = value;
            }

            @Override
            public void onClick(int which, AlertDialog dialog) {
                dialog.dismiss();
                if(items[which].equals("选择人员")) {
                    shareObj = "人员";
                    ApplicationHelper.openUserSelector(ShareAuthActivity.this,
                            "选择人员",
                            null,  null,  false, false,true,false,1002);
                } else if(items[which].equals("选择部门")) {
                    shareObj = "部门";
                    ApplicationHelper.openDepSelector(ShareAuthActivity.this,"选择部门", null, true,true, false,1003);
                }else if(items[which].equals("选择群组")) {
                    shareObj = "群组";
                    Intent intent = new Intent(ShareAuthActivity.this, ListGroupActivity.class);
                    intent.putExtra("selectMode",true);
                    intent.putExtra("isShowDep",false);
                    // Opens the group list in selection mode without departments; it returns
                    // groupId and groupType.
                    startActivityForResult(intent, 1004);
                }
            }
        });
    }

    /**
     * (非 Javadoc)
     * (non-Javadoc)
     * @see BaseActivity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //返回部门、员工或群组选择
        if(resultCode == RESULT_OK){
            // The user and department selectors both return comma-separated ids in "args"; an
            // empty value starts no request.
            if (requestCode == 1002) {
                String values = data.getStringExtra("args");
                if (!TextUtils.isEmpty(values)) {
                    Utility.DebugMsg(values);
                    setShareService(values,null);
                }
            } else if (requestCode == 1003) {
                String values = data.getStringExtra("args");
                if (!TextUtils.isEmpty(values)) {
                    Utility.DebugMsg(values);
                    setShareService(values,null);
                }
            } else if(requestCode == 1004){
                // Groups return their ids and a groupType, which decides ownerType for every id in
                // setShareService.
                String ids = data.getStringExtra("groupId");
                String type = data.getStringExtra("groupType");
                if (!TextUtils.isEmpty(ids)) {
                    Utility.DebugMsg(ids +"\n"+type);
                    setShareService(ids,type);
                }
            }
        }
    }
    //共享的服务
    private void setShareService(final String ids, String type) {
        // Builds one owner map per id, e.g. ids "3,7" from the user selector give {ownerId:"3",
        // ownerType:"user"} and {ownerId:"7", ownerType:"user"}.
        final List<HashMap<String, Object>> mShareObjs = new ArrayList<>();
        String[] arr = ids.split(",");
        if(shareObj.equals("人员")) {
            // 加载数据
            for (String item : arr) {
                HashMap<String, Object> owner = new HashMap<>();
                owner.put("ownerId", item);
                owner.put("ownerType", "user");
                mShareObjs.add(owner);
            }
        } else if(shareObj.equals("部门")) {
            for (String item : arr) {
                // 加载数据
                HashMap<String, Object> obj = new HashMap<>();
                obj.put("ownerId", item);
                obj.put("ownerType", "dep");
                mShareObjs.add(obj);
            }
        }else if(shareObj.equals("群组")) {
            for (String item : arr) {
                // 加载数据
                HashMap<String, Object> obj = new HashMap<>();
                obj.put("ownerId", item);
                // A groupType of "role" maps to ownerType "role"; any other value is sent as
                // "temp_group".
                if(type.equals("role"))
                    obj.put("ownerType", "role");
                else
                    obj.put("ownerType", "temp_group");
                mShareObjs.add(obj);
            }
        }

        //创建一个线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获得参数表
                    HashMap<String, Object> params = ServerHelper.createArgsMap(app, true);
                    String method = "";
                    if(curType.equals("folder")){
                        method = "personal/setFolderAuth";
                        params.put("folderId",shareId);
                    }
                    else{
                        method = "personal/setFileAuth";
                        params.put("fileId",shareId);
                    }
                    // endTime is only included when the user entered one in the dialog.
                    if(!TextUtils.isEmpty(shareTime))
                        params.put("endTime",shareTime);
                    // Every new owner is granted download and read with the value 1.
                    params.put("isNew",true);
                    params.put("down",1);
                    params.put("read",1);
                    params.put("owners",mShareObjs.toArray());
                    Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(params,params.getClass()));
                    //请求服务器
                    final HashMap<String, Object> resMap = ServerHelper
                            .RequestService("netdisk",method, params, Utility.GetApplication(ShareAuthActivity.this));
                    // A code of "0" means success; any other code shows the server message in an
                    // alert.
                    if (!resMap.get("code").toString().equals("0")) {
                        //执行异常
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(ShareAuthActivity.this,resMap.get("message").toString());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        //刷新共享列表
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // After a successful add the whole list is reloaded from page 1
                                // with isClear=true.
                                toPage = 0;
                                getAuthService(true);
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    //执行异常
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Exceptions, network failures included, end in a short toast prefixed
                            // with "共享失败：".
                            Toast.makeText(ShareAuthActivity.this, "共享失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
    //删除共享的服务
    private void deleteAuth(final String ids){
        //执行显示等待对话框
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(ShareAuthActivity.this);
            }
        });
        //创建一个线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获得参数表
                    HashMap<String, Object> params = ServerHelper.createArgsMap(app, true);
                    String method = "";
                    if(curType.equals("folder")){
                        method = "personal/deleteFolderAuth";
                        params.put("folderId",shareId);
                    }
                    else{
                        method = "personal/deleteFileAuth";
                        params.put("fileId",shareId);
                    }
                    // authId carries the comma-joined ids built in onToolButtonClick.
                    params.put("authId",ids);
                    Utility.DebugMsg("获得信息列表服务：" + Utility.CreateGson().toJson(params,params.getClass()));
                    //请求服务器
                    final HashMap<String, Object> resMap = ServerHelper
                            .RequestService("netdisk",method, params, app);
                    if (!resMap.get("code").toString().equals("0")) {
                        //执行异常
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd,ShareAuthActivity.this);
                                if(resMap.containsKey("message") && resMap.get("message") != null) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(ShareAuthActivity.this,resMap.get("message").toString());
                                }
                            }
                        });
                    } else {
                        //执行等待关闭对话框
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd,ShareAuthActivity.this);
                                // On success the entries are removed locally without reloading,
                                // and delete mode is left; on failure the checks and delete mode
                                // stay so the user can retry.
                                elements.removeAll(dels);
                                btn_ok.setText("设置");
                                adapter.setDel(false);
                                adapter.notifyDataSetChanged();

                                // The empty-list notice is shown only when no entries remain.
                                if(elements.size() > 0){
                                    notice.setVisibility(View.GONE);
                                }else{
                                    notice.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    //执行异常
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd,ShareAuthActivity.this);
                            ApplicationHelper.toastShort(ShareAuthActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 获得共享信息
     * @param isClear 是否先清空现有列表
     */
    private void getAuthService(final boolean isClear){
        //执行显示等待对话框
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any load, including a refresh, first leaves delete mode and restores the add
                // label.
                btn_ok.setText("设置");
                adapter.setDel(false);
                pd = UIHelper.showLoadingDialog(ShareAuthActivity.this);
            }
        });
        //创建一个线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获得参数表
                    HashMap<String, Object> params = ServerHelper.createArgsMap(app, true);
                    String method = "";
                    if(curType.equals("folder")){
                        method = "personal/folderAuthList";
                        params.put("folderId",shareId);
                    }
                    else{
                        method = "personal/fileAuthList";
                        params.put("fileId",shareId);
                    }
                    params.put("pageSize", pageSize);
                    // Server pages are 1-based, e.g. after the first load toPage is 1, so the next
                    // load-more asks for page 2.
                    params.put("toPage", toPage + 1);

                    Utility.DebugMsg("获得信息列表服务：" + Utility.CreateGson().toJson(params,params.getClass()));
                    //请求服务器
                    final HashMap<String, Object> resMap = ServerHelper
                            .RequestService("netdisk",method, params, app);
                    if (!resMap.get("code").toString().equals("0")) {
                        //执行异常
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd,ShareAuthActivity.this);
                                if(resMap.containsKey("message") && resMap.get("message") != null) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(ShareAuthActivity.this,resMap.get("message").toString());
                                }
                            }
                        });
                    } else {
                        //执行等待关闭对话框
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Advanced only here, on success, so a failed load retries the
                                // same page next time.
                                toPage++;
                                UIHelper.dismissLoadingDialog(pd,ShareAuthActivity.this);
                                // The reply holds dataPage with pageCount and rows; the rows are
                                // serialized back to JSON and parsed with Gson into
                                // NetDiskShareInfo objects.
                                HashMap<String,Object> page = (HashMap<String,Object>)resMap.get("dataPage");
                                pageCount = Integer.parseInt(page.get("pageCount").toString());
                                Object[] items = (Object[])page.get("rows");
                                String json = Utility.CreateGson().toJson(items);
                                List<NetDiskShareInfo> list = Utility.CreateGson().fromJson(json, new TypeToken<ArrayList<NetDiskShareInfo>>() {}.getType());
                                // isClear true replaces the list (first load, refresh, after
                                // adding); false appends the page (load more).
                                if(isClear)
                                    elements.clear();
                                elements.addAll(list);
                                adapter.notifyDataSetChanged();

                                if(elements.size() > 0){
                                    notice.setVisibility(View.GONE);
                                }else{
                                    notice.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    //执行异常
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd,ShareAuthActivity.this);
                            ApplicationHelper.toastShort(ShareAuthActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * 加载下拉刷新
     */
    public void onSwipeRefresh() {
        // 列表下拉刷新
        swipe_refresh.setOnPullRefreshListener (new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // 头部下拉刷新所调用的方法数据处理写在此处
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                // A pull refresh restarts at page 1 and replaces the list.
                toPage = 0;
                getAuthService(true);
                // The refreshing state ends at once because the load runs asynchronously with its
                // own loading dialog.
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullEnable(boolean enable) {
                // 改变下拉刷新的提示文本
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                // 旋转图片方向
                headerImageView.setRotation(enable ? 180 : 0);
            }

            @Override
            public void onPullDistance(int distance) {
            }
        });
        swipe_refresh.setHeaderView(createHeaderView());// add the head view
        swipe_refresh.setFooterView(createFooterView());// add the foot view
        // 列表上拉加载更多
        swipe_refresh.setOnPushLoadMoreListener (new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // 底部上拉加载更多所调用的方法数据处理写在此处
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                //加载指定条数的数据
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // Loads only while pages remain, e.g. with pageCount 3 and toPage 3 nothing is
                // requested and the footer just closes.
                if(pageCount > toPage){
                    getAuthService(false);
                }
                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                // 旋转图片方向
                footerImageView.setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int distance) {
            }

        });
        //根据listview是否到顶端以及是否还有下一页来启用刷新组件
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Keeps the layout enabled at the top of the list (so pull refresh works) or while
                // more pages remain (so load more works), and disables it otherwise.
                View firstView = view.getChildAt(firstVisibleItem);
                if(firstVisibleItem==0&&(firstView == null || firstView.getTop() == 0)){
                    swipe_refresh.setEnabled(true);
                }else{
                    if(pageCount > toPage ){
                        swipe_refresh.setEnabled(true);
                    }else{
                        swipe_refresh.setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * Inflates the footer and keeps its widgets in fields that the load-more callbacks update, so
     * it must run before those callbacks can fire.
     */
    private View createFooterView() {
        //读入布局文件
        LayoutInflater inflater = LayoutInflater.from(swipe_refresh.getContext());
        View footerView = inflater.inflate(R.layout.pull_refresh_footer, null);

        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

    /**
     * Inflates the header and keeps its widgets in fields that the pull-refresh callbacks update,
     * starting in the "下拉刷新" state with the spinner hidden.
     */
    private View createHeaderView() {
        LayoutInflater inflater = LayoutInflater.from(swipe_refresh.getContext());
        View headerView = inflater.inflate(R.layout.pull_refresh_head, null);

        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }
}
