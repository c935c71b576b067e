/*
 * Binds a list of notices to rows of the listitem_notice layout, showing the title, the sender's
 * round avatar, the sender name with a readable send time, and a status label. The adapter reads
 * the caller's list by reference, so the list view sees changes to that list once
 * notifyDataSetChanged is called. Rows are recycled through a ViewHolder stored as the view's tag.
 * The image loader and display options are built once in the constructor and reused for every row.
 */
package com.priberel.teacher.ui.notice;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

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

/**
 * 通知信息列表适配器
 *
 */
public class NoticeListAdapter extends BaseAdapter {

	private List<NoticeElement> elements;
	private Context context;
	private ImageLoader imageLoader;
	/**
	 * Options shared by every row: RGB_565 bitmaps, memory cache only, drawn through
	 * CircleBitmapDisplayer and stretched exactly to the image view.
	 */
	private DisplayImageOptions defaultDisplayImageOptions;

	public NoticeListAdapter(Context context, List<NoticeElement> elements) {
		this.context = context;
		this.elements = elements;
		this.defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();

		this.imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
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
		// The id's int value is widened to long, so ids beyond the int range are truncated, and a
		// null id throws here.
		return elements.get(position).getId().intValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			// A recycled row always carries the holder set below, so the findViewById lookups run
			// only once per inflated view.
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			// Inflated with a null parent, so the row root's layout params from the XML are not
			// applied against the list.
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_notice, null);

			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
			holder.txtContent = (TextView) convertView.findViewById(R.id.text_content);
			holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
			holder.txtStatus = (TextView) convertView.findViewById(R.id.text_status);

			convertView.setTag(holder);
		}

		NoticeElement element = elements.get(position);
		try {
			holder.txtTitle.setText(element.getTitle());

			// The avatar path is derived from the sender id, so each row shows the sender's
			// picture.
			String userHead = UserHelper.getUserHeadPath(element.getSender_id(), Utility.GetApplication(context));
			imageLoader.displayImage(userHead, holder.imgIcon, defaultDisplayImageOptions);

			// For a sender named "A", this reads "A  [time]": the name, two spaces, then the
			// formatted send time in square brackets.
			holder.txtContent.setText(element.getSender_name() + "  [" + DateHelper.HumanDate(element.getSend_time(), false, false) + "]");

			// The null check must come first, because comparing a null Integer with 2 would unbox
			// it and throw; status 2 hides the label, and null or any other value shows it.
			if(element.getReceive_status() != null && element.getReceive_status() == 2) {
				holder.txtStatus.setVisibility(View.GONE);
			} else {
				holder.txtStatus.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtContent;
		TextView txtTime;
		TextView txtStatus;
	}

}
