/*
 * Lists the users who share network-disk content, filters them by name as the user types, and
 * opens a user's shares when a row is tapped. loadData fetches the list on a worker thread and
 * posts the parsed rows back through handler, which updates both the full copy in datas and the
 * shown copy in elements. search rebuilds elements from datas, and the adapter holds elements
 * itself, so each change to that list is followed by notifyDataSetChanged. Pull-down refresh
 * clears the search box and reloads, while push-up loading is gated by pageCount and toPage.
 */
package com.priberel.teacher.ui.netdisc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OtherShareActivity extends BaseActivity {

	private ProgressDialog pd;
	private SuperSwipeRefreshLayout swipe_refresh;
	private ListView listView;
	private TextView titleView;
	private ShareUserAdapter adapter;
	/**
	 * Every user returned by the server; the name filter reads from here.
	 */
	private List<NetDiskShareInfo> datas;
	/**
	 * The rows the adapter shows, a filtered subset of datas; item-click positions index this
	 * list.
	 */
	private List<NetDiskShareInfo> elements;
	private Handler handler;
	// header
	private ProgressBar headerProgressBar;
	private TextView headerTextView;
	private ImageView headerImageView;
	// footer
	private ProgressBar footerProgressBar;
	private TextView footerTextView;
	private ImageView footerImageView;

	private int pageSize = 20;
	/**
	 * Paging state read by load-more and scroll handling. Both start at 1 and neither is changed
	 * in this class, so pageCount > toPage stays false.
	 */
	private int toPage = 1;
	private int pageCount = 1;
	private String type;
	private EditText editSearch;
	private TextView txt_title;
	private Button bt_text;
	private TextView notice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_share_activity);

		swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		listView = (ListView) findViewById(R.id.listview);
		txt_title = (TextView) findViewById(R.id.txt_title);
		editSearch = (EditText) findViewById(R.id.et_search);
		datas = new ArrayList<NetDiskShareInfo>();
		elements = new ArrayList<NetDiskShareInfo>();
		handler = new Handler();
		// The type extra is used only as the screen title.
		type = getIntent().getStringExtra("type");
		txt_title.setText(type);
		adapter = new ShareUserAdapter(OtherShareActivity.this, elements);
		listView.setAdapter(adapter);
		// onSwipeRefresh builds the header and footer views whose fields its listeners use; no
		// pull can fire before onCreate returns.
		initSearchEdit();
		onSwipeRefresh();
		loadData(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Indexes elements, not datas, so a tap on a filtered list opens the user actually
				// shown. The title passed on is the creator's name followed by a share suffix.
				NetDiskShareInfo info = elements.get(arg2);
				Intent intent = new Intent(OtherShareActivity.this,
						MyShareActivity.class);
				intent.putExtra("create_uid", info.getCreate_uid());
				intent.putExtra("type", info.getCreate_name() + "的共享");
				startActivity(intent);

			}
		});
	}

	private void loadData(final boolean isClear) {

		// The dialog is shown through the same handler that later dismisses it. That handler runs
		// its queue in order, so the show is queued ahead of any dismiss posted by the worker.
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(OtherShareActivity.this);
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> map = ServerHelper
							.createArgsMap(app, true);
					Utility.DebugMsg("获得信息列表服务："
							+ Utility.CreateGson().toJson(map, map.getClass()));
					final HashMap<String, Object> resMap = ServerHelper
							.RequestService("netdisk",
									"personal/listSharePerson", map, app);
					if (resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								try {
									UIHelper.dismissLoadingDialog(pd,
											OtherShareActivity.this);
									Gson gson = Utility.CreateGson();
									java.lang.reflect.Type listUserType = new TypeToken<ArrayList<NetDiskShareInfo>>() {
									}.getType();
									// rows arrives as an Object[]. It is written back to JSON and
									// read again with a TypeToken to get typed NetDiskShareInfo
									// objects. A missing or differently typed rows value throws
									// and is only logged, and the lists are left unchanged.
									String rows = gson.toJson(
											(Object[]) resMap.get("rows"));
									ArrayList<NetDiskShareInfo> response = gson
											.fromJson(rows, listUserType);
									// true replaces both lists and false appends. The response is
									// added to elements unfiltered, even while a search term is
									// typed.
									if (isClear) {
										datas.clear();
										elements.clear();
									}
									datas.addAll(response);
									elements.addAll(response);
									adapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										OtherShareActivity.this);
								// A failure code shows an alert only when the server sent a
								// non-null message; otherwise only the dialog is closed.
								if (resMap.containsKey("message") && resMap.get("message") != null) {
									Utility.DebugMsg(resMap.get("message")
											.toString());
									ApplicationHelper.Alert(
											OtherShareActivity.this, resMap
													.get("message").toString());
								}
							}
						});
					}
				} catch (final Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Network or parsing errors on the worker thread close the dialog and
							// show the exception message as a toast.
							UIHelper.dismissLoadingDialog(pd,
									OtherShareActivity.this);
							ApplicationHelper.toastShort(OtherShareActivity.this,e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	private void initSearchEdit() {
		final ImageView delete = (ImageView) this.findViewById(R.id.delete);
		Drawable drawable = getResources().getDrawable(
				android.R.drawable.ic_search_category_default);
		// setCompoundDrawables draws only with bounds set. Each side is the minimum size minus
		// half of it, so a 48-pixel icon becomes 24, and a 47-pixel one becomes 47 - 23 = 24.
		drawable.setBounds(0, 0, drawable.getMinimumWidth()
				- drawable.getMinimumWidth() / 2, drawable.getMinimumHeight()
				- drawable.getMinimumHeight() / 2);
		editSearch.setCompoundDrawables(drawable, null, null, null);
		editSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A blank or whitespace-only box shows every user and hides the clear button.
				// Otherwise the untrimmed text is the key, so "ab " matches only names containing
				// "ab" followed by a space.
				String temp = editSearch.getText().toString().trim();
				if (temp.equals("")) {
					search(null);
					delete.setVisibility(View.GONE);
				} else {
					delete.setVisibility(View.VISIBLE);
					search(editSearch.getText().toString());
				}
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which restores the full list.
				editSearch.setText("");
			}
		});
	}

	private void search(final String key) {
		// Matching is a case-sensitive substring test on create_name; a null or empty key copies
		// every user back.
		elements.clear();
		if (!TextUtils.isEmpty(key)) {
			for (NetDiskShareInfo se : datas) {
				if (se.getCreate_name().contains(key)) {
					elements.add(se);
				}
			}
		} else {
			elements.addAll(datas);
		}
		adapter.notifyDataSetChanged();
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void onSwipeRefresh() {
		swipe_refresh
				.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
					@Override
					public void onRefresh() {
						headerTextView.setText("正在刷新");
						headerProgressBar.setVisibility(View.GONE);
						headerProgressBar.setVisibility(View.VISIBLE);
						// Clearing the search box first makes the watcher reset elements from
						// datas before the reload replaces both lists.
						editSearch.setText("");
						loadData(true);
						// The spinner stops at once, without waiting for the request; the loading
						// dialog covers the wait.
						swipe_refresh.setRefreshing(false);
						headerProgressBar.setVisibility(View.GONE);
					}

					@Override
					public void onPullEnable(boolean enable) {
						headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
						headerImageView.setVisibility(View.VISIBLE);
						headerImageView.setRotation(enable ? 180 : 0);
					}

					@Override
					public void onPullDistance(int distance) {
					}
				});
		swipe_refresh.setHeaderView(createHeaderView());
		swipe_refresh.setFooterView(createFooterView());
		swipe_refresh
				.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
					@Override
					public void onLoadMore() {
						footerTextView.setText("正在加载...");
						footerImageView.setVisibility(View.GONE);
						footerProgressBar.setVisibility(View.VISIBLE);
						footerImageView.setVisibility(View.VISIBLE);
						footerProgressBar.setVisibility(View.GONE);
						// More rows are fetched and appended only while pages remain. With
						// pageCount and toPage as initialised, the gesture only resets the footer.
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
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int b,
					int c) {
				// Pull-to-refresh stays enabled while the first row sits at the top. Elsewhere the
				// layout is enabled only while more pages remain, which also decides whether a
				// push can load more.
				View fview = view.getChildAt(firstVisibleItem);
				if (firstVisibleItem == 0
						&& (fview == null || fview.getTop() == 0)) {
					swipe_refresh.setEnabled(true);
					return;
				}
				if (pageCount > toPage) {
					swipe_refresh.setEnabled(true);
				} else {
					swipe_refresh.setEnabled(false);
				}
			}
		});
	}

	private View createFooterView() {
		View view = LayoutInflater.from(swipe_refresh.getContext()).inflate(
				R.layout.pull_refresh_footer, null);
		footerProgressBar = (ProgressBar) view
				.findViewById(R.id.footer_pb_view);
		footerImageView = (ImageView) view.findViewById(R.id.footer_image_view);
		footerTextView = (TextView) view.findViewById(R.id.footer_text_view);
		footerProgressBar.setVisibility(View.GONE);
		footerImageView.setVisibility(View.VISIBLE);
		footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
		footerTextView.setText("上拉加载更多...");
		return view;
	}

	private View createHeaderView() {
		View view = LayoutInflater.from(swipe_refresh.getContext()).inflate(
				R.layout.pull_refresh_head, null);
		headerProgressBar = (ProgressBar) view.findViewById(R.id.pb_view);
		headerTextView = (TextView) view.findViewById(R.id.text_view);
		headerTextView.setText("下拉刷新");
		headerImageView = (ImageView) view.findViewById(R.id.image_view);
		headerImageView.setVisibility(View.VISIBLE);
		headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
		headerProgressBar.setVisibility(View.GONE);
		return view;
	}

	public void onToolButtonClick(View v) {
		switch (v.getId()) {
		// The back button finishes the activity; other ids are ignored.
		case R.id.btn_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackKey() {
		this.finish();
	}

}
