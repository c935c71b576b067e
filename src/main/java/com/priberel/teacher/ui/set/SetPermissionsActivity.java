/*
 * Shows a screen of buttons that send the user to the device's own settings pages for auto-start,
 * notification access, app permissions and background protection. The screen chooses those pages
 * from the manufacturer string read in onCreate. Each click handler tries one or more settings
 * activities by action or explicit component. When one cannot be started, the handler logs it and
 * falls back to a more general page, or to an alert whose button opens a web search for the
 * manufacturer and setting name. The gotoXxxPermission helpers catch their own failures and fall
 * back to gotoOtherPermission, the app-details page; a handler's own catch only runs if that
 * fallback throws as well.
 */
package com.priberel.teacher.ui.set;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DeviceHelper;
import com.priberel.teacher.util.Utility;

import java.io.File;
import java.io.IOException;

/** 设置所需权限 */
public class SetPermissionsActivity extends BaseActivity {
    private Handler handler;
    /**
     * Manufacturer string read once in onCreate. The handlers compare it by exact, case-sensitive
     * equality; only the first test in onBaohuClick upper-cases it first.
     */
    private String osName;
    /**
     * Row shown only when the manufacturer matches the first branch in onCreate; otherwise it
     * keeps its layout visibility.
     */
    private LinearLayout ll_shenyin;
    /**
     * Row shown for every manufacturer that fails that first match, so onCreate makes exactly one
     * of the two rows visible.
     */
    private LinearLayout ll_baohu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or the lookups return null.
        setContentView(R.layout.activity_set_permissions);
        ((TextView) findViewById(R.id.txt_title)).setText("检查所需权限");
        ((Button) findViewById(R.id.btn_ok)).setVisibility(View.GONE);
        handler = new Handler();
        osName = DeviceHelper.GetDeviceManufacturer();
        ll_shenyin=(LinearLayout)findViewById(R.id.ll_mi_shenyin);
        ll_baohu = (LinearLayout)findViewById(R.id.ll_baohu);
        // The manufacturer test picks which of the two vendor rows the user sees; the other row is
        // left as the layout defines it.
        if ("Xiaomi".equals(osName)) {
            ll_shenyin.setVisibility(View.VISIBLE);
        } else {
            ll_baohu.setVisibility(View.VISIBLE);
        }

