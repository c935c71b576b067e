/*
 * A horizontal RecyclerView adapter showing the users picked so far on a contact-selection screen.
 * Each cell shows a round avatar and a label. processElement keeps the list in step with checkbox
 * changes: a newly checked user is appended and the hosting activity scrolls to show it, and an
 * unchecked user is removed. A click callback, if set, gets the tapped cell and its position.
 */
package com.priberel.teacher.ui.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.mail.SelectMailContactsActivity;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder>
{

	/**
	 * A callback for cell taps, receiving the item view and the adapter position captured when the
	 * cell was bound.
	 */
	public static interface OnItemClickLitener
	{
		void onItemClick(View view, int position);
	}

	private OnItemClickLitener mOnItemClickLitener;
	public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
	{
		this.mOnItemClickLitener = mOnItemClickLitener;
	}
	private LayoutInflater mInflater;
	private ArrayList<Element> elements;
	private Context context;

    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader = null;

	public GalleryAdapter(Context context, ArrayList<Element> elements)
	{
		mInflater = LayoutInflater.from(context);
		this.elements = elements;
		this.context = context;

        // The settings match the other avatar lists, except that CircleBitmapDisplayer is built
        // with true here.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper.getImageLoader(context,
                BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getItemCount()
	{
		return elements.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// The view is inflated against the parent with attachToRoot false, as RecyclerView
		// requires, so layout params come from the parent.
		View view = mInflater.inflate(R.layout.horizontallistview_selecteduser,
				parent, false);
		ViewHolder holder = new ViewHolder(view);

		holder.mImg = (ImageView) view
				.findViewById(R.id.id_index_gallery_item_image);
		holder.mTxt = (TextView) view
				.findViewById(R.id.id_index_gallery_item_text);
		return holder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, int position)
	{
        // The position is copied into a final local for the click listener; it is the position at
        // bind time, so cells are rebound through notifyDataSetChanged after each change.
        final int idx = position;
		Element element = elements.get(position);
		viewHolder.mTxt.setText(element.getContentText());

        // The avatar URL is built from the user id, head id and sex, the latter two turned into
        // strings.
        String url = UserHelper.getUserHeadPath(Integer.valueOf(element.getId()), Utility.GetApplication(context), element.getHeadId() + "", element.getSex() + "");
        imageLoader.displayImage(url, viewHolder.mImg, defaultDisplayImageOptions);

		// A listener is attached only if the callback was set before this bind; cells bound
		// earlier keep no click handler until they are rebound.
		if (mOnItemClickLitener != null)
		{
			viewHolder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mOnItemClickLitener.onItemClick(viewHolder.itemView,
							idx);
				}
			});
		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
	{

		public ViewHolder(View view)
		{
			super(view);
		}

		ImageView mImg;
		TextView mTxt;
	}

	/**
	 * Only elements whose type is "user" are processed. A linear search by id finds the existing
	 * entry. Example: ids [3, 7], element id 7 unchecked: the match is at index 1, which is
	 * removed. An element checked and already present, or unchecked and absent, changes nothing.
	 */
	public void processElement(Element element)
	{
        try{
            if (!element.getType().equals("user"))
                return;
            int idx = 0;
            boolean isMatched = false;
            for (; idx < elements.size(); idx++) {
                if (elements.get(idx).getId() == element.getId()) {
                    isMatched = true;
                    break;
                }
            }
            if (element.isChecked() && isMatched == false) {
                elements.add(element);
                notifyDataSetChanged();

                // The context must be a SelectUserActivity or SelectMailContactsActivity. Any
                // other context throws in the cast, and the catch only prints it after the element
                // has been added.
                if (context instanceof SelectUserActivity)
                    ((SelectUserActivity) context).scrollSelected();
                else
                    ((SelectMailContactsActivity) context).scrollSelected();
            } else if (!element.isChecked() && isMatched == true) {
                elements.remove(idx);
                notifyDataSetChanged();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
	}

}
