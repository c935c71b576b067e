/*
 * Feeds a list of App entries to an adapter view as MoreAppItem cells. All cells share one image
 * loader and one set of display options built here: round icons, RGB_565, memory and disk caching,
 * and a fallback drawable on failure.
 */
package com.priberel.teacher.ui.more;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class MoreAppAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<App> apps;
	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;
	public MoreAppAdapter(Context context) {
		apps = new ArrayList<App>();
		// 应用图标显示配置
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
		.displayer(new CircleBitmapDisplayer(true))
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(false)
		.showImageOnFail(R.drawable.app_default)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		defaultDisplayImageOptions = builder.build();
		// Loader of the userHead type; every cell this adapter builds gets this same instance.
		imageLoader = BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_userHead);
		this.context = context;
	}
	@Override
	public int getCount() {
		if (apps != null) {
			return apps.size();
		}
		return 0;
	}
	/**
	 * Replaces the list reference only; the view refreshes after notifyDataSetChanged is called.
	 */
	public void setData(ArrayList<App> data){
		this.apps = data;
	}
	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MoreAppItem item;
		// A recycled view is reused only when it is a MoreAppItem; setApp then skips reloading if
		// it already shows an equal App.
		if (convertView != null && convertView instanceof MoreAppItem)
			item = (MoreAppItem) convertView;
		else
			item = new MoreAppItem(context,imageLoader,defaultDisplayImageOptions);
		item.setApp(apps.get(position));
		return item;
	}

}
