/*
 * Draws DataListBean rows with the delete_user_item layout for the data-list picker. The activity
 * passes the list it edits, so toggled check flags show after notifyDataSetChanged. The multi
 * flag, fixed at construction, decides whether each row's checkbox frame shows; the inner check
 * image follows the bean's check flag.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.List;

public class RenXinDataListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<DataListBean> elements;
	/**
	 * Fixed for the adapter's lifetime; it is passed once by the activity.
	 */
	private boolean isMulti;

	public RenXinDataListAdapter(Context context, List<DataListBean> elements,
			boolean isMulti) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.elements = elements;
		this.isMulti = isMulti;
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
		// Inflates and caches the four child views once per row, then reuses them through the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.delete_user_item, null);
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img);
			holder.text = (TextView) convertView.findViewById(R.id.txt);
			holder.check = (FrameLayout) convertView.findViewById(R.id.fl_checkbox);
			holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The icon is hidden on every bind, since this list shows text only.
		holder.imgIcon.setVisibility(View.GONE);
		if (isMulti) {
			holder.check.setVisibility(View.VISIBLE);
		} else {
			holder.check.setVisibility(View.GONE);
		}
		DataListBean bean = elements.get(position);
		holder.text.setText(bean.getText());
		
		// Both visibility states are set explicitly because a recycled row keeps its previous
		// row's visibility.
		if (bean.isCheck()) {
			holder.checkbox.setVisibility(View.VISIBLE);
		} else {
			holder.checkbox.setVisibility(View.GONE);
		}

		return convertView;
	}

	public static class ViewHolder {
		ImageView imgIcon;
		TextView text;
		FrameLayout check;
		ImageView checkbox;
	}
}
