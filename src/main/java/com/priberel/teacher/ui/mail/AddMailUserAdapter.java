/*
 * Draws each MailAccount as a row: the part of the address before "@", the full address, and a
 * check mark shown only while the account is checked. It reads the list owned by the activity, so
 * changes there appear after notifyDataSetChanged. Rows are recycled, and their child views are
 * cached in a ViewHolder kept in the view tag.
 */
package com.priberel.teacher.ui.mail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.List;

public class AddMailUserAdapter extends BaseAdapter {


    private Context context;
    private List<MailAccount> elements;
    private LayoutInflater inflater;

    public AddMailUserAdapter(Context context, List<MailAccount> elements) {
        this.context = context;
        this.elements = elements;
        inflater = LayoutInflater.from(context);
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
        // The position doubles as the id, so ids do not stay tied to an account when the list is
        // refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // A null parent means the layout params on the item root are not applied.
            convertView = inflater.inflate(R.layout.add_mailuser_item, null);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.account = (TextView) convertView.findViewById(R.id.account);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MailAccount account = elements.get(position);
        try {
            String name;
            String a = account.getAccount();
            name = a.substring(0, a.indexOf("@"));
            holder.name.setText(name);
            holder.account.setText(account.getAccount());

            // Visibility is set both ways because a recycled view may still carry the previous
            // row's state.
            if (account.isChecked())
                holder.checkbox.setVisibility(View.VISIBLE);
            else
                holder.checkbox.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    public class ViewHolder {
        TextView name;
        TextView account;
        ImageView checkbox;

    }
}
