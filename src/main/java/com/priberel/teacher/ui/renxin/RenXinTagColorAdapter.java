/*
 * Shows selectable tag colours from the tag_dialog layout, filling each swatch's GradientDrawable
 * with the element's colour string and showing a check mark on elements whose checked flag is set.
 * Rows are recycled through a ViewHolder stored in the view tag.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.priberel.teacher.R;

import java.util.List;

public class RenXinTagColorAdapter extends BaseAdapter {
	private Context context;

	private List<RenXinFolderElement> tagColorLists;

	public RenXinTagColorAdapter(Context context,
			List<RenXinFolderElement> tagColorLists) {
		this.context = context;
		this.tagColorLists = tagColorLists;
	}

	public int getCount() {
		return tagColorLists.size();
	}

	public Object getItem(int position) {
		return tagColorLists.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		View tag_color;
		ImageView check;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated against the parent without attaching, so the layout params from the XML
			// take effect.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.tag_dialog, parent, false);

			holder.tag_color = convertView.findViewById(R.id.tag_color);
			holder.check = (ImageView) convertView.findViewById(R.id.check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RenXinFolderElement item = tagColorLists.get(position);

		// Only formats accepted by Color.parseColor work here; a bad string is printed and the
		// swatch keeps its previous colour, while the check mark below is still updated.
		try {
			GradientDrawable myGrad = (GradientDrawable) (holder.tag_color
					.getBackground());
			myGrad.setColor(Color.parseColor(item.getColor()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (item.isChecked()) {
			holder.check.setVisibility(View.VISIBLE);
		} else {
			holder.check.setVisibility(View.GONE);
		}

		return convertView;
	}
}
