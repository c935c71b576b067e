/*
 * Fills a list with attachment rows and reuses recycled row views through a ViewHolder stored in
 * each view's tag. Each row shows the uploader's name and round avatar, the file name, and the
 * size next to a readable upload time. It reports whether the file was downloaded by checking for
 * it under the current user's cache directory at attach/<code>/<name>.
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
	private List<AttachmentElement> elements;
	private ImageLoader imageLoader;
	private MeansApplication app;
	
	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtContent;
		TextView txtStatus;
		TextView txtTime;
	}
	
	/**
	 * Avatars are decoded as RGB_565, cached in memory but not on disk, drawn as circles and
	 * stretched exactly to the view.
	 */
	private DisplayImageOptions defaultDisplayImageOptions;
	
	public AttachmentListAdapter(Context context, List<AttachmentElement> elements) {
		this.context = context;
		this.elements = elements;
		app = Utility.GetApplication(context);
		defaultDisplayImageOptions =
				new DisplayImageOptions.Builder()
	        	.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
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
		// The element id is cut to an int before being widened back to long.
		return elements.get(position).getId().intValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A row is inflated only when no recycled view is given; later calls just read the holder
		// back from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_taskattachment, null);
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
		AttachmentElement element = (AttachmentElement) elements
				.get(position);
		try {
			viewHolder.txtTitle.setText(element.getUploader_name());
			imageLoader.displayImage(UserHelper.getUserHeadPath(element.getUploader_id(), Utility.GetApplication(context)), viewHolder.imgIcon, defaultDisplayImageOptions);
			viewHolder.txtContent.setText(element.getName());
			viewHolder.txtTime.setText(FileHelper.getReadableFileSize(element.getSize().longValue())
					+ "   "
					+ DateHelper.HumanDate(element.getUpload_time(),
							false, false));
			
			// 如果本地已存在，显示已下载
			File file = new File(app.getCurrentUser(false).getCacheDir() + 
					"attach/" + element.getCode() + "/" +
					element.getName());
			// The status reflects only whether that cached path exists at bind time, so it
			// refreshes only when the row is bound again.
			if (file.exists()) {
				viewHolder.txtStatus.setText("已下载");
			} else {
				viewHolder.txtStatus.setText("未下载");
			}
		} catch (Exception e) {
			// An exception while binding is printed, and the row is returned with whatever fields
			// were already set.
			e.printStackTrace();
		}
		return convertView;
	}

}
