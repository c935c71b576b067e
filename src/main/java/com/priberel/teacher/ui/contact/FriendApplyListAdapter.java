/*
 * A list adapter for incoming friend requests. Each row shows the sender's name, round avatar,
 * request message and a human-readable send time. The status view is always hidden. It reads the
 * list it was given by reference, so the activity refills that list and calls
 * notifyDataSetChanged.
 */
package com.priberel.teacher.ui.contact;

import android.graphics.Bitmap;
import android.text.TextUtils;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class FriendApplyListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<FriendElement> elements;
	private MeansApplication app;

	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader = null;

	public FriendApplyListAdapter(ArrayList<FriendElement> elements,
			LayoutInflater inflater, MeansApplication app) {
		this.elements = elements;
		this.inflater = inflater;
		this.app = app;
		// Avatars are RGB_565, cached in memory only, cropped round, and cleared before loading so
		// recycled rows never show the wrong face.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader = BitmapHelper.getImageLoader(inflater.getContext(),
				BitmapHelper.ImageLoaderType_userHead);
	}

	public ArrayList<FriendElement> getElements() {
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
		// The position serves as the id, so it identifies a row only while the list order stays
		// the same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		FriendElement element = elements.get(position);
		// Views are looked up once per inflated row and kept in the tag for reuse.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listview_friendapply, null);
			viewHolder.imgIcon = (ImageView) convertView
					.findViewById(R.id.img_icon);
			viewHolder.txtTitle = (TextView) convertView
					.findViewById(R.id.text_title);
			viewHolder.txtContent = (TextView) convertView
					.findViewById(R.id.text_content);
			viewHolder.txtTime = (TextView) convertView
					.findViewById(R.id.text_time);
			viewHolder.txtStatus = (TextView) convertView
					.findViewById(R.id.text_status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.txtTitle.setText(element.getName());

		// The avatar path comes from UserHelper using only the sender id; the element's head code
		// is not used here.
		String headPath = UserHelper.getUserHeadPath(
				Integer.valueOf(element.getId()), app);
		imageLoader.displayImage(headPath, viewHolder.imgIcon,
				defaultDisplayImageOptions);

		String content = element.getContent();
		// An empty or null message falls back to the sender's name followed by a fixed request
		// sentence.
		if (TextUtils.isEmpty(content)) {
			content = element.getName() + "请求添加您为好友";
		}
		viewHolder.txtContent.setText(content);

		// 时间显示
		viewHolder.txtTime.setText(DateHelper.HumanDate(
				element.getApplyTime(), false, false));

		// The status label is hidden on every bind, including recycled rows.
		viewHolder.txtStatus.setVisibility(View.GONE);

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
