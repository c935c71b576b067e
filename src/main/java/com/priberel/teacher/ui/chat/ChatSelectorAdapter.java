/*
 * Lists chat conversations (Msg_group) as rows with a title and a circular avatar. Recycled rows
 * are reused through a ViewHolder in the row tag. A row whose title tag already holds the current
 * group's hashCode is returned untouched, so rebinding is skipped. The title falls back to a
 * user-name lookup when the group has no name. The avatar is the other party's head image, or a
 * fixed drawable when a group type is set.
 */
package com.priberel.teacher.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ChatSelectorAdapter extends BaseAdapter {
	private Context context;
	private List<Msg_group> msgList;
	private LayoutInflater inflater;
	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;

	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
	}
	

	public ChatSelectorAdapter(List<Msg_group> msgList, Context context) {
		this.msgList = msgList;
		this.context = context;
		inflater = LayoutInflater.from(context);

		// Crops avatars to circles and caches them in memory only, never on disk.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
		.cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true))
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// The user-head loader is fetched once and shared by every row.
		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 显示列表item
		ViewHolder view = null;
		Msg_group msg_group = msgList.get(position);
		if (convertView == null) {
			view = new ViewHolder();
			convertView = inflater.inflate(R.layout.listitem_chatgroup, null);
			view.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
			view.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
			convertView.setTag(view);
		} else {
			view = (ViewHolder) convertView.getTag();
		}
		// The tag holds the Integer hashCode and is compared by its string form. For example,
		// hashCode 12345 is stored as 12345 and matches "12345", so the row returns early. Two
		// different groups with equal hashCodes would therefore keep the first group's content.
		if(view.txtTitle.getTag() != null 
				&& view.txtTitle.getTag().toString().equals(msg_group.hashCode()+"")){
			return convertView;
		}
		view.txtTitle.setTag(msg_group.hashCode());
		// A null or empty name resolves a display name from other_id, with sender_name passed
		// along to the lookup.
		if(TextUtils.isEmpty(msg_group.getName())){
			view.txtTitle.setText(UserHelper.getUserNameById(msg_group.getOther_id(), context,msg_group.getSender_name()));
		}else{
			view.txtTitle.setText(msg_group.getName());
		}
		// An empty group type loads the other party's head image by other_id.
		if (TextUtils.isEmpty(msg_group.getGroup_type())) {
			this.imageLoader.displayImage(UserHelper.getUserHeadPath(msg_group.getOther_id(),Utility.GetApplication(context)),view.imgIcon, defaultDisplayImageOptions);
		} else {
			// 群组使用固定的图标资源
			this.imageLoader.displayImage("drawable://2131165730",view.imgIcon, defaultDisplayImageOptions);
		}
		return convertView;
	}
}
