/*
 * Shows a fixed list of mail providers and, on a tap, opens MailLoginActivity for the chosen one.
 * It passes the provider's label and, if this screen was started with a "fragment" extra, that
 * flag as well. A successful result for request 1002 is passed back to this screen's caller as
 * RESULT_OK, and the screen closes.
 */
package com.priberel.teacher.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 邮箱首页
 */
public class MailHomeActivity extends BaseActivity {
	private ListView listView;
	/**
	 * Parallel to imgs: entry i of texts is shown with icon i, and the label is what the login
	 * screen receives, so both arrays must keep the same length and order.
	 */
	private String[] texts = { "139邮箱", "QQ邮箱", "Outlook", "Gmail", "新浪邮箱", "网易邮箱" };
	private int[] imgs = { R.drawable.mail_139, R.drawable.mail_qq, R.drawable.mail_outlook, R.drawable.mail_gmail, R.drawable.mail_sina, R.drawable.icon_mail };
	private boolean isFragment = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_home);
		listView = (ListView) this.findViewById(R.id.listview);
		TextView textView = (TextView) findViewById(R.id.txt_title);
		textView.setText("添加邮箱账号");
		// Only the presence of the extra is checked, not its value.
		if (getIntent().hasExtra("fragment")) {
			isFragment = true;
		}
		// The "img" and "text" keys of each map from getData are bound, in that order, to the icon
		// and label views of the row layout.
		SimpleAdapter adapter = new SimpleAdapter(this, getData(), R.layout.mail_home_listitem, new String[] { "img", "text" }, new int[] { R.id.img_mormenu, R.id.txt_mormenu });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MailHomeActivity.this, MailLoginActivity.class);
				intent.putExtra("login", texts[position]);
				if (isFragment) {
					intent.putExtra("fragment", true);
				}
				// onActivityResult checks for request code 1002 before it passes success upward.
				startActivityForResult(intent, 1002);
			}
		});
	}

	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < texts.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("img", imgs[i]);
			map.put("text", texts[i]);
			list.add(map);
		}
		return list;
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		}
	}

	private void goBack() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 登录页返回成功时，把结果传回并关闭本页
		if (resultCode == RESULT_OK && requestCode == 1002) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
