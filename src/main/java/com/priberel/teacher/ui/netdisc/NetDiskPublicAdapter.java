/*
 * Fills a list with net-disk entries, one row per NetDiskInfo, recycling row views through a
 * ViewHolder kept in each view's tag. getView binds the fields shared by all rows, then takes a
 * folder or a file branch: folders get a folder icon and no size, progress or status, while files
 * get a readable size, a progress bar while transferring, a status label, a lock icon and an icon
 * chosen by file name. setDel only flips the flag that shows the checkboxes, and rows pick it up
 * the next time getView binds them.
 */
package com.priberel.teacher.ui.netdisc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

public class NetDiskPublicAdapter extends BaseAdapter {

    /**
     * Holds the caller's list by reference, so changes the owner makes show up on the next
     * refresh.
     */
    private List<NetDiskInfo> elements;
    private SimpleDateFormat sdf;
    private Context context;
    /**
     * When true, every bound row shows its checkbox.
     */
    private boolean isDel;

    public NetDiskPublicAdapter(Context context, List<NetDiskInfo> objList) {
        this.context = context;
        this.elements = objList;
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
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
        // The row position serves as the id, not any id of the entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated and its child views looked up once, then cached in the tag. A
        // recycled row reuses that holder, so every visibility below must be set on each bind.
        ViewHolder viewHolder = null;
        View searchView = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            searchView = LayoutInflater.from(context).inflate(
                    R.layout.netdisc_item, parent, false);
            viewHolder.tv_user = (TextView) searchView.findViewById(R.id.tv_user);
            viewHolder.tv_name = (TextView) searchView.findViewById(R.id.tv_name);
            viewHolder.tv_size = (TextView) searchView.findViewById(R.id.tv_size);
            viewHolder.tv_status = (TextView) searchView.findViewById(R.id.tv_status);
            viewHolder.iv_type = (ImageView) searchView.findViewById(R.id.iv_type);
            viewHolder.iv_lock = (ImageView) searchView.findViewById(R.id.iv_lock);
            viewHolder.tv_time = (TextView) searchView.findViewById(R.id.tv_time);
            viewHolder.rl_bottom = (RelativeLayout) searchView
                    .findViewById(R.id.rl_bottom);
            viewHolder.check = (CheckBox) searchView.findViewById(R.id.check);
            viewHolder.pb_transferred = (ProgressBar) searchView
                    .findViewById(R.id.pb_transferred);
            searchView.setTag(viewHolder);
        } else {
            searchView = convertView;
            viewHolder = (ViewHolder) searchView.getTag();
        }
        NetDiskInfo classifyInfo = elements.get(position);
        try {
            viewHolder.tv_name.setText(classifyInfo.getName());
            viewHolder.tv_time.setText(sdf.format(classifyInfo.getCreate_time()));
            viewHolder.tv_user.setText("来自:" + classifyInfo.getCreater_name());
            // Creator text is hidden when look is 0 or 2 and shown for any other value.
            if (classifyInfo.getLook() == 0 || classifyInfo.getLook() == 2) {
                viewHolder.tv_user.setVisibility(View.GONE);
            } else {
                viewHolder.tv_user.setVisibility(View.VISIBLE);
            }
            if (isDel) {
                viewHolder.check.setVisibility(View.VISIBLE);
            } else {
                viewHolder.check.setVisibility(View.GONE);
            }
            // The checked state is set even while the checkbox is hidden, so a recycled row never
            // keeps another entry's tick.
            viewHolder.check.setChecked(classifyInfo.getChecked());
            // Reset first because the folder branch never touches the lock icon. A row recycled
            // from a locked file would otherwise still show it.
            viewHolder.iv_lock.setVisibility(View.GONE);
            if (classifyInfo.getCategory().equals("folder")) {
                viewHolder.iv_type.setImageResource(R.drawable.folder);
                viewHolder.tv_size.setText("");
                viewHolder.pb_transferred.setVisibility(View.GONE);
                viewHolder.tv_status.setVisibility(View.GONE);
                // Folders with look 2 hide the time and the bottom bar. Both branches set these
                // views explicitly, so recycled rows do not carry them over.
                if (classifyInfo.getLook() == 2) {
                    viewHolder.tv_time.setVisibility(View.GONE);
                    viewHolder.rl_bottom.setVisibility(View.GONE);
                } else {
                    viewHolder.tv_time.setVisibility(View.VISIBLE);
                    viewHolder.rl_bottom.setVisibility(View.VISIBLE);
                }
            } else if (classifyInfo.getCategory().equals("file")) {
                viewHolder.tv_size.setText(FileHelper
                        .getReadableFileSize(classifyInfo.getLast_size()));
                viewHolder.tv_time.setVisibility(View.VISIBLE);
                viewHolder.rl_bottom.setVisibility(View.VISIBLE);
                if (classifyInfo.getTransferring() == 0) {
                    viewHolder.pb_transferred.setVisibility(View.GONE);
                } else {
                    viewHolder.pb_transferred.setVisibility(View.VISIBLE);
                    // Truncated to an int, so a progress of 42.9 is shown as 42.
                    viewHolder.pb_transferred.setProgress((int) Double
                            .valueOf(classifyInfo.getProgress()).doubleValue());
                }
                // Status 0 hides the label, while 1, 2 and 3 each show their own text.
                if (classifyInfo.getStatus() == 0) {
                    viewHolder.tv_status.setVisibility(View.GONE);
                } else if (classifyInfo.getStatus() == 1) {
                    viewHolder.tv_status.setText("待更新");
                    viewHolder.tv_status.setVisibility(View.VISIBLE);
                } else if (classifyInfo.getStatus() == 2) {
                    viewHolder.tv_status.setText("已修改");
                    viewHolder.tv_status.setVisibility(View.VISIBLE);
                } else if (classifyInfo.getStatus() == 3) {
                    viewHolder.tv_status.setText("修改/更新");
                    viewHolder.tv_status.setVisibility(View.VISIBLE);
                }
                // Only lock_status 1 shows the lock icon.
                if (classifyInfo.getLock_status() == 1) {
                    viewHolder.iv_lock.setVisibility(View.VISIBLE);
                    viewHolder.iv_lock.setImageResource(R.drawable.icon_lock);
                } else {
                    viewHolder.iv_lock.setVisibility(View.GONE);
                }
                // The icon comes from Utility.showFileIcon, which is given the file name.
                viewHolder.iv_type.setImageResource(Utility
                        .showFileIcon(classifyInfo.getName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchView;
    }

    /**
     * Caches one row's child views so that binding does not repeat findViewById.
     */
    public class ViewHolder {
        private TextView tv_user;
        private TextView tv_name;
        private TextView tv_size;
        private ImageView iv_type;
        private TextView tv_time;
        private RelativeLayout rl_bottom;
        private CheckBox check;
        private ProgressBar pb_transferred;
        private ImageView iv_lock;
        private TextView tv_status;
    }

    /**
     * Returns the string cached under "taskmsg_netdisk" with refId as its key. It returns null
     * when there is no entry or when reading fails with an IOException.
     */
    private String getCacheData(int refId) {
        // 读取本地缓存的数据
        FileCacheHelper acache = new FileCacheHelper(context);
        if (acache.isExist("taskmsg_netdisk", "" + refId)) {
            try {
                return acache.get("taskmsg_netdisk", "" + refId);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Doesn't redraw anything itself; the flag is read when rows are next bound.
     */
    public void setDel(boolean isDel) {
        this.isDel = isDel;
    }

    public boolean getDel() {
        return this.isDel;
    }
}
