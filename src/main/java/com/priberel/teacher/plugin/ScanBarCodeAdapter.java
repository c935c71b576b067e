/*
 * Turns each ScanBarBean of the list into a row showing its name and bar code, and reuses recycled
 * rows through a ViewHolder stored as the view's tag.
 */
package com.priberel.teacher.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.List;

/**
 * List of the products scanned so far in ScanBarCodeActivity: name and barcode of each. It shows
 * the caller's list, so additions appear after notifyDataSetChanged.
 */
public class ScanBarCodeAdapter extends BaseAdapter {
	private Context context;
	private List<ScanBarBean> list;

	public ScanBarCodeAdapter(Context context, List<ScanBarBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so an item's id changes when items are inserted before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// attachToRoot is false because the list attaches the row itself; parent still
			// supplies the layout params.
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_scan_barcode, parent, false);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_code = (TextView) convertView.findViewById(R.id.tv_code);
			convertView.setTag(holder);
		} else {
			// A recycled row keeps its holder, so findViewById is not repeated.
			holder = (ViewHolder) convertView.getTag();
		}
		ScanBarBean bean = list.get(position);
		holder.tv_name.setText(bean.getName());
		holder.tv_code.setText(bean.getCode());
		return convertView;
	}

	/**
	 * Static, so holders keep no reference to the adapter.
	 */
	static class ViewHolder {
		TextView tv_name;
		TextView tv_code;
	}
}
