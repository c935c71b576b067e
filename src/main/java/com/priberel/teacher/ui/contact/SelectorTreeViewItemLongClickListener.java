/*
 * Offers a dialog on long press of a department that checks or unchecks all of its users at once.
 * User rows, departments without children and departments whose user list from Element.getDepUsers
 * is empty are left unhandled and return false. For the chosen action, each user in the full data
 * set whose id appears in the list gets the new checked state and is passed to the gallery of
 * selected users, then the tree redraws.
 */
package com.priberel.teacher.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public class SelectorTreeViewItemLongClickListener implements AdapterView.OnItemLongClickListener {

    private SelectorTreeViewAdapter treeViewAdapter;
    private GalleryAdapter adapterSelected;

    public SelectorTreeViewItemLongClickListener(SelectorTreeViewAdapter adapter, GalleryAdapter adapterSelected) {
        super();
        this.treeViewAdapter = adapter;
        this.adapterSelected = adapterSelected;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> av, View view, int index, long arg3) {
        Element element = (Element) treeViewAdapter.getItem(index);
        treeViewAdapter.getElements();
        final ArrayList<Element> elementsData = treeViewAdapter.getElementsData();
        String type = element.getType();
        if (type.equals("user")) {
            return false;
        } else {
            if (!element.isHasChildren())
                return false;

            String userIds = Element.getDepUsers(element.getId(), elementsData);
            if (userIds.equals("")) {
                return false;
            }

            // The first character is dropped before splitting on commas, so the list is read as
            // separator-first; for example ",3,7" becomes "3,7" and then the ids 3 and 7.
            final String finalUserIds = userIds.substring(1);

            final Context context = view.getContext();
            // first item checks every user of the department, second one unchecks them
            new AlertDialog.Builder(context).setItems(new String[] { "选中本部门", "取消本部门选中" }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String[] IDS = finalUserIds.split(",");
                    // Each user in the data set is compared against every parsed id, and
                    // Integer.parseInt runs again on each comparison.
                    for (Element element : elementsData) {
                        if (element.getType().equals("user")) {
                            boolean isFind = false;
                            for (String id : IDS) {
                                if (element.getId() == Integer.parseInt(id)) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (isFind) {
                                // which is 0 only for the first dialog item; processElement is
                                // called for every matched user in either case.
                                element.setIsChecked((which == 0) ? true : false);
                                adapterSelected.processElement(element);
                            }
                        }
                    }
                    treeViewAdapter.notifyDataSetChanged();
                }
            }).setTitle(element.getContentText()).show();
        }

        // Returning true marks the long press as consumed once the dialog is shown.
        return true;
    }
}
