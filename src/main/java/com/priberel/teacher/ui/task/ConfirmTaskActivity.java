/*
 * Lets the user confirm or cancel a task, picking a finish time when confirming, and sends the
 * choice to the server's "task" service. Without a "receiverId" extra it calls "confirm"; with one
 * it calls "confirmReceiver" and offsets the status code. onSave checks the input on the UI
 * thread, makes the request on a new thread, and uses the Handler built in onCreate to close the
 * loading dialog and show the result. On success it sends a broadcast lowering the task unread
 * count by one and closes the screen.
 */
package com.priberel.teacher.ui.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.common.DateTimePickDialogUtil;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ConfirmTaskActivity extends BaseActivity {

	RadioGroup rg_status;
	LinearLayout ll_finishTime;
	TextView tv_finishTime;
	
	private Handler handler;
	String taskId;
	String receiverId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_confirm);
		
		Intent intent = getIntent();
		this.taskId = intent.getStringExtra("taskId");
		if(intent.hasExtra("receiverId"))
			this.receiverId = intent.getStringExtra("receiverId");
		// Created on the UI thread here, so Runnables posted from the save worker thread run on
		// the UI thread.
		handler = new Handler();

		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText("确认任务");
		((Button) findViewById(R.id.btn_ok)).setText("确定");
		rg_status = (RadioGroup)findViewById(R.id.rg_status);
		
		tv_finishTime = (TextView)findViewById(R.id.tv_finishTime);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Prefills the current time (pattern yyyy-MM-dd HH:mm), so the field starts non-empty.
		tv_finishTime.setText(formatter.format(new Date()));
		ll_finishTime = (LinearLayout)findViewById(R.id.ll_finishTime);
		rg_status.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton btn = (RadioButton)findViewById(checkedId);
				// Only a button tagged "1" shows the finish-time row; any other tag hides it.
				if(btn.getTag().toString().equals("1")) {
					ll_finishTime.setVisibility(View.VISIBLE);
				} else {
					ll_finishTime.setVisibility(View.GONE);
				}
			}
		});
	}

	private void goBack() {
		finish();
	}

	/**
	 * Dispatches toolbar clicks by view id: back closes the screen, ok saves, and other ids are
	 * ignored.
	 */
	public void onToolButtonClick(View target) {
		if (target.getId() == R.id.btn_back) {
			goBack();
		} else if (target.getId() == R.id.btn_ok) {
			onSave();
		}
	}

	public void onSaveClick(View target) {
		onSave();
	}

	private void onSave() {

		// Stays null when neither rb_ok nor rb_cancel is checked. Example: rb_ok gives 1, or 4
		// with a receiverId; rb_cancel gives 2, or 5 with a receiverId.
		Integer status = null;
		if(rg_status.getCheckedRadioButtonId()==R.id.rb_ok) {
			status = 1;
		} else if(rg_status.getCheckedRadioButtonId()==R.id.rb_cancel) {
			status = 2;
		}
		// receiver confirmations use status codes offset by 3
		if(status != null && !TextUtils.isEmpty(this.receiverId))
			status += 3;
		// The check comes after the offset, which is why the offset step also tests for null.
		if(status==null) {
			ApplicationHelper.toastShort(this, "请任务选择状态");
			return;
		}
		if(rg_status.getCheckedRadioButtonId()==R.id.rb_ok) {
			// The field is prefilled in onCreate, so this blocks saving only if the text has been
			// cleared.
			if(TextUtils.isEmpty(tv_finishTime.getText().toString())) {
				tv_finishTime.setError("请选择完成时间");
				tv_finishTime.requestFocus();
				return;
			}
		}
		final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在保存，请稍候...");
		// Copied into a final local so the anonymous Runnable can capture it.
		final Integer finalStatus = status;
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> params = ServerHelper.createArgsMap(app,
						true);
				params.put("taskId", taskId);
				params.put("status", finalStatus);
				if(!TextUtils.isEmpty(receiverId))
					params.put("receiverId", receiverId);
				// Read from the view on the worker thread and sent for both statuses, not only for
				// confirmation.
				params.put("finishTime", tv_finishTime.getText().toString());
				try {
					final HashMap<String, Object> result = ServerHelper
							.RequestService("task", TextUtils.isEmpty(receiverId) ? "confirm" : "confirmReceiver", params, app);
					// Any code other than "0" is a failure: the server's message is shown if
					// present and non-empty, otherwise a default text.
					if (!result.get("code").toString().equals("0")) {
						final String message = (result.containsKey("message")
								&& !result.get("message").toString().equals("") ? result
								.get("message").toString() : "保存失败");
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										ConfirmTaskActivity.this);
								ApplicationHelper.Alert(
										ConfirmTaskActivity.this, message);
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										ConfirmTaskActivity.this);
								BroadcastHelper.getInstance().sendNativeBroadcast(ConfirmTaskActivity.this,
										"com.priberel.teacher.appUnreadCountChange",
										new String[] { "appCode", "number" },
										new String[] {
												"task",
												"-1"});
								// The screen closes only on success; failures leave it open so the
								// user can retry.
								finish();
							}
						});
					}
				} catch (final Exception ex) {
					Utility.DebugError(ex);
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									ConfirmTaskActivity.this);
							ApplicationHelper.Alert(ConfirmTaskActivity.this,
									"保存时出错：" + ex.getMessage());
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	public void onLineFinishTimeClick(View target) {
		// The picker is seeded with the current text and writes the chosen value back into
		// tv_finishTime.
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(ConfirmTaskActivity.this, tv_finishTime.getText().toString());
		dateTimePicKDialog.dateTimePicKDialog(tv_finishTime);
	}
}
