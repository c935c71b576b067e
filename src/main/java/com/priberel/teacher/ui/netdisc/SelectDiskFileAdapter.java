/*
 * Binds a list of NetDiskInfo items to rows inflated from netdisc_item and reuses recycled rows
 * through a ViewHolder kept in each row's tag. Every getView call resets the visibility of the
 * shared views from the item's category and look value, because a recycled row still carries the
 * previous item's state. The isDel flag, set from outside with setDel, decides whether file rows
 * show a checkbox. Any exception while binding is printed and the partly bound row is still
 * returned.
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
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.Utility;

import java.text.SimpleDateFormat;
import java.util.List;

public class SelectDiskFileAdapter extends BaseAdapter {

	private Context context;
	private List<NetDiskInfo> elements;
	private SimpleDateFormat sdf;
	/**
	 * Defaults to false. When true, only rows whose category is "file" show the checkbox. Folder
	 * rows never do.
	 */
	private boolean isDel;// 是否编辑

	public SelectDiskFileAdapter(Context context, List<NetDiskInfo> entities) {
		super();
		this.context = context;
		this.elements = entities;
		// One formatter is shared by all rows instead of being built on each bind.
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
		// The id is just the position, so ids shift whenever the list changes.
		return position;
	}
	
	public class ViewHolder {
		
		private TextView tv_user;
		private TextView tv_name;
		private TextView tv_size;
		private TextView tv_status;
		private ImageView iv_type;
		private ImageView iv_lock;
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
					R.layout.netdisc_item, parent, false);

			holder.tv_user = (TextView) convertView.findViewById(R.id.tv_user);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
			holder.tv_status = (TextView) convertView
					.findViewById(R.id.tv_status);
			holder.iv_type = (ImageView) convertView.findViewById(R.id.iv_type);
			holder.iv_lock = (ImageView) convertView.findViewById(R.id.iv_lock);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.rl_bottom = (RelativeLayout) convertView.findViewById(R.id.rl_bottom);
			holder.check = (CheckBox) convertView.findViewById(R.id.check);
			holder.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);


			// Storing the holder in the tag lets the else branch skip the findViewById lookups for
			// a recycled row.
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		NetDiskInfo info = this.elements.get(position);
		try {
			holder.tv_name.setText(info.getName());
			holder.tv_time.setText(sdf.format(info.getCreate_time()));
			holder.tv_user.setText("来自:" + info.getCreater_name());
			// The "来自:" text is always set. A look value of 0 or 2 only hides it, and any other
			// value shows it again.
			if(info.getLook()==0||info.getLook()==2){
				holder.tv_user.setVisibility(View.GONE);
			}else{
				holder.tv_user.setVisibility(View.VISIBLE);
			}

			// A null category throws here. The catch below then leaves the rest of the row with
			// the recycled row's settings.
			if (isDel && info.getCategory().equals("file")) {
				holder.check.setVisibility(View.VISIBLE);
			} else {
				holder.check.setVisibility(View.GONE);
			}
			// The checked state is applied even while the box is hidden, so turning edit mode on
			// shows each item's stored selection.
			holder.check.setChecked(info.getChecked());
			
			holder.iv_lock.setVisibility(View.GONE);
			if (info.getCategory().equals("folder")) {
				holder.iv_type.setImageResource(R.drawable.folder);
				holder.tv_size.setText("");
				holder.tv_status.setVisibility(View.GONE);
				// Only a folder with look 2 hides the time and bottom bar. The file branch turns
				// both back on, since a recycled folder row may have hidden them.
				if(info.getLook()==2){
					holder.tv_time.setVisibility(View.GONE);
					holder.rl_bottom.setVisibility(View.GONE);
				}else{
					holder.tv_time.setVisibility(View.VISIBLE);
					holder.rl_bottom.setVisibility(View.VISIBLE);
				}
			} else if (info.getCategory().equals("file")) {
				holder.tv_time.setVisibility(View.VISIBLE);
				holder.rl_bottom.setVisibility(View.VISIBLE);
				holder.tv_size.setText(FileHelper.getReadableFileSize(info
						.getLast_size()));
				holder.iv_type.setImageResource(Utility.showFileIcon(info
						.getName()));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * This only changes the flag. Rows reflect it the next time getView runs, for example after
	 * notifyDataSetChanged.
	 */
	public void setDel(boolean isDel) {
		this.isDel = isDel;
	}

	public boolean getDel() {
		return isDel;
	}
}
