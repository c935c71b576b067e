/*
 * Draws the mail account list, one row per MailAccount, showing the address and an end icon. The
 * default account shows in blue with a selected icon. The row whose text is "添加邮箱账号" also shows in
 * blue but keeps the right arrow, and every other row shows dark text with the arrow. Rows are
 * recycled, with their child views cached in a ViewHolder kept in the view tag.
 */
package com.priberel.teacher.ui.mail;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.List;

public class MailAccountAdapter extends BaseAdapter {

	private Context context;
	private List<MailAccount> elements;
	private LayoutInflater inflater;

	public MailAccountAdapter(Context context, List<MailAccount> elements) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.renxin_fragment_item, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			// Looked up and cached, but getView never sets it, so it shows whatever the item
			// layout defines.
			holder.tv_unread_num = (TextView) convertView
					.findViewById(R.id.tv_unread_num);
			holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MailAccount account = elements.get(position);
		try {
			holder.tv_name.setText(account.getAccount());
            // Both the color and the icon are set in every branch because a recycled row keeps the
            // previous row's styling. For example, is_default 1 gives #0081ff text with
            // page_select_ok, while 0 gives #252525 with the arrow.
            if (account.getIs_default() == 1 || account.getAccount().equals("添加邮箱账号")){
                holder.tv_name.setTextColor(Color.parseColor("#0081ff"));
                if (account.getAccount().equals("添加邮箱账号"))
                    holder.arrow.setImageResource(R.drawable.icon_arrow_right);
                else
                    holder.arrow.setImageResource(R.drawable.page_select_ok);
            }
            else{
                holder.tv_name.setTextColor(Color.parseColor("#252525"));
                holder.arrow.setImageResource(R.drawable.icon_arrow_right);
            }
		} catch (Exception e) {
			// An exception, such as a null address reaching equals, is only printed, and the row
			// is returned with only part of it set.
			e.printStackTrace();
		}
		return convertView;
	}

	public class ViewHolder {
		TextView tv_name;
		TextView tv_unread_num;
		ImageView arrow;
	}

}
