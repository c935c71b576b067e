/*
 * Adapts a list of OutGroupElement search results to out_tree_item rows, reusing inflated rows
 * through a ViewHolder kept in each row's tag. Every bind first resets the name, arrow alpha and
 * the phone and email views. Only level-1 elements then get a colored initial-letter avatar, a
 * tappable phone number and an email line. Rows of any other level show just the name.
 */
package com.priberel.teacher.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class OutSearchAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<OutGroupElement> elements;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;

	/**
	 * Builds circle-cropped, memory-only image options and gets the user-head loader from
	 * BitmapHelper. The elements list is kept by reference, so callers that change it must call
	 * notifyDataSetChanged.
	 */
	public OutSearchAdapter(Context context,
			ArrayList<OutGroupElement> elements) {
		this.context = context;
		this.elements = elements;
		this.defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		this.imageLoader = BitmapHelper.getImageLoader(context,
				BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int index) {
		return elements.get(index);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with an element when the list
		// changes.
		return position;
	}

	/**
	 * Avatar background colors are picked by row position modulo 6, so position 7 gets index 1,
	 * "#f000f0".
	 */
	private String[] headColors = new String[] { "#cc0000", "#f000f0",
			"#ff9900", "#00ddff", "#669900", "#0000ff" };

	@Override
	public View getView(final int i, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// A new row is inflated and its child views are cached in a ViewHolder tag. A recycled row
		// reuses that tag instead of searching the view tree again.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.out_tree_item, null);
			vh.disclosureImg = (ImageView) convertView
					.findViewById(R.id.nodeImage);
			vh.img_head = convertView.findViewById(R.id.img_head);
			vh.tv_head = (TextView) convertView.findViewById(R.id.tv_head);
			vh.tv_left = (TextView) convertView.findViewById(R.id.tv_left);
			vh.rl_contact = (RelativeLayout) convertView
					.findViewById(R.id.rl_contact);
			vh.tv_right = (TextView) convertView.findViewById(R.id.tv_right);
			vh.tv_bottom = (TextView) convertView.findViewById(R.id.tv_bottom);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		OutGroupElement element = elements.get(i);
		vh.tv_left.setText(element.getName());
		// These resets undo what an earlier bind of a recycled row may have left. The phone and
		// email views are hidden and lose their click handler, and only the level-1 branch below
		// turns them back on.
		vh.disclosureImg.setAlpha(1f);
		vh.tv_right.setVisibility(View.GONE);
		vh.tv_bottom.setVisibility(View.GONE);
		vh.tv_right.setOnClickListener(null);
		vh.tv_right.setClickable(false);
		vh.tv_bottom.setOnClickListener(null);
		vh.tv_bottom.setClickable(false);

		// 一级节点：显示首字母头像及联系方式
		if (1 == element.getLevel()) {
			// 隐藏打开箭头
			vh.disclosureImg.setVisibility(View.GONE);
			// 显示首字母
			vh.img_head.setVisibility(View.VISIBLE);
			vh.tv_head.setVisibility(View.VISIBLE);
			// Shows nothing for an empty name, since charAt(0) needs at least one character.
			vh.tv_head.setText(TextUtils.isEmpty(element.getName()) ? "" : element.getName().toUpperCase().charAt(0) + "");
			// The cast holds only while img_head's background in out_tree_item is a
			// GradientDrawable. setColor changes this row's own copy of that drawable, and the
			// color is set again on every bind.
			GradientDrawable drawable = (GradientDrawable) vh.img_head
					.getBackground().mutate();
			drawable.setColor(Color.parseColor(headColors[i % 6]));
			vh.tv_left.setTextSize(17);
			vh.tv_left.setTextColor(Color.parseColor("#555555"));
			vh.tv_left.setText(element.getName());

			// The first non-empty number wins, in the order mobile, short, work. For example, an
			// empty mobile with short "123" shows "123". If all three are empty, tel stays empty
			// and the phone view stays hidden.
			String tel = "";
			if (!TextUtils.isEmpty(element.getMobile())) {
				tel = element.getMobile();
			} else if (!TextUtils.isEmpty(element.getTel_short())) {
				tel = element.getTel_short();
			} else if (!TextUtils.isEmpty(element.getTel_work())) {
				tel = element.getTel_work();
			}

			if (!TextUtils.isEmpty(tel)) {
				// The number is copied to a final local so the anonymous listener can capture it.
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				final String finalTel = tel;
				vh.tv_right.setText(tel);
				vh.tv_right.setVisibility(View.VISIBLE);
				vh.tv_right.setClickable(true);
				vh.tv_right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + finalTel));
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
					}
				});

			}

			// The email view is shown for every level-1 row, even when the email is empty.
			vh.tv_bottom.setText(element.getEmail());
			vh.tv_bottom.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Child views of one out_tree_item row, looked up once at inflation and stored as the row's
	 * tag.
	 */
	static class ViewHolder {
		ImageView disclosureImg;
		View img_head;
		TextView tv_head;
		TextView tv_left;
		RelativeLayout rl_contact;
		TextView tv_right;
		TextView tv_bottom;
	}
}
