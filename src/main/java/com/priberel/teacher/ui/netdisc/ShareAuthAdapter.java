/*
 * Binds share entries into list rows. Each row shows the owner name with a type suffix, an avatar
 * or fixed group icon loaded asynchronously as a circle, an optional share end time and, in delete
 * mode, a selection marker. Rows reuse inflated views through a ViewHolder stored as the view's
 * tag. Every visibility is set again on each bind, so recycled rows carry no stale state. The
 * owning screen toggles delete mode with setDel and must refresh the list itself for the change to
 * show.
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

import java.text.SimpleDateFormat;
import java.util.List;

public class ShareAuthAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private SimpleDateFormat sdf;
	private List<NetDiskShareInfo> elements;
	private boolean isDel;
	private DisplayImageOptions defaultDisplayImageOptions; // 图片显示参数
	private ImageLoader imageLoader; // 图片视图异步加载

	public ShareAuthAdapter(Context context, List<NetDiskShareInfo> elements) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.elements = elements;
		// Formatter for end times with the pattern year-month-day hour:minute:second, used only
		// from getView.
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Images are decoded as RGB_565, cached in memory but not on disk, stretched exactly to
		// the view and drawn through the circle displayer.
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
		// The id is just the position, so it does not follow an entry when the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.share_auth_item, null);
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img);
			holder.checkbox = (ImageView) convertView
					.findViewById(R.id.checkbox);
			holder.text = (TextView) convertView.findViewById(R.id.txt);
			holder.endTime = (TextView) convertView.findViewById(R.id.endTime);
			holder.check = (FrameLayout) convertView.findViewById(R.id.fl_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			NetDiskShareInfo itemEntity = (NetDiskShareInfo) elements
					.get(position);
			String end="";
			String uri="";
			// owner_type picks both the label suffix and the image source. A user gets their own
			// head image path, and the other known types get fixed drawable URIs. An unrecognised
			// type leaves both strings empty, so the name shows with no suffix.
			if (itemEntity.getOwner_type().equals("user")) {
				end="(用户)";
				uri =  UserHelper.getUserHeadPath(itemEntity.getOwner_id(), Utility.GetApplication(context));
			} else if (itemEntity.getOwner_type().equals("dep")) {
				end="(部门)";
				uri = "drawable://2131165281";
			} else if (itemEntity.getOwner_type().equals("role")) {
				end="(系统群组)";
				uri = "drawable://2131165730";
			}else if (itemEntity.getOwner_type().equals("temp_group")) {
				end="(用户群组)";
				uri = "drawable://2131165730";
			}
			holder.text.setText(itemEntity.getOwner_name()+end);
			// A null end time hides the line, so a recycled row does not keep another entry's
			// date.
			if (itemEntity.getEnd_time()!=null) {
				holder.endTime.setVisibility(View.VISIBLE);
				holder.endTime.setText("共享截止时间："+sdf.format(itemEntity.getEnd_time()));
			}else {
				holder.endTime.setVisibility(View.GONE);
			}
			imageLoader.displayImage(uri, holder.imgIcon,
					defaultDisplayImageOptions);
			// In delete mode the frame shows on every row, and the inner marker shows only for
			// checked entries.
			if (isDel) {
				holder.check.setVisibility(View.VISIBLE);
				if (itemEntity.isChecked()) {
					holder.checkbox.setVisibility(View.VISIBLE);
				}else {
					holder.checkbox.setVisibility(View.GONE);
				}			
			} else {
				holder.check.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public static class ViewHolder {
		ImageView imgIcon;
		ImageView checkbox;
		FrameLayout check;
		TextView text;
		TextView endTime;
	}

	/**
	 * Only stores the flag; call notifyDataSetChanged afterwards so existing rows redraw.
	 */
	public void setDel(boolean isDel){
		this.isDel=isDel;
	}
	public boolean getDel(){
		return this.isDel;
	}
}
