/*
 * Binds a list of discussion entries to row views, showing each as text, a location, a voice clip,
 * a photo, a file attachment or an HTML link, and acts on taps on those rows. Tapping a voice clip
 * or file that is not on disk first writes the target to shared fields (audioCode, audioFilePath,
 * fileCode, filePath, fileType) and starts an attachment download with a progress dialog. The
 * inner Receiver then reads those fields when the download broadcasts arrive, to update the dialog
 * and to play or open the result. The receiver is registered in the constructor, so the owner must
 * call unregisterReceiver when done with the adapter.
 */
package com.priberel.teacher.ui.renxin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.audio.VoicePlayListener;
import com.priberel.teacher.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.teacher.ui.workcircle.WorkcircleImagePagerActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.LocationHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of at most one download and one voice playback at a time, because the pending
 * target lives in single fields rather than per row.
 */
public class RenxinDiscussAdapter extends BaseAdapter {
    private Context context;
    private List<Discuss> discussList;
    private MeansApplication app;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;
    private DisplayImageOptions displayImageOptions;
    private Handler handler;
    private LayoutInflater inflater;
    /**
     * Shared by the voice and file download paths. The receiver updates it on progress and
     * dismisses it on finish or fail.
     */
    private ProgressDialog downloadDialog;
    /**
     * Toggle flag for playAudioFile. A tap stops playback when this is true and starts playback
     * when it is false. It is reset by onFinish, setInsertEar and setBloothEar.
     */
    private boolean playing = false;
    /**
     * Non-empty only while a voice download is pending. On a finish broadcast it is checked before
     * fileCode, so voice takes priority over a file download.
     */
    private String audioCode;
    /**
     * Local target of the pending voice download. The finish handler plays this path.
     */
    private String audioFilePath;
    private String fileName;
    private String filePath;
    /**
     * Once set by a file download, it stays non-empty. The finish handler uses it only when
     * audioCode is empty.
     */
    private String fileCode;
    /**
     * One of "file", "image" or "video". It is passed with filePath to setFileRecord after a
     * download finishes.
     */
    private String fileType;
    /**
     * Headset and Bluetooth flags chosen by the owner through the setters. They pick the playback
     * route in both playAudioFile and the finish handler.
     */
    private boolean isInsertEar;
    private boolean isBloothEar;
    /**
     * Replaced on every voice tap, so onFinish resets the icon of the row tapped last.
     */
    private VoicePlayListener voicePlayListener;
    /**
     * Created and registered in initReceiver during construction. It stays registered until
     * unregisterReceiver is called.
     */
    private Receiver receiver;

