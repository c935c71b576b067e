/*
 * Binds folder or tag rows for the selection screen from a list it holds by reference, so the
 * caller's changes show after notifyDataSetChanged. Folder rows show the name and a check mark
 * when checked. Tag rows also paint a colour swatch parsed from the element's colour string, which
 * may be "rgb(r,g,b)", "#rrggbb" or a shorter hex form. The arrow is hidden in both modes.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.List;

public class RenXinMoveAdapter extends BaseAdapter {

    private Context context;
    private List<RenXinFolderElement> Lists;
    private LayoutInflater inflater;
    private String type;

    public RenXinMoveAdapter(Context ctx, List<RenXinFolderElement> lists, String type) {
        context = ctx;
        Lists = lists;
        this.type = type;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return Lists.size();
    }

    @Override
    public Object getItem(int position) {
        return Lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id; no stable ids are used.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled view already carries its ViewHolder in its tag, which avoids repeated
        // findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.renxin_fragment_item, null);
            holder.tag_color = convertView.findViewById(R.id.tag_color);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_unread_num = (TextView) convertView.findViewById(R.id.tv_unread_num);
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
            holder.fl_checkbox = (FrameLayout) convertView.findViewById(R.id.fl_checkbox);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The background is reset on every bind, so recycled rows look the same.
        convertView.setBackgroundResource(R.drawable.list_message_bg);

        RenXinFolderElement element = Lists.get(position);
        try {
            if (type.equals("文件夹")) {

                holder.tv_name.setText(element.getName());
                // In folder mode the checkbox frame is always shown and only the mark inside it
                // depends on the checked state.
                holder.fl_checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setVisibility(element.isChecked() ? View.VISIBLE : View.GONE);

            } else if (type.equals("标签")) {
                holder.tag_color.setVisibility(View.VISIBLE);
                holder.tv_name.setText(element.getName());

                // Assumes the swatch view's background is a GradientDrawable; setColor then
                // recolours that drawable.
                GradientDrawable bg = (GradientDrawable) holder.tag_color.getBackground();

                // Example: "RGB(10, 20, 30)" is lower-cased, stripped to "10, 20, 30", split on
                // commas, trimmed and parsed to Color.rgb(10, 20, 30). Fewer than three parts fall
                // back to red.
                if (element.getColor().toLowerCase().startsWith("rgb(")) {
                    String[] colors = element.getColor().toLowerCase().replace("rgb(", "").replace(")", "")
                            .split(",");
                    if (colors.length < 3) {
                        bg.setColor(Color.RED);
                    } else {
                        bg.setColor(Color.rgb(Integer.parseInt(colors[0].trim()), Integer.parseInt(colors[1].trim()),
                                Integer.parseInt(colors[2].trim())));
                    }
                } else {
                    // Only a length of exactly 7 ("#rrggbb") is parsed as given; any other length
                    // is expanded, so "#abc" becomes "#a0b0c0".
                    if (element.getColor().length() == 7) {
                        bg.setColor(Color.parseColor(element.getColor()));
                    } else {
                        // expand short form: each hex digit is followed by a '0'
                        StringBuffer sb = new StringBuffer();
                        sb.append("#");
                        for (int j = 1; j < element.getColor().length(); j++) {
                            sb.append(String.valueOf(element.getColor().charAt(j)));
                            sb.append("0");
                        }
                        bg.setColor(Color.parseColor(sb.toString()));
                    }
                }
                // In tag mode the whole checkbox frame is hidden for unchecked rows.
                holder.fl_checkbox.setVisibility(element.isChecked()?View.VISIBLE:View.GONE);
                holder.checkbox.setVisibility(element.isChecked() ? View.VISIBLE : View.GONE);
            }

            holder.arrow.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    public static class ViewHolder {
        TextView tv_name, tv_unread_num;
        ImageView checkbox, arrow;
        View tag_color;
        FrameLayout fl_checkbox;
    }
}
