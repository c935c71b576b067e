/*
 * Adapter for a grid of function entries, where each AppBean supplies a label and a drawable name.
 * The drawable name is resolved to a resource id at bind time. Recycled cells are reused through a
 * ViewHolder kept in the view tag.
 */
package com.priberel.teacher.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.ArrayList;

/**
 * 功能块列表适配器
 */
public class AppsAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Starts empty so that a null apps argument gives an adapter with zero items instead of
	 * failing in getCount.
	 */
	private ArrayList<AppBean> mDdata = new ArrayList<AppBean>();
	private LayoutInflater inflater;

	public AppsAdapter(Context context, ArrayList<AppBean> apps) {
		mContext = context;
		inflater=LayoutInflater.from(context);
		if (apps != null) {
			mDdata = apps;
		}
	}

	@Override
	public int getCount() {
		return mDdata.size();
	}

	@Override
	public Object getItem(int position) {
		return mDdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		public ImageView iv_icon;
		public TextView tv_name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 实例化控件
		ViewHolder viewHolder = null;
		View view = null;
		// Inflates and caches the child views only when no recycled cell is offered; otherwise the
		// holder comes from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.item_app, null);
			viewHolder.iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
			viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		// 获取当前position所对应的对象
		AppBean bean = mDdata.get(position);
		// For a null bean, a recycled cell keeps the icon and name it showed before.
		if (bean != null) {
			// Looks up the drawable by the bean's icon name in this app's package; getIdentifier
			// returns 0 when no drawable has that name.
			int identifier=mContext.getResources().getIdentifier(bean.getIcon() ,"drawable", mContext.getPackageName());
			viewHolder.iv_icon.setImageResource(identifier);
			viewHolder.tv_name.setText(bean.getFuncName());
		}
		return view;
	}
}
