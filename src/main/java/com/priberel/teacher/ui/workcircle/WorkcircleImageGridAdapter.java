/*
 * Turns a list of image file codes into grid cells. Each cell's size and scale type depend on how
 * many images the list holds: one image is 120dp and stretched, two or four are 90dp and cropped,
 * and any other count is 80dp and cropped. Every thumbnail is fetched from the application's
 * server URL with the file code and the current session id, using disk and memory caching.
 */
package com.priberel.teacher.ui.workcircle;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * 工作圈图片网格适配器
 * 
 */
public class WorkcircleImageGridAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    /**
     * Passed on every load call, so these options replace the loader's own defaults for this grid.
     */
    private DisplayImageOptions defaultDisplayImageOptions;
    private List<String> images;

    private ImageLoader imageLoader;

    public WorkcircleImageGridAdapter(List<String> images, Context context) {
        mLayoutInflater = LayoutInflater.from(context);
        this.images = images;

        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        imageLoader = BitmapHelper.getImageLoader(context,
                BitmapHelper.ImageLoaderType_gallery);
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getView, however, reads images.size() directly.
        return images == null ? 0 : images.size();
    }

    @Override
    public String getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class WorkcircleImageGridViewHolder {
        ImageView imageView;
        LinearLayout ll_img;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WorkcircleImageGridViewHolder holder;
        View view = convertView;
        if (view == null) {
            holder = new WorkcircleImageGridViewHolder();
            view = mLayoutInflater.inflate(R.layout.workcircle_img_item, parent, false);
            holder.imageView = (ImageView) view.findViewById(R.id.iv_user_img);
            holder.ll_img = (LinearLayout) view.findViewById(R.id.ll_img);
            view.setTag(holder);
        } else {
            holder = (WorkcircleImageGridViewHolder) view.getTag();
        }

        // The shared layout params are changed and set again on each bind, so recycled cells
        // resize to the current list's size case.
        ViewGroup.LayoutParams para = holder.imageView.getLayoutParams();
        int px = 90;
        // Same count cases as the column choice in the detailed adapter. Example: 3 images give
        // 80dp cropped cells in 3 columns.
        if (images.size() == 1) {
            px = 120;
            para.width = DensityHelper.dip2px(view.getContext(), px);
            para.height = DensityHelper.dip2px(view.getContext(), px);
            holder.imageView.setLayoutParams(para);
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        } else if (images.size() == 2 || images.size() == 4) {
            para.width = DensityHelper.dip2px(view.getContext(), px);
            para.height = DensityHelper.dip2px(view.getContext(), px);
            holder.imageView.setLayoutParams(para);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            px = 80;
            para.width = DensityHelper.dip2px(view.getContext(), px);
            para.height = DensityHelper.dip2px(view.getContext(), px);
            holder.imageView.setLayoutParams(para);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        
        
        // 预览图
        MeansApplication app = Utility.GetApplication(mLayoutInflater.getContext());
        // The file code and session id are joined into the query without encoding. Example: code
        // "abc" gives serverUrl + "TaskMsgDownload?thumbnail=true&fileCode=abc&sessionId=" +
        // session.
        String url = app.getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + getItem(position) + "&sessionId=" + app.getSessionId();
        imageLoader.displayImage(url, holder.imageView, defaultDisplayImageOptions);
        
        return view;
    }

}
