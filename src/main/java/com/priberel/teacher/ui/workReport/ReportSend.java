/*
 * Turns the "mode" extra into a report type and a date range once in onCreate, then sends the
 * trimmed text on a worker thread when the send button is pressed. The worker thread reads type,
 * beginDate and endDate as onCreate left them. The shared handler brings the outcome back to the
 * UI thread, where a failure shows an alert and keeps the screen open, and a success returns
 * RESULT_OK.
 */
package com.priberel.teacher.ui.workReport;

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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Writes a work report for the current period: "mode" "Daily" is today's report, "weekly" this
 * week's (Monday to Sunday) and "month" this month's. It is sent with "report/add" (type 1, 2 or
 * 3 as in the report lists, its begin and end date and the text) and the screen closes with
 * RESULT_OK.
 */
public class ReportSend extends BaseActivity {

	private Handler handler;
	private EditText et_content;
	private int type;
	private String beginDate;
	private String endDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_send);
		handler = new Handler();
		et_content = (EditText) findViewById(R.id.et_content);
		Button btnSend = (Button) findViewById(R.id.btn_more);
		btnSend.setText("提交");
		btnSend.setVisibility(View.VISIBLE);

		// Dates are yyyy-MM-dd strings, and the same strings are shown on screen and sent to the
		// server.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar begin = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		String mode = getIntent().getStringExtra("mode");
		if ("weekly".equals(mode)) {
			type = 2;
			pageTitle = "填写周报";
			// Sunday belongs to the week that began the Monday before.
			int offset = (begin.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the offset is the number of
			// days back to Monday: Monday (2) gives 0, Wednesday (4) gives 2 and Sunday (1) gives
			// 6.
			begin.add(Calendar.DATE, -offset);
			end.setTime(begin.getTime());
			// The end is always six days after that Monday, so the range stays Monday to Sunday
			// even across a month or year boundary.
			end.add(Calendar.DATE, 6);
		} else if ("month".equals(mode)) {
			type = 3;
			pageTitle = "填写月报";
			begin.set(Calendar.DAY_OF_MONTH, 1);
			// getActualMaximum follows the real month length, for example 29 for February in a
			// leap year.
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		} else {
			// Any other mode, including a missing extra, gives a daily report whose begin and end
			// are both today.
			type = 1;
			pageTitle = "填写日报";
		}
		beginDate = format.format(begin.getTime());
		endDate = format.format(end.getTime());
		((TextView) findViewById(R.id.txt_title)).setText(pageTitle);
		((TextView) findViewById(R.id.tv_date)).setText(type == 1 ? beginDate : beginDate + " 至 " + endDate);
	}

	private void onSend() {
		final String content = et_content.getText().toString().trim();
		// Trimming first means input made only of whitespace counts as empty and is never sent.
		if (TextUtils.isEmpty(content)) {
			et_content.setError("请输入汇报内容");
			et_content.requestFocus();
			return;
		}
		final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在提交，请稍候...");
		new Thread(new Runnable() {
			// Stays null on success; any failure sets it, and the posted runnable chooses alert or
			// finish from it.
			String message = null;

			@Override
			public void run() {
				HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
				args.put("type", type);
				args.put("beginDate", beginDate);
				args.put("endDate", endDate);
				args.put("content", content);
				try {
					HashMap<String, Object> result = ServerHelper.RequestService("minva", "report/add", args, app);
					// Any code other than "0" is a failure, and the server's message is shown when
					// it sends one.
					if (!result.get("code").toString().equals("0")) {
						message = result.containsKey("message") ? result.get("message").toString() : "提交失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					message = "提交失败";
				} finally {
					// Posting from finally closes the loading dialog on every path, including
					// exceptions, and keeps the dialog and toast work on the handler's UI thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, ReportSend.this);
							if (message != null) {
								ApplicationHelper.Alert(ReportSend.this, message);
							} else {
								Toast.makeText(ReportSend.this, "提交成功", Toast.LENGTH_SHORT).show();
								setResult(RESULT_OK);
								finish();
							}
						}
					});
				}
			}
		}).start();
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			finish();
		} else if (view.getId() == R.id.btn_more) {
			onSend();
		}
	}

	@Override
	public void onBackKey() {
		// The back key finishes at once, so any unsent text is dropped.
		finish();
	}
}
