/*
 * Shows a paged list of download records for one file, whose id arrives as the "id" intent extra.
 * getService queues a loading dialog on the main-thread handler and fetches one page on a worker
 * thread. It then posts the result back to replace or extend the list and to update the empty
 * notice. toPage counts the pages loaded so far and pageCount holds the server's total.
 * Pull-to-refresh resets toPage and replaces the list, while push-to-load appends the next page
 * only while pages remain.
 */
package com.priberel.teacher.ui.netdisc;

import android.app.ProgressDialog;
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

public class VisitRecordActivity extends BaseActivity {

	private TextView titleView;
	private Button bt_text;
	private ProgressDialog pd;
	private int pageSize = 20;
	/**
	 * Number of pages already loaded. A request asks for toPage + 1, and each successful response
	 * advances the count by one.
	 */
	private int toPage = 0;
	/**
	 * Total pages from the last successful response. It stays 0 until then, so load-more fetches
	 * nothing before the first page arrives.
	 */
	private int pageCount = 0;
	private NetDiskLogAdapter adapter;
	private ListView listView;
	private List<NetDiskLogInfo> elements;
	private Handler handler;
	private SuperSwipeRefreshLayout swipe_refresh;
	private TextView notice;
	private int fileId;

	private ImageView headerImageView;// 下拉刷新图片
	private ProgressBar headerProgressBar;// 下拉刷新loading
	private TextView headerTextView;// 下拉刷新文字

