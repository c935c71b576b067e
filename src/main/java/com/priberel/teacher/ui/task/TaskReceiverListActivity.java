/*
 * Lists the receivers of one task, named by the "taskId" extra, by calling getReceivers on a
 * background thread and refilling the shared elements list on the UI thread. When the current user
 * is the task's sender, tapping a receiver opens ConfirmTaskActivity for that task and receiver.
 * The list reloads whenever the activity restarts.
 */
package com.priberel.teacher.ui.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskReceiverListActivity extends BaseActivity {

	private ListView listView;
	private TaskReceiverListAdapter receiverListAdapter;
	private List<TaskReceiverElement> elements;
	private Handler handler;
	private String taskId;
	/**
	 * Both ids arrive as string extras; senderId must be present, because onCreate calls equals on
	 * it.
	 */
	private String senderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_task_listreceiver);

		Intent intent = getIntent();
		taskId = intent.getStringExtra("taskId");
		senderId = intent.getStringExtra("senderId");
		this.handler = new Handler();

		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText("执行人列表");

		this.elements = new ArrayList<TaskReceiverElement>();
		this.listView = (ListView) findViewById(R.id.lv_receiver);
		receiverListAdapter = new TaskReceiverListAdapter(this, elements);
		listView.setAdapter(receiverListAdapter);

		// The list stays empty until the load posts its results; the click listener below can be
		// attached at once because it reads elements only when a row is clicked.
		this.loadData();

		// Compared as strings, so a senderId of "7" matches a current user whose id is 7; other
		// users get rows that cannot be clicked.
		if (this.senderId.equals(this.app.getCurrentUser(false).getUser_id()
				.toString())) {
			this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// 状态小于4的执行人才能进入确认页面
					if (TaskReceiverListActivity.this.elements.get(position)
							.getStatus() < 4) {
						Intent intent = new Intent(
								TaskReceiverListActivity.this,
								ConfirmTaskActivity.class);
						// taskId is passed on as received, and the receiver id is converted to its
						// string form for the extra.
						intent.putExtra("taskId", taskId);
						intent.putExtra("receiverId", TaskReceiverListActivity.this.elements.get(
								position).getReceiver_id().toString());
						startActivity(intent);
					}
				}

			});
		}
	}

	/**
	 * Each call shows a loading dialog and starts a new thread; the dialog is dismissed on the UI
	 * thread whether the request succeeds or fails.
	 */
	private void loadData() {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String errorInfo = null;
				try {
					HashMap<String, Object> args = ServerHelper
							.createArgsMap(TaskReceiverListActivity.this.app, true);
					args.put("taskId", taskId);
					HashMap<String, Object> result = ServerHelper
							.RequestService("task",
									"getReceivers", args, TaskReceiverListActivity.this.app);
					// A missing code throws inside the try block and ends in the same failure
					// toast as a non-"0" code.
					Object code = result.get("code");
					String codeValue = code.toString();
					if (codeValue.equals("0")) {
						Object[] objs = (Object[]) result.get("data");
						Gson gson = Utility.CreateGson();
						Gson otherGson = Utility.CreateGson();
						// The data array is serialised to JSON and parsed back with a TypeToken
						// into TaskReceiverElement objects.
						String objectDJsons = otherGson.toJson(objs);
						// Parsed off the UI thread; cleared and refilled on the UI thread before notify.
						final List<TaskReceiverElement> loaded = gson.fromJson(objectDJsons,
								new TypeToken<ArrayList<TaskReceiverElement>>() {
								}.getType());
						// Posted before the dismissal in finally, so the refreshed list is applied
						// before the loading dialog closes.
						handler.post(new Runnable() {

							@Override
							public void run() {
								TaskReceiverListActivity.this.elements.clear();
								TaskReceiverListActivity.this.elements.addAll(loaded);
								receiverListAdapter.notifyDataSetChanged();
							}
						});
					} else {
						errorInfo = "加载数据失败";
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					errorInfo = "加载数据失败";
				} finally {
					final String finalError = errorInfo;
					handler.post(new Runnable() {

						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, TaskReceiverListActivity.this);
							if (finalError != null)
								ApplicationHelper.toastShort(TaskReceiverListActivity.this,
										"加载数据失败");
						}
					});
				}
			}
		}).start();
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
	 * Only btn_back is handled here; other tool buttons routed here do nothing.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			this.goBack();
		}
	}

	@Override
	public void onBackKey() {
		this.goBack();
	}
}
