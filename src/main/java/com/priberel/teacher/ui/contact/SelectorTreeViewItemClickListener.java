/*
 * Handles taps in the tree list. Tapping a user row toggles its checked state, copies it to every
 * matching entry in the full data set and passes the element to the gallery of selected users; in
 * single-select mode it then clears one other checked user and calls the activity's ok. Tapping a
 * department with children expands or collapses it by inserting or removing rows in the adapter's
 * visible list, which the adapter then redraws.
 */
package com.priberel.teacher.ui.contact;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.priberel.teacher.R;

import java.util.ArrayList;

public class SelectorTreeViewItemClickListener implements AdapterView.OnItemClickListener {

    private SelectorTreeViewAdapter treeViewAdapter;
    private GalleryAdapter adapterSelected;
    private SelectUserActivity activity;
    private boolean isMutiSelect;

    public SelectorTreeViewItemClickListener(SelectorTreeViewAdapter adapter, GalleryAdapter adapterSelected, SelectUserActivity activity, boolean isMutiSelect) {
        super();
        this.treeViewAdapter = adapter;
        this.adapterSelected = adapterSelected;
        this.activity = activity;
        this.isMutiSelect = isMutiSelect;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int index, long arg3) {
        Element element = (Element) treeViewAdapter.getItem(index);
        ArrayList<Element> elements = treeViewAdapter.getElements();
        ArrayList<Element> elementsData = treeViewAdapter.getElementsData();
        try {
            String type = element.getType();
            if (type.equals("user")) {
                element.setIsChecked(!element.isChecked());
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.nodeCheckbox);
                checkbox.setChecked(element.isChecked());

                // Every copy with the same type and id in the full data set is updated.
                for (Element elementData : elementsData) {
                    if (elementData.getType().equals(element.getType())) {
                        if (elementData.getId() == element.getId()) {
                            elementData.setIsChecked(element.isChecked());
                        }
                    }
                }
                treeViewAdapter.notifyDataSetChanged();

                adapterSelected.processElement(element);
                // In single-select mode the loop unchecks only the first other checked user it
                // finds, then stops. It runs whether the tap checked or unchecked the element.
                if (!isMutiSelect) {
                    for (Element ele : elementsData) {
                        if (ele.getType().equals("user")) {
                            if (ele.getId() != element.getId() && ele.isChecked()) {
                                ele.setIsChecked(false);
                                adapterSelected.processElement(ele);
                                break;
                            }
                        }
                    }
                    activity.ok();
                }
            } else {
                // Departments without children ignore taps.
                if (!element.isHasChildren())
                    return;

                if (element.isExpanded()) {
                    element.setExpanded(false);
                    ArrayList<Element> temp = new ArrayList<Element>();
                    // Collapsing removes the run of rows right after the department whose level is
                    // deeper, stopping at the first row at the same or a shallower level. For
                    // example, a level-1 department at index 3 followed by rows of levels 2, 3, 2,
                    // 1 loses the three deeper rows, so nested expanded subtrees go too.
                    for (int i = index + 1; i < elements.size(); i++) {
                        if (element.getLevel() < elements.get(i).getLevel())
                            temp.add(elements.get(i));
                        else
                            break;
                    }
                    elements.removeAll(temp);
                    treeViewAdapter.notifyDataSetChanged();
                } else {
                    element.setExpanded(true);
                    int k = 1;
                    // Expanding inserts only direct children, matched by getParendId, right after
                    // the department in elementsData order, each marked collapsed so its own
                    // subtree stays hidden. k is the insert offset, so children land at index+1,
                    // index+2 and so on.
                    for (Element elementData : elementsData) {
                        if (elementData.getParendId() == element.getId()) {
                            elementData.setExpanded(false);
                            elements.add(index + k, elementData);
                            k++;
                        }
                    }
                    treeViewAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            // Exceptions during the tap are printed and swallowed.
            e.printStackTrace();
        }
    }
}
