/*
 * Binds a list of TaskDiscussElement items to rows showing the poster's name, round avatar,
 * content and a human-readable submit time. The list is held by reference, not copied, so a caller
 * that changes it must then call notifyDataSetChanged. Row views are reused through a ViewHolder
 * kept in each view's tag.
 */
package com.priberel.teacher.ui.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class DiscussListAdapter extends BaseAdapter {

	private List<TaskDiscussElement> elements;
	private Context context;
	private DisplayImageOptions defaultDisplayImageOptions;
	private MeansApplication app;
	private ImageLoader imageLoader;

	public DiscussListAdapter(Context context, List<TaskDiscussElement> arg) {
		this.context = context;
		elements = arg;

		this.app = Utility.GetApplication(context);

		// RGB_565 uses 2 bytes per pixel instead of 4. Avatars are cached in memory but not on
		// disk, and are drawn as circles stretched to the view size.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		this.imageLoader = BitmapHelper
				.getImageLoader(context,
						BitmapHelper.ImageLoaderType_userHead);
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
		// The row id comes from the element rather than the position, so ids stay with their items
		// when the list changes.
		return elements.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and looks up child views only when no recycled view is passed in; reused rows
		// get their holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.listitem_taskdiscuss, null);
			holder.imgIcon = (ImageView) convertView
					.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.text_title);
			holder.txtContent = (TextView) convertView
					.findViewById(R.id.text_content);
			holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
			holder.txtStatus = (TextView) convertView
					.findViewById(R.id.text_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TaskDiscussElement element = elements.get(position);
		// A failure while binding is printed and the row is still returned, so a reused row can
		// keep values from its earlier item.
		try {
			holder.txtTitle.setText(element.getUser_name());
			imageLoader.displayImage(UserHelper.getUserHeadPath(element.getUser_id(),Utility.GetApplication(context)), holder.imgIcon, defaultDisplayImageOptions);
			holder.txtContent.setText(element.getContent());
			holder.txtTime.setText(DateHelper.HumanDate(
					element.getSubmit_time(), false, false));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated row.
	 */
	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtContent;
		TextView txtTime;
		TextView txtStatus;
	}
}
