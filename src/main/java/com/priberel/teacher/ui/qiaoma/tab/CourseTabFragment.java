/*
 * Drives a teacher's course tab: it loads the teacher's classes and the next live session from the
 * server, connects the phone to a box and then reacts to the box's replies. Work starts from
 * clicks, activity results and tab selection. Server calls run on worker threads and post their UI
 * work back through the shared handler. Box replies arrive as broadcasts, and the Receiver picks
 * the next step from the shared flags isUpgrade, isLive and isLm, so those flags must be set
 * before a box connection is started. onCreateView must run first, because it creates the handler,
 * codeLists and the receiver that every later path uses.
 */
package com.priberel.teacher.ui.qiaoma.tab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseTabFragment;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.qiaoma.bean.BoxInfo;
import com.priberel.teacher.ui.qiaoma.bean.ClassInfo;
import com.priberel.teacher.ui.qiaoma.bean.LiveInfo;
import com.priberel.teacher.ui.qiaoma.bean.RtcBean;
import com.priberel.teacher.ui.qiaoma.bean.TeachLogInfo;
import com.priberel.teacher.ui.qiaoma.helper.QiaomaHelper;
import com.priberel.teacher.ui.qiaoma.helper.UmengHelper;
import com.priberel.teacher.ui.qiaoma.msg.Response;
import com.priberel.teacher.ui.qiaoma.msg.RetMsg;
import com.priberel.teacher.ui.qiaoma.rtc.AndWebClient;
import com.priberel.teacher.ui.qiaoma.rtc.RoomActivity;
import com.priberel.teacher.ui.qiaoma.server.BoxConnectMethod;
import com.priberel.teacher.ui.qiaoma.server.MsgUtil;
import com.priberel.teacher.ui.qiaoma.server.QmUploader;
import com.priberel.teacher.ui.qiaoma.ui.CurriculaListActivity;
import com.priberel.teacher.ui.qiaoma.ui.QmConnetActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DeviceHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.HttpUtil;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.MyToast;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.ShareUtil;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WifiHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps all connection, live and upgrade state in fields, because one flow is split across click
 * handlers, worker threads, broadcasts and activity results.
 */
public class CourseTabFragment extends BaseTabFragment {
    /**
     * Created on the main thread in onCreateView; worker threads and the timer touch views only by
     * posting through it, and onSelect treats null as "view not yet created".
     */
    private Handler handler;
    private MeansApplication app;
    /**
     * tv_class shows the class label that is sent to the box on registration; btn_live doubles as
     * state, since its text marks whether a live session is playing.
     */
    private TextView tv_class, tv_live, btn_live, btn_lm;
    /**
     * Countdown timer for the next live session; it is cancelled and nulled when the count reaches
     * zero or when fresh live info arrives, so at most one countdown runs.
     */
    private Timer timer;

    /**
     * Registered once through the hosting activity in initReceiver and unregistered in onDestroy.
     */
    public Receiver receiver;
    /**
     * Distinct class codes taught by the teacher, filled from getListClass; checkClass tests the
     * box's class type against it, and onSelect fetches again while it is empty.
     */
    private List<Integer> codeLists;
    private String kinder = "";//学校名称
    private int teacherId;//桑加老师id
    /**
     * Takes only the values 0 and 1: the first concectFail retries once and sets it to 1, the
     * second gives up; it is reset on each click and on success.
     */
    private int connectCount = 0;//连接失败的次数
    /**
     * When true, a successful box connection starts video playback instead of registration, and
     * boxPush messages are acted on.
     */
    private boolean isLive;//是否准备直播
    /**
     * When true, a successful box connection requests an RTC room token instead of registering.
     */
    private boolean isLm;//是否准备连麦
    /**
     * Set by a LogOutRet reply, so the delayed fallback in onActivityResult does not switch the
     * network a second time.
     */
    private boolean isLogout; // 是否主动退出盒子登录
    /**
     * Parsed from app.class_type_num in setClass_type and passed to CurriculaListActivity.
     */
    private int class_type;//老师的班型

    private LiveInfo liveInfo;
    private AndWebClient client;
    private RtcBean rtcBean;
    private SimpleDateFormat sdf;
    /**
     * Milliseconds left until the live session starts; each timer tick subtracts 1000 from it.
     */
    private long lastTime;//距离直播的时间

    /**
     * Sets context before any view exists; onCreateView later replaces it with the inflated view's
     * context.
     */
    public static CourseTabFragment newInstance(Context context) {
        CourseTabFragment fragment = new CourseTabFragment();
        fragment.context = context;
        return fragment;
    }

    /**
     * title feeds the activity title and the analytics event in onSelect.
     */
    public CourseTabFragment() {
        title = "课程";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course, null);
        // Must be the hosting TaskmsgActivity, because initReceiver, the Receiver and onSelect
        // cast it to that type.
        context = view.getContext();

