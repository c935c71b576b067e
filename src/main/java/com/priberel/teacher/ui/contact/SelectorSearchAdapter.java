/*
 * Renders search results as a flat list of Element rows, where user rows show a circular avatar, a
 * checkbox and their checked state, and other rows show only their text. Two lists are held:
 * elements, the visible results behind getCount and getItem, and elementsData, which the adapter
 * only stores and hands out through getElementsData. Avatar images are loaded asynchronously
 * through an ImageLoader created once in the constructor.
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
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class SelectorSearchAdapter extends BaseAdapter {

    private ArrayList<Element> elements;
    /**
     * Not read by the adapter itself; SelectorSearchItemClickListener walks it to copy a toggled
     * checked state onto matching entries.
     */
    private ArrayList<Element> elementsData;
    private LayoutInflater inflater;

    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;

    public ArrayList<Element> getElements() {
        return elements;
    }

    public ArrayList<Element> getElementsData() {
        return elementsData;
    }

    public SelectorSearchAdapter(ArrayList<Element> elements, ArrayList<Element> elementsData, LayoutInflater inflater) {
        super();
        this.elements = elements;
        this.elementsData = elementsData;
        this.inflater = inflater;
        // 初始化用户头像的DisplayImageOptions
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        // One loader and one set of options serve every row: avatars are cached in memory only,
        // decoded as RGB_565, cleared from the view before each load and drawn through
        // CircleBitmapDisplayer.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.treeview_userselector, null);
            holder.disclosureImg = (ImageView) convertView.findViewById(R.id.nodeImage);
            holder.contentText = (TextView) convertView.findViewById(R.id.nodeText);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.nodeCheckbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Element element = elements.get(position);
        holder.contentText.setText(element.getContentText());
        // Alpha and checkbox visibility are reset first because a recycled view may come from a
        // user row; only the user branch makes the checkbox visible again.
        holder.disclosureImg.setAlpha(1.0f);
        holder.checkBox.setVisibility(View.INVISIBLE);

        String type = element.getType();
        if (type.equals("user")) {
            // The avatar path is built from the element's id, the application object, and headId
            // and sex converted to String. The image goes into nodeImage, the same view that
            // non-user rows show.
            String path = UserHelper.getUserHeadPath(element.getId(), Utility.GetApplication(convertView.getContext()),
                    element.getHeadId() + "", element.getSex() + "");
            imageLoader.displayImage(path, holder.disclosureImg, defaultDisplayImageOptions);

            // Text size and color are set only in this branch, for user rows.
            holder.contentText.setTextSize(16);
            holder.contentText.setTextColor(Color.parseColor("#555555"));
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(element.isChecked());
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions within the current result list.
        return position;
    }

    static class ViewHolder { ImageView disclosureImg; TextView contentText; CheckBox checkBox; }

}
