/*
 * Feeds a picture grid that shows one thumbnail for each string in pics followed by a trailing
 * add-picture cell. Strings containing a dot or slash are treated as local file paths. All other
 * strings are treated as server file codes and fetched as thumbnails with the session id. Images
 * load through Universal Image Loader with memory and disk caching.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class RenXinPicAdapter extends BaseAdapter{
    private List<String> pics;
    private Context context;
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;

    public RenXinPicAdapter(Context context, List<String> pics) {
        super();
        this.context = context;
        this.pics = pics;
        // RGB_565 uses 2 bytes per pixel. resetViewBeforeLoading clears a recycled ImageView so it
        // does not show the old picture while the new one loads.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY).build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_gallery);
    }

    @Override
    public int getCount() {
        // The extra count is the add cell, which always sits at index pics.size().
        return pics.size()+1;
    }

    @Override
    public Object getItem(int arg0) {
        // Items are not exposed: getItem always returns null and getItemId always returns 0.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.renxin_pic_item, parent, false);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.image.setVisibility(View.VISIBLE);

        if (position == pics.size()) {

            imageLoader.displayImage("drawable://" + R.drawable.add_pic, holder.image, defaultDisplayImageOptions);
            // Hides the add cell once nine pictures are present, which limits the grid to nine.
            // Every bind first sets the view back to visible, so a recycled view is shown again.
            if (position == 9) {
                holder.image.setVisibility(View.GONE);
            }
        } else {
            if(pics.get(position).contains(".") || pics.get(position).contains("/")){
                imageLoader.displayImage("file://" + pics.get(position), holder.image, defaultDisplayImageOptions);
            }else {
                MeansApplication app = Utility.GetApplication(context);
                String thumbPath = "TaskMsgDownload?thumbnail=true&fileCode=" + pics.get(position) +"&sessionId="+app.getSessionId();
                imageLoader.displayImage(app.getServerUrl() + thumbPath, holder.image, defaultDisplayImageOptions);
            }

        }

        return convertView;
    }

    /**
     * Holds the one ImageView of a cell so recycled views skip the lookup.
     */
    public class ViewHolder {
        public ImageView image;
    }
}
