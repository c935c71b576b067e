/*
 * Lists the current user's file records from the local database for the type given in the starting
 * intent, newest first and twenty per page, with pull-to-refresh, load-more, a file-name search
 * and a category filter picked from a popup menu. loadData fills two lists: datas keeps every page
 * loaded so far and elements holds what the adapter shows, which search rebuilds from datas. A
 * long press offers delete, forward and open-the-source actions. Delete puts the adapter into a
 * check mode with a footer, which onDeleteClick or onCancelClick ends. Forwarding to chat goes
 * through SelectChatActivity with request code 1000, keeping the path in sendFilePath until
 * onActivityResult builds, stores and sends a message on a background thread.
 */
package com.priberel.teacher.ui.netdisc;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.File_record;
import com.priberel.teacher.db.File_recordDao;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.chat.SelectChatActivity;
import com.priberel.teacher.ui.mail.MailHomeActivity;
import com.priberel.teacher.ui.mail.MailSendActivity;
import com.priberel.teacher.ui.mail.MailUtil;
import com.priberel.teacher.ui.renxin.RenXinSendActivity;
import com.priberel.teacher.ui.widget.SwipeRefreshView;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on the app field and the createMoreMenu and onBackKey hooks that it inherits from
 * BaseActivity.
 */
public class NetDiskFileRecordActivity extends BaseActivity {

	private SwipeRefreshView swipe_refresh;
	private ListView listView;
	private LinearLayout ll_search;
	private LinearLayout ll_footer;
	private ImageView delete;
	private EditText et_search;
	private TextView notice;
	private NetDiskFileRecordAdapter adapter;
	/**
	 * The very list handed to the adapter, so it is only changed in place with clear, addAll and
	 * removeAll and is never reassigned.
	 */
	private List<File_record> elements;
	/**
	 * Every row loaded for the current filter. Search filters from it, and its size is the paging
	 * offset.
	 */
	private List<File_record> datas;
	/**
	 * Created on the main thread, so it is used both to delay reloads and to bring work from
	 * worker threads back to the UI.
	 */
	private Handler handler;
	private String title;
	/**
	 * Taken from the "type" extra and applied to every query except when the category value
	 * matches none of the known branches.
	 */
	private String type;
	private Local_user currentUser;
	private DaoSession session;
	private File_recordDao file_recordDao;
	
