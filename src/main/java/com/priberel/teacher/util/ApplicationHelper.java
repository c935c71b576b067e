/*
 * Launches the app's screens through explicit intents and bundles small UI and system-query
 * helpers, all as static methods. Each launcher copies its arguments into string-keyed extras, so
 * the extra names must match what the target activity looks up. The chat, template and detail
 * openers first finish an open instance of the same screen, found in the application-wide activity
 * list, before starting a new one. Picker launchers go through CommonUtils.launchActivityForResult
 * with a caller-chosen request code. The toast and dialog helpers repost themselves to the main
 * looper when called from another thread, so they can be called from any thread.
 */
package com.priberel.teacher.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.service.StartupBroadcastReceiver;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.chat.ChatActivity;
import com.priberel.teacher.ui.chat.ShowImageActivity;
import com.priberel.teacher.ui.contact.SelectDepActivity;
import com.priberel.teacher.ui.contact.SelectRoleActivity;
import com.priberel.teacher.ui.contact.SelectUserActivity;
import com.priberel.teacher.ui.contact.ViewGroupActivity;
import com.priberel.teacher.ui.contact.ViewUserActivity;
import com.priberel.teacher.ui.map.MapActivity;
import com.priberel.teacher.ui.renxin.RenXinDetailActivity;
import com.priberel.teacher.ui.renxin.RenXinTemplateDetailActivity;
import com.priberel.teacher.ui.webrtc.ConverseActivity;
import com.priberel.teacher.ui.webrtc.ConverseGroupActivity;
import com.photoselector.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一些方法的复用在这里。一些不好分类的。
 */
public class ApplicationHelper {


    /**
     * 打开空白窗口
     *
     * @param context 上下文
     */
    public static void openBlankWindow(Context context, String url, String defaultBackText, String defaultTitle, boolean isRemote) {
        // The extra names "url", "defaultBackText", "defaultTitle" and "isRemote" are the contract
        // with BlankActivity; renaming one here means changing the receiver too.
        Intent it = new Intent();
        it.setClass(context, BlankActivity.class);
        it.putExtra("url", url);
        it.putExtra("defaultBackText", defaultBackText);
        it.putExtra("defaultTitle", defaultTitle);
        it.putExtra("isRemote", isRemote);
        context.startActivity(it);

    }

    /**
     * 打开空白窗口
     *
     * @param context 上下文
     */
    public static void openBlankWindowForResult(Context context, String url, String defaultBackText,
                                                String defaultTitle, boolean isRemote, int requestCode,
                                                String handler) {
        Intent it = new Intent();
        it.setClass(context, BlankActivity.class);
        it.putExtra("url", url);
        it.putExtra("defaultBackText", defaultBackText);
        it.putExtra("defaultTitle", defaultTitle);
        it.putExtra("isRemote", isRemote);

        // Precondition: the context must be a TaskmsgActivity or a BlankActivity; any other type
        // fails the cast below with a ClassCastException. The handler string is stored under
        // requestCode in that activity's resultProcessor so the returning result can be matched to
        // it.
        if (context instanceof TaskmsgActivity) {
            TaskmsgActivity act = (TaskmsgActivity) context;
            act.resultProcessor.put(requestCode, handler);
        } else {
            BlankActivity act = (BlankActivity) context;
            act.resultProcessor.put(requestCode, handler);
        }

        // The handler is registered before launching, so the mapping already exists when the
        // result comes back; the context must also be an Activity for this cast.
        CommonUtils.launchActivityForResult((Activity) context, it, requestCode);
    }

    /**
     * 打开地图
     *
     * @param context   上下文
     * @param Longitude 经度
     * @param Latitude  纬度
     */
    public static void openMap(Context context, double Longitude, double Latitude) {
        // The coordinates travel as doubles under lower-case keys, although the parameters are
        // capitalised.
        Intent it = new Intent();
        it.setClass(context, MapActivity.class);
        it.putExtra("longitude", Longitude);
        it.putExtra("latitude", Latitude);
        context.startActivity(it);
    }

