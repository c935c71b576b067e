/*
 * Adapter for a flat list of OutGroupElement rows that draws a two-level tree. Level-0 rows are
 * groups with an open or closed disclosure icon, and rows at any other level are contacts. Each
 * row is indented by its level, and contact rows get a coloured initial badge, a tappable phone
 * number on the right and the email underneath. Rows are recycled through ViewHolder, so getView
 * first resets the parts that differ between group rows and contact rows.
 */
package com.priberel.teacher.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DensityHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class OutGroupAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<OutGroupElement> outGroupElements;
    /**
     * Indent step in dp per tree level; getView adds a fixed 15 dp to it.
     */
    private int indentionBase;
    /**
     * Contact badge colours, chosen by row position modulo the array length.
     */
    private String[] headColors = new String[] { "#cc0000", "#f000f0", "#ff9900",
            "#00ddff", "#669900", "#0000ff"};
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;

    public OutGroupAdapter(Context context, ArrayList<OutGroupElement> outGroupElements) {
        this.context = context;
        this.outGroupElements = outGroupElements;
        indentionBase = 20;
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead );
        // Image options: RGB_565 bitmaps, memory cache only, drawn through CircleBitmapDisplayer
        // and stretched to the target size.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
    }

    @Override
    public int getCount() {
        return outGroupElements.size();
    }

    @Override
    public Object getItem(int position) {
        return outGroupElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the row position, so they change when rows are inserted or removed above.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row inflates and caches its child views; a recycled row reuses the holder stored
        // in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.out_tree_item, null);
            viewHolder.disclosureImg = (ImageView) convertView.findViewById(R.id.nodeImage);
            viewHolder.img_head = convertView.findViewById(R.id.img_head);
            viewHolder.tv_head = (TextView)convertView.findViewById(R.id.tv_head);
            viewHolder.tv_left = (TextView) convertView.findViewById(R.id.tv_left);
            viewHolder.rl_contact = (RelativeLayout) convertView.findViewById(R.id.rl_contact);
            viewHolder.tv_right = (TextView) convertView.findViewById(R.id.tv_right);
            viewHolder.tv_bottom = (TextView) convertView.findViewById(R.id.tv_bottom);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        OutGroupElement element = outGroupElements.get(position);
        int level = element.getLevel();
        // Left padding is (20 * level + 15) dp converted to pixels, e.g. 15 dp at level 0 and 35
        // dp at level 1.
        viewHolder.rl_contact.setPadding(DensityHelper.dip2px(
                convertView.getContext(), indentionBase * level+15), viewHolder.rl_contact.getPaddingTop(),
                viewHolder.rl_contact.getPaddingRight(),
                viewHolder.rl_contact.getPaddingBottom());
        viewHolder.tv_left.setText(element.getName());
        //默认
        viewHolder.disclosureImg.setAlpha(1f);
        // Together with the alpha reset above, these resets undo what a recycled row left behind,
        // such as a faded icon or a visible phone that still dials an earlier contact.
        viewHolder.tv_right.setVisibility(View.GONE);
        viewHolder.tv_bottom.setVisibility(View.GONE);
        viewHolder.tv_right.setOnClickListener(null);
        viewHolder.tv_right.setClickable(false);
        viewHolder.tv_bottom.setOnClickListener(null);
        viewHolder.tv_bottom.setClickable(false);
        if (element.getLevel() == 0) {
            viewHolder.disclosureImg.setVisibility(View.VISIBLE);
            viewHolder.img_head.setVisibility(View.GONE);
            viewHolder.tv_head.setVisibility(View.GONE);
            // Collapsed groups show the closed icon, and expanded groups the open icon with darker
            // text; groups without children show the closed icon at 30% opacity so they read as
            // empty.
            if (element.isHaveChildren() && !element.isExpanded()) {
                viewHolder.disclosureImg.setImageResource(R.drawable.node_close);
                viewHolder.tv_left.setTextColor(Color.parseColor("#777777"));
            } else if (element.isHaveChildren() && element.isExpanded()) {
                viewHolder.disclosureImg.setImageResource(R.drawable.node_open);
                viewHolder.tv_left.setTextColor(Color.parseColor("#555555"));
            } else if (!element.isHaveChildren()) {
                viewHolder.disclosureImg.setImageResource(R.drawable.node_close);
                viewHolder.disclosureImg.setAlpha(0.3f);
                viewHolder.tv_left.setTextColor(Color.parseColor("#777777"));
            }
            viewHolder.tv_left.setTextSize(15);
        } else {
            viewHolder.disclosureImg.setVisibility(View.GONE);
            viewHolder.img_head.setVisibility(View.VISIBLE);
            viewHolder.tv_head.setVisibility(View.VISIBLE);
            // Shows nothing when a contact's name is empty, because charAt(0) has no character to read.
            viewHolder.tv_head.setText(TextUtils.isEmpty(element.getName()) ? "" : ""+element.getName().toUpperCase().charAt(0));
            GradientDrawable myGrad = (GradientDrawable)viewHolder.img_head.getBackground().mutate();
            // The colour follows the row position, not the contact, so a contact can change colour
            // when groups above it expand or collapse.
            myGrad.setColor(Color.parseColor(headColors[position % headColors.length]));
            viewHolder.tv_left.setTextSize(17);
            viewHolder.tv_left.setTextColor(Color.parseColor("#555555"));
            viewHolder.tv_left.setText(element.getName());
            //右边显示的
            String phone = "";
            // The right-hand number is the first non-empty one of mobile, short and work; home and
            // other numbers are not shown here.
            if(!TextUtils.isEmpty(element.getMobile())){
                phone = element.getMobile();
            }else if(!TextUtils.isEmpty(element.getTel_short())){
                phone = element.getTel_short();
            }else if(!TextUtils.isEmpty(element.getTel_work())){
                phone = element.getTel_work();
            }
            if(!TextUtils.isEmpty(phone)) {
                viewHolder.tv_right.setText(phone);
                viewHolder.tv_right.setVisibility(View.VISIBLE);
                viewHolder.tv_right.setClickable(true);
                final String finalTel = phone;
                // finalTel is captured so each row's listener dials the number bound with it, not
                // the number of a later row.
                viewHolder.tv_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent faxIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+finalTel));
                        faxIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(faxIntent);
                    }
                });
            }
            //底部显示的内容
            viewHolder.tv_bottom.setText(element.getEmail());
            // The email line is shown for every contact row, even when the email is empty.
            viewHolder.tv_bottom.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip repeated findViewById calls.
     */
    static class ViewHolder {
        ImageView disclosureImg;
        View img_head;
        TextView tv_head;
        TextView tv_left;
        RelativeLayout rl_contact;
        TextView tv_right;
        TextView tv_bottom;
    }

}
