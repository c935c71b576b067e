/*
 * Handles taps on the contact tree. A "user" row toggles its checkbox and selection, and any other
 * row that has children expands or collapses. The adapter keeps two lists: getElements() holds the
 * visible rows, and getElementsData() is the full data that children are drawn from. Check state
 * is written into the full data, while expanding and collapsing insert into or remove from the
 * visible list. The GalleryAdapter receives each element whose state changes, and in single-select
 * mode the activity's ok() is called straight after the choice.
 */
package com.priberel.teacher.ui.mail;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.contact.Element;
import com.priberel.teacher.ui.contact.GalleryAdapter;
import com.priberel.teacher.ui.contact.SelectorTreeViewAdapter;

import java.util.ArrayList;

public class SelectMailTreeItemLongClickListener implements
		AdapterView.OnItemClickListener {
	private SelectorTreeViewAdapter treeViewAdapter;
	private GalleryAdapter adapterSelected;
	private boolean isMutiSelect;
	private SelectMailContactsActivity activity;
	public SelectMailTreeItemLongClickListener(SelectorTreeViewAdapter adapter,
			GalleryAdapter adapterSelected,
			SelectMailContactsActivity activity,
			boolean isMutiSelect) {
		this.treeViewAdapter = adapter;
		this.adapterSelected = adapterSelected;
		this.activity=activity;
		this.isMutiSelect=isMutiSelect;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Element elem = (Element) treeViewAdapter.getItem(position);
		ArrayList<Element> elements = treeViewAdapter.getElements();
		ArrayList<Element> elementsData = treeViewAdapter.getElementsData();
		if (elem.getType().equals("user")){
			elem.setIsChecked(!elem.isChecked());

			CheckBox ck = (CheckBox) view.findViewById(R.id.nodeCheckbox);
			ck.setChecked(elem.isChecked());

			// update data
			for (Element one : elementsData)
				if (one.getType().equals(elem.getType())) {
					// Every entry with the same type and id is updated, like the search
					// listener.
					if (one.getId() == elem.getId()) {
						one.setIsChecked(elem.isChecked());
					}
				}
			treeViewAdapter.notifyDataSetChanged();
			adapterSelected.processElement(elem);
			if(!isMutiSelect){				
				//单选直接勾选立即反馈
				for (Element one : elementsData)
					if (one.getType().equals("user")) {
						if (one.getId() != elem.getId()){
							if(one.isChecked()){
								one.setIsChecked(false);
								adapterSelected.processElement(one);
								break;
							}
						}
					}
				try {
					activity.ok();
				} catch (Exception e) {					
					e.printStackTrace();
				}
			}
			// User rows end here, so the expand and collapse logic below never runs for them.
			return;
		}
		// Non-user rows without children are ignored.
		if (!elem.isHasChildren())
			return;

		try {
			if (elem.isExpanded()) {
				elem.setExpanded(false);
				ArrayList<Element> temp = new ArrayList<Element>();
				// Collapsing removes the run of rows after this one whose level is deeper, which
				// is all of its visible descendants. Example: elem at position 3 with level 1,
				// followed by rows of level 2, 3 and 1, removes positions 4 and 5 and stops at 6.
				for (int i = position + 1; i < elements.size(); i++) {
					if (elem.getLevel() >= elements.get(i).getLevel()) {
						break;
					}
					temp.add((Element) elements.get(i));
				}
				elements.removeAll(temp);
				treeViewAdapter.notifyDataSetChanged();
			} else {
				elem.setExpanded(true);
				int i = position + 1;
				// Expanding inserts only direct children, in the order they appear in the full
				// data. Each child is marked collapsed, so its own subtree stays hidden until that
				// child is tapped.
				for (Element one : elementsData) {
					if (one.getParendId() == elem.getId()) {
						one.setExpanded(false);
						elements.add(i, one);
						i++;
					}
				}
				treeViewAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