	private Button btn_back;
	private Button btn_more;
	private PopupWindow popMoreMenu;
	/**
	 * Category filter read by loadData. "全部" adds no category condition. The menu listeners set it
	 * before calling loadData(false).
	 */
	private String currentSelectType;
	/**
	 * Holds the file between launching the chat picker and onActivityResult, and is set back to
	 * null after sending.
	 */
	private String sendFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netdisk_filerecord);
		listView = (ListView) findViewById(R.id.listview);
		swipe_refresh = (SwipeRefreshView) findViewById(R.id.swipe_refresh);
		notice = (TextView) findViewById(R.id.notice);
		ll_search = (LinearLayout) findViewById(R.id.ll_search);
		ll_footer = (LinearLayout) findViewById(R.id.ll_footer);
		et_search = (EditText) findViewById(R.id.et_search);
		delete = (ImageView) findViewById(R.id.delete);
		
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_more = (Button) findViewById(R.id.btn_more);
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		
		// Both lists exist before the adapter is built, because the adapter receives elements
		// itself.
		elements = new ArrayList<>();
		datas = new ArrayList<>();
		handler = new Handler();
		
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		title = intent.getStringExtra("title");
		txt_title.setText(title);
		btn_back.setText("返回");
		
		adapter = new NetDiskFileRecordAdapter(this, elements);
		listView.setAdapter(adapter);
		
		//选择某个文件,有两种事件,一种是单击,一种长按
		onClickListener();
		//下拉刷新,加载更多
		onInitSwipe();
		//初始化搜索框
		initSearchEdit();
		//初始化更多菜单
		initMoreMenu();
		
		// These must be set before loadData below, because its query reads currentUser,
		// file_recordDao and currentSelectType. The listeners registered above only fire later.
		currentSelectType = "全部";
		currentUser = app.getCurrentUser(false);
		session = DBHelper.getSession(this, true);
		file_recordDao = session.getFile_recordDao();
		
		loadData(false);
	}

	/**
	 * 单击和长按
	 */
	private void onClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes elements, the adapter's own list, so it stays correct while a
				// search is narrowing the rows.
				File_record record = elements.get(position);
				// In delete mode a tap flips the record's flag and updates that row's checkbox
				// directly, without notifying the adapter.
				if (adapter.getDel()) {
					record.setChecked(!record.isChecked());
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
					checkBox.setChecked(record.isChecked());
				} else {
					// Outside delete mode the record is opened only if its file is still on disk.
					File file = new File(record.getFile_path());
					if (file.exists()) {
						openFile(record.getFile_path());
					} else {
						ApplicationHelper.Alert(NetDiskFileRecordActivity.this, "该文件已失效");
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Long presses do nothing while in delete mode. Returning true in every case keeps
				// the plain click listener from also firing.
				if (!adapter.getDel()) {
					final File_record record = elements.get(position);
					DialogHelper dialogHelper = new DialogHelper(NetDiskFileRecordActivity.this);
					// Only the third label changes with the category. Records of any other
					// category keep the generic "进入应用".
					String[] items = new String[]{"删除", "发送到", "进入应用"};
					if (record.getCategory().equals("聊天")) {
                        items = new String[]{"删除", "发送到", "进入聊天"};
                    } else if (record.getCategory().equals("任信")) {
                        items = new String[]{"删除", "发送到", "进入任信"};
                    }
					dialogHelper.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
						@Override
						public void onClick(int selectPos) {
							switch (selectPos) {
								case 0:
									//删除
									ll_footer.setVisibility(View.VISIBLE);
									ll_search.setVisibility(View.GONE);
									btn_more.setEnabled(false);
									adapter.setDel(true);
									record.setChecked(true);
									adapter.notifyDataSetChanged();
									break;
								case 1:
									//发送到
									File file = new File(record.getFile_path());
									if (file.exists()) {
										onSend(record);
									} else {
										ApplicationHelper.Alert(NetDiskFileRecordActivity.this, "该文件已失效,不能进行转发");
									}
									break;
								case 2:
									//进入
									openMsg(record);
									break;
							}
						}
					});
				}
				return true;
			}
		});
		
	}
	
	private void onInitSwipe() {
		// 20 is the same page size that loadData passes to limit().
		swipe_refresh.setItemCount(20);
		swipe_refresh.measure(0, 0);
		swipe_refresh.setProgressBackgroundColorSchemeResource(android.R.color.white);
		// 设置下拉刷新的按钮的颜色
		swipe_refresh.setColorSchemeResources(android.R.color.holo_blue_bright, 
						android.R.color.holo_orange_dark,
						android.R.color.holo_red_dark,
						android.R.color.holo_purple);
		
		swipe_refresh.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Both the refresh and the load-more callbacks run loadData after 1000 ms through
				// the handler, so the database query runs on the main thread.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadData(false);
					}
				}, 1000);
			}
		});
		
		swipe_refresh.setOnLoadMoreListener(new SwipeRefreshView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadData(true);
					}
				}, 1000);
			}
		});
	}
	
	/**
	 * false drops both lists and starts again from the first page; true appends the next page to
	 * them.
	 */
	private void loadData(final boolean isLoadMore){
		if(!isLoadMore) {
			elements.clear();
            datas.clear();
		}
		// Both lists are cleared first on a refresh, so the offset falls back to 0. datas is
		// created in onCreate, so the null branch does not arise here.
		int lastId = datas == null ? 0 : datas.size();
		try {
			WhereCondition cond1 = File_recordDao.Properties.User_id.eq(currentUser.getUser_id());
            WhereCondition cond2 = cond1;
            QueryBuilder<File_record> builder = file_recordDao.queryBuilder();
            
            // "全部" filters by user and type. "聊天", "任信" and "邮件" add a category equal to
            // currentSelectType. Any other value leaves cond2 as cond1, so only the user condition
            // applies.
            if (currentSelectType.equals("全部")) {
                cond2 = builder.and(cond1, File_recordDao.Properties.Type.eq(type));
            } else if (currentSelectType.equals("聊天")) {
                cond2 = builder.and(cond1, File_recordDao.Properties.Category.eq(currentSelectType), File_recordDao.Properties.Type.eq(type));
            } else if (currentSelectType.equals("任信")) {
                cond2 = builder.and(cond1, File_recordDao.Properties.Category.eq(currentSelectType), File_recordDao.Properties.Type.eq(type));
            } else if (currentSelectType.equals("邮件")) {
                cond2 = builder.and(cond1, File_recordDao.Properties.Category.eq(currentSelectType), File_recordDao.Properties.Type.eq(type));
            }
            
			// Pages are read newest first, 20 rows at a time, and the offset is the number of rows
			// already held, so the third page starts at offset 40. The count is taken from datas,
			// so a search that shrinks elements does not move the offset.
			List<File_record> list = builder.where(cond2).orderDesc(File_recordDao.Properties.Create_time).limit(20).offset(lastId).list();
			elements.addAll(list);
			datas.addAll(list);
			
			// The search bar appears only when rows are shown; otherwise the empty-notice text
			// takes its place.
			if (elements.size() > 0) {
				ll_search.setVisibility(View.VISIBLE);
				notice.setVisibility(View.GONE);
			} else {
				notice.setVisibility(View.VISIBLE);
				ll_search.setVisibility(View.GONE);
			}
			
			adapter.notifyDataSetChanged();
			// Stops whichever indicator started the load: setLoading for load-more, or
			// setRefreshing when a pull is spinning. The isRefreshing check covers the first call
			// from onCreate, where no pull is active.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(isLoadMore) {
						swipe_refresh.setLoading(false);
					}
					else {
						if (swipe_refresh.isRefreshing()) {
							swipe_refresh.setRefreshing(false);
						}
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void initSearchEdit() {
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// The test trims, but the search uses the raw text, so "  ab" matches only names
				// containing the two leading spaces plus "ab".
				if (et_search.getText().toString().trim().equals("")) {
					delete.setVisibility(View.GONE);
					search(null);
				} else {
					delete.setVisibility(View.VISIBLE);
					search(et_search.getText().toString());
				}
			}
		});
		
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which hides this icon and restores the
				// full list.
				et_search.setText("");
			}
		});
	}
	
	/**
	 * Matching is a case-sensitive substring test on file names over datas, so only loaded pages
	 * are searched. A later load-more appends its rows to elements without this filter.
	 */
	private void search(String title) {
		elements.clear();
		if (!TextUtils.isEmpty(title)) {
			for (File_record record : datas) {
				if (record.getFile_name().contains(title)) {
					elements.add(record);
				}
			}
		} else {
			elements.addAll(datas);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The chat choice only stores the path and waits for the picker's result. The 任信 choice hands
	 * the path to RenXinSendActivity as the "filePath" extra.
	 */
	private void onSend(final File_record record) {
		DialogHelper dialogHelper = new DialogHelper(this);
		String[] items = new String[]{"聊天", "任信"};
        dialogHelper.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int selectPos) {
                switch (selectPos) {
                	case 0:
                        //聊天
                        sendFilePath = record.getFile_path();
                        CommonUtils.launchActivityForResult(NetDiskFileRecordActivity.this, SelectChatActivity.class, 1000);
                        break;
                    case 1:
                        //任信
                        Intent intent3 = new Intent(NetDiskFileRecordActivity.this, RenXinSendActivity.class);
                        intent3.putExtra("filePath", record.getFile_path());
                        startActivity(intent3);
                        break;
                    case 2:
                        //邮件
                        String username = app.getCurrentUser(false).getUser_id() + "_mail";
                        if (MailUtil.getData(NetDiskFileRecordActivity.this, username) == null) {
                            //未设置邮箱
                            Intent intent2 = new Intent(NetDiskFileRecordActivity.this, MailHomeActivity.class);
                            startActivity(intent2);
                        } else {
                            Intent intent1 = new Intent(NetDiskFileRecordActivity.this, MailSendActivity.class);
                            intent1.putExtra("filePath", record.getFile_path());
                            startActivity(intent1);
                        }
                        break;
                }
            }
        });
	}

	/**
	 * Opens the conversation a record came from, chosen by its category. For groups it first
	 * checks that the current user is still a member.
	 */
	private void openMsg(final File_record item) {
		if (item.getCategory().equals("聊天")) {
			//个人
			if (item.getGroup_type() == null && item.getOther_id() != null) {
				ApplicationHelper.openChat(this, item.getOther_id().toString(), null, null, item.getGroup_name(), null, null);
			} else {
				final String groupId = item.getGroup_id().toString();
				String groupType = item.getGroup_type();
				// Groups of type user, temp and app are checked against the server. Because that
				// is a network call, it runs on a new thread.
				if (groupType.equals("user") || groupType.equals("temp") || groupType.equals("app")) {
					//群聊
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The group is fetched with group/get. Any code other than "0" is
								// reported as a dissolved group.
								HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
								args.put("groupId", groupId);
								Map<String, Object> result = ServerHelper.RequestService("sys", "group/get", args, app);
								String code = result.get("code").toString();
								if (code.equals("0")) {
									Gson gson = Utility.CreateGson();
									// Round-trips the result through JSON so the generic map
									// becomes a Group object.
									Group group = gson.fromJson(gson.toJson(result.get("group")), new TypeToken<Group>(){}.getType());
									if (!TextUtils.isEmpty(group.getMembersId())) {
										// Members arrive as comma-separated ids compared as
										// strings. For example, "3,7,12" with user 7 opens the
										// chat. An empty member list shows nothing.
										String[] usersId = group.getMembersId().split(",");
										for (String userId : usersId) {
											if (userId.equals(currentUser.getUser_id().toString())) {
												// Returning right after opening skips the
												// not-a-member alert below. This openChat call is
												// made from the worker thread.
												ApplicationHelper.openChat(NetDiskFileRecordActivity.this, null, item.getGroup_type(), groupId, item.getGroup_name(), null, null);
												return;
											}
										}
										
										// The alert is posted because this code runs off the main
										// thread.
										handler.post(new Runnable() {
											@Override
											public void run() {
												ApplicationHelper.Alert(NetDiskFileRecordActivity.this, "您已经不是该群成员了!");
											}
										});
									}
								} else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											ApplicationHelper.Alert(NetDiskFileRecordActivity.this, "该聊天群组已经解散了");
										}
									});
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}).start();
				} else if (groupType.equals("role")) {
					//从组织架构中检查自己是不是该群组中成员
					//角色群
					boolean exist = false;
					// Role groups are checked against the cached organisation map, where roles are
					// keyed by group id and each holds a users array. If the role exists but the
					// user is not in it, nothing happens.
					HashMap roles = (HashMap)app.getOrg().get("roles");
					if (roles != null && roles.containsKey(groupId)) {
						HashMap theRole = (HashMap)roles.get(groupId);
						Object[] usersId = (Object[]) theRole.get("users");
						for (Object userId : usersId) {
							if (userId.toString().equals(currentUser.getUser_id().toString())) {
								exist = true;
								break;
							}
						}
						if (exist) {
							ApplicationHelper.openChat(this, null, item.getGroup_type(), groupId, item.getGroup_name(), null, null);
						}
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(NetDiskFileRecordActivity.this, "该聊天群组已经不存在了");
							}
						});
					}
				} else if (groupType.equals("dep")) {
					//从组织架构中检查自己是不是该群组中成员
					//部门群
					boolean exist = false;
					// Department groups follow the same check against the "deps" map of the
					// organisation data.
					HashMap deps = (HashMap)app.getOrg().get("deps");
					if (deps != null && deps.containsKey(groupId)) {
						HashMap theDep = (HashMap)deps.get(groupId);
						Object[] usersId = (Object[]) theDep.get("users");
						for (Object userId : usersId) {
							if (userId.toString().equals(currentUser.getUser_id().toString())) {
								exist = true;
								break;
							}
						}
						if (exist) {
							ApplicationHelper.openChat(this, null, item.getGroup_type(), groupId, item.getGroup_name(), null, null);
						}
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(NetDiskFileRecordActivity.this, "该聊天群组已经不存在了");
							}
						});
					}
				}
			}
		} else if (item.getCategory().equals("任信")) {
			// A record whose other id is 1 opens through openTemplate. A null or any other value
			// opens through openRenXin with the same id and name.
			if (item.getOther_id() != null && item.getOther_id() == 1)
                ApplicationHelper.openTemplate(this, item.getGroup_id(), item.getGroup_name());
            else
                ApplicationHelper.openRenXin(this, item.getGroup_id(), item.getGroup_name(), false);
		} else if (item.getCategory().equals("邮件")) {
		
		}
	}
	
	/**
	 * The more button reaches this only when createMoreMenu built a popup. With a single menu
	 * entry, the button is given that entry's listener instead.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	/**
	 * Only checked rows in elements are considered, and each is deleted from the database as it is
	 * found before both lists drop it.
	 */
	public void onDeleteClick(View view) {
		List<File_record> list = new ArrayList<>();
		for (File_record item : elements) {
			if (item.isChecked()) {
				list.add(item);
				file_recordDao.delete(item);
			}
		}
		if (list.size() > 0) {
			elements.removeAll(list);
			datas.removeAll(list);
			// When nothing is left, onCancelClick runs first and shows the search bar. The two
			// lines after it then replace the bar with the empty notice, so their order matters.
			if (elements.size() > 0) {
				ll_search.setVisibility(View.VISIBLE);
				notice.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			} else {
				onCancelClick(null);
				notice.setVisibility(View.VISIBLE);
				ll_search.setVisibility(View.GONE);
			}
		} else {
			// With nothing checked, a toast is shown and the screen stays in delete mode.
			Toast.makeText(this, "请选择要删除的文件", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Leaves delete mode and clears the checked flag on every row currently shown.
	 */
	public void onCancelClick(View view) {
		ll_footer.setVisibility(View.GONE);
		ll_search.setVisibility(View.VISIBLE);
		btn_more.setEnabled(true);
		adapter.setDel(false);
		for (File_record item : elements) {
			item.setChecked(false);
		}
		adapter.notifyDataSetChanged();
	}

	private void openFile(String filePath) {
        // Nothing happens when MediaHelper returns no intent. When no installed app accepts the
        // intent, startActivity throws and the user sees a toast.
        Intent intent = MediaHelper.openFile(filePath);
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                ApplicationHelper.toastShort(this, "没有找到适合的程序打开该文件，请先安装");
            }
        }
    }
	
	@Override
	public void onBackKey() {
		goBack();
	}
	
	/**
	 * 返回上一页面。当前页面在activitystack中将被移除（包括当前页面是
     * stack中的打开的第一个页面，退出当前页面，也就等于退出当前应用了）
	 */
	private void goBack() {
		finish();
	}
	
	/**
	 * Each menu entry is a map with "img", "text" and "onClick" keys. createMoreMenu binds the
	 * first two to row views and calls the third on a tap.
	 */
	private void initMoreMenu() {
		Local_user currentUser = app.getCurrentUser(false);
		Integer disable_taskmsg = currentUser.getDisable_taskmsg();
		Integer disable_chat = currentUser.getDisable_chat();
		Integer disable_msg_center = currentUser.getDisable_msg_center();
		ArrayList<Map<String, Object>> menuData = new ArrayList<>();
		
		Map<String, Object> map0;
		map0 = new HashMap<>();
		map0.put("img", R.drawable.icon_add);
		map0.put("text", "全       部");
		map0.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentSelectType = "全部";
				loadData(false);
			}
		});
		menuData.add(map0);
		
		// Chat is offered only when both the message centre and chat are enabled. These two flags
		// treat null as enabled, as the 任信 flag does.
		if((disable_msg_center == null || disable_msg_center != 1) && (disable_chat == null || disable_chat != 1)){
			map0 = new HashMap<>();
			map0.put("img", R.drawable.icon_add);
			map0.put("text", "聊      天");
			map0.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentSelectType = "聊天";
					loadData(false);
				}
			});
			menuData.add(map0);
		}
		
		// 任信 is offered unless its flag equals 1, with null counted as enabled.
		if(disable_taskmsg == null || disable_taskmsg != 1){
			map0 = new HashMap<>();
			map0.put("img", R.drawable.icon_add);
			map0.put("text", "任       信");
			map0.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentSelectType = "任信";
					loadData(false);
				}
			});
			menuData.add(map0);
		}
		
		map0 = new HashMap<>();
		map0.put("img", R.drawable.icon_add);
		map0.put("text", "邮件");
		map0.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentSelectType = "邮      件";
				loadData(false);
			}
		});
		
		createMoreMenu(menuData);
	}
	
	@Override
	public void createMoreMenu(final List<Map<String, Object>> menuData) {
		final Button btn_more = (Button) findViewById(R.id.btn_more);
		btn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btn_more);
			}
		});
		btn_more.setText("");
		btn_more.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btn_more.setVisibility(View.INVISIBLE);
		
		if (menuData.size() == 0) return;
		if (menuData.size() == 1) {
			HashMap<String, Object> item = (HashMap<String, Object>) menuData.get(0);
			Integer drawableId = (Integer) item.get("img");
			if (drawableId == null) {
				//没有图片,用文字填充
				btn_more.setText(item.get("text").toString());
				btn_more.setCompoundDrawables(null, null, null, null);
			} else {
				//有图片
				btn_more.setText("");
				// setCompoundDrawables draws with the drawable's own bounds, so they are set from
				// its minimum size first.
				Drawable drawable = getResources().getDrawable(drawableId);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); 
                btn_more.setCompoundDrawables(null, null, drawable, null);
			}
			View.OnClickListener onClick = (View.OnClickListener) item.get("onClick");
			btn_more.setOnClickListener(onClick);
            btn_more.setVisibility(View.VISIBLE);
		} else {
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
			ListView listView = (ListView) view.findViewById(R.id.list_moremenu);
			listView.setAdapter(new SimpleAdapter(this, menuData, R.layout.listview_moremenu, 
						new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu}));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Map<String, Object> item = menuData.get(position);
					View.OnClickListener listener = (View.OnClickListener) item.get("onClick");
					// The entry's action, such as reloading with a new category, runs before the
					// popup closes. The dismiss is skipped once the activity is finishing.
					listener.onClick(view);
					if (NetDiskFileRecordActivity.this != null && !NetDiskFileRecordActivity.this.isFinishing()) {
						popMoreMenu.dismiss();
					}
				}
			});
			popMoreMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			// 设置下面的方法, 否侧点击popupwindow以外部分就无法使popupwindow消失了
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btn_more.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the chat picker, request 1000, is handled. Empty ids
		// become null, and non-empty ones go through Integer.valueOf, which throws on non-numeric
		// text.
		if (resultCode == RESULT_OK && requestCode == 1000) {
			String groupType = data.getStringExtra("groupType");
			String groupId = data.getStringExtra("groupId");
			String groupName = data.getStringExtra("groupName");
			String otherId = data.getStringExtra("otherId");
			sendFileMsg(sendFilePath, "file", TextUtils.isEmpty(groupId) ? null : Integer.valueOf(groupId), groupType, TextUtils.isEmpty(otherId) ? null : Integer.valueOf(otherId), groupName);
			sendFilePath = null;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The toast confirms that the message was queued, since the send itself
					// continues on another thread.
					ApplicationHelper.toastShort(NetDiskFileRecordActivity.this, "已发送");
				}
			});
		}
	}
	
	/**
	 * 发送文件或图片
	 * @param filePath
	 * @param contentType
	 * @param groupId
	 * @param groupType
	 * @param receiverId
	 * @param groupTitle
	 */
	public void sendFileMsg(String filePath, String contentType, Integer groupId, String groupType, Integer receiverId, String groupTitle){
		// Returns silently on an empty path or content type, for example when sendFilePath is
		// already null.
		if(TextUtils.isEmpty(filePath) || TextUtils.isEmpty(contentType)) return;
		
		// Builds an outgoing im_file message with transfer status "working" and nothing
		// transferred yet. It is written to the message table before the send thread starts.
		final Msg msg = new Msg();
		msg.setGroup_id(groupId);
		msg.setGroup_type(groupType);
		msg.setGroup_name(groupTitle);
		msg.setCreate_time(new Date());
		msg.setDirectiond("out");
		msg.setId(Utility.GetGUID());
		// create_time comes from the device clock, while msg_time comes from
		// ServerHelper.GetServerTime.
		msg.setMsg_time(ServerHelper.GetServerTime(app));
		msg.setOrg_id(currentUser.getOrg_id());
		msg.setReceiver_id(receiverId);
		msg.setSender_id(currentUser.getUser_id());
		msg.setSender_name(currentUser.getName());
		msg.setSender_sex(currentUser.getSex());
		msg.setSender_head_id(currentUser.getHead_id());
		msg.setTransfer_status(MessageHelper.Transfer_status_working);
		msg.setUser_id(app.getCurrentUser(false).getUser_id());
		msg.setView_status(1);
		msg.setPlay_status(2);
		msg.setContent(FileHelper.getFileName(filePath));
		msg.setType("im_file");
		msg.setContent_type(contentType);
		msg.setFile_path(filePath);
		msg.setFile_size(FileHelper.getFileSize(filePath));
		msg.setFile_transferred_size(0l);
		msg.setThumbnail(0);
		
		DaoSession session = DBHelper.getSession(this, true);
		session.getMsgDao().insert(msg);
		
		// The stored message is handed to MessageHelper.sendFile on a new thread, and this method
		// does not wait for the outcome.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MessageHelper.sendFile(app, msg);
			}
		}).start();
	}
	
}
