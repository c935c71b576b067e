/*
 * Feeds the merged template list into a sticky-header list view, with a template name on each row
 * and a category name on each header. Rows are grouped by the type_id the activity assigns while
 * merging, so rows sharing a value sit under one header. The adapter keeps a reference to the
 * caller's list and reads it directly.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RenXinTemplateAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
   private Context context;
   private LayoutInflater inflater;
   private List<TemplateInfo> datas;

   public RenXinTemplateAdapter(Context context, List<TemplateInfo> datas)
   {
      this.context = context;
      this.datas = datas;
      inflater = LayoutInflater.from(context);
   }

   @Override
   public long getHeaderId(int position)
   { // 使用ID作为根据，根据ID来确定是否显示头部
      return datas.get(position).getType_id().intValue();
   }

   @Override
   public int getCount()
   {
      return datas.size();
   }

   @Override
   public Object getItem(int arg0)
   {
      return datas.get(arg0);
   }

   @Override
   public long getItemId(int arg0)
   {
      // The position doubles as the item id; the list has no stable ids of its own.
      return arg0;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      ViewHolder viewHolder;
      if (convertView == null)
      {
         viewHolder = new ViewHolder();
         // Inflated without a parent, so layout params declared on the row layout's root are not
         // applied.
         convertView = inflater.inflate(R.layout.renxin_template_view, null);
         // 控件的实例化
         viewHolder.template_name = (TextView) convertView.findViewById(R.id.template_name);
         // 将ViewHolder存储在View中（即将控件的引用添加到View中）
         convertView.setTag(viewHolder);
      }
      else
      {
         // 因为每个Item会复用convertView ,所以每个item的视图，可以直接从convertView.getTag()中获得。
         viewHolder = (ViewHolder) convertView.getTag();
      }
      // The background is reset on every bind, recycled views included.
      convertView.setBackgroundResource(R.drawable.list_message_bg);
      TemplateInfo data = datas.get(position);
      viewHolder.template_name.setText(data.getName());
      return convertView;
   }

   public static class ViewHolder
   {
      TextView template_name;
   }

   @Override
   public View getHeaderView(int position, View convertView, ViewGroup parent)
   {
      HeaderViewHolder holder;
      if (convertView == null)
      {
         holder = new HeaderViewHolder();
         // Inflated against the parent without attaching it, so the header root's layout params
         // are kept.
         convertView = inflater.inflate(R.layout.template_head_view, parent, false);
         holder.text = (TextView) convertView.findViewById(R.id.text);
         convertView.setTag(holder);
      }
      else
      {
         holder = (HeaderViewHolder) convertView.getTag();
      }
      // 头部显示分类名称
      holder.text.setText(datas.get(position).getType());
      return convertView;
   }

   class HeaderViewHolder
   {
      TextView text;
   }

}
