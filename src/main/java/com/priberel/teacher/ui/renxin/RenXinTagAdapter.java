/*
 * Lists tag folders in renxin_fragment_item rows, showing each tag's name and a colour swatch,
 * with rows recycled through a ViewHolder. Colour strings are turned into a GradientDrawable fill
 * from one of three forms: rgb(r,g,b) text, seven-character hex, or any other hex string widened
 * character by character.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.List;

public class RenXinTagAdapter extends BaseAdapter {
	private Context context;

	private List<RenXinFolderElement> tagLists;

	private LayoutInflater inflater;

	public RenXinTagAdapter(Context context,
			List<RenXinFolderElement> tagLists) {
		this.context = context;
		this.tagLists = tagLists;
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return tagLists.size();
	}

	public Object getItem(int position) {
		return tagLists.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public static class ViewHolder {
		View tag_color;
		TextView tv_name;
		TextView tv_unread_num;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.renxin_fragment_item, null);
			holder.tag_color = convertView.findViewById(R.id.tag_color);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_unread_num = (TextView) convertView.findViewById(R.id.tv_unread_num);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		convertView.setBackgroundResource(R.drawable.list_message_bg);
		holder.tag_color.setVisibility(View.VISIBLE);
		
		RenXinFolderElement item = tagLists.get(position);
		// A null colour, a non-numeric component or an unparseable hex string throws, is printed,
		// and leaves the swatch with whatever colour the recycled row had.
		try {
			holder.tv_name.setText(item.getName());

			GradientDrawable myGrad = (GradientDrawable) (holder.tag_color
					.getBackground());
			//以“rgb(”开头的颜色按逗号分隔的R、G、B分量解析
			if(item.getColor().toLowerCase().startsWith("rgb(")){
				String s = item.getColor().toLowerCase().replace("rgb(", "").replace(")", "");
				String[] ss = s.split(",");
				// Fewer than three components, such as "rgb(10,20)", fall back to pure red;
				// "rgb(10, 20, 30)" trims each part and gives 10, 20, 30.
				if(ss.length<3){
					myGrad.setColor(Color.rgb(255, 0, 0));
				}else{
					myGrad.setColor(Color.rgb(Integer.parseInt(ss[0].trim()), Integer.parseInt(ss[1].trim()), Integer.parseInt(ss[2].trim())));
				}
			}else if (item.getColor().length() == 7) {
				myGrad.setColor(Color.parseColor(item.getColor()));
			} else {
				// Each character after the first gets a zero appended, so "#f80" becomes "#f08000"
				// before parsing.
				StringBuffer sb = new StringBuffer();
				sb.append("#");
				for (int i = 1; i < item.getColor().length(); i++) {
					sb.append("" + item.getColor().charAt(i));
					sb.append("0");
				}
				myGrad.setColor(Color.parseColor(sb.toString()));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return convertView;
	}
}
