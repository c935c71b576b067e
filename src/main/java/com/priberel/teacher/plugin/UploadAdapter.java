/*
 * Shows upload entries as rows with a name and a progress bar, reusing row views through a
 * ViewHolder. The list starts empty and is replaced as a whole by setData. getItem(String) finds
 * an entry by its code, so a caller can look up and update a single upload's entry.
 */
package com.priberel.teacher.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class UploadAdapter extends BaseAdapter {

	private List<UploadElement> elements;
	private Context context;

	public UploadAdapter(Context context) {
		this.context = context;
		elements = new ArrayList<UploadElement>();
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public UploadElement getItem(int position) {
		return elements.get(position);
	}

	/**
	 * Linear scan that returns the first entry whose code equals the argument, or null when none
	 * matches or the list is empty.
	 */
	public UploadElement getItem(String code) {
		UploadElement element = null;
		for (UploadElement model : elements) {
			if (model.getCode().equals(code)) {
				element = model;
				break;
			}
		}
		return element;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		private TextView tv_name;
		private ProgressBar pb_transferred;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated with the parent for layout parameters but not attached, as the list view
			// attaches rows itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.upload_item, parent,
					false);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Utility.GetApplication(context);

		UploadElement element = getItem(position);

		viewHolder.tv_name.setText(element.getName());
		viewHolder.pb_transferred.setVisibility(View.VISIBLE);
		// The bar is made visible on every bind because a reused row keeps whatever state it had
		// before.
		viewHolder.pb_transferred.setProgress(element.getProgress());
		return convertView;
	}

	public void setData(List<UploadElement> list) {
		// Keeps the given list itself, not a copy, and getData returns that same instance.
		elements = list;
	}

	public List<UploadElement> getData() {
		return elements;
	}
}
