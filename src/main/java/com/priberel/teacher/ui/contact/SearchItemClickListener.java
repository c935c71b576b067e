/*
 * Opens ViewUserActivity when a "user" row is tapped, passing the element's id as the "userid"
 * extra; rows of other types are ignored. The launch casts the clicked view's context to Activity
 * and uses request code 1002, so the result returns to that activity.
 */
package com.priberel.teacher.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.photoselector.util.CommonUtils;

public class SearchItemClickListener implements AdapterView.OnItemClickListener {

	private SearchAdapter searchAdapter;
	
	public SearchItemClickListener(SearchAdapter searchAdapter)
	{
		this.searchAdapter = searchAdapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Element element = (Element)searchAdapter.getItem(position);
		
		if(element.getType().equals("user"))
		{
			Intent intent = new Intent();
			intent.setClass(view.getContext(), ViewUserActivity.class);
        	intent.putExtra("userid", element.getId());
			CommonUtils.launchActivityForResult((Activity) view.getContext(), intent, 1002);
		}
	}
}
