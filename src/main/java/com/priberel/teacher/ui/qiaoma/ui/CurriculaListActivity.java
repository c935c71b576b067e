/*
 * Shows the curricula of one kind (main, resource or micro, chosen with three toggle buttons) and
 * opens CourseListActivity for a tapped row. loadData shows a loading dialog and asks MsgUtil for
 * the list of the selected kind. The Receiver parses the broadcast reply, refills the shared
 * elements list and requests thumbnails for the first rows. Each thumbnail request runs as its own
 * ClientThread, and its reply reaches onMsg, which stores the image on the matching Curricula on
 * the main thread. The list adapter, the grid adapter and both item click handlers all read the
 * same elements instance.
 */
package com.priberel.teacher.ui.qiaoma.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.qiaoma.bean.Curricula;
import com.priberel.teacher.ui.qiaoma.msg.GetImgB64;
import com.priberel.teacher.ui.qiaoma.msg.GetImgB64Ret;
import com.priberel.teacher.ui.qiaoma.msg.ListCurriculaRet;
import com.priberel.teacher.ui.qiaoma.msg.Response;
import com.priberel.teacher.ui.qiaoma.server.ClientMsgListener;
import com.priberel.teacher.ui.qiaoma.server.ClientThread;
import com.priberel.teacher.ui.qiaoma.server.MsgUtil;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing curricula of one kind; the list request goes out through MsgUtil and its reply
 * arrives as a "com.priberel.teacher.msgRet" broadcast, while thumbnails come back through onMsg
 * from ClientThread.
 */
