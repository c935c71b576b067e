/*
 * Shows a list of RenXinFolderElement folders, each row with the folder name and an unread count
 * badge. Rows are inflated from renxin_fragment_item and recycled through a ViewHolder kept in the
 * view tag. remove deletes from the shared backing list and refreshes at once.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.List;

public class RenXinSysAdapter extends BaseAdapter {
	private Context context;

	private List<RenXinFolderElement> sysLists;

	private LayoutInflater inflater;

	public RenXinSysAdapter(Context context,
			List<RenXinFolderElement> sysLists) {
		this.context = context;
		this.sysLists = sysLists;
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return sysLists.size();
	}

	public Object getItem(int position) {
		return sysLists.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void remove(int position) {
		sysLists.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById; tag_color is looked up but
	 * left untouched by this adapter.
	 */
	public static class ViewHolder {
		View tag_color;
		TextView tv_name;
		TextView tv_unread_num;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.renxin_fragment_item, null);
			holder.tag_color = convertView.findViewById(R.id.tag_color);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_unread_num = (TextView) convertView.findViewById(R.id.tv_unread_num);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		convertView.setBackgroundResource(R.drawable.list_message_bg);
		RenXinFolderElement item = sysLists.get(position);
		holder.tv_name.setText(item.getName());
		// Counts of zero or below hide the badge with INVISIBLE rather than GONE, so the row keeps
		// its width; both branches are needed because recycled rows keep the previous badge state.
		if (item.getUnread_num() > 0) {
			holder.tv_unread_num.setVisibility(View.VISIBLE);
			holder.tv_unread_num.setText("" + item.getUnread_num());
		} else {
			holder.tv_unread_num.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
}
