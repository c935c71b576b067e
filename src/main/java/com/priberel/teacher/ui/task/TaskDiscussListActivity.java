/*
 * Shows the feedback list for one task. onCreate reads the task id from the intent, binds an empty
 * list to the ListView through DiscussListAdapter, and then calls loadData. loadData fetches the
 * discussion list on a worker thread and converts it into TaskDiscussElement objects. It then
 * posts to the UI thread to refill the shared list and refresh the adapter. The loading dialog is
 * always dismissed on the UI thread, and a short failure toast appears when the request throws or
 * returns a code other than "0".
 */
package com.priberel.teacher.ui.task;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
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

public class TaskDiscussListActivity extends BaseActivity {

	// UI Object
	private ListView listView;

	// Data Object
	private String taskId;
	/**
	 * The adapter holds this same list instance, so it is only changed in place (clear and addAll)
	 * and never reassigned.
	 */
	private List<TaskDiscussElement> elements;
	private DiscussListAdapter discussListAdapter;
	private String fileCode;

	private ProgressDialog downloadDialog;

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listdiscuss);

		// Created on the main thread, so runnables posted from the worker thread run on the UI
		// thread.
		handler = new Handler();

		// Get data from intent
		taskId = getIntent().getStringExtra("taskId");

		((TextView) findViewById(R.id.txt_title)).setText("反馈列表");

		elements = new ArrayList<TaskDiscussElement>();
		listView = (ListView) findViewById(R.id.lv_discuss);
		discussListAdapter = new DiscussListAdapter(this, elements);
		listView.setAdapter(discussListAdapter);

		// logic
		loadData();
	}

	private void loadData() {
		final ProgressDialog pd = UIHelper.showLoadingDialog(TaskDiscussListActivity.this);
		// The server call runs off the UI thread; only posted runnables touch views.
		new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				String err = null;
				try {
					HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
					args.put("taskId", taskId);
					HashMap<String, Object> ret = ServerHelper.RequestService("task", "getDiscussList", args, app);

					// A missing "code" key makes toString throw, and the catch below turns that
					// into the same failure as a non-zero code.
					if (ret.get("code").toString().equals("0")) {
						Object[] os = (Object[]) ret.get("discussList");
						Gson gson = Utility.CreateGson();
						// Writing the untyped Object[] back to JSON and parsing it with a
						// TypeToken lets Gson fill typed TaskDiscussElement fields; the TypeToken
						// keeps the element type that erasure would drop.
						String json = Utility.CreateGson().toJson(os);
						final ArrayList<TaskDiscussElement> loaded = (ArrayList<TaskDiscussElement>) gson.fromJson(json, new TypeToken<ArrayList<TaskDiscussElement>>() {
						}.getType());

						// The list is swapped on the view's UI thread because the adapter's data
						// must change on the thread that draws the list.
						listView.post(new Runnable() {
							@Override
							public void run() {
								elements.clear();
								elements.addAll(loaded);
								discussListAdapter.notifyDataSetChanged();
							}
						});
					} else {
						err = "加载数据失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					err = "加载数据失败";
				} finally {
					// Runs in finally so the dialog is dismissed after success, a non-zero code,
					// or an exception.
					final String finalError = err;
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, TaskDiscussListActivity.this);
							if (finalError != null) {
								ApplicationHelper.toastShort(TaskDiscussListActivity.this, "加载数据失败");
							}
						}
					});
				}
			}
		}).start();
	}

	private void goBack() {
		this.finish();
	}

	// 功能按钮点击响应
	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			// 点击返回键
			goBack();
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
