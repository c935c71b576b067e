/*
 * Shows the current user's tasks, either sent or received depending on which toggle is checked,
 * optionally filtered by a status code sent to the server. onCreate clears the task notification
 * and marks task messages read. It then picks the starting toggle and status from the intent
 * extras and loads the list. Each toggle change, status menu tap and onRestart calls loadData
 * again. loadData fetches on a background thread, then replaces the contents of the elements list
 * on the UI thread; the adapter holds that same list, so it sees the new rows. The more menu is
 * built from maps with "text", optional "img" and "onClick" keys, and with two or more entries it
 * becomes a popup opened from btn_more.
 */
package com.priberel.teacher.ui.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskListActivity extends BaseActivity {

	private ListView listView;
	private TaskListAdapter taskListAdapter;
	/**
	 * The same list instance is handed to TaskListAdapter, so it is only ever cleared and
	 * refilled, never reassigned; a new list here would leave the adapter showing the old one.
	 */
	private List<TaskElement> elements;
	private Handler handler;
	private ToggleButton tb_send;
	private ToggleButton tb_receive;
	/**
	 * Sent unchanged as the "status" argument of getListByType; the first menu entry resets it to
	 * the empty string.
	 */
	private String status = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task_list);
		this.tb_receive = (ToggleButton) this.findViewById(R.id.tb_receive);
		this.tb_send = (ToggleButton) this.findViewById(R.id.tb_send);
		this.handler = new Handler();

		// The notification is cancelled by a tag built from the base tag plus "task" and the id of
		// the "task" entry in app.appMap, so that entry must exist or this throws.
		MessageHelper.cancelNotification(TaskListActivity.this,
				MessageHelper.NotificationTag_APPBASE
				+ "task", this.app.appMap.get("task")
				.getId());
		// 将任务消息标记为已读
		String where = " user_id="
				+ this.app.getCurrentUser(false).getUser_id()
				+ " and app_code='task'";
		DBHelper.executeSql(this, "update msg set view_status = 1 where "
				+ where, null);
		// These run only after the msg update above, so anything rebuilding the message group or
		// reacting to the broadcast reads the new view_status values.
		MessageHelper.saveMsgGroup("app_msg", "task", null, null, null, null,
				this.app);
		BroadcastHelper.getInstance().sendNativeBroadcast(this,
				"com.priberel.teacher.chatMsgView", "");

		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText("任务安排");

		// The list and adapter must exist before loadData runs, because the posted UI update
		// clears and refills elements and notifies taskListAdapter.
		this.elements = new ArrayList<TaskElement>();
		this.listView = (ListView) findViewById(R.id.lv_task);
		this.taskListAdapter = new TaskListAdapter(this, this.elements);
		listView.setAdapter(this.taskListAdapter);

		Intent intent = this.getIntent();

		String type = intent.getStringExtra("type");
		if (intent.hasExtra("status")) {
			this.status = intent.getStringExtra("status");
		}
		// Only the exact value "send" selects the send toggle; a missing, empty or other type,
		// such as "all", selects receive.
		if (!TextUtils.isEmpty(type) && type.equals("send")) {
			this.tb_send.setChecked(true);
		} else {
			this.tb_receive.setChecked(true);
		}
		// Called after the toggle is set because loadData reads tb_send to choose the list type.
		this.loadData();

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the filtered elements list, so it matches the rows on screen;
				// the task id is passed as a string extra named "taskId".
				CommonUtils.launchActivity(TaskListActivity.this,
						TaskDetailActivity.class, "taskId",
						elements.get(position).getId().toString());
			}
		});

		// Each entry maps "text" to a label, "onClick" to a listener and optionally "img" to a
		// drawable resource id; with these six entries createMoreMenu builds the popup.
		List<Map<String, Object>> buttons = new ArrayList<Map<String, Object>>();
		Map<String, Object> btn1 = new HashMap<String, Object>();
		btn1.put("text", "全　部");
		btn1.put("onClick", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each status entry sets the field first and then reloads, since the loader thread
				// reads status when it builds its request.
				status = "";
				loadData();
			}
		});
		buttons.add(btn1);
		Map<String, Object> btn2 = new HashMap<String, Object>();
		btn2.put("text", "已超时");
		btn2.put("onClick", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				status = "cs";
				loadData();
			}
		});
		buttons.add(btn2);
		Map<String, Object> btn3 = new HashMap<String, Object>();
		btn3.put("text", "处理中");
		btn3.put("onClick", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				status = "cl";
				loadData();
			}
		});
		buttons.add(btn3);
		Map<String, Object> btn4 = new HashMap<String, Object>();
		btn4.put("text", "已完成");
		btn4.put("onClick", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				status = "wc";
				loadData();
			}
		});
		buttons.add(btn4);
		Map<String, Object> btn5 = new HashMap<String, Object>();
		btn5.put("text", "已取消");
		btn5.put("onClick", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				status = "qx";
				loadData();
			}
		});
		buttons.add(btn5);
		Map<String, Object> btn6 = new HashMap<String, Object>();
		// Only this entry has an icon; SimpleAdapter binds the resource id to the row image, and
		// the others show text only.
		btn6.put("img", R.drawable.icon_add);
		btn6.put("text", "安排任务");
		btn6.put("onClick", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonUtils.launchActivity(TaskListActivity.this, AddTaskActivity.class);
			}
		});
		buttons.add(btn6);

		this.createMoreMenu(buttons);
	}

	/**
	 * Each call starts a new thread; overlapping calls each replace elements on the UI thread when
	 * they finish, since nothing cancels an earlier load.
	 */
	private void loadData() {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		// The list type is captured on the UI thread before the thread starts, while status is
		// read from the field inside the thread.
		final String listType = tb_send.isChecked() ? "send" : "receive";
		new Thread(new Runnable() {

			@Override
			public void run() {
				String errorInfo = null;
				try {
					HashMap<String, Object> args = ServerHelper
							.createArgsMap(TaskListActivity.this.app, true);
					args.put("type", listType);
					args.put("status", status);
					HashMap<String, Object> result = ServerHelper
							.RequestService("task", "getListByType",
									args, TaskListActivity.this.app);
					// A missing code throws a NullPointerException, which lands in the catch block
					// and shows the same failure toast as a non-"0" code.
					Object code = result.get("code");
					String codeValue = code.toString();
					if (codeValue.equals("0")) {
						result.containsKey("notFinishCount");
						// The data array is serialised to JSON with one Gson and parsed back with
						// a TypeToken, turning the generic server objects into TaskElement
						// instances.
						Object[] objs = (Object[]) result.get("data");
						Gson gson = Utility.CreateGson();
						Gson otherGson = Utility.CreateGson();
						String objectDJsons = otherGson.toJson(objs);
						// The filtered list is built off the UI thread; the shared list is
						// replaced and notifyDataSetChanged called on the UI thread.
						List<TaskElement> tmp = gson.fromJson(objectDJsons,
								new TypeToken<ArrayList<TaskElement>>() {
								}.getType());
						// 跳过接收成员为空的任务
						final List<TaskElement> filtered = new ArrayList<TaskElement>();
						for (TaskElement e : tmp) {
							if (TextUtils.isEmpty(e.getReceivers_id())) {
								continue;
							} else {
								filtered.add(e);
							}
						}
						// Posted before the dismissal in finally; the Handler runs posts in order,
						// so the list is refreshed before the loading dialog closes.
						handler.post(new Runnable() {

							@Override
							public void run() {
								TaskListActivity.this.elements.clear();
								TaskListActivity.this.elements.addAll(filtered);
								taskListAdapter.notifyDataSetChanged();
							}
						});
					} else {
						errorInfo = "加载数据失败";
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					errorInfo = "加载数据失败";
				} finally {
					// finally posts the dismissal on success, error code or exception alike;
					// errorInfo is copied into a final local so the inner Runnable can read it.
					final String finalError = errorInfo;
					handler.post(new Runnable() {

						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, TaskListActivity.this);
							if (finalError != null)
								ApplicationHelper.toastShort(TaskListActivity.this,
										"加载数据失败");
						}
					});
				}
			}
		}).start();
	}

	PopupWindow popMoreMenu;
	List<Map<String, Object>> moreMenuList;

	/**
	 * With no buttons btn_more stays invisible, with one it performs that button's action
	 * directly, and with two or more it opens a popup list; this activity passes six.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void createMoreMenu(List<Map<String, Object>> buttons) {
		// The default listener routes to onToolButtonClick, which shows popMoreMenu; the
		// single-button branch replaces it.
		final Button btn_more = (Button) findViewById(R.id.btn_more);
		btn_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TaskListActivity.this.onToolButtonClick(btn_more);
			}
		});
		// The text and icon are reset and the button is hidden first, so only the branches below
		// make it visible.
		btn_more.setText("");
		btn_more.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.icon_more, 0);
		btn_more.setVisibility(View.INVISIBLE);
		if (buttons.size() == 0)
			return;
		if (buttons.size() == 1) {
			Map<String, Object> o = buttons.get(0);
			// The label is used only when there is no image; an entry with an image shows just the
			// icon, drawn at its minimum size on the right.
			Integer img = (Integer) o.get("img");
			if (img == null) {
				btn_more.setText(o.get("text").toString());
				btn_more.setCompoundDrawables(null, null, null, null);
			} else {
				btn_more.setText("");
				Drawable drawable = getResources().getDrawable(img);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				btn_more.setCompoundDrawables(null, null, drawable, null);
			}
			btn_more.setOnClickListener((View.OnClickListener) o.get("onClick"));
			btn_more.setVisibility(View.VISIBLE);
		} else {
			View view = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.popupwindow_moremenu, null);
			ListView listmoremenu = (ListView) view
					.findViewById(R.id.list_moremenu);
			// Kept in a field so the item click listener can look up the entry at the clicked
			// position.
			this.moreMenuList = buttons;
			SimpleAdapter simpleAdapter = new SimpleAdapter(
					TaskListActivity.this, moreMenuList,
					R.layout.listview_moremenu, new String[] { "img", "text" },
					new int[] { R.id.img_mormenu, R.id.txt_mormenu });
			listmoremenu.setAdapter(simpleAdapter);
			listmoremenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The entry's listener runs with the clicked row view as its argument, and the
					// popup is then dismissed unless the activity is finishing.
					Map<String, Object> o = moreMenuList.get(position);
					((View.OnClickListener) o.get("onClick")).onClick(view);
					if (TaskListActivity.this != null
							&& !isFinishing()) {
						popMoreMenu.dismiss();
					}
				}
			});

			// The popup wraps its content; being focusable and outside-touchable with a background
			// drawable lets a tap outside it close the popup.
			popMoreMenu = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btn_more.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * reGet is true only when send was checked, so tapping receive while it is already selected
	 * just re-checks it without reloading; the two toggles are kept exclusive by hand.
	 */
	public void onReceiveButtonClick(View v) {
		boolean reGet = this.tb_send.isChecked();
		this.tb_receive.setChecked(true);
		this.tb_send.setChecked(false);
		if (reGet)
			this.loadData();
	}

	public void onSendButtonClick(View v) {
		boolean reGet = this.tb_receive.isChecked();
		this.tb_receive.setChecked(false);
		this.tb_send.setChecked(true);
		if (reGet)
			this.loadData();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		this.loadData();
	}

	private void goBack() {
		this.finish();
	}

	/**
	 * popMoreMenu is only created when createMoreMenu gets two or more buttons, which holds for
	 * the six entries built in onCreate.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			this.goBack();
		} else if (v.getId() == R.id.btn_more) {
			this.popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}
}
