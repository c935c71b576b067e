/*
 * Renders a flat list of Element entries as tree rows for a list view, reusing row views through a
 * ViewHolder kept in each row's tag. Each row's left padding grows with the element's level and
 * depends on whether its type is "dep", and its icon and text color show whether the node has
 * children and is expanded. Rows of type "user" get a checkbox bound to the element's checked
 * state. Two caller-set flags change the drawing: isSearch drops the level-based indent, and
 * isOnlyDep swaps the disclosure icon for a checkbox on non-user rows.
 */
package com.priberel.teacher.plugin;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.contact.Element;
import com.priberel.teacher.util.DensityHelper;

import java.util.List;

public class TreeDataAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Stored as given, not copied, so changes the caller makes to this list show up in getCount
	 * and getView.
	 */
	private List<Element> elements;
	private LayoutInflater inflater;
	/**
	 * Indent step in dip per tree level; the constructor sets it to 10.
	 */
	private int indentionBase;
	private boolean isOnlyDep;
	private boolean isSearch;
	
	public TreeDataAdapter(Context context, List<Element> elements) {
		this.context = context;
		this.elements = elements;
		inflater = LayoutInflater.from(this.context);
		indentionBase = 10;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so the row's root layout parameters from XML are not
			// applied here.
			convertView = inflater.inflate(R.layout.treedata_item, null);
			holder.disclosureImg = (ImageView) convertView.findViewById(R.id.nodeImage);
			holder.contentText = (TextView) convertView.findViewById(R.id.nodeText);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.nodeCheckbox);
			holder.rl_contact = (RelativeLayout)convertView.findViewById(R.id.rl_contact);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try
		{
			Element element = elements.get(position);
			int level = element.getLevel();
			// Default indent of 10 dip, kept unchanged in search mode so all results line up flat.
			float scale=10;
			if(!isSearch)
			{
				// Departments indent by 10*(level+1) at level 0 and by 10*(level+2) otherwise;
				// other types indent by 10*(level+2) at level 1 and by 10*(level+3) otherwise. For
				// example, a dep at level 2 gets 40 dip and a user at level 2 gets 50 dip.
				if(element.getType().equals("dep"))
				{
					if(level==0)
						scale=indentionBase*(level+1);
					else 
						scale=indentionBase*(level+2);
				}
				else 
				{
					if(level==1)
						scale=indentionBase*(level+2);
					else
						scale=indentionBase*(level+3);
				}
			}
			// Only the left padding changes; the other three sides are read back from the view so
			// its layout values are kept.
			holder.rl_contact.setPadding(
					DensityHelper.dip2px(convertView.getContext(), scale),
					holder.rl_contact.getPaddingTop(),
					holder.rl_contact.getPaddingRight(),
					holder.rl_contact.getPaddingBottom());
			holder.contentText.setText(element.getContentText());
			// A reused view may still carry the 0.5 alpha of a childless row, so full opacity is
			// restored before binding.
			holder.disclosureImg.setAlpha(1.0f);
			// The checkbox is hidden by default; it becomes visible again only for user rows or in
			// department-only mode.
			holder.checkBox.setVisibility(View.GONE);
			
			// 作出区分
			if(element.getType().equals("user"))
			{
				holder.contentText.setTextSize(16.0f);
				holder.contentText.setTextColor(Color.parseColor("#555555"));
				holder.disclosureImg.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(element.isChecked());
			}
			else
			{
				holder.disclosureImg.setVisibility(View.VISIBLE);
				// Collapsed parents show plus, expanded parents show minus with darker text, and
				// leaf nodes show a faded plus with the lightest text.
				if( element.isHasChildren() && !element.isExpanded())
				{
					holder.disclosureImg.setImageResource(R.drawable.plus);
					holder.contentText.setTextColor(Color.parseColor("#777777"));
				}
				else if (element.isHasChildren() && element.isExpanded())
				{
					holder.disclosureImg.setImageResource(R.drawable.minus);
					holder.contentText.setTextColor(Color.parseColor("#252525"));
				}
				else if (!element.isHasChildren())
				{   
					holder.disclosureImg.setImageResource(R.drawable.plus);
			        holder.disclosureImg.setAlpha(0.5f);//半透明
					holder.contentText.setTextColor(Color.parseColor("#a9a9a9"));
				}
				holder.contentText.setTextSize(14.0f);
				// In department-only mode the icon is replaced by a checkbox so departments
				// themselves can be selected.
				if(isOnlyDep)
				{
					holder.disclosureImg.setVisibility(View.GONE);
					holder.contentText.setTextSize(15.0f);
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setChecked(element.isChecked());
				}
				else
				{
					holder.checkBox.setVisibility(View.GONE);
					holder.disclosureImg.setVisibility(View.VISIBLE);
				}
			}
		}
		catch(Exception exc)
		{
			// Any failure while binding is only printed, and the row is returned partly bound.
			exc.printStackTrace();
		}
		return convertView;
	}
	
	public void setIsOnlyDep(boolean isOnlyDep)
	{
		this.isOnlyDep=isOnlyDep;
	}
	
	public boolean getIsOnlyDep()
	{
		return isOnlyDep;
	}

	public boolean isSearch() {
		return isSearch;
	}

	public void setSearch(boolean isSearch) {
		this.isSearch = isSearch;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		ImageView disclosureImg;
		TextView contentText;
		CheckBox checkBox;
		RelativeLayout rl_contact;
	}
}
