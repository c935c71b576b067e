/*
 * Shows, for one group message, which members of its group have read it and which have not, with a
 * count line above the list. onCreate takes the message id and group from the intent. Member ids
 * come either from the cached org data, synchronously for department and role groups, or from the
 * server on a worker thread. Both paths end in showMembers on the main thread. showMembers crosses
 * those ids with the local read receipts for the message, drops the current user and refills the
 * rows list the SimpleAdapter shares, readers first.
 */
package com.priberel.teacher.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg_read;
import com.priberel.teacher.db.Msg_readDao;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read list of one group chat message ("serverId"): the members of the group ("groupType",
 * "groupId") who have read it, then those who have not. Reads come from the local read
 * receipts; department and role members from the org data, other groups from "group/get".
 */
public class MsgReceiveListActivity extends BaseActivity {

	private Integer serverId;
	private String groupId;
	private String groupType;
	private ListView listView;
	private TextView notice;
	private Handler handler;
	/**
	 * The adapter is built on this instance, so showMembers clears and refills it rather than
	 * replacing it; otherwise notifyDataSetChanged would refresh a list the adapter no longer
	 * holds.
	 */
	private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_receive_list);
		pageTitle = "消息接收人";
		((TextView) findViewById(R.id.txt_title)).setText("消息接收人");
		handler = new Handler();

		// Read as a Serializable Integer, so it is null when the extra is missing.
		serverId = (Integer) getIntent().getSerializableExtra("serverId");
		groupId = getIntent().getStringExtra("groupId");
		groupType = getIntent().getStringExtra("groupType");

		listView = (ListView) findViewById(R.id.listview);
		notice = (TextView) findViewById(R.id.notice);
		adapter = new SimpleAdapter(this, rows, R.layout.listitem_msg_receive,
				new String[] { "name", "status" }, new int[] { R.id.tv_name, R.id.tv_status });
		listView.setAdapter(adapter);

		// Only "dep" and "role" use the org data, under the keys "deps" and "roles"; any other
		// type, null included, goes to the server.
		if ("dep".equals(groupType) || "role".equals(groupType)) {
			showMembers(getOrgMembers(groupType.equals("dep") ? "deps" : "roles"));
		} else {
			loadGroupMembers();
		}
	}

	/**
	 * Member ids of a department or role from the cached org data.
	 */
	@SuppressWarnings("unchecked")
	private List<Integer> getOrgMembers(String key) {
		List<Integer> ids = new ArrayList<Integer>();
		// Any failure (missing key, unknown groupId, wrong cast, bad id) is logged, and the ids
		// parsed so far are returned, possibly none, so the counts can read zero.
		try {
			HashMap<String, Object> groups = (HashMap<String, Object>) app.getOrg().get(key);
			HashMap<String, Object> group = (HashMap<String, Object>) groups.get(groupId);
			if (group != null) {
				// The "users" value must be an Object[]; each element is parsed from its string
				// form, e.g. "12" becomes 12.
				for (Object uid : (Object[]) group.get("users")) {
					ids.add(Integer.valueOf(uid.toString()));
				}
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		return ids;
	}

	/**
	 * Other groups are asked from the server; "membersId" is the comma list of member ids.
	 */
	private void loadGroupMembers() {
		// The request runs off the main thread; results come back through handler, which was
		// created on the main thread in onCreate.
		new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				String error = null;
				final List<Integer> ids = new ArrayList<Integer>();
				try {
					HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
					args.put("groupId", groupId);
					HashMap<String, Object> result = ServerHelper.RequestService("sys", "group/get", args, app);
					// Code "0" is success; a missing group or empty membersId then gives an empty
					// list with no toast.
					if (result.get("code").toString().equals("0")) {
						Map<String, Object> group = (Map<String, Object>) result.get("group");
						Object members = group == null ? null : group.get("membersId");
						if (members != null && !TextUtils.isEmpty(members.toString())) {
							// For example "3, 7,12" gives 3, 7, 12 thanks to trim(). A non-numeric
							// entry throws; the catch below sets the error, and the ids parsed
							// before it are still shown.
							for (String id : members.toString().split(",")) {
								ids.add(Integer.valueOf(id.trim()));
							}
						}
					} else {
						error = result.containsKey("message") ? result.get("message").toString() : "获取成员信息失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "获取成员信息失败";
				}
				final String finalError = error;
				// showMembers runs even after an error, so the count line always appears for
				// whatever ids were collected.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (finalError != null) {
							ApplicationHelper.toastShort(MsgReceiveListActivity.this, finalError);
						}
						showMembers(ids);
					}
				});
			}
		}).start();
	}

	/**
	 * Lists the members other than the current user, readers first.
	 */
	private void showMembers(List<Integer> members) {
		// A set, so several receipts from one receiver count once.
		Set<Integer> readers = new LinkedHashSet<Integer>();
		try {
			// If the receipts cannot be read, the failure is only logged and every member is
			// listed as unread.
			List<Msg_read> reads = DBHelper.getSession(this, true).getMsg_readDao().queryBuilder()
					.where(Msg_readDao.Properties.Msg_id.eq(serverId)).list();
			for (Msg_read read : reads) {
				readers.add(read.getReceiver_id());
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		int me = app.getCurrentUser(false).getUser_id();
		// The set drops duplicate member ids and keeps their order. Example: members [5,8,5,2], me
		// 2, readers {8} gives others [5,8], read [8], unread [5], and a notice of one read and
		// one unread.
		Set<Integer> others = new LinkedHashSet<Integer>(members);
		others.remove(me);

		List<Map<String, Object>> read = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> unread = new ArrayList<Map<String, Object>>();
		for (Integer id : others) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("name", UserHelper.getUserNameById(id, this, ""));
			if (readers.contains(id)) {
				row.put("status", "已读");
				read.add(row);
			} else {
				row.put("status", "未读");
				unread.add(row);
			}
		}
		// Readers are added before non-readers, so the list shows all read rows first.
		rows.clear();
		rows.addAll(read);
		rows.addAll(unread);
		adapter.notifyDataSetChanged();
		notice.setText(read.size() + "人已读，" + unread.size() + "人未读");
		notice.setVisibility(View.VISIBLE);
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			finish();
		}
	}

	@Override
	public void onBackKey() {
		finish();
	}
}
