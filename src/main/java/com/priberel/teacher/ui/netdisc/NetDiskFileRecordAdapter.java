/*
 * Binds File_record entries to netdisk_filerecord_item rows, showing each record's name, readable
 * size, creation time, source category and a thumbnail or icon. How the picture is chosen depends
 * on the record type. Images and videos are loaded from the local file through the image loader,
 * voice records get a fixed drawable, and other types get an icon picked from the file name. A
 * record whose local file no longer exists gets a status mark. The isDel flag switches all rows to
 * a mode where a checkbox mirrors each record's checked state.
 */
package com.priberel.teacher.ui.netdisc;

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
import com.priberel.teacher.db.File_record;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 文件管理记录列表适配器
 */
public class NetDiskFileRecordAdapter extends BaseAdapter {
	private Context context;
	private List<File_record> elements;
	private SimpleDateFormat sdf;
	/**
	 * Failed loads fall back to default_image, and the old picture stays while a recycled row
	 * loads its new one; results are cached in memory and on disk.
	 */
	private DisplayImageOptions displayImageOptions;
	private ImageLoader imageLoader;
	/**
	 * When true, each row shows a checkbox reflecting File_record.isChecked().
	 */
	private boolean isDel;

	public NetDiskFileRecordAdapter(Context ctx, List<File_record> elements) {
		this.context = ctx;
		this.elements = elements;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.default_image)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		this.imageLoader = BitmapHelper.getImageLoader(ctx,
				BitmapHelper.ImageLoaderType_userHead_big);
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
		// The row id is the position, so it does not follow a record when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.netdisk_filerecord_item, parent, false);
			holder.iv_file = (ImageView) view.findViewById(R.id.iv_file);
			holder.text_name = (TextView) view.findViewById(R.id.text_name);
			holder.text_size = (TextView) view.findViewById(R.id.text_size);
			holder.text_time = (TextView) view.findViewById(R.id.text_time);
			holder.text_status = (TextView) view.findViewById(R.id.text_status);
			holder.text_content = (TextView) view.findViewById(R.id.text_content);
			holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final File_record record = elements.get(position);
		if(isDel){
			holder.checkbox.setVisibility(View.VISIBLE);
			// The checked state is written on every bind because a recycled row would otherwise
			// keep the previous record's tick.
			holder.checkbox.setChecked(record.isChecked());
		}else{
			holder.checkbox.setVisibility(View.GONE);
		}
		try {
			holder.text_name.setText(record.getFile_name());
			holder.text_size.setText(FileHelper.getReadableFileSize(record
					.getFile_size().longValue()));
			holder.text_time.setText(sdf.format(record.getCreate_time()));
			// The source label is "来自" plus the category. Chat records that have a group type, or
			// that have no other-party id, are relabelled as group chat.
			holder.text_content.setText("来自"+record.getCategory());
			if(record.getCategory().equals("聊天")){
				if(record.getGroup_type() != null||record.getOther_id() == null){
					holder.text_content.setText("来自群组聊天");
				}
			}
			// Status is cleared first so a recycled row does not keep an old "文件已失效" mark; each
			// branch sets it again only when the file is missing.
			holder.text_status.setText("");

			File file = new File(record.getFile_path());
			if (record.getType().equals("voice")) {
				if (!file.exists()) {
					holder.text_status.setText("文件已失效");
				}
				// Voice records show one fixed drawable whether or not the file exists.
				imageLoader.displayImage("drawable://2131165501",
						holder.iv_file, displayImageOptions);
			} else if (record.getType().equals("video")) {
				if (file.exists()) {
					Uri imgUri = Uri.fromFile(new File(record.getFile_path()));
					imageLoader.displayImage(imgUri.toString(), holder.iv_file,
							displayImageOptions);
				} else {
					// For a missing file, the view's pending load is cancelled before the static
					// icon is set; otherwise a load started for the row's previous record could
					// finish later and overwrite it.
					imageLoader.cancelDisplayTask(holder.iv_file);
					holder.iv_file.setImageResource(R.drawable.file_iocn_video);
					holder.text_status.setText("文件已失效");
				}
			} else if (record.getType().equals("image")) {
				if (file.exists()) {
					imageLoader.displayImage("file://"+record.getFile_path(),
							holder.iv_file, displayImageOptions);
				} else {
					imageLoader.cancelDisplayTask(holder.iv_file);
					holder.iv_file.setImageResource(R.drawable.file_iocn_picture);
					holder.text_status.setText("文件已失效");
				}
			} else {
				if (!file.exists()) {
					holder.text_status.setText("文件已失效");
				}
				// Other types, documents included, always get a name-based icon. The cancel stops
				// any image load still pending from the view's earlier use.
				int resId = Utility.showFileIcon(record.getFile_name());
				imageLoader.cancelDisplayTask(holder.iv_file);
				holder.iv_file.setImageResource(resId);

			}
		} catch (Exception e) {
			// A null size, time or path throws here, so later fields are not updated and still
			// show the recycled view's old values.
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Only the flag changes; rows show the new mode when they are next bound.
	 */
	public void setDel(boolean del){
		this.isDel = del;
	}
	public boolean getDel(){
		return this.isDel;
	}
	public class ViewHolder {
		private ImageView iv_file;
		private TextView text_name;
		private TextView text_size;
		private TextView text_time;
		private TextView text_status;
		private TextView text_content;
		private CheckBox checkbox;
	}

}
