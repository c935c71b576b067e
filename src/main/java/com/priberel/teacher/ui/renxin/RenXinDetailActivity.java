/*
 * Shows one task message, fetched by the id in the launching intent, with its sender, recipients,
 * content, voice clip, photos, attachments, tag and folders, plus a paged reply thread and an
 * input bar. loadData fetches the message on a worker thread and posts onUpdateData, onUpdateImage
 * and getDiscuss to the main thread through the shared handler; refresh repeats the fetch after
 * actions or pushed updates. The top-right menu is rebuilt from permission checks that read
 * sendinfo and curReceiveInfo, and its actions go through renxinService, delete or child screens
 * whose results come back in onActivityResult. Replies are added to the list first, then posted to
 * the server, then mirrored into the local chat group and file records. A broadcast receiver
 * handles pushed updates for this message and voice download events.
 */
package com.priberel.teacher.ui.renxin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.audio.AudioRecorder;
import com.priberel.teacher.audio.RecordButton;
import com.priberel.teacher.audio.VoicePlayListener;
import com.priberel.teacher.common.DateTimePickDialogUtil;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.File_record;
import com.priberel.teacher.db.File_recordDao;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.db.Msg_groupDao;
import com.priberel.teacher.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.teacher.keyboard.bean.EmoticonBean;
import com.priberel.teacher.keyboard.view.EmoticonsToolBarView;
import com.priberel.teacher.keyboard.view.I.IView;
import com.priberel.teacher.plugin.MeansWebview;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.chat.AppBean;
import com.priberel.teacher.ui.chat.AppsAdapter;
import com.priberel.teacher.ui.chat.EmoticonsUtils;
import com.priberel.teacher.ui.mail.MailSendActivity;
import com.priberel.teacher.ui.more.App;
import com.priberel.teacher.ui.widget.MeansListView;
import com.priberel.teacher.ui.widget.NoScrollGridView;
import com.priberel.teacher.ui.workcircle.WorkcircleImageGridAdapter;
import com.priberel.teacher.ui.workcircle.WorkcircleImagePagerActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.LocationHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for a single task message; many fields are view references bound once in initView,
 * while the rest hold the loaded message and paging state that worker threads write and the main
 * thread reads through handler posts.
 */
public class RenXinDetailActivity extends BaseActivity {
    ProgressDialog pd;
    private int msgId;
    private String title;
    /**
     * All recipients as returned by the server; loadData and refresh replace the list,
     * onUpdateData groups it by receiver type into to, cc and bcc, and the three recipient rows
     * pass it whole to ReceiversActivity.
     */
    private List<ReceiverInfo> receivers = new ArrayList();
    /**
     * Flag values sent to ReceiversActivity so it knows which recipient group was tapped;
     * onLineToClick, onLineCCClick and onLineBCCClick differ only in which of these they pass.
     */
    public static final String TO = "接收人";
    public static final String CC = "抄送人";
    public static final String BCC = "密送人";
    private LinearLayout ll_folder;
    private LinearLayout ll_dir;
    private LinearLayout ll_cc;
    private LinearLayout ll_bcc;
    private LinearLayout ll_content;
    private LinearLayout ll_location;
    private LinearLayout ll_voice;
    private LinearLayout ll_attach;
    private LinearLayout ll_requireFinishTime;
    private LinearLayout ll_actualFinishTime;
    private LinearLayout ll_discuss;
    private LinearLayout ll_text;
    private LinearLayout ll_image;
    private ImageView iv_voice;
    private MeansListView listview;
    private TextView load_more;
    private XhsEmoticonsKeyBoardBar kv_bar;
    private ScrollView scrollView;
    private TextView tv_title;
    private TextView tv_to;
    private TextView tv_cc;
    private TextView tv_bcc;
    private TextView tv_content;
    private TextView tv_location;
    private TextView tv_second;
    private TextView tv_attach;
    private TextView tv_reply_sum;
    private TextView sender_name;
    private TextView sender_status;
    private TextView sender_time;
    private TextView tv_requireFinishTime;
    private TextView tv_actualFinishTime;
    /**
     * The message itself; null until loadData succeeds, and while it is null menuTitle adds no
     * items and the is... permission checks return false.
     */
    private SendInfo sendinfo;
    private HashMap<String, Object> group;
    /**
     * The current user's own recipient record, set only when the response carries a non-null
     * curReceiver; the receiver-side branches of the permission checks need it non-null and of
     * receiver type 0.
     */
    private ReceiverInfo curReceiveInfo;

    /**
     * Label of the menu action last chosen; onActivityResult reads it to pick the service after
     * the user selector (1001) and the success toast after the move screen (1003).
     */
    private String currentMenu;
    private String renxinType;
    /**
     * Set after any successful change; goBack returns it as the refresh extra so the calling
     * screen can decide whether to reload.
     */
    private boolean isRefresh;
    /**
     * Current tag id and comma-joined folder ids, kept in step with the view by onUpdateTagOrDir
     * and passed to RenXinMoveActivity as the preselected value.
     */
    private String currentTagId = "";
    private String currentDirsIds = "";
    /**
     * Folders the user left unticked in the remove-folder dialog; delete copies them into
     * dirInfoList on success, so onDirDeleteClick must fill this before delete runs for folders.
     */
    private List<RenXinFolderElement> currentDirs = new ArrayList<RenXinFolderElement>();
    private RelativeLayout rl_tag;
    private NoScrollGridView gv_img;
    /**
     * Attachment and photo descriptors from the last loadData; forwarded whole to the forward,
     * mail and attachment screens, and photos also feed the image grid.
     */
    private List<Info> attachs = new ArrayList<Info>();
    private List<Info> photos = new ArrayList<Info>();
    PopupWindow popMoreMenu;

    private VoicePlayListener voicePlayListener;
    /**
     * True while the top voice clip plays; playAudioFile toggles on it, and the play listener and
     * stopAudio clear it.
     */
    private boolean playing;
    private boolean isInsertEar;
    private boolean isBloothEar;
    private RenXinDetailActivity.Receiver receiver;
    private File_recordDao recordDao;
    private DaoSession session;
    private MsgDao dao;
    private FrameLayout loading;
    private ProgressDialog downloadDialog;
    /**
     * Code of the voice file being downloaded; the Receiver ignores progress, finish and fail
     * broadcasts for any other code, and the finish handler clears it once playback starts.
     */
    private String fileCode;
    private TextView tagName;

    private View tagColor;
    private RenXinFolderElement tagInfo;
    /**
     * Comma-joined recipient names built by onUpdateData; refresh resets them before rebuilding,
     * and bcc also drives isBccVisible and the reply filter in getDiscuss.
     */
    private String to = "";
    private String cc = "";
    private String bcc = "";
    private RenxinDiscussAdapter adapter;
    private List<Discuss> discusses = new ArrayList();
    /**
     * Sent to taskmsg/addReceiver with the chosen users: the circulate action sets 1 and the
     * assign action sets 0 before opening the selector.
     */
    private int receiverType;

    /**
     * Reply paging: toPage is the last page loaded (0 before any) and pageCount the total the
     * server reported; getDiscuss asks for toPage + 1 with pageSize rows.
     */
    private int pageSize = 30;
    private int toPage = 0;
    private int pageCount = 0;
    /**
     * Folders the message is filed in; the source of the folder row text and of currentDirsIds.
     */
    private List<RenXinFolderElement> dirInfoList = new ArrayList<RenXinFolderElement>();

    /**
     * Created in onCreate on the main thread; every worker thread here posts its view changes
     * through it, and hideKeyBoard, scrollToEnd and playAudioFile post through it too, so it must
     * exist before they run.
     */
    private Handler handler;
    private TextView dirName;
    private Local_user currentUser;
    private MeansWebview webView;

