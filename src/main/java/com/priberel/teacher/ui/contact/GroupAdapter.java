/*
 * Feeds a sticky-header list of groups. Each row shows a group's name, a member count with an
 * optional bracketed type label, and an optional description. Rows sharing a typeId fall under one
 * header, whose text is the element's type. The list calls getView, and the StickyListHeaders list
 * calls getHeaderId and getHeaderView; both view methods reuse recycled views through a holder
 * kept in the view's tag. The adapter reads the list given to its constructor directly, so changes
 * to that list show after notifyDataSetChanged.
 */
package com.priberel.teacher.ui.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private LayoutInflater inflater;
	private ArrayList<GroupElement> elements;
	private Context context;

	public GroupAdapter(Context context, ArrayList<GroupElement> _elements) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.elements = _elements;
	}

	@Override
	public long getHeaderId(int position) {
		// headers are grouped by the element's type id
		return elements.get(position).getTypeId();
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an element's id shifts when elements are inserted or removed
		// before it.
		return position;
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	class ViewHolder {
		public TextView tv_name;
		public TextView tv_count;
		public TextView tv_description;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listview_group, parent, false);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.tv_description = (TextView) convertView.findViewById(R.id.tv_description);
			// The holder sits in the tag so that a recycled row skips the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		GroupElement contact = elements.get(position);
		try {
			holder.tv_name.setText(contact.getName());
			// Examples: userCount 12 with typeName X gives "[X] 12人". userCount 0 with X gives
			// "[X]". An empty or null typeName gives "12人".
			String countText = contact.getUserCount() + "人";
			if (!TextUtils.isEmpty(contact.getTypeName())){
				if (contact.getUserCount() > 0){
					countText = "[" + contact.getTypeName() + "] " + countText;
				}else{
					countText = "[" + contact.getTypeName() + "]";
				}				
			}
			holder.tv_count.setText(countText);
			if (!TextUtils.isEmpty(contact.getDescription())) {
				holder.tv_description.setText(contact.getDescription());
				holder.tv_description.setVisibility(View.VISIBLE);
			}else{
				// Hiding it explicitly matters because a recycled row may still show the previous
				// group's description.
				holder.tv_description.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// An exception while binding is only printed, so the row can be returned partly
			// filled.
			e.printStackTrace();
		}
		return convertView;
	}

	class HeaderViewHolder {
		TextView text;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.listview_group_header, parent,false);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// header text is the element's type
		String headerText = elements.get(position).getType();
		holder.text.setText(headerText);
		return convertView;
	}
}
