/*
 * Lets the user pick mail recipients from two sources: an internal organization tree built from
 * the maps returned by app.getOrg(), filtered by the current user's visibility flags, and external
 * contact groups cached on app. initData fills elementsData, a flat depth-first list of every
 * visible department and user, and elements, its root departments; the tree and search adapters
 * share these lists. Checked flags live on the Element and ContactsElement objects, so every view
 * that shows a contact must be kept in step. ok() turns the selection into result extras, and
 * goBack resets the shared external-contact flags before finishing.
 */
package com.priberel.teacher.ui.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.contact.ContactsElement;
import com.priberel.teacher.ui.contact.Element;
import com.priberel.teacher.ui.contact.GalleryAdapter;
import com.priberel.teacher.ui.contact.SelectorSearchAdapter;
import com.priberel.teacher.ui.contact.SelectorTreeViewAdapter;
import com.priberel.teacher.ui.contact.SelectorTreeViewItemLongClickListener;
import com.priberel.teacher.ui.widget.MeansListView;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectMailContactsActivity extends BaseActivity{
	/**
	 * Supplies the look_* visibility flags and the under/leader lists read by initData, addDep and
	 * search.
	 */
	private Local_user currentUser;

	private ScrollView scrollView;
	private LinearLayout lineSearch;
	/**
	 * Root departments only (parent id "0"); the same objects also appear in elementsData.
	 */
	private ArrayList<Element> elements;
	private ArrayList<Element> elementsData;
	private SelectorTreeViewAdapter treeViewAdapter;
	/**
	 * Comma-separated user ids to preselect, e.g. "12,34".
	 */
	private String ids;
	/**
	 * Org users keyed by id string; each value is a map read for name, sex, head_id, deps and
	 * optionally cc, fc and email.
	 */
	private HashMap<String,Object> users;
	private ArrayList<Element> selectedElements;
	private GalleryAdapter adapterSelected;
	private RecyclerView recyclerSelected;
	private ArrayList<Element> searchElements;
	private SelectorSearchAdapter searchAdapter;
	/**
	 * Department ids and user ids the current user may view; entries mix Strings and Integers, so
	 * every comparison goes through toString().
	 */
	private ArrayList canLookDeps;
	private ArrayList canLookUsers;
	private Object[] hiddenUsers;
	/**
	 * Rows shown in the external list: level-0 groups, each followed by its user rows while
	 * expanded; outUsersData holds every external user whether shown or not.
	 */
	private ArrayList<ContactsElement> outGroupElements;
	private ArrayList<ContactsElement> outUsersData;
	private SelectMailContactsAdapter outAdapter;
	private MeansListView listview_out;
	private HashMap<String,Object> deps;
	private String type; //TO,CC,BCC
	private boolean showSelf;
	/**
	 * Enables long-press select-all, long-press on tree rows and the confirm menu item.
	 */
	boolean isMutiSelect;
	/**
	 * Switches ok() from a plain id list to bracketed entries carrying an email.
	 */
	boolean forWeb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mail_contracts_activity);
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		ids = intent.getStringExtra("ids");
		showSelf = intent.getBooleanExtra("showSelf", false);
		isMutiSelect = intent.getBooleanExtra("isMutiSelect", true);
		forWeb = intent.getBooleanExtra("forWeb", false);

		String title = "";
		// The type extra is required: equals is called on it directly. Any value other than the
		// three leaves the title empty.
		if(type.equals("TO")){
			title = "选择收件人";
		}else if(type.equals("CC")){
			title = "选择抄送人";
		}else if(type.equals("BCC")){
			title = "选择密送人";
		}
		TextView txt_title = (TextView) this.findViewById(R.id.txt_title);
		txt_title.setText(title);

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		lineSearch = (LinearLayout) findViewById(R.id.line_search);

		recyclerSelected = (RecyclerView) findViewById(R.id.id_recyclerview_horizontal);
		LayoutInflater inflater = this.getLayoutInflater();
		currentUser = app.getCurrentUser(false);

		elements = new ArrayList<Element>();
		elementsData = new ArrayList<Element>();
		searchElements = new ArrayList<Element>();
		selectedElements = new ArrayList<Element>();
		outUsersData = new ArrayList<>();
		outGroupElements = new ArrayList<>();
		// A single level-0 group with id 0 is shown unless app.contactsGroups has entries, in
		// which case it is replaced near the end of onCreate.
		outGroupElements.add(new ContactsElement(0,"我的好友",0));
		// Must run before the adapters are built and before preselection, since both read
		// elementsData.
		initData();

		LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
		mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerSelected.setLayoutManager(mLinearLayoutManager);
		adapterSelected = new GalleryAdapter(this, selectedElements);
		adapterSelected.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener(){
			@Override
			public void onItemClick(View view, int position) {
				// Search rows are separate Element copies, so unchecking is matched by type and id
				// in each list rather than by object identity.
				Element element = selectedElements.get(position);
				//UI界面上取消选择
				for(Element e : elementsData){
					if(e.getType().equals(element.getType()) && e.getId() == element.getId() ){
						e.setIsChecked(false);
						break;
					}
				}
				for(Element e : searchElements){
					if(e.getType().equals(element.getType()) && e.getId() == element.getId() ){
						e.setIsChecked(false);
						searchAdapter.notifyDataSetChanged();
						break;
					}
				}
				for(Element e : elements){
					if(e.getType().equals(element.getType()) && e.getId() == element.getId() ){
						e.setIsChecked(false);
						treeViewAdapter.notifyDataSetChanged();
						break;
					}
				}
				// Removed only after the matching loops, because position indexes
				// selectedElements.
				selectedElements.remove(position);
				adapterSelected.notifyDataSetChanged();
			}
		});
		recyclerSelected.setAdapter(adapterSelected);
		// Only user elements already in elementsData can be preselected; ids for hidden or
		// invisible users are skipped, and a non-numeric entry makes parseInt throw.
		if(!TextUtils.isEmpty(ids)){
			String[] voteIds = ids.split(",");
			for(String vid : voteIds){
				for(Element e : elementsData){
					if(e.getType().equals("user") && e.getId()== Integer.parseInt(vid)){
						e.setIsChecked(true);
						adapterSelected.processElement(e);
						break;
					}
				}
			}
		}

		MeansListView treeView= (MeansListView) findViewById(R.id.treeview);
		// Takes both the root list and the flat list, so it can work out child rows from
		// elementsData.
		treeViewAdapter = new SelectorTreeViewAdapter(elements, elementsData, inflater);
		SelectMailTreeItemLongClickListener listener = new SelectMailTreeItemLongClickListener(treeViewAdapter,adapterSelected,this,isMutiSelect);
		treeView.setAdapter(treeViewAdapter);
		treeView.setOnItemClickListener(listener);
		if(isMutiSelect){
			treeView.setOnItemLongClickListener(new SelectorTreeViewItemLongClickListener(treeViewAdapter,adapterSelected));
		}

		searchAdapter = new SelectorSearchAdapter(searchElements, elementsData, inflater);
		ListView listSearch = (ListView) this.findViewById(R.id.listSearch);
		listSearch.setAdapter(searchAdapter);
		listSearch.setOnItemClickListener(new SelectMailContractsItemClickListener(searchAdapter,treeViewAdapter,adapterSelected,this,isMutiSelect));

		//外部联系人
		listview_out = (MeansListView) this.findViewById(R.id.listview_out);
		outAdapter = new SelectMailContactsAdapter(this,outGroupElements);
		listview_out.setAdapter(outAdapter);
		//列表单击
		listview_out.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A level-0 row toggles its group; any other row is an external user whose checked
				// flag is flipped in place, and since these are the same objects as in
				// outUsersData, ok() sees the change.
				ContactsElement element = outGroupElements.get(position);
				if(element.getLevel()==0){
					if(element.isExpanded()){//变成闭合
						element.setExpanded(false);
						ArrayList<ContactsElement> c = new ArrayList<ContactsElement>();
						// Collapsing removes following rows deeper than the group until a row at
						// the same level: for [A,u1,u2,B], tapping A removes u1 and u2 and stops
						// at B.
						for(int i=position+1;i<outGroupElements.size();i++){
							if(element.getLevel()<outGroupElements.get(i).getLevel())
								c.add(outGroupElements.get(i));
							else
								break;
						}
						outGroupElements.removeAll(c);
						outAdapter.notifyDataSetChanged();
					}else{
						element.setExpanded(true);
						int c = 1;
						// Expanding inserts the group's users right after it at position+1,
						// position+2, … in outUsersData order.
						for(ContactsElement item : outUsersData){
							if(item.getGroup_id()==element.getId()){
								outGroupElements.add(position+c,item);
								c++;
							}
						}
						outAdapter.notifyDataSetChanged();
					}
				}else{//选中用户
					element.setIsChecked(!element.isChecked());
					//刷新
					outAdapter.notifyDataSetChanged();
				}
			}
		});
		//列表长按
		listview_out.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ContactsElement element = outGroupElements.get(position);
				// Long-pressing a group offers check-all or uncheck-all for its users (which is 0
				// or 1), including users not currently shown because the group is collapsed.
				if(element.getLevel()==0){
					//对本组所有联系人进行选中或取消
					new AlertDialog.Builder(SelectMailContactsActivity.this)
							.setItems(new String[]{"选中本组","取消本组选中"}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									for(ContactsElement item : outUsersData){
										if(element.getId()==item.getGroup_id()){
											item.setIsChecked(which==0);
										}
									}
									//刷新
									outAdapter.notifyDataSetChanged();
								}
							})
							.setTitle(element.getName())
							.show();
				}
				return true;
			}
		});

		initSearchEdit();
		final ArrayList<Map<String, Object>> moreMenuList = new ArrayList<>();
		Button btnMore = (Button) findViewById(R.id.btn_more);
		// With multi-select, long-pressing the more button checks or unchecks every user in
		// elementsData and passes each to the selection adapter.
		if(isMutiSelect){
			btnMore.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(SelectMailContactsActivity.this)
							.setItems(new String[]{"全选", "全不选"}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									switch (which){
										case 0://全选
											for(Element e : elementsData) {
												if(e.getType().equals("user")){
													e.setIsChecked(true);
													adapterSelected.processElement(e);
												}
											}
											treeViewAdapter.notifyDataSetChanged();
											searchAdapter.notifyDataSetChanged();
											break;
										case 1://全不选
											for(Element e : elementsData) {
												if(e.getType().equals("user")){
													e.setIsChecked(false);
													adapterSelected.processElement(e);
												}
											}
											treeViewAdapter.notifyDataSetChanged();
											searchAdapter.notifyDataSetChanged();
											break;
									}
								}
							})
							.show();
					return true;
				}
			});

			// A single item with "text" and "onClick" but no "img", so createMoreMenu shows it as
			// a plain text button that calls ok().
			Map<String, Object> item = new HashMap<>();
			item.put("text", "确定");
			item.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ok();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			moreMenuList.add(item);
			createMoreMenu(moreMenuList);
		}

		// With no cached groups, only a log line is written and the id-0 group stays shown.
		if(app.contactsGroups.size()<1){
			Utility.DebugMsg("获取外部联系人分组");
		}else{
			// The cached groups are shared app-wide, so they are collapsed here before use.
			outGroupElements.clear();
			outGroupElements.addAll(app.contactsGroups);
			for(ContactsElement item : outGroupElements){
				item.setExpanded(false);
			}
			outAdapter.notifyDataSetChanged();
		}
		if(app.contactsUsers.size()<1){
			Utility.DebugMsg("获取当前用户的所有外部联系人");
		}else{
			// Holds the same objects as app.contactsUsers, which is why goBack clears their
			// checked flags.
			outUsersData.clear();
			outUsersData.addAll(app.contactsUsers);
		}
	}
	public void scrollSelected(){
		// Scrolls the selected strip to its last entry.
		recyclerSelected.scrollToPosition(selectedElements.size()-1);
	}

	private void initSearchEdit(){
		final EditText editSearch = (EditText) this.findViewById(R.id.et_search);
		Drawable searchable = getResources().getDrawable(android.R.drawable.ic_search_category_default);
		// Shrinks the search icon to half its minimum size by integer division, e.g. 48 becomes
		// 48-24 = 24; the clear icon below keeps two thirds, 48-16 = 32.
		searchable.setBounds(0, 0, searchable.getMinimumWidth()-searchable.getMinimumWidth()/2,searchable.getMinimumHeight()-searchable.getMinimumHeight()/2);
		final Drawable deleteable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		deleteable.setBounds(0, 0, deleteable.getMinimumWidth()-deleteable.getMinimumWidth()/3,deleteable.getMinimumHeight()-deleteable.getMinimumHeight()/3);
		editSearch.setCompoundDrawables(searchable, null, null, null);

		editSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Blank or whitespace-only text clears the results and brings the tree back.
				// Otherwise the clear icon is shown, the search panel replaces the tree and the
				// untrimmed text is searched.
				if(editSearch.getText().toString().trim().equals("")){
					editSearch.setCompoundDrawables(searchable, null, null, null);
					search(null);
					lineSearch.setVisibility(View.GONE);
					scrollView.setVisibility(View.VISIBLE);
				}else{
					editSearch.setCompoundDrawables(searchable, null, deleteable, null);
					scrollView.setVisibility(View.GONE);
					lineSearch.setVisibility(View.VISIBLE);
					search(editSearch.getText().toString());
				}
			}
		});

		//点击右侧清除图标时清空输入
		editSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On finger-up, a touch within the clear icon's width of the field's right edge
				// empties the text; afterTextChanged then restores the tree view.
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(editSearch.getCompoundDrawables()[2]!=null){
						if(event.getRawX() >= (editSearch.getRight() - editSearch.getCompoundDrawables()[2].getBounds().width())){
							editSearch.setText("");
							return true;
						}
					}
				}
				return false;
			}
		});
	}

	/**
	 * Rebuilds searchElements from elementsData; a null or empty condition leaves the list empty
	 * and just refreshes the adapter.
	 */
	private void search(String cond){
		searchElements.clear();
		if(!TextUtils.isEmpty(cond)){
			cond = cond.toLowerCase();
			for(Element e : elementsData){
				if(!e.getType().equals("user")) continue;
				String uid = "" + e.getId();
				// Skips the current user unless showSelf is set, then any id listed in
				// hiddenUsers.
				if(!showSelf && uid.equals(app.getCurrentUser(false).getUser_id().toString())) continue;
				HashMap<String,Object> user = (HashMap<String,Object>)users.get(uid);
				boolean matchSelf = !showSelf && uid.equals(app.getCurrentUser(false).getUser_id().toString());
				if(hiddenUsers!=null && !matchSelf){
					for(Object ul : hiddenUsers){
						if(uid.toString().equals(ul.toString())){//被隐藏了
							matchSelf = true;
						}
					}
					if(matchSelf) continue;
				}
				//检测能否看此人
				boolean canLook = currentUser.getLook_all()==1;
				if(!canLook){
					for(Object u2 : canLookUsers){ //允许查看的领导列表
						if(u2.toString().equals(uid)){
							canLook = true;
							break;
						}
					}
				}
				boolean matchDep = false;
				if(!canLook){
					Object[] deps2 = (Object[])user.get("deps"); //此人所在部门
					for(Object d : canLookDeps){
						for(Object d2 : deps2){
							if(d.toString().equals(d2.toString())){
								matchDep = true;
								break;
							}
						}
						if(matchDep) break;
					}
					if(matchDep){
						canLook = true;
					}
				}
				if(!canLook) continue;
				String name = user.get("name").toString();
				int sex = Integer.parseInt(user.get("sex").toString());
				int head_id = Integer.parseInt(user.get("head_id").toString());
				// A fresh level-0 copy that takes its checked flag from the tree element, so the
				// result list shows the current selection.
				Element ele = new Element("user", name, 0, Integer.parseInt(uid), 0, false,false, sex,head_id);
				ele.setIsChecked(e.isChecked());
				// Matching order: case-insensitive name substring, then the cc field, then the fc
				// field only when the condition has at least two characters. cond is lowercased
				// but cc and fc are not, e.g. "li" matches a name "Lily".
				if(name.toLowerCase().indexOf(cond)>-1){
					searchElements.add(ele);
				}else{
					if(user.containsKey("cc")
							&& user.get("cc").toString().indexOf(cond)>-1){
						searchElements.add(ele);
					}else{
						if(cond.length()>1
								&& user.containsKey("fc")
								&& user.get("fc").toString().indexOf(cond)>-1){
							searchElements.add(ele);
						}
					}
				}
			}
		}
		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds elementsData depth-first: each visible department whose parent_id equals pDepId is
	 * added at this level, then its visible users at level+1, then its own children by recursion.
	 * Departments the user cannot see are skipped with their whole subtree, so a visible child
	 * under a hidden parent never appears. Sibling order follows HashMap key order.
	 */
	private void addDep(HashMap<String,Object> deps,HashMap<String,Object> users,String pDepId, int level) throws Exception {
		for(String depId : deps.keySet()){
			//检测能否看此部门
			boolean canLook = currentUser.getLook_all()==1;
			if(!canLook){
				for(Object d : canLookDeps){
					if(d.toString().equals(depId)){
						canLook = true;
						break;
					}
				}
			}
			if(!canLook) continue;
			HashMap<String,Object> dep = (HashMap<String,Object>)deps.get(depId);
			if(dep.get("parent_id").toString().equals(pDepId)){
				String name = dep.get("name").toString();
				Object[] subDeps = (Object[])dep.get("subDeps");
				Object[] childUsers = (Object[])dep.get("users");
				// isParent counts subDeps and users before visibility filtering, so it can be true
				// for a department that ends up with no visible rows.
				boolean isParent = (subDeps.length>0 || childUsers.length>0);
				Element d = new Element("dep", name, level, Integer.parseInt(depId), Integer.parseInt(pDepId),isParent,false,0,0);
				elementsData.add(d);
				// Only top-level departments go into the root list; deeper rows are reached
				// through elementsData.
				if(pDepId.equals("0")){
					elements.add(d);
				}
				//加人
				for(Object uid : childUsers){
					boolean matchSelf = !showSelf && uid.toString().equals(app.getCurrentUser(false).getUser_id().toString());
					if(matchSelf) continue;
					if(hiddenUsers!=null && !matchSelf){
						for(Object ul : hiddenUsers){
							if(uid.toString().equals(ul.toString())){//被隐藏了
								matchSelf = true;
							}
						}
						if(matchSelf) continue;
					}
					//检测能否看此人
					canLook = currentUser.getLook_all()==1;
					if(!canLook){
						for(Object u : canLookUsers){
							if(u.toString().equals(uid.toString())){
								canLook = true;
								break;
							}
						}
					}
					if(!canLook){
						for(Object d2 : canLookDeps){
							if(d2.toString().equals(depId)){
								canLook = true;
								break;
							}
						}
					}
					if(!canLook) continue;
					HashMap<String,Object> user = (HashMap<String,Object>)users.get(uid.toString());
					name = user.get("name").toString();
					int sex = Integer.parseInt(user.get("sex").toString());
					int head_id = Integer.parseInt(user.get("head_id").toString());
					Element u = new Element("user", name, level+1, Integer.parseInt(uid.toString()), Integer.parseInt(depId),false,false,sex,head_id);
					elementsData.add(u);
				}

				addDep(deps,users,depId,level+1);
			}
		}
	}

	/**
	 * Clears and rebuilds both lists, so it can be rerun when the org changes; it does not restore
	 * checked flags.
	 */
	private void initData(){
		deps = (HashMap<String,Object>)app.getOrg().get("deps");
		users = (HashMap<String,Object>)app.getOrg().get("users");
		hiddenUsers = (Object[])app.getOrg().get("hiddenUsers");

		elements.clear();
		elementsData.clear();

		//能查看部门的列表
		canLookDeps = new ArrayList();
		//能查看人的列表
		canLookUsers = new ArrayList();
		//自己能看
		HashMap currentUserInfo = (HashMap) users.get(currentUser.getUser_id().toString());
		// Own and same-bureau departments need the current user's entry in users; without it only
		// the under and leader lists apply.
		if(currentUserInfo!=null){
			Object[] myDeps = (Object[])currentUserInfo.get("deps");
			ArrayList deps = new ArrayList();
			for(Object item : myDeps) deps.add(item);
			//本局其他处室
			if(currentUser.getLook_self_bureau()==1){
				// A failure here is only printed, leaving the bureau departments out of
				// canLookDeps.
				try {
					ArrayList addDeps = getBureauDeps(myDeps);
					canLookDeps.addAll(addDeps);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			//本部门
			if(currentUser.getLook_self_dep()==1){
				canLookDeps.addAll(deps);
			}
		}

		//下属部门能看
		if(currentUser.getLook_under()==1){
			int[] under = currentUser.getUnder();
			ArrayList underDeps = new ArrayList();
			for(int item : under) underDeps.add(item);
			canLookDeps.addAll(underDeps);
		}
		//领导能看
		if(currentUser.getLook_leader()==1){
			int[] leader = currentUser.getLeader();
			ArrayList ls = new ArrayList();
			for(int item : leader) ls.add(item);
			canLookUsers.addAll(ls);
		}
		try {
			// Exceptions from a malformed org map are printed, and whatever rows were added before
			// the failure stay in the lists.
			addDep(deps,users,"0",0);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * For each starting department, walks up the parent chain to root, collecting each ancestor
	 * and that ancestor's subDeps except the starting department. With 7 under 3 under 1 under 0,
	 * 3 having subDeps [7,8] and 1 having [3,4], the result is ["3",8,"1",3,4]; duplicates are
	 * kept and a top-level start adds nothing.
	 */
	private ArrayList getBureauDeps(Object[] custom) throws Exception{
		ArrayList ret = new ArrayList();
		for(Object depId : custom){
			HashMap<String,Object> dep = (HashMap<String,Object>)deps.get(depId.toString());
			String parent_id = dep.get("parent_id").toString();
			while(! parent_id.equals("0")){
				dep = (HashMap<String,Object>)deps.get(parent_id);
				//记入上级部门
				ret.add(parent_id);
				//将上级部门的子部门都记入
				Object[] children = (Object[])dep.get("subDeps");
				for(Object bef : children){
					//不包括自己
					if(!bef.toString().equals(depId.toString())){
						ret.add(bef);
					}
				}
				//继续上一级
				dep = (HashMap<String,Object>)deps.get(parent_id);
				parent_id = dep.get("parent_id").toString();
			}
		}
		return ret;
	}

	public void onOrgStructChange(){
		// Returns early if called before onCreate has built the lists and the tree adapter.
		if(elements==null || elementsData==null || treeViewAdapter==null) return;
		initData();
		treeViewAdapter.notifyDataSetChanged();
	}


	@Override
	public void createMoreMenu(List<Map<String, Object>> moreMenuList) {
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectMailContactsActivity.this.onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		if(moreMenuList.size()==0){
			return;
		}else if(moreMenuList.size()==1){
			HashMap<String,Object> item = (HashMap<String,Object>)moreMenuList.get(0);
			Integer img = (Integer) item.get("img");
			if(img==null){
				btnMore.setText(item.get("text").toString());
				btnMore.setCompoundDrawables(null,null,null, null);
			}else{
				btnMore.setText("");
				Drawable drawable = getResources().getDrawable(img);
				drawable.setBounds(0,0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				btnMore.setCompoundDrawables(null,null, drawable,null);
			}
			btnMore.setOnClickListener((View.OnClickListener) item.get("onClick"));
			btnMore.setVisibility(View.VISIBLE);
		}else{
			//包含多个条目的话，显示弹出的下拉列表窗口
			LayoutInflater mLayoutInflater = LayoutInflater.from(getApplicationContext());
			View popView = mLayoutInflater.inflate(R.layout.popupwindow_moremenu, null);
			ListView listView = (ListView) popView.findViewById(R.id.list_moremenu);
			// Kept in a field so the popup's item listener can look an entry up by position.
			this.moreMenuList = moreMenuList;
			SimpleAdapter simpleAdapter = new SimpleAdapter(
					this,
					this.moreMenuList,
					R.layout.listview_moremenu,
					new String[] { "img", "text" },
					new int[] { R.id.img_mormenu,R.id.txt_mormenu }
			);
			listView.setAdapter(simpleAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Map<String,Object> item = SelectMailContactsActivity.this.moreMenuList.get(position);
					View.OnClickListener onClick = (View.OnClickListener) item.get("onClick");
					onClick.onClick(view);
					// Dismisses only if the item's action did not finish the activity, e.g. after
					// ok().
					if(SelectMailContactsActivity.this!=null && !SelectMailContactsActivity.this.isFinishing()){
						popMoreMenu.dismiss();
					}
				}
			});
			// popMoreMenu is only assigned here; in the other branches the button is either
			// invisible or has its listener replaced, so onToolButtonClick never reaches it unset
			// through this button.
			popMoreMenu = new PopupWindow(popView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}
	List<Map<String, Object>> moreMenuList;
	PopupWindow popMoreMenu;

	/**
	 * Builds "in" from selectedElements: the ids joined by commas, e.g. "12,34", or with forWeb a
	 * bracketed list of {id,name,email} entries for users in the users map that have an email.
	 * "out" brackets every checked external user the same way. The leading comma is stripped, and
	 * an empty selection gives "" rather than "[]".
	 */
	public void ok() throws Exception{
		String inList = "";
		for(Element ele : selectedElements){
			if(forWeb){
				if(users.containsKey(""+ele.getId())) {
					HashMap<String,Object> user = (HashMap<String,Object>) users.get(""+ele.getId());
					if(user.get("email") == null) continue;
					String email = user.get("email").toString();
					inList += ",{id:" + ele.getId() + ",name:'" + ele.getContentText() + "',email:'"+email+"'}";
				}
			}else {
				inList += "," + ele.getId();
			}
		}
		if(!inList.equals("")){
			inList = inList.substring(1);
			if(forWeb) {
				inList = "[" + inList + "]";
			}
		}
		String outList = "";
		for(ContactsElement a : outUsersData){
			if(a.isChecked()) {
				outList += ",{id:"+a.getId()+",name:'"+a.getName()+"',email:'"+a.getEmail()+"'}";
			}
		}
		if(!outList.equals("")){
			outList = "[" + outList.substring(1) + "]";
		}
		Intent data = new Intent();
		// type is returned so the caller knows which recipient field the lists belong to.
		data.putExtra("type",type);
		data.putExtra("in",inList);
		data.putExtra("out",outList);
		setResult(Activity.RESULT_OK, data);
		goBack();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackKey() {
		// Back leaves without setting a result, but still resets the shared external-contact
		// flags.
		goBack();
	}
	private void goBack(){
		// These cached objects are shared with outGroupElements and outUsersData, so expanded and
		// checked flags are cleared for the next opening.
		for(ContactsElement item : app.contactsGroups){
			item.setExpanded(false);
		}
		for(ContactsElement item : app.contactsUsers){
			item.setIsChecked(false);
		}
		finish();
	}

	public void onToolButtonClick(View toolButton){
		if(toolButton.getId()== R.id.btn_back){
			goBack();
		}else if(toolButton.getId()== R.id.btn_more){
			popMoreMenu.showAsDropDown(toolButton, 0, 0);
		}
	}
}
