/*
 * Exposes native app functions to scripts running in the WebView through @JavascriptInterface
 * methods. Most methods parse a JSON string argument with Gson into a map, fill a default for each
 * missing optional key, and then either answer at once, open a dialog or activity, or start a
 * worker thread. Results reach the page in one of two ways. The first builds a call string such as
 * callback('value') and runs it with WebHelper.CallJs. The second stores the callback name in the
 * host activity's resultProcessor under the request code that launches an activity for result. The
 * object keeps the host Context, the target WebView, the application object holding user, session
 * and token state, and a Handler for posting UI work.
 */
package com.priberel.teacher.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.common.DateTimePickDialogUtil;
import com.priberel.teacher.common.WebLocationListener;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.im.messages.AppMsg;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.map.PoiLocationMapActivity;
import com.priberel.teacher.ui.netdisc.NetdiskActivity;
import com.priberel.teacher.ui.qiaoma.helper.QiaomaHelper;
import com.priberel.teacher.ui.qiaoma.helper.UmengHelper;
import com.priberel.teacher.ui.qiaoma.ui.ExtensionLessonActivity;
import com.priberel.teacher.ui.qiaoma.ui.QmConnetActivity;
import com.priberel.teacher.ui.set.ChangePassActivity;
import com.priberel.teacher.ui.task.TaskDetailActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DeviceHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.LocationHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.SecurityHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.ShareHelper;
import com.priberel.teacher.util.ShareUtil;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;
import com.photoselector.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebInterface {
    /**
     * Host activity given at construction. Methods cast it to BlankActivity, TaskmsgActivity,
     * BaseActivity or Activity as they need, so a call that casts to a type the host is not throws
     * ClassCastException.
     */
    Context context;
    /**
     * Page that receives callbacks: CallJs strings and javascript: URLs from menu clicks all run
     * here.
     */
    WebView webView;
    /** 全局应用类 */
    MeansApplication app;
    /** UI线程Handler */
    Handler handler;

    /**
     * new Handler() binds to the Looper of the constructing thread, so later handler.post calls
     * run there. Constructing this object on a thread without a Looper throws RuntimeException.
     */
    public WebInterface(Context c, WebView w) {
        this.context = c;
        this.webView = w;
        app = Utility.GetApplication(c);
        handler = new Handler();
    }

    /**
     * 取消系统通知栏推送通知
     * @param type 消息类型
     * @param msgId 消息ID
     */
    @JavascriptInterface
    public void cancelNotification(final String type, final int msgId) {
        // Forwards the type and id unchanged; there is no JSON parsing here.
        MessageHelper.cancelNotification(context, type, msgId);
    }

    /**
     * 获取当前系统的SessionId。
     * @return
     */
    @JavascriptInterface
    public String getSessionId() {
        // Returned to the calling script as the bridge call's direct return value, unlike most
        // methods, which answer through a named callback.
        return app.getSessionId();
    }

    /**
     * 获取当前应用的版本名称
     * @return
     */
    @JavascriptInterface
    public String getVersionCode() {
       // updateVerison and onCheckUpdateClick compare the server's version string against this
       // same value.
       return app.getVersionCode();
    }

    /**
     * 获取当前用户对应的缓存目录
     * @return
     */
    @JavascriptInterface
    public String getUserDir(){
        // The folder comes from the current user's id. If getCurrentUser(false) returned null,
        // getUser_id would throw NullPointerException before any path is built.
        return FileHelper.getCacheDir(app.getCurrentUser(false).getUser_id()+"");
    }

    /**
     * 选择人员
     * @param paramStr 参数JSON
     * 参数说明：
     *  title：人员弹窗标题
     *  defaultValue：已选择的用户ID，多个用 , 分割
     *  isMutiSelect：是否允许多选
     *  canSelectSelf：是否允许选择自己
     *  range：选择范围，格式:[{type:'dep/user',id:'',name:''},{type:'dep/user',id:'',name:''}]
     *  callback：回调函数，参数为选择的用户ID，多个用 , 分割
     *  requestCode 自定义请求码。默认1000
     */
    @JavascriptInterface
    public void showUserPicker(String paramStr) {
        // Every key is optional, and each missing one falls back to the default on its line.
        // Values are read through toString, so booleans may arrive either as JSON true/false or as
        // the strings 'true'/'false'.
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String title = map.containsKey("title") ? map.get("title").toString() : "选择用户";
        String defaultValue = map.containsKey("defaultValue") ? map.get("defaultValue").toString() : null;
        String range = map.containsKey("range") ? map.get("range").toString() : null;
        boolean canSelectSelf = map.containsKey("canSelectSelf") ? Boolean.parseBoolean(map.get("canSelectSelf").toString()) : false;
        boolean isMutiSelect = map.containsKey("isMutiSelect") ? Boolean.parseBoolean(map.get("isMutiSelect").toString()): false;
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onSelectUsers";
        // The request code defaults to 1000 unless the page supplies one. A page that opens
        // several pickers at once should give each a distinct code so each callback name is stored
        // under its own key.
        int requestCode = 1000;
        if(map.containsKey("requestCode"))
            requestCode = Integer.parseInt(map.get("requestCode").toString());

        ((BlankActivity)context).resultProcessor.put(requestCode,callback);
        // The callback is stored under requestCode before the selector is launched with that same
        // code, and that shared code is what pairs the selection with the page function. The host
        // must be a BlankActivity.
        ApplicationHelper.openUserSelector(context,
                title,
                defaultValue,
                range,
                false,
                canSelectSelf,
                isMutiSelect,
                true,
                requestCode);
    }

    /**
     * 选择部门
     * @param paramStr 参数JSON
     * 参数说明：
     *  title：部门弹窗标题
     *  defaultValue：已选择的部门ID，多个用 , 分割部门ID
     *  isMutiSelect：是否允许多选
     *  callback：回调函数，参数为选择的部门ID，多个用 , 分割部门ID
     *  requestCode 自定义请求码。默认1000
     */
    @JavascriptInterface
    public void showDepPicker(String paramStr) {
        // Same parsing and request-code pairing as showUserPicker, with the default callback
        // onSelectDeps. No range or self-selection keys are read for departments.
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String title = map.containsKey("title") ? map.get("title").toString() : "选择部门";
        String defaultValue = map.containsKey("defaultValue") ? map.get("defaultValue").toString() : null;
        boolean isMutiSelect = map.containsKey("isMutiSelect") ? Boolean.parseBoolean(map.get("isMutiSelect").toString()): false;
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onSelectDeps";
        int requestCode = 1000;
        if(map.containsKey("requestCode"))
            requestCode = Integer.parseInt(map.get("requestCode").toString());

        ((BlankActivity)context).resultProcessor.put(requestCode,callback);
        ApplicationHelper.openDepSelector(context,
                title,
                defaultValue,
                isMutiSelect,
                true,
                requestCode);
    }

    /**
     * 选择角色
     * @param paramStr 参数JSON
     * 参数说明：
     *  title：角色弹窗标题
     *  defaultValue：已选择的角色ID，多个用 , 分割角色ID
     *  isMutiSelect：是否允许多选
     *  callback：回调函数，参数为选择的角色ID，多个用分割角色ID
     *  requestCode 自定义请求码。默认1000
     */
    @JavascriptInterface
    public void showRolePicker(String paramStr) {
        // Same pattern as showDepPicker, with the default callback onSelectRoles and the role
        // selector.
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String title = map.containsKey("title") ? map.get("title").toString() : "选择角色";
        String defaultValue = map.containsKey("defaultValue") ? map.get("defaultValue").toString() : null;
        boolean isMutiSelect = map.containsKey("isMutiSelect") ? Boolean.parseBoolean(map.get("isMutiSelect").toString()): false;
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onSelectRoles";
        int requestCode = 1000;
        if(map.containsKey("requestCode"))
            requestCode = Integer.parseInt(map.get("requestCode").toString());

        ((BlankActivity)context).resultProcessor.put(requestCode,callback);
        ApplicationHelper.openRoleSelector(context,
                title,
                defaultValue,
                isMutiSelect,
                true,
                requestCode);
    }

    /**
     * 日期时间选择弹窗
     * @param paramStr 参数JSON
     * 参数说明：
     *  dateType：弹窗日期类型，值为datetime、date、time
     *  defaultValue：默认值
     *  callback：回调函数，参数为选择后的日期（格式：yyyy-MM-dd HH:mm:ss/yyyy-MM-dd/HH:mm）
     */
    @JavascriptInterface
    public void showDateTimePicker(String paramStr) {
        // dateType picks one of three dialogs: 'date', 'time', or anything else, including the
        // default 'datetime'. Every other value goes to DateTimePickDialogUtil, which casts the
        // host to Activity.
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onSelectDateTime";
        String dateType = map.containsKey("dateType") ? map.get("dateType").toString() : "datetime";
        String defaultValue = map.containsKey("defaultValue") ? map.get("defaultValue").toString() : null;
        if(dateType.equals("date")){ //选择日期
            Calendar cal =Calendar.getInstance();
            // defaultValue must hold three dash-separated numbers. The month part is reduced by
            // one because Calendar months start at 0, so a month part of 3 becomes index 2. Fewer
            // parts throw ArrayIndexOutOfBoundsException, and a non-number throws
            // NumberFormatException.
            if(!TextUtils.isEmpty(defaultValue)) {
                String[] dateparts = defaultValue.split("-");
                cal.set(Integer.valueOf(dateparts[0]), Integer.valueOf(dateparts[1])-1, Integer.valueOf(dateparts[2]));
            }
            final String callbackFunction = callback;
            // The dialog gets a null date-set listener. The chosen date is read from its
            // DatePicker inside the custom positive button instead.
            final DatePickerDialog mDialog = new DatePickerDialog(context, null,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DatePicker datePicker = mDialog.getDatePicker();
                    int year = datePicker.getYear();
                    // getMonth is zero-based like Calendar.set, so the value goes in unchanged;
                    // the yyyy-MM-dd pattern prints it one-based again.
                    int month = datePicker.getMonth();
                    int day = datePicker.getDayOfMonth();
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, month, day);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    // The formatted date is wrapped in single quotes, producing a call of the form
                    // onSelectDateTime('…').
                    WebHelper.CallJs(webView, callbackFunction + "('" + dateFormat.format(cal.getTime()) + "')");
                }
            });
            // The clear button still calls the page, passing an empty string so the page receives
            // an explicit empty value.
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "清空", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    WebHelper.CallJs(webView, callbackFunction + "('')");
                }
            });
            mDialog.show();
        }else if(dateType.equals("time")){ //选择时间
            Calendar cal =Calendar.getInstance();
            if(!TextUtils.isEmpty(defaultValue)) {
                // defaultValue is split on ':' and needs hour and minute parts. For example,
                // '9:05' sets hour 9 and minute 5, and any further part is ignored.
                String[] timeparts = defaultValue.split(":");
                cal.set(Calendar.HOUR_OF_DAY,Integer.valueOf(timeparts[0]));
                cal.set(Calendar.MINUTE,Integer.valueOf(timeparts[1]));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final TimePicker timePicker = new TimePicker(context);
            // A 24-hour picker, so hours come back as 0–23 with no AM/PM handling.
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
            builder.setView(timePicker);
            final String callbackFunction = callback;
            builder.setPositiveButton("完成", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int hour = timePicker.getCurrentHour();
                    int minute = timePicker.getCurrentMinute();
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);
                    // HH:mm zero-pads, so hour 9 and minute 5 are sent as '09:05'.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    WebHelper.CallJs(webView, callbackFunction + "('" + dateFormat.format(cal.getTime()) + "')");
                }
            });
            builder.setNegativeButton("清空", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    WebHelper.CallJs(webView, callbackFunction + "('')");
                }
            });
            // This builder is shown directly from the bridge call, without posting to the handler
            // as other dialogs in this class do.
            builder.show();
        }else
            new DateTimePickDialogUtil((Activity) context,defaultValue).dateTimePicKDialog(webView,callback);
    }

    /**
     * 显示条码扫描弹窗
     * @param paramStr 参数JSON
     * 参数说明：
     *  callback：回调函数，参数为扫描结果
     *  codeType 识别类型，0:条码；1：二维
     *  isMulti 是否多条连扫，默认：false
     *  isRepetition 是否忽略重复，默认：false
     *  canAlbum 是否启用相册识别，默认：false
     */
    @JavascriptInterface
    public void showBarcodeScanner(String paramStr) {
        // Flags default to false, and codeType defaults to 0; the doc comment names 0 as barcode
        // and 1 as two-dimensional.
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onScanBarcode";
        boolean isMulti = map.containsKey("isMulti") ? Boolean.parseBoolean(map.get("isMulti").toString()): false;
        boolean isRepetition = map.containsKey("isRepetition") ? Boolean.parseBoolean(map.get("isRepetition").toString()): false;
        boolean canAlbum = map.containsKey("canAlbum") ? Boolean.parseBoolean(map.get("canAlbum").toString()): false;
        int codeType = 0;
        if(map.containsKey("codeType"))
            codeType = Integer.parseInt(map.get("codeType").toString());
        // The host may be a TaskmsgActivity or a BlankActivity, and both are then used as
        // BaseActivity, which owns resultProcessor. Any other host fails the BlankActivity cast.
        BaseActivity activity;
        if(this.context instanceof TaskmsgActivity)
            activity = (TaskmsgActivity)this.context;
        else
            activity = (BlankActivity)this.context;
        // This is the same fixed BarScanner code that showProductBarCodeScanner and
        // qiaomaBindingToken register under.
        activity.resultProcessor.put(MediaHelper.ActivityRequestCode.BarScanner.value(), callback);
        MediaHelper.BarcodeScanner(activity,codeType, isMulti, isRepetition, canAlbum);
    }


    /**
     * 显示条码扫描弹窗
     * @param paramStr 参数JSON
     * 参数说明：
     *  list：条码列表 ["6937013821371"]
     *  callback：回调函数
     */

    @JavascriptInterface
    public void showProductBarCodeScanner(String paramStr){
        // The callback is registered even when no list is given, but the scanner only starts when
        // list is present and non-null.
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onScanBarcode";
        BlankActivity activity = (BlankActivity)this.context;
        activity.resultProcessor.put(MediaHelper.ActivityRequestCode.BarScanner.value(), callback);
        if(map.containsKey("list")&&map.get("list")!=null){
            Object[] myList = (Object[])map.get("list");
            // The list goes back out as a JSON array string, the form this
            // MediaHelper.BarcodeScanner overload takes.
            MediaHelper.BarcodeScanner(activity,Utility.CreateGson().toJson(myList));
        }
    }

    /**
     * 友盟统计方法
     * @param paramStr 参数JSON
     * 参数说明：
     *  eventID：事件
     *  label：标记
     */
    @JavascriptInterface
    public void getUmengData(String paramStr){
        // eventID and label are both required: if either is missing, map.get returns null and
        // toString throws NullPointerException.
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String eventID = map.get("eventID").toString();
        String tag = map.get("label").toString();
        UmengHelper.onEvent(context,eventID,tag);
    }

    /**
     * 校本课程
     * @param paramStr
     */
    @JavascriptInterface
    public void qiaomaLesson(String paramStr){
        Utility.DebugMsg("-------JS-qiaomaLesson---------"+paramStr);
        HashMap<String,Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "callback";
        // The nested qiaoma object is serialized back to JSON so it can travel as the String extra
        // 'qm' to ExtensionLessonActivity.
        HashMap<String,Object> qmMap = (HashMap<String,Object>)map.get("qiaoma");
        String qmStr  = Utility.CreateGson().toJson(qmMap);
        BaseActivity activity;
        if(this.context instanceof TaskmsgActivity) {
            activity = (TaskmsgActivity) this.context;
        }else {
            activity = (BlankActivity) this.context;
        }
        // The callback is stored under QiaoMaSelector, and the activity is then launched for
        // result with that same code.
        activity.resultProcessor.put(MediaHelper.ActivityRequestCode.QiaoMaSelector.value(), callback);
        Intent intent = new Intent(context, ExtensionLessonActivity.class);
        intent.putExtra("qm",qmStr);
        activity.startActivityForResult(intent, MediaHelper.ActivityRequestCode.QiaoMaSelector.value());
    }

    /**
     * 解绑
     * @param paramStr
     */
    @JavascriptInterface
    public void qiaomaRelieveToken(String paramStr){
        Utility.DebugMsg("-------JS-qiaomaRelieveToken---------"+paramStr);
        // The stored QIAOMA_KEY is removed first. The page is then answered with an empty string
        // before the in-memory token, SSID and version fields are cleared.
        ShareUtil.remove(context,"QIAOMA_KEY");
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "callback";
        WebHelper.CallJs(webView, callback + "('');");
        app.QIAOMA_TOKEN = null;
        app.SSID = null;
        app.resVersion = null;
        app.qmVersion = null;
        app.class_type_num = null;
        // Only a TaskmsgActivity host gets the extra qiaomaRelieveToken step; a BlankActivity host
        // gets only the cleared fields.
        if(context instanceof TaskmsgActivity){
            TaskmsgActivity tmActivity = (TaskmsgActivity)context;
            tmActivity.qiaomaRelieveToken();
        }
    }

    /**
     * 获取Token
     * @param paramStr
     */
    @JavascriptInterface
    public  void qiaomaGetToken(String paramStr){
        Utility.DebugMsg("-------JS-qiaomaGetToken----------"+paramStr);
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "callback";
        String token = app.QIAOMA_TOKEN;
        // A null or empty token is sent as '', so the page always receives a string argument.
        if(TextUtils.isEmpty(token))
            token = "";
        WebHelper.CallJs(webView, callback + "('"+token+"');");
    }

    /**
     *绑定共享盒子（扫码）
     * @param paramStr
     */
    @JavascriptInterface
    public void qiaomaBindingToken(String paramStr){
        // Any exception here, a failed host cast included, is printed and swallowed, so the page
        // gets no callback on failure.
        try {
            Utility.DebugMsg("-------JS-qiaomaBindingToken----------" + paramStr);
            HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
            String callback = map.containsKey("callback") ? map.get("callback").toString() : "callback";
            BaseActivity activity;
            if (this.context instanceof TaskmsgActivity) {
                activity = (TaskmsgActivity) this.context;
            } else {
                activity = (BlankActivity) this.context;
            }
            // QmConnetActivity is launched with the BarScanner request code, so its result is
            // keyed the same way as an ordinary scan.
            activity.resultProcessor.put(MediaHelper.ActivityRequestCode.BarScanner.value(), callback);
            Intent intent = new Intent(context, QmConnetActivity.class);
            activity.startActivityForResult(intent, MediaHelper.ActivityRequestCode.BarScanner.value());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * QIAOMA登录
     * @param paramStr 参数JSON
     * 参数说明：
     *  loginName：账号
     *  password： 密码
     */

    @JavascriptInterface
    public void qiaomaLogin(String paramStr){
        Utility.DebugMsg("--------JS-QiaomaLogin--------"+paramStr);
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        // loginName and password are both required, and they go unchanged to the host's
        // qiaomaLogin, which needs a BlankActivity host.
        String loginName = map.get("loginName").toString();
        String password = map.get("password").toString();
        BlankActivity activity = (BlankActivity)this.context;
        activity.qiaomaLogin(loginName,password);
    }

    /**
     * DES加密
     * @param paramStr 参数JSON
     * 参数说明：
     *  phone：手机号
     */
    @JavascriptInterface
    public void qiaomaDESEncrypt(String paramStr){
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        // callback and phone are both required here; there are no defaults.
        String callback = map.get("callback").toString();
        String phone = map.get("phone").toString();

        String key = "CHANGEME";
        String result = SecurityHelper.EncryptDES(phone,key);
        // The callback receives two single-quoted arguments: the output of
        // SecurityHelper.EncryptDES and the key string passed to it.
        WebHelper.CallJs(webView, callback + "('" + result + "','"+ key + "')");
    }

    /**
     * 分享
     * @param paramStr 参数JSON
     * 参数说明：
     *  url：网页地址
     *  title： 标题
     *  description： 概况
     *  base64Img： 图片base64
     */

    @JavascriptInterface
    public void weixinShare(String paramStr){
        Utility.DebugMsg("--------JS-weixinShare--------"+paramStr);
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        // url and title default to ''. description also falls back to '' when it is present but
        // null. base64Img and appId are passed as null when absent.
        String url = map.containsKey("url") ? map.get("url").toString() : "";
        String title = map.containsKey("title") ? map.get("title").toString() : "";
        String description = map.containsKey("description") && map.get("description")!= null? map.get("description").toString() : "";
        String base64Img = map.containsKey("base64Img") && map.get("base64Img") !=null? map.get("base64Img").toString() : null;
        String appId = map.containsKey("appId") && map.get("appId") !=null? map.get("appId").toString() : null;

        ShareHelper shareHelper = new ShareHelper(context);
        shareHelper.show(appId, url, title, description, base64Img);
    }


    /**
     * 设置
     * @param paramStr 参数JSON
     * 参数说明：
     *  type：设置类型，依此选择（退出app=exit，更改密码=updatePassword，检查更新=updateVersion，更换头像=updateHead，清除缓存=clearCache）
     */
    @JavascriptInterface
    public void openSetting(String paramStr) {
        // A missing type does nothing, and a type value that matches none of the branches below
        // also does nothing.
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String type = map.containsKey("type") ? map.get("type").toString() : null;
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "callback";
        if(type!=null){
            BaseActivity activity;
            if(this.context instanceof TaskmsgActivity) {
                activity = (TaskmsgActivity) this.context;
            }
            else
                activity = (BlankActivity)this.context;
            if(type.equals("exit")){
                // logout(true, null) is called at once, with no confirmation dialog.
                app.logout(true, null);
            }else if(type.equals("updatePassword")){
                Intent intent = new Intent(context, ChangePassActivity.class);
                // Launched for result with ChangePwSelector. No callback name is registered for
                // this code here.
                activity.startActivityForResult(intent, MediaHelper.ActivityRequestCode.ChangePwSelector.value());
            }else if(type.equals("updateVersion")){
                // updateVerison does the server request on its own thread and posts every message
                // back through the handler.
                updateVerison();
            }else if(type.equals("updateHead")){
                // Only the updateHead branch registers the callback, under UpdateHeadSelector, and
                // it does so before ClipPhoto starts the photo flow.
                activity.resultProcessor.put(MediaHelper.ActivityRequestCode.UpdateHeadSelector.value(), callback);
                MediaHelper.ClipPhoto(activity);
            }else if(type.equals("clearCache")){
                // The current user's cache directory. Dialogs below are posted to the handler
                // because bridge calls do not arrive on the UI thread.
                final String cacheDir = app.getCurrentUser(false).getCacheDir();
                final File file = new File(cacheDir);
                // If the directory exists, the user confirms before FileCacheHelper.clearFile runs
                // and a toast reports success. If it does not exist, a message says the cache is
                // already cleared and nothing is deleted.
                if(file.exists()){
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            DialogHelper.AlertDialog(context, "是否清除缓存文件", true, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FileCacheHelper.clearFile(file);
                                    Toast.makeText(context, "缓存文件已清除", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }else
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            DialogHelper.AlertDialog(context, null, "缓存文件已清除");
                        }
                    });
            }
        }
    }
    /**
     * 打开网盘
     * @param nepwanPan 参数JSON
     * 参数说明：
     *  title：标题
     *  type：类型
     */
    @JavascriptInterface
    public void openNetDisk(String nepwanPan){
        HashMap<String, Object> nepwanPanJSON = Utility.CreateGson().fromJson(nepwanPan, app.mapTypeToken);
        String title = nepwanPanJSON.containsKey("title") ? nepwanPanJSON.get("title").toString() : "资料";
        // type is required and must parse as an int; it reaches NetdiskActivity as the LOOK extra.
        // title defaults to '资料'.
        int look = Integer.parseInt(nepwanPanJSON.get("type").toString());

        Intent intent = new Intent(context,NetdiskActivity.class);
        intent.putExtra("LOOK",look);
        intent.putExtra("TITLE",title);
        context.startActivity(intent);
    }

    /**
     * 更新待办事项数量
     */
    @JavascriptInterface
    public void updateBox(){
        // Refreshes the pending-item count on whichever of the two host types is present; any
        // other host fails the BlankActivity cast.
        if(context instanceof TaskmsgActivity) {
            TaskmsgActivity tmActivity = (TaskmsgActivity)context;
            tmActivity.updateBox();
        }else{
            BlankActivity blankActivity = (BlankActivity)context;
            blankActivity.updateBox();
        }
    }

    /**
     * 选择器：选择文件
     * @param paramStr 参数JSON
     * 参数说明：
     *  isMutiSelect：是否允许多选
     *  callback：回调函数，参数为本地的文件地址数组，[{filePath:''}]
     */
    @JavascriptInterface
    public void showFilePicker(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onSelectFiles";
        boolean isMutiSelect = map.containsKey("isMutiSelect") ? Boolean.parseBoolean(map.get("isMutiSelect").toString()): false;
        BaseActivity activity;
        // Typed as BaseActivity, but the host must still be a BlankActivity. The callback is
        // stored under FilesSelector before SelectorAttachs opens with isMutiSelect.
        activity = (BlankActivity)this.context;
        activity.resultProcessor.put(MediaHelper.ActivityRequestCode.FilesSelector.value(),callback);
        MediaHelper.SelectorAttachs(activity, isMutiSelect, false);
    }

    /**
     * 图片选择器
     * @param paramStr 参数JSON
     * 参数说明：
     *  isMutiSelect：是否允许多选
     *  isCompress：是否压缩
     *  maxCount：最大多选数
     *  callback：回调函数，参数为本地的图片地址数组，[{filePath:''}]
     */
    @JavascriptInterface
    public void showImagePicker(String paramStr){
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onSelectImages";
        // Compression defaults to true, unlike most boolean keys in this class, which default to
        // false.
        boolean isCompress = map.containsKey("isCompress") ? Boolean.parseBoolean(map.get("isCompress").toString()): true;
        int maxCount = map.containsKey("maxCount") ? Integer.valueOf(map.get("maxCount").toString()): 9;
        // selectLength is maxCount when isMutiSelect is true and 1 otherwise. With no keys it is
        // 1; with isMutiSelect true and no maxCount it is 9; with maxCount 4 and multi-select it
        // is 4.
        int selectLength = (map.containsKey("isMutiSelect") ? Boolean.parseBoolean(map.get("isMutiSelect").toString()): false) ? maxCount: 1;
        BlankActivity activity;
        activity = (BlankActivity)this.context;
        activity.resultProcessor.put(MediaHelper.ActivityRequestCode.PhotoSelector.value(), callback);
        MediaHelper.SelectorPhoto(activity, selectLength, isCompress);
    }

    /**
     * 拍照
     * @param paramStr 参数JSON
     * 参数说明：
     *  isCompress：是否压缩
     *  watermark：图片水印文字
     *  callback：回调函数，参数为本地的图片地址，filePath:''
     */
    @JavascriptInterface
    public void takePhoto(String paramStr){
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onTakePhoto";
        boolean isCompress = map.containsKey("isCompress") ? Boolean.parseBoolean(map.get("isCompress").toString()): true;
        String watermark = map.containsKey("watermark") ? map.get("watermark").toString() : null;
        BlankActivity activity = (BlankActivity)this.context;
        // The request code carries the compression choice: ImageCaptureCompress when isCompress is
        // true (the default), ImageCapture otherwise. The callback is stored under whichever code
        // is used.
        int requestCode = isCompress ? MediaHelper.ActivityRequestCode.ImageCaptureCompress.value() : MediaHelper.ActivityRequestCode.ImageCapture.value();
        activity.resultProcessor.put(requestCode, callback);
        // 水印文字以固定键1001传递
        activity.resultProcessor.put(1001,watermark);
        // The watermark, which is null when the key is absent, is stored before CatchPicture
        // starts, so it is already in place when the capture result comes back.
        MediaHelper.CatchPicture(activity, isCompress);
    }

    /**
     * 获取地理位置（百度）
     * @param paramStr 参数JSON
     * 参数说明：
     *  callback：回调函数，参数为JSON：{longitude:经度,latitude:纬度,radius:误差范围,province:省份,city:城市,County:县|区}
     */
    @JavascriptInterface
    public void getLocation(String paramStr) {
        final HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        // The callback name is final so the posted Runnable and the listener can capture it; it
        // defaults to onGetLocation.
        final String callbackFunction = map.containsKey("callback") ? map.get("callback").toString() : "onGetLocation";
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker thread only posts to the handler, so the loading dialog and the
                // location client are both created on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final ProgressDialog pd = UIHelper.showLoadingDialog(context);
                        LocationClient client = LocationHelper.GetLocationClient(context, 0, false);
                        // This method never dismisses the loading dialog or calls the page itself.
                        // It passes the dialog, client, WebView, handler and callback name to
                        // WebLocationListener.
                        WebLocationListener myListener = new WebLocationListener(client, webView, callbackFunction, handler, pd,context);
                        client.registerLocationListener(myListener);
                        client.start();
                        // On an intranet, requestOfflineLocation is also issued right after start.
                        if(app.isIntranet())
                            client.requestOfflineLocation();
                    }
                });
            }
        }).start();
    }

    /**
     * 打开语音录制
     * @param paramStr 参数JSON
     * 参数说明：
     *  callback：回调函数，参数为JSON{filePath:本地文件地址}
     */
    @JavascriptInterface
    public void showAudioRecorder(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        // The default callback is onAudioRecord. It is stored under AudioRecorder before the
        // recorder opens, and the host must be a BlankActivity.
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onAudioRecord";
        BlankActivity activity = (BlankActivity)this.context;
        activity.resultProcessor.put(MediaHelper.ActivityRequestCode.AudioRecorder.value(), callback);
        MediaHelper.OpenAudioRecorder(activity);
    }

    /**
     * 打开视频录制
     * @param paramStr 参数JSON
     * 参数说明：
     *  callback：回调函数，参数为JSON{filePath:本地文件地址}
     */
    @JavascriptInterface
    public void showVideoRecorder(final String paramStr) {
        String[] str = new String[]{"拍摄视频", "从相册选择视频"};
        // Below API 18 only the recording option is listed. So index 0 always means record, and
        // any other index means pick from the album.
        if(Build.VERSION.SDK_INT<18){
            str = new String[]{"拍摄视频"};
        }
        final DialogHelper dialogHelper = new DialogHelper(context);
        dialogHelper.showDialogList(str, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int index) {
                try {
                    // The JSON is parsed only after the user chooses, inside a try that prints and
                    // swallows any failure, a non-BlankActivity host included.
                    HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
                    // The default callback name is onAudioRecord, the same default that
                    // showAudioRecorder uses.
                    String callback = map.containsKey("callback") ? map.get("callback").toString() : "onAudioRecord";
                    BlankActivity activity = (BlankActivity) context;
                    activity.resultProcessor.put(MediaHelper.ActivityRequestCode.VideoRecord.value(), callback);
                    if (index == 0)
                        MediaHelper.VideoRecord(activity);
                    else {
                        // Album picks go into the current user's cache directory under video/,
                        // which mkdirs creates when missing.
                        String cacheDir = app.getCurrentUser(false).getCacheDir() + "video/";
                        File dir = new File(cacheDir);
                        if(!dir.exists())
                            dir.mkdirs();
                        MediaHelper.SelectorVideos(activity, cacheDir);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hands the raw argument to the host BlankActivity's playAudio with no parsing here.
     */
    @JavascriptInterface
    public void playAudio(String paramStr) {
        ((BlankActivity)context).playAudio(paramStr);
    }

    /**
     * Hands the raw argument to the host BlankActivity's showImage with no parsing here.
     */
    @JavascriptInterface
    public void showImage(String paramStr) {
        ((BlankActivity)context).showImage(paramStr);
    }

    /**
     * 打开文件
     * @param paramStr 参数JSON
     * 参数说明：
     *  filePath：文件路径
     */
    @JavascriptInterface
    public void openFile(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        // filePath is required. If MediaHelper.openFile returns null, nothing happens. If
        // startActivity throws because no app can open the file, the exception is caught and a
        // toast is shown.
        String filePath = map.get("filePath").toString();
        Intent intent = MediaHelper.openFile(filePath);
        if(intent != null) {
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                showToast("没有找到适合的程序打开该文件");
            }
        }
    }

    /**
     * 新窗口中打开网页
     * @param paramStr 参数JSON
     * 参数说明：
     *  url：网页地址
     *  isRemotePath：如果为false时，url使用本地网页（默认值为true）
     *  title：标题
     *  openBySysBrowser：使用系统浏览器打开，默认：false
     *  leftNavButtonTitle：左导航栏的按钮文字
     *  callback：回调函数，监听页面返回结果
     *  requestCode 自定义请求码。默认1000
     */
    @JavascriptInterface
    public void openWebPage(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String url = map.get("url").toString();
        // url is required. The other keys default to a remote path, no system browser, and no
        // title, button text or callback.
        boolean isRemotePath = map.containsKey("isRemotePath") ? Boolean.parseBoolean(map.get("isRemotePath").toString()): true;
        String title = map.containsKey("title") ? map.get("title").toString() : null;
        boolean openBySysBrowser = map.containsKey("openBySysBrowser") ? Boolean.parseBoolean(map.get("openBySysBrowser").toString()) : false;
        String leftNavButtonTitle = map.containsKey("leftNavButtonTitle") ? map.get("leftNavButtonTitle").toString() : null;
        String callback = map.containsKey("callback") ? map.get("callback").toString() : null;
        // System-browser mode ignores title, isRemotePath and callback; it fires a plain VIEW
        // intent on the parsed url.
        if(openBySysBrowser) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            context.startActivity(intent);
        }else {
            // Without a callback the page opens in a blank window and nothing comes back. With a
            // callback it opens for result under requestCode (default 1000), and the callback name
            // goes to ApplicationHelper.
            if (TextUtils.isEmpty(callback))
                ApplicationHelper.openBlankWindow(context, url, leftNavButtonTitle,title, isRemotePath);
            else {
                int requestCode = 1000;
                if (map.containsKey("requestCode"))
                    requestCode = Integer.parseInt(map.get("requestCode").toString());
                ApplicationHelper.openBlankWindowForResult(context, url, leftNavButtonTitle, title, isRemotePath, requestCode, callback);
            }
        }
    }

    /**
     * Passes the JSON string to the host BlankActivity's result method; this is the page-side
     * route for returning a value to whoever opened this window.
     */
    @JavascriptInterface
    public void invokeOpenerCallbackFunc(String resultJson) {
        ((BlankActivity)context).result(resultJson);
    }

    @JavascriptInterface
    public void evalOpenerScript(String js) {
        BlankActivity activity = (BlankActivity)context;
        try {
            // The opener is taken to be the activity just before this one in app.activities. Index
            // 0 (nothing earlier) or -1 (not listed) means nothing runs.
            int index = app.activities.indexOf(activity);
            if (index > 0) {
                Activity a = app.activities.get(index - 1);
                // A BlankActivity opener runs the script in its own WebView, and a TaskmsgActivity
                // opener receives it through its evalOpenerScript. Any other activity type is
                // skipped.
                if (a instanceof BlankActivity) {
                    WebHelper.CallJs(((BlankActivity) a).webView, js);
                } else if (a instanceof TaskmsgActivity) {
                    ((TaskmsgActivity) a).evalOpenerScript(js);
                }
            }
        }catch(Exception e){
            // Failures, including a host that is not a BlankActivity, are logged through
            // Utility.DebugError and not reported to the page.
            Utility.DebugError(e);
        }
    }

    /**
     * 上传文件
     * @param paramStr 参数JSON
     * 参数说明：
     *  appCode：应用编码
     *  filePath：本地文件地址
     *  retainExt：是否保留文件后缀
     *  appDataId：业务数据ID
     *  callback：回调函数，参数为JSON{code:编码,data:{filesize:文件大小,filename:'文件名',filecode:'文件编码'},message:消息}
     */
    @JavascriptInterface
    public void uploadAttach(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onUploadFile";
        // filePath and appCode are required. retainExt defaults to false and appDataId to 0. A new
        // GUID from Utility.GetGUID is passed as the first argument of each call.
        String filePath = map.get("filePath").toString();
        String appCode = map.get("appCode").toString();
        boolean retainExt = map.containsKey("retainExt") ? Boolean.parseBoolean(map.get("retainExt").toString()): false;
        int appDataId = map.containsKey("appDataId") ? Integer.parseInt(map.get("appDataId").toString()): 0;
        ((BlankActivity)context).uploadAttach(Utility.GetGUID(), filePath, appCode, appDataId, retainExt, callback);
    }

    /**
     * 上传文件到指定地址
     * @param paramStr 参数JSON
     * 参数说明：
     *  filePath：本地文件地址
     *  url:地址
     *  isShowProgress：是否显示进度条
     *  callback：回调函数，参数为JSON{code:编码,data:{filesize:文件大小,filename:'文件名',filecode:'文件编码'},message:消息}
     */
    @JavascriptInterface
    public void uploadToUrl(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        // url becomes null when absent, and the progress display defaults to on. Only filePath is
        // required.
        String url = map.containsKey("url") ? map.get("url").toString() : null;
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onUploadToUrl";
        String filePath = map.get("filePath").toString();
        boolean isShowProgress = map.containsKey("isShowProgress") ? Boolean.parseBoolean(map.get("isShowProgress").toString()): true;
        ((BlankActivity)context).uploadToUrl(url,Utility.GetGUID(), filePath,isShowProgress, callback);
    }

    /**
     * 上传多个文件
     * @param paramStr 参数JSON
     * 参数说明：
     *  isShowProgress：是否显示进度条
     *  files：本地文件地址列表，[{filePath:'',isRetainExt:'',appCode:'',appDataId:''},{filePath:'',appCode:'',appDataId:''}...]
     *  callback：回调函数，参数为JSON列表{code:编码,data:{filesize:文件大小,filename:'文件名',filecode:'文件编码'},{filesize:文件大小,filename:'文件名',filecode:'文件编码'}...}
     */
    @JavascriptInterface
    public void uploadAttachs(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onUploadFiles";
        // isShowProgress is required here, unlike the single-file uploads: a missing key throws
        // NullPointerException.
        boolean isShowProgress = Boolean.parseBoolean(map.get("isShowProgress").toString());
        Object[] files = (Object[])map.get("files");
        ((BlankActivity)context).uploadAttachs(callback,files,isShowProgress);
    }

    /**
     * 获取缓存的附件的路径
     * @param paramStr 参数JSON
     * 参数说明：
     *  fileCode：文件编码
     *  fileName：文件名
     */
    @JavascriptInterface
    public String getAttachPath(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String fileCode = map.get("fileCode").toString();
        String fileName = map.get("fileName").toString();
        String cacheDir = app.getCurrentUser(false).getCacheDir();
        // Built as cacheDir + 'attach/' + fileCode + '/' + fileName. For example, fileCode a1 and
        // fileName x.doc give <cacheDir>attach/a1/x.doc.
        String filePath = cacheDir + "attach/" + fileCode + "/" + fileName;
        String path = "";
        File attachFile = new File(filePath);
        // Returns the path only if it both resolves inside the attach directory and exists;
        // otherwise it returns ''. A fileName such as '../../x' resolves above attach/ and yields
        // ''.
        if(isInsideDir(new File(cacheDir + "attach/"), attachFile) && attachFile.exists())
            path = filePath;
        return path;
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the prefix
     * test.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // A separator is appended to the base before startsWith, so that a base of /c/attach
            // does not match /c/attachX/f. The prefix tested is /c/attach/.
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            // If either canonical path cannot be resolved, the file is treated as outside.
            return false;
        }
    }

    /**
     * 下载附件
     * @param paramStr 参数JSON
     * 参数说明：
     *  fileCode：文件编码
     *  appCode：应用编码
     *  fileName：文件名
     *  appDataId：业务数据ID
     *  callback：回调函数，参数为JSON{filePath:''}
     */
    @JavascriptInterface
    public void downAttach(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onDownFile";
        // fileName is required, while fileCode and appCode may be null. The callback is stored
        // under DownloadAttach before downloadAttach starts.
        String fileName = map.get("fileName").toString();
        String fileCode = map.containsKey("fileCode") ? map.get("fileCode").toString() : null;
        String appCode = map.containsKey("appCode") ? map.get("appCode").toString() : null;
        int appDataId = map.containsKey("appDataId") ? Integer.parseInt(map.get("appDataId").toString()): 0;
        String progressCallback = map.containsKey("progressCallback") ? map.get("progressCallback").toString() : null;

        BlankActivity blankActivity = (BlankActivity)context;
        blankActivity.resultProcessor.put(MediaHelper.ActivityRequestCode.DownloadAttach.value(), callback);
        blankActivity.downloadAttach(fileCode, fileName, appCode, appDataId);
    }

    /**
     * 下载指定地址的文件
     * @param paramStr 参数JSON
     * 参数说明：
     *  url:地址
     *  appCode：应用code
     *  fileCode：文件编码
     *  fileName：文件名
     *  isShowProgress：是否显示进度条
     *  callback：回调函数，参数为JSON{filePath:''}
     */
    @JavascriptInterface
    public void downFromUrl(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String url = map.containsKey("url") ? map.get("url").toString() : null;
        String callback = map.containsKey("callback") ? map.get("callback").toString() : "onDownFromUrl";
        String fileCode = map.containsKey("fileCode") ? map.get("fileCode").toString() : null;
        // fileName is required. appDataId is always passed as 0 on this route, and progress is
        // shown unless isShowProgress is false.
        String fileName = map.get("fileName").toString();
        String appCode = map.containsKey("appCode") ? map.get("appCode").toString() : null;
        boolean isShowProgress = map.containsKey("isShowProgress") ? Boolean.parseBoolean(map.get("isShowProgress").toString()): true;
        ((BlankActivity)context).downloadFromUrl(url,fileCode, fileName, appCode,0,isShowProgress, callback);
    }

    /**
     * Hands the file path to the host BlankActivity's showPdf unchanged.
     */
    @JavascriptInterface
    public void showPdf(String filePath) {
        ((BlankActivity)context).showPdf(filePath);
    }

    /**
     * Records an app message sent from the page and stores it locally as an incoming chat record.
     */
    @JavascriptInterface
    public void addAppMsg(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        // receiversId, appCode, title and detail are required. title becomes the AppMsg content
        // and detail its message text.
        String receiversId = map.get("receiversId").toString();
        String appCode = map.get("appCode").toString();
        String content = map.get("title").toString();
        String message = map.get("detail").toString();
        int appDataId = 0;
        if(map.containsKey("appDataId") && map.get("appDataId")!=null)
            appDataId = Integer.parseInt(map.get("appDataId").toString());
        String appDataType = null;
        if(map.containsKey("appDataType") && map.get("appDataType")!=null)
            appDataType = map.get("appDataType").toString();
        Date sendTime= new Date();
        // sendtime is parsed with yyyy-MM-dd HH:mm:ss. If parsing fails, the stack trace is
        // printed and the current time is kept.
        if(map.containsKey("sendtime") && map.get("sendtime")!=null)
        {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sendTime = dateFormat.parse(map.get("sendtime").toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        AppMsg msg = new AppMsg();
        msg.setAppCode(appCode);
        msg.setAppDataId(appDataId);
        msg.setAppDataType(appDataType);
        msg.setMessage(message);
        msg.setContent(content);
        msg.setReceiversId(receiversId);
        msg.setSendtime(sendTime);
        // An unknown appCode starts app.syncApps on a separate thread, and the message is saved
        // without waiting for it.
        if(!app.appMap.containsKey(msg.getAppCode())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    app.syncApps();
                }
            }).start();
        }

        // Only a non-empty detail is stored; otherwise nothing is written or broadcast.
        if (!TextUtils.isEmpty(msg.getMessage())) {
            //保存消息到数据库
            MsgDao msgDao = DBHelper.getSession(app.getApplicationContext(), true).getMsgDao();
            Msg m = new Msg();
            m.setContent(msg.getMessage());
            m.setContent_type("text");
            m.setCreate_time(new Date());
            // Stored as an incoming app_msg whose sender and receiver are both the current user,
            // with transfer status 2, view status 1 and play status 0.
            m.setDirectiond("in");
            m.setId(Utility.GetGUID());
            m.setMsg_time(msg.getSendtime());
            m.setOrg_id(app.getCurrentUser(false).getOrg_id());
            m.setReceiver_id(app.getCurrentUser(false).getUser_id());
            m.setServer_id(msg.getId());
            m.setSender_id(app.getCurrentUser(false).getUser_id());
            m.setType("app_msg");
            m.setUser_id(app.getCurrentUser(false).getUser_id());
            m.setTransfer_status(2);
            m.setView_status(1);
            m.setApp_code(msg.getAppCode());
            m.setRecord_id(msg.getAppDataId());
            // taskmsg entries also get template id 1, and the title becomes their group name.
            if(m.getApp_code().equals("taskmsg")){
                m.setTemplateId(1);
                m.setGroup_name(msg.getContent());
            }
            m.setPlay_status(0);
            msgDao.insert(m);
            // For taskmsg, the message group is saved with the record id and the title; other apps
            // use the shorter saveMsgGroup form with only the app code.
            if(m.getApp_code().equals("taskmsg"))
                MessageHelper.saveMsgGroup("app_msg",m.getApp_code(),false,m.getRecord_id(),null,null,msg.getContent(),m.getReceiver_id(),app);
            else
                MessageHelper.saveMsgGroup("app_msg",m.getApp_code(),null,null,null,null,app);
            //广播通知聊天记录界面显示数据
            BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.appMsg", Utility.CreateGson().toJson(m));
        }
    }

    /**
     * 刷新json中某个应用的角标
     * @param paramStr 参数JSON
     * 参数说明：
     *  appCode：应用编码
     */
    @JavascriptInterface
    public void refreshAppBadge(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String appCode = map.get("appCode").toString();
        // The appCode itself is the broadcast payload; the badge refresh is left to whatever
        // receives that broadcast.
        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.appUnreadCountChange", appCode);
    }

    /**
     * 发送聊天消息
     * @param paramStr 参数JSON
     * 参数说明：
     *  msgGroupId：群ID或个人ID
     *  msgGroupType：群类型，经营类型
     *  content:消息内容
     */
    @JavascriptInterface
    public void sendTextChatMsg(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        final String msgGroupType = map.containsKey("msgGroupType") ? map.get("msgGroupType").toString() : null;
        // msgGroupId and content are required, while msgGroupType and title are optional.
        final String msgGroupId = map.get("msgGroupId").toString();
        final String content = map.get("content").toString();
        final String title = map.containsKey("title") ? map.get("title").toString() : null;
        new Thread(new Runnable(){
            @Override
            public void run() {
                Local_user current_user = app.getCurrentUser(false);
                Msg msg = new Msg();
                // With msgGroupType, the message goes to a group whose id is parsed as an Integer.
                // Without it, the id is the receiver's user id. A non-numeric id throws
                // NumberFormatException on the worker thread, and then nothing is stored or sent.
                if(!TextUtils.isEmpty(msgGroupType)) {
                    msg.setGroup_type(msgGroupType);
                    msg.setGroup_id(Integer.valueOf(msgGroupId));
                    msg.setGroup_name(title);
                }else {
                    msg.setReceiver_id(Integer.valueOf(msgGroupId));
                }
                msg.setCreate_time(new Date());
                msg.setDirectiond("out");
                msg.setId(Utility.GetGUID());
                // The message time comes from ServerHelper.GetServerTime, while create_time uses
                // the device clock.
                msg.setMsg_time(ServerHelper.GetServerTime(app));
                msg.setOrg_id(current_user.getOrg_id());
                msg.setSender_id(current_user.getUser_id());
                msg.setTransfer_status(MessageHelper.Transfer_status_working);
                msg.setUser_id(current_user.getUser_id());
                msg.setView_status(1);
                msg.setPlay_status(2);
                msg.setType("im_msg");
                msg.setContent(content);
                msg.setContent_type("text");
                // The message is inserted locally first, with the working transfer status, and
                // only then handed to MessageHelper.sendChatMsg.
                MsgDao msgDao = DBHelper.getSession(context,true).getMsgDao();
                msgDao.insert(msg);
                //发送消息到服务器
                MessageHelper.sendChatMsg(app, msg);
            }
        }).start();
    }

    @JavascriptInterface
    public void showLocation(double x, double y) {
        // x is passed as longitude and y as latitude to convertLocation, and the converted LatLng
        // is shown on the map.
        LatLng latLng = LocationHelper.convertLocation(x,y,null);
        ApplicationHelper.openMap(context,latLng.longitude, latLng.latitude);
    }

    /**
     * 打开地图
     * @param paramStr 参数JSON
     * 参数说明：
     *  longitude： 经度
     *  latitude：纬度
     *  tolerance：半径
     *  callback：回调函数，选择地点返回列表中的一条数据
     */
    @JavascriptInterface
    public void showLocation(final String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String longitude = null;
        String latitude = null;
        String callback = map.containsKey("callback") ? map.get("callback").toString() : null;
        // With no callback the map only displays a point. With a callback the page is asking the
        // user to choose a place.
        if(TextUtils.isEmpty(callback)){
            longitude = map.containsKey("longitude") ? map.get("longitude").toString() : null;
            latitude = map.containsKey("latitude") ? map.get("latitude").toString() : null;
            // Both coordinates must be present and non-empty; otherwise a toast asks for them and
            // no map opens.
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                showToast("请提供经纬度");
                return;
            }
            LatLng latLng = LocationHelper.convertLocation(Double.parseDouble(longitude), Double.parseDouble(latitude), null);
            ApplicationHelper.openMap(context, latLng.longitude, latLng.latitude);
        }else{
            // In callback mode longitude and latitude are not read. PoiLocationMapActivity is
            // launched for result under LocationMap, and tolerance goes over as the radius extra
            // when given.
            BlankActivity activity = (BlankActivity)context;
            activity.resultProcessor.put(MediaHelper.ActivityRequestCode.LocationMap.value(), callback);
            Intent intent = new Intent(context, PoiLocationMapActivity.class);
            //半径
            if(map.containsKey("tolerance")){
                int radius = Integer.parseInt(map.get("tolerance").toString());
                intent.putExtra("radius",radius);
            }
            CommonUtils.launchActivityForResult(activity, intent,  MediaHelper.ActivityRequestCode.LocationMap.value());
        }
    }

    /**
     * 通过用户ID打开员工信息页
     * @param paramStr 参数JSON
     * 参数说明：
     *  userId：用户ID
     */
    @JavascriptInterface
    public void showUserInfo(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        // userId is required and must parse as an int.
        int userId = Integer.parseInt(map.get("userId").toString());
        ApplicationHelper.viewUser(context, userId);
    }

    /**
     * 查看聊天会话窗口
     * @param paramStr 参数JSON
     * 参数说明：
     *  msgGroupId：群ID
     *  msgGroupType：群类型(直接发送时为空)
     *  title:群名称
     */
    @JavascriptInterface
    public void showChatView(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String msgGroupType = map.containsKey("msgGroupType") ? map.get("msgGroupType").toString() : null;
        String msgGroupId = map.get("msgGroupId").toString();
        String title = map.containsKey("title") ? map.get("title").toString() : null;
        // msgGroupId fills both the first and the fourth argument of openChat.
        ApplicationHelper.openChat(context, msgGroupId, msgGroupType,msgGroupId,title,null,null);
    }

    /**
     * 关闭当前窗口
     */
    @JavascriptInterface
    public void close() {
        ((Activity)context).finish();
    }

    /**
     * 禁用返回上一级按钮
     */
    @JavascriptInterface
    public void disableGoBack(){
        // Hosts other than BlankActivity are ignored silently; enableGoBack below follows the same
        // rule.
        if(context instanceof BlankActivity)
            ((BlankActivity) context).enableBack = false;
    }

    /**
     * 启用返回上一级按钮
     */
    @JavascriptInterface
    public void enableGoBack(){
       if(context instanceof  BlankActivity)
           ((BlankActivity) context).enableBack = true;
    }

    /**
     * 设置后退按键监听
     * @param callback 回调函数
     */
    @JavascriptInterface
    public void setBackKeyOnClickCallback(final String callback) {
        // The listener name is assigned from a new thread, and only for a BlankActivity host.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(context instanceof BlankActivity){
                    ((BlankActivity)context).backKeyJsListener = callback;
                }
            }
        }).start();
    }

    /**
     * Sets the title bar text; the change is posted to the handler, and only a BaseActivity host
     * applies it.
     */
    @JavascriptInterface
    public void setTitle(final String title) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = (Activity)context;
                        if(activity instanceof BaseActivity){
                            ((BaseActivity) activity).changeTitle(title);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 设置标题栏右侧按钮
     * @param menusJson
     * [
     * {img:'fal-add',text:'新建群',jsStatement:'window.location.href="javascript:;"'},
     * {img:'fal-add',text:'新建群',jsStatement:'window.location.href="javascript:;"'},
     * {img:'fal-add',text:'新建群',jsStatement:'window.location.href="javascript:;"'}
     * ]
     */
    @JavascriptInterface
    public void setMoreMenu(final String menusJson){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // JSON parsing and list building happen on the worker thread; only
                    // createMoreMenu is posted to the handler.
                    JSONArray menus = new JSONArray(menusJson);
                    final ArrayList<Map<String,Object>> finalMoreMenuList = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < menus.length(); i++) {
                        JSONObject menu = (JSONObject) menus.get(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        Integer img = null;
                        try {
                            // An unknown or missing img name leaves the icon null, and the entry
                            // is still added with its text.
                            img = Utility.IconLibrary.get(menu.getString("img"));
                        }catch(Exception e){
                            img = null;
                        }
                        map.put("img", img);
                        // text and jsStatement are required: getString throws JSONException if
                        // either is missing, which drops the whole menu.
                        map.put("text", menu.getString("text"));
                        final String jsStatement = menu.getString("jsStatement");
                        map.put("onClick", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each click runs its own statement as a javascript: URL in this
                                // WebView.
                                webView.loadUrl("javascript:"+jsStatement);
                            }
                        });
                        finalMoreMenuList.add(map);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = (Activity)context;
                            if(activity instanceof BaseActivity){
                                 ((BaseActivity) activity).createMoreMenu(finalMoreMenuList);
                            }
                        }
                    });
                } catch (JSONException e) {
                    // Any JSON error stops the whole menu, shows a format toast and logs the
                    // exception.
                    showToast("参数格式不正确");
                    Utility.DebugError(e);
                }
            }
        }).start();
    }

    /**
     * 显示键盘
     */
    @JavascriptInterface
    public void showKeyboard() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 200 ms before asking for the keyboard, then calls showSoftInput on
                    // whatever view in the WebView has focus at that moment.
                    Thread.currentThread().sleep(200);
                }catch (InterruptedException e){
                   e.printStackTrace();
                }
                InputMethodManager imm = (InputMethodManager)((Activity)context).getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(webView.findFocus(), InputMethodManager.SHOW_IMPLICIT);
            }
        }).start();
    }

    /**
     * 关闭键盘
     */
    @JavascriptInterface
    public void hideKeyboard() {
        // Delegated to UIHelper, which receives the handler along with the context and WebView.
        UIHelper.HideKeyboard(context, webView, handler);
    }

    /**
     * 获取运营商类别
     * @param callback 回调函数，参数为字符串
     */
    @JavascriptInterface
    public String getOperatorName(String callback){
        // Answers twice: it calls the named callback with the operator name and also returns the
        // same string to the caller.
        String typeName = DeviceHelper.GetOperatorName(context);
        WebHelper.CallJs(webView, callback + "('" + typeName + "');");
        return typeName;
    }

    /**
     * 获取网络类别
     * @param callback 回调函数，参数为字符串
     */
    @JavascriptInterface
    public String getNetState(String callback){
        // Same two-way answer as getOperatorName, for the network type.
        String typeName = DeviceHelper.GetNetState(context);
        WebHelper.CallJs(webView, callback + "('" + typeName + "');");
        return typeName;
    }

    /**
     * 获取移动设备ID
     * @param callback 回调函数，参数为字符串
     */
    @JavascriptInterface
    public String getDeviceId(String callback){
        // Same two-way answer as getOperatorName, for the device id.
        String deviceID = DeviceHelper.GetDeviceId(context);
        WebHelper.CallJs(webView, callback + "('" + deviceID + "');");
        return deviceID;
    }

    /**
     * 获取Wifi信息
     * @param isRequestIP 是否请求IP
     * @param callback 回调函数，参数为字符串
     */
    @JavascriptInterface
    public void getWifiInfo(boolean isRequestIP,String callback) {
        ((BlankActivity)context).getWifiInfo(isRequestIP, callback);
    }

    /**
     * 获取当前用户信息
     * @param callback 回调函数，参数为JSON
     */
    @JavascriptInterface
    public void getCurUserInfo(final String callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Local_user user = app.getCurrentUser(false);
                String callbackFunction = callback;
                String msg;
                if(user != null) {
                    // Builds a JavaScript object literal rather than strict JSON. For example,
                    // user 7 named Li with code t7 and sex 1 gives
                    // {id:7,name:'Li',code:'t7',sex:1}.
                    msg = "{id:" + user.getUser_id() + ",name:'" + user.getName() + "',code:'" + user.getUser_code() + "',sex:" + user.getSex() + "}";
                }else {
                    // Without a current user, the page's alert receives the failure text instead
                    // of the named callback.
                    callbackFunction = "alert";
                    msg = "'获取当前用户失败'";
                }
                final String finalCallbackFunction = callbackFunction;
                final String finalMsg = msg;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebHelper.CallJs(webView, finalCallbackFunction + "(" + finalMsg + ");");
                    }
                });
            }
        }).start();
    }

    @JavascriptInterface
    public void getOrgInfo(final String callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The string from getOrgStruct(true) goes unquoted into the call, so it must
                // already be a valid JavaScript expression. An empty result switches to alert.
                String orgInfo = app.getOrgStruct(true);
                String callbackFunction = callback;
                String msg;
                if(TextUtils.isEmpty(orgInfo)) {
                    callbackFunction = "alert";
                    msg = "'组织结构为空'";
                }else {
                    msg = orgInfo;
                }
                final String finalCallbackFunction = callbackFunction;
                final String finalMsg = msg;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebHelper.CallJs(webView, finalCallbackFunction + "(" + finalMsg + ");");
                    }
                });
            }
        }).start();
    }

    /**
     * 获取本地图片的Base64串
     * @param paramStr 参数JSON
     * 参数说明：
     *  imagePath：本地图片地址
     *  callback：回调函数，参数为Base64串
     */
    @JavascriptInterface
    public void getLocalImageBase64Str(String paramStr){
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String imagePath = map.get("imagePath").toString();
        String callback = map.get("callback").toString();
        // The image is scaled by BitmapHelper to a 150 by 150 bound and then JPEG-encoded at
        // quality 40.
        Bitmap bitmap = BitmapHelper.compressBitmap(imagePath, 150, 150);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);
        // Prefixed as a data URI so the page can use it directly as an image source; the callback
        // receives it single-quoted.
        String result = "data:image/jpg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        WebHelper.CallJs(webView, callback + "('" + result + "');");
    }

    /**
     * Returns the user's header image as a data URI, or null when UserHelper finds no bitmap.
     */
    @JavascriptInterface
    public String getUserHeadBase64Str(int userId) {
        String result = null;
        Bitmap bitmap = UserHelper.getUserHeader(userId, app, 96, 96);
        if(bitmap!=null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Scaled to 96 by 96 before encoding, and then encoded as JPEG at full quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            result = "data:image/jpg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        }
        return result;
    }

    /**
     * 拷贝文字到黏贴板
     * @param text 文字
     */
    @JavascriptInterface
    public void copyToClipBoard(String text){
        Utility.CopyText(text, context);
    }

    /**
     * 禁用标题栏按钮
     */
    @JavascriptInterface
    public void disableTitleButton() {
        BlankActivity activity = (BlankActivity) context;
        // Requires a BlankActivity host; enableTitleButton below is the counterpart and passes
        // true.
        activity.setTitleButtonEnable(false);
    }

    /**
     * 启用标题栏按钮
     */
    @JavascriptInterface
    public void enableTitleButton(){
        BlankActivity activity = (BlankActivity) context;
        activity.setTitleButtonEnable(true);
    }

    /**
     * 显示附件列表
     * @param paramStr 参数JSON
     * 参数说明：
     *  appCode:应用编码
     *  appDataId：业务数据id
     */
    @JavascriptInterface
    public void showAttachList(String paramStr) {
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String appCode = map.containsKey("appCode") ? map.get("appCode").toString() : null;
        // appDataId starts as '0'. It is parsed to an int only when non-empty, so an empty string
        // sends no appDataId extra at all.
        String appDataId = "0";
        if(map.containsKey("appDataId")){
            appDataId = map.get("appDataId").toString();
        }
        Intent intent = new Intent(context, AttachmentListActivity.class);
        intent.putExtra("appCode", appCode);
        if(!TextUtils.isEmpty(appDataId))
            intent.putExtra("appDataId", Integer.parseInt(appDataId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 显示弹出消息
     * @param msg string 消息内容
     */
    @JavascriptInterface
    public void showToast(final String msg) {
        // Posts the toast to the handler so it can be called from bridge threads; openFile,
        // showLocation and setMoreMenu also use it.
        new Thread(new Runnable() {
            @Override
            public void run() {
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
     * 显示工具条输入框
     * @param paramStr 参数JSON
     * 参数说明：
     *  functions：输入时的功能列表，为字符串，用','做分割，目前支持：图片、拍照、视频、视频拍摄、粘贴、发送
     *  maxNum：最大输入长度
     */
    @JavascriptInterface
    public void showMultiFuncsInputBar(String paramStr) {
        ((BlankActivity)context).showMultiFuncsInputBar(paramStr);
    }

    /**
     * 注册摇一摇回调
     * @param paramStr 参数JSON
     * 参数说明：
     *  callback：回调函数，参数为字符串
     */
    @JavascriptInterface
    public void registerShakeCallback(String paramStr) {
        ((BlankActivity)context).registerShakeCallback(paramStr);
    }


    /**
     * 根据应用 已读消息
     * @param paramStr 参数JSON
     * 参数说明：
     *  appCode：应用code
     *  appDataId：业务数据ID
     *  appDataType：业务数据类型
     */
    @JavascriptInterface
    public void setMsgHaveRead(String paramStr){
        try {
            // The whole method sits inside a try that only logs, so missing keys or a non-numeric
            // appDataId produce no page-visible error.
            HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
            String appCode = map.get("appCode").toString();
            int appDataId = Integer.parseInt(map.get("appDataId").toString());
            String appDataType = map.containsKey("appDataType")?map.get("appDataType").toString():null;
            MsgDao msgDao = DBHelper.getSession(app.getApplicationContext(), false).getMsgDao();
            // Finds at most one unread message whose record id equals appDataId. The appCode is
            // not part of the query.
            Msg msg = msgDao.queryBuilder()
                    .where(MsgDao.Properties.Record_id.eq(appDataId),MsgDao.Properties.View_status.eq(0)).limit(1)
                    .unique();
            if(msg!=null) {
                msg.setView_status(1);
                msgDao.update(msg);
                // Unlike addAppMsg, syncApps runs synchronously here, so app.appMap can contain
                // appCode before saveMsgGroup reads it.
                if((!app.appMap.containsKey(appCode))) {
                    app.syncApps();
                }
                MessageHelper.saveMsgGroup("app_msg", app.appMap.get(appCode).getApp_code(),true, appDataId, appDataType, null, null, msg.getGroup_name(), null, app);
                //广播通知聊天记录界面刷新
                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.chatMsgView", "");
            }
            // Sent whether or not an unread message was found, so unread counts are refreshed on
            // every call.
            BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.priberel.teacher.appUnreadCountChange", "more");
        }catch(Exception e){
            Utility.DebugError(e);
        }
    }

    /**
     * 选择树形
     * @param paramStr 参数JSON
     * 参数说明：
     *  isMutiSelect：是否允许多选
     *  title：人员弹窗标题
     *  isSelectAll：是否允许选择所有
     *  defaultValue：已选择的用户ID，多个用 , 分割
     *  dep：参考列表[{"id":"1","children":[],"parent_id":"0","name":"定位测试办公室","type":"dep","level":"1"}]，
     *  callback：回调函数，参数为选择的用户ID，多个用 , 分割
     */
    @JavascriptInterface
    public void showTreePicker(String paramStr){
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        boolean isMutiSelect = map.containsKey("isMutiSelect") ? Boolean.parseBoolean(map.get("isMutiSelect").toString()) : false;
        boolean isSelectAll = map.containsKey("isSelectAll") ? Boolean.parseBoolean(map.get("isSelectAll").toString()): false;
        String title = map.containsKey("title") ? map.get("title").toString() : "";
        String defaultValue = map.containsKey("defaultValue") ? map.get("defaultValue").toString() : null;
        // callback is required. If dep is missing or null, the method returns before anything is
        // registered or launched.
        String callback = map.get("callback").toString();

        if(map.get("dep")==null){
            return;
        }
        BlankActivity activity = (BlankActivity)context;
        activity.resultProcessor.put(MediaHelper.ActivityRequestCode.TreeData.value(), callback);
        Intent intent = new Intent(context,TreeDataActivity.class);
        // The entire parsed map, not just dep, is passed as the data extra, alongside title,
        // selected ids and the two flags.
        intent.putExtra("data",map);
        intent.putExtra("title",title);
        intent.putExtra("ids",defaultValue);
        intent.putExtra("isMutiSelect",isMutiSelect);
        intent.putExtra("isSelectAll",isSelectAll);
        CommonUtils.launchActivityForResult(activity, intent,  MediaHelper.ActivityRequestCode.TreeData.value());
    }

    /**
     * 存储
     * @param key 存入文件名
     * @param content 存入文件内容
     */
    @JavascriptInterface
    public void setLocalSource(String key,String content){
        // Content is stored per user, in a folder named treedata_ followed by the user id and
        // keyed by key; save failures are only printed.
        String folder = Utility.GetApplication(context).getCurrentUser(false).getUser_id().toString();
        FileCacheHelper cacheHelper = new FileCacheHelper(context);
        try {
            cacheHelper.save("treedata_"+folder, key, content);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 获取
     * @param key 文件名
     * @param callback 回调
     */
    @JavascriptInterface
    public void getLocalSource(String key,String callback){
        String folder = Utility.GetApplication(context).getCurrentUser(false).getUser_id().toString();
        FileCacheHelper cacheHelper = new FileCacheHelper(context);
        String content = "";
        try {
            // content stays '' when the key is missing or reading fails, so the callback always
            // receives a single-quoted string.
            if(cacheHelper.isExist("treedata_" + folder, key)){
                content = cacheHelper.get("treedata_"+folder, key);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        WebHelper.CallJs(webView, callback + "('" + content + "');");
    }
    /**
     * 查看任务
     * @param taskid 任务id
     */
    @JavascriptInterface
    public void showTaskDetail(int taskid,int canLookAll){
        Intent intent = new Intent(context,TaskDetailActivity.class);
        // The task id is sent as a String extra, while canLookAll is added only when it equals 1.
        intent.putExtra("taskId",""+taskid);
        if(canLookAll==1)
            intent.putExtra("canLookAll",canLookAll);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 微信支付
     * @param paramStr 参数JSON
     */
    @JavascriptInterface
    public void showWxPayByMobile(String paramStr){
        ((BlankActivity)context).showWxPayByMobile(paramStr);
    }

    /**
     * 微信支付
     * @param paramStr 参数JSON
     * 参数说明：
     *  appid：应用id
     *  partnerid：商户号
     *  prepayid：预支付号
     *  packageValue：扩展字段
     *  noncestr：随机字符串
     *  timestamp：时间戳
     *  sign：签名
     */
    @JavascriptInterface
    public void showWxPayByServer(String paramStr){
        ((BlankActivity)context).showWxPayByServer(paramStr);
    }

    /**
     * 转屏
     */
    @JavascriptInterface
    public void showScreenRotation(){
        ((BlankActivity)context).showScreenRotation();
    }

    /**
     * 播放视频
     * @param filePath
     */
    @JavascriptInterface
    public void playVideo(String filePath){
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        Uri uri = null;
        //判断是网络url还是文件路劲
        if(filePath.startsWith("http"))
            uri=Uri.parse(filePath);
        else{
            File file = new File(filePath);
            // From Android N on, a local file is shared as a content Uri through FileProvider,
            // with read permission granted to the receiving app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //通过FileProvider创建一个content类型的Uri（android 7.0需要这样的方法跨应用访问）
                 uri = FileProvider.getUriForFile(context, "com.priberel.teacher.fileprovider", file);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            }else{
                 uri = Uri.fromFile(file);
                // Older versions use a file Uri. setFlags replaces any earlier flags, so only
                // NEW_TASK is set on this branch.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        intent.setDataAndType(uri, "video/*");
        context.startActivity(intent);
    }

    /**
     * 保存视频
     */
    @JavascriptInterface
    public void qiaomaSaveVideo(String callback){
        QiaomaHelper qiaomaHelper = new QiaomaHelper(context);
        // Passes the callback name to QiaomaHelper.onSaveFile with the label '视频' and the flag
        // true.
        qiaomaHelper.onSaveFile(callback,"视频",true);
    }

    /**
     * 判断当前网络环境
     */
    @JavascriptInterface
    public void judgeInternetConnect(String paramStr){
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.get("callback").toString();
        // The callback runs only when both network checks pass, and it is called with no
        // arguments. Otherwise a toast tells the two failure cases apart.
        if(!DeviceHelper.isNetworkOk(context)){
            Toast.makeText(context,"当前网络未连接",Toast.LENGTH_LONG).show();
        }else if(!DeviceHelper.isNetEnable(context)){
            Toast.makeText(context,"当前网络连接异常",Toast.LENGTH_SHORT).show();
        }else {
            WebHelper.CallJs(webView, callback + "()");
        }
    }

    /**
     * 获取共享盒子的绑定设备
     */
    @JavascriptInterface
    public void getQiaomaBoxClassType(String paramStr){
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String callback = map.get("callback").toString();
        String class_type_num = ShareUtil.getString(context,"QIAOMA_BOX");
        // A missing or empty QIAOMA_BOX value is reported to the callback as '0'.
        if(TextUtils.isEmpty(class_type_num))
            class_type_num = "0";
        Utility.DebugMsg("-----------getQiaomaBoxClassType------------"+class_type_num);
        WebHelper.CallJs(webView, callback + "('"+class_type_num+"')");
    }

    /**
     * Placeholder entry point: the argument is accepted and nothing happens.
     */
    @JavascriptInterface
    public void getQiaomaInfo(String paramStr){
        //预留接口
    }

    /**
     * Placeholder entry point with no behaviour.
     */
    @JavascriptInterface
    public void qiaomaDisconnection(){
        //预留接口
    }


    /**
     * 打开网页但是不展示标头
     * @param paramStr
     */
    @JavascriptInterface
    public void openWebNoTitle(String paramStr){
        HashMap<String, Object> map = Utility.CreateGson().fromJson(paramStr, app.mapTypeToken);
        String url = map.get("url").toString();
        boolean isRemotePath = map.containsKey("isRemotePath") ? Boolean.parseBoolean(map.get("isRemotePath").toString()): true;
        String title = map.containsKey("title") ? map.get("title").toString() : null;
        // Opens the same blank window as openWebPage, but with 'NOTITLE' passed where the
        // left-button text goes. No callback or system-browser option is read.
        ApplicationHelper.openBlankWindow(context, url, "NOTITLE" ,title, isRemotePath);
    }



    /**
     * 更新版本
     */
    private void updateVerison() {
        // The request runs off the UI thread, and every dialog or intent it produces is posted
        // back to the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String errorMessage = null;
                try {
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app,true);
                    args.put("clientType","androidphone");
                    final HashMap<String, Object> result = ServerHelper.RequestService("sys", "getClientVersion", args,app);
                    // Code '0' means success. Any other code sends the server's message text to
                    // the finally block as the error.
                    if (result.get("code").toString().equals("0")) {
                        String version = result.get("version").toString();
                        // Any version string that differs from the local one counts as an update,
                        // whether higher or lower. It opens the download address in a VIEW intent
                        // with no confirmation.
                        if (version != null && !version.equals(app.getVersionCode())) {
                            final String downAddress = result.get("downAddress").toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(downAddress);
                                    intent.setData(content_url);
                                    context.startActivity(intent);
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(context, "您使用的是最新版本，无需升级");
                                }
                            });
                        }
                    } else {
                        errorMessage = result.get("message").toString();
                    }
                } catch (Exception e) {
                    // Any exception, a missing key in the result included, is reported only as
                    // '获取版本失败'.
                    errorMessage = "获取版本失败";
                } finally {
                    // finally always posts, but the alert shows only when an error message was
                    // set, so the success paths produce no extra dialog.
                    final String finalError = errorMessage;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(finalError))
                                ApplicationHelper.Alert(context, finalError);
                        }
                    });
                }
            }
        }).start();
    };

    /**
     * 版本管理
     * @param paramsStrr
     */
    public void onCheckUpdateClick(String paramsStrr){
        // Not annotated with @JavascriptInterface, so only Java callers reach it. The loading
        // dialog is shown on the calling thread before the worker starts.
        final ProgressDialog pd = UIHelper.showLoadingDialog(context);
       new Thread(new Runnable() {
            @Override
            public void run() {
                String errorMessage = null;
                try {
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app,true);
                    args.put("clientType","androidphone");
                    final HashMap<String, Object> result = ServerHelper.RequestService("sys", "getClientVersion", args,app);
                    if (result.get("code").toString().equals("0")) {
                        final String version = result.get("version").toString();
                        if (version != null && !version.equals(app.getVersionCode())) {
                            final String downAddress = result.get("downAddress").toString();
                            Utility.DebugMsg(version+","+downAddress);
                            // The optional description becomes the body of the new-version dialog,
                            // and it defaults to ''.
                            final String finalDescription = result.containsKey("description") ? result.get("description").toString() : "";
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Each outcome dismisses the loading dialog before showing its
                                    // own message. On this branch the download opens only after
                                    // the user confirms.
                                    UIHelper.dismissLoadingDialog(pd,context);
                                    DialogHelper.AlertDialog(context, "发现新版本" + version, finalDescription, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog1, int which) {
                                            dialog1.dismiss();
                                            Intent intent = new Intent();
                                            intent.setAction("android.intent.action.VIEW");
                                            Uri content_url = Uri.parse(downAddress);
                                            intent.setData(content_url);
                                            context.startActivity(intent);
                                        }
                                    });
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(pd,context);
                                    ApplicationHelper.Alert(context, "您使用的是最新版本，无需升级");
                                }
                            });
                        }
                    } else {
                        // A non-zero code leaves the dialog dismissal to the finally block,
                        // through the error path.
                        errorMessage = result.get("message").toString();
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    errorMessage = "获取版本失败";
                } finally {
                    final String finalError = errorMessage;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed here only when there is an error, because
                            // both success branches have already dismissed it.
                            if (!TextUtils.isEmpty(finalError)) {
                                UIHelper.dismissLoadingDialog(pd,context);
                                ApplicationHelper.Alert(context, finalError);
                            }
                        }
                    });
                }
            }
        }).start();
    };

}
