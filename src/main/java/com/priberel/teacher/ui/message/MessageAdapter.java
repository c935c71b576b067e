package com.priberel.teacher.ui.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.teacher.ui.more.App;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

/**
 * List adapter for the message tab: one row per message group, with icon, title, preview text,
 * time, draft marker and unread badge.
 */
public class MessageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private DisplayImageOptions defaultDisplayImageOptions;
    private DisplayImageOptions remoteAppImageOptions;
    private List<Msg_group> msgList;
    private Context context;

    private ImageLoader imageLoader;

    /**
     * The adapter holds the caller's list rather than a copy, so changes made to it elsewhere
     * appear after notifyDataSetChanged.
     */
    public MessageAdapter(List<Msg_group> msgList, Context context) {
        this.msgList = msgList;
        this.context = context;
        inflater = LayoutInflater.from(context);

        // 显示图片的配置
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true).cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true)).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        // Remote app icons are also cached on disk and get loading and failure placeholders; local
        // drawable icons use the memory-only default options.
        remoteAppImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.app_loading)
                .showImageOnFail(R.drawable.app_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(true)).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        return this.msgList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.msgList.get(position);
    }

    /**
     * 取得项目id
     * 为项目的位置
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts when a row is removed and cannot identify a group
        // across data changes.
        return position;
    }

    /**
     * 删除项目
     *
     * @param position
     */
    public void remove(int position) {
        // Throws IndexOutOfBoundsException when position is outside the list; the view is
        // refreshed only after a successful removal.
        msgList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * 获取包含多个组件的布局信息
     *
     * @param position
     *            指定项目
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows keep every earlier setting, so each branch below must reset the
        // visibility, color and text it changes.
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listview_message, null);
            // 头像
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            // 标题
            holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
            // 内容
            holder.txtContent = (TextView) convertView.findViewById(R.id.text_content);
            // 时间
            holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
            // 草稿
            holder.txtDraft = (TextView) convertView.findViewById(R.id.point);
            // 未读数
            holder.txtBadge = (TextView) convertView.findViewById(R.id.text_badge);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Any exception in the binding block is caught and printed, leaving the row partly bound
        // with values from its previous use.
        final Msg_group msg_group = msgList.get(position);
        try {

            // A non-null top time marks a pinned group, which gets its own background.
            if (msg_group.getTop_time() == null) {
                convertView.setBackgroundResource(R.drawable.list_message_bg);
            } else {
                convertView.setBackgroundResource(R.drawable.list_message_bg_top);
            }
            // The group's hash code is kept as a tag on the title view.
            holder.txtTitle.setTag(msg_group.hashCode());

            // The draft marker is hidden first and shown again only by the draft branch, so
            // recycled rows do not keep it.
            holder.txtDraft.setVisibility(View.GONE);
            if (msg_group.getType().equals("app_msg")) {
                App app = Utility.GetApplication(context).appMap.get(msg_group.getApp_code());
                // A group created from the database can outlive the app map entry, for example
                // after logging in again, so the stored group name is used as a fallback.
                if (app == null) {
                    // 从数据库中创建消息组，然后再退出程序，重新登录的时候，
                    // 会发现appMap中并没有该app的对象，所以要做到容错处理
                    holder.txtTitle.setText(msg_group.getName());
                    imageLoader.displayImage("drawable://2131165282", holder.imgIcon, defaultDisplayImageOptions);
                } else {
                    String iconPath = app.getIcon_path() == null ? "drawable://" + app.getIcon_id() : app.getIcon_path();
                    imageLoader.displayImage(iconPath, holder.imgIcon, app.getIcon_path() == null ? defaultDisplayImageOptions : remoteAppImageOptions);
                    if (app.isMsgGroup()) {
                        holder.txtTitle.setText(app.getApp_name());
                    } else {
                        holder.txtTitle.setText(msg_group.getName());
                    }
                }
            } else {
                // An empty stored name falls back to the name looked up for the other party, with
                // the sender name as default.
                if(TextUtils.isEmpty(msg_group.getName())){
                    holder.txtTitle.setText(UserHelper.getUserNameById(msg_group.getOther_id(), context, msg_group.getSender_name()));
                }else{
                    holder.txtTitle.setText(msg_group.getName());
                }

                // Only groups with no group type show the other user's head image; group chats use
                // a fixed drawable.
                if (TextUtils.isEmpty(msg_group.getGroup_type())) {
                    imageLoader.displayImage(UserHelper.getUserHeadPath(msg_group.getOther_id(), Utility.GetApplication(context)),
                            holder.imgIcon, defaultDisplayImageOptions);
                } else {
                    imageLoader.displayImage("drawable://2131165730", holder.imgIcon, defaultDisplayImageOptions);
                }

            }
            // The grey color is reset for every row because the voice and failure branches below
            // recolor it.
            holder.txtContent.setTextColor(Color.parseColor("#999999"));

            String senderName = "";

            // In group chats the sender's name is put in front of the preview, except for the
            // current user's own messages. The current user is assumed to be non-null here.
            if (!TextUtils.isEmpty(msg_group.getGroup_type()) &&
                    msg_group.getSender_id() != null &&
                    msg_group.getSender_id().intValue() !=
                            Utility.GetApplication(context).getCurrentUser(false).getUser_id().intValue()) {
                // 如果是一群聊天，并且消息不是自己发送的，
                // 就在前面显示改成员的名字,如果是自己的，就不显示
                senderName = UserHelper.getUserNameById(msg_group.getSender_id(), context, msg_group.getSender_name());
                // The ": " separator is added only when a name was found, so an unknown sender
                // gives a bare preview.
                if(!TextUtils.isEmpty(senderName)){
                    senderName +=": ";
                }

            }

            // A null content type throws here, and the catch leaves the rest of the row unbound.
            if (msg_group.getContent_type().equals("image")) {
                holder.txtContent.setText(senderName + "[图片]");
            } else if (msg_group.getContent_type().equals("location")) {
                holder.txtContent.setText(senderName + "[位置]");
            } else if (msg_group.getContent_type().equals("voice")) {
                holder.txtContent.setText(senderName + "[语音]");
                // For an incoming voice message, the newest matching message is looked up, and the
                // preview turns green while its play status is 0.
                if (msg_group.getDirectiond().equals("in")) {

                    MeansApplication app = Utility.GetApplication(context);
                    // 接收的话
                    DaoSession daoSession = DBHelper.getSession(app.getApplicationContext(), true);
                    QueryBuilder<Msg> qbMsg_group = daoSession.getMsgDao().queryBuilder();
                    // 只有在好友或者群聊的时候，才取得类型有关的信息，否则的话，为空
                    WhereCondition condition = qbMsg_group.and(
                            MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
                            MsgDao.Properties.Type.notEq("app_msg"));

                    // A one-to-one chat matches messages in either direction with the other party
                    // and no group type; a group chat matches on group type and id.
                    if (TextUtils.isEmpty(msg_group.getGroup_type())) {
                        condition = qbMsg_group.and(condition, qbMsg_group.or(MsgDao.Properties.Receiver_id.eq(msg_group.getOther_id()), MsgDao.Properties.Sender_id.eq(msg_group.getOther_id())), MsgDao.Properties.Group_type.isNull());
                    } else {
                        condition = qbMsg_group.and(condition, MsgDao.Properties.Group_type.eq(msg_group.getGroup_type()), MsgDao.Properties.Group_id.eq(msg_group.getGroup_id()));
                    }
                    // Ties on message time are broken by create time, and limit(1) keeps unique()
                    // from failing on several rows.
                    Msg msg = qbMsg_group.where(condition).orderDesc(MsgDao.Properties.Msg_time).orderDesc(MsgDao.Properties.Create_time).limit(1).unique();
                    if (msg != null && msg.getPlay_status() != null && msg.getPlay_status() == 0) {
                        holder.txtContent.setTextColor(Color.parseColor("#008B00"));
                    }
                }

            } else if (msg_group.getContent_type().equals("file")) {
                holder.txtContent.setText(senderName + "[文件]" + msg_group.getContent());
            } else if (msg_group.getContent_type().equals("notice")) {
                // Notice and call previews never get the sender prefix.
                holder.txtContent.setText(msg_group.getContent());
            } else if (msg_group.getContent_type().equals("text")) {
                String content = senderName + msg_group.getContent();
                setContent(holder.txtContent, content);
            } else if (msg_group.getContent_type().equals("video")) {
                holder.txtContent.setText(senderName + "[小视频]");
            } else if (msg_group.getContent_type().equals("call")) {
                holder.txtContent.setText(msg_group.getContent());
            } else if (msg_group.getContent_type().equals("draft")) {
                holder.txtDraft.setText("[草稿]");
                holder.txtDraft.setTextSize(13);
                holder.txtDraft.setVisibility(View.VISIBLE);
                String content = msg_group.getContent();
                setContent(holder.txtContent, content);
            }

            // 发送失败的消息，内容前加感叹号并标红
            if (msg_group.getDirectiond() != null && msg_group.getDirectiond().equals("out") && msg_group.getTransfer_status() != null && msg_group.getTransfer_status() == 3 && !msg_group.getContent_type().equals("text") && !msg_group.getContent_type().equals("call")) {
                // Prefixing rebuilds the text from getText; for a voice row it also replaces the
                // green color with red.
                holder.txtContent.setText("! " + holder.txtContent.getText());
                holder.txtContent.setTextColor(Color.parseColor("#EE0000"));

            }

            holder.txtTime.setText(DateHelper.HumanDate(msg_group.getMsg_time(), false, false));

            if (msg_group.getUnread_count() != null && msg_group.getUnread_count() > 0) {
                holder.txtBadge.setVisibility(View.VISIBLE);

                // Counts above 99 show as "99+" in a smaller font so the badge keeps its size;
                // counts from 1 to 99 show the number.
                if (msg_group.getUnread_count() > 99) {
                    holder.txtBadge.setText("99+");
                    holder.txtBadge.setTextSize(9);
                } else {
                    holder.txtBadge.setText(msg_group.getUnread_count().toString());
                    holder.txtBadge.setTextSize(11);
                }
            } else {
                holder.txtBadge.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Shows the text with emoticons drawn in place.
     */
    public void setContent(TextView tv_content, String content) {
        // 如果不需要显示表情，注释掉下面所有代码即可
        tv_content.setText(content);
        // 强制移除TextView显示的图片，否则会重用上次显示的图片
        CharSequence text = tv_content.getText();
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        spannable.clearSpans();
        EmoticonsRexgexUtils.setTextFace(context, tv_content, content, spannable, -2, -2);
        tv_content.setText(spannable);
    }

    /**
     * Caches the row's child views in the row tag so findViewById runs only once per inflated row.
     */
    public static class ViewHolder {
        ImageView imgIcon;// 应用图标
        TextView txtTitle;// 应用名称
        TextView txtContent;// 简要内容
        TextView txtTime;// 发送消息时间
        TextView txtDraft;// 草稿
        TextView txtBadge;// 新消息数目
    }

}
