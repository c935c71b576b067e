/*
 * Handles a tap on a user search result. If the tapped user's id is a key in the organisation's
 * "friends" map, the user's profile opens through ApplicationHelper.viewUser. Otherwise
 * ViewFriendUserActivity starts in "apply" mode with that user id.
 */
package com.priberel.teacher.ui.contact;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.Utility;

import java.util.HashMap;

public class FinderItemClickListener implements AdapterView.OnItemClickListener {
    private FinderAdapter finderAdapter;
    private FindUserActivity act;

    public FinderItemClickListener(FinderAdapter finderAdapter,
                                   FindUserActivity act) {
        this.finderAdapter = finderAdapter;
        this.act = act;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The friends map is keyed by the id as a string, hence the + "" before the lookup; a
        // missing "friends" entry counts as not a friend.
        FriendElement element = (FriendElement) finderAdapter.getItem(position);
        if (Utility.GetApplication(act).getOrg().containsKey("friends")
                && ((HashMap<String, String>) Utility.GetApplication(act)
                .getOrg().get("friends")).containsKey(element.getId()
                + ""))
            ApplicationHelper.viewUser(view.getContext(), element.getId());
        else {
            Intent intent = new Intent();
            intent.setClass(act, ViewFriendUserActivity.class);
            intent.putExtra("userid", element.getId());
            intent.putExtra("mode", "apply");
            this.act.startActivity(intent);
        }
    }
}
