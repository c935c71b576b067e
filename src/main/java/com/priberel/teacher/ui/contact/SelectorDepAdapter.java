/*
 * Binds a flat list of Element rows, each indented by its level, into checkable department rows
 * using the treeview_depselector layout. The list passed in is held by reference and returned by
 * getElements, so callers that add or remove rows must call notifyDataSetChanged afterwards. Row
 * views are recycled through a ViewHolder stored as the view tag.
 */
package com.priberel.teacher.ui.contact;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.DensityHelper;

import java.util.ArrayList;

public class SelectorDepAdapter extends BaseAdapter {

    private ArrayList<Element> elements;
    private LayoutInflater inflater;
    /**
     * Indent step per tree level, used in the left-padding formula in getView.
     */
    private int indentionBase;

    public ArrayList<Element> getElements() {
        return elements;
    }

    public SelectorDepAdapter(ArrayList<Element> elements, LayoutInflater inflater) {
        super();
        this.elements = elements;
        this.inflater = inflater;
        indentionBase = 20;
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
        // Ids are row positions, so they change whenever rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when the list offers no recycled view; its child lookups are
        // cached in the tag so later binds skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.treeview_depselector, null);
            holder.contentText = (TextView) convertView.findViewById(R.id.nodeText);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.nodeCheckbox);
            holder.rl_contact = (RelativeLayout) convertView.findViewById(R.id.rl_contact);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Element element = elements.get(position);
        int level = element.getLevel();
        // Left padding is indentionBase * level + 15 before the DensityHelper.dip2px conversion:
        // level 2 gives 20 * 2 + 15 = 55, level 0 gives 15. The other three paddings are kept as
        // they are.
        holder.rl_contact.setPadding(DensityHelper.dip2px(convertView.getContext(), indentionBase * level + 15), holder.rl_contact.getPaddingTop(),
                holder.rl_contact.getPaddingRight(), holder.rl_contact.getPaddingBottom());
        holder.contentText.setText(element.getContentText());

        // The three branches cover every case: expanded parents get the darker #555555, while
        // collapsed parents and leaves get #777777.
        if (element.isHasChildren() && !element.isExpanded()) {
            holder.contentText.setTextColor(Color.parseColor("#777777"));
        } else if (element.isHasChildren() && element.isExpanded()) {
            holder.contentText.setTextColor(Color.parseColor("#555555"));
        } else if (!element.isHasChildren()) {
            holder.contentText.setTextColor(Color.parseColor("#777777"));
        }
        holder.contentText.setTextSize(15);

        // Visibility and checked state are set on every bind so a recycled row never shows the
        // previous element's state.
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.checkBox.setChecked(element.isChecked());
        return convertView;
    }

    static class ViewHolder { RelativeLayout rl_contact; TextView contentText; CheckBox checkBox; }

}
