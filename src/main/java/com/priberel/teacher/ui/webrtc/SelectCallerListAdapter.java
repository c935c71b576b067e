/*
 * Backs the member list with the same ArrayList the activity owns, so the activity's changes to
 * its elements show after notifyDataSetChanged. Row views are recycled through a ViewHolder stored
 * in each view's tag. The current user's row always shows a ticked box. Other rows show a ticked
 * icon if locked (expanded) and an empty box if not, and their box is shown only while the row is
 * checked.
 */
package com.priberel.teacher.ui.webrtc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.contact.Element;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;

public class SelectCallerListAdapter extends BaseAdapter {
	private ArrayList<Element> elements;

	private Context context;
	private LayoutInflater inflater;

	public SelectCallerListAdapter(Context c, ArrayList<Element> e) {
		context = c;
		inflater = LayoutInflater.from(c);
		// Keeps a reference to the caller's list, not a copy, so counts and items follow its later
		// changes.
		elements = e;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int i) {
		return elements.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position itself serves as the id, so ids are not stable across list changes.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// The layout is inflated only when there is no recycled view, and the child lookups are
		// cached in the holder.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.delete_user_item, null);
			holder.imgIcon = (ImageView) view.findViewById(R.id.img);
			holder.text = (TextView) view.findViewById(R.id.txt);
			holder.checkbox = (ImageView) view.findViewById(R.id.checkbox);
			holder.fl_checkbox = (FrameLayout) view.findViewById(R.id.fl_checkbox);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		Element e = elements.get(i);
		MeansApplication application = Utility.GetApplication(context);
		int userId = application.getCurrentUser(false).getUser_id();

		holder.fl_checkbox.setVisibility(View.VISIBLE);
		holder.text.setText(e.getContentText());
		// The avatar is fetched at 48x48 for every bind, including recycled rows.
		holder.imgIcon.setImageBitmap(UserHelper.getUserHeader(e.getId(), Utility.GetApplication(context), 48, 48));

		// The current user's tick is forced visible regardless of the row's checked flag.
		if (userId == e.getId()) {
			holder.checkbox.setImageResource(R.drawable.page_check_ok);
			holder.checkbox.setVisibility(View.VISIBLE);
		}else {
			if (e.isExpanded()) {
				holder.checkbox.setImageResource(R.drawable.page_check_ok);
			} else {
				holder.checkbox.setImageResource(R.drawable.page_check);
			}
			// An unchecked, unlocked row shows no box at all, so the icon set above is visible
			// only once the row is checked.
			holder.checkbox.setVisibility(e.isChecked() ? View.VISIBLE : View.GONE);
		}

		return view;
	}

	public static class ViewHolder {
		FrameLayout fl_checkbox;
		ImageView checkbox;
		ImageView imgIcon;
		TextView text;
	}
}
