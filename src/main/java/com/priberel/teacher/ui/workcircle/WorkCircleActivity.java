/*
 * Drives the feed with loadData, which fetches one page on a worker thread and applies it on the
 * UI thread. The toPage, pageCount and loading fields are read by the scroll listener to decide
 * when to fetch the next page. Unread praise and comment messages are read from the local message
 * database by showPushMsgs into a header bar. onActivityResult sorts returning screens by request
 * code: 1006 adds a written comment in place, a photo selection opens the post screen, 1003
 * recounts unread messages, and any other OK result reloads the feed.
 */
package com.priberel.teacher.ui.workcircle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.photoselector.model.PhotoModel;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作圈: the work-circle feed ("workcircle/getList", 20 a page, pulled down to refresh and
 * loaded further at the bottom), with a bar for unread praise and comment messages
 * (WorkcirclePush) and a menu to post text or pictures (WorkcircleSend) and to open the
 * favourites (WorkcircleCollection). AppWorkCircleAdapter calls back setCommentWorkcircle and
 * reloadData.
 */
public class WorkCircleActivity extends BaseActivity {

	private Handler handler;
	private SwipeRefreshLayout swipe_refresh;
	private ListView lv_workcircle;
	private TextView tv_newmsg;
	private List<WorkcircleElement> elements;
	private AppWorkCircleAdapter adapter;
	/**
	 * Sent to WorkcirclePush as a Serializable extra, so it must stay an ArrayList.
	 */
	private ArrayList<Msg> pushMsgs = new ArrayList<Msg>();
	private int pageSize = 20;
	/**
	 * Number of pages loaded so far; 0 means nothing has loaded yet.
	 */
	private int toPage = 0;
	private int pageCount = 0;
	private boolean loading = false;
	/**
	 * -1 means no comment is pending.
	 */
	private int commentPosition = -1;
	private List<Map<String, Object>> moreMenuList;
	private PopupWindow popMoreMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workcircle_main);
		handler = new Handler();
		pageTitle = "工作圈";
		((TextView) findViewById(R.id.txt_title)).setText(pageTitle);

		swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		lv_workcircle = (ListView) findViewById(R.id.lv_workcircle);
		// Inflated with attachToRoot false so the list view owns the header through addHeaderView.
		View header = LayoutInflater.from(this).inflate(R.layout.workcircle_newmsg_head, lv_workcircle, false);
		tv_newmsg = (TextView) header.findViewById(R.id.tv_newmsg);
		tv_newmsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WorkCircleActivity.this, WorkcirclePush.class);
				intent.putExtra("appmsg", (Serializable) pushMsgs);
				startActivityForResult(intent, 1003);
			}
		});
		// The header is not selectable, and it counts toward the list's totalItemCount.
		lv_workcircle.addHeaderView(header, null, false);

		elements = new ArrayList<WorkcircleElement>();
		adapter = new AppWorkCircleAdapter(this, elements);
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
				// The last row is in view and more pages remain.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& pageCount > toPage && !loading) {
					loadData(false);
				}
			}
		});

		initMoreMenu();
		showPushMsgs();
		loadData(true);
	}

	private void initMoreMenu() {
		List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("text", "发表文字");
		item.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WorkCircleActivity.this, WorkcircleSend.class);
				intent.putExtra("mode", "text");
				startActivityForResult(intent, 1002);
			}
		});
		menuList.add(item);

		item = new HashMap<String, Object>();
		item.put("text", "发表图片");
		item.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The photos chosen come back through onActivityResult under the PhotoSelector
				// request code.
				MediaHelper.SelectorPhoto(WorkCircleActivity.this, 9, true);
			}
		});
		menuList.add(item);

		item = new HashMap<String, Object>();
		item.put("text", "我的收藏");
		item.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(WorkCircleActivity.this, WorkcircleCollection.class), 1004);
			}
		});
		menuList.add(item);
		createMoreMenu(menuList);
	}

	/**
	 * Shows the count of unread praise and comment messages above the feed.
	 */
	private void showPushMsgs() {
		// Cleared first so the count reflects only this query; if the query throws, the list stays
		// empty and the bar is hidden.
		pushMsgs.clear();
		try {
			// Selects the current user's praise and comment messages whose View_status is 0,
			// newest first.
			List<Msg> list = DBHelper.getSession(this, true).getMsgDao().queryBuilder()
					.where(MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
							MsgDao.Properties.App_code.in("sys_workcircle_praise", "sys_workcircle_discuss"),
							MsgDao.Properties.View_status.eq(0))
					.orderDesc(MsgDao.Properties.Msg_time).list();
			pushMsgs.addAll(list);
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		if (pushMsgs.size() > 0) {
			tv_newmsg.setText(pushMsgs.size() + "条新消息");
			tv_newmsg.setVisibility(View.VISIBLE);
		} else {
			tv_newmsg.setVisibility(View.GONE);
		}
	}

	/**
	 * Remembers which item a comment is being written for, so the returned comment is added to it.
	 */
	public void setCommentWorkcircle(int position) {
		commentPosition = position;
	}

	/**
	 * Loads the feed again from the first page.
	 */
	public void reloadData() {
		// Elements are cleared only when the first page arrives, so the old feed stays visible
		// while it loads.
		toPage = 0;
		loadData(true);
	}

	@SuppressWarnings("unchecked")
	private void loadData(final boolean clear) {
		// Set on the UI thread before the thread starts, so further scroll callbacks cannot start
		// a second load.
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
					args.put("userId", null);
					args.put("pageSize", pageSize);
					// The server's pages start at 1 while toPage counts loaded pages, so toPage 0
					// requests page 1.
					args.put("toPage", toPage + 1);
					args.put("favorite", 0);
					HashMap<String, Object> rtn = ServerHelper.RequestService("sys", "workcircle/getList", args, app);
					if (rtn.get("code").toString().equals("0")) {
						HashMap<String, Object> dataPage = (HashMap<String, Object>) rtn.get("dataPage");
						final int count = Integer.parseInt(dataPage.get("pageCount").toString());
						Object[] rows = (Object[]) dataPage.get("rows");
						// Re-serialises the untyped rows to JSON and parses them again to get
						// typed WorkcircleElement objects.
						final ArrayList<WorkcircleElement> dataList = Utility.CreateGson().fromJson(
								Utility.CreateGson().toJson(rows), new TypeToken<ArrayList<WorkcircleElement>>() {
								}.getType());
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Paging state changes only here, after a successful response, so
								// a failed load leaves it unchanged and the next scroll to the
								// bottom retries the same page.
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
					// Runs on every path, and on success it is posted after the data runnable on
					// the same handler, so loading is cleared only after the new rows are in the
					// list.
					handler.post(new Runnable() {
						@Override
						public void run() {
							loading = false;
							swipe_refresh.setRefreshing(false);
							if (finalError != null) {
								ApplicationHelper.toastShort(WorkCircleActivity.this, finalError);
							}
						}
					});
				}
			}
		}).start();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed screens change nothing, including the comment screen.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == 1006) {
			// The comment just written, for the item recorded by setCommentWorkcircle.
			if (data != null && commentPosition >= 0 && commentPosition < elements.size()) {
				WorkcircleDiscuss discuss = (WorkcircleDiscuss) data.getSerializableExtra("data");
				WorkcircleElement element = elements.get(commentPosition);
				if (element.getDiscusses() == null) {
					element.setDiscusses(new ArrayList<WorkcircleDiscuss>());
				}
				element.getDiscusses().add(discuss);
				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
			if (data == null || data.getExtras() == null) {
				return;
			}
			List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
			if (photos == null || photos.isEmpty()) {
				return;
			}
			// Only the original file paths are passed on; the post screen is opened under 1002,
			// whose OK result later reloads the feed.
			String[] pics = new String[photos.size()];
			for (int i = 0; i < photos.size(); i++) {
				pics[i] = photos.get(i).getOriginalPath();
			}
			Intent intent = new Intent(this, WorkcircleSend.class);
			intent.putExtra("mode", "img");
			intent.putExtra("pic", pics);
			startActivityForResult(intent, 1002);
		} else if (requestCode == 1003) {
			showPushMsgs();
		} else {
			// A post was sent, or a detail, person, link or favourites screen may have changed the
			// feed.
			reloadData();
		}
	}

	@Override
	public void createMoreMenu(List<Map<String, Object>> menuList) {
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		// With an empty menu the button stays invisible and no popup is built.
		if (menuList.size() == 0) {
			return;
		}
		View popView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
		ListView lvMenu = (ListView) popView.findViewById(R.id.list_moremenu);
		moreMenuList = menuList;
		lvMenu.setAdapter(new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu,
				new String[] { "img", "text" }, new int[] { R.id.img_mormenu, R.id.txt_mormenu }));
		lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((View.OnClickListener) moreMenuList.get(position).get("onClick")).onClick(view);
				popMoreMenu.dismiss();
			}
		});
		popMoreMenu = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable with a background set, so a touch outside the popup
		// dismisses it.
		popMoreMenu.setFocusable(true);
		popMoreMenu.setOutsideTouchable(true);
		popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
		btnMore.setVisibility(View.VISIBLE);
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		} else if (view.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(view, 0, 0);
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		finish();
	}
}
