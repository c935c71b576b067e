/*
 * Shows a list of tags as rows that display only each tag's name. Row views are reused through a
 * holder stored in the view's tag. setData must be called before the ListView asks for a count,
 * because getCount reads the list directly.
 */
package com.priberel.teacher.ui.workcircle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.List;

public class WorkcircleLableAdapter extends BaseAdapter{
	private Context context;
	private List<WorkcircleTag> mList;

	public WorkcircleLableAdapter(WorkcircleLable context) {
		this.context=context;
	}
	/**
	 * Stores the caller's list itself, not a copy, so the caller's later additions appear after
	 * notifyDataSetChanged.
	 */
	public void setData(List<WorkcircleTag> list){
		mList=list;
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The TextView is looked up only for a newly inflated row. Recycled rows get their holder
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.workcircle_tag, parent, false);
			holder.neirong=(TextView)convertView.findViewById(R.id.neirong);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		WorkcircleTag workcircle=mList.get(position);
	
		holder.neirong.setText(workcircle.getName());
		return convertView;
	}
	public class ViewHolder{
		TextView neirong;
	}

}
