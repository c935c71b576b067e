/*
 * Shows the name and members of one group, picked by the groupType and groupId intent extras, in a
 * grid backed by the elements list through GroupAddAdapter. For "dep" and "role" the data is read
 * straight from the cached organisation map. For other types a worker thread fetches the group
 * from the server and posts the results to the UI thread through the handler. Once the group is
 * known, onSelectMenu builds menu entries from ownership, type and saved state, and createMoreMenu
 * turns them into a single button or a popup. Rename, delete, quit, save and member additions each
 * call the server on a worker thread, then update group, localUser's saved groups and the grid.
 */
package com.priberel.teacher.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.db.Msg_groupDao;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.notice.NoticeDetailActivity;
import com.priberel.teacher.ui.task.TaskDetailActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ViewGroupActivity extends BaseActivity {
	
	/**
	 * Shows the group name. It is disabled for dep and role views and for people who do not own
	 * the group, and its text is what renameGroup sends to the server.
	 */
	EditText editGroupName;
	GridView gridUsers;
	
	TextView titleView;
	
	GroupAddAdapter adapter;
	/**
	 * Shared with the adapter, so every change must be followed by notifyDataSetChanged. It holds
	 * "user" entries and, for owners of "user" or "temp" groups, trailing "btnAdd" and "btnDel"
	 * entries.
	 */
	private ArrayList<Element> elements;
	
	private String groupId;
	/**
	 * Selects the branch in loadData: "dep" and "role" read local data, and any other value goes
	 * to the server.
	 */
	private String groupType;
	/**
	 * Created only when the menu has two or more entries; moreMenuList is what its item click
	 * handler indexes into.
	 */
	PopupWindow popMoreMenu;
	List<Map<String, Object>> moreMenuList;
	
	/**
	 * Created on the UI thread in onCreate, so runnables that worker threads post to it run on the
	 * main thread.
	 */
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addgroup);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		editGroupName = (EditText) findViewById(R.id.edit_groupName);
		gridUsers = (GridView) findViewById(R.id.grid_users);
		titleView = (TextView) findViewById(R.id.txt_title);
		
		// Must exist before loadData, because its worker thread posts UI updates through this
		// handler.
		handler = new Handler();
		
		elements = new ArrayList<Element>();
		//获取参数
		Intent intent = getIntent();
		groupType = intent.getStringExtra("groupType");
		groupId = intent.getStringExtra("groupId");
		//初始化界面
		adapter = new GroupAddAdapter(this.elements, this);
		gridUsers.setAdapter(adapter);
		
		gridUsers.setOnItemClickListener(new GroupViewItemClickListener(this, adapter,groupId));
		// Set before loadData, because the deletion dialog, the save checks and the other actions
		// all read localUser.
		localUser = app.getCurrentUser(false);
		
		// Exceptions from the casts on the organisation map are only printed, and the screen keeps
		// whatever was loaded before the failure.
		try {
			//获取数据
			this.loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills elements and the title for the requested group. The dep and role branches finish
	 * synchronously. The server branch returns at once, and its results arrive later through
	 * handler posts.
	 */
	private void loadData() throws Exception {
		if(groupType == null){
			ApplicationHelper.toastShort(this,"群组类型不明");
			this.finish();
		}
		//获取当前机构中所有用户列表
		HashMap<?, ?> currentOrg = app.getOrg();
		// Maps a user id string to that user's attribute map (name, sex, head_id).
		@SuppressWarnings("unchecked")
		HashMap<String,Object> users = (HashMap<String, Object>) currentOrg.get("users");
		//调整界面状态
		if(groupType.equals("dep")){
			titleView.setText("查看部门");
			editGroupName.setEnabled(false);
			editGroupName.setSingleLine(false);
			//获取当前机构所有用户部门列表
			@SuppressWarnings("unchecked")
			HashMap<String,Object> deps = (HashMap<String, Object>) currentOrg.get("deps");
			// An unknown groupId leaves the grid empty with no message.
			if(deps != null && deps.containsKey(groupId)){
				HashMap<?, ?> selectedDep = (HashMap<?, ?>) deps.get(groupId);
				//显示名称
				editGroupName.setText(selectedDep.get("name").toString());
				//获取已存储的用户列表
				Object[] userIdList = (Object[]) selectedDep.get("users");
				// Ids absent from the organisation's user map are skipped, so the grid can show
				// fewer people than the department lists.
				for (Object item : userIdList) {
					if(users.containsKey(item.toString())){
						HashMap<?, ?> userItem = (HashMap<?, ?>) users.get(item.toString());
						Element ele = new Element("user",userItem.get("name").toString(),0, Integer.parseInt(item.toString()), 0, false,false,Integer.parseInt(userItem.get("sex").toString()),Integer.parseInt(userItem.get("head_id").toString()));
						elements.add(ele);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}else if(groupType.equals("role")){
			titleView.setText("查看群组");
			editGroupName.setEnabled(false);
			editGroupName.setSingleLine(false);
			//获取当前机构所有用户角色列表
			@SuppressWarnings("unchecked")
			HashMap<String,Object> roles = (HashMap<String, Object>) currentOrg.get("roles");
			if(roles != null && roles.containsKey(groupId)){
				HashMap<?, ?> selectedRole = (HashMap<?, ?>) roles.get(groupId);
				//显示名称
				editGroupName.setText(selectedRole.get("name").toString());
				//获取已存储的用户列表
				Object[] userIdList = (Object[]) selectedRole.get("users");
				for (Object item : userIdList) {
					if(users.containsKey(item.toString())){
						HashMap<?, ?> userItem = (HashMap<?, ?>) users.get(item.toString());
						Element ele = new Element("user",userItem.get("name").toString(),0, Integer.parseInt(item.toString()), 0, false,false,Integer.parseInt(userItem.get("sex").toString()),Integer.parseInt(userItem.get("head_id").toString()));
						elements.add(ele);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}else{
			// The request runs on a separate thread because ServerHelper.RequestService is called
			// synchronously here, and the UI thread must not block on it.
			Thread queryThread = new Thread(new Runnable() {	
				@Override
				public void run() {
					//查询群组信息
					if(group == null || group.getUsers() != null){
						// 后台获取群聊信息
						HashMap<String, Object> json = ServerHelper.createArgsMap(app, true);
						json.put("groupId", groupId);
						String errMsgType = null;
						try {
							HashMap<?, ?> ret = ServerHelper.RequestService("sys", "group/get", json, app);
							// A code of "0" counts as success; any other code carries a "message"
							// that is shown to the user.
							if (ret.get("code").toString().equals("0")) {
								//设置群组基本信息
								Gson g = Utility.CreateGson();
								String gStr = g.toJson(ret.get("group"));
								group = g.fromJson(gStr,new TypeToken<Group>() {}.getType());
								//解析群聊用户列表
								if(!TextUtils.isEmpty(group.getMembersId())){
									// membersId is a comma-separated id string: "3,7,12" becomes
									// the array [3, 7, 12].
									String[] u = group.getMembersId().split(",");
									group.setUsers(Utility.toIntArray(u));
								}
								// App details are parsed only for "app" groups, and only when the
								// response includes an "app" entry.
								if(groupType.equals("app") && ret.containsKey("app")){
									String aStr = g.toJson(ret.get("app"));
									groupApp = g.fromJson(aStr,new TypeToken<App>() {}.getType());
								}
								
							} else {
								errMsgType = ret.get("message").toString();
								// A message containing this text is handled as a deleted group: a
								// blocking dialog appears, and errMsgType is cleared so no toast
								// shows as well.
								if(errMsgType.contains("正确的群组编号")){
									handler.post(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(ViewGroupActivity.this);
											builder.setTitle("请注意");
											builder.setMessage("该群组已被群主删除!");
											builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,	int which) {
													//如果群聊已存储则删除
													try {
														// Removes this user's stored messages and
														// message-group rows for this group type and id, so
														// the deleted group disappears from the local lists.
														DaoSession daoSession = DBHelper.getSession(ViewGroupActivity.this, true);
														daoSession.getMsgDao().queryBuilder()
															.where(MsgDao.Properties.User_id.eq(localUser.getUser_id()),MsgDao.Properties.Group_type.eq(groupType),MsgDao.Properties.Group_id.eq(groupId))
															.buildDelete().executeDeleteWithoutDetachingEntities();
														daoSession.getMsg_groupDao().queryBuilder()
														.where(Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),Msg_groupDao.Properties.Group_type.eq(groupType),Msg_groupDao.Properties.Group_id.eq(groupId))
														.buildDelete().executeDeleteWithoutDetachingEntities();
														
														//发送广播消息
														BroadcastHelper.getInstance();
														BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.groupDelete", "");
														//发送组织架构变更广播
														if(localUser.getGroups() != null && localUser.getGroups().get(""+groupId) != null){
															app.getCurrentUser(false).getGroups().remove(""+groupId);
															BroadcastHelper.getInstance();
															BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");
														}
														//结束当前界面
														Intent intent = new Intent();
														intent.putExtra("isFinish", true);
														setResult(RESULT_OK, intent);
														finish();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});
											// Not cancelable, so the only way out is the button
											// that deletes the local data and finishes.
											builder.setCancelable(false);
											AlertDialog dialog = builder.create();
											try {
												dialog.show();
											} catch (Exception e) {
												Utility.DebugError(e);
											}
										}
									});
									errMsgType = null;
								}
							}
						}catch (Exception e) {
							Utility.DebugError(e);
							// Network or parsing failures land here and are shown as a toast with
							// the exception message.
							errMsgType = "获取群信息组失败:" + e.getMessage();
						}
						//显示提示
						if(errMsgType != null){
							final String errMsg = errMsgType;
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(ViewGroupActivity.this, errMsg, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
					//载入群聊基础信息
					if(group != null){
						handler.post(new Runnable() {
							@Override
							public void run() {
								try{
									//调整标题
									String showTitle = group.getType().equals("temp") ? "查看群聊" : "查看群组";
									titleView.setText(showTitle);
									//显示用户列表
									int[] users = group.getUsers();
									// The set drops duplicate ids, so [5, 5, 9] gives two entries;
									// the grid order follows HashSet iteration, not the server
									// order.
									Set<Integer> set = new HashSet<Integer>();
									for (int e : users) {
										set.add(e);
									}
									@SuppressWarnings("unchecked")
									HashMap<String,Object> orgUsers = (HashMap<String, Object>) app.getOrg().get("users");
									for (int userId : set) {
										HashMap<?, ?> userMap = UserHelper.getUserMap(app, ""+userId);
										// Members unknown to UserHelper are left out instead of
										// shown blank.
										if(userMap == null){
											continue;
										}
										Element ele = new Element("user",userMap.get("name").toString(),0, userId, 0, false,false,Integer.parseInt(userMap.get("sex").toString()),Integer.parseInt(userMap.get("head_id").toString()));
										elements.add(ele);
									}
									//显示群名称
									editGroupName.setText(group.getName());
									//调整界面状态
									if(group.getUser_id() == app.getCurrentUser(false).getUser_id().intValue()){
										if(group.getType().equals("user") || group.getType().equals("temp")){
											Element btnAdd = new Element("btnAdd","",0, 0, 0, false,false,0,0);
											Element btnDel = new Element("btnDel","",0, 0, 0, false,false,0,0);
											elements.add(btnAdd);
											elements.add(btnDel);
										}
									}else{
										editGroupName.setEnabled(false);
										editGroupName.setSingleLine(false);
									}
									// Also calls adapter.notifyDataSetChanged, which is what makes
									// the elements added above appear.
									onSelectMenu();

								}catch(Exception ex){
									ex.printStackTrace();
								}
							}
						});
					}
				}
			});
			queryThread.start();
		}
	}

	/**
	 * Builds menu entries as maps with a "text" label and an "onClick" listener, then hands them
	 * to createMoreMenu for "user", "temp" and "app" groups. collectGroup calls it again after
	 * saving or unsaving, so the save entry flips between its two labels.
	 */
	private void onSelectMenu() {
		List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
		if(group.getUser_id() == app.getCurrentUser(false).getUser_id().intValue()){
			//只有自建、临时群聊允许重命名与删除
			if(group.getType().equals("user") || group.getType().equals("temp")){
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("text", "重命名");
				map.put("onClick", new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						renameGroup();
					}
				});
				listItem.add(map);
				
				Map<String,Object> map1 = new HashMap<String,Object>();
				map1.put("text", "删　除");
				map1.put("onClick", new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						deleteGroup();
					}
				});
				listItem.add(map1);
				
			}else{
				editGroupName.setEnabled(false);
				editGroupName.setSingleLine(false);
			}
			
		}else{
			// Members who do not own a "user" or "temp" group can only quit it.
			if(group.getType().equals("user") || group.getType().equals("temp")){
				Map<String,Object> map1 = new HashMap<String,Object>();
				map1.put("text", "退出");
				map1.put("onClick", new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						quitGroup();
					}
				});
				listItem.add(map1);
			}
		}
		//添加保存功能
		if(group.getType().equals("user") || group.getType().equals("temp") || group.getType().equals("app")){
			if(this.isSaveGroup() == false){
				Map<String,Object> mapX1 = new HashMap<String,Object>();
				mapX1.put("text", "保存到通讯录");
				mapX1.put("onClick", new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						collectGroup(true);
					}
				});	
				listItem.add(mapX1);
			}else{
				Map<String,Object> mapX1 = new HashMap<String,Object>();
				mapX1.put("text", "取消保存");
				mapX1.put("onClick", new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						collectGroup(false);
					}
				});	
				listItem.add(mapX1);
			}
		}
		//添加"查看应用详情"功能
		if(group.getType().equals("app") && groupApp != null){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("text", "查看应用详情");
			map.put("onClick", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(!TextUtils.isEmpty(groupApp.url_phone_detail)){
						ApplicationHelper.openBlankWindow(ViewGroupActivity.this, groupApp.url_phone_detail,"返回","", true);
					}else if(groupApp.app_name.equals("任务安排")){
						CommonUtils.launchActivity(ViewGroupActivity.this, TaskDetailActivity.class, "taskId",""+ groupApp.app_id);
					}else if(groupApp.app_name.equals("公告通知")){
						CommonUtils.launchActivity(ViewGroupActivity.this, NoticeDetailActivity.class, "noticeId",""+ groupApp.app_id);
					}
				}
			});	
			listItem.add(map);
		}
		//加载列表
		adapter.notifyDataSetChanged();
		//创建菜单
		if(group.getType().equals("user")
				|| group.getType().equals("temp")
				|| group.getType().equals("app")) {
			createMoreMenu(listItem);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && requestCode == 1000){
			if(data != null && data.hasExtra("args")){
				try {
					String[] tmp = data.getStringExtra("args").split(",");
					HashMap<?, ?> orgUsers = (HashMap<?, ?>) app.getOrg().get("users");
					String userIdList ="";
					//添加用户
					for (String userItem : tmp) {
						//加入群聊
						if(!TextUtils.isEmpty(userItem)){
							boolean isSkip =false;
							for (Element e : elements) {
								if(e.getType().equals("user") && e.getId() == Integer.parseInt(userItem)){
									isSkip = true;
									break;
								}
							}
							if(isSkip == false){
								userIdList += "," + userItem;
							}
						}
					}
					if(!userIdList.equals("")){
						// Removes the leading comma added by the loop above.
						final String finalUserIds = userIdList.substring(1);
						Thread groupThread = new Thread(new Runnable() {
							@Override
							public void run() {
								try{
									HashMap<String,Object> json = new HashMap<String,Object>();
									json.put("groupId", group.getId());
									json.put("userIdList", finalUserIds);
									HashMap<?, ?> ret = ServerHelper.RequestService("sys", "group/addUser", json, app);	
									// On success the new members are resolved to Elements off the
									// UI thread, and the grid changes are posted to gridUsers.
									if (ret.get("code").toString().equals("0")) {
										try{
											int[] orgIds = group.getUsers();
											String[] tmp = finalUserIds.split(",");
											int[] item =  new int[tmp.length];
											final ArrayList<Element> added = new ArrayList<Element>();
											for (int x = 0; x < tmp.length; x++) {
												item[x] = Integer.parseInt(tmp[x]);
												HashMap<?, ?> userItem = UserHelper.getUserMap(app, tmp[x]);
												Element ele = new Element("user",userItem.get("name").toString(),0, Integer.parseInt(tmp[x]), 0, false,false,Integer.parseInt(userItem.get("sex").toString()),Integer.parseInt(userItem.get("head_id").toString()));
												// Inserts before the last two elements, which
												// assumes the btnAdd and btnDel entries sit at the
												// end; only the group owner of a "user" or "temp"
												// group gets them, and adding members is reached
												// from those buttons. They are inserted on the UI
												// thread through gridUsers.post.
												added.add(ele);
											}
											// The server's groupName replaces the displayed name
											// after members are added.
											final String newGroupName = ret.get("groupName").toString();
											gridUsers.post(new Runnable() {
												@Override
												public void run() {
													elements.addAll(elements.size() -2, added);
													editGroupName.setText(newGroupName);
													adapter.notifyDataSetChanged();
												}
											});
											//注入老数据，然后刷新界面
											int[] newIds = new int[tmp.length	+ orgIds.length];
											System.arraycopy(orgIds, 0, newIds, 0, orgIds.length);
											System.arraycopy(item, 0, newIds, orgIds.length, item.length);
											//保存通讯录里面的群聊
											if(localUser.getGroups() != null && localUser.getGroups().get(""	+ group.getId()) != null){
												Group newGroup = (Group) localUser.getGroups().get(""+ group.getId());
												newGroup.setUsers(newIds);
												newGroup.setName(newGroupName);
												//发送组织架构变更广播
												BroadcastHelper.getInstance();
												BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");
											}else{
												group.setUsers(newIds);
												group.setName(newGroupName);
											}
											//发送通知
											MessageHelper.setMessageStatus(1);
											MessageHelper.insertNoticeMessage(app, "您将"+ UserHelper.getUserNamesByIds(finalUserIds,ViewGroupActivity.this,true,true) +"加入群聊",
													group.getType(), group.getId(), group.getName(), null);
										} catch (Exception e1) {
											e1.printStackTrace();
										}
									} else {
										// Server-side rejections are shown through the server's
										// own message.
										if (ret.containsKey("message"))
											ApplicationHelper.Alert(ViewGroupActivity.this,ret.get("message").toString());
									}
								}catch(Exception ex){
									ApplicationHelper.Alert(ViewGroupActivity.this, "保存时出错");
									Utility.DebugError(ex);
								}
							}
						});
						groupThread.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
	}
	
	/**
	 * Shows btn_more only when there is something to show. With no entries it stays invisible.
	 * With one entry the button itself becomes that action. With more entries it opens a popup
	 * list.
	 */
	@Override
	public void createMoreMenu(List<Map<String, Object>> pMoreMenuList) {
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		//默认隐藏
		btnMore.setVisibility(View.INVISIBLE);
		//如果"更多"菜单无数据则不显示
		if(pMoreMenuList.size() == 0){
			return;
		}else if(pMoreMenuList.size() == 1){
			//只有一项菜单的情况下,直接调用
			HashMap<?, ?> menu1 = (HashMap<?, ?>) pMoreMenuList.get(0);
			// "img" is an optional drawable resource id. The entries built by onSelectMenu have
			// none, so their text label is shown.
			Integer imgId = (Integer) menu1.get("img");
			if(imgId == null){
				btnMore.setText(menu1.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			}else{
				btnMore.setText("");
				Drawable imgDrawable = getResources().getDrawable(imgId);
				// setCompoundDrawables draws nothing without bounds, so the bounds are set to the
				// drawable's minimum size.
				imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(), imgDrawable.getMinimumHeight());
				btnMore.setCompoundDrawables(null,null, imgDrawable,null);
			}
			// Replaces the popup listener set above, so onToolButtonClick is not used when there
			// is only one entry.
			btnMore.setOnClickListener((View.OnClickListener) menu1.get("onClick"));
			btnMore.setVisibility(View.VISIBLE);
		}else{
			//显示多项菜单的情况
			LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
			View view = layoutInflater.inflate(R.layout.popupwindow_moremenu, null);
			ListView lstMore = (ListView) view.findViewById(R.id.list_moremenu);
			
			// Kept in a field so the item click handler can look up the listener by position.
			moreMenuList = pMoreMenuList;
			SimpleAdapter adapter2 = new SimpleAdapter(this, moreMenuList,R.layout.listview_moremenu, 
					 new String[] {"img","text"},
					 new int[] { R.id.img_mormenu,R.id.txt_mormenu});
			lstMore.setAdapter(adapter2);
			lstMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {
					View.OnClickListener click =	(View.OnClickListener) moreMenuList.get(arg2).get("onClick");
					click.onClick(arg1);
					// Closes the popup after the chosen action runs.
					popMoreMenu.dismiss();
				}
			});

			popMoreMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			// A background drawable is set so that touches outside the popup dismiss it.
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 返回按钮点击事件，直接就退出当前Activity
	 */
	private void goBack(){
		finish();
	}
	
	/**
	 * The back button finishes. btn_more opens the popup, which exists only when there were two or
	 * more menu entries.
	 */
	public void onToolButtonClick(View v){
		if(v.getId() == R.id.btn_back){
			goBack();
		}else if(v.getId() == R.id.btn_more){
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}
	
	/**
	 * After the user confirms, the deletion runs on a worker thread, and the screen then finishes
	 * on the UI thread.
	 */
	public void deleteGroup(){
		DialogHelper dialog = new DialogHelper(this, "确定要删除群聊吗?");
		dialog.showDelDialog(new DialogHelper.OnDialogListener(){
			@Override
			public void onClick() {
				Thread delThread = new Thread(new Runnable(){
					@Override
					public void run() {
						//删除群聊信息
						GroupElement.deleteGroup(group.getType(),group.getId(), app, ViewGroupActivity.this);
						handler.post(new Runnable() {
							@Override
							public void run() {
								ViewGroupActivity.this.finish();
							}
						});
					}
				});
				delThread.start();
			}
		});
	}
	
	/**
	 * Same flow as deleteGroup, but leaves the group instead of deleting it.
	 */
	public void quitGroup(){
		DialogHelper dialog = new DialogHelper(this, "确定要退出群聊吗?");
		dialog.showDelDialog(new DialogHelper.OnDialogListener(){
			@Override
			public void onClick() {
				Thread delThread = new Thread(new Runnable(){
					@Override
					public void run() {
						//退出群聊
						GroupElement.quitGroup(group.getType(),group.getId(), app, ViewGroupActivity.this);
						handler.post(new Runnable() {
							@Override
							public void run() {
								ViewGroupActivity.this.finish();
							}
						});
					}
				});
				delThread.start();
			}
		});
	}
	
	/**
	 * 保存群组名称 
	 */
	public void renameGroup(){
		//验证
		if(editGroupName.getText().toString().trim().equals("")){
			// Empty or whitespace-only names are rejected before any request.
			editGroupName.setError("请输入群组名称");
			editGroupName.requestFocus();
        	return;
		}else if(!Pattern.matches("^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$", editGroupName.getText().toString())){
			editGroupName.setError("只能包含中文、英文字符、数字和下划线");
			return;
		}
		
		//修改群聊名称
		Thread worker = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// The name is read inside the worker thread, so the text sent is the text at
					// the moment the thread runs.
					final String groupName = editGroupName.getText().toString();
					//向服务端发送群组保存请求
					HashMap<String,Object> json = new HashMap<String,Object>();
					json.put("id", group.getId());
					json.put("name", groupName);
					HashMap<?,?> res = ServerHelper.RequestService("sys", "group/update", json, app);
					// On success the saved copy is renamed and a broadcast goes out, or else the
					// screen's group object is renamed; then a notice message and a toast follow.
					if(res.get("code").toString().equals("0")){
						//保存通讯录中的群聊
						try{
							if(localUser.getGroups() != null && localUser.getGroups().get(""+group.getId()) != null){
								Group orgGroup = (Group) localUser.getGroups().get(""+group.getId());
								orgGroup.setName(groupName);
								//发送组织架构变更广播
								BroadcastHelper.getInstance();
								BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");
							}else{
								group.setName(groupName);
							}
							//发送通知消息
							MessageHelper.setMessageStatus(1);		
							MessageHelper.insertNoticeMessage(app,"您将群名称改为"+groupName,	group.getType(),group.getId(),groupName, null);
							//显示提示
							ApplicationHelper.toastShort(ViewGroupActivity.this, "群组重命名成功");
						}catch(Exception epp){
							epp.printStackTrace();
						}
					}else{
						if(res.containsKey("message"))
							ApplicationHelper.Alert(ViewGroupActivity.this,res.get("message").toString());
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					ApplicationHelper.toastLong(ViewGroupActivity.this, "群组重命名失败："+e.getMessage());
				}
			}
		});
		worker.start();
	}
	/**
	 * 用于将当前的群从"群聊消息列表"放入到"群聊通讯录"里面，以便查看
	 */
	private void collectGroup(final boolean isSave){
		// isSave chooses between the favorite and cancelFavorite endpoints. On success the local
		// saved-group map is updated, and on the UI thread the menu is rebuilt, an org-change
		// broadcast is sent and a toast is shown.
		Thread collThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					String jsonUrl = isSave ? "group/favorite" : "group/cancelFavorite";
					//后台操作
					HashMap<String,Object> json = new HashMap<String,Object>();
					json.put("groupId", group.getId());
					HashMap<?,?> ret = ServerHelper.RequestService("sys", jsonUrl, json, app);
					if (ret.get("code").toString().equals("0")) {
						try{
							//保存通讯录中的群聊
							if(isSave){
								//本地保存群聊
								if(localUser.getGroups() == null){
									// The first saved group creates the map, keyed by the group id
									// as a string.
									HashMap<String,Group> groups = new HashMap<String,Group>();
									groups.put(""+group.getId(), group);
									localUser.setGroups(groups);
								}else{
									// Any older entry for the same id is replaced with the
									// screen's current group object.
									if(localUser.getGroups().get(""+group.getId()) != null){
										localUser.getGroups().remove(""+group.getId());
									}
									localUser.getGroups().put(""+group.getId(), group);
								}
							}else{
								localUser.getGroups().remove(""+group.getId());
							}
						}catch(Exception ex){
							// A failure while updating the local map is only printed; the menu
							// refresh and the success toast still follow.
							ex.printStackTrace();
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								//刷新菜单
								onSelectMenu();
								//发送组织架构变更广播
								BroadcastHelper.getInstance();
								BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");
								//显示成功提示
								if(isSave){
									Toast.makeText(ViewGroupActivity.this,"已保存至通讯录", Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(ViewGroupActivity.this,"已从通讯录中移除", Toast.LENGTH_SHORT)	.show();
								}
							}
						});
					} else {
						if(ret.containsKey("message")){
							final String message = ret.get("message").toString();
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(ViewGroupActivity.this, message);
								}
							});
						}
					}
				}catch(final Exception ex){
					Utility.DebugError(ex);
					handler.post(new Runnable() {
						@Override
						public void run() {
							ApplicationHelper.toastLong(ViewGroupActivity.this, "保存失败："+ex.getMessage());
						}
					});
				}
			}
		});
		collThread.start();
	}
	
	//大应用信息容器
	private App groupApp;
	//群聊信息容器
	private Group group;
	/**
	 * Returns the current reference, which is null before the fetch finishes.
	 */
	public Group getGroupData(){
		return this.group;
	}
	/**
	 * Its groups map, keyed by group id strings, is what counts as saved to the contact list.
	 */
	private Local_user localUser;

	/**
	 * Posts to the handler, so it can be called from any thread; it changes only the text shown,
	 * not group's name.
	 */
	public void changeGroupName(final String name) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				editGroupName.setText(name);
			}
		});
	}
	/**
	 * 判断是否已经存储
	 */
	private boolean isSaveGroup(){
		// True when localUser's saved groups hold an entry under this group's id string.
		if(localUser.getGroups() != null && localUser.getGroups().get(""+group.getId()) != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Filled by Gson from the "app" part of the group response, so the field names must match the
	 * JSON keys.
	 */
	public class App{
		String app_name;
		Integer app_id;
		String url_phone_detail;
	}
	@Override
	public void onBackKey() {
		goBack();
	}
}
