/*
 * Shows a contacts tab in three modes chosen by `look`: the organization tree (0), chat groups (1)
 * and the external contact favourites (2). Every mode draws the one `elements` list bound to
 * ContactsNewAdapter. Expanding a row inserts its children from a backing list (elementsData,
 * groupsData or friendsData) right after it, and collapsing removes the deeper-level rows that
 * follow it. Organization rows are built from the application's org map and filtered by the
 * current user's look_* permissions. Server calls run on new threads and post their UI changes
 * back through `handler`, so onCreateView must run first to create the lists, the handler and the
 * adapter.
 */
package com.priberel.teacher.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.bean.CommonResult;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.ui.BaseTabFragment;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.mail.MailContactsActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.DialogHelper.OnChoiceDialogListener;
import com.priberel.teacher.util.DialogHelper.OnDialogListener;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactsNewTabFragment extends BaseTabFragment{
	private LinearLayout ll_select;
	private ListView listView;
	private ToggleButton tb_org;
	private ToggleButton tb_group;
	private ToggleButton tb_friend;
	/**
	 * Flattened org tree built by addDep in depth-first order: each department, then its visible
	 * users, then each sub-department's subtree. Expansion and the department group chat both read
	 * children from this order.
	 */
	private ArrayList<ContactsElement> elementsData;
	/**
	 * Level-1 group rows for all four categories, built lazily by dealGroupData and kept until
	 * cleared by a refresh or the org-change broadcast.
	 */
	private ArrayList<ContactsElement> groupsData;
	/**
	 * Saved top-level org rows, used to restore the organization view after a search or a tab
	 * switch.
	 */
	private List<ContactsElement> orgLists;
	/**
	 * Rows on screen; the adapter holds this same list, so each change must be followed by
	 * notifyDataSetChanged on the main thread.
	 */
	private List<ContactsElement> elements;
	private ContactsNewAdapter adapter;
	/**
	 * External contacts as level-1 rows, kept in step with the application's contactsUsers cache.
	 */
	private ArrayList<ContactsElement> friendsData;
	private int look=0;//0:通讯录，1：群组，2：收藏夹
	/**
	 * Ids of departments that were expanded before a rebuild, so onInitOrg can open them again.
	 */
	private ArrayList<Integer> expands;
	private Handler handler;
	//声明接收器
	public Receiver receiver = null;
	//搜索
	private EditText editSearch;
	/**
	 * Org maps keyed by id strings, taken from the application's org data in onInitOrg.
	 */
	private HashMap<String, Object> deps;
	private HashMap<String, Object> users;
	
	private HashMap<String, Object> friends;
	/**
	 * User ids left out of both the tree and the search results.
	 */
	private Object[] hiddenUsers;
	
	/**
	 * Department ids and user ids the current user may see when look_all is not 1; rebuilt on each
	 * onInitOrg and compared through toString because the entries mix org values and ints.
	 */
	private ArrayList canLookDeps;
	private ArrayList canLookUsers;
	/**
	 * Progress dialog shared by showLoadingDialog and hideLoadingDialog; only touched on the main
	 * thread.
	 */
	private ProgressDialog pd;
	/**
	 * Sets context before any view exists; onCreateView later replaces it with the inflated view's
	 * context.
	 */
	public static ContactsNewTabFragment newInstance(Context context) {
		ContactsNewTabFragment fragment = new ContactsNewTabFragment();
		fragment.context = context;
		return fragment;
	}

	/**
	 * Title handed to the host activity in onSelect.
	 */
	public ContactsNewTabFragment() {
		title = "通讯录";
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment's state is created anew on every view inflation, so rebuilding the view
		// drops loaded groups and contacts.
		View view = inflater.inflate(R.layout.fragment_new_contacts, null);
		context = view.getContext();
		this.ll_select = (LinearLayout) view.findViewById(R.id.ll_select);
		this.listView = (ListView) view.findViewById(R.id.listview);
		this.tb_org = (ToggleButton) view.findViewById(R.id.tb_org);
		this.tb_group = (ToggleButton) view.findViewById(R.id.tb_group);
		this.tb_friend = (ToggleButton) view.findViewById(R.id.tb_friend);

		// Fresh backing lists here mean the group and favourite data are reloaded the first time
		// each tab is opened after the view is recreated.
		elementsData = new ArrayList<ContactsElement>();
		this.groupsData = new ArrayList<ContactsElement>();
		elements = new ArrayList<ContactsElement>();
		orgLists = new ArrayList<ContactsElement>();
		friendsData = new ArrayList<ContactsElement>();

		expands = new ArrayList<Integer>();
		handler = new Handler();
		//搜索
		this.initSearchEdit(view);
		// The receiver is registered on the host, so context must be a TaskmsgActivity or the cast
		// fails.
		initReceiver();
		
		// Matches the starting `look` value of 0, the organization mode.
		tb_org.setChecked(true);
		// The adapter gets the `elements` list itself, not a copy; later edits to the list show up
		// after notifyDataSetChanged.
		adapter = new ContactsNewAdapter(context, elements);
		listView.setAdapter(adapter);
		onClickListener();// 通讯录item点击监听
		
		// 初始化组织数据
		try {
			// onInitOrg fills elements with the top-level departments; the copy into orgLists
			// becomes the state restored by search and tab switches. An exception leaves whatever
			// was built so far.
			onInitOrg();
			orgLists.clear();
			orgLists.addAll(elements);
			this.adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * 通讯录item点击监听
	 */
	private void onClickListener() {
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Position indexes the same `elements` list the adapter displays, so it stays
				// valid while the list is unchanged.
				final ContactsElement element = elements.get(position);
				if (look == 0) {// 通讯录
					// User rows open the profile screen with request code 1001, which
					// onActivityResult does not handle.
					if (element.getType().equals("user")) {
						Intent intent = new Intent();
						intent.setClass(view.getContext(), ViewUserActivity.class);
						intent.putExtra("userid", element.getId());
						CommonUtils.launchActivityForResult((Activity) view.getContext(), intent, 1001);
					} else {
						try {
							// Departments with no sub-departments and no users ignore the click.
							if (!element.isHasChildren()) {
								return;
							}
							if (element.isExpanded()) {
								element.setExpanded(false);
								// Collapse removes every following row deeper than this one and
								// stops at the first row of the same or a shallower level.
								// Example: a level-0 department with users at level 1 and an open
								// sub-department whose users are at level 2 loses all of them, up
								// to the next level-0 row.
								ArrayList<ContactsElement> arrayList = new ArrayList<ContactsElement>();
								int i = position + 1;
								for (; i < elements.size(); i++) {
									if (element.getLevel() >= elements.get(i)
											.getLevel()) {
										break;
									}
									arrayList.add(elements.get(i));
								}
								elements.removeAll(arrayList);
								adapter.notifyDataSetChanged();
							} else {
								// Expansion inserts only direct children (matching parent id) in
								// elementsData order, each marked collapsed, so grandchildren
								// appear only when their own department is opened. Example:
								// clicking row 3 with three children puts them at rows 4, 5 and 6.
								element.setExpanded(true);
								int i = 1;
								List<Integer> onlineCodeToUserId = new ArrayList<Integer>();
								// User ids are gathered in insertion order so the online-status
								// reply can be matched to them by index.
								for (ContactsElement e : elementsData) {
									if (e.getParendId() == element.getId()) {
										e.setExpanded(false);
										elements.add(position + i, e);
										++i;
										// 对里面的用户收集id，以给通讯所有用户状态
										if (e.getType().equals("user")) {
											onlineCodeToUserId.add(e.getId());
										}
									}
								}
								
								// Online status is requested only when the user's cell-right
								// setting is exactly "net_status".
								Local_user user = getApp(context).getCurrentUser(false);
								String status = user.getUser_cell_right_info();
								if(!TextUtils.isEmpty(status)){
									if(status.equals("net_status")){//权限：用户状态
										getOnlineStatus(onlineCodeToUserId, position);
									}
								}
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (look == 1){// 1：群组
					// Level-0 rows in group mode are the four category headers added by
					// onInitGroup.
					if(element.getLevel() == 0){//节点展开 or 收起
						if(element.isExpanded()){
							element.setExpanded(false);
							int i = position + 1;
							ArrayList<ContactsElement> arrayList = new ArrayList<ContactsElement>();
							while (i < elements.size()) {
								if (element.getLevel() >= elements.get(i)
										.getLevel()) {
									break;
								}
								arrayList.add(elements.get(i));
								i++;
							}
							elements.removeAll(arrayList);
							adapter.notifyDataSetChanged();
						}else{//判断有无群组成员
							//查看该分组下是有载入此成员，所以如果分组没有数据，则：此分组下没有群组成员
							boolean flag = false;
							// A header is opened only if some group row carries its id as
							// group_id; otherwise it is marked childless and stays closed.
							for (ContactsElement e : groupsData) {
								if(element.getId() == e.getGroup_id()){
									flag = true;
									break;
								}
							}
							if(flag == false){	
								element.setHaveChildren(false);
								adapter.notifyDataSetChanged();
								return;
							}
							element.setExpanded(true);
							int i = 1;
							 for(ContactsElement e : groupsData){
								 if(e.getGroup_id() == element.getId()){
									 elements.add(position + i, e);
									 ++i;
								 }
							 }
							adapter.notifyDataSetChanged();
						}
					}else{//群聊
						// Integer.valueOf(1).equals tolerates null flags, so a missing flag counts
						// as not disabled.
						Local_user user = getApp(context).getCurrentUser(false);
						Integer disableChat = user.getDisable_chat();
						Integer disable_msg_center = user.getDisable_msg_center();
						if(Integer.valueOf(1).equals(disable_msg_center) || Integer.valueOf(1).equals(disableChat)){
							
						}else{
							// Group chats are opened by item type and the group id as a string;
							// the first user-id argument is left null.
							ApplicationHelper.openChat(context, 
									null, element.getItemType(), element.getId()+"", 
									element.getName(), null,null);
						}
					}
				}else if(look == 2){
					try {
						outClick(element, position);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, final int position, long id) {
				final ContactsElement element = elements.get(position);
				
				if(look == 0){//通讯录
					if (element.getType().equals("user")) {
						Local_user user = getApp(context).getCurrentUser(false);
						int userId = user.getUser_id();
						if(userId != element.getId()){//不能给自己发消息
							//创建listView
							LinearLayout layout = new LinearLayout(context);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							layout.setLayoutParams(params);
							ListView list = new ListView(context);
							List<String> titleList = new ArrayList<String>();
							final List<String> value = new ArrayList<String>();
							Local_user local_user = getApp(context).getCurrentUser(false);
							Integer disableChat = local_user.getDisable_chat();
							// When chat is allowed, row 0 of the menu is the chat entry and phone
							// numbers come after it.
							if(disableChat==0){
								String title = "发起聊天";
								titleList.add(title);
							}
							// This local adapter shadows the field and backs the dialog's list
							// with titleList.
							final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.listitem_simple, R.id.tv_text, titleList);
							list.setAdapter(adapter);
							layout.addView(list);
							String titleName = element.getContentText();
							// The dialog appears at once with only the chat entry; phone rows are
							// added when the request below returns.
							final AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).setTitle(titleName).show();
							//设置点击事件
							list.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									//发起私聊或拨打电话
									Local_user user = getApp(context).getCurrentUser(false);
									Integer disableChat = user.getDisable_chat();
									// The choice is read again at click time, so the index mapping
									// follows the same disable_chat rule used to build the menu.
									if(disableChat==0){
										if(position == 0){
											ApplicationHelper.openChat(context, 
													element.getId()+"", null, null, 
													null, null,null);
										}else{
											// With the chat entry in row 0, phone rows are shifted
											// by one. Example: with a mobile and a short number,
											// row 2 maps to value[1], the short number.
											// ACTION_DIAL only opens the dialer with the number
											// filled in.
											Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+value.get(position-1)));  
								            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);  
								            context.startActivity(intent); 
										}
									}else{
										// Without the chat entry, menu rows and value entries line
										// up one to one.
										Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+value.get(position)));  
							            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);  
							            context.startActivity(intent); 
									}
									dialog.dismiss();
								}
							});
							
							//获取电话数据
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									// Phone entries are collected in a fixed order: mobile, short
									// number, then work phone, each only if present and non-empty.
									final List<String> titles = new ArrayList<String>();
									final List<String> values = new ArrayList<String>();
									 try {
										HashMap<String, Object> paramsMap = new HashMap<String, Object>();
										paramsMap.put("userId", element.getId());
										// The user/get reply carries a "user" map; a code other
										// than "0" adds no numbers.
										HashMap<String, Object> ret = ServerHelper.RequestService("sys", "user/get", paramsMap, Utility.GetApplication(context));
										HashMap<String, Object> userMap = (HashMap<String, Object>)ret.get("user");
										String code = ret.get("code").toString();
										if (code.equals("0")) {
											if(userMap.get("mobile") != null){
												if(!TextUtils.isEmpty(userMap.get("mobile").toString())){
													// The numbers are collected on this worker thread and
													// handed to titleList on the main thread afterwards,
													// and only while the dialog is still showing.
													titles.add("拨打手机："+userMap.get("mobile"));
													values.add(userMap.get("mobile").toString());
												}
											}
											if(userMap.get("tel_short") != null){
												if(!TextUtils.isEmpty(userMap.get("tel_short").toString())){
													titles.add("拨打小号："+userMap.get("tel_short"));
													values.add(userMap.get("tel_short").toString());
												}
											}
											if(userMap.get("tel_work") != null){
												if(!TextUtils.isEmpty(userMap.get("tel_work").toString())){
													titles.add("拨打办公电话："+userMap.get("tel_work"));
													values.add(userMap.get("tel_work").toString());
												}
											}
										}
										
									 }catch (Exception e) {
										Utility.DebugError(e);
									}finally{
										// Runs in finally, so the dialog is updated even after a
										// failed request, possibly with no numbers.
										if (dialog != null) {
											if (dialog.isShowing()) {
												handler.post(new Runnable() {
													@Override
													public void run() {
														titleList.addAll(titles);
														value.addAll(values);
														adapter.notifyDataSetChanged();
													}
												});
											}
										}
									}
								}
							};
							// A plain thread is used, so the request can still finish after the
							// fragment is gone.
							new Thread(runnable).start();
						}
					} else {
						// Long-press on a department offers a group chat with everyone in that
						// department.
						new DialogHelper(context,"发起该部门群聊").showDialog(new OnDialogListener() {
							@Override
							public void onClick() {
								String userIds = "";
								Local_user user = getApp(context).getCurrentUser(false);
								int userId = user.getUser_id();
								// Starts just after the department in elementsData and walks until
								// the first row of the same or a shallower level. Because of the
								// depth-first order this covers users in every nested
								// sub-department.
								int i = elementsData.indexOf(element);
								while (++i < elementsData.size()) {//遍历该部门的所有人员
									ContactsElement e = elementsData.get(i);
									if (e.getLevel() <= element.getLevel()) {
										break;
									}
									// The current user is left out here and put at the front
									// below, so they appear only once.
									if(e.getType().equals("user") && e.getId() != userId){
										if(!userIds.equals("")){
											userIds += ",";
										}
										userIds += e.getId();
									}
								}
								// Example: self 5 with members 7 and 9 gives "5,7,9". With no
								// other members it gives "5,", which splits to a single id and is
								// rejected by createTempGroupChat.
								String finalUserIds = userId + "," + userIds;
								createTempGroupChat(element.getContentText(),finalUserIds);// 创建部门群组
							}
						});
					}
				}else if (look == 1){//群聊
					// Only group rows get the menu; category headers at level 0 are ignored.
					if(element.getLevel() == 1){
						//创建并弹出列表对话框
						String[] arrayItems = null;
						// Role and department groups offer only viewing, plus cancelling the
						// favourite for "app" groups; user and temp groups also offer leaving (or
						// deleting when self-created).
						if(!element.getItemType().equals("user") && !element.getItemType().equals("temp")){
							if(element.getItemType().equals("app")){//不是自创群组和部门群组,是收藏群组
								arrayItems = new String[]{"查看群组","取消群收藏"};
							}else{
								arrayItems = new String[]{"查看群组"};
							}
						}else{
							String exitName = "退出群组";
							if(element.isMine()){//此组为自创群
								exitName = "删除群组";
							}
							arrayItems = new String[]{"查看群组",exitName,"取消群收藏"};
						}
						// Captured once so the worker threads below use the same application
						// object.
						final MeansApplication app = getApp(context);
						new DialogHelper(view.getContext()).showDialogList(arrayItems, new OnChoiceDialogListener() {
							@Override
							public void onClick(int position) {
								// Menu indexes follow the arrays above, so index 1 means cancel
								// favourite for "app" groups and leave or delete for user and temp
								// groups.
								switch (position) {
								case 0:{//查看群组
									Intent intent = new Intent(context, VIewGroupChat.class);
									intent.putExtra("groupId", element.getId()+"");
									intent.putExtra("groupType", element.getItemType());
									context.startActivity(intent);
								}
									break;
								case 1:{//删除群组
									if(element.getItemType().equals("app")){
										new Thread(new Runnable() {
											public void run() {
												GroupElement.cancelFavoriteGroup(element.getId(), app, context);
											};
										}).start();
									}else{
										// Deletion is chosen for self-created groups and leaving
										// for the rest; the shown list is not changed here.
										new Thread(new Runnable() {
											public void run() {
												if(element.isMine()){
													GroupElement.deleteGroup(element.getItemType(), element.getId(), app, context);
												}else{
													GroupElement.quitGroup(element.getItemType(), element.getId(), app, context);
												}
											}
										}).start();
									}
								}
									break;
								case 2:{//取消群收藏
									new Thread(new Runnable() {
										public void run() {
											GroupElement.cancelFavoriteGroup(element.getId(), app, context);
										};
									}).start();
								}
									break;

								default:
									break;
								}
							}
						});
					}
				}else if (look == 2){
					// Skips the first row when it is the level-0 default group, so that group
					// cannot be edited or deleted; a contact row at position 0 after a search
					// still gets the menu.
					if(position != 0 || element.getLevel() == 1){
						outGroupItemLongClikListener(position);
					}
				}
				// Returning true consumes the long press so the normal click handler does not also
				// fire.
				return true;
			}
		});
	}
	
	
	/**
	 * 获取用户在线状态
	 */
	private void getOnlineStatus(final List<Integer> codeToUserId, final int position){
		// An empty id list sends no request.
		if(codeToUserId.size() > 0){
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						HashMap<String, Object> paramsMap = ServerHelper.createArgsMap(getApp(context), true);
						// The reply's status array is read by index, so its order must match this
						// id array.
						paramsMap.put("usersId", codeToUserId.toArray());
						HashMap<String, Object> ret = ServerHelper.RequestService("sys", "user/getOnlineStatus", paramsMap, getApp(context));
						String code = ret.get("code").toString();
						if (code.equals("0")) {
							// 获取状态数据
							final Object[] status = (Object[]) ret.get("status");
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										// Matched users are removed and put back right after the
										// expanded row, those not reporting "0" first. Example:
										// under a row at 2 with A("0") at 3, B("1") at 4 and
										// department D at 5, the result is B, A, D, so users come
										// before sub-departments.
										List<ContactsElement> uonline = new ArrayList<ContactsElement>();
										List<ContactsElement> ufleeting = new ArrayList<ContactsElement>();
										// For each requested id, only rows after the expanded row
										// are searched, and the first matching user row takes the
										// status at the same index.
										for(int n=0; n<codeToUserId.size(); n++){
											for(int i=(position+1); i<elements.size(); i++){
												if(elements.get(i).getType().equals("user")){
													if(elements.get(i).getId() == codeToUserId.get(n)){
														// Runs on the main thread, so elements and its
														// rows change only where the UI reads them.
														elements.get(i).setOnlineStatus(status[n].toString());
														if(elements.get(i).getOnlineStatus().equals("0")){
															ufleeting.add(elements.get(i));	
														} else {
															uonline.add(elements.get(i));
														}
														break;
													}
												}
											}
										}
										// 移除在线和离线的
										elements.removeAll(uonline);
										elements.removeAll(ufleeting);
										// 重新添加
										elements.addAll((position+1), uonline);
										elements.addAll((position+1+uonline.size()), ufleeting);
										adapter.notifyDataSetChanged();
									} catch(Exception ex) {
										ex.printStackTrace();
									}
								}
							});

						} else {
							// A failed reply is only logged; rows keep their previous status.
							String msg = ret.get("message").toString();
							Utility.DebugMsg(msg);
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	/**
	 * 创建临时群组
	 */
	private void createTempGroupChat(final String groupName, final String finalUserIds) {
		// At least three ids are needed, the creator included, before anything is sent.
		String[] finalIds = finalUserIds.split(",");
		if(finalIds.length < 3){
			Toast.makeText(context, "至少需要3个参与者", Toast.LENGTH_SHORT).show();
			return;
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try{
					// 增加
					HashMap<String, Object> paramsMap = new HashMap<String, Object>();
					// The group is created with type "user" and the comma-joined id string as
					// members.
					paramsMap.put("type", "user");
					paramsMap.put("name", groupName);
					paramsMap.put("userIdList", finalUserIds);

					HashMap<String, Object> ret = ServerHelper.RequestService("sys","group/add", paramsMap, getApp(context));
					String code = ret.get("code").toString();
					if (code.equals("0")) {
						try{
							// The new group is built from the reply's id and name and stored in
							// the current user's groups under its id string, so the next
							// dealGroupData sees it.
							Group group = new Group();
							group.setId(Integer.parseInt(ret.get("groupId").toString()));
							group.setName(ret.get("groupName").toString());
							group.setUser_id(getApp(context).getCurrentUser(false).getUser_id());
							group.setType("user");
							String[] users = finalUserIds.split(",");
							int[] nUsers = new int[users.length];
							// Empty entries from the split stay 0 in the int array.
							for(int i=0; i<users.length; i++) {
								if(!TextUtils.isEmpty(users[i])) {
									nUsers[i] = Integer.parseInt(users[i]);
								}
							}

							group.setUsers(nUsers);
							Local_user user = getApp(context).getCurrentUser(false);
							user.getGroups().put(group.getId() + "", group);
							ApplicationHelper.openChat(context,null, group.getType(), group.getId()+"", group.getName(), null,null);
							// 插入通知
							MessageHelper.setMessageStatus(1);
							MessageHelper.insertNoticeMessage(
									getApp(context),
									"您将"
											+ UserHelper.getUserNamesByIds(
													finalUserIds, context, true,
													true) + "加入群聊",
									group.getType(),
									Integer.valueOf(group.getId()),
									group.getName(), null);
						} catch(Exception e){
							e.printStackTrace();
						}
					} else {
						// A failure without a "message" key shows nothing.
						if (ret.containsKey("message")) {
							final String message = ret.get("message").toString();
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(context,message);
								}
							});
						}
					}
				}catch (Exception e) {
					// Network and parsing errors are shown on the main thread with the exception
					// message.
					Utility.DebugError(e);
					final String error = e.getMessage();
					handler.post(new Runnable() {
						@Override
						public void run() {
							ApplicationHelper.Alert(context, "发起部门群聊失败：" + error);
						}
					});
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 *  搜索初始化
	 */
	private void initSearchEdit(View view) {
		editSearch = (EditText) view.findViewById(R.id.et_search);
		final ImageView delete = (ImageView) view.findViewById(R.id.delete);
		editSearch.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				// Text that is only spaces counts as empty, but non-empty text is searched
				// untrimmed. While searching, the mode tabs in ll_select are hidden.
				if(!editSearch.getText().toString().trim().equals("")){
					delete.setVisibility(View.VISIBLE);
					ll_select.setVisibility(View.GONE);
					search(editSearch.getText().toString());
				}else{
					delete.setVisibility(View.GONE);
					ll_select.setVisibility(View.VISIBLE);
					search(null);
				}
			}
			public void beforeTextChanged(CharSequence s,int start, int count,int after) {
				
			}
			public void onTextChanged(CharSequence s,int start, int before, int count) {
				
			}
		});
		
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text triggers afterTextChanged, which restores the normal view
				// through search(null).
				editSearch.setText("");
			}
		});
	}
	
	/**
	 *  搜索
	 */
	private void search(String keyword) {
		// Null or empty keyword restores the current mode's default rows instead of filtering.
		if(TextUtils.isEmpty(keyword)){
			this.elements.clear();
			switch (look) {
			case 0:
				// Saved org rows are collapsed because their children were removed by the clear
				// above.
				for(ContactsElement e : orgLists){
					e.setExpanded(false);
				}
				this.elements.addAll(orgLists);
				break;
			case 1:
				// Group mode goes back to the four headers; groupsData is rebuilt only when empty.
				this.elements.clear();
				try {
					onInitGroup();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// onInitFriend may load from the server, in which case rows arrive later.
				this.elements.clear();
				onInitFriend();
				break;
			default:
				break;
			} 
			// setLook is called only on this restore path; search results keep the adapter's
			// current mode.
			this.adapter.setLook(look);
			adapter.notifyDataSetChanged();
		}else{
			this.elements.clear();
			// Org search builds fresh flat rows from the users map instead of filtering the tree.
			if (look == 0) {
				try {
					onSearchOrgUser(keyword);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(look == 1){
				// Only level-1 group rows are searched, so headers never match; contains is
				// case-sensitive.
				for(ContactsElement e : groupsData){
					if(e.getName().contains(keyword)){
						this.elements.add(e);
					}
				}
			}else if(look == 2){
				// Contacts match on name or email.
				for(ContactsElement e : this.friendsData){
					if(e.getName().contains(keyword) || e.getEmail().contains(keyword)){
						this.elements.add(e);
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 搜索组织类型人员-根据人名、全拼、简拼、手机号
	 */
	private void onSearchOrgUser(String keyword) throws Exception{
		// Only the keyword is lowercased; check compares it with the stored text as it is.
		keyword = keyword.toLowerCase();
		// Users come in HashMap key order, so result order is not sorted.
		for (String uid : users.keySet()) {
			HashMap<String, Object> user = (HashMap<String, Object>) users.get(uid);
			// Hidden users are left out before the visibility test.
			if (hiddenUsers != null) {
				boolean ishidden = false;
				for (Object o : hiddenUsers) {
					if (uid.toString().equals(o.toString())) {
						ishidden = true;
					}
				}
				if (ishidden) {
					continue;
				}
			}
			// Visibility: look_all of 1 shows everyone; otherwise the user must be in canLookUsers
			// or belong to at least one department in canLookDeps.
			boolean visible = false;
			if (getApp(context).getCurrentUser(false).getLook_all() == 1) {
				visible = true;
			}
			if (visible == false) {//是否在可见用户中
				for (Object o : canLookUsers) {
					if (o.toString().equals(uid)) {
						visible = true;
						break;
					}
				}
			}
			if (visible == false) {
				Object[] uDeps = (Object[]) user.get("deps");
				for (Object r : canLookDeps) {
					for (Object d : uDeps) {
						if (r.toString().equals(d.toString())) {
							visible = true;
							break;
						}
					}
					if (visible) {
						break;
					}
				}
			}
			if (visible == false) {
				continue;
			}

			// Results are flat level-0 user rows with parent 0 and no children, so clicking opens
			// the profile.
			String name = user.get("name").toString();
			int sex = Integer.parseInt(user.get("sex").toString());
			int head = Integer.parseInt(user.get("head_id").toString());
			int id = Integer.parseInt(uid);
			ContactsElement contactsElement = new ContactsElement(
					"user",name, 0, id,0,false, false, sex, head);
			if (user.containsKey("left") && user.get("left") != null) {
				contactsElement.setLeftInfo(user.get("left").toString());
			}
			if (user.containsKey("right") && user.get("right") != null) {
				contactsElement.setRightInfo(user.get("right").toString());
				String rightInfo = user.get("right").toString();
			} 
			if (user.containsKey("bottom") && user.get("bottom") != null) {
				contactsElement.setBottomInfo(user.get("bottom").toString());
			}
			// Each user is added at most once: the first matching field adds it and continues to
			// the next user.
			if(this.check(contactsElement, keyword)){
				this.elements.add(contactsElement);
				continue;
			}
			// The "cc" value is matched for any keyword length, "fc" only for keywords longer than
			// one character.
			if(user.containsKey("cc")){
				String cc = user.get("cc").toString();
				if(cc.indexOf(keyword) > -1){
					this.elements.add(contactsElement);
					continue;
				}
			}
			if(keyword.length() > 1 && user.containsKey("fc")){
				String fc = user.get("fc").toString();
				if(fc.indexOf(keyword) > -1){
					this.elements.add(contactsElement);
					continue;
				}
			}
		}
		// The adapter is refreshed again by search afterwards.
		adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * 初始化组织类型
	 */
	private void onInitOrg() throws Exception {
		// Expanded department ids are saved before the lists are cleared so addDep can mark them
		// expanded again.
		expands.clear();
		for (ContactsElement e : elements) {
			if (e.isExpanded()) {
				expands.add(e.getId());
			}
		}
		// Returns after saving expansions but before clearing, leaving the shown rows as they
		// were.
		if (context == null) {
			return;
		}
		// The three org entries are read on each call, so a synced org map is picked up by the
		// next rebuild.
		deps = (HashMap<String, Object>) getApp(context).getOrg().get("deps");
		users = (HashMap<String, Object>) getApp(context).getOrg().get("users");
		hiddenUsers = (Object[]) getApp(context).getOrg().get("hiddenUsers");
		
		
		
		if (getApp(context).getOrg().containsKey("friends")) {
			friends = (HashMap<String, Object>) getApp(context).getOrg().get("friends");
		}
		elements.clear();
		elementsData.clear();
		//设置允许查看的角色部门
		this.canLookDeps = new ArrayList();
		// Permission lists start empty on every rebuild and are filled from the flags below.
		this.canLookUsers = new ArrayList();
		// The current user's own record, found by user id string; if absent, the user has no own
		// departments.
		HashMap<String, Object> me = (HashMap<String, Object>) users.get(getApp(context).getCurrentUser(false).getUser_id().toString());
		
		Object[] myDeps = new Object[0];
		if(me != null&& me.containsKey("deps")){
			myDeps = (Object[]) me.get("deps");
		}
		ArrayList secDeps = new ArrayList();
		for(Object o : myDeps){
			secDeps.add(o);
		}
		// 设置本局的部门
		if (getApp(context).getCurrentUser(false).getLook_self_bureau() == 1) {
			// Bureau access adds the ancestors of the user's departments and their siblings from
			// getBureauDeps.
			ArrayList topDeps = this.getBureauDeps(myDeps);
			this.canLookDeps.addAll(topDeps);
		}
		//设置本部门的
		if (getApp(context).getCurrentUser(false).getLook_self_dep() == 1) {
			// Own-department access adds the user's departments themselves.
			this.canLookDeps.addAll(secDeps);
		}
		//设置下级的部门
		if (getApp(context).getCurrentUser(false).getLook_under() == 1) {
			// Lower-level access adds the department ids the current user holds in getUnder.
			int[] under1 = getApp(context).getCurrentUser(false).getUnder();
			ArrayList c = new ArrayList();
			for(int u : under1){
				c.add(u);
			}
			this.canLookDeps.addAll(c);
		}
			
		//领导的人员
		if (getApp(context).getCurrentUser(false).getLook_leader() == 1) {
			// Leader access adds individual user ids, not departments.
			int[] leaders1 = getApp(context).getCurrentUser(false).getLeader();
			ArrayList c = new ArrayList();
			for(int u : leaders1){
				c.add(u);
			}
			this.canLookUsers.addAll(c);
		}

		// Builds elementsData from the root id "0" at level 0. Invisible departments stop the
		// recursion, so a visible department under a hidden parent is not reached from here.
		addDep(deps, users, "0", 0);//获取结构

		// Fallback when fewer top rows were built than the user has departments, used only for
		// users limited to their own departments.
		if(elements.size() < myDeps.length){//判断差异
			if (getApp(context).getCurrentUser(false).getLook_all() == 0) {
				if (getApp(context).getCurrentUser(false).getLook_self_bureau() == 0
						&& getApp(context).getCurrentUser(false).getLook_self_dep() == 1) {
					for(Object ownDepId : myDeps){
						HashMap<String,Object> ownDept = (HashMap<String, Object>) deps.get(ownDepId.toString());
						Object parentId = ownDept.get("parent_id");
						// Departments directly under the root were already handled by addDep.
						if(!parentId.toString().equals("0")){
							boolean isOwnDep = false;
							for(Object n : myDeps){
								if(n.toString().equals(parentId.toString())){
									isOwnDep = true;
								}
							}
							// Only departments whose parent is not another of the user's
							// departments become new top rows. Example: the user is in 12, whose
							// parent 4 is not visible; addDep from "4" adds 12 and its users to
							// elementsData, and 12 is then shown as a top row.
							if(isOwnDep == false){
								String depName =  ownDept.get("name").toString();
								String code = ownDept.get("code") + "";
								Object[] subDeps = (Object[]) ownDept.get("subDeps");
								Object[] depUsers = (Object[]) ownDept.get("users");
								boolean haveChildren = false;
								if (subDeps.length > 0 || depUsers.length > 0) {
									haveChildren = true;
								}
								boolean isExpanded = false;
								for (int ex : expands) {
									if (ex == Integer.parseInt(ownDepId.toString())) {
										isExpanded = true;
										break;
									}
								}
								// Passing level 0 makes the department a level-0 row and its users
								// level 1 in elementsData.
								addDep(deps,users, parentId + "", 0);
								// The new top row is created with parent id 0 so collapse and
								// expansion treat it as a root.
								ContactsElement parent = new ContactsElement("dep", depName, 0, Integer.parseInt(ownDepId.toString()),0, haveChildren, isExpanded, 0, 0);
								elements.add(parent);
							}
						}
					}
				}
			}
		}
		
		
		// Reopens expanded rows: the direct children of each expanded department are inserted
		// after it. Children are set collapsed, so only one level is restored.
		int p = 0;
		for (int i = 0; i < elements.size(); i++) {
			ContactsElement e = elements.get(i);
			if (e.getType().equals("dep") && e.isExpanded()) {
				int j = 1;
				p = i;
				for (ContactsElement sub : elementsData) {
					if (sub.getParendId() == e.getId()) {
						sub.setExpanded(false);
						elements.add(p + j, sub);
						++j;
					}
				}
			}
		}
		
	}
	
	/**
	 * 初始化群组
	 */
	private void onInitGroup() throws Exception {
		// The header ids 1 to 4 are the numbers given to each category's rows in dealGroupData.
		elements.clear();
		elements.add(new ContactsElement(1, "系统群组", 0));
		elements.add(new ContactsElement(2, "部门群组", 0));
		elements.add(new ContactsElement(3, "用户群组", 0));
		elements.add(new ContactsElement(4, "临时讨论组", 0));
		// groupsData is built only once until a refresh or the org-change broadcast clears it.
		if (this.groupsData.size() == 0) {
			this.dealGroupData();
		}
	}
	
	/**
	 * 初始化收藏夹
	 */
	private void onInitFriend() {
		// Contact groups come from the application cache; when it is empty a request is sent and
		// the rows replace elements once it returns.
		if (getApp(context).contactsGroups.size() < 1) {
			Utility.DebugMsg("获取外部联系人分组");
			this.onOutGroupService("列表", null, null, null);
		} else {
			elements.addAll(getApp(context).contactsGroups);
			for (ContactsElement e : elements) {
				e.setExpanded(false);
			}
		}
		// Contacts already held are reused, so the person list is fetched at most once per view
		// unless refreshed.
		if (friendsData.size() > 0) {
			return;
		}
		if (getApp(context).contactsUsers.size() < 1) {
			Utility.DebugMsg("获取当前用户的所有外部联系人");
			onContactsPersonService("人员列表", null, 0, null);
		} else {
			friendsData.addAll(getApp(context).contactsUsers);
		}
	}
	
	/**
	 * 处理群组数据
	 */
	private void dealGroupData() throws Exception{
		// Relies on the `users` field set by onInitOrg, which counts role members.
		Local_user cu = getApp(context).getCurrentUser(false);
		HashMap<String, Object> roles = (HashMap<String, Object>) getApp(context)
				.getOrg().get("roles");
		Set<String> rids = roles.keySet();
		for (String rid : rids) {
			HashMap<String, Object> role = (HashMap<String, Object>) roles
					.get(rid);
			Object[] rusers = (Object[]) role.get("users");
			// Counts only role members that exist in the org users map.
			int count = 0;					
			for (Object uid : rusers) {
				if (users.containsKey(uid.toString())) {
					count++;
				}
			}
			String type = role.get("type") == null ? null : role.get("type").toString();
			String desc = role.get("description") == null ? null : role.get("description").toString();
			int head_id = role.get("head_id") == null ? 0 : Integer.parseInt(role.get("head_id").toString());
			int allow_join = role.get("allow_apply_join") == null ? 0 : Integer.parseInt(role.get("allow_apply_join").toString());
			// System groups are given 1, the id of the 系统群组 header, and are never marked as the
			// user's own.
			ContactsElement element = new ContactsElement(Integer.parseInt(rid),
					role.get("name").toString(), 1,"系统群组","role", 1,count, false,
					head_id,allow_join,desc);
			this.groupsData.add(element);
		}

		// Department member counts use the org users map read here, not the field.
		HashMap<String, Object> allUsers = (HashMap<String, Object>) getApp(
				context).getOrg().get("users");
		HashMap<String, Object> deps = (HashMap<String, Object>) getApp(context)
				.getOrg().get("deps");
		Set<String> dids = deps.keySet();
		for (String did : dids) {
			HashMap<String, Object> dep = (HashMap<String, Object>) deps
					.get(did);
			Object[] dusers = (Object[]) dep.get("users");					
			boolean isMine = false;
			int count = 0;
			for (Object uid : dusers) {
				if (allUsers.containsKey(uid.toString())) {
					count++;
				}
				// Department groups are kept only for departments that list the current user.
				if (Integer.parseInt(uid.toString()) == cu.getUser_id()) {
					isMine = true;
				}
			}
			if (isMine == false) {
				continue;
			}

			ContactsElement element = new ContactsElement(Integer.parseInt(did), dep
					.get("name").toString(), 1,"部门群组","dep", 2,count, false, 0, 0,null);
			this.groupsData.add(element);
		}

		// The user's own groups: "user" and "app" types go under header 3, "temp" under header 4,
		// and any other type is dropped.
		for (Group z : cu.groups.values()) {
			// Groups without a type are logged and skipped.
			if(TextUtils.isEmpty(z.getType())){
				Utility.DebugMsg("无效群组："+z.getName());
				continue;
			}
			if (z.getType().equals("user") || z.getType().equals("app")) {
				boolean isMine = false;
				// isMine decides between deleting and leaving in the long-press menu.
				if (z.getUser_id() == cu.getUser_id()) {
					isMine = true;
				}
				ContactsElement element = new ContactsElement(z.getId(), z.getName(), 1,"用户群组",z.getType(), 3,z.getUsers().length, isMine, 0, 0, null);
				this.groupsData.add(element);
			}else if(z.getType().equals("temp")){
				boolean isMine = false;
				if (z.getUser_id() == cu.getUser_id()) {
					isMine = true;
				}
				ContactsElement element = new ContactsElement(z.getId(), z.getName(), 1,"临时讨论组",z.getType(), 4,z.getUsers().length, isMine, 0, 0, null);
				this.groupsData.add(element);
			}
		}
	}
	
	
	/**
	 * 添加部门
	 */
	private void addDep(HashMap<String, Object> deps, HashMap<String, Object> users, String parentDepId, int level) throws Exception {
		// Scans every department on each call and keeps those whose parent is parentDepId, so
		// children are found by scanning, not by the subDeps list.
		Set<String> dids = deps.keySet();
		for (String did : dids) {
			// Without look_all, a department is skipped unless its id is in canLookDeps, and its
			// subtree is not visited.
			boolean flag = false;
			if(getApp(context).getCurrentUser(false).getLook_all()==1){
				flag=true;
			}else{
				for(Object l : this.canLookDeps){
					if(l.toString().equals(did)){
						flag=true;
						break;
					}
				}
			}
			if(flag==false){
				continue;
			}
			HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(did);
			String pid = dep.get("parent_id").toString();
			if (!pid.equals(parentDepId)) {
				continue;
			}
			String depName = dep.get("name").toString();
			String code = dep.get("code")+"";
			Object[] subDeps = (Object[]) dep.get("subDeps");
			Object[] dusers = (Object[]) dep.get("users");
			// haveChildren counts all listed sub-departments and users, even ones later hidden or
			// invisible.
			boolean haveChildren = false;
			if (subDeps.length > 0 || dusers.length > 0) {
				haveChildren = true;
			}
			// Reopens a department when its id was saved in expands before the rebuild.
			boolean isExpanded = false;
			for (int ex : expands) {
				if (ex == Integer.parseInt(did)) {
					isExpanded = true;
					break;
				}
			}
			
			ContactsElement contactsElement = new ContactsElement("dep", depName,
					level, Integer.parseInt(did), Integer.parseInt(parentDepId),haveChildren, isExpanded, 0, 0);
			// Every visible department goes into elementsData, but only root departments are shown
			// at first.
			elementsData.add(contactsElement);
			if (parentDepId.equals("0")) {
				elements.add(contactsElement);
			}

			
			// Each user is checked for being hidden, then for visibility by user id or by this
			// department.
			for (Object uid : dusers) {
				if (hiddenUsers != null) {
					boolean ishidden = false;
					for (Object o : hiddenUsers) {
						if (uid.toString().equals(o.toString())) {
							ishidden = true;
						}
					}
					if (ishidden) {
						continue;
					}
				}
				boolean visible = false;
				if(getApp(context).getCurrentUser(false).getLook_all()==1){
					visible = true;
				}else{
					for(Object o : this.canLookUsers){
						if(o.toString().equals(uid.toString())){
							visible = true;
							break;
						}
					}
					if(visible==false){
						for(Object r : this.canLookDeps){
							if(r.toString().equals(did)){
								visible=true;
								break;
							}
						}
					}
				}
				if(visible==false){
					continue;
				}

				HashMap<String, Object> user = (HashMap<String, Object>) users.get(uid.toString());
				// Ids listed in a department but missing from the users map are skipped.
				if(user==null){
					continue;
				}
				String name = user.get("name").toString();
				int sex = Integer.parseInt(user.get("sex").toString());
				int head = Integer.parseInt(user.get("head_id").toString());
				// User rows sit one level below their department and take the department id as
				// parent.
				ContactsElement user2 = new ContactsElement(
						"user", name, level + 1,Integer.parseInt(uid.toString()),Integer.parseInt(did), false,false, sex, head);
				
				if(user.containsKey("left") && user.get("left") != null){
					user2.setLeftInfo(user.get("left").toString());
				}
				if(user.containsKey("right") && user.get("right") != null){
					user2.setRightInfo(user.get("right").toString());
				}
				if(user.containsKey("bottom") && user.get("bottom") != null){
					user2.setBottomInfo(user.get("bottom").toString());
				}
				elementsData.add(user2);
			}

			// Recursing after the users gives the depth-first order the collapse and group-chat
			// walks rely on.
			addDep(deps, users, did, level + 1);
		}
	}

	/**
	 * 根据部门对象，返回所在局的管辖部门
	 */
	private ArrayList getBureauDeps(Object[] myDeps) throws Exception {
		// For each own department, climbs to the root and collects each ancestor id and that
		// ancestor's subDeps except the starting department. Example: 12 under 4 (subs 12, 13)
		// under 1 (subs 4, 5) under root gives 4, 13, 1, 4, 5; duplicates are kept.
		ArrayList t = new ArrayList();
		for (Object did : myDeps) {
			HashMap<String, Object> me = (HashMap<String, Object>) this.deps
					.get(did.toString());
			Object pid = me.get("parent_id");
			// The loop ends when a parent id equals "0", the root.
			while (!pid.toString().equals("0")) {
				HashMap<String, Object> p = (HashMap<String, Object>) this.deps
						.get(pid.toString());

				t.add(pid);

				Object[] subDeps = (Object[]) p.get("subDeps");
				for (Object sub : subDeps) {
					if (!sub.toString().equals(did.toString())) {
						t.add(sub);
					}
				}

				p = (HashMap<String, Object>) this.deps.get(pid.toString());
				pid = p.get("parent_id");
			}
		}
		return t;
	}
	
	/**
	 * Substring match on the display text and the left, right and bottom info; null or empty
	 * fields are skipped.
	 */
	private boolean check(ContactsElement element,String keyword){
		if(!TextUtils.isEmpty(element.getContentText())){
			if(element.getContentText().indexOf(keyword) > -1){
				return true;
			}
		}
		if(!TextUtils.isEmpty(element.getLeftInfo())){
			if(element.getLeftInfo().indexOf(keyword) > -1){
				return true;
			}
		}
		if(!TextUtils.isEmpty(element.getRightInfo())){
			if(element.getRightInfo().indexOf(keyword) > -1){
				return true;
			}
		}
		if(!TextUtils.isEmpty(element.getBottomInfo())){
			if(element.getBottomInfo().indexOf(keyword) > -1){
				return true;
			}
		}
		return false;
	}
	
	/**
	 *  同步组织信息
	 */
	private void syncOrgInfo() {
		// The handler is created if needed because this can be reached before onCreateView has
		// run.
		if (handler == null) {
			handler = new Handler();
		}
		// The show and hide calls are both posted to the same handler, so the dialog is created
		// before the hide runs.
		showLoadingDialog();
		Utility.DebugMsg("准备同步组织结构...");
		Runnable r = new Runnable() {
			CommonResult result = null;
			public void run() {
				try {
					// The sync runs on a worker thread; stateCode 0 rebuilds the tree on the main
					// thread and 1 shows the message in an alert.
					this.result = ServerHelper.syncOrgInfo(getApp(context),context, true);
					if (result.stateCode == 0) {
						Utility.DebugMsg("刷新组织结构成功");
						handler.post(new Runnable() {
							@Override
							public void run() {
								onOrgStructChange();
							}
						});
					} else if (result.stateCode == 1) {
						Utility.DebugMsg("刷新组织结构失败");
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(context, result.message);
							}
						});
					} else {
						// Other codes show a short toast from the worker thread.
						ApplicationHelper.toastShort(context, result.message);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}finally{
					// The loading dialog is hidden whether the sync succeeded, failed or threw.
					handler.post(new Runnable() {
						@Override
						public void run() {
							hideLoadingDialog();
						}
					});
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * 组织结构变化
	 */
	public void onOrgStructChange() {
		// Guards against calls made before onCreateView has created the lists and the adapter.
		if(elements != null){
			if(elementsData != null){
				if(adapter != null){
					try {
						onInitOrg();
						// Unlike onCreateView, only level-0 departments are saved here, so
						// expanded children are not kept in the restore state.
						orgLists.clear();
						for(ContactsElement e : elements){
							if(e.getType().equals("dep") && e.getLevel() == 0){
								orgLists.add(e);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	
	
	/**
	 * 修改收藏分组,联系人
	 */
	private void outGroupItemLongClikListener(final int position) {
		// The row is read when the menu opens; position is reused later to remove it.
		final ContactsElement element = elements.get(position);
		String[] arrayItems = new String[] {"修改", "删除" };
		new DialogHelper(context).showDialogList(arrayItems, new OnChoiceDialogListener() {
			@Override
			public void onClick(int which) {
				switch (which) {
				case 0: {//修改
					// Level-0 rows are contact groups and are renamed in place; level-1 rows are
					// contacts edited in MailContactsActivity.
					if(element.getLevel() == 0){
						createGroup("修改",""+element.getId());
					}else{
						Intent intent = new Intent(context, MailContactsActivity.class);
						intent.putExtra("type", "修改");
						intent.putExtra("update", element);
						startActivityForResult(intent, 1003);
					}
				}
					break;
				case 1: {//删除
					if(element.getLevel() == 0){
						// A group that still holds any contact cannot be deleted.
						boolean flag = false;
						try {
							for(int i = 0 ; i < friendsData.size() ; i++){
								ContactsElement e = friendsData.get(i);
								if(element.getId() == e.getGroup_id()){
									flag = true;
									break;
								}
							}
							if(flag){
								handler.post(new Runnable() {
									@Override
									public void run() {
										ApplicationHelper.Alert(context, "该组内还有人员,请先删除组内人员后才能删除该分组");
									}
								});
							}else{
								// On success the row at the original position is removed, along
								// with the first cached group with the same id.
								onOutGroupService("删除", element.getId()+"", null, new Runnable() {
									@Override
									public void run() {
										try {
											elements.remove(position);
											adapter.notifyDataSetChanged();
											for(ContactsElement e : getApp(context).contactsGroups){
												if(e.getId() == element.getId()){
													getApp(context).contactsGroups.remove(e);
													break;
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}else{
						String text = "确定要删除联系人: "+element.getName()+" 吗?";
						// Contacts are deleted only after confirmation.
						new DialogHelper(context,text).showDelDialog(new OnDialogListener() {
							@Override
							public void onClick() {
								// On success the row, the matching friendsData entry and the
								// application cache are all updated.
								onContactsPersonService("人员删除", element.getId()+"", position, new Runnable() {
									@Override
									public void run() {
										try {
											elements.remove(position);
											adapter.notifyDataSetChanged();
											for(int i = 0 ; i < friendsData.size();i++){
												ContactsElement e = friendsData.get(i);
												if(e.getId() == element.getId()){
													friendsData.remove(i);
													break;
												}
											}
											// The cache is replaced from friendsData so both hold
											// the same contacts.
											getApp(context).contactsUsers.clear();
											getApp(context).contactsUsers.addAll(friendsData);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						});
					}
				}
					break;
				}
			}
		});
	}
	
	/**
	 * 点击收藏,联系人
	 */
	private void outClick(ContactsElement element,int position) throws Exception {
		// Level-0 group rows toggle their contacts like the group headers; level-1 rows open the
		// contact's detail screen.
		if (element.getLevel() == 0) {//收藏夹
			if (element.isExpanded()) {
				element.setExpanded(false);
				int i = position + 1;
				ArrayList<ContactsElement> arrayList = new ArrayList<ContactsElement>();
				while (i < elements.size()) {
					if (element.getLevel() >= elements.get(i)
							.getLevel()) {
						break;
					}
					arrayList.add(elements.get(i));
					i++;
				}
				elements.removeAll(arrayList);
				adapter.notifyDataSetChanged();
			} else {
				// 判断有无群组成员,及：该分组下是有载入此成员，所以如果分组没有数据，则：此分组下没有群组成员
				boolean flag = false;
				// An empty group shows a toast instead of opening.
				for (ContactsElement e : friendsData) {
					if (element.getId() == e.getGroup_id()) {
						flag = true;
						break;
					}
				}
				if (flag == false) {
					Toast.makeText(context, "该分组还没有添加成员!", Toast.LENGTH_SHORT).show();
					return;
				}
				// Contacts are inserted after the group in friendsData order.
				element.setExpanded(true);
				int i = 1;
				for (ContactsElement e : friendsData) {
					if (e.getGroup_id() == element.getId()) {
						elements.add(position + i, e);
						++i;
					}
				}
				adapter.notifyDataSetChanged();
			}
		}else{
			// Detail results come back as request 1003 and reload from the caches.
			Intent intent = new Intent(context, OutContractsDetailActivity.class);
			intent.putExtra("data", element);
			intent.putExtra("position", position);
			startActivityForResult(intent, 1003);
		}
	}

	/**
	 * 创建分组-新建，修改
	 */
	private void createGroup(final String type,final String id) {
		// The same dialog serves "新建" (create) and "修改" (rename); id is null when creating.
		final EditText et = new EditText(context);
		et.setBackgroundResource(R.drawable.edit_white_border);
		if (type.equals("新建")) {
			et.setHint("请输入分组名称");
		} else if (type.equals("修改")) {
			et.setHint("请输入要修改的分组名称");
		}
		String icon = "新建联系人分组";
		int drawID = android.R.drawable.ic_input_add;
		if (type.equals("修改")) {
			icon = "修改联系人分组名称";
			drawID = android.R.drawable.ic_dialog_info;
		}
		LinearLayout ll = new LinearLayout(context);
		ll.setPadding(20, 30, 20, 30);
		// -1 for both sizes is MATCH_PARENT.
		ll.addView(et, new ViewGroup.LayoutParams(-1, -1));
		new AlertDialog.Builder(context).setTitle(icon)
				.setIcon(drawID).setView(ll)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						String name = et.getText().toString();
						// An empty name only shows a toast; nothing is sent.
						if (!TextUtils.isEmpty(name)) {
							onOutGroupService(type, id, name,null);
						} else {
							Toast.makeText(context, "名称不能为空", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("取消", null).show();
	}
	
	/**
	 * 创建分组-新建，修改，展示，删除
	 */
	private void onOutGroupService(final String type, final String id, final String name, final Runnable r1) {
		// Only the list request shows the loading dialog.
		if (type.equals("列表")) {
			showLoadingDialog();
		}
		Runnable r = new Runnable() {
			public void run() {
				HashMap<String, Object> paramsMap = ServerHelper.createArgsMap(getApp(context), true);
				try {
					// Maps the type to a contacts action and adds id and name as that action
					// needs.
					String action = "";
					if (type.equals("新建")) {
						action = "addGroup";
						paramsMap.put("name", name);
					} else if (type.equals("删除")) {
						action = "deleteGroup";
						paramsMap.put("id", id);
					} else if (type.equals("修改")) {
						action = "updateGroup";
						paramsMap.put("id", id);
						paramsMap.put("name", name);
					}else if (type.equals("列表")) {
						action = "getListGroup";
					}
					
					HashMap<String, Object> ret = ServerHelper.RequestService("contacts", action, paramsMap, getApp(context));
					String code = ret.get("code").toString();
					// A failed reply shows the server message, or "保存失败" when it is missing or
					// empty.
					if (!code.equals("0")) {
						final String finalMessage = ret.containsKey("message")
								&& !ret.get("message").toString().equals("") ? ret.get("message").toString() : "保存失败";
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(context, finalMessage);
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									// Only "删除" runs r1, and each "删除" caller passes one.
									if (type.equals("删除")) {
										Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
										r1.run();
									} else if (type.equals("新建")) {
										// A new group is appended to the display and the cache as
										// two separate objects.
										int groupId = Integer.parseInt(ret.get("id").toString());
										elements.add(new ContactsElement(groupId, name, 0));
										adapter.notifyDataSetChanged();
										getApp(context).contactsGroups.add(new ContactsElement(groupId, name, 0));
										Toast.makeText(context, "新建成功", Toast.LENGTH_SHORT).show();
									} else if (type.equals("修改")) {
										Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
										// Rename changes the first displayed row whose id matches.
										for(ContactsElement e : elements){
											if(id.equals(e.getId()+"")){
												e.setName(name);
												break;
											}
										}
										adapter.notifyDataSetChanged();
									} else if (type.equals("列表")) {
										// Rows are turned into ContactsElement objects by
										// converting the reply array to JSON and back with Gson.
										@SuppressWarnings("unchecked")
										Object[] rowObj = (Object[]) ret.get("rows");
										Gson gson = Utility.CreateGson();
										ArrayList<ContactsElement> rows = gson.fromJson(gson.toJson(rowObj), new TypeToken<ArrayList<ContactsElement>>(){}.getType());
										elements.clear();
										// The default group "我的好友" with id 0 is put first, then
										// the cache is refilled from the same rows.
										elements.add(new ContactsElement(0, "我的好友", 0));
										elements.addAll(rows);
										adapter.notifyDataSetChanged();
										getApp(context).contactsGroups.clear();
										getApp(context).contactsGroups.addAll(elements);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						
					}
				} catch (Exception e) {
					// Exceptions show a failure toast for create, delete and rename; a failed list
					// request is only logged.
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (type.equals("删除")) {
								Toast.makeText(context, "删除失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
							} else if (type.equals("新建")) {
								Toast.makeText(context, "新建失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
							} else if (type.equals("修改")) {
								Toast.makeText(context, "修改失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					});
				} finally {
					// Runs for every type; hiding does nothing when no dialog is showing.
					handler.post(new Runnable() {
						@Override
						public void run() {
							hideLoadingDialog();
						}
					});
				}
			}
		};

		Thread thread = new Thread(r);
		thread.start();
	}
	
	/**
	 * 联系人操作-人员列表，人员删除
	 */
	private void onContactsPersonService(final String type,final String id,final int position,final Runnable r1) {
		// Handles the person list and person delete actions; both post their results to the main
		// thread.
		Runnable r = new Runnable() {
			public void run() {
				HashMap<String, Object> paramsMap = ServerHelper.createArgsMap(getApp(context), true);
				try {
					String action = "";
					// The list request is filtered by group only when an id is given.
					if(type.equals("人员列表")){
						action = "getList";
						if (!TextUtils.isEmpty(id)) {
							paramsMap.put("group_id", id);
						}
					}else if(type.equals("人员删除")){
						action = "delete";
						paramsMap.put("id", id);
					}
					
					HashMap<String, Object> ret = ServerHelper.RequestService("contacts", action, paramsMap, getApp(context));
					String code = ret.get("code").toString();
					// A failed reply shows the server message, or "保存失败" when there is none.
					if (!code.equals("0")) {
						final String finalMessage = ret.containsKey("message") && !ret.get("message").toString().equals("") ? ret.get("message").toString() : "保存失败";
						handler.post(new Runnable() {
							public void run() {
								ApplicationHelper.Alert(context, finalMessage);
							}
						});
					} else {
						handler.post(new Runnable() {
							public void run() {
								try {
									if(type.equals("人员删除")){
										Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
										r1.run();
									}else if(type.equals("人员列表")){
										@SuppressWarnings("unchecked")
										Object[] rowObj = (Object[]) ret.get("rows");
										Gson gson = Utility.CreateGson();
										ArrayList<ContactsElement> rows = gson.fromJson(gson.toJson(rowObj), new TypeToken<ArrayList<ContactsElement>>(){}.getType());
										// Contacts are set to level 1 so they display and collapse
										// as children of the groups.
										for(ContactsElement e : rows){
											e.setLevel(1);
										}
										// The list result replaces both friendsData and the
										// application cache, but does not refresh the rows on
										// screen.
										friendsData.clear();
										friendsData.addAll(rows);
										getApp(context).contactsUsers.clear();
										getApp(context).contactsUsers.addAll(rows);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (Exception e) {
					// Only a failed delete is reported to the user.
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (type.equals("人员删除")) {
								Toast.makeText(context, "人员删除失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		};

		Thread thread = new Thread(r);
		thread.start();
	}

	/**
	 * 通讯录-页面跳转
	 */
	public void onViewClick(View view){
		// Routes each toggle button click to its mode handler.
		if (view.getId() == R.id.tb_org) {
			onOrgButtonClick(view);//点击部门
		}else if(view.getId() == R.id.tb_group){
			onGroupButtonClick(view);//点击群组
		}else if(view.getId() == R.id.tb_friend){
			onFriendButtonClick(view);//点击联系人
		}
	}
	
	/**
	 * 通讯录-切换到跳转部门
	 */
	public void onOrgButtonClick(View view) {
		// The list is rebuilt only when switching from another mode; clicking the current tab just
		// keeps its button checked.
		boolean hasCheckedChanged = tb_group.isChecked() || tb_friend.isChecked();
		tb_org.setChecked(true);
		tb_group.setChecked(false);
		tb_friend.setChecked(false);
		look = 0;
		if(hasCheckedChanged){
			onSelect();
			this.editSearch.setHint("搜索人员");
			// 初始化组织数据
			elements.clear();
			for(ContactsElement e : orgLists){
				e.setExpanded(false);
			}
			// The saved org rows are shown again collapsed.
			elements.addAll(orgLists);
			this.adapter.setLook(0);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 通讯录-切换到跳转群组
	 */
	public void onGroupButtonClick(View view) {
		boolean hasCheckedChanged = tb_org.isChecked() || tb_friend.isChecked();
		tb_org.setChecked(false);
		tb_group.setChecked(true);
		tb_friend.setChecked(false);
		look = 1;
		if(hasCheckedChanged){
			onSelect();
			this.editSearch.setHint("搜索群组");
			elements.clear();
			// Group mode starts from the four headers.
			try {
				// 初始化群组数据
				onInitGroup();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.adapter.setLook(1);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 通讯录-切换到跳转联系人
	 */
	public void onFriendButtonClick(View view) {
		boolean hasCheckedChanged = tb_org.isChecked() || tb_group.isChecked();
		tb_org.setChecked(false);
		tb_group.setChecked(false);
		tb_friend.setChecked(true);
		look = 2;
		if(hasCheckedChanged){
			onSelect();
			this.editSearch.setHint("搜索好友");
			// onInitFriend may fill elements later, when its request returns.
			elements.clear();
			// 初始化收藏的分组数据
			onInitFriend();
			this.adapter.setLook(2);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 顶部菜单选择
	 */
	@Override
	public void onSelect() {
		// Builds the host's top menu for the current mode as maps of img, text and onClick, and
		// needs context to be a TaskmsgActivity.
		Local_user user = getApp(this.context).getCurrentUser(false);
		Integer disableChat = user.getDisable_chat();
		Integer disableMsgCenter = user.getDisable_msg_center();
		
		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		if (look == 0) {
			// The add-friend entry appears only when allow_add_friend is exactly 1.
			if(user.getAllow_add_friend() != null && user.getAllow_add_friend() == 1){
				Map<String,Object> titem = new HashMap<String,Object>();
				titem.put("img", R.drawable.icon_add);
				titem.put("text", "添加好友");
				titem.put("onClick", new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, FindUserActivity.class);
						startActivity(intent);
					}
				});
				items.add(titem);
			}
			
			// Refresh in org mode resyncs the org from the server.
			Map<String,Object> titem = new HashMap<String,Object>();
			titem.put("text", "刷新");
			titem.put("onClick", new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					syncOrgInfo();
				}
			});
			items.add(titem);
		} else if (look == 1) {
			Map<String,Object> titem = new HashMap<String,Object>();
			titem.put("text", "刷新");
			titem.put("onClick", new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Clearing groupsData makes onInitGroup rebuild it from the org map and the
					// user's groups.
					groupsData.clear();
					try {
						onInitGroup();
					} catch (Exception e) {
						e.printStackTrace();
					}
					adapter.setLook(1);
					adapter.notifyDataSetChanged();
				}
			});
			items.add(titem);
			// Creating groups needs the create_group flag set to 1.
			if (user.getCreate_group() == 1) {
				Map<String,Object> titem1 = new HashMap<String,Object>();
				titem1.put("img", R.drawable.icon_add);
				titem1.put("text", "新建群组");
				titem1.put("onClick", new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, NewGroupActivity.class);
						intent.putExtra("type", "user");
						startActivity(intent);
					}
				});
				items.add(titem1);
			}
			if(user.getAllow_add_friend() != null && user.getAllow_add_friend() == 1){
				Map<String,Object> titem1 = new HashMap<String,Object>();
				titem1.put("img", android.R.drawable.ic_menu_search);
				titem1.put("text", "查找群");
				titem1.put("onClick", new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, FindGroupActivity.class);
						startActivity(intent);
					}
				});
				items.add(titem1);
			}
		} else if (look == 2) {
			Map<String,Object> titem1 = new HashMap<String,Object>();
			titem1.put("text", "刷新");
			titem1.put("onClick", new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					//收藏夹列表和联系人人员列表
					onOutGroupService("列表", null, null, null);
					// Both requests run on separate threads at the same time.
					onContactsPersonService("人员列表", null, 0, null);
				}
			});
			items.add(titem1);

			Map<String,Object> titem2 = new HashMap<String,Object>();
			titem2.put("text", "添加分组");
			titem2.put("onClick", new OnClickListener() {
				@Override
				public void onClick(View v) {
					createGroup("新建",null);
				}
			});
			items.add(titem2);
			
			Map<String,Object> titem3 = new HashMap<String,Object>();
			titem3.put("text", "添加联系人");
			titem3.put("onClick", new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Request 1003 is reloaded from the caches in onActivityResult.
					Intent intent = new Intent(context, MailContactsActivity.class);
					startActivityForResult(intent, 1003);
				}
			});
			items.add(titem3);
		}
		((TaskmsgActivity) this.context).createMoreMenu(items);
		((TaskmsgActivity) this.context).changeTitle(title);
	}

	/**
	 * 手机返回按钮事件
	 */
	@Override
	public void onBackKey(int type) {
		// Back is handled by the host activity.
		TaskmsgActivity activity = (TaskmsgActivity) this.context;
		activity.onBackKey();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On OK for 1003, the groups and contacts are rebuilt from the application caches rather
		// than fetched again.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode  == 1003){
				// Groups are shown collapsed because their contact rows were cleared.
				elements.clear();
				elements.addAll(getApp(context).contactsGroups);
				for(ContactsElement e : elements){
					e.setExpanded(false);
				}
				adapter.notifyDataSetChanged();
				friendsData.clear();
				friendsData.addAll(getApp(context).contactsUsers);
			}
		}
	}

	/*
	 * 初始化广播接收器
	 */
	private void initReceiver() {
		this.receiver = new Receiver();
		// 设置接收广播的类型
		IntentFilter intentFilter = new IntentFilter();
		// Listens only for the org-structure change action.
		intentFilter.addAction("com.priberel.teacher.orgStructChange");
		// 注册广播接收
		((TaskmsgActivity) context).registerReceiver(this.receiver, intentFilter);
	}
	
	private void showLoadingDialog() {
		// The dialog is created on the main thread through the handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = DialogHelper.showDialog(context, "刷新中...", true);
			}
		});
	}
	
	private void hideLoadingDialog() {
		try {
			// The dialog is dismissed only if it is showing, and the reference is cleared so a
			// later hide does nothing.
			if (pd != null) {
				if (pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			pd = null;
		}
	}
	
	// 广播接收器
	public class Receiver extends BroadcastReceiver {

		/**
		 * Any org change drops the group rows; they are rebuilt now if the group tab is showing,
		 * or otherwise the next time onInitGroup runs.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			String args = intent.getStringExtra("args");
			if (action.equals("com.priberel.teacher.orgStructChange")) {
				groupsData.clear();
				if(look == 1){
					try {
						onInitGroup();
					} catch (Exception e) {
						e.printStackTrace();
					}
					adapter.setLook(1);
					adapter.notifyDataSetChanged();
				}
			} 
		}
	}

}
