/*
 * Handles taps on search results. Tapping a user row flips its checked state, mirrors the new
 * state onto every entry in the search adapter's elementsData with the same type and id, and
 * refreshes the tree adapter. It then passes the element to the gallery of selected users. In
 * single-select mode the tap also finishes the selection through the activity's ok method, and
 * taps on non-user rows do nothing.
 */
package com.priberel.teacher.ui.contact;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.priberel.teacher.R;

import java.util.ArrayList;

public class SelectorSearchItemClickListener implements AdapterView.OnItemClickListener {

    private SelectorSearchAdapter searchAdapter;
    private SelectorTreeViewAdapter treeViewAdapter;
    private GalleryAdapter adapterSelected;
    private SelectUserActivity activity;
    private boolean isMutiSelect;

    public SelectorSearchItemClickListener(SelectorSearchAdapter searchAdapter, SelectorTreeViewAdapter treeViewAdapter,
                                           GalleryAdapter adapterSelected, SelectUserActivity activity, boolean isMutiSelect) {
        super();
        this.searchAdapter = searchAdapter;
        this.treeViewAdapter = treeViewAdapter;
        this.adapterSelected = adapterSelected;
        this.activity = activity;
        this.isMutiSelect = isMutiSelect;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int index, long id) {
        Element element = (Element) searchAdapter.getItem(index);
        ArrayList<Element> elementsData = searchAdapter.getElementsData();
        if (element.getType().equals("user")) {
            element.setIsChecked(!element.isChecked());
            // The tapped row's checkbox is set directly, since only the tree adapter is told to
            // refresh below.
            CheckBox checkbox = (CheckBox) view.findViewById(R.id.nodeCheckbox);
            checkbox.setChecked(element.isChecked());

            for (Element elementData : elementsData) {
                if (elementData.getType().equals(element.getType())) {
                    if (elementData.getId() == element.getId()) {
                        elementData.setIsChecked(element.isChecked());
                    }
                }
            }
            treeViewAdapter.notifyDataSetChanged();

            adapterSelected.processElement(element);

            if (!isMutiSelect) {
                // Any exception from ok is printed and swallowed, leaving the screen open.
                try {
                    activity.ok();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
