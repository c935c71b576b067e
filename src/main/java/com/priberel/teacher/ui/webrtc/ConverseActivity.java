/*
 * Runs the screen for a one-to-one voice or video call over a WebRTC client. It either attaches to
 * a session that is already alive or opens a new signaling connection. A caller creates the room
 * and pub ids and sends a "call"; a receiver sends "join" when the user taps answer. SDP and ICE
 * data from the client callbacks are wrapped as JSON and sent back through the client on the
 * handler, while call invitations, quits, switches and busy replies travel as chat messages
 * through callMsg and arrive through the Receiver. Every path that ends the call goes through
 * goback, which rewrites the stored chat message and closes the screen. The button labels double
 * as state: click handlers branch on the text currently shown.
 */
package com.priberel.teacher.ui.webrtc;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.im.messages.ChatMsg;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DeviceHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.ServiceHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.util.HashMap;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * 音视频会话界面
 */
public class ConverseActivity extends BaseActivity implements AndroidWebRtcClient.RtcListener {

    private GLSurfaceView glsf;
    private RelativeLayout background;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    // 小页面大小位置
    private static final int WIDTH = 100;
    private static final int HEIGHT = 100;
    /**
     * SMALL_* and the X/Y values are percentages of the GL view, as VideoRendererGui.create takes
     * them, so the local preview covers 25% x 25% placed 72% across and 3% down. setSwitchView
     * scales the same numbers to pixels for its tap target.
     */
    private static final int SMALL_WIDTH = 25;
    private static final int SMALL_HEIGHT = 25;

    private static final int X = 0;
    private static final int Y = 0;
    private static final int SMALL_X = 72;
    private static final int SMALL_Y = 3;

    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String AUDIO_CODEC_OPUS = "opus";

    private String socketAddress;
    private VideoRenderer.Callbacks localRender, remoteRender;
    private MediaStream locMs, mediaStream;
    private VideoRenderer locVr, remoteVr;
    /**
     * MUTE is 1 while the microphone track is disabled. HF is 1 while the speakerphone is on.
     * CHANGE is 1 while the two video streams are swapped between the full-screen and small
     * renderers. CAMERA is 1 while the local video track is enabled. MUTE and HF are mirrored into
     * the client so that a screen reattaching to a live session can restore them.
     */
    private int MUTE = 0;
    private int HF = 0;
    private int CHANGE = 0;
    private int CAMERA = 1;

    private AndroidWebRtcClient client;
    private Handler handler;
    private ConverseActivity.Receiver receiver = null;
    /**
     * room and pub identify the current call. Incoming quit and switch messages are acted on only
     * when both ids match.
     */
    private String room, pub;
    private int otherId, serverId, thirdId;
    private String sendId, groupType;
    private String type;
    /**
     * isNewCall is true while this call is being ended to accept another one; goback then keeps
     * the activity open instead of finishing it.
     */
    private boolean isReceiver, isNewCall;
    /**
     * isConnected becomes true on ICE CONNECTED, on attaching to a live session, and in goback.
     * isExit decides whether onDestroy tears down the client and MediaService.
     */
    private boolean isConnected, isExit;
    private boolean isInsertEar, isBloothEar;

    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;

    private ImageView photo, suspend;
    private TextView tv_recName, tv_label, tv_notice, tv_alarm;
    private LinearLayout ll_left, ll_middle, ll_right, ll_waitting;
    private TextView tv_left, tv_middle, tv_right, tv_cancel;
    private ImageView icon_left, icon_middle, icon_right;
    private FrameLayout audio_background;

    private AlertDialog dialog;
    private SoundPool mSoundPool;
    private HashMap<Integer, Integer> soundID = new HashMap<Integer, Integer>();
    /**
     * Holds the SoundPool stream id returned by play, or -1 when nothing is playing.
     */
    private int sound = -1;
    private Vibrator mVibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before the intent is read, because the receiver branch below
        // immediately sets labels and icons on them.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_converse);
        // 初始化
        initViews();
        // 启动服务
        ServiceHelper.startMediaService(this);

        // 初始化数据
        Intent intent = getIntent();
        otherId = intent.getIntExtra("otherId", 0);
        type = intent.getStringExtra("type");
        groupType = intent.getStringExtra("groupType");
        isReceiver = intent.getBooleanExtra("isReceiver", false);
        isExit = intent.getBooleanExtra("isQuit", false);
        // A receiver gets room, pub and the server message id from the invitation. A caller gets
        // only the local message id (sendId), and its room and pub are generated later in
        // onServerOk.
        if (isReceiver) {
            room = intent.getStringExtra("room");
            pub = intent.getStringExtra("pub");
            serverId = intent.getIntExtra("serverId", 0);

            // 设置显示文字内容
            tv_label.setText("邀请你进行"+type+"聊天...");
            // An incoming voice call hides the left button and turns the right button into "接听"
            // (answer), which onRightClick turns into a join. An incoming video call offers
            // switching to voice on the left.
            if(type.equals("语音")){
                ll_left.setVisibility(View.GONE);
                tv_cancel.setText("挂断");
                tv_right.setText("接听");
                icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
            }else if(type.equals("视频")){
                tv_left.setText("切到语音聊天");
                icon_left.setImageResource(R.drawable.audio);
                tv_left.setTextColor(Color.parseColor("#ffffff"));
                tv_cancel.setText("挂断");
                tv_right.setText("接听");
                icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
            }
        } else {
            sendId = intent.getStringExtra("sendId");
            tv_label.setText("正在等待对方接受邀请...");
        }
        // app.isCall stays true until goback finishes the screen.
        app.isCall = true;
        // 照片显示
        initPhoto();
        // 获取广播接收器
        initReceiver();
        // 信令服务器地址
        socketAddress = app.getSignalServer();
        // The Handler is created on the main thread, so every handler.post in this class runs its
        // UI and client work there, including posts made from WebRTC callbacks and from background
        // threads.
        handler = new Handler();

