/*
 * Binds a notice's receivers to rows of the listitem_taskreceiver layout. Each row shows the
 * receiver's name, their round avatar, and a status text with the time that matches it. The
 * adapter shares the caller's list by reference and recycles rows through a ViewHolder kept in the
 * view's tag. The image loader and display options are created once in the constructor.
 */
package com.priberel.teacher.ui.notice;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * 通知接收人列表适配器
 *
 */
public class NoticeReceiverListAdapter extends BaseAdapter {

	private List<NoticeReceiverElement> elements;
	private Context context;
	private ImageLoader imageLoader;
	/**
	 * Options shared by every row: RGB_565 bitmaps, memory cache only, circular display, stretched
	 * exactly to the view.
	 */
	private DisplayImageOptions defaultDisplayImageOptions;

	public NoticeReceiverListAdapter(Context context,
			List<NoticeReceiverElement> elements) {
		this.context = context;
		this.elements = elements;

		this.defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		this.imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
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
		// The id's int value is widened to long; a null id throws.
		return elements.get(position).getId().intValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			// A recycled row always carries the holder set below, so its child views are looked up
			// only once.
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			// A null parent means the row root's XML layout params are not applied against the
			// list.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.listitem_taskreceiver, null);

			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
			holder.txtContent = (TextView) convertView.findViewById(R.id.text_content);
			holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
			holder.txtBadge = (TextView) convertView.findViewById(R.id.text_badge);

			convertView.setTag(holder);
		}

		NoticeReceiverElement element = elements.get(position);
		try {
			holder.txtTitle.setText(element.getReceiver_name());

			// The avatar path is built from the receiver id, so each row shows the receiver's own
			// picture.
			String userHead = UserHelper.getUserHeadPath(element.getReceiver_id(), Utility.GetApplication(context));
			imageLoader.displayImage(userHead, holder.imgIcon, defaultDisplayImageOptions);

			// The status picks both the label and the time shown: 0 clears the time, 1 shows
			// receive_time and 2 shows open_time.
			switch (element.getStatus()) {
				case 0:
					holder.txtContent.setText("未接收");
					holder.txtTime.setText("");
					break;
				case 1:
					holder.txtContent.setText("已接收");
					holder.txtTime.setText(DateHelper.HumanDate(element.getReceive_time(), false, false));
					break;
				case 2:
					holder.txtContent.setText("已查看");
					holder.txtTime.setText(DateHelper.HumanDate(element.getOpen_time(), false, false));
					break;
				// Any other status leaves txtContent and txtTime untouched, so a recycled row
				// keeps the previous item's text there.
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtContent;
		TextView txtTime;
		TextView txtBadge;
	}

}
