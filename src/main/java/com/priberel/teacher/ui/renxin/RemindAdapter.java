/*
 * Binds contact Element entries to grid cells with a round avatar, a text label and a check box
 * showing each entry's checked flag. The constructor builds display options and a user-head image
 * loader once, and every cell reuses them. Unlike the receivers adapter, these options clear the
 * image view before each load, so a recycled cell does not briefly show another contact's avatar.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.contact.Element;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class RemindAdapter extends BaseAdapter{
	private Context context;
	/**
	 * Held by reference, so callers that change entries or their checked flags must call
	 * notifyDataSetChanged to redraw.
	 */
	private ArrayList<Element> allList;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;

	public RemindAdapter(Context context,ArrayList<Element> allList){
		this.context=context;
		this.allList=allList;
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
     	.bitmapConfig(Bitmap.Config.RGB_565)
         .resetViewBeforeLoading(true)
         .cacheInMemory(true)
         .cacheOnDisk(false)
         .displayer(new CircleBitmapDisplayer(false))
         .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
         .build();
		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
	}
	@Override
	public int getCount() {
		return allList.size();
	}

	@Override
	public Object getItem(int position) {
		return allList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.remind_grideview_item,parent,false);
			
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.content=(TextView) convertView.findViewById(R.id.content);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		Element item = allList.get(position);
		try {
			// The id is parsed as an integer, so a non-numeric id throws NumberFormatException and
			// the catch below leaves the cell's avatar, text and check box as they were. Head id
			// and sex are passed as strings by concatenating them with an empty string.
			String	avatarUrl = UserHelper.getUserHeadPath(Integer.valueOf(item.getId()),
					Utility.GetApplication(convertView.getContext()), ""+item.getHeadId(), ""+item.getSex());
			
			imageLoader.displayImage(avatarUrl,
					holder.image, defaultDisplayImageOptions);
			
			holder.content.setText(item.getContentText());
			// Set visible on every bind; nothing in this adapter hides it.
			holder.checkBox.setVisibility(View.VISIBLE);
			// The check box only mirrors the Element's flag; no listener is attached here, so a
			// tap is not written back to the Element.
			holder.checkBox.setChecked(item.isChecked());
			
		}catch (Exception e) {
			// Any failure is only printed, and the cell is returned with whatever was bound before
			// it.
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	public class ViewHolder{
		ImageView image;
		CheckBox checkBox;
		TextView content;
	}
}