public class CurriculaListActivity extends BaseActivity implements
		ClientMsgListener {
	private Button btn_back;
	private Button btn_ok;
	private TextView txt_title;
	/**
	 * Created in onCreate on the main thread, so posted tasks run there; used for UI updates and
	 * for the staggered thumbnail requests.
	 */
	private Handler handler;
	private ToggleButton tb_main;
	private ToggleButton tb_wei;
	private ToggleButton tb_resource;
	private int selectType; // 0：主课，1：资源，2：微课
	private TextView notice;
	private ListView listView;
	private GridView gridView;
	/**
	 * One list instance handed to both adapters; replies refill it in place with clear and addAll
	 * so the adapters keep seeing the current data.
	 */
	private List<Curricula> elements;
	private CurriculaGridAdapter gridAdapter;
	private CurriculaListAdapter adapter;
	/**
	 * The first visible position when a touch scroll begins, compared with start once scrolling
	 * stops to tell whether the window moved.
	 */
	private int lastSatrt;
	/**
	 * start and end bound the visible rows as a half-open range [start, end) that getThumbnails
	 * walks.
	 */
	private int start;
	private int end;
	private Receiver receiver;
	/**
	 * Sent to CourseListActivity as the "type" extra and always set together with selectType.
	 */
	private int curType;

	/**
	 * Taken from the launching intent's "class_type" extra (0 when absent) and passed on unchanged
	 * to CourseListActivity.
	 */
	private int curClass_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_curricula_list);
		tb_main = (ToggleButton) this.findViewById(R.id.tb_main);
		tb_wei = (ToggleButton) this.findViewById(R.id.tb_wei);
		tb_resource = (ToggleButton) this.findViewById(R.id.tb_resource);
		listView = (ListView) findViewById(R.id.listview);
		gridView = (GridView) findViewById(R.id.gridview);
		btn_back = (Button) findViewById(R.id.btn_ok);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		notice = (TextView) this.findViewById(R.id.notice);
		txt_title = (TextView) this.findViewById(R.id.txt_title);
		handler = new Handler();
		elements = new ArrayList<Curricula>();

		curClass_type = this.getIntent().getIntExtra("class_type", 0);

		btn_ok.setText("刷新");

		pageTitle = "课程列表";
		txt_title.setText(pageTitle);

		// Matches the default selectType of 0, so the first load and the checked tab agree.
		tb_main.setChecked(true);
		// Registered before the first request so the list reply broadcast cannot arrive unheard.
		initReceiver();
		// Adapters are attached to the empty list first; the reply only has to refill elements and
		// notify.
		onListClick();
		loadData();

	}

	private void loadData() {

		// The dialog is posted to the main loop while the request goes out at once; the Receiver
		// dismisses it when any reply broadcast arrives.
		handler.post(new Runnable() {

			@Override
			public void run() {
				DialogHelper.dialogLoading(handler, CurriculaListActivity.this,
						"数据加载中...");
			}
		});

		MsgUtil.GetListCurricula(this, selectType);

	}

	/** 跳转按钮事件 **/
	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			onBackKey();
		} else if (view.getId() == R.id.btn_ok) {
			loadData();
		}
	}

	public void onCourseClick(View view) {
		if (view.getId() == R.id.tb_main) {
			onMainClassTb();
		} else if (view.getId() == R.id.tb_wei) {
			onMicroClassTb();
		} else if (view.getId() == R.id.tb_resource) {
			onResourceTb();
		}
	}

	private void onMainClassTb() {
		// changed is true only when another tab was checked, so tapping the tab that is already
		// active reloads nothing.
		boolean changed = tb_wei.isChecked() ? true : false;
		changed = changed ? true : tb_resource.isChecked();
		// A ToggleButton flips its own state before the click handler runs, so the tapped tab is
		// re-checked here and the other two are cleared, keeping exactly one checked.
		tb_main.setChecked(true);
		tb_wei.setChecked(false);
		tb_resource.setChecked(false);
		if (changed) {
			selectType = 0;
			curType = 0;
			// Every tab switch shows the list view and hides the grid.
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			loadData();
		}

	}

	private void onMicroClassTb() {
		boolean changed = tb_main.isChecked() ? true : false;
		changed = changed ? true : tb_resource.isChecked();
		tb_main.setChecked(false);
		tb_wei.setChecked(true);
		tb_resource.setChecked(false);

		if (changed) {
			selectType = 2;
			curType = 2;
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			loadData();
		}

	}

	private void onResourceTb() {
		boolean changed = tb_main.isChecked() ? true : false;
		changed = changed ? true : tb_wei.isChecked();

		tb_main.setChecked(false);
		tb_wei.setChecked(false);
		tb_resource.setChecked(true);

		if (changed) {
			selectType = 1;
			curType = 1;
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			loadData();
		}
	}

	private void onListClick() {
		adapter = new CurriculaListAdapter(this, elements);
		listView.setAdapter(adapter);

		gridAdapter = new CurriculaGridAdapter(this, elements);
		gridView.setAdapter(gridAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes elements directly, which holds because the list adapter
				// renders elements in order.
				Curricula cur = elements.get(position);

				Intent intent = new Intent(CurriculaListActivity.this,
						CourseListActivity.class);
				intent.putExtra("id", cur.getId());
				intent.putExtra("name", cur.getName());
				intent.putExtra("type", curType);
				intent.putExtra("class_type", curClass_type);
				startActivity(intent);
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					if (lastSatrt < start) {
						Utility.DebugMsg("listview 下滑");

						getThumbnails();
					} else if (lastSatrt > start) {
						Utility.DebugMsg("listview 上滑");
						getThumbnails();
					} else {
						Utility.DebugMsg("listview 滑动");
					}
				} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					lastSatrt = start;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Called continuously while scrolling, so start and end always describe the rows
				// on screen.
				start = firstVisibleItem;// 首先读取第一页可见项最前的位置（序号）
				end = start + visibleItemCount;// 读取末尾位置
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Curricula cur = elements.get(position);

				Intent intent = new Intent(CurriculaListActivity.this,
						CourseListActivity.class);
				intent.putExtra("id", cur.getId());
				intent.putExtra("name", cur.getName());
				intent.putExtra("type", curType);
				intent.putExtra("class_type", curClass_type);
				startActivity(intent);
			}
		});

	}

	/** 加载缩略图 */
	private void getThumbnails() {

		try {
			// Only rows with no thumbnail yet and a non-empty image code get a request, so rows
			// that already have images cost nothing.
			Utility.DebugMsg("start:" + start + " end:" + end);

			int times = 0;

			for (int i = start; i < end; i++) {
				Curricula cur = elements.get(i);

				if (cur.getThumbnail() == null
						&& !TextUtils.isEmpty(cur.getImg())) {
					try {
						final GetImgB64 msg = new GetImgB64(app.QIAOMA_TOKEN);

						msg.setCode(cur.getImg());
						// Requests are spread 100 ms apart by counting only the rows that need
						// one: the first starts at once, the second after 100 ms, the third after
						// 200 ms.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// Each request runs on its own thread and reports back through
								// onMsg on this activity.
								ClientThread client = new ClientThread(
										app.boxServerAddress,
										CurriculaListActivity.this, msg);
								new Thread(client).start();

							}
						}, times++ * 100);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			// If elements is shorter than end, get throws here and the loop stops, but rows
			// already scheduled are still requested.
			e.printStackTrace();
		}

	}

	/** 注册广播监听 **/
	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priberel.teacher.msgRet");
		registerReceiver(receiver, filter);

	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread.
	 */
	public class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Replies are handled only while this screen is on top; otherwise the broadcast is
				// dropped.
				if (app.getTopActivity() instanceof CurriculaListActivity) {

					String msg = intent.getAction();
					String args = intent.getStringExtra("args");
					if (msg.equals("com.priberel.teacher.msgRet")) {
						DialogHelper.dismissLoading();
						Gson gson = Utility.CreateGson();
						// The reply is parsed first as a plain Response to read its code and type,
						// and then again as the concrete reply class.
						Response ret = gson.fromJson(args, Response.class);
						if (ret.getCode() == 0) {
							if (ret.getType().equals("ListCurriculaRet")) {
								ListCurriculaRet curRet = gson.fromJson(args,
										ListCurriculaRet.class);
								if (curRet.getCurList() != null) {
									// A reply with a null list leaves the current rows untouched.
									elements.clear();
									elements.addAll(curRet.getCurList());
									handler.post(new Runnable() {

										@Override
										public void run() {
											adapter.notifyDataSetChanged();
											if (elements.size() > 0) {
												notice.setVisibility(View.GONE);
											} else {
												notice.setVisibility(View.VISIBLE);
											}
										}
									});

									// The first thumbnail window is rows 0 to 8, shrunk to the
									// list size: with 5 curricula, end becomes 5.
									start = 0;
									end = 9;

									if (elements.size() < end) {
										end = elements.size();
									}

									getThumbnails();
								}

							}
						} else {
							// On a non-zero code, the server message is shown as a toast when it
							// has text; an empty message shows nothing.
							if (!TextUtils.isEmpty(ret.getMessage())) {
								Toast.makeText(CurriculaListActivity.this,
										ret.getMessage(), Toast.LENGTH_SHORT)
										.show();
							}
						}

					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

	/** 销毁接收器 **/
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public void onBackKey() {
		// Always reports RESULT_OK with an empty result intent to the caller.
		Intent result = new Intent();
		setResult(RESULT_OK, result);

		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is consumed here so it takes the same path as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackKey();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/** 客户端消息回调 */
	@Override
	public void onMsg(String msg) {
		// Called from ClientThread; elements is read on the main thread through a posted task,
		// where it is also updated.
		Response ret = Utility.CreateGson().fromJson(msg, Response.class);
		if (ret.getCode() == 0) {
			// Replies of any other type, or with a non-zero code, are ignored.
			if (ret.getType().equals("GetImgB64Ret")) {
				final GetImgB64Ret bRet = Utility.CreateGson().fromJson(msg,
						GetImgB64Ret.class);

				if (!TextUtils.isEmpty(bRet.getImg())) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							// The reply is matched to a row by image code; only the first matching
							// row receives the image, and only the list adapter is refreshed.
							for (Curricula cur : elements) {

								if (!TextUtils.isEmpty(cur.getImg())
										&& cur.getImg().equals(bRet.getImgCode())) {
									cur.setThumbnail(bRet.getImg());

									adapter.notifyDataSetChanged();

									break;
								}
							}
						}
					});
				}
			}
		}

	}
}
