/*
 * Runs the organisation sync on a worker thread when the sync button is pressed, with a loading
 * dialog shown meanwhile. The worker keeps the server result in a field of its Runnable. Its
 * finally block posts to the handler so the dialog is dismissed and the outcome shown on the UI
 * thread whether the sync succeeded, failed or threw.
 */
package com.priberel.teacher.ui.set;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.bean.CommonResult;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

/**
 * Contacts settings: fetches the organisation structure again from the server; on success the
 * contact screens are told with the "orgStructChange" broadcast.
 */
public class SetContactActivity extends BaseActivity {

	/**
	 * Created in onCreate on the main thread, so Runnables posted from the worker run there.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_contact);
		handler = new Handler();
		pageTitle = "通讯录设置";
		((TextView) findViewById(R.id.txt_title)).setText(pageTitle);
	}

	public void onSyncClick(View view) {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在同步通讯录，请稍候...");
		new Thread(new Runnable() {
			// Stays null if syncOrgInfo throws, and the posted block treats null as a failure.
			CommonResult result = null;

			@Override
			public void run() {
				try {
					result = ServerHelper.syncOrgInfo(app, SetContactActivity.this, true);
					// A stateCode of 0 means success, and only then are listeners told the
					// organisation structure changed.
					if (result.stateCode == 0) {
						BroadcastHelper.getInstance();
						BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
				} finally {
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, SetContactActivity.this);
							if (result != null && result.stateCode == 0) {
								Toast.makeText(SetContactActivity.this, "同步成功", Toast.LENGTH_SHORT).show();
							} else {
								// Shows the server's message when there is one, otherwise a
								// generic failure text.
								ApplicationHelper.Alert(SetContactActivity.this,
										result == null || result.message == null ? "同步失败" : result.message);
							}
						}
					});
				}
			}
		}).start();
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}
}