    /**
     * The single path is wrapped in a one-element ArrayList so it can travel as a Serializable
     * list, and "ID" 0 selects that only entry. "type" is added only for a non-null buttons value,
     * so the receiver sees the extra as absent rather than null.
     */
    public static void openImage(Context context, String imgPath, String buttons) {
        List<String> list = new ArrayList<String>();
        list.add(imgPath);
        Intent it = new Intent(context, ShowImageActivity.class);
        it.putExtra("image", (Serializable) list);
        it.putExtra("ID", 0);
        if (buttons != null)
            it.putExtra("type", buttons);
        // The fade transition is applied right after startActivity, which requires the context to
        // be an Activity; any other Context throws ClassCastException here.
        context.startActivity(it);
        ((Activity) context).overridePendingTransition(R.anim.fade_in,
                R.anim.fade_out);
    }

    /**
     * Behaves exactly like the three-argument overload called with null buttons: no "type" extra
     * is added.
     */
    public static void openImage(Context context, String imgPath) {
        List<String> list = new ArrayList<String>();
        list.add(imgPath);
        Intent it = new Intent(context, ShowImageActivity.class);
        it.putExtra("image", (Serializable) list);
        it.putExtra("ID", 0);
        context.startActivity(it);
        ((Activity) context).overridePendingTransition(R.anim.fade_in,
                R.anim.fade_out);
    }

    /**
     * 打开聊天界面
     *
     * @param context   上下文
     * @param otherId   另一个聊天用户的ID号
     * @param groupType 群类型，如果是群消息，为本群类型地址，否则未空字符串
     * @param groupId   群ID，如果是群消息，为本群地址，否则为空字符串
     * @param groupName 群名称，如果是群消息，为本群名称，否则为发送人姓名
     */
    public static void openChat(Context context, String otherId,
                                String groupType, String groupId, String groupName, String appCode, String recordId) {

        Intent it = new Intent();
        it.setClass(context, ChatActivity.class);
        it.putExtra("otherId", otherId);
        it.putExtra("groupType", groupType);
        it.putExtra("groupId", groupId);
        it.putExtra("groupName", groupName);
        it.putExtra("appCode", appCode);
        it.putExtra("recordId", recordId);

        // Scans the application's list of live activities and finishes the first ChatActivity
        // found, so opening a chat from inside a chat replaces that screen instead of stacking a
        // second one.
        List<Activity> activities = Utility.GetApplication(context).activities;
        for (Activity activity : activities) {
            if (activity instanceof ChatActivity) {
                activity.finish();
                break;
            }
        }

        context.startActivity(it);
    }

    /**
     * Must be called while the fragment is attached, because the launch goes through
     * getActivity().
     */
    public static void openChat(Fragment fg, String otherId,
                                String groupType, String groupId, String groupName, String appCode, String recordId) {
        openChat(fg.getActivity(), otherId, groupType, groupId, groupName, appCode, recordId);
    }

    /**
     * 打开模板窗口
     */
    public static void openTemplate(Context context, int id, String title) {

        Intent it = new Intent(context, RenXinTemplateDetailActivity.class);
        it.putExtra("msgId", id);
        it.putExtra("title", title);

        // Same replace-the-open-screen step as openChat, here for RenXinTemplateDetailActivity.
        List<Activity> activities = Utility.GetApplication(context).activities;
        for (Activity activity : activities) {
            if (activity instanceof RenXinTemplateDetailActivity) {
                activity.finish();
                break;
            }
        }

        context.startActivity(it);
    }

    /**
     * 打开任信详细信息
     *
     * @param context 上下文
     * @param id      详细ID
     * @param title   标题
     * @param idelete 已删除
     */
    public static void openRenXin(Context context, int id, String title, boolean idelete) {
        Intent it = new Intent(context, RenXinDetailActivity.class);
        it.putExtra("msgId", id);
        it.putExtra("title", title);
        // "notice" is always true for this entry point; "delete" is added only when idelete is
        // true, so otherwise the receiver's default applies.
        it.putExtra("notice", true);

        if (idelete) {
            it.putExtra("delete", idelete);
        }

        // Finishes the first open RenXinDetailActivity before starting the new one, so at most
        // that one earlier instance is replaced.
        List<Activity> activities = Utility.GetApplication(context).activities;
        for (Activity activity : activities) {
            if (activity instanceof RenXinDetailActivity) {
                activity.finish();
                break;
            }
        }

        context.startActivity(it);
    }

