/*
 * Adapts a flat list of GroupElement entries into checkable rows that show each entry's name,
 * reusing the treeview_depselector row layout without any indentation. The list is held by
 * reference and exposed through getElements, so changes made through it appear after
 * notifyDataSetChanged. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.priberel.teacher.ui.contact;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.ArrayList;

public class SelectorRoleAdapter extends BaseAdapter {

    private ArrayList<GroupElement> elements;
    private LayoutInflater inflater;

    public ArrayList<GroupElement> getElements() {
        return elements;
    }

    public SelectorRoleAdapter(ArrayList<GroupElement> elements, LayoutInflater inflater) {
        super();
        this.elements = elements;
        this.inflater = inflater;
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
        // Row positions double as ids, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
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

        GroupElement element = elements.get(position);
        holder.contentText.setText(element.getName());

        // Both checkbox properties are reapplied on each bind because a recycled view may carry
        // the previous row's state.
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.checkBox.setChecked(element.isChecked());
        return convertView;
    }

    static class ViewHolder { RelativeLayout rl_contact; TextView contentText; CheckBox checkBox; }

}
