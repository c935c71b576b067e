/*
 * Lets the user write a notice with a title, receivers and content, and sends it to the server's
 * notice/send service. The receiver ids are kept in the tag of tv_receivers, and the view's text
 * shows the matching names. The ids come either from a "userId" extra at start or from the user
 * selector's result under request code 1000. onSave checks the fields, shows a loading dialog and
 * sends the request on a background thread. On code "0" the activity ends with RESULT_OK; on any
 * other outcome, handler posts the dialog dismissal and an alert back to the main thread.
 */
package com.priberel.teacher.ui.notice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 发布公告
 * 
 */
public class AddNoticeActivity extends BaseActivity {
	EditText et_title, et_content;
	TextView tv_receivers;

	/**
	 * Created in onCreate on the main thread, so runnables that the save thread posts to it run on
	 * the main thread.
	 */
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_add);

		handler = new Handler();

		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("发布公告");

		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setText("确定");

		et_title = (EditText) findViewById(R.id.et_title);
		tv_receivers = (TextView) findViewById(R.id.tv_receivers);
		et_content = (EditText) findViewById(R.id.et_content);

		// Asking the parent not to intercept touches lets the content box scroll its own text
		// inside a scrolling parent; returning false keeps the EditText's normal touch handling.
		et_content.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		Intent intent = getIntent();
		if (intent.hasExtra("userId")) {
			String userId = intent.getStringExtra("userId");
			// An empty id string leaves the receivers unset, so onSave still asks for a selection.
			if (!TextUtils.isEmpty(userId)) {
				tv_receivers.setTag(userId);
				tv_receivers.setText(
						UserHelper.getUserNamesByIds(userId, this, true, false));
				tv_receivers.setError(null);
			}
		}

	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		} else if (view.getId() == R.id.btn_ok) {
			onSave();
		}
	}

	public void onSaveClick(View view) {
		onSave();
	}

	/**
	 * Checks run in this order: title present, title characters, receivers, content. The first
	 * failure sets an error on that field, focuses it and returns before any request is made.
	 */
	private void onSave() {
		final String title = et_title.getText().toString();
		final String receiversId = tv_receivers.getTag().toString();
		final String content = et_content.getText().toString();

		if (TextUtils.isEmpty(title)) {
			et_title.setError("请输入公告标题");
			et_title.requestFocus();
			return;
		}
		// find() needs only one character from these ranges anywhere in the title to reject it.
		if (Pattern.compile(
				"[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
				Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE)
				.matcher(et_title.getText()).find()) {
			et_title.setError("不支持输入特殊字符");
			et_title.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(receiversId)) {
			tv_receivers.setError("请选择接收人");
			tv_receivers.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(content)) {
			et_content.setError("请输入公告内容");
			et_content.requestFocus();
			return;
		}
		// The dialog is created here on the main thread and is only dismissed through handler
		// posts from the worker.
		final ProgressDialog pd = UIHelper.showLoadingDialog(this,
				"正在保存，请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> map = ServerHelper
							.createArgsMap(app, true);
					map.put("title", title);
					map.put("receiversId", receiversId);
					map.put("content", content);

					HashMap<String, Object> rr = ServerHelper
							.RequestService("notice", "send", map, app);
					// The server reports success as code "0". Any other code shows the server's
					// "message" when it is present and non-empty, or else the fallback text.
					if (rr.get("code").toString().equals("0")) {
						setResult(RESULT_OK);
						finish();
					} else {
						final String finalMessage;
						if (rr.containsKey("message")
								&& !rr.get("message").toString().equals("")) {
							finalMessage = rr.get("message").toString();
						} else {
							finalMessage = "保存失败";
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										AddNoticeActivity.this);
								ApplicationHelper.Alert(AddNoticeActivity.this,
										finalMessage);
							}
						});
					}
				} catch (final Exception e) {
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									AddNoticeActivity.this);
							ApplicationHelper.Alert(AddNoticeActivity.this,
									"保存时出错：" + e.getMessage());
						}
					});
				} finally {
					// Runs after every outcome, success included. On the failure paths this is a
					// second dismissal, after the one posted above.
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									AddNoticeActivity.this);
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

	public void onLineReceiversClick(View v) {
		// Passes the current ids to the selector; the chosen ids come back in onActivityResult
		// under request code 1000.
		ApplicationHelper.openUserSelector(this, "选择接收人",
				tv_receivers.getTag().toString(), null, false, false, 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result with request code 1000 replaces the receivers. Its "args" extra
		// becomes both the tag that onSave reads and, through getUserNamesByIds, the displayed
		// names.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000) {
				String args = data.getStringExtra("args");
				tv_receivers.setTag(args);
				tv_receivers.setText(
						UserHelper.getUserNamesByIds(args, this, true, false));
				tv_receivers.setError(null);
			}
		}
	}
}
