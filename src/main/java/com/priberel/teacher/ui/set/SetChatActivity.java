/*
 * Builds the chat settings screen once at creation from a database query. Each returned setting
 * becomes an inflated switch row appended to ll_settings, and each switch writes its own setting
 * back by code when toggled. The back button and the back key both just close the screen.
 */
package com.priberel.teacher.ui.set;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_setting;
import com.priberel.teacher.db.Local_settingDao;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.Utility;

import java.util.List;

/**
 * Chat and message-list settings: one switch for each of the current user's local settings of
 * the sorts "chat" and "msgList" (for example "使用听筒播放语音"), labelled with the setting's
 * name. A change is saved at once through app.saveLocalSetting.
 */
public class SetChatActivity extends BaseActivity {

	/**
	 * Container the switch rows are appended to, in query order; it is set before the query so
	 * addSwitch can use it.
	 */
	private LinearLayout ll_settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_chat);
		pageTitle = "聊天设置";
		((TextView) findViewById(R.id.txt_title)).setText(pageTitle);
		ll_settings = (LinearLayout) findViewById(R.id.ll_settings);

		// Any exception in the query or in row building is only logged, and rows added before it
		// stay on screen.
		try {
			Local_settingDao dao = DBHelper.getSession(this, true).getLocal_settingDao();
			List<Local_setting> settings = dao.queryBuilder()
					.where(Local_settingDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
							Local_settingDao.Properties.Sort.in("chat", "msgList"))
					.list();
			for (Local_setting setting : settings) {
				addSwitch(setting);
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	private void addSwitch(final Local_setting setting) {
		// Inflated with the container as parent but not attached, so the row gets the container's
		// layout params and is added explicitly below.
		View row = LayoutInflater.from(this).inflate(R.layout.listitem_set_switch, ll_settings, false);
		((TextView) row.findViewById(R.id.tv_name)).setText(setting.getName());
		Switch sw = (Switch) row.findViewById(R.id.switch_value);
		// Values are stored as strings; only "true" in any letter case turns the switch on, and
		// any other value or null leaves it off. Checking it before the listener is set keeps this
		// initial state from being saved back.
		sw.setChecked(Boolean.parseBoolean(setting.getValue()));
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saved under the setting's code as "true" or "false", not under its name.
				app.saveLocalSetting(setting.getCode(), String.valueOf(isChecked));
			}
		});
		ll_settings.addView(row);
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
