/*
 * Binds each AttachmentElement to a row showing the uploader's avatar and name, the file name, a
 * readable size with the upload time, and a downloaded or not-downloaded status. The status comes
 * from checking, on every bind, whether the cached file exists. Because of that,
 * notifyDataSetChanged alone is enough to refresh it.
 */
package com.priberel.teacher.plugin;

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
import com.priberel.teacher.common.AttachmentElement;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;

public class AttachmentListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference from the caller; the adapter never copies it, so changes made to the list
	 * show up on the next notifyDataSetChanged.
	 */
	private List<AttachmentElement> elements;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;
	private MeansApplication app;

	public AttachmentListAdapter(Context context, List<AttachmentElement> elements) {
		this.context = context;
		this.elements = elements;

		app = Utility.GetApplication(context);

		// Avatars are decoded as RGB_565, stretched to the view, drawn as circles and cached in
		// memory only, not on disk.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		// Uses the loader configured for user head images.
		imageLoader = BitmapHelper.getImageLoader(context,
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
		// getId is a numeric wrapper narrowed to int and then widened to long; an id larger than
		// an int would wrap before widening.
		return elements.get(position).getId().intValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AttachmentElement element = elements.get(position);

		ViewHolder holder;
		// A recycled row reuses the holder stored in its tag, so findViewById runs only when a row
		// is first inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.listitem_taskattachment,
					null);
			holder.imgIcon = (ImageView) convertView
					.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.text_title);
			holder.txtContent = (TextView) convertView
					.findViewById(R.id.text_content);
			holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
			holder.txtStatus = (TextView) convertView.findViewById(R.id.text_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txtTitle.setText(element.getUploader_name());
		// The avatar path comes from the uploader id, so rows from the same uploader share one
		// image.
		imageLoader.displayImage(
				UserHelper.getUserHeadPath(element.getUploader_id(),
						Utility.GetApplication(context)), holder.imgIcon,
				defaultDisplayImageOptions);
		holder.txtContent.setText(element.getName());
		// The size is shown in readable form, followed by three spaces and the humanised upload
		// time.
		holder.txtTime
				.setText(FileHelper.getReadableFileSize(element.getSize().longValue())
						+ "   "
						+ DateHelper.HumanDate(element.getUpload_time(), false,
								false));
		// This is the same cache path the activity opens and downloads to; a file existing there
		// is what marks the row as downloaded.
		File file = new File(app.getCurrentUser(false).getCacheDir() + "attach/" + element.getCode() + "/" + element.getName());
		if(file.exists())
		{
			holder.txtStatus.setText("已下载");
		}
		else
		{
			holder.txtStatus.setText("未下载");
		}

		return convertView;
	}

	/**
	 * Caches the row's child views so rebinding needs no view lookups.
	 */
	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtContent;
		TextView txtTime;
		TextView txtStatus;
	}
}