        //随意写一个文件
        String filesDir = getFilesDir().toString();
        // Creates an empty marker file in app-private storage. createNewFile returns false without
        // error if the file already exists, so calling this again is harmless; an IOException is
        // only logged and the screen still opens.
        File myFile = new File(filesDir, "test_permissions");
        try {
            myFile.createNewFile();
        } catch (IOException e) {
            Utility.DebugError(e);
        }
    }

    /** 退出activity */
    private void goBack() {
        finish();
    }

    /**
     * Only the back button id is handled; clicks from any other tool button do nothing.
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back)
            goBack();
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    /** 自启动 */
    public void onAutoStartupClick(View view) {
        // Tries a manufacturer-specific auto-start screen first. On failure, the matching branch
        // either tries another settings route or shows the search alert with a brand label and the
        // auto-start setting name.
        if ("Xiaomi".equals(osName)) {
            try {
                Intent intent = new Intent();
                // An implicit action; if nothing on the device resolves it, startActivity throws
                // and the catch takes over.
                intent.setAction("miui.intent.action.OP_AUTO_START");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } catch (Exception ex) {
                Utility.DebugError(ex);
                // The label contains "自启动", so onMiUiOhter skips its first three tests and targets
                // its last component.
                onMiUiOhter("设置自启动");
            }
        } else if ("HUAWEI".equals(osName)) {
            try {
                Intent intent = new Intent();
                intent.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex) {
                Utility.DebugError(ex);
                // A one-element array gives the anonymous listener a flag it can write while the
                // enclosing method reads it.
                final boolean[]done={false};
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，请在权限管理中自行设置",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    try {
                        // gotoHuaweiPermission already falls back to the app-details page on its
                        // own failure, so this catch only sees an exception from that fallback.
                        gotoHuaweiPermission();
                        done[0]=true;
                    } catch (Exception ex) {
                        Utility.DebugError(ex);
                    }
                    }
                });
                if (!done[0])
                    ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try { searchWeb("华为", "设置自启动");
                                    } catch (Exception ex) {
                                        Utility.DebugError(ex);
                                    }
                                }
                            });
            }
        } else if ("Meizu".equals(osName)) {
            try {
                // Failures inside gotoMeizuPermission are handled there by gotoOtherPermission;
                // the alert appears only if that also throws.
                gotoMeizuPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                searchWeb("魅族", "设置自启动");
                            }
                        });
            }
        } else if ("LeTV".equals(osName) || "LeMobile".equals(osName)) {
            try {
                startActivity(new Intent("com.letv.android.permissionautoboot"));
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                searchWeb("乐视手机", "设置自启动");
                            }
                        });
            }
        } else if ("OPPO".equals(osName)) {
            try {
                Intent intent = new Intent();
                // An explicit component; if that package or activity is not installed,
                // startActivity throws ActivityNotFoundException and the alert is shown.
                intent.setComponent(new ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.startupapp.StartupAppListActivity"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                searchWeb("OPPO手机", "设置自启动");
                            }
                        });
            }
        } else if("LENOVO".equals(osName))
        {
            try {
                // Goes straight to the app-details page; the alert only appears if that page
                // cannot be opened.
                gotoOtherPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                searchWeb("联想手机", "设置自启动");
                            }
                        });
            }
        }
        else {
            try {
                // Branch for every manufacturer not matched above; its search alert uses the raw
                // manufacturer string as the brand.
                startActivity(new Intent("com.letv.android.permissionautoboot"));
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                searchWeb(osName, "设置自启动");
                            }
                        });
            }
        }
    }

    /** 通知 */
    public void onNotifyClick(View view) {
        try {
            // Opens the system notification-listener access screen by action string. If it fails,
            // only the manufacturer in the first branch gets a further attempt; for all others the
            // error is just logged.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivity(intent);
        } catch (Exception ex) {
            Utility.DebugError(ex);
            if ("Xiaomi".equals(osName))
                onMiUiOhter("通知使用权限");
        }
    }

    /** 其它权限 */
    public void onOtherClick(View view) {
        // Opens the app-permission page for the manufacturer. Each branch's alert runs only after
        // the helper's own fallback to app details has also failed.
        if ("Xiaomi".equals(osName)) {
            try {
                gotoMiuiPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                onMiUiOhter("应用权限管理");
            }
        } else if ("HUAWEI".equals(osName)) {
            try {
                gotoHuaweiPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                searchWeb("华为", "应用权限管理");
                            }
                        });
            }
        } else if ("Meizu".equals(osName)) {
            try {
                gotoMeizuPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                searchWeb("魅族", "应用权限管理");
                            }
                        });
            }
        } else if ("LeTV".equals(osName) || "LeMobile".equals(osName)) {
            try {
                // This branch and the final else both use the generic app-details page rather than
                // a vendor screen.
                gotoOtherPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                searchWeb("乐视手机", "应用权限管理");
                            }
                        });
            }
        } else if (osName.equals("OPPO")) {
            try {
                gotoOppoPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                searchWeb("OPPO手机", "应用权限管理");
                            }
                        });
            }
        } else {
            try {
                gotoOtherPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                searchWeb(osName, "应用权限管理");
                            }
                        });
            }
        }
    }

    /** 后台运行 */
    private void onBackRunClick(View view) {
    }

    /** 神隐模式 */
    public void onShenyinClick(View view) {
        try {
            // A launcher-style MAIN intent aimed at an explicit power-manager activity. Any
            // failure is sent on to onMiUiOhter with a label containing "神隐".
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            ComponentName component = new ComponentName("com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity");
            intent.setComponent(component);
            startActivity(intent);
        } catch (Exception ex2) {
            Utility.DebugError(ex2);
            onMiUiOhter("神隐模式");
        }
    }

    /** miui其它 */
    private void onMiUiOhter(String settingName) {
        // Chooses a component by substring of the label, and the first match wins: "应用权限管理" hits
        // the first test, while "设置自启动" falls through to the last. If no test matches, the
        // component stays null. Any failure to start ends in the search alert with a fixed brand
        // label.
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName componentName = null;
            if (settingName.contains("权限管理")) {
                componentName = ComponentName.unflattenFromString("com.android.settings/com.miui.securitycenter.permission.PermManageActivity");
            } else if (settingName.contains("通知")) {
                // In flattened form, a class name beginning with "." is relative to the package,
                // so this resolves to com.android.systemui.settings.NotificationCustomSettings.
                componentName = ComponentName.unflattenFromString("com.android.systemui/.settings.NotificationCustomSettings");
            } else if (settingName.contains("神隐")) {
                componentName = ComponentName.unflattenFromString("com.android.settings/com.miui.securitycenter.power.SelectAutoRunApplicationActivity");
            } else if (settingName.contains("自启动")) {
                componentName = ComponentName.unflattenFromString("com.android.settings/com.miui.securitycenter.power.BackgroundApplicationsManager");
            }
            intent.setComponent(componentName);
            startActivity(intent);
        } catch (Exception ex2) {
            Utility.DebugError(ex2);
            onAler("小米", settingName);
        }
    }

    public void onBaohuClick(View v) {
        // The name is upper-cased before the substring test, so any capitalisation of that name
        // matches here, unlike the exact comparisons elsewhere.
        if (osName.toUpperCase().contains("HUAWEI")) {
            try {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("huawei.intent.action.HSM_PROTECTED_APPS");
                startActivity(intent);
            } catch (Exception ex2) {
                Utility.DebugError(ex2);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
                      new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               searchWeb("华为", "受保护应用");
                           }
                       });
            }
        } else if (osName.equals("OPPO")) {
            try {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName("com.coloros.oppoguardelf",
                        "com.coloros.powermanager.fuelgaue.PowerAppsBgSetting"));
                startActivity(intent);
            } catch (Exception ex2) {
                Utility.DebugError(ex2);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                searchWeb("OPPO手机", "受保护应用");
                            }
                        });
            }
        }
        else {
            // No settings screen is tried for other manufacturers; it goes straight to the web
            // search without an alert.
            searchWeb(osName, "后台受保护");
        }
    }

    /** 其它手机 */
    private void gotoOtherPermission() {
        // Builds the system app-details intent for this package. There is no catch here, so a
        // failure to start propagates to the caller, which is where the gotoXxx helpers' catch
        // blocks end up.
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ACTION_APPLICATION_DETAILS_SETTINGS exists from API 9, so older versions take the
        // explicit InstalledAppDetails route with the package passed as an extra instead of as a
        // package: URI.
        if (Build.VERSION.SDK_INT >= 9) {
            localIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        startActivity(localIntent);
    }

    /** 小米手机 */
    private void gotoMiuiPermission() {
        try {
            // This intent is started only after the inner block has already opened either the
            // explicit editor or the app-details page.
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            try{
                Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                localIntent.putExtra("extra_pkgname", getPackageName());
                startActivity(localIntent);
            } catch (ActivityNotFoundException localActivityNotFoundException1) {
                Intent localIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(localIntent);
            }
            intent.putExtra("extra_pkgname", getPackageName());
            // If this second start throws, the outer catch opens the app-details page as well.
            startActivity(intent);
        } catch (Exception ex2) {
            Utility.DebugError(ex2);
            gotoOtherPermission();
        }
    }

    /** 魅族手机 */
    private void gotoMeizuPermission() {
        try {
            Intent localIntent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The package name is passed as a literal here, not from getPackageName as in the
            // other helpers.
            localIntent.putExtra("packageName", "com.priberel.teacher");
            startActivity(localIntent);
        } catch (Exception ex2) {
            Utility.DebugError(ex2);
            gotoOtherPermission();
        }
    }

    /** 华为手机 */
    private void gotoHuaweiPermission() {
        try
        {
            Intent localIntent = new Intent();
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An explicit component in the vendor system manager; if it is absent, the catch opens
            // app details instead.
            ComponentName localComponentName1 = new ComponentName("com.huawei.systemmanager",
                "com.huawei.permissionmanager.ui.MainActivity");
            localIntent.setComponent(localComponentName1);
            startActivity(localIntent);
        } catch (Exception localException){
            Utility.DebugError(localException);
            gotoOtherPermission();
        }
    }

    /** OPPO手机 */
    private void gotoOppoPermission() {
        try {
            Intent localIntent = new Intent();
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Same pattern as the other vendor helpers: an explicit component first, then app
            // details on any exception.
            ComponentName localComponentName = new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.permission.singlepage.PermissionSinglePageActivity");
            localIntent.setComponent(localComponentName);
            startActivity(localIntent);
        } catch (Exception localException) {
            Utility.DebugError(localException);
            gotoOtherPermission();
        }
    }

    /** 提示对话框转到互联网查找 */
    private void onAler(String brandName, final String setting) {
        // Copied into a final local so the anonymous listener can capture it alongside the final
        // setting parameter.
        final String osName2 = brandName;
        ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    searchWeb(osName2, setting);
                }
            });
    }

    /** 转到互联网查找 */
    private void searchWeb(String brand, String setting) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The query is the brand, a space, then the setting name, joined straight into the search
        // page's word parameter.
        String url = "https://m.baidu.com/s?word=" + brand + " " + setting;
        intent.setData(Uri.parse(url));
        // There is no catch here. If no app can view the URI, the exception goes to the dialog
        // listener or handler that called this, and some of those wrap the call in a try.
        startActivity(intent);
    }
}
