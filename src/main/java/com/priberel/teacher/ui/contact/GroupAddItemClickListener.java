/*
 * Handles taps in the participant grid and keeps its control cells in place. The list is expected
 * to end with a btnDel cell, with a btnAdd cell just before it except in delete mode. Tapping
 * btnAdd opens the user selector with the current member ids, and tapping btnDel toggles delete
 * mode. Tapping a user removes it in delete mode and otherwise opens that user's profile.
 */
package com.priberel.teacher.ui.contact;

import android.view.View;
import android.widget.AdapterView;

import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.Utility;

public class GroupAddItemClickListener implements AdapterView.OnItemClickListener {
	private GroupAddAdapter adapter;

	public GroupAddItemClickListener(GroupAddAdapter _adapter) {
		adapter = _adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Element element = (Element) adapter.getItem(position);
		if (element.getType().equals("btnAdd")) {
			// Ids 5 and 9 build ",5,9", and cutting the leading comma gives "5,9". With no users
			// the string stays empty.
			String userIds = "";
			for (Element e : adapter.getElements()) {
				if (e.getType().equals("user"))
					userIds += "," + e.getId();
			}
			if (!userIds.equals("")) {
				userIds = userIds.substring(1);
			}
			ApplicationHelper.openUserSelector(view.getContext(), "添加成员",
					userIds, null, false, false, 1000);
		} else if (element.getType().equals("btnDel")) {
			if (adapter.delMode) {
				adapter.delMode = false;
				// Leaving delete mode puts a fresh btnAdd back just before the trailing btnDel.
				adapter.getElements().add(
						adapter.getCount() - 1,
						new Element("btnAdd", "", 0, 0, 0, false, false, 0, 0));
				adapter.notifyDataSetChanged();
			} else {
				// More than two cells means at least one user besides the two buttons. Entering
				// delete mode drops the btnAdd cell at count minus 2.
				if (adapter.getCount() > 2) {
					adapter.delMode = true;
					adapter.getElements().remove(adapter.getCount() - 2);
					adapter.notifyDataSetChanged();
				}
			}
		} else if (element.getType().equals("user")) {
			if (adapter.delMode) { // 删除
				if (element.getId() == Utility.GetApplication(view.getContext())
						.getCurrentUser(false).getUser_id()) {
					ApplicationHelper.toastShort(view.getContext(), "您不能删除自己");
					return;
				}
				// In delete mode the list holds only users and btnDel, so a size of 4 means three
				// users. The removal is refused so that at least three stay.
				if (adapter.getElements().size() <= 4) {
					ApplicationHelper.toastShort(view.getContext(), "至少保留3个参与者");
					return;
				}
				adapter.getElements().remove(element);
				adapter.notifyDataSetChanged();
			} else { // 查看
				ApplicationHelper.viewUser(view.getContext(), element.getId());
			}
		}
	}

}
