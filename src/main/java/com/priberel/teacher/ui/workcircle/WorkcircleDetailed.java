/*
 * Shows one user's work-circle posts in a pull-to-refresh list, headed by the user's name, avatar
 * and background wall. The user id and name come from the launching intent, and the header is
 * built before the adapter is set. loadData fetches one page on a worker thread and posts list
 * updates and refresh-finish calls through the Handler. It uses toPage, the number of pages loaded
 * so far, to ask for the next page. A pull-down resets to the first page and replaces the list,
 * while a pull-up appends pages until pageCount is reached.
 */
package com.priberel.teacher.ui.workcircle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.widget.PullToRefreshLayout;
import com.priberel.teacher.ui.widget.PullableListView;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 人员动态界面
 * @ClassName: WorkcircleDetailed
 *
 */
public class WorkcircleDetailed extends BaseActivity implements PullToRefreshLayout.OnRefreshListener{
	
	/**
	 * Created in onCreate on the main thread. The loadData thread posts all view and adapter
	 * changes through it.
	 */
	private Handler handler;
	
	/**
	 * pullableListView
	 */
	private PullableListView lv_workcircle;
	
	/**
	 * PullToRefreshLayout
	 */
	private PullToRefreshLayout ptf;
	
	/**
	 * 员工id 
	 */
	private int data;
	
	/**
	 * 用户名
	 */
	private String userName;
	
	/**
	 * ImageLoader
	 */
	private ImageLoader imageLoader;
	
	/**
	 * ProgressBar
	 */
	private ProgressBar progressBar;
	
	/**
	 * @Fields elements
	 */
	private List<WorkcircleElement> elements;
	
	/**
	 * @Fields adapter
	 */
	private WorkcircleDetailedAdapter adapter;
	
	List<Map<String, Object>> moreMenuList;
	
	PopupWindow popMoreMenu;
	
	/**
	 * 每页条数
	 */
	private int pageSize = 20;
	
	/**
	 * 当前页的页码
	 */
	private int toPage = 0;
	
	/**
	 * 是否只加载收藏:0否1是
	 */
	private int favorite = 0;
	
	/**
	 * listView 头部布局对象   里的背景墙
	 */
	private ImageView iv_headtop;
	
