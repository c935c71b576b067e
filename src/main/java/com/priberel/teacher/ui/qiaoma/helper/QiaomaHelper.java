/*
 * Parses a scanned QR code into a box token, SSID and optional version fields kept on the
 * application object, and stores them as one '&'-joined string under the QIAOMA_KEY preference;
 * that string is rewritten when a box version changes. It also downloads images and video files
 * into the current user's cache folders on background threads. Every dialog, toast and media-scan
 * broadcast from those threads is posted back through the Handler built in the constructor. Static
 * helpers fill session and user placeholders into URLs and reload a WebView when the network is
 * up. Video thumbnails come back either as Base64 JPEG text or as a cached file path.
 */
package com.priberel.teacher.ui.qiaoma.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.ui.qiaoma.server.QmUploader;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper2;
import com.priberel.teacher.util.DeviceHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.HttpUtil;
import com.priberel.teacher.util.SecurityHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.ShareUtil;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * 巧马相关辅助操作类
 */
public class QiaomaHelper {
    private Context context;
    /**
     * Created with the constructing thread's Looper, so every post from a worker thread runs on
     * that thread; the helper must be built on a thread that has a Looper.
     */
    private Handler handler;
    private MeansApplication app;
    /**
     * Progress dialog of the running onSaveFile download. It is set in onStart and cleared in
     * onFinish, and progress updates null-check it because they can arrive before it exists or
     * after it is gone.
     */
    private ProgressDialog downloadDialog;

    public QiaomaHelper(Context context) {
        this.context = context;
        this.handler = new Handler();
        this.app = Utility.GetApplication(context);
    }

    /**
     * Returns a new helper on every call rather than a shared one, so each caller gets its own
     * Handler and download dialog.
     */
    public static QiaomaHelper getInstance(Context context) {
        return new QiaomaHelper(context);
    }

    /**
     * 二维码结果处理
     */
    public boolean onSweepCodeResult(final String codeResult) {
        // Passes showmsg as true, so an unrecognised code shows an alert.
        return onSweepCodeResult(codeResult, true);
    }

    /**
     * 二维码结果处理
     */
    public boolean onSweepCodeResult(final String codeResult, final boolean showmsg) {
        Utility.DebugMsg("---二维码值--->" + codeResult);
        // Only codes that start with the fixed download page address and contain '&Qiaoma_' are
        // parsed; anything else falls through to the error alert below and returns false.
        if (codeResult.startsWith("http://qm.boxserver.example:8001/app/qiaoma/download.html")) {
            if (codeResult.contains("&Qiaoma_")) {
                // Example: '<page>?tok&Qiaoma_1&r2&q3' splits into four segments, giving token
                // 'tok' (the text after '?'), SSID 'Qiaoma_1', resVersion 'r2' and qmVersion 'q3',
                // which are saved as 'tok&Qiaoma_1&r2&q3'.
                String[] info = codeResult.split("&");
                // If the first segment has no '?', the whole segment, page address included, stays
                // as the token.
                app.QIAOMA_TOKEN = info[0];

                if (info[0].contains("?")) {
                    String[] info0 = info[0].split("[?]");
                    // A '?' with nothing after it leaves a single element, because split drops
                    // trailing empty strings. Token and SSID are then cleared and the missing-SN
                    // alert is posted.
                    if (info0.length <= 1) {
                        app.QIAOMA_TOKEN = null;
                        app.SSID = null;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (showmsg) {
                                    DialogHelper.AlertDialog(context, null, "未获取到盒子SN码!");
                                }
                            }
                        });

                        return false;
                    } else {
                        app.QIAOMA_TOKEN = info0[1];
                    }
                }

                // Containing '&Qiaoma_' guarantees at least two segments, so info[1] always
                // exists; the SSID is the second segment, whatever text it holds.
                app.SSID = info[1];
                String qiaoma_key = app.QIAOMA_TOKEN + "&" + app.SSID;

