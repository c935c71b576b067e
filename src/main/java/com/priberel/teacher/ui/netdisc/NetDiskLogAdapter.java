/*
 * Adapts the activity's list of NetDiskLogInfo entries to list rows, each showing the operator's
 * head image, name, operation time and content. The list is held by reference, so rows follow the
 * activity's changes once notifyDataSetChanged is called, and recycled rows reuse their child
 * views through a ViewHolder stored as the view tag.
 */
package com.priberel.teacher.ui.netdisc;

import android.content.Context;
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
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.List;

public class NetDiskLogAdapter extends BaseAdapter {
    private Context context;
    private List<NetDiskLogInfo> elements;
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;
    private SimpleDateFormat sdf;

    public NetDiskLogAdapter(Context context, List<NetDiskLogInfo> elements) {
        this.context = context;
        // Kept by reference, not copied; getCount and getView read the caller's list directly.
        this.elements = elements;
        //显示图片的配置
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                .cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper
                .getImageLoader(context,
                        BitmapHelper.ImageLoaderType_userHead);
        // Times print as year-month-day followed by 24-hour time to the second.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public NetDiskLogInfo getItem(int arg0) {
        return elements.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Row ids are positions, so an id names a different entry after the list is cleared or
        // refilled.
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // A new row is inflated only when no recycled view is offered; the holder stored in the
        // tag spares later findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.disk_log_item,
                    parent, false);
            holder.text_name = (TextView) view.findViewById(R.id.name);
            holder.text_type = (TextView) view.findViewById(R.id.type);
            holder.text_time = (TextView) view.findViewById(R.id.time);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.text_content = (TextView) view.findViewById(R.id.content);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        MeansApplication meansApp = Utility.GetApplication(context);
        NetDiskLogInfo item = elements.get(position);
        // A failure in any step is printed and the row is still returned; on a recycled row,
        // fields after the failing step keep the previous item's values.
        try {
            // The head image address is built from the operator's user id.
            String headpath = UserHelper.getUserHeadPath(item.getOperate_uid(), meansApp);
            imageLoader.displayImage(headpath, holder.icon,defaultDisplayImageOptions);

            holder.text_name.setText(item.getOperater_name());
            holder.text_time.setText(sdf.format(item.getOperate_time()));
            holder.text_content.setText(item.getOperate_content());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public class ViewHolder {
        private TextView text_name;
        private ImageView icon;
        private TextView text_type;
        private TextView text_time;
        private TextView text_content;
    }
}
