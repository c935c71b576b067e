/*
 * Opens the chat for a tapped group and closes the group list screen. The element's display type
 * becomes the chat type. Personal groups use their itemType, the department and system labels map
 * to dep and role, and any other type passes through unchanged.
 */
package com.priberel.teacher.ui.contact;

import android.view.View;
import android.widget.AdapterView;

import com.priberel.teacher.util.ApplicationHelper;

public class GroupItemClickListener implements AdapterView.OnItemClickListener {
	private GroupAdapter groupAdapter;
	private ListGroupActivity activity;
	
	public GroupItemClickListener(ListGroupActivity _activity, GroupAdapter _groupAdapter){
		this.groupAdapter = _groupAdapter;
		this.activity = _activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		GroupElement element = (GroupElement) this.groupAdapter.getItem(position);
		
		String type = element.getType();
		if (type.equals("个人群组")){
			type = element.itemType;
		} else 	if (type.equals("我的部门")){
			type = "dep";
		} else if (type.equals("系统群组")){
			type = "role";
		}
		
		int groupId = element.getId();
		
		// The group id is passed as text.
		ApplicationHelper.openChat(view.getContext(), null, type, groupId + "", element.getName(), null, null);
		
		activity.finish();
	}
}
