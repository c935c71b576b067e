/*
 * Binds each Curricula to a row showing its thumbnail, name and description. It keeps the list
 * reference it is given, so changes the caller makes to that list appear after
 * notifyDataSetChanged.
 */
package com.priberel.teacher.ui.qiaoma.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.qiaoma.bean.Curricula;
import com.priberel.teacher.util.Utility;

import java.util.List;

public class CurriculaListAdapter extends BaseAdapter {

	private List<Curricula> elements;

	private Context context;

	private LayoutInflater inflate;

	public CurriculaListAdapter(Context context, List<Curricula> elements) {

		super();
		this.context = context;
		this.elements = elements;
		inflate = LayoutInflater.from(context);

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

		// The row id is simply the position, so it changes whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// Recycled rows reuse the child views cached in their ViewHolder tag instead of looking
		// them up again.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflate.inflate(R.layout.item_list_curricula, null);

			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.thumbnail);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.desc = (TextView) convertView.findViewById(R.id.desc);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every bind, so recycled rows always get the same background.
		convertView.setBackgroundResource(R.drawable.list_message_bg);

		Curricula cur = elements.get(position);

		try {
			// The default image is shown unless the thumbnail string exists, is at most 1,048,576
			// characters long and decodes to a non-null bitmap.
			if (cur.getThumbnail() != null) {
				// 过滤超过1M的缩略图
				if (cur.getThumbnail().length() > 1024 * 1024) {
					holder.thumbnail.setImageResource(R.drawable.default_image);
				} else {
					Bitmap bmp = Utility.stringtoBitmap(cur.getThumbnail());

					if (bmp != null) {
						holder.thumbnail.setImageBitmap(bmp);
					} else {
						holder.thumbnail
								.setImageResource(R.drawable.default_image);
					}

				}
			} else {
				holder.thumbnail.setImageResource(R.drawable.default_image);

			}

			holder.name.setText(cur.getName());

			// An empty description is written out explicitly so a recycled row does not keep the
			// previous row's text.
			if (!TextUtils.isEmpty(cur.getDesc())) {
				holder.desc.setText(cur.getDesc());
			} else {
				holder.desc.setText("");
			}
		} catch (Exception e) {
			// An exception leaves this row partly bound, but the view is still returned.
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {

		TextView name;
		TextView desc;

		ImageView thumbnail;

	}

}
