package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.List;

/**
 * List adapter for folders, tags and categories; look picks the mode: 0 shows unread counts, 1
 * shows tag colours, 3 shows category headers, and 2 shows only the name.
 */
public class RenxinNewTabAdapter extends BaseAdapter {

	private List<RenXinFolderElement> elements;
	private Context context;
	private LayoutInflater inflater;
	private int look;
	public RenxinNewTabAdapter(Context context,
			List<RenXinFolderElement> elements) {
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
	
	public void remove(int i) {
		elements.remove(i);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.renxin_fragment_item, null);
			viewHolder.ll_head = (LinearLayout) convertView
					.findViewById(R.id.ll_head);
			viewHolder.ll_item = (LinearLayout) convertView
					.findViewById(R.id.ll_item);
			viewHolder.tv_category = (TextView) convertView
					.findViewById(R.id.tv_category);
			viewHolder.tag_color = convertView.findViewById(R.id.tag_color);
			viewHolder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.tv_unread_num = (TextView) convertView
					.findViewById(R.id.tv_unread_num);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every visibility is reset before it is set again, because recycled rows keep the state
		// of the mode they were last drawn in.
		convertView.setBackgroundResource(R.drawable.list_message_bg);
		viewHolder.tag_color.setVisibility(View.GONE);
		viewHolder.ll_head.setVisibility(View.GONE);
		viewHolder.ll_item.setVisibility(View.VISIBLE);
		viewHolder.tv_unread_num.setVisibility(View.INVISIBLE);
		RenXinFolderElement renXinFolderElement = elements.get(position);
		viewHolder.tv_name.setText(renXinFolderElement.getName());
		// look defaults to 0, so counts are shown until setLook is called.
		if(look==0){
			// A count of 0 or less hides the badge with INVISIBLE, so the row keeps the badge's
			// space.
			if(renXinFolderElement.getUnread_num()>0){
				viewHolder.tv_unread_num.setVisibility(View.VISIBLE);
				viewHolder.tv_unread_num.setText(renXinFolderElement.getUnread_num()+"");
			}
			else{
				viewHolder.tv_unread_num.setVisibility(View.INVISIBLE);
			}
		}
		else if(look==1){
			viewHolder.tag_color.setVisibility(View.VISIBLE);
			try {
				viewHolder.tv_name.setText(renXinFolderElement.getName());
				GradientDrawable myGrad = (GradientDrawable) viewHolder.tag_color
						.getBackground();
				// Accepts "rgb(r,g,b)"; for example "RGB(255, 0, 0)" lowercases, strips to "255,
				// 0, 0" and is parsed as red. Fewer than three parts fall back to red.
				if (renXinFolderElement.getColor().toLowerCase()
						.startsWith("rgb(")) {
					String color = renXinFolderElement.getColor().toLowerCase()
							.replace("rgb(", "").replace(")", "");
					String[] colors = color.split(",");
					if (colors.length < 3) {
						myGrad.setColor(Color.RED);
					} else {
						myGrad.setColor(Color.rgb(
								Integer.parseInt(colors[0].trim()),
								Integer.parseInt(colors[1].trim()),
								Integer.parseInt(colors[2].trim())));
					}
				} else if (renXinFolderElement.getColor().length() == 7) {
					myGrad.setColor(Color.parseColor(renXinFolderElement
							.getColor()));
				} else {
					// Other lengths are widened by appending "0" after each character past the
					// first, so "#f80" becomes "#f08000". A parse failure is caught, leaving the
					// drawable's previous colour.
					StringBuffer sb = new StringBuffer();
					sb.append("#");
					for (int i = 1; i < renXinFolderElement.getColor()
							.length(); i++) {
						sb.append(renXinFolderElement.getColor().charAt(i));
						sb.append("0");
					}
					myGrad.setColor(Color.parseColor(sb.toString()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(look==2){
			
		}
		else if(look==3){
			// A row with no category id is a category header: only its name is shown, in the head
			// layout.
			if(renXinFolderElement.getCategory_id()!=null){
				viewHolder.ll_head.setVisibility(View.GONE);
				viewHolder.ll_item.setVisibility(View.VISIBLE);
			}
			else{
				viewHolder.ll_head.setVisibility(View.VISIBLE);
				viewHolder.ll_item.setVisibility(View.GONE);
				viewHolder.tv_category.setText(renXinFolderElement.getName());
			}
		}
		return convertView;
	}

	public static class ViewHolder {
		LinearLayout ll_head;
		LinearLayout ll_item;
		TextView tv_category;
		View tag_color;
		TextView tv_name;
		TextView tv_unread_num;
	}

	public void setLook(int look) {
		this.look = look;
	}

	public int getLook() {
		return look;
	}
	
	

}
