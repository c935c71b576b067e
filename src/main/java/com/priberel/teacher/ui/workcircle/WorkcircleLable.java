/*
 * Lets the user pick a tag from a list fetched from the server, and returns the chosen tag's name
 * as the "name" result extra with RESULT_OK. onCreate binds the adapter to an empty list and then
 * calls loadData. loadData requests the tags on a worker thread and posts the parsed tags back
 * through the handler, so only the UI thread changes the list and the adapter. Tapping a row sets
 * the result and finishes.
 */
package com.priberel.teacher.ui.workcircle;

import android.app.Activity;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkcircleLable extends BaseActivity {

	private ListView lv_workcircle;
	private WorkcircleLableAdapter adapter;
	/**
	 * The adapter holds this same list instance, so appending to it and calling
	 * notifyDataSetChanged is what refreshes the rows.
	 */
	private List<WorkcircleTag> tags;
	/**
	 * Created in onCreate on the UI thread, so Runnables the worker posts here run on that thread.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workcircle_lable);
		
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("选择标签");

		handler = new Handler();
		lv_workcircle = (ListView) findViewById(R.id.lv_workcircle);
		adapter = new WorkcircleLableAdapter(this);
		tags = new ArrayList<WorkcircleTag>();
		adapter.setData(tags);
		lv_workcircle.setAdapter(adapter);

		// The fetch starts only after the adapter is attached, so the later append has a view to
		// notify.
		loadData();
		
		lv_workcircle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter shows tags in list order, so the clicked position indexes the list
				// directly.
				WorkcircleTag tag = tags.get(position);
				Intent intentdata = new Intent();
				intentdata.putExtra("name", tag.getName());
				setResult(Activity.RESULT_OK, intentdata);
				finish();
			}
		});
	}

	/**
	 * Shows a loading dialog and calls "workcircle/getTagList" on a new thread. A code of "0"
	 * means success, and any other code or exception sets the failure message.
	 */
	public void loadData() {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);

		new Thread(new Runnable() {
			public void run() {
				String errmsg = null;
				try {

					HashMap result = ServerHelper.RequestService("sys", "workcircle/getTagList",
							ServerHelper.createArgsMap(Utility.GetApplication(WorkcircleLable.this), true),
							Utility.GetApplication(WorkcircleLable.this));
					String code = result.get("code").toString();
					if (code.equals("0")) {
						// The "tags" entry arrives as an Object array. It is serialized back to
						// JSON and parsed by Gson with a TypeToken, which keeps the generic
						// element type and yields typed WorkcircleTag objects.
						Object[] rawTags = (Object[]) result.get("tags");
						Gson gson = Utility.CreateGson();
						Type typeof = new TypeToken<ArrayList<WorkcircleTag>>() {
						}.getType();
						String json = Utility.CreateGson().toJson(rawTags);
						Utility.DebugMsg(json);
						final List<WorkcircleTag> newTags = gson.fromJson(json, typeof);
						// This appends to the shared list on the UI thread and notifies the
						// adapter right after.
						handler.post(new Runnable() {

							@Override
							public void run() {
								tags.addAll(newTags);
								adapter.notifyDataSetChanged();
							}

						});
					} else {
						// Any code other than "0" counts as a failure and leaves the list
						// unchanged.
						errmsg = "加载数据失败";
					}

				} catch (Exception e) {
					Utility.DebugError(e);
					errmsg = "加载数据失败";
				} finally {
					// The finally block dismisses the dialog on every path, including a thrown
					// exception.
					UIHelper.dismissLoadingDialog(pd, WorkcircleLable.this);
				}
				// Both failure paths end with the same short toast.
				if (errmsg != null) {
					ApplicationHelper.toastShort(WorkcircleLable.this, "加载数据失败");
				}
			}
		}).start();
	}

	public void onToolButtonClick(View sender) {
		if (sender.getId() == R.id.btn_back) {
			finish();
		}
	}
}
