/*
 * Keeps a socket connection to the IM server, logs in over it, pulls and dispatches pushed
 * messages, and keeps re-broadcasting locally stored messages that are not yet marked received.
 * onCreate starts the Pusher loop, fills the listener map, registers the broadcast receiver and
 * schedules a delayed automatic login. login connects on a worker thread, sends a LoginMsg, then
 * starts the PushReader thread through the handler; the reader hands each complete JSON message to
 * onMessage. A successful loginRet sets status and sessionId, then getNewMsgFromCache pulls
 * pending messages, and every message type with a registered listener is handed to it on a new
 * thread. The fields status, sessionId, os and timer are read and written by the main thread, the
 * receiver and many short-lived worker threads; reconnects come from onError code 202, heartbeat
 * write failures and connectivity broadcasts.
 */
package com.priberel.teacher.push;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.db.Local_setting;
import com.priberel.teacher.db.Local_settingDao;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.im.IMPackage;
import com.priberel.teacher.im.messages.LoginMsg;
import com.priberel.teacher.im.messages.LoginRetMsg;
import com.priberel.teacher.im.messages.RequestMsg;
import com.priberel.teacher.push.db.DaoSession;
import com.priberel.teacher.push.db.Msg;
import com.priberel.teacher.push.db.MsgDao;
import com.priberel.teacher.push.listener.AppMsgListener;
import com.priberel.teacher.push.listener.ChatMsgListener;
import com.priberel.teacher.push.listener.ErrorListener;
import com.priberel.teacher.push.listener.FileMsgListener;
import com.priberel.teacher.push.listener.LoginListener;
import com.priberel.teacher.push.listener.LoginOnOtherListener;
import com.priberel.teacher.push.listener.MsgReadRetListener;
import com.priberel.teacher.push.listener.OrgChangeListener;
import com.priberel.teacher.push.listener.UpdateContactListener;
import com.priberel.teacher.push.listener.UserOnDeleteListener;
import com.priberel.teacher.ui.more.App;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DeviceHelper;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.SecurityHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.ShareUtil;
import com.priberel.teacher.util.Utility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 实现推送、接收等功能的核心服务
 */
