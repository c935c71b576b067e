/*
 * Shows the "我的" tab as a server page in a WebView and runs the box upgrade flow from it.
 * checkVersion asks the server for the latest box version on a worker thread; if it differs from
 * app.qmVersion, the apk is downloaded (or an existing copy reused) into the user's cache folder,
 * and connect() joins the box either directly or after a scan activity returns request 1001. The
 * inner Receiver waits for a "concectOK" broadcast to start uploadFile, then follows upload
 * progress, finish and error broadcasts, after which onSwtichNet returns the phone to its outer
 * network. The fields filePath and boxVersion are set by checkVersion and read by downloadFile,
 * the receiver and uploadBy, so a version check must run before them. onActivityResult sends
 * scanner, photo-clip and other activity results back to the page as JavaScript callbacks.
 */
package com.priberel.teacher.ui.qiaoma.tab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.welroza.clippic.MainActivity;
import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.ui.BaseTabFragment;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.qiaoma.helper.QiaomaHelper;
import com.priberel.teacher.ui.qiaoma.helper.UmengHelper;
import com.priberel.teacher.ui.qiaoma.msg.Response;
import com.priberel.teacher.ui.qiaoma.msg.UpdateFromNet;
import com.priberel.teacher.ui.qiaoma.server.BoxConnectMethod;
import com.priberel.teacher.ui.qiaoma.server.MsgUtil;
import com.priberel.teacher.ui.qiaoma.server.QmUploader;
import com.priberel.teacher.ui.qiaoma.ui.QmConnetActivity;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.HttpUtil;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;
import com.priberel.teacher.util.WifiHelper;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyTabFragment extends BaseTabFragment {
    private MeansApplication app;
    private Local_user currentUser;
    private WebView wv_more;
    private Handler handler;

    private Receiver receiver;

    private ProgressDialog downloadDialog;
    private ProgressDialog uploadDialog;
    /**
     * Both are written on the checkVersion worker thread and read later on the main thread; they
     * stay null until a version response holding both "version" and "url" has been handled.
     */
    private String filePath,boxVersion;
    /**
     * Set to true in onCreateView when a box token is already present; onActivityResult reads it
     * after a successful scan to decide whether the tab must be reselected.
     */
    public boolean isBindDev;


    /**
     * Stores a context before any view exists so it is usable early; onCreateView replaces it with
     * the inflated view's context.
     */
    public static MyTabFragment newInstance(Context context) {
        MyTabFragment fragment = new MyTabFragment();
        fragment.context = context;
        return fragment;
    }

    public MyTabFragment() {
        title = "我的";
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with a null root, so layout parameters from the container are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_my, null);
        context = view.getContext();
        wv_more = (WebView) view.findViewById(R.id.webview);
        WebHelper.InitWebView(wv_more, context);
        wv_more.setLongClickable(true);
        app = getApp(context);
        currentUser = app.getCurrentUser(false);
        handler = new Handler();
        // Registering here, after context is set from the view, ties the receiver to the same
        // context that onDestroy later unregisters from.
        initReceiver();

        String url = app.getServerUrl() + "app/qiaoma/y_my/my.html";
        // The page URL is passed through QiaomaHelper.checkUrl together with the current user and
        // session id before it is loaded.
        String newUrl = QiaomaHelper.checkUrl(url, currentUser, app.getSessionId());
        wv_more.loadUrl(newUrl);

        if (!TextUtils.isEmpty(app.QIAOMA_TOKEN)){
            isBindDev = true;
        }
        return view;
    }


    /**
     * 向服务端检查盒子版本更新
     */
    public void checkVersion() {
        // The handler was created on the main thread in onCreateView, so every post from the
        // worker threads below runs its dialog and toast code on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogHelper.dialogLoading(handler, context, "正在检查盒子版本更新,请耐心等待...");
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {

                String version = null;
                String url = null;
                try {
                    String msg = HttpUtil.RequestService(app.getServerUrl() + "app/qiaoma/boxVersion.html");
                    Utility.DebugMsg(msg);
                    // The reply is parsed as a JSON object into a map; only when both "version"
                    // and "url" are present does the flow go on to compare or download.
                    HashMap<String, Object> props = Utility.CreateGson().fromJson(msg,
                            app.mapTypeToken);
                    if (props.containsKey("version") && props.containsKey("url")){
                        version = props.get("version").toString();
                        boxVersion = version;
                        url = props.get("url").toString();
                        //盒子最新版本,直接返回
                        if (!TextUtils.isEmpty(app.qmVersion)){
                            if (version.equals(app.qmVersion)){
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogHelper.dismissLoading();
                                        DialogHelper.AlertDialog(context, null, "已经是最新版本，无需升级");
                                    }
                                });
                                return;
                            }
                        }

                        // The apk name embeds the server version, so version "2.1" gives the cache
                        // folder plus "安装包/box2.1.apk"; a different version produces a different
                        // file, and an older download is not reused.
                        filePath = app.getCurrentUser(false).getCacheDir() + "安装包/" + "box" + version + ".apk";
                        Utility.DebugMsg("-----路径------"+filePath);
                        final File file = new File(filePath);
                        final String fileUrl = url;
                        // An existing file gives the user a choice: "yes" deletes it and downloads
                        // again, "no" skips the download and goes straight to connecting with the
                        // file already on disk.
                        if (file.exists()){
                            Utility.DebugMsg("file size:" + file.length() / 1024 / 1024);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissLoading();
                                    DialogHelper dialog = new DialogHelper(context);
                                    dialog.AlertDialog(context, "盒子更新文件已存在,是否重新下载?", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //重新下载
                                            file.delete();
                                            downloadFile(fileUrl);
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //点否使用已有文件
                                            connect();
                                        }
                                    });

                                }
                            });
                        }else{
                            // The parent folder is created first so that createNewFile does not
                            // fail on a fresh install; downloadFile then writes into this same
                            // path.
                            file.getParentFile().mkdirs();
                            file.createNewFile();
                            downloadFile(fileUrl);
                        }
                    }
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoading();
                            Toast.makeText(context, "网络连接异常,请稍候再试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Downloads the apk from url into filePath on a worker thread. When the transfer starts, the
     * loading dialog is replaced by a cancellable progress dialog whose cancel button sets
     * httpUtil.isCancel; a result code of "0" leads on to connect(), while an error message is
     * rethrown into the catch, which toasts it and deletes the partial file.
     */
    private void downloadFile(final String url){
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogHelper.dialogLoading(handler, context, "正在下载盒子更新文件,请耐心等待...");
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utility.DebugMsg("准备下载安装包");
                final File file = new File(filePath);

                try {
                    final HttpUtil httpUtil = new HttpUtil();
                    // downloadFromUrl runs on this worker thread and returns a map with at least a
                    // "code" entry; the listener callbacks only post UI work back to the handler.
                    HashMap<String, Object> result = httpUtil.downloadFromUrl(url, filePath, new HttpUtil.HttpFileListener() {

                        @Override
                        public void onStart() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissLoading();

                                    DialogHelper dialog = new DialogHelper(context);
                                    downloadDialog = dialog.uploadDialog("正在下载盒子更新文件...", "", true, new DialogHelper.OnProgressDialogListener() {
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
                                    if (downloadDialog != null){
                                        downloadDialog.dismiss();
                                        downloadDialog = null;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onProgress(String progress) {
                            // Progress arrives as text and is parsed then truncated for the
                            // dialog, so "42.7" shows as 42.
                            final String value = progress;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (downloadDialog != null)
                                        downloadDialog.setProgress(Double.valueOf(value).intValue());
                                }
                            });
                        }
                    });
                    String code = result.get("code").toString();
                    // Only code "0" counts as success; a nonzero code without a "message" entry
                    // leaves this thread without a toast and without deleting the file.
                    if (code.equals("0")){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissLoading();
                                connect();
                            }
                        });
                    }else{
                        if (result.containsKey("message")) {
                            throw new Exception(result.get("message").toString());
                        }
                    }
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissLoading();
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                // Removing the partial file keeps a later checkVersion from
                                // offering a broken download as an existing update.
                                if (file.exists())
                                    file.delete();
                            }
                        }
                    );
                }
            }
        }).start();

    }

    /**
     * An empty app.SSID means no hotspot for the box is remembered, so the connect screen is
     * opened for result 1001, which onActivityResult handles and then connects; otherwise the box
     * is connected to straight away.
     */
    private void connect() {
        //判断盒子有没有免密码连过热点，若没有则扫码输密码
        if (TextUtils.isEmpty(app.SSID))
            startActivityForResult(new Intent(context, QmConnetActivity.class), 1001);
        else
            BoxConnectMethod.connectBox(this.context, handler, 1, true);

    }

    /**
     * Sends the downloaded apk to the box through QmUploader; its progress comes back as
     * broadcasts handled by Receiver. Cancelling the dialog stops the uploader and switches the
     * phone back to the outer network at once.
     */
    private void uploadFile(final String filePath,String version){
        File file = new File(filePath);
        final QmUploader uploader = new QmUploader(app, filePath, version);
        DialogHelper dialog = new DialogHelper(this.context);
        uploadDialog = dialog.uploadDialog(file.getName(), "正在通过手机升级盒子", true, new DialogHelper.OnProgressDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                uploader.cancel();
                onSwtichNet();
            }
        });
        uploader.start();
    }

    /**
     * Builds an UpdateFromNet message carrying the box token, the last checked boxVersion, the
     * given url and the SSID of the phone's current WiFi, and sends it through MsgUtil.
     */
    public void uploadBy(String url) {
        String ssid = WifiHelper.getWifiName(context);
        int pwdType = WifiHelper.getWifiPwdType(context, ssid);
        final UpdateFromNet msg = new UpdateFromNet(app.QIAOMA_TOKEN);
        msg.setVersion(boxVersion);
        msg.setUrl(url);
        msg.setSsid(ssid);
        msg.setPwdType(String.valueOf(pwdType));
        // A nonzero password type means the current network needs a password, so the message is
        // sent only after the user types one; type 0 sends it immediately.
        if (pwdType != 0){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.AlertDialog(context, "请输入wifi密码", new DialogHelper.OnOKListener() {
                        @Override
                        public void onText(String text) {
                            msg.setPassword(text);
                            MsgUtil.send(context, msg);
                        }
                    }, null);
                }
            });
        } else {
            MsgUtil.send(context, msg);
        }
    }


    @Override
    public void onSelect() {
        // An empty list is passed, so this tab adds no entries to the activity's more menu.
        ArrayList<Map<String, Object>> menus = new ArrayList<>();
        ((TaskmsgActivity) context).createMoreMenu(menus);
        ((TaskmsgActivity) context).changeTitle(title);
        ((TaskmsgActivity) context).changeLeftIcon(true);
        UmengHelper.onEvent(context, "tab", title);

        // This tab passes true as the extra argument to webRefresh, unlike the teaching tab, which
        // uses the two-argument form.
        QiaomaHelper.webRefresh(wv_more, context,true);
    }

    @Override
    public void onBackKey(int keyCode) {
        // Key code 4 is Android's back key; other keys are ignored by this tab.
        if (keyCode == 4) {
            ((TaskmsgActivity) context).onBackKey();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onCreateView never ran, so no receiver was
        // registered.
        if (receiver != null)
            context.unregisterReceiver(receiver);
    }

    private void initReceiver() {
        // The guard stops a second registration of the same actions if the view is created again.
        if (receiver != null)
            return;
        receiver = new Receiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Receiver.ACTION_MSGRET);
        mFilter.addAction(Receiver.ACTION_UPLOAD_PROGRESS);
        mFilter.addAction(Receiver.ACTION_UPLOAD_FINISH);
        mFilter.addAction(Receiver.ACTION_UPLOAD_ERROR);
        context.registerReceiver(receiver, mFilter);
    }

    /**
     * Handles box replies and upload broadcasts; every branch except msgRet posts its UI work
     * through the fragment's handler.
     */
    private class Receiver extends BroadcastReceiver {
        static final String ACTION_MSGRET = "com.priberel.teacher.msgRet";
        static final String ACTION_UPLOAD_PROGRESS = "com.priberel.teacher.fileUploadProgress";
        static final String ACTION_UPLOAD_FINISH = "com.priberel.teacher.fileUploadFinish";
        static final String ACTION_UPLOAD_ERROR = "com.priberel.teacher.fileUploadError";

        @Override
        public void onReceive(final Context context, Intent intent) {
            //当前不在TaskmsgActivity不处理
            if (!(app.getTopActivity() instanceof TaskmsgActivity)) return;
            String action = intent.getAction();
            String ret = intent.getStringExtra("args");
            if (action.equals(ACTION_MSGRET)) {
                // Box replies are only taken when this tab is the current fragment, since other
                // tabs listen to the same action.
                if (!(((TaskmsgActivity) context).getCurrentFragment(true) instanceof MyTabFragment)) {
                    return;
                }
                Utility.DebugMsg("MyTabFragment : " + ret);
                DialogHelper.dismissLoading();
                Gson gson = Utility.CreateGson();
                Response response = gson.fromJson(ret, Response.class);
                // Code 0 with type "concectOK" starts the upload of the apk at filePath; a nonzero
                // code with "concectFail" shows a toast, and any other type is ignored.
                if(response.getCode() == 0) {
                    String cmd = response.getType();
                    if(cmd.equals("concectOK")) {
                        uploadFile(filePath, boxVersion);
                    }
                } else {
                    String type = response.getType();
                    if (type.equals("concectFail")){
                        Toast.makeText(context, "盒子连接失败，请检查热点是否连接正确", Toast.LENGTH_SHORT).show();
                    }
                }
            }else if(action.equals(ACTION_UPLOAD_PROGRESS)) {
                // The payload is "fileId,progress", so "abc,37.5" moves the dialog to 37.
                final String[] values = ret.split(",");
                String fileId=values[0];
                final String progress = values[1];
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(uploadDialog!=null)
                            uploadDialog.setProgress(Double.valueOf(progress).intValue());
                    }
                });
            }else if(action.equals(ACTION_UPLOAD_FINISH)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Finish and error only act while the upload dialog exists; each clears
                        // the field so the outer network is restored once per upload.
                        if(uploadDialog!=null){
                            uploadDialog.dismiss();
                            uploadDialog=null;
                            onSwtichNet();
                        }
                    }
                });
            }else if(action.equals(ACTION_UPLOAD_ERROR)) {
                // The payload is "fileId,message"; only the text up to the next comma is shown in
                // the alert.
                final String[] values = ret.split(",");
                String fileId=values[0];
                final String msg = values[1];
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(uploadDialog!=null){
                            uploadDialog.dismiss();
                            uploadDialog=null;
                            onSwtichNet();
                            DialogHelper.AlertDialog(context, null, msg);
                        }
                    }
                });
            }
        }
    }

    /**
     * 切回外网网络环境
     */
    private void onSwtichNet() {
        // An empty app.EnSSID leaves WiFi as it is; a value containing "unknown" closes WiFi, and
        // any other value reconnects to that network. Errors are only printed, and the switchNet
        // broadcast is sent in every case.
        if(!TextUtils.isEmpty(app.EnSSID)){
            try {
                if(app.EnSSID.contains("unknown")){
                    WifiHelper.closeWifi(context);
                }else {
                    WifiHelper.connectHomeWiFi(context, app.EnSSID);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        BroadcastHelper.sendNativeBroadcast(this.context, "com.priberel.teacher.switchNet", "");
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if(data==null)return;
            // The barcode scanner and the connect screen (1001) both return the scanned text under
            // "value"; an empty value is dropped.
            if(requestCode== MediaHelper.ActivityRequestCode.BarScanner.value()||
                    requestCode== 1001) {
                String result = data.getExtras().getString("value");
                if (TextUtils.isEmpty(result))
                    return;
                QiaomaHelper api = new QiaomaHelper(context);
                // When the scan is accepted, the cached class type is cleared and the current box
                // token is passed to the page; otherwise the raw scan text is handed back instead.
                boolean isOk = api.onSweepCodeResult(result, false);
                if (isOk) {
                    app.class_type_num = null;
                    String token = app.QIAOMA_TOKEN;

                    // Only a scan coming from connect() goes on to join the box; a plain barcode
                    // scan does not.
                    if (requestCode == 1001) {
                        BoxConnectMethod.connectBox(this.context, handler, 1, true);
                    }

                    if (!isBindDev) {
                        onSelect();
                    }
                    // The JavaScript function name is looked up in the activity's resultProcessor
                    // by request code, and the token is inserted as a single-quoted argument.
                    WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(requestCode) + "('" + token + "');");
                } else {
                    //扫码内容放入JS字符串前转义
                    String safeResult = result.replace("\\", "\\\\").replace("'", "\\'");
                    // Backslashes are doubled before quotes are escaped, so a scan of a'b becomes
                    // 'a\'b' instead of ending the string early.
                    WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(requestCode) + "('" + safeResult + "');");
                }
            }else if(requestCode== MediaHelper.ActivityRequestCode.UpdateHeadSelector.value()){
                // A photo pick is accepted only when its type is "clip" and at least one photo is
                // returned.
                if(data==null||data.getExtras()==null){
                    return;
                }
                String type=data.getExtras().getString("type");
                if(type==null||!type.equals("clip"))return;
                List<PhotoModel> photos=(List<PhotoModel>) data.getExtras().getSerializable("photos");
                if(photos==null||photos.isEmpty())return;
                // Paths are joined with a leading "|" that is then cut off, so /a.jpg and /b.jpg
                // become "/a.jpg|/b.jpg" for the clip screen.
                StringBuffer imgPaths = new StringBuffer();
                for(PhotoModel photo:photos) {
                    imgPaths.append("|" + photo.getOriginalPath());
                }
                if(!TextUtils.isEmpty(imgPaths.toString())) {
                    String newImg = imgPaths.toString().substring(1);
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("path", newImg);
                    CommonUtils.launchActivityForResult(this, intent,
                            MediaHelper.ActivityRequestCode.ClipPhoto.value());
                }
            }else if(requestCode== MediaHelper.ActivityRequestCode.ClipPhoto.value()){
                //在线程中处理裁剪和上传
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The extras are checked inside the thread, so a result without "path"
                        // ends the thread before any file work.
                        if(data==null||!data.hasExtra("path"))return;
                        MeansApplication app = Utility.GetApplication(context);
                        String path = data.getExtras().getString("path");
                        String cacheDir = FileHelper.getCacheDir("users/selfHead/");
                        String filename = app.getCurrentUser(false).getUser_id() + ".timg";
                        // The clipped image is copied into users/selfHead/ as the user id plus
                        // ".timg", then uploaded as the user's head image under a new GUID.
                        FileHelper.cutGeneralFile(path, cacheDir, filename);
                        IMHelper.uploadAttach(app, "sys.userHead", cacheDir + filename, Utility.GetGUID(),
                                app.getCurrentUser(false).getUser_id(), true);
                        //延迟一秒后通知页面
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The page is told through the callback registered for the
                                // head-picker request code, not the clip request code that
                                // delivered this result.
                                WebHelper.CallJs(wv_more, ((TaskmsgActivity)context).resultProcessor.get(MediaHelper.ActivityRequestCode.UpdateHeadSelector.value()) + "();");
                            }
                        }, 1000);
                    }
                }).start();
            }else if(requestCode== MediaHelper.ActivityRequestCode.ChangePwSelector.value()){
                // A password change only notifies the page, with no arguments.
                WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(requestCode) + "();");
            }else {
                if(data.hasExtra("args")&&wv_more!=null) {
                    String msg = data.getStringExtra("args");
                    // Text that starts and ends like a JSON array or object is passed as a raw
                    // JavaScript literal; anything else is escaped into a quoted string, so a line
                    // break becomes \n.
                    if((msg.startsWith("[") && msg.endsWith("]")) || (msg.startsWith("{") && msg.endsWith("}"))){
                        WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(requestCode) + "(" + msg + ")");
                    }else{
                        String jsMsg = msg.replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r");
                        WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(requestCode) + "('" + jsMsg + "')");
                    }
                }
            }
        }
    }
}
