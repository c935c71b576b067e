/*
 * Binds a list of AlbumElement entries to cells that show a thumbnail, an optional name and an
 * optional transfer progress bar. On every call, getView inflates a new cell and does not reuse
 * convertView. It then branches on the element type. A "folders" element shows its name and a
 * cover, fetched from the server by conver_code or taken from a bundled drawable. A "photos"
 * element fetches its thumbnail by file_code. Each thumbnail URL is built from the server URL and
 * session id of the MeansApplication passed to the constructor.
 */
package com.priberel.teacher.ui.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ShowAlbumAdapter extends BaseAdapter {
	private Context mContext;
	private List<AlbumElement> albumLists;
	private LayoutInflater inflater;
    private DisplayImageOptions defaultDisplayImageOptions;
    private MeansApplication app;

	public ShowAlbumAdapter(Context mContext, List<AlbumElement> albumLists,MeansApplication app) {
		this.mContext = mContext;
		this.albumLists = albumLists;
		this.app = app;
		inflater = LayoutInflater.from(mContext);
		// Shared by every thumbnail request: RGB_565 uses 2 bytes per pixel instead of 4, the view
		// is cleared before each load, results are cached in memory and on disk, and images are
		// stretched to fill the view exactly.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
		.cacheInMemory(true).cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	}

	@Override
	public int getCount() {
		return albumLists.size();
	}

	@Override
	public Object getItem(int position) {
		return albumLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The list position doubles as the item id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		convertView = inflater.inflate(R.layout.activity_showfolderitem, null);
		viewHolder.iv_background = (ImageView)convertView.findViewById(R.id.iv_background);
		viewHolder.tv_showname = (TextView)convertView.findViewById(R.id.tv_showalbumname);
		viewHolder.pb_transferred = (ProgressBar)convertView.findViewById(R.id.pb_transferred);
		convertView.setTag(viewHolder);
		AlbumElement element = albumLists.get(position);
		// Any exception while binding is printed and the partly bound cell is still returned. One
		// example is a null type, which makes equals throw.
		try{
			// The name is hidden first, so only folder cells end up showing it.
			viewHolder.tv_showname.setVisibility(View.GONE);
			if(element.getType().equals("folders")){
				viewHolder.tv_showname.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(element.getName())){
					viewHolder.tv_showname.setText(element.getName());
				}
				// A null or empty cover code falls back to the bundled albumcover drawable.
				if(!TextUtils.isEmpty(element.getConver_code())){
					BitmapHelper.getImageLoader(mContext,BitmapHelper.ImageLoaderType_gallery).displayImage(app.getServerUrl()+"TaskMsgDownload?thumbnail=true&fileCode="+element.getConver_code()+"&sessionId="+app.getSessionId(), viewHolder.iv_background, defaultDisplayImageOptions);
				}else{
					viewHolder.iv_background.setImageResource(R.drawable.albumcover);
				}
			}else if(element.getType().equals("photos")){
			    BitmapHelper.getImageLoader(mContext,BitmapHelper.ImageLoaderType_gallery).displayImage(app.getServerUrl()+"TaskMsgDownload?thumbnail=true&fileCode="+element.getFile_code()+"&sessionId="+app.getSessionId(), viewHolder.iv_background, defaultDisplayImageOptions);
			}
			int transferred = element.getTransferring();
			// A value of 0 means the element is not transferring; any other value shows the bar.
			if(transferred == 0){
				viewHolder.pb_transferred.setVisibility(View.GONE);
			}else{
				viewHolder.pb_transferred.setVisibility(View.VISIBLE);
				// The progress goes through a Double and is truncated toward zero, so 42.7
				// displays as 42.
				int progress = Double.valueOf(element.getProgress()).intValue();
				viewHolder.pb_transferred.setProgress(progress);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	/**
	 * Stored as the cell's tag; getView here always fills a fresh one.
	 */
	class ViewHolder {
		ImageView iv_background;
		TextView tv_showname;
		ProgressBar pb_transferred;
	}

}
