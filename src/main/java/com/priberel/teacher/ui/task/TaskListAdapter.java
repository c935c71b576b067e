/*
 * Binds TaskElement rows to listitem_task views, reading the same list instance the activity
 * clears and refills before calling notifyDataSetChanged. For each row it shows the task name and
 * a send-or-receive line. It also shows an avatar, picked by whether the current user is the
 * sender, the send time as a human-readable date, and a status label. Avatars go through a shared
 * user-head ImageLoader with circular, RGB_565, memory-only cached display options.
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

public class TaskListAdapter extends BaseAdapter {

	private MeansApplication app;
	private Context context;
	private List<TaskElement> elements;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;

	public TaskListAdapter(Context context, List<TaskElement> elements) {
		this.context = context;
		this.elements = elements;
		this.app = Utility.GetApplication(context);

		// RGB_565 uses two bytes per pixel; images are cached in memory but not on disk, stretched
		// to the view and drawn as circles.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader = BitmapHelper
				.getImageLoader(context,BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getCount() {
		return this.elements.size();
	}

	@Override
	public Object getItem(int index) {
		return this.elements.get(index);
	}

	@Override
	public long getItemId(int position) {
		return this.elements.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		ViewHolder holder;
		// Child views are looked up once per inflated row and kept in a ViewHolder on the view's
		// tag, so recycled rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			// 导入布局
			view = LayoutInflater.from(this.context).inflate(
					R.layout.listitem_task, null);
			holder.imgIcon = (ImageView) view.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView) view.findViewById(R.id.text_title);
			holder.txtContent = (TextView) view.findViewById(R.id.text_content);
			holder.txtTime = (TextView) view.findViewById(R.id.text_time);
			holder.txtStatus = (TextView) view.findViewById(R.id.text_status);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		TaskElement element = this.elements.get(position);

		holder.txtTitle.setText(element.getName());
		try {
			// receivers_id is a comma-separated id list; "12" shows user 12's head, while "12,15"
			// splits into two ids and shows the shared drawable instead.
			String[] receiverIds = element.getReceivers_id().split(",");
			String content;
			// The ids are compared with intValue() because == on two Integer objects would compare
			// references, not values.
			if (element.getSender_id().intValue() == this.app.getCurrentUser(false)
					.getUser_id().intValue()) {
				if (receiverIds.length == 1) {
					imageLoader.displayImage(
							UserHelper.getUserHeadPath(Integer
									.valueOf(receiverIds[0]), Utility
									.GetApplication(this.context)),
							holder.imgIcon, defaultDisplayImageOptions);
				} else {
					imageLoader.displayImage(
							"drawable://2131165730",
							holder.imgIcon, defaultDisplayImageOptions);
				}
				content = "[发送] " + element.getReceivers_name();
			} else {
				imageLoader
						.displayImage(
								UserHelper.getUserHeadPath(
										element.getSender_id(),
										Utility.GetApplication(context)),
								holder.imgIcon, defaultDisplayImageOptions);
				content = "[接收] " + element.getSender_name();
			}
			holder.txtContent.setText(content);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		holder.txtTime
				.setText(DateHelper.HumanDate(element.getSend_time(), false, false));

		// Only status values 0, 1 and 2 set a label; any other value leaves the text the row
		// already had.
		switch (element.getStatus()) {
		case 0:
			holder.txtStatus.setText("未确认");
			break;
		case 1:
			holder.txtStatus.setText("已完成");
			break;
		case 2:
			holder.txtStatus.setText("已取消");
			break;
		}

		return view;
	}

	/**
	 * Holds one row's child views, stored as the row's tag and reused when the row is recycled.
	 */
	public static class ViewHolder {

		ImageView imgIcon;
		TextView txtTitle;
		TextView txtContent;
		TextView txtTime;
		TextView txtStatus;
	}

}
