/*
 * Binds a flat list of contact tree nodes to list rows, indenting each row by its level. Level-0
 * nodes render as group headers with an open or closed disclosure icon, while deeper nodes render
 * as contacts with a coloured initial badge, their email and a checkbox showing their checked
 * state. The list reference is held directly, so changes to it show up once the adapter is
 * notified.
 */
package com.priberel.teacher.ui.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.contact.ContactsElement;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DensityHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class SelectMailContactsAdapter extends BaseAdapter {
    private ArrayList<ContactsElement> outGroupElements;
    private Context context;
    /**
     * Extra left indentation in dp added per tree level.
     */
    private int indentionBase;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;
    /**
     * Badge background colours, picked by row position.
     */
    private String[] headColors = {"#cc0000",
            "#f000f0",
            "#ff9900",
            "#00ddff",
            "#669900",
            "#0000ff"
    };

    public SelectMailContactsAdapter(Context ctx, ArrayList<ContactsElement> outElements) {
        context = ctx;
        outGroupElements = outElements;
        indentionBase = 20;
        // Builds image display options and an image loader at construction time.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        imageLoader = BitmapHelper.getImageLoader(ctx,
                BitmapHelper.ImageLoaderType_userHead);
    }

    public int getCount() {
        return outGroupElements.size();
    }

    public Object getItem(int pos) {
        return outGroupElements.get(pos);
    }

    public long getItemId(int pos) {
        // The row position serves as the item id.
        return pos;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows keep their view lookups in the tag, so findViewById runs only when a row
        // is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.select_out_useritem, null);
            holder.disclosureImg = (ImageView) convertView
                    .findViewById(R.id.nodeImage);
            holder.img_head = convertView
                    .findViewById(R.id.img_head);
            holder.tv_head = (TextView) convertView
                    .findViewById(R.id.tv_head);
            holder.email=(TextView) convertView
                    .findViewById(R.id.email);
            holder.rl_contact = (RelativeLayout) convertView
                    .findViewById(R.id.rl_contact);
            holder.contentText = (TextView) convertView
                    .findViewById(R.id.nodeText);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.nodeCheckbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactsElement element = outGroupElements.get(pos);
        try {
            int elementLevel = element.getLevel();
            // Left padding is 15 dp plus 20 dp per level, e.g. level 2 gives 55 dp converted to
            // pixels; the other paddings are kept.
            holder.rl_contact.setPadding(DensityHelper.dip2px(
                    convertView.getContext(), 15 + (elementLevel * indentionBase)),
                    holder.rl_contact.getPaddingTop(), holder.rl_contact
                            .getPaddingRight(), holder.rl_contact
                            .getPaddingBottom());
            holder.contentText.setText(element.getName());
            holder.email.setText(element.getEmail());
            // Alpha and checkbox visibility are reset on every bind because a recycled row may
            // carry the state of a faded header or a contact.
            holder.disclosureImg.setAlpha(1.0f);
            holder.checkBox.setVisibility(View.INVISIBLE);
            if (element.getLevel() == 0) {
                holder.email.setVisibility(View.GONE);
                holder.disclosureImg.setVisibility(View.VISIBLE);
                holder.img_head.setVisibility(View.GONE);
                holder.tv_head.setVisibility(View.GONE);
                // Headers with children show an open or closed icon by expansion state; a header
                // with no children shows the closed icon faded to 0.3.
                if (element.isHaveChildren() && !element.isExpanded())
                {
                    holder.disclosureImg
                            .setImageResource(R.drawable.node_close);
                    holder.contentText.setTextColor(Color.parseColor("#777777"));
                } else if (element.isHaveChildren() && element.isExpanded())
                {
                    holder.disclosureImg.setImageResource(R.drawable.node_open);
                    holder.contentText.setTextColor(Color.parseColor("#555555"));
                }
                else if (!element.isHaveChildren())
                {
                    holder.disclosureImg
                            .setImageResource(R.drawable.node_close);
                    holder.disclosureImg.setAlpha(0.3f);
                    holder.contentText.setTextColor(Color.parseColor("#777777"));
                }
                holder.contentText.setTextSize(15f);
            }else {
                holder.email.setVisibility(View.VISIBLE);
                holder.disclosureImg.setVisibility(View.GONE);
                holder.img_head.setVisibility(View.VISIBLE);
                holder.tv_head.setVisibility(View.VISIBLE);
                // The badge shows the upper-cased first character of the name, or nothing when the
                // name is empty.
                holder.tv_head.setText(TextUtils.isEmpty(element.getName()) ? "" : element.getName().toUpperCase().charAt(0)+"");
                // mutate gives this row its own drawable so the colour change does not spread to
                // other rows sharing the same background.
                GradientDrawable bg = (GradientDrawable) holder.img_head.getBackground().mutate();
                // Colour cycles by position, e.g. position 7 uses index 1, so a contact's colour
                // follows its row and can change when the list shifts.
                bg.setColor(Color.parseColor(headColors[pos%headColors.length]));
                holder.contentText.setTextSize(16f);
                holder.contentText.setTextColor(Color.parseColor("#555555"));
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(element.isChecked());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches the row's child views so recycled rows skip repeated lookups.
     */
    static class ViewHolder {
        ImageView disclosureImg;
        TextView contentText;
        TextView tv_head;
        View img_head;
        TextView email;
        CheckBox checkBox;
        RelativeLayout rl_contact;
    }

}