    public static void viewUser(Context context, int userId) {
        Intent it = new Intent();
        it.setClass(context, ViewUserActivity.class);
        it.putExtra("userid", userId);
        context.startActivity(it);
    }

    public static void openDepSelector(Context packageContext, String title,
                                       String ids, boolean isMutiSelect, boolean forWeb, int requestCode) {
        Intent it = new Intent();
        it.setClass(packageContext, SelectDepActivity.class);
        it.putExtra("title", title);
        it.putExtra("ids", ids);
        it.putExtra("isMutiSelect", isMutiSelect);
        it.putExtra("forWeb", forWeb);
        // The context must be an Activity; the picker's result is delivered back to it under
        // requestCode.
        CommonUtils.launchActivityForResult((Activity) packageContext, it, requestCode);
    }

    /**
     * Same as the previous overload except that it also sends "isSelectAll"; the shorter overload
     * leaves that extra absent.
     */
    public static void openDepSelector(Context packageContext, String title,
                                       String ids, boolean isMutiSelect, boolean isSelectAll, boolean forWeb, int requestCode) {
        Intent it = new Intent();
        it.setClass(packageContext, SelectDepActivity.class);
        it.putExtra("title", title);
        it.putExtra("ids", ids);
        it.putExtra("isMutiSelect", isMutiSelect);
        it.putExtra("isSelectAll", isSelectAll);
        it.putExtra("forWeb", forWeb);
        CommonUtils.launchActivityForResult((Activity) packageContext, it, requestCode);
    }

    /**
     * Same extras and launch path as the department picker without isSelectAll, but opens
     * SelectRoleActivity.
     */
    public static void openRoleSelector(Context packageContext, String title,
                                        String ids, boolean isMutiSelect, boolean forWeb, int requestCode) {
        Intent it = new Intent();
        it.setClass(packageContext, SelectRoleActivity.class);
        it.putExtra("title", title);
        it.putExtra("ids", ids);
        it.putExtra("isMutiSelect", isMutiSelect);
        it.putExtra("forWeb", forWeb);
        CommonUtils.launchActivityForResult((Activity) packageContext, it, requestCode);
    }

    public static void openUserSelector(Context packageContext, String title,
                                        String ids, String limitIds, boolean showGroup, boolean showSelf, int requestCode) {
        // Defaults: multi-select on and forWeb off.
        openUserSelector(packageContext, title, ids, limitIds, showGroup, showSelf, true, false, requestCode);
    }

    public static void openUserSelector(Context packageContext, String title,
                                        String ids, String limitIds, boolean showGroup, boolean showSelf, boolean isMutiSelect, boolean forWeb, int requestCode) {
        Intent it = new Intent();
        it.setClass(packageContext, SelectUserActivity.class);
        it.putExtra("title", title);
        it.putExtra("ids", ids);
        it.putExtra("limitIds", limitIds);
        it.putExtra("showGroup", showGroup);
        it.putExtra("showSelf", showSelf);
        it.putExtra("isMutiSelect", isMutiSelect);
        it.putExtra("forWeb", forWeb);
        CommonUtils.launchActivityForResult((Activity) packageContext, it, requestCode);
    }

    public static void openUserSelector(Fragment fg, String title,
                                        String ids, String limitIds, boolean showGroup, boolean showSelf, int requestCode) {
        // Fragment variant defaulting to multi-select.
        openUserSelector(fg, title, ids, limitIds, showGroup, showSelf, true, requestCode);
    }

