/*
 * Lets the user pick recipients and hands a text message to the system SMS app. onReceiversClick
 * opens the user selector with request code 1000. onActivityResult keeps the chosen ids in the
 * receivers view's tag, shows their names and rebuilds phones from the user map loaded in
 * onCreate. onSend checks recipients, content and phones in that order before firing an
 * ACTION_SENDTO intent.
 */
package com.priberel.teacher.ui.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.UserHelper;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 群发专门页
 * 
 */
public class MassSmsActivity extends BaseActivity {

	private TextView tv_receivers;
	private EditText et_content;
	private String phones;
	private HashMap<String, Object> users;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mass_sms);
		tv_receivers = (TextView) findViewById(R.id.receivers);
		et_content = (EditText) findViewById(R.id.et_content);
		((TextView) findViewById(R.id.btn_back)).setText("返回");
		((TextView) findViewById(R.id.txt_title)).setText("群发短信");
		((Button) findViewById(R.id.btn_ok)).setText("发送");
		// Map from user id to a user detail map; onActivityResult looks up each selected id here.
		users = (HashMap<String, Object>) app.getOrg().get("users");
	}

	/**
	 * 选择收信人
	 */
	public void onReceiversClick(View v) {
		String initValue = null;
		if (!TextUtils.isEmpty(tv_receivers.getText().toString()))
			initValue = tv_receivers.getTag().toString();
		ApplicationHelper.openUserSelector(MassSmsActivity.this, "选择收信人",
				initValue, null, false, false, 1000);
	}

	public void onSendClick(View statusView) {
		onSend();
	}

	public void onToolButtonClick(View v) {

		if (v.getId() == R.id.btn_back) {

			goBack();
		} else if (v.getId() == R.id.btn_ok) {
			onSend();
		}
	}

	private void onSend() {
		String receivers = tv_receivers.getText().toString();
		String content = et_content.getText().toString();
		if (TextUtils.isEmpty(receivers)) {
			tv_receivers.setError("请选择收信人");
			tv_receivers.requestFocus();
			return;
		} else {

			// Matches any single character in the listed surrogate-pair ranges or the U+2600 to
			// U+27FF block; one hit anywhere blocks sending.
			Pattern emoji = Pattern
					.compile(
							"[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
							Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
			if (!TextUtils.isEmpty(content)) {
				if (emoji.matcher(content).find()) {
					// 含emoji表情时不允许发送

					et_content.setError("短信内容不支持输入特殊字符");
					et_content.requestFocus();
					return;
				}
			} else {
				et_content.setError("请输入短信内容");
				et_content.requestFocus();
				return;
			}
			// Empty when every selected user had a blank phone, even though their names are shown.
			if (TextUtils.isEmpty(phones)) {
				Toast.makeText(MassSmsActivity.this,
						"您选择的收信人还没有填写手机号码!", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			try {
				// 多个号码之间分隔符为;

				Uri uri = Uri.parse("smsto:" + phones);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra("sms_body", content);
				startActivity(it);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void goBack() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 1000) {
			String ids = data.getStringExtra("args");
			// An empty result leaves the previous selection and phones as they were.
			if (!TextUtils.isEmpty(ids)) {
				tv_receivers.setTag(ids);
				tv_receivers.setText(UserHelper.getUserNamesByIds(ids,
						MassSmsActivity.this, false, false));
				tv_receivers.setError(null);
				phones = "";
				String[] userIds = ids.split(",");
				for (String userId : userIds) {
					// 根据用户ID获取用户详情
					HashMap<String, Object> item = (HashMap<String, Object>) users
							.get(userId);
					String phone = item.get("right").toString();
					if (!TextUtils.isEmpty(phone)) {
						// Each number gets a leading ';' and the first one is cut after the loop,
						// e.g. ids "a,b,c" where b has no phone gives ";pa;pc" and then "pa;pc".
						phones += ";" + phone;
					}
				}
				if (!TextUtils.isEmpty(phones)) {
					phones = phones.substring(1);
				}
			}
		}

	}
}
