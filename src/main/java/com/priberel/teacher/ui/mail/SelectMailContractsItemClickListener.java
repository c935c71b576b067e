/*
 * Handles taps on rows of the contact search results. A tap on an entry of type "user" flips its
 * checked state and copies that state to each entry in the search adapter's full data with the
 * same type and id. It then refreshes the tree adapter and hands the entry to the
 * selected-contacts gallery. Taps on other types change nothing. In single-select mode the
 * activity's ok() is called right after, so one tap both picks and confirms.
 */
package com.priberel.teacher.ui.mail;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.contact.Element;
import com.priberel.teacher.ui.contact.GalleryAdapter;
import com.priberel.teacher.ui.contact.SelectorSearchAdapter;
import com.priberel.teacher.ui.contact.SelectorTreeViewAdapter;

import java.util.ArrayList;

public class SelectMailContractsItemClickListener implements
		AdapterView.OnItemClickListener {
	private SelectorSearchAdapter searchAdapter;
	private GalleryAdapter adapterSelected;
	private SelectorTreeViewAdapter treeViewAdapter;
	private boolean isMutiSelect;
	private SelectMailContactsActivity activity;
	public SelectMailContractsItemClickListener(
			SelectorSearchAdapter searchAdapter,
			SelectorTreeViewAdapter treeViewAdapter,
			GalleryAdapter adapterSelected,
			SelectMailContactsActivity activity,
			boolean isMutiSelect
			) {
		
		this.searchAdapter = searchAdapter;
		this.treeViewAdapter = treeViewAdapter;
		this.adapterSelected = adapterSelected; 
		this.activity=activity;
		this.isMutiSelect=isMutiSelect;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			Element elem = (Element) searchAdapter.getItem(position);
			ArrayList<Element> elementsData = searchAdapter.getElementsData();
			 
			// Only "user" entries are selectable; other nodes fall through untouched. Any
			// exception, such as a failed cast of the item, is printed and swallowed by the outer
			// catch.
			if (elem.getType().equals("user")) {
				elem.setIsChecked(!elem.isChecked());

				CheckBox ck = (CheckBox) view.findViewById(R.id.nodeCheckbox);
				ck.setChecked(elem.isChecked());

				// update data
				for (Element one : elementsData)
					if (one.getType().equals(elem.getType())) {
						if (one.getId() == elem.getId())
							one.setIsChecked(elem.isChecked());
					}
				// Refreshing the tree adapter lets the tree list redraw with the changed check
				// state.
				treeViewAdapter.notifyDataSetChanged();
				adapterSelected.processElement(elem);
				// A failure inside ok() is caught separately, so it does not undo the selection
				// already passed to the gallery.
				if(!isMutiSelect){
					try {
						activity.ok();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}  
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
