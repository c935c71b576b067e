/*
 * Lets the user pick roles from the app's organization "roles" map and hands the picked roles back
 * to the caller as a result extra. onCreate turns each role into a GroupElement row through
 * initData, pre-checks the roles listed in the "ids" extra, and wires row taps, an optional
 * select-all dialog and a single confirm entry. ok() reads the shared elements list and roles map
 * to build the "args" extra. That extra is either a comma-separated id list or, when forWeb is
 * set, a bracketed list of object literals holding id, quoted name and code.
 */
package com.priberel.teacher.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectRoleActivity extends BaseActivity {

	/**
	 * Built only when createMoreMenu receives two or more entries; onToolButtonClick shows it
	 * under the more button.
	 */
	PopupWindow popMoreMenu;
	List<Map<String, Object>> moreMenuList;
	private SelectorRoleAdapter roleAdapter;
	/**
	 * Rows shared by the adapter, every listener and ok(); row order follows the iteration order
	 * of roles.keySet().
	 */
	private ArrayList<GroupElement> elements;
	/**
	 * Role maps keyed by the role id as a decimal string; ok() looks up each checked role's "code"
	 * here.
	 */
	private HashMap<String, Object> roles;
	private String ids;
	boolean isMutiSelect;
	boolean forWeb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectdep);
		Intent intent = getIntent();
		String title = intent.hasExtra("title") ? intent.getStringExtra("title") : null;
		ids = intent.getStringExtra("ids");
		// Multi-select is the default when the caller omits the extra.
		this.isMutiSelect = intent.getBooleanExtra("isMutiSelect", true);
		forWeb =intent.getBooleanExtra("forWeb", false);
		title = TextUtils.isEmpty(title) ? "选择角色" : title;

		TextView labTitle = (TextView) findViewById(R.id.txt_title);
		labTitle.setText(title);
		LayoutInflater inflater = getLayoutInflater();
		elements = new ArrayList<GroupElement>();
		// A failure in initData is only logged, so the list shows whatever rows were added before
		// the exception, possibly none.
		try {
			initData();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Each token must equal the id's decimal text exactly: "3,5" checks ids 3 and 5, while "3,
		// 5" misses 5 because of the space. Unknown ids are ignored.
		if(!TextUtils.isEmpty(ids)){
			for(String role_id : ids.split(",")){
				for(GroupElement ge:elements){
					if(("" + ge.getId()).equals(role_id)){
						ge.setChecked(true);
					}
				}
			}
		}

		ListView listview = (ListView) findViewById(R.id.treeview);
		this.roleAdapter = new SelectorRoleAdapter(elements, inflater);
		listview.setAdapter(this.roleAdapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				GroupElement ge = (GroupElement) roleAdapter.getItem(position);
				// Clearing the other rows before toggling keeps at most one row checked in
				// single-select mode.
				if(!isMutiSelect){
					for (GroupElement other : elements) {
						if (other != ge) {
							other.setChecked(false);
						}
					}
				}
				ge.setChecked(!ge.isChecked());
				roleAdapter.notifyDataSetChanged();
				// In single-select mode a tap toggles the row and returns at once. A tap on an
				// already checked row unchecks it, and the result can then be empty. Other rows,
				// including those checked earlier through "ids", are unchecked first.
				if(!isMutiSelect){
					try{
						ok();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});

		// 设置更多菜单
		List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();

		Button btnMoreMenu = (Button) findViewById(R.id.btn_more);
		// The select-all / select-none dialog exists only in multi-select mode, attached as a long
		// press on the more button.
		if (this.isMutiSelect) {
			btnMoreMenu.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// 长按事件
					new AlertDialog.Builder(SelectRoleActivity.this)
							.setItems(new String[] { "全选", "全不选" },
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// which is the index of the tapped item: 0 is the
											// first string, 1 the second.
											switch (which) {
											case 0:// 全选
												for (GroupElement ge : elements) {
													ge.setChecked(true);
												}
												roleAdapter.notifyDataSetChanged();
												break;
											case 1:// 全不选
												for (GroupElement ge : elements) {
													ge.setChecked(false);
												}
												roleAdapter.notifyDataSetChanged();
												break;
											default:
												break;
											}
										}
									}).show();
					return true;
				}
			});
		}

		// 确定按钮
		Map<String, Object> moreItem = new HashMap<String, Object>();
		moreItem.put("text", "确定");
		moreItem.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
					ok();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		moreMenuList.add(moreItem);

		createMoreMenu(moreMenuList);
	}

	private void initData() throws Exception{
		elements.clear();
		// If the org map has no "roles", the cast yields null and the loop throws, which onCreate
		// catches.
		this.roles = (HashMap<String, Object>) app.getOrg().get("roles");

		for (String key : this.roles.keySet()) {
			HashMap<String, Object> role = (HashMap<String, Object>) this.roles.get(key);
			Object[] users = (Object[]) role.get("users");
			String gc = role.get("type") == null ? null : role.get("type").toString();
			String name = role.get("description") == null ? null : role.get("description").toString();
			// head_id and allow_apply_join must be integer text; anything else throws
			// NumberFormatException and stops the loop.
			int ishead = role.get("head_id") == null ? 0 : Integer.parseInt(role.get("head_id").toString());
			int allowApplyJoin = role.get("allow_apply_join") == null ? 0 : Integer.parseInt(role.get("allow_apply_join").toString());
			// The role's "name" must be present, the key must parse as an int id, and "users" must
			// be an array whose length becomes the member count.
			GroupElement ge = new GroupElement(role.get("name").toString(), "系统群组", 3, Integer.parseInt(key),users.length, false, gc, ishead, allowApplyJoin, name);
			elements.add(ge);
		}
	}

	@Override
	public void createMoreMenu(List<Map<String, Object>> menus) {
		final Button btnMoreMenu = (Button) findViewById(R.id.btn_more);
		// This default handler is replaced by the entry's own listener in the one-item branch
		// below.
		btnMoreMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMoreMenu);
			}
		});
		btnMoreMenu.setText("");
		btnMoreMenu.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		// The button stays hidden until a menu is configured, so an empty list leaves it
		// invisible.
		btnMoreMenu.setVisibility(View.INVISIBLE);
		if (menus.size() == 0) {
			return;
		}
		if (menus.size() == 1) {
			HashMap<String, Object> menu = (HashMap<String, Object>) menus.get(0);
			Integer img = (Integer) menu.get("img");
			if (img == null) {
				btnMoreMenu.setText(menu.get("text").toString());
				btnMoreMenu.setCompoundDrawables(null, null, null, null);
			} else {
				btnMoreMenu.setText("");
				Drawable drawable = getResources().getDrawable(img);
				// setCompoundDrawables draws nothing unless bounds are set, hence the explicit
				// minimum-size bounds.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				btnMoreMenu.setCompoundDrawables(null, null, drawable, null);
			}
			btnMoreMenu.setOnClickListener((View.OnClickListener) menu.get("onClick"));
			btnMoreMenu.setVisibility(View.VISIBLE);
		} else {
			View contentView = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.popupwindow_moremenu, null);
			// 菜单列表
			ListView menuList = (ListView) contentView.findViewById(R.id.list_moremenu);

			this.moreMenuList = menus;
			menuList.setAdapter(new SimpleAdapter(this, this.moreMenuList, R.layout.listview_moremenu,
					new String[] { "img", "text" }, new int[] { R.id.img_mormenu, R.id.txt_mormenu }));
			menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					((View.OnClickListener) moreMenuList.get(position).get("onClick")).onClick(view);
					popMoreMenu.dismiss();
				}
			});

			popMoreMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// 需要设置一下此参数，点击外边可消失
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			// 设置点击menu以外其他地方以及返回键退出
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

			btnMoreMenu.setVisibility(View.VISIBLE);
		}
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			// back
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			// 显示菜单
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	// 转义单引号字符串中的反斜杠和单引号
	private static String escapeQuoted(String value) {
		// Backslashes are doubled before quotes are escaped, so the added escape is not doubled
		// again. Example: a\'b becomes a\\\'b. A null value becomes the text "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	public void ok() throws Exception{
		// Each checked row adds a leading comma that is stripped afterwards. Example: checked ids
		// 3 and 7 give ",3,7", which becomes "3,7". With none checked the result is "" or, with
		// forWeb, "[]".
		String args = "";
		for (GroupElement ge : this.elements) {
			if (ge.isChecked()) {
				if(forWeb){
					String code = "";
					// A role missing from the map yields an empty code rather than failing.
					if(roles.containsKey(""+ ge.getId())){
						HashMap<String, Object> old = (HashMap<String, Object>) roles.get("" + ge.getId());
						code = old.get("code").toString();
					}
					// With forWeb, one checked role id 3 named A with code x yields
					// [{id:3,name:'A',code:'x'}].
					args += ",{id:" + ge.getId() + ",name:'"+ escapeQuoted(ge.getName()) +"',code:'"+ escapeQuoted(code) +"'}";
				}
				else{
					args += "," + ge.getId();
				}
			}
		}
		if (!args.equals("")) {
			args = args.substring(1);
		}
		if(forWeb){
			args = "[" + args  + "]";
		}
		Intent it = new Intent();
		it.putExtra("args", args);
		// The result must be set before finish() so the caller receives it.
		setResult(RESULT_OK, it);
		finish();
	}
	@Override
	public void onBackKey() {
		this.goBack();
	}
}
