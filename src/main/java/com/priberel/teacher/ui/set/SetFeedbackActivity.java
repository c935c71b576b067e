/*
 * Turns the shared toolbar's extra button into a submit button and checks the trimmed text before
 * sending. Sending happens on a worker thread while a loading dialog shows. The worker only
 * records an error message, and its finally block posts one UI step. That step dismisses the
 * dialog and either alerts the message or thanks the user and closes.
 */
package com.priberel.teacher.ui.set;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.HashMap;

/**
 * Sends the user's feedback text with "feedback/add" and closes on success.
 */
public class SetFeedbackActivity extends BaseActivity {

	private EditText editContent;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_feedback);
		handler = new Handler();
		pageTitle = "意见反馈";
		((TextView) findViewById(R.id.txt_title)).setText(pageTitle);
		// The shared toolbar button btn_more is relabelled and shown here, and onToolButtonClick
		// routes its clicks to onSend.
		Button btnSend = (Button) findViewById(R.id.btn_more);
		btnSend.setText("提交");
		btnSend.setVisibility(View.VISIBLE);
		editContent = (EditText) findViewById(R.id.edit_content);
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		} else if (view.getId() == R.id.btn_more) {
			onSend();
		}
	}

	private void onSend() {
		final String content = editContent.getText().toString().trim();
		// Blank or whitespace-only input is flagged on the field itself and nothing is sent.
		if (TextUtils.isEmpty(content)) {
			editContent.setError("请输入反馈内容");
			editContent.requestFocus();
			return;
		}
		final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在提交，请稍候...");
		new Thread(new Runnable() {
			// Null means success; any non-null text is the error the posted block shows.
			String message = null;

			public void run() {
				HashMap<String, Object> params = ServerHelper.createArgsMap(app, true);
				params.put("content", content);
				try {
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "feedback/add", params, app);
					// Any code other than "0" is a failure, and the server's message is used when
					// present and not null.
					if (!resMap.get("code").toString().equals("0")) {
						message = resMap.containsKey("message") && resMap.get("message") != null
								? resMap.get("message").toString() : "提交失败";
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					// A thrown request also counts as a failure, so the posted block always sees a
					// definite outcome.
					message = "提交失败";
				} finally {
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(pd, SetFeedbackActivity.this);
							if (message != null) {
								ApplicationHelper.Alert(SetFeedbackActivity.this, message);
							} else {
								Toast.makeText(SetFeedbackActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT).show();
								finish();
							}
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
}
