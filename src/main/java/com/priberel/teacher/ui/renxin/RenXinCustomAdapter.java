/*
 * Supplies list rows for a List of RenXinFolderElement. Count and items come straight from that
 * list, and each row's id is its position. Each row is inflated from renxin_fragment_item once;
 * its child views are cached in a ViewHolder stored as the view's tag. On reuse only the
 * background and the element's name are rebound.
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

public class RenXinCustomAdapter extends BaseAdapter {

	private Context context;
	private List<RenXinFolderElement> customLists;
	private LayoutInflater inflater;

	public RenXinCustomAdapter(Context context,
			List<RenXinFolderElement> customLists) {
		this.context = context;
		this.customLists = customLists;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return customLists.size();
	}

	@Override
	public Object getItem(int position) {
		return customLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// A null convertView means a fresh row; otherwise the holder saved by setTag is reused
		// instead of repeating findViewById.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = inflater.inflate(R.layout.renxin_fragment_item, null);
			vh.tag_color = convertView.findViewById(R.id.tag_color);
			vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			vh.tv_unread_num = (TextView) convertView
					.findViewById(R.id.tv_unread_num);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Reapplied on every bind, so recycled rows always get the same background.
		convertView.setBackgroundResource(R.drawable.list_message_bg);
		RenXinFolderElement fvo = customLists.get(position);
		vh.tv_name.setText(fvo.getName());
		return convertView;
	}

	/**
	 * Static so it holds no reference to the adapter; one instance per inflated row.
	 */
	public static class ViewHolder {
		View tag_color;
		TextView tv_name;
		TextView tv_unread_num;
	}
}
