/*
 * Shows who received one notice, identified by the "noticeId" intent extra. onCreate creates an
 * empty list, gives it to the adapter and then calls loadData. loadData calls the
 * "notice"/"getReceivers" service on a background thread. On success the parsed items replace the
 * list's contents on the UI thread. On a non-zero code or an exception a short toast is shown
 * instead. The back button and the back key both finish the activity.
 */
package com.priberel.teacher.ui.notice;

import android.app.ProgressDialog;
import android.os.Bundle;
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

/**
 * 通知接收列表
 *
 */
public class NoticeReceiverListActivity extends BaseActivity {

	private String noticeId;

	/**
	 * The same list object is held by the adapter; its contents are only changed inside the
	 * runnable posted to the list view.
	 */
	private List<NoticeReceiverElement> elements;
	private ListView listView;
	private NoticeReceiverListAdapter receiverListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listreceiver);

		// Null if the extra is absent; it is put into the request as is.
		noticeId = getIntent().getStringExtra("noticeId");

		TextView text = (TextView) findViewById(R.id.txt_title);
		text.setText("接收人列表");

		elements = new ArrayList<NoticeReceiverElement>();
		listView = (ListView) findViewById(R.id.lv_receiver);

		receiverListAdapter = new NoticeReceiverListAdapter(this, elements);
		listView.setAdapter(receiverListAdapter);

		// Called after the adapter is attached, so the later refresh has an adapter to notify.
		loadData();
	}


	private void loadData() {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = null;
				try {
					HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
					args.put("noticeId", noticeId);

					HashMap<String, Object> result = ServerHelper.RequestService("notice", "getReceivers", args, app);
					// Code "0" means success, and any other code sets the failure message; a
					// missing code throws, and the catch below turns that into the same message.
					if (result.get("code").toString().equals("0")) {
						// The data is expected as an Object[]; it is serialised back to JSON so
						// that Gson can map it into typed receiver elements.
						Object[] data = (Object[])(result.get("data"));
						Gson gson = Utility.CreateGson();
						String json = Utility.CreateGson().toJson(data);
						// The items are parsed on the worker thread; the shared list is cleared and
						// refilled in the posted refresh, on the UI thread, before the adapter is told.
						final List<NoticeReceiverElement> loaded = gson.<List<NoticeReceiverElement>>fromJson(json, new TypeToken<ArrayList<NoticeReceiverElement>>(){}.getType());
						listView.post(new Runnable() {
							@Override
							public void run() {
								elements.clear();
								elements.addAll(loaded);
								receiverListAdapter.notifyDataSetChanged();
							}
						});
					}
					else
						message = "加载数据失败";
				} catch (Exception e) {
					Utility.DebugError(e);
					message = "加载数据失败";
				} finally {
					// Runs on success and on failure alike, so the loading dialog is closed
					// however the request ends, before any toast.
					UIHelper.dismissLoadingDialog(pd, NoticeReceiverListActivity.this);
				}

				// Set only on a non-zero code or an exception; a successful load shows no toast.
				if (message != null) {
					final String s = message;
					ApplicationHelper.toastShort(NoticeReceiverListActivity.this, s);
				}
			}
		}).start();
	}

	private void goBack() {
		finish();
	}

	// 顶部按钮点击
	public void onToolButtonClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			goBack();
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

}
