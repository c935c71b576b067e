/*
 * Binds a list of Element rows to reusable treeview_contact views for a contact search list, with
 * a head image and left, right and bottom labels for rows of type "user". The constructor reads
 * the current user's cell settings once to pick the keys that drive the right and bottom labels,
 * and builds image options that every row shares. getView recycles views through a ViewHolder tag
 * and resets label visibility and click state on each bind. For user rows it then makes a phone or
 * email label clickable, so a tap opens the dialer or a mail app. SearchItemClickListener and
 * SearchItemLongClickListener read rows back through getItem.
 */
package com.priberel.teacher.ui.contact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private ArrayList<Element> elements;

	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;
	
	/**
	 * Field keys come from the user's settings: leftKey falls back to "name" when unset, while
	 * rightKey and bottomKey stay null when their setting is empty.
	 */
	private String leftKey;
	private String rightKey;
	private String bottomKey;
	
	public SearchAdapter(ArrayList<Element> elements,LayoutInflater inflater)
	{
        this.elements = elements;
        this.inflater = inflater;
       
        // The user is read once here, so later changes to the cell settings reach only adapters
        // built afterwards.
        Local_user user = Utility.GetApplication(inflater.getContext()).getCurrentUser(false);
        
        if(TextUtils.isEmpty(user.getUser_cell_left_info()))
        	leftKey = "name";
        else
        	leftKey = user.getUser_cell_left_info();
        
        if(!TextUtils.isEmpty(user.getUser_cell_right_info()))
        	rightKey = user.getUser_cell_right_info();
        
        if(!TextUtils.isEmpty(user.getUser_cell_bottom_info()))
        	bottomKey = user.getUser_cell_bottom_info();

		// RGB_565 stores each pixel in 2 bytes instead of 4 for ARGB_8888. Heads are cached in
		// memory only, and resetViewBeforeLoading clears the ImageView first, so a recycled row
		// does not show the previous row's head while loading.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
		.cacheOnDisk(false).cacheInMemory(true)
		.displayer(new CircleBitmapDisplayer(false))
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		imageLoader = BitmapHelper.getImageLoader(inflater.getContext(), BitmapHelper.ImageLoaderType_userHead);
	}
	
	public ArrayList<Element> getElements() { return elements; }
	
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
		// The row id is the position itself; no id is kept per element.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        // Child views are inflated and looked up only for a new row; a recycled row reuses the
        // ViewHolder stored in its tag, which avoids findViewById on every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.treeview_contact, null);
            holder.disclosureImg = (ImageView)convertView.findViewById(R.id.nodeImage);
        	holder.tv_left = (TextView)convertView.findViewById(R.id.tv_left);
        	holder.tv_right = (TextView)convertView.findViewById(R.id.tv_right);
        	holder.tv_bottom = (TextView)convertView.findViewById(R.id.tv_bottom);
        	
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Element element = elements.get(position);

        holder.tv_left.setText(element.getContentText());

        holder.disclosureImg.setAlpha(1f);
        
    	// Every bind hides both extra labels and drops their listeners first, because a recycled
    	// view can still carry the visibility and dial or mail handler of the row it showed
    	// before.
    	holder.tv_right.setVisibility(View.GONE);
    	holder.tv_bottom.setVisibility(View.GONE);
    	holder.tv_right.setOnClickListener(null);
    	holder.tv_right.setClickable(false);
    	holder.tv_bottom.setOnClickListener(null);
    	holder.tv_bottom.setClickable(false);
        
        // Only "user" rows get an image, styling and extra labels; other types show just the
        // content text set above.
        if(element.getType().equals("user"))
        {
        	// The head id and sex are turned into strings by concatenation before building the
        	// path.
        	String imgPath =UserHelper.getUserHeadPath(
        			element.getId(),
        			Utility.GetApplication(convertView.getContext()),
        			""+element.getHeadId(),
        			"" + element.getSex());
    		imageLoader.displayImage(imgPath, holder.disclosureImg, defaultDisplayImageOptions);
        
        	holder.tv_left.setTextSize(16);
        	holder.tv_left.setTextColor(Color.parseColor("#555555"));
        	

        	// The element's own left info wins; when it is empty, the content text is used.
        	if(!TextUtils.isEmpty(element.getLeftInfo()))
        		holder.tv_left.setText(element.getLeftInfo());
        	else
        		holder.tv_left.setText(element.getContentText());
        	
        	if(!TextUtils.isEmpty(element.getRightInfo()))
        	{
            	holder.tv_right.setText(element.getRightInfo());
            	holder.tv_right.setVisibility(View.VISIBLE);

        		// The right label becomes a dial link when rightKey names one of the three phone
        		// fields and a mail link for "email". Any other key leaves it as plain text that
        		// the reset above keeps non-clickable.
        		if(rightKey.equals("mobile") || rightKey.equals("tel_short") || rightKey.equals("tel_work"))
        		{
        			holder.tv_right.setClickable(true);
        			holder.tv_right.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						// ACTION_DIAL only opens the dialer with the number filled in, and the
    						// user still confirms the call. The listener captures this bind's
    						// final element, so it uses the number of the row bound now.
    						Intent phoneIntent =new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + element.getRightInfo()));
    				        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    						
    						inflater.getContext().startActivity(phoneIntent);
    					}
    				});
        		}
        		else if(rightKey.equals("email"))
        		{
        			holder.tv_right.setClickable(true);
        			holder.tv_right.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						// ACTION_SENDTO with a mailto: URI targets apps that handle email,
    						// with the address prefilled.
    						Intent newMail = new Intent(Intent.ACTION_SENDTO);
    						newMail.setData(Uri.parse("mailto:" + element.getRightInfo())); 
    						inflater.getContext().startActivity(newMail);
    					}
    				});
        		}
        	}
        	
        	// The bottom label follows the same rules as the right one, keyed by bottomKey
        	// instead.
        	if(!TextUtils.isEmpty(element.getBottomInfo()))
        	{
            	holder.tv_bottom.setText(element.getBottomInfo());
            	holder.tv_bottom.setVisibility(View.VISIBLE);
            	if(bottomKey.equals("mobile") || bottomKey.equals("tel_short") || bottomKey.equals("tel_work"))
            	{
            		holder.tv_bottom.setClickable(true);
            		holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						Intent phoneIntent =new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + element.getBottomInfo()));
    				        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    						inflater.getContext().startActivity(phoneIntent);
    					}
    				});
            	}
        		else if(bottomKey.equals("email"))
        		{
        			holder.tv_bottom.setClickable(true);
        			holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						Intent newMail = new Intent(Intent.ACTION_SENDTO);
    						newMail.setData(Uri.parse("mailto:" + element.getBottomInfo())); 
    						inflater.getContext().startActivity(newMail);
    					}
    				});
        		}
        	}
        }
        
        return convertView;
	}	
	 
	/**
	 * Holds a row's four child views so getView can rebind them without searching the view tree.
	 */
	static class ViewHolder {
		ImageView disclosureImg;
		TextView  tv_left;
		TextView  tv_right;
		TextView  tv_bottom;
	}; 
}
