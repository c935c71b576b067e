/*
 * Shows one external contact's details, lets the user dial, email or copy its fields, and offers
 * edit and delete from a toolbar menu. onCreate reads the contact and a list position from the
 * launching intent and fills the views through updateUi. onSelect then builds a two-entry menu
 * that createMoreMenu turns into a popup. An edit returns through onActivityResult, which reloads
 * the contact from app.contactsUsers by id and sets isUpdate so the back button reports RESULT_OK.
 * A delete calls the server on a worker thread and, on success, removes the contact from
 * app.contactsUsers and finishes with RESULT_OK.
 */
package com.priberel.teacher.ui.contact;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.mail.MailContactsActivity;
import com.priberel.teacher.ui.mail.MailHomeActivity;
import com.priberel.teacher.ui.mail.MailSendActivity;
import com.priberel.teacher.ui.mail.MailUtil;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 外部通讯录用户详情
 */
public class OutContractsDetailActivity extends BaseActivity implements View.OnLongClickListener{

	/**
	 * Contact being shown; after an edit it is replaced by the entry with the same id in
	 * app.contactsUsers.
	 */
	private ContactsElement element;
	private TextView tv_username,tv_address,tv_email,tv_mobile,tv_tel_short,tv_tel_work,tv_tel_home,tv_tel_other,tv_group,tv_company,tv_head;
	private LinearLayout ll_address,ll_email,ll_mobile,ll_tel_short,ll_tel_work,ll_tel_home,ll_tel_other,ll_company;
	/**
	 * List position passed by the caller, used only to pick the badge colour; stays 0 when the
	 * intent has no position extra.
	 */
	private int position;
	private ImageView headImg;
	private Handler handler;
	/**
	 * Popup menu built by createMoreMenu; it is created only when the menu has two or more
	 * entries.
	 */
	private PopupWindow popMoreMenu;
	/**
	 * Copy of app.contactsGroups taken in onCreate, searched by updateUi to find the contact's
	 * group name.
	 */
	private ArrayList<ContactsElement> lists;
	private View img_head;
	/**
	 * Badge colours cycled by position, e.g. position 8 gives 8 % 6 = 2, the third colour.
	 */
	private String[] headColors = new String[] { "#cc0000", "#f000f0", "#ff9900",
			"#00ddff", "#669900", "#0000ff"};
	/**
	 * Set once an edit has returned RESULT_OK, so leaving with the back button tells the caller to
	 * refresh.
	 */
	private boolean isUpdate = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.outcontracts_detail_activity);
		
		headImg = (ImageView)findViewById(R.id.photo);
		img_head = findViewById(R.id.img_head);
		tv_head = (TextView)findViewById(R.id.tv_head);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_group = (TextView)findViewById(R.id.tv_group);
		tv_company = (TextView)findViewById(R.id.tv_company);
		tv_address = (TextView)findViewById(R.id.tv_address);
		tv_email = (TextView)findViewById(R.id.tv_email);
		tv_mobile= (TextView)findViewById(R.id.tv_mobile);
		tv_tel_short = (TextView)findViewById(R.id.tv_tel_short);
		tv_tel_work = (TextView)findViewById(R.id.tv_tel_work);
		tv_tel_home = (TextView)findViewById(R.id.tv_tel_home);
		tv_tel_other = (TextView)findViewById(R.id.tv_tel_other);
		ll_company = (LinearLayout)findViewById(R.id.ll_company);
		ll_address = (LinearLayout)findViewById(R.id.ll_address);
		ll_email = (LinearLayout)findViewById(R.id.ll_email);
		ll_mobile = (LinearLayout)findViewById(R.id.ll_mobile);
		ll_tel_short = (LinearLayout)findViewById(R.id.ll_tel_short);
		ll_tel_work = (LinearLayout)findViewById(R.id.ll_tel_work);
		ll_tel_home = (LinearLayout)findViewById(R.id.ll_tel_home);
		ll_tel_other = (LinearLayout)findViewById(R.id.ll_tel_other);
		// Each detail row copies its value on a long press, handled in onLongClick.
		ll_company.setOnLongClickListener(this);
		ll_address.setOnLongClickListener(this);
		ll_email.setOnLongClickListener(this);
		ll_mobile.setOnLongClickListener(this);
		ll_tel_short.setOnLongClickListener(this);
		ll_tel_work.setOnLongClickListener(this);
		ll_tel_home.setOnLongClickListener(this);
		ll_tel_other.setOnLongClickListener(this);
		((TextView) findViewById(R.id.btn_back)).setText("返回");
		((TextView) findViewById(R.id.txt_title)).setText("用户信息");
		// Created on the main thread so the delete worker can post its UI work back to it.
		handler = new Handler();
		lists = new ArrayList<ContactsElement>();

		Intent intent = getIntent();
		element = (ContactsElement)intent.getSerializableExtra("data");
		if(intent.hasExtra("position")) {
			position = intent.getIntExtra("position", 0);
		}
		// The groups must be copied before updateUi runs, since it looks up the group name in this
		// list.
		lists.addAll(app.contactsGroups);
		try {
			updateUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Built after the views are bound, because createMoreMenu looks up and configures the more
		// button.
		onSelect();
	}

	/**
	 * Writes every field of element into its view; it runs from onCreate and again after an edit,
	 * so each field is set on both paths rather than only when present.
	 */
	private void updateUi() throws Exception {
		tv_username.setText(element.getName());
		tv_email.setText(element.getEmail());

		// The photo view is hidden and a coloured letter badge is shown in its place.
		headImg.setVisibility(View.GONE);
		img_head.setVisibility(View.VISIBLE);
		// Shows nothing for an empty name, as charAt(0) has no character to read.
		tv_head.setText(TextUtils.isEmpty(element.getName()) ? "" : ""+element.getName().toUpperCase().charAt(0));
		// mutate() gives this view its own drawable state, so recolouring it does not change other
		// views that share the same background resource.
		GradientDrawable myGrad = (GradientDrawable)img_head.getBackground().mutate();
		myGrad.setColor(Color.parseColor(headColors[position % headColors.length]));
		// Optional fields are written when non-empty and cleared otherwise, so after a refresh a
		// field the edit cleared shows no text.
		if(!TextUtils.isEmpty(element.getAddress())) {
			tv_address.setText(element.getAddress());
		} else {
			tv_address.setText("");
		}
		if(!TextUtils.isEmpty(element.getCompany())) {
			tv_company.setText(element.getCompany());
		} else {
			tv_company.setText("");
		}
		if(!TextUtils.isEmpty(element.getMobile())) {
			tv_mobile.setText(element.getMobile());
		} else {
			tv_mobile.setText("");
		}
		if(!TextUtils.isEmpty(element.getTel_short())) {
			tv_tel_short.setText(element.getTel_short());
		} else {
			tv_tel_short.setText("");
		}
		if(!TextUtils.isEmpty(element.getTel_work())) {
			tv_tel_work.setText(element.getTel_work());
		} else {
			tv_tel_work.setText("");
		}
		if(!TextUtils.isEmpty(element.getTel_home())) {
			tv_tel_home.setText(element.getTel_home());
		} else {
			tv_tel_home.setText("");
		}
		if(!TextUtils.isEmpty(element.getTel_other())) {
			tv_tel_other.setText(element.getTel_other());
		} else {
			tv_tel_other.setText("");
		}
		// The loop does not stop at the first match, so if several groups share the id the last
		// one's name is shown; with no match, tv_group keeps whatever text it had.
		for(int i = 0 ; i<lists.size();i++) {
			ContactsElement c = lists.get(i);
			if(c.getId() == (element.getGroup_id())) {
				tv_group.setText(c.getName());
			}
		}
	}
	
	/**
	 * 邮箱点击
	 * @param view
	 */
	public void onEmailClick(View view){
		// Mail data stored under the current user id plus "_mail" is checked; when there is none,
		// the mail home screen opens instead of the compose screen.
		if(MailUtil.getData(OutContractsDetailActivity.this, app.getCurrentUser(false).getUser_id() + "_mail")==null){
			//登录
			startActivity(new Intent(this, MailHomeActivity.class));
		}else{
			Intent sendIntent = new Intent(this, MailSendActivity.class);
			sendIntent.putExtra("name", element.getName());
			sendIntent.putExtra("email", element.getEmail());
			startActivity(sendIntent);
		}
	}
	
	/**
	 * Picks the number for the tapped row; any other view leaves tel null, and then nothing
	 * happens.
	 */
	public void onMobileClick(View view) {
		String tel = null;
		if(view.getId() == R.id.ll_mobile) {
			tel = element.getMobile();
		} else if(view.getId() == R.id.ll_tel_short) {
			tel = element.getTel_short();
		} else if(view.getId() == R.id.ll_tel_work) {
			tel = element.getTel_work();
		} else if(view.getId() == R.id.ll_tel_home) {
			tel = element.getTel_home();
		} else if(view.getId() == R.id.ll_tel_other) {
			tel = element.getTel_other();
		}
		
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		if(!TextUtils.isEmpty(tel)){
			Intent faxIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+tel));
			faxIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(faxIntent);
		}
	}
	
	/**选择事件**/
	public void onSelect(){
		// Each menu entry is a map with an "img" resource, a "text" label and an "onClick"
		// listener, which are the keys createMoreMenu and its adapter read.
		ArrayList<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		Map<String, Object> editMap = new HashMap<String, Object>();
		editMap.put("img", R.drawable.icon_add);
		editMap.put("text", "修改");
		editMap.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OutContractsDetailActivity.this, MailContactsActivity.class);
				intent.putExtra("type", "修改");
				intent.putExtra("update", element);
				// Request code 1003 is matched in onActivityResult to reload the edited contact.
				startActivityForResult(intent, 1003);
			}
		});
		dataList.add(editMap);
		Map<String, Object> DeleteMap = new HashMap<String, Object>();
		DeleteMap.put("img", R.drawable.icon_add);
		DeleteMap.put("text", "删除");
		DeleteMap.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The runnable runs only after the server confirms the delete; it drops the first
				// cached user with the same id so the local list matches the server.
				onContactsPersonService(new Runnable() {
					@Override
					public void run() {
						for(int i = 0 ; i<app.contactsUsers.size() ;i++) {
							if(app.contactsUsers.get(i).getId() == element.getId()) {
								app.contactsUsers.remove(i);
								break;
							}
						}
						// RESULT_OK tells the caller that the contact list changed.
						setResult(RESULT_OK);
						goBack();
					}
				});
			}
		});
		dataList.add(DeleteMap);
		createMoreMenu(dataList);
	}
	
	public void onToolButtonClick(View view){
		if(view.getId() == R.id.btn_back){
			if(isUpdate) {
				this.setResult(RESULT_OK);
			}
			goBack();
		}else if(view.getId() == R.id.btn_more){
			// Anchors the popup directly below the more button.
			popMoreMenu.showAsDropDown(view, 0, 0);
		}
	}
	
	private void goBack(){
		this.finish();
	}

	@Override
	public boolean onLongClick(final View v) {
		DialogHelper dialog = new DialogHelper(OutContractsDetailActivity.this, "复制");
		dialog.showDialog(new DialogHelper.OnDialogListener() {
			
			@Override
			public void onClick() {
				// The long-pressed row's id picks which field to copy; empty fields are skipped,
				// so nothing blank is copied.
				switch (v.getId()) {
				case R.id.ll_company:// 公司
					if (!TextUtils.isEmpty(element.getCompany())) {
						Utility.CopyText(element.getCompany(),OutContractsDetailActivity.this);
					}
					break;
				case R.id.ll_address:// 地址
					if (!TextUtils.isEmpty(element.getAddress())) {
						Utility.CopyText(element.getAddress(),OutContractsDetailActivity.this);
					}
					break;
				case R.id.ll_mobile:// 手机
					if (!TextUtils.isEmpty(element.getMobile())) {
						Utility.CopyText(element.getMobile(),OutContractsDetailActivity.this);
					}
					break;
				case R.id.ll_tel_short:// 短号
					if (!TextUtils.isEmpty(element.getTel_short())) {
						Utility.CopyText(element.getTel_short(),OutContractsDetailActivity.this);
					}
					break;
				case R.id.ll_tel_work:// 单位
					if (!TextUtils.isEmpty(element.getTel_work())) {
						Utility.CopyText(element.getTel_work(),OutContractsDetailActivity.this);
					}
					break;
				case R.id.ll_tel_home:// 家庭
					if (!TextUtils.isEmpty(element.getTel_home())) {
						Utility.CopyText(element.getTel_home(),OutContractsDetailActivity.this);
					}
					break;
				case R.id.ll_tel_other:// 其它
					if (!TextUtils.isEmpty(element.getTel_other())) {
						Utility.CopyText(element.getTel_other(),OutContractsDetailActivity.this);
					}
					break;
				case R.id.ll_email:// 邮箱
					if (!TextUtils.isEmpty(element.getEmail())) {
						Utility.CopyText(element.getEmail(),OutContractsDetailActivity.this);
					}
					break;
				default:
					break;
				}
			}
		});
		// Returning true consumes the long press, so no ordinary click fires after it.
		return true;
	}

	/**
	 * Sends the delete request for element's id on a new thread, and runs the given runnable on
	 * the main thread only when the reply's code is "0".
	 */
	private void onContactsPersonService(final Runnable runnable) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> targetParams = ServerHelper.createArgsMap(app, true);
				
				targetParams.put("id", element.getId());
				try {
					HashMap<String, Object> map = ServerHelper.RequestService("contacts", "delete", targetParams, app);
					// A non-zero code shows the server's message, or a default text when the
					// message is missing or empty, and skips the runnable; a reply without a code
					// throws here and is reported by the catch block.
					if(!(map.get("code").toString().equals("0"))) {
						final String message;
						if (map.containsKey("message") && map.get("message").toString().equals("") == false) {
							message = map.get("message").toString();
						}
						else {
							message = "保存失败";
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(OutContractsDetailActivity.this, message);
							}
						});
						return;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(OutContractsDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
							runnable.run();
						}
					});
				}catch(final Exception e){
					// Network and parsing failures end here and show the exception message in a
					// toast.
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(OutContractsDetailActivity.this, "人员删除失败：" + e.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results leave the screen unchanged.
		if((resultCode != RESULT_OK)) {
			return;
		}
		
		if(requestCode == 1003) {
			// If no cached user has the same id, the old element is kept and redrawn.
			for(ContactsElement c:app.contactsUsers) {
				if(c.getId() == element.getId()) {
					this.element = c;
					break;
				}
			}
			try {
				updateUi();
			} catch (Exception e) {
				e.printStackTrace();
			}
			isUpdate = true;
		}
	}

	@Override
	public void createMoreMenu(List<Map<String, Object>> dataList) {
		// The number of entries decides the button's form: none leaves it invisible, one makes the
		// button itself run that entry, and two or more open a popup list.
		final Button btnMore = (Button)findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);

		if(dataList.size() == 0){
			return;
		}
		if(dataList.size() == 1){
			HashMap<String, Object> map = (HashMap<String, Object>)dataList.get(0);
			Integer img = (Integer)map.get("img");
			// A single entry with no icon shows its label with spaces removed; with an icon, the
			// drawable gets explicit bounds because setCompoundDrawables draws it at its set
			// bounds rather than sizing it.
			if(img == null){
				btnMore.setText(map.get("text").toString().replaceAll(" ", ""));
				btnMore.setCompoundDrawables(null, null, null, null);
			}else{
				btnMore.setText("");
				Drawable imgDrawable= getResources().getDrawable(img);
				imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(), imgDrawable.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, imgDrawable, null);
			}
			btnMore.setOnClickListener((View.OnClickListener)map.get("onClick"));
			btnMore.setVisibility(View.VISIBLE);
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());
		View view = inflater.inflate(R.layout.popupwindow_moremenu, null);
		
		ListView listView = (ListView)view.findViewById(R.id.list_moremenu);
		// The adapter binds each entry's "img" and "text" keys to the row's icon and label.
		SimpleAdapter listAdapter = new SimpleAdapter(this, dataList,
                R.layout.listview_moremenu, new String[] {"img", "text" }, new int[] { R.id.img_mormenu, R.id.txt_mormenu });
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Runs the tapped entry's listener, then dismisses the popup unless that listener has
			// started finishing the activity.
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				( (View.OnClickListener) ((Map<String, Object>)dataList.get(index)).get("onClick")).onClick(itemView);
				if(OutContractsDetailActivity.this == null || OutContractsDetailActivity.this.isFinishing() == true){
					return;
				}
				popMoreMenu.dismiss();
			}
		});
		
		popMoreMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable let a tap outside or the back key close the popup; the
		// empty background drawable is set so those dismissals work on platform versions that need
		// a background.
		popMoreMenu.setFocusable(true);
		popMoreMenu.setOutsideTouchable(true);
		popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
		btnMore.setVisibility(View.VISIBLE);
	}
	
 }
