/*
 * Browses a network drive in three views chosen by look: private (0), public (1) and shared (2).
 * It lists the current folder's folders and files from the netdisk server. Each server call runs
 * on a new thread and posts its result back through handler, and folderHis is the stack of opened
 * folder ids, so getFolderId gives the folder that list, create and upload requests target. Files
 * are cached under the user's cache dir at netdisk/<last_code>/<name>, and a JSON version record
 * per file id lets loadData and openFile detect stale or locally edited copies. Transfers are
 * started through IMHelper, kept in maps keyed by code or id, and advanced by the inner Receiver
 * from broadcasts.
 */
package com.priberel.teacher.ui.netdisc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.im.messages.NetdiskResponseMsg;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.chat.SelectChatActivity;
import com.priberel.teacher.ui.contact.ListGroupActivity;
import com.priberel.teacher.ui.mail.MailHomeActivity;
import com.priberel.teacher.ui.mail.MailSendActivity;
import com.priberel.teacher.ui.mail.MailUtil;
import com.priberel.teacher.ui.renxin.RenXinSendActivity;
import com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetdiskActivity extends BaseActivity {

	/**
	 * Space-usage bar; every place in this class that touches it sets it to GONE.
	 */
	private LinearLayout ll_space;
	/**
	 * Backing list of the adapter, indexed by list position in item clicks. loadData replaces it
	 * with folders followed by files, uploadFile inserts a placeholder row at index 0, and the
	 * share view fills it with two locally built entries.
	 */
	private List<NetDiskInfo> diskInfos;
	/**
	 * Filled by getDiskService from a listFileVersion "list" or a "dataPage" response before that
	 * call's onSuccess runs; left unchanged when the response carries no rows.
	 */
	private List<NetDiskVersionInfo> versionLists;
	/**
	 * getDel and setDel switch it between browsing and multi-select delete mode; item clicks read
	 * that flag and onCancelDels resets it.
	 */
	private NetDiskPublicAdapter adapter;
	private ListView listview_disk;
	/**
	 * New uploads keyed by the GUID code created in uploadFile. The Receiver matches the code in
	 * upload broadcasts against these keys, and a code not found here is treated as a
	 * modify-submit upload.
	 */
	private HashMap<String, NetDiskInfo> diskUploadings;
	/**
	 * Downloads started by downloadFile, keyed by the file id as a string; when one finishes, the
	 * file is recorded in the version cache and opened.
	 */
	private HashMap<String, NetDiskInfo> diskDownloadings;
	/**
	 * Downloads started by sendDiskFile, keyed by file id string; when one finishes, sendDiskFile
	 * runs again for the now local file instead of opening it.
	 */
	private HashMap<String, NetDiskInfo> diskSendDownloadings;
	/**
	 * Created on the UI thread in onCreate, so every Runnable posted to it touches views and the
	 * shared lists on that thread.
	 */
	private Handler handler;
	/**
	 * Compared with pwd_people and lock_people to decide which password and lock actions the
	 * long-press menu offers.
	 */
	private int currentUserId;
	/**
	 * Modify-submit uploads from updateFile, keyed by the new GUID code; their progress goes to
	 * uploadDialog instead of a list row.
	 */
	private HashMap<String, NetDiskInfo> updateloadings;
	/**
	 * Channel label last chosen in the share menu or the item menu; sendDiskFile compares it with
	 * "外部链接".
	 */
	private String currentSendType;
	private TextView notice;
	private LinearLayout ll_select;
	private SuperSwipeRefreshLayout swipe_refresh;
	private ToggleButton tb_private;
	private ToggleButton tb_public;
	private ToggleButton tb_share;
	/**
	 * Item being shared internally; set by selectShareObj and read by setShareService once a
	 * selector returns.
	 */
	private NetDiskInfo shareInfo;
	/**
	 * Kind of recipient picked in selectShareObj ("人员", "部门" or "群组"); setShareService uses it to
	 * choose each owner's ownerType.
	 */
	private String shareObj;
	/**
	 * Optional end time typed into the selectShareObj dialog's title field; sent as endTime only
	 * when non-empty.
	 */
	private String shareTime;
	/**
	 * File being shared to chat. It is set before SelectChatActivity starts, so sendChat can read
	 * it when request 1006 returns.
	 */
	private NetDiskInfo sendInfo;
	/**
	 * Local path that sendDiskFile computes for the file being sent.
	 */
	private String sendFilePath;
	/**
	 * Set from the "auth" value of a getLoginUserAuth response before that call's onSuccess runs.
	 */
	private String curAuth;
	/**
	 * Labels shown by onSelectFileType. The chosen index picks the extension at the same index of
	 * fileType, so "excel" gives "xlsx"; the two arrays must keep the same length and order.
	 */
	private String[] fileSels = { "word", "excel", "ppt", "txt" };
	private String[] fileType = { "docx", "xlsx", "pptx", "txt" };

	/**
	 * Footer holding the delete and cancel buttons. Its visibility doubles as the delete-mode flag
	 * that onCancelDels checks.
	 */
	private LinearLayout ll_footer;
	
	/**
	 * Also picks the service prefix: most requests use "public/" for look 1 and "personal/"
	 * otherwise, while loadData's search and sendChat branch on look 0 instead.
	 */
	private int look;// 查看类型：0私有，1公开，2共享
	/**
	 * Stack of opened folder ids. The last entry is the current folder and an empty stack means
	 * the root, sent as 0. Opening a folder pushes, goBack pops, and switching views clears it.
	 */
	private ArrayList<Integer> folderHis;

	/**
	 * Loading dialog shared by loadData, getDiskService, sendChat and setFileShare; any call that
	 * shows a new one overwrites this reference.
	 */
	private ProgressDialog pd;
	/**
	 * Horizontal progress dialog shown by updateFile. The Receiver updates and dismisses it, and
	 * uses whether it is showing to recognise modify-submit broadcasts.
	 */
	private ProgressDialog uploadDialog;

	private TextView text_space;

	/**
	 * loadData parses the chosen label by substring. "正序" gives ascending and anything else
	 * descending; the first of 名称, 大小, 类型, 创建时间 and 最后更新时间 found in the label gives the order
	 * field.
	 */
	private String[] sortTypes = { "名称正序", "名称倒序", "大小正序", "大小倒序", "类型正序",
			"类型倒序", "创建时间正序", "创建时间倒序", "最后更新时间正序", "最后更新时间倒序" };

	private NetdiskActivity.Receiver receiver = null;

	/**
	 * Default index 9, "最后更新时间倒序", which loadData turns into orderType desc and orderField
	 * lastupdate.
	 */
	private int sort_checkedItem = 9;
	private EditText et_serach;
	private ImageView delete;
	/**
	 * True only when started with LOOK 0; goBack then returns RESULT_OK when leaving the root.
	 */
	private boolean isMyFile=false;
	/**
	 * Search bar, hidden in the share view because that view has no server list to search.
	 */
	private LinearLayout rl_search;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The window pans for the soft keyboard instead of resizing the layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		this.setContentView(R.layout.netdisk_activity);

		Button back = (Button) this.findViewById(R.id.btn_back);
		back.setText("返回");
		TextView title = (TextView) this.findViewById(R.id.txt_title);
		title.setText("网盘");

		handler = new Handler();
		folderHis = new ArrayList<>();
		diskInfos = new ArrayList<>();
		versionLists = new ArrayList<>();
		diskUploadings = new HashMap<>();
		diskDownloadings = new HashMap<>();
		diskSendDownloadings = new HashMap<>();
		updateloadings = new HashMap<>();
		swipe_refresh= (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		tb_private = (ToggleButton) findViewById(R.id.tb_private);
		tb_public = (ToggleButton) findViewById(R.id.tb_public);
		tb_share = (ToggleButton) findViewById(R.id.tb_share);
		et_serach = (EditText) findViewById(R.id.et_search);
		delete = (ImageView) findViewById(R.id.delete);
		text_space = (TextView) findViewById(R.id.text_space);
		notice = (TextView) findViewById(R.id.notice);
		listview_disk = (ListView) findViewById(R.id.lv_netdisc);
		ll_footer = (LinearLayout) findViewById(R.id.ll_footer);
		ll_space = (LinearLayout) findViewById(R.id.ll_space);
		rl_search= (LinearLayout) findViewById(R.id.rl_search);
		ll_select= (LinearLayout) findViewById(R.id.ll_select);

		// A caller can fix the view through the LOOK and TITLE extras; the tab row is then hidden,
		// so the user cannot switch views.
		Intent intent = getIntent();
		if (intent.hasExtra("LOOK")) {
			look = intent.getIntExtra("LOOK", 0);
			title.setText(intent.getStringExtra("TITLE"));
			ll_select.setVisibility(View.GONE);
			if(look==0){
				isMyFile=true;
			}
		}
		
		swipe_refresh.setHeaderView(createHeaderView());
		// The private tab starts checked. onShareButtonClick depends on this, because it builds
		// the share entries only when another tab was checked before.
		tb_private.setChecked(true);
		ll_space.setVisibility(View.GONE);
		adapter = new NetDiskPublicAdapter(this, diskInfos);
		listview_disk.setAdapter(adapter);
		// sortType must be set before the first loadData, whose thread reads it to build orderType
		// and orderField.
		sortType = sortTypes[sort_checkedItem];
		currentUserId = app.getCurrentUser(false).getUser_id();

		// Listeners and the broadcast receiver are set up before the first load and before any
		// transfer can start.
		onClickListener();
		initReceiver();
		
		initSearchEdit();
		
		// The share view has no server listing; its two entries are built locally instead of
		// calling loadData.
		if (look == 2) {

			onShareButtonClick(null);
		} else {

			initMoreMenu(false);
			loadData(null);
		}

	}

	/**
	 * Sets up live search: every edit reloads the list, a blank field lists the folder normally,
	 * and the clear icon shows only while there is text.
	 */
	private void initSearchEdit() {

		et_serach.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (et_serach.getText().toString().trim().equals("")) {
					delete.setVisibility(View.GONE);
					// Whitespace-only input takes this branch; any other input is passed untrimmed
					// to search.
					search("");
				} else {
					delete.setVisibility(View.VISIBLE);
					search(et_serach.getText().toString());
				}
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clearing the text fires afterTextChanged again, which hides the icon and reloads
				// the unfiltered list.
				et_serach.setText("");
			}
		});

	}

	/**
	 * Rejects a keyword containing a character from the surrogate ranges or U+2600–U+27FF in the
	 * pattern: the field gets an error and no request is sent. Any other keyword runs the search
	 * request through loadData, and an empty value reloads the plain listing.
	 */
	private void search(String value) {

		if (!TextUtils.isEmpty(value)) {
			Pattern emoji = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
					Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
			Matcher emojiMatcher = emoji.matcher(value);
			if (emojiMatcher.find()) {
				et_serach.setError("不支持输入特殊字符");
				et_serach.requestFocus();
				return;
			}
			loadData(value);
		} else {
			 loadData(null);
		}
	}

	private void onClickListener() {

		// Pull-to-refresh is enabled only while the first row sits at the top, so a downward drag
		// in a scrolled list scrolls instead of refreshing.
		listview_disk.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				View firstView = view.getChildAt(firstVisibleItem);
				if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
					swipe_refresh.setEnabled(true);
				} else {
					swipe_refresh.setEnabled(false);
				}

			}
		});
		// Behaviour depends on delete mode and view. In delete mode a tap toggles the row's check.
		// Otherwise, in the share view a folder opens MyShareActivity for "我的共享" and
		// OtherShareActivity for any other name. In the other views a public item with pwd_people
		// set goes through verifyPassword first, a folder is pushed on folderHis and loaded, a
		// private file is opened locally, and a public file with auth "read" is only previewed
		// online.
		listview_disk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final NetDiskInfo info = diskInfos.get(position);
				if (!adapter.getDel()) {
					if (info.getCategory().equals("folder")) {// 文件夹
						// 共享，共享我的
						if (look == 2) {
							Intent intent;
							if (info.getName().equals("我的共享")) {
								intent = new Intent(NetdiskActivity.this,
										MyShareActivity.class);
							} else {
								intent = new Intent(NetdiskActivity.this,
										OtherShareActivity.class);
							}
							intent.putExtra("type", info.getName());
							startActivity(intent);
						} else {
							if (look == 1 && info.getPwd_people() != null) {
								verifyPassword(info, "打开");
							} else {
								folderHis.add(info.getId());
								loadData(null);
							}
						}
					} else if (info.getCategory().equals("file")) {// 文件
						if (look == 0) {
							openFile(info);
						} else if (look == 1) {
							if (info.getPwd_people() != null) {

								verifyPassword(info, "打开");
							} else {
								if (info.getAuth().equals("read")) {
									onPreview(info);
								} else {
									openFile(info);
								}
							}
						}
					}
				} else {
					handler.post(new Runnable() {
						public void run() {
							diskInfos.get(position).setChecked(!info.getChecked());
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		});

		// Builds the long-press menu for the item. selectItem matches actions by label, so the
		// arrays here can differ freely. Returning true consumes the press, so no item click
		// follows.
		listview_disk.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final NetDiskInfo info = diskInfos.get(position);
				//"分享到"     包括以下几个:  聊天,任信,邮件,内部共享,外部链接
				String[] items;
				// Private files get the full file menu; private folders get only rename, internal
				// share and delete.
				if (look == 0) {// 私有
					if (info.getCategory().equals("file")) {
						items = new String[] { "分享到", "修改提交", "重命名", "删除", "日志", "版本" };
					} else {
						items = new String[] { "重命名", "共享", "删除" };
					}
					selectItem(items, info);

				} else if (look == 1) {// 公开
					if (info.getCategory().equals("file")) {

						// Base menu for a public file with neither password nor lock; the branches
						// below replace it. 修改密码 and 清空密码 appear only for the user equal to
						// pwd_people, 解锁 only for lock_people, 设置密码 only while no password is set,
						// and 锁定 never on a locked file.
						items = new String[] { "分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "锁定", "设置密码" };
						if (info.getPwd_people() != null) {// 有密码
							if (info.getPwd_people().intValue() == currentUserId) {// 当前登录人
								if (info.getLock_status() == 1) {// 锁定
									if (info.getLock_people().intValue() == currentUserId) {// 当前登录人
										items = new String[] { "分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "解锁",
												"修改密码", "清空密码" };
									} else {
										items = new String[] { "分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "修改密码",
												"清空密码" };
									}
								} else {// 没有锁定
									items = new String[] { "分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "修改密码",
											"清空密码" };
								}
							} else {// 不是当前登录人
								if (info.getLock_status() == 1) {// 锁定
									if (info.getLock_people().intValue() == currentUserId) {// 当前登录人
										items = new String[] { "分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "解锁" };
									} else {
										items = new String[] { "分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本" };
									}
								} else {// 没有锁定
									items = new String[] { "分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "锁定" };
								}
							}
						} else {// 没有密码
							if (info.getLock_status() == 1) {// 锁定
								if (info.getLock_people().intValue() == currentUserId) {
									items = new String[] { "分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "解锁", "设置密码" };
								} else {
									items = new String[] { "分享到", "修改提交", "重命名", "删除", "权限", "日志", "版本", "设置密码" };
								}
							}
						}
						selectItem(items, info);
					} else {
						// Folders get no lock actions; password management follows the same
						// pwd_people rule as files.
						if (info.getPwd_people() != null) {// 有密码
							if (info.getPwd_people().intValue() == currentUserId)// 当前登录人
								items = new String[] { "重命名", "删除", "权限", "修改密码", "清空密码" };
							else
								items = new String[] { "重命名", "删除", "权限" };
						} else {// 没有密码
							items = new String[] { "重命名", "删除", "权限", "设置密码" };
						}
						selectItem(items, info);
					}
				} else {// 共享

				}
				// Share-view items get no menu, but the press is still consumed.
				return true;
			}
		});

		// Refresh reloads only in the private and public views; the share view keeps its fixed
		// entries. The header is reset at once, and loadData shows its own loading dialog while
		// the request runs.
		swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
			@Override
			public void onRefresh() {
				 headerTextView.setText("正在刷新");
				 headerProgressBar.setVisibility(View.GONE);
				 headerProgressBar.setVisibility(View.VISIBLE);
				if (look != 2) {
					 loadData(null);
				}
				swipe_refresh.setRefreshing(false);
				 headerProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPullDistance(int distance) {

			}

			// The arrow turns 180 degrees once the pull is far enough that releasing will refresh.
			@Override
			public void onPullEnable(boolean enable) {
				headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
				headerImageView.setVisibility(View.VISIBLE);
				headerImageView.setRotation(enable ? 180 : 0);
			}
		});
	}

	/**
	 * Runs the menu action by comparing the chosen label, so one handler serves every menu array
	 * built on long press. A null array shows nothing.
	 */
	private void selectItem(final String[] items, final NetDiskInfo info) {

		if (items == null) {
			return;
		}
		DialogHelper dialogHelper = new DialogHelper(this);
		dialogHelper.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {

			@Override
			public void onClick(int which) {

				if (items[which].equals("修改提交")) {// 修改提交
					updateHand(info);
				} else if (items[which].equals("重命名")) {// 重命名
					alterName(info);
				} else if (items[which].equals("更新")) {
					if (info.getStatus() == 3) {// 线上已更新，且本地修改过
						new AlertDialog.Builder(NetdiskActivity.this).setMessage("您的本地文件已修改，更新后会覆盖掉修改的文件!").setTitle("提示")
								.setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										downloadFile(info);
									}
								}).setNegativeButton("取消", null).show();
					} else {
						downloadFile(info);
					}
				} else if (items[which].equals("删除")) {// 删除
					deleteFolderOrFile(info);

				} else if (items[which].equals("权限")) {// 权限
					// The auth list screen gets the id and the category, so it can tell a file
					// from a folder.
					Intent intent = new Intent(NetdiskActivity.this, NetDiskAuthListActivity.class);
					intent.putExtra("id", info.getId());
					intent.putExtra("type", info.getCategory());
					startActivity(intent);

				} else if (items[which].equals("日志")) {// 日志
					Intent intent = new Intent(NetdiskActivity.this, NetDiskLogActivity.class);
					intent.putExtra("id", info.getId());
					intent.putExtra("look", look);
					startActivity(intent);
				} else if (items[which].equals("版本")) {// 版本
					Intent intent = new Intent(NetdiskActivity.this, NetDiskVersionActivity.class);
					intent.putExtra("id", info.getId());
					intent.putExtra("look", look);
					intent.putExtra("version", info.getLast_version());
					// Request code 1001; onActivityResult reloads the list when the version screen
					// returns OK.
					startActivityForResult(intent, 1000 + 1);
				} else if (items[which].equals("分享到")) {// 分享到
					onShareTo(info);

				} else if (items[which].equals("共享")) {// 共享
					// 只有私有界面才会有共享项
					currentSendType = "共享";
					Intent intent = new Intent(NetdiskActivity.this, ShareAuthActivity.class);
					intent.putExtra("id", info.getId());
					intent.putExtra("type", info.getCategory());
					startActivity(intent);
				} else if (items[which].equals("锁定")) {// 锁定
					// Locking needs auth modify or full. Unlocking has no auth check here, because
					// setLock itself refuses a lock held by another user.
					if (info.getAuth().equals("modify") || info.getAuth().equals("full"))
						setLock(info);
					else {
						ApplicationHelper.Alert(NetdiskActivity.this, "您没有修改权限,不能操作" + items[which] + "功能");
					}
				} else if (items[which].equals("解锁")) {// 解锁
					setLock(info);
				} else if (items[which].equals("设置密码")) {// 设置密码
					// Setting a password needs full auth; on return, result code 1005 reloads the
					// list quietly.
					if (info.getAuth().equals("full")) {
						Intent intent = new Intent(NetdiskActivity.this, NetDiskPasswordActivity.class);
						intent.putExtra("title", "设置密码");
						intent.putExtra("data", info);
						startActivityForResult(intent, 1000 + 5);
					} else {
						ApplicationHelper.Alert(NetdiskActivity.this, "您没有权限,不能" + items[which]);
					}
				} else if (items[which].equals("修改密码")) {// 修改密码
					// No auth check here; the menu offers this label only to the user matching
					// pwd_people.
					Intent intent = new Intent(NetdiskActivity.this, NetDiskPasswordActivity.class);
					intent.putExtra("title", "修改密码");
					intent.putExtra("data", info);
					startActivityForResult(intent, 1000 + 5);
				} else if (items[which].equals("清空密码")) {// 清空密码
					// The request carries folderId or fileId depending on category; on success it
					// shows a toast and reloads without the loading dialog.
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(NetdiskActivity.this.app, true);
					if (info.getCategory().equals("folder")) {
						reqMap.put("folderId", info.getId());
					} else {
						reqMap.put("fileId", info.getId());
					}

					getDiskService("cancelPassword", true, reqMap, new Runnable() {
						public void run() {
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(NetdiskActivity.this, "密码已清空", Toast.LENGTH_SHORT).show();
									loadData(null, false);
								}
							});

						}
					});
				}
			}
		});
	}

	/**
	 * Sends lockingFile for an unlocked file and unlockFile for a locked one. Unlocking a file
	 * locked by another user is refused locally, naming that user, and no request is made.
	 */
	private void setLock(final NetDiskInfo info) {
		HashMap<String, Object> reqMap = ServerHelper.createArgsMap(this.app, true);
		reqMap.put("fileId", info.getId());
		String serviceName = "lockingFile";
		if (info.getLock_status() == 1) {
			serviceName = "unlockFile";
			if (info.getLock_people().intValue() != app.getCurrentUser(false).getUser_id().intValue()) {
				handler.post(new Runnable() {
					public void run() {
						String lockPeopleName = UserHelper.getUserNameById(info.getLock_people(), NetdiskActivity.this, "");
						ApplicationHelper.Alert(NetdiskActivity.this, "该文件已被" + lockPeopleName + "锁定,暂时不能进行解锁");
					}
				});
				return;
			}
		}

		getDiskService(serviceName, false, reqMap, new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// info still holds the status from before the request because the list has
						// not been reloaded yet, so 1 here means the file was just unlocked.
						if (info.getLock_status() == 1) { // 刚刚解锁
							Toast.makeText(NetdiskActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(NetdiskActivity.this, "锁定成功", Toast.LENGTH_SHORT).show();
						}
						loadData(null, false);
					}
				});

			}
		});
	}

	/**
	 * Deletes nothing itself. It switches the list into multi-select delete mode and shows the
	 * footer, with rows starting unchecked; the footer buttons then call dels or onCancelDels.
	 */
	private void deleteFolderOrFile(NetDiskInfo info) {

		handler.post(new Runnable() {
			public void run() {
				adapter.setDel(true);
				adapter.notifyDataSetChanged();
				ll_footer.setVisibility(View.VISIBLE); 
				if (look == 0) {
					ll_space.setVisibility(View.GONE); 
				}
			}
		});
	}

	/**
	 * A file locked by someone else cannot be submitted. Otherwise the user confirms and
	 * updateFile uploads the local copy as a new version; errors thrown by updateFile are only
	 * printed.
	 */
	private void updateHand(final NetDiskInfo info) {

		// 被他人锁定时不能编辑提交
		if (info.getLock_status() == 1 && info.getLock_people().intValue() != app.getCurrentUser(false).getUser_id().intValue()) {
			handler.post(new Runnable() {
				public void run() {
					String lockPeopleName = UserHelper.getUserNameById(info.getLock_people(), NetdiskActivity.this, "");
					ApplicationHelper.Alert(NetdiskActivity.this, "该文件已被" + lockPeopleName + "锁定,暂时不能进行修改提交");
				}
			});

			return;
		}
		// 本地修改提交
		new AlertDialog.Builder(NetdiskActivity.this).setMessage("确定文件已经修改,要提交上传").setTitle("修改提交").setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							updateFile(info);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Shows a rename dialog prefilled with the current name. Empty names and names with characters
	 * from the pattern's ranges are refused with a toast; any other name is sent untrimmed to
	 * rename, which reloads the list on success.
	 */
	private void alterName(final NetDiskInfo info) {

		final EditText et = new EditText(this);
		et.setBackgroundResource(R.drawable.edit_white_border);
		et.setText(info.getName());
		LinearLayout line = new LinearLayout(NetdiskActivity.this);
		line.setPadding(20, 30, 20, 30);
		line.addView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		new AlertDialog.Builder(NetdiskActivity.this).setTitle("重命名").setIcon(android.R.drawable.ic_dialog_info).setView(line)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = et.getText().toString();
						if (!TextUtils.isEmpty(name)) {
							Pattern emoji = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
									Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
							Matcher emojiMatcher = emoji.matcher(name);
							if (emojiMatcher.find()) {
								Toast.makeText(NetdiskActivity.this, "名称不支持特殊字符", Toast.LENGTH_SHORT).show();
							} else
								rename(info.getCategory(), info.getId(), name);
						} else
							Toast.makeText(NetdiskActivity.this, "名称不能为空", Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Builds the share-channel list from the user's flags. Chat is left out when
	 * disable_msg_center or disable_chat equals 1, and 任信 when disable_taskmsg equals 1; null
	 * flags count as enabled. For example, a private-view user with disable_chat 1 and
	 * disable_taskmsg null sees 任信, 邮件, 内部共享 and 外部链接. Only the private view offers 内部共享.
	 */
	private void onShareTo(NetDiskInfo info) {
		
		Local_user cu = app.getCurrentUser(false);
		Integer disable_msg_center = cu.getDisable_msg_center();
		Integer disable_chat = cu.getDisable_chat();
		Integer disable_taskmsg = cu.getDisable_taskmsg();

		String[] items = null;
		if (look == 0) {// 私有

			if (Integer.valueOf(1).equals(disable_msg_center) || Integer.valueOf(1).equals(disable_chat)) {
				if (disable_taskmsg != null && disable_taskmsg == 1) {
					items = new String[] { "邮件","内部共享","外部链接" };
				} else {
					items = new String[] { "任信","邮件" ,"内部共享","外部链接"};
				}
			} else {
				if (disable_taskmsg != null && disable_taskmsg == 1) {
					items = new String[] { "聊天","邮件","内部共享","外部链接" };
				} else {
					items = new String[] { "聊天","任信", "邮件" ,"内部共享","外部链接"};
				}
			}
			
		} else if (look == 1) {// 公开

			if (Integer.valueOf(1).equals(disable_msg_center) || Integer.valueOf(1).equals(disable_chat)) {
				if (disable_taskmsg != null && disable_taskmsg == 1) {
					items = new String[] { "邮件","外部链接" };
				} else {
					items = new String[] { "任信","邮件","外部链接" };
				}
			} else {
				if (disable_taskmsg != null && disable_taskmsg == 1) {
					items = new String[] { "聊天", "邮件", "外部链接" };
				} else {
					items = new String[] { "聊天", "任信", "邮件", "外部链接" };
				}
			}
		} else {// 共享

		}

		final String[] finalItems = items;
		DialogHelper dialogHelper = new DialogHelper(this);
		dialogHelper.setDialogTitle("分享到");
		dialogHelper.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
			@Override
			public void onClick(int which) {

				// In the public view every channel uses the same gate: a password routes the
				// choice through verifyPassword, and auth "read" blocks sharing with an alert. The
				// private view shares directly.
				if (finalItems[which].equals("聊天")) {// 聊天
					currentSendType = "聊天";
					sendInfo = info;
					if (look == 0) {// 私有可以发到聊天的文件夹或者文件
						CommonUtils.launchActivityForResult(NetdiskActivity.this, SelectChatActivity.class, 1005 + 1);
					} else {
						if (info.getPwd_people() != null) {
							verifyPassword(info, "聊天");
						} else {
							if (info.getAuth().equals("read")) {

								ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到聊天");
							} else {
								CommonUtils.launchActivityForResult(NetdiskActivity.this, SelectChatActivity.class, 1005 + 1);
							}
						}

					}
				} else if (finalItems[which].equals("任信")) {// 任信
					currentSendType = "任信";
					if (look == 0) {
						Intent intent = new Intent(NetdiskActivity.this, RenXinSendActivity.class);
						// RenXinSendActivity receives the whole info object as an extra.
						intent.putExtra("netdisk", info);
						startActivity(intent);
					} else {
						if (info.getPwd_people() != null) {
							verifyPassword(info, "任信");
						} else {
							if (info.getAuth().equals("read")) {
								ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到任信");
							} else {
								Intent intent = new Intent(NetdiskActivity.this, RenXinSendActivity.class);
								intent.putExtra("netdisk", info);
								startActivity(intent);
							}
						}
					}
				} else if (finalItems[which].equals("邮件")) {// 邮件
					currentSendType = "邮件";
					if (look == 0) {
						sendMail(info);
					} else {
						if (info.getPwd_people() != null) {
							verifyPassword(info, "邮件");
						} else {
							if (info.getAuth().equals("read")) {
								ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到邮件");
							} else {
								sendMail(info);
							}
						}

					}
				} else if (finalItems[which].equals("内部共享")) {// 内部共享

					currentSendType = "内部共享";
					Intent intent = new Intent(NetdiskActivity.this, ShareAuthActivity.class);
					intent.putExtra("id", info.getId());
					intent.putExtra("type", info.getCategory());
					startActivity(intent);

				} else if (finalItems[which].equals("外部链接")) {// 外部连接
					currentSendType = "外部链接";
					if (look == 0) {// 私有文件夹或者文件可直接输出外部连接
						setFileShare(info);
					} else {
						if (info.getPwd_people() != null) {
							verifyPassword(info, "外部链接");
						} else {
							if (info.getAuth().equals("read")) {
								ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到外部链接");
							} else {
								setFileShare(info);
							}
						}

					}
				}
			}
		});
	}

	/**
	 * Asks for a recipient kind and an optional end time typed in the dialog's title field, then
	 * opens the matching selector with request code 1002, 1003 or 1004. onActivityResult passes
	 * the selection to setShareService.
	 */
	private void selectShareObj(NetDiskInfo info) {
		// Cleared so that an end time from an earlier share is not reused.
		shareTime = "";
		shareInfo = info;
		final String[] items = { "选择人员", "选择部门", "选择群组" };
		DialogHelper dialogHelper = new DialogHelper(this);
		dialogHelper.setDialogTitle("共享截止时间");
		dialogHelper.showDialogList(items, new DialogHelper.OnDialogTitleListener() {

			@Override
			public void onText(String text) {

				shareTime = text;
			}

			@Override
			public void onClick(int which, AlertDialog d) {

				d.dismiss();
				if (items[which].equals("选择人员")) {
					shareObj = "人员";
					ApplicationHelper.openUserSelector(NetdiskActivity.this, "选择人员", null, null, false, false, true, false, 1000 + 2);
				} else if (items[which].equals("选择部门")) {
					shareObj = "部门";
					ApplicationHelper.openDepSelector(NetdiskActivity.this, "选择部门", null, true, true, false, 1000 + 3);
				} else if (items[which].equals("选择群组")) {
					shareObj = "群组";
					Intent intent = new Intent(NetdiskActivity.this, ListGroupActivity.class);
					intent.putExtra("selectMode", true);
					intent.putExtra("isShowDep", false);
					startActivityForResult(intent, 1000 + 4);
				}

			}
		});

	}

	/**
	 * Mail sharing needs saved mail data under "<userId>_mail"; without it, the mail home screen
	 * opens instead of the compose screen.
	 */
	private void sendMail(NetDiskInfo info) {
		Object user = MailUtil.getData(this, app.getCurrentUser(false).getUser_id() + "_mail");
		if (user == null) {
			startActivity(new Intent(this, MailHomeActivity.class));
		} else {
			Intent intent = new Intent(this, MailSendActivity.class);
			intent.putExtra("netdisk", info);
			startActivity(intent);
		}
	}

	/**
	 * Makes sure the file is local before sending. The path is rebuilt from last_code and name and
	 * must pass isInNetdiskDir. A missing file is downloaded and tracked in diskSendDownloadings,
	 * and the Receiver calls this method again when the download finishes.
	 */
	private void sendDiskFile(NetDiskInfo info) {
		sendFilePath = app.getCurrentUser(false).getCacheDir() +"netdisk/"+info.getLast_code() + "/" + info.getName();
		if (!isInNetdiskDir(sendFilePath)) {
			ApplicationHelper.toastShort(NetdiskActivity.this, "文件名称无效");
			return;
		}
		File file = new File(sendFilePath);
		if (file.exists()) {
			if (currentSendType.equals("外部链接")) {

			} else {

			}
		} else {
			// The row shows a transfer in progress until the Receiver resets this flag.
			info.setTransferring(1);
			diskSendDownloadings.put("" + info.getId(), info);
			adapter.notifyDataSetChanged();
			
			//下载网站文件
			IMHelper.downloadFile(app, look, info.getId(), sendFilePath, 0);
		}
	}

	// save版本号化，方便比较文件是否更新
	private void setCacheData(NetdiskResponseMsg msg, NetDiskInfo info, String from) {

		FileCacheHelper fileCacheHelper = new FileCacheHelper(NetdiskActivity.this);

		String key = null;
		NetDiskVersionInfo versionInfo = new NetDiskVersionInfo();

		if (from.equals("upload")) {
			key = "" + msg.getFileId();

			versionInfo.setVersion("1");
			versionInfo.setName(info.getName());
			versionInfo.setCode(info.getLast_code());
			versionInfo.setCreate_time(msg.getCreatetime());
			versionInfo.setLastModified(info.getLastModified());

		} else if (from.equals("download")) {

			key = "" + info.getId();
			versionInfo.setVersion(info.getLast_version());
			versionInfo.setName(info.getName());
			versionInfo.setCode(info.getLast_code());
			versionInfo.setCreate_time(info.getLast_update_time());
			versionInfo.setLastModified(info.getLastModified());

		} else if (from.equals("update")) {

			key = "" + info.getId();
			versionInfo.setVersion("" + msg.getVersion());
			versionInfo.setName(info.getName());
			versionInfo.setCode(info.getLast_code());
			versionInfo.setCreate_time(msg.getCreatetime());
			versionInfo.setLastModified(info.getLastModified());

		}

		// The stored lastModified is the value that later comparisons use to detect local edits.
		String value = Utility.CreateGson().toJson(versionInfo, NetDiskVersionInfo.class);
		try {
			fileCacheHelper.save("taskmsg_netdisk", key, value);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the cached JSON record for the file id, or null when none exists or reading it
	 * fails.
	 */
	private String getCacheData(NetDiskInfo info) {
		// 获取本地版本信息
		FileCacheHelper fileCacheHelper = new FileCacheHelper(NetdiskActivity.this);
		if (fileCacheHelper.isExist("taskmsg_netdisk", "" + info.getId())) {
			try {
				return fileCacheHelper.get("taskmsg_netdisk", "" + info.getId());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Maps the lower-cased extension to the preview type the server page expects: office files,
	 * pdf and txt become "pdf", images "img", mp3 and wav "mp3", video "mp4", and any other
	 * extension is passed through unchanged. For "Plan.DOCX" the extension is "docx" and the type
	 * is "pdf".
	 */
	private void onPreview(final NetDiskInfo info) {

		String type = FileHelper.getExtensionName(info.getName().toLowerCase());
		if (type.equals("doc") || type.equals("docx") || type.equals("xls") || type.equals("xlsx") || type.equals("ppt") || type.equals("pptx")
				|| type.equals("pdf") || type.equals("txt")) {
			type = "pdf";
		} else if (type.equals("bmp") || type.equals("jpg") || type.equals("jpeg") || type.equals("png") || type.equals("gif")) {
			type = "img";
		} else if (type.equals("mp3") || type.equals("wav")) {
			type = "mp3";
		} else if (type.equals("avi") || type.equals("mp4") || type.equals("3gp") || type.equals("mkv")) {
			type = "mp4";
		}
		// Opens the server preview page for the file instead of downloading it.
		ApplicationHelper.openBlankWindow(this, "app/netdisk/openReadFile.html?fileId=" + info.getId()+"&type="+ type, "返回", info.getName(), true);
	}

	/**
	 * Opens a file from the local cache, downloading it first when needed. With a cached record,
	 * the path comes from the record's code and name, because the local copy may sit under an
	 * older code than info's last_code. Equal versions open directly. An older copy prompts for an
	 * update, with a second warning when the file's lastModified differs from the record, meaning
	 * it was edited locally. Declining opens the old copy.
	 */
	private void openFile(final NetDiskInfo info) {

		// 获取本地版本信息
		String value = getCacheData(info);

		if (value != null) {
			NetDiskVersionInfo diskVersionInfo = Utility.CreateGson().fromJson(value, NetDiskVersionInfo.class);
			String path = app.getCurrentUser(false).getCacheDir() +"netdisk/"+diskVersionInfo.getCode() + "/" + diskVersionInfo.getName();
			final File file = new File(path);

			if (file.exists()) {

				// Versions are compared as integers; for example, cached "2" against server "3"
				// leads to the update prompt.
				if (Integer.parseInt(diskVersionInfo.getVersion()) == Integer.parseInt(info.getLast_version())) {

					openFile(path);
				} else {
					// 更改的情况
					new AlertDialog.Builder(NetdiskActivity.this).setMessage("该文件有新的版本,是否更新?").setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									if (file.lastModified() != diskVersionInfo.getLastModified()) {// 本地修改
										new AlertDialog.Builder(NetdiskActivity.this).setMessage("您的本地文件已修改，更新后会覆盖掉修改的文件!").setTitle("提示")
												.setIcon(android.R.drawable.ic_dialog_info)
												.setPositiveButton("确定", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														downloadFile(info);
													}
												}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														openFile(path);
													}
												}).show();

									} else {
										downloadFile(info);
									}

								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									openFile(path);
								}
							}).show();
				}

			} else {
				// 文件不在本地，下载后打开
				downloadFile(info);
			}
		} else {
			// 检查本地是否有该文件
			// 文件名称 name
			// 文件唯一编码，标记每次修改唯一性 last_code
			// 本地路径，同样是唯一的 缓存目录/netdisk/last_code/name
			// save版本号化，方便比较文件是否更新 (版本 Version,名称name,文件唯一编码last_code,更新时间创建时间,本地文件上次修改的时间)
			String path = app.getCurrentUser(false).getCacheDir() +"netdisk/"+info.getLast_code() + "/" + info.getName();
			File file = new File(path);
			if (file.exists()) {
				openFile(path);
			} else {
				// 文件不在本地，下载后打开
				downloadFile(info);
			}
		}
	}

	/**
	 * Downloads into netdisk/<last_code>/<name> under the user's cache dir once isInNetdiskDir
	 * accepts the path. The row is marked as transferring and keyed by file id, so the Receiver
	 * can record the file and open it when the download finishes.
	 */
	private void downloadFile(NetDiskInfo info) {
		
		//下载网站文件
		String path = app.getCurrentUser(false).getCacheDir() +"netdisk/"+ info.getLast_code() + "/" + info.getName();
		if (!isInNetdiskDir(path)) {
			ApplicationHelper.toastShort(NetdiskActivity.this, "文件名称无效");
			return;
		}
		info.setTransferring(1);
		diskDownloadings.put("" + info.getId(), info);
		adapter.notifyDataSetChanged();
		IMHelper.downloadFile(app, look, info.getId(), path, 0);
	}

	/**
	 * Accepts a path only when its canonical form lies strictly inside the canonical netdisk cache
	 * dir. The base dir itself, a sibling such as netdisk2, or a name whose ".." segments resolve
	 * outside all fail, and canonicalisation errors also return false.
	 */
	private boolean isInNetdiskDir(String path) {
		try {
			File base = new File(app.getCurrentUser(false).getCacheDir() + "netdisk/").getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			// Appending the separator is what rules out siblings whose names only share the
			// prefix.
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * MediaHelper builds a view intent for the path. Nothing happens when it returns null, and a
	 * toast appears when no app can handle the intent.
	 */
	private void openFile(String path) {

		Intent openFileIntent = MediaHelper.openFile(path);
		if (openFileIntent != null)
			try {
				startActivity(openFileIntent);
			} catch (Exception e) {
				e.printStackTrace();
				ApplicationHelper.toastShort(NetdiskActivity.this, "没有找到适合的程序打开该文件，请先安装");
			}
	}

	/**
	 * Switches to the private view. changed is read before the toggles are set, so tapping the tab
	 * that is already active reloads nothing; setChecked(true) keeps the tapped tab on even if the
	 * tap toggled it off.
	 */
	public void onPrivateButtonClick(View view) {

		boolean changed = tb_public.isChecked() || tb_share.isChecked();
		tb_private.setChecked(true);
		tb_public.setChecked(false);
		tb_share.setChecked(false);
		
		rl_search.setVisibility(View.VISIBLE);
		ll_space.setVisibility(View.GONE);
		look = 0;
		// A real switch rebuilds the menu, forgets the folder path and empties the list before
		// loading the root.
		if (changed) {
			initMoreMenu(false);
			folderHis.clear();
			diskInfos.clear();
			adapter.notifyDataSetChanged();
			loadData(null);
		}
	}

	/**
	 * Same switch for the public view, look 1.
	 */
	public void onPublicButtonClick(View view) {

		boolean changed = tb_private.isChecked() || tb_share.isChecked();
		tb_private.setChecked(false);
		tb_public.setChecked(true);
		tb_share.setChecked(false);
		rl_search.setVisibility(View.VISIBLE);
		ll_space.setVisibility(View.GONE);
		look = 1;
		if (changed) {
			initMoreMenu(false);
			folderHis.clear();
			diskInfos.clear();
			adapter.notifyDataSetChanged();
			loadData(null);
		}
	}

	/**
	 * Switches to the share view, which has no search and no server list. On a real switch it
	 * leaves delete mode and shows two locally built entries for 我的共享 and 他人共享, which item clicks
	 * tell apart by name.
	 */
	public void onShareButtonClick(View view) {
		boolean changed = tb_private.isChecked() || tb_public.isChecked();
		tb_private.setChecked(false);
		tb_public.setChecked(false);
		tb_share.setChecked(true);
		rl_search.setVisibility(View.GONE);
		ll_space.setVisibility(View.GONE);
		look = 2;

		if (changed) {
			initMoreMenu(true);
			onCancelDels();
			folderHis.clear();
			diskInfos.clear();
			diskInfos.add(new NetDiskInfo(1, "folder", "我的共享", look, app.getCurrentUser(false).getName(), new Date()));
			diskInfos.add(new NetDiskInfo(2, "folder", "他人共享", look, app.getCurrentUser(false).getName(), new Date()));
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Footer cancel button: leaves delete mode.
	 */
	public void onDelsCancelClick(View view) {
		onCancelDels();
	}

	/**
	 * Footer delete button: deletes the checked rows.
	 */
	public void onDelsClick(View view) {
		dels();
	}

	/**
	 * Renames through renameFolder or renameFile depending on category; onMyDiskService adds the
	 * view prefix and reloads on success.
	 */
	private void rename(String type, int id, String name) {

		HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(this), true);
		String serviceName = type.equals("folder") ? "renameFolder" : "renameFile";
		reqMap.put("id", id);
		reqMap.put("name", name);
		onMyDiskService("netdisk", serviceName, reqMap);
	}

	/**
	 * Deletes a single item by sending a one-element delObjs array, the same shape that dels uses.
	 */
	private void delete(String type, int id) {

		HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(this), true);
		List<HashMap<String, Object>> list = new ArrayList<>();

		HashMap<String, Object> delObj = new HashMap<>();
		delObj.put("id", id);
		delObj.put("type", type);
		list.add(delObj);

		reqMap.put("delObjs", list.toArray());
		onMyDiskService("netdisk", "delete", reqMap);
	}

	/**
	 * Collects each checked row as an id and category pair and sends them all in one delete
	 * request; two checked files give two entries. With nothing checked, only a toast appears and
	 * no request is sent.
	 */
	private void dels() {

		HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(this), true);
		List<HashMap<String, Object>> list = new ArrayList<>();

		for (NetDiskInfo info : diskInfos) {
			if (info.getChecked()) {
				HashMap<String, Object> delObj = new HashMap<>();
				delObj.put("id", info.getId());
				delObj.put("type", info.getCategory());
				list.add(delObj);
			}
		}

		if (list.size() > 0) {
			reqMap.put("delObjs", list.toArray());
			onMyDiskService("netdisk", "delete", reqMap);
		} else
			Toast.makeText(NetdiskActivity.this, "请选择要删除的文件夹或文件!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Creates the folder under the current folder, or under 0 at the root.
	 */
	private void newFolder(String name) {

		HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(this), true);
		reqMap.put("name", name);
		reqMap.put("parentId", getFolderId());
		onMyDiskService("netdisk", "addFolder", reqMap);
	}

	/**
	 * Creates an empty file with the chosen extension in the current folder.
	 */
	private void newFile(String name, String type) {

		HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
		reqMap.put("name", name);
		reqMap.put("type", type);
		reqMap.put("folderId", getFolderId());
		onMyDiskService("netdisk", "addFile", reqMap);
	}

	/**
	 * Requests the first page of up to 100 versions, ordered by id ascending. getDiskService
	 * stores them in versionLists and runs onSuccess only when rows come back.
	 */
	private void getListFileVersion(int fileId, Runnable onSuccess) {

		HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
		reqMap.put("fileId", fileId);
		reqMap.put("pageSize", 100);
		reqMap.put("toPage", 1);
		reqMap.put("orderName", "id");
		reqMap.put("orderType", "asc");
		getDiskService("listFileVersion", false, reqMap, onSuccess);
	}

	/**
	 * Runs a create, rename or delete request on a new thread. A non-zero code with a message
	 * shows that message in an alert, and a failed delete also leaves delete mode. A non-zero code
	 * without a message, or an exception, sets error, which the finally block shows as a toast.
	 * Success reloads the list with the loading dialog.
	 */
	private void onMyDiskService(final String appName, final String serviceName, final HashMap<String, Object> reqMap) {

		new Thread(new Runnable() {
			// Written on the request thread and read in the posted Runnable; it stays null on
			// success, so no toast appears.
			String error = null;

			@Override
			public void run() {

				try {
					String service = "personal/" + serviceName;
					if (look == 1)
						service = "public/" + serviceName;
					Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
					final HashMap<String, Object> resMap = ServerHelper.RequestService(appName, service, reqMap, Utility.GetApplication(NetdiskActivity.this));
					if (!resMap.get("code").toString().equals("0")) {
						if (resMap.containsKey("message") && resMap.get("message") != null) {
							final String message = resMap.get("message").toString();
							if (serviceName.equals("delete")) {
								onCancelDels();
							}
							handler.post(new Runnable() {
								public void run() {
									ApplicationHelper.Alert(NetdiskActivity.this, message);
								}
							});
						} else {
							error = "数据保存失败";
						}
					} else {
						// loadData posts its own UI work, so it can be called from this thread.
						loadData(null);
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "数据保存失败：" + e.getMessage();
				} finally {
					handler.post(new Runnable() {
						public void run() {
							if (!TextUtils.isEmpty(error)) {
								ApplicationHelper.toastShort(NetdiskActivity.this, error);
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Loads with the loading dialog shown.
	 */
	private void loadData(String  keyWord) {

		  loadData(keyWord, true);
	}

	/**
	 * Label from sortTypes for the current order; set in onCreate and onSort.
	 */
	private String sortType;

	/**
	 * Fetches the current folder, or a keyword search inside it, and replaces the list. The
	 * request runs on a new thread, while parsing, status marking and the list swap run on the UI
	 * thread. Passing isloading false reloads silently, as after a lock or password change.
	 */
	private void loadData(final String  value,  final boolean isloading) {

		handler.post(new Runnable() {
            @Override
            public void run() {
                // Every reload leaves delete mode first. A dialog is shown only if none is already
                // showing, so overlapping loads do not stack dialogs.
                onCancelDels();
                if (isloading && (pd == null || !pd.isShowing())) {
                    pd = UIHelper.showLoadingDialog(NetdiskActivity.this);
                }
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String serviceName = "personal/list";
                    if (look == 1)
                        serviceName = "public/list";
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("folderId", getFolderId());
                    // A keyword switches to the search service, personal/search for look 0 and
                    // public/search otherwise, and is sent instead of listFile.
                    if(!TextUtils.isEmpty(value)){
                    	 reqMap.put("keyword", value);
                         serviceName = look==0?"personal/search":"public/search";
                    }else{
                    	 reqMap.put("listFile", true);
                    }
                   
                    
                     
                    // For example, "大小倒序" contains no "正序", so orderType is desc and orderField is
                    // size.
                    if (sortType.contains("正序"))
                        reqMap.put("orderType", "asc");
                    else
                        reqMap.put("orderType", "desc");
                    // A label containing none of the keywords would send an empty orderField.
                    String orderField = "";
                    if (sortType.contains("名称"))
                        orderField = "name";
                    else if (sortType.contains("大小"))
                        orderField = "size";
                    else if (sortType.contains("类型"))
                        orderField = "type";
                    else if (sortType.contains("创建时间"))
                        orderField = "createtime";
                    else if (sortType.contains("最后更新时间"))
                        orderField = "lastupdate";
                    reqMap.put("orderField", orderField);

                    Utility.DebugMsg("服务："+ Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", serviceName, reqMap, app);

                    if (resMap.get("code").toString().equals("0")) {

                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    if (isloading) {
                                        UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
                                    }

                                    // Folders and files arrive as separate arrays. Each is
                                    // converted by a Gson round trip and tagged with its category
                                    // and view, because rows use category to choose click and menu
                                    // behaviour.
                                    Object[] folders = (Object[]) resMap.get("folders");
                                    Gson gson = Utility.CreateGson();
                                    final ArrayList<NetDiskInfo> folderLists = gson
                                            .fromJson(gson.toJson(folders), new TypeToken<ArrayList<NetDiskInfo>>() {
                                            }.getType());
                                    for (NetDiskInfo folder : folderLists) {
                                        folder.setCategory("folder");
                                        folder.setLook(look);
                                    }
                                    Object[] files = (Object[]) resMap.get("files");
                                    final ArrayList<NetDiskInfo> fileLists = gson.fromJson(gson.toJson(files),
                                            new TypeToken<ArrayList<NetDiskInfo>>() {
                                            }.getType());
                                    for (NetDiskInfo file : fileLists) {
                                        file.setCategory("file");
                                        file.setLook(look);
                                        // 设置文件状态，0未下载或无变化 1线上已更新且本地未修改 2最新版本但本地已修改 3线上已更新且本地已修改
                                        int status = 0;
                                        // For example, a record with version "2" and lastModified
                                        // 1000, a server last_version of "3" and a local file now
                                        // modified at 1500 give status 3. A record whose file is
                                        // gone leaves status 0.
                                        String cacheStr = getCacheData(file);
                                        if (cacheStr != null) {

                                            NetDiskVersionInfo diskVersionInfo = Utility.CreateGson().fromJson(cacheStr,
                                                    NetDiskVersionInfo.class);
                                            String path = app.getCurrentUser(false).getCacheDir() + "netdisk/"
                                                    + diskVersionInfo.getCode() + "/" + diskVersionInfo.getName();
                                            File f = new File(path);
                                            if (f.exists()) {
                                                if (Integer.parseInt(diskVersionInfo.getVersion()) == Integer
                                                        .parseInt(file.getLast_version())) {// 最新版本
                                                    if (f.lastModified() != diskVersionInfo.getLastModified()) {// 本地修改
                                                        status = 2;
                                                    }

                                                } else {// 不是最新版本
                                                    if (f.lastModified() == diskVersionInfo.getLastModified()) {// 没有修改
                                                        status = 1;
                                                    } else {// 修改
                                                        status = 3;
                                                    }
                                                }
                                            }

                                        }
                                        file.setStatus(status);
                                    }

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The list is cleared and refilled in one posted
                                            // Runnable; the empty notice shows only when no rows
                                            // came back.
                                            diskInfos.clear();
                                            diskInfos.addAll(folderLists);
                                            diskInfos.addAll(fileLists);
                                            adapter.notifyDataSetChanged();
                                            if (diskInfos.size() > 0) {
                                                notice.setVisibility(View.GONE);
                                            } else {
                                                notice.setVisibility(View.VISIBLE);
                                            }

                                        }
                                    });
                                } catch (Exception e) {
                                    // A parse failure is printed and the old list stays, with the
                                    // dialog already dismissed.
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        // A server error closes the dialog and shows the server message, if there
                        // is one; the list is kept.
                        handler.post(new Runnable() {
                            public void run() {

                                if (isloading) {
                                    UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
                                }

                                if (resMap.containsKey("message") && resMap.get("message") != null) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(NetdiskActivity.this, resMap.get("message").toString());
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A request exception is shown as a toast with its message.
                    handler.post(new Runnable() {
                        public void run() {
                            if (isloading) {
                                UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
                            }

                            ApplicationHelper.toastShort(NetdiskActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
	}

	/**
	 * Shared runner for service calls whose result is handled on the UI thread. isFresh shows and
	 * later dismisses the loading dialog. On code 0 the response is handled by the first matching
	 * key (list, file, folder or dataPage) and only then by service name. onSuccess runs on the UI
	 * thread, and for list and dataPage only when rows came back. Errors show the server message
	 * or the exception text.
	 */
	private void getDiskService(final String serviceName, final boolean isFresh, final HashMap<String, Object> reqMap, final Runnable onSuccess) {
		
		handler.post(new Runnable() {
			public void run() {
				if (isFresh)
					pd = UIHelper.showLoadingDialog(NetdiskActivity.this);
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String service = "personal/" + serviceName;
					if (look == 1)
						service = "public/" + serviceName;
					// 请求参数含密码时不写日志
					if (!serviceName.equals("verifyPassword"))
						Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
					final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", service, reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {
							public void run() {

								if (isFresh)
									UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);

								Gson gson = Utility.CreateGson();
								// A response holding one of these keys is handled here, so the
								// service-name branches below are not reached for it.
								if (resMap.containsKey("list")) {
									Object[] list = (Object[]) resMap.get("list");
									if (serviceName.equals("listFileAuth") || serviceName.equals("listFolderAuth")) {
										ArrayList<NetDiskAuthInfo> authLists = gson.fromJson(gson.toJson(list), new TypeToken<ArrayList<NetDiskAuthInfo>>() {
										}.getType());
									} else if (serviceName.equals("listFileLog")) {
										ArrayList<NetDiskLogInfo> lists = gson.fromJson(gson.toJson(list), new TypeToken<ArrayList<NetDiskLogInfo>>() {
										}.getType());
										if (lists == null || lists.size() <= 0) {
											Toast.makeText(NetdiskActivity.this, "暂时还没有日志信息", Toast.LENGTH_SHORT).show();
										}

									}else if(serviceName.equals("listFileVersion")){
										
										ArrayList<NetDiskVersionInfo> lists =gson.fromJson(gson.toJson(list), new TypeToken<ArrayList<NetDiskVersionInfo>>() {
										}.getType());
										if (lists != null && lists.size() > 0) {
											versionLists.clear();
											versionLists.addAll(lists);
											onSuccess.run();
										}
									}
								} else if (resMap.containsKey("file")) {
									Object object = resMap.get("file");
									NetDiskFileInfo netDiskFileInfo = gson.fromJson(gson.toJson((HashMap<?, ?>) object), NetDiskFileInfo.class);
								} else if (resMap.containsKey("folder")) {
									Object object = resMap.get("folder");
									NetDiskFileInfo netDiskFileInfo = gson.fromJson(gson.toJson((HashMap<?, ?>) object), NetDiskFileInfo.class);
								} else if (resMap.containsKey("dataPage")) {
									// Paged responses carry their rows inside dataPage; they go
									// into versionLists just like a plain version list.
									Object object = resMap.get("dataPage");
									@SuppressWarnings({ "unchecked", "rawtypes" })
									Object[] rows = (Object[]) ((HashMap) object).get("rows");
									ArrayList<NetDiskVersionInfo> lists =gson.fromJson(Utility.CreateGson().toJson(rows), new TypeToken<ArrayList<NetDiskVersionInfo>>() {
									}.getType());
									if (lists != null && lists.size() > 0) {
										versionLists.clear();
										versionLists.addAll(lists);
										onSuccess.run();
									}
								} else if (serviceName.equals("lockingFile") || serviceName.equals("unlockFile")) {
									// Lock, password and auth calls need nothing from the response
									// body, except that getLoginUserAuth needs the auth value.
									onSuccess.run();
								} else if (serviceName.equals("getLoginUserAuth")) {
									if (resMap.containsKey("auth")) {
										curAuth = resMap.get("auth").toString();
										onSuccess.run();
									}
								} else if (serviceName.equals("cancelPassword")) {
									onSuccess.run();
								} else if (serviceName.equals("verifyPassword")) {
									onSuccess.run();
								}

							}
						});
					} else {
						handler.post(new Runnable() {
							public void run() {
								if (isFresh)
									UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
								if (resMap.containsKey("message") && resMap.get("message") != null) {
									Utility.DebugMsg(resMap.get("message").toString());
									ApplicationHelper.Alert(NetdiskActivity.this, resMap.get("message").toString());
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();

					handler.post(new Runnable() {
						public void run() {
							if (isFresh)
								UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
							ApplicationHelper.toastShort(NetdiskActivity.this, e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Asks the server for a file's version on a new thread, using the public prefix for look 1;
	 * failures are only printed.
	 */
	private void getFileVersion(final int fileId, final Runnable onSuccess) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					String service = "personal/getFileVersion";
					if (look == 1)
						service = "public/getFileVersion";
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("fileId", fileId);
					HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", service, reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						String version = resMap.get("version").toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Current folder id: the top of folderHis, or 0 at the root. For folderHis [5, 9] it returns
	 * 9.
	 */
	private Integer getFolderId() {

		if (folderHis.size() > 0) {
			return folderHis.get(folderHis.size() - 1);
		} else {
			return 0;
		}
	}

	/**
	 * Leaves delete mode if the footer is showing: it hides the footer, unchecks the rows and
	 * turns off the adapter's delete mode. The work is posted, so callers on any thread can use
	 * it; loads, view switches, the more menu and back navigation all call it.
	 */
	private void onCancelDels() {

		handler.post(new Runnable() {
			public void run() {
				if (ll_footer.getVisibility() == View.VISIBLE) {
					ll_footer.setVisibility(View.GONE);
					if (look == 0) {
						ll_space.setVisibility(View.GONE);
					}
					for (NetDiskInfo info : diskInfos) {
						if (info.getChecked()) {
							info.setChecked(false);
						}
					}
					adapter.setDel(false);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Uploads one chosen file as a new file in the current folder. The file is copied to
	 * netdisk/<code>/ under a fresh GUID code, a placeholder row with id 1 goes to the top, and
	 * the upload of the original path starts under that code. The Receiver matches broadcasts by
	 * code, records the server's new id in the version cache and reloads, which replaces the
	 * placeholder.
	 */
	public void uploadFile(String path) {

		String code = Utility.GetGUID();
		Utility.DebugMsg(code);
		String basePath = app.getCurrentUser(false).getCacheDir() + "netdisk/"+ code + "/";
		String newPath = basePath + FileHelper.getFileName(path);

		if (FileHelper.copyGeneralFile(path, basePath, null)) {// 复制选择文件到缓存目录

			// 文件固定目录是 缓存目录/netdisk/last_code/filename
			File file = new File(newPath);
			NetDiskInfo info = new NetDiskInfo();
			info.setId(1);
			info.setCreate_time(new Date());
			info.setCreater_name(app.getCurrentUser(false).getName());
			info.setCreate_uid(app.getCurrentUser(false).getUser_id());
			info.setLast_update_uid(app.getCurrentUser(false).getUser_id());
			info.setLast_update_time(new Date());
			info.setLast_updater_name(app.getCurrentUser(false).getName());
			info.setLast_code(code);
			info.setLast_version("1");
			info.setFolder_id(getFolderId());
			info.setCategory("file");
			info.setName(file.getName());
			info.setLast_size(file.length());
			info.setType(FileHelper.getExtensionName(path));
			info.setLook(look);

			// The copy's lastModified goes into the version record, so the first status check
			// treats the file as unedited.
			info.setLastModified(file.lastModified());
			info.setStatus(0);// 手动add的都是未更新状态

			info.setProgress(0.0);
			info.setTransferring(1); // 正在上传
			diskInfos.add(0, info);
			diskUploadings.put(code, info);
			adapter.notifyDataSetChanged();
			notice.setVisibility(View.GONE);

			IMHelper.uploadFile(Utility.GetApplication(NetdiskActivity.this), look, path, code, getFolderId());

		} else {
			ApplicationHelper.toastShort(NetdiskActivity.this, "复制文件出错!,请重新选择文件进行上传");
		}

	}

	/**
	 * Submits the locally edited copy as a new version. It needs both a cache record and the file
	 * on disk; otherwise a toast explains what is missing. The file is copied under a new GUID
	 * code, info's last_code and name are switched to the copy so the Receiver finds it, and
	 * progress shows in a non-cancelable dialog that the Receiver closes.
	 */
	private void updateFile(final NetDiskInfo info) throws Exception {
		
		// 更新时检查本地版本信息，是否已下载，更新前上传本地文件
		String value = getCacheData(info);
		if (value != null) {
			NetDiskVersionInfo diskVersionInfo = Utility.CreateGson().fromJson(value, NetDiskVersionInfo.class);
			// 本地路径由本地缓存的name和唯一编码组成
			String path = app.getCurrentUser(false).getCacheDir() +"netdisk/"+ diskVersionInfo.getCode() + "/" + diskVersionInfo.getName();
			File file1 = new File(path);
			if (!file1.exists()) {
				Toast.makeText(NetdiskActivity.this, "该文件在本地已经不存在，不能进行修改上传!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			String code = Utility.GetGUID();// 重新赋值，不影响原先的文件操作
			String basePath = app.getCurrentUser(false).getCacheDir() +"netdisk/"+ code  + "/";// 本地缓存目录
			String filename = FileHelper.getFileName(path);
			if (FileHelper.copyGeneralFile(path, basePath, null)) {// 复制选择文件到缓存目录
				info.setLast_code(code);
				info.setName(filename);
				// Keyed by the new code, which the Receiver matches against the code in upload
				// broadcasts.
				updateloadings.put(code, info);
				handler.post(new Runnable() {

					@Override
					public void run() {

						uploadDialog = new ProgressDialog(NetdiskActivity.this);
						uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 进度条的形式
						uploadDialog.setTitle("正在上传修改文件");
						uploadDialog.setMessage(filename);
						uploadDialog.setIcon(R.drawable.icon_attach);
						uploadDialog.setIndeterminate(false);
						uploadDialog.setCancelable(false);
						uploadDialog.show();

					}
				});
				
				IMHelper.updateFile(Utility.GetApplication(NetdiskActivity.this), look, path, code, info.getId());
			} else {
				ApplicationHelper.toastShort(NetdiskActivity.this, "复制文件出错!,请重新进行上传");
			}
		} else {
			// 需要下载后才可以提交
			Toast.makeText(NetdiskActivity.this, "该文件还没有下载，不能进行修改上传!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only RESULT_OK results are handled. The file and photo selectors upload each returned path;
	 * 1001 reloads after the version screen; 1002, 1003 and 1004 share with the chosen users,
	 * departments or group; 1005 reloads quietly after a password change; 1006 shares sendInfo to
	 * the chosen chat.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {

				if (data != null) {

					@SuppressWarnings("unchecked")
					List<String> uris = (List<String>) data.getSerializableExtra("data");

					for (String path : uris) {
						uploadFile(path);
					}
				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
				if (data != null && data.getExtras() != null) {
					List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
					if (photos == null || photos.isEmpty())
						return;

					for (PhotoModel model : photos) {
						String path = model.getOriginalPath();
						uploadFile(path);
					}
				}
			} else if (requestCode == 1000 + 1) {

				loadData(null);

			} else if (requestCode == 1000 + 2) {// 选人员 共享

				// Users and departments come back as a comma-separated id list in "args".
				String userObj = data.getStringExtra("args");

				if (!TextUtils.isEmpty(userObj)) {
					Utility.DebugMsg(userObj);
					setShareService(userObj, null);
				}

			} else if (requestCode == 1000 + 3) {// 选部门 共享
				String depObj = data.getStringExtra("args");
				if (!TextUtils.isEmpty(depObj)) {
					Utility.DebugMsg(depObj);
					setShareService(depObj, null);
				}
			} else if (requestCode == 1000 + 4) {// 选群组 共享
				// A group comes back as one id plus a type, which setShareService maps to role or
				// temp_group.
				String groupId = data.getStringExtra("groupId");
				String groupType = data.getStringExtra("groupType");
				if (!TextUtils.isEmpty(groupId)) {
					Utility.DebugMsg(groupId + "\n" + groupType);
					setShareService(groupId, groupType);
				}
			} else if (requestCode == 1000 + 5) {
				loadData(null, false);
			}else if (requestCode == 1005 + 1) {
				// 获取数据后//分享到聊天
				String groupType = data.getStringExtra("groupType");
				String groupId = data.getStringExtra("groupId");
				String groupName = data.getStringExtra("groupName");
				String otherId = data.getStringExtra("otherId");

				sendChat(groupType, groupId, groupName, otherId);
			}

		}
	}

	/**
	 * Asks the server to send sendInfo to a chat: a private chat when groupType is empty and
	 * otherId is set, a group chat otherwise. Look 0 uses personal/sendChat and the other views
	 * public/sendChat. On success, the returned msgId and receiversCount are used to write the
	 * outgoing message locally through sendFileMsg.
	 */
	private void sendChat(final String groupType, final String groupId, final String groupName, final String otherId) {
		handler.post(new Runnable() {
			public void run() {
				pd = UIHelper.showLoadingDialog(NetdiskActivity.this);
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					String serviceName = "personal/sendChat";
					if (look != 0)
						serviceName = "public/sendChat";
					reqMap.put("fileId", sendInfo.getId());
					if (TextUtils.isEmpty(groupType) && otherId != null) {
						// 私聊
						reqMap.put("receiverId", otherId);
						String receiver = UserHelper.getUserNameById(Integer.valueOf(otherId), NetdiskActivity.this, "");
						String receiverName = "发给：" + receiver;
					} else {
						// 群聊
						reqMap.put("groupType", groupType);
						reqMap.put("groupId", groupId);
						String receiverName = "发给群：" + groupName;
					}
					Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
					final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", serviceName, reqMap, Utility.GetApplication(NetdiskActivity.this));

					if (!resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {

							@Override
							public void run() {

								try {
									UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
									ApplicationHelper.Alert(NetdiskActivity.this, resMap.get("message").toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {

								try {
									UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
									int msgId = Integer.parseInt(resMap.get("msgId").toString());
									int receiverCount = Integer.parseInt(resMap.get("receiversCount").toString());
									sendFileMsg(groupType, groupId, groupName, otherId, msgId, receiverCount, sendInfo);
									Toast.makeText(NetdiskActivity.this, "文件已成功分享到聊天", Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {

						@Override
						public void run() {

							UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
							Toast.makeText(NetdiskActivity.this, "分享失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Shares shareInfo with the chosen owners. ids is split on commas, so "12,15" with shareObj
	 * "人员" gives two owners of type user; groups become role when groupType is "role" and
	 * temp_group otherwise. The request always goes to the personal service, grants read and down,
	 * and adds endTime only when one was typed.
	 */
	private void setShareService(final String ids, final String groupType) {

		final String owners[] = ids.split(",");
		final ArrayList<HashMap<String, Object>> objs = new ArrayList<>();
		if (shareObj.equals("人员")) {
			for (String owner : owners) {
				HashMap<String, Object> obj = new HashMap<>();
				obj.put("ownerId", owner);
				obj.put("ownerType", "user");
				objs.add(obj);
			}

		} else if (shareObj.equals("部门")) {
			for (String owner : owners) {
				HashMap<String, Object> obj = new HashMap<>();
				obj.put("ownerId", owner);
				obj.put("ownerType", "dep");
				objs.add(obj);
			}
		} else if (shareObj.equals("群组")) {
			// 群类型 role 为角色，其余为临时群
			for (String owner : owners) {
				HashMap<String, Object> obj = new HashMap<>();
				obj.put("ownerId", owner);
				if (groupType.equals("role")) {
					obj.put("ownerType", "role");
				} else {
					obj.put("ownerType", "temp_group");
				}
				objs.add(obj);
			}
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					String serviceName;
					if (shareInfo.getCategory().equals("folder")) {
						serviceName = "personal/setFolderAuth";
						reqMap.put("folderId", shareInfo.getId());
					} else {
						serviceName = "personal/setFileAuth";
						reqMap.put("fileId", shareInfo.getId());
					}
					if (!TextUtils.isEmpty(shareTime)) {
						reqMap.put("endTime", shareTime);
					}
					reqMap.put("down", 1);
					reqMap.put("read", 1);
					reqMap.put("owners", objs.toArray());

					Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
					final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", serviceName, reqMap, Utility.GetApplication(NetdiskActivity.this));
					if (!resMap.get("code").toString().equals("0")) {
						// 错误信息提示
						handler.post(new Runnable() {
							public void run() {
								try {
									Utility.DebugMsg(resMap.get("message").toString());
									ApplicationHelper.Alert(NetdiskActivity.this, resMap.get("message").toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						// 成功
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(NetdiskActivity.this, "共享成功", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(NetdiskActivity.this, "共享失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	// msgId 消息ID
	// receiversCount 消息接收人数
	private void sendFileMsg(String chatType, String groupId, String groupName, String otherId, int msgId, int receiversCount, NetDiskInfo netDiskInfo) {

		// Points at the cache path built from last_code and name; nothing here checks that a file
		// exists there.
		String newPath = app.getCurrentUser(false).getCacheDir() +"netdisk/"+ netDiskInfo.getLast_code() + "/" + netDiskInfo.getName();

		// save
		Integer group_id = TextUtils.isEmpty(groupId) ? null : Integer.valueOf(groupId);
		Integer receiver_id = TextUtils.isEmpty(otherId) ? null : Integer.valueOf(otherId);

		Msg msg = new Msg();

		msg.setGroup_id(group_id);// 群ID
		msg.setServer_id(msgId);// 服务消息ID 重要
		msg.setReceivers_count(receiversCount);// 接收人数
		msg.setGroup_type(chatType);
		msg.setGroup_name(groupName);
		msg.setCreate_time(new Date());
		msg.setDirectiond("out");
		msg.setId(Utility.GetGUID());
		msg.setMsg_time(ServerHelper.GetServerTime(app));
		msg.setOrg_id(app.getCurrentUser(false).getOrg_id());
		msg.setReceiver_id(receiver_id);// 接收人(私聊ID为接收人，群聊做群ID人员明细表)
		msg.setSender_id(app.getCurrentUser(false).getUser_id());
		msg.setSender_name(app.getCurrentUser(false).getName());
		msg.setSender_sex(app.getCurrentUser(false).getSex());
		msg.setSender_head_id(app.getCurrentUser(false).getHead_id());
		msg.setTransfer_status(MessageHelper.Transfer_status_success);
		msg.setUser_id(app.getCurrentUser(false).getUser_id());// 所属者
		msg.setView_status(1);// 查看状态1未查看
		msg.setPlay_status(2);// 是否播放 0未下载 1下载未播放 2 下载并播放

		msg.setContent(netDiskInfo.getName());
		msg.setType("im_file");// 消息类型
		msg.setContent_type("file");// 文件类型
		msg.setFile_path(newPath);
		msg.setFile_size(netDiskInfo.getLast_size());
		msg.setFile_transferred_size(0l);
		msg.setThumbnail(0);// 默认：0不是缩略图，1是缩略图
		DBHelper.getSession(this, true).getMsgDao().insert(msg);

		MessageHelper.saveMsgGroup("im_msg", null, chatType, group_id, groupName, receiver_id, app);
		// 聊天界面刷新
		BroadcastHelper.getInstance();
		BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.chatMsgView", "");

	}

	/**
	 * The share view gets an empty menu, which leaves the more button hidden. The other views get
	 * four entries, new, sort, upload file and upload photo, shown in the popup. Each entry is a
	 * map with "text", an optional "img" and an "onClick" listener.
	 */
	private void initMoreMenu(boolean isShare) {

		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		if (isShare) {
			createMoreMenu(items);
		} else {

			Map<String, Object> item = new HashMap<String, Object>();
			item.put("text", "新         建");
			item.put("onClick", new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// 选择新建文件夹或文件类型
					String[] items = { "新建文件夹", "新建文件" };
					DialogHelper dialogHelper = new DialogHelper(NetdiskActivity.this);
					dialogHelper.setDialogTitle("新建");
					dialogHelper.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
						public void onClick(int which) {
							switch (which) {
							case 0:
								// 新建文件夹
								createNewFolder();
								break;
							case 1:
								// 新建文件
								onSelectFileType();
								break;
							default:
								break;
							}
						}
					});

				}
			});
			items.add(item);

			// 排序
			Map<String, Object> item2 = new HashMap<String, Object>();
			item2.put("img", R.drawable.icon_add);
			item2.put("text", "排         序");
			item2.put("onClick", new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onSort();
				}
			});
			items.add(item2);

			Map<String, Object> item3 = new HashMap<String, Object>();
			item3.put("text", "上传文件");
			item3.put("onClick", new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// The selected files come back to onActivityResult under the FilesSelector
					// request code and are uploaded one by one.
					MediaHelper.SelectorFiles(NetdiskActivity.this, 9, false, false);

				}
			});
			items.add(item3);

			Map<String, Object> item4 = new HashMap<String, Object>();
			item4.put("text", "上传图片");
			item4.put("onClick", new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// The selected photos come back under the PhotoSelector request code and are
					// uploaded by their original paths.
					MediaHelper.SelectorPhoto(NetdiskActivity.this, 1, false);

				}
			});
			items.add(item4);
			
			createMoreMenu(items);
		}
	}

	/**
	 * Single-choice sort dialog with the current order preselected; picking an order stores its
	 * label and index and reloads.
	 */
	private void onSort() {

		View titleView = LayoutInflater.from(this).inflate(R.layout.dialog_custom_title, null);
		TextView title = (TextView) titleView.findViewById(R.id.title);
		title.setText("排    序");

		new AlertDialog.Builder(this).setCustomTitle(titleView).setSingleChoiceItems(sortTypes, sort_checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				sortType = sortTypes[which];
				sort_checkedItem = which;
				loadData(null);
			}
		}).show();

	}

	/**
	 * Asks for a folder name and trims it. Empty names and names matching the character pattern
	 * are refused with a toast; any other name goes to newFolder.
	 */
	private void createNewFolder() {
		// 新建文件夹，直接创建
		final EditText et = new EditText(this);
		et.setBackgroundResource(R.drawable.edit_white_border);
		LinearLayout line = new LinearLayout(this);
		line.setPadding(20, 30, 20, 30);
		line.addView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		new AlertDialog.Builder(this).setTitle("新建文件夹").setIcon(android.R.drawable.ic_input_add).setView(line)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = et.getText().toString().trim();
						if (!TextUtils.isEmpty(name)) {
							Pattern emoji = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
									Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
							Matcher emojiMatcher = emoji.matcher(name);
							if (emojiMatcher.find()) {
								Toast.makeText(NetdiskActivity.this, "名称不支持特殊字符", Toast.LENGTH_SHORT).show();
							} else
								newFolder(name);
						} else
							Toast.makeText(NetdiskActivity.this, "文件夹名称不能为空", Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * The chosen label's index selects the extension at the same index in fileType.
	 */
	private void onSelectFileType() {

		DialogHelper dialogHelper = new DialogHelper(this);
		dialogHelper.setDialogTitle("选择文件类型");
		dialogHelper.showDialogList(fileSels, new DialogHelper.OnChoiceDialogListener() {

			@Override
			public void onClick(int which) {

				createNewFile(fileType[which]);
			}
		});
	}

	/**
	 * Uses the same name checks as for folders, then calls newFile with the chosen extension.
	 */
	private void createNewFile(final String type) {

		final EditText et = new EditText(this);
		et.setBackgroundResource(R.drawable.edit_white_border);
		et.setHint("请输入文件名称");
		LinearLayout line = new LinearLayout(this);
		line.setPadding(20, 30, 20, 30);
		line.addView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		new AlertDialog.Builder(this).setTitle("新建" + type + "文件").setIcon(android.R.drawable.ic_input_add).setView(line)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = et.getText().toString().trim();
						if (!TextUtils.isEmpty(name)) {
							Pattern emoji = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
									Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
							Matcher emojiMatcher = emoji.matcher(name);
							if (emojiMatcher.find()) {
								Toast.makeText(NetdiskActivity.this, "名称不支持特殊字符", Toast.LENGTH_SHORT).show();
							} else
								newFile(name, type);
						} else
							Toast.makeText(NetdiskActivity.this, "文件名称不能为空", Toast.LENGTH_SHORT).show();

					}
				}).setNegativeButton("取消", null).show();

	}

	/**
	 * Asks for the item's password, masked and capped at 30 characters, and has the server check
	 * it; an empty password is refused without a request. On success, the action named by opeType
	 * runs as if the item had no password: folders open, files preview or open depending on auth,
	 * and share channels are allowed only when auth is not "read".
	 */
	private void verifyPassword(final NetDiskInfo info, final String opeType) {

		final EditText et = new EditText(this);
		et.setBackgroundResource(R.drawable.edit_white_border);
		InputFilter[] filter = { new InputFilter.LengthFilter(30) };
		et.setFilters(filter);
		et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		LinearLayout line = new LinearLayout(NetdiskActivity.this);
		line.setPadding(20, 30, 20, 30);
		line.addView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		new AlertDialog.Builder(NetdiskActivity.this).setTitle("密码验证").setIcon(android.R.drawable.ic_dialog_info).setView(line)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String passwod = et.getText().toString().trim();
						if (!TextUtils.isEmpty(passwod)) {

							HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
							if (info.getCategory().equals("folder")) {
								reqMap.put("folderId", info.getId());
							} else {
								reqMap.put("fileId", info.getId());
							}
							reqMap.put("password", passwod);
							getDiskService("verifyPassword", true, reqMap, new Runnable() {
								public void run() {
									if (opeType.equals("打开")) {
										if (info.getCategory().equals("folder")) {
											folderHis.add(info.getId());
											loadData(null);
										} else {
											if (info.getAuth().equals("read")) {
												onPreview(info);
											} else {
												openFile(info);
											}
										}
									} else if (opeType.equals("聊天")) {
										if (!info.getAuth().equals("read")) {

											CommonUtils.launchActivityForResult(NetdiskActivity.this, SelectChatActivity.class, 1005 + 1);
										} else {
											ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到聊天");
										}
									} else if (opeType.equals("任信")) {
										if (!info.getAuth().equals("read")) {
											Intent intent = new Intent(NetdiskActivity.this, RenXinSendActivity.class);
											intent.putExtra("netdisk", info);
											startActivity(intent);
										} else {
											ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到任信");
										}
									} else if (opeType.equals("邮件")) {
										if (!info.getAuth().equals("read")) {
											sendMail(info);
										} else {
											ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到邮件");
										}
									} else if (opeType.equals("外部链接")) {
										if (!info.getAuth().equals("read")) {
											setFileShare(info);
										} else {
											ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到外部链接");
										}
									}
								}
							});
						} else {
							Toast.makeText(NetdiskActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("取消", null).show();

	}

	/**
	 * Registers a link for the file's last_code through personal/addLinkShare, then hands the link
	 * URL to the system share chooser as plain text, with the file name as subject. The finally
	 * block dismisses the loading dialog whatever the outcome.
	 */
	private void setFileShare(final NetDiskInfo info) {

		handler.post(new Runnable() {
			public void run() {
				pd = UIHelper.showLoadingDialog(NetdiskActivity.this, "设置链接，请稍候......");
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("fileCode", info.getLast_code());
					final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "personal/addLinkShare", reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						// 成功发送给第三方
						String url = app.getServerUrl() + "app/netdisk/shareFile.html?fileCode=" + info.getLast_code();
						String name = info.getName();
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, name);
						intent.putExtra(Intent.EXTRA_TEXT, url);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(intent, "分享到"));
					} else {
						if (resMap.containsKey("message")) {
							Utility.DebugMsg(resMap.get("message").toString());
							handler.post(new Runnable() {
								public void run() {
									ApplicationHelper.Alert(NetdiskActivity.this, resMap.get("message").toString());
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(NetdiskActivity.this, "分享链接失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Header views built by createHeaderView and updated by the pull listener.
	 */
	private ProgressBar headerProgressBar;
	private TextView headerTextView;
	private ImageView headerImageView;

	/**
	 * Builds the pull-to-refresh header in its idle state: "下拉刷新" text, down arrow visible,
	 * spinner hidden.
	 */
	private View createHeaderView() {
		LayoutInflater inflater = LayoutInflater.from(swipe_refresh.getContext());
		View header = inflater.inflate(R.layout.pull_refresh_head, null);
		headerProgressBar = (ProgressBar) header.findViewById(R.id.pb_view);
		headerTextView = (TextView) header.findViewById(R.id.text_view);
		headerTextView.setText("下拉刷新");
		headerImageView = (ImageView) header.findViewById(R.id.image_view);
		headerImageView.setVisibility(View.VISIBLE);
		headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
		headerProgressBar.setVisibility(View.GONE);
		return header;
	}

	/**
	 * Entries of the popup menu, read back by position when a popup row is tapped.
	 */
	List<Map<String, Object>> moreMenuList;

	/**
	 * Built only when createMoreMenu receives two or more entries.
	 */
	PopupWindow popMoreMenu;

	/**
	 * Sets up the title bar's more button from the entries. With none, the button stays invisible.
	 * With one, the button shows that entry's text or icon and runs its listener directly. With
	 * more, a popup list is built from "img" and "text"; tapping a row runs its listener and then
	 * closes the popup unless the activity is finishing.
	 */
	@Override
	public void createMoreMenu(List<Map<String, Object>> items) {
		Button btnMore = (Button) this.findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);

		if (items.size() == 0) {
			return;
		} else if (items.size() == 1) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> item = (HashMap<String, Object>) items.get(0);
			Integer resId = (Integer) item.get("img");
			if (resId == null) {
				btnMore.setText(item.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable img = getResources().getDrawable(resId);
				img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, img, null);
			}
			btnMore.setOnClickListener((View.OnClickListener) item.get("onClick"));
			btnMore.setVisibility(View.VISIBLE);
		} else {

			View mView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
			ListView listview_moremenu = (ListView) mView.findViewById(R.id.list_moremenu);

			moreMenuList = items;
			SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.listview_moremenu, new String[] { "img", "text" }, new int[] { R.id.img_mormenu,
					R.id.txt_mormenu });
			listview_moremenu.setAdapter(adapter);
			listview_moremenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Map<String, Object> item = moreMenuList.get(position);
					((View.OnClickListener) item.get("onClick")).onClick(view);
					if (NetdiskActivity.this == null || NetdiskActivity.this.isFinishing())
						return;
					popMoreMenu.dismiss();
				}
			});

			popMoreMenu = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			// A background drawable is set so that touches outside dismiss the popup.
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

			btnMore.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Title bar buttons: back goes up one folder or leaves; more leaves delete mode and drops the
	 * popup down under the button.
	 */
	public void onToolButtonClick(View view) {

		if (view.getId() == R.id.btn_back) {
			this.goBack();
		} else if (view.getId() == R.id.btn_more) {
			onCancelDels();
			popMoreMenu.showAsDropDown(view, 0, 0);
		}
	}

	/**
	 * The hardware back key follows the same folder-by-folder navigation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * At the root, the activity finishes, returning RESULT_OK when opened for the private view
	 * through LOOK. Otherwise the top folder is popped and its parent loaded, so [5, 9] becomes
	 * [5] and folder 5 is listed.
	 */
	private void goBack() {

		onCancelDels();
		if (folderHis.size() == 0) {
			if (isMyFile) {
				setResult(Activity.RESULT_OK);
			}
			finish();
		} else {
			folderHis.remove(folderHis.size() - 1);
			loadData(null);
		}
	}

	/**
	 * Listens for the six upload and download broadcasts; registered in onCreate and unregistered
	 * in onDestroy.
	 */
	private void initReceiver() {

		receiver = new NetdiskActivity.Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priberel.teacher.attachmentUploadProgress");
		filter.addAction("com.priberel.teacher.attachmentUploadFinish");
		filter.addAction("com.priberel.teacher.attachmentUploadFail");
		filter.addAction("com.priberel.teacher.attachmentDownloadProgressById");
		filter.addAction("com.priberel.teacher.attachmentDownloadFinishById");
		filter.addAction("com.priberel.teacher.attachmentDownloadFailById");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Unregister failures are only logged.
		try {
			if (receiver != null)
				unregisterReceiver(receiver);
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	/**
	 * Turns transfer broadcasts into row and dialog updates. Progress broadcasts carry
	 * "key,percent" in args, and finish and fail broadcasts carry the key alone; uploads are keyed
	 * by GUID code and downloads by file id. An upload key not in diskUploadings is treated as a
	 * modify-submit upload, but only while uploadDialog is showing.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				final String action = intent.getAction();

				String arg = intent.getStringExtra("args");

				if (action.equals("com.priberel.teacher.attachmentUploadProgress")) {
					
					// For example, "<code>,42.5" sets the row's progress to 42.5, or sets the
					// dialog to 42 for a modify-submit upload.
					String[] infos = arg.split(",");
					String code = infos[0];
					final String progress = infos[1];
					if (diskUploadings.containsKey(code)) {
						NetDiskInfo fileInfo = diskUploadings.get(code);
						fileInfo.setProgress(Double.parseDouble(progress));
						adapter.notifyDataSetChanged();
					} else {
						if (uploadDialog != null && uploadDialog.isShowing() && code != null) {
							handler.post(new Runnable() {
								public void run() {
									uploadDialog.setProgress(Double.valueOf(progress).intValue()); 
								}
							});
						}
					}

				} else if (action.equals("com.priberel.teacher.attachmentUploadFinish")) {
					
					// A new upload is done: version "1" is recorded under the server file id from
					// the "value" JSON, the transfer state is cleared, and the reload replaces the
					// placeholder row.
					if (diskUploadings.containsKey(arg)) {
						String Json = intent.getStringExtra("value");
						NetdiskResponseMsg netdiskResponseMsg = Utility.CreateGson().fromJson(Json, NetdiskResponseMsg.class);
						NetDiskInfo diskInfo = diskUploadings.get(arg);
						setCacheData(netdiskResponseMsg, diskInfo, "upload");
						diskInfo.setTransferring(0);
						diskUploadings.remove(arg);
						adapter.notifyDataSetChanged();
						loadData(null);

					} else {
						// A modify-submit upload is done: the copy's lastModified is read again
						// and the new version from the response is recorded, so the next load sees
						// the file as current and unedited.
						if (uploadDialog != null && uploadDialog.isShowing() && arg != null) {
							String Json = intent.getStringExtra("value");
							NetdiskResponseMsg netdiskResponseMsg = Utility.CreateGson().fromJson(Json, NetdiskResponseMsg.class);
							NetDiskInfo fileInfo = updateloadings.get(arg);
							updateloadings.remove(arg);

							String path = app.getCurrentUser(false).getCacheDir() +"netdisk/"+ fileInfo.getLast_code() + "/" + fileInfo.getName();

							fileInfo.setLastModified(new File(path).lastModified());
							setCacheData(netdiskResponseMsg, fileInfo, "update");

							handler.post(new Runnable() {
								public void run() {
									if (NetdiskActivity.this != null && !NetdiskActivity.this.isFinishing())
										uploadDialog.dismiss();
									loadData(null);
								}
							});

						}
					}
				} else if (action.equals("com.priberel.teacher.attachmentUploadFail")) {
					

					// A failed new upload clears the row state, reloads quietly and shows the
					// server message.
					if (diskUploadings.containsKey(arg)) {
						NetDiskInfo diskInfo = diskUploadings.get(arg);
						diskInfo.setTransferring(0);
						diskUploadings.remove(arg);
						adapter.notifyDataSetChanged();
						loadData(null, false);
						final String errorMsg = intent.getStringExtra("message");
						handler.post(new Runnable() {
							public void run() {
								ApplicationHelper.Alert(NetdiskActivity.this, errorMsg);
							}
						});
					} else {
						// A failed modify-submit upload closes the dialog and shows the message.
						if (uploadDialog != null && uploadDialog.isShowing() && arg != null) {
							updateloadings.remove(arg);
							final String errorMsg = intent.getStringExtra("message");
							handler.post(new Runnable() {
								public void run() {
									if (NetdiskActivity.this != null && !NetdiskActivity.this.isFinishing())
										uploadDialog.dismiss();
									ApplicationHelper.Alert(NetdiskActivity.this, errorMsg);
								}
							});
						}
					}
				} else if (action.equals("com.priberel.teacher.attachmentDownloadProgressById")) { 
					
					// Download progress keys are file ids; the row is looked up in both download
					// maps.
					String[] infos = arg.split(",");
					String code = infos[0];
					String progress = infos[1];
					if (diskDownloadings.containsKey(code)) {
						NetDiskInfo diskInfo = diskDownloadings.get(code);
						diskInfo.setProgress(Double.parseDouble(progress));
						adapter.notifyDataSetChanged();
					} else if (diskSendDownloadings.containsKey(code)) {
						NetDiskInfo diskInfo = diskSendDownloadings.get(code);
						diskInfo.setProgress(Double.parseDouble(progress));
						adapter.notifyDataSetChanged();
					}

				} else if (action.equals("com.priberel.teacher.attachmentDownloadFinishById")) {
					
					// A download for opening is done: the on-disk lastModified is stored with the
					// version record, the file opens, and a quiet reload recomputes the statuses.
					if (diskDownloadings.containsKey(arg)) {
						NetDiskInfo info = diskDownloadings.get(arg);
						String path = app.getCurrentUser(false).getCacheDir() +"netdisk/"+ info.getLast_code() + "/" + info.getName();
						info.setLastModified(new File(path).lastModified());
						setCacheData(null, info, "download");
						info.setTransferring(0);
						diskDownloadings.remove(arg);
						adapter.notifyDataSetChanged();
						openFile(path);
						loadData(null, false);
					} else if (diskSendDownloadings.containsKey(arg)) {
						NetDiskInfo info = diskSendDownloadings.get(arg);
						info.setTransferring(0);
						diskSendDownloadings.remove(arg);
						adapter.notifyDataSetChanged();
						sendDiskFile(info);
					}
				} else if (action.equals("com.priberel.teacher.attachmentDownloadFailById")) {
					
					// Failed downloads clear the row state and show the message.
					if (diskDownloadings.containsKey(arg)) {
						NetDiskInfo info = diskDownloadings.get(arg);
						info.setTransferring(0);
						diskDownloadings.remove(arg);
						adapter.notifyDataSetChanged();
						final String errorMsg = intent.getStringExtra("message");
						handler.post(new Runnable() {
							public void run() {
								ApplicationHelper.Alert(NetdiskActivity.this, errorMsg);
							}
						});
					} else if (diskSendDownloadings.containsKey(arg)) {
						NetDiskInfo info = diskSendDownloadings.get(arg);
						info.setTransferring(0);
						diskSendDownloadings.remove(arg);
						adapter.notifyDataSetChanged();
						final String errorMsg = intent.getStringExtra("message");
						handler.post(new Runnable() {
							public void run() {
								ApplicationHelper.Alert(NetdiskActivity.this, errorMsg);
							}
						});
					}
				}

			} catch (Exception e) {
				// Any parse or lookup error, such as missing args, is only logged.
				Utility.DebugError(e);
			}
		}
	}


	/**
	 * Reports no upload for any name; the argument is not consulted.
	 */
	public boolean isUploading(String filename){
		
		return false;
	}
}
