/*
 * Binds each join request in the elements list to a listview_friendapply row. Each row shows the
 * applicant name, a circular head image, a line naming the group and a readable apply time. The
 * list is the same object the activity refills, so each bind reads the rows the activity last
 * posted, and getElements returns that same list.
 */
package com.priberel.teacher.ui.contact;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.UserHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class RoleApplyListAdapter extends BaseAdapter {
	private ArrayList<FriendElement> elements;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;
	private MeansApplication app;

	public RoleApplyListAdapter(ArrayList<FriendElement> elements,
			LayoutInflater inflater, MeansApplication app) {
		this.elements = elements;
		this.inflater = inflater;
		this.app = app;
		// Head images are decoded as RGB_565, cached in memory but not on disk, cleared before
		// each load so recycled rows show no old image, and drawn as circles.
		this.defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		this.imageLoader = BitmapHelper.getImageLoader(this.inflater.getContext(),
				BitmapHelper.ImageLoaderType_userHead);
	}

	public ArrayList<FriendElement> getElements() {
		return this.elements;
	}

	@Override
	public int getCount() {
		return this.elements.size();
	}

	@Override
	public Object getItem(int index) {
		return this.elements.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		FriendElement fe = this.elements.get(i);
		ViewHolder vh = null;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = inflater.inflate(R.layout.listview_friendapply, null);
			vh.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
			vh.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
			vh.txtContent = (TextView) convertView
					.findViewById(R.id.text_content);
			vh.txtTime = (TextView) convertView.findViewById(R.id.text_time);
			vh.txtStatus = (TextView) convertView
					.findViewById(R.id.text_status);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.txtTitle.setText(fe.getName());
		// UserHelper builds the head image path from the applicant id, head id and sex.
		String iconPath = UserHelper.getUserHeadPath(
				fe.getId(), app, fe.getHead_id() + "", fe.getSex() + "");
		this.imageLoader.displayImage(iconPath, vh.imgIcon, defaultDisplayImageOptions);
		
		// content is read as "roleId,roleName" and only the name part is shown. For example,
		// "12,Math" gives the applicant name followed by "申请加入Math".
		String[] role = fe.getContent().split(",");
		vh.txtContent.setText(fe.getName() + "申请加入" + role[1]);

		vh.txtTime.setText(DateHelper.HumanDate(fe.getApplyTime(), false,
				false));
		// The status view is hidden on every bind, so this screen shows no per-row status.
		vh.txtStatus.setVisibility(View.GONE);
		return convertView;
	}

	/**
	 * Views of one row, found once at inflation and kept as the row's tag for reuse.
	 */
	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle, txtContent, txtTime, txtStatus;
	}
}
