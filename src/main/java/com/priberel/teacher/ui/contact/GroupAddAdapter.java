/*
 * Backs a grid of group participants plus two control cells. Elements of type "user" show the
 * member's avatar, "btnAdd" a plus icon and "btnDel" a minus icon, each with its content text.
 * GroupAddItemClickListener changes the public delMode flag and the element list from outside,
 * then calls notifyDataSetChanged. getElements hands out the live list, which is what lets the
 * listener insert and remove the control cells.
 */
package com.priberel.teacher.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;

public class GroupAddAdapter extends BaseAdapter {
	private ArrayList<Element> elements;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Set by the click listener and read on each getView. While it is true, every user cell shows
	 * the delete badge.
	 */
	public boolean delMode = false;

	public GroupAddAdapter(ArrayList<Element> elements, Context context) {
		this.elements = elements;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public ArrayList<Element> getElements() {
		return elements;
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
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with no parent, so the grid does not supply layout parameters for the
			// layout's root.
			convertView = inflater.inflate(R.layout.gridview_groupuser, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.txt = (TextView) convertView.findViewById(R.id.txt);
			holder.delImg = (ImageView) convertView.findViewById(R.id.img_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Element element = elements.get(position);
		holder.txt.setText(element.getContentText());
		if (element.getType().equals("user")) {
			// Avatars are looked up by user id at 48 by 48, and both icons are scaled to the same
			// size.
			holder.img.setImageBitmap(UserHelper.getUserHeader(
					element.getId(),
					Utility.GetApplication(convertView.getContext()), 48, 48));
		} else if (element.getType().equals("btnAdd")) {
			holder.img.setImageBitmap(BitmapHelper.compressBitmap(
					context.getResources(), R.drawable.icon_plus, 48, 48));
		} else if (element.getType().equals("btnDel")) {
			holder.img.setImageBitmap(BitmapHelper.compressBitmap(
					context.getResources(), R.drawable.icon_minus, 48, 48));
		}
		// The badge is set on every bind, since a recycled cell may still show it after delete
		// mode has ended.
		if (delMode && element.getType().equals("user")) {
			holder.delImg.setVisibility(View.VISIBLE);
		} else {
			holder.delImg.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView img;
		TextView txt;
		ImageView delImg;
	}
}