                // Version segments are optional. When they are absent, app.resVersion and
                // app.qmVersion keep their earlier values but are left out of the saved key.
                if (info.length > 2) {
                    app.resVersion = info[2];
                    qiaoma_key += "&" + app.resVersion;
                }

                if (info.length > 3) {
                    app.qmVersion = info[3];
                    qiaoma_key += "&" + app.qmVersion;
                }

                // The stored key holds two to four '&'-joined fields, depending on how many the
                // code carried.
                ShareUtil.putString(context, "QIAOMA_KEY", qiaoma_key);
                return true;
            }
        }

        // Posting the alert lets this method be called from a worker thread; the false result is
        // returned at once and the alert appears later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showmsg) {
                    DialogHelper.AlertDialog(context, null, "扫码不正确,请扫描电视屏幕上的二维码!");
                }
            }
        });
        return false;
    }

    /**
     * 盒子更新后,保存这次更新的版本号及最新token
     */
    public void onUpdateBoxInfo(String url, String version) {
        // A URL containing '/resversion/' updates the resource version; any other URL is treated
        // as a box program version.
        if (url.contains("/resversion/")) {
            app.resVersion = version;
        } else {
            app.qmVersion = version;
        }

        // Unlike the scan path, this always writes four fields; a field that is still null becomes
        // the text 'null' through string concatenation.
        String qiaoma_key = app.QIAOMA_TOKEN + "&" + app.SSID + "&" + app.resVersion + "&" + app.qmVersion;
        ShareUtil.putString(context, "QIAOMA_KEY", qiaoma_key);
    }

    /**
     * 保存图片
     */
    public void onSaveImage(final String imgurl) {
        String fileName = "";
        // For a 'fileCode=' URL the name is the text after the last '=' plus '.png', so
        // '...?fileCode=ab12' gives 'ab12.png'; otherwise the last path segment is used as the
        // name.
        if (imgurl.contains("fileCode=")) {
            fileName = new File(imgurl.substring(imgurl.lastIndexOf("=") + 1) + ".png").getName();
        } else {
            File f = new File(imgurl);
            fileName = f.getName();
        }
        // An empty name ends the method here, before any dialog is shown.
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        final String fname = fileName;
        new DialogHelper(context, "保存图片").showDialog(new DialogHelper.OnDialogListener() {

                                                            @Override
                                                            public void onClick() {
                                                                // 保存图片
                                                                String savefile = app.getCurrentUser(false).getCacheDir()
                                                                        + "巧马/" + fname;
                                                                final File file = new File(savefile);
                                                                // Images go to the '巧马' folder under the current
                                                                // user's cache directory. A file already there is
                                                                // reported as saved and is not fetched again.
                                                                if (file.exists()) {
                                                                    Toast.makeText(context, "图片已保存", Toast.LENGTH_SHORT).show();
                                                                } else {
                                                                    new Thread(new Runnable() {

                                                                        public void run() {
                                                                            try {
                                                                                // The empty target file is created before the
                                                                                // download, and it is deleted in the catch block on
                                                                                // any failure.
                                                                                file.getParentFile().mkdirs();
                                                                                file.createNewFile();
                                                                                HashMap map = ServerHelper.downloadFromUrl(imgurl,
                                                                                        savefile, app, null);
                                                                                // Code '0' means success. After posting the media
                                                                                // scan, an exception carrying the success text is
                                                                                // thrown, so both outcomes reach the single alert in
                                                                                // the catch block.
                                                                                if (map.get("code").toString().equals("0")) {
                                                                                    handler.post(new Runnable() {

                                                                                        @Override
                                                                                        public void run() {
                                                                                            // 扫描在界面看到图片
                                                                                            try {
                                                                                                // Asking the media scanner to index the file makes
                                                                                                // the saved image show up in gallery apps.
                                                                                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                                                                                Uri uri = Uri.fromFile(file);
                                                                                                intent.setData(uri);
                                                                                                context.sendBroadcast(intent);
                                                                                            } catch (Exception e) {
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                        }
                                                                                    });

                                                                                    throw new Exception("图片保存成功");
                                                                                } else {
                                                                                    throw new Exception(map.get("code")
                                                                                            .toString());
                                                                                }
                                                                            } catch (final Exception e) {
                                                                                e.printStackTrace();
                                                                                // Only the success message keeps the file; any other
                                                                                // exception, including one with a null message,
                                                                                // deletes the partial download.
                                                                                if (!"图片保存成功".equals(e.getMessage())) {
                                                                                    file.delete();
                                                                                }
                                                                                handler.post(new Runnable() {

                                                                                    @Override
                                                                                    public void run() {
                                                                                        ApplicationHelper.Alert(context, e.getMessage());
                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    }).start();
                                                                }
                                                            }
                                                        }
        );
    }

    /**
     * check和替换url
     */
    public static String checkUrl(String url, Local_user user, String sessionId) {
        // A sessionId is added only when the URL has none and the given id is non-empty. It uses
        // '&' if a query string already exists: 'a?x=1' becomes 'a?x=1&sessionId=S', and 'a'
        // becomes 'a?sessionId=S'.
        if (!url.contains("?sessionId=") && !url.contains("&sessionId=")) {
            if (!TextUtils.isEmpty(sessionId)) {
                if (url.contains("?")) {
                    url += "&sessionId=" + sessionId;
                } else {
                    url += "?sessionId=" + sessionId;
                }
            }
        }

        try {
            // Each {placeholder} is replaced with a user field. {encryptUserInfo} becomes the DES
            // encryption of org code, user code, password and the current time in milliseconds
            // joined by commas, so its value changes on every call.
            url = url
                    .replace("{userId}", user.getUser_id().toString())
                    .replace("{userName}", user.getName())
                    .replace("{userCode}", user.getUser_code())
                    .replace("{loginName}", user.getLoginname())
                    .replace("{password}", user.getPassword())
                    .replace("{encryptPwd}", user.getEncryptPassword())
                    .replace("{orgId}", user.getOrg_id().toString())
                    .replace("{orgCode}", user.getOrg_code())
                    .replace("{encryptUserInfo}", SecurityHelper.EncryptDES(user.getOrg_code()
                            + "," + user.getUser_code()
                            + "," + user.getPassword()
                            + "," + System.currentTimeMillis(), "DES_KEY_PLACEHOLDER"));
        } catch (Exception e) {
            // If any replacement throws, for example on a null field, the error is logged. Because
            // url is reassigned only after the whole chain succeeds, the URL is then returned with
            // the session id added but no placeholders replaced.
            Utility.DebugError(e);
        }

        return url;
    }

    /**
     * 刷新WebView
     */
    public static void webRefresh(WebView flip, Context context) {
        // Refreshes quietly: without a network connection it only writes a debug log.
        webRefresh(flip, context, false);
    }

    /**
     * 刷新WebView
     */
    public static void webRefresh(WebView flip, Context context, boolean showinfo) {
        // A null WebView makes this a no-op.
        if (flip != null) {
            /** 网络错误处理 */
            if (DeviceHelper.isNetEnable(context)) {
                // The error bar is hidden only when the network is available, just before the
                // reload starts.
                UIHelper.hideErrorBar(Utility.GetApplication(context));
                flip.reload();
            } else {
                if (showinfo) {
                    Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
                } else {
                    Utility.DebugMsg("--当前网络不可用--");
                }
            }
        }
    }

    /**
     * 检查更新盒子闪屏图片
     */
    public void checkBoxFlash(final String boxFlash) {
        // The path is built from the stored app.boxFlash name, not from the argument. The upload
        // is scheduled only when that image exists locally and the box reports either no flash
        // name or a different one.
        final File file = new File(app.getCurrentUser(false).getCacheDir() + "闪屏图片/" + app.boxFlash + ".png");
        if (file.exists()) {
            if (TextUtils.isEmpty(boxFlash) || !boxFlash.equals(app.boxFlash)) {
                // QmUploader starts 1.5 seconds later on the handler's thread, with the cached
                // file path and app.boxFlash.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utility.DebugMsg("--准备更新盒子闪屏图片--");
                        QmUploader qmUploader = new QmUploader(app, file.getPath(), app.boxFlash);
                        qmUploader.start();
                    }
                }, 1500);
            }
        }
    }

    /**
     * 保存文件,如文档,视频
     */
    public void onSaveFile(final String url, final String desc, final boolean notice) {
        String name = FileHelper.getFileName(url);
        String niceName = FileHelper.getFileNameNoEx(name);
        // The base name from FileHelper gets '.mp4' appended whatever the source type, and the
        // file is placed in the '巧马' folder under the current user's cache directory.
        final String savefile = app.getCurrentUser(false).getCacheDir() + "巧马/" + niceName + ".mp4";
        final File file = new File(savefile);
        // A file already at that path is reported as saved and is not downloaded again.
        if (file.exists()) {
            Toast.makeText(context, desc + "文件已保存", Toast.LENGTH_LONG).show();
        } else {
            // A failure to create the empty target is only printed; the download still runs.
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The loading dialog stays up until HttpUtil reports onStart, when it is replaced by
            // the progress dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.dialogLoading(handler, context, "准备下载" + desc + "文件...");
                }
            });

            new Thread(new Runnable() {
                public void run() {
                    try {
                        final HttpUtil httpUtil = new HttpUtil();
                        HashMap map = httpUtil.downloadFromUrl(url, savefile, new HttpUtil.HttpFileListener() {
                            @Override
                            public void onStart() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogHelper.dismissLoading();
                                        DialogHelper dialog = new DialogHelper(context);
                                        // Cancelling the progress dialog sets isCancel on this
                                        // same HttpUtil instance, the one running the download.
                                        downloadDialog = dialog.uploadDialog(niceName + ".mp4", "正在下载" + desc + "文件...", true, new DialogHelper.OnProgressDialogListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.cancel();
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
                                            // Progress arrives as text such as '42.7' and is
                                            // truncated to 42 for the dialog.
                                            downloadDialog.setProgress(Double.valueOf(progress).intValue());
                                        }
                                    }
                                });
                            }
                        });
                        // Code '0' means success. Otherwise the map's 'message', or a generic
                        // failure text if there is none, becomes the exception shown by the catch
                        // block.
                        if (map.get("code").toString().equals("0")) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // 扫描在界面看到文件
                                    if (notice) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                            Uri uri = Uri.fromFile(file);
                                            intent.setData(uri);
                                            context.sendBroadcast(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    Toast.makeText(context, desc + "文件保存成功", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            throw new Exception(map.containsKey("message") ? map.get("message").toString() : desc + "文件下载失败");
                        }
                    } catch (final Exception e) {
                        // On failure, the loading dialog is closed, the message is shown and the
                        // partial file is removed, all on the handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissLoading();
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * 获取视频缩略图
     */
    public String getVideoThumbnail(String url, boolean base64) {
        try {
            File videoFile = new File(url);
            // A path that is not an existing non-empty local file, a null bitmap or any exception
            // all give null.
            if (videoFile.exists() && videoFile.length() > 0) {
                Bitmap bitmap = BitmapHelper2.getInstance().createVideoThumbnail(url);
                if (bitmap != null) {
                    if (base64) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The Base64 result is a JPEG at quality 20, encoded with DEFAULT flags,
                        // which insert line breaks into the text.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
                        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    }

                    // Otherwise the bitmap is written to one shared cache file, replacing the
                    // previous thumbnail.
                    return bitmap2File(bitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 缩略图保存成文件
     */
    public String bitmap2File(Bitmap bitmap) {
        // Every call writes the same 'video/thumbnail.png' path, although the content is JPEG at
        // quality 50. The folder is not created here, so if it is missing, the stream fails and
        // null is returned.
        final String savefile = app.getCurrentUser(false).getCacheDir() + "video/thumbnail.png";
        File file = new File(savefile);

        try {
            FileOutputStream fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }
}
