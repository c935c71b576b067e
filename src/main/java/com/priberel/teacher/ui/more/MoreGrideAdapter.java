/*
 * Feeds App entries to a grid using a view holder instead of a custom view. Each cell inflates
 * gridview_app once and keeps its image, text, button and badge in a ViewHolder stored as the
 * view's tag. Every getView binds icon, name and badge at once, with no deferral and no skip for
 * an unchanged App. Loader and display options are built once in the constructor and shared by all
 * cells.
 */
package com.priberel.teacher.ui.more;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DensityHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;

public class MoreGrideAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<App> apps;
	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;
	public MoreGrideAdapter(Context context) {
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
		imageLoader = BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_userHead);
		this.context = context;
	}
	@Override
	public int getCount() {
		// apps can be null after setData(null), so the count falls back to zero.
		if (apps != null) {
			return apps.size();
		}
		return 0;
	}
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated against parent without attaching, so the grid's layout params apply and the
			// grid adds the view itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.gridview_app, parent,false);
			holder.imageView = (ImageView) convertView.findViewById(R.id.app_image);
			holder.textView = (TextView) convertView.findViewById(R.id.app_text);
			holder.button = convertView.findViewById(R.id.app_button);
			// The tag is the only link back to the holder when the view is recycled.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		App app = apps.get(position);
		if (TextUtils.isEmpty(app.getIcon_path())) {
			// 应用显示图标
			imageLoader.displayImage(
					"drawable://" + app.getIcon_id(), holder.imageView,
					defaultDisplayImageOptions);
		} else {
			imageLoader.displayImage(app.getIcon_path(), holder.imageView,
					defaultDisplayImageOptions);
		}
		holder.textView.setText(app.getApp_name());
		// The badge is made once per cell and kept through recycling; its background comes from
		// the count of the App bound when it was made, and later binds change only text and
		// visibility.
		if (holder.badge == null) {
			holder.badge = new BadgeView(context, holder.button);
			holder.badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
			// A fixed margin of a quarter of 28dp in pixels, since the cell's width isn't measured
			// here.
			int adjust = DensityHelper.dip2px(context, 28);
			holder.badge.setBadgeMargin(adjust/4, 0);
			holder.badge.setTextSize(11.0f);;
			holder.badge.setGravity(Gravity.CENTER);
			if (app.getUnreadCount() > 0) {
				if (app.getUnreadCount() > 9) {
					holder.badge.setBackgroundResource(R.drawable.badge_round);
				} else {
					holder.badge.setBackgroundResource(R.drawable.bg_round_red);
				}
			}
		}					

		// A count of 0 still sets the text "0" but hides the badge.
		holder.badge.setText(app.getUnreadCount() + "");
		if (app.getUnreadCount() > 0)
			holder.badge.show();
		else
			holder.badge.hide();
		return convertView;
	}
	public class ViewHolder {
		private ImageView imageView;
		private TextView textView;
		private View button;
		private BadgeView badge;
	}

}