	private ImageView footerImageView;// 上拉加载图片
	private ProgressBar footerProgressBar;// 上拉加载loading
	private TextView footerTextView;// 上拉加载文字

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disk_log);
		listView = (ListView) this.findViewById(R.id.listview);
		notice = (TextView) this.findViewById(R.id.notice);
		swipe_refresh = (SuperSwipeRefreshLayout) this.findViewById(R.id.swipe);
		elements = new ArrayList<NetDiskLogInfo>();
		handler = new Handler();
		Button btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setText("返回");
		TextView titleView = (TextView) this.findViewById(R.id.txt_title);
		titleView.setText("访问记录");
		// A missing extra gives 0.
		fileId = getIntent().getIntExtra("id", 0);
		adapter = new NetDiskLogAdapter(this, elements);
		listView.setAdapter(adapter);
		// Installs the pull and push listeners and creates the header and footer views whose
		// fields those callbacks write to.
		onSwipeRefresh();
		// true makes the first page replace the empty list.
		getService(true);
	}

	private void getService(final boolean flag) {
		// The show runnable is queued on the same handler before the worker starts. It therefore
		// runs before any dismiss runnable the worker posts, so pd is assigned by the time
		// dismissal runs.
		handler.post(new Runnable() {
			public void run() {
				pd = UIHelper.showLoadingDialog(VisitRecordActivity.this);
			}
		});

		new Thread(new Runnable() {		
			public void run() {
				try {
					HashMap<String, Object> map = ServerHelper
							.createArgsMap(app, true);
					// Asks for download-type log entries of this file, page toPage + 1, newest id
					// first.
					map.put("fileId", fileId);
					map.put("accessType", "download");
					map.put("toPage", toPage + 1);
					map.put("orderName", "id");
					map.put("orderType", "desc");
					Utility.DebugMsg("获得列表服务："
							+ Utility.CreateGson().toJson(map, map.getClass()));
					final HashMap<String, Object> resMap = ServerHelper
							.RequestService("netdisk", "personal/listFileLog",
									map, app);
					// Code "0" marks success. Any other code dismisses the dialog and alerts the
					// server message when one is present.
					if (resMap.get("code").toString().equals("0")) {
						// Example: after the first success toPage is 1. With a pageCount of 3, two
						// more load-more pushes fetch pages 2 and 3. After that, pageCount >
						// toPage is false.
						toPage = toPage + 1;
						handler.post(new Runnable() {
							public void run() {
								try {
									UIHelper.dismissLoadingDialog(pd,
											VisitRecordActivity.this);
									Gson gson = Utility.CreateGson();
									HashMap<String, Object> dataMap = (HashMap<String, Object>) resMap
											.get("dataPage");

									pageCount = Integer.parseInt(dataMap.get(
											"pageCount").toString());
									List<NetDiskLogInfo> data = gson
											.fromJson(
													gson.toJson((Object[]) dataMap
															.get("rows")),
													new TypeToken<ArrayList<NetDiskLogInfo>>() {
													}.getType());
									// flag true replaces the list (first load or refresh); false
									// appends the next page.
									if (flag) {
										elements.clear();
									}
									elements.addAll(data);
									adapter.notifyDataSetChanged();
									// The notice shows only when the list ends up empty after the
									// update.
									if (elements.size() == 0) {
										notice.setVisibility(View.VISIBLE);
									} else {
										notice.setVisibility(View.GONE);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						handler.post(new Runnable() {
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										VisitRecordActivity.this);
								if (resMap.containsKey("message") && resMap.get("message") != null) {
									Utility.DebugMsg(resMap.get("message")
											.toString());
									ApplicationHelper.Alert(
											VisitRecordActivity.this, resMap
													.get("message").toString());

								}
							}
						});
					}

				} catch (final Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(pd, VisitRecordActivity.this);
							ApplicationHelper.toastShort(
									VisitRecordActivity.this, e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	// 当ToolBar中的按钮被点击
	public void onToolButtonClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			goBack();
			break;
		default:
			break;
		}
	}

	// 下拉刷新与上拉加载
	public void onSwipeRefresh() {
		//刷新
	swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

			@Override
			public void onRefresh() {
				headerTextView.setText("正在刷新");
				headerProgressBar.setVisibility(View.GONE);
				headerProgressBar.setVisibility(View.VISIBLE);
				// Resetting to 0 makes the next request ask for page 1 again. Passing true clears
				// the old rows when the new page arrives.
				toPage = 0;
				getService(true);
				// The layout's refresh state ends at once, while the loading dialog covers the
				// actual wait.
				swipe_refresh.setRefreshing(false);
				headerProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPullDistance(int distance) {
			}

			@Override
			public void onPullEnable(boolean enable) {
				headerTextView
						.setText(enable ? "松开刷新" : "下拉刷新");
				headerImageView.setVisibility(View.VISIBLE);
				// The arrow flips to point the other way when releasing would trigger a refresh.
				headerImageView.setRotation(enable ? 180 : 0);
			}
		});
		// The header and footer fields are assigned only here, after the listeners that use them.
		// Those callbacks run on user gestures, by which time both views exist.
		swipe_refresh.setHeaderView(createHeaderView());
		swipe_refresh.setFooterView(createFooterView());
		//加载
		swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {

				@Override
				public void onLoadMore() {					
					footerTextView.setText("正在加载...");
					footerImageView.setVisibility(View.GONE);
					footerProgressBar.setVisibility(View.VISIBLE);
					footerImageView.setVisibility(View.VISIBLE);
					footerProgressBar.setVisibility(View.GONE);
					// Fetches only while pages remain; otherwise the gesture just ends.
					if(pageCount>toPage){
						getService(false);
					}
					// Load-more state ends immediately, and the results arrive later through the
					// handler.
					swipe_refresh.setLoadMore(false);
				}					
				@Override
				public void onPushDistance(int distance) {
				}

				@Override
				public void onPushEnable(boolean enable) {
					footerTextView.setText(enable ? "松开加载" :"上拉加载");
					footerImageView.setVisibility(View.VISIBLE);
					// The footer uses the same down-arrow image, rotated 180 until releasing would
					// load.
					footerImageView.setRotation(enable ? 0 : 180);
				}
			});
		//判断刷新事件
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					View firstVisibleItemView = view.getChildAt(firstVisibleItem);
					// Swipe stays enabled at the top of the list, or anywhere while more pages
					// remain. On the last page, away from the top, it is disabled, so no
					// push-to-load can start.
					if (firstVisibleItem == 0 && (firstVisibleItemView == null || firstVisibleItemView.getTop() == 0)) {
						//顶部事件
						 swipe_refresh.setEnabled(true);
					}else{
						if(pageCount>toPage){
							swipe_refresh.setEnabled(true);
						}else{
							swipe_refresh.setEnabled(false);
						}						
					}				
				}
			});
	}

	/**
	 * The footer starts with the arrow shown and the spinner hidden, matching the idle state set
	 * by onPushEnable.
	 */
	private View createFooterView() {
		View view = LayoutInflater.from(swipe_refresh.getContext()).inflate(
				R.layout.pull_refresh_footer, null);
		footerProgressBar = (ProgressBar) view
				.findViewById(R.id.footer_pb_view);
		footerImageView = (ImageView) view
				.findViewById(R.id.footer_image_view);
		footerTextView = (TextView) view
				.findViewById(R.id.footer_text_view);
		footerProgressBar.setVisibility(View.GONE);
		footerImageView.setVisibility(View.VISIBLE);
		footerImageView
				.setImageResource(R.drawable.pull_refresh_down_arrow);
		footerTextView.setText("上拉加载更多...");
		return view;
	}

	private View createHeaderView() {
		View view = LayoutInflater.from(swipe_refresh.getContext())
				.inflate(R.layout.pull_refresh_head, null);
		headerProgressBar = (ProgressBar) view.findViewById(R.id.pb_view);
		headerTextView = (TextView) view
				.findViewById(R.id.text_view);
		headerTextView.setText("下拉刷新");
		headerImageView = (ImageView) view
				.findViewById(R.id.image_view);
		headerImageView.setVisibility(View.VISIBLE);
		headerImageView
				.setImageResource(R.drawable.pull_refresh_down_arrow);
		headerProgressBar.setVisibility(View.GONE);
		return view;
	}

	// 当用户点击了系统后退键，执行此方法
	@Override
	public void onBackKey() {
		// The system back key and the toolbar back button both end in goBack, which only finishes
		// the activity.
		goBack();
	}

	// 返回
	private void goBack() {
		// 关闭Activity，返回到上一个页面
		finish();
	}

}
