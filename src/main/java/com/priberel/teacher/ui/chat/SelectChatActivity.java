/*
 * Lists the current user's chat groups from the local database and returns the one tapped to the
 * calling screen. onCreate fills chats through loadData, then builds the adapter on that same
 * list. A tap turns the Msg_group at that position into the result intent and finishes. The back
 * button and back key finish without a result, so the caller gets RESULT_CANCELED.
 */
package com.priberel.teacher.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.db.Msg_groupDao;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the user's chats to forward something to. The chosen chat is returned with
 * RESULT_OK as the extras "groupType", "groupId", "groupName" and "otherId" (ids as strings,
 * null when the chat has none).
 */
public class SelectChatActivity extends BaseActivity {

	private ListView listView;
	private ChatSelectorAdapter adapter;
	private List<Msg_group> chats;
	private TextView notice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_chat);
		pageTitle = "选择聊天";
		((TextView) findViewById(R.id.txt_title)).setText("选择聊天");
		listView = (ListView) findViewById(R.id.listview);
		notice = (TextView) findViewById(R.id.notice);

		// The list must exist before loadData fills it. The adapter shares this instance, so a
		// click position indexes the same rows that are shown.
		chats = new ArrayList<Msg_group>();
		loadData();
		adapter = new ChatSelectorAdapter(chats, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Msg_group chat = chats.get(position);
				String groupName = chat.getName();
				// A chat without a name is labelled by looking up other_id; the sender name is
				// passed as the lookup's third argument.
				if (TextUtils.isEmpty(groupName)) {
					groupName = UserHelper.getUserNameById(chat.getOther_id(), SelectChatActivity.this, chat.getSender_name());
				}
				Intent data = new Intent();
				data.putExtra("groupType", chat.getGroup_type());
				// Ids are sent as strings and stay null when the chat has none, so the caller must
				// check for null before parsing.
				data.putExtra("groupId", chat.getGroup_id() == null ? null : chat.getGroup_id().toString());
				data.putExtra("groupName", groupName);
				data.putExtra("otherId", chat.getOther_id() == null ? null : chat.getOther_id().toString());
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
	}

	/**
	 * Reads the chat groups (chat and file messages) of the current user, newest first, as the
	 * message list orders them.
	 */
	private void loadData() {
		// On a query failure the error is only logged and chats stays empty, which shows the
		// notice.
		try {
			QueryBuilder<Msg_group> qb = DBHelper.getSession(this, false).getMsg_groupDao().queryBuilder();
			List<Msg_group> list = qb.where(Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
					Msg_groupDao.Properties.Type.in("im_msg", "im_file"))
					.orderDesc(Msg_groupDao.Properties.Top_time, Msg_groupDao.Properties.Msg_time)
					.list();
			chats.clear();
			chats.addAll(list);
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		// The notice appears only when there is no chat to pick.
		notice.setVisibility(chats.size() > 0 ? View.GONE : View.VISIBLE);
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

	/**
	 * finish() without setResult, so the caller sees RESULT_CANCELED and no data.
	 */
	private void goBack() {
		finish();
	}
}
