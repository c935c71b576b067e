/*
 * Lets the user pick departments from the organisation tree in app.getOrg() and returns them to
 * the caller as the "args" result extra. onCreate reads the intent options (title, preselected
 * ids, single or multiple select, cascade to children, web output). It flattens the department map
 * into Element rows in depth-first order, ticks the preselected ids and wires up the list. A tap
 * toggles a row, optionally cascades to its descendants through selectDepAll, and in single-select
 * mode finishes at once through ok(). In multi-select mode, a long press on the more button offers
 * select all or none, and its single menu entry confirms through ok().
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectDepActivity extends BaseActivity {
	private SelectorDepAdapter depAdapter;
	private ArrayList<Element> elements;

	/**
	 * Department map keyed by id string; each value is a map read for parent_id, name and subDeps,
	 * plus code when forWeb is set.
	 */
	private HashMap<String, Object> deps;
	
	/**
	 * Comma-separated ids from the intent, ticked when the screen opens.
	 */
	private String ids;
	
	/**
	 * isSelectAll makes each toggle cascade to all descendants; isMutiSelect defaults to true;
	 * forWeb switches ok() to a bracketed list of objects.
	 */
	private boolean isSelectAll;
	boolean isMutiSelect;
	boolean forWeb;
	
	PopupWindow popMoreMenu;
	/**
	 * Read by the popup's item listener to find the onClick of the tapped entry.
	 */
	List<Map<String, Object>> moreMenuList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_selectdep);
		
		Intent intent = getIntent();
		
        String title = null;
        if (intent.hasExtra("title"))
            title = intent.getStringExtra("title");
        
        ids =intent.getStringExtra("ids");
        isMutiSelect = intent.getBooleanExtra("isMutiSelect", true);
        isSelectAll = intent.getBooleanExtra("isSelectAll", false);
        forWeb = intent.getBooleanExtra("forWeb", false);
        
		if(TextUtils.isEmpty(title))
			title = "选择部门";
		
		TextView txt_title = ((TextView)findViewById(R.id.txt_title));
		txt_title.setText(title);
		
		
		LayoutInflater inflater = this.getLayoutInflater();

        // The list must exist before initData, which clears and fills it.
        elements = new ArrayList<Element>();
        initData();

        // Each preselected id ticks the first element with that id, and ids missing from the tree
        // are ignored; for example, "3,7" ticks elements 3 and 7.
        if(!TextUtils.isEmpty(ids))
        {
        	String[] sids = ids.split(",");
        	for(String s : sids)
        	{
        		for (Element element : elements) {
					if(element.getId() == Integer.parseInt(s))
					{
						element.setIsChecked(true);
						break;
					}
				}
        	}
        }
        
        ListView treeview = (ListView)findViewById(R.id.treeview);
        depAdapter = new SelectorDepAdapter(elements, inflater);
        treeview.setAdapter(depAdapter);
        treeview.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Element element = (Element)depAdapter.getItem(position);
				
				// The toggle happens first, so the cascade and the single-select sweep both see
				// the new state.
				element.setIsChecked(!element.isChecked());
				
				depAdapter.notifyDataSetChanged();
				
				// Applies the new state to every descendant of the tapped department.
				if(isSelectAll)
					selectDepAll(element.getId(), element.isChecked());
				
				// Single-select: clears every other checked item, then returns immediately
				// through ok().
				if(!isMutiSelect)
				{
					for(Element e: elements)
					{
						if(e.getId() != element.getId() && e.isChecked())
						{
							e.setIsChecked(false);
						}
					}
					try {
						ok();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
        
        // This local list shadows the field; createMoreMenu stores it in the field only in its
        // popup branch. In single-select mode no menu is built.
        List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        Button btn_more = (Button)findViewById(R.id.btn_more);
        if(isMutiSelect)
        {
        	btn_more.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					 // Select all and select none set every flag directly and refresh once; no
					 // cascade is needed since every row is set anyway.
					 new AlertDialog.Builder(SelectDepActivity.this)
		             .setItems(new String[]{"全选","全不选"},
	              	new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch(which)
							{
								case 0:
									for (Element element:elements) {
										element.setIsChecked(true);
									}
									depAdapter.notifyDataSetChanged();
									break;
								case 1:
									for (Element element:elements) {
										element.setIsChecked(false);
									}
									depAdapter.notifyDataSetChanged();
									break;
							}
						}
					})
					.show();	        				    
					return true;
				}
			});
        	
        	// With exactly one entry and no "img", createMoreMenu turns btn_more into a text
        	// button that runs ok() directly.
        	Map<String, Object> menuitem = new HashMap<String, Object>();
    		menuitem.put("text", "确定");
    		menuitem.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ok();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
    		
    		moreMenuList.add(menuitem);
    		
    		createMoreMenu(moreMenuList);
        }
	}
	
	/**
	 * Appends each department whose parent_id equals pid, immediately followed by its own subtree,
	 * so the flat list is depth-first and level is the indent depth. Example: 1 and 3 under "0",
	 * with 2 under 1, give [1 at level 0, 2 at level 1, 3 at level 0] if the map yields 1 before
	 * 3. Siblings follow the map's iteration order. Each call scans the whole map, and departments
	 * whose parents never lead back to "0" are not added.
	 */
	private void addDep(HashMap<String, Object> deps,String pid,int level) throws Exception
	{
		Set keys = deps.keySet();

		for (Iterator i = keys.iterator(); i.hasNext();) {
			String key = (String) i.next();
			HashMap<String, Object> item = (HashMap<String, Object>) deps.get(key);
			if(!item.get("parent_id").toString().equals(pid))
				continue;
					
			String name = item.get("name").toString();
			// hasChildren comes from the length of the subDeps array, not from scanning the map.
			boolean hasChildren = ((Object[])item.get("subDeps")).length > 0 ;
			Element element = new Element("dep",name,level,Integer.parseInt(key),Integer.parseInt(pid),hasChildren,true,0,0);
			
			elements.add(element);

			addDep(deps,key,level+1);
		}
	}
	
	/**
	 * Sets checked on every element whose parent id is id, then recurses into each one so the
	 * whole subtree follows. The element with that id is skipped, and the adapter is notified once
	 * per call.
	 */
	public void selectDepAll(int id, boolean checked)
    {
    	for (Element e:elements) {
    		if(e.getId() == id)
        		continue;
        	if(e.getParendId() == id)
        	{
        		e.setIsChecked(checked);
        		
        		selectDepAll(e.getId(), checked);
        	}
		}
    	depAdapter.notifyDataSetChanged();
    }

	private void initData() {
		// app comes from BaseActivity; the "deps" entry of the org map is the department map that
		// addDep and ok() read.
		deps = (HashMap<String, Object>) app.getOrg().get("deps");

		elements.clear ();
		
		try {
			// Roots are departments whose parent_id is "0". An exception during the build is
			// printed and keeps the rows added so far.
			addDep(deps,"0",0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets up btn_more from the menu list: hidden when the list is empty, a direct text or image
	 * button for one entry, and a dropdown popup for several.
	 */
	@Override
	public void createMoreMenu(List<Map<String, Object>> moreMenuList)
	{
        final Button btnMore = (Button) findViewById(R.id.btn_more);;
		// The default click opens the popup; the one-entry branch replaces this listener with the
		// entry's own onClick.
		btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v1) {
				onToolButtonClick(btnMore);
			}
		});

		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);

		// The button stays invisible until a branch below shows it, so with no entries it is never
		// shown.
		btnMore.setVisibility(View.INVISIBLE);
		
		if(moreMenuList.size() == 0)
			return;
		else if(moreMenuList.size() == 1)
		{
			HashMap<String, Object> menu = (HashMap<String, Object>) moreMenuList.get(0);
			// img is an optional drawable resource id. setBounds is needed because
			// setCompoundDrawables draws with the bounds already set on the drawable, unlike the
			// WithIntrinsicBounds variant.
			Integer btnImg = (Integer)menu.get("img");
			if(btnImg == null)
			{
				btnMore.setText(menu.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			}
			else
			{
				btnMore.setText("");
				Drawable drawable = getResources().getDrawable(btnImg);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, drawable, null);
			}

			btnMore.setOnClickListener((View.OnClickListener) menu
					.get("onClick"));
			btnMore.setVisibility(View.VISIBLE);

		}
		else
		{
			View popView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);

	    	ListView list_moremenu = (ListView)popView.findViewById(R.id.list_moremenu);

	    	this.moreMenuList = moreMenuList;
	    			
	    	list_moremenu.setAdapter(
					new SimpleAdapter(this,
							this.moreMenuList,
							R.layout.listview_moremenu,
							new String[]{"img", "text"}, new int[]{R.id.img_mormenu,R.id.txt_mormenu}));
	    	list_moremenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
		    		((View.OnClickListener)SelectDepActivity.this.moreMenuList.get(position).get("onClick")).onClick(view);
					popMoreMenu.dismiss();
				}
			});
	    	
	    	// 创建PopupWindow浮动对话框
	    	popMoreMenu = new PopupWindow(popView,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
	    	popMoreMenu.setFocusable(true);
	    	popMoreMenu.setOutsideTouchable(true);
	    	// PopupWindow needs a background drawable for outside touches and the back key to
	    	// dismiss it.
	    	popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
	    	
	    	
	    	btnMore.setVisibility(View.VISIBLE);
		}
	}
	
	private void goBack()
    {
		this.finish();
    }
	
	public void onToolButtonClick(View v) {
		int viewID = v.getId();
		if (viewID == R.id.btn_back) {
			goBack();
		} else if (viewID == R.id.btn_more) {
			// popMoreMenu exists only after createMoreMenu ran with two or more entries.
			popMoreMenu.showAsDropDown(v,0,0);
		}
	}

	/**
	 * Builds the result from checked rows in list order, then returns it under "args" with
	 * RESULT_OK and finishes. Plain mode joins ids with commas, e.g. checked 3 and 7 give "3,7".
	 * forWeb gives objects like "[{id:3,name:'Math',code:'M01',parentId:1}]", with an empty code
	 * when the map has no entry. substring(1) drops the leading comma; with nothing checked, plain
	 * mode returns an empty string and forWeb returns "[]".
	 */
	public void ok() throws Exception
	{
		String ids = "";
		for (Element element:elements) {
       		if(element.isChecked())
       		{
       			if(forWeb)
       			{
       				String code = "";
       				if(deps.containsKey(""+element.getId()))
       				{
       					HashMap<String,Object> dept = (HashMap<String, Object>) deps.get(""+element.getId());
       					code = dept.get("code").toString();
       				}
       				ids += ",{id:" + element.getId() + ",name:'" + element.getContentText() + "',code:'" + code + "',parentId:" + element.getParendId() + "}";
       			}
       			else
       				ids += "," + element.getId();
       		}
        }
        
        if(!ids.equals(""))
        	ids = ids.substring(1);
        
       if(forWeb)
    	   ids = "["+ids+"]";
       
        Intent intent = new Intent();  
        intent.putExtra("args", ids);  
        setResult(RESULT_OK,intent);  
        finish();
	}

	@Override
	public void onBackKey() {
		// Finishing without setResult hands the caller RESULT_CANCELED.
		goBack();
	}
}