    /**
     * The constructor registers the download receiver on the given context and prepares two image
     * option sets and the head image loader. The list is kept by reference, so changes to it show
     * after notifyDataSetChanged.
     */
    public RenxinDiscussAdapter(Context context, List<Discuss> discussList, MeansApplication app) {
        this.context = context;
        this.discussList = discussList;
        this.app = app;
        this.handler = new Handler();
        this.initReceiver();
        this.inflater = LayoutInflater.from(context);
        // Options for user heads: circular display, memory cache only, and no disk cache.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true)).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        // Options for photo thumbnails: cached in memory and on disk, with default_image shown
        // when loading fails.
        displayImageOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.default_image).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        return discussList.size();
    }

    @Override
    public Object getItem(int position) {
        return discussList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    /**
     * Caches the row's child views in the row's tag, so each view is looked up only once per
     * inflated row.
     */
    public static class ViewHolder {
        ImageView imgIcon;      //用户头像
        TextView txtTitle;      //用户名称
        TextView txtContent;    //评论内容
        TextView txtTime;       //评论时间
        LinearLayout ll_text_location;
        LinearLayout ll_voice;
        LinearLayout ll_photo;
        LinearLayout ll_attach;
        LinearLayout ll_html;
        ImageView iv_voice;
        TextView tv_second;
        ImageView iv_img;
        TextView tv_path;
        ImageView file_img;
        TextView text_html;
    }

    /**
     * Binds one entry. It first hides all five content sections, then shows the ones the entry's
     * content and type call for. The order matters because recycled rows still carry the
     * visibility of their previous entry.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated only when the list offers no recycled view. Otherwise the holder
        // is read back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.renxin_discuss, null);
            holder.ll_text_location = (LinearLayout) convertView.findViewById(R.id.ll_text_location);
            holder.ll_voice = (LinearLayout) convertView.findViewById(R.id.ll_voice);
            holder.ll_photo = (LinearLayout) convertView.findViewById(R.id.ll_photo);
            holder.ll_attach = (LinearLayout) convertView.findViewById(R.id.ll_attach);
            holder.ll_html = (LinearLayout) convertView.findViewById(R.id.ll_html);

            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.text_html = (TextView) convertView.findViewById(R.id.text_html);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
            holder.txtContent = (TextView) convertView.findViewById(R.id.text_content);
            holder.tv_path = (TextView) convertView.findViewById(R.id.tv_path);
            holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
            holder.iv_voice = (ImageView) convertView.findViewById(R.id.iv_voice);
            holder.tv_second = (TextView) convertView.findViewById(R.id.tv_second);
            holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.file_img = (ImageView) convertView.findViewById(R.id.file_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The cast is redundant, since the list is typed as Discuss.
        final Discuss discuss = (Discuss) discussList.get(position);
        holder.txtTitle.setText(discuss.getCreater_name());
        // The head URL comes from the creator id. It is loaded with the circular options into the
        // head view.
        imageLoader.displayImage(UserHelper.getUserHeadPath(discuss.getCreater_id(), Utility.GetApplication(context)), holder.imgIcon, defaultDisplayImageOptions);

        holder.txtTime.setText(DateHelper.HumanDate(discuss.getCreatetime(), true));
        // The listener is attached on every bind whatever the type, but it acts only for
        // "location" entries. For those it converts the stored longitude and latitude with
        // LocationHelper before opening the map.
        holder.txtContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断类型 是否为地图 打开地图
                if (!TextUtils.isEmpty(discuss.getType())) {
                    if (discuss.getType().equals("location")) {
                        LatLng bd = LocationHelper.convertLocation(discuss.getLocation_longitude(), discuss.getLocation_latitude(), null);
                        ApplicationHelper.openMap(context, bd.longitude, bd.latitude);
                    }
                }
            }
        });

        // All sections are hidden here so that only the matching type's section stays visible.
        // Without this, a recycled voice row could still show its voice bar under a text entry.
        holder.ll_text_location.setVisibility(View.GONE);
        holder.ll_voice.setVisibility(View.GONE);
        holder.ll_photo.setVisibility(View.GONE);
        holder.ll_attach.setVisibility(View.GONE);
        holder.ll_html.setVisibility(View.GONE);

        // Any non-empty content is shown as plain text whatever the type. The "text" branch below
        // then restyles it and adds emoticons.
        if (!TextUtils.isEmpty(discuss.getContent())) {
            holder.ll_text_location.setVisibility(View.VISIBLE);
            holder.txtContent.setText(discuss.getContent());
        }

        if (!TextUtils.isEmpty(discuss.getType())) {
            if (discuss.getType().equals("text")) {
                holder.ll_text_location.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(discuss.getContent())) {
                    // Grey text, with emoticon spans and a long-press copy menu. Both apply only
                    // when content is non-empty.
                    holder.txtContent.setTextColor(Color.parseColor("#777777"));
                    setContent(holder.txtContent, discuss.getContent());
                    setTextMsgLongClick(holder.txtContent, discuss.getContent());
                }

            } else if (discuss.getType().equals("location")) {
                holder.ll_text_location.setVisibility(View.VISIBLE);
                // Blue text showing the address instead of the raw content. Tapping it is handled
                // by the listener set above.
                holder.txtContent.setTextColor(Color.parseColor("#0081ff"));
                holder.txtContent.setText(discuss.getLocation_address());

            } else if (discuss.getType().equals("voice")) {
                holder.ll_voice.setVisibility(View.VISIBLE);
                // The seconds count is shown followed by a double-prime mark.
                holder.tv_second.setText(discuss.getVoice_seconds() + "″");
                // The right padding grows with duration so that longer clips draw a wider bar. For
                // example, 3 seconds asks dip2px for 30 and subtracts dip2px of 5.
                int voicePadding = DensityHelper.dip2px(context, discuss.getVoice_seconds() * 10) - DensityHelper.dip2px(context, 5);
                // Caps the width at dip2px(150). A 20-second clip asking for dip2px(200) is
                // clamped to the cap.
                if (voicePadding > DensityHelper.dip2px(context, 150)) {
                    voicePadding = DensityHelper.dip2px(context, 150);
                }
                holder.iv_voice.setPadding(holder.iv_voice.getPaddingLeft(), holder.iv_voice.getPaddingTop(), voicePadding, holder.iv_voice.getPaddingBottom());
                // The holder is copied into a final local so the inner listener can reset this
                // row's icon.
                final ViewHolder finalHolder = holder;
                holder.iv_voice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap installs a fresh finish callback. It restores the static icon
                        // and clears playing once the clip ends.
                        RenxinDiscussAdapter.this.voicePlayListener = new VoicePlayListener() {
                            @Override
                            public void onFinish(String path) {
                                finalHolder.iv_voice.setImageResource(R.drawable.voice_play_left_3);
                                playing = false;
                            }
                        };
                        // Setting audioCode marks this tap as the pending voice download for the
                        // receiver.
                        audioCode = discuss.getFile_code();
                        String audioPath = "";
                        // With no stored path, the clip is expected under the user cache in
                        // taskmsg/voice/<code>/<code>.amr.
                        if (TextUtils.isEmpty(discuss.getFile_path())) {
                            audioPath = app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/" + audioCode + "/" + audioCode + ".amr";
                            // The built path must resolve inside the taskmsg cache directory. If
                            // it does not, the tap is dropped and audioCode is cleared, so a later
                            // finish broadcast is not handled as voice.
                            if (!isInsideCacheDir(audioPath)) {
                                audioCode = null;
                                return;
                            }
                        } else {
                            audioPath = discuss.getFile_path();
                        }
                        File audioFile = new File(audioPath);
                        // A clip already on disk plays (or stops) at once. Otherwise it is
                        // downloaded first, and the receiver plays it on finish.
                        if (audioFile.exists()) {
                            playAudioFile(finalHolder.iv_voice, audioPath);
                        } else {
                            // The dialog is created and shown through the handler, while the
                            // download call below starts right away.
                            handler.post(new Runnable() {
                                public void run() {
                                    downloadDialog = new ProgressDialog(context);
                                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    downloadDialog.setTitle("正在下载语音文件");
                                    downloadDialog.setMessage(discuss.getFile_name());
                                    downloadDialog.setIcon(R.drawable.icon_attach);
                                    // 设置ProgressDialog 是否可以按退回按键取消
                                    downloadDialog.setIndeterminate(false);
                                    downloadDialog.setCancelable(false);
                                    downloadDialog.show();
                                }
                            });
                            // The receiver reads this path on finish, because the broadcast itself
                            // is not used to locate the file.
                            audioFilePath = audioFile.getPath();
                            IMHelper.downloadAttach(app, 0, audioCode, audioFile.getPath(), null, 0);
                        }
                    }
                });
            } else if (discuss.getType().equals("photo")) {
                holder.ll_photo.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(discuss.getFile_path())) {
                    imageLoader.displayImage(app.getServerUrl() +
                            "TaskMsgDownload?thumbnail=true&fileCode=" + discuss.getFile_code() +
                            "&sessionId=" + app.getSessionId(), holder.iv_img, displayImageOptions);
                } else {
                    imageLoader.displayImage("file://" + discuss.getFile_path(), holder.iv_img, displayImageOptions);
                }

                holder.iv_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A remote photo opens in the image pager by its file code. A local one
                        // opens directly.
                        if (TextUtils.isEmpty(discuss.getFile_path())) {
                            browseNetImage(discuss.getFile_code());
                        } else {
                            ApplicationHelper.openImage(context, discuss.getFile_path());
                        }
                    }
                });
            } else if (discuss.getType().equals("file")) {
                holder.ll_attach.setVisibility(View.VISIBLE);
                holder.tv_path.setText(discuss.getFile_name());
                holder.file_img.setImageResource(Utility.showFileIcon(discuss.getFile_name()));

                holder.ll_attach.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File file;
                        if (TextUtils.isEmpty(discuss.getFile_path())) {
                            // Builds the cache path for a file not yet stored locally. The path
                            // depends on the file's name, code and category.
                            RenxinDiscussAdapter.this.fileName = discuss.getFile_name();
                            // The check ignores case. For example, "a.JPG" is cached as
                            // getFileNameNoEx("a.JPG") + ".timg", and openFile treats "timg" as an
                            // image extension.
                            if (discuss.getFile_name().toLowerCase().endsWith(".jpg") || discuss.getFile_name().toLowerCase().endsWith(".png")) {
                                RenxinDiscussAdapter.this.fileName = FileHelper.getFileNameNoEx(discuss.getFile_name()) + ".timg";
                            }
                            // The default layout is taskmsg/file/<code>/<name>. Pictures and
                            // videos move to taskmsg/image and taskmsg/video below.
                            RenxinDiscussAdapter.this.filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/file/" + discuss.getFile_code() + "/" + RenxinDiscussAdapter.this.fileName;
                            RenxinDiscussAdapter.this.fileType = "file";
                            // The category comes from Utility.getFileType, compared with its
                            // Chinese labels for picture and video.
                            if (Utility.getFileType(discuss.getFile_name()).equals("图片")) {
                                RenxinDiscussAdapter.this.filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/image/" + discuss.getFile_code() + "/" + RenxinDiscussAdapter.this.fileName;
                                RenxinDiscussAdapter.this.fileType = "image";
                            } else if (Utility.getFileType(discuss.getFile_name()).equals("视频")) {
                                RenxinDiscussAdapter.this.filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/video/" + discuss.getFile_code() + "/" + RenxinDiscussAdapter.this.fileName;
                                RenxinDiscussAdapter.this.fileType = "video";
                            }
                            // A path that resolves outside the taskmsg cache ends the tap, with no
                            // download and no open.
                            if (!isInsideCacheDir(RenxinDiscussAdapter.this.filePath)) {
                                return;
                            }
                            file = new File(RenxinDiscussAdapter.this.filePath);
                        } else {
                            // A stored path is used as is, without the cache check. Only the type
                            // label is derived from the name.
                            file = new File(discuss.getFile_path());
                            RenxinDiscussAdapter.this.filePath = discuss.getFile_path();
                            RenxinDiscussAdapter.this.fileType = "file";
                            if (Utility.getFileType(discuss.getFile_name()).equals("图片")) {
                                RenxinDiscussAdapter.this.fileType = "image";
                            } else if (Utility.getFileType(discuss.getFile_name()).equals("视频")) {
                                RenxinDiscussAdapter.this.fileType = "video";
                            }
                        }

                        // An existing file opens at once. Otherwise fileCode is set so that the
                        // receiver's finish branch opens it.
                        if (file.exists()) {
                            openFile(file);
                        } else {
                            RenxinDiscussAdapter.this.fileCode = discuss.getFile_code();
                            downloadDialog = new ProgressDialog(context);
                            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            downloadDialog.setTitle("正在下载附件");
                            downloadDialog.setMessage(discuss.getFile_name());
                            downloadDialog.setIcon(R.drawable.icon_attach);
                            // 设置ProgressDialog 是否可以按退回按键取消
                            downloadDialog.setIndeterminate(false);
                            downloadDialog.setCancelable(false);

                            // 让ProgressDialog显示
                            downloadDialog.show();
                            // The download writes to file.getPath(). On finish, the receiver opens
                            // filePath, which holds the same path.
                            IMHelper.downloadAttach(app, 0, discuss.getFile_code(), file.getPath(), null, 0);
                        }
                    }
                });
            } else if (discuss.getType().equals("html")) {
                // HTML entries show a link that opens a fixed address in a blank window, using a
                // back label. The entry's own content is not used.
                holder.ll_html.setVisibility(View.VISIBLE);
                holder.text_html.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApplicationHelper.openBlankWindow(context, "http://baidu.com", "返回", "", false);
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Checks containment by comparing canonical paths, so "..", "." and symbolic links are
     * resolved before the comparison. Any IOException while resolving counts as outside.
     */
    private boolean isInsideCacheDir(String path) {
        try {
            String base = new File(app.getCurrentUser(false).getCacheDir() + "taskmsg/").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended so that only paths strictly below taskmsg pass. The
            // taskmsg directory itself fails, and so does a sibling such as taskmsg2.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets the plain text first. Emoticon spans are applied only when the text has both "[" and
     * "]", so other text skips the span work.
     */
    private void setContent(TextView text, String content) {
        text.setText(content);
        if (content.contains("[") && content.contains("]")) {
            String pathRegex = content;
            CharSequence charSequence = text.getText();
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(charSequence);
            // Leftover spans from the first setText are cleared before EmoticonsRexgexUtils adds
            // the face spans.
            spannableBuilder.clearSpans();
            EmoticonsRexgexUtils.setTextFace(context, text, pathRegex, spannableBuilder, -2, -2);
            text.setText(spannableBuilder);
        }
    }

    /**
     * Listens for four attachment download actions. Registration happens on the adapter's context,
     * so unregisterReceiver must be called on the same adapter.
     */
    private void initReceiver() {
        this.receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.attachmentDownloadStart");
        filter.addAction("com.priberel.teacher.attachmentDownloadProgress");
        filter.addAction("com.priberel.teacher.attachmentDownloadFinish");
        filter.addAction("com.priberel.teacher.attachmentDownloadFail");
        context.registerReceiver(receiver, filter);
    }

    /**
     * Shows image extensions, including the cache-only "timg", in the app's image viewer. Any
     * other file is handed to an external app through the intent from MediaHelper.
     */
    public void openFile(File file) {
        String extension = FileHelper.getExtensionName(file.getPath());
        // The extension is compared as is, so an upper-case "JPG" takes the external-app path.
        if (extension.equals("jpg") || extension.equals("gif") || extension.equals("png") ||
                extension.equals("jpeg") || extension.equals("bmp") || extension.equals("timg")) {
            ApplicationHelper.openImage(context, file.getPath());
        } else {
            // A null intent does nothing. A failure to start the activity shows a toast asking the
            // user to install a suitable app.
            Intent intent = MediaHelper.openFile(file.getPath());
            if (intent != null) {
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Runs on the handler's thread and toggles playback. While playing, the tap stops the clip and
     * restores the static icon. Otherwise it picks the output route, starts the animated icon and
     * plays the file.
     */
    private void playAudioFile(final ImageView iv_voice, final String audioPath) {
        handler.post(new Runnable() {
            public void run() {
                if (playing) {
                    MediaHelper.StopVoicePlay(context);
                    iv_voice.setImageResource(R.drawable.voice_play_left_3);
                    playing = false;
                } else {
                    try {
                        // 0: speaker, 1: earpiece, 2: bluetooth
                        int earMode = 0;
                        // Bluetooth wins over the other routes. The earpiece is used when a wired
                        // headset is set or when the user's chatVoiceCall setting parses as true.
                        if (isBloothEar) {
                            earMode = 2;
                        } else if (isInsertEar || Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())) {
                            earMode = 1;
                        }
                        // The animated drawable is set first so that getDrawable returns it for
                        // the cast below.
                        iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                        final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                        // The start call is posted as a separate message, so it runs after the
                        // current message has set the drawable.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                anim.start();
                            }
                        });
                        // The finish callback installed by the tap resets the icon and the flag
                        // when the clip ends.
                        MediaHelper.PlayVoiceFile(audioPath, earMode, context, voicePlayListener);
                        playing = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 浏览网络上的图片
     */
    public void browseNetImage(String filePath) {
        // Wraps the single file code in a list and opens the image pager at index 0 in its web
        // mode. The context must be an Activity, since the code casts it to set the fade
        // transition.
        List list = new ArrayList();
        list.add(filePath);
        Intent intent = new Intent(context, WorkcircleImagePagerActivity.class);
        intent.putExtra("image_urls", (Serializable) list);
        intent.putExtra("image_index", 0);
        intent.putExtra("image_flag", "web");
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.fade_in,
                R.anim.fade_out);
    }

    /**
     * A long press offers a single copy action, which copies the original content string rather
     * than the span-decorated text.
     */
    private void setTextMsgLongClick(final TextView tv, final String content) {
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogHelper dialog = new DialogHelper(tv.getContext(), "复制");
                dialog.showDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        Utility.CopyText(content, tv.getContext());
                    }
                });
                // Returning true consumes the long press, so a normal click does not also fire.
                return true;
            }
        });
    }

    /**
     * Undoes the registration from the constructor. Errors, such as unregistering twice, are
     * printed and ignored.
     */
    public void unregisterReceiver() {
        if (receiver != null) {
            try {
                this.context.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Changing the headset state stops any clip and clears playing, so the next tap starts afresh
     * on the new route.
     */
    public void setInsertEar(boolean isInsertEar) {
        this.isInsertEar = isInsertEar;
        playing = false;
        MediaHelper.StopVoicePlay(context);
    }

    /**
     * Works like setInsertEar, but for the Bluetooth flag, which takes priority when the route is
     * chosen.
     */
    public void setBloothEar(boolean isBloothEar) {
        this.isBloothEar = isBloothEar;
        playing = false;
        MediaHelper.StopVoicePlay(context);
    }

    /**
     * Stops playback only. The playing flag and icon are left as they are.
     */
    public void stopAudio() {
        MediaHelper.StopVoicePlay(context);
    }

    /**
     * Turns download broadcasts into dialog updates and follow-up actions. It reads the shared
     * target fields set by the last voice or file tap.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The start action is accepted but ignored.
            if (action.equals("com.priberel.teacher.attachmentDownloadStart")) {
            } else if (action.equals("com.priberel.teacher.attachmentDownloadProgress")) {
                // Progress is applied only while the dialog is showing. The "args" extra is split
                // on commas.
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    final String[] args = intent.getStringExtra("args").split(",");
                    handler.post(new Runnable() {
                        public void run() {
                            // The second field is parsed as a double and truncated. For example,
                            // "x,42.7" sets the progress to 42.
                            downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
                        }
                    });
                }
            } else if (action.equals("com.priberel.teacher.attachmentDownloadFinish")) {
                // On finish, the dialog is dismissed. Then the voice target is handled if
                // audioCode is set, otherwise the file target if fileCode is set.
                handler.post(new Runnable() {
                    public void run() {
                        String audioPath;
                        if (downloadDialog != null && downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                        }
                        // The pending clip plays using the same route rules as playAudioFile. The
                        // playing flag is not set on this path.
                        if (!TextUtils.isEmpty(audioCode)) {

                            try {
                                audioPath = audioFilePath;
                                int earMode = 0;
                                if (isBloothEar) {
                                    earMode = 2;
                                } else if (isInsertEar || Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())) {
                                    earMode = 1;
                                }
                                MediaHelper.PlayVoiceFile(audioPath, earMode, context, voicePlayListener);
                                // Clearing audioCode ends the pending voice state, so the next
                                // finish goes to the file branch or does nothing.
                                audioCode = null;
                                // The downloaded path is recorded on the hosting activity, which
                                // is expected to be one of the two detail activities.
                                if (context instanceof RenXinDetailActivity) {
                                    ((RenXinDetailActivity) context).setFileRecord("voice", audioPath);
                                } else {
                                    ((RenXinTemplateDetailActivity) context).setFileRecord("voice", audioPath);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (!TextUtils.isEmpty(fileCode)) {
                            // Opens the downloaded attachment from filePath and records its type
                            // and path on the hosting activity.
                            final File file = new File(filePath);
                            openFile(file);
                            if (context instanceof RenXinDetailActivity) {
                                ((RenXinDetailActivity) context).setFileRecord(fileType, filePath);
                            } else {
                                ((RenXinTemplateDetailActivity) context).setFileRecord(fileType, filePath);
                            }

                        }
                    }
                });
            } else if (action.equals("com.priberel.teacher.attachmentDownloadFail")) {
                // A failed download clears the voice target and dismisses the dialog. fileCode is
                // left as it was.
                audioCode = null;
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    handler.post(new Runnable() {
                        public void run() {
                            downloadDialog.dismiss();
                        }
                    });
                }
            }
        }
    }
}
