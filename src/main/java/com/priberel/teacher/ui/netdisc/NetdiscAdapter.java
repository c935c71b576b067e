/*
 * Binds each network-disk entry to a row of the netdisc_item layout, reusing rows through a
 * ViewHolder stored in the view's tag. File rows show the name, a readable size and a thumbnail
 * from the image loader, plus a progress bar while a transfer runs. Folder rows show the folder
 * icon and hide the size and progress. The adapter reads the caller's list directly, so changes to
 * that list appear only after notifyDataSetChanged.
 */
package com.priberel.teacher.ui.netdisc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.List;

public class NetdiscAdapter extends BaseAdapter{
	
	private Context context;
	private List<NetdiscElement> elements;
	/**
	 * Shared by every thumbnail request. RGB_565 uses half the memory per pixel of ARGB_8888, and
	 * resetViewBeforeLoading clears a recycled row's old image before the new one arrives.
	 */
	private DisplayImageOptions defaultDisplayImageOptions;
	
	private SimpleDateFormat sdf;
	public NetdiscAdapter(Context context, List<NetdiscElement> elements) {
		super();
		this.context = context;
		this.elements = elements;
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public NetdiscElement getItem(int arg0) {
		return elements.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, so an item's id changes when items move in the list.
		return arg0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.netdisc_item, parent, false);
			holder.tv_user = (TextView) convertView.findViewById(R.id.tv_user);
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
			holder.tv_size=(TextView)convertView.findViewById(R.id.tv_size);
			holder.iv_type=(ImageView)convertView.findViewById(R.id.iv_type);
			holder.tv_time=(TextView)convertView.findViewById(R.id.tv_time);
			holder.pb_transferred=(ProgressBar)convertView.findViewById(R.id.pb_transferred);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MeansApplication app = Utility.GetApplication(context);
		NetdiscElement ne = getItem(position);
		// Any exception while binding, such as a null type, is logged and the row is returned as
		// far as it was filled.
		try {
			holder.tv_time.setText(sdf.format(ne.getCreatetime()));
			holder.tv_user.setText("来自:"+ne.getCreator_name());
			// A look_auth of 0 hides the creator line, and any other value shows it.
			if(ne.getLook_auth()==0){
				holder.tv_user.setVisibility(View.GONE);
			}else{
				holder.tv_user.setVisibility(View.VISIBLE);
			}
			// A recycled row still holds the previous item's values, so each branch sets every
			// view it uses. A type other than file or folder leaves the previous name, icon and
			// size in place.
			if(ne.getType().equals("file")){
				holder.tv_name.setText(ne.getFile_name());
				if(ne.getFile_size()==null){
					holder.tv_size.setText("");
				}else{
					holder.tv_size.setText(FileHelper.getReadableFileSize(ne.getFile_size()));
				}
				// The context must be a NetdiscActivity, which reports whether this file code is
				// still uploading. Uploading rows show a fixed local drawable. Other rows request
				// a thumbnail URL built from the file code and the current session id.
				if(((NetdiscActivity)context).isUploading(ne.getFile_code())){
					BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_gallery)
					.displayImage("drawable://2131165568", holder.iv_type, defaultDisplayImageOptions);
				}else{
					BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_gallery)
					.displayImage(app.getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + ne.getFile_code() + "&sessionId=" + app.getSessionId(),
							holder.iv_type, defaultDisplayImageOptions);
				}
				if(ne.getTransferring()==0){
					holder.pb_transferred.setVisibility(View.GONE);
				}else{
					holder.pb_transferred.setVisibility(View.VISIBLE);
					// Progress is truncated to an int, so 42.7 shows as 42 on the bar.
					holder.pb_transferred.setProgress((int)Double.valueOf(ne.getProgress()).doubleValue());
				}
			}else if(ne.getType().equals("folder")){
				holder.iv_type.setImageResource(R.drawable.folder);
				holder.tv_name.setText(ne.getName());
				holder.tv_size.setText("");
				holder.pb_transferred.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public class ViewHolder {
		private TextView tv_name;
		private TextView tv_size;
		private TextView tv_time;
		private TextView tv_user;
		private ProgressBar pb_transferred;
		private ImageView iv_type;
	}
}
