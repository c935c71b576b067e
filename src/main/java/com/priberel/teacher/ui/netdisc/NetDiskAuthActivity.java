/*
 * Builds one new permission on a public netdisk item and saves it on a worker thread. The owner is
 * chosen in two steps. A dialog picks the kind, which opens a people, department or group picker
 * with request code 1001, 1002 or 1003. onActivityResult then stores the kind, the comma-separated
 * ids and, for a group, the group type. onSave turns these into owner maps and sends them with the
 * six right flags. It reports back through the main-thread handler and closes with RESULT_OK only
 * when the server answers with code "0".
 */
package com.priberel.teacher.ui.netdisc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.contact.ListGroupActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adds a permission to a public netdisk file or folder ("id", "type" "file" or "folder"): the
 * people, departments or group it is for, and which of list, read, download, write, modify and
 * full control it grants. Saved with "public/setFileAuth" or "public/setFolderAuth"; the screen
 * then closes with RESULT_OK.
 */
public class NetDiskAuthActivity extends BaseActivity {

	/**
	 * The order matters: dialog index 0, 1 and 2 map to request codes 1001, 1002 and 1003. onSave
	 * also compares ownerKind against these same strings.
	 */
	private static final String[] OWNER_KINDS = { "人员", "部门", "群组" };

	private Handler handler;
	private int id;
	private String type;
	/**
	 * ownerKind, ownerIds and groupType describe the current owner. Each successful pick replaces
	 * all three together.
	 */
	private String ownerKind;
	private String ownerIds;
	private String groupType;
	private TextView tv_owner;
	private CheckBox cb_list, cb_read, cb_down, cb_write, cb_modify, cb_full;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disk_auth_add);
		handler = new Handler();
		pageTitle = "添加权限";
		((TextView) findViewById(R.id.txt_title)).setText(pageTitle);
		Button btnOk = (Button) findViewById(R.id.btn_more);
		btnOk.setText("确定");
		btnOk.setVisibility(View.VISIBLE);

		id = getIntent().getIntExtra("id", 0);
		type = getIntent().getStringExtra("type");
		tv_owner = (TextView) findViewById(R.id.tv_owner);
		cb_list = (CheckBox) findViewById(R.id.cb_list);
		cb_read = (CheckBox) findViewById(R.id.cb_read);
		cb_down = (CheckBox) findViewById(R.id.cb_down);
		cb_write = (CheckBox) findViewById(R.id.cb_write);
		cb_modify = (CheckBox) findViewById(R.id.cb_modify);
		cb_full = (CheckBox) findViewById(R.id.cb_full);
		// A new permission starts with list and read ticked.
		cb_list.setChecked(true);
		cb_read.setChecked(true);
	}

	public void onOwnerClick(View view) {
		new AlertDialog.Builder(this).setTitle("授权对象").setItems(OWNER_KINDS, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					ApplicationHelper.openUserSelector(NetDiskAuthActivity.this, "选择人员", null, null, false, false, true, false, 1001);
				} else if (which == 1) {
					ApplicationHelper.openDepSelector(NetDiskAuthActivity.this, "选择部门", null, true, true, false, 1002);
				} else {
					Intent intent = new Intent(NetDiskAuthActivity.this, ListGroupActivity.class);
					intent.putExtra("selectMode", true);
					intent.putExtra("isShowDep", false);
					startActivityForResult(intent, 1003);
				}
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or one that returns no data, keeps the previous selection.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == 1001) {
			ownerKind = OWNER_KINDS[0];
			ownerIds = data.getStringExtra("args");
			groupType = null;
			tv_owner.setText(TextUtils.isEmpty(ownerIds) ? "" : UserHelper.getUserNamesByIds(ownerIds, this, false, false));
		} else if (requestCode == 1002) {
			ownerKind = OWNER_KINDS[1];
			ownerIds = data.getStringExtra("args");
			groupType = null;
			// The label counts the comma-separated ids, so "4,8,15" is shown as 已选3个部门.
			tv_owner.setText(TextUtils.isEmpty(ownerIds) ? "" : "已选" + ownerIds.split(",").length + "个部门");
		} else if (requestCode == 1003) {
			ownerKind = OWNER_KINDS[2];
			ownerIds = data.getStringExtra("groupId");
			groupType = data.getStringExtra("groupType");
			tv_owner.setText(data.getStringExtra("groupName"));
		}
	}

	private void onSave() {
		// This check also stops a save made before any pick, while ownerKind is still null.
		if (TextUtils.isEmpty(ownerIds)) {
			Toast.makeText(this, "请选择授权对象", Toast.LENGTH_SHORT).show();
			return;
		}
		final ArrayList<HashMap<String, Object>> owners = new ArrayList<HashMap<String, Object>>();
		// Each id becomes one owner map. For example, "12,15" picked as people gives two maps with
		// ownerType user.
		for (String owner : ownerIds.split(",")) {
			HashMap<String, Object> obj = new HashMap<String, Object>();
			obj.put("ownerId", owner);
			if (ownerKind.equals("人员")) {
				obj.put("ownerType", "user");
			} else if (ownerKind.equals("部门")) {
				obj.put("ownerType", "dep");
			} else {
				// A group is sent as role only when the picker returned "role". Any other or
				// missing type becomes temp_group.
				obj.put("ownerType", "role".equals(groupType) ? "role" : "temp_group");
			}
			owners.add(obj);
		}
		final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在保存，请稍候...");
		new Thread(new Runnable() {
			// null means success. The worker sets a message on any failure, and the main-thread
			// post reads it.
			String message = null;

			@Override
			public void run() {
				HashMap<String, Object> params = ServerHelper.createArgsMap(app, true);
				String service;
				if ("folder".equals(type)) {
					service = "public/setFolderAuth";
					params.put("folderId", id);
				} else {
					service = "public/setFileAuth";
					params.put("fileId", id);
				}
				params.put("isNew", true);
				params.put("list", cb_list.isChecked() ? 1 : 0);
				params.put("read", cb_read.isChecked() ? 1 : 0);
				params.put("down", cb_down.isChecked() ? 1 : 0);
				params.put("write", cb_write.isChecked() ? 1 : 0);
				params.put("modify", cb_modify.isChecked() ? 1 : 0);
				params.put("full", cb_full.isChecked() ? 1 : 0);
				// The owners are sent as an array of maps rather than as the list itself.
				params.put("owners", owners.toArray());
				try {
					HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", service, params, app);
					// Any code other than "0" counts as a failure. A missing code throws, and the
					// catch turns that into the generic message.
					if (!resMap.get("code").toString().equals("0")) {
						message = resMap.containsKey("message") && resMap.get("message") != null
								? resMap.get("message").toString() : "保存失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					message = "保存失败";
				} finally {
					// This is posted from finally, so the loading dialog is dismissed whether the
					// request succeeded, failed or threw.
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, NetDiskAuthActivity.this);
							if (message != null) {
								ApplicationHelper.Alert(NetDiskAuthActivity.this, message);
							} else {
								setResult(RESULT_OK);
								finish();
							}
						}
					});
				}
			}
		}).start();
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			// Leaving this way finishes without calling setResult, so the caller gets
			// RESULT_CANCELED.
			finish();
		} else if (view.getId() == R.id.btn_more) {
			onSave();
		}
	}

	@Override
	public void onBackKey() {
		finish();
	}
}
