/*
 * Binds NetDiskInfo items to rows inflated from netdisk_share_item, reusing views through a
 * ViewHolder stored in each row's tag. The date shown is the item's auth create time, and file
 * rows show size, a type icon and, while transferring, a progress bar. In edit mode (isDel), every
 * row shows a checkbox whatever its category. getCacheData reads a string cached per position
 * through FileCacheHelper.
 */
package com.priberel.teacher.ui.netdisc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

public class ShareAdapter extends BaseAdapter {

	private Context context;
	private List<NetDiskInfo> elements;
	private SimpleDateFormat sdf;
	private boolean isDel;// 是否编辑

	public ShareAdapter(Context context, List<NetDiskInfo> entities) {
		super();
		this.context = context;
		this.elements = entities;
		this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public int getCount() {
		return this.elements.size();
	}

	@Override
	public Object getItem(int position) {
		return this.elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public class ViewHolder {
		
		private TextView tv_name;
		private TextView tv_size;
		private TextView tv_status;
		private ImageView iv_type;
		private TextView tv_time;
		private RelativeLayout rl_bottom;
		private CheckBox check;
		private ProgressBar pb_transferred;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.netdisk_share_item, parent, false);

			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
			holder.tv_status = (TextView) convertView
					.findViewById(R.id.tv_status);
			holder.iv_type = (ImageView) convertView.findViewById(R.id.iv_type);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.rl_bottom = (RelativeLayout) convertView.findViewById(R.id.rl_bottom);
			holder.check = (CheckBox) convertView.findViewById(R.id.check);
			holder.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);


			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		NetDiskInfo info = this.elements.get(position);
		try {
			holder.tv_name.setText(info.getName());
			// This uses the auth create time, not the creation time used by the select adapter.
			holder.tv_time.setText(sdf.format(info.getAuth_create_time()));

			// Unlike the select adapter, folders also get a checkbox in edit mode.
			if (isDel) {
				holder.check.setVisibility(View.VISIBLE);
			} else {
				holder.check.setVisibility(View.GONE);
			}
			holder.check.setChecked(info.getChecked());
			
			// Folders hide the progress bar, so a recycled view does not show a file's
			// transfer progress.
			if (info.getCategory().equals("folder")) {
				holder.iv_type.setImageResource(R.drawable.folder);
				holder.tv_size.setText("");
				holder.tv_status.setVisibility(View.GONE);
				holder.pb_transferred.setVisibility(View.GONE);
			} else if (info.getCategory().equals("file")) {
				holder.tv_size.setText(FileHelper.getReadableFileSize(info
						.getLast_size()));
				holder.tv_status.setVisibility(View.GONE);
				// A transferring value of 0 hides the bar, and any other value shows it. The
				// progress is truncated to an int, so 42.9 becomes 42.
				if(info.getTransferring()==0){
					holder.pb_transferred.setVisibility(View.GONE);
				}else{
					holder.pb_transferred.setVisibility(View.VISIBLE);
					holder.pb_transferred.setProgress(Double.valueOf(
							info.getProgress()).intValue());
				}
				holder.iv_type.setImageResource(Utility.showFileIcon(info
						.getName()));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Returns the string cached under "taskmsg_netdisk" with the position as key. It returns null
	 * when no entry exists or the read throws an IOException.
	 */
	private String getCacheData(int position) {
		FileCacheHelper helper=new FileCacheHelper(context);
		if(helper.isExist("taskmsg_netdisk", ""+(position))){
			try {
				return helper.get("taskmsg_netdisk", ""+(position));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * The flag takes effect on the next getView pass, so callers must refresh the list to show or
	 * hide the checkboxes.
	 */
	public void setDel(boolean isDel) {
		this.isDel = isDel;
	}

	public boolean getDel() {
		return isDel;
	}
}
