/*
 * Adapts a list of PoiBean entries for a list view. Each row shows the point's name and address,
 * with an image shown only for checked entries. Rows are recycled through a ViewHolder kept in the
 * view's tag, so findViewById runs only when a new row is inflated. The adapter keeps the caller's
 * list itself, so changes made to that list appear after notifyDataSetChanged.
 */
package com.priberel.teacher.ui.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.List;

public class MapLocationAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<PoiBean> pois;

	public MapLocationAdapter(Context context, List<PoiBean> poiBeans) {
		this.context = context;
		pois = poiBeans;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return pois.size();
	}

	@Override
	public Object getItem(int position) {
		return pois.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.poi_location_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.tv_title = (TextView) convertView.findViewById(R.id.title);
			holder.tv_detail = (TextView) convertView.findViewById(R.id.detail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PoiBean poiBean = pois.get(position);
		holder.tv_title.setText(poiBean.getName());
		holder.tv_detail.setText(poiBean.getAddrStr());
		if (poiBean.isChecked()) {
			holder.img.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the image's space, so the row layout does not shift
			// when the check state changes.
			holder.img.setVisibility(View.INVISIBLE);
		}
		return convertView;

	}

	public static class ViewHolder {
		TextView tv_title, tv_detail;
		ImageView img;

	}

}
