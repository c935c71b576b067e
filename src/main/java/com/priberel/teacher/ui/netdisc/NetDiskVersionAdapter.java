/*
 * Binds each `NetDiskVersionInfo` in the activity's shared list to a row showing the creator's
 * round avatar, name, time, file name, readable size and version. The row whose version equals
 * `currentVersion` is labelled as the current version and has no click action. Every other row
 * gets a link that calls back into `NetDiskVersionActivity.revertFileVersion`, so the adapter's
 * context must be that activity.
 */
package com.priberel.teacher.ui.netdisc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.List;

public class NetDiskVersionAdapter extends BaseAdapter {
	private SimpleDateFormat sdf;
	private Context context;
	private List<NetDiskVersionInfo> elements;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;
	private String currentVersion;

	public NetDiskVersionAdapter(Context context,String currentVersion, List<NetDiskVersionInfo> elements) {
		this.context = context;
		this.currentVersion = currentVersion;
		this.elements = elements;
		// Avatars are decoded as RGB_565, cached in memory only, drawn as circles by
		// `CircleBitmapDisplayer`, and stretched to the view size.
		this.defaultDisplayImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
		.cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true))
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		this.imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
		// Formats creation times as year-month-day hour:minute:second on a 24-hour clock.
		this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public NetDiskVersionInfo getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever a refresh reorders or replaces
		// the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row inflates the layout and caches its child views in a `ViewHolder` tag; a
		// recycled row reuses them without further lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.disk_log_item, parent, false);
			viewHolder.text_name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.text_type = (TextView) convertView.findViewById(R.id.type);
			viewHolder.text_time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.text_content = (TextView) convertView.findViewById(R.id.content);
			viewHolder.text_message = (TextView) convertView.findViewById(R.id.message);
			viewHolder.ll_version = (LinearLayout) convertView.findViewById(R.id.ll_version);
			viewHolder.version = (TextView) convertView.findViewById(R.id.version);
			viewHolder.revert = (TextView) convertView.findViewById(R.id.revert);




			convertView.setTag(viewHolder);
		} else {
			// 取出holder
			viewHolder = (ViewHolder) convertView.getTag();
		}
		MeansApplication app= Utility.GetApplication(context);
		final NetDiskVersionInfo ele = elements.get(position);
		// Any exception while binding, such as a null size or time, is printed and the row is
		// returned only partly updated, possibly still showing values from the row it was recycled
		// from.
		try {
			imageLoader.displayImage(UserHelper.getUserHeadPath(ele.getCreate_uid(), app), viewHolder.icon, defaultDisplayImageOptions);
			viewHolder.text_name.setText(ele.getCreater_name());
			viewHolder.text_time.setText(sdf.format(ele.getCreate_time()));
			viewHolder.text_content.setText("文件名："+ele.getName());

			viewHolder.text_content.setSingleLine(true);
			viewHolder.text_content.setEllipsize(TextUtils.TruncateAt.END);

			// The size in bytes is converted to readable text by `FileHelper`, and the message and
			// version areas are made visible on every bind.
			viewHolder.text_message.setText("文件大小："+ FileHelper.getReadableFileSize(ele.getSize().longValue()));
			viewHolder.text_message.setVisibility(View.VISIBLE);
			viewHolder.ll_version.setVisibility(View.VISIBLE);
			viewHolder.version.setText("版本："+ele.getVersion());

			// A row matching currentVersion has its click listener cleared, so a recycled view does
			// not keep the listener set for an earlier row.
			if (currentVersion.equals(ele.getVersion())) {
				viewHolder.revert.setText("当前文件版本");
				viewHolder.revert.setOnClickListener(null);
				viewHolder.revert.setTextColor(Color.parseColor("#bababa"));
			} else {
				viewHolder.revert.setText("恢复文件到此版本");
				viewHolder.revert.setTextColor(Color.parseColor("#6495ED"));
				viewHolder.revert.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The cast only succeeds when the adapter was created with a
						// `NetDiskVersionActivity` as its context.
						final NetDiskVersionActivity activity = (NetDiskVersionActivity) context;
						activity.revertFileVersion(ele);
					}
				} );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Holds the child views of one row so `getView` does not look them up again on each bind.
	 */
	public class ViewHolder {
		private TextView text_name;
		private TextView text_time;
		private TextView text_type;
		private TextView text_content;
		private TextView text_message;
		private LinearLayout ll_version;
		private TextView version;
		private TextView revert;
		private ImageView icon;
	}
}
