/*
 * Supplies the rows of a contact tree list. `elements` is the visible row list and `elementsData`
 * is the full node set. TreeViewItemClickListener expands a node by copying its children from
 * `elementsData` into `elements` and collapses it by removing them, then calls
 * notifyDataSetChanged. The constructor reads the current user's cell settings and prepares the
 * avatar loader. getView recycles each row through a ViewHolder, resets its state, and then draws
 * either a user row or a group node.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class TreeViewAdapter extends BaseAdapter 
{
	/**
	 * Visible rows in display order; the click listener edits this list in place, so getCount and
	 * getItem see expansions and collapses once notifyDataSetChanged runs.
	 */
	private ArrayList<Element> elements;
	/**
	 * Every node, visible or not; expanding a group scans it for elements whose parent id matches
	 * the group's id.
	 */
	private ArrayList<Element> elementsData;
	private LayoutInflater inflater;
	/**
	 * Indent per tree level, in dp.
	 */
	private int indentionBase;
	private String leftKey;
	/**
	 * leftKey falls back to "name" when the setting is empty, while rightKey and bottomKey stay
	 * null; getView reads them only for rows whose right or bottom info is non-empty.
	 */
	private String rightKey;
	private String bottomKey;
	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;
	
	public TreeViewAdapter(ArrayList<Element> elements, ArrayList<Element> elementsData, LayoutInflater inflater)
	{
		this.elements = elements;
		this.elementsData = elementsData;
		this.inflater = inflater;
		//# width of the element indention
		this.indentionBase = 20;
		
		// The current user's settings decide which fields fill the left, right and bottom slots of
		// a user row.
		Local_user currUser = Utility.GetApplication(inflater.getContext()).getCurrentUser(false);
		if (TextUtils.isEmpty(currUser.getUser_cell_left_info()))
			leftKey = "name";
		else
			leftKey = currUser.getUser_cell_left_info();
		
		if (!TextUtils.isEmpty(currUser.getUser_cell_right_info()))
			rightKey = currUser.getUser_cell_right_info();
		
		if (!TextUtils.isEmpty(currUser.getUser_cell_bottom_info()))
			bottomKey = currUser.getUser_cell_bottom_info();

		// resetViewBeforeLoading clears a recycled row's old avatar before the new one arrives;
		// images are cached in memory only, drawn as circles and decoded as RGB_565.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisk(false)
			.displayer(new CircleBitmapDisplayer(false))
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.build();
		
		// Loader configured for user head images.
		imageLoader = BitmapHelper.getImageLoader(inflater.getContext(), BitmapHelper.ImageLoaderType_userHead);
	}
	
	public ArrayList<Element> getElements()
	{
		return elements;
	}
	
	public ArrayList<Element> getElementsData()
	{
		return elementsData;
	}

	/*
	 * As we use this adapter for displaying the data of a TreeView, the method of BaseAdapter
	 * is override so that it uses the data list of the TreeView rather then the normal list as
	 * at the beginning.
	 */

	@Override
	public int getCount() 
	{
		return elements.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is only the position, so a row's id changes when rows above it are inserted or
		// removed.
		return position;
	}
	
	/*
	 * Create an optimized view with a buffer holder
	 */

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{	
		ViewHolder holder;
		
		// Inflation and findViewById run only for a new row; a recycled row brings its holder back
		// through its tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.treeview_contact, null);
			
			//# 保存每个cell内部的view, 优化性能
			holder.disclosureImg = (ImageView)convertView.findViewById(R.id.nodeImage);
			holder.tv_left = (TextView)convertView.findViewById(R.id.tv_left);
			holder.rl_contact = (RelativeLayout)convertView.findViewById(R.id.rl_contact);
			holder.tv_right = (TextView)convertView.findViewById(R.id.tv_right);
			holder.tv_bottom = (TextView)convertView.findViewById(R.id.tv_bottom);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		Element elem = (Element)elements.get(position);
		int level = elem.getLevel();

		
		// 设置缩进
		int left = indentionBase * level + 15; //# 15为分组时图片的左边距
		// Only the left padding changes. For example, level 2 gives 20 * 2 + 15 = 55 dp, converted
		// to pixels for the screen density.
		holder.rl_contact.setPadding(DensityHelper.dip2px(convertView.getContext(), left), holder.rl_contact.getPaddingTop(), holder.rl_contact.getPaddingRight(), holder.rl_contact.getPaddingBottom());

		holder.tv_left.setText(elem.getContentText());

		//# 先重置cell样式
		holder.disclosureImg.setAlpha(1f);
		// A recycled view may last have shown a user row with visible, clickable extra text or a
		// dimmed icon, so these are reset before the new row is styled.
		holder.tv_right.setVisibility(View.GONE);
		holder.tv_bottom.setVisibility(View.GONE);
		holder.tv_right.setOnClickListener(null);
		holder.tv_right.setClickable(false);
		holder.tv_bottom.setOnClickListener(null);
		holder.tv_bottom.setClickable(false);
		
		//# 根据类型选择设置标示
		if (elem.getType().equals("user"))
		{
			// The avatar path is built from the user id, head id and sex, and the image is loaded
			// asynchronously into the icon view.
			String headPath = UserHelper.getUserHeadPath(elem.getId(), Utility.GetApplication(convertView.getContext()), elem.getHeadId() + "", elem.getSex() + "");
			imageLoader.displayImage(headPath, holder.disclosureImg, defaultDisplayImageOptions);
	    	
			holder.tv_left.setTextSize(17);
			holder.tv_left.setTextColor(Color.parseColor("#555555"));
			
			// Prefer the configured left field and fall back to the element's content text when it
			// is empty.
			if (!TextUtils.isEmpty(elem.getLeftInfo()))
				holder.tv_left.setText(elem.getLeftInfo());
			else
				holder.tv_left.setText(elem.getContentText());
			
			if (!TextUtils.isEmpty(elem.getRightInfo()))
			{
				holder.tv_right.setText(elem.getRightInfo());
				holder.tv_right.setVisibility(View.VISIBLE);

				// rightKey picks the tap action: phone-type keys open the dialer and "email" opens
				// a mail composer. Any other key leaves the text visible but not clickable.
				if (rightKey.equals("mobile") || rightKey.equals("tel_short") || rightKey.equals("tel_work"))
				{
					holder.tv_right.setClickable(true);
					holder.tv_right.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
        					// ACTION_DIAL only pre-fills the dialer; it places no call.
        					Intent phoneIntent = new  Intent("android.intent.action.DIAL", Uri.parse("tel:" + elem.getRightInfo())); 
        					phoneIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK );
        					inflater.getContext().startActivity(phoneIntent);
						}
					});
				}
				else if (rightKey.equals("email"))
				{
					holder.tv_right.setClickable(true);
					holder.tv_right.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
        					Intent data=new Intent(Intent.ACTION_SENDTO);
        					data.setData(Uri.parse("mailto:" + elem.getRightInfo()));
        					inflater.getContext().startActivity(data);
						}
					});
				}
			}
			
			if (!TextUtils.isEmpty(elem.getBottomInfo()))
			{
				holder.tv_bottom.setText(elem.getBottomInfo());
				holder.tv_bottom.setVisibility(View.VISIBLE);

				// Same rule as the right slot, driven by bottomKey and the bottom info.
				if (bottomKey.equals("mobile") || bottomKey.equals("tel_short") || bottomKey.equals("tel_work"))
				{
					holder.tv_bottom.setClickable(true);
					holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
        					Intent phoneIntent = new  Intent("android.intent.action.DIAL", Uri.parse("tel:" + elem.getBottomInfo())); 
        					phoneIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK );
        					inflater.getContext().startActivity(phoneIntent);
						}
					});
				}
				else if (bottomKey.equals("email"))
				{
					holder.tv_bottom.setClickable(true);
					holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
        					Intent data=new Intent(Intent.ACTION_SENDTO);
        					data.setData(Uri.parse("mailto:" + elem.getBottomInfo()));
        					inflater.getContext().startActivity(data);
						}
					});
				}
			}
		}
		else
		{
			//# Set the nodes view
			if(elem.isHasChildren() && !elem.isExpanded())
			{
				// Group nodes: a closed node with children shows the closed icon in grey, and an
				// open one shows the open icon in darker text. A node without children shows the
				// closed icon at 30% opacity.
				holder.disclosureImg.setImageResource(R.drawable.node_close);
				holder.tv_left.setTextColor(Color.parseColor("#777777"));
			}
			else if(elem.isHasChildren() && elem.isExpanded())
			{
				holder.disclosureImg.setImageResource(R.drawable.node_open);
				holder.tv_left.setTextColor(Color.parseColor("#555555"));
			}
			else if(!elem.isHasChildren())
			{
				holder.disclosureImg.setImageResource(R.drawable.node_close);
				holder.disclosureImg.setAlpha(.3f);
				holder.tv_left.setTextColor(Color.parseColor("#777777"));
			}
			
			// Group labels use 15sp, smaller than the 17sp used for user names.
			holder.tv_left.setTextSize(15);
		}
		
		return (convertView);
	}
	
	/**
	 * buffer holder class
	 */
	static class ViewHolder
	{
		/**
		 * Child views found once per inflated row and reused while the row is recycled.
		 */
		ImageView disclosureImg;
		TextView tv_left;
		RelativeLayout rl_contact;
		TextView tv_right;
		TextView tv_bottom;
	}
}