public class CoreService extends Service {
    /**
     * Multiplied by 1000 in connectSocket, so the socket connect gives up after 10000 ms.
     */
    public static int CONN_TIMEOUT_SEC = 10; // 连接服务器超时秒数
    public static int HEARTBEAT_SEC = 120; // 在线的心跳间隔数
    /**
     * STATUS_LOGINFAIL and STATUS_OFFLINE both make login() return at once, make connectSocket
     * abandon its retry loop and make the code-202 reconnect in onError do nothing; the login,
     * switchNet and stopConnect broadcasts and setStatus put status back to STATUS_NOTLOGIN.
     */
    public static int STATUS_LOGINFAIL = 3; // 登录失败，这种状态下，不再允许登录
    public static int STATUS_OFFLINE = 2; // 有意图地进行断开，这种状态下，不再允许自动登录
    public static int STATUS_ONLINE = 1; // 在线
    public static int STATUS_NOTLOGIN = -1; // 未登录
    /**
     * Starting delay of the reconnect back-off in connectSocket: each failed retry sleeps
     * cur_reconnect_sec seconds and then adds one, so the waits run 5, 6, ... 60, and once the
     * value reaches 61 it is reset to 5 before the next sleep.
     */
    public static int RECONNECT_SEC = 5; // 重新连接秒数
    private Receiver receiver;
    private String serverAddress;
    private int serverPort;
    private String clientVersion;
    private String orgCode;
    private String loginMode; // 登录模式：mobile-手机号登录，否则用户名登录
    private String mobile;
    private String loginName;
    /**
     * Set to 1 in onCreate, replaced by the login broadcast's checkVersion extra, and sent
     * unchanged in every LoginMsg.
     */
    private int checkVersion;
    /**
     * Holds the value returned by getEncryptPassword or SecurityHelper.EncryptMD5_L32, and is
     * written as-is into LoginMsg; quit() sets it to null, which makes isInited() false.
     */
    private String password;
    private Integer orgId;
    private Integer userId;
    /**
     * Replaced by every connectSocket call and set to null by closeSocket; os is the stream that
     * sendMsgDirect and sendHeartbeat write frames to from their own threads.
     */
    private Socket socket;
    public OutputStream os;
    /**
     * Created only by alarmHeartBeat when it is null; closeSocket and a successful loginRet cancel
     * it and set it back to null so a later alarmHeartBeat call can start a new one.
     */
    private Timer timer; // 程序在线的心跳计时器
    private Local_user curUser;
    private Thread threadRead; // 读取消息线程
    /**
     * Created in onCreate so the first login and onMessage always have an object; login replaces
     * it with a new PushReader only when an earlier read thread is being interrupted.
     */
    private PushReader reader; // 读取消息的线程对象
    /**
     * Null means the next login() calls init() to reload the account; a non-null value is kept
     * across reconnects and sent in LoginMsg. It is set by a successful loginRet and cleared by a
     * failed loginRet, quit and the login broadcast.
     */
    private String sessionId;
    private int status = STATUS_NOTLOGIN;
    private int cur_reconnect_sec = RECONNECT_SEC;
    /**
     * Keys are the "type" values found in pushed JSON; the map is filled once in onCreate and only
     * read afterwards by onMessage and processMsg.
     */
    private HashMap<String, PushMessageListener> listenerMap; // 异步事件监听
    public PushErrorListener errorEventListener; // 错误消息监听
    private Thread threadPush;
    private String loginFailReason = "原因未知"; // 最近一次登录失败的原因
    public LoginRetMsg lastLoginRet; // 最近一次登录的返回信息
    /**
     * lastNotifyTime and lastReceiveTime are compared in getNewMsgFromCache: a notice that arrived
     * after the last pull returned triggers one more pull.
     */
    private long lastNotifyTime = 0; // 最近一次收到新消息提示的时间(单位毫秒)
    private long lastReceiveTime = 0; // 最近一次收到新消息的时间(单位毫秒)
    /**
     * Created in onCreate, which runs on the service's main thread, so runnables posted to it run
     * there.
     */
    private Handler handler;
    /**
     * Cleared by every connectivity broadcast and set by whichever delayed check starts a
     * reconnect first, so the other delayed check does not start a second one.
     */
    private boolean isNetConnected=false; // 网络是否是连接状态

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * and its delayed login again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Returns the CoreServiceBinder created at construction, so a client bound in the same process
     * can call getService().
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Below API 18 it only enters the foreground with notification id 1; from API 18 it also
     * starts ClearService, which uses the same id, and stops that service again 500 ms later on a
     * helper thread. The handler must exist before any login, because login posts its reader start
     * to it, and listenerMap must be filled before onMessage can run, so delayLogin is started
     * last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // 允许创建前台service，用于设置系统为此进程分配更高优先级，使其不被系统回收
        if (Build.VERSION.SDK_INT < 18) {
            startForeground(1, new Notification());
        } else {
            try {
                Notification notification = new Notification();
                startForeground(1, notification);
                final Intent intent = new Intent(getApplicationContext(), com.priberel.teacher.push.CoreService.ClearService.class);
                getApplicationContext().startService(intent);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Utility.DebugError(e);
                        }
                        getApplicationContext().stopService(intent);
                    }
                }).start();
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }
        handler = new Handler();
        checkVersion = 1;
        // The Pusher loop runs for the life of the process and polls the local database once a
        // second.
        threadPush = new Thread(new Pusher());
        threadPush.setName("PushServicePushThread");
        threadPush.start(); // 开启推送线程
        reader = new PushReader(this);
        errorEventListener = new ErrorListener(this);
        listenerMap = new HashMap<>();
        // 初始化事件监听器
        listenerMap.put("loginRet", new LoginListener(this));
        listenerMap.put("loginOnOther", new LoginOnOtherListener(this));
        listenerMap.put("userOnDelete", new UserOnDeleteListener(this));
        listenerMap.put("updateContact", new UpdateContactListener(this));
        listenerMap.put("orgChange", new OrgChangeListener(this));
        listenerMap.put("appMsg", new AppMsgListener(this));
        listenerMap.put("chatMsg", new ChatMsgListener(this));
        listenerMap.put("fileMsg", new FileMsgListener(this));
        listenerMap.put("appMsgReadRet", new MsgReadRetListener(this));
        // 初始化广播接收器
        initReceiver();
        // Login is delayed so that an explicit login broadcast in the first 10 seconds fills the
        // account fields first and the automatic login is skipped.
        delayLogin();
    }

    /**
     * Sleeps 10 seconds on its own thread; if the account fields are still empty and the
     * NO_AUTO_LOGIN preference is not true, it calls login(false), which loads the stored user
     * through init() because sessionId is still null.
     */
    private void delayLogin() {
        // 开启辅助线程，延时去启动登录
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utility.DebugMsg("CoreService服务已启动");
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    Utility.DebugError(e);
                }
                if (!isInited()) {
                    // 被动登录,初始化时，自动登录
                    if (ShareUtil.getBoolean(getApplicationContext(), "NO_AUTO_LOGIN")) {
                        Utility.DebugMsg("已禁止自动登录");
                        return;
                    }
                    login(false);
                }
            }
        }).start();
    }

    /**
     * True only when orgCode, loginMode and password are all non-empty and at least one of mobile
     * or loginName is non-empty. For example, mode "mobile" with a mobile number and an empty
     * loginName passes, but an empty orgCode fails even in mobile mode.
     */
    private boolean isInited() {
        // 判断是否已初始化过数据，即至少调用过1次init
        if (TextUtils.isEmpty(orgCode) || TextUtils.isEmpty(loginMode) ||
                ((TextUtils.isEmpty(mobile)) && TextUtils.isEmpty(loginName)) ||
                TextUtils.isEmpty(password))
            return false;
        return true;
    }

    /**
     * Always refreshes the server address, port and client version from the application. The user
     * saved by the application is used only when curUser is still null, so a user set by the login
     * broadcast takes precedence. If both are null, the account fields keep their old values.
     * Clearing sessionId here makes the next LoginMsg a fresh login.
     */
    public void init() {
        // 读取初始化所需的一些基本属性值或从数据库中读出
        MeansApplication application = Utility.GetApplication(this);
        serverAddress = application.getImServerAddr();
        serverPort = application.getImServerPort();
        clientVersion = application.getVersionCode();
        // 读取登陆帐号，程序变量中没有时才使用数据库中的用户
        Local_user user = application.getCurrentUser(true);
        if (curUser == null && user != null) curUser = user;
        if (curUser != null) {
            orgCode = curUser.getOrg_code();
            loginName = curUser.getLoginname();
            password = curUser.getEncryptPassword();
            sessionId = null;
            loginMode = curUser.getLoginmode();
            mobile = curUser.getMobile();
        }
    }

    /**
     * Same refresh of server settings as init(), but it never loads a user from the application;
     * when curUser is null only the server address, port and version change.
     */
    public void onPriLogin() {
        // 重新读取服务器参数，不从数据库读取用户
        MeansApplication application = Utility.GetApplication(this);
        serverAddress = application.getImServerAddr();
        serverPort = application.getImServerPort();
        clientVersion = application.getVersionCode();
        if (curUser != null) {
            orgCode = curUser.getOrg_code();
            loginName = curUser.getLoginname();
            password = curUser.getEncryptPassword();
            sessionId = null;
            loginMode = curUser.getLoginmode();
            mobile = curUser.getMobile();
        }
    }

    /**
     * Runs the status and data checks on the calling thread, then connects and sends the login on
     * a new worker thread. status stays STATUS_NOTLOGIN until the loginRet reply reaches
     * onMessage, so the early returns here guard only against offline, failed and online states.
     */
    public void login(final boolean isReConnect) {
        Utility.DebugMsg("Login，" + status);
        if (status == STATUS_OFFLINE || status == STATUS_LOGINFAIL) {
            Utility.DebugMsg("暂时不能登录");
            return;
        }
        if (status == STATUS_ONLINE) {
            Utility.DebugMsg("已登录");
            return;
        }
        lastNotifyTime = 0;
        lastReceiveTime = 0;
        // When a sessionId survives from an earlier online period, init() is skipped and the
        // existing account fields are reused, and the sessionId goes out in the LoginMsg.
        if (sessionId == null) {
            Utility.DebugMsg("准备初始化数据");
            init();
        }
        // Returns without a callback or broadcast when the account fields are incomplete, for
        // example after quit() has cleared them.
        if (!isInited()) {
            Utility.DebugMsg("----数据初始化未完成-------");
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Returns false after reporting error 101 on a first attempt, or when a reconnect
                // is abandoned because status became offline or login-failed while it was
                // retrying.
                final boolean flag = connectSocket(isReConnect);
                if (!flag) return;

                Utility.DebugMsg("CoreService Logining...");
                try {
                    LoginMsg loginMsg = new LoginMsg();
                    loginMsg.setApp("sys");
                    loginMsg.setService("login");
                    loginMsg.setPassword(password);

                    // Mobile mode sends only the mobile number; every other mode sends the org
                    // code and login name, and the password is sent in both cases.
                    if (loginMode != null && loginMode.equals("mobile")) {
                        loginMsg.setMobile(mobile);
                    } else {
                        loginMsg.setOrgcode(orgCode);
                        loginMsg.setLoginname(loginName);
                    }
                    if (!TextUtils.isEmpty(sessionId)) loginMsg.setSessionId(sessionId);
                    loginMsg.setPackageName(getPackageName());
                    loginMsg.setCheckVersion(checkVersion);
                    loginMsg.setClientType("androidPhone");
                    loginMsg.setClientVersion(clientVersion);
                    loginMsg.setNetType(DeviceHelper.GetNetState(CoreService.this));
                    loginMsg.setClientOSVersion(DeviceHelper.GetSystemVersion());
                    loginMsg.setDeviceId(DeviceHelper.GetDeviceId(CoreService.this));
                    loginMsg.setDeviceManufactor(DeviceHelper.GetDeviceManufacturer());
                    loginMsg.setOperatorName(DeviceHelper.GetOperatorName(CoreService.this));
                    loginMsg.setDeviceModel(DeviceHelper.GetDeviceModel());
                    // Writes the login frame on this worker thread; sendMsgDirect sends nothing
                    // while status is STATUS_OFFLINE.
                    sendMsgDirect(loginMsg);
                } catch (Exception e) {
                    // A first login reports error 102 and stops. A reconnect waits 2 seconds and
                    // calls login again, which starts another worker thread that reconnects the
                    // socket from scratch.
                    if (!isReConnect) {
                        status = STATUS_NOTLOGIN;
                        onError(102, "发送登录信息失败，错误描述：" + e.getMessage());
                    } else {
                        try {
                            Thread.sleep(2000);// 暂停两秒再重连
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        login(isReConnect);
                    }
                    return;
                }
                // The reader thread is only started after the login frame was written, and its
                // setup runs on the handler's thread. When an older read thread exists it is
                // interrupted and a new PushReader is built, so the new thread starts from a
                // freshly initialised reader.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (threadRead != null) {
                            threadRead.interrupt();
                            threadRead = null;
                            reader = new PushReader(CoreService.this);
                        }
                        // 在主线程中启动消息接收子线程
                        reader.isReConnect = isReConnect;
                        reader.init();
                        threadRead = new Thread(reader);// 线程会持有reader对象
                        threadRead.setName("CoreService_ReadThread");
                        threadRead.start();
                    }
                });
            }
        });
        thread.start();// 在子线程中连接并登录
    }

    /**
     * The quit frame is sent only while online, and on a separate thread because Android does not
     * allow network writes on the main thread. The 300 ms pause gives that thread time to write
     * before status becomes STATUS_OFFLINE, after which sendMsgDirect writes nothing. Afterwards
     * the account fields are cleared so isInited() is false, NO_AUTO_LOGIN is set to true, and the
     * socket is closed.
     */
    public void quit() {
        lastReceiveTime = 0;
        lastNotifyTime = 0;
        if (status == STATUS_ONLINE) {
            final RequestMsg quitMsg = new RequestMsg();
            quitMsg.setApp("sys");
            quitMsg.setService("quit");
            quitMsg.setSessionId(this.sessionId);
            // 无论发送成功与否，都不会重连
            try {
                //不能直接在主线程跑，于是这里用一个子线程
                Thread quitThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendMsgDirect(quitMsg);
                        } catch (IOException e) {
                            Utility.DebugError(e);
                        }
                    }
                });
                quitThread.start();
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }
        try {
            // 启动线程发送请求要耗时一些，等等再强制关闭
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Utility.DebugError(e);
        }
        status = STATUS_OFFLINE;
        sessionId = null;
        loginName = null;
        password = null;
        loginMode = null;
        mobile = null;
        orgCode = null;
        ShareUtil.putBoolean(getApplicationContext(), "NO_AUTO_LOGIN", true);
        // 关闭网络连接
        closeSocket();
    }

    /**
     * Does nothing while a timer exists. Otherwise the first heartbeat goes out HEARTBEAT_SEC *
     * 1000 = 120000 ms after the call and then every 120000 ms, each on its own thread through
     * sendHeartbeat.
     */
    public void alarmHeartBeat() {
        if (timer != null) return;
        timer = new Timer();// 程序启动心跳定时器
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, HEARTBEAT_SEC * 1000, HEARTBEAT_SEC * 1000);
    }

    /**
     * Always closes any previous socket first, which also cancels the heartbeat timer and sleeps
     * 100 ms. In reconnect mode a failure sleeps and then calls itself again, so a server that
     * stays unreachable keeps this worker thread retrying until status turns offline or
     * login-failed. A successful connect resets the back-off to RECONNECT_SEC.
     */
    private boolean connectSocket(boolean isReConnect) {
        // 开始连接服务器
        closeSocket();
        try {
            socket = new Socket();
            socket.connect(
                    new InetSocketAddress(InetAddress.getByName(serverAddress), serverPort),
                    CONN_TIMEOUT_SEC * 1000);
            os = socket.getOutputStream();// 建立与服务器连接的输出流
        } catch (Exception e) {
            if (!isReConnect) {
                status = STATUS_NOTLOGIN;
                onError(101, "连接服务器失败，错误描述：" + e.getMessage());
                return false;
            } else {
                if (status == CoreService.STATUS_OFFLINE
                        || status == CoreService.STATUS_LOGINFAIL)
                    return false;// 放弃重连
                if (cur_reconnect_sec > 60)// 最长60秒尝试重连一次
                    cur_reconnect_sec = RECONNECT_SEC;
                try {
                    Thread.sleep(cur_reconnect_sec++ * 1000);
                } catch (InterruptedException e1) {
                    Utility.DebugError(e1);
                }
                return connectSocket(isReConnect);
            }
        }
        cur_reconnect_sec = RECONNECT_SEC;
        return true;
    }

    /**
     * Close errors are ignored so the fields are always cleared. The stream is closed before the
     * socket, and the heartbeat timer is cancelled because its writes would fail on a null stream.
     * The 100 ms sleep blocks whichever thread called this, including the main thread when a
     * broadcast triggers it.
     */
    public void closeSocket() {
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
            }
            os = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // 等待读取线程读完
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Utility.DebugError(e);
        }
    }

    /**
     * Runs on the reader's thread for every complete JSON message. A message without a "type"
     * field throws from here to the caller. The message is first handled here by type and then, if
     * a listener is registered for that type, also passed to the listener, so loginRet reaches
     * both this code and LoginListener.
     */
    public void onMessage(String json) {
        // 接收完整的消息结果后的处理,在子线程中执行
        Utility.DebugMsg("收到消息 ：" + json);
        Gson gson = Utility.CreateGson();// 服务器推送消息
        final HashMap map = gson.fromJson(json, HashMap.class);
        final String type = map.get("type").toString();
        if (type.equals("loginRet")) {
            LoginRetMsg loginReturnContainer = gson.fromJson(json, LoginRetMsg.class);
            // A non-zero code records the reply in lastLoginRet, returns to STATUS_NOTLOGIN and
            // clears sessionId, so the next login() reloads the account through init().
            if (loginReturnContainer.getCode() != 0) {
                lastLoginRet = loginReturnContainer;// 记下原因
                status = STATUS_NOTLOGIN;
                sessionId = null;
            } else {
                // 停止心跳计时器
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                ShareUtil.putBoolean(getApplicationContext(), "NO_AUTO_LOGIN",false);
                // 发送一次心跳包
                sendHeartbeat();
                status = STATUS_ONLINE;
                reader.isReConnect = true;// 在线之后的消息接收置为掉线重连
                sessionId = loginReturnContainer.getSessionId();
                Utility.GetApplication(this).setSessionId(sessionId);
                BroadcastHelper.getInstance();
                BroadcastHelper.sendNativeBroadcast(this, "com.priberel.teacher.push.online", sessionId);
                // timeDiff is server time minus local time; a server clock reading 1000 ms ahead
                // of the device gives 1000. orgId and userId are only updated when the reply
                // carries an org.
                if (loginReturnContainer.getOrg() != null) {
                    if (loginReturnContainer.getCurServerTime() != null)
                    loginReturnContainer.setTimeDiff(loginReturnContainer.getCurServerTime().getTime() - System.currentTimeMillis());
                    // On success lastLoginRet is replaced only when the org carries
                    // user_cell_left_info; otherwise it keeps the previous value.
                    if (loginReturnContainer.getOrg().getUser_cell_left_info() != null)
                        lastLoginRet = loginReturnContainer;// 需要更新内存中的单位通知
                    orgId = loginReturnContainer.getOrg().getId();
                    userId = loginReturnContainer.getUser().getId();
                    curUser.setUser_id(userId);
                }
                // 发送开始接收消息
                try {
                    // The first pull waits 500 ms on its own thread, because getNewMsgFromCache
                    // makes a blocking server request and returns early unless status is already
                    // STATUS_ONLINE.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);// 稍等一下再读
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            getNewMsgFromCache();// 向服务器请求获取新消息
                        }
                    }).start();
                } catch (Exception e) {
                    Utility.DebugMsg("发送开始接收消息时发生意外错误：" + e.getMessage());
                    closeSocket();
                }
            }
        } else if (type.equals("error")) {
            Utility.DebugMsg("服务端返回错误信息：" + map.get("message").toString());
        } else if (type.equals("newMsgNotify")) {
            if (status == STATUS_ONLINE) {
                lastNotifyTime = System.currentTimeMillis();
                getNewMsgFromCache();// 向服务器请求获取新消息
            }
        } else if (type.equals("loginOnOther")) {
            lastNotifyTime = 0;
            lastReceiveTime = 0;
        }
        // Each listener runs on its own named thread, so listeners for different messages may run
        // at the same time; exceptions they throw are swallowed.
        if (listenerMap.containsKey(type)) {
            // 调用该消息类型对应的事件监听器
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        listenerMap.get(type).onReceiveMsg(json);
                    } catch (Exception e) {
                    }
                }
            });
            thread.setName("IMClientListener_" + type);
            thread.start();
        }// else IM客户端事件监听器中没有对应的IM事件
    }

    /**
     * Used for messages pulled through getNewMsgFromCache. The map, which already carries the
     * added lastReadId and pcOnline entries, is serialised back to JSON and given to the matching
     * listener on a new thread; types without a listener are only logged.
     */
    private void processMsg(HashMap map) {
        // 主动拉取或者接收的id消息的处理
        final String type = map.get("type").toString();
        final String msg = Utility.CreateGson().toJson(map).toString();
        Utility.DebugMsg("收到" + type + "消息：" + msg);
        if (listenerMap.containsKey(type)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 事件监听器中解析json
                        listenerMap.get(type).onReceiveMsg(msg);
                    } catch (Exception e) {
                    }
                }
            });
            thread.setName("IMClientListener_" + type);
            thread.start();
        }// else IM客户端事件监听器中没有对应的IM事件
    }

    /**
     * Makes blocking server requests, so callers run it off the main thread. It requests a batch
     * with getNewMsg, gives each message to processMsg, acknowledges the batch with receiveMsg,
     * and calls itself again until a batch is empty. It stops at once when status is not
     * STATUS_ONLINE, and any request failure ends the pull through the outer catch.
     */
    private void getNewMsgFromCache() {
        if (status != STATUS_ONLINE) {
            Utility.DebugMsg("不在线，放弃接收消息");
            return;
        }
        // 从服务器读取新消息
        try {
            MeansApplication application = Utility.GetApplication(this);
            HashMap<String, Object> args = ServerHelper.createArgsMap(application, true);
            args.put("sessionId", sessionId);
            HashMap result = ServerHelper.RequestService("sys", "getNewMsg", args, application);
            lastReceiveTime = System.currentTimeMillis();
            Object[] msgs = (Object[]) result.get("msgs");
            int lastId = 0;
            int lastReadId = 0;
            try {
                // A missing or non-numeric lastReadId leaves 0, and that value is copied into
                // every message of the batch.
                lastReadId = Integer.parseInt(result.get("lastReadId").toString());
            } catch (Exception e) {
            }
            ArrayList<Integer> ids = new ArrayList<>();
            for (Object msg : msgs) {
                HashMap msgMap = (HashMap) msg;
                msgMap.put("lastReadId", lastReadId);
                if (result.containsKey("pcOnline") && Boolean.parseBoolean(result.get("pcOnline").toString())) {
                    msgMap.put("pcOnline", true);
                } else {
                    msgMap.put("pcOnline", false);
                }
                // The id is collected in finally, so a message whose processing throws is still
                // acknowledged to the server and not pulled again.
                try {
                    processMsg(msgMap);
                } catch (Exception e) {
                    Utility.DebugError(e);
                } finally {
                    int id = Integer.parseInt(msgMap.get("id").toString());
                    ids.add(id);
                    if (id > lastId) lastId = id;
                }
            }
            // 把当前获取的所有ids一起发给服务器
            if (lastId > 0) {
                HashMap<String, Object> args2 = ServerHelper.createArgsMap(application, true);
                args2.put("msgId", lastId);
                args2.put("sessionId", sessionId);
                args2.put("msgIds", ids.toArray());// 设置需要更改状态的id
                try {
                    ServerHelper.RequestService("sys", "receiveMsg", args2, application);
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
                getNewMsgFromCache();// 如果最新的ID还有消息，接着读取
            } else if (lastNotifyTime > lastReceiveTime) {
              //     没有新消息，但如果有的话却又报告过
                getNewMsgFromCache();
           }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    /**
     * Codes 101 and 102 broadcast loginError with a text for the UI. Code 202 sets STATUS_NOTLOGIN
     * and, 20 seconds later and only if still not online, broadcasts offline and calls login(true)
     * when the account fields are filled and the network works. Every code is then given to
     * errorEventListener on a new thread, except a 202 that returns early because status is
     * offline or login-failed.
     */
    public void onError(final int code, final String message) {
        Utility.DebugMsg("错误：[" + code + "] " + message);
        if (code == 101 || code == 102) {
            // 连接失败，登录失败(有可能是本地网络未连接,服务器未启动)
            String rep = "失败，请检查网络设置";
            if (code == 101) rep = "连接服务器" + rep;
            else rep = "登录" + rep;
            BroadcastHelper.getInstance();
            BroadcastHelper.sendNativeBroadcast(this, "com.priberel.teacher.push.loginError", rep);
        } else if (code == 202) {
            // 20秒后尝试重连
            if (status == STATUS_OFFLINE || status == STATUS_LOGINFAIL) {
                Utility.DebugMsg("--暂时不能登录--");
                return;
            }
            status = STATUS_NOTLOGIN;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (status!=STATUS_ONLINE) {
                        BroadcastHelper.getInstance();
                        BroadcastHelper.sendNativeBroadcast(CoreService.this, "com.priberel.teacher.push.offline", "");
                        if (isInited() && DeviceHelper.isNetworkOk(CoreService.this)) {  // 必须是网络为可用状态才进行重连
                            isNetConnected=true;
                            login(true);
                        }
                    }
                }
            }, 20000);
        }
        if (errorEventListener != null) {
            // 调用IM客户端回调接口
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        errorEventListener.onError(code, message);
                    } catch (Exception e) {
                        Utility.DebugMsg("错误监听器处理消息[" + code + ":" + message + "]时发生意外错误：" + e.getMessage());
                    }
                }
            });
            thread.setName("IMClientErrorEventListener");
            thread.start();
        }
        // else IM错误事件监听器中没有对应的IM事件
    }

    /**
     * Logs the message, then writes nothing when status is STATUS_OFFLINE. A String is sent as its
     * bytes in the platform default charset, and any other object is turned into JSON by a new
     * Gson. The body is framed as TYPE_DATA by IMPackage.encode, and the stream is flushed so the
     * frame leaves at once. Write errors and a null os after closeSocket reach the caller as
     * exceptions.
     */
    public void sendMsgDirect(Object msg) throws IOException {
        Utility.DebugMsg("发送消息： " + Utility.CreateGson().toJson(msg));
        if (status == STATUS_OFFLINE) return;
        byte[] body = null;
        if (msg instanceof String)
            body = ((String) msg).getBytes();
        else
            body = new Gson().toJson(msg).getBytes();
        os.write(IMPackage.encode(IMPackage.TYPE_DATA, body));
        os.flush();
    }
    

    /**
     * Writes a TYPE_HEARTBEAT frame with no body on a new thread. Any failure, including a null os
     * after closeSocket, calls login(true), which still applies all of its status checks.
     */
    private void sendHeartbeat() {
        // 发送告诉服务端保持链接的空包，在线心跳包
        Utility.DebugMsg("准备发送心跳");
        Thread heatbeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    os.write(IMPackage.encode(IMPackage.TYPE_HEARTBEAT, null));
                    os.flush();
                    Utility.DebugMsg("心跳已发送");
                } catch (Exception e) {
                    e.printStackTrace();
                    // 在heatbeat线程出现错误,做一次重连操作
                    login(true);
                }
            }
        });
        heatbeatThread.start();
    }

    /**
     * On API 33 and above the receiver is registered as not exported, so broadcasts sent by other
     * apps do not reach it. It is unregistered in onDestroy.
     */
    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.login");
        filter.addAction("com.priberel.teacher.logout");
        filter.addAction("com.priberel.teacher.changePassword");
        filter.addAction("com.priberel.teacher.localSettingChange");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.priberel.teacher.appMsgList");
        filter.addAction("com.priberel.teacher.push.msgReceive");
        filter.addAction("com.priberel.teacher.chatMsgView");
        filter.addAction("com.priberel.teacher.clearPrivateCache");
        filter.addAction("com.priberel.teacher.switchNet");
        filter.addAction("com.priberel.teacher.stopConnect");
        filter.addAction("com.priberel.teacher.connect");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    // 监听网络状态,只操作一次，并进入登陆流程
    // 网络状态的修改经常变，会经常进入此函数，不能每次都操作
    public class Receiver extends BroadcastReceiver {
        /**
         * Runs on the main thread, so the sleeps in quit, closeSocket and the switchNet branch
         * block it. One outer catch logs any exception from any branch, including a missing
         * action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                MeansApplication application = Utility.GetApplication(CoreService.this);
                // A missing or non-numeric checkVersion extra throws before curUser is built, so
                // that login broadcast is dropped. Otherwise curUser is replaced by the
                // broadcast's values and status is forced to STATUS_NOTLOGIN, so this login goes
                // ahead even after quit or a failed login; init() then keeps this curUser because
                // it is not null.
                if (action.equals("com.priberel.teacher.login")) {
                    // 参数与登录接口参数一样，用户名与手机号只能传递一个
                    String orgCode = intent.getStringExtra("orgcode");
                    String loginName = intent.getStringExtra("loginname");
                    String loginMode = intent.getStringExtra("mode");
                    String mobile = intent.getStringExtra("mobile");
                    String encryptPwd = intent.getStringExtra("password");
                    checkVersion = Integer.parseInt(intent.getStringExtra("checkVersion"));
                    Utility.DebugMsg("-----登录广播------" + orgCode + "/" + loginName +
                            "/" + loginMode + "/" + mobile);
                    // 持有当前用户
                    curUser = new Local_user();
                    curUser.setLoginmode(loginMode);
                    curUser.setOrg_code(orgCode);
                    curUser.setLoginname(loginName);
                    curUser.setMobile(mobile);
                    curUser.setPassword(encryptPwd);
                    curUser.setEncryptPassword(SecurityHelper.EncryptMD5_L32(encryptPwd));
                    status = STATUS_NOTLOGIN;
                    sessionId = null;
                    login(false);
                } else if (action.equals("com.priberel.teacher.logout")) {
                    // 停止即时消息客户端
                    String args = intent.getStringExtra("args");
                    quit();
                    if (TextUtils.isEmpty(args)) {
                        // 不必维持永远不自动登录，以便达到意外断开后自动重连
                        ShareUtil.putBoolean(getApplicationContext(), "NO_AUTO_LOGIN", false);
                    }
                } else if (action.equals("com.priberel.teacher.connect")) {
                    // Only acts when the network is not enabled; an enabled network leaves the
                    // connection as it is.
                    if (!DeviceHelper.isNetEnable(context)) {
                        Utility.DebugMsg("--网络不可用--断开连接,开始连接巧马盒子--");
                        status = CoreService.STATUS_OFFLINE;
                        closeSocket();
                    }
                } else if (action.equals("com.priberel.teacher.switchNet") || action.equals("com.priberel.teacher.stopConnect")) {
                    // 未在线时重新登录
                    if (status != STATUS_ONLINE) {
                        Utility.DebugMsg("---------准备登录重连----------");
                        status = STATUS_NOTLOGIN;
                        try {
                            Thread.sleep(500);// 休眠，防止重叠进入登录逻辑
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        login(false);
                    }
                } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    // 有可能网络监听器监听到网络状态变化是不准确的，10秒之后检查是否已重连，否则尝试连接
                    isNetConnected=false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isNetConnected && status!=STATUS_OFFLINE && status!=STATUS_ONLINE && sessionId!=null) {
                                if (isInited() && DeviceHelper.isNetworkOk(CoreService.this)) {  // 必须是网络为可用状态才进行重连
                                    isNetConnected=true;
                                    status = CoreService.STATUS_NOTLOGIN;
                                    login(true);
                                }
                            }
                        }
                    }, 10000);// 10秒之后判断是否网络真实可用
                }
                else if (action.equals("com.priberel.teacher.changePassword")) {
                    // 更新内存中的加密密码
                    String newPwd = intent.getStringExtra("password");
                    password = SecurityHelper.EncryptMD5_L32(newPwd);
                    curUser.setEncryptPassword(password);
                } else if (action.equals("com.priberel.teacher.localSettingChange")) {
                    // local_setting对象进行了修改保存之后需要在内存用户对象类缓存
                    String code = intent.getStringExtra("args");
                    try {
                        Local_user currUser = application.getCurrentUser(false);
                        if (currUser == null) return;
                        Local_setting setting = DBHelper.getSession(CoreService.this, false).getLocal_settingDao()
                                .queryBuilder()
                                .where(Local_settingDao.Properties.Code.eq(code),
                                Local_settingDao.Properties.User_id.eq(currUser.getUser_id()))
                                .limit(1)
                                .unique();
                        currUser.settings.put(code, setting);
                    } catch (Exception e) {
                        Utility.DebugError(e);
                    }
                } else if (action.equals("com.priberel.teacher.push.msgReceive")) {
                    // Setting receive_status to 1 takes the message out of the Pusher query, which
                    // otherwise broadcasts it again every second.
                    String msgId = intent.getStringExtra("msgId");
                    // 将消息设置为已接收,保存数据
                    MsgDao msgDao = DBHelper.getPushSession(CoreService.this, true).getMsgDao();
                    Msg msgObj = msgDao.queryBuilder()
                            .where(MsgDao.Properties.Id.eq(msgId))
                            .unique();
                    if (msgObj != null) {
                        msgObj.setReceive_status(1);
                        msgDao.update(msgObj);
                    }
                } else if (action.equals("com.priberel.teacher.chatMsgView")) {
                    // 聊天记录查看，查看的是或者是群聊或者是个人，必须有一个参数，用户id必须带上
                    if (intent.hasExtra("groupType") || intent.hasExtra("otherId")) {
                        String groupType = intent.getStringExtra("groupType");
                        String groupId = intent.getStringExtra("groupId");
                        String otherId = intent.getStringExtra("otherId");
                        String user_id = intent.getStringExtra("userId");
                        DaoSession daoSession = DBHelper.getPushSession(CoreService.this, true);
                        String where = " where user_id=?";
                        Object[] bindArgs;
                        if (TextUtils.isEmpty(groupType)) {
                            where += " and group_type is null and sender_id=?";
                            bindArgs = new Object[]{user_id, otherId};
                        } else {
                            where += " and group_type=? and group_id=?";
                            bindArgs = new Object[]{user_id, groupType, groupId};
                        }
                        String sql = "update msg set view_status=1 " + where;
                        daoSession.getDatabase().execSQL(sql, bindArgs);
                    }
                } else if (action.equals("com.priberel.teacher.clearPrivateCache")) {
                    // 在此清除内存和文件缓存的私有IP
                    FileCacheHelper cacheHelper = new FileCacheHelper(context);
                    cacheHelper.delete("service", "private");
                    application.privateService = null;
                    Utility.DebugMsg("---------->私有云缓存地址已清空 " + application.getImServerAddr());
                } else if (action.equals("com.priberel.teacher.appMsgList")) {
                    Utility.DebugMsg("--------PushBroadcast_AppMsgList---------");
                    // 更新应用缓存
                    String args = intent.getStringExtra("args");
                    ArrayList<App> aps = Utility.CreateGson().fromJson(args,
                            new TypeToken<ArrayList<App>>() {
                            }.getType());
                    for (App ap : aps)
                        application.appMap.put(ap.getApp_code(), ap);
                }
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }
    }

    /**
     * 实现循环推送新消息给业务定义接口
     */
    class Pusher implements Runnable {

        /**
         * Loops forever, once a second. While there is no application or current user it only
         * sleeps. Otherwise it loads that user's messages whose receive_status is 0, ordered by
         * send time and then create time, and broadcasts each one as push.msg with msgId, userId,
         * content and type. A message is sent again every second until the msgReceive broadcast
         * sets its receive_status to 1. Exceptions are logged and the loop continues after a
         * one-second pause.
         */
        @Override
        public void run() {
            while (true) {
                try {
                    MeansApplication application = Utility.GetApplication(CoreService.this);
                    if (application == null || application.getCurrentUser(false, true) == null) {
                        Thread.currentThread().sleep(1000);
                        continue;
                    }
                    Local_user currentUser = application.getCurrentUser(false,false);
                    DaoSession daoSession = DBHelper.getPushSession(CoreService.this, true);

                    List<Msg> msgs = daoSession.getMsgDao().queryBuilder().where(MsgDao.Properties.User_id.eq(currentUser.getUser_id()),
                            MsgDao.Properties.Receive_status.eq(0)).orderAsc(MsgDao.Properties.Sendtime, MsgDao.Properties.Createtime).list();

                    for (Msg msg : msgs) {
                        String[] keys = {"msgId", "userId", "content", "type"};
                        String[] param = {msg.getId(), currentUser.getUser_id().toString(), msg.getContent(), msg.getType()};
                        BroadcastHelper.getInstance().sendNativeBroadcast(CoreService.this,
                                "com.priberel.teacher.push.msg",
                                keys,
                                param);
                    }
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException e) {
                    Utility.DebugError(e);
                } catch (Exception e) {
                    Utility.DebugError(e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        Utility.DebugError(e1);
                    }
                }
            }
        }
    }

    /**
     * Only unregisters the broadcast receiver; an error such as an already unregistered receiver
     * is ignored.
     */
    @Override
    public void onDestroy() {
        try {
            if (receiver != null)
                unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(String loginMode) {
        this.loginMode = loginMode;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getCheckVersion() {
        return checkVersion;
    }

    public void setCheckVersion(int checkVersion) {
        this.checkVersion = checkVersion;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getOrgId() {
        return orgId;
    }

    public void setOrgId(Integer orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns userId as set from the last successful loginRet that carried an org, or by
     * setUserId.
     */
    public Integer getUserId_2() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Replaces only the socket reference; os keeps pointing at the stream taken from the previous
     * socket.
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * A non-null value stops the next login() from calling init() and is sent with that LoginMsg.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Stores the value directly with no other effect; STATUS_OFFLINE or STATUS_LOGINFAIL blocks
     * later logins until something sets STATUS_NOTLOGIN again.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getCur_reconnect_sec() {
        return cur_reconnect_sec;
    }

    /**
     * Sets the delay of the next failed reconnect; any value above 60 is reset to RECONNECT_SEC at
     * that failure.
     */
    public void setCur_reconnect_sec(int cur_reconnect_sec) {
        this.cur_reconnect_sec = cur_reconnect_sec;
    }

    public String getLoginFailReason() {
        return loginFailReason;
    }

    public void setLoginFailReason(String loginFailReason) {
        this.loginFailReason = loginFailReason;
    }

    public IBinder getBinder() {
        return binder;
    }

    /**
     * Enters the foreground with the same notification id 1 that CoreService uses, then leaves the
     * foreground with the notification removed and stops itself; CoreService.onCreate also stops
     * it after 500 ms.
     */
    public static class ClearService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // 短暂进入前台后立即退出
            startForeground(1, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Built when the service object is constructed, so it is ready before onBind or getBinder
     * first runs.
     */
    private final IBinder binder = new CoreServiceBinder();

    /**
     * getService returns the running service instance itself, which works only for clients bound
     * in the same process.
     */
    public class CoreServiceBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }
}
