/*
 * Draws each attachment row as a file-type icon chosen from the name, plus the name text, and
 * reuses recycled row views through ViewHolder. It reads the list passed to setData directly, so
 * changes the activity makes show up after notifyDataSetChanged.
 */
package com.priberel.teacher.ui.workcircle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.Utility;

import java.util.List;

public class WorkcircleAttachmentAdapter extends BaseAdapter {
    private Context context;
    List<WorkcircleAttachs> attachment;
    public WorkcircleAttachmentAdapter(WorkcircleAttachment workcircleAttachment) {
        this.context =  workcircleAttachment;
    }
    /**
     * Keeps the caller's list itself. It must be set before the adapter is attached, because
     * getCount reads it without a null check.
     */
    public void setData(List<WorkcircleAttachs> attachment) {
        this.attachment = attachment;
    }
    @Override
    public int getCount() {
        return attachment.size();
    }
    @Override
    public Object getItem(int position) {
        return attachment.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift when the list contents are replaced.
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        // A newly inflated row caches its views in its tag, and a recycled row reuses them instead
        // of looking them up again.
        if(convertView==null){
            vh=new ViewHolder();
            convertView= LayoutInflater.from(context).inflate(R.layout.workcircle_attachementlable,parent,false);
            vh.neirong = (TextView)convertView.findViewById(R.id.neirong);
            vh.img = (ImageView)convertView.findViewById(R.id.img);
            convertView.setTag(vh);
        }else {
            vh=(ViewHolder) convertView.getTag();
        }
        WorkcircleAttachs obj = attachment.get(position);
        //展示类型图片
        vh.img.setImageResource(Utility.showFileIcon(obj.getName()));
        vh.neirong.setText(obj.getName());//附件内容
        return convertView;
    }
    public class ViewHolder {
        //附件内容
        TextView neirong;
        //类型图片
        ImageView img;
    }
}
