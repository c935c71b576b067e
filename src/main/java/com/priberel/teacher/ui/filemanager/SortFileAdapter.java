/*
 * Binds file paths to list rows showing an icon or video thumbnail, the name, size, modified time
 * and selection state. It holds the activity's file and selection lists by reference and reads
 * them again on each getView, so the activity must call notifyDataSetChanged after changing
 * either. setType chooses between thumbnail and file-type icon, and setVisible shows or hides the
 * checkboxes for multi-choice.
 */
package com.priberel.teacher.ui.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class SortFileAdapter extends BaseAdapter {

	private List<String> mFilesList;
	private Context mContext;

	private DisplayImageOptions displayImageOptions;
	private ImageLoader imageLoader;
	private String type;
	private List<String> mSelecteList;
	private boolean mIsMultiChoice = false;

	public SortFileAdapter(Context context, List<String> filesList,
			List<String> selecteList) {
		mContext = context;
		mFilesList = filesList;
		mSelecteList = selecteList;

		// icon_video is shown for empty or failed loads. RGB_565 takes two bytes per pixel, and
		// results are cached in memory and on disk.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_video)
				.showImageOnFail(R.drawable.icon_video)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead_big);

	}

	@Override
	public int getCount() {
		return mFilesList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilesList.get(position);
	}

	@Override
	public long getItemId(int id) {
		// The row id is simply the position.
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row caches its child views in a ViewHolder tag, and a recycled row reuses them.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.file_list_item, null);
			viewHolder.thumbnail = (ImageView) convertView
					.findViewById(R.id.thumbnail);
			viewHolder.video = (ImageView) convertView.findViewById(R.id.video);
			viewHolder.filename = (TextView) convertView
					.findViewById(R.id.filename);
			viewHolder.checkbox = (CheckBox) convertView
					.findViewById(R.id.checkbox);
			viewHolder.filesize = (TextView) convertView
					.findViewById(R.id.filesize);
			viewHolder.filetime = (TextView) convertView
					.findViewById(R.id.filetime);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		File file = new File(mFilesList.get(position));
		try {
			// Check state and background are set both ways on every bind, because a recycled row
			// still shows the previous item's state.
			if (mSelecteList.contains(file.getPath())) {
				viewHolder.checkbox.setChecked(true);
				setItemBackground(convertView, true);
			} else {
				viewHolder.checkbox.setChecked(false);
				setItemBackground(convertView, false);
			}

			if (mIsMultiChoice) {
				viewHolder.checkbox.setVisibility(View.VISIBLE);
			} else {
				viewHolder.checkbox.setVisibility(View.GONE);
			}

			// Visibility is reset before the type check, since a recycled row may have shown a
			// video.
			viewHolder.video.setVisibility(View.GONE);
			viewHolder.thumbnail.setVisibility(View.VISIBLE);
			if (type.equals("视频")) {
				// Video rows load a thumbnail from the file URI through the image loader, into the
				// video view.
				Uri uri = Uri.fromFile(new File(file.getPath()));
				imageLoader.displayImage(uri.toString(), viewHolder.video,
						displayImageOptions);

				viewHolder.video.setVisibility(View.VISIBLE);
				viewHolder.thumbnail.setVisibility(View.GONE);
			} else {
				viewHolder.thumbnail.setImageResource(Utility
						.showFileIcon(file.getName()));
			}

			viewHolder.filename.setText(file.getName());
			// File.length and lastModified return 0 for a missing file, so such a row shows size
			// zero and the epoch time.
			viewHolder.filesize.setText(FileHelper
					.getReadableFileSize(file.length()));
			viewHolder.filetime.setText(getLongToString(file.lastModified()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public String getLongToString(long dateTaken) {
		Date date = new Date(dateTaken);
		// Formats in the default time zone, for example "yyyy-MM-dd HH:mm" gives a value like
		// 2000-01-31 09:05.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		return sdf.format(date.getTime());
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVisible(boolean visible) {
		mIsMultiChoice = visible;
	}

	public void setItemBackground(View viewOfItem, boolean isSelected) {
		int resId = 0;
		if (isSelected) {
			resId = R.drawable.title_bg;
		}
		// Resource id 0 removes the background, so unselected rows lose the highlight.
		viewOfItem.setBackgroundResource(resId);
	}

	/**
	 * Caches one row's child views so rebinding skips findViewById.
	 */
	public static class ViewHolder {
		public CheckBox checkbox;
		public TextView filename;
		public TextView filesize;
		public TextView filetime;
		public ImageView video;
		public ImageView thumbnail;
	}

}
