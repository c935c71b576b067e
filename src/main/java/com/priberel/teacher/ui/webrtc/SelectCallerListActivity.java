/*
 * Activity for picking group members, either to start a group voice call or to add users to a call
 * already running; the intent's type extra selects which. For "dep" and "role" groups, members
 * come straight from the organisation map. For any other group type, a background thread fetches
 * the group from the server and onDataDeal builds the list on the main thread. The current user
 * and any users already in the call are checked and marked expanded, which locks their rows. count
 * tracks how many members are checked. On confirm, "selectUsers" saves a notice message and opens
 * the group call screen, and any other type returns the newly chosen ids as the activity result.
 */
package com.priberel.teacher.ui.webrtc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.contact.Element;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SelectCallerListActivity extends BaseActivity{
	private ArrayList<Element> elements;
	private TextView titleView;
	private String type;
	private ListView listview;
	private Button btn_more;
	private SelectCallerListAdapter adapter;
	private String groupId;
	private String groupType;
	private Handler handler;
	private Local_user localUser;
	/**
	 * Starts at 1 because the current user is always pre-checked; in "addUsers" mode it is reset
	 * to 0 and later set to the number of users already in the call.
	 */
	private int count = 1;
	private String usersId;
	private Group group;
	private FrameLayout loading;
	private Msg callMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listattachment);
		listview = (ListView) findViewById(R.id.lv_attachment);
		titleView = (TextView) findViewById(R.id.txt_title);
		btn_more = (Button) findViewById(R.id.btn_more);
		loading = (FrameLayout) findViewById(R.id.loading);

		handler = new Handler();
		elements = new ArrayList<Element>();

		titleView.setText("选择成员");
		btn_more.setText("确定");
		btn_more.setCompoundDrawables(null, null, null, null);
		btn_more.setVisibility(View.VISIBLE);

		Intent intent = this.getIntent();
		this.groupType = intent.getStringExtra("groupType");
		this.groupId = intent.getStringExtra("groupId");
		this.type = intent.getStringExtra("type");

		// The type extra is read unconditionally, so the intent must carry it.
		if(this.type.equals("addUsers")){
			this.usersId = intent.getStringExtra("ids");
			count = 0;
		}
		if(intent.hasExtra("msg")){
			callMsg = (Msg) intent.getSerializableExtra("msg");
		}

		this.localUser = app.getCurrentUser(false);

		adapter  = new SelectCallerListAdapter(this, elements);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
				Element element = elements.get(i);
				// Rows for the current user and expanded (locked) rows ignore taps.
				if (element.getId() != localUser.getUser_id()){
					if(!element.isExpanded()){
						if(!element.isChecked()){
							// The cap is checked before a new tick; with count starting at 1 for
							// the current user, at most 8 others can be added, making 9 in total.
							if(count == 9){
								ApplicationHelper.Alert(SelectCallerListActivity.this, "目前最多支持9人在线语音通话");
								return;
							}
							element.setIsChecked(true);
							count++;
						}else{
							element.setIsChecked(false);
							count--;
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		// Load errors are only printed, so the list simply stays empty.
		try {
			loadGroupData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void loadGroupData() throws Exception {
		if(this.groupType == null){
			Toast.makeText(this, "群组类型不明", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		// Users map is keyed by id string; each entry must have a "name".
		HashMap map = (HashMap)app.getOrg().get("users");
		if(this.groupType.equals("dep")){
			HashMap<String,HashMap> deps = (HashMap<String,HashMap>)app.getOrg().get("deps");
			if(deps != null){
				if(deps.containsKey(groupId)){
					HashMap groupinfo = deps.get(groupId);
					// Group user ids are stored as an Object[]; each id's string form must parse
					// as an int, and ids missing from the users map are skipped.
					Object[] uids = (Object[]) groupinfo.get("users");
					for(Object uid:uids){
						if(map.containsKey(uid.toString())){
							HashMap userMap = (HashMap<String,Object>) map.get(uid.toString());

							Element element = new Element(Integer.parseInt(uid.toString()),userMap.get("name").toString(),"user");
							elements.add(element);
						}
					}
				}
			}
		}else if(this.groupType.equals("role")){
			HashMap<String,HashMap> roles = (HashMap<String,HashMap>)app.getOrg().get("roles");
			if(roles != null){
				if(roles.containsKey(groupId)){
					HashMap groupinfo = roles.get(groupId);
					Object[] uids = (Object[]) groupinfo.get("users");
					for(Object uid:uids){
						if(map.containsKey(uid.toString())){
							HashMap userMap = (HashMap <String,Object>)map.get(uid.toString());
							Element element = new Element(Integer.parseInt(uid.toString()),userMap.get("name").toString(),"user");
							elements.add(element);
						}
					}
				}
			}
		}else{
			// Any group type other than "dep" or "role" is fetched from the server.
			final ProgressDialog loadPd = UIHelper.showLoadingDialog(this, "正在获取群组信息，请稍候...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					String message = null;
					final HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
					args.put("groupId", groupId);
					try {
						HashMap result = ServerHelper.RequestService("sys", "group/get", args, app);
						// A code of "0" means success; otherwise the server's message is shown as
						// a toast.
						if (result.get("code").toString().equals("0")) {
							Gson gson = Utility.CreateGson();
							group = gson.fromJson(gson.toJson(result.get("group")),
									new TypeToken<Group>() {
									}.getType());

							// Member ids arrive as a comma-separated string and are converted into
							// the group's int array.
							if(!TextUtils.isEmpty(group.getMembersId())){
								String[] members = group.getMembersId().split(",");
								group.setUsers(Utility.toIntArray(members));
							}
							// onDataDeal mutates the list the adapter reads, so it runs on the
							// main thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										onDataDeal();
									} catch (Exception e) {
										e.printStackTrace();
									}
							}
							});
						} else {
							message = result.get("message").toString();
						}
					} catch (Exception e) {
						Utility.DebugError(e);
						message = "获取成员信息失败:"+e.getMessage();
					} finally {
						// The finally block always dismisses the dialog; message stays null on
						// success, so no toast appears then.
						final String finalMessage = message;
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(loadPd, SelectCallerListActivity.this);
								if (!TextUtils.isEmpty(finalMessage)) {
									Toast.makeText(SelectCallerListActivity.this, finalMessage, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}).start();
		}
		// In the server branch the list is still empty here, because it is filled later by a
		// posted task; this block therefore applies only to "dep" and "role" groups.
		if(elements.size() > 0){
			for (Element e : elements) {
				if (e.getId() == localUser.getUser_id()) {
					e.setIsChecked(true);
					e.setExpanded(true);
					break;
				}
			}
			// For existing call members, e.g. ids "3,5,7", count becomes 3 and each matching row
			// is checked and locked, so it can't be unticked and is not returned again by
			// onAddUserOk.
			if(!TextUtils.isEmpty(usersId)){
               String[] ids = usersId.split(",");
               count = ids.length;
				for(String id:ids){
					for (Element e : elements) {
						if (e.getType().equals("user") && e.getId() == Integer.parseInt(id)) {
							e.setIsChecked(true);
							e.setExpanded(true);
							break;
						}
					}
				}
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					loading.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	private void onDataDeal() throws Exception {
		if(group != null){
			int[] ids = group.getUsers();
			// A set drops repeated ids, e.g. [4,4,9] gives two rows, but rows then follow the
			// set's iteration order, not the server's order.
			Set<Integer> set = new HashSet<>();
			for(int i:ids){
				set.add(i);
			}
			for(int id:set) {
				HashMap map = UserHelper.getUserMap(app, id + "");
				// Users with no local user map get no row.
				if(map != null){
					Element element = new Element(id,map.get("name").toString(),"user");
					elements.add(element);
				}
			}
			if(elements.size() > 0){
				for (Element e : elements) {
					if (e.getId() == localUser.getUser_id()) {
						e.setIsChecked(true);
						e.setExpanded(true);
						break;
					}
				}
				if(!TextUtils.isEmpty(usersId)){
					String[] ids1 = usersId.split(",");
					count = ids1.length;
					for(String id:ids1){
						for (Element e : elements) {
							if (e.getType().equals("user") && e.getId() == Integer.parseInt(id)) {
								e.setIsChecked(true);
								e.setExpanded(true);
								break;
							}
						}
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						loading.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	/**
	 * 按钮点击
	 */
	public void onToolButtonClick(View v){
		if(v.getId() == R.id.btn_back){
			goBack();
		}else if(v.getId() == R.id.btn_more){
			// "selectUsers" starts a new call; every other type returns extra users to the caller.
			if(this.type.equals("selectUsers")){
				onSave();
			}else{
				onAddUserOk();
			}
		}
	}

	/**
	 * 添加用户
	 */
	private void onAddUserOk() {
		// Collects only checked rows that are not locked, i.e. the newly chosen users; the result
		// may be an empty string if nothing new was picked.
		String ids = "";
		for(Element e:elements){
			if(e.isChecked()){
				if(!e.isExpanded()){
					if(!ids.equals("")){
						ids+=",";
					}
					ids+=e.getId();
				}
			}
		}

		Intent intent = new Intent();
		intent.putExtra("ids", ids);
		setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	/**保存**/
	private void onSave() {
		// Unlike onAddUserOk, this includes locked rows, so the current user's id is always in the
		// list.
		String ids = "";
		for(Element e:elements){
			if(e.isChecked()){
				if(!ids.equals("")){
					ids+=",";
				}
				ids+=e.getId();
			}
		}
		// At least two ids are needed, i.e. the current user plus one other: "3,8" starts a call,
		// "3" shows the prompt.
		if(!TextUtils.isEmpty(ids)&& ids.split(",").length >= 2){
			onConverse("语音",ids);
			return;
		}
		Toast.makeText(this, "请选择邀请语音通话的人员", Toast.LENGTH_SHORT).show();
	}

	private void onConverse(String type,String userIds) {
		// A failure to record the notice message is only printed; the call screen still opens.
		try {
			updateMsg();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(SelectCallerListActivity.this, ConverseGroupActivity.class);
		// groupId must parse as an int, and callMsg must have come in through the "msg" extra.
		intent.putExtra("otherId", Integer.parseInt(groupId));
		intent.putExtra("sendId", callMsg.getId());
		intent.putExtra("usersId",userIds);
		intent.putExtra("type", type);
		intent.putExtra("groupType", groupType);
		intent.putExtra("isReceiver", false);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}
	private void updateMsg() throws Exception {
		// Turns the incoming message into an incoming "notice" saying who started the call, stores
		// it, then updates the message group and broadcasts the message as JSON under
		// "group_call".
		MsgDao dao = DBHelper.getSession(this,true).getMsgDao();
		callMsg.setType("im_msg");
		String userName = app.getCurrentUser(false).getName();
		callMsg.setContent(userName+"发起了语音通话");
		callMsg.setContent_type("notice");
		callMsg.setDirectiond("in");
		dao.insert(callMsg);

		//保存消息组并发送广播
		String type = "im_msg";
		MessageHelper.saveMsgGroup(type, callMsg.getApp_code(),groupType,Integer.parseInt(groupId),callMsg.getGroup_name(),null,app);
		Gson gson = Utility.CreateGson();

		BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.chatMsgCall",
				new String[]{"args", "value"}, new String[]{"group_call",gson.toJson(callMsg)});

	}

	/**
	 * 返回
	 */
	private void goBack(){
		this.finish();
	}

	@Override
	public void onBackKey() {
		goBack();
	}
}
