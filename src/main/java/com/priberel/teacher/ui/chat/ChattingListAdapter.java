/*
 * Renders a chat conversation held in a list of Msg objects as ListView rows, choosing one of
 * fifteen row layouts from each message's content type and direction. getItemViewType maps a
 * message to a type constant. getView then inflates or recycles the matching layout through a
 * holder kept in the view tag, and a display method fills it using shared process helpers for
 * name, timestamp, status icon, progress bar and head image. Long-press and click listeners
 * attached per row turn user actions into calls on the owning ChatActivity, such as forward,
 * delete, revoke or resend. Pictures, map snapshots, video thumbnails and heads load
 * asynchronously through one ImageLoader, which reports finished loads back to the activity by row
 * position.
 */
package com.priberel.teacher.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.DialogHelper.OnChoiceDialogListener;
import com.priberel.teacher.util.DialogHelper.OnDialogListener;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.LocationHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.video.MyVideoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ChattingListAdapter extends BaseAdapter {
    /**
     * getViewTypeCount returns this value, and ListView expects item view types from 0 to count
     * minus one. The largest constant below is 16, so 17 slots cover every type that is used.
     */
    private final int VIEW_TYPE_COUNT = 17;

    /**
     * Each incoming type has an odd value and its outgoing twin is one higher, so getItemViewType
     * can add a direction offset of 0 or 1 to the left constant. NOTICE has no twin, and 12 is
     * never produced.
     */
    private final int VIEW_TYPE_LEFT_TEXT = 1;
    private final int VIEW_TYPE_RIGHT_TEXT = 2;
    private final int VIEW_TYPE_LEFT_IMAGE = 3;
    private final int VIEW_TYPE_RIGHT_IMAGE = 4;
    private final int VIEW_TYPE_LEFT_VOICE = 5;
    private final int VIEW_TYPE_RIGHT_VOICE = 6;
    private final int VIEW_TYPE_LEFT_FILE = 7;
    private final int VIEW_TYPE_RIGHT_FILE = 8;
    private final int VIEW_TYPE_LEFT_LOCATION = 9;
    private final int VIEW_TYPE_RIGHT_LOCATION = 10;
    private final int VIEW_TYPE_NOTICE = 11;
    private final int VIEW_TYPE_LEFT_VIDEO = 13;
    private final int VIEW_TYPE_RIGHT_VIDEO = 14;
    private final int VIEW_TYPE_LEFT_CALL = 15;
    private final int VIEW_TYPE_RIGHT_CALL = 16;

    /**
     * The list reference handed to the constructor is stored, not copied, so edits the caller
     * makes through it appear after notifyDataSetChanged. Listeners capture positions into this
     * list at bind time.
     */
    private List<Msg> msgList;

    /**
     * Owning screen: it receives every action callback (forward, delete, revoke, resend, clicks,
     * load completion) and supplies groupType for call rows.
     */
    private ChatActivity activity;
    private LayoutInflater inflater;
    /**
     * Created with the no-argument constructor, so it is bound to the thread that builds the
     * adapter. processLocation posts its geocode result through it so the address TextView is only
     * touched on that thread.
     */
    private Handler handler;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOption;
    private DisplayImageOptions locationImageOption;
    private DisplayImageOptions videoImageOptions;
    private DisplayImageOptions headImageOption;

    /**
     * Builds four display option sets, one per kind of picture in a row, and fetches the shared
     * chat image loader. All rows bound later reuse them.
     */
    public ChattingListAdapter(ChatActivity activity, List<Msg> msgList) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.msgList = msgList;
        this.handler = new Handler();
        // Chat pictures are decoded as RGB_565, cached in memory and on disk, use default_image
        // for failure or an empty URI, and use NONE_SAFE scaling. The old bitmap stays visible in
        // a recycled view while the new one loads.
        imageOption = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false).showImageOnFail(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .cacheInMemory(true).cacheOnDisk(true).
                        imageScaleType(ImageScaleType.NONE_SAFE).build();
        // Map snapshots show the location_msg drawable while loading, on failure and for an empty
        // URI, and stretch exactly to the view bounds.
        locationImageOption = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.location_msg).showImageOnFail(R.drawable.location_msg)
                .showImageForEmptyUri(R.drawable.location_msg)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false).cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        // Video thumbnails fall back to chat_icon_video for loading, failure and empty URI.
        // processVideo and displayLeftVideoView pass an empty URI on purpose to get this icon.
        videoImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.chat_icon_video)
                .showImageForEmptyUri(R.drawable.chat_icon_video)
                .showImageOnFail(R.drawable.chat_icon_video)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false).cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        // Heads are cleared before loading so a recycled row never briefly shows the previous
        // sender. They are drawn round by CircleBitmapDisplayer and cached in memory only.
        headImageOption = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true)).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        // One loader serves every row. BitmapHelper selects it by the chat loader type.
        imageLoader = BitmapHelper.getImageLoader(activity, BitmapHelper.ImageLoaderType_chat);
    }

    /**
     * Bulk insert that notifies the list only once at the end. Null or empty input returns without
     * a notify. With addToFirst, each item is inserted at index 0 in turn, so input [a, b, c]
     * lands at the front as c, b, a. Without it, items are appended in their given order.
     */
    public void addData(List<Msg> dataList, boolean addToFirst) {
        if (dataList == null || dataList.size() == 0) {
            return;
        }
        // The single-message overload writes to msgList directly, so this is the only place that
        // creates the list when the adapter was built with null.
        if (this.msgList == null) {
            msgList = new ArrayList<Msg>();
        }
        for (Msg data : dataList) {
            // Passing false defers the refresh to the single notifyDataSetChanged below.
            addData(data, false, addToFirst);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds one message at the front or the back, and ignores a null message. It expects msgList to
     * exist already, since only the list overload creates it. notifyChange false lets callers
     * batch several inserts before one refresh.
     */
    public void addData(Msg data, boolean notifyChange, boolean addToFirst) {
        if (data == null) {
            return;
        }
        if (addToFirst)
            msgList.add(0, data);
        else
            msgList.add(data);
        if (notifyChange)
            notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A missing list counts as zero rows, so an adapter built with null shows nothing until
        // addData creates the list.
        return msgList == null ? 0 : msgList.size();
    }

    /**
     * Always null. getView and the helpers read messages straight from msgList by position
     * instead.
     */
    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * Maps a message to a row type by content type plus direction offset. Example: an outgoing
     * image takes VIEW_TYPE_LEFT_IMAGE (3) plus offset 1, giving VIEW_TYPE_RIGHT_IMAGE (4). A null
     * message returns -1. An unknown content type leaves viewType at -1, which becomes -1 for
     * incoming or 0 for outgoing, and getView's default branch renders both as an empty View.
     */
    @Override
    public int getItemViewType(int position) {
        if (msgList.get(position) == null) {
            return -1;
        }
        int viewType = -1;
        // Content type and direction are dereferenced with equals directly, so both must be
        // non-null for any non-null message.
        String content_type = msgList.get(position).getContent_type();
        // 接收的消息显示在左侧，发送的消息显示在右侧（类型值加1）
        int index = msgList.get(position).getDirectiond().equals("in") ? 0 : 1;
        if (content_type.equals("text")) {
            viewType = VIEW_TYPE_LEFT_TEXT;
        } else if (content_type.equals("image")) {
            viewType = VIEW_TYPE_LEFT_IMAGE;
        } else if (content_type.equals("voice")) {
            viewType = VIEW_TYPE_LEFT_VOICE;
        } else if (content_type.equals("file")) {
            viewType = VIEW_TYPE_LEFT_FILE;
        } else if (content_type.equals("location")) {
            viewType = VIEW_TYPE_LEFT_LOCATION;
        } else if (content_type.equals("notice")) {
            viewType = VIEW_TYPE_NOTICE;
        } else if (content_type.equals("video")) {
            viewType = VIEW_TYPE_LEFT_VIDEO;
        } else if (content_type.equals("call")) {
            // A call message gets its own left or right call row only when the activity's
            // groupType is empty. Otherwise it falls back to the notice row.
            if(TextUtils.isEmpty(activity.groupType))
                viewType = VIEW_TYPE_LEFT_CALL;
            else
                viewType = VIEW_TYPE_NOTICE;
        }
        // Notices skip the direction offset, so incoming and outgoing notices share one layout.
        return viewType == VIEW_TYPE_NOTICE ? viewType : viewType + index;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Binds one row. ListView only hands back a convertView produced for the same view type, so
     * each branch can cast the tag to its own holder class. A fresh view is inflated, its children
     * are looked up once, and the holder goes into the tag; recycled views skip all of that. After
     * binding, each branch attaches its long-press menu and, for outgoing rows, the read-status
     * click.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Msg bean = msgList.get(position);
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_LEFT_TEXT: {
                final ViewHolderLeftText text;
                if (convertView == null) {
                    text = new ViewHolderLeftText();
                    // Inflated with a null parent, so the inflater does not apply the layout
                    // parameters of the item layout's root element.
                    convertView = inflater.inflate(R.layout.listitem_cha_left_text, null);
                    convertView.setFocusable(true);
                    text.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    text.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                    text.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    text.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                    text.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    convertView.setTag(text);
                } else {
                    text = (ViewHolderLeftText) convertView.getTag();
                }
                displayLeftTextView(position, convertView, text, bean);
                // Text bubbles get the text menu, which adds copy. The other message kinds use
                // setOtherMsgLongClick or setLeftImageMsgLongClick.
                this.setTextMsgLongClick(text.tv_content, position);
                break;
            }
            case VIEW_TYPE_RIGHT_TEXT: {
                final ViewHolderRightText text;
                if (convertView == null) {
                    text = new ViewHolderRightText();
                    convertView = inflater.inflate(R.layout.listitem_cha_right_text, null);
                    convertView.setFocusable(true);
                    text.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    text.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                    text.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    text.tv_status = (TextView) convertView.findViewById(R.id.read_status);
                    text.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    convertView.setTag(text);
                } else {
                    text = (ViewHolderRightText) convertView.getTag();
                }
                displayRightTextView(position, convertView, text, bean);
                this.setTextMsgLongClick(text.tv_content, position);
                // The read-status label exists only on outgoing rows. Tapping it opens the
                // read/unread list unless it already shows all read.
                setTextMsgOnClick(text.tv_status, position);
                break;
            }
            case VIEW_TYPE_LEFT_IMAGE: {
                final ViewHolderLeftImage image;
                if (convertView == null) {
                    image = new ViewHolderLeftImage();
                    convertView = inflater.inflate(R.layout.listitem_cha_left_image, null);
                    convertView.setFocusable(true);
                    image.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    image.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
                    image.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    image.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    image.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                    image.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);
                    image.fl_img = (FrameLayout) convertView.findViewById(R.id.fl_image);
                    convertView.setTag(image);
                } else {
                    image = (ViewHolderLeftImage) convertView.getTag();
                }
                displayLeftImageView(position, convertView, image, bean);
                // Incoming pictures use their own menu builder, which keys on transfer status 2
                // instead of direction.
                setLeftImageMsgLongClick(image.iv_image, position);
                break;
            }
            case VIEW_TYPE_RIGHT_IMAGE: {
                final ViewHolderRightImage image;
                if (convertView == null) {
                    image = new ViewHolderRightImage();
                    convertView = inflater.inflate(R.layout.listitem_cha_right_image, null);
                    convertView.setFocusable(true);
                    image.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    image.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
                    image.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    image.tv_status = (TextView) convertView.findViewById(R.id.read_status);
                    image.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    image.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);
                    convertView.setTag(image);
                } else {
                    image = (ViewHolderRightImage) convertView.getTag();
                }
                displayRightImageView(position, convertView, image, bean);
                // Outgoing pictures use the general media menu, so resend and revoke can appear
                // for them.
                setOtherMsgLongClick(image.iv_image, position);
                setTextMsgOnClick(image.tv_status, position);
                break;
            }
            case VIEW_TYPE_LEFT_VOICE: {
                final ViewHolderLeftVoice voice;
                if (convertView == null) {
                    voice = new ViewHolderLeftVoice();
                    convertView = inflater.inflate(R.layout.listitem_cha_left_voice, null);
                    convertView.setFocusable(true);
                    voice.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    voice.iv_voice = (ImageView) convertView.findViewById(R.id.iv_voice);
                    voice.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    voice.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    voice.tv_second = (TextView) convertView.findViewById(R.id.tv_second);
                    voice.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                    voice.tv_playStatus = (TextView) convertView.findViewById(R.id.tv_playStatus);
                    convertView.setTag(voice);
                } else {
                    voice = (ViewHolderLeftVoice) convertView.getTag();
                }
                displayLeftVoiceView(position, convertView, voice, bean);
                // For incoming voice, file, location and video rows, this builder gives the full
                // menu only once transfer status is 2; before that it offers delete only.
                setOtherMsgLongClick(voice.iv_voice, position);
                break;
            }
            case VIEW_TYPE_RIGHT_VOICE: {
                final ViewHolderRightVoice voice;
                if (convertView == null) {
                    voice = new ViewHolderRightVoice();
                    convertView = inflater.inflate(R.layout.listitem_cha_right_voice, null);
                    convertView.setFocusable(true);
                    voice.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    voice.iv_voice = (ImageView) convertView.findViewById(R.id.iv_voice);
                    voice.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    voice.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    voice.tv_second = (TextView) convertView.findViewById(R.id.tv_second);
                    voice.tv_status = (TextView) convertView.findViewById(R.id.read_status);
                    convertView.setTag(voice);
                } else {
                    voice = (ViewHolderRightVoice) convertView.getTag();
                }

                displayRightVoiceView(position, convertView, voice, bean);
                setOtherMsgLongClick(voice.iv_voice, position);
                setTextMsgOnClick(voice.tv_status, position);
                break;
            }
            case VIEW_TYPE_LEFT_FILE: {
                final ViewHolderLeftFile file;
                if (convertView == null) {
                    file = new ViewHolderLeftFile();
                    convertView = inflater.inflate(R.layout.listitem_cha_left_file, null);
                    convertView.setFocusable(true);
                    file.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    file.iv_file = (ImageView) convertView.findViewById(R.id.iv_file);
                    file.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    file.fl_file = (FrameLayout) convertView.findViewById(R.id.fl_file);
                    file.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    file.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                    file.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);
                    file.tv_fileName = (TextView) convertView.findViewById(R.id.tv_fileName);
                    file.tv_fileSize = (TextView) convertView.findViewById(R.id.tv_fileSize);
                    file.tv_fileStatus = (TextView) convertView.findViewById(R.id.tv_fileStatus);
                    convertView.setTag(file);
                } else {
                    file = (ViewHolderLeftFile) convertView.getTag();
                }
                displayLeftFileView(position, convertView, file, bean);
                setOtherMsgLongClick(file.fl_file, position);
                break;
            }
            case VIEW_TYPE_RIGHT_FILE: {
                final ViewHolderRightFile file;
                if (convertView == null) {
                    file = new ViewHolderRightFile();
                    convertView = inflater.inflate(R.layout.listitem_cha_right_file, null);
                    convertView.setFocusable(true);
                    file.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    file.iv_file = (ImageView) convertView.findViewById(R.id.iv_file);
                    file.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    file.fl_file = (FrameLayout) convertView.findViewById(R.id.fl_file);
                    file.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    file.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);
                    file.tv_fileName = (TextView) convertView.findViewById(R.id.tv_fileName);
                    file.tv_fileName = (TextView) convertView.findViewById(R.id.tv_fileName);
                    file.tv_fileSize = (TextView) convertView.findViewById(R.id.tv_fileSize);
                    file.tv_fileStatus = (TextView) convertView.findViewById(R.id.tv_fileStatus);
                    file.tv_status = (TextView) convertView.findViewById(R.id.read_status);
                    convertView.setTag(file);
                } else {
                    file = (ViewHolderRightFile) convertView.getTag();
                }
                displayRightFileView(position, convertView, file, bean);
                setOtherMsgLongClick(file.fl_file, position);
                setTextMsgOnClick(file.tv_status, position);
                break;
            }
            case VIEW_TYPE_LEFT_LOCATION: {
                final ViewHolderLeftLocation location;
                if (convertView == null) {
                    location = new ViewHolderLeftLocation();
                    convertView = inflater.inflate(R.layout.listitem_cha_left_location, null);
                    convertView.setFocusable(true);
                    location.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    location.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
                    location.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    location.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    location.tv_location_addr = (TextView) convertView.findViewById(R.id.tv_location_addr);
                    location.fl_img = (FrameLayout) convertView.findViewById(R.id.fl_image);
                    location.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                    convertView.setTag(location);
                } else {
                    location = (ViewHolderLeftLocation) convertView.getTag();
                }
                displayLeftLocationView(position, convertView, location, bean);
                setOtherMsgLongClick(location.iv_image, position);
                break;
            }
            case VIEW_TYPE_RIGHT_LOCATION: {
                final ViewHolderRightLocation location;
                if (convertView == null) {
                    location = new ViewHolderRightLocation();
                    convertView = inflater.inflate(R.layout.listitem_cha_right_location, null);
                    convertView.setFocusable(true);
                    location.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    location.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
                    location.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    location.tv_status = (TextView) convertView.findViewById(R.id.read_status);
                    location.tv_location_addr = (TextView) convertView.findViewById(R.id.tv_location_addr);
                    location.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    location.fl_img = (FrameLayout) convertView.findViewById(R.id.fl_image);
                    convertView.setTag(location);
                } else {
                    location = (ViewHolderRightLocation) convertView.getTag();
                }
                displayRightLocationView(position, convertView, location, bean);
                setOtherMsgLongClick(location.iv_image, position);
                setTextMsgOnClick(location.tv_status, position);
                break;
            }
            case VIEW_TYPE_NOTICE: {
                final ViewHolderNotice notice;
                if (convertView == null) {
                    notice = new ViewHolderNotice();
                    convertView = inflater.inflate(R.layout.listitem_cha_notice, null);
                    convertView.setFocusable(true);
                    notice.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                    notice.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    convertView.setTag(notice);
                } else {
                    notice = (ViewHolderNotice) convertView.getTag();
                }
                // Notice rows get no long-press or click handling.
                displayNoticeView(position, convertView, notice, bean);
                break;
            }
            case VIEW_TYPE_LEFT_VIDEO: {
                final ViewHolderLeftVideo video;
                if (convertView == null) {
                    video = new ViewHolderLeftVideo();
                    convertView = inflater.inflate(R.layout.listitem_cha_left_video, null);
                    convertView.setFocusable(true);
                    video.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    video.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
                    video.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    video.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    video.fl_img = (FrameLayout) convertView.findViewById(R.id.fl_image);
                    video.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                    video.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);
                    video.video = (MyVideoView) convertView.findViewById(R.id.video);
                    convertView.setTag(video);
                } else {
                    video = (ViewHolderLeftVideo) convertView.getTag();
                }
                displayLeftVideoView(position, convertView, video, bean);
                // The long press sits on the thumbnail image, not on the whole row.
                setOtherMsgLongClick(video.iv_image, position);
                break;
            }
            case VIEW_TYPE_RIGHT_VIDEO: {
                final ViewHolderRightVideo video;
                if (convertView == null) {
                    video = new ViewHolderRightVideo();
                    convertView = inflater.inflate(R.layout.listitem_cha_right_video, null);
                    convertView.setFocusable(true);
                    video.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    video.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    video.tv_status = (TextView) convertView.findViewById(R.id.read_status);
                    video.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    video.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);
                    video.fl_img = (FrameLayout) convertView.findViewById(R.id.fl_image);
                    video.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
                    video.video = (MyVideoView) convertView.findViewById(R.id.video);
                    convertView.setTag(video);
                } else {
                    video = (ViewHolderRightVideo) convertView.getTag();
                }
                displayRightVideoView(position, convertView, video, bean);
                setOtherMsgLongClick(video.iv_image, position);
                setTextMsgOnClick(video.tv_status, position);
                break;
            }
            case VIEW_TYPE_LEFT_CALL: {
                final ViewHolderLeftCall call;
                if (convertView == null) {
                    call = new ViewHolderLeftCall();
                    convertView = inflater.inflate(R.layout.listitem_cha_left_call, null);
                    convertView.setFocusable(true);
                    call.rl_call = (RelativeLayout) convertView.findViewById(R.id.rl_call);
                    call.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                    call.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    call.iv_call = (ImageView) convertView.findViewById(R.id.iv_call);
                    call.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    call.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    call.tv_playStatus = (TextView) convertView.findViewById(R.id.tv_playStatus);
                    call.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                    convertView.setTag(call);
                } else {
                    call = (ViewHolderLeftCall) convertView.getTag();
                }
                displayLeftCallView(position, convertView, call, bean);
                // Call rows offer delete only, regardless of direction or transfer state.
                setCallOnLongClick(call.rl_call, position);
                break;
            }
            case VIEW_TYPE_RIGHT_CALL: {
                final ViewHolderRightCall call;
                if (convertView == null) {
                    call = new ViewHolderRightCall();
                    convertView = inflater.inflate(R.layout.listitem_cha_right_call, null);
                    convertView.setFocusable(true);
                    call.ll_call = (LinearLayout) convertView.findViewById(R.id.ll_call);
                    call.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    call.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    call.tv_status = (TextView) convertView.findViewById(R.id.read_status);
                    call.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                    call.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                    call.iv_call = (ImageView) convertView.findViewById(R.id.iv_call);
                    convertView.setTag(call);
                } else {
                    call = (ViewHolderRightCall) convertView.getTag();
                }
                displayRightCallView(position, convertView, call, bean);
                setCallOnLongClick(call.ll_call, position);
                break;
            }
            // Null messages and unknown types get an empty placeholder View with no holder.
            // Nothing is stored in its tag, so it is recreated on every bind.
            default:
                convertView = new View(activity);
                break;
        }
        return convertView;
    }

    /**
     * Builds the long-press menu for outgoing pictures and for voice, file, location and video
     * rows. Outgoing messages, and incoming ones with transfer status 2, get a list menu; any
     * other incoming message gets a single delete prompt. The click handler matches items by
     * label, so a new item needs both an array entry and a branch there. Example: an outgoing
     * voice clip sent successfully a minute ago, with disable_taskmsg null, lists forward, delete,
     * revoke, the sendRenxin item and the saveAsNetdisk item.
     */
    private void setOtherMsgLongClick(final View view, final int position) {
        final Msg msg = msgList.get(position);
        if (!msg.getDirectiond().equals("in") || msg.getTransfer_status() == 2) {
            MeansApplication application = Utility.GetApplication(activity);
            // A disable_taskmsg of 1 removes the item that calls sendRenxin from every menu; null
            // counts as enabled. getCurrentUser(false) must return a user here.
            Integer disable_taskmsg = application.getCurrentUser(false).getDisable_taskmsg();
            String[] originalItems = null;
            if (msg.getDirectiond().equals("out")) {
                // A failed send adds the resend item in place of revoke.
                if (msg.getTransfer_status() == MessageHelper.Transfer_status_fail) {
                    if (disable_taskmsg != null && disable_taskmsg == 1)
                        originalItems = new String[]{"转发", "删除", "重新发送"};
                    else
                        originalItems = new String[]{"转发", "删除", "重新发送", "发送任信"};
                } else if (isOvertime(msg) || msg.getTransfer_status() != MessageHelper.Transfer_status_success) {
                    if (disable_taskmsg != null && disable_taskmsg == 1)
                        originalItems = new String[]{"转发", "删除"};
                    else
                        originalItems = new String[]{"转发", "删除", "发送任信"};
                } else {
                    if (disable_taskmsg != null && disable_taskmsg == 1)
                        originalItems = new String[]{"转发", "删除", "撤回"};
                    else
                        originalItems = new String[]{"转发", "删除", "撤回", "发送任信"};
                }
            } else {
                if (disable_taskmsg != null && disable_taskmsg == 1)
                    originalItems = new String[]{"转发", "删除"};
                else
                    originalItems = new String[]{"转发", "删除", "发送任信"};
            }
            // Successful non-location messages gain a trailing item that calls saveAsNetdisk. The
            // array is copied into one a slot longer so the item can be appended last.
            if (!msg.getContent_type().equals("location")
                    && msg.getTransfer_status() == MessageHelper.Transfer_status_success) {
                String[] items = new String[originalItems.length + 1];
                for (int i = 0; i < originalItems.length; i++) {
                    items[i] = originalItems[i];
                }
                items[items.length - 1] = "保存到网盘";
                originalItems = items;
            }
            final String[] finalItems = originalItems;
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogHelper dialogHelper = new DialogHelper(
                            view.getContext());
                    // which is the index into finalItems, so the label at that index decides the
                    // action, not a fixed position.
                    dialogHelper.showDialogList(finalItems, new OnChoiceDialogListener() {
                        @Override
                        public void onClick(int which) {
                            if (finalItems[which].equals("转发")) {
                                activity.forwardMsg(msg);
                            } else if (finalItems[which].equals("删除")) {
                                // deleteMsg and revokeMsg receive the position captured when the
                                // row was bound. The other actions receive the message object
                                // itself.
                                activity.deleteMsg(position);
                            } else if (finalItems[which].equals("撤回")) {
                                activity.revokeMsg(position);
                            } else if (finalItems[which].equals("重新发送")) {
                                activity.reSendMsg(msg);
                            } else if (finalItems[which].equals("发送任信")) {
                                activity.sendRenxin(msg);
                            } else if (finalItems[which].equals("保存到网盘")) {
                                activity.saveAsNetdisk(msg);
                            }
                        }
                    });
                    return true;
                }
            });
        } else {
            // 尚未接收完成的消息只能删除
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The two-argument DialogHelper shows a single prompt whose confirmation
                    // deletes the message at the bound position.
                    DialogHelper dialogHelper = new DialogHelper(
                            v.getContext(), "删除");
                    dialogHelper.showDialog(new OnDialogListener() {
                        @Override
                        public void onClick() {
                            activity.deleteMsg(position);
                        }
                    });
                    return true;
                }
            });
        }
    }

    /**
     * Delete-only prompt for call rows, acting on the position captured at bind time.
     */
    private void setCallOnLongClick(final View view, final int position) {
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogHelper dialogHelper = new DialogHelper(view.getContext(), "删除");
                dialogHelper.showDialog(new OnDialogListener() {
                    @Override
                    public void onClick() {
                        activity.deleteMsg(position);
                    }
                });
                return true;
            }
        });
    }

    /**
     * Menu for incoming pictures. Until transfer status is 2 only delete is offered. After that
     * the menu lists forward, delete, the sendRenxin item unless disable_taskmsg is 1, and save to
     * netdisk. Resend and revoke never appear here.
     */
    private void setLeftImageMsgLongClick(View view, final int position) {
        final Msg msg = msgList.get(position);
        if (msg.getTransfer_status() != 2) {
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogHelper dialogHelper = new DialogHelper(view.getContext(), "删除");
                    dialogHelper.showDialog(new OnDialogListener() {
                        @Override
                        public void onClick() {
                            activity.deleteMsg(position);
                        }
                    });
                    return true;
                }
            });
        } else {
            MeansApplication application = Utility.GetApplication(activity);
            Integer disable_taskmsg = application.getCurrentUser(false).getDisable_taskmsg();
            String[] originalItems = new String[]{"转发", "删除", "发送任信", "保存到网盘"};
            if (disable_taskmsg != null && disable_taskmsg == 1) {
                originalItems = new String[]{"转发", "删除", "保存到网盘"};
            }
            final String[] finalItems = originalItems;
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogHelper dialogHelper = new DialogHelper(
                            view.getContext());
                    dialogHelper.showDialogList(finalItems, new OnChoiceDialogListener() {
                        @Override
                        public void onClick(int which) {
                            if (finalItems[which].equals("转发")) {
                                activity.forwardMsg(msg);
                            } else if (finalItems[which].equals("删除")) {
                                activity.deleteMsg(position);
                            } else if (finalItems[which].equals("发送任信")) {
                                activity.sendRenxin(msg);
                            } else if (finalItems[which].equals("保存到手机")) {
                                activity.saveImage(msg);
                            } else if (finalItems[which].equals("保存到网盘")) {
                                activity.saveAsNetdisk(msg);
                            }
                        }
                    });
                    return true;
                }
            });
        }

    }

    /**
     * Menu for text bubbles. It always starts with copy, forward and delete. For outgoing text, a
     * failed send adds resend and, unless disabled, the sendRenxin item; a successful send still
     * inside the isOvertime window adds revoke and the sendRenxin item. Any other outgoing state
     * keeps only the three base items. Incoming text gets the base items plus the sendRenxin item
     * unless disable_taskmsg is 1.
     */
    private void setTextMsgLongClick(final TextView tv, final int position) {
        final Msg msg = msgList.get(position);
        MeansApplication application = Utility.GetApplication(activity);
        Integer disable_taskmsg = application.getCurrentUser(false).getDisable_taskmsg();
        String[] originalItems;
        if (msg.getDirectiond().equals("out")) {
            originalItems = new String[]{"复制", "转发", "删除"};
            if (msg.getTransfer_status() == MessageHelper.Transfer_status_fail) {
                if (disable_taskmsg != null && disable_taskmsg == 1) {
                    originalItems = new String[]{"复制", "转发", "删除", "重新发送"};
                } else {
                    originalItems = new String[]{"复制", "转发", "删除", "重新发送", "发送任信"};
                }
            } else if (!isOvertime(msg)
                    && msg.getTransfer_status() == MessageHelper.Transfer_status_success) {
                if (disable_taskmsg != null && disable_taskmsg == 1) {
                    originalItems = new String[]{"复制", "转发", "删除", "撤回"};
                } else {
                    originalItems = new String[]{"复制", "转发", "删除", "撤回", "发送任信"};
                }
            }
        } else {
            originalItems = new String[]{"复制", "转发", "删除", "发送任信"};
            if (disable_taskmsg != null && disable_taskmsg == 1) {
                originalItems = new String[]{"复制", "转发", "删除"};
            }
        }
        final String[] finalItems = originalItems;
        tv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogHelper helper = new DialogHelper(
                        tv.getContext());
                helper.showDialogList(finalItems, new OnChoiceDialogListener() {
                    @Override
                    public void onClick(int which) {
                        if (finalItems[which].equals("复制")) {
                            // Copies msg.getContent(), the raw stored string, rather than the
                            // spanned text shown in the bubble.
                            Utility.CopyText(msg.getContent(),
                                    tv.getContext());
                        } else if (finalItems[which].equals("转发")) {
                            activity.forwardMsg(msg);
                        } else if (finalItems[which].equals("删除")) {
                            activity.deleteMsg(position);
                        } else if (finalItems[which].equals("撤回")) {
                            activity.revokeMsg(position);
                        } else if (finalItems[which].equals("重新发送")) {
                            activity.reSendMsg(msg);
                        } else if (finalItems[which].equals("发送任信")) {
                            activity.sendRenxin(msg);
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * Used for the read-status label on every outgoing row type. The check compares against the
     * exact text processStatusImg writes, so changing that text in one place requires changing it
     * in the other.
     */
    private void setTextMsgOnClick(final TextView tv, final int position) {
        // 全部已读时不再打开已读/未读名单
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv.getText().toString().equals("全部已读"))
                    return;
                // The activity receives the position, not the message, so msgList must still match
                // the bound positions when the label is tapped.
                activity.onViewMsgStatusList(position);
            }
        });
    }

    /**
     * Notices show only the timestamp rule and the emoticon-aware content, with no head, name or
     * status.
     */
    public void displayNoticeView(int position, View convertView, ViewHolderNotice notice,
                                  Msg bean) {
        processTime(position, notice.tv_time, bean);
        setContent(notice.tv_content, bean.getContent());
    }

    /**
     * Incoming text: sender name for group chats, status icon, timestamp, emoticon-aware content
     * and the sender's head.
     */
    public void displayLeftTextView(int position, View convertView, ViewHolderLeftText text,
                                    Msg bean) {
        processName(text.tv_name, bean);
        processStatusImg(text.iv_status, bean);
        processTime(position, text.tv_time, bean);
        setContent(text.tv_content, bean.getContent());
        displayHead(text.iv_head, bean.getSender_id(), bean);
    }

    public void displayRightTextView(int position, View convertView, ViewHolderRightText text,
                                     Msg bean) {
        // Passes the read-status label so processStatusImg can fill in read counts for the
        // outgoing message.
        processStatusImg(text.iv_status, text.tv_status, bean);
        processTime(position, text.tv_time, bean);
        setContent(text.tv_content, bean.getContent());
        displayHead(text.iv_head, bean.getSender_id(), bean);
    }

    public void displayLeftVoiceView(int position, View convertView, ViewHolderLeftVoice voice,
                                     Msg bean) {
        processName(voice.tv_name, bean);
        processVoice(voice.iv_voice, voice.tv_second, bean);
        // The play-status marker is visible only when play_status is exactly 0; null or any other
        // value hides it.
        if (bean.getPlay_status() != null && bean.getPlay_status() == 0) {
            voice.tv_playStatus.setVisibility(View.VISIBLE);
        } else {
            voice.tv_playStatus.setVisibility(View.GONE);
        }
        processStatusImg(voice.iv_status, bean);
        processTime(position, voice.tv_time, bean);
        displayHead(voice.iv_head, bean.getSender_id(), bean);
    }

    public void displayRightVoiceView(int position, View convertView, ViewHolderRightVoice voice,
                                      Msg bean) {
        processVoice(voice.iv_voice, voice.tv_second, bean);
        processStatusImg(voice.iv_status, voice.tv_status, bean);
        processTime(position, voice.tv_time, bean);
        displayHead(voice.iv_head, bean.getSender_id(), bean);
    }

    /**
     * Sizes the picture slot before loading so the row has a fixed height, then loads the best
     * local source: the full file once transferred, else the thumbnail, else a bundled drawable.
     * Missing or non-positive dimensions fall back to an 80dp square, which getImageSize keeps at
     * 80dp because that equals the minimum.
     */
    public void displayLeftImageView(final int position, View convertView,
                                     ViewHolderLeftImage image, Msg bean) {
        processName(image.tv_name, bean);
        // 显示图片
        ImageSize imageSize = null;
        if (bean.getWidth() != null && bean.getHeight() != null && bean.getWidth() > 0 && bean.getHeight() > 0)
            imageSize = getImageSize(new ImageSize(bean.getWidth(), bean.getHeight()), convertView.getContext());
        else
            imageSize = getImageSize(new ImageSize(DensityHelper.dip2px(convertView.getContext(), 80), DensityHelper.dip2px(convertView.getContext(), 80)), convertView.getContext());
        ViewGroup.LayoutParams layoutParams = image.iv_image.getLayoutParams();
        layoutParams.width = imageSize.getWidth();
        layoutParams.height = imageSize.getHeight();
        image.iv_image.setLayoutParams(layoutParams);
        if (bean.getTransfer_status() == MessageHelper.Transfer_status_success) {
            imageLoader.displayImage("file://" + bean.getFile_path(), image.iv_image, imageOption, new ChatImageLoadingListener(position));
            // The bubble outline is drawn as a foreground over the picture, so it stays on top
            // whatever the image is.
            image.fl_img.setForeground(convertView.getResources().getDrawable(
                    R.drawable.common_image_left));
        } else if (bean.getThumbnail_transfer_status() == MessageHelper.Transfer_status_success) {
            imageLoader.displayImage("file://" + bean.getThumbnail_path(), image.iv_image, imageOption, new ChatImageLoadingListener(position));
            image.fl_img.setForeground(convertView.getResources().getDrawable(
                    R.drawable.common_image_left));
        } else {
            // No local data yet: a drawable URI loads with the loader's default options, and the
            // bubble foreground is removed.
            imageLoader.displayImage("drawable://2131165379", image.iv_image, new ChatImageLoadingListener(position));
            image.fl_img.setForeground(null);
        }
        image.iv_image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.onImageClick(position);
            }
        });
        processStatusImg(image.iv_status, bean);
        processTime(position, image.tv_time, bean);
        processProgressBar(image.pb_transferred, bean);
        displayHead(image.iv_head, bean.getSender_id(), bean);
    }

    /**
     * Outgoing pictures always load the local thumbnail path, whatever the transfer state, and use
     * the same sizing rule as incoming ones.
     */
    public void displayRightImageView(final int position, View convertView,
                                      ViewHolderRightImage image, Msg bean) {
        ImageSize imageSize = null;
        if (bean.getWidth() != null && bean.getHeight() != null && bean.getWidth() > 0 && bean.getHeight() > 0)
            imageSize = getImageSize(new ImageSize(bean.getWidth(), bean.getHeight()), convertView.getContext());
        else
            imageSize = getImageSize(new ImageSize(DensityHelper.dip2px(convertView.getContext(), 80), DensityHelper.dip2px(convertView.getContext(), 80)), convertView.getContext());
        ViewGroup.LayoutParams layoutParams = image.iv_image.getLayoutParams();
        layoutParams.width = imageSize.getWidth();
        layoutParams.height = imageSize.getHeight();
        image.iv_image.setLayoutParams(layoutParams);
        imageLoader.displayImage("file://" + bean.getThumbnail_path(), image.iv_image, imageOption, new ChatImageLoadingListener(position));
        processStatusImg(image.iv_status, image.tv_status, bean);
        processTime(position, image.tv_time, bean);
        processProgressBar(image.pb_transferred, bean);
        displayHead(image.iv_head, bean.getSender_id(), bean);
        image.iv_image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.onImageClick(position);
            }
        });
    }

    private void displayLeftFileView(int position, View convertView, ViewHolderLeftFile file,
                                     Msg bean) {
        processName(file.tv_name, bean);
        // Name, icon, size and transfer label all come from processFile. The progress bar only
        // appears while the file is moving.
        processFile(file.iv_file, file.tv_fileName, file.tv_fileSize, file.tv_fileStatus, file.fl_file, bean);
        processStatusImg(file.iv_status, bean);
        processTime(position, file.tv_time, bean);
        processProgressBar(file.pb_transferred, bean);
        displayHead(file.iv_head, bean.getSender_id(), bean);
    }

    private void displayRightFileView(int position, View convertView, ViewHolderRightFile file,
                                      Msg bean) {
        // Same as the incoming file row, but without a sender name and with the read label.
        processFile(file.iv_file, file.tv_fileName, file.tv_fileSize, file.tv_fileStatus, file.fl_file, bean);
        processStatusImg(file.iv_status, file.tv_status, bean);
        processTime(position, file.tv_time, bean);
        processProgressBar(file.pb_transferred, bean);
        displayHead(file.iv_head, bean.getSender_id(), bean);
    }

    public void displayLeftLocationView(int position, View convertView,
                                        ViewHolderLeftLocation location, Msg bean) {
        processName(location.tv_name, bean);
        // Map image, address and bubble all come from processLocation.
        processLocation(position, location.iv_image, location.fl_img, location.tv_location_addr, bean);
        processStatusImg(location.iv_status, bean);
        processTime(position, location.tv_time, bean);
        displayHead(location.iv_head, bean.getSender_id(), bean);
    }

    public void displayRightLocationView(int position, View convertView,
                                         ViewHolderRightLocation location, Msg bean) {
        processLocation(position, location.iv_image, location.fl_img, location.tv_location_addr, bean);
        processStatusImg(location.iv_status, location.tv_status, bean);
        processTime(position, location.tv_time, bean);
        displayHead(location.iv_head, bean.getSender_id(), bean);
    }

    /**
     * Until an incoming video is transferred, an empty URI makes videoImageOptions show the
     * chat_icon_video placeholder inside a left bubble. After that, processVideo loads from the
     * local file path.
     */
    public void displayLeftVideoView(int position, View convertView,
                                     ViewHolderLeftVideo video, Msg bean) {
        processName(video.tv_name, bean);
        if (bean.getTransfer_status() == MessageHelper.Transfer_status_success) {
            processVideo(video.video, video.iv_image, video.fl_img, bean);
        } else {
            imageLoader.displayImage("", video.iv_image, videoImageOptions);
            video.fl_img.setForeground(activity.getResources().getDrawable(
                    R.drawable.common_image_left));
        }
        processStatusImg(video.iv_status, bean);
        processTime(position, video.tv_time, bean);
        processProgressBar(video.pb_transferred, bean);
        displayHead(video.iv_head, bean.getSender_id(), bean);
    }

    public void displayRightVideoView(int position, View convertView,
                                      ViewHolderRightVideo video, Msg bean) {
        // Outgoing videos always go through processVideo, which itself falls back to the
        // placeholder when file_path is empty.
        processVideo(video.video, video.iv_image, video.fl_img, bean);
        processStatusImg(video.iv_status, video.tv_status, bean);
        processTime(position, video.tv_time, bean);
        processProgressBar(video.pb_transferred, bean);
        displayHead(video.iv_head, bean.getSender_id(), bean);
    }

    /**
     * The content text decides the kind of call. Content containing "语音" has the "[语音通话]" tag
     * stripped and shows the audio icon. Content containing "视频" has the "[视频通话]" tag stripped and
     * shows the left video icon. Anything else is shown unchanged with the video icon. Tapping
     * passes the kind and the bound position to onConverse.
     */
    public void displayLeftCallView(int position, View convertView, ViewHolderLeftCall call,
                                    final Msg bean) {
        processName(call.tv_name, bean);
        if (bean.getContent().contains("语音")) {
            call.tv_content.setText(bean.getContent().replace("[语音通话]", ""));
            call.iv_call.setImageResource(R.drawable.call_audio);
        } else if (bean.getContent().contains("视频")) {
            call.tv_content.setText(bean.getContent().replace("[视频通话]", ""));
            call.iv_call.setImageResource(R.drawable.call_left_video);
        } else {
            call.tv_content.setText(bean.getContent());
            call.iv_call.setImageResource(R.drawable.call_left_video);
        }
        // Same play-status rule as incoming voice rows: visible only for play_status 0.
        if (bean.getPlay_status() != null && bean.getPlay_status() == 0) {
            call.tv_playStatus.setVisibility(View.VISIBLE);
        } else {
            call.tv_playStatus.setVisibility(View.GONE);
        }
        processTime(position, call.tv_time, bean);
        displayHead(call.iv_head, bean.getSender_id(), bean);
        call.rl_call.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.getContent().contains("语音")) {
                    activity.onConverse("语音", position);
                } else {
                    activity.onConverse("视频", position);
                }
            }
        });
    }

    /**
     * Uses the same content test as the left call row, but onConverse receives only the kind, not
     * the position, and there is no sender name or play-status handling.
     */
    public void displayRightCallView(int position, View convertView, ViewHolderRightCall call,
                                     final Msg bean) {
        String str = "";
        if (bean.getContent().contains("语音")) {
            call.tv_content.setText(bean.getContent().replace("[语音通话]", ""));
            call.iv_call.setImageResource(R.drawable.call_audio);
        } else if (bean.getContent().contains("视频")) {
            str = bean.getContent().replace("[视频通话]", "");
            call.tv_content.setText(str);
            call.iv_call.setImageResource(R.drawable.call_right_video);
        }

        processTime(position, call.tv_time, bean);
        displayHead(call.iv_head, bean.getSender_id(), bean);
        call.ll_call.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.getContent().contains("语音")) {
                    activity.onConverse("语音");
                } else
                    activity.onConverse("视频");
            }
        });
    }

    /**
     * The file name is the message content, which also chooses the icon through
     * Utility.showFileIcon. FileHelper formats the size. The status label joins a done or not-done
     * prefix, chosen by transfer success, with download for incoming or upload for outgoing; for
     * example, an outgoing file still sending reads "未上传".
     */
    private void processFile(ImageView iv_file, TextView tv_fileName, TextView tv_fileSize,
                             TextView tv_fileStatus, FrameLayout fl_file, final Msg bean) {
        tv_fileName.setText(bean.getContent());
        iv_file.setImageResource(Utility.showFileIcon(bean.getContent()));
        tv_fileSize.setText(FileHelper.getReadableFileSize(bean.getFile_size()));
        String status;
        if (bean.getTransfer_status() == MessageHelper.Transfer_status_success)
            status = "已";
        else
            status = "未";
        if (bean.getDirectiond().equals("in"))
            status += "下载";
        else
            status += "上传";
        tv_fileStatus.setText(status);
        // Tapping the file frame hands the whole message to activity.onMsgClick.
        fl_file.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onMsgClick(bean);
            }
        });
    }

    /**
     * Content holds comma-separated longitude, latitude and an optional third value that is passed
     * to LocationHelper.convertLocation. On an intranet, a bundled drawable stands in for the map
     * and no address is shown. Otherwise the converted point drives a reverse-geocode request,
     * made only when the message has no cached address, and a static map image request.
     */
    private void processLocation(final int position, ImageView iv_image, FrameLayout fl_img,
                                 final TextView tv_location_addr, final Msg bean) {
        final String[] coordinates = bean.getContent().split(",");
        // Hidden first so a recycled row never shows another message's address. It becomes visible
        // again only once an address is known.
        tv_location_addr.setVisibility(View.GONE);
        boolean intranet = Utility.GetApplication(activity).isIntranet();
        if (intranet) {
            imageLoader.displayImage("drawable://2131165669", iv_image, locationImageOption, new ChatImageLoadingListener(position));
            fl_img.setForeground(null);
        } else {
            // Content with fewer than two parts, or with non-numeric text, throws here and the
            // exception propagates out of getView.
            double longtitude = Double.parseDouble(coordinates[0]);
            double latitude = Double.parseDouble(coordinates[1]);
            final LatLng latLng = LocationHelper.convertLocation(longtitude, latitude, coordinates.length > 2 ? coordinates[2] : null);
            // The lookup runs only while the message has no cached address. A successful reply
            // stores the address on the bean, so later binds of the same message take the else
            // branch without a request.
            if (bean.getLocation_addr() == null) {
                // 百度地图API 服务
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A new thread is started on every bind while the address is still
                        // missing, so rebinding the row before the reply arrives starts another
                        // request.
                        HttpClient httpClient = new DefaultHttpClient();
                        // The geocoder URL puts latitude first and longitude second, the reverse
                        // of the static map URL below.
                        String url = "http://api.map.baidu.com/geocoder/v2/?location="
                                + latLng.latitude + ","
                                + latLng.longitude
                                + "&output=json&ak="
                                + "YOUR_BAIDU_MAP_AK";
                        HttpGet httpGet = new HttpGet(url);
                        HttpResponse response = null;
                        try {
                            response = httpClient.execute(httpGet);
                            int httpStatus = response.getStatusLine().getStatusCode();
                            if (httpStatus == HttpStatus.SC_OK) {
                                HttpEntity resEntity = response.getEntity();
                                String result = EntityUtils.toString(resEntity, "utf-8");
                                Gson json = Utility.CreateGson();
                                HashMap<String, Object> baiduMapResultBean = json.fromJson(result, Utility.GetApplication(iv_image.getContext()).mapTypeToken);
                                // The address is used only when the response status field reads
                                // "0". Other statuses and non-200 replies leave it hidden, and
                                // exceptions are passed to Utility.DebugError.
                                if (baiduMapResultBean.get("status").toString().equals("0")) {
                                    @SuppressWarnings("unchecked")
                                    HashMap<String, Object> jo = (HashMap<String, Object>) baiduMapResultBean.get("result");
                                    final String addr = jo.get("formatted_address").toString();
                                    // The view update goes through the handler, back on the
                                    // adapter's thread. It writes to the tv_location_addr captured
                                    // when the request started.
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            bean.setLocation_addr(addr);
                                            tv_location_addr.setText(bean.getLocation_addr());
                                            tv_location_addr.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            Utility.DebugError(e);
                        }
                    }
                }).start();
            } else {
                tv_location_addr.setText(bean.getLocation_addr());
                tv_location_addr.setVisibility(View.VISIBLE);
            }
            // The bubble outline follows the direction: the left shape for incoming, the right
            // shape for outgoing.
            if (bean.getDirectiond().equals("in"))
                fl_img.setForeground(activity.getResources().getDrawable(
                        R.drawable.common_image_left));
            else
                fl_img.setForeground(activity.getResources().getDrawable(
                        R.drawable.common_image_right));
            // Static map sized 150dp by 100dp converted to pixels, at zoom 18 and scale 2, centred
            // on and marked at the converted point, longitude first. At a density where dip2px
            // doubles values, this requests width 300 and height 200.
            String mapUrl = "http://api.map.baidu.com/staticimage?width="
                    + DensityHelper.dip2px(activity, 150)
                    + "&height="
                    + DensityHelper.dip2px(activity, 100)
                    + "&zoom=18&scale=2&center="
                    + latLng.longitude
                    + ","
                    + latLng.latitude
                    + ""
                    + "&markers="
                    + latLng.longitude
                    + ","
                    + latLng.latitude
                    + ""
                    + "&markerStyles=l,,0xff0000";
            // locationImageOption keeps the location_msg drawable in place while the map loads and
            // when it fails.
            imageLoader.displayImage(mapUrl, iv_image, locationImageOption, new ChatImageLoadingListener(position));
        }
        // Set in both the intranet and the map cases, so a location bubble is always tappable.
        iv_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onMsgClick(bean);
            }
        });
    }

    /**
     * Bubble length grows with duration: the padding is dip2px(seconds × 10) minus dip2px(5),
     * capped at dip2px(150). A 4-second clip gives about 35dp; a 20-second clip would reach 195dp
     * and is capped at 150dp. Incoming bubbles take the padding on the right and outgoing bubbles
     * on the left. All of this applies only to transferred clips with a known duration.
     */
    private void processVoice(final ImageView iv_voice, TextView tv_second, final Msg bean) {
        if (bean.getTransfer_status() == MessageHelper.Transfer_status_success
                && bean.getSeconds() != null) {
            int second = bean.getSeconds();
            int width = DensityHelper.dip2px(activity, second * 10)
                    - DensityHelper.dip2px(activity, 5);
            if (width > DensityHelper.dip2px(activity, 150)) {
                width = DensityHelper.dip2px(activity, 150);
            }
            if (bean.getDirectiond().equals("in")) {
                iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(),
                        width, iv_voice.getPaddingBottom());
            } else {
                iv_voice.setPadding(width, iv_voice.getPaddingTop(), iv_voice.getPaddingRight(),
                        iv_voice.getPaddingBottom());
            }
            // play_status 1 swaps in the animated drawable for the direction. Any other value
            // shows the static voice_play drawable for that side.
            if (bean.getPlay_status() != null && bean.getPlay_status() == 1) {// 显示动画
                if (bean.getDirectiond().equals("in")) {
                    iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                } else {
                    iv_voice.setImageResource(R.drawable.voice_to_icon_anim);
                }
                // The drawable just set is cast to AnimationDrawable, so both animated resources
                // must be animation lists. start is posted so it runs from the view's message
                // queue, not during getView.
                final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                iv_voice.post(new Runnable() {
                    @Override
                    public void run() {
                        anim.start();
                    }
                });
            } else {
                if (bean.getDirectiond().equals("in")) {
                    iv_voice.setImageResource(R.drawable.voice_play_left_3);
                } else {
                    iv_voice.setImageResource(R.drawable.voice_play_right_3);
                }
            }
            // The duration is shown with a double-prime mark, for example "4″".
            tv_second.setText(second + "″");
        } else {
            iv_voice.setOnClickListener(null);
        }
        // Every voice bubble is tappable in the end and hands the message to activity.onMsgClick,
        // whatever its transfer state.
        iv_voice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onMsgClick(bean);
            }
        });
    }

    /**
     * Builds a file URI from file_path. An empty path becomes an empty URI, for which
     * videoImageOptions shows chat_icon_video.
     */
    private void processVideo(final VideoView video, final ImageView iv_image, FrameLayout fl_img,
                              final Msg bean) {
        File videoFile = null;
        if (!TextUtils.isEmpty(bean.getFile_path()))
            videoFile = new File(bean.getFile_path());
        Uri uri = videoFile == null ? null : Uri.fromFile(new File(videoFile.getPath()));
        imageLoader.displayImage(uri == null ? "" : uri.toString(), iv_image, videoImageOptions);
        // The bubble outline follows the direction, as for location rows.
        if (bean.getDirectiond().equals("in"))
            fl_img.setForeground(activity.getResources().getDrawable(
                    R.drawable.common_image_left));
        else
            fl_img.setForeground((activity.getResources().getDrawable(
                    R.drawable.common_image_right)));
        iv_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onMsgClick(bean);
            }
        });
    }

    /**
     * The bar shows only for messages of type "im_file" while either the main file or, when the
     * thumbnail flag is 1, its thumbnail is transferring; everything else hides it. The percentage
     * is transferred × 100 / size, truncated to int, so 512 of 2048 bytes gives 25. The value is
     * posted to the bar rather than set directly.
     */
    private void processProgressBar(final ProgressBar pb, Msg bean) {
        if (bean.getType().equals("im_file")
                && (bean.getTransfer_status() == MessageHelper.Transfer_status_working || (bean
                .getThumbnail() == 1
                && bean
                .getThumbnail_transfer_status() == MessageHelper.Transfer_status_working))) {
            pb.setVisibility(View.VISIBLE);
            // The thumbnail is checked first, so when both are moving the bar follows the
            // thumbnail.
            if (bean.getThumbnail() == 1
                    && bean.getThumbnail_transfer_status() == MessageHelper.Transfer_status_working) {
                final int progress = (int) (bean.getThumbnail_transferred_size()
                        * 100 / bean.getThumbnail_size());
                pb.post(new Runnable() {
                    @Override
                    public void run() {
                        pb.setProgress(progress);
                    }
                });
            } else if (bean.getTransfer_status() == MessageHelper.Transfer_status_working
                    && bean.getFile_transferred_size() > 0) {
                final int progress = (int) (bean.getFile_transferred_size() * 100 / bean
                        .getFile_size());
                pb.post(new Runnable() {
                    @Override
                    public void run() {
                        pb.setProgress(progress);
                    }
                });
            }
        } else {
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * Names appear only in group chats, where group_type is non-empty. The text comes from
     * UserHelper.getUserNameById, which is given sender_name as its fallback argument.
     */
    private void processName(TextView tv_name, Msg bean) {
        if (TextUtils.isEmpty(bean.getGroup_type())) {
            tv_name.setVisibility(View.GONE);
        } else {
            tv_name.setVisibility(View.VISIBLE);
            String userName = bean.getSender_name();
            userName = UserHelper.getUserNameById(bean.getSender_id(), activity, userName);
            tv_name.setText(userName);
        }
    }

    /**
     * A timestamp shows only on the first row, or when DateHelper.dateDiff between the previous
     * message's time and this one, in unit "m", is 5 or more. Each row compares with its immediate
     * predecessor, not with the last visible time. With messages spaced 4 units apart, only the
     * first row shows a time; with gaps of 3 and then 6, the second row hides its time and the
     * third shows it.
     */
    private void processTime(final int position, TextView tv_time, Msg bean) {
        if (position != 0) {
            Msg lastBean = msgList.get(position - 1);
            if (DateHelper.dateDiff(lastBean.getMsg_time(), bean.getMsg_time(), "m") < 5) {
                tv_time.setVisibility(View.GONE);
                return;
            }
        }
        tv_time.setText(DateHelper.HumanDate(bean.getMsg_time(), true, true));
        tv_time.setVisibility(View.VISIBLE);
    }

    /**
     * Incoming rows have no read label and pass null.
     */
    private void processStatusImg(ImageView iv_status, Msg bean) {
        processStatusImg(iv_status, null, bean);
    }

    /**
     * First resets the icon, its animation, its click listener and the read label, because a
     * recycled row can carry state from another message. The transfer status then picks the look:
     * 1 spins a loading icon, 2 fills the read label for outgoing messages, and 3 shows a warning
     * icon that retries. Any other value leaves everything hidden.
     */
    private void processStatusImg(final ImageView iv_status, final TextView tv_status,
                                  final Msg bean) {
        iv_status.clearAnimation();
        iv_status.setVisibility(View.GONE);
        iv_status.setOnClickListener(null);
        if (tv_status != null) {
            tv_status.setVisibility(View.GONE);
        }
        switch (bean.getTransfer_status()) {
            case 1:// 传输中的消息添加旋转动画
                iv_status.setImageResource(R.drawable.icon_loading);
                iv_status.setVisibility(View.VISIBLE);
                // A rotate animation with a linear interpolator turns at a steady speed. It is
                // attached to the view and started at once.
                Animation loadAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
                LinearInterpolator lin = new LinearInterpolator();
                loadAnimation.setInterpolator(lin);
                iv_status.setAnimation(loadAnimation);
                loadAnimation.startNow();
                break;
            case 2: {
                // Incoming rows pass a null label, and only incoming messages map to them, so this
                // outgoing branch always has a label to write.
                if (bean.getDirectiond().equals("out")) {
                    try {
                        // 设置已读人员集合
                        tv_status.setVisibility(View.VISIBLE);
                        // The read list is looked up by server id, and its size counts the
                        // readers.
                        List<?> msgReadLists = MessageHelper.getMsgReadLists(activity,
                                bean.getServer_id());
                        // In a group with a known receivers_count, matching counts show all read
                        // in grey; otherwise the unread count shows in blue. For example, 5
                        // receivers and 3 readers shows "2人未读". In a private chat, any reader
                        // shows read in grey.
                        if (msgReadLists != null && msgReadLists.size() > 0) {
                            if (!TextUtils.isEmpty(bean.getGroup_type())) {
                                if (bean.getReceivers_count() != null) {
                                    int i = bean.getReceivers_count();
                                    if (msgReadLists.size() == i) {
                                        tv_status.setText("全部已读");// 代表全部接收者都已读
                                        tv_status.setTextColor(Color.parseColor("#a9a9a9"));
                                    } else {
                                        tv_status.setText((i - msgReadLists.size()) + "人未读");
                                        tv_status.setTextColor(Color.parseColor("#0081ff"));
                                    }
                                } else {
                                    tv_status.setText("全部未读");
                                    tv_status.setTextColor(Color.parseColor("#0081ff"));
                                }

                            } else {
                                tv_status.setText("已读");
                                tv_status.setTextColor(Color.parseColor("#a9a9a9"));
                            }
                        } else {
                            // With no readers, group rows show all unread and private rows show
                            // unread, both in blue.
                            if (!TextUtils.isEmpty(bean.getGroup_type())) {
                                tv_status.setText("全部未读");
                            } else {
                                tv_status.setText("未读");
                            }
                            tv_status.setTextColor(Color.parseColor("#0081ff"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 3:
                iv_status.setImageResource(R.drawable.icon_warning);
                iv_status.setVisibility(View.VISIBLE);
                // Tapping the warning resends an outgoing message or downloads the file of an
                // incoming one.
                iv_status.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bean.getDirectiond().equals("out")) {
                            activity.reSendMsg(bean);
                        } else {
                            activity.downloadMsgFile(bean);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Sets the plain text first. Only when the content contains both "[" and "]" is it rebuilt as
     * a SpannableStringBuilder, so EmoticonsRexgexUtils.setTextFace can replace emoticon codes;
     * clearSpans drops any spans carried over. Null content throws on the contains call.
     */
    private void setContent(TextView tv_content, String content) {
        tv_content.setText(content);
        if (content.contains("[") && content.contains("]")) {
            CharSequence charSequence = tv_content.getText();
            SpannableStringBuilder builder = new SpannableStringBuilder(charSequence);
            builder.clearSpans();
            EmoticonsRexgexUtils.setTextFace(activity, tv_content, content, builder, -2, -2);
            tv_content.setText(builder);
        }
    }

    /**
     * The head path comes from UserHelper using sender id, head id and sex; nothing loads when the
     * path is null. Only heads of other users get listeners: a tap opens the user through
     * ApplicationHelper.viewUser, and a long press calls activity.at with the id. Any exception
     * here is printed and swallowed, and getView carries on.
     */
    private void displayHead(ImageView iv_head, final Integer userId, final Msg msg) {
        try {
            // 显示头像
            String headid = msg.getSender_head_id() != null ? msg.getSender_head_id().toString() : null;
            String sex = msg.getSender_sex() != null ? msg.getSender_sex().toString() : null;
            String userHeadPath = UserHelper.getUserHeadPath(userId, Utility.GetApplication(activity), headid, sex);

            if (userHeadPath != null)
                imageLoader.displayImage(userHeadPath, iv_head, headImageOption);
            // getCurrentUser(false) must return a user. The comparison unboxes userId, so a null
            // sender id throws into the catch below.
            int currentUserId = Utility.GetApplication(activity).getCurrentUser(false).getUser_id();
            if (currentUserId != userId) {
                iv_head.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApplicationHelper.viewUser(activity, userId);
                    }
                });
                iv_head.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        activity.at(userId);
                        return true;
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Whole minutes since msg_time come from integer division and are compared with 2, so a
     * message counts as overtime only once 3 full minutes have passed. 179999 ms gives 2 and is
     * not overtime; 180000 ms gives 3 and is. A msg_time in the future gives a negative difference
     * and is never overtime.
     */
    private boolean isOvertime(Msg msg) {
        int overtime = 2; // 2分钟的发送超时时间
        long diff = new Date().getTime() - msg.getMsg_time().getTime();
        return diff / (1000 * 60) > overtime;
    }

    /**
     * Each holder caches the child views of one row layout so recycled rows skip findViewById.
     * getView stores one in the tag of every view it inflates and casts it back by view type.
     */
    public final class ViewHolderNotice {
        public TextView tv_time;
        public TextView tv_content;
    }

    public final class ViewHolderLeftText {
        public ImageView iv_head;
        public TextView tv_time;
        public TextView tv_content;
        public TextView tv_name;
        public ImageView iv_status;
    }

    public final class ViewHolderRightText {
        public ImageView iv_head;
        public TextView tv_time;
        public TextView tv_content;
        public TextView tv_status;
        public ImageView iv_status;
    }

    public final class ViewHolderLeftVoice {
        public ImageView iv_head;
        public TextView tv_time;
        public ImageView iv_voice;
        public TextView tv_second;
        public TextView tv_name;
        public ImageView iv_status;
        public TextView tv_playStatus;
    }

    public final class ViewHolderRightVoice {
        public TextView tv_time;
        public ImageView iv_head;
        public ImageView iv_voice;
        public TextView tv_second;
        public TextView tv_status;
        public ImageView iv_status;
    }

    public final class ViewHolderLeftImage {
        public FrameLayout fl_img;
        public ImageView iv_head;
        public TextView tv_time;
        public ImageView iv_image;
        public TextView tv_name;
        public ProgressBar pb_transferred;
        public ImageView iv_status;
    }

    public final class ViewHolderRightImage {
        public ImageView iv_head;
        public TextView tv_time;
        public ImageView iv_image;
        public TextView tv_name;
        public TextView tv_status;
        public ProgressBar pb_transferred;
        public ImageView iv_status;
    }

    public final class ViewHolderLeftFile {
        public FrameLayout fl_file;
        public ImageView iv_head;
        public TextView tv_time;
        public ImageView iv_file;
        public TextView tv_name;
        public TextView tv_fileName;
        public TextView tv_fileSize;
        public TextView tv_fileStatus;
        public ProgressBar pb_transferred;
        public ImageView iv_status;
    }

    public final class ViewHolderRightFile {
        public FrameLayout fl_file;
        public ImageView iv_head;
        public TextView tv_time;
        public ImageView iv_file;
        public TextView tv_fileName;
        public TextView tv_fileSize;
        public TextView tv_fileStatus;
        public TextView tv_status;
        public ProgressBar pb_transferred;
        public ImageView iv_status;
    }

    public final class ViewHolderLeftLocation {
        public FrameLayout fl_img;
        public ImageView iv_head;
        public TextView tv_time;
        public ImageView iv_image;
        public TextView tv_name;
        public TextView tv_location_addr;
        public ImageView iv_status;
    }

    public final class ViewHolderRightLocation {
        public FrameLayout fl_img;
        public ImageView iv_head;
        public TextView tv_time;
        public TextView tv_location_addr;
        public TextView tv_status;
        public ImageView iv_image;
        public ImageView iv_status;
    }

    public final class ViewHolderLeftVideo {
        public FrameLayout fl_img;
        public ImageView iv_head;
        public TextView tv_time;
        public ImageView iv_image;
        /**
         * Looked up from the layout and passed to processVideo as its video parameter.
         */
        private MyVideoView video;
        public TextView tv_name;
        public ProgressBar pb_transferred;
        public ImageView iv_status;
    }

    public final class ViewHolderRightVideo {
        public FrameLayout fl_img;
        public ImageView iv_head;
        public ImageView iv_image;
        private MyVideoView video;
        public TextView tv_time;
        public TextView tv_status;
        public ProgressBar pb_transferred;
        public ImageView iv_status;
    }

    public final class ViewHolderLeftCall {
        public RelativeLayout rl_call;
        public TextView tv_name;
        public TextView tv_playStatus;
        public ImageView iv_call;
        public ImageView iv_head;
        public TextView tv_time;
        public TextView tv_content;
        public ImageView iv_status;
    }

    public final class ViewHolderRightCall {
        /**
         * The container whose click starts a call and whose long press offers delete.
         */
        private LinearLayout ll_call;
        public ImageView iv_head;
        public TextView tv_time;
        public TextView tv_status;
        public ImageView iv_status;
        public ImageView iv_call;
        public TextView tv_content;
    }

    /**
     * Reports the end of a load, success or failure, to activity.refreshEnd with the row position
     * captured at bind time. Start and cancel are ignored.
     */
    public final class ChatImageLoadingListener implements ImageLoadingListener {
        private int position;

        public ChatImageLoadingListener(int position) {
            this.position = position;
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            activity.refreshEnd(position);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            activity.refreshEnd(position);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
    }

    /**
     * Mutable width and height pair in pixels, used as both input and output of getImageSize.
     */
    public class ImageSize {
        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public ImageSize() {

        }

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Fits a picture into 150dp wide by 200dp high, with at least 80dp on the constrained side,
     * keeping the aspect ratio until a clamp forces a change. The branch is chosen by comparing
     * width/maxWidth with height/maxHeight using integer division, so when both ratios are below
     * one they compare as 0 and the height-first branch runs. Width and height must be above zero;
     * both callers ensure this.
     */
    public ImageSize getImageSize(ImageSize originalSize, Context context) {
        // 得到图片的宽，高
        int width = originalSize.getWidth();
        int height = originalSize.getHeight();
        ImageSize imageSize = new ImageSize();
        int maxWidth = DensityHelper.dip2px(context, 150);
        int maxHeight = DensityHelper.dip2px(context, 200);
        int minWidth = DensityHelper.dip2px(context, 80);
        int minHeight = DensityHelper.dip2px(context, 80);
        // Example, with dip2px doubling values (max 300 by 400, minimum 160): a 1200×600 picture
        // gives 4 > 1, so width clamps to 300 and height to 150. Since 150 is under 160, height
        // becomes 160 and width becomes 1200×160/600 = 320, which is capped back to 300, giving
        // 300×160.
        if (width / maxWidth > height / maxHeight) {
            if (width >= maxWidth) {
                imageSize.setWidth(maxWidth);
                imageSize.setHeight(height * maxWidth / width);
            } else {
                imageSize.setWidth(width);
                imageSize.setHeight(height);
            }

            if (height < minHeight) {
                imageSize.setHeight(minHeight);
                int min = width * minHeight / height;
                if (min > maxWidth)
                    imageSize.setWidth(maxWidth);
                else
                    imageSize.setWidth(min);
            }
        } else {
            // Example with the same density: a 100×100 picture gives 0 versus 0 and takes this
            // branch. It stays 100×100, then the width under 160 sets width to 160 and height to
            // 100×160/100 = 160.
            if (height >= maxHeight) {
                imageSize.setHeight(maxHeight);
                imageSize.setWidth(width * maxHeight / height);
            } else {
                imageSize.setHeight(height);
                imageSize.setWidth(width);
            }
            if (width < minWidth) {
                imageSize.setWidth(minWidth);
                int min = height * minWidth / width;
                if (min > maxHeight)
                    imageSize.setHeight(maxHeight);
                else
                    imageSize.setHeight(min);
            }
        }

        return imageSize;
    }
}
