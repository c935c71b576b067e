/*
 * Exposes native Android features to JavaScript running in a WebView, so each @JavascriptInterface
 * method here can be called from page script. A method either returns a value directly or answers
 * later by running a named JavaScript callback in the same WebView. View, dialog and toast work is
 * posted through the Handler created in the constructor. Other work often runs on a new Thread, so
 * the bridge call returns at once. Most methods cast the stored Context to Activity, BaseActivity
 * or BlankActivity; some check with instanceof first and do nothing when the type does not match.
 */
package com.priberel.teacher.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.common.DateTimePickDialogUtil;
import com.priberel.teacher.common.WebLocationListener;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DeviceHelper;
import com.priberel.teacher.util.LocationHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * H5调用的接口
 */
public class WebAppInterface {
    /**
     * Host screen behind the bridge; methods cast it to Activity, BaseActivity or BlankActivity as
     * needed, so a mismatched context fails only in the methods that cast without checking.
     */
    Context context;
    /**
     * The page this bridge serves; JavaScript callbacks and menu click statements are evaluated in
     * it.
     */
    WebView webView;
    MeansApplication app;
    /**
     * Bound to the Looper of the thread that built this object; UI changes are posted here so they
     * run on that thread instead of the bridge or worker threads.
     */
    Handler handler;

    /**
     * Instantiate the interface and set the context
     */
    public WebAppInterface(Context c, WebView w) {
        context = c;
        webView = w;
        // 初始化全局对象
        app = Utility.GetApplication(c);
        // A Handler built with no arguments uses the calling thread's Looper and throws if that
        // thread has none, so the object must be created on a Looper thread, normally the main
        // thread.
        handler = new Handler();
    }

    /**
     * Hands the page whatever jsQueue.get() yields, converted with toString. It returns null when
     * the WebView is not a MeansWebview, when its queue is null, or when the queue yields null.
     */
    @JavascriptInterface
    public String GetJs() {
        if (webView instanceof MeansWebview) {
            MeansWebview mWebView = (MeansWebview) webView;
            Object js = mWebView.jsQueue == null ? null : mWebView.jsQueue.get();
            return js == null ? null : js.toString();
        }
        return null;
    }

