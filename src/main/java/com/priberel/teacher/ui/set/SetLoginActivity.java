/*
 * Reuses the toolbar's extra button as OK and shows the app's default organisation code only as a
 * hint. Because it is only a hint, an empty field is rejected rather than falling back to that
 * default. A valid code leaves this screen by broadcast alone, and nothing is stored here.
 */
package com.priberel.teacher.ui.set;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.BroadcastHelper;

/**
 * Login settings: the organisation code to log in with. OK hands the code to the login screen
 * through the "changeLoginOrgCode" broadcast and closes.
 */
public class SetLoginActivity extends BaseActivity {

	private EditText editOrgcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_login);
		pageTitle = "登录设置";
		((TextView) findViewById(R.id.txt_title)).setText(pageTitle);
		Button btnOk = (Button) findViewById(R.id.btn_more);
		btnOk.setText("确定");
		btnOk.setVisibility(View.VISIBLE);
		editOrgcode = (EditText) findViewById(R.id.edit_orgcode);
		// Hint only: the field's text stays empty unless the user types.
		editOrgcode.setHint(getResources().getString(R.string.default_orgcode));
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		} else if (view.getId() == R.id.btn_more) {
			onSave();
		}
	}

	private void onSave() {
		String orgCode = editOrgcode.getText().toString().trim();
		if (TextUtils.isEmpty(orgCode)) {
			editOrgcode.setError("请输入组织代码");
			editOrgcode.requestFocus();
			return;
		}
		BroadcastHelper.getInstance();
		// The trimmed code is the whole broadcast payload, and the receivers decide what to do
		// with it.
		BroadcastHelper.sendNativeBroadcast(this, "com.priberel.teacher.changeLoginOrgCode", orgCode);
		finish();
	}

	@Override
	public void onBackKey() {
		goBack();
	}
}
