package com.priberel.teacher.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.photoselector.util.CommonUtils;

import java.util.ArrayList;

/*
 * class implementing the click listener for the TreeView elements
 * Note that it is necessary to care not to take this listener on the
 * other lists than the one of the TreeView as the listener refers
 * to the data list of the TreeView.
 */

public class TreeViewItemClickListener implements AdapterView.OnItemClickListener{
	/*
	 * reference to the TreeViewAdapter of the TreeView
	 */
	private TreeViewAdapter treeViewAdapter;
	
	/**
	 * Click listener for the TreeView element.
	 */
	public TreeViewItemClickListener(TreeViewAdapter treeViewAdapter)
	{
		this.treeViewAdapter = treeViewAdapter;
	}

	/**
	 * Users open their detail screen; groups toggle between expanded and collapsed; a group
	 * without children does nothing.
	 */
	@Override
	/**
	 * Listener for the click events of the List View.
	 */
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		//# Get the reference to the clicked element.
		Element elem = (Element)(treeViewAdapter.getItem(position));
		
		ArrayList<Element> treeElements = treeViewAdapter.getElements();
		ArrayList<Element> data = treeViewAdapter.getElementsData();

		int id_ = 0;
		int level = 0;
		int parentId = 0;
		
		if (elem.getType().equals("user"))
		{
			Intent intent = new Intent();
			intent.setClass(view.getContext(), ViewUserActivity.class);
			intent.putExtra("userid", elem.getId());
			// Needs the view's context to be an Activity, since the cast here fails otherwise.
			CommonUtils.launchActivityForResult((Activity)view.getContext(), intent, 1001);
			
			return;
		}
		
		try
		{
			//# 非子目录
			if (!elem.isHasChildren())
				return;
		
			//# Identify the level and get the id of the parent node
			id_ = elem.getId();
			level = elem.getLevel();
			parentId = id_;
			
			//# If the element is expanded -> collapse it.
			if(elem.isExpanded())
			{
				//# Set the element to collapsed
				elem.setExpanded(false);
				
				//# Remove the following deeper elements up to the next one on the same or a higher level
				ArrayList<Element> markedForDelete = new ArrayList<Element>();
				// Descendants follow their parent directly and sit at a deeper level, so the scan
				// stops at the first row at the same or a shallower level.
				for(int i = position + 1; i < treeElements.size(); i++)
				{
					Element e = (Element)(treeElements.get(i));
					if(level < e.getLevel())
						markedForDelete.add(e);
					else
						break;
				}
				
				treeElements.removeAll(markedForDelete);
				
				//# Update the data in the BaseAdapter connected to the TreeView
				treeViewAdapter.notifyDataSetChanged();
				
			} else {
				// Children go in directly after the clicked row, in the order they appear in the
				// full data list.
				int index = 1;
				
				//# Expand the element
				elem.setExpanded(true);
				
				//# Gain the child elements
				//# Use the current item to gain the child elements
				for(Element e : data) {
					if(e.getParendId() == parentId)
					{
						// Children always come in collapsed, since their own descendants are not
						// added here.
						e.setExpanded(false);
						treeElements.add(position + index, e);
						index++;
					}
				}

				treeViewAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
