/*
 * Turns each CourseInfo in the given list into a row with a thumbnail, a name and a description,
 * reusing recycled views through ViewHolder. The list is the same object CourseListActivity
 * refills, so a notifyDataSetChanged call shows its changes. A thumbnail string is decoded to a
 * bitmap unless it is missing, too long or cannot be decoded; in those cases the default image is
 * used. The context must be a CourseListActivity, because getView casts it to read hasSelect and
 * grey out rows the user has opened.
 */
package com.priberel.teacher.ui.qiaoma.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.qiaoma.bean.CourseInfo;
import com.priberel.teacher.util.Utility;

import java.util.List;

public class CourseListAdapter extends BaseAdapter {

    private Context context;
    private List<CourseInfo> elements;
    private LayoutInflater inflate;

    public CourseListAdapter(Context context, List<CourseInfo> elements) {
        this.context = context;
        this.elements = elements;
        this.inflate = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is given; otherwise its holder is read
        // from the tag.
        if (v == null) {
            holder = new ViewHolder();
            v = inflate.inflate(R.layout.item_list_course, null);
            holder.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.desc = (TextView) v.findViewById(R.id.desc);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // 覆写点击效果
        v.setBackgroundResource(R.drawable.list_message_bg);

        CourseInfo t = elements.get(position);
        try {
            if (t.getThumbnail() != null) {
                // 判断图片是否太大了
                if (t.getThumbnail().length() > 2 * 1024 * 1024) {
                    holder.thumbnail
                            .setImageResource(R.drawable.default_image);
                } else {
                    Bitmap bitmap = Utility.stringtoBitmap(t.getThumbnail());
                    if (bitmap != null) {
                        holder.thumbnail.setImageBitmap(bitmap);
                    } else {
                        holder.thumbnail
                                .setImageResource(R.drawable.default_image);
                    }
                }
            } else {
                holder.thumbnail.setImageResource(R.drawable.default_image);
            }

            holder.name.setText(t.getName());
            // An empty description is cleared so that a recycled row does not keep the previous
            // course's text.
            if (!TextUtils.isEmpty(t.getDesc())) {
                holder.desc.setText(t.getDesc());
            }else {
                holder.desc.setText("");
            }

            // Rows listed in hasSelect get grey text and a grey background, and others get the
            // normal colours.
            if(((CourseListActivity)context).hasSelect.contains(position)){
                holder.name.setTextColor(Color.parseColor("#949494"));
                holder.desc.setTextColor(Color.parseColor("#bababa"));
                v.setBackgroundColor(Color.parseColor("#ececec"));
            }else{
                holder.name.setTextColor(Color.parseColor("#252525"));
                holder.desc.setTextColor(Color.parseColor("#949494"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    public static class ViewHolder {
        ImageView thumbnail;
        TextView name, desc;
    }
}
