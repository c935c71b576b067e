/*
 * Opens with the keyboard requested and the current motto preloaded, with the cursor at its end.
 * Saving can start from the toolbar OK button or from onSaveClick, and both go through onSave,
 * which sends the trimmed text on a worker thread. On code "0" the worker updates the in-memory
 * current user, broadcasts the new motto, posts a toast and closes with RESULT_OK. Otherwise it
 * posts an alert with the server's message, or a toast if the request throws.
 */
package com.priberel.teacher.ui.set;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.util.HashMap;

/**
 * Edits the current user's motto ("个性签名"). The new text is saved with "user/setMotto", kept
 * on the current user and announced with the "changeSelfMotto" broadcast.
 */
public class SetMottoActivity extends BaseActivity {

	private EditText editMotto;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks for the soft keyboard to be shown when the window gets focus, together with
		// requestFocus on the field below.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.activity_set_motto);
		handler = new Handler();
		pageTitle = "个性签名";
		((TextView) findViewById(R.id.txt_title)).setText(pageTitle);
		((Button) findViewById(R.id.btn_back)).setText("返回");
		((Button) findViewById(R.id.btn_ok)).setText("确定");

		editMotto = (EditText) findViewById(R.id.edit_motto);
		String motto = app.getCurrentUser(false).getMotto();
		if (motto != null) {
			editMotto.setText(motto);
			// Puts the cursor after the last character so typing appends; a null motto leaves the
			// field empty.
			editMotto.setSelection(motto.length());
		}
		editMotto.requestFocus();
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

	private void onSave() {
		// An empty text is not refused here and is sent like any other.
		final String motto = editMotto.getText().toString().trim();
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> params = ServerHelper.createArgsMap(app, true);
				params.put("motto", motto);
				try {
					final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/setMotto", params, app);
					// Code "0" is success, so the local user and other screens are updated only
					// after the server accepted the text.
					if (resMap.get("code").toString().equals("0")) {
						app.getCurrentUser(false).setMotto(motto);
						BroadcastHelper.getInstance();
						BroadcastHelper.sendNativeBroadcast(getApplicationContext(), "com.priberel.teacher.changeSelfMotto", motto);
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(SetMottoActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
							}
						});
						// RESULT_OK tells the calling screen the motto changed.
						setResult(RESULT_OK);
						finish();
					} else {
						// Uses the server message when present and not null, otherwise a generic
						// failure text.
						final String message = resMap.containsKey("message") && resMap.get("message") != null
								? resMap.get("message").toString() : "保存失败";
						handler.post(new Runnable() {
							public void run() {
								ApplicationHelper.Alert(SetMottoActivity.this, message);
							}
						});
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					handler.post(new Runnable() {
						public void run() {
							ApplicationHelper.toastShort(SetMottoActivity.this, "保存失败");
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
