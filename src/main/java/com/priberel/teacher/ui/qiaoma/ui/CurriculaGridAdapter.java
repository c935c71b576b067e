/*
 * Shows each Curricula in a grid cell with a thumbnail and a name, reusing recycled views through
 * ViewHolder. The thumbnail string is decoded with Utility.stringtoBitmap when present, and the
 * default image is used otherwise.
 */
package com.priberel.teacher.ui.qiaoma.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.qiaoma.bean.Curricula;
import com.priberel.teacher.util.Utility;

import java.util.List;

public class CurriculaGridAdapter extends BaseAdapter {

    private Context context;
    private List<Curricula> elements;
    private LayoutInflater inflate;

    public CurriculaGridAdapter(Context context, List<Curricula> elements) {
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
        // A new cell is inflated only when no recycled view is given; otherwise its holder is read
        // from the tag.
        if (v == null) {
            holder = new ViewHolder();
            v = inflate.inflate(R.layout.item_grid_resource, null);
            holder.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            holder.name = (TextView) v.findViewById(R.id.name);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // 覆写点击效果
        v.setBackgroundResource(R.drawable.list_message_bg);

        Curricula t = elements.get(position);
        try {
            // A null thumbnail shows the default image, so a recycled cell does not keep another
            // entry's picture.
            if (t.getThumbnail() != null) {
                holder.thumbnail.setImageBitmap(Utility
                        .stringtoBitmap(t.getThumbnail()));
            } else {
                holder.thumbnail.setImageResource(R.drawable.default_image);
            }

            holder.name.setText(t.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    public static class ViewHolder {
        ImageView thumbnail;
        TextView name;
    }
}
