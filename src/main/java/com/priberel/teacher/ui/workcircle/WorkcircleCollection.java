/*
 * Shows the user's collected workcircle posts as a paged list inside a pull-to-refresh layout.
 * loadData asks the server for page toPage+1 with favorite set to 1 on a worker thread, then posts
 * the rows to the main thread. The rows replace the list on refresh and are appended on load-more.
 * toPage counts the pages already loaded and pageCount comes from each response; load-more only
 * fetches while pageCount exceeds toPage. The scroll listener disables the layout at the last page
 * unless the list is at its top, and the header and footer texts and arrows follow the pull state.
 */
package com.priberel.teacher.ui.workcircle;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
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

/**
 * 朋友圈收藏
 */
public class WorkcircleCollection extends BaseActivity {
    private ListView lv_workcircle;
    private SuperSwipeRefreshLayout swipe_refresh;
    private WorlcircleCollectionAdapter adapter;
    private List<WorkcircleElement> elements;
    private Handler handler;
    /**
     * Never assigned here, so every request carries a null userId.
     */
    private Integer userId = null;
    private int pageSize = 20;
    /**
     * Number of pages loaded so far, 0 before the first load. A request asks for toPage+1 and
     * success advances it. For pageCount 3, toPage is 3 after three loads and load-more stops.
     */
    private int toPage = 0;
    private int favorite = 1; //只查询收藏的
    private int rowsCount = 0;
    /**
     * Total pages reported by the last successful response; it stays 0 until then.
     */
    private int pageCount = 0;
    private String[] pics =null;

    /**
     * listview下拉刷新头部
     */
    private ProgressBar headerProgressBar;
    private ImageView headerImageView;
    private TextView headerTextView;

    /**
     * listview上拉加载尾部
     */
    private ImageView footerImageView;
    private TextView footerTextView;
    private ProgressBar footerProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_collection);
        handler=new Handler();

        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("我的收藏");
        lv_workcircle=(ListView)findViewById(R.id.lv_workcircle);
        swipe_refresh=(SuperSwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        adapter = new WorlcircleCollectionAdapter(this);
        elements = new ArrayList<WorkcircleElement>();
        adapter.setData(elements);
        lv_workcircle.setAdapter(adapter);

        // 添加头部视图
        swipe_refresh.setHeaderView(createHeaderView());
        // 添加尾部视图
        swipe_refresh.setFooterView(createFooterView());
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh()
            {
                headerTextView.setText("正在刷新");
                headerImageView.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);

                //重新加载消息
                toPage = 0;
                loadData(true);
                // The refresh spinner stops as soon as loadData starts its thread, not when the
                // data arrives; the loading dialog covers the wait.
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance)
            {

            }

            @Override
            public void onPullEnable(boolean enable)
            {
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                // The arrow turns 180 degrees once releasing would refresh.
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore()
            {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // Only fetches while pages remain; at the last page the gesture just resets the
                // footer.
                if (pageCount > toPage) {
                    loadData(false);
                }
                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushEnable(boolean enable)
            {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                // Rotates the opposite way from the header arrow, pointing down (0) once releasing
                // would load more.
                footerImageView.setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int distance)
            {

            }
        });

        lv_workcircle.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view,int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount,int totalItemCount) {
                View firstView=view.getChildAt(firstVisibleItem);
                // At the very top the layout stays enabled so pull-to-refresh works. Elsewhere it
                // is enabled only while more pages remain, which keeps load-more from firing past
                // the last page.
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else {
                    if (pageCount > toPage) swipe_refresh.setEnabled(true);
                    else swipe_refresh.setEnabled(false);
                }
            }
        });

        toPage=0;
        loadData(true);
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) onFinsh();
    }

    private void onFinsh() {
        // Returns RESULT_OK with an empty intent to the activity that started this one.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private View createFooterView() {
        View view = LayoutInflater.from(swipe_refresh.getContext())
                .inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) view.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) view.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) view.findViewById(R.id.footer_text_view);

        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");

        return view;
    }

    private View createHeaderView() {
        View view = LayoutInflater.from(swipe_refresh.getContext())
                .inflate(R.layout.pull_refresh_head, null);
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
     * clear is true for a first load or a refresh and false for load-more. A server code of "0"
     * advances toPage, stores the counts from dataPage and posts the rows. On any other code or
     * any exception, toPage stays as it was and a failure toast is shown, so the next load asks
     * for the same page again.
     */
    public void loadData(final boolean clear) {
        final ProgressDialog pd_footer = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strResult = null;
                try {
                    HashMap<String, Object> mapArgs = ServerHelper.createArgsMap(
                            Utility.GetApplication(WorkcircleCollection.this), true);
                    mapArgs.put("userId", userId);
                    mapArgs.put("pageSize", pageSize);
                    // Server pages start at 1, while toPage counts loaded pages from 0.
                    mapArgs.put("toPage", toPage+ 1);
                    mapArgs.put("favorite", favorite);
                    HashMap<String, Object> map = ServerHelper.RequestService("sys","workcircle/getList",
                            mapArgs, Utility.GetApplication(WorkcircleCollection.this));
                    if (map.get("code").toString().equals("0")) {
                        //记录页面
                        toPage= toPage + 1;
                        // 加载列表条数
                        HashMap<String, Object> dataPage = (HashMap<String, Object>)map
                                .get("dataPage");
                        rowsCount = Integer.parseInt(dataPage.get("rowsCount").toString());
                        pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
                        Object[] rows = (Object[]) dataPage.get("rows");
                        Gson gson = Utility.CreateGson();
                        // Rows arrive as generic objects, and a round trip through JSON turns them
                        // into typed WorkcircleElement objects.
                        String json = Utility.CreateGson().toJson(rows);
                        final ArrayList<WorkcircleElement> dataList =
                                gson.fromJson(json,
                                        new TypeToken<ArrayList<WorkcircleElement>>() {
                                        }.getType());
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Clearing inside the posted runnable keeps the old rows on screen
                                // until the new page is ready. It also keeps every list change on
                                // the main thread the adapter reads from.
                                if (clear) elements.clear();
                                elements.addAll(dataList);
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
                    // On success this is posted after the list update, so the dialog closes once
                    // the rows are added. Posting also keeps the dismissal on the main thread.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd_footer, WorkcircleCollection.this);
                        }
                    });
                }

                //最后判断是否出错
                if (strResult != null) {
                    final String strRet = strResult;
                    ApplicationHelper.toastShort(WorkcircleCollection.this, strRet);
                }
            }
        }).start();
    }
}
