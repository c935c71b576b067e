/*
 * Shows a form for adding a mail contact or editing one passed in, lets the user pick a group and
 * a sex, and saves the contact to the server's contacts service on a background thread. Groups
 * come from app.contactsGroups, or are fetched on demand when that list is empty. The lists field
 * and the sortTypes array are kept index-aligned, because the group dialog maps a picked row in
 * one to the same position in the other. Server replies return to the UI thread through handler.
 * On success the shared app.contactsUsers list is updated, a broadcast is sent, and the activity
 * finishes with RESULT_OK.
 */
package com.priberel.teacher.ui.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.contact.ContactsElement;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class MailContactsActivity extends BaseActivity {
	/**
	 * Group names shown in the choice dialog, index-aligned with lists; null until groups are
	 * loaded.
	 */
	String[] sortTypes;
	/**
	 * Index of the selected group within lists and sortTypes, used as the dialog's preselected
	 * row.
	 */
	private int sort_checkedItem = 0;
	private String sortType;
	private EditText edit_name, edit_email, edit_company, edit_address,
			edit_mobile, edit_tel_short, edit_tel_work, edit_tel_home,
			edit_tel_other;
	private TextView tv_group;
	private Handler handler;
	private ArrayList<ContactsElement> lists;
	private ProgressDialog pd;
	private String from;
	private ContactsElement element;
	/**
	 * Set only in edit mode; a non-empty value makes onSave call update instead of add.
	 */
	private String type;
	private ToggleButton tb_male, tb_female;
	/**
	 * sex is 0 for male and 1 for female, matching the toggle handlers; group_id is the chosen
	 * group's id, 0 until a group is picked or read from the edited contact.
	 */
	private int sex = 0, group_id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIHelper.showStatusBar(this);

		setContentView(R.layout.mail_contact_activity);
		edit_name = (EditText) findViewById(R.id.edit_name);
		tb_male = (ToggleButton) findViewById(R.id.tb_male);
		tb_female = (ToggleButton) findViewById(R.id.tb_female);
		edit_address = (EditText) findViewById(R.id.edit_address);
		edit_company = (EditText) findViewById(R.id.edit_company);
		edit_email = (EditText) findViewById(R.id.edit_email);
		edit_mobile = (EditText) findViewById(R.id.edit_mobile);
		edit_tel_short = (EditText) findViewById(R.id.edit_tel_short);
		edit_tel_work = (EditText) findViewById(R.id.edit_tel_work);
		edit_tel_home = (EditText) findViewById(R.id.edit_tel_home);
		edit_tel_other = (EditText) findViewById(R.id.edit_tel_other);
		tv_group = (TextView) findViewById(R.id.tv_group);
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("添加联系人");
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setText("保存");
		
		handler = new Handler();
		lists = new ArrayList<ContactsElement>();
		// When the app already holds groups, they are copied and their names indexed, so the
		// dialog can open without a request.
		if (app.contactsGroups.size() > 0) {
			lists.addAll(app.contactsGroups);
			sortTypes = new String[lists.size()];
			for (int i = 0; i < lists.size(); i++) {
				sortTypes[i] = lists.get(i).getName();
			}
		}
		
		Intent intent = getIntent();
		if (intent.hasExtra("data")) {
			from = intent.getStringExtra("data");
			try {
				// expected form: name<address>
				String[] add = from.split("<");
				// Example: "x<y@z>" gives name "x" and email "y@z". If the part before '<' holds
				// an '@', only the text before it is kept. Input with no '<' throws on add[1]
				// after the name is set, and the exception is only logged.
				String name = add[0];
				if (name.contains("@")) {
					name = name.substring(0, name.indexOf("@"));
				}
				edit_name.setText(name);
				edit_email.setText(add[1].replace(">", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The type extra switches to edit mode. The contact arrives as the serializable "update"
		// extra and must be present, since updateUi reads it at once.
		if (intent.hasExtra("type")) {
			txt_title.setText("修改联系人");
			type = intent.getStringExtra("type");
			element = (ContactsElement) intent.getSerializableExtra("update");
			updateUi();
		}
	}

	private void updateUi() {
		edit_name.setText(element.getName());
		edit_email.setText(element.getEmail());
		// Only female needs setting, because sex starts at 0; calling the click handler with null
		// keeps the toggles and the sex field in step.
		if (element.getSex() == 1) {
			onFemaleButtonClick(null);
		}
		// Empty optional fields are skipped, leaving those inputs as the layout defines them.
		if (!TextUtils.isEmpty(element.getAddress())) {
			edit_address.setText(element.getAddress());
		}
		if (!TextUtils.isEmpty(element.getCompany())) {
			edit_company.setText(element.getCompany());
		}
		if (!TextUtils.isEmpty(element.getMobile())) {
			edit_mobile.setText(element.getMobile());
		}
		if (!TextUtils.isEmpty(element.getTel_short())) {
			edit_tel_short.setText(element.getTel_short());
		}
		if (!TextUtils.isEmpty(element.getTel_work())) {
			edit_tel_work.setText(element.getTel_work());
		}
		if (!TextUtils.isEmpty(element.getTel_home())) {
			edit_tel_home.setText(element.getTel_home());
		}
		if (!TextUtils.isEmpty(element.getTel_other())) {
			edit_tel_other.setText(element.getTel_other());
		}
		// The loop does not break, so if ids repeat the last matching group is chosen. With no
		// match, group_id keeps the contact's own group.
		group_id = element.getGroup_id();
		for (int i = 0; i < lists.size(); i++) {
			ContactsElement temp = lists.get(i);
			if (temp.getId() == element.getGroup_id()) {
				group_id = element.getGroup_id();
				sort_checkedItem = i;
				sortType = temp.getName();
				tv_group.setText(sortType);
			}
		}
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View view) {
		// Both toolbar buttons share this handler and are told apart by view id.
		if (view.getId() == R.id.btn_back) {
			goBack();
		} else if (view.getId() == R.id.btn_ok) {
			onSave();
		}
	}

	/**
	 * Opens the picker at once when groups are loaded; otherwise fetches them first and opens the
	 * picker from the UI thread.
	 */
	public void onSelectGroupClick(View view) {
		if (lists.size() > 0) {
			onChoice();
		} else {
			Utility.DebugMsg("-------------------");
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> args = ServerHelper.createArgsMap(
							app, true);
					try {
						final HashMap<String, Object> resMap = ServerHelper
								.RequestService("contacts", "getListGroup",
										args, app);
						// Any code other than "0" is an error; the server's message is shown if
						// present and non-empty, else a fixed fallback text.
						String retCode = resMap.get("code").toString();
						if (!retCode.equals("0")) {
							// error
							final String finalMessage = resMap
									.containsKey("message")
									&& !resMap.get("message").toString()
											.equals("") ? resMap.get("message")
									.toString() : "失败";
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(
											MailContactsActivity.this,
											finalMessage);
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Runs on the UI thread, so lists and sortTypes are rebuilt on
									// the same thread where the dialog reads them.
									Object[] outArray = (Object[]) resMap
											.get("rows");
									Gson gson = Utility.CreateGson();
									@SuppressWarnings("unchecked")
									ArrayList<ContactsElement> lists = gson
											.fromJson(gson.toJson(outArray),
													new TypeToken<ArrayList<ContactsElement>>() {
													}.getType());
									// A synthetic first group with id 0 is put ahead of the
									// fetched rows, so every server group sits one index later;
									// sortTypes is rebuilt from this combined list to stay
									// aligned.
									MailContactsActivity.this.lists.clear();
									MailContactsActivity.this.lists
											.add(new ContactsElement(0, "我的好友",
													0));
									MailContactsActivity.this.lists
											.addAll(lists);
									sortTypes = new String[MailContactsActivity.this.lists
											.size()];
									for (int i = 0; i < MailContactsActivity.this.lists
											.size(); i++) {
										sortTypes[i] = MailContactsActivity.this.lists
												.get(i).getName();

									}
									onChoice();
								}
							});
						}
					} catch (final Exception e) {
						// The failure is logged and shown as a short toast with the exception
						// message; the picker is not opened.
						Utility.DebugError(e);
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MailContactsActivity.this,
										"获取分组失败：" + e.getMessage(),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * The two toggles act as a radio pair: each handler unchecks the other toggle and sets sex to
	 * match.
	 */
	public void onMaleButtonClick(View view) {
		tb_female.setChecked(false);
		tb_male.setChecked(true);
		sex = 0;
	}

	public void onFemaleButtonClick(View view) {
		tb_male.setChecked(false);
		tb_female.setChecked(true);
		sex = 1;
	}

	public void onSaveClick(View view) {
		onSave();
	}

	/**
	 * Builds a single-choice dialog over sortTypes. Picking a row sets the name, the index and the
	 * group id from the same position in lists, so both must have the same length and order.
	 */
	private void onChoice() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_custom_title, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText("选择分组");
		new AlertDialog.Builder(this)
				.setCustomTitle(view)
				.setSingleChoiceItems(sortTypes, sort_checkedItem,
						new DialogInterface.OnClickListener() {
							// onClick这个回调里面的which参数可以得到点击的是哪一项
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								sortType = sortTypes[which];
								sort_checkedItem = which;
								group_id = lists.get(which).getId();
								tv_group.setText(sortType);
							}
						}).show();
	}

	/**
	 * Validates the email and fills a missing name. It then posts every field to the contacts
	 * service on a worker thread, behind a loading dialog that each outcome dismisses.
	 */
	private void onSave() {
		String name = edit_name.getText().toString();
		final String address = edit_address.getText().toString();
		final String company = edit_company.getText().toString();
		final String email = edit_email.getText().toString();
		final String mobile = edit_mobile.getText().toString();
		final String tel_home = edit_tel_home.getText().toString();
		final String tel_short = edit_tel_short.getText().toString();
		final String tel_work = edit_tel_work.getText().toString();
		final String tel_other = edit_tel_other.getText().toString();

		// An empty email marks the field and focuses it, while a malformed one only shows a toast;
		// either case stops the save.
		if (TextUtils.isEmpty(email)) {
			edit_email.setError("请输入邮箱地址");
			edit_email.requestFocus();
			return;
		} else if (!Utility.isCheck("email", email)) {
			Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
			return;
		}

		// default the name to the local part of the address
		if (TextUtils.isEmpty(name)) {
			// Example: with an empty name, the email "y@z" saves the name "y".
			name = email.substring(0, email.indexOf("@"));
		}
		pd = UIHelper.showLoadingDialog(this, "数据保存中,请稍候......");
		final String finalName = name;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> args = ServerHelper.createArgsMap(app,
						true);
				args.put("group_id", group_id);
				args.put("name", finalName);
				args.put("email", email);
				args.put("sex", sex);
				args.put("address", address);
				args.put("company", company);

				args.put("mobile", mobile);
				args.put("tel_home", tel_home);
				args.put("tel_short", tel_short);
				args.put("tel_work", tel_work);
				args.put("tel_other", tel_other);
				// Edit mode switches the action to update and also sends the edited contact's id.
				String action = "add";
				if (!TextUtils.isEmpty(type)) {
					action = "update";
					args.put("id", element.getId());
				}
				try {
					final HashMap<String, Object> resMap = ServerHelper
							.RequestService("contacts", action, args, app);
					String retCode = resMap.get("code").toString();
					if (!retCode.equals("0")) {
						// error
						final String finalMessage = resMap
								.containsKey("message")
								&& !resMap.get("message").toString().equals("") ? resMap
								.get("message").toString() : "保存失败";
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										MailContactsActivity.this);
								ApplicationHelper.Alert(MailContactsActivity.this,
										finalMessage);
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, MailContactsActivity.this);
								Toast.makeText(MailContactsActivity.this, "保存成功",
										Toast.LENGTH_SHORT).show();
								// In edit mode, the cached contact with the same id is replaced by
								// a new element built from the form and appended at the end of the
								// list. If no cached entry matches, the list is left unchanged.
								if (!TextUtils.isEmpty(type)) {
									ContactsElement post = new ContactsElement(
											element.getId(), 1, group_id,
											finalName, mobile, email, sex,
											address, company, tel_short,
											tel_work, tel_home, tel_other);
									for (int i = 0; i < app.contactsUsers
											.size(); i++) {
										ContactsElement temp = app.contactsUsers
												.get(i);
										if (temp.getId() == element.getId()) {
											app.contactsUsers.remove(i);
											app.contactsUsers.add(post);
											break;
										}
									}
								} else {
									// For an add, the reply must carry the new id, which is parsed
									// as an int and used for the cached element.
									int id = Integer.parseInt(resMap.get("id")
											.toString());
									ContactsElement post = new ContactsElement(
											id, 1, group_id, finalName, mobile,
											email, sex, address, company,
											tel_short, tel_work, tel_home,
											tel_other);
									app.contactsUsers.add(post);
								}
								// Notifies receivers of the orgStructChange action, then returns
								// RESULT_OK to the caller before finishing.
								BroadcastHelper.getInstance();
								BroadcastHelper.sendNativeBroadcast(
										app,
										"com.priberel.teacher.orgStructChange",
										"");
								setResult(RESULT_OK);
								goBack();
							}
						});
					}
				} catch (Exception e) {
					// A failed request only closes the loading dialog; no message is shown and the
					// form stays open.
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, MailContactsActivity.this);
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onBackKey() {
		goBack();
	}
}
