/*
 * Mailbox home for the current user's selected mail account, with an IMAP folder list on top and
 * the server-saved accounts below. readAccount loads the current account name and password into
 * username and password from MailUtil storage keyed per user. showFolders builds the folder rows
 * from them plus any account folders. Folder data comes from the intent when the caller supplies
 * "data"; otherwise loadFolders fetches it on a worker thread. loadAccounts always fetches the
 * accounts on another thread. Both hand results back through handler, so the adapter-backed lists
 * change only on the main thread.
 */
package com.priberel.teacher.ui.mail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.renxin.RenXinFolderElement;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.mail.Folder;

/**
 * Mailbox home of the current mail account: its folders (the five standard ones, then the
 * account's own), with the inbox's unread count, and below them the user's saved accounts.
 * A folder opens MailListActivity; an account becomes the current one; "添加邮箱账号" adds one
 * through MailHomeActivity. The unread count ("unread") and the account's own folders ("data")
 * may be passed in by the login screen; otherwise they are read over IMAP.
 */
public class MailActivity extends BaseActivity {

	/**
	 * Sentinel text: loadAccounts appends a row with this as its account, and the account click
	 * handler tells that row apart by comparing against it.
	 */
	private static final String ADD_ACCOUNT = "添加邮箱账号";

	private Handler handler;
	private ListView lv_folder;
	private ListView lv_account;
	private TextView txt_title;
	/**
	 * Both adapters are built on these instances, which are only cleared and refilled, never
	 * replaced.
	 */
	private List<RenXinFolderElement> folders;
	private List<MailAccount> accounts;
	private MailAdapter folderAdapter;
	private MailAccountAdapter accountAdapter;
	private String username;
	private String password;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_main);
		handler = new Handler();
		pageTitle = "邮箱";
		txt_title = (TextView) findViewById(R.id.txt_title);
		Button btnWrite = (Button) findViewById(R.id.btn_more);
		btnWrite.setText("写邮件");
		btnWrite.setVisibility(View.VISIBLE);

		lv_folder = (ListView) findViewById(R.id.lv_folder);
		lv_account = (ListView) findViewById(R.id.lv_account);
		folders = new ArrayList<RenXinFolderElement>();
		accounts = new ArrayList<MailAccount>();
		folderAdapter = new MailAdapter(this, folders);
		lv_folder.setAdapter(folderAdapter);
		accountAdapter = new MailAccountAdapter(this, accounts);
		lv_account.setAdapter(accountAdapter);

		lv_folder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MailActivity.this, MailListActivity.class);
				intent.putExtra("type", folders.get(position).getName());
				// onActivityResult acts only on 1002, so coming back from a folder reloads
				// nothing.
				startActivityForResult(intent, 1001);
			}
		});
		lv_account.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MailAccount account = accounts.get(position);
				if (ADD_ACCOUNT.equals(account.getAccount())) {
					Intent intent = new Intent(MailActivity.this, MailHomeActivity.class);
					intent.putExtra("fragment", true);
					startActivityForResult(intent, 1002);
				} else if (!account.getAccount().equals(username)) {
					MailUtil.saveData(MailActivity.this, getMailKey(), account.getAccount(), account.getPassword());
					loadFolders();
				}
			}
		});

		Intent intent = getIntent();
		// With "data" present no IMAP connection is made, and a missing "unread" counts as 0.
		if (intent.hasExtra("data")) {
			readAccount();
			showFolders(intent.getIntExtra("unread", 0), (List<RenXinFolderElement>) intent.getSerializableExtra("data"));
		} else {
			loadFolders();
		}
		loadAccounts();
	}

	private String getMailKey() {
		// For example, user id 42 gives the key "42_mail", so each user of the device has a
		// separate saved account.
		return app.getCurrentUser(false).getUser_id() + "_mail";
	}

	/**
	 * Takes the current account and password saved by MailUtil.
	 */
	private void readAccount() {
		MailBean bean = MailUtil.getData(this, getMailKey());
		if (bean != null) {
			username = bean.getCurrent_account();
			password = bean.getCurrent_password();
		}
		// With no saved account the title stays the page name.
		txt_title.setText(username == null ? "邮箱" : username);
	}

	private void showFolders(int unread, List<RenXinFolderElement> others) {
		folders.clear();
		// Base folders appear only when an account is set; the INBOX unread count is put on the
		// first of them.
		if (username != null) {
			folders.addAll(new EmailServiceEnity(username, password, "imap").getBaseFolders());
			folders.get(0).setUnread_num(unread);
		}
		if (others != null) {
			folders.addAll(others);
		}
		folderAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the inbox's unread count and the account's own folders over IMAP.
	 */
	private void loadFolders() {
		readAccount();
		// Without a saved account nothing is fetched, and the folder list keeps whatever it
		// already showed.
		if (username == null) {
			return;
		}
		// The dialog is dismissed in the posted runnable, which runs on success and failure alike.
		final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在连接邮箱，请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				int unread = 0;
				List<RenXinFolderElement> others = null;
				String error = null;
				IMAPStore store = null;
				IMAPFolder inbox = null;
				try {
					EmailServiceEnity entity = new EmailServiceEnity(username, password, "imap");
					store = (IMAPStore) entity.getSession().getStore("imap");
					store.connect(entity.getHOST(), username, password);
					inbox = (IMAPFolder) store.getFolder("INBOX");
					// The inbox is opened read-only, so counting unread messages changes no flags.
					inbox.open(Folder.READ_ONLY);
					unread = inbox.getUnreadMessageCount();
					// The top-level folders of the account's default folder are converted by
					// EmailServiceEnity.getFolders.
					others = entity.getFolders(store.getDefaultFolder().list());
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "邮箱连接失败：" + e.getMessage();
				} finally {
					// The inbox is closed before its store; close(false) does not expunge deleted
					// messages. Errors while closing are only logged.
					try {
						if (inbox != null && inbox.isOpen()) {
							inbox.close(false);
						}
						if (store != null) {
							store.close();
						}
					} catch (Exception e) {
						Utility.DebugError(e);
					}
				}
				// Copies into final locals so the main-thread runnable can read them.
				final int finalUnread = unread;
				final List<RenXinFolderElement> finalOthers = others;
				final String finalError = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						UIHelper.dismissLoadingDialog(pd, MailActivity.this);
						showFolders(finalUnread, finalOthers);
						if (finalError != null) {
							Toast.makeText(MailActivity.this, finalError, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The saved accounts ("mail/getList"), followed by the add-account row.
	 */
	private void loadAccounts() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<MailAccount> list = new ArrayList<MailAccount>();
				Gson gson = Utility.CreateGson();
				try {
					HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
					HashMap<String, Object> result = ServerHelper.RequestService("mail", "getList", args, app);
					// A non-zero code is silent: the list then holds only the add-account row.
					if (result.get("code").toString().equals("0")) {
						Object[] rows = (Object[]) result.get("rows");
						// A Gson round trip maps each server row onto MailAccount by field name,
						// so the row keys must be id, account, password and is_default.
						List<MailAccount> saved = gson.fromJson(gson.toJson(rows), new TypeToken<ArrayList<MailAccount>>() {
						}.getType());
						if (saved != null) {
							list.addAll(saved);
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
				}
				// MailAccount has no setter for account, so this row is also made by a Gson round
				// trip of a one-key map; its id stays 0 and its password null.
				HashMap<String, Object> addRow = new HashMap<String, Object>();
				addRow.put("account", ADD_ACCOUNT);
				list.add(gson.fromJson(gson.toJson(addRow), MailAccount.class));
				// The add row is appended on every path, so the account list is never empty.
				handler.post(new Runnable() {
					@Override
					public void run() {
						accounts.clear();
						accounts.addAll(list);
						accountAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		} else if (view.getId() == R.id.btn_more) {
			// The result of composing (1003) is not acted on.
			startActivityForResult(new Intent(this, MailSendActivity.class), 1003);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new account was logged in and saved as the current one.
		if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
			// Reloads the folders of the newly saved current account and refetches the list so it
			// includes the new account.
			loadFolders();
			loadAccounts();
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		finish();
	}
}