    /**
     * forWeb is always false here, and the launch goes through the fragment itself rather than its
     * activity.
     */
    public static void openUserSelector(Fragment fg, String title,
                                        String ids, String limitIds, boolean showGroup, boolean showSelf, boolean isMutiSelect, int requestCode) {
        Intent it = new Intent();
        it.setClass(fg.getActivity(), SelectUserActivity.class);
        it.putExtra("title", title);
        it.putExtra("ids", ids);
        it.putExtra("limitIds", limitIds);
        it.putExtra("showGroup", showGroup);
        it.putExtra("showSelf", showSelf);
        it.putExtra("isMutiSelect", isMutiSelect);
        it.putExtra("forWeb", false);
        CommonUtils.launchActivityForResult(fg, it, requestCode);
    }

    public static void viewGroup(Context packageContext, String groupType,
                                 String groupId) {
        Intent it = new Intent();
        it.setClass(packageContext, ViewGroupActivity.class);
        it.putExtra("groupId", groupId);
        it.putExtra("groupType", groupType);
        packageContext.startActivity(it);
    }

    /**
     * One-to-one convenience overload that passes a null usersId.
     */
    public static void openConverse(Context packageContext, String type,
                                    int staffId, int serverId, String senderName, String serverPort,
                                    String groupId, String groupType, boolean isReciver, boolean isQuit,
                                    boolean isNewTask) {
        openConverse(packageContext, type, staffId, serverId, senderName, serverPort,
                groupId, groupType, null, isReciver, isQuit, isNewTask);
    }

