/*
 * Binds a list of attachment entries to list rows. Each row shows the sender's name and round
 * avatar, the attachment name, its readable size, and whether a local copy exists. The status
 * comes from checking for a file under the current user's cache directory. That path follows the
 * same taskmsg/<category>/<code>/<name> layout the attachment activity uses as its download
 * target, so the two must be changed together.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;

public class RenxinAttachAdapter extends BaseAdapter {
    private List<Info> attachs;
    private Context context;
    /**
     * Sender id and name are shared by every row, since all attachments in one list come from the
     * same message.
     */
    private int senderId;
    private String senderName;
    private MeansApplication app;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;

    public RenxinAttachAdapter(Context context, List<Info> attachs, int senderId, String senderName) {
        this.context = context;
        this.attachs = attachs;
        this.senderId = senderId;
        this.senderName = senderName;
        this.app = Utility.GetApplication(context);
        // Built once and reused for every row: kept in the memory cache but not on disk, stretched
        // to the view's exact size, and drawn round by CircleBitmapDisplayer.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        return attachs.size();
    }

    @Override
    public Object getItem(int position) {
        return attachs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id; nothing from the Info itself is used.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        Info info = attachs.get(position);
        // Holder pattern: a fresh row is inflated without a parent and its child views are cached
        // in the tag, so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.listitem_taskattachment, null);
            holder.imgIcon = (ImageView) view.findViewById(R.id.img_icon);
            holder.txtTitle = (TextView) view.findViewById(R.id.text_title);
            holder.txtContent = (TextView) view.findViewById(R.id.text_content);
            holder.txtTime = (TextView) view.findViewById(R.id.text_time);
            holder.txtStatus = (TextView) view.findViewById(R.id.text_status);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // Every field is set on each bind, including the status text and its colour in both
        // branches, so a recycled row never keeps the previous item's values.
        holder.txtTitle.setText(senderName);
        // The avatar path depends only on senderId, so every row loads the same image.
        String path = UserHelper.getUserHeadPath(senderId, Utility.GetApplication(context));
        imageLoader.displayImage(path, holder.imgIcon, defaultDisplayImageOptions);
        holder.txtContent.setText(info.getName());
        holder.txtTime.setText(FileHelper.getReadableFileSize(info.getSize()));
        String filename = info.getName();
        // JPG and PNG attachments are looked up under the base name from
        // FileHelper.getFileNameNoEx plus ".timg", for example photo.PNG is checked under that
        // base name with a .timg suffix.
        if (info.getName().toLowerCase().endsWith(".jpg") || info.getName().toLowerCase().endsWith(".png")) {
            filename = FileHelper.getFileNameNoEx(info.getName()) + ".timg";
        }
        String savePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/file/" + info.getCode() + "/" + filename;
        // The category is judged from the possibly renamed filename, and anything that is neither
        // image nor video keeps the default file folder from the line above.
        if (Utility.getFileType(filename).equals("图片")) {
            savePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/image/" + info.getCode() + "/" + filename;
        } else if (Utility.getFileType(filename).equals("视频")) {
            savePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/video/" + info.getCode() + "/" + filename;
        }
        File f = new File(savePath);
        // The check runs on every bind, so calling notifyDataSetChanged after a download completes
        // is enough to flip the row to the downloaded label.
        if (f.exists()) {
            holder.txtStatus.setText("已下载");
            holder.txtStatus.setTextColor(Color.parseColor("#949494"));
        } else {
            holder.txtStatus.setText("未下载");
            holder.txtStatus.setTextColor(Color.parseColor("#D32F2F"));
        }
        return view;
    }

    public static class ViewHolder {
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtContent;
        TextView txtTime;
        TextView txtStatus;
    }
}
