/*
 * Renders one list row per ReoprtData, showing its data string as a label and its number as the
 * count. Both the list and the display mode come from outside: setData adopts the caller's list by
 * reference, and setType picks how each label is formatted.
 */
package com.priberel.teacher.ui.workReport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.ArrayList;
import java.util.List;

public class ReportStatisticsAdapter extends BaseAdapter {

	private Context context;
	private List<ReoprtData> mList;
	private String type;

	/**
	 * Starts with an empty list so getCount returns 0 until setData is called.
	 */
	public ReportStatisticsAdapter(Context context) {
		this.context = context;
		mList = new ArrayList<ReoprtData>();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ReoprtData getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setData(List<ReoprtData> list) {
		this.mList = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		// Rows are recycled through a ViewHolder kept in the view's tag, so findViewById runs only
		// when a new row is inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.report_query_adapter, parent, false);
			holder.tv_number = (TextView) view.findViewById(R.id.tv_number);
			holder.tv_year = (TextView) view.findViewById(R.id.tv_year);			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}
		ReoprtData report = getItem(position);
	    try {
			if (mList!= null && mList.size() > 0) {
				    // type must be set before rows render. In month and week modes the comma is
				    // swapped for 年 and a suffix added, so 2024,3 in month mode becomes 2024年3月.
				    // Day values are shown unchanged.
				    if(type.equals("month")){
				    	String month= report.getData();
						String newMonth =month.replace(",", "年");
				    	newMonth = newMonth+"月";
						holder.tv_year.setText(newMonth);
						holder.tv_number.setText(report.getNumber());
				    }
				    if(type.equals("week")){
				    	String week= report.getData();
						String newWeek =week.replace(",", "年");
				    	newWeek = newWeek+"周";
				    	holder.tv_year.setText(newWeek);
						holder.tv_number.setText(report.getNumber());
				    }
				    if(type.equals("day")){
				    	holder.tv_year.setText(report.getData());
						holder.tv_number.setText(report.getNumber());
				    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	
	 public class ViewHolder {		
			TextView tv_year;
			TextView tv_number;	
		};

	public void setType(String type) {
		this.type = type;
	}

}