        tv_class = (TextView) view.findViewById(R.id.tv_class);
        tv_live = (TextView) view.findViewById(R.id.tv_live);
        btn_live = (TextView) view.findViewById(R.id.btn_live);
        btn_lm = (TextView) view.findViewById(R.id.btn_lm);

        // Handler and list are created before initReceiver and onService, because the worker
        // thread started below posts through the handler and fills codeLists.
        handler = new Handler();
        codeLists = new ArrayList<>();
        app = getApp(context);
        initReceiver();
        // Assigned before any click can arrive, because onCourseClick vibrates before doing
        // anything else.
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Pattern used to parse the live start_time, for example "2024-01-01 09:30:00"; any other
        // format raises ParseException, which is caught and printed.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Loads the teacher's classes silently (isNotice false), so a failure shows nothing and
        // onSelect retries while codeLists is still empty.
        onService("sj_base/getListClass", false);
        return view;
    }

    /**
     * 直播倒计时
     */
    private void updateTime() {
        // Shows the remaining time at once, then a tick runs every 1000 ms starting one second
        // later; for example lastTime 2500 shows 1500, then 500, and on the third tick -500 swaps
        // the countdown for the buttons.
        tv_live.setText(liveInfo.getName() + "\n距离直播还有：" + Utility.getLastTime(lastTime));
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own thread, so each tick posts to the handler to change
                // views on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lastTime = lastTime - 1000;
                        if (lastTime > 0) {
                            tv_live.setText(liveInfo.getName() + "\n距离直播还有：" + Utility.getLastTime(lastTime));
                        } else {
                            // While live, the button keeps its current state text; the tag always
                            // stores the session name so that closing the live session can restore
                            // it.
                            if (!isLive) btn_live.setText(liveInfo.getName());
                            btn_live.setTag(liveInfo.getName());
                            btn_live.setVisibility(View.VISIBLE);
                            btn_lm.setVisibility(View.VISIBLE);
                            tv_live.setVisibility(View.GONE);
                            // Cancelling from inside the tick stops further ticks and clears the
                            // field, so updateTime can start a fresh timer later.
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Dispatches on the clicked view id after a 30 ms vibration; the start and live buttons share
     * one path that ends in either a direct box connection or a server check.
     */
    public void onCourseClick(View v) {
        mVibrator.vibrate(30);
        if (v.getId() == R.id.ll_class) {

        } else if (v.getId() == R.id.rl_start || v.getId() == R.id.btn_live) {
            // Resets the co-host flag and the retry counter, so a new attempt gets its one
            // concectFail retry again.
            isLm = false;
            connectCount = 0;
            if (v.getId() == R.id.btn_live) {
                String live_msg = btn_live.getText().toString();
                // The button text is the live state: while it reads "live in progress" or "close
                // live", a click stops playback on the box, restores the session name from the tag
                // and switches the network back after 500 ms.
                if (live_msg.equals("直播中") || live_msg.equals("关闭直播")) {
                    MsgUtil.videoPlay(context, "关闭", null, 0);
                    btn_live.setText(btn_live.getTag().toString());
                    isLive = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switchNet();
                        }
                    }, 500);
                    return;
                } else {
                    // Marks live mode before connecting, so the concectOK reply starts video
                    // playback with liveInfo's URL.
                    isLive = true;
                    UmengHelper.onEvent(context, "tab_course", "直播");

                    HashMap<String, String> maps = new HashMap<>();
                    maps.put("teacher", app.getCurrentUser(false).getName());
                    UmengHelper.onEvent(context, "live", maps);
                }
            } else {
                isLive = false;
                UmengHelper.onEvent(context, "tab_course", "我要上课");
            }
            // Live mode, or a missing saved SSID, connects straight away; otherwise a server check
            // through qm_box/getBySn runs first, and its result reaches connectBox through
            // checkClass.
            if (isLive || TextUtils.isEmpty(app.SSID)) {
                BoxConnectMethod.connectBox(context, handler, 1, true);
            } else {
                DialogHelper.dialogLoading(handler, context, "连接检查...");
                onService("qm_box/getBySn", true);
            }
        } else if (v.getId() == R.id.btn_lm) {
            // API level 18 is the minimum for co-hosting here; older devices only get an alert and
            // nothing else changes.
            if (Build.VERSION.SDK_INT < 18) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.AlertDialog(context, null, "您的手机系统版本过低不支持此功能,连麦功能要求安卓版本为4.3及以上");
                    }
                });
            } else {
                // Sets isLm and clears isLive before connecting, so concectOK asks for a room
                // token instead of playing video.
                isLm = true;
                isLive = false;
                BoxConnectMethod.connectBox(context, handler, 1, true);

                HashMap<String, String> maps = new HashMap<>();
                maps.put("teacher", app.getCurrentUser(false).getName());
                UmengHelper.onEvent(context, "lm", maps);
            }
        } else if (v.getId() == R.id.tv_live) {
            UmengHelper.onEvent(context, "y_appLive", "申请培训");
            // Opens the server's training application page in a web window.
            String url = app.getServerUrl() + "app/qiaoma/y_curricula/applLive.html";
            ApplicationHelper.openBlankWindow(context, url, "返回", "申请培训", true);
        } else if (v.getId() == R.id.tv_course) {
            String url = app.getServerUrl() + "app/qiaoma/y_curricula/index.html";
            // When a saved BoxInfo has a curricula list, it is passed to the lesson page as a
            // query parameter.
            BoxInfo boxInfo = BoxInfo.load(context);
            if (boxInfo != null && !TextUtils.isEmpty(boxInfo.getCurriculas())) {
                url += "?curriculas=" + boxInfo.getCurriculas();
            }
            Utility.DebugMsg(url);
            ApplicationHelper.openBlankWindow(context, url, "NOTITLE", "教案备课", true);

            UmengHelper.onEvent(context, "tab_course", "教案备课");
        }
    }

    /**
     * 启动连麦界面
     */
    private void startLm() {
        // Runs on onService's worker thread once rtcBean is parsed, so rtcBean and liveInfo must
        // already be set; it tells the box to start co-hosting with the teacher's name and the
        // live URL.
        MsgUtil.boxlm(context, "start", app.getCurrentUser(false).getName(), liveInfo.getUrl());

        Intent newIntent = new Intent(context, RoomActivity.class);
        newIntent.putExtra("ROOM_ID", "qmlive");
        newIntent.putExtra("ROOM_TOKEN", rtcBean.getToken());
        newIntent.putExtra("USER_ID", rtcBean.getUserId());
        newIntent.putExtra("LIVE_URL", liveInfo.getUrl());
        // Request code 1003 makes onActivityResult set isLive when the room closes with RESULT_OK.
        startActivityForResult(newIntent, 1003);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Joins through the AndWebClient signalling server and builds the client only when none
     * exists; lmRun is scheduled as a 30 s timeout that each join callback cancels.
     */
    private void startLm1() {
        if (client == null) {
            DialogHelper.dialogLoading(handler, context, "正在连麦中...");
            client = new AndWebClient(app.getSignalServer(), new AndWebClient.QmRtcListener() {
                @Override
                public void onServerOk() {
                    // Joining is only tried after the signalling server reports ready, using the
                    // room key and user id from rtcBean.
                    client.joinRoom(rtcBean.getRoomKey(), rtcBean.getUserId());
                }

                @Override
                public void onJoinOk() {
                    // Removing the timeout first keeps lmRun from closing the client after a
                    // successful join.
                    handler.removeCallbacks(lmRun);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoading();
                        }
                    });

                    Utility.DebugMsg("--------同意加入房间-----------");
                    MsgUtil.boxlm(context, "start", app.getCurrentUser(false).getName(), liveInfo.getUrl());

                    Intent newIntent = new Intent(context, RoomActivity.class);
                    newIntent.putExtra("ROOM_ID", "qmlive");
                    newIntent.putExtra("ROOM_TOKEN", rtcBean.getToken());
                    newIntent.putExtra("USER_ID", rtcBean.getUserId());
                    newIntent.putExtra("LIVE_URL", liveInfo.getUrl());
                    startActivityForResult(newIntent, 1003);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

                @Override
                public void onJoinFail(String err) {
                    handler.removeCallbacks(lmRun);
                    // An empty error means the host refused the request, so a fixed refusal
                    // message is shown; any other text is shown as it is.
                    if (TextUtils.isEmpty(err)) {
                        Utility.DebugMsg("--------拒绝加入房间-----------");
                        err = "您的连麦请求被拒绝";
                    } else {
                        Utility.DebugMsg("---------申请加入房间失败----------");
                    }
                    final String finalErr = err;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoading();
                            DialogHelper.AlertDialog(context, null, finalErr);
                        }
                    });
                    // Closing the client clears the field, so a later co-host attempt builds a new
                    // client.
                    onWebClose();
                }
            });
            handler.postDelayed(lmRun, 30000);
        }
    }

    /**
     * Timeout for startLm1: after 30 s without a join answer it closes the client and tells the
     * user the host is busy.
     */
    Runnable lmRun = new Runnable() {
        @Override
        public void run() {
            onWebClose();
            DialogHelper.dismissLoading();
            DialogHelper.AlertDialog(context, null, "主播在忙,请稍候尝试");
        }
    };

    /**
     * Exits and closes any open client, nulls it, then switches the network back after 500 ms,
     * even when no client existed.
     */
    private void onWebClose() {
        if (client != null) {
            client.onExit();
            client.onClose();
            client = null;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchNet();
            }
        }, 500);
    }

    /**
     * Posted to the main thread because it is called from onService's worker thread; parseInt
     * throws NumberFormatException when class_type_num is not an integer.
     */
    private void setClass_type() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                class_type = Integer.parseInt(app.class_type_num);
                tv_class.setText(Utility.getClassByType(app.class_type_num));
            }
        });
    }

    /**
     * Handles box replies and upload events; every branch is wrapped in one try, so malformed JSON
     * or missing fields are printed and dropped.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts are ignored unless TaskmsgActivity is on top; the context parameter
                // here hides the fragment's own field.
                if (!(app.getTopActivity() instanceof TaskmsgActivity)) return;
                String action = intent.getAction();
                String obj = intent.getStringExtra("args");

                if (action.equals("com.priberel.teacher.msgRet")) {
                    // Box replies are handled only while this tab is the current fragment, so
                    // other tabs' exchanges do not trigger this flow.
                    if (!(((TaskmsgActivity) context).getCurrentFragment(true) instanceof CourseTabFragment))
                        return;
                    Utility.DebugMsg("CourseTabFragment : " + obj);
                    DialogHelper.dismissLoading();
                    Gson gson = Utility.CreateGson();
                    // The reply is first read as a Response to get code and type; types that carry
                    // data are then parsed again from the same JSON as RetMsg.
                    Response response = gson.fromJson(obj, Response.class);
                    if (response.getCode() == 0) {
                        // After a successful connection a pending upgrade comes first, then live
                        // playback, then co-hosting, and otherwise registration with the class
                        // label, school name and teacher id.
                        if (response.getType().equals("concectOK")) {// 盒子连接成功
                            if (isUpgrade) {
                                uploadFile();
                                return;
                            }
                            connectCount = 0;
                            if (isLive) {
                                MsgUtil.videoPlay(context, "播放", "video", liveInfo.getUrl(), 0);
                            } else if (isLm) {
                                onService("rtc/getRoomToken", true);
                            } else {
                                MsgUtil.regsn(context, tv_class.getText().toString(), kinder, "0", "" + app.teacherId);
                            }
                        } else if (response.getType().equals("RegSNRet")) {// 发送用户信息,成功返回当前班级信息 ，教案等信息
                            RetMsg msg = gson.fromJson(obj, RetMsg.class);
                            // Stores the box token, SSID, box version, resource version and
                            // curricula, which the lesson page and the next getBySn request read
                            // back.
                            BoxInfo.save(context, new BoxInfo(app.QIAOMA_TOKEN, app.SSID, msg.getVersion(), app.resVersion, msg.getCurriculas()));
                            app.qmVersion = msg.getVersion();
                            TeachLogInfo.save(context, msg.getTeachLogList());// 记录上课日志信息

                            QiaomaHelper.getInstance(context).checkBoxFlash(msg.getFlashCode());

                            Intent newIntent = new Intent(context, CurriculaListActivity.class);
                            newIntent.putExtra("class_type", class_type);
                            // Request code 1001 makes onActivityResult log out of the box when the
                            // curricula list closes.
                            startActivityForResult(newIntent, 1001);
                        } else if (response.getType().equals("PlayerRet")) {
                            RetMsg msg = gson.fromJson(obj, RetMsg.class);
                            if (msg.getCmd().equals("play")) {
                                // Sets the text that onCourseClick and onBackKey read as "live in
                                // progress".
                                btn_live.setText("直播中");
                            }
                        } else if (response.getType().equals("LogOutRet")) {
                            RetMsg msg = gson.fromJson(obj, RetMsg.class);
                            TeachLogInfo.save(context, msg.getTeachLogList());
                            Utility.DebugMsg("已退出盒子登录");
                            // Tells the delayed check in onActivityResult that logout finished, so
                            // it skips its own network switch.
                            isLogout = true;

                            //重新连接WiFi
                            BoxConnectMethod.switchNet(context, handler);
                        }
                    } else {
                        if (response.getType().equals("concectFail")) {

                            // Example: the first failure finds 0, raises it to 1 and reconnects; a
                            // second failure finds 1 and gives up with a toast and a network
                            // switch.
                            if (connectCount == 0) {
                                connectCount++;
                                BoxConnectMethod.connectBox(context, handler, 1, true);
                            } else {
                                Toast.makeText(context, "连接失败，请检查热点是否正确", Toast.LENGTH_SHORT).show();
                                switchNet();
                            }
                        } else if (response.getType().equals("error")) {
                            Toast.makeText(context, response.getMessage(), Toast.LENGTH_SHORT).show();
                            switchNet();
                        } else if (response.getType().equals("boxPush")) {
                            // Push messages matter only during a live session; codes 10001, 10003
                            // and 10004 end it and restore the session name, 10002 switches the
                            // button to "close live", and every case shows the message.
                            if (!isLive) return;
                            if (response.getCode() == 10001 || response.getCode() == 10003 || response.getCode() == 10004) {
                                isLive = false;
                                if (btn_live.getTag() != null)
                                    btn_live.setText(btn_live.getTag().toString());
                                //直播，失败，网络断开
                                switchNet();
                            } else if (response.getCode() == 10002) {
                                btn_live.setText("关闭直播");
                            }
                            MyToast.showLong(response.getMessage());
                        }
                    }
                } else if (action.equals("com.priberel.teacher.fileUploadProgress")) {
                    // The second comma-separated field is the percentage; it is parsed as a double
                    // and truncated, so "x,42.7" sets the dialog to 42.
                    final String progress = obj.split(",")[1];
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (uploadDialog != null) {
                                uploadDialog.setProgress(Double.valueOf(progress).intValue());
                            }
                        }
                    });
                } else if (action.equals("com.priberel.teacher.fileUploadFinish")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Acts only while an upload dialog exists; it clears the upgrade flag,
                            // switches the network back and records the uploaded path and version.
                            if (uploadDialog != null) {
                                uploadDialog.dismiss();
                                uploadDialog = null;
                                isUpgrade = false;
                                switchNet();//上传完成切换网络

                                QiaomaHelper.getInstance(context).onUpdateBoxInfo(upgradePath, upgradeVersion);
                            }
                        }
                    });
                } else if (action.equals("com.priberel.teacher.fileUploadError")) {
                    // The second comma-separated field is the error text shown after the dialog
                    // closes.
                    final String err = obj.split(",")[1];
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (uploadDialog != null) {
                                uploadDialog.dismiss();
                                uploadDialog = null;
                                isUpgrade = false;
                                switchNet();
                                DialogHelper.AlertDialog(context, null, err);
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void initReceiver() {
        // The guard keeps repeated calls from registering the same receiver twice; onDestroy
        // unregisters it.
        if (receiver != null)
            return;
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.msgRet");                //接收消息广播
        filter.addAction("com.priberel.teacher.fileUploadProgress");    //上传进度
        filter.addAction("com.priberel.teacher.fileUploadFinish");      //上传完成
        filter.addAction("com.priberel.teacher.fileUploadError");       //上传失败

        ((TaskmsgActivity) context).registerReceiver(receiver, filter);
    }


    /***
     * 服务器访问
     *
     * @param serviceName
     */
    public void onService(final String serviceName, final boolean isNotice) {
        // On a Wi-Fi network whose name contains "Qiaoma_", getBySn skips the server when a class
        // type is already known and checks it from memory.
        if (DeviceHelper.GetNetState(context).equals("wifi")) {
            String ssid = WifiHelper.getWifiName(context);
            if (ssid != null && ssid.contains("Qiaoma_")) {
                if (serviceName.equals("qm_box/getBySn") && !TextUtils.isEmpty(app.class_type_num)) {
                    DialogHelper.dismissLoading();
                    checkClass();
                    return;
                }
            }
        }

        // The request runs off the main thread; every view change below is posted through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, Object> resMap;
                String errMsg = null;
                try {
                    HashMap<String, Object> map = ServerHelper.createArgsMap(getApp(context), true);
                    if (serviceName.equals("qm_box/getBySn")) {
                        // getBySn sends the box token plus the known app and resource versions, so
                        // the reply can carry newer version URLs.
                        map.put("sn", app.QIAOMA_TOKEN);
                        if (!TextUtils.isEmpty(app.qmVersion))
                            map.put("appVersion", app.qmVersion);

                        if (!TextUtils.isEmpty(app.resVersion))
                            map.put("resVersion", app.resVersion);
                    }
                    resMap = ServerHelper.RequestService("qiaoma", serviceName, map, getApp(context));
                    // A non-zero code is reported only for getBySn, with the server message or a
                    // fixed fallback; other services return silently, and the finally block still
                    // runs.
                    if (!resMap.get("code").toString().equals("0")) {
                        if (serviceName.equals("qm_box/getBySn")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissLoading();
                                    if (resMap.containsKey("message") && resMap.get("message") != null) {
                                        DialogHelper.AlertDialog(context, null, resMap.get("message").toString());
                                    } else {
                                        DialogHelper.AlertDialog(context, null, "盒子暂时不能连接");
                                    }
                                }
                            });
                        }
                        return;
                    }
                    Utility.DebugMsg("------服务获取成功--------");
                    try {
                        Gson gson = Utility.CreateGson();
                        if (serviceName.equals("sj_base/getListClass")) {
                            // The response map is turned back into JSON and parsed as ClassInfo to
                            // read typed fields.
                            ClassInfo classInfo = gson.fromJson(gson.toJson(resMap), ClassInfo.class);

                            app.teacherId = classInfo.getData().getTeacher_id();

                            if (!TextUtils.isEmpty(classInfo.getData().getTeacher_type())) {
                                app.teacherType = Integer.parseInt(classInfo.getData().getTeacher_type());
                            }

                            if (classInfo.getClassList() != null && classInfo.getClassList().size() > 0) {
                                // Collects distinct class codes; kinder takes the school name of
                                // the last new code, so codes [3, 3, 5] give [3, 5] with the
                                // school of the first entry for 5.
                                codeLists.clear();
                                for (ClassInfo.Info info : classInfo.getClassList()) {
                                    if (!codeLists.contains(info.getClass_code())) {
                                        codeLists.add(info.getClass_code());
                                        kinder = info.getSchool_name();
                                    }
                                }
                            }
                        } else if (serviceName.equals("rtc/getRoomToken")) {
                            // The token is parsed here on the worker thread before startLm uses
                            // it.
                            rtcBean = gson.fromJson(gson.toJson(resMap), RtcBean.class);
                            startLm();
                        } else if (serviceName.equals("qm_box/getBySn")) {
                            HashMap<String, Object> boxMap = (HashMap<String, Object>) resMap.get("box");
                            // The box's class type goes into the app and into shared preferences
                            // under QIAOMA_BOX.
                            app.class_type_num = boxMap.get("class_type_num").toString();
                            ShareUtil.putString(context, "QIAOMA_BOX", app.class_type_num);

                            // An app upgrade takes priority over a resource upgrade; only when
                            // neither is offered do the class label and class check run.
                            if (resMap.containsKey("appVersionUrl") && resMap.containsKey("newAppVersion")) {
                                final String appVersionUrl = resMap.get("appVersionUrl").toString();
                                upgradeVersion = resMap.get("newAppVersion").toString();
                                // An existing APK at this path is uploaded without a size check,
                                // while the resource zip below must match resVersionSize exactly.
                                upgradePath = app.getCurrentUser(false).getCacheDir() + "安装包/box" + upgradeVersion + ".apk";

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        File file = new File(upgradePath);
                                        if (file.exists()) {
                                            //升级文件已存在，连接盒子后上传
                                            isUpgrade = true;
                                            BoxConnectMethod.connectBox(context, handler, 1, true);
                                        } else {
                                            try {
                                                file.getParentFile().mkdirs();
                                                // An empty file and its folders are created before
                                                // downloading into the same path; downloadFile
                                                // deletes it again on failure.
                                                file.createNewFile();
                                                downloadFile(appVersionUrl);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            } else {
                                if (resMap.containsKey("resVersionUrl") && resMap.containsKey("resVersionSize")) {
                                    final String resVersionUrl = resMap.get("resVersionUrl").toString();
                                    final long resVersionSize = Long.parseLong(resMap.get("resVersionSize").toString());
                                    upgradeVersion = resMap.get("newResVersion").toString();

                                    upgradePath = app.getCurrentUser(false).getCacheDir() + "安装包/resversion/" + upgradeVersion + ".zip";
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            File file = new File(upgradePath);
                                            if (file.exists() && file.length() == resVersionSize) {
                                                //升级文件已存在，连接盒子后上传
                                                isUpgrade = true;
                                                BoxConnectMethod.connectBox(context, handler, 1, true);
                                            } else {
                                                try {
                                                    file.getParentFile().mkdirs();
                                                    file.createNewFile();
                                                    downloadFile(resVersionUrl);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    setClass_type();

                                    checkClass();
                                }
                            }
                        } else {
                            // Any other service, in this code qm_live/getLive, lands here; the old
                            // countdown is stopped first so two timers never run.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                    }
                                    if (resMap.containsKey("live") && resMap.get("live") != null) {
                                        String json = gson.toJson(resMap.get("live"));
                                        liveInfo = gson.fromJson(json, LiveInfo.class);

                                        if (!TextUtils.isEmpty(liveInfo.getUrl())) {
                                            try {
                                                Date date = sdf.parse(liveInfo.getStart_time());
                                                // Time left to start; for example a start 90 s ahead
                                                // gives 90000 and starts the countdown, while any
                                                // value up to 0 shows the live and co-host buttons
                                                // at once.
                                                lastTime = date.getTime() - System.currentTimeMillis();
                                                if (lastTime <= 0) {
                                                    if (!isLive) btn_live.setText(liveInfo.getName());
                                                    btn_live.setTag(liveInfo.getName());
                                                    btn_live.setVisibility(View.VISIBLE);
                                                    btn_lm.setVisibility(View.VISIBLE);
                                                    tv_live.setVisibility(View.GONE);
                                                } else {
                                                    tv_live.setVisibility(View.VISIBLE);
                                                    btn_live.setVisibility(View.GONE);
                                                    btn_lm.setVisibility(View.GONE);
                                                    updateTime();
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // With no live URL, or no live entry at all, the
                                            // apply-for-training link is shown instead of the
                                            // buttons.
                                            tv_live.setText("申请培训");
                                            tv_live.setVisibility(View.VISIBLE);
                                            btn_live.setVisibility(View.GONE);
                                            btn_lm.setVisibility(View.GONE);
                                        }
                                    } else {
                                        tv_live.setText("申请培训");
                                        tv_live.setVisibility(View.VISIBLE);
                                        btn_live.setVisibility(View.GONE);
                                        btn_lm.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        // Parse errors in the result are only printed and set no errMsg, so the
                        // user sees nothing.
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    // Request failures keep their message for the finally block.
                    errMsg = ex.getMessage();
                } finally {
                    final String finalErr = errMsg;
                    // Always posts, but shows an error only when isNotice is set and a message
                    // exists; a failed room token also switches the network back.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isNotice && !TextUtils.isEmpty(finalErr)) {
                                DialogHelper.dismissLoading();
                                if (serviceName.equals("rtc/getRoomToken")) {
                                    MyToast.showLong("连麦失败,请检查盒子网络是否连接");
                                    switchNet();
                                } else {
                                    Toast.makeText(context, finalErr, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 检查盒子班型与老师班型是否匹配
     */
    private void checkClass() {
        // Teacher type 0 skips the class check; otherwise the box's class type must be one of the
        // teacher's codes, and nothing is done while codeLists is empty.
        if (app.teacherType == 0) {
            BoxConnectMethod.connectBox(context, handler, 1, true);
        } else {
            if (codeLists != null && codeLists.size() > 0) {
                // Example: class_type_num "2" with codes [1, 2] connects; with [1, 3] the mismatch
                // dialog is shown.
                if (codeLists.contains(Integer.parseInt(app.class_type_num))) {
                    BoxConnectMethod.connectBox(context, handler, 1, true);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoading();
                            // A mismatch forgets the saved box key, token and SSID, so the "scan
                            // again" choice starts a fresh connection.
                            ShareUtil.remove(context, "QIAOMA_KEY");
                            app.QIAOMA_TOKEN = null;
                            app.SSID = null;
                            String err = "当前盒子是" + Utility.getClassByType(app.class_type_num) + "盒子,与老师班型不匹配!";
                            DialogHelper dialogHelper = new DialogHelper("重新扫码", "取消");
                            dialogHelper.AlertDialog(context, err, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BoxConnectMethod.connectBox(context, handler, 1, true);
                                }
                            }, null);
                        }
                    });
                }
            }
        }
    }


    private Vibrator mVibrator;
    /**
     * Set once an upgrade file is on disk; the next concectOK uploads it, and finish, error or
     * cancel clears it.
     */
    private boolean isUpgrade;
    private ProgressDialog downloadDialog, uploadDialog;
    /**
     * upgradeVersion and upgradePath are set by getBySn and read by downloadFile, uploadFile and
     * the upload-finish broadcast.
     */
    private String upgradeVersion;
    private String upgradePath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK results are handled; cancelled screens change no state.
        if (resultCode == Activity.RESULT_OK) {
            // Both the bar scanner and the menu's scan screen (1002) deliver the scanned text
            // under "value".
            if (requestCode == MediaHelper.ActivityRequestCode.BarScanner.value() || requestCode == 1002) {
                // 二维码已获取
                String result = intent.getStringExtra("value");
                Utility.DebugMsg("扫码：" + result);

                if (!TextUtils.isEmpty(result)) {
                    QiaomaHelper helper = new QiaomaHelper(context);
                    // When the scan is accepted, request 1002 only clears class_type_num, so the
                    // next getBySn asks the server instead of using the cached class.
                    if (helper.onSweepCodeResult(result)) {
                        if (requestCode == 1002) {
                            app.class_type_num = null;
                        } else {
                            // Outside live and co-host modes the scan is checked with the server
                            // first; in those modes it connects directly.
                            if (!isLive && !isLm) {
                                DialogHelper.dialogLoading(handler, context, "连接检查...");
                                onService("qm_box/getBySn", true);
                            } else {
                                BoxConnectMethod.connectBox(context, handler, 1, true);
                            }
                        }
                    }
                }
            } else if (requestCode == 1001) {
                // Cleared before logout so the check at 1000 ms sees whether a LogOutRet arrived.
                isLogout = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MsgUtil.logout(context);
                    }
                }, 500);

                // If the box has not confirmed logout after 1 s, the network is switched anyway;
                // LogOutRet switches it itself.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isLogout) BoxConnectMethod.switchNet(context, handler);
                    }
                }, 1000);
            } else if (requestCode == 1003) {
                // Returning from the co-host room marks live mode, so later boxPush messages are
                // acted on.
                isLive = true;
            }
        }
    }


    private void switchNet() {
        BoxConnectMethod.switchNet(context, handler);
    }

    /**
     * 下载文件
     *
     * @param url
     */
    private void downloadFile(final String url) {
        // Shows a loading dialog on the main thread, then downloads on a worker thread into
        // upgradePath.
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogHelper.dialogLoading(handler, context, "正在下载升级文件...");
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(upgradePath);
                try {
                    final HttpUtil httpUtil = new HttpUtil();
                    HashMap<String, Object> resMap = httpUtil.downloadFromUrl(url, upgradePath, new HttpUtil.HttpFileListener() {
                        @Override
                        public void onStart() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissLoading();
                                    DialogHelper helper = new DialogHelper(context);
                                    // Replaces the loading dialog with a progress dialog; its
                                    // cancel button sets isCancel on this download's HttpUtil.
                                    downloadDialog = helper.uploadDialog("正在下载升级文件...", "", true, new DialogHelper.OnProgressDialogListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            httpUtil.isCancel = true;
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (downloadDialog != null) {
                                        downloadDialog.dismiss();
                                        downloadDialog = null;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onProgress(final String progress) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (downloadDialog != null) {
                                        // Progress arrives as text; it is parsed as a double and
                                        // truncated, so "37.5" shows 37.
                                        downloadDialog.setProgress(Double.valueOf(progress).intValue());
                                    }
                                }
                            });
                        }
                    });
                    // After a successful download the upgrade flag is set and the box connection
                    // started; the upload itself starts when concectOK arrives.
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissLoading();
                                isUpgrade = true;

                                BoxConnectMethod.connectBox(context, handler, 1, true);
                            }
                        });
                    } else {
                        // A failure carrying a message becomes an exception, so the catch below
                        // shows it and deletes the partial file; a failure without a message does
                        // nothing.
                        if (resMap.containsKey("message")) {
                            throw new Exception(resMap.get("message").toString());
                        }
                    }
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            DialogHelper.dismissLoading();
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            if (file.exists()) file.delete();
                        }
                    });
                }
            }
        }).start();
    }

    private void uploadFile() {
        final File file = new File(upgradePath);
        // The uploader is built from the application, path and version; progress, finish and error
        // come back as broadcasts handled by Receiver.
        final QmUploader uploader = new QmUploader(app, upgradePath, upgradeVersion);
        DialogHelper helper = new DialogHelper(context);
        String msg = "正在通过手机升级盒子版本";
        // The dialog text tells an app upgrade from a resource upgrade by the resversion folder in
        // the path.
        if (upgradePath.contains("安装包/resversion/")) msg = "正在通过手机升级盒子资源文件";

        uploadDialog = helper.uploadDialog(file.getName(), msg, true, new DialogHelper.OnProgressDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling stops the uploader, clears the flag and switches the network back, so
                // the next concectOK runs the normal flow.
                dialog.cancel();
                uploader.cancel();
                isUpgrade = false;
                switchNet();
            }
        });
        uploader.start();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters through context, the same activity the receiver was registered on in
        // initReceiver.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }


    @Override
    public void onSelect() {
        // Builds the tab's menu with one scan entry that opens QmConnetActivity with request 1002.
        ArrayList<Map<String, Object>> menu = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        map.put("img", R.drawable.qiaoma_scan);
        map.put("text", "扫码");
        map.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(context, QmConnetActivity.class);
                startActivityForResult(newIntent, 1002);
            }
        });
        menu.add(map);
        ((TaskmsgActivity) context).createMoreMenu(menu);
        ((TaskmsgActivity) context).changeTitle(title);
        ((TaskmsgActivity) context).changeLeftIcon(false);

        // Live info is fetched only after onCreateView has created the handler; before that the
        // fetch is skipped.
        if (handler != null) {
            onService("qm_live/getLive", false);
        }

        // Retries the class list while it is empty; before onCreateView codeLists is null, so this
        // is skipped as well.
        if (codeLists != null && codeLists.size() == 0) {
            onService("sj_base/getListClass", false);
        }

        UmengHelper.onEvent(context, "tab", title);
    }

    private long lastClickTime = 0;

    /**
     * Returns false when called within 200 ms of the previous call; the time is stored even on
     * rejected calls, so calls at 0, 150 and 400 ms give true, false, true.
     */
    public boolean isFastClick() {
        long time = System.currentTimeMillis();
        boolean canClick = true;
        if (time - lastClickTime >= 200) {

        } else {
            canClick = false;
            Utility.DebugMsg("------------点击速度过快-------------");
        }
        lastClickTime = time;
        return canClick;
    }

    @Override
    public void onBackKey(int keyCode) {
        // Volume keys are passed to the box only while the live button is visible and reads as
        // live, and each press is throttled by isFastClick.
        if (btn_live.getVisibility() == View.VISIBLE) {
            String live_msg = btn_live.getText().toString();
            if (live_msg.equals("直播中") || live_msg.equals("关闭直播")) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (isFastClick()) MsgUtil.volume(context, "up");
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (isFastClick()) MsgUtil.volume(context, "down");
                }
            }
        }
    }
}
