/*
 * Lets the user confirm a task message as finished. onCreate fills the finish-time field with the
 * current time, which the user may change through a date-time picker. onSendClick checks the
 * remark and the time, then sends "id", "finish_time" and an optional "content" to the "sys"
 * service "taskmsg/confirm" on a worker thread. The Handler created in onCreate carries results
 * back to the UI thread: success returns RESULT_OK and closes, and a failure shows a toast.
 */
package com.priberel.teacher.ui.renxin;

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
import com.priberel.teacher.common.DateTimePickDialogUtil;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 任信办结确认
 * 
 */
public class RenXinConfirmActivity extends BaseActivity {
	/**
	 * Read from the intent extra "msgId" (0 when absent) and sent as the request's "id".
	 */
	private int msgId;

	TextView tv_FinishTime;
	EditText et_content;

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_confirm_finish);

		et_content = (EditText) findViewById(R.id.et_content);
		tv_FinishTime = (TextView) findViewById(R.id.tv_actualFinishTime);

		Button btn = (Button) findViewById(R.id.btn_back);
		btn.setText("返回");
		TextView txt = (TextView) findViewById(R.id.txt_title);
		txt.setText("办结确认");

		msgId = getIntent().getIntExtra("msgId", 0);

		// Minute-precision timestamp; prefilling it means the required-time check passes unless
		// the user clears the field.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date curDate = new Date();
		String finish_time = sdf.format(curDate);

		tv_FinishTime.setText(finish_time);

		// Created on the main thread, so runnables posted from the worker thread run on the UI
		// thread; confirmMsg relies on this being set first.
		handler = new Handler();
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View view) {
		int id = view.getId();

		if (id == R.id.btn_back) {
			goBack();
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	public void onFinishTimeClick(View v) {
		// The picker is seeded with the field's current text and is given the same TextView as its
		// target.
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				this, tv_FinishTime.getText().toString());
		dateTimePicKDialog.dateTimePicKDialog(tv_FinishTime);
	}

	public void onSendClick(View v) {
		confirmMsg();
	}

	public void confirmMsg() {
		final String content = et_content.getText().toString();
		boolean isIllegal = false;
		// Only a non-empty remark is scanned; an empty remark is allowed and is left out of the
		// request.
		if (!TextUtils.isEmpty(content)) {
			// Matches supplementary characters whose high surrogate is D83C or D83D, plus BMP
			// symbols U+2600–U+27FF; a single match rejects the whole remark.
			Pattern emoji = Pattern.compile(
					"[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
					Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

			Matcher emojiMatcher = emoji.matcher(content);
			if (emojiMatcher.find()) {
				isIllegal = true;
			}
		}
		if (isIllegal) {
			et_content.setError("备注不支持输入特殊字符");
			et_content.requestFocus();
			return;
		}

		if (TextUtils.isEmpty(tv_FinishTime.getText().toString())) {
			tv_FinishTime.setError("请选择办结时间");
			tv_FinishTime.requestFocus();
			return;
		}

		// Shown before the thread starts; the finally block always posts its dismissal, whatever
		// the outcome.
		final ProgressDialog pd = UIHelper.showLoadingDialog(
				RenXinConfirmActivity.this, "办结确认中," + "请稍后......");

		new Thread(new Runnable() {
			@Override
			public void run() {

				String msg = null;
				try {

					HashMap<String, Object> args = ServerHelper
							.createArgsMap(app, true);
					args.put("id", msgId);
					String finish_time = tv_FinishTime.getText().toString();
					args.put("finish_time", finish_time);
					if (!TextUtils.isEmpty(content))
						args.put("content", content);

					HashMap<String, Object> result = ServerHelper
							.RequestService("sys", "taskmsg/confirm", args, app);

					// The result code is compared as text. A result with no "code" key throws here
					// and lands in the catch, which produces a failure toast.
					String code = result.get("code").toString();

					// On success msg stays null, so the finally block dismisses the dialog without
					// a toast.
					if (code.equals("0")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								setResult(RESULT_OK);
								finish();
							}
						});
					} else {
						// Uses the server's "message" when present, otherwise a fixed failure
						// text.
						msg = result.containsKey("message") ? result.get(
								"message").toString() : "办结确认失败";
					}
				} catch (Exception e) {
					msg = "办结确认失败：" + e.getMessage();
				} finally {
					// always dismiss the loading dialog, showing any error
					final String message = msg;

					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									RenXinConfirmActivity.this);

							if (!TextUtils.isEmpty(message)) {
								Toast.makeText(RenXinConfirmActivity.this, message,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}).start();
	}
}
