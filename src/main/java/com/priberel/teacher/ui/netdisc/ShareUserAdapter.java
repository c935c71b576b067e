/*
 * Binds share entries into rows that show the creator's name and circular head image, loaded
 * asynchronously from a path built from the creator id. Views are reused through a ViewHolder kept
 * in the view tag. The selection frame is hidden on every bind, so this list never shows
 * selection.
 */
package com.priberel.teacher.ui.netdisc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ShareUserAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<NetDiskShareInfo> elements;
	private DisplayImageOptions defaultDisplayImageOptions; // 图片显示参数
	private ImageLoader imageLoader; // 图片视图异步加载

	public ShareUserAdapter(Context context, List<NetDiskShareInfo> elements) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.elements = elements;
		// Same image options as the authorization list: RGB_565, memory cache only, exact stretch,
		// circle displayer.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader = BitmapHelper.getImageLoader(context,
				BitmapHelper.ImageLoaderType_userHead);
	}

	public int getCount() {
		return elements.size();
	}

	public Object getItem(int position) {
		return elements.get(position);
	}

	public long getItemId(int position) {
		// Position doubles as the id, so it does not follow an entry after the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.share_user_item, null);
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img);
			holder.text = (TextView) convertView.findViewById(R.id.txt);
			holder.check = (FrameLayout) convertView.findViewById(R.id.fl_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			NetDiskShareInfo itemEntity = (NetDiskShareInfo) elements
					.get(position);
			String uri="";
			// Hidden on each bind so that recycled rows never show the frame.
			holder.check.setVisibility(View.GONE);
			holder.text.setText(itemEntity.getCreate_name());
			// Only creator fields are read here, unlike the owner fields that ShareAuthAdapter
			// uses.
			uri = UserHelper.getUserHeadPath(itemEntity.getCreate_uid(), Utility.GetApplication(context));			
			imageLoader.displayImage(uri, holder.imgIcon,
					defaultDisplayImageOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public static class ViewHolder {
		ImageView imgIcon;
		FrameLayout check;
		TextView text;
	}
}
