/*
 * Binds the visible rows of a department and user tree into a list view. elements holds only the
 * rows currently shown, in display order with each row's level, while elementsData holds the whole
 * tree. The click listeners insert and remove rows in elements and sync checked state in
 * elementsData, then call notifyDataSetChanged here. Department rows get an open or closed
 * disclosure icon and a level-based indent; user rows get a circular avatar loaded asynchronously
 * and a checkbox.
 */
package com.priberel.teacher.ui.contact;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class SelectorTreeViewAdapter extends BaseAdapter {

    private ArrayList<Element> elements;
    /**
     * Whole tree, read by the listeners when expanding, syncing checks or collecting a
     * department's users; getView never reads it.
     */
    private ArrayList<Element> elementsData;
    private LayoutInflater inflater;
    /**
     * Indent step per level, used in the padding formula in getView.
     */
    private int indentionBase;

    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;

    public ArrayList<Element> getElements() {
        return elements;
    }

    public ArrayList<Element> getElementsData() {
        return elementsData;
    }

    public SelectorTreeViewAdapter(ArrayList<Element> elements, ArrayList<Element> elementsData, LayoutInflater inflater) {
        super();
        this.elements = elements;
        this.elementsData = elementsData;
        this.inflater = inflater;
        indentionBase = 20;
        // 初始化用户头像的DisplayImageOptions
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        // The loader is chosen by the user-head type in BitmapHelper and is used with the options
        // built above for every avatar.
        imageLoader = BitmapHelper.getImageLoader(inflater.getContext(), BitmapHelper.ImageLoaderType_userHead);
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
        // Positions serve as ids, so an id refers to a different row after an expand or collapse.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // treeview_userselector holds both a disclosure icon and a separate user photo; each
            // bind shows only one of them.
            convertView = inflater.inflate(R.layout.treeview_userselector, null);
            holder.disclosureImg = (ImageView) convertView.findViewById(R.id.nodeImage);
            holder.userPhoto = (ImageView) convertView.findViewById(R.id.userPhoto);
            holder.contentText = (TextView) convertView.findViewById(R.id.nodeText);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.nodeCheckbox);
            holder.rl_contact = (RelativeLayout) convertView.findViewById(R.id.rl_contact);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any exception while binding is printed and the partly bound view is still returned, so
        // the list keeps drawing.
        try {
            Element element = elements.get(position);
            int level = element.getLevel();
            // Left padding is indentionBase * level + 15 before dip2px: a user at level 3 gets 20
            // * 3 + 15 = 75, and a root department at level 0 gets 15.
            holder.rl_contact.setPadding(DensityHelper.dip2px(convertView.getContext(), indentionBase * level + 15),
                    holder.rl_contact.getPaddingTop(), holder.rl_contact.getPaddingRight(), holder.rl_contact.getPaddingBottom());
            holder.contentText.setText(element.getContentText());
            // Every visibility and alpha is reset before the type branches because a recycled view
            // may come from a row of the other kind or from a dimmed leaf.
            holder.disclosureImg.setVisibility(View.VISIBLE);
            holder.userPhoto.setVisibility(View.GONE);
            holder.disclosureImg.setAlpha(1.0f);
            holder.userPhoto.setAlpha(1.0f);
            holder.checkBox.setVisibility(View.INVISIBLE);

            String type = element.getType();
            if (type.equals("user")) {
                holder.disclosureImg.setVisibility(View.GONE);
                holder.userPhoto.setVisibility(View.VISIBLE);
                String path = UserHelper.getUserHeadPath(element.getId(), Utility.GetApplication(convertView.getContext()),
                        element.getHeadId() + "", element.getSex() + "");
                // Because resetViewBeforeLoading is set, the recycled photo view is cleared before
                // the new avatar arrives.
                imageLoader.displayImage(path, holder.userPhoto, defaultDisplayImageOptions);

                holder.contentText.setTextSize(16);
                holder.contentText.setTextColor(Color.parseColor("#555555"));
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(element.isChecked());
            } else {
                // Three cases cover every department: collapsed parents get the closed icon,
                // expanded parents get the open icon with darker text, and departments without
                // children get the closed icon at 30% opacity.
                if (element.isHasChildren() && !element.isExpanded()) {
                    holder.disclosureImg.setImageResource(com.priberel.teacher.R.drawable.node_close);
                    holder.contentText.setTextColor(Color.parseColor("#777777"));
                } else if (element.isHasChildren() && element.isExpanded()) {
                    holder.disclosureImg.setImageResource(com.priberel.teacher.R.drawable.node_open);
                    holder.contentText.setTextColor(Color.parseColor("#555555"));
                } else if (!element.isHasChildren()) {
                    holder.disclosureImg.setImageResource(com.priberel.teacher.R.drawable.node_close);
                    holder.disclosureImg.setAlpha(0.3f);
                    holder.contentText.setTextColor(Color.parseColor("#777777"));
                }
                holder.contentText.setTextSize(15);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    static class ViewHolder { RelativeLayout rl_contact; ImageView disclosureImg; ImageView userPhoto; TextView contentText; CheckBox checkBox; }

}