    /**
     * Binds views first, then creates the handler and opens the database session before
     * hideKeyBoard, which posts to the handler. A delete extra only shows a toast and stops, so
     * neither the menu nor the data is loaded; a notice extra first marks this message's local
     * notices read. menuTitle runs here while sendinfo is still null, which hides the menu button
     * until onUpdateData rebuilds it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.renxin_detail);
        initView();
        handler = new Handler();
        currentUser = app.getCurrentUser(false);
        session = DBHelper.getSession(RenXinDetailActivity.this, true);
        dao = session.getMsgDao();
        recordDao = session.getFile_recordDao();

        initReceiver();
        initKeyboard();
        hideKeyBoard();

        Intent intent = getIntent();
        msgId = intent.getIntExtra("msgId", 0);
        title = intent.getStringExtra("title");
        TextView txtTitle = (TextView) this.findViewById(R.id.txt_title);
        txtTitle.setText(title);

        if (intent.hasExtra("delete")) {
            Toast.makeText(RenXinDetailActivity.this, "此条任信已被删除!", Toast.LENGTH_LONG).show();
            return;
        }else if(intent.hasExtra("notice")){
            noticeIntoClear();
        }
        menuTitle();
        loadData();
    }
    /**
     * Builds the action list for the top-right button from the permission checks and hands it to
     * createMoreMenu. Each item is a map with text, an optional img and an onClick listener; with
     * sendinfo null the list stays empty. The forward and finish items carry no img, which matters
     * when they are the only item, because createMoreMenu then shows their text instead of an
     * icon.
     */
    public void menuTitle() {
        List<Map<String, Object>> menuItems = new ArrayList<Map<String, Object>>();
        if (sendinfo !=null) {
            Map<String, Object> objTag = new HashMap<String, Object>();
            objTag.put("img", R.drawable.icon_add);
            objTag.put("text", "标        记");
            objTag.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tag and archive both open RenXinMoveActivity with request code 1003;
                    // currentMenu tells onActivityResult which success toast to show.
                    currentMenu = "标签";
                    onTagOrDir(currentMenu, 1003);
                }
            });
            menuItems.add(objTag);
            Map<String, Object> objDir = new HashMap<String, Object>();
            objDir.put("img", R.drawable.icon_add);
            objDir.put("text", "归        档");
            objDir.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentMenu = "文件夹";
                    onTagOrDir(currentMenu, 1003);
                }
            });
            menuItems.add(objDir);
            if (isCirculate()) {
                Map<String, Object> objCalc = new HashMap<String, Object>();
                objCalc.put("img", R.drawable.icon_add);
                objCalc.put("text", "传        阅");
                objCalc.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentMenu = "传阅";
                        // receiverType must be set before the selector opens, because
                        // onActivityResult later calls renxinService with currentMenu and sends
                        // this value as receiverType.
                        receiverType = 1;
                        ApplicationHelper.openUserSelector(RenXinDetailActivity.this, "选择传阅人", null, null, false, false, true, true, 1001);
                    }
                });
                menuItems.add(objCalc);
            }
            if (isAssign()) {
                Map<String, Object> objTransact = new HashMap<String, Object>();
                objTransact.put("img", R.drawable.icon_add);
                objTransact.put("text", "交        办");
                objTransact.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentMenu = "交办";
                        receiverType = 0;
                        ApplicationHelper.openUserSelector(RenXinDetailActivity.this, "选择交办人", null, null, false, false, true, true, 1001);
                    }
                });
                menuItems.add(objTransact);
            }
            if (isForward()) {
                Map<String, Object> objTransmit = new HashMap<String, Object>();
                objTransmit.put("text", "转        发");
                objTransmit.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper dialogHelper = new DialogHelper(RenXinDetailActivity.this, "转发任信", "转为邮件");
                        dialogHelper.showChoiceDialog(new DialogHelper.OnChoiceDialogListener() {
                            @Override
                            public void onClick(int which) {
                                // Choice 0 reopens the message in the compose screen with its
                                // photos and attachments; choice 1 turns it into a mail with the
                                // attachments; other choices do nothing.
                                switch (which) {
                                    case 0:
                                        Intent intent = new Intent(RenXinDetailActivity.this, RenXinSendActivity.class);
                                        intent.putExtra("sendinfo", sendinfo);
                                        intent.putExtra("attach", (Serializable) attachs);
                                        intent.putExtra("photo", (Serializable) photos);
                                        startActivity(intent);
                                        break;

                                    case 1:
                                        Intent intent1 = new Intent(RenXinDetailActivity.this, MailSendActivity.class);
                                        intent1.putExtra("taskmsg", (Serializable) attachs);
                                        intent1.putExtra("data", sendinfo);
                                        startActivity(intent1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                });
                menuItems.add(objTransmit);
            }
            if (isConfirm()) {
                Map<String, Object> objConfirm = new HashMap<String, Object>();
                objConfirm.put("text", "办        结");
                objConfirm.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final LayoutInflater inflater = LayoutInflater.from(RenXinDetailActivity.this);
                        final View textEntryView = inflater.inflate(R.layout.confirm_dialog, null);
                        final TextView tv = (TextView) textEntryView.findViewById(R.id.text_time);
                        // The completion time defaults to now in yyyy-MM-dd HH:mm, so two in the
                        // afternoon shows as 14:00; tapping the text opens a picker that writes
                        // back into the same TextView.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        Date d = new Date();
                        String cdate = sdf.format(d);
                        tv.setText(cdate);
                        // 绑定监听器(为了获取日期时间)
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(RenXinDetailActivity.this, tv.getText().toString());
                                dateTimePicKDialog.dateTimePicKDialog(tv);
                            }
                        });
                        final AlertDialog.Builder builder = new AlertDialog.Builder(RenXinDetailActivity.this);
                        builder.setTitle("办结确认").setIcon(android.R.drawable.ic_dialog_info).setView(textEntryView)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        kv_bar.hideAutoView();
                                        // An empty time is refused locally; otherwise the text is
                                        // sent as finish_time by renxinService.
                                        if (!TextUtils.isEmpty(tv.getText().toString())) {
                                            renxinService("办结", tv.getText().toString());
                                        } else {
                                            Toast.makeText(RenXinDetailActivity.this, "办结失败,还没有设置完成时间!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                kv_bar.hideAutoView();
                            }
                        }).show();
                    }
                });
                menuItems.add(objConfirm);
            }
            if (isFinished()) {
                Map<String, Object> objFinish = new HashMap<String, Object>();
                objFinish.put("img", R.drawable.icon_add);
                objFinish.put("text", "已        办");
                objFinish.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // 已办 goes to the same taskmsg/confirm endpoint as 办结, but with no finish
                        // time.
                        renxinService("已办", null);
                    }
                });
                menuItems.add(objFinish);
            }
            if (isPause()) {
                Map<String, Object> objDrop = new HashMap<String, Object>();
                objDrop.put("img", R.drawable.icon_add);
                objDrop.put("text", "搁        置");
                objDrop.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        renxinService("搁置", null);
                    }
                });
                menuItems.add(objDrop);
            }
            if (isRestore()) {
                Map<String, Object> objRestore = new HashMap<String, Object>();
                objRestore.put("img", R.drawable.icon_add);
                objRestore.put("text", "启        用");
                objRestore.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        renxinService("启用", null);
                    }
                });
                menuItems.add(objRestore);
            }
            if (isCancel()) {
                Map<String, Object> objCancel = new HashMap<String, Object>();
                objCancel.put("img", R.drawable.icon_add);
                objCancel.put("text", "取        消");
                objCancel.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        renxinService("取消", null);
                    }
                });
                menuItems.add(objCancel);
            }
        }

        // Called even with an empty list, so the button is reset each time the menu is rebuilt.
        createMoreMenu(menuItems);
    }

    /**
     * Looks up every view, wires the reply adapter and makes touches on the list and scroll view
     * close the emoji or extra panel. Both touch listeners return false so scrolling and item
     * clicks still work. The voice icon plays a cached copy when one exists and otherwise starts a
     * download whose progress and completion arrive through the Receiver.
     */
    public void initView() {
        ll_folder = (LinearLayout) this.findViewById(R.id.ll_folder);
        ll_dir = (LinearLayout) this.findViewById(R.id.ll_dir);
        rl_tag = (RelativeLayout) this.findViewById(R.id.rl_tag);
        loading = (FrameLayout) findViewById(R.id.loading);
        ll_image = (LinearLayout) this.findViewById(R.id.ll_image);
        ll_cc = (LinearLayout) this.findViewById(R.id.ll_cc);
        ll_bcc = (LinearLayout) this.findViewById(R.id.ll_bcc);
        ll_content = (LinearLayout) this.findViewById(R.id.ll_content);
        ll_location = (LinearLayout) this.findViewById(R.id.ll_location);
        ll_voice = (LinearLayout) this.findViewById(R.id.ll_voice);
        ll_attach = (LinearLayout) this.findViewById(R.id.ll_attach);
        ll_requireFinishTime = (LinearLayout) this.findViewById(R.id.ll_requireFinishTime);
        ll_actualFinishTime = (LinearLayout) this.findViewById(R.id.ll_actualFinishTime);
        ll_discuss = (LinearLayout) this.findViewById(R.id.ll_discuss);
        ll_text = (LinearLayout) this.findViewById(R.id.ll_text);
        iv_voice = (ImageView) this.findViewById(R.id.iv_voice);
        scrollView = (ScrollView) this.findViewById(R.id.scrollview);
        tv_title = (TextView) this.findViewById(R.id.tv_title);
        tv_to = (TextView) this.findViewById(R.id.tv_to);
        tv_cc = (TextView) this.findViewById(R.id.tv_cc);
        tv_bcc = (TextView) this.findViewById(R.id.tv_bcc);
        tv_content = (TextView) this.findViewById(R.id.tv_content);
        tv_location = (TextView) this.findViewById(R.id.tv_location);
        tv_second = (TextView) this.findViewById(R.id.tv_second);
        tv_attach = (TextView) this.findViewById(R.id.tv_attach);
        tv_reply_sum = (TextView) this.findViewById(R.id.tv_reply_sum);
        load_more = (TextView) this.findViewById(R.id.load_more);
        sender_name = (TextView) this.findViewById(R.id.sender_name);
        sender_status = (TextView) this.findViewById(R.id.sender_status);
        sender_time = (TextView) this.findViewById(R.id.sender_time);
        tv_requireFinishTime = (TextView) this.findViewById(R.id.tv_requireFinishTime);
        tv_actualFinishTime = (TextView) this.findViewById(R.id.tv_actualFinishTime);
        tagName = (TextView) this.findViewById(R.id.tagName);
        dirName = (TextView) this.findViewById(R.id.dirName);
        tagColor = this.findViewById(R.id.tag_color);
        webView = (MeansWebview) this.findViewById(R.id.webView);
        WebHelper.InitWebView(webView, this);
        gv_img = (NoScrollGridView) this.findViewById(R.id.gv_img);

        listview = (MeansListView) this.findViewById(R.id.listview);

        adapter = new RenxinDiscussAdapter(this, discusses, app);

        listview.setAdapter(adapter);
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                kv_bar.hideAutoView();
                return false;
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                kv_bar.hideAutoView();
                return false;
            }
        });

        voicePlayListener = new VoicePlayListener() {
            @Override
            public void onFinish(final String p) {
                iv_voice.setImageResource(R.drawable.voice_play_left_3);
                playing = false;
            }
        };
        iv_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileCode = sendinfo.getVoice_code();
                String fileName = fileCode + ".amr";
                // Cache layout is cacheDir + taskmsg/voice/<code>/<code>.amr; the download finish
                // handler rebuilds the same path, so both places must change together.
                String filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/" + fileCode + "/" + fileName;
                File tmp = new File(filePath);
                if (tmp.exists()) {
                    playAudioFile(filePath);
                } else {
                    downloadDialog = new ProgressDialog(RenXinDetailActivity.this);
                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    downloadDialog.setTitle("正在下载语言文件");
                    downloadDialog.setMessage(fileCode);
                    downloadDialog.setIcon(R.drawable.icon_attach);
                    downloadDialog.setIndeterminate(false);
                    downloadDialog.setCancelable(false);
                    downloadDialog.show();

                    // The download finishes asynchronously; fileCode set above lets the Receiver
                    // match the broadcasts to this request.
                    IMHelper.downloadAttach(app, 0, fileCode, tmp.getPath(), null, 0);
                }
            }
        });
    }

    /**
     * Listens for pushed app messages and the four attachment download events; onDestroy
     * unregisters it.
     */
    private void initReceiver() {
        receiver = new RenXinDetailActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.appMsg");
        filter.addAction("com.priberel.teacher.attachmentDownloadStart");
        filter.addAction("com.priberel.teacher.attachmentDownloadProgress");
        filter.addAction("com.priberel.teacher.attachmentDownloadFinish");
        filter.addAction("com.priberel.teacher.attachmentDownloadFail");
        registerReceiver(receiver, filter);
    }

    /**
     * Configures the input bar: emoji builder, delete button, extra-function grid, voice recorder
     * and send handling.
     */
    public void initKeyboard() {
        kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(RenXinDetailActivity.this));

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View fixedView = inflater.inflate(R.layout.view_toolbtn_right_simple, null);
        fixedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kv_bar.del();
            }
        });
        kv_bar.getKeyboardLayout().setBackgroundColor(Color.parseColor("#f1f1f1"));
        kv_bar.setVideoVisibility(true);
        kv_bar.setMultimediaVisibility(true);
        kv_bar.addFixedView(fixedView, true);
        kv_bar.setFaceVisibility(true);

        showMultimedia(inflater);
        showAudioRecorder();

        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                // Toolbar positions 3 to 5 open the panel of the same index; other positions get
                // no extra handling here.
                if (position == 3) {
                    kv_bar.show(3);
                } else if (position == 4) {
                    kv_bar.show(4);
                } else if (position == 5) {
                    kv_bar.show(5);
                }
            }
        });
        kv_bar.getEmoticonsPageView().addIViewListener(new IView() {
            @Override
            public void onItemClick(EmoticonBean bean) {
                bean.getEventType();
            }

            @Override
            public void onPageChangeTo(int position) {
            }

            @Override
            public void onItemDisplay(EmoticonBean bean) {
            }
        });
        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {

            @Override
            public void OnKeyBoardStateChange(int state, int height) {
            }

            @Override
            public void OnSendBtnClick(String msg) {
                // The text is read from the edit field rather than the msg argument; empty input
                // is ignored, and the field is cleared later by the delayed view update in
                // sendDiscuss.
                String text = kv_bar.getEt_chat().getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    HashMap<String, Object> message = new HashMap<String, Object>();
                    message.put("type", "text");
                    message.put("content", text);
                    sendDiscuss(message);
                }
            }

            @Override
            public void OnMultimediaBtnClick() {

            }

            @Override
            public void OnVideoBtnClick() {

            }
        });
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    /**
     * Unregisters the adapter's receiver, returns RESULT_OK with whether anything changed, then
     * finishes; reached from the back key, the back button, a pushed delete and a local delete.
     */
    private void goBack() {
        adapter.unregisterReceiver();
        Intent intent = new Intent();
        intent.putExtra("refresh", isRefresh);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Handles the title bar: back, or the popup menu under the button. The popup is built only
     * when createMoreMenu gets two or more items; with a single item the button's listener is
     * replaced, so this path is not reached from it.
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            goBack();
        } else if (view.getId() == R.id.btn_more) {
            kv_bar.hideAutoView();
            popMoreMenu.showAsDropDown(view, 0, 0);
        }
    }

    /**
     * Fetches the message on a worker thread and posts the view updates to the main thread. The
     * loading dialog in pd is dismissed here only on error; on success getDiscuss(true) keeps the
     * same pd field without showing a new dialog and dismisses it in its own finally block.
     */
    public void loadData() {
        pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    HashMap<String, Object> params = ServerHelper.createArgsMap(app, true);
                    params.put("id", msgId);
                    HashMap<String, Object> result = ServerHelper.RequestService("sys", "taskmsg/get", params, app);
                    // Any code other than "0" is a server-side failure; its message, if any,
                    // becomes the toast.
                    if (result.get("code").toString().equals("0")) {
                        group = (HashMap<String, Object>) result.get("group");
                        HashMap<String, Object> data = (HashMap<String, Object>) result.get("sendInfo");
                        Gson gson = Utility.CreateGson();
                        String json = Utility.CreateGson().toJson(data);
                        Utility.DebugMsg(json);
                        sendinfo = gson.fromJson(json, SendInfo.class);
                        // curReceiver, tag and dirs are optional: when absent, curReceiveInfo,
                        // tagInfo and dirInfoList keep their previous values.
                        if (result.containsKey("curReceiver") && result.get("curReceiver") !=null) {
                            data = (HashMap<String, Object>) result.get("curReceiver");
                            gson = Utility.CreateGson();
                            json = gson.toJson(data);
                            Utility.DebugMsg(json);
                            curReceiveInfo = gson.fromJson(json, ReceiverInfo.class);
                        }
                        if (result.containsKey("tag")) {
                            data = (HashMap<String, Object>) result.get("tag");
                            gson = Utility.CreateGson();
                            json = gson.toJson(data);
                            Utility.DebugMsg(json);
                            tagInfo = gson.fromJson(json, RenXinFolderElement.class);
                        }
                        if (result.containsKey("dirs")) {
                            // Lists arrive as Object arrays; each is serialised back to JSON and
                            // parsed through a TypeToken to get a typed list.
                            Object[] infos = (Object[]) result.get("dirs");
                            gson = Utility.CreateGson();
                            json = gson.toJson(infos);
                            Utility.DebugMsg(json);
                            dirInfoList.clear();
                            dirInfoList = gson.fromJson(json, new TypeToken<ArrayList<RenXinFolderElement>>() {
                            }.getType());
                        }
                        Object[] infos = (Object[]) result.get("receiversInfo");
                        Gson gson1 = Utility.CreateGson();
                        String json1 = Utility.CreateGson().toJson(infos);
                        receivers.clear();
                        receivers = gson1.fromJson(json1, new TypeToken<ArrayList<ReceiverInfo>>() {
                        }.getType());

                        Object[] photo = (Object[]) result.get("photos");
                        gson1 = Utility.CreateGson();
                        json1 = Utility.CreateGson().toJson(photo);
                        photos.clear();
                        photos = gson1.fromJson(json1, new TypeToken<ArrayList<Info>>() {
                        }.getType());

                        Object[] attch = (Object[]) result.get("attachs");
                        gson1 = Utility.CreateGson();
                        json1 = Utility.CreateGson().toJson(attch);
                        attachs.clear();
                        attachs = gson1.fromJson(json1, new TypeToken<ArrayList<Info>>() {
                        }.getType());

                        // onUpdateData is guarded so a bad field cannot stop the photos and the
                        // first reply page from loading.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loading.setVisibility(View.GONE);
                                try {
                                    onUpdateData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                onUpdateImage();
                                getDiscuss(true);
                            }
                        });
                    } else {
                        if (result.containsKey("message"))
                            error = result.get("message").toString();
                        else
                            error = "加载数据失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "加载数据失败：" + e.getMessage();
                } finally {
                    // Runs on success too, but acts only when an error message was set.
                    final String msg = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(msg)) {
                                Toast.makeText(RenXinDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                UIHelper.dismissLoadingDialog(pd, RenXinDetailActivity.this);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Loads the next reply page; true replaces the list (first load or refresh), false prepends an
     * older page and shows its own loading dialog. With pageCount 3, the first call asks for page
     * 1 and sets toPage to 1, so load_more shows; after two more calls toPage equals pageCount,
     * the button hides and the view scrolls to the end.
     */
    public void getDiscuss(final boolean type) {
        if (type == false) {
            pd = UIHelper.showLoadingDialog(this);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    HashMap<String, Object> params = ServerHelper.createArgsMap(app, true);
                    params.put("msgId", msgId);
                    params.put("pageSize", pageSize);
                    params.put("toPage", toPage + 1);
                    HashMap<String, Object> result = ServerHelper.RequestService("sys", "taskmsg/getDiscussList", params, app);
                    if (result.get("code").toString().equals("0")) {
                        // toPage advances only after a successful response, so a failed request
                        // asks for the same page next time.
                        toPage = toPage + 1;
                        HashMap<String, Object> data = (HashMap<String, Object>) result.get("dataPage");
                        pageCount = Integer.parseInt(data.get("pageCount").toString());
                        Object[] infos = (Object[]) data.get("rows");
                        Gson gson = Utility.CreateGson();
                        String json = gson.toJson(infos);
                        Utility.DebugMsg(json);
                        final ArrayList<Discuss> lists = gson.fromJson(json, new TypeToken<ArrayList<Discuss>>() {
                        }.getType());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (type == true) {
                                        discusses.clear();
                                    }
                                    // Both branches put the page in front of the current items in
                                    // reverse of its server order: the first reverses then inserts
                                    // as a block, the second inserts each row at index 0. Viewers
                                    // who cannot see blind-copy data also skip rows whose creator
                                    // name is empty or occurs in the bcc string.
                                    if (isBccVisible()) {
                                        Collections.reverse(lists);
                                        discusses.addAll(0, lists);
                                    } else {
                                        for (Discuss dis : lists) {
                                            if (!TextUtils.isEmpty(dis.getCreater_name()) && !bcc.contains(dis.getCreater_name())) {
                                                discusses.add(0, dis);
                                            }
                                        }
                                    }
                                    // The count shows the rows loaded so far, e.g. "(30)" after
                                    // one full page, not the server's total.
                                    if (null != discusses && discusses.size() > 0) {
                                        ll_discuss.setVisibility(View.VISIBLE);
                                        tv_reply_sum.setText("(" + discusses.size() + ")");
                                        adapter.notifyDataSetChanged();
                                        if (pageCount == toPage) {
                                            scrollToEnd();
                                            load_more.setVisibility(View.GONE);
                                        } else {
                                            load_more.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        adapter.notifyDataSetChanged();
                                        load_more.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        if (result.containsKey("message"))
                            error = result.get("message").toString();
                        else
                            error = "加载数据失败";
                    }
                } catch (Exception e) {
                    error = "加载数据失败：" + e.getMessage();
                } finally {
                    final String msg = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dismisses whichever dialog pd holds: the one from loadData on first
                            // load, or the one shown above for older pages.
                            UIHelper.dismissLoadingDialog(pd, RenXinDetailActivity.this);
                            if (!TextUtils.isEmpty(msg)) {
                                Utility.DebugMsg(msg);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends one reply described by a map whose type is text, location, file, photo or voice. The
     * reply is added to the list at once, the view catches up 200 ms later, and only then is the
     * server called; on success onMessage updates the local chat group from the last item in the
     * list. Failures only show a toast.
     */
    public void sendDiscuss(final HashMap<String, Object> map) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = ServerHelper.createArgsMap(app, true);
                params.put("id", msgId);
                final String type = map.get("type").toString();
                params.put("type", type);
                try {
                    // Each type needs its own keys: text needs content; location needs longitude,
                    // latitude and address; file, photo and voice need code, name, size and path,
                    // and voice also second. A missing key throws, which is caught and printed, so
                    // no local item is added.
                    if (type.equals("text")) {
                        params.put("content", map.get("content").toString());
                        Discuss dis = new Discuss();
                        dis.setCreatetime(new Date());
                        dis.setCreater_id(app.getCurrentUser(false).getUser_id());
                        dis.setCreater_name(app.getCurrentUser(false).getName());
                        dis.setContent(map.get("content").toString());
                        dis.setType("text");
                        dis.setId(msgId);
                        addDiscuss(dis);
                    } else if (type.equals("location")) {
                        params.put("location_longitude", map.get("longitude").toString());
                        params.put("location_latitude", map.get("latitude").toString());
                        params.put("location_address", map.get("address").toString());
                        Discuss dis = new Discuss();
                        dis.setCreatetime(new Date());
                        dis.setCreater_id(app.getCurrentUser(false).getUser_id());
                        dis.setCreater_name(app.getCurrentUser(false).getName());
                        dis.setType("location");
                        dis.setLocation_address(map.get("address").toString());
                        dis.setLocation_latitude(Double.parseDouble(map.get("latitude").toString()));
                        dis.setLocation_longitude(Double.parseDouble(map.get("longitude").toString()));
                        dis.setId(msgId);
                        addDiscuss(dis);
                    } else if (type.equals("file") || type.equals("photo") || type.equals("voice")) {
                        params.put("file_code", map.get("code").toString());
                        params.put("file_name", map.get("name").toString());
                        // size may come in as a Long from File.length() or any other number; it is
                        // parsed from its string form, so 20480 becomes 20480L.
                        long fileSize = Long.parseLong(map.get("size").toString());
                        params.put("file_size", fileSize);
                        if (type.equals("voice")) {
                            params.put("voice_seconds", Integer.parseInt(map.get("second").toString()));
                        }

                        Discuss dis = new Discuss();
                        dis.setCreatetime(new Date());
                        dis.setCreater_id(app.getCurrentUser(false).getUser_id());
                        dis.setCreater_name(app.getCurrentUser(false).getName());
                        dis.setType(type);
                        dis.setFile_code(map.get("code").toString());
                        dis.setFile_name(map.get("name").toString());

                        dis.setFile_size(fileSize);
                        dis.setFile_path(map.get("path").toString());
                        if (type.equals("voice")) {
                            dis.setVoice_seconds(Integer.parseInt(map.get("second").toString()));
                        }
                        dis.setId(msgId);
                        addDiscuss(dis);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Posted after addDiscuss's own post, so the count and scroll include the new
                // reply; the edit field is cleared and the panel closed only when the list is
                // non-empty.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (discusses.size() > 0) {
                            ll_discuss.setVisibility(View.VISIBLE);
                            tv_reply_sum.setText("(" + discusses.size() + ")");
                            adapter.notifyDataSetChanged();
                            scrollToEnd();
                            kv_bar.clearEditText();
                            kv_bar.hideAutoView();
                        }
                    }
                }, 200);
                try {
                    HashMap<String, Object> result = ServerHelper.RequestService("sys", "taskmsg/discuss", params, app);
                    if (result.get("code").toString().equals("0")) {
                        isRefresh = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onMessage(discusses.get(discusses.size() - 1), type,false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RenXinDetailActivity.this, "回复发送失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RenXinDetailActivity.this, "回复发送失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The list is changed on the main thread because the adapter reads discusses there.
     */
    private void addDiscuss(final Discuss dis) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                discusses.add(dis);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Mirrors the latest activity into the local chat group for this message so the conversation
     * list shows it, then records sent files. The preview is the user's name in brackets, plus 回复：
     * when isFirst is false, then the text or a word for the media type; user A replying hello
     * gives [A]回复：hello.
     */
    private void onMessage(Discuss discuss, String type, boolean isFirst) throws Exception {
        Msg_group group = loadMsgGroup("app_msg", "taskmsg", msgId, currentUser.getUser_id(), RenXinDetailActivity.this);
        if (group != null){
            group.setMsg_time(discuss.getCreatetime());
            String sendname = "[" + currentUser.getName()+"]";
            if(!isFirst){
                sendname = sendname+"回复：";
            }
            if (type.equals("text")) {
                // Text that already holds both brackets is stored as is: the assign note
                // "[A]交办给：B" stays unchanged, while "确认已办结" becomes "[A]确认已办结".
                if (discuss.getContent().contains("[") && discuss.getContent().contains("]")) {
                    group.setContent(discuss.getContent());
                } else {
                    group.setContent(sendname+discuss.getContent());
                }
            } else if (type.equals("location")) {
                group.setContent(sendname+"位置");
            } else if (type.equals("voice")) {
                group.setContent(sendname+"语音");
            } else if (type.equals("file")) {
                group.setContent(sendname+"文件");
            } else if (type.equals("photo")) {
                group.setContent(sendname+"图片");
            }

            // The group is updated only if it already exists locally; nothing is inserted.
            session.getMsg_groupDao().update(group);

            BroadcastHelper.getInstance();
            BroadcastHelper.sendNativeBroadcast(this, "com.priberel.teacher.chatMsgView", "");
        }
        // Photos are recorded under type image, files and voice under their own type; text and
        // location create no record.
        if (type.equals("photo")) {
            setFileRecord("image", discuss);
        }else if (type.equals("file") || type.equals("voice")) {
            setFileRecord(type, discuss);
        }
    }

    /**
     * Shorthand for actions that carry no recipient names.
     */
    public void renxinService(final String type, final String times) {
        renxinService(type,times,null);
    }
    /**
     * Runs a status or recipient action on the server. type picks the endpoint and the note added
     * to the thread; times carries either the finish time (办结) or the comma-joined user ids (传阅,
     * 交办). On success a delete returns to the caller; any other action refreshes the message and
     * appends the note locally, then mirrors it via onMessage.
     */
    public void renxinService(final String type, final String times,final String names) {
        final ProgressDialog diaolog = UIHelper.showLoadingDialog(this, "数据保存中,请稍后......");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String serviceUrl = null;
                String increasedMsg = "";
                // For an assignment to users B and C the note reads [A]交办给：B、C, with the names
                // already joined by onActivityResult.
                if (type.equals("交办") || type.equals("传阅")){
                   increasedMsg = "[" + currentUser.getName()+"]"+type+"给："+names;
                   serviceUrl = "taskmsg/addReceiver";
                } else if (type.equals("办结") || type.equals("已办")) {
                    increasedMsg = "确认已办结";
                    serviceUrl = "taskmsg/confirm";
                } else if (type.equals("搁置")) {
                    increasedMsg = "已搁置该任信";
                    serviceUrl = "taskmsg/pause";
                } else if (type.equals("启用")) {
                    increasedMsg = "已重新启用该任信";
                    serviceUrl = "taskmsg/restore";
                } else if (type.equals("取消")) {
                    increasedMsg = "取消该任信";
                    serviceUrl = "taskmsg/cancel";
                }else if (type.equals("删除")) {
                    serviceUrl = "taskmsg/delete";
                }

                final String msg = increasedMsg;
                String error = null;
                try {
                    HashMap<String, Object> params = ServerHelper.createArgsMap(app, true);
                    // The delete endpoint takes the message id as id; the others take msgId.
                    if(type.equals("删除")){
                        params.put("id", msgId);
                    }else{
                        params.put("msgId", msgId);
                    }
                    if (!TextUtils.isEmpty(times)) {
                        if(type.equals("办结")){
                            params.put("finish_time", times);
                        }else if(type.equals("传阅")||type.equals("交办")){
                            params.put("receiversId", times);
                            params.put("receiverType", receiverType);
                        }
                    }
                    HashMap<String, Object> result = ServerHelper.RequestService("sys", serviceUrl, params, app);
                    if (result.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isRefresh = true;
                                if(type.equals("删除")){
                                    goBack();
                                    Toast.makeText(RenXinDetailActivity.this, "删除成功!", Toast.LENGTH_SHORT).show();
                                }else{
                                    // refresh(false) reloads the message and rebuilds the menu for
                                    // the new status but keeps the current reply list, to which
                                    // the note is appended next.
                                    refresh(false);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Discuss discuss = new Discuss();
                                                discuss.setCreatetime(new Date());
                                                discuss.setCreater_id(currentUser.getUser_id());
                                                discuss.setCreater_name(currentUser.getName());
                                                discuss.setContent(msg);
                                                discuss.setType("text");
                                                discuss.setId(msgId);
                                                discusses.add(discuss);
                                                if (discusses.size() > 0) {
                                                    ll_discuss.setVisibility(View.VISIBLE);
                                                    tv_reply_sum.setText("(" + discusses.size() + ")");
                                                    adapter.notifyDataSetChanged();
                                                    scrollToEnd();
                                                    kv_bar.hideAutoView();
                                                }
                                                onMessage(discuss, "text", true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // A server message is shown in an alert; without one, the generic failure
                        // text goes to the toast in finally.
                        if (result.containsKey("message")){
                            final String errerStr = result.get("message").toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(diaolog, RenXinDetailActivity.this);
                                    ApplicationHelper.Alert(RenXinDetailActivity.this, errerStr);}
                            });
                        }else
                            error = type+"失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = type+"失败：" + e.getMessage();
                } finally {
                    final String strerror = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(diaolog, RenXinDetailActivity.this);
                            if (!TextUtils.isEmpty(strerror)) {
                                Toast.makeText(RenXinDetailActivity.this, strerror, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Removes the tag (标签) or some folders (文件夹, with ids sent as dir_id) on the server. On
     * success the tag is cleared, or dirInfoList is replaced by currentDirs, the folders the user
     * kept, and the tag and folder row is redrawn.
     */
    public void delete(final String type, final String ids) {
        final ProgressDialog dialog = UIHelper.showLoadingDialog(this, "数据保存中,请稍后......");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String serviceUrl = null;
                HashMap<String, Object> params = ServerHelper.createArgsMap(app, true);
                params.put("msg_id", msgId);
                if (type.equals("标签")) {
                    serviceUrl = "taskmsg/tag/deleteMsg";
                } else if (type.equals("文件夹")) {
                    serviceUrl = "taskmsg/dir/deleteMsg";
                    params.put("dir_id", ids);
                }
                String error = null;
                try {
                    HashMap<String, Object> result = ServerHelper.RequestService("sys", serviceUrl, params, app);
                    if (result.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RenXinDetailActivity.this, type + "取消成功", Toast.LENGTH_SHORT).show();
                                isRefresh = true;
                                if (type.equals("标签")) {
                                    tagInfo = null;
                                } else if (type.equals("文件夹")) {
                                    dirInfoList.clear();
                                    dirInfoList.addAll(currentDirs);
                                }
                                try {
                                    onUpdateTagOrDir();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        if (result.containsKey("message")){
                            final String errerStr = result.get("message").toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(RenXinDetailActivity.this, errerStr);}
                            });
                        }else
                            error = type + "取消失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = type + "取消失败：" + e.getMessage();
                } finally {
                    final String strerror = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(dialog, RenXinDetailActivity.this);
                            if (!TextUtils.isEmpty(strerror)) {
                                Toast.makeText(RenXinDetailActivity.this, strerror, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Lists the current folders with every box ticked; ticked ones are removed. For folders A (id
     * 3), B (7) and C (9) with B unticked, dir_id becomes "3,9" and currentDirs holds B, which
     * becomes the new list once the server confirms.
     */
    private void onDirDeleteClick() {
        final String[] str = new String[dirInfoList.size()];
        final boolean[] checkBoxStatus = new boolean[dirInfoList.size()];
        int i = 0;
        for (RenXinFolderElement state : dirInfoList) {
            str[i] = state.getName();
            checkBoxStatus[i++] = true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("取消文件夹")
                .setMultiChoiceItems(str, checkBoxStatus, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean checked) {
                        checkBoxStatus[which] = checked;
                    }
                });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                currentDirs.clear();
                String dirIds = "";
                try {
                    for (int i = 0; i < checkBoxStatus.length; i++) {
                        if (checkBoxStatus[i] == true) {
                            if (dirIds.equals("")) {
                            } else {
                                dirIds += ",";
                            }
                            dirIds += dirInfoList.get(i).getId();
                        } else {
                            currentDirs.add(dirInfoList.get(i));
                        }
                    }
                    if (!TextUtils.isEmpty(dirIds)) {
                        delete("文件夹", dirIds);
                    } else {
                        Toast.makeText(RenXinDetailActivity.this, "还没有选择要取消的文件夹", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Loads an older page while toPage is below pageCount; otherwise reports that all replies are
     * loaded.
     */
    public void onPageLoadClick(View view) {
        if (pageCount > toPage) {
            getDiscuss(false);
        } else {
            Toast.makeText(this, "回复数据已全部加载完成", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the recipient list with the TO flag; the CC and BCC handlers below differ only in the
     * flag.
     */
    public void onLineToClick(View view) {
        this.kv_bar.hideAutoView();
        Intent intent = new Intent(this, ReceiversActivity.class);
        intent.putExtra("receivers", (Serializable) receivers);
        intent.putExtra("flag", TO);
        intent.putExtra("title", title);
        intent.putExtra("msgId",msgId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void onLineCCClick(View view) {
        this.kv_bar.hideAutoView();
        Intent intent = new Intent(this, ReceiversActivity.class);
        intent.putExtra("receivers", (Serializable) receivers);
        intent.putExtra("flag", CC);
        intent.putExtra("title", title);
        intent.putExtra("msgId",msgId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void onLineBCCClick(View view) {
        this.kv_bar.hideAutoView();
        Intent intent = new Intent(this, ReceiversActivity.class);
        intent.putExtra("receivers", (Serializable) receivers);
        intent.putExtra("flag", BCC);
        intent.putExtra("title", title);
        intent.putExtra("msgId",msgId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * The stored coordinates are strings; they are parsed and converted through LocationHelper
     * before the map opens.
     */
    public void onLocationClick(View view) {
        this.kv_bar.hideAutoView();
        LatLng xy = LocationHelper.convertLocation(Double.parseDouble(sendinfo.getLocation_longitude()), Double.parseDouble(sendinfo.getLocation_latitude()), null);
        ApplicationHelper.openMap(this, xy.longitude, xy.latitude);
    }

    /**
     * Opens the attachment screen with the loaded list and sender details; templateId is 0 here.
     */
    public void onAttachClick(View view) {
        this.kv_bar.hideAutoView();
        Intent intent = new Intent(this, RenxinAttchActivity.class);
        intent.putExtra("msgId", msgId);
        intent.putExtra("msgName", title);
        intent.putExtra("templateId", 0);
        intent.putExtra("attach", (Serializable) attachs);
        intent.putExtra("sender_id", sendinfo.getSender_id());
        intent.putExtra("sender_name", sendinfo.getSender_name());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Option 0 picks another tag through the move screen (request 1004, so no success toast);
     * option 1 removes the tag.
     */
    public void onTagClick(View view) {
        this.kv_bar.hideAutoView();
        String[] str = new String[]{"更换标签", "取消标签"};
        DialogHelper dialogHelper = new DialogHelper(view.getContext());
        dialogHelper.showDialogList(str, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int which) {
                switch (which) {
                    case 0:
                        onTagOrDir("标签", 1004);
                        break;
                    case 1:
                        delete("标签", null);
                        break;
                }
            }
        });
    }

    /**
     * Option 0 adds folders through the move screen (request 1004); option 1 opens the
     * remove-folder dialog.
     */
    public void onDirClick(View view) {
        this.kv_bar.hideAutoView();
        String[] str = {"添加文件夹", "移除文件夹"};
        DialogHelper dialogHelper = new DialogHelper(view.getContext());
        dialogHelper.showDialogList(str, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int which) {
                switch (which) {
                    case 0:
                        onTagOrDir("文件夹", 1004);
                        break;
                    case 1:
                        onDirDeleteClick();
                        break;
                }
            }
        });
    }

    /**
     * Opens RenXinMoveActivity for the tag or folder type; the current selection goes along as
     * value, and only when it is non-empty.
     */
    private void onTagOrDir(String data, int code) {
        Intent intent = new Intent(this, RenXinMoveActivity.class);
        intent.putExtra("type", data);
        intent.putExtra("msgIds", "" + msgId);
        if (data.equals("标签") && !TextUtils.isEmpty(currentTagId))
            intent.putExtra("value", currentTagId);
        if (data.equals("文件夹") && !TextUtils.isEmpty(currentDirsIds))
            intent.putExtra("value", currentDirsIds);
        startActivityForResult(intent, code);
    }

    /**
     * Fills every section of the view from sendinfo and the loaded lists, hiding rows that have no
     * data, and rebuilds the menu at the end so it matches the new status. Returns early when
     * sendinfo is null.
     */
    private void onUpdateData() throws Exception {
        if (sendinfo == null) return;
        tv_title.setText(sendinfo.getTitle());
        setTextMsgLongClick(tv_title, sendinfo.getTitle());
        sender_name.setText(sendinfo.getSender_name());
        sender_time.setText(DateHelper.HumanDate(sendinfo.getSendtime(), true, false));
        // Replies are blocked only when allow_reply is exactly 0; a missing value leaves the bar
        // visible.
        if(null != sendinfo.getAllow_reply() && sendinfo.getAllow_reply() == 0){
        	hideKeyBoard();
        }else{
        	showKeyBoard();
        }
        // The status label is set only for messages that need completion confirmation; status 0 to
        // 3 map to the four labels, and other values leave the label as it was.
        if(null != sendinfo.getConfirm_finish() && sendinfo.getConfirm_finish()== 1){
        	int status = sendinfo.getStatus();
    		if(status == 0){
    			renxinType = "未完成";
    			sender_status.setText(renxinType);
                sender_status.setTextColor(Color.parseColor("#D32F2F"));
    		}else if(status == 1){
    			renxinType = "已完成";
    			sender_status.setText(renxinType);
                sender_status.setTextColor(Color.parseColor("#949494"));
    		}else if(status == 2){
    			renxinType = "已搁置";
    			sender_status.setText(renxinType);
    			sender_status.setTextColor(Color.parseColor("#949494"));
    		}else if(status == 3){
    			renxinType = "已取消";
    			sender_status.setText(renxinType);
    			sender_status.setTextColor(Color.parseColor("#949494"));
    		}
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (sendinfo.getRequire_finish_time() != null) {
            ll_requireFinishTime.setVisibility(View.VISIBLE);
            tv_requireFinishTime.setText(format.format(sendinfo.getRequire_finish_time()));
            // The actual finish time is considered only when a required finish time exists.
            if (sendinfo.getActual_finish_time()!=null) {
                ll_actualFinishTime.setVisibility(View.VISIBLE);
                tv_actualFinishTime.setText(format.format(sendinfo.getActual_finish_time()));
            } else {
                ll_actualFinishTime.setVisibility(View.GONE);
            }
        } else {
            ll_requireFinishTime.setVisibility(View.GONE);
        }

        try {
            onUpdateTagOrDir();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Receiver types 0, 1 and 2 go into to, cc and bcc, joined by commas, so two main
        // receivers A and B give "A,B". The strings are appended to; refresh resets them before
        // calling here.
        for (ReceiverInfo rv : receivers) {
            if (rv.getReceiver_type() == 0) {//接收人
                if (!TextUtils.isEmpty(to)) {
                    to += ",";
                }
                to += rv.getReceiver_name();
            } else if (rv.getReceiver_type() == 1) {//抄送人
                if (!TextUtils.isEmpty(cc)) {
                    cc += ",";
                }
                cc += rv.getReceiver_name();
            } else if (rv.getReceiver_type() == 2) {//密送人
                if (!TextUtils.isEmpty(bcc)) {
                    bcc += ",";
                }
                bcc += rv.getReceiver_name();
            }
        }
        tv_to.setText(to);
        if (!TextUtils.isEmpty(cc)) {
            tv_cc.setText(cc);
            ll_cc.setVisibility(View.VISIBLE);
        } else {
            ll_cc.setVisibility(View.GONE);
        }
        // Blind-copy names appear only to the sender or to a user whose name occurs in bcc.
        if (!TextUtils.isEmpty(bcc) && isBccVisible()) {
            tv_bcc.setText(bcc);
            ll_bcc.setVisibility(View.VISIBLE);
        } else {
            ll_bcc.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(sendinfo.getContent())) {
            ll_content.setVisibility(View.VISIBLE);
            // HTML content replaces the text view with the web view; plain text gets a long-press
            // copy action.
            if (sendinfo.getIs_html() != null && sendinfo.getIs_html().equals("Y")) {
                WebHelper.InitWebView(webView, this);
                ll_text.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                webView.loadData(sendinfo.getContent(), "text/html; charset=utf-8", "utf-8");
            } else {
                tv_content.setText(sendinfo.getContent());
                setTextMsgLongClick(tv_content, sendinfo.getContent());
            }
        } else {
            ll_content.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(sendinfo.getLocation_address())) {
            tv_location.setText(sendinfo.getLocation_address());
            ll_location.setVisibility(View.VISIBLE);
        } else {
            ll_location.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(sendinfo.getVoice_code())) {
            // The voice bubble's right padding is 10 dp per second minus 5 dp, capped at 150 dp: 4
            // seconds gives 35 dp, while 20 seconds would give 195 dp and is capped.
            int seconds = sendinfo.getVoice_seconds();
            int length = DensityHelper.dip2px(this, seconds * 10) - DensityHelper.dip2px(this, 5.0F);
            int voiceLength = length > DensityHelper.dip2px(this, 150.0F) ? DensityHelper.dip2px(this, 150.0F) : length;
            iv_voice.setPadding(
                    iv_voice.getPaddingLeft(),
                    iv_voice.getPaddingTop(),
                    voiceLength,
                    iv_voice.getPaddingBottom());
            tv_second.setText(seconds + "″");
            ll_voice.setVisibility(View.VISIBLE);
        } else {
            ll_voice.setVisibility(View.GONE);
        }

        if (attachs.size() > 0) {
            tv_attach.setText(attachs.size() + "个");
            ll_attach.setVisibility(View.VISIBLE);
        } else {
            ll_attach.setVisibility(View.GONE);
        }

        // Rebuilt here because the permission checks depend on the data just shown.
        this.menuTitle();
    }

    /**
     * Draws the tag chip and folder names and keeps currentTagId and currentDirsIds in step with
     * them; the whole row is hidden when there is neither a tag nor a folder.
     */
    private void onUpdateTagOrDir() throws Exception {
        if (tagInfo == null && dirInfoList.size() <= 0) {
            ll_folder.setVisibility(View.GONE);
            currentDirsIds = "";
            currentTagId = "";
        } else {
            ll_folder.setVisibility(View.VISIBLE);
            if (tagInfo != null) {
                rl_tag.setVisibility(View.VISIBLE);
                currentTagId = "" + tagInfo.getId();
                tagName.setText(tagInfo.getName());
                // The tag colour is rgb(r, g, b) or hex: "rgb(12, 34, 56)" is lowercased, stripped
                // to "12, 34, 56", split and trimmed to 12, 34 and 56, and fewer than three parts
                // falls back to opaque red. A seven-character hex such as #1a2b3c is parsed
                // directly; any other hex is rebuilt by following each digit with 0, so #abc
                // becomes #a0b0c0.
                GradientDrawable myGrad = (GradientDrawable) tagColor.getBackground();
                int color = 0xffff0000;
                String colorHex = tagInfo.getColor();
                if (colorHex.toLowerCase().startsWith("rgb(")) {
                    String rgb = colorHex.toLowerCase().replace("rgb(", "").replace(")", "");
                    String[] c = rgb.split(",");
                    if (c.length < 3) {
                        myGrad.setColor(color);
                    } else {
                        int R = Integer.parseInt(c[0].trim());
                        int G = Integer.parseInt(c[1].trim());
                        int B = Integer.parseInt(c[2].trim());
                        myGrad.setColor(Color.rgb(R, G, B));
                    }
                } else {
                    if (colorHex.length() == 7) {
                        color = Color.parseColor(colorHex);
                    } else {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("#");
                        for (int i = 1; i < tagInfo.getColor().length(); i++) {
                            buffer.append(String.valueOf(colorHex.charAt(i)));
                            buffer.append("0");
                        }
                        String colorString = buffer.toString();
                        color = Color.parseColor(colorString);
                    }
                    myGrad.setColor(color);
                }
            } else {
                rl_tag.setVisibility(View.GONE);
                currentTagId = "";
            }
            if (dirInfoList.size() > 0) {
                ll_dir.setVisibility(View.VISIBLE);
                String names = "";
                currentDirsIds = "";
                // Names are joined with 、 and ids with commas, so folders A (3) and C (9) give
                // "A、C" and "3,9".
                for (RenXinFolderElement dir : dirInfoList) {
                    if (names.equals("")) {
                    } else {
                        names += "、";
                        currentDirsIds += ",";
                    }
                    names += dir.getName();
                    currentDirsIds += dir.getId();
                }
                dirName.setText(names);
            } else {
                ll_dir.setVisibility(View.GONE);
                currentDirsIds = "";
            }
        }
    }

    /**
     * Shows the message photos as a grid of image codes, one column for a single photo and four
     * otherwise; tapping opens the pager at that index.
     */
    private void onUpdateImage() {
        if (photos == null) return;
        final List<String> images = new ArrayList<String>();
        for (Info photo : photos) {
            images.add(photo.getCode());
        }
        if (images.size() > 0) {
            ll_image.setVisibility(View.VISIBLE);
            if(images.size()==1){
            	gv_img.setNumColumns(1);
            }else{
            	gv_img.setNumColumns(4);
            }
            gv_img.setAdapter(new WorkcircleImageGridAdapter(images, this));
            gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
                    kv_bar.hideAutoView();
                    imageBrower(position,images);
                }
            });
        } else {
            ll_image.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the item list into the title bar button. The button starts invisible and stays so for
     * an empty list. A single item is shown directly, as its text with spaces removed ("转
     * 发" becomes "转发") when it has no img, else as its icon, and tapping runs its listener; two or
     * more items go into a popup list opened by onToolButtonClick.
     */
    @Override
    public void createMoreMenu(final List<Map<String, Object>> menuItem) {
        final Button btnMore = (Button) this.findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);

        if (menuItem.size() == 0) return;

        //如果只有一个时
        if (menuItem.size() == 1) {
            HashMap<String, Object> item = (HashMap<String, Object>) menuItem.get(0);
            Integer image = (Integer) item.get("img");
            if (image == null) {
                btnMore.setText(item.get("text").toString().replaceAll(" ", ""));
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable drawable = getResources().getDrawable(image);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, drawable, null);
            }
            btnMore.setOnClickListener((View.OnClickListener) item.get("onClick"));
            btnMore.setVisibility(View.VISIBLE);
        } else {
            View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) layout.findViewById(R.id.list_moremenu);
            SimpleAdapter listAdapter = new SimpleAdapter(this, menuItem, R.layout.listview_moremenu, new String[] {"img", "text" }, new int[] {R.id.img_mormenu, R.id.txt_mormenu });
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int p,long arg3) {
                    Map<String, Object> item = menuItem.get(p);
                    View.OnClickListener click = (View.OnClickListener) item.get("onClick");
                    click.onClick(v);
                    // If the chosen action has started finishing the activity, the popup is left
                    // alone.
                    if (RenXinDetailActivity.this == null || RenXinDetailActivity.this.isFinishing()) {
                        return;
                    }
                    popMoreMenu.dismiss();
                }
            });
            popMoreMenu = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unregisters the broadcast receiver and stops any voice playback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (adapter != null) {
            stopAudio();
        }
    }

    /**
     * Reacts to pushed task messages and voice download events. A pushed message for this id
     * either closes the screen (delete) or refreshes everything including the replies and marks
     * local notices read; download events matter only while the download dialog is showing and the
     * code matches fileCode.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.priberel.teacher.attachmentDownloadStart")) return;
            else if (action.equals("com.priberel.teacher.appMsg")) {
                String args = intent.getStringExtra("args");
                Gson gson = Utility.CreateGson();
                final Msg msg = gson.fromJson(args, Msg.class);
                if (msg.getApp_code().equals("taskmsg")) {
                	if(msg.getRecord_id().intValue()==msgId){
                		if(msg.getApp_data_type().equals("delete")){
                            App app = RenXinDetailActivity.this.app.appMap.get(msg.getApp_code());
                            // Removes the app's system notification before leaving the screen.
                            MessageHelper.cancelNotification(RenXinDetailActivity.this, MessageHelper.NotificationTag_APPBASE + app.getApp_code(), app.getId());
                			Toast.makeText(RenXinDetailActivity.this, "此条任信已被删除!" , Toast.LENGTH_LONG).show();
            				goBack();
                		}else{
                			isRefresh = true;
                			refresh(true);
                			noticeIntoClear();
                		}
                	}
                } 
            } else if (action.equals("com.priberel.teacher.attachmentDownloadProgress")) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    // Progress args are "code,progress", so "ab12,42.5" sets the bar to 42.
                    final String[] r = intent.getStringExtra("args").split(",");
                    String code = r[0];
                    if (fileCode != null && code.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.setProgress(Double.valueOf(r[1]).intValue());
                            }
                        });
                    }
                }
            } else if (action.equals("com.priberel.teacher.attachmentDownloadFinish")) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    final String code = intent.getStringExtra("args");
                    if (fileCode != null && code.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.dismiss();
                                // Plays from the same cache path the voice icon checked, clears
                                // fileCode so late broadcasts are ignored, and logs the file as a
                                // voice record.
                                String fileName = fileCode + ".amr";
                                String filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/" + fileCode + "/" + fileName;
                                playAudioFile(filePath);
                                fileCode = null;
                                setFileRecord("voice", filePath);
                            }
                        });
                    }
                }
            } else if (action.equals("com.priberel.teacher.attachmentDownloadFail")) {
                String code = intent.getStringExtra("args");
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    if (fileCode != null && code.equals(fileCode)) {
                        String error = "语音文件下载失败";
                        final String err = error;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.dismiss();
                                Toast.makeText(RenXinDetailActivity.this, err, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Receives audio route changes while the adapter exists: earpiece and bluetooth flags are
     * stored for playAudioFile and passed to the adapter, screen and background events stop the
     * adapter's audio, and any key stops the top voice clip.
     */
    @Override
    public void changeAudioModel(String key, boolean value) {
        if (adapter != null) {
            if (key.equals("InsertEar")) {
                isInsertEar = value;
                adapter.setInsertEar(value);
            } else if (key.equals("BloothEar")) {
                isBloothEar = value;
                adapter.setBloothEar(value);
            } else if (key.equals("Screen")) {
                adapter.stopAudio();
            } else if (key.equals("Background")) {
                adapter.stopAudio();
            }
            stopAudio();
        }
    }

    /**
     * Stops playback and resets the speaker icon to its still frame.
     */
    private void stopAudio() {
        MediaHelper.StopVoicePlay(this);
        iv_voice.setImageResource(R.drawable.voice_play_left_3);
        playing = false;
    }

    /**
     * Long press offers to copy the given content; a plain tap just closes the input panel. The
     * long press returns true so the tap listener does not also fire.
     */
    private void setTextMsgLongClick(final TextView tv, final String content) {
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DialogHelper dialogHelper = new DialogHelper(tv.getContext(), "复制");
                dialogHelper.showDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                    	Utility.CopyText(content, tv.getContext());
                    }
                });

                return true;
            }
        });
        tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				kv_bar.hideAutoView();
			}
		});
    }
    /**
     * Opens the image pager at position over the given codes, flagged as web images, with a fade
     * transition.
     */
    protected void imageBrower(int position, List<String> urls2) {
        Intent intent = new Intent(this, WorkcircleImagePagerActivity.class);
        intent.putExtra("image_urls", (Serializable) urls2);
        intent.putExtra("image_index", position);
        intent.putExtra("image_flag", "web");
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Toggles the top voice clip on the main thread, so a second tap stops it. The mode passed to
     * MediaHelper is 2 with a bluetooth headset, 1 with a wired earpiece or when the user's
     * chatVoiceCall setting is true, else 0. The speaker animation starts in a post so it runs
     * after the drawable is set.
     */
    private void playAudioFile(final String filePath) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playing) {
                    stopAudio();
                } else {
                    try {
                        int audioModel = 1;
                        if (isBloothEar) audioModel = 2;
                        else if (isInsertEar || Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())) {
                            audioModel = 1;
                        } else {
                            audioModel = 0;
                        }

                        iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                        final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                        iv_voice.post(new Runnable() {
                            @Override
                            public void run() {
                                anim.start();
                            }
                        });
                        MediaHelper.PlayVoiceFile(filePath, audioModel, RenXinDetailActivity.this, voicePlayListener);
                        playing = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows the input bar; used when the message allows replies.
     */
    public void showKeyBoard() {
        kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
    }
    
    /**
     * Adds the extra-function grid to the input bar from all but the last four entries of the apps
     * arrays. Position 0 opens the photo selector, 1 the camera, 2 the file selector and 3 a
     * one-shot location request; results come back through onActivityResult or
     * ChatLocationListener.
     */
    public void showMultimedia(LayoutInflater inflater) {
        //底部扩展按钮点击事件
        View multimediaView = inflater.inflate(R.layout.view_apps, null);
        kv_bar.add(multimediaView);
        GridView gv_apps = (GridView) multimediaView.findViewById(R.id.gv_apps);
        ArrayList<AppBean> list = new ArrayList<AppBean>();
        String[] funcItems = getResources().getStringArray(R.array.apps_func);
        String[] funcIcons = getResources().getStringArray(R.array.apps_func_icon);
        
        for (int i = 0; i < funcItems.length-4; i++) {
            AppBean bean = new AppBean();
            bean.setId(i);
            bean.setIcon(funcIcons[i]);
            bean.setFuncName(funcItems[i]);
            list.add(bean);
        }
        gv_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  			@SuppressWarnings("deprecation")
			@Override
  			public void onItemClick(AdapterView<?> parent, View view,
  					int position, long id) {
				final ProgressDialog pd;
  				switch (position) {
  				case 0:
  					MediaHelper.SelectorPhoto(RenXinDetailActivity.this, 1,true);
  					break;
  				case 1:
  					MediaHelper.CatchPicture(RenXinDetailActivity.this,true);
  					break;
  				case 2:
  					MediaHelper.SelectorFiles(RenXinDetailActivity.this,9,false,false);
  					break;
  				case 3:
  					LocationClient client = LocationHelper.GetLocationClient(RenXinDetailActivity.this, 0,true);
  					pd = UIHelper.showLoadingDialog(RenXinDetailActivity.this, "正在获取位置，请稍候....");
  					client.registerLocationListener(new ChatLocationListener(client, pd));
  					client.start();
  					break;
  				default:
  					break;
  				}
			}
        });
        
        gv_apps.setAdapter(new AppsAdapter(this, list));
    }

    /**
     * Takes one location result, sends it as a location reply, and stops the client in every case.
     */
    class ChatLocationListener implements BDLocationListener {

        LocationClient client;
        private ProgressDialog pd;

        public ChatLocationListener(LocationClient client, ProgressDialog pd) {
            this.client = client;
            this.pd = pd;
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            try {
                if (pd != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinDetailActivity.this);
                        }
                    });
                }
                // Both coordinates at Double.MIN_VALUE, or both at 0, count as no result; the
                // error text starts with a code, so the toast reads 获取位置信息失败：0,位置返回结果无效.
                if ((location.getLatitude() == Double.MIN_VALUE && location.getLongitude() == Double.MIN_VALUE)
                        || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
                    throw new Exception("0,位置返回结果无效");
                }
                final int locType = location.getLocType();
                // Only GPS, network, offline and cached results are accepted.
                if (locType == BDLocation.TypeGpsLocation
                        || locType == BDLocation.TypeNetWorkLocation
                        || locType == BDLocation.TypeOffLineLocation
                        || locType == BDLocation.TypeCacheLocation) {
                    HashMap<String, Object> message = new HashMap<String, Object>();
                    message.put("type", "location");
                    message.put("longitude", "" + location.getLongitude());
                    message.put("latitude", "" + location.getLatitude());
                    message.put("address", location.getAddrStr());
                    sendDiscuss(message);
                } else {
                    throw new Exception("1,位置信息类型无效");
                }
            } catch (Exception e) {
                try {
                    ApplicationHelper.toastLong(RenXinDetailActivity.this, "获取位置信息失败：" + e.getMessage());
                } catch (Exception e1) {
                    Utility.DebugError(e1);
                }

            } finally {
                try {
                    client.stop();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Records voice replies into the cache's taskmsg/voice folder. A finished recording with a
     * path and a positive length gets a new GUID, starts its upload under that code and is sent as
     * a voice reply; the code ties the reply to the uploaded file.
     */
    public void showAudioRecorder() {
        Local_user user = app.getCurrentUser(false);
        kv_bar.setAudioRecorder(new AudioRecorder(user.getCacheDir() + "taskmsg/voice",this));
        kv_bar.setRecordListener(new RecordButton.RecordListener(){
          @Override
          public void recordEnd(final String filePath, final int second) {
            handler.post(new Runnable() {
              @Override
              public void run() {
            	if(!TextUtils.isEmpty(filePath)&&second>0){
                    String code = Utility.GetGUID();
                    IMHelper.uploadAttach(app,"taskmsg.voice", filePath, code, 0, true);
                    File file = new File(filePath);
                    HashMap<String, Object> message = new HashMap<String, Object>();
                    message.put("type", "voice");
                    message.put("code", code);
                    message.put("name", file.getName());
                    message.put("size", file.length());
                    message.put("second", second);
                    message.put("path", filePath);
                    sendDiscuss(message);
            	}
              }
            });
          }

          @Override
          public void recordStart() {
          }
        });
  }

    /**
     * Closes any open panel and hides the bar; posted to the handler, so the handler must exist
     * first.
     */
    public void hideKeyBoard() {
        handler.post(new Runnable() {
           @Override
           public void run() {
             kv_bar.hideAutoView();
             kv_bar.getKeyboardLayout().setVisibility(View.GONE);
           }
      });
    }

    /**
     * Posted so the scroll runs after list changes queued before it.
     */
    private void scrollToEnd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
    @SuppressWarnings("unused")
	private void scrollToLocation() {
        handler.post(new Runnable() {
            @Override
            public void run() {
            	int[] location = {-1,-1};
            	Rect src = new Rect();
            	tv_reply_sum.getGlobalVisibleRect(src);
            	scrollView.smoothScrollTo(0, src.top);
            }
        });
    }
    /**
     * The sender sees all blind-copy data; another user sees it only when their name occurs in
     * bcc, a substring test on the comma-joined names.
     */
    public boolean isBccVisible() {
        int curId = app.getCurrentUser(false).getUser_id();
        String curName = app.getCurrentUser(false).getName();
        return curId == sendinfo.getSender_id()||bcc.contains(curName);
    }

    /**
     * Dispatches results by request code: 1001 user selector, 1002 finish confirmation, 1003 and
     * 1004 move screen, then photo selector, camera and file selector. Results other than
     * RESULT_OK are ignored.
     */
    @SuppressWarnings("static-access")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == this.RESULT_OK) {
            if (requestCode == 1001) {
            	String ids = "";
            	String names = "";
                // The selector returns a JSON array of maps; ids are joined with commas and names
                // with 、, so users 5 (B) and 8 (C) give "5,8" and "B、C". Nothing is sent when
                // nobody was picked.
                String args = data.getStringExtra("args");
                Gson gson = Utility.CreateGson();
                ArrayList<HashMap<String, Object>> maps = gson.fromJson(args,
                        new com.google.gson.reflect.TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType());
                for (HashMap<String, Object> hashMap : maps) {
                	if(ids.equals("")){
                    }else{
                    	ids += ",";
                    	names += "、";
                    }
                	ids += hashMap.get("id");
                	names += hashMap.get("name");
				}
                if(!TextUtils.isEmpty(ids)){
                	 renxinService(currentMenu, ids, names);
                }
            }else if(requestCode == 1002){
    			kv_bar.hideAutoView();
            	Toast.makeText(RenXinDetailActivity.this,"办结确认成功!",Toast.LENGTH_SHORT).show();
    			refresh(true);
            }else if(requestCode == 1003 || requestCode == 1004){
            	if(requestCode == 1003){
            		if (currentMenu.equals("文件夹")) {
            			 Toast.makeText(RenXinDetailActivity.this,"消息归档成功",Toast.LENGTH_SHORT).show();
                    }else if (currentMenu.equals("标签")) {
			    		 Toast.makeText(RenXinDetailActivity.this,"消息标记成功",Toast.LENGTH_SHORT).show();
					}
            	}
                String type = data.getStringExtra("type");
                String value = data.getStringExtra("name");
                isRefresh = true;
                if (type.equals("标签")) {
                    String color = data.getStringExtra("color");
                    String id = data.getStringExtra("id");
                    // The tag comes back as separate name, id and color extras; id must be
                    // numeric.
                    tagInfo = new RenXinFolderElement(value, Integer.parseInt(id), color);
                } else if (type.equals("文件夹")) {
                    dirInfoList.clear();
                    // The folder screen returns the whole list; only the ticked entries are kept.
                    @SuppressWarnings("unchecked")
                    List<RenXinFolderElement> list = (List<RenXinFolderElement>) data.getSerializableExtra("info");
                    for (RenXinFolderElement dir : list) {
                        if (dir.isChecked()) {
                            dirInfoList.add(dir);
                        }
                    }
                }
                try {
                    onUpdateTagOrDir();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                // Each selected photo gets its own GUID, starts an upload and is sent as a
                // separate photo reply.
                if (data == null || data.getExtras() == null) return;
                String type1 = data.getExtras().getString("type");
                @SuppressWarnings("unchecked")
				List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                if (photos == null || photos.isEmpty()) return;
                for (PhotoModel entity : photos) {
                    String code = Utility.GetGUID();
                    IMHelper.uploadAttach(app,"taskmsg.photo", entity.getOriginalPath(), code, 0, true);
                    File file = new File(entity.getOriginalPath());
                    HashMap<String, Object> message = new HashMap<String, Object>();
                    message.put("type", "photo");
                    message.put("code", code);
                    message.put("name", file.getName());
                    message.put("size", file.length());
                    message.put("path", entity.getOriginalPath());
                    sendDiscuss(message);
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()) {
                // The captured picture is compressed through BitmapHelper into a jpg; an empty
                // path means nothing is sent.
                String cameraPath = BitmapHelper.compressBitmap(this, app.getCurrentUser(false).getUser_id().toString(),
                        CommonUtils.query(app.getApplicationContext(), MediaHelper.PicturePath), "jpg", 1024, 1024,
                        false);
                if (!TextUtils.isEmpty(cameraPath)) {
                    String code = Utility.GetGUID();
                    IMHelper.uploadAttach(app,"taskmsg.photo", cameraPath, code, 0, true);
                    File file = new File(cameraPath);
                    HashMap<String, Object> message = new HashMap<String, Object>();
                    message.put("type", "photo");
                    message.put("code", code);
                    message.put("name", file.getName());
                    message.put("size", file.length());
                    message.put("path", cameraPath);
                    sendDiscuss(message);
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                // Each chosen file path becomes its own upload and file reply.
                if (data == null) return;
                @SuppressWarnings("unchecked")
				List<String> files = (List<String>) data.getSerializableExtra("data");
                for (String path : files) {
                    File file = new File(path);
                    String code = Utility.GetGUID();
                    IMHelper.uploadAttach(app, "taskmsg.file", path, code, 0, true);
                    HashMap<String, Object> message = new HashMap<String, Object>();
                    message.put("type", "file");
                    message.put("code", code);
                    message.put("name", file.getName());
                    message.put("size", file.length());
                    message.put("path", path);
                    sendDiscuss(message);
                }
            }
        }
    }
    /**
     * Re-fetches the message, current receiver and recipients on a worker thread, resets to, cc
     * and bcc and redraws through onUpdateData. With true it also restarts the replies from page
     * 1; tag, folders, photos and attachments are not reloaded here.
     */
    public void refresh(final boolean type){
    	new Thread(new Runnable() {
    		@Override
    		public void run() {
    			try {
                    HashMap<String, Object> params = ServerHelper.createArgsMap(app, true);
                    params.put("id", msgId);
                    HashMap<String, Object> result = ServerHelper.RequestService("sys", "taskmsg/get", params, app);
                    // A failed refresh is silent; the screen keeps what it showed.
                    if (result.get("code").toString().equals("0")) {
                        HashMap<String, Object> data = (HashMap<String, Object>) result.get("sendInfo");
                        Gson gson = Utility.CreateGson();
                        String json = Utility.CreateGson().toJson(data);
                        sendinfo = gson.fromJson(json, SendInfo.class);

                        if (result.containsKey("curReceiver") && result.get("curReceiver") != null) {
                            data = (HashMap<String, Object>) result.get("curReceiver");
                            gson = Utility.CreateGson();
                            json = gson.toJson(data);
                            Utility.DebugMsg(json);
                            curReceiveInfo = gson.fromJson(json, ReceiverInfo.class);
                        }
                        Object[] infos = (Object[]) result.get("receiversInfo");
                        Gson gson1 = Utility.CreateGson();
                        String json1 = Utility.CreateGson().toJson(infos);
                        receivers = gson1.fromJson(json1, new TypeToken<ArrayList<ReceiverInfo>>() {
                        }.getType());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                to = "";
                                cc = "";
                                bcc = "";
                                try {
                                    onUpdateData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if(type == true){
                                	toPage = 0;
                                	getDiscuss(true);
                                }
                            }
                        });
                    } else {
                        if (result.containsKey("message"))
                            result.get("message").toString();
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
    		}
    	}).start();
       }
    /**
     * Marks this message's local notices read. It scans the user's groups with unread items, and
     * for the first taskmsg group whose record id equals msgId it cancels the notification,
     * updates msg, saves the group again and broadcasts a chat list refresh. For user 12, record
     * 40 and a non-grouped app the statement is update msg set view_status = 1 where user_id=12
     * and app_code='taskmsg' and record_id=40.
     */
    public void noticeIntoClear(){
    	try {
    		String tempWhere = "";
    		DaoSession session = DBHelper.getSession(this, false);
			QueryBuilder<Msg_group> builder = session.getMsg_groupDao().queryBuilder()
			        .where(Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
			                Msg_groupDao.Properties.Unread_count.gt(0))
			        .orderDesc(Msg_groupDao.Properties.Top_time, Msg_groupDao.Properties.Msg_time)
			        .orderAsc(Msg_groupDao.Properties.Create_time, Msg_groupDao.Properties.Sender_name);
			List<Msg_group> groups = builder.list();
			for (Msg_group group : groups) {
				if(!TextUtils.isEmpty(group.getApp_code()) && group.getApp_code().equals("taskmsg")){
					if(group.getRecord_id().intValue() == msgId){
						App app = this.app.appMap.get(group.getApp_code());
		                // 删除通知栏通知
		                MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + app.getApp_code(), app.getId());
		                tempWhere = " user_id=" + this.app.getCurrentUser(false).getUser_id() + " and app_code='" + app.getApp_code() + "'";
		                if (!app.isMsgGroup() && (group.getRecord_id() != null)) {
		                    tempWhere += " and record_id=" + group.getRecord_id();
		                }
		                String sql = "update msg set view_status = 1 where"+tempWhere;
		                DBHelper.executeSql(this.app.getApplicationContext(), sql, null);
		                MessageHelper.saveMsgGroup("app_msg", app.getApp_code(), app.isMsgGroup(), group.getRecord_id(), null, null, group.getName(), null, this.app);

		                BroadcastHelper.getInstance();
		                BroadcastHelper.sendNativeBroadcast(this.app.getApplicationContext(), "com.priberel.teacher.chatMsgView", "taskmsg");
		                break;
					}
				}
			}
    	} catch (Exception e) {
            Utility.DebugError(e);
        }
    }
    /**
     * Offers 已办 to a main receiver who is not the sender, while the message status is 0 and their
     * own status is below 4.
     */
    public boolean isFinished() {
        return (sendinfo != null
                && sendinfo.getStatus() == 0
                && curReceiveInfo != null
                && isCurMainer()
                && curReceiveInfo.getStatus() < 4
                && !isCurSender());
    }

    /**
     * The sender may confirm completion while the status is 0 or 2.
     */
    public boolean isConfirm() {
        if (sendinfo != null && isCurSender()) {
            return ((sendinfo.getStatus() == 0)
                    || (sendinfo.getStatus() == 2));
        }
        return false;
    }

    /**
     * The sender may circulate in any status; a main receiver may when allow_circulate is 1.
     */
    public boolean isCirculate() {
        if (sendinfo != null) {
            if (isCurSender()) {
                return true;
            } else if (curReceiveInfo !=null && isCurMainer() && sendinfo.getAllow_circulate() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allowed for the sender, or for anyone when allow_forward is 1.
     */
    public boolean isForward() {
        return (sendinfo != null && (isCurSender() || (sendinfo.getAllow_forward() != null && sendinfo.getAllow_forward() == 1)));
    }

    /**
     * Assignment needs status 0; then the sender may, or a main receiver with allow_assign 1 and
     * own status below 4.
     */
    public boolean isAssign() {
        if (sendinfo != null && sendinfo.getStatus() == 0) {
            if (isCurSender()) {
                return true;
            } else if (curReceiveInfo !=null && isCurMainer()
                    && sendinfo.getAllow_assign() == 1
                    && curReceiveInfo.getStatus() < 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pausing needs status 0; then the sender may, or a main receiver whose own status is below 4.
     */
    public boolean isPause() {
        if (sendinfo != null && sendinfo.getStatus() == 0) {
            if (isCurSender()) {
                return true;
            } else if (curReceiveInfo !=null && isCurMainer() && curReceiveInfo.getStatus() < 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sender may restore a message in status 2; a main receiver may when the message is in
     * status 0 and their own status is 5.
     */
    public boolean isRestore() {
        if (sendinfo != null) {
            if (isCurSender() && sendinfo.getStatus() == 2) {
                return true;
            } else {
                if (curReceiveInfo !=null && sendinfo.getStatus() == 0 && isCurMainer()
                        && curReceiveInfo.getStatus() == 5) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Allowed for the sender only, while the status is 0 or 2.
     */
    public boolean isCancel() {
        if (sendinfo != null && isCurSender()) {
            if (sendinfo.getStatus() == 0) {
                return true;
            }
            if (sendinfo.getStatus() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the user's id with the sender id; false before the message loads.
     */
    public boolean isCurSender() {
        int curId = app.getCurrentUser(false).getUser_id();
        if (sendinfo != null) {
            return curId == sendinfo.getSender_id();
        }
        return false;
    }

    /**
     * A main receiver is receiver type 0, the same group onUpdateData joins into to.
     */
    public boolean isCurMainer() {
        if (curReceiveInfo != null) {
            return curReceiveInfo.getReceiver_type() == 0;
        }
        return false;
    }
    /**
     * Looks up at most one local group for the user. For app_msg the filter adds type, app code
     * and record id; other types use the user filter alone. Any exception is logged and yields
     * null.
     */
    public static Msg_group loadMsgGroup(String app_data_type, String app_code, Integer record_id, Integer user_id, Context ctx) {
        try {
            Msg_group group = null;
            DaoSession session = DBHelper.getSession(ctx.getApplicationContext(), false);
            QueryBuilder<Msg_group> builder = session.getMsg_groupDao().queryBuilder();
            WhereCondition where = Msg_groupDao.Properties.User_id.eq(user_id);
            if (app_data_type.equals("app_msg")) {
                where = builder.and(where, Msg_groupDao.Properties.Type.eq(app_data_type),
                        Msg_groupDao.Properties.App_code.eq(app_code),
                        Msg_groupDao.Properties.Record_id.eq(record_id));
            }
            builder.where(where);
            builder.limit(1);
            group = builder.unique();
            return group;
        } catch (Exception ex) {
            Utility.DebugError(ex);
            return null;
        }
    }
    
    /**
     * Logs a sent file from its reply data.
     */
    public void setFileRecord(String type,Discuss dis){
     	File_record entity = createFileRecordMsg();
     	entity.setType(type);
     	entity.setFile_path(dis.getFile_path());
     	entity.setFile_size(dis.getFile_size());
     	entity.setFile_name(dis.getFile_name());
     	recordDao.insert(entity);
     }
     /**
      * Logs a downloaded file from its path, taking size and name from the file on disk.
      */
     public void setFileRecord(String type,String file_path){
     	File file = new File(file_path);
     	File_record entity = createFileRecordMsg();
     	entity.setType(type);
     	entity.setFile_path(file_path);
     	entity.setFile_size(file.length());
     	entity.setFile_name(file.getName());
     	recordDao.insert(entity);
     }
     
     /**
      * Fills the fields shared by both overloads: a new GUID id, the user's org and id, group id
      * and name from this message, the current time and category 任信.
      */
     public File_record createFileRecordMsg(){
     	File_record entity = new File_record();
     	entity.setId(Utility.GetGUID());
     	entity.setOrg_id(app.getCurrentUser(false).getOrg_id());
     	entity.setUser_id(app.getCurrentUser(false).getUser_id());
     	entity.setOther_id(0);
     	entity.setGroup_id(msgId);
     	entity.setGroup_name(title);
     	entity.setCreate_time(new Date());
     	entity.setCategory("任信");
     	return entity;
     }
}