    public static void openConverse(Context packageContext, String type,
                                    int staffId, int serverId, String senderName, String serverPort,
                                    String groupId, String groupType, String usersId, boolean isReciver, boolean isQuit,
                                    boolean isNewTask) {

        Intent intent = new Intent();
        // A null or empty groupType chooses the one-to-one ConverseActivity; any other value
        // chooses ConverseGroupActivity, and only that screen receives "usersId" and "senderName".
        if (TextUtils.isEmpty(groupType)) {
            intent.setClass(packageContext, ConverseActivity.class);
        } else {
            intent.setClass(packageContext, ConverseGroupActivity.class);
            intent.putExtra("usersId", usersId);
            intent.putExtra("senderName", senderName);
        }
        // Extra names differ from the parameters: staffId goes as "otherId", senderName as
        // "sendId", serverPort as "room", groupId as "pub", and isReciver as "isReceiver".
        intent.putExtra("otherId", staffId);
        intent.putExtra("serverId", serverId);
        intent.putExtra("sendId", senderName);
        intent.putExtra("type", type);
        intent.putExtra("room", serverPort);
        intent.putExtra("pub", groupId);
        intent.putExtra("groupType", groupType);
        intent.putExtra("isReceiver", isReciver);
        intent.putExtra("isQuit", isQuit);

        // FLAG_ACTIVITY_NEW_TASK is needed when packageContext is not an Activity, for example a
        // service or receiver, since Android refuses such launches without it.
        if (isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        packageContext.startActivity(intent);
    }

    /**
     * 获取应用程序名称
     */
    public static String getApplicationName(Context newBase) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            // Looks up this app's own ApplicationInfo with no extra flags and returns its label
            // from the package manager as a String.
            packageManager = newBase.getApplicationContext()
                    .getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(
                    newBase.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName = (String) packageManager
                .getApplicationLabel(applicationInfo);
        return applicationName;
    }

    /**
     * 长Toast
     *
     * @param packageContext 上下文
     * @param msg            消息
     */
    public static void toastLong(final Context packageContext, final String msg) {
        // A worker thread's call is handed to the main thread, so every call returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    toastLong(packageContext, msg);
                }
            });
            // Returning here keeps the worker thread from also building a Toast; the posted call
            // then finds itself on the main looper and shows it once.
            return;
        }
        Toast.makeText(packageContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 短Toast
     *
     * @param packageContext 上下文
     * @param msg            消息
     */
    public static void toastShort(final Context packageContext, final String msg) {
        // Same thread handling as toastLong.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    toastShort(packageContext, msg);
                }
            });
            // As in toastLong, the return prevents a second Toast from the calling thread.
            return;
        }
        Toast.makeText(packageContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 对话框提示
     */
    public static void Alert(Context packageContext, String message) {
        // The one-argument form supplies a listener that only dismisses, so the confirm button
        // just closes the dialog.
        Alert(packageContext, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * MessageDialog确认
     */
    public static void Alert(final Context packageContext, final String message,
                             final DialogInterface.OnClickListener confirmListener) {
        // The dialog is built on the main thread; a worker thread's call is handed there and
        // returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Alert(packageContext, message, confirmListener);
                }
            });
            return;
        }
        // Fixed title "请注意" and a single "确定" button; with setCancelable(false) the back key and
        // outside taps do nothing, so the user must press the button.
        AlertDialog.Builder builder = new AlertDialog.Builder(packageContext);
        builder.setTitle("请注意");
        builder.setMessage(message).setPositiveButton(
                "确定", confirmListener);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // A failed show, for example when the activity is finishing, is logged and ignored.
        try {
            dialog.show();
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    public static void Confirm(final Context packageContext, final String message,
                               final DialogInterface.OnClickListener docoListener, final DialogInterface.OnClickListener doncoListener) {
        // The dialog is built on the main thread; a worker thread's call is handed there and
        // returns at once. Cancel uses the neutral slot, and the dialog cannot be dismissed
        // without pressing one of the two buttons.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Confirm(packageContext, message, docoListener, doncoListener);
                }
            });
            return;
        }
        // Unlike Alert, show() is not wrapped in a try here, so an exception from it reaches the
        // caller, or the main loop when the call was reposted.
        AlertDialog.Builder builder = new AlertDialog.Builder(packageContext);
        builder.setTitle("请确认");
        builder.setMessage(message);
        // Button labels come from Android's built-in ok and cancel strings, so they follow the
        // device language.
        builder.setPositiveButton(android.R.string.ok, docoListener);
        builder.setNeutralButton(android.R.string.cancel, doncoListener);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Returns true when any running process reported by ActivityManager has exactly the name
     * com.priberel.teacher. The name is a fixed string rather than context.getPackageName(), and a
     * process found here does not mean any activity is visible.
     */
    public static boolean isUIRunning(Context context) {
        ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pids = null;

        pids = mActivityManager.getRunningAppProcesses();
        boolean flag = false;
        for (ActivityManager.RunningAppProcessInfo info : pids) {
            if (info.processName.equals("com.priberel.teacher")) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Takes the first process whose name equals this package name and returns true only when its
     * importance equals IMPORTANCE_BACKGROUND. Any other importance, such as foreground or
     * visible, gives false, and so does the absence of a matching process.
     */
    public static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 1 is PackageManager.COMPONENT_ENABLED_STATE_ENABLED, so this is true only when the startup
     * receiver was explicitly enabled. The default state (0) returns false even if the manifest
     * enables the receiver.
     */
    public static boolean chekAutoStart(Context cxt) {
        ComponentName cn = new ComponentName(cxt, StartupBroadcastReceiver.class);
        PackageManager packageManager = cxt.getPackageManager();
        return packageManager.getComponentEnabledSetting(cn) == 1;
    }

    /**
     * 返回该应用是否拥有通知监听权限
     *
     * @return true 允许通知。
     */
    public static boolean checkNotificationPermission(Context cxt) {
        String packageName = cxt.getPackageName();
        // The secure setting lists enabled notification listener components as colon-separated
        // flattened names. A plain substring test for this package name decides the result, and a
        // null setting yields false.
        String flat = Settings.Secure.getString(cxt.getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains(packageName);
    }

    /**
     * 跳到通知设置界面
     */
    public static void goNotificationPermission(Context cxt) {
        // Opens the system notification-listener settings screen. Any failure, for example no
        // activity able to handle the action, is logged through Utility.DebugError instead of
        // thrown.
        try {
            Intent intent;
            {
                intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            }
            cxt.startActivity(intent);
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    /**
     * 判断应用是否安装
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // A successful lookup with flags 0 means the package is installed;
            // NameNotFoundException is the only outcome treated as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
