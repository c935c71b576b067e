/*
 * Shows one task message that is built from a server template, and lets the viewer discuss it and
 * act on it. onCreate reads the message id, sets up the discussion list, the broadcast receiver
 * and the input bar, then calls loadData. loadData fetches the message on a worker thread and
 * posts updateUi, which inflates one row per template field and stores key views in widgetMap so
 * later refreshes can change them in place. Discussion pages, sends, status actions and tag or
 * folder edits each run a request on a new thread and post their UI changes through the shared
 * handler. Most state lives in fields that those workers write and the main thread reads;
 * isRefresh records whether anything changed and is handed back to the caller when the screen
 * closes.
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
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.db.Msg_groupDao;
import com.priberel.teacher.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.teacher.keyboard.bean.EmoticonBean;
import com.priberel.teacher.keyboard.view.EmoticonsToolBarView;
import com.priberel.teacher.keyboard.view.I.IView;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.chat.AppBean;
import com.priberel.teacher.ui.chat.AppsAdapter;
import com.priberel.teacher.ui.chat.EmoticonsUtils;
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
import java.util.Set;

/**
 * 信息查看类
 */
public class RenXinTemplateDetailActivity extends BaseActivity {
    /**
     * The message shown here, taken from the "msgId" extra, with 0 when the extra is absent.
     * Endpoints receive it under different keys ("id", "msgId" or "msg_id"). Incoming app
     * broadcasts and local notification groups are matched against it as a record id.
     */
    private int msgId;
    private String title;
    /**
     * Sender-side view of the message. loadData fills it and onRefreshUi replaces it. updateUi,
     * the menu builder and every permission check read it, and most of those checks treat null as
     * having no rights.
     */
    private SendInfo sendinfo;
    private Local_user currentUser;
    private ScrollView scrollView;
    private MeansListView listview;
    private RenxinDiscussAdapter adapter;
    private LinearLayout ll_discuss;
    private Handler handler;
    private TextView tv_reply_sum;
    private DaoSession session;
    private File_recordDao recordDao;
    private LinearLayout linearLayout_root;
    private LinearLayout template_layout;
    private PopupWindow popMoreMenu;
    /**
     * Template description from the same response. Only the forward menu action reads it, to pass
     * the id, the name and the object itself to the send screen.
     */
    private TemplateInfo templateInfo;
    /**
     * Values of the template's custom fields, keyed "field_" plus the field id. It stays null when
     * the response has no "data"; onValues then finds nothing and those rows collapse.
     */
    private HashMap<String, Object> data;
    /**
     * The current user's own receiver entry, or null when the response has none. isCurMainer and
     * most permission checks require it to be non-null.
     */
    private ReceiverInfo curReceiveInfo;
    /**
     * Tag attached to the message, or null. It is set from the response or from a tag picker
     * result, and cleared by delete after a tag removal succeeds.
     */
    private RenXinFolderElement tagInfo;
    /**
     * loadData and onRefreshUi replace these lists wholesale with Gson results, so code must read
     * the field each time instead of keeping a reference. discusses is different: it is only
     * cleared and appended, never replaced, and it is the list handed to the discussion adapter.
     */
    private List<TemplateBean> fieldLists = new ArrayList<TemplateBean>();
    private List<ReceiverInfo> receivers = new ArrayList<ReceiverInfo>();
    private List<Info> attachs = new ArrayList<Info>();
    private List<Info> photos = new ArrayList<Info>();
    private List<Discuss> discusses = new ArrayList<Discuss>();
    /**
     * Folders the message is filed in. A non-empty list shows the folder row and supplies
     * currentDirsIds.
     */
    private List<RenXinFolderElement> dirInfoList = new ArrayList<RenXinFolderElement>();
    /**
     * Folders left unticked in the removal dialog. delete copies them into dirInfoList once the
     * server confirms the removal, so they become the folders that remain.
     */
    private List<RenXinFolderElement> currentDirs = new ArrayList<RenXinFolderElement>();
    /**
     * Status label last chosen for the header. updateUi and onRefreshUi write it, but only when
     * confirm_finish is 1.
     */
    private String statusType;
    /**
     * Flags passed to ReceiversActivity to say which receiver group was tapped. The form's own
     * field names differ from these ("抄送", "密送"), so the click handler maps the field name to the
     * matching constant.
     */
    public static final String TO = "接收人";
    public static final String CC = "抄送人";
    public static final String BCC = "密送人";
    /**
     * Views kept so parts of the form can be refreshed after it is built. Keys are "status", "to",
     * "cc_ll", "cc_arrow", "cc_text" or "cc_text1" followed by a field index, or a bare index
     * string for the folder row layout, a voice icon or the finish-time row. Every lookup must use
     * the same index that updateUi stored.
     */
    private HashMap<String, Object> widgetMap = new HashMap<String, Object>();
    /**
     * Discussion paging. pageSize rows are asked for per request, toPage counts the pages already
     * loaded (0 before the first), and pageCount is the total that the last response reported.
     */
    private int pageSize = 30;
    private int toPage = 0;
    private int pageCount = 0;
    private TextView load_more;
    /**
     * Set whenever the message or its discussion changes on this screen. goBack returns it as the
     * "refresh" extra.
     */
    private boolean isRefresh = false;
    /**
     * Blind-copy receiver names joined by "、", rebuilt each time the receiver field is laid out.
     * isBccVisible and the discussion filter test names against it by substring.
     */
    private String bcc = "";
    /**
     * Field indexes kept so onRefreshUi and playAudioFile can find the matching widgetMap entries.
     * videoIndex is set when a voice row is tapped.
     */
    private int toIndex = 0;
    private int ccIndex = 0;
    private int timeIndex = 0;
    private int videoIndex = 0;
    private int statusIndex = 0;
    private int folderIndex = 0;
    /**
     * Comma-joined ids passed to RenXinMoveActivity as the current selection. Each is reset to
     * empty whenever its tag or folders are absent.
     */
    private String currentTagId = "";
    private String currentDirsIds = "";
    /**
     * The pending menu action ("标签", "文件夹", "传阅" or "交办"). onActivityResult reads it because
     * request codes 1001 and 1003 are each shared by two actions.
     */
    private String currentMenu;
    private XhsEmoticonsKeyBoardBar kv_bar;
    /**
     * Earphone states reported through changeAudioModel. playAudioFile uses them to pick the play
     * model.
     */
    private boolean isInsertEar;
    private boolean isBloothEar;
    /**
     * Loading dialog of the latest getDiscussList call; null when that call asked for no dialog.
     */
    private ProgressDialog disPd;
    /**
     * Created when a voice row is laid out. When playback ends it resets the icon and clears
     * playing.
     */
    private VoicePlayListener voicePlayListener;
    /**
     * True while the message's own voice clip is playing. playAudioFile toggles on it and
     * stopAudio clears it.
     */
    private boolean playing;
    //附件下载指针
    private String fileCode;
    /**
     * Horizontal progress dialog for a voice download. Receiver reacts to download broadcasts only
     * while this dialog is showing.
     */
    private ProgressDialog downloadDialog;
    /**
     * Lets the photo grid appear only once, even when the template has several photo or camera
     * fields.
     */
    private boolean isHave = false;
    private RenXinTemplateDetailActivity.Receiver receiver;

    /**
     * Reads the extras, opens the local database session and builds the screen. Order matters
     * here. The handler must exist before any worker posts to it, and initKeyboard must run before
     * loadData, because updateUi, posted later, calls showKeyBoard and touches kv_bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.renxin_template_detail);
        linearLayout_root = (LinearLayout) this.findViewById(R.id.linearLayout_root);
        template_layout = (LinearLayout) this.findViewById(R.id.template_layout);
        ll_discuss = (LinearLayout) this.findViewById(R.id.ll_discuss);
        tv_reply_sum = (TextView) this.findViewById(R.id.tv_reply_sum);
        scrollView = (ScrollView) this.findViewById(R.id.scrollView);
        load_more = (TextView) this.findViewById(R.id.load_more);
        Intent intent = getIntent();
        msgId = intent.getIntExtra("msgId", 0);
        title = intent.getStringExtra("title");
        // A deleted message only shows a toast and stops here. No title, session, handler,
        // receiver or keyboard is set up, so onDestroy finds receiver null and does not
        // unregister.
        if (intent.hasExtra("delete")) {
            Toast.makeText(this, "此模板信息已被删除!", Toast.LENGTH_LONG).show();
            return;
        }
        // Runs before currentUser is assigned, so noticeIntoClear gets the user from app itself.
        if (intent.hasExtra("notice")) noticeIntoClear();
        TextView txt_title = (TextView) this.findViewById(R.id.txt_title);
        txt_title.setText(title);
        currentUser = app.getCurrentUser(false);
        session = DBHelper.getSession(this, true);
        recordDao = session.getFile_recordDao();
        // Created on the main thread, so every runnable the workers post through it runs on the
        // main thread.
        handler = new Handler();
        initListView();
        initReceiver();
        initKeyboard();
        loadData();
    }

    /**
     * Connects the discussion list to the discusses list. Any touch on the list calls hideAutoView
     * on the input bar, and returning false lets the list still handle the touch and scroll.
     */
    private void initListView() {
        listview = (MeansListView) findViewById(R.id.listview);
        adapter = new RenxinDiscussAdapter(this, discusses, app);
        listview.setAdapter(adapter);
        listview.setOnTouchListener((v, event) -> {
            kv_bar.hideAutoView();
            return false;
        });
    }

