/*
 * Shows the task home screen as two panels, one for received tasks and one for sent tasks. Each
 * panel has four circular progress bars, and each bar shows one status count against that panel's
 * total. onCreate wires the views and starts loadData, then selects the receive panel and sets up
 * a one-item "more" action. loadData fetches all counts on a worker thread and posts the view
 * updates through the main-thread handler; onRestart calls it again so the counts refresh. Tapping
 * a bar, tapping a title, or long-pressing a toggle calls openList, which opens TaskListActivity
 * with a panel type and a status code.
 */
package com.priberel.teacher.ui.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.widget.CircleProgressBar;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskHomeActivity extends BaseActivity {

	// UIObject
	PopupWindow popMoreMenu;
	/**
	 * Set only when createMoreMenu gets two or more items; the popup's item click reads each row's
	 * "onClick" from it by position.
	 */
	List<Map<String, Object>> moreMenuList;
	LinearLayout ll_receive, ll_send;
	TextView tv_receive_title, tv_send_title;
	/**
	 * loadData feeds the cs bars the timeout count, cl the doing count, wc the finish count and qx
	 * the cancel count; the send bars follow the same pattern.
	 */
	CircleProgressBar pb_receive_cs, pb_receive_cl, pb_receive_wc, pb_receive_qx;
	CircleProgressBar pb_send_cs, pb_send_cl, pb_send_wc, pb_send_qx;
	ToggleButton tb_receive, tb_send;

	// Handler
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_home);

		handler = new Handler();

		// find object

		((TextView) findViewById(R.id.txt_title)).setText("任务安排");

		// create UIObject for every circle
		ll_receive = (LinearLayout) findViewById(R.id.ll_receive);
		ll_send = (LinearLayout) findViewById(R.id.ll_send);
		tv_receive_title = (TextView) findViewById(R.id.tv_receive_title);
		tv_send_title = (TextView) findViewById(R.id.tv_send_title);
		pb_receive_cs = (CircleProgressBar) findViewById(R.id.pb_receive_cs);
		pb_receive_cl = (CircleProgressBar) findViewById(R.id.pb_receive_cl);
		pb_receive_wc = (CircleProgressBar) findViewById(R.id.pb_receive_wc);
		pb_receive_qx = (CircleProgressBar) findViewById(R.id.pb_receive_qx);
		pb_send_cs = (CircleProgressBar) findViewById(R.id.pb_send_cs);
		pb_send_cl = (CircleProgressBar) findViewById(R.id.pb_send_cl);
		pb_send_wc = (CircleProgressBar) findViewById(R.id.pb_send_wc);
		pb_send_qx = (CircleProgressBar) findViewById(R.id.pb_send_qx);
		tb_receive = (ToggleButton) findViewById(R.id.tb_receive);
		tb_send = (ToggleButton) findViewById(R.id.tb_send);
		// Each bar opens the list filtered by its own panel and status code, so each gets its own
		// listener.
		pb_receive_cs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openList("receive", "cs");
			}
		});
		pb_receive_cl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openList("receive", "cl");
			}
		});
		pb_receive_wc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openList("receive", "wc");
			}
		});
		pb_receive_qx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openList("receive", "qx");
			}
		});
		pb_send_cs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openList("send", "cs");
			}
		});
		pb_send_cl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openList("send", "cl");
			}
		});
		pb_send_wc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openList("send", "wc");
			}
		});
		pb_send_qx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openList("send", "qx");
			}
		});
		// Each status uses the same color in both panels.
		pb_receive_cs.setFrontLineColor(Color.parseColor("#FF5757"));
		pb_send_cs.setFrontLineColor(Color.parseColor("#FF5757"));
		pb_receive_cl.setFrontLineColor(Color.parseColor("#6391E7"));
		pb_send_cl.setFrontLineColor(Color.parseColor("#6391E7"));
		pb_receive_wc.setFrontLineColor(Color.parseColor("#2FB449"));
		pb_send_wc.setFrontLineColor(Color.parseColor("#2FB449"));
		pb_receive_qx.setFrontLineColor(Color.DKGRAY);
		pb_send_qx.setFrontLineColor(Color.DKGRAY);

		// Returning true consumes the long press, so no ordinary click follows it.
		tb_receive.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				openList("receive", "");
				return true;
			}
		});
		tb_send.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				openList("send", "");
				return true;
			}
		});

		// loadData returns at once, so the receive panel is selected while the counts are still
		// loading.
		loadData();
		onReceiveButtonClick(null);

		// hardcode:
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// With exactly one item, createMoreMenu takes its single-item branch: btn_more shows
		// icon_add and launches AddTaskActivity directly, and no popup is built.
		Map<String, Object> item;
		item = new HashMap<String, Object>();
		item.put("img", R.drawable.icon_add);
		item.put("text", "安排任务");
		item.put("onClick", new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.launchActivity(TaskHomeActivity.this, AddTaskActivity.class);
			}
		});
		list.add(item);
		createMoreMenu(list);

	}

	private void loadData() {
		// The dialog is shown on the UI thread before the worker starts, and it is dismissed in
		// the worker's finally block.
		final ProgressDialog pd = UIHelper.showLoadingDialog(TaskHomeActivity.this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String err = null;
				try {
					HashMap<String, Object> ret = ServerHelper.RequestService("task", "getCount",
							ServerHelper.createArgsMap(app, true), app);

					// Each count is read with toString and Integer.parseInt, so a missing key or
					// non-integer text such as "12.0" throws and ends in the failure toast.
					if (ret.get("code").toString().equals("0")) {
						// update UI
						int receive_total = Integer.parseInt(ret.get("receiveCount").toString());
						int receive_wc = Integer.parseInt(ret.get("receiveFinishCount").toString());
						int receive_qx = Integer.parseInt(ret.get("receiveCancelCount").toString());
						int receive_cl = Integer.parseInt(ret.get("receiveDoingCount").toString());
						int receive_cs = Integer.parseInt(ret.get("receiveTimeoutCount").toString());
						int send_total = Integer.parseInt(ret.get("sendCount").toString());
						int send_wc = Integer.parseInt(ret.get("sendFinishCount").toString());
						int send_qx = Integer.parseInt(ret.get("sendCancelCount").toString());
						int send_cl = Integer.parseInt(ret.get("sendDoingCount").toString());
						int send_cs = Integer.parseInt(ret.get("sendTimeoutCount").toString());
						// Each bar takes its panel total as maximum and its status count as
						// progress; for example, a total of 10 and a timeout count of 3 fill 3/10
						// of the cs ring and label it "3".
						handler.post(new Runnable() {
							@Override
							public void run() {
								tv_receive_title.setText("至今，共收到了" + receive_total + "个任务");
								tv_send_title.setText("至今，共发送了" + send_total + "个任务");

								pb_receive_cs.setMaxProgress(receive_total);
								pb_receive_cs.setProgress(receive_cs);
								pb_receive_cs.setText("" + receive_cs);
								pb_receive_cl.setMaxProgress(receive_total);
								pb_receive_cl.setProgress(receive_cl);
								pb_receive_cl.setText("" + receive_cl);
								pb_receive_wc.setMaxProgress(receive_total);
								pb_receive_wc.setProgress(receive_wc);
								pb_receive_wc.setText("" + receive_wc);
								pb_receive_qx.setMaxProgress(receive_total);
								pb_receive_qx.setProgress(receive_qx);
								pb_receive_qx.setText("" + receive_qx);
								pb_send_cs.setMaxProgress(send_total);
								pb_send_cs.setProgress(send_cs);
								pb_send_cs.setText("" + send_cs);
								pb_send_cl.setMaxProgress(send_total);
								pb_send_cl.setProgress(send_cl);
								pb_send_cl.setText("" + send_cl);
								pb_send_wc.setMaxProgress(send_total);
								pb_send_wc.setProgress(send_wc);
								pb_send_wc.setText("" + send_wc);
								pb_send_qx.setMaxProgress(send_total);
								pb_send_qx.setProgress(send_qx);
								pb_send_qx.setText("" + send_qx);
							}
						});
					} else {
						err = "加载数据失败";
					}

				} catch (Exception e) {
					Utility.DebugError(e);
					err = "加载数据失败";
				} finally {
					// Runs in finally, so the dialog closes in every outcome; the toast appears
					// only when err was set.
					final String finalError = err;
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, TaskHomeActivity.this);
							if (finalError != null) {
								ApplicationHelper.toastShort(TaskHomeActivity.this, "加载数据失败");
							}
						}
					});
				}

			}
		}).start();

	}

	// 切换显示界面
	public void onReceiveButtonClick(View view) {
		// Both toggles and both panels are set explicitly, so exactly one toggle is checked and
		// one panel is visible, whatever state they held before.
		tb_receive.setChecked(true);
		tb_send.setChecked(false);
		ll_send.setVisibility(View.GONE);
		ll_receive.setVisibility(View.VISIBLE);
	}

	// 切换显示界面
	public void onSendButtonClick(View view) {
		tb_receive.setChecked(false);
		tb_send.setChecked(true);
		ll_receive.setVisibility(View.GONE);
		ll_send.setVisibility(View.VISIBLE);
	}

	/**
	 * Picks one of three layouts by item count: nothing for zero items, a direct button for one,
	 * and a popup list for two or more.
	 */
	@Override
	public void createMoreMenu(List<Map<String, Object>> menuItems) {
		// 初始化更多操作按钮
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		// The button is reset to the icon_more look and hidden before branching, so with zero
		// items it stays invisible.
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		if (menuItems.size() == 0) {
			return; // do nothing
		} else if (menuItems.size() == 1) { // 只有一个选项时显示到菜单按钮中
			// 获取唯一的选项参数
			HashMap item = (HashMap) menuItems.get(0);
			// 如果有图片，则显示图片
			Integer img = (Integer) item.get("img");
			// Without an "img" entry the button shows the item's "text", which must then be
			// present.
			if (img == null) {
				btnMore.setText(item.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable drawable = getResources().getDrawable(img);
				// setCompoundDrawables draws nothing without bounds, so they are taken from the
				// drawable's minimum size.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, drawable, null);
			}
			// Replaces the listener set above, so a tap runs the item's action directly instead of
			// onToolButtonClick.
			btnMore.setOnClickListener((OnClickListener) item.get("onClick"));
			btnMore.setVisibility(View.VISIBLE);
		} else { // 多个选项时生成一个菜单
			// 初始化菜单
			View popMoreMenuView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
			ListView listView = (ListView) popMoreMenuView.findViewById(R.id.list_moremenu);
			// 创建菜单选项
			moreMenuList = menuItems;
			listView.setAdapter(new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu, // ListItem的XML实现
					new String[] { "img", "text" }, new int[] { R.id.img_mormenu, R.id.txt_mormenu }));
			// 选项点击响应
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					((OnClickListener) moreMenuList.get(arg2).get("onClick")).onClick(arg1);
					if (TaskHomeActivity.this == null || TaskHomeActivity.this.isFinishing()) {
						return;
					} else {
						popMoreMenu.dismiss();
					}
				}
			});
			// 创建弹出窗口
			popMoreMenu = new PopupWindow(popMoreMenuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Focus, outside touch and a background drawable together let a tap outside the window
			// dismiss the popup.
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the counts each time the activity returns from being stopped, for example after
		// the task list or the add screen closes.
		loadData();
	}

	private void goBack() {
		this.finish();
	}

	// 功能按钮点击响应
	public void onToolButtonClick(View view) {
		// btn_more reaches here only in the multi-item case, where popMoreMenu has been built; the
		// single-item branch replaces that listener.
		if (view.getId() == R.id.btn_back) {
			// 点击返回键
			goBack();
		} else if (view.getId() == R.id.btn_more) {
			// 点击更多按钮
			popMoreMenu.showAsDropDown(view, 0, 0);
		}
	}

	public void onReceiveTitleClick(View view) {
		openList("receive", "");
	}

	public void onSendTitleClick(View view) {
		openList("send", "");
	}

	private void openList(String type, String status) {
		Intent i = new Intent(TaskHomeActivity.this, TaskListActivity.class);
		// The list opens without a transition, and the panel type and status code go along as the
		// "type" and "status" extras.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("type", type);
		i.putExtra("status", status);
		startActivity(i);
	}

	@Override
	public void onBackKey() {
		goBack();
	}

}