        // 设置视频显示view
        glsf.setPreserveEGLContextOnPause(true);
        glsf.setKeepScreenOn(true);
        // The GL view must be given to VideoRendererGui before any renderer is created on it.
        // remoteRender fills the whole view, and localRender is the small mirrored preview.
        VideoRendererGui.setView(glsf, null);
        remoteRender = VideoRendererGui.create(X, Y, WIDTH, HEIGHT, scalingType, false);
        localRender = VideoRendererGui.create(SMALL_X, SMALL_Y, SMALL_WIDTH, SMALL_HEIGHT, scalingType, true);
        // 显示界面
        try{
            // Exceptions from attaching to a live session are only printed, leaving the screen in
            // its waiting state.
            showNativeWindow();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(type.equals("视频")){
            setSpeaker(true);
        }
    }

    /**
     * 显示NativeWindow
     */
    private void showNativeWindow() throws Exception {
        // When the client reports a live session, this screen reattaches to it instead of
        // connecting: it reads pub and room back from the client and rebinds the video tracks to
        // its own renderers. The old VideoRenderer objects are bound to the previous view's
        // callbacks, so they are removed and replaced with new ones wrapping this activity's
        // localRender and remoteRender. For a voice call, the mute and hands-free state are read
        // back from the client so that onAudioUi shows the right icons.
        if(AndroidWebRtcClient.isWebRtcAlive()){
            isConnected = true;
            // 连接服务器
            client = new AndroidWebRtcClient(this);
            suspend.setVisibility(View.VISIBLE);
            pub = client.getPub();
            room = client.getRoom();
            // 显示视频
            if (type.equals("视频")) {
                // 创建视频流
                locVr = client.getLocVr();
                remoteVr = client.getRemoteVr();
                locMs = client.getLocalMS();
                mediaStream = client.getRemoteMs();
                // 移除
                mediaStream.videoTracks.get(0).removeRenderer(remoteVr);
                locMs.videoTracks.get(0).removeRenderer(locVr);
                // 重新创建
                remoteVr = new VideoRenderer(remoteRender);
                locVr = new VideoRenderer(localRender);
                // 添加
                mediaStream.videoTracks.get(0).addRenderer(remoteVr);
                locMs.videoTracks.get(0).addRenderer(locVr);
                // 开启视频流
                client.onResume();

                setSwitchView();
                audio_background.setVisibility(View.GONE);
                tv_left.setText("切到语音聊天");
                tv_cancel.setText("挂断");
                tv_right.setText("转换摄像头");
                icon_left.setImageResource(R.drawable.audio);
                icon_right.setImageResource(R.drawable.change_camera);
                ll_left.setVisibility(View.VISIBLE);
                ll_right.setVisibility(View.VISIBLE);
                ll_waitting.setVisibility(View.GONE);
            }else{
                // 显示语音
                MUTE = client.getMUTE();
                HF = client.getHF();
                onAudioUi(null);
            }
            // When the activity was started with "isQuit", it reattaches and then ends the call 1
            // s later through the same path as a remote quit.
            if(isExit){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onQuit(null, 0);
                    }
                }, 1000);
            }
        } else {
            connect();
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        // 窗口实例化
        background = (RelativeLayout) findViewById(R.id.background);
        glsf = (GLSurfaceView) findViewById(R.id.glview_call);
        audio_background = (FrameLayout) findViewById(R.id.audio_background);
        ll_waitting = (LinearLayout) findViewById(R.id.ll_waitting);
        photo = (ImageView) findViewById(R.id.photo);
        suspend = (ImageView) findViewById(R.id.suspend);
        tv_recName = (TextView) findViewById(R.id.tv_recName);
        tv_label = (TextView) findViewById(R.id.tv_label);
        tv_notice = (TextView) findViewById(R.id.tv_notice);
        tv_alarm = (TextView) findViewById(R.id.tv_alarm);

        ll_left = (LinearLayout) findViewById(R.id.ll_left);
        ll_middle = (LinearLayout) findViewById(R.id.ll_middle);
        ll_right = (LinearLayout) findViewById(R.id.ll_right);

        tv_left = (TextView) findViewById(R.id.tv_left);
        tv_middle = (TextView) findViewById(R.id.tv_middle);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);

        icon_left = (ImageView) findViewById(R.id.icon_left);
        icon_middle = (ImageView) findViewById(R.id.icon_middle);
        icon_right = (ImageView) findViewById(R.id.icon_right);
    }

    /**
     * 加载头像
     */
    private void initPhoto(){
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true) // 指定该tiles是否需要被缓存至内存
                .cacheOnDisk(false) // 指定该tiles是否需要被缓存至硬盘
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_userHead);

        // 显示文字
        if(type.equals("语音") || type.equals("视频")){
            imageLoader.displayImage(UserHelper.getUserHeadPath(otherId, app), photo, defaultDisplayImageOptions);
            tv_recName.setText(UserHelper.getUserNameById(otherId, this, ""));

            if(type.equals("视频") && !isReceiver){
                tv_left.setText("切到语音聊天");
                icon_left.setImageResource(R.drawable.audio);
                ll_right.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 连接服务器
     */
    private void connect() {
        // A new client is created with the current display size and the VP9 and opus codec names,
        // and it connects to the signaling server address read in onCreate.
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        PeerConnectionParameters params = new PeerConnectionParameters(
                true, false, displaySize.x, displaySize.y, 30, 1, VIDEO_CODEC_VP9, true, 1, AUDIO_CODEC_OPUS, true);

        client = new AndroidWebRtcClient(this, socketAddress, params);
        // No-answer timeout: if a caller is still not connected 30 s later, the call is cancelled.
        // goback sets isConnected, so this does nothing once the call has ended by any other
        // route.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isConnected && !isReceiver){
                    tv_label.setText("无人接听");
                    onCancelClick(null);
                }
            }
        }, 30000);
    }

    /**
     * 初始化广播接收器
     */
    private void initReceiver() {
        receiver = new ConverseActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.chatMsgCallQuit");
        filter.addAction("com.priberel.teacher.push.loginOther");
        // The flag-taking registerReceiver overload exists from API 33 (TIRAMISU). Not exporting
        // the receiver limits it to broadcasts from this app. Older versions use the plain form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * 内部类广播接收器
     */
    public class Receiver extends BroadcastReceiver {
        /**
         * The "content" extra is a ChatMsg whose own content is a CallBean JSON, so it is parsed
         * twice. "args" picks the case: quit ends this call; switch means the other side moved to
         * voice; call_busy means a third user called during this call and is auto-refused; busy
         * means the callee is in another call.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String stringIntent = intent.getAction();
            if (stringIntent.equals("com.priberel.teacher.chatMsgCallQuit")) {
                Gson gson = Utility.CreateGson();
                ChatMsg msg = gson.fromJson(intent.getStringExtra("content"), ChatMsg.class);
                CallBean callBean = gson.fromJson(msg.getContent(), CallBean.class);
                String args = intent.getStringExtra("args");
                if (args.equals("quit")) {
                    if (callBean.getPub().equals(pub) && callBean.getRoom().equals(room)) {
                        onQuit(null, 0);
                    }
                } else if(args.equals("switch")){
                    if (callBean.getPub().equals(pub) && callBean.getRoom().equals(room)) {
                        showToast("已切换到语音通话");
                        // The peer switched to voice, so the local state follows. An unconnected
                        // receiver gets the answer/hang-up layout, an unconnected caller gets the
                        // voice controls with a "取消" (cancel) button, and a connected call gets
                        // the normal voice controls. The camera track is then disabled.
                        type = "语音";
                        if(client != null){
                            client.setType(type);
                        }
                        imageLoader.displayImage(UserHelper.getUserHeadPath(otherId, app), photo, defaultDisplayImageOptions);
                        tv_recName.setText(UserHelper.getUserNameById(otherId, ConverseActivity.this, ""));
                        if(!isConnected){
                            if(isReceiver){
                                audio_background.setVisibility(View.VISIBLE);
                                tv_label.setText("邀请你进行"+type+"聊天...");
                                ll_left.setVisibility(View.GONE);
                                tv_cancel.setText("挂断");
                                tv_right.setText("接听");
                                icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
                            }else{
                                onAudioUi("取消");
                            }
                        }else{
                            onAudioUi(null);
                        }
                        setCamera(false);
                    }
                } else if (args.equals("call_busy")) {
                    // The third user's invitation is answered with a "busy" chat message to its
                    // sender. The message with that id is stored as "[voice/video call] cancelled
                    // by other side". The local type shadows the field, so this call's own type is
                    // untouched.
                    thirdId = msg.getId();
                    callMsg("busy", msg.getSenderId(), callBean.getPub(), callBean.getRoom());
                    String type;
                    if (callBean.getAppDataType().equals("call_audio")) {
                        type = "语音";
                    } else {
                        type = "视频";
                    }
                    try {
                        updateMsg(thirdId, null, "call_busy", "[" + type + "通话] 对方已取消");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showToast(msg.getSenderName() + "对你发起了" + type + "通话邀请");
                    showToast("对方已取消");
                } else if (args.equals("busy")) {
                    showToast("对方正在忙");
                    isExit = true;
                    // ConverseActivity.this.type is written explicitly because the call_busy
                    // branch declares a local variable with the same name.
                    goback("[" + ConverseActivity.this.type + "通话] 对方忙线中");
                }
            } else if (stringIntent.equals("com.priberel.teacher.push.loginOther")) {
                onCancelClick(null);
            }
        }
    }

    /**
     * 向服务器发送数据
     *
     * @param event  事件类型
     * @param data   数据内容
     * @param object 附带的SDP或ICE对象
     */
    private void onSend(String event, String data, Object object) {
        // Builds the signaling JSON {event, data}. The room is always sent. When data is null
        // (used for quit), only the room is sent. "call" and "join" also carry pub and the client
        // type. Every non-null data sets the sender id, and "sdp" and "candidate" also set the
        // target id and the object, e.g. onSend("offer", "sdp", sd). Sending is posted to the main
        // thread. Nothing is sent if no client exists.
        if (client != null) {
            WebRtcBean webRtcBean = new WebRtcBean();
            webRtcBean.setEvent(event);
            DataBean dataBean = new DataBean();
            dataBean.setRoom(room);
            if (data != null) {
                if (data.equals("call") || data.equals("join")) {
                    dataBean.setPub(pub);
                    dataBean.setClientType("android");
                }
                dataBean.setFuid(app.getCurrentUser(false).getUser_id().toString());
                if (data.equals("sdp")) {
                    dataBean.setTuid(otherId + "");
                    dataBean.setSdp((SessionDescription) object);
                } else if (data.equals("candidate")) {
                    dataBean.setTuid(otherId + "");
                    dataBean.setCandidate((IceCandidate) object);
                }
            }
            webRtcBean.setData(dataBean);
            final String json = Utility.CreateGson().toJson(webRtcBean);
            Utility.DebugMsg(json);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    client.onSend(json);
                }
            });
        }
    }

    // 点击事件
    public void onCancelClick(View view) {
        // Once connected, the peer is told through the signaling server. Before that, the only
        // channel is a "quit" chat message carrying this call's pub and room, which the other
        // side's Receiver matches.
        if(isConnected){
            onSend("quit", null, null);
        }else {
            callMsg("quit", otherId, pub, room);
        }
        String s = "";
        // While accepting a new call, isExit stays false, so the client and MediaService survive
        // for the next call.
        if(isNewCall){
            s = "结束当前通话,开启新的通话";
        }else{
            isExit = true;
            s = "通话已取消";
        }
        showToast(s);
        // The stored message reads "[type通话] 已拒绝" (rejected) for a receiver and "已取消" (cancelled)
        // for a caller.
        if(isReceiver){
            s = "已拒绝";
        }else{
            s = "已取消";
        }
        goback("["+type+"通话] "+s);
    }

    public void onLeftClick(View view){
        String s = tv_left.getText().toString();
        // The action depends on the label currently shown. "静音" (mute) toggles MUTE; MUTE 1
        // disables the microphone track. "切到语音聊天" (switch to voice) changes the call type locally,
        // tells the peer with a "switch" chat message and disables the camera.
        if (s.equals("静音")) {
            if(MUTE == 0){
                MUTE = 1;
                icon_left.setImageResource(R.drawable.mute_sel);
                tv_left.setTextColor(Color.parseColor("#0081ff"));
                this.setMute(false);
            }else{
                MUTE = 0;
                icon_left.setImageResource(R.drawable.mute);
                tv_left.setTextColor(Color.parseColor("#ffffff"));
                this.setMute(true);
            }
        }else if(s.equals("切到语音聊天")){
            if(client != null){
                icon_left.setImageResource(R.drawable.audio_sel);
                tv_left.setTextColor(Color.parseColor("#0081ff"));
                type = "语音";
                client.setType(type);
                callMsg("switch", otherId, pub, room);
                // An unanswered incoming call keeps its answer/hang-up buttons. Every other case
                // gets the voice control layout.
                if(!isConnected && isReceiver){
                    audio_background.setVisibility(View.VISIBLE);
                    tv_label.setText("邀请你进行"+type+"聊天...");
                    ll_left.setVisibility(View.GONE);
                    tv_cancel.setText("挂断");
                    tv_right.setText("接听");
                    icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
                }else{
                    onAudioUi(null);
                }
                setCamera(false);
            }
        }
    }

    public void onMiddleClick(View view){
        String s = tv_middle.getText().toString();
        // Toggles the local video track and flips the icon and label to offer the opposite action
        // next time.
        if(CAMERA ==0){
            CAMERA = 1;
            icon_middle.setImageResource(R.drawable.open_camera_sel);
            tv_middle.setText("关闭摄像头");
            setCamera(true);
        }else{
            CAMERA = 0;
            icon_middle.setImageResource(R.drawable.open_camera);
            tv_middle.setText("打开摄像头");
            setCamera(false);
        }
    }

    /**
     * Moves the call to a floating window: the client is paused and FloatService started. Because
     * isExit is not set, onDestroy keeps the client and MediaService alive, so a later
     * ConverseActivity can reattach through showNativeWindow.
     */
    public void onSuspendClick(View view){
        client.onPause();
        startService(new Intent(this, FloatService.class));
        isConnected = true;
        this.finish();
    }

    public void onRightClick(View view){
        String s = tv_right.getText().toString();
        // "免提" (hands-free) toggles the speakerphone, "转换摄像头" switches between cameras, and "接听"
        // (answer) sends join, which starts the WebRTC negotiation for the receiver.
        if (s.equals("免提")) {
            if(HF == 0){
                HF = 1;
                icon_right.setImageResource(R.drawable.hand_free_sel);
                tv_right.setTextColor(Color.parseColor("#0081ff"));
                setSpeaker(true);
            }else{
                HF = 0;
                icon_right.setImageResource(R.drawable.hand_free);
                tv_right.setTextColor(Color.parseColor("#ffffff"));
                setSpeaker(false);
            }
        }else if(s.equals("转换摄像头")){
            if(client != null){
                client.switchCamera();
            }
        }else if(s.equals("接听")){
            onSend("join", "join", null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed so the call can only be left through the buttons, which notify the
        // peer and update the message.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 连接成功执行的操作
     */
    @Override
    public void onServerOk() {
        // Runs once the signaling connection is up. A receiver joins here only when it has already
        // accepted through isNewCall; otherwise it waits for the answer button. A caller generates
        // fresh room and pub ids and sends "call". The ids are stored in the client before media
        // is set up, which is what showNativeWindow later reads back.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(type.equals("视频")){
                    audio_background.setVisibility(View.GONE);
                }
                if (isReceiver) {
                    if(isNewCall){
                        isNewCall = false;
                        onSend("join", "join", null);
                    }
                } else {
                    room = Utility.GetGUID();
                    pub = Utility.GetGUID();
                    onSend("call", "call", null);
                }
                client.saveElement(type, room, pub, otherId, serverId, sendId, thirdId, groupType, isReceiver);
                client.setUserMedia(app.getCurrentUser(false).getUser_id(), localRender, remoteRender);
            }
        });
    }

    /**
     * 服务器接口回传
     */
    @Override
    public void onCallOk() {
        // The server accepted the call, so the callee is now invited with a "call" chat message
        // carrying the same pub and room.
        Utility.DebugMsg("------------收到服务器的call_ok消息-----------------");
        callMsg("call", otherId, pub, room);
    }

    @Override
    public void onQuit(final String str, final int flags) {
        isExit = true;
        String s = "";
        // tv_notice holds the call duration only once the call has connected. A non-empty value
        // means a running call was hung up by the peer. Otherwise the peer ended it before
        // connecting: it cancelled if we are the receiver, or it rejected if we are the caller.
        if (!TextUtils.isEmpty(tv_notice.getText().toString())) {
            s = "通话结束,对方已挂断";
        } else {
            if(isReceiver){
                s = "对方已取消";
            }else{
                s = "对方已拒绝";
            }
        }
        showToast(s);
        goback("["+type+"通话] "+s);
    }

    /**
     * 更新通话时长
     *
     * @param s 显示的时长
     */
    @Override
    public void onUpdateTime(final String s) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Besides showing the duration, this text is what onQuit and updateMsg check to
                // tell whether the call ever connected.
                tv_notice.setText(s);
            }
        });
    }

    /**
     * 获得本地视频回调
     *
     * @param localMS 本地媒体流
     */
    @Override
    public void onLocalStream(final MediaStream localMS) {
        // Only a stream with video is kept, since changeVideo and showNativeWindow index
        // videoTracks.get(0).
        if (localMS.videoTracks.size() > 0) {
            locVr = client.getLocVr();
            locMs = localMS;
        }
    }

    /**
     * 获得本地SDP回调
     *
     * @param sessionDescription 会话描述
     */
    @Override
    public void onLocalDescription(SessionDescription sessionDescription, String id) {
        final SessionDescription sd = sessionDescription;
        // The event name is the SDP type in canonical (lowercase) form, such as "offer" or
        // "answer".
        onSend(sd.type.canonicalForm(), "sdp", sd);
    }

    @Override
    public void onIceConnectionChange(final String iceConnectionState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // States arrive as the enum names. A disconnect only shows a quality warning, and
                // only once connected. CONNECTED marks the call live, starts the duration timer
                // and shows the controls for the current type. FAILED ends the call only after it
                // was connected; before that, a caller relies on the 30 s no-answer timeout.
                if (iceConnectionState.equals("DISCONNECTED")) {
                    if (isConnected) {
                        tv_alarm.setText("当前通话连接质量不佳");
                    }
                } else if (iceConnectionState.equals("CONNECTED")) {
                    tv_alarm.setText("");
                    suspend.setVisibility(View.VISIBLE);
                    isConnected = true;
                    startTimerThread();
                    if(type.equals("视频")){
                        audio_background.setVisibility(View.GONE);
                        tv_left.setText("切到语音聊天");
                        tv_cancel.setText("挂断");
                        tv_right.setText("转换摄像头");
                        icon_left.setImageResource(R.drawable.audio);
                        icon_right.setImageResource(R.drawable.change_camera);
                        ll_left.setVisibility(View.VISIBLE);
                        ll_right.setVisibility(View.VISIBLE);
                        ll_waitting.setVisibility(View.GONE);
                    }else if(type.equals("语音")){
                        onAudioUi(null);
                    }
                } else if(iceConnectionState.equals("FAILED")){
                    if(isConnected){
                        showToast("网络异常,连接失败");
                        tv_notice.setText("");
                        isExit = true;
                        goback("[" + type + "通话] 连接失败");
                    }
                }
            }
        });
    }

    /**
     * 获得ICE候选回调
     *
     * @param iceCandidate ICE候选
     */
    @Override
    public void onIceCandidate(final IceCandidate iceCandidate, String id) {
        onSend("_ice_candidate", "candidate", iceCandidate);
    }

    @Override
    public void onAddStream(final MediaStream remoteMS, String id) {
        // A remote stream with video is kept for swapping, and a tap target is laid over the small
        // preview.
        if (remoteMS.videoTracks.size() > 0) {
            remoteVr = client.getRemoteVr();
            mediaStream = remoteMS;
            // 设置二者切换
            setSwitchView();
        }
    }

    @Override
    public void onRemoveStream(MediaStream remoteMS) {
        if (type.equals("视频")) {

        } else {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The GL view has to be paused and resumed with the activity. The client's media is paused
        // and resumed alongside it.
        glsf.onPause();
        if (client != null) {
            client.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        glsf.onResume();
        if (client != null) {
            client.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is always unregistered. The client and MediaService are shut down only when
        // the call really ended (isExit). A screen closed for the floating window leaves them
        // running.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        /* 断开视频流服务器 */
        if (client != null && isExit) {
            client.onDestroy();
            // 关闭service
            stopService(new Intent(this, MediaService.class));
        }

        super.onDestroy();
    }

    @Override
    public void changeAudioModel(String model, boolean isInsert) {
        // Records which headset kind changed; "Screen" events are ignored entirely. In a voice
        // call, any headset change routes audio away from the speaker and resets hands-free.
        // Before connecting, the right button is put back to "接听" (answer). In a video call,
        // plugging in a headset turns the speaker off, and unplugging turns it back on.
        if (model.equals("InsertEar")) {
            isInsertEar = isInsert;
        } else if (model.equals("BloothEar")) {
            isBloothEar = isInsert;
        } else if (model.equals("Screen")) {
            return;
        }
        if (type != null) {
            if (type.equals("语音")) {
                setSpeaker(false);
                HF = 0;
                if(isConnected){
                    icon_right.setImageResource(R.drawable.hand_free);
                    tv_right.setTextColor(Color.parseColor("#ffffff"));
                }else{
                    tv_right.setText("接听");
                    icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
                }
            } else {
                if (isInsert) {
                    setSpeaker(false);
                } else {
                    setSpeaker(true);
                }
            }
        }
    }

    /**
     * 切换视频窗口
     *
     */
    private void setSwitchView() {
        // Runs on the main thread and adds a transparent button over the small preview that swaps
        // the two videos. Its size uses integer division, but its position uses float division.
        // For a 1080x1920 display: size (1080/100)*25 = 250 by (1920/100)*25 = 475 px; position
        // 10.8*72 = 777.6, 19.2*3 = 57.6.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Point displaySize = new Point();
                getWindowManager().getDefaultDisplay().getSize(displaySize);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((displaySize.x / WIDTH) * SMALL_WIDTH, (displaySize.y / HEIGHT) * SMALL_HEIGHT);
                Button btn = new Button(ConverseActivity.this);
                btn.setX((displaySize.x / (float) WIDTH) * SMALL_X);
                btn.setY((displaySize.y / (float) HEIGHT) * SMALL_Y);
                btn.setBackgroundColor(Color.parseColor("#00000000"));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            changeVideo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                background.addView(btn, params);
            }
        });
    }

    // 语音界面显示
    private void onAudioUi(String cancel) {
        // Lays out the voice controls from the current MUTE and HF values. cancel replaces the
        // hang-up label, e.g. "取消" for a caller whose invitation is still pending. The status
        // label shows only while not connected.
        audio_background.setVisibility(View.VISIBLE);
        tv_left.setText("静音");
        if(MUTE == 0){
            icon_left.setImageResource(R.drawable.mute);
            tv_left.setTextColor(Color.parseColor("#ffffff"));
        }else{
            icon_left.setImageResource(R.drawable.mute_sel);
            tv_left.setTextColor(Color.parseColor("#0081ff"));
        }
        tv_cancel.setText("挂断");
        if(cancel != null){
            tv_cancel.setText(cancel);
        }
        tv_right.setText("免提");
        if(HF == 0){
            icon_right.setImageResource(R.drawable.hand_free);
            tv_right.setTextColor(Color.parseColor("#ffffff"));
        }else{
            icon_right.setImageResource(R.drawable.hand_free_sel);
            tv_right.setTextColor(Color.parseColor("#0081ff"));
        }
        ll_left.setVisibility(View.VISIBLE);
        ll_right.setVisibility(View.VISIBLE);
        ll_waitting.setVisibility(View.VISIBLE);
        if(isConnected){
            tv_label.setVisibility(View.GONE);
        }else{
            tv_label.setVisibility(View.VISIBLE);
        }
    }

    private void setSpeaker(boolean enable) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (enable) {
            // Speaker on: normal mode with the speakerphone enabled. setStreamVolume rewrites the
            // current volume unchanged. Speaker off: with a Bluetooth headset, only the
            // speakerphone is turned off. Otherwise the audio mode is switched to a call mode
            // (MODE_IN_CALL for one manufacturer matched by name, MODE_IN_COMMUNICATION for all
            // others) and the volume keys are bound to the voice-call stream. The choice is stored
            // in the client as HF.
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(true);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
            if (client != null) {
                client.setHF(1);
            }
        } else {
            if(isBloothEar){
                am.setSpeakerphoneOn(false);
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }else{
                final String diviceManufacturer = DeviceHelper.GetDeviceManufacturer();
                if ("Meizu".equals(diviceManufacturer)) {
                    am.setMode(AudioManager.MODE_IN_CALL);
                } else {
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                if (am.isSpeakerphoneOn()) {
                    am.setSpeakerphoneOn(false);
                }
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
            if (client != null) {
                client.setHF(0);
            }
        }
    }

    private void setMute(boolean enable) {
        try {
            // enable == true turns the microphone track on and records MUTE 0 in the client.
            // Without a client or an audio track nothing changes.
            if (client != null && client.getLocalMS() != null && client.getLocalMS().audioTracks.size() > 0) {
                client.getLocalMS().audioTracks.get(0).setEnabled(enable);
                if (enable) {
                    client.setMUTE(0);
                } else {
                    client.setMUTE(1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setCamera(boolean enable){
        // Enabling or disabling the local video track keeps the stream and the camera; it does
        // nothing without a client or video track.
        if(client != null && client.getVideoTrack() != null){
            client.getVideoTrack().setEnabled(enable);
        }
    }

    /**
     * 切换视频显示窗口
     */
    private void changeVideo() throws Exception {
        // Swaps which stream draws full screen. With CHANGE 0, the remote stream goes to
        // remoteRender and the local stream to the small localRender; with 1, they are reversed.
        // The renderers are recreated on each swap because a renderer wraps one fixed callback
        // target. localRender mirrors, so whichever stream it shows is mirrored.
        if (CHANGE == 0) {
            CHANGE = 1;
            mediaStream.videoTracks.get(0).removeRenderer(remoteVr);
            locMs.videoTracks.get(0).removeRenderer(locVr);
            locVr = new VideoRenderer(localRender);
            remoteVr = new VideoRenderer(remoteRender);
            mediaStream.videoTracks.get(0).addRenderer(locVr);
            locMs.videoTracks.get(0).addRenderer(remoteVr);
        } else {
            CHANGE = 0;
            mediaStream.videoTracks.get(0).removeRenderer(locVr);
            locMs.videoTracks.get(0).removeRenderer(remoteVr);
            locVr = new VideoRenderer(localRender);
            remoteVr = new VideoRenderer(remoteRender);
            mediaStream.videoTracks.get(0).addRenderer(remoteVr);
            locMs.videoTracks.get(0).addRenderer(locVr);
        }
    }

    private void onBusy(String msg) {
        ChatMsg chatMsg = Utility.CreateGson().fromJson(msg, ChatMsg.class);
        final CallBean callBean = Utility.CreateGson().fromJson(chatMsg.getContent(), CallBean.class);
        final ChatMsg msgChat = chatMsg;
        thirdId = chatMsg.getId();

        LayoutInflater inflater = LayoutInflater.from(this);//导入布局文件
        View layout = inflater.inflate(R.layout.call_busy_view, null);//实例化布局文件
        ImageView iconBusySender = (ImageView) layout.findViewById(R.id.icon_busy_sender);
        TextView tvBusySend = (TextView) layout.findViewById(R.id.tv_busy_sender);
        TextView tvContent = (TextView) layout.findViewById(R.id.tv_busy_content);

        imageLoader.displayImage(UserHelper.getUserHeadPath(chatMsg.getSenderId(), app), iconBusySender, defaultDisplayImageOptions);
        tvBusySend.setText(UserHelper.getUserNameById(chatMsg.getSenderId(), this, ""));
        if(msg.contains("call_audio")){
            tvContent.setText("正在邀请你进行语音通话");
        }else {
            tvContent.setText("正在邀请你进行视频通话");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(false);
        builder.setView(layout);
        builder.setPositiveButton("接听", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isNewCall = true;
                onCancelClick(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        otherId = msgChat.getSenderId();
                        serverId = msgChat.getId();
                        sendId = null;
                        pub = callBean.getPub();
                        room = callBean.getRoom();
                        isReceiver = true;
                        groupType = msgChat.getGroupType();
                        type = callBean.getAppDataType().equals("call_audio") ? "语音" : "视频";
                        client.saveElement(type, room, pub, otherId, serverId, sendId, thirdId, groupType, isReceiver);
                        imageLoader.displayImage(UserHelper.getUserHeadPath(otherId, app), photo, defaultDisplayImageOptions);
                        tv_recName.setText(UserHelper.getUserNameById(otherId, ConverseActivity.this, ""));
                        tv_label.setText("正在连接中...");
                        ll_waitting.setVisibility(View.VISIBLE);
                        if(type.equals("视频")){
                            setCamera(true);
                        }else{
                            audio_background.setVisibility(View.VISIBLE);
                        }
                        if(AndroidWebRtcClient.mTimeThread != null){
                            client.timeInterrupt();
                        }
                        tv_notice.setText("");
                        onSend("join", "join", null);
                    }
                }, 200);
            }
        });

        builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isNewCall = false;
                callMsg("quit", msgChat.getSenderId(), callBean.getPub(), callBean.getRoom());
                String type = callBean.getAppDataType().equals("call_audio") ? "语音" : "视频";
                try {
                    updateMsg(thirdId, null, "[" + type + "通话] 已拒绝");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        Looper.loop();
    }

    /**
     * 开始计时
     */
    private void startTimerThread() {
        // The notice view is made visible before the client's timer starts filling it.
        tv_notice.setVisibility(View.VISIBLE);
        client.startTimerThread();
    }

    private void goback(String s){
        // 取消定时
        if(client != null){
            // isConnected is set so that the no-answer runnable from connect() cannot cancel
            // again. The message update runs before closing, and failures are only printed. After
            // 500 ms the screen finishes, unless a new call is being accepted; isNewCall is then
            // cleared for the next cycle.
            client.timeInterrupt();
        }
        isConnected = true;
        try {
            updateMsg(serverId, sendId, s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isNewCall){
                    app.isCall = false;
                    ConverseActivity.this.finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                isNewCall = false;
            }
        }, 500);
    }

    /**
     * 更新消息内容
     *
     * @param id  服务器消息id
     * @param zId 本地消息id
     * @param s   消息内容
     */
    private void updateMsg(final int id, final String zId, String s) throws Exception {
        // With flag null, a connected call is stored with its duration instead of s.
        updateMsg(id, zId, null, s);
    }

    /**
     * 更新消息内容
     *
     * @param id   服务器消息id
     * @param zId  本地消息id
     * @param flag 不为空时不使用通话时长
     * @param s    消息内容
     */
    private void updateMsg(int id, String zId, String flag, String s) throws Exception {
        MsgDao msgs = DBHelper.getSession(this, true).getMsgDao();
        Msg iM = null;
        // A non-empty zId is the caller's local message id, loaded by that id; otherwise the
        // receiver's server message id is used.
        if (TextUtils.isEmpty(zId)) {
            iM = MessageHelper.loadMsgByServerId(id, app.getApplicationContext());
        } else {
            iM = MessageHelper.loadMsgById(zId, app.getApplicationContext());
        }
        // s is stored when the call never connected or when flag is given. Otherwise the duration
        // replaces it, e.g. type 视频 and tv_notice "00:35" give "[视频通话] 通话时长 00:35". Messages
        // saying the peer cancelled get play status 0.
        if (TextUtils.isEmpty(tv_notice.getText().toString()) || flag != null) {
            iM.setContent(s);
            if (s.contains("对方已取消")) {
                iM.setPlay_status(0);
            }
        } else {
            iM.setContent("[" + type + "通话] 通话时长 " + tv_notice.getText().toString());
        }
        // After saving, the conversation entry is refreshed (sender name for direct chats, group
        // name otherwise), and the updated message is broadcast as
        // "com.priberel.teacher.chatMsgCall".
        msgs.update(iM);
        // 保存群组信息
        String groupName = TextUtils.isEmpty(iM.getGroup_type()) ? iM.getSender_name() : iM
            .getGroup_name();
        MessageHelper.saveMsgGroup("im_msg", iM.getApp_code(), iM.getGroup_type(),
            iM.getGroup_id(), groupName, otherId, app);
        // 发送广播消息
        BroadcastHelper.getInstance();
        BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.chatMsgCall",
            Utility.CreateGson().toJson(iM));
    }

    private void showToast(final String str) {
        // Toasts are posted to the main thread, so the Receiver and background threads can call
        // this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ConverseActivity.this, str, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    private void callMsg(String cType, int uId, String pub, String rom) {
        // The CallBean carries pub, room and "call_video" or "call_audio" according to the current
        // type. The other side's Receiver matches these values.
        CallBean callBean = new CallBean();
        callBean.setAppCode("rtc");
        callBean.setPub(pub);
        callBean.setRoom(rom);
        if (type.equals("视频")) {
            callBean.setAppDataType("call_video");
        } else {
            callBean.setAppDataType("call_audio");
        }
        final String content = Utility.CreateGson().toJson(callBean);
        Utility.DebugMsg(content);
        final String contentType = cType;
        final int receiverId = uId;
        // The request runs on a new thread because it is a blocking server call. A non-empty
        // groupType sends to a group id instead of a user id. Code "0" means success, and only a
        // "call" shows the waiting toast. Any other code shows the server message in an alert. An
        // exception's message is shown as a toast from finally; result stays empty when nothing
        // was thrown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    Gson gson = Utility.CreateGson();
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                    if (TextUtils.isEmpty(groupType)) {
                        args.put("receiverId", receiverId);
                    } else {
                        args.put("groupType", groupType);
                        args.put("groupId", receiverId);
                    }
                    args.put("content", content);
                    args.put("contentType", contentType);
                    String argsJson = gson.toJson(args);
                    String json = ServerHelper.RequestService("sys", "sendChatMsg",
                            argsJson, app);
                    final HashMap<String, Object> resultMap = gson.fromJson(json,
                            app.mapTypeToken);
                    // 处理返回结果
                    if (!resultMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(ConverseActivity.this,
                                        resultMap.get("message").toString());
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (contentType.equals("call")) {
                                    Toast.makeText(ConverseActivity.this, "已向对方发送通话邀请，等待中...",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    result = e.getMessage();
                } finally {
                    final String finalError = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(finalError)) {
                                Toast.makeText(ConverseActivity.this, finalError, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void initSP() {
        if (Build.VERSION.SDK_INT < 21) {
            mSoundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        } else {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(2);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            mSoundPool = builder.build();
        }

        try {
            AssetFileDescriptor descriptor = getAssets().openFd("assets.mp3");
            soundID.put(1, mSoundPool.load(descriptor, 1));
        } catch (IOException e) {
            e.printStackTrace();
        }
        playSound();
    }

    public void playSound() {
        // Starts only when nothing is playing. A loop count of -1 repeats the sound until it is
        // stopped.
        if (sound == -1) {
            sound = mSoundPool.play(soundID.get(1), 1.0f, 1.0f, 1, -1, 1.0f);
        }
    }

    public void stopSound() {
        // Stops the looping sound and releases the pool, then resets the id so playSound's check
        // works again.
        if (sound != -1) {
            mSoundPool.stop(sound);
            mSoundPool.release();
            sound = -1;
        }
    }

    private void cancelVibrator() {
        // 注销震动
        if (mVibrator != null) {
            if (mVibrator.hasVibrator()) {
                mVibrator.cancel();
            }
        }
    }
}
