/*
 * Binds a list of task receivers to list rows, each showing the receiver's name, a round head
 * image loaded in the background, a status label and the time that goes with that status.
 * getCount, getItem and getItemId read the caller's list directly, so the rows follow whatever
 * that list holds when the view is next rebuilt. Rows are recycled through a ViewHolder stored as
 * the row's tag, and getView rebinds every shown field on each call.
 */
package com.priberel.teacher.ui.task;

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
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class TaskReceiverListAdapter extends BaseAdapter {
    private List<TaskReceiverElement> elements;
    private Context context;

    private MeansApplication app;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;

    public TaskReceiverListAdapter(Context context, List<TaskReceiverElement> elements) {
        this.context = context;
        this.elements = elements;
        app = Utility.GetApplication(context);

        // The head images are decoded as RGB_565, which uses two bytes per pixel instead of four
        // for ARGB_8888. They are cached in memory only, stretched to the exact view size and
        // drawn through CircleBitmapDisplayer.
        defaultDisplayImageOptions = (new DisplayImageOptions.Builder()).bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true).cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

        // The loader comes from BitmapHelper for the user-head type. The options built above are
        // passed with each displayImage call, so they decide how these rows are shown.
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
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
        // getId must not return null here, or this call throws. Its value is reduced by intValue
        // before it is widened to the long that the adapter reports.
        return elements.get(position).getId().intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder = null;

        // A null convertView means no recycled row is available. The layout is then inflated once
        // and its child views are looked up and kept in a ViewHolder. Otherwise the holder saved
        // in the tag is reused, so scrolling does not repeat findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            // With a null parent, the layout parameters on the XML root are not resolved against
            // the list.
            rowView = inflater.inflate(R.layout.listitem_taskreceiver, null);

            viewHolder.imgIcon = (ImageView) rowView.findViewById(R.id.img_icon);
            viewHolder.txtTitle = (TextView) rowView.findViewById(R.id.text_title);
            viewHolder.txtContent = (TextView) rowView.findViewById(R.id.text_content);
            viewHolder.txtTime = (TextView) rowView.findViewById(R.id.text_time);
            viewHolder.txtBadge = (TextView) rowView.findViewById(R.id.text_badge);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TaskReceiverElement element = elements.get(position);
        // Any exception while binding is printed and swallowed. The row is still returned,
        // possibly with only some of its fields updated.
        try {
            viewHolder.txtTitle.setText(element.getReceiver_name());

            // The image address is derived from the receiver id, and the loader fills imgIcon
            // asynchronously with the options set up in the constructor.
            imageLoader.displayImage(UserHelper.getUserHeadPath(element.getReceiver_id(),
                    Utility.GetApplication(context)), viewHolder.imgIcon, defaultDisplayImageOptions);

            // The status picks both the label and the timestamp: 0 shows no time, 1 the receive
            // time, 2 the open time, 3 the feedback time, and 4 and 5 both the confirm time. Any
            // other value matches no case, so the content and time views keep what they held
            // before.
            switch (element.getStatus()) {
                case 0:
                    viewHolder.txtContent.setText("未接收");
                    viewHolder.txtTime.setText("");
                    break;
                case 1:
                    viewHolder.txtContent.setText("已接收");
                    viewHolder.txtTime.setText(DateHelper.HumanDate(element.getReceive_time(), false, false));
                    break;
                case 2:
                    viewHolder.txtContent.setText("已查看");
                    viewHolder.txtTime.setText(DateHelper.HumanDate(element.getOpen_time(), false, false));
                    break;
                case 3:
                    viewHolder.txtContent.setText("已反馈");
                    viewHolder.txtTime.setText(DateHelper.HumanDate(element.getFeedback_time(), false, false));
                    break;
                case 4:
                    viewHolder.txtContent.setText("已完成");
                    viewHolder.txtTime.setText(DateHelper.HumanDate(element.getConfirm_time(), false, false));
                    break;
                case 5:
                    viewHolder.txtContent.setText("已取消");
                    viewHolder.txtTime.setText(DateHelper.HumanDate(element.getConfirm_time(), false, false));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowView;
    }

    /**
     * Holds the child views of one inflated row so that rebinding a recycled row needs no view
     * lookups.
     */
    public static class ViewHolder {
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtContent;
        TextView txtTime;
        TextView txtBadge;
    }
}