    /**
     * Fetches the whole message on a worker thread and parses each part. It then posts updateUi
     * and, when discussions exist, a request for the first discussion page. The loading dialog is
     * dismissed on every outcome: success, a non-zero code, and an exception.
     */
    public void loadData() {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every request starts from createArgsMap and adds its own parameters on top.
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                    args.put("id", msgId);
                    // The response is a nested map. Each part is turned back into JSON and parsed
                    // into a typed class with Gson, because the map holds only plain maps and
                    // Object arrays.
                    final HashMap resMap = ServerHelper.RequestService("sys", "taskmsg/get", args, app);
                    String code = resMap.get("code").toString();
                    if (code.equals("0")) {
                        // This count only decides whether the first discussion page is requested
                        // after the form is drawn; the rows themselves come from getDiscussList.
                        final int discussCount = Integer.parseInt(resMap.get("discusssCount").toString());
                        HashMap sendInfo = (HashMap) resMap.get("sendInfo");
                        Gson gson = Utility.CreateGson();
                        String msgstring = Utility.CreateGson().toJson(sendInfo);
                        sendinfo = gson.fromJson(msgstring, SendInfo.class);
                        HashMap template = (HashMap) resMap.get("template");
                        templateInfo = gson.fromJson(gson.toJson(template), TemplateInfo.class);
                        // "data" is optional. Without it, data keeps its previous value, which is
                        // null on the first load.
                        if (resMap.containsKey("data") && resMap.get("data") != null) {
                            data = (HashMap<String, Object>) resMap.get("data");
                        }
                        if (resMap.containsKey("curReceiver") && resMap.get("curReceiver") != null) {
                            HashMap curReceiver = (HashMap) resMap.get("curReceiver");
                            Gson gson2 = Utility.CreateGson();
                            String curMsg = gson2.toJson(curReceiver);
                            curReceiveInfo = gson2.fromJson(curMsg, ReceiverInfo.class);
                        }
                        // Only the key's presence is checked here. A present but null "tag"
                        // serialises to JSON null, which Gson parses back to null, so tagInfo ends
                        // up null.
                        if (resMap.containsKey("tag")) {
                            HashMap tagInfoMap = (HashMap) resMap.get("tag");
                            Gson gson2 = Utility.CreateGson();
                            String tagInfoStr = gson2.toJson(tagInfoMap);
                            tagInfo = gson2.fromJson(tagInfoStr, RenXinFolderElement.class);
                        }
                        // The folder list is replaced as a whole; clearing it first only empties
                        // the old list object.
                        if (resMap.containsKey("dirs")) {
                            Object[] dirs = (Object[]) resMap.get("dirs");
                            Gson gson2 = Utility.CreateGson();
                            String dirInfoListStr = gson2.toJson(dirs);
                            dirInfoList.clear();
                            dirInfoList = gson2.fromJson(dirInfoListStr, new TypeToken<ArrayList<RenXinFolderElement>>() {
                            }.getType());
                        }
                        // Receivers, template fields, photos and attachments are read the same
                        // way, and each one replaces the list object its field points to.
                        Object[] receiversArr = (Object[]) resMap.get("receiversInfo");
                        Gson receiverGson = Utility.CreateGson();
                        String receiverInfo = Utility.CreateGson().toJson(receiversArr);
                        receivers.clear();
                        receivers = receiverGson.fromJson(receiverInfo, new TypeToken<ArrayList<ReceiverInfo>>() {
                        }.getType());
                        Object[] fieldsArr = (Object[]) resMap.get("fields");
                        String fieldArrInfo = gson.toJson(fieldsArr);
                        fieldLists.clear();
                        fieldLists = gson.fromJson(fieldArrInfo, new TypeToken<ArrayList<TemplateBean>>() {
                        }.getType());
                        Object[] photoArr = (Object[]) resMap.get("photos");
                        Gson gson2 = Utility.CreateGson();
                        String infoPhotos = Utility.CreateGson().toJson(photoArr);
                        photos.clear();
                        photos = gson2.fromJson(infoPhotos, new TypeToken<ArrayList<Info>>() {
                        }.getType());
                        Object[] fileArr = (Object[]) resMap.get("attachs");
                        Gson gson3 = Utility.CreateGson();
                        String infoAttachs = Utility.CreateGson().toJson(fileArr);
                        attachs.clear();
                        attachs = gson3.fromJson(infoAttachs, new TypeToken<ArrayList<Info>>() {
                        }.getType());
                        // Views may change only on the main thread, so the dialog dismissal, the
                        // form build and the discussion request are posted. An exception inside
                        // updateUi is printed, the form stays as far as it got, and the discussion
                        // request still follows.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
                                try {
                                    updateUi();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // toPage is reset so the request asks for page 1, and isClear
                                // empties any discussions already shown.
                                if (discussCount > 0) {
                                    toPage = 0;
                                    getDiscussList(true, true);
                                }
                            }
                        });
                    } else {
                        // On a non-zero code the loading dialog is dismissed, and the server
                        // message is shown when there is one.
                        if (resMap.containsKey("message")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
                                    ApplicationHelper.Alert(RenXinTemplateDetailActivity.this, resMap.get("message").toString());
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Network, parsing and cast failures all end here, and the toast carries the
                    // exception text.
                    Utility.DebugError(e);
                    final String error = "加载数据失败：" + e.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
                            if (error != null) {
                                ApplicationHelper.toastShort(RenXinTemplateDetailActivity.this, error);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Loads one page of discussions. showDialog decides whether a loading dialog appears. isClear
     * empties the list first; it is used for the first page and for a full reload after a push,
     * while "load more" keeps the rows already shown.
     */
    private void getDiscussList(final boolean showDialog, final boolean isClear) {
        // Cleared first so that, when no dialog is wanted, the callbacks below do not dismiss a
        // dialog left over from an earlier call.
        disPd = null;
        if (showDialog) {
            disPd = UIHelper.showLoadingDialog(this, "正在获取消息评论列表数据...");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                    args.put("msgId", msgId);
                    args.put("pageSize", pageSize);
                    // The server counts pages from 1, while toPage counts pages already loaded.
                    // The first call sends 1 and leaves toPage at 1; the next "load more" sends 2.
                    args.put("toPage", toPage + 1);
                    final HashMap resMap = ServerHelper.RequestService("sys", "taskmsg/getDiscussList", args, app);
                    String code = resMap.get("code").toString();
                    if (code.equals("0")) {
                        // toPage advances on the worker thread as soon as the code is 0, before
                        // the rows are shown.
                        toPage = toPage + 1;
                        HashMap pageResult = (HashMap) resMap.get("dataPage");
                        pageCount = Integer.parseInt(pageResult.get("pageCount").toString());
                        Object[] fieldsArr = (Object[]) pageResult.get("rows");
                        Gson gson = Utility.CreateGson();
                        final ArrayList<Discuss> lists = gson.fromJson(gson.toJson(fieldsArr),
                                new TypeToken<ArrayList<Discuss>>() {
                                }.getType());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (disPd != null) {
                                    UIHelper.dismissLoadingDialog(disPd, RenXinTemplateDetailActivity.this);
                                }
                                if (isClear) {
                                    discusses.clear();
                                }
                                // Rows go to the top of the list, so each later page lands above
                                // the earlier ones. Both branches keep the same order: a page [A,
                                // B, C] becomes C, B, A at the head. The second branch also drops
                                // rows with an empty creator name, or whose creator name appears
                                // in bcc, for viewers who may not see blind-copy receivers.
                                if (isBccVisible()) {
                                    Collections.reverse(lists);
                                    discusses.addAll(0, lists);
                                } else {
                                    for (Discuss discuss : lists) {
                                        if (!TextUtils.isEmpty(discuss.getCreater_name()) && (!bcc.contains(discuss.getCreater_name()))) {
                                            discusses.add(0, discuss);
                                        }
                                    }
                                }
                                // When filtering leaves the list empty, the section keeps its
                                // previous visibility and count, and the adapter is not notified.
                                if (discusses != null && discusses.size() > 0) {
                                    ll_discuss.setVisibility(View.VISIBLE);
                                    tv_reply_sum.setText("(" + discusses.size() + ")");
                                    adapter.notifyDataSetChanged();
                                    // Once the last page has loaded, the "load more" label hides
                                    // and the view scrolls to the end. For example, with pageCount
                                    // 3 this happens after the third request.
                                    if (pageCount == toPage) {
                                        scrollToEnd();
                                        load_more.setVisibility(View.GONE);
                                    } else {
                                        load_more.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (disPd != null) {
                                    UIHelper.dismissLoadingDialog(disPd, RenXinTemplateDetailActivity.this);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (disPd != null) {
                                UIHelper.dismissLoadingDialog(disPd, RenXinTemplateDetailActivity.this);
                            }
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * While pages remain, asks for the next page and keeps the loaded rows. Once toPage reaches
     * pageCount it only shows a toast.
     */
    public void onPageLoadClick(View view) {
        if (pageCount > toPage) {
            getDiscussList(true, false);
        } else {
            Toast.makeText(this, "评论数据已全部加载完成", Toast.LENGTH_SHORT).show();
        }
    }

    //初始化表单
    private void updateUi() throws Exception {

        // Builds the form from fieldLists, one inflated renxin_detial_common row per field, making
        // visible only the part of the row that fits the field type. It must run on the main
        // thread after loadData has filled sendinfo and the lists. The reply bar is shown only
        // when allow_reply is 1.
        if (sendinfo.getAllow_reply() != null && sendinfo.getAllow_reply() == 1) {
            showKeyBoard();
        }
        // While kv_bar.keyHight is over 200, a touch on the form calls hideAutoView and is
        // consumed, so that touch does not scroll.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_SCROLL) {
                    if (kv_bar != null && kv_bar.keyHight > 200) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                kv_bar.hideAutoView();
                            }
                        });
                        return true;
                    }
                }
                return false;
            }
        });
        for (TemplateBean field : fieldLists) {
            // The field index becomes the row's tag. The branches below make visible only the part
            // of this shared layout that the field type needs.
            View commonLayout = getLayoutInflater().inflate(R.layout.renxin_detial_common, null);
            commonLayout.setTag(field.getIndex());
            template_layout.addView(commonLayout);
            View upperView = commonLayout.findViewById(R.id.upper_space);
            View lowerView = commonLayout.findViewById(R.id.lower_space);
            // Spacers follow the field's top and bottom spacing flags, but they are hidden again
            // when the field has no value, so empty fields take no room.
            if (field.getTop_spacing() == 1) {
                upperView.setVisibility(View.VISIBLE);
            }
            if (field.getBottom_spacing() == 1) {
                lowerView.setVisibility(View.VISIBLE);
            }
            String type = field.getType();
            if (type.equals("text")) {
                LinearLayout ll_single = (LinearLayout) commonLayout.findViewById(R.id.ll_single);
                LinearLayout ll_title = (LinearLayout) commonLayout.findViewById(R.id.ll_title);
                TextView tv_single_label = (TextView) commonLayout.findViewById(R.id.tv_single_label);
                TextView tv_single1 = (TextView) commonLayout.findViewById(R.id.tv_single1);
                TextView tv_single2 = (TextView) commonLayout.findViewById(R.id.tv_single2);
                // These three views are looked up on the whole activity, not on the row. They
                // belong to the message header, which only the subject field fills.
                final TextView sender_name = (TextView) findViewById(R.id.sender_name);
                TextView sender_status = (TextView) findViewById(R.id.sender_status);
                TextView sender_time = (TextView) findViewById(R.id.sender_time);
                // The "主题" (subject) field takes its text from sendinfo instead of data. It also
                // fills the header with sender, time and status, and it hosts the tag and folder
                // row.
                if (field.getName().equals("主题")) {
                    if (!TextUtils.isEmpty(sendinfo.getTitle())) {
                        ll_single.setVisibility(View.VISIBLE);
                        // show_label 0 shows the value alone in tv_single1. Any other value shows
                        // the field name next to the value in tv_single2. A long press on the
                        // shown value offers copying.
                        if (field.getShow_label() == 0) {
                            tv_single1.setVisibility(View.VISIBLE);
                            setTextMsgLongClick(tv_single1, sendinfo.getTitle());
                            tv_single1.setText(sendinfo.getTitle());
                        } else {
                            tv_single_label.setVisibility(View.VISIBLE);
                            tv_single2.setVisibility(View.VISIBLE);
                            setTextMsgLongClick(tv_single2, sendinfo.getTitle());
                            tv_single2.setText(sendinfo.getTitle());
                            tv_single_label.setText(field.getName());
                        }
                    }
                    // Stored so that onRefreshUi can rewrite the label after an action.
                    statusIndex = field.getIndex();
                    widgetMap.put("status" + statusIndex, sender_status);
                    ll_title.setVisibility(View.VISIBLE);
                    sender_name.setText(sendinfo.getSender_name());
                    sender_time.setText(DateHelper.HumanDate(sendinfo.getSendtime(), true, false));
                    // Status is shown only when confirm_finish is 1. Status 0, 1, 2 and 3 map to
                    // unfinished, finished, shelved and cancelled, and the first gets a different
                    // color from the other three. Any other status leaves the header label as
                    // inflated.
                    if (sendinfo.getConfirm_finish() != null && sendinfo.getConfirm_finish() == 1) {
                        int status = sendinfo.getStatus();
                        if (status == 0) {
                            statusType = "未完成";
                            sender_status.setText(statusType);
                            sender_status.setTextColor(Color.parseColor("#D32F2F"));
                        } else if (status == 1) {
                            statusType = "已完成";
                            sender_status.setText(statusType);
                            sender_status.setTextColor(Color.parseColor("#949494"));
                        } else if (status == 2) {
                            statusType = "已搁置";
                            sender_status.setText(statusType);
                            sender_status.setTextColor(Color.parseColor("#949494"));
                        } else if (status == 3) {
                            statusType = "已取消";
                            sender_status.setText(statusType);
                            sender_status.setTextColor(Color.parseColor("#949494"));
                        }
                    }
                    // The layout must be in widgetMap under folderIndex before onUpdateTagOrDirUi
                    // runs, because that method looks it up there.
                    folderIndex = field.getIndex();
                    widgetMap.put(folderIndex + "", commonLayout);
                    onUpdateTagOrDirUi();
                } else {
                    // Other text fields read their value from data, and a missing or empty value
                    // collapses the row.
                    String value = onValues(field.getId());
                    if (value != null) {
                        ll_single.setVisibility(View.VISIBLE);
                        setTextMsgLongClick(tv_single1, sendinfo.getTitle());
                        if (field.getShow_label() == 0) {
                            tv_single1.setVisibility(View.VISIBLE);
                            setTextMsgLongClick(tv_single1, value);
                            tv_single1.setText(value);
                        } else {
                            tv_single_label.setVisibility(View.VISIBLE);
                            tv_single2.setVisibility(View.VISIBLE);
                            setTextMsgLongClick(tv_single2, value);
                            tv_single_label.setText(field.getName());
                            tv_single2.setText(value);
                        }

                    } else {
                        upperView.setVisibility(View.GONE);
                        lowerView.setVisibility(View.GONE);
                    }
                }
            } else if (type.equals("textarea")) {
                LinearLayout ll_area = (LinearLayout) commonLayout.findViewById(R.id.ll_area);
                TextView tv_area = (TextView) commonLayout.findViewById(R.id.tv_area);
                // The "内容" (content) field comes from sendinfo; other text areas come from data.
                // Each value shown can be copied with a long press, and an empty one collapses the
                // row.
                if (field.getName().equals("内容")) {
                    if (!TextUtils.isEmpty(sendinfo.getContent())) {
                        ll_area.setVisibility(View.VISIBLE);
                        setTextMsgLongClick(tv_area, sendinfo.getContent());
                        tv_area.setText(sendinfo.getContent());
                    } else {
                        upperView.setVisibility(View.GONE);
                        lowerView.setVisibility(View.GONE);
                    }
                } else {
                    String value = onValues(field.getId());
                    if (value != null) {
                        ll_area.setVisibility(View.VISIBLE);
                        setTextMsgLongClick(tv_area, value);
                        tv_area.setText(value);
                    } else {
                        upperView.setVisibility(View.GONE);
                        lowerView.setVisibility(View.GONE);
                    }
                }
            } else if (type.equals("photo") || type.equals("camera")) {
                LinearLayout ll_image = (LinearLayout) commonLayout.findViewById(R.id.ll_image);
                NoScrollGridView gv_img = (NoScrollGridView) commonLayout.findViewById(R.id.gv_img);
                // Images are passed to WorkcircleImageGridAdapter as their codes. One image uses
                // one column and more images use four; for example, 5 images fill a row of 4 and a
                // row of 1.
                if (photos.size() > 0 && !isHave) {
                    isHave = true;
                    final List<String> images = new ArrayList<>();
                    for (Info info : photos) {
                        images.add(info.getCode());
                    }
                    if (images.size() > 0) {
                        ll_image.setVisibility(View.VISIBLE);
                        if (images.size() == 1) {
                            gv_img.setNumColumns(1);
                        } else {
                            gv_img.setNumColumns(4);
                        }
                        gv_img.setAdapter(new WorkcircleImageGridAdapter(images, this));
                        gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // When onCheckKey finds the input bar open, the tap only closes
                                // it, and the image viewer opens on the next tap.
                                if (onCheckKey()) {
                                    imageBrower(position, images);
                                }
                            }
                        });
                    }
                } else {
                    upperView.setVisibility(View.GONE);
                    lowerView.setVisibility(View.GONE);
                }
            } else {
                LinearLayout ll_widget = (LinearLayout) commonLayout.findViewById(R.id.ll_widget);
                ImageView icon = (ImageView) commonLayout.findViewById(R.id.icon);
                TextView label = (TextView) commonLayout.findViewById(R.id.label);
                TextView text = (TextView) commonLayout.findViewById(R.id.text);
                ImageView iv_voice = (ImageView) commonLayout.findViewById(R.id.iv_voice);
                TextView tv_second = (TextView) commonLayout.findViewById(R.id.tv_second);
                ImageView arrow = (ImageView) commonLayout.findViewById(R.id.arrow);
                // show_icon 0 hides the icon. Otherwise the type picks the drawable, and types not
                // listed keep whatever the layout shows.
                if (field.getShow_icon() == 0) {
                    icon.setVisibility(View.GONE);
                } else {
                    if (type.equals("user")) {
                        icon.setImageResource(R.drawable.renxin_person);
                    } else if (type.equals("dep")) {
                        icon.setImageResource(R.drawable.renxin_depart);
                    } else if (type.equals("location")) {
                        icon.setImageResource(R.drawable.renxin_location);
                    } else if (type.equals("barcode")) {
                        icon.setImageResource(R.drawable.renxin_scan);
                    } else if (type.equals("voice")) {
                        icon.setImageResource(R.drawable.renxin_voice);
                    } else if (type.equals("file")) {
                        icon.setImageResource(R.drawable.renxin_attach);
                    }
                }
                // Plain value types show the stored text. All of them except date and time also
                // get the list_message_bg background and copy on long press.
                if (type.equals("number") || type.equals("money") || type.equals("password") ||
                        type.equals("email") || type.equals("mobile") || type.equals("tel") ||
                        type.equals("postCode") || type.equals("idCard") || type.equals("date") ||
                        type.equals("time")) {
                    String value = onValues(field.getId());
                    if (value != null) {
                        ll_widget.setVisibility(View.VISIBLE);
                        label.setText(field.getName());
                        text.setText(value);
                        if (!type.equals("date") && !type.equals("time")) {
                            text.setBackgroundResource(R.drawable.list_message_bg);
                            setTextMsgLongClick(text, value);
                        }
                    } else {
                        upperView.setVisibility(View.GONE);
                        lowerView.setVisibility(View.GONE);
                    }
                } else if (type.equals("user")) {
                    final String name = field.getName();
                    // The three receiver fields "接收人", "抄送" and "密送" (receiver, copy, blind copy)
                    // are built from the receivers list, not from data. Any other user field reads
                    // user JSON from data.
                    if (name.equals("接收人") || name.equals("抄送") || name.equals("密送")) {
                        String toName = "";
                        String ccName = "";
                        bcc = "";
                        // receiver_type 0, 1 and 2 go to the receiver, copy and blind-copy names,
                        // each joined by "、"; for example, two type-0 receivers A and B give
                        // "A、B". bcc is a field, so it is reset first and rebuilt each time.
                        for (ReceiverInfo infos : receivers) {
                            if (infos.getReceiver_type() == 0) {
                                if (!TextUtils.isEmpty(toName)) {
                                    toName += "、";
                                }
                                toName += infos.getReceiver_name();
                            } else if (infos.getReceiver_type() == 1) {
                                if (!TextUtils.isEmpty(ccName)) {
                                    ccName += "、";
                                }
                                ccName += infos.getReceiver_name();
                            } else if (infos.getReceiver_type() == 2) {
                                if (!TextUtils.isEmpty(bcc)) {
                                    bcc += "、";
                                }
                                bcc += infos.getReceiver_name();
                            }
                        }
                        // The receiver row is always shown, even with no names, and its text view
                        // is stored so onRefreshUi can rewrite it.
                        if (name.equals("接收人")) {
                            ll_widget.setVisibility(View.VISIBLE);
                            arrow.setVisibility(View.VISIBLE);
                            label.setText(name);
                            text.setText(toName);
                            toIndex = field.getIndex();
                            widgetMap.put("to" + toIndex, text);
                        } else if (name.equals("抄送")) {
                            // The copy-row views are stored even when the row is hidden, so
                            // onRefreshUi can reveal it after a circulate adds the first copy
                            // receiver.
                            ccIndex = field.getIndex();
                            widgetMap.put("cc_ll" + ccIndex, ll_widget);
                            widgetMap.put("cc_arrow" + ccIndex, arrow);
                            widgetMap.put("cc_text" + ccIndex, text);
                            widgetMap.put("cc_text1" + ccIndex, label);
                            if (!TextUtils.isEmpty(ccName)) {
                                ll_widget.setVisibility(View.VISIBLE);
                                arrow.setVisibility(View.VISIBLE);
                                label.setText(name);
                                text.setText(ccName);
                            } else {
                                upperView.setVisibility(View.GONE);
                                lowerView.setVisibility(View.GONE);
                            }
                        } else if (name.equals("密送")) {
                            // Blind-copy names are shown only to the sender or to a user listed
                            // among them; see isBccVisible.
                            if (!TextUtils.isEmpty(bcc) && isBccVisible()) {
                                ll_widget.setVisibility(View.VISIBLE);
                                arrow.setVisibility(View.VISIBLE);
                                label.setText(name);
                                text.setText(bcc);
                            } else {
                                upperView.setVisibility(View.GONE);
                                lowerView.setVisibility(View.GONE);
                            }
                        }
                        // The click opens the full receiver list and passes which group was
                        // tapped. The listener is attached even when the row stays hidden.
                        ll_widget.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!onCheckKey()) {
                                    return;
                                }
                                Intent intent = new Intent(RenXinTemplateDetailActivity.this, ReceiversActivity.class);
                                intent.putExtra("receivers", (Serializable) receivers);
                                if (name.equals("接收人")) {
                                    intent.putExtra("flag", TO);
                                } else if (name.equals("抄送")) {
                                    intent.putExtra("flag", CC);
                                } else if (name.equals("密送")) {
                                    intent.putExtra("flag", BCC);
                                }
                                intent.putExtra("title", title);
                                intent.putExtra("msgId", msgId);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // The value is either a JSON array or a single object, each entry holding
                        // "id" and "name". Having both brackets selects array parsing. Ids are
                        // joined by "," and names by "、", so two entries give "id1,id2" and
                        // "name1、name2".
                        final String userIds = onValues(field.getId());
                        if (userIds != null) {
                            ll_widget.setVisibility(View.VISIBLE);
                            arrow.setVisibility(View.VISIBLE);
                            label.setText(field.getName());
                            String name2 = "";
                            String userIds2 = "";
                            if (userIds.contains("[") && userIds.contains("]")) {
                                ArrayList<HashMap<String, Object>> users = Utility.CreateGson().fromJson(userIds,
                                        new TypeToken<ArrayList<HashMap<String, Object>>>() {
                                        }.getType());
                                for (HashMap<String, Object> user : users) {
                                    if (!userIds2.equals("")) {
                                        userIds2 += ",";
                                        name2 += "、";
                                    }
                                    userIds2 += user.get("id");
                                    name2 += user.get("name");
                                }
                            } else {
                                // A single object is parsed with the app's shared map type token.
                                HashMap<String, Object> user = Utility.CreateGson().fromJson(userIds, app.mapTypeToken);
                                userIds2 = "" + user.get("id");
                                name2 = "" + user.get("name");
                            }
                            text.setText(name2);
                            final String selectIds = userIds2;
                            ll_widget.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!onCheckKey()) {
                                        return;
                                    }
                                    // Opens the user selector for viewing, with these ids
                                    // preselected. Request code 10000 has no branch in
                                    // onActivityResult, so no result is read back.
                                    ApplicationHelper.openUserSelector(RenXinTemplateDetailActivity.this,
                                            "查看人员", selectIds, null, false, false, true, true, 10000);
                                }
                            });
                        } else {
                            upperView.setVisibility(View.GONE);
                            lowerView.setVisibility(View.GONE);
                        }
                    }
                } else if (type.equals("dep")) {
                    // Department fields follow the same array-or-object rule as user fields, and a
                    // tap opens the department selector for viewing.
                    final String values = onValues(field.getId());
                    if (values != null) {
                        ll_widget.setVisibility(View.VISIBLE);
                        arrow.setVisibility(View.VISIBLE);
                        label.setText(field.getName());
                        String depName2 = "";
                        String depIds2 = "";
                        if (values.contains("[") && values.contains("]")) {
                            ArrayList<HashMap<String, Object>> users = Utility.CreateGson().fromJson(values,
                                    new TypeToken<ArrayList<HashMap<String, Object>>>() {
                                    }.getType());
                            for (HashMap<String, Object> user : users) {
                                if (!depIds2.equals("")) {
                                    depIds2 += ",";
                                    depName2 += "、";
                                }
                                depIds2 += user.get("id");
                                depName2 += user.get("name");
                            }
                        } else {
                            HashMap<String, Object> user = Utility.CreateGson().fromJson(values, app.mapTypeToken);
                            depIds2 = "" + user.get("id");
                            depName2 = "" + user.get("name");
                        }
                        text.setText(depName2);
                        final String depIds = depIds2;
                        ll_widget.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!onCheckKey()) {
                                    return;
                                }
                                ApplicationHelper.openDepSelector(RenXinTemplateDetailActivity.this, "查看部门",
                                        depIds, true, false, 10000);
                            }
                        });
                    } else {
                        upperView.setVisibility(View.GONE);
                        lowerView.setVisibility(View.GONE);
                    }
                } else if (type.equals("location")) {
                    // The location row appears only when an address exists. A tap parses the
                    // stored longitude and latitude strings, converts them with LocationHelper,
                    // and opens the map at the converted point.
                    if (!TextUtils.isEmpty(sendinfo.getLocation_address())) {
                        ll_widget.setVisibility(View.VISIBLE);
                        arrow.setVisibility(View.VISIBLE);
                        label.setText(field.getName());
                        text.setText(sendinfo.getLocation_address());
                        ll_widget.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!onCheckKey()) {
                                    return;
                                }
                                LatLng curPosition = LocationHelper
                                        .convertLocation(
                                                Double.parseDouble(
                                                        sendinfo.getLocation_longitude()),
                                                Double.parseDouble(
                                                        sendinfo.getLocation_latitude()), null);
                                ApplicationHelper.openMap(RenXinTemplateDetailActivity.this, curPosition
                                        .longitude, curPosition.latitude);
                            }
                        });
                    } else {
                        upperView.setVisibility(View.GONE);
                        lowerView.setVisibility(View.GONE);
                    }
                } else if (type.equals("voice")) {
                    // The icon is stored under the field index, so playAudioFile, which looks it
                    // up by videoIndex, animates the right view.
                    widgetMap.put(field.getIndex() + "", iv_voice);
                    if (!TextUtils.isEmpty(sendinfo.getVoice_code())) {
                        final int second = sendinfo.getVoice_seconds();
                        // The bubble grows with the clip length: 10 dp per second minus 5 dp,
                        // capped at 150 dp. For example, 4 s gives 35 dp, and 20 s gives 195 dp,
                        // which is cut to 150.
                        int paddingRight = DensityHelper.dip2px(this, (second * 10)) - DensityHelper.dip2px(this, 5);
                        if (paddingRight > DensityHelper.dip2px(this, 150)) {
                            paddingRight = DensityHelper.dip2px(this, 150);
                        }
                        iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), paddingRight, iv_voice.getPaddingBottom());
                        tv_second.setText(second + "″");
                        ll_widget.setVisibility(View.VISIBLE);
                        iv_voice.setVisibility(View.VISIBLE);
                        label.setText(field.getName());
                        voicePlayListener = new VoicePlayListener() {
                            @Override
                            public void onFinish(String value) {
                                iv_voice.setImageResource(R.drawable.voice_play_left_3);
                                playing = false;
                            }
                        };
                        iv_voice.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                videoIndex = field.getIndex();
                                fileCode = sendinfo.getVoice_code();
                                // Cached clips live at cacheDir +
                                // "taskmsg/voice/<code>/<code>.amr". Receiver rebuilds the same
                                // path after a download, so the two paths must stay identical.
                                String path = app.getCurrentUser(false).getCacheDir()
                                        + "taskmsg/voice/" + fileCode + "/" + fileCode + ".amr";
                                final File file = new File(path);
                                // A cached clip is toggled at once. Otherwise the download starts,
                                // and Receiver plays the clip when the finish broadcast for this
                                // fileCode arrives.
                                if (file.exists()) {
                                    playAudioFile(path);
                                } else {
                                    downloadDialog = new ProgressDialog(RenXinTemplateDetailActivity.this);
                                    // 设置进度条的形式为水平
                                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    // 设置对话框的标题
                                    downloadDialog.setTitle("正在下载语言文件");
                                    // 设置提示信息
                                    downloadDialog.setMessage(fileCode);
                                    downloadDialog.setIcon(R.drawable.icon_attach);
                                    // 设置进度条是否为不明确
                                    downloadDialog.setIndeterminate(false);
                                    //是否能够被取消
                                    downloadDialog.setCancelable(false);
                                    downloadDialog.show();
                                    // Progress, finish and failure come back as broadcasts that
                                    // Receiver matches against fileCode.
                                    IMHelper.downloadAttach(app, 0, fileCode, file.getPath(),
                                            null, 0);
                                }
                            }
                        });
                    } else {
                        upperView.setVisibility(View.GONE);
                        lowerView.setVisibility(View.GONE);
                    }
                } else if (type.equals("barcode")) {
                    if (!TextUtils.isEmpty(sendinfo.getBarcode())) {
                        ll_widget.setVisibility(View.VISIBLE);
                        label.setText(field.getName());
                        // The barcode row nests a second copy of the common layout so it can use
                        // that layout's code, copy and open views. The outer widget's tag holds
                        // the barcode text.
                        View barcodeLayout = getLayoutInflater().inflate(R.layout.renxin_detial_common, null);
                        ll_widget.setTag(sendinfo.getBarcode());
                        barcodeLayout.setTag(field.getIndex());
                        ll_widget.addView(barcodeLayout);
                        LinearLayout ll_barcode = (LinearLayout) barcodeLayout.findViewById(R.id.ll_barcode);
                        TextView code_text = (TextView) barcodeLayout.findViewById(R.id.code_text);
                        TextView copy = (TextView) barcodeLayout.findViewById(R.id.copy);
                        TextView open = (TextView) barcodeLayout.findViewById(R.id.open);
                        ll_barcode.setVisibility(View.VISIBLE);
                        code_text.setText(sendinfo.getBarcode());
                        ll_barcode.setOnClickListener(null);
                        copy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utility.CopyText(sendinfo.getBarcode(), RenXinTemplateDetailActivity.this);
                            }
                        });
                        open.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent data = new Intent();
                                data.setAction(Intent.ACTION_VIEW);
                                // "Open" parses the barcode text as a URI and hands it to whatever
                                // app handles ACTION_VIEW for it.
                                data.setData(Uri.parse(sendinfo.getBarcode()));
                                startActivity(data);
                            }
                        });
                    } else {
                        upperView.setVisibility(View.GONE);
                        lowerView.setVisibility(View.GONE);
                    }
                } else if (type.equals("list") || type.equals("switch")) {
                    // texts and values are parallel comma-separated lists. Each checked value maps
                    // to the text at the same position, in the order of the checked values. For
                    // example, values "a,b,c", texts "X,Y,Z" and checked "c,a" give "Z、X". Checked
                    // values not found in values are skipped.
                    String checkValues = onValues(field.getId());
                    if (checkValues != null) {
                        ll_widget.setVisibility(View.VISIBLE);
                        label.setText(field.getName());
                        String[] texts = field.getTexts().split(",");
                        String[] values = field.getValues().split(",");
                        String vText = "";
                        String[] checkId = checkValues.split(",");
                        for (String v : checkId) {
                            for (int i = 0; i < values.length; i++) {
                                if (values[i].equals(v)) {
                                    if (!vText.equals("")) {
                                        vText += "、";
                                    }
                                    vText += texts[i];
                                }
                            }
                        }
                        text.setText(vText);
                        // Only list fields are clickable; a tap opens RenXinDataListActivity in
                        // scan mode with the checked values. Switch fields show text only.
                        if (type.equals("list")) {
                            final String value = checkValues;
                            arrow.setVisibility(View.VISIBLE);
                            ll_widget.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!onCheckKey()) {
                                        return;
                                    }
                                    Intent intent = new Intent(RenXinTemplateDetailActivity.this, RenXinDataListActivity.class);
                                    intent.putExtra("data_list", field);
                                    intent.putExtra("check_values", value);
                                    intent.putExtra("isScan", true);
                                    startActivity(intent);
                                }
                            });
                        }
                    } else {
                        upperView.setVisibility(View.GONE);
                        lowerView.setVisibility(View.GONE);
                    }
                } else if (type.equals("datetime")) {
                    String name = field.getName();
                    // The "要求完成时间" (required finish time) row reads from sendinfo and is stored
                    // under timeIndex, so onRefreshUi can add the actual finish time after
                    // confirmation. Other datetime fields show their raw value from data.
                    if (name.equals("要求完成时间")) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        if (sendinfo.getRequire_finish_time() != null) {
                            timeIndex = field.getIndex();
                            widgetMap.put(field.getIndex() + "", ll_widget);
                            ll_widget.setVisibility(View.VISIBLE);
                            label.setText(field.getName());
                            text.setText(format.format(sendinfo.getRequire_finish_time()));
                            // When an actual finish time exists, it is shown in a nested row below
                            // the required time.
                            if (sendinfo.getActual_finish_time() != null) {
                                View widgetLayout = getLayoutInflater().inflate(R.layout.renxin_detial_common, null);
                                ll_widget.addView(widgetLayout);
                                LinearLayout ll_widget1 = (LinearLayout) widgetLayout.findViewById(R.id.ll_widget1);
                                TextView tv_label = (TextView) widgetLayout.findViewById(R.id.tv_label);
                                TextView tv_content = (TextView) widgetLayout.findViewById(R.id.tv_content);
                                ll_widget1.setVisibility(View.VISIBLE);
                                tv_label.setText("实际完成时间");
                                tv_content.setText(format.format(sendinfo.getActual_finish_time()));
                            }
                        } else {
                            upperView.setVisibility(View.GONE);
                            lowerView.setVisibility(View.GONE);
                        }
                    } else {
                        String value = onValues(field.getId());
                        if (value != null) {
                            ll_widget.setVisibility(View.VISIBLE);
                            label.setText(field.getName());
                            text.setText(value);
                        } else {
                            upperView.setVisibility(View.GONE);
                            lowerView.setVisibility(View.GONE);
                        }
                    }
                } else if (type.equals("file")) {
                    // Attachments show only a count such as "3个". A tap opens the attachment
                    // screen with the list and the sender.
                    if (attachs.size() > 0) {
                        ll_widget.setVisibility(View.VISIBLE);
                        arrow.setVisibility(View.VISIBLE);
                        label.setText(field.getName());
                        text.setText(attachs.size() + "个");
                        ll_widget.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!onCheckKey()) {
                                    return;
                                }
                                Intent intent = new Intent(
                                        RenXinTemplateDetailActivity.this, RenxinAttchActivity.class);
                                intent.putExtra("msgId", msgId);
                                intent.putExtra("msgName", title);
                                intent.putExtra("templateId", 1);
                                intent.putExtra("attach", (Serializable) attachs);
                                intent.putExtra("sender_id", sendinfo.getSender_id());
                                intent.putExtra("sender_name", sendinfo.getSender_name());
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                            }
                        });
                    } else {
                        upperView.setVisibility(View.GONE);
                        lowerView.setVisibility(View.GONE);
                    }
                }
            }

        }
        // The menu is built after the form because its predicates need sendinfo and curReceiveInfo
        // to be filled.
        onMenuTitle();
    }

    /**
     * Finds the value for field id tId. It scans data keys containing "field_", strips that text
     * and parses the rest as an int; for example, {"field_12": "abc"} with tId 12 gives "abc". An
     * empty value and a missing key both give null, and a matching key with a null value is
     * skipped. A key whose remainder is not a number throws, which ends updateUi at that field.
     */
    private String onValues(int tId) throws Exception {
        if (data != null) {
            Set<String> keys = data.keySet();
            for (String key : keys) {
                if (key.contains("field_")) {
                    if (data.get(key) != null) {
                        String value = data.get(key).toString();
                        if (tId == Integer.parseInt(key.replace("field_", ""))) {
                            if (!TextUtils.isEmpty(value)) {
                                return value;
                            } else {
                                return null;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shows the tag and folder row inside the subject field's layout and rebuilds currentTagId and
     * currentDirsIds. It depends on updateUi having stored that layout under folderIndex, and it
     * is called again after every tag or folder change.
     */
    private void onUpdateTagOrDirUi() throws Exception {
        // The tag and folder views are found inside the stored layout, while the two name labels
        // are looked up on the activity.
        View generalLayoutFolder = (View) widgetMap.get(folderIndex + "");
        LinearLayout ll_folder = (LinearLayout) generalLayoutFolder.findViewById(R.id.ll_folder);
        if (tagInfo == null && dirInfoList.size() <= 0) {
            ll_folder.setVisibility(View.GONE);
            currentDirsIds = "";
            currentTagId = "";
        } else {
            ll_folder.setVisibility(View.VISIBLE);
            RelativeLayout rl_tag = (RelativeLayout) generalLayoutFolder.findViewById(R.id.rl_tag);
            TextView name_tag = (TextView) findViewById(R.id.tagName);
            View tag_color = (View) generalLayoutFolder.findViewById(R.id.tag_color);
            LinearLayout ll_dir = (LinearLayout) generalLayoutFolder.findViewById(R.id.ll_dir);
            TextView name_dir = (TextView) findViewById(R.id.dirName);
            if (tagInfo != null) {
                rl_tag.setVisibility(View.VISIBLE);
                currentTagId = tagInfo.getId() + "";
                name_tag.setText(tagInfo.getName());
                // Tag colors come in three shapes. "rgb(r, g, b)" is parsed part by part and falls
                // back to red with fewer than three parts. A 7-character value is parsed directly.
                // Anything else has a "0" added after each character after the first, so "#abc"
                // becomes "#a0b0c0".
                GradientDrawable myGrad = (GradientDrawable) tag_color.getBackground();
                String color = tagInfo.getColor();
                if (color.toLowerCase().startsWith("rgb(")) {
                    String colorText = color.toLowerCase().replace("rgb(", "").replace(")", "");
                    String[] colors = colorText.split(",");
                    if (colors.length < 3) {
                        myGrad.setColor(Color.RED);
                    } else {
                        myGrad.setColor(Color.rgb(Integer.parseInt(colors[0].trim()), Integer.parseInt(colors[1].trim()), Integer.parseInt(colors[2].trim())));
                    }
                } else if (color.length() == 7) {
                    myGrad.setColor(Color.parseColor(color));
                } else {
                    StringBuffer tagColor = new StringBuffer();
                    tagColor.append("#");
                    for (int j = 1; j < tagInfo.getColor().length(); j++) {
                        tagColor.append(String.valueOf(color.charAt(j)));
                        tagColor.append("0");
                    }
                    myGrad.setColor(Color.parseColor(tagColor.toString()));
                }
                // Tapping the tag offers a change, through the tag picker with request 1004, or a
                // removal through delete.
                rl_tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!onCheckKey()) {
                            return;
                        }
                        String[] menus = {"更换标签", "取消标签"};
                        DialogHelper dialog = new DialogHelper(RenXinTemplateDetailActivity.this);
                        dialog.showDialogList(menus, new DialogHelper.OnChoiceDialogListener() {
                            @Override
                            public void onClick(int index) {
                                switch (index) {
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
                });
            } else {
                rl_tag.setVisibility(View.GONE);
                currentTagId = "";
            }
            // Folder names are joined by "、" for display and their ids by "," for the picker. The
            // row offers adding folders or removing some.
            if (dirInfoList.size() > 0) {
                ll_dir.setVisibility(View.VISIBLE);
                String names = "";
                currentDirsIds = "";
                for (RenXinFolderElement dir : dirInfoList) {
                    if (!names.equals("")) {
                        names += "、";
                        currentDirsIds += ",";
                    }
                    names += dir.getName();
                    currentDirsIds += dir.getId();
                }
                name_dir.setText(names);
                ll_dir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!onCheckKey()) {
                            return;
                        }
                        String[] menus = {"添加文件夹", "移除文件夹"};
                        DialogHelper dialog = new DialogHelper(RenXinTemplateDetailActivity.this);
                        dialog.showDialogList(menus, new DialogHelper.OnChoiceDialogListener() {
                            @Override
                            public void onClick(int index) {
                                switch (index) {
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
                });
            } else {
                ll_dir.setVisibility(View.GONE);
                currentDirsIds = "";
            }
        }
    }

    //设置标签或文件夹
    private void onTagOrDir(String type, int flag) {
        // Opens the tag or folder picker for this message and preselects the current tag or
        // folders when known. The flag comes back as the request code: 1003 from the menu, which
        // adds a success toast, and 1004 from the tag or folder row.
        Intent i = new Intent(this, RenXinMoveActivity.class);
        i.putExtra("type", type);
        i.putExtra("msgIds", msgId + "");
        if (type.equals("标签") && !TextUtils.isEmpty(currentTagId)) {
            i.putExtra("value", currentTagId);
        }
        if (type.equals("文件夹") && !TextUtils.isEmpty(currentDirsIds)) {
            i.putExtra("value", currentDirsIds);
        }
        startActivityForResult(i, flag);
    }

    //移除文件夹
    private void onDirDeleteClick() {
        // Lists every folder with all of them ticked. Ticked folders are removed, and unticked
        // ones are kept in currentDirs so delete can install them as the remaining list. For
        // example, folders A, B and C with B unticked send "idA,idC" and keep [B].
        String[] checks = new String[dirInfoList.size()];
        final boolean[] isChecked = new boolean[dirInfoList.size()];
        int i = 0;
        for (RenXinFolderElement dir : dirInfoList) {
            checks[i] = dir.getName();
            isChecked[i] = true;
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(RenXinTemplateDetailActivity.this);
        // The dialog writes each tick straight into isChecked, which the confirm handler reads.
        builder.setTitle("移除文件夹").setMultiChoiceItems(checks, isChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                isChecked[i] = b;
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // currentDirs is rebuilt from the ticks on each confirm, so folders kept in an
                // earlier pass do not carry over.
                dialog.dismiss();
                currentDirs.clear();
                String dirIds = "";
                try {
                    for (int i = 0; i < isChecked.length; i++) {
                        if (isChecked[i]) {
                            if (!dirIds.equals("")) {
                                dirIds += ",";
                            }
                            dirIds += dirInfoList.get(i).getId();
                        } else {
                            currentDirs.add(dirInfoList.get(i));
                        }
                    }
                    // Unticking everything leaves nothing to remove, so only a toast is shown.
                    if (!TextUtils.isEmpty(dirIds)) {
                        delete("文件夹", dirIds);
                    } else {
                        Toast.makeText(RenXinTemplateDetailActivity.this, "还没有选择要取消的文件夹", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. It handles pushed message updates and
     * the voice download events; the start event does nothing.
     */
    private void initReceiver() {
        receiver = new RenXinTemplateDetailActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.appMsg");
        filter.addAction("com.priberel.teacher.attachmentDownloadStart");
        filter.addAction("com.priberel.teacher.attachmentDownloadProgress");
        filter.addAction("com.priberel.teacher.attachmentDownloadFinish");
        filter.addAction("com.priberel.teacher.attachmentDownloadFail");
        registerReceiver(receiver, filter);
    }


    /**
     * Sets up the input bar: emoticons, a delete key, the media panel and voice recording. The bar
     * starts hidden, and updateUi shows it only when the message allows replies.
     */
    public void initKeyboard() {
        kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_toolbtn_right_simple, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kv_bar.del();
            }
        });
        kv_bar.getKeyboardLayout().setBackgroundColor(Color.parseColor("#f1f1f1"));
        kv_bar.setVideoVisibility(true);
        kv_bar.setMultimediaVisibility(true);
        kv_bar.addFixedView(view, true);
        kv_bar.setFaceVisibility(true);
        // hideKeyBoard posts its work, so the bar hides after onCreate returns. showKeyBoard in
        // updateUi runs later still, after the network reply.
        hideKeyBoard();
        showMultimedia(inflater);
        showAudioRecorder();
        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                // Toolbar items 3 to 5 open the bar view at the same position; other items are
                // left to the bar.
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
            public void onItemDisplay(EmoticonBean bean) {
            }

            @Override
            public void onItemClick(EmoticonBean bean) {
                bean.getEventType();
            }

            @Override
            public void onPageChangeTo(int position) {

            }
        });
        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
            @Override
            public void OnKeyBoardStateChange(int state, int height) {
            }

            // The text is read from the edit box itself. Empty input sends nothing, and the box is
            // cleared right after the send is queued.
            @Override
            public void OnSendBtnClick(String msg) {
                String content = kv_bar.getEt_chat().getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    HashMap<String, Object> messageMap = new HashMap<>();
                    messageMap.put("type", "text");
                    messageMap.put("content", content);
                    sendDiscuss(messageMap);
                    kv_bar.clearEditText();
                }
            }

            @Override
            public void OnVideoBtnClick() {
            }

            @Override
            public void OnMultimediaBtnClick() {
            }
        });
    }

    //右上角更多菜单
    public void onMenuTitle() {
        // Rebuilds the top-right menu from the current permissions. Each item is a map with "img",
        // "text" and "onClick", which createMoreMenu displays. It is called after the form is
        // built and again after each refresh, so the items follow status changes.
        ArrayList<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
        if (sendinfo != null) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("img", R.drawable.icon_add);
            item.put("text", "标        记");
            item.put("onClick", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // currentMenu is set before the picker opens, because the result handler reads
                    // it to pick the toast.
                    currentMenu = "标签";
                    onTagOrDir(currentMenu, 1003);
                }
            });
            menus.add(item);
            item = new HashMap<String, Object>();
            item.put("img", R.drawable.icon_add);
            item.put("text", "归        档");
            item.put("onClick", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    currentMenu = "文件夹";
                    onTagOrDir(currentMenu, 1003);
                }
            });
            menus.add(item);
            if (isCirculate()) {
                item = new HashMap<String, Object>();
                item.put("img", R.drawable.icon_add);
                item.put("text", "传        阅");
                item.put("onClick", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        currentMenu = "传阅";
                        // Circulate and assign share request code 1001, and currentMenu tells
                        // onActivityResult which one the selected users are for.
                        ApplicationHelper.openUserSelector(RenXinTemplateDetailActivity.this,
                                "选择传阅人", null, null, false, false, true, true, 1001);
                    }
                });
                menus.add(item);
            }
            if (isAssign()) {
                item = new HashMap<String, Object>();
                item.put("img", R.drawable.icon_add);
                item.put("text", "交        办");
                item.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentMenu = "交办";
                        ApplicationHelper.openUserSelector(RenXinTemplateDetailActivity.this,
                                "选择交办人", null, null, false, false, true, true, 1001);
                    }
                });
                menus.add(item);
            }
            if (isForward()) {
                item = new HashMap<String, Object>();
                // The forward and finish items have no "img". If either is the only item,
                // createMoreMenu shows it as a text button.
                item.put("text", "转        发");
                item.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Forwarding reopens the send screen prefilled with this message's
                        // template, values, fields, attachments and photos. A successful result
                        // only marks the caller for refresh.
                        Intent intent = new Intent(RenXinTemplateDetailActivity.this, RenXinTemplateSendActivity.class);
                        intent.putExtra("id", templateInfo.getId());
                        intent.putExtra("name", templateInfo.getName());
                        intent.putExtra("template", templateInfo);
                        if (data != null) {
                            intent.putExtra("data_list", data);
                        }
                        intent.putExtra("fields", (Serializable) fieldLists);
                        intent.putExtra("sendinfo", sendinfo);
                        intent.putExtra("attach", (Serializable) attachs);
                        intent.putExtra("photo", (Serializable) photos);
                        startActivityForResult(intent, 1002);
                    }
                });
                menus.add(item);
            }
            // Finish needs a time chosen in a small dialog, and the input bar view is closed
            // whichever button is pressed.
            if (isConfirm()) {
                item = new HashMap<String, Object>();
                item.put("text", "办        结");
                item.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutInflater inflater = LayoutInflater.from(RenXinTemplateDetailActivity.this);
                        View dialogView = inflater.inflate(R.layout.confirm_dialog, null);
                        final TextView tv = (TextView) dialogView.findViewById(R.id.text_time);
                        // The finish time defaults to now in "yyyy-MM-dd HH:mm" and can be changed
                        // with the picker before confirming.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        tv.setText(format.format(new Date()));
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DateTimePickDialogUtil dateUtil = new DateTimePickDialogUtil(
                                        RenXinTemplateDetailActivity.this, tv.getText().toString());
                                dateUtil.dateTimePicKDialog(tv);
                            }
                        });
                        new AlertDialog.Builder(RenXinTemplateDetailActivity.this).setTitle("办结确认")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setView(dialogView).setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        kv_bar.hideAutoView();
                                        // An empty time aborts with a toast. Otherwise the time
                                        // goes to the confirm endpoint as finish_time.
                                        if (!TextUtils.isEmpty(tv.getText().toString())) {
                                            onMoreItemService("办结", tv.getText().toString());
                                        } else {
                                            Toast.makeText(RenXinTemplateDetailActivity.this, "办结失败,还没有设置完成时间!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        kv_bar.hideAutoView();
                                    }
                                }).show();
                    }
                });
                menus.add(item);
            }
            if (isFinished()) {
                item = new HashMap<String, Object>();
                item.put("img", R.drawable.icon_add);
                item.put("text", "已        办");
                item.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the "已办" action, which uses the same confirm endpoint as "办结" but
                        // carries no finish_time.
                        onMoreItemService("已办", null);
                    }
                });
                menus.add(item);
            }
            if (isPause()) {
                item = new HashMap<String, Object>();
                item.put("img", R.drawable.icon_add);
                item.put("text", "搁        置");
                item.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMoreItemService("搁置", null);
                    }
                });
                menus.add(item);
            }
            if (isRestore()) {
                item = new HashMap<String, Object>();
                item.put("img", R.drawable.icon_add);
                item.put("text", "启        用");
                item.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMoreItemService("启用", null);
                    }
                });
                menus.add(item);
            }
            if (isCancel()) {
                item = new HashMap<String, Object>();
                item.put("img", R.drawable.icon_add);
                item.put("text", "取        消");
                item.put("onClick", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMoreItemService("取消", null);
                    }
                });
                menus.add(item);
            }
        }
        createMoreMenu(menus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver is null when onCreate stopped early for a deleted message.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (adapter != null) {
            stopAudio();
        }
    }

    /**
     * Overrides the base activity's audio hook. Earphone changes are stored here and passed to the
     * adapter, and screen and background events stop the adapter's playback. Every event, earphone
     * ones included, also stops this screen's own voice clip.
     */
    @Override
    public void changeAudioModel(String event, boolean insertEar) {
        if (adapter != null) {
            if (event.equals("InsertEar")) {
                isInsertEar = insertEar;
                adapter.setInsertEar(insertEar);
            } else if (event.equals("BloothEar")) {
                isBloothEar = insertEar;
                adapter.setBloothEar(insertEar);
            } else if (event.equals("Screen")) {
                adapter.stopAudio();
            } else if (event.equals("Background")) {
                adapter.stopAudio();
            }
            stopAudio();
        }
    }

    private void stopAudio() {
        MediaHelper.StopVoicePlay(RenXinTemplateDetailActivity.this);
        playing = false;
    }

    @Override
    public void createMoreMenu(final List<Map<String, Object>> menuList) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        if (menuList.size() == 0) {
            return;
        }
        if (menuList.size() == 1) {
            HashMap<String, Object> menu = (HashMap<String, Object>) menuList.get(0);
            Integer image = (Integer) menu.get("img");
            if (image == null) {
                btnMore.setText(menu.get("text").toString().replaceAll(" ", ""));
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable drawable = getResources().getDrawable(image);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, drawable, null);
            }
            btnMore.setOnClickListener((View.OnClickListener) menu.get("onClick"));
            btnMore.setVisibility(View.VISIBLE);
        } else {
            View popLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView listMenu = (ListView) popLayout.findViewById(R.id.list_moremenu);
            SimpleAdapter mAdapter = new SimpleAdapter(this, menuList, R.layout.listview_moremenu,
                    new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listMenu.setAdapter(mAdapter);
            listMenu.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String, Object> item = menuList.get(position);
                    ((View.OnClickListener) item.get("onClick")).onClick(view);
                    // The item action may end the activity, so the popup is dismissed only while
                    // the activity is still running.
                    if (RenXinTemplateDetailActivity.this == null || RenXinTemplateDetailActivity.this.isFinishing()) {
                        return;
                    }
                    popMoreMenu.dismiss();
                }
            });
            popMoreMenu = new PopupWindow(popLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onBackKey() {
        goBack();
    }

    /**
     * Unregisters the adapter's receiver and returns isRefresh, so the previous screen can decide
     * whether to reload.
     */
    private void goBack() {
        if (adapter != null) {
            adapter.unregisterReceiver();
        }
        Intent data = new Intent();
        data.putExtra("refresh", isRefresh);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Handles the header buttons. While the input bar is open, the more button only closes it.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            if (!onCheckKey()) {
                return;
            }
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * A long press offers to copy content, and a tap only closes an open input bar.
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
                return true;
            }
        });
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckKey();
            }
        });
    }

    /**
     * Images are passed as codes with the "web" flag and open at the tapped position.
     */
    protected void imageBrower(int position, List<String> urls) {
        Intent intent = new Intent(this, WorkcircleImagePagerActivity.class);
        intent.putExtra("image_urls", (Serializable) urls);
        intent.putExtra("image_index", position);
        intent.putExtra("image_flag", "web");
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Toggles the message's own voice clip on the main thread. The play model is 2 when
     * isBloothEar is set; otherwise it is 1 when isInsertEar is set or the user's chatVoiceCall
     * setting is true, and 0 when neither holds. The animation starts in a post, so it runs once
     * the drawable is attached to the view.
     */
    private void playAudioFile(final String path) {
        final ImageView iv_voice = (ImageView) widgetMap.get(videoIndex + "");
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (playing) {
                        MediaHelper.StopVoicePlay(RenXinTemplateDetailActivity.this);
                        iv_voice.setImageResource(R.drawable.voice_play_left_3);
                        playing = false;
                    } else {
                        int model = 0;
                        if (isBloothEar) {
                            model = 2;
                        } else {
                            if (isInsertEar) {
                                model = 1;
                            } else {
                                // Boolean.parseBoolean treats anything other than "true", ignoring
                                // case, as false.
                                boolean chatVoiceCall = Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue());
                                if (chatVoiceCall) {
                                    model = 1;
                                }
                            }
                        }
                        iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                        AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                        iv_voice.post(new Runnable() {
                            @Override
                            public void run() {
                                anim.start();
                            }
                        });
                        MediaHelper.PlayVoiceFile(path, model, RenXinTemplateDetailActivity.this, voicePlayListener);
                        playing = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //加载多媒体功能面板
    public void showMultimedia(LayoutInflater inflater) {
        // Adds the attachment panel to the bar and shows every entry of apps_func except the last
        // four. Positions 0 to 3 call SelectorPhoto, CatchPicture, SelectorFiles or start a
        // location fix. Results come back through onActivityResult or ChatLocationListener.
        View view = inflater.inflate(R.layout.view_apps, null);
        kv_bar.add(view);
        GridView gv_apps = (GridView) view.findViewById(R.id.gv_apps);
        ArrayList<AppBean> list = new ArrayList<>();
        String[] titles = getResources().getStringArray(R.array.apps_func);
        String[] icons = getResources().getStringArray(R.array.apps_func_icon);
        for (int i = 0; i < titles.length - 4; i++) {
            AppBean bean = new AppBean();
            bean.setId(i);
            bean.setIcon(icons[i]);
            bean.setFuncName(titles[i]);
            list.add(bean);
        }
        gv_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                switch (position) {
                    case 0:
                        MediaHelper.SelectorPhoto(RenXinTemplateDetailActivity.this, 1, true);
                        break;
                    case 1:
                        MediaHelper.CatchPicture(RenXinTemplateDetailActivity.this, true);
                        break;
                    case 2:
                        MediaHelper.SelectorFiles(RenXinTemplateDetailActivity.this, 9, false, false);
                        break;
                    case 3:
                        // The location client gets a listener that sends the position as a
                        // discussion and then stops the client.
                        LocationClient client = LocationHelper.GetLocationClient(RenXinTemplateDetailActivity.this, 0, true);
                        ProgressDialog pd = UIHelper.showLoadingDialog(RenXinTemplateDetailActivity.this, "正在获取位置，请稍候....");
                        client.registerLocationListener(new ChatLocationListener(client, pd));
                        client.start();
                        break;
                }
            }
        });
        gv_apps.setAdapter(new AppsAdapter(this, list));
    }

    /**
     * Receives a location fix, dismisses the waiting dialog and sends the fix as a location
     * discussion. Invalid results are thrown as exceptions so the one catch shows the toast, and
     * the client is stopped in every case.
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
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
                        }
                    });
                }
                // Both coordinates at Double.MIN_VALUE, or both at zero, count as no fix.
                if (!((location.getLatitude() == Double.MIN_VALUE && location.getLongitude() == Double.MIN_VALUE) || (location.getLatitude() == 0d && location.getLongitude() == 0d))) {
                    int type = location.getLocType();
                    // Only these four location type codes are accepted; any other fix ends in a
                    // toast.
                    if (type == 61 || type == 161 || type == 66 || type == 65) {
                        HashMap<String, Object> messageMap = new HashMap<>();
                        messageMap.put("type", "location");
                        messageMap.put("longitude", location.getLongitude() + "");
                        messageMap.put("latitude", location.getLatitude() + "");
                        messageMap.put("address", location.getAddrStr());
                        sendDiscuss(messageMap);
                    } else {
                        throw new Exception("1,位置信息类型无效");
                    }
                } else {
                    throw new Exception("0,位置返回结果无效");
                }
            } catch (Exception e) {
                try {
                    ApplicationHelper.toastLong(RenXinTemplateDetailActivity.this, "获取位置信息失败：" + e.getMessage());
                } catch (Exception e1) {
                    Utility.DebugError(e1);
                }
            } finally {
                try {
                    client.stop();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Records into the user's cache under "taskmsg/voice". A finished recording with a path and at
     * least one second is uploaded under a new GUID and posted as a voice discussion; empty or
     * zero-second recordings are dropped.
     */
    public void showAudioRecorder() {
        final Local_user user = app.getCurrentUser(false);
        kv_bar.setAudioRecorder(new AudioRecorder(user.getCacheDir() + "taskmsg/voice", this));
        kv_bar.setRecordListener(new RecordButton.RecordListener() {
            @Override
            public void recordStart() {
            }

            @Override
            public void recordEnd(final String filePath, final int second) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(filePath) && second > 0) {
                            String fileCode = Utility.GetGUID();
                            IMHelper.uploadAttach(app, "taskmsg.voice", filePath,
                                    fileCode, 0, true);
                            File file = new File(filePath);
                            HashMap<String, Object> messageMap = new HashMap<>();
                            messageMap.put("type", "voice");
                            messageMap.put("code", fileCode);
                            messageMap.put("name", file.getName());
                            messageMap.put("size", file.length());
                            messageMap.put("second", second);
                            messageMap.put("path", filePath);
                            sendDiscuss(messageMap);
                        }
                    }
                });
            }
        });
    }


    /**
     * Routes picker results, and only when the result is RESULT_OK: 1001 brings users for
     * circulate or assign, 1002 a finished forward, 1003 and 1004 tag or folder changes. Photo
     * picker, camera and file picker results are each sent as discussions.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {//传阅或交办
                String userIds = "";
                String name = "";
                // The selector returns users as a JSON array of maps with "id" and "name". Ids are
                // joined by "," for the server and names by "、" for the discussion note.
                String args = data.getStringExtra("args");
                ArrayList<HashMap<String, Object>> users = Utility.CreateGson().fromJson(args,
                        new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType());
                for (HashMap<String, Object> user : users) {
                    if (!userIds.equals("")) {
                        userIds += ",";
                        name += "、";
                    }
                    userIds += user.get("id");
                    name += user.get("name");
                }

                // An empty selection sends nothing.
                if (!TextUtils.isEmpty(userIds)) {
                    onMoreItemService(currentMenu, userIds, name);
                }

            } else if (requestCode == 1002) {
                isRefresh = true;
            } else if (requestCode == 1003 || requestCode == 1004) {
                if (requestCode == 1003) {
                    // Only changes started from the menu (1003) get a success toast. Both codes
                    // then update the local tag or folder state and redraw the row.
                    if (currentMenu.equals("文件夹")) {
                        Toast.makeText(this, "消息归档成功", Toast.LENGTH_SHORT).show();
                    } else if (currentMenu.equals("标签")) {
                        Toast.makeText(this, "消息标记成功", Toast.LENGTH_SHORT).show();
                    }
                }
                String type = data.getStringExtra("type");
                String name = data.getStringExtra("name");
                isRefresh = true;
                if (type.equals("标签")) {
                    String color = data.getStringExtra("color");
                    String id = data.getStringExtra("id");
                    // The picker returns the tag id as a string, which is parsed to an int here.
                    tagInfo = new RenXinFolderElement(name, Integer.parseInt(id), color);
                } else if (type.equals("文件夹")) {
                    dirInfoList.clear();
                    // The folder picker returns every folder with a checked flag, and only the
                    // checked ones are kept.
                    List<RenXinFolderElement> lists = (List<RenXinFolderElement>) data.getSerializableExtra("info");
                    for (RenXinFolderElement dir : lists) {
                        if (dir.isChecked()) {
                            dirInfoList.add(dir);
                        }
                    }
                }
                try {
                    onUpdateTagOrDirUi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                if (data != null && data.getExtras() != null) {
                    data.getExtras().getString("type");
                    List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                    if (photos == null || photos.isEmpty()) {
                        return;
                    }
                    for (PhotoModel photo : photos) {
                        // Each photo gets its own GUID code. The upload starts first, and the
                        // discussion then refers to the same code.
                        String fileCode = Utility.GetGUID();
                        IMHelper.uploadAttach(app, "taskmsg.photo", photo.getOriginalPath(),
                                fileCode, 0, true);
                        File file = new File(photo.getOriginalPath());
                        HashMap<String, Object> messageMap = new HashMap<>();
                        messageMap.put("type", "photo");
                        messageMap.put("code", fileCode);
                        messageMap.put("name", file.getName());
                        messageMap.put("size", file.length());
                        messageMap.put("path", photo.getOriginalPath());
                        sendDiscuss(messageMap);
                    }
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()) {
                // The captured picture is compressed to at most 1024 by 1024 as a jpg before
                // upload; an empty result sends nothing.
                String photoPath = CommonUtils.query(app.getApplicationContext(), MediaHelper.PicturePath);
                String newPath = BitmapHelper.compressBitmap(this, app.getCurrentUser(false).getUser_id().toString(),
                        photoPath, "jpg", 1024, 1024, false);
                if (!TextUtils.isEmpty(newPath)) {
                    String fileCode = Utility.GetGUID();
                    IMHelper.uploadAttach(app, "taskmsg.photo", newPath,
                            fileCode, 0, true);
                    File file = new File(newPath);
                    HashMap<String, Object> messageMap = new HashMap<>();
                    messageMap.put("type", "photo");
                    messageMap.put("code", fileCode);
                    messageMap.put("name", file.getName());
                    messageMap.put("size", file.length());
                    messageMap.put("path", newPath);
                    sendDiscuss(messageMap);
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                if (data != null) {
                    // Files from the picker arrive as paths, and each one is uploaded and sent as
                    // a separate discussion.
                    List<String> lists = (List<String>) data.getSerializableExtra("data");
                    for (String filePath : lists) {
                        File file = new File(filePath);
                        String fileCode = Utility.GetGUID();
                        IMHelper.uploadAttach(app, "taskmsg.file", filePath,
                                fileCode, 0, true);
                        HashMap<String, Object> messageMap = new HashMap<>();
                        messageMap.put("type", "file");
                        messageMap.put("code", fileCode);
                        messageMap.put("name", file.getName());
                        messageMap.put("size", file.length());
                        messageMap.put("path", filePath);
                        sendDiscuss(messageMap);
                    }
                }
            }
        }
    }

    /**
     * Sends one discussion item described by messageMap ("type" plus keys specific to that type).
     * The item is added to the list at once on the main thread, the section refreshes 200 ms
     * later, and the server request then runs on this worker. A failed request shows the server
     * message but leaves the local item in place.
     */
    private void sendDiscuss(final HashMap<String, Object> messageMap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Discuss discuss = new Discuss();
                // The local item's id is set to the message id.
                discuss.setId(msgId);
                discuss.setCreatetime(new Date());
                discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                discuss.setCreater_name(app.getCurrentUser(false).getName());
                HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                args.put("id", msgId);
                final String type = messageMap.get("type").toString();
                args.put("type", type);
                try {
                    if (type.equals("text")) {
                        args.put("content", messageMap.get("content").toString());
                        discuss.setContent(messageMap.get("content").toString());
                        discuss.setType("text");
                        // The add goes through the handler because discusses backs the adapter and
                        // must change on the main thread.
                        handler.post(() -> { discusses.add(discuss); adapter.notifyDataSetChanged(); });
                    } else if (type.equals("location")) {
                        args.put("location_longitude", messageMap.get("longitude").toString());
                        args.put("location_latitude", messageMap.get("latitude").toString());
                        args.put("location_address", messageMap.get("address").toString());
                        discuss.setType("location");
                        discuss.setLocation_address(messageMap.get("address").toString());
                        discuss.setLocation_latitude(Double.parseDouble(messageMap.get("latitude").toString()));
                        discuss.setLocation_longitude(Double.parseDouble(messageMap.get("longitude").toString()));
                        handler.post(() -> { discusses.add(discuss); adapter.notifyDataSetChanged(); });
                    } else if (type.equals("file") || type.equals("photo") || type.equals("voice")) {
                        // File, photo and voice items share code, name and size. The size is read
                        // back as a long and the seconds as an int from their string forms.
                        String code = messageMap.get("code").toString();
                        String name = messageMap.get("name").toString();
                        long size = Long.parseLong(messageMap.get("size").toString());
                        args.put("file_code", code);
                        args.put("file_name", name);
                        args.put("file_size", size);
                        if (type.equals("voice")) {
                            args.put("voice_seconds", Integer.parseInt(messageMap.get("second").toString()));
                        }
                        discuss.setType(type);
                        discuss.setFile_code(code);
                        discuss.setFile_name(name);
                        discuss.setFile_size(size);
                        discuss.setFile_path(messageMap.get("path").toString());
                        if (type.equals("voice")) {
                            discuss.setVoice_seconds(Integer.parseInt(messageMap.get("second").toString()));
                        }
                        handler.post(() -> { discusses.add(discuss); adapter.notifyDataSetChanged(); });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Posted after the add, so when it runs the count includes the new item. It also
                // scrolls to the item and closes the input bar.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (discusses.size() > 0) {
                            ll_discuss.setVisibility(View.VISIBLE);
                            tv_reply_sum.setText("(" + discusses.size() + ")");
                            adapter.notifyDataSetChanged();
                            scrollToEnd();
                            kv_bar.hideAutoView();
                        }
                    }
                }, 200);
                try {
                    // The discuss endpoint receives id, type and the type's parameters built
                    // above.
                    final HashMap resMap = ServerHelper.RequestService("sys", "taskmsg/discuss", args, app);
                    String code = resMap.get("code").toString();
                    if (code.equals("0")) {
                        isRefresh = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Relies on the item just sent still being last in the list
                                    // when this runs, so the local preview and the file record use
                                    // it.
                                    onMessage(discusses.get(discusses.size() - 1), type, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (resMap.get("message") != null) {
                                    ApplicationHelper.Alert(RenXinTemplateDetailActivity.this, resMap.get("message").toString());
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        }).start();
    }

    /**
     * Overload for actions that carry no receiver names.
     */
    private void onMoreItemService(final String type, final String value) {
        onMoreItemService(type, value, null);
    }

    /**
     * Runs a status or receiver action on the server. Each type picks an endpoint and the text of
     * the discussion note added afterwards. "删除" alone sends "id" instead of "msgId" and closes
     * the screen on success.
     */
    private void onMoreItemService(final String type, final String value, final String name) {
        final ProgressDialog dialog = UIHelper.showLoadingDialog(this, "数据保存中,请稍后......");
        new Thread(new Runnable() {
            public void run() {
                try {
                    String url = null;
                    String message = "";
                    if (type.equals("传阅") || type.equals("交办")) {
                        // The circulate or assign note names the acting user and the chosen
                        // receivers, for example "[A]传阅给：B、C".
                        message = "[" + currentUser.getName() + "]" + type + "给：" + name;
                        url = "taskmsg/addReceiver";
                    } else if (type.equals("办结") || type.equals("已办")) {
                        message = "确认已办结";
                        url = "taskmsg/confirm";
                    } else if (type.equals("搁置")) {
                        message = "已搁置该任信";
                        url = "taskmsg/pause";
                    } else if (type.equals("启用")) {
                        message = "已重新启用该任信";
                        url = "taskmsg/restore";
                    } else if (type.equals("取消")) {
                        message = "取消该任信";
                        url = "taskmsg/cancel";
                    } else if (type.equals("删除")) {
                        url = "taskmsg/delete";
                    }
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                    if (type.equals("删除")) {
                        args.put("id", msgId);
                    } else {
                        args.put("msgId", msgId);
                    }
                    // value is the finish time for "办结", or the user ids for circulate
                    // (receiverType 1) and assign (receiverType 0). Other types ignore it.
                    if (!TextUtils.isEmpty(value)) {
                        if (type.equals("办结")) {
                            args.put("finish_time", value);
                        } else if (type.equals("传阅") || type.equals("交办")) {
                            args.put("receiversId", value);
                            if (type.equals("传阅")) {
                                args.put("receiverType", 1);
                            } else {
                                args.put("receiverType", 0);
                            }
                        }
                    }
                    final HashMap resMap = ServerHelper.RequestService("sys", url, args, app);
                    String code = resMap.get("code").toString();
                    // Copied to a final variable so the nested runnable can use it.
                    String finalMessage = message;
                    if (code.equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(dialog, RenXinTemplateDetailActivity.this);
                                isRefresh = true;
                                if (type.equals("删除")) {
                                    goBack();
                                    Toast.makeText(RenXinTemplateDetailActivity.this, "删除成功!", Toast.LENGTH_SHORT).show();
                                } else {
                                    // After success, the message is fetched again and a text note
                                    // such as "确认已办结" is added as if the user had posted it.
                                    // onMessage with flag true stores it without the reply prefix.
                                    onRefreshUi(type);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Discuss discuss = new Discuss();
                                                discuss.setCreatetime(new Date());
                                                discuss.setCreater_id(currentUser.getUser_id());
                                                discuss.setCreater_name(currentUser.getName());
                                                discuss.setContent(finalMessage);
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
                        if (resMap.containsKey("message")) {
                            final String info = resMap.get("message").toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(dialog, RenXinTemplateDetailActivity.this);
                                    ApplicationHelper.Alert(RenXinTemplateDetailActivity.this, info);
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(dialog, RenXinTemplateDetailActivity.this);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(dialog, RenXinTemplateDetailActivity.this);
                            Toast.makeText(RenXinTemplateDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fetches the message again and updates only the parts that actions change: the status label,
     * the receiver and copy rows after circulate or assign, and the actual finish time after
     * finish. It then rebuilds the menu. An empty type refreshes only the status and the menu.
     */
    public void onRefreshUi(final String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                    args.put("id", msgId);
                    HashMap resMap = ServerHelper.RequestService("sys", "taskmsg/get", args, app);
                    String code = resMap.get("code").toString();
                    if (code.equals("0")) {
                        Gson gson = Utility.CreateGson();
                        HashMap sendInfo = (HashMap) resMap.get("sendInfo");
                        sendinfo = gson.fromJson(gson.toJson(sendInfo), SendInfo.class);
                        if (resMap.containsKey("curReceiver") && resMap.get("curReceiver") != null) {
                            HashMap curReceiver = (HashMap) resMap.get("curReceiver");
                            curReceiveInfo = gson.fromJson(gson.toJson(curReceiver), ReceiverInfo.class);
                        }
                        Object[] receiversArr = (Object[]) resMap.get("receiversInfo");
                        receivers = gson.fromJson(gson.toJson(receiversArr), new TypeToken<ArrayList<ReceiverInfo>>() {
                        }.getType());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (sendinfo.getConfirm_finish() != null && sendinfo.getConfirm_finish() == 1) {
                                        // statusIndex comes from the subject field, so this label
                                        // exists only if the form had one.
                                        TextView statutes = (TextView) widgetMap.get("status" + statusIndex);
                                        int status = sendinfo.getStatus();
                                        if (status == 0) {
                                            statusType = "未完成";
                                            statutes.setText(statusType);
                                            statutes.setTextColor(Color.parseColor("#D32F2F"));
                                        } else if (status == 1) {
                                            statusType = "已完成";
                                            statutes.setText(statusType);
                                            statutes.setTextColor(Color.parseColor("#949494"));
                                        } else if (status == 2) {
                                            statusType = "已搁置";
                                            statutes.setText(statusType);
                                            statutes.setTextColor(Color.parseColor("#949494"));
                                        } else if (status == 3) {
                                            statusType = "已取消";
                                            statutes.setText(statusType);
                                            statutes.setTextColor(Color.parseColor("#949494"));
                                        }
                                    }
                                    // Receivers are regrouped as in updateUi, but blind copies are
                                    // skipped here.
                                    if (type.equals("传阅") || type.equals("交办")) {
                                        String toName = "";
                                        String ccName = "";
                                        for (ReceiverInfo infos : receivers) {
                                            if (infos.getReceiver_type() == 0) {
                                                if (!TextUtils.isEmpty(toName)) {
                                                    toName += "、";
                                                }
                                                toName += infos.getReceiver_name();
                                            } else if (infos.getReceiver_type() == 1) {
                                                if (!TextUtils.isEmpty(ccName)) {
                                                    ccName += "、";
                                                }
                                                ccName += infos.getReceiver_name();
                                            }
                                        }
                                        // Copy receivers may appear here for the first time, so
                                        // the copy row is made visible; nothing hides it again.
                                        TextView to_text = (TextView) widgetMap.get("to" + toIndex);
                                        to_text.setText(toName);
                                        if (!TextUtils.isEmpty(ccName)) {
                                            LinearLayout cc_ll = (LinearLayout) widgetMap.get("cc_ll" + ccIndex);
                                            TextView cc_text = (TextView) widgetMap.get("cc_text" + ccIndex);
                                            TextView cc_text1 = (TextView) widgetMap.get("cc_text1" + ccIndex);
                                            ImageView arrow = (ImageView) widgetMap.get("cc_arrow" + ccIndex);
                                            cc_ll.setVisibility(View.VISIBLE);
                                            arrow.setVisibility(View.VISIBLE);
                                            cc_text.setText(ccName);
                                            cc_text1.setText("抄送");
                                        }
                                    } else if (type.equals("办结") || type.equals("已办")) {
                                        // Each call appends a new nested row to the stored
                                        // finish-time widget.
                                        if (sendinfo.getRequire_finish_time() != null && sendinfo.getActual_finish_time() != null) {
                                            LinearLayout ll_widget = (LinearLayout) widgetMap.get(timeIndex + "");
                                            View widgetLayout = getLayoutInflater().inflate(R.layout.renxin_detial_common, null);
                                            ll_widget.addView(widgetLayout);
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                            LinearLayout ll_widget1 = (LinearLayout) widgetLayout.findViewById(R.id.ll_widget1);
                                            TextView tv_label = (TextView) widgetLayout.findViewById(R.id.tv_label);
                                            TextView tv_content = (TextView) widgetLayout.findViewById(R.id.tv_content);
                                            ll_widget1.setVisibility(View.VISIBLE);
                                            tv_label.setText("实际完成时间");
                                            tv_content.setText(format.format(sendinfo.getActual_finish_time()));
                                        }
                                    }
                                    onMenuTitle();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        if (resMap.containsKey("message")) {
                            Utility.DebugMsg(resMap.get("message").toString());
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        }).start();
    }

    /**
     * Detaches the message from its tag, or from the folders in dirIds. On success the local tag
     * is cleared, or dirInfoList becomes currentDirs as filled by onDirDeleteClick, and the row is
     * redrawn. The dialog is dismissed in finally on every path.
     */
    public void delete(final String type, final String dirIds) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this, "数据保存中,请稍后......");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                args.put("msg_id", msgId);
                String url = null;
                if (type.equals("标签")) {
                    url = "taskmsg/tag/deleteMsg";
                } else if (type.equals("文件夹")) {
                    url = "taskmsg/dir/deleteMsg";
                    args.put("dir_id", dirIds);
                }
                try {
                    final HashMap resMap = ServerHelper.RequestService("sys", url, args, app);
                    String code = resMap.get("code").toString();
                    if (code.equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RenXinTemplateDetailActivity.this, type + "取消成功", Toast.LENGTH_SHORT).show();
                                isRefresh = true;
                                if (type.equals("标签")) {
                                    tagInfo = null;
                                } else if (type.equals("文件夹")) {
                                    dirInfoList.clear();
                                    dirInfoList.addAll(currentDirs);
                                }
                                try {
                                    onUpdateTagOrDirUi();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        if (!resMap.containsKey("message")) {
                            // When the server sends a message it is shown as an alert instead.
                            // error stays set only when there is none, and the finally block shows
                            // it as a toast.
                            error = type + "取消失败";
                        } else {
                            final String message = resMap.get("message").toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(RenXinTemplateDetailActivity.this, message);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = type + "取消失败：" + e.getMessage();
                } finally {
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
                            if (!TextUtils.isEmpty(finalError)) {
                                Toast.makeText(RenXinTemplateDetailActivity.this, finalError, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Mirrors a new discussion into the local conversation list: the group for this message gets
     * the time and a preview, and a broadcast tells chat views to refresh. File, photo and voice
     * items are also logged as file records.
     */
    private void onMessage(Discuss discuss, String type, boolean flag) throws Exception {
        DaoSession session = DBHelper.getSession(this, true);
        Msg_group msgG = loadMsgGroup("app_msg", "taskmsg", msgId, currentUser.getUser_id(), this);
        if (msgG != null) {
            msgG.setMsg_time(discuss.getCreatetime());
            String prefix = "[" + currentUser.getName() + "]";
            if (!flag) {
                prefix += "回复：";
            }
            if (type.equals("text")) {
                // Text that already has both brackets, like the "[name]…" action notes, is stored
                // as it is; other text gets the prefix. For example, flag false and "ok" give
                // "[name]回复：ok".
                if (discuss.getContent().contains("[") && discuss.getContent().contains("]")) {
                    msgG.setContent(discuss.getContent());
                } else {
                    msgG.setContent(prefix + discuss.getContent());
                }
            } else if (type.equals("location")) {
                msgG.setContent(prefix + "位置");
            } else if (type.equals("voice")) {
                msgG.setContent(prefix + "语音");
            } else if (type.equals("file")) {
                msgG.setContent(prefix + "文件");
            } else if (type.equals("photo")) {
                msgG.setContent(prefix + "图片");
            }
            session.getMsg_groupDao().update(msgG);
            BroadcastHelper.getInstance();
            BroadcastHelper.sendNativeBroadcast(this, "com.priberel.teacher.chatMsgView", "");
        }
        if (type.equals("photo")) {
            // Photos are recorded with type "image"; files and voice under their own type.
            setFileRecord("image", discuss);
        } else if (type.equals("file") || type.equals("voice")) {
            setFileRecord(type, discuss);
        }
    }

    /**
     * Returns the single group row for this user; for "app_msg" it must also match type, app code
     * and record id. limit(1).unique() gives that row or null when none matches, and any failure
     * is logged and also yields null.
     */
    public static Msg_group loadMsgGroup(String msgType, String appCode, Integer recordId,
                                         Integer userId, Context context) {
        Msg_group msgGroup = null;
        try {
            QueryBuilder<Msg_group> mgbuilder = DBHelper.getSession(context.getApplicationContext(), false).getMsg_groupDao().queryBuilder();
            WhereCondition w = Msg_groupDao.Properties.User_id.eq(userId);
            if (msgType.equals("app_msg")) {
                w = mgbuilder.and(w,
                        Msg_groupDao.Properties.Type.eq(msgType),
                        Msg_groupDao.Properties.App_code.eq(appCode),
                        Msg_groupDao.Properties.Record_id.eq(recordId));
            }
            msgGroup = mgbuilder.where(w).limit(1).unique();
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        return msgGroup;
    }

    public void showKeyBoard() {
        kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
    }

    /**
     * Posted, so it runs after the current layout pass and after kv_bar is set.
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
     * True for the sender, or when the user's name appears in bcc; for example, bcc "Li、Wang" and
     * name "Wang" give true. It must run after updateUi has built bcc.
     */
    public boolean isBccVisible() {
        int userId = app.getCurrentUser(false).getUser_id();
        String userName = app.getCurrentUser(false).getName();
        if (userId == sendinfo.getSender_id() || bcc.contains(userName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Menu predicate. "已办" is offered to a main receiver who is not the sender, while the message
     * status is 0 and their own receiver status is below 4.
     */
    public boolean isFinished() {
        if (sendinfo != null && sendinfo.getStatus() == 0 &&
                curReceiveInfo != null && isCurMainer() &&
                curReceiveInfo.getStatus() < 4) {
            return !isCurSender();
        }
        return false;
    }

    /**
     * Finish is offered only to the sender, while status is 0 or 2.
     */
    public boolean isConfirm() {
        if (sendinfo != null && isCurSender() &&
                (sendinfo.getStatus() == 0 || sendinfo.getStatus() == 2)) {
            return true;
        }
        return false;
    }

    /**
     * Circulate is offered to the sender always, and to a main receiver when allow_circulate is 1.
     */
    public boolean isCirculate() {
        if (sendinfo != null) {
            if (isCurSender()) {
                return true;
            } else if (curReceiveInfo != null && isCurMainer() && sendinfo.getAllow_circulate() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forward is offered to the sender, or to anyone when allow_forward is 1.
     */
    public boolean isForward() {
        if (sendinfo != null && (isCurSender() ||
                (sendinfo.getAllow_forward() != null && sendinfo.getAllow_forward() == 1))) {
            return true;
        }
        return false;
    }

    /**
     * Assign, at status 0, is offered to the sender, or to a main receiver with allow_assign 1 and
     * own receiver status below 4.
     */
    public boolean isAssign() {
        if (sendinfo != null && sendinfo.getStatus() == 0) {
            if (isCurSender()) {
                return true;
            } else if (curReceiveInfo != null && isCurMainer() &&
                    sendinfo.getAllow_assign() == 1 && curReceiveInfo.getStatus() < 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shelve, at status 0, is offered to the sender, or to a main receiver whose own status is
     * below 4.
     */
    public boolean isPause() {
        if (sendinfo != null && sendinfo.getStatus() == 0) {
            if (isCurSender()) {
                return true;
            } else if (curReceiveInfo != null && isCurMainer() && curReceiveInfo.getStatus() < 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restore is offered to the sender at status 2, or to a main receiver whose own status is 5
     * while the message status is 0.
     */
    public boolean isRestore() {
        if (sendinfo != null) {
            if (isCurSender() && sendinfo.getStatus() == 2) {
                return true;
            } else if (curReceiveInfo != null && sendinfo.getStatus() == 0 && isCurMainer() && curReceiveInfo.getStatus() == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancel is offered only to the sender, at status 0 or 2.
     */
    public boolean isCancel() {
        if (sendinfo != null) {
            if (isCurSender()) {
                if (sendinfo.getStatus() == 0) {
                    return true;
                } else if (sendinfo.getStatus() == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the current user id with the sender id, and is false while sendinfo is null.
     */
    public boolean isCurSender() {
        int userId = app.getCurrentUser(false).getUser_id();
        if (sendinfo != null && userId == sendinfo.getSender_id()) {
            return true;
        }
        return false;
    }

    /**
     * A main receiver is one whose own entry has receiver_type 0, the same type the receiver row
     * lists.
     */
    public boolean isCurMainer() {
        if (curReceiveInfo != null && curReceiveInfo.getReceiver_type() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Gate for taps. When kv_bar.keyHight is over 200, it closes the bar view and returns false so
     * the caller drops its action; otherwise it returns true.
     */
    public boolean onCheckKey() {
        if (kv_bar != null && kv_bar.keyHight > 200) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    kv_bar.hideAutoView();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Posted so the scroll happens after the layout pending from list changes.
     */
    private void scrollToEnd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Clears unread state when the screen opens from a notification. It finds this user's unread
     * group for this message, cancels the app notification, marks its msg rows as viewed, saves
     * the group and broadcasts a refresh. Only the first match is handled, and failures are
     * logged.
     */
    public void noticeIntoClear() {
        try {
            DaoSession session = DBHelper.getSession(this, false);
            // Unread groups of this user, sorted by top time and message time; the sort only
            // decides which match is found first.
            List<Msg_group> messages = session.getMsg_groupDao()
                    .queryBuilder().where(Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
                            Msg_groupDao.Properties.Unread_count.gt(0))
                    .orderDesc(Msg_groupDao.Properties.Top_time, Msg_groupDao.Properties.Msg_time)
                    .orderAsc(Msg_groupDao.Properties.Create_time, Msg_groupDao.Properties.Sender_name).list();
            for (Msg_group msg : messages) {
                if (!TextUtils.isEmpty(msg.getApp_code())) {
                    if (msg.getApp_code().equals("taskmsg") && msg.getRecord_id() == msgId) {
                        // The app entry supplies the notification tag and id, and whether its
                        // messages are grouped.
                        App group = app.appMap.get(msg.getApp_code());
                        MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + group.getApp_code(), group.getId());
                        String where = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='" + group.getApp_code() + "'";
                        // For apps that are not grouped, only rows for this record are marked;
                        // otherwise every row of the app is.
                        if (!group.isMsgGroup() && msg.getRecord_id() != null) {
                            where += " and record_id=" + msg.getRecord_id();
                        }
                        String sql = "update msg set view_status = 1 where " + where;
                        DBHelper.executeSql(app.getApplicationContext(), sql, null);
                        MessageHelper.saveMsgGroup("app_msg", group.getApp_code(), group.isMsgGroup(), msg.getRecord_id(), null, null, msg.getName(), null, app);
                        BroadcastHelper.getInstance();
                        BroadcastHelper.sendNativeBroadcast(app.getApplicationContext(), "com.priberel.teacher.chatMsgView", "taskmsg");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    /**
     * Logs a file sent or received in this message's file history. This overload takes the details
     * from the discussion item, and the path overload takes them from the file on disk.
     */
    public void setFileRecord(String type, Discuss discuss) {
        File_record record = createFileRecordMsg();
        record.setType(type);
        record.setFile_path(discuss.getFile_path());
        record.setFile_size(discuss.getFile_size());
        record.setFile_name(discuss.getFile_name());
        recordDao.insert(record);
    }

    public void setFileRecord(String type, String filePath) {
        File file = new File(filePath);
        File_record record = createFileRecordMsg();
        record.setType(type);
        record.setFile_path(filePath);
        record.setFile_size(file.length());
        record.setFile_name(file.getName());
        recordDao.insert(record);
    }

    /**
     * Fills the common record fields: a new GUID id, the current user's org and user, this message
     * as the group with its title, and category "任信". Callers set the type and file details.
     */
    private File_record createFileRecordMsg() {
        File_record record = new File_record();
        record.setId(Utility.GetGUID());
        record.setOrg_id(app.getCurrentUser(false).getOrg_id());
        record.setUser_id(app.getCurrentUser(false).getUser_id());
        record.setOther_id(1);
        record.setGroup_id(msgId);
        record.setGroup_name(title);
        record.setCreate_time(new Date());
        record.setCategory("任信");
        return record;
    }


    /**
     * Handles broadcasts. App messages for this record either close the screen after a delete or
     * reload the status and discussions. Download events are ignored unless the progress dialog is
     * showing and the code matches fileCode.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.priberel.teacher.attachmentDownloadStart")) {
            } else if (action.equals("com.priberel.teacher.appMsg")) {
                String args = intent.getStringExtra("args");
                Msg msg = Utility.CreateGson().fromJson(args, Msg.class);
                // Only pushes for this message's record are handled; all others are ignored.
                if (msg.getApp_code().equals("taskmsg") && msg.getRecord_id() == msgId) {
                    if (msg.getApp_data_type().equals("delete")) {
                        App group = app.appMap.get(msg.getApp_code());
                        MessageHelper.cancelNotification(RenXinTemplateDetailActivity.this,
                                MessageHelper.NotificationTag_APPBASE + group.getApp_code(), group.getId());
                        Toast.makeText(RenXinTemplateDetailActivity.this, "此模板信息已被删除!", Toast.LENGTH_LONG).show();
                        goBack();
                    } else {
                        // A pushed update reloads discussions from page 1 without a dialog, and a
                        // "confirm" push also refreshes the finish time.
                        toPage = 0;
                        String confirm = "";
                        if (msg.getApp_data_type() != null && msg.getApp_data_type().equals("confirm")) {
                            confirm = "办结";
                        }
                        onRefreshUi(confirm);
                        getDiscussList(false, true);
                        isRefresh = true;
                        noticeIntoClear();
                    }
                }
            } else if (action.equals("com.priberel.teacher.attachmentDownloadProgress")) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    String args = intent.getStringExtra("args");
                    // Progress args are "code,percent", and the percent is parsed as a double and
                    // truncated, so "x,42.7" sets 42.
                    final String[] arrArgs = args.split(",");
                    String fileCode = arrArgs[0];
                    if (RenXinTemplateDetailActivity.this.fileCode != null && fileCode
                            .equals(RenXinTemplateDetailActivity.this.fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.setProgress(Double.valueOf(arrArgs[1]).intValue());
                            }
                        });
                    }
                }
            } else if (action.equals("com.priberel.teacher.attachmentDownloadFinish")) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    // Finish and failure events carry only the file code.
                    String fileCode = intent.getStringExtra("args");
                    if (RenXinTemplateDetailActivity.this.fileCode != null && fileCode.equals(RenXinTemplateDetailActivity.this.fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.dismiss();
                                String path = app.getCurrentUser(false).getCacheDir()
                                        + "taskmsg/voice/" + RenXinTemplateDetailActivity.this.fileCode
                                        + "/" + RenXinTemplateDetailActivity.this.fileCode + ".amr";
                                playAudioFile(path);
                                // fileCode is cleared after playback starts, so later events for
                                // the same download are ignored. The clip is then logged as a
                                // voice file record.
                                RenXinTemplateDetailActivity.this.fileCode = null;
                                setFileRecord("voice", path);
                            }
                        });
                    }
                }
            } else if (action.equals("com.priberel.teacher.attachmentDownloadFail")) {
                // On failure only the dialog closes and a toast appears; fileCode stays set.
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    String fileCode = intent.getStringExtra("args");
                    if (RenXinTemplateDetailActivity.this.fileCode != null && fileCode.equals(RenXinTemplateDetailActivity.this.fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.dismiss();
                                Toast.makeText(RenXinTemplateDetailActivity.this, "语音文件下载失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }
    }
}