	/**
	 * 总页数
	 */
	private int pageCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workcircle_detailed);
		imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_userHead);
		
		Intent intent=getIntent();
		// If no "userid" extra is given, 0 is used as the user id for the list request, the avatar
		// and viewUser.
		data = intent.getIntExtra("userid", 0);
		userName = intent.getStringExtra("name");
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		lv_workcircle = (PullableListView) findViewById(R.id.lv_workcircle);
		// The header reads userName and data, so it must be built after both are taken from the
		// intent.
		lv_workcircle.addHeaderView(getListHeadView());
		
		handler = new Handler();
		ptf = (PullToRefreshLayout) findViewById(R.id.refresh);
		adapter = new WorkcircleDetailedAdapter(this);
		elements = new ArrayList<WorkcircleElement>();
		// The adapter shares this list instance. loadData clears or extends it in place and then
		// calls notifyDataSetChanged, so the list must never be replaced.
		adapter.setData(elements);
		lv_workcircle.setAdapter(adapter);
		
		((TextView) findViewById(R.id.txt_title)).setText("详情");
		ptf.setOnRefreshListener(this);

		progressBar.setVisibility(View.VISIBLE);
		
		// currentStatus is still "" here, so when this first load finishes it calls neither
		// refreshFinish nor loadmoreFinish.
		toPage = 0;
		loadData(true);
		
	}
	
	//标题栏点击事件
	public void onToolButtonClick(View view){
		if(view.getId() == R.id.btn_back) {
			onDeal();
		} else if(view.getId() == R.id.btn_more) {
			if (popMoreMenu != null) {
				popMoreMenu.showAsDropDown(view, 0, 0);
			}
		}
	}
	

	/**
	 * Always returns RESULT_OK with an empty intent, whether or not anything changed.
	 */
	private void onDeal(){
		Intent i = new Intent();
		this.setResult(RESULT_OK, i);
		this.finish();
	}
	
	/**
	 * 获得ListView的头布局
	 * @return
	 */
	private View getListHeadView(){
		View view=LayoutInflater.from(this).inflate(R.layout.workcircle_head,null); 
		iv_headtop = (ImageView)view.findViewById(R.id.iv_top);
		ImageView iv_head = (ImageView)view.findViewById(R.id.iv_head);
		TextView name = (TextView)view.findViewById(R.id.tv_name);
		
		if(userName != null){
				name.setText(userName);
		}
		
		iv_headtop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		iv_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationHelper.viewUser(WorkcircleDetailed.this, data);	
			}
		});
		
		ImageLoader imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_userHead_big);
		
		//设置用户头像
		Bitmap head = imageLoader.loadImageSync(UserHelper.getUserHeadPath(data, Utility.GetApplication(WorkcircleDetailed.this)));
		iv_head.setImageBitmap(head);
		
		return view;
	}
		
	/**
	 * 获取动态数据
	 * @param clear
	 */
	@SuppressWarnings("unchecked")
	public void loadData(final boolean clear) {
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(WorkcircleDetailed.this),
							true);
					args.put("userId", data);
					args.put("pageSize",pageSize);
					// Server pages start at 1, while toPage counts pages already loaded. After a
					// reset, toPage 0 asks for page 1; a success sets toPage to 1, so the next
					// load asks for page 2.
					args.put("toPage", toPage + 1);
					args.put("favorite", favorite);
					HashMap<String, Object> rtn = ServerHelper.RequestService(
							"sys", "workcircle/getList", args, Utility.GetApplication(WorkcircleDetailed.this));

					if (rtn.get("code").toString().equals("0")) {
						toPage = toPage + 1;
						//是否有背景墙
						final String bgWallCode = rtn.containsKey("bgWall")?rtn.get("bgWall").toString():null;
						handler.post(new Runnable() {
							@Override
							public void run() {
								MeansApplication app = Utility
										.GetApplication(WorkcircleDetailed.this);

								if (!TextUtils.isEmpty(bgWallCode)) {
									Utility.DebugMsg(bgWallCode);
									DisplayImageOptions options = new DisplayImageOptions.Builder()
											.bitmapConfig(Bitmap.Config.RGB_565)
											.cacheInMemory(true)
											.cacheOnDisk(true)
											.imageScaleType(
													ImageScaleType.NONE)
											.build();
									ImageLoader imageLoader = BitmapHelper.getImageLoader(
											WorkcircleDetailed.this,
											BitmapHelper.ImageLoaderType_gallery);
									// The wall image URL joins the server URL, the file code and
									// the current session id.
									imageLoader.displayImage(
											app.getServerUrl()
											+ "TaskMsgDownload?fileCode="
											+ bgWallCode + "&sessionId="
											+ app.getSessionId(), iv_headtop);
								}

							}
						});
						
						HashMap<String, Object> dataPage = (HashMap<String, Object>) rtn.get("dataPage");
						//总页数
						pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
						lv_workcircle.setPageCount(pageCount);
						lv_workcircle.settoPage(toPage);

						// The raw rows are converted to JSON and parsed back with Gson to get
						// typed WorkcircleElement objects.
						Object[] rows = (Object[]) ((Object[]) dataPage
								.get("rows"));
						String jsonSerials = Utility.CreateGson().toJson(rows);
						final ArrayList<WorkcircleElement> dataList = Utility
								.CreateGson()
								.fromJson(
										jsonSerials,
										new TypeToken<ArrayList<WorkcircleElement>>() {
										}.getType());

						handler.post(new Runnable() {
							@Override
							public void run() {
								// A true clear (first load, pull-down or a 1001 result) replaces
								// the list. A false clear (pull-up) appends the new page.
								if (clear) {
									elements.clear();
								}
								elements.addAll(dataList);
								adapter.notifyDataSetChanged();
								
								//通知停止更新
								if (currentStatus.equals(STATUS_PullDown)) {
									ptf.refreshFinish(PullToRefreshLayout.SUCCEED);
								} else if (currentStatus.equals(STATUS_PullUp)) {
									ptf.loadmoreFinish(PullToRefreshLayout.SUCCEED);
								}
							}
						});
						
					} else {
						// A non-zero code with no message leaves error null, so no failure toast
						// is shown.
						if (rtn.containsKey("message")) {
							error = "加载数据失败：" + rtn.get("message").toString();
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "加载数据失败：" + e.getMessage();
				}finally{
					final String finalError = error;
					// Runs after every outcome, 500 ms later. An error marks the active pull as
					// FAIL and shows the toast, and the progress bar is hidden in every case.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (finalError != null) {
									if (currentStatus.equals(STATUS_PullDown)) {
										ptf.refreshFinish(PullToRefreshLayout.FAIL);
									} else if (currentStatus.equals(STATUS_PullUp)) {
										ptf.loadmoreFinish(PullToRefreshLayout.FAIL);
									}
								progressBar.setVisibility(View.GONE);
								ApplicationHelper.toastShort(WorkcircleDetailed.this,
										finalError);
							}
							if (progressBar != null)
								progressBar.setVisibility(View.GONE);
						}
					}, 500);
				}
			}
		}).start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// After request 1001 returns RESULT_OK, the list reloads from page 1 and replaces its
			// contents. currentStatus stays as it was.
			case 1001:
				toPage = 0;
				loadData(true);
				break;
			}
		}
	}

	/**
	 * @Fields currentStatus 当前加载状态
	 */
	private String currentStatus = "";
	
	/**
	 * @Fields STATUS_PullDown 下拉刷新
	 */
	private static final String STATUS_PullDown = "下拉刷新";
	
	/**
	 * @Fields STATUS_PullUp 上拉加载
	 */
	private static final String STATUS_PullUp = "上拉加载";
	
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Posted to the Handler, so the status, page reset and progress bar change happen on the
		// main thread before the load starts.
		handler.post(new Runnable() {

			@Override
			public void run() {
				currentStatus = STATUS_PullDown;
				toPage = 0;
				progressBar.setVisibility(View.VISIBLE);
				loadData(true);
			}
		});
	}
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				
				// Once every page is loaded no request is made. For example, with pageCount 3 and
				// toPage 3 it returns here.
				if(pageCount<=toPage)return;
				currentStatus = STATUS_PullUp;
								
				loadData(false);
			}
		});
	}
	
}
