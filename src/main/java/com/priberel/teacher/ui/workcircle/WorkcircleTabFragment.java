/*
 * Works like the stand-alone feed screen, with toPage, pageCount and loading driving paging from
 * the scroll listener. The tab also registers its menu, title and back handling with the host
 * TaskmsgActivity each time it is selected. A pending comment is tracked by element reference
 * rather than by list position. Any OK result other than 1006 reloads from the first page.
 */
package com.priberel.teacher.ui.workcircle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseTabFragment;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Work-circle feed as a tab of the main screen ("workcircle/getList", 20 a page, pulled down to
 * refresh and loaded further at the bottom), shown through WorkcircleAdapter, which calls back
 * setCommentWorkcircle and reloadData. The tab's menu posts text (WorkcircleSend) and opens the
 * favourites (WorkcircleCollection).
 */
public class WorkcircleTabFragment extends BaseTabFragment {

	private Handler handler;
	private SwipeRefreshLayout swipe_refresh;
	private ListView lv_workcircle;
	private WorkcircleAdapter adapter;
	private List<WorkcircleElement> elements;
	private int pageSize = 20;
	private int toPage = 0;
	private int pageCount = 0;
	private boolean loading = false;
	/**
	 * Holds the element object itself, and the position passed to setCommentWorkcircle is not
	 * stored.
	 */
	private WorkcircleElement commentElement;

	public static WorkcircleTabFragment newInstance(Context context) {
		WorkcircleTabFragment fragment = new WorkcircleTabFragment();
		// Kept until onCreateView replaces it with the inflated view's context.
		fragment.context = context;
		return fragment;
	}

	public WorkcircleTabFragment() {
		title = "工作圈";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_workcircle_tab, null);
		context = view.getContext();
		handler = new Handler();
		swipe_refresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		lv_workcircle = (ListView) view.findViewById(R.id.lv_workcircle);
		elements = new ArrayList<WorkcircleElement>();
		adapter = new WorkcircleAdapter(context, this);
		// The adapter gets this same list object, so loadData's in-place changes appear after
		// notifyDataSetChanged.
		adapter.setData(elements);
		lv_workcircle.setAdapter(adapter);

		swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadData();
			}
		});
		lv_workcircle.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// There is no header here, so totalItemCount > 0 means at least one element is in
				// the list. A load starts only when the bottom is visible, more pages remain and
				// no load is running.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& pageCount > toPage && !loading) {
					loadData(false);
				}
			}
		});
		loadData(true);
		return view;
	}

	@Override
	public void onSelect() {
		// Rebuilt on every selection, so the host's menu always shows this tab's two actions after
		// switching tabs.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("text", "发表文字");
		map.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, WorkcircleSend.class);
				intent.putExtra("mode", "text");
				startActivityForResult(intent, 1002);
			}
		});
		data.add(map);

		map = new HashMap<String, Object>();
		map.put("text", "我的收藏");
		map.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(context, WorkcircleCollection.class), 1004);
			}
		});
		data.add(map);

		((TaskmsgActivity) context).createMoreMenu(data);
		((TaskmsgActivity) context).changeTitle(title);
		((TaskmsgActivity) context).changeLeftIcon(false);
	}

	@Override
	public void onBackKey(int keyCode) {
		// 4 is the Android back key code; other keys are ignored.
		if (keyCode == 4) {
			((TaskmsgActivity) context).onBackKey();
		}
	}

	/**
	 * Remembers the item a comment is being written for, so the returned comment is added to it.
	 */
	public void setCommentWorkcircle(WorkcircleElement element, int position) {
		commentElement = element;
	}

	/**
	 * Loads the feed again from the first page.
	 */
	public void reloadData() {
		toPage = 0;
		loadData(true);
	}

	@SuppressWarnings("unchecked")
	private void loadData(final boolean clear) {
		// Set before the thread starts, so the scroll listener cannot start an overlapping load.
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> args = ServerHelper.createArgsMap(getApp(context), true);
					args.put("userId", null);
					args.put("pageSize", pageSize);
					// The server counts pages from 1, so after a reset to 0 the request is for
					// page 1.
					args.put("toPage", toPage + 1);
					args.put("favorite", 0);
					HashMap<String, Object> rtn = ServerHelper.RequestService("sys", "workcircle/getList", args, getApp(context));
					if (rtn.get("code").toString().equals("0")) {
						HashMap<String, Object> dataPage = (HashMap<String, Object>) rtn.get("dataPage");
						final int count = Integer.parseInt(dataPage.get("pageCount").toString());
						Object[] rows = (Object[]) dataPage.get("rows");
						final ArrayList<WorkcircleElement> dataList = Utility.CreateGson().fromJson(
								Utility.CreateGson().toJson(rows), new TypeToken<ArrayList<WorkcircleElement>>() {
								}.getType());
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Updated only after a successful response, so a failed page is
								// requested again on the next scroll.
								toPage = toPage + 1;
								pageCount = count;
								if (clear) {
									elements.clear();
								}
								if (dataList != null) {
									elements.addAll(dataList);
								}
								adapter.notifyDataSetChanged();
							}
						});
					} else {
						error = rtn.containsKey("message") ? "加载数据失败：" + rtn.get("message").toString() : "加载数据失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "加载数据失败：" + e.getMessage();
				} finally {
					final String finalError = error;
					// Clears the spinner and loading flag on every path, after any data runnable
					// posted earlier to the same handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							loading = false;
							swipe_refresh.setRefreshing(false);
							if (finalError != null) {
								ApplicationHelper.toastShort(context, finalError);
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == 1006) {
			// The comment arrives as the "data" extra and is appended to the remembered element's
			// own list.
			if (data != null && commentElement != null) {
				WorkcircleDiscuss discuss = (WorkcircleDiscuss) data.getSerializableExtra("data");
				if (commentElement.getDiscusses() == null) {
					commentElement.setDiscusses(new ArrayList<WorkcircleDiscuss>());
				}
				commentElement.getDiscusses().add(discuss);
				adapter.notifyDataSetChanged();
			}
		} else {
			// Covers 1002 (post sent) and 1004 (favourites) as well as any other request code.
			reloadData();
		}
	}
}
