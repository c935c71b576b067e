/*
 * Backs a list for picking users to delete. Each row shows an Element's text, the user's avatar
 * and a check mark while the element is checked. The row whose id equals the current user's id has
 * its whole check area hidden. The adapter reads the caller's list directly, so the caller's
 * changes show after a data-set refresh.
 */
package com.priberel.teacher.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;

/**
 * 删除人员选择界面的列表适配器
 */
public class DeleteUserAdapter extends BaseAdapter
{
    private Context context = null;	// 上下文
    private ArrayList<Element> elements;
    private LayoutInflater inflater;	// 用于解析xml文件，创建列表项界面

    public DeleteUserAdapter(Context context, ArrayList<Element> al)
    {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The list is stored by reference, not copied, so getCount and getView always see the
        // caller's current contents.
        this.elements = al;
    }

    public int getCount()
    {
        return elements.size();
    }

    public Object getItem(int position)
    {
        return elements.get(position);
    }

    public long getItemId(int position)
    {
        // The row position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        DeleteUserAdapter.ViewHolder holder = null;
        // A new row is inflated once and its child views are cached in a ViewHolder tag. A
        // recycled row reuses that tag, so every view below must be reset for each position.
        if (convertView == null)
        {
            holder = new DeleteUserAdapter.ViewHolder();
            convertView = inflater.inflate(R.layout.delete_user_item, null);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img);
            holder.text = (TextView) convertView.findViewById(R.id.txt);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
            holder.fl_checkbox = (FrameLayout)convertView.findViewById(R.id.fl_checkbox);

            convertView.setTag(holder);
        }
        else
        {
            holder = (DeleteUserAdapter.ViewHolder) convertView.getTag();
        }
        Element element = elements.get(position);	// 取得该项元数据对象

        MeansApplication app = (MeansApplication)Utility.GetApplication(context);

        // 当前用户自己不可被选中删除
        if (app.getCurrentUser(false).getUser_id().intValue() == element.getId()) {
            holder.fl_checkbox.setVisibility(View.GONE);
        }
        else {
            holder.fl_checkbox.setVisibility(View.VISIBLE);
        }
        // 设置显示文本
        holder.text.setText(element.getContentText());
        // 设置图标图像
        holder.imgIcon.setImageBitmap(UserHelper.getUserHeader(element.getId(),Utility.GetApplication(context),48,48));
        // 设置显示状态
        holder.checkbox.setVisibility(element.isChecked() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * 列表项视图持有者
     */
    public static class ViewHolder
    {
        ImageView imgIcon;
        TextView text;
        FrameLayout fl_checkbox;
        ImageView checkbox;
    }
}