    /**
     * 打开空窗口
     */
    @JavascriptInterface
    public void OpenBlankWindow(final String url, final String defaultBackText, final String defaultTitle, final boolean isRemote) {
        // Runs on a new thread so the JavaScript bridge call returns immediately; openBlankWindow
        // is therefore invoked off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApplicationHelper.openBlankWindow(context, url, defaultBackText, defaultTitle, isRemote);
            }
        }).start();
    }

    /**
     * 打开空窗口
     */
    @JavascriptInterface
    public void OpenBlankWindowForResult(final String url, final String defaultBackText,
                                         final String defaultTitle, final boolean isRemote,
                                         final int requestCode, final String callBackFunctionName) {
        // Only request codes 1000 through 1999 are accepted. For example, 999 and 2000 both make
        // the page show an alert and return without opening anything, while 1000 and 1999 pass.
        if (requestCode < 1000 || requestCode >= 2000) {
            WebHelper.CallJs(webView, "alert('请求代码必须在1000-1999之间')");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                ApplicationHelper.openBlankWindowForResult(context, url, defaultBackText,
                        defaultTitle, isRemote, requestCode, callBackFunctionName);
            }
        }).start();
    }

    /**
     * 返回results
     *
     * @param args
     */
    @JavascriptInterface
    public void ResultBlankWindow(String args) {
        // Alias that forwards to ResultBlankActivity, so both names behave the same from
        // JavaScript.
        ResultBlankActivity(args);
    }

    /**
     * 返回results
     *
     * @param args
     */
    @JavascriptInterface
    public void ResultBlankActivity(final String args) {
        // The cast inside assumes the host is a BlankActivity; there is no instanceof check here,
        // unlike SetBackEnable and similar methods.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ((BlankActivity) context).result(args);
            }
        }).start();
    }

    /**
     * 关闭当前窗口
     */
    @JavascriptInterface
    public void CloseWindow() {
        ((Activity) context).finish();
    }

    /**
     * 设置屏幕方向
     *
     * @param i ：1为横屏，非1为竖屏
     */
    @JavascriptInterface
    public void SetOrientation(int i) {
        // Only the value 1 selects landscape; any other value, including 0 and negative numbers,
        // selects portrait.
        if (i == 1) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * 设置窗口全屏
     */
    @JavascriptInterface
    public void SetFullscreen(final boolean fullscreen) {
        // Window flags and title bar visibility are view operations, so they are posted to the
        // handler; the host is cast to BlankActivity without a type check.
        handler.post(new Runnable() {
            @Override
            public void run() {
                BlankActivity context = (BlankActivity) WebAppInterface.this.context;
                if (fullscreen) {
                    // Entering fullscreen sets FLAG_FULLSCREEN and hides the title bar; leaving it
                    // clears the flag and shows the title bar again, so the two branches mirror
                    // each other.
                    context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    context.hideTitlebar();
                } else {
                    context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    context.showTitlebar();
                }
            }
        });

    }

    /**
     * 设置可以反回
     */
    @JavascriptInterface
    public void SetBackEnable(final boolean enable) {
        // Writes the activity's enableBack field from a worker thread; when the host is not a
        // BlankActivity the call has no effect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (context instanceof BlankActivity)
                    ((BlankActivity) context).enableBack = enable;
            }
        }).start();
    }

    /**
     * 注册返回监听函数
     */
    @JavascriptInterface
    public void RegBackKeyListener(final String functionName) {
        // Stores the JavaScript function name in the activity's backKeyJsListener field; it has no
        // effect unless the host is a BlankActivity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (context instanceof BlankActivity)
                    ((BlankActivity) context).backKeyJsListener = functionName;
            }
        }).start();
    }

    /**
     * 设置可以Fling
     *
     * @param enable
     */
    @JavascriptInterface
    public void SetFlingEnable(final boolean enable) {
        // Sets the enableFling field the same way as SetBackEnable, only for a BlankActivity host.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (context instanceof BlankActivity)
                    ((BlankActivity) context).enableFling = enable;
            }
        }).start();
    }

    /**
     * 显示/隐藏滚动条
     *
     * @param enable
     */
    @JavascriptInterface
    public void ShowScrollbar(final boolean enable) {
        // Scroll bar visibility is a view property, so the change is posted to the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.setVerticalScrollBarEnabled(enable);
            }
        });
    }

    /**
     * title改变
     *
     * @param title
     */
    @JavascriptInterface
    public void ChangeTitle(final String title) {
        // The worker thread only posts back to the handler, so the title is changed on the
        // handler's thread and only when the host is a BaseActivity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Activity context = ((Activity) WebAppInterface.this.context);
                        if (context instanceof BaseActivity)
                            ((BaseActivity) context).changeTitle(title);
                    }
                });
            }
        }).start();
    }

    /**
     * 注册更多菜单
     *
     * @param menusJson 参数类似为[{"img":"删除","text":"删除","jsStatement":"jsfun1()"}]
     */
    @JavascriptInterface
    public void RegMoreMenu(final String menusJson) {
        // The JSON is parsed and listeners built on a worker thread; only the final menu creation
        // is posted to the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray menus = new JSONArray(menusJson);
                    List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();

                    for (int i = 0; i < menus.length(); i++) {
                        JSONObject jsonObj = (JSONObject) menus.get(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        // Any failure to look up the icon leaves img null, so an item whose image
                        // is missing or unknown is still added, just without an icon.
                        Integer img = null;
                        try {
                            img = Utility.IconLibrary.get(jsonObj.getString("img"));
                        } catch (Exception e) {
                        }
                        map.put("img", img);
                        // Unlike img, the text and jsStatement keys are required: getString throws
                        // JSONException when either is missing, which drops the whole menu and
                        // shows a toast instead.
                        map.put("text", jsonObj.getString("text"));
                        // 设置JS处理
                        final String jsStatement = jsonObj.getString("jsStatement");
                        map.put("onClick", new View.OnClickListener() {
                            public void onClick(View v) {
                                // A click evaluates the item's statement in this WebView as a
                                // javascript: URL; for jsfun1() the loaded URL is
                                // javascript:jsfun1().
                                webView.loadUrl("javascript:" + jsStatement);
                            }
                        });
                        moreMenuList.add(map);
                    }
                    final List<Map<String, Object>> finalMoreMenuList = moreMenuList;
                    // Menus are built only for a BaseActivity host; for any other host the parsed
                    // list is discarded.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity context = ((Activity) WebAppInterface.this.context);
                            if (context instanceof BaseActivity)
                                ((BaseActivity) context).createMoreMenu(finalMoreMenuList);
                        }
                    });
                } catch (JSONException e) {
                    // ShowToast posts to the handler itself, so it can be called from this worker
                    // thread.
                    ShowToast("参数格式不正确");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 在线选择器
     */
    @JavascriptInterface
    public void OpenUserSelector(String userIds, String selectedUserIds, String title, int requestCode, String callBackFunctionName) {
        // 将处理函数保存起来
        ((BaseActivity) context).resultProcessor.put(requestCode, callBackFunctionName);
        // The callback name is saved under requestCode in resultProcessor before the selector
        // opens, so the activity can find it when the result arrives. This overload passes false
        // in the multiSelect position, making it single-select.
        ApplicationHelper.openUserSelector(context, userIds, selectedUserIds, title, false, false, requestCode);
    }

    /**
     * 在线选择器
     */
    @JavascriptInterface
    public void OpenUserSelector(String userIds, String selectedUserIds, String title, int requestCode, boolean multiSelect, String callBackFunctionName) {
        // 将处理函数保存起来
        ((BaseActivity) context).resultProcessor.put(requestCode, callBackFunctionName);
        // Same as the five-argument overload, but passes the caller's multiSelect value through.
        ApplicationHelper.openUserSelector(context, userIds, selectedUserIds, title, false, multiSelect, requestCode);
    }

    /**
     * 日期时间选择
     */
    @JavascriptInterface
    public void DateTimeDialog(String mode, String inputId, String minYear, String maxYear) {
        // The picker is built and shown directly on the thread that called the bridge method, with
        // the target input id and year limits passed through as strings.
        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil((Activity) context, mode);
        dateTimePicKDialog.dateTimePicKDialog(webView, inputId, minYear, maxYear);
    }

    /**
     * 打开录音
     */
    @JavascriptInterface
    public void OpenRecorder() {
        // The media helpers below all need an Activity, so each casts the stored context without
        // checking its type.
        MediaHelper.OpenAudioRecorder(((Activity) context));
    }

    /**
     * 打开二维码扫描
     */
    @JavascriptInterface
    public void BarcodeScanner() {
        MediaHelper.BarcodeScanner(((Activity) context));
    }
    /**
     * 获取图像
     */
    @JavascriptInterface
    public void CatchPicture(boolean isCut) {
        MediaHelper.CatchPicture(((Activity) context), isCut);
    }

    /**
     * 选择照片
     */
    @JavascriptInterface
    public void SelectorPhoto(int count, boolean isCut) {
        MediaHelper.SelectorPhoto(((Activity) context), count, isCut);
    }

    /**
     * 本地文件选择器
     */
    @JavascriptInterface
    public void SelectorFiles(boolean multiSelect) {
        // Forwards multiSelect and always passes false as the third argument.
        MediaHelper.SelectorAttachs(((Activity) context), multiSelect, false);
    }

    /**
     * 本地打开文件
     */
    @JavascriptInterface
    public void OpenFile(final String filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null intent from MediaHelper.openFile means nothing is started and nothing is
                // shown to the user.
                Intent intent = MediaHelper.openFile(filePath);
                if (intent != null) {
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // startActivity failures, such as no installed app that handles the file,
                        // are caught and reported with a toast.
                        ShowToast("没有找到适合的程序打开该文件，请先安装");
                    }
                }
            }
        }).start();


    }

    /**
     * 用系统浏览器打开网址
     */
    @JavascriptInterface
    public void OpenUrlWithSystemBrowser(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // The literal action string is the standard Intent.ACTION_VIEW, so the system
                // chooses a browser or other viewer for the parsed URI.
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                context.startActivity(intent);
            }
        }).start();
    }

    /**
     * H5上传文件
     */
    @JavascriptInterface
    public void UploadAttach(String category, final String filePath, String attachUUID,
                             int historyId, boolean isImage) {
        // The upload runs only for a BlankActivity host and always reports back through the page
        // function onUploadFile with false as the flag argument; the caller's isImage value is not
        // forwarded.
        if (context instanceof BlankActivity) {
            ((BlankActivity) context).uploadAttach(attachUUID, filePath, category, historyId, false, "onUploadFile");
        }
    }

    /**
     * H5下载文件接口
     *
     * @return 返回附件所在的路径，如果没有这返回空串
     */
    @JavascriptInterface
    public String GetAttachPath(String category, String fileName) {
        // Paths are built by plain string concatenation: attachDir is the user's cache dir plus
        // attach/, and the file sits under a category subfolder.
        String attachDir = app.getCurrentUser(false).getCacheDir() + "attach/";
        String path = attachDir + category + "/" + fileName;
        // Rejects any category or fileName that resolves outside attachDir. With attachDir
        // /c/attach/, category img and fileName a.png pass as /c/attach/img/a.png, but category ..
        // and fileName ../db resolve to /c/db and return an empty string.
        if (!isInsideFolder(new File(attachDir), new File(path))) {
            return "";
        }
        // A path inside the folder is returned only if the file already exists; otherwise the page
        // gets an empty string, never null.
        boolean fExists = new File(path).exists();
        return fExists ? path : "";
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before comparing. Requiring the
     * folder path plus a separator as the prefix rejects siblings such as /c/attachX/f and the
     * folder itself. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * H5下载文件接口
     */
    @JavascriptInterface
    public void DownloadAttachByCode(String attachUUID, String fileName, String originPage, int taskId) {
        // Download is delegated to the activity only for a BlankActivity host; otherwise the call
        // is ignored.
        if (context instanceof BlankActivity) {
            ((BlankActivity) context).downloadAttach(attachUUID, fileName, originPage, taskId);
        }
    }

    /**
     * 打开键盘
     */
    @JavascriptInterface
    public void ShowKeyboard() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 延迟0.2秒后执行
                try {
                    // Waits 200 ms before asking for the keyboard; an interrupt is only logged,
                    // and the request still goes ahead.
                    Thread.currentThread().sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                InputMethodManager imm = (InputMethodManager) ((Activity) context).getSystemService(Context.INPUT_METHOD_SERVICE);
                // Targets whichever view currently has focus inside the WebView.
                imm.showSoftInput(webView.findFocus(), InputMethodManager.SHOW_IMPLICIT);
            }
        }).start();
    }

    /**
     * 设置键盘可用
     */
    @JavascriptInterface
    public void SetKeyboardAble(boolean able) {
        // A WebView that is not a MeansWebview makes the cast throw; the exception is caught and
        // logged, so the call has no effect.
        try {
            ((MeansWebview) webView).keyboardAble = able;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏键盘
     */
    @JavascriptInterface
    public void HideKeyboard() {
        // The helper receives the handler so it can run the hiding on the handler's thread.
        UIHelper.HideKeyboard(context, webView, handler);
    }

    /**
     * 获取运营商名称接口
     */
    @JavascriptInterface
    public void GetOperatorName(final String callBackFunction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The value is read on a worker thread and the callback is posted to the handler.
                // For callback onOp and operator X, the page runs onOp('X');.
                final String operatorName = DeviceHelper.GetOperatorName(context);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebHelper.CallJs(webView, callBackFunction + "('" + operatorName + "');");
                    }
                });
            }
        }).start();
    }

    /**
     * 获取是否联网
     */
    @JavascriptInterface
    public void GetNetState(final String callBackFunction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same pattern as GetOperatorName: the network state is read off the UI thread,
                // then passed back as a single quoted string argument.
                final String state = DeviceHelper.GetNetState(context);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebHelper.CallJs(webView, callBackFunction + "('" + state + "');");
                    }
                });
            }
        }).start();
    }

    /**
     * 获取设备唯一id
     */
    @JavascriptInterface
    public void GetDeviceId(final String callBackFunction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same pattern again, delivering the device id to the named callback.
                final String deviceId = DeviceHelper.GetDeviceId(context);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebHelper.CallJs(webView, callBackFunction + "('" + deviceId + "');");
                    }
                });
            }
        }).start();
    }

    /**
     * 发送文本消息
     */
    @JavascriptInterface
    public void SendTextMsg(final String groupType, final String groupId, final String groupName, final String receiverId, final String content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Local_user user = app.getCurrentUser(false);

                Msg msg = new Msg();
                // 群聊设置群信息，单聊设置接收人
                if (!TextUtils.isEmpty(groupType)) {
                    msg.setGroup_type(groupType);
                    msg.setGroup_id(Integer.valueOf(groupId));
                    msg.setGroup_name(groupName);
                } else {
                    msg.setReceiver_id(Integer.valueOf(receiverId));
                }

                // create_time uses the device clock, while msg_time comes from
                // ServerHelper.GetServerTime.
                msg.setCreate_time(new Date());
                msg.setDirectiond("out");
                msg.setId(Utility.GetGUID());
                msg.setMsg_time(ServerHelper.GetServerTime(app));
                msg.setOrg_id(user.getOrg_id());
                msg.setSender_id(user.getUser_id());
                msg.setTransfer_status(MessageHelper.Transfer_status_working);
                msg.setUser_id(user.getUser_id());
                msg.setView_status(1);
                msg.setPlay_status(2);
                msg.setType("im_msg");
                msg.setContent(content);
                msg.setContent_type("text");

                // 保存到本地数据库
                DBHelper.getSession(context, true).getMsgDao().insert(msg);

                // The message is inserted into the local database before sendChatMsg is called, so
                // the stored row already exists with Transfer_status_working when the send is
                // attempted.
                MessageHelper.sendChatMsg(app, msg);
            }
        }).start();
    }

    /**
     * 取消指定通知
     */
    @JavascriptInterface
    public void CancelNotification(String tag, int id) {
        // Runs directly on the calling thread without posting to the handler.
        MessageHelper.cancelNotification(context, tag, id);
    }

    /**
     * 发布全局广播
     */
    @JavascriptInterface
    public void NativeBroadcast(final String action, final String content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BroadcastHelper.getInstance();
                // The broadcast is sent from a worker thread with the page-supplied action and
                // content.
                BroadcastHelper.sendNativeBroadcast(context, action, content);
            }
        }).start();

    }


    /**
     * Toast提示
     */
    @JavascriptInterface
    public void ShowToast(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A Toast must be created and shown on a Looper thread, so the worker thread only
                // posts to the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();

    }

    /**
     * 请求服务
     */
    @JavascriptInterface
    public void requestService(final int requestSquence, final String controller, final String serviceName, final String args) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets the posted runnable store the dialog for the later
                // dismissal. Both the show and dismiss runnables go through the same handler in
                // posting order, so the dismissal always runs after the dialog was created.
                final ProgressDialog[] pb = {null};
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pb[0] = UIHelper.showLoadingDialog(context);
                    }
                });
                String callbackFun;
                String returnvalue;
                try {
                    // Any exception from the request becomes a failure result carrying the
                    // exception message.
                    returnvalue = ServerHelper.RequestService(controller, serviceName, args, app);
                    callbackFun = "serviceSuccessCallback";
                } catch (Exception e) {
                    e.printStackTrace();
                    returnvalue = e.getMessage();
                    callbackFun = "serviceFailCallback";
                }
                // The page must define the fixed functions serviceSuccessCallback and
                // serviceFailCallback; each receives the caller's sequence number and the escaped
                // result. For sequence 7 and result ok, the page runs
                // serviceSuccessCallback(7,'ok');.
                WebHelper.CallJs(webView, callbackFun + "(" + requestSquence + ",'" + BlankActivity.escapeJs(returnvalue) + "');");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIHelper.dismissLoadingDialog(pb[0], context);
                    }
                });
            }
        }).start();
    }

    /**
     * 获取当前真实url
     */
    @JavascriptInterface
    public String GetRealUrl() {
        // Returns what WebView.getUrl reports now, which can differ from the URL first loaded once
        // the page has navigated.
        return webView.getUrl();
    }

    /**
     * 打开地图
     */
    @JavascriptInterface
    public void OpenMap(double lat, double lng, String coordType) {
        // convertLocation takes longitude before latitude, the reverse of this method's
        // parameters, and openMap also receives longitude first.
        LatLng latlng = LocationHelper.convertLocation(lng, lat, coordType);
        ApplicationHelper.openMap(context, latlng.longitude, latlng.latitude);
    }

    /**
     * 获取当前位置信息（目前是只有百度的）
     */
    @JavascriptInterface
    public void LocationAsync(final String successCallbackFunction, final String failCallbackFunction, boolean needGPS) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The location client is created, registered and started on the handler's thread;
                // the listener receives the client, WebView, success callback and handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LocationClient mLocClient = LocationHelper.GetLocationClient(context,
                                0, false);
                        mLocClient.registerLocationListener(new WebLocationListener(mLocClient, webView, successCallbackFunction, handler, null, context));
                        mLocClient.start();
                        // 内网情况下，启用离线定位
                        if (app.isIntranet()) {
                            mLocClient.requestOfflineLocation();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 获取SessionId
     */
    @JavascriptInterface
    public void GetSessionId(final String successCallbackFunction, final String failCallbackFunction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String finalCallbackFunction = successCallbackFunction;
                // The session id is always delivered through the success callback, whatever its
                // value.
                final String finalMsg = app.getSessionId();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebHelper.CallJs(webView, finalCallbackFunction + "('" + finalMsg + "');");
                    }
                });
            }
        }).start();
    }

    /**
     * 获取当前用户信息
     */
    @JavascriptInterface
    public void GetCurrentUser(final String successCallbackFunction, final String failCallbackFunction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Gson json = (new GsonBuilder()).create();
                Local_user localUser = app.getCurrentUser(false);
                String callbackFunction;
                String msg;
                // A null user sends a fixed message to the failure callback. Otherwise serverUrl
                // and sessionId are set on the user object before Gson serializes it, so the JSON
                // includes them.
                if (localUser != null) {
                    callbackFunction = successCallbackFunction;
                    localUser.setServerUrl(app.getServerUrl());
                    localUser.setSessionId(app.getSessionId());
                    msg = json.toJson(localUser);
                } else {
                    msg = "当前用户为空";
                    callbackFunction = failCallbackFunction;
                }
                final String finalCallbackFunction = callbackFunction;
                final String finalMsg = msg;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebHelper.CallJs(webView, finalCallbackFunction + "('" + BlankActivity.escapeJs(finalMsg) + "');");
                    }
                });
            }
        }).start();

    }

    /**
     * 获取组织结构json
     */
    @JavascriptInterface
    public void GetOrgInfo(final String successCallbackFunction, final String failCallbackFunction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String returnvalue = app.getOrgStruct(true);
                String callbackFunction;
                // TextUtils.isEmpty treats both null and an empty string as a missing structure,
                // and either case sends a fixed message to the failure callback.
                if (TextUtils.isEmpty(returnvalue)) {
                    returnvalue = "组织结构为空";
                    callbackFunction = failCallbackFunction;
                } else {
                    callbackFunction = successCallbackFunction;
                }
                final String finalCallbackFunction = callbackFunction;
                final String finalMsg = returnvalue;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both outcomes are passed through BlankActivity.escapeJs before being
                        // placed between single quotes in the callback call.
                        WebHelper.CallJs(webView, finalCallbackFunction + "('" + BlankActivity.escapeJs(finalMsg) + "');");
                    }
                });
            }
        }).start();
    }
}
