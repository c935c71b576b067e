/*
 * Adapts a list of RenXinFolderElement folders for a ListView, one row per element in list order,
 * reusing recycled rows through a ViewHolder stored in each row's tag. The list is held by
 * reference, so remove() changes the caller's list and then asks the view to redraw. getView
 * rebinds every visible field on each call, so a recycled row carries nothing over from the
 * element it showed before.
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
import com.priberel.teacher.ui.renxin.RenXinFolderElement;

import java.util.List;

public class MailAdapter extends BaseAdapter {
	/**
	 * Caches the four child views found once per inflated row, so scrolling does not repeat
	 * findViewById.
	 */
	public static class ViewHolder {
		ImageView img, arrow;
		TextView tv_name, tv_unread_num;
	}

	private Context context;
	private List<RenXinFolderElement> sysLists;
	private LayoutInflater inflater;

	public MailAdapter(Context context, List<RenXinFolderElement> sysLists) {
		this.context = context;
		this.sysLists = sysLists;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return sysLists.size();
	}

	@Override
	public Object getItem(int position) {
		return sysLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids of later rows shift down by one after remove()
		// drops an earlier row.
		return position;
	}
	

	public void remove(int position) {
		sysLists.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.mail_folder_item,  null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_unread_num = (TextView) convertView.findViewById(R.id.tv_unread_num);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Background and arrow are reset on every bind, not only at inflation, so a reused row
		// always gets the same look.
		convertView.setBackgroundResource(R.drawable.list_message_bg);
		viewHolder.arrow.setVisibility(View.VISIBLE);
		
		RenXinFolderElement element = sysLists.get(position);
		try {
			String name = element.getName();
			// show only the last path segment of nested folders
			if (name.contains("/")) {
				// Example: "parent/child" becomes "child"; a name with no slash is shown
				// unchanged.
				name = name.substring(name.indexOf("/") + 1 , name.length());
			}
			viewHolder.tv_name.setText(name);
			if (element.isChecked()) {
				viewHolder.tv_name.setTextColor(Color.parseColor("#0081ff"));
			} else {
				viewHolder.tv_name.setTextColor(Color.parseColor("#252525"));
			}
			// A count of zero or less hides the badge with INVISIBLE, which still keeps its space
			// in the layout.
			if (element.getUnread_num() > 0) {
				viewHolder.tv_unread_num.setVisibility(View.VISIBLE);
				viewHolder.tv_unread_num.setText(element.getUnread_num() + "");
			} else {
				viewHolder.tv_unread_num.setVisibility(View.INVISIBLE);
			}
			// The icon is chosen by exact match of the shortened name against five fixed folder
			// names; any other name gets the generic folder icon.
			if (name.equals("收件箱")) {
				viewHolder.img.setImageResource(R.drawable.set_mail_receive);
			} else if (name.equals("已发送")) {
				viewHolder.img.setImageResource(R.drawable.set_mail_send);
			} else if (name.equals("草稿箱")) {
				viewHolder.img.setImageResource(R.drawable.set_mail_save);
			} else if (name.equals("已删除")) {
				viewHolder.img.setImageResource(R.drawable.set_mail_del);
			} else if(name.equals("垃圾箱")){
				viewHolder.img.setImageResource(R.drawable.set_mail_laji);
			}else {
				viewHolder.img.setImageResource(R.drawable.set_mail_file);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}

}
