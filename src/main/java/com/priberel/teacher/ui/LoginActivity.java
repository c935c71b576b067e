/*
 * Runs the login screen: it pre-fills the form from the most recently used local account, checks
 * the input, and hands the credentials to the application object to log in. Results come back as
 * broadcasts handled by the inner receiver. The receiver routes them through onLoginCallBack,
 * which opens the main task screen, offers an upgrade, or shows an error. The login button's
 * enabled state is shared by onLoginClick and onLoginCallBack as the "request in flight" flag. The
 * receiver registered in onCreate is released in onDestroy.
 */
package com.priberel.teacher.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Local_userDao;
import com.priberel.teacher.ui.set.SetLoginActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.PermssionHelper;
import com.priberel.teacher.util.ShareUtil;
import com.priberel.teacher.util.ShortCutHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity {

    /**
     * Created in onCreate; every UI change requested from a receiver or background thread is
     * posted through it.
     */
    Handler handler;

    private Button btn_login;
    EditText editOrgcode;
    EditText editMobile;
    EditText editUsername;
    EditText editPassword;
    LinearLayout lineOrgcode;
    LinearLayout lineMobile;
    LinearLayout lineUsername;
    TextView tv_set;
    TextView tv_mode;
    TextView tv_apn;
    ImageView iv_logo;
    DisplayImageOptions imageOption;
    ImageLoader imageLoader;
    /**
     * Besides building the upgrade dialog, a non-null value marks that dialog as already raised,
     * so repeated results don't stack dialogs.
     */
    AlertDialog.Builder builder;
    private LoginActivity.Receiver receiver = null;
    /**
     * Compared against "mobile" and "username"; any value other than "mobile" is laid out and
     * validated as username login.
     */
    private String mode = "mobile";
    private boolean isLogin = false;
    //加入权限辅助类
    private PermssionHelper ph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_login);
        handler = new Handler();
        pageTitle = "登录";
        try {
            // Stored cookies are dropped on each visit to this screen; a failure is only logged so
            // the form still opens.
            WebHelper.clearCookies(this);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        editOrgcode = (EditText) findViewById(R.id.edit_orgcode);
        editMobile = (EditText) findViewById(R.id.edit_mobile);
        editUsername = (EditText) findViewById(R.id.edit_username);
        editPassword = (EditText) findViewById(R.id.edit_password);
        lineOrgcode = (LinearLayout) findViewById(R.id.line_orgcode);
        lineMobile = (LinearLayout) findViewById(R.id.line_mobile);
        lineUsername = (LinearLayout) findViewById(R.id.line_username);
        btn_login = (Button) findViewById(R.id.btn_login);
        tv_set = (TextView) findViewById(R.id.tv_set);
        tv_apn = (TextView) findViewById(R.id.tv_apn);
        tv_mode = (TextView) findViewById(R.id.tv_mode);
        iv_logo = (ImageView) findViewById(R.id.iv_logo);
        // Starts from the application default, but a stored account below overrides it.
        mode = app.getDefaultLoginMode();
        // Logo images are cached on disk only, not in memory.
        imageOption = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ALPHA_8).cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_logo);
        try {
            // The local variable shadows the builder field, which is left untouched here.
            QueryBuilder builder = DBHelper.getSession(this, false).getLocal_userDao().queryBuilder();
            //按时间排序
            builder.orderDesc(Local_userDao.Properties.Lastlogintime);
            builder.limit(1);
            if (builder.count() > 0) {
                Local_user user = (Local_user) builder.unique();
                // The stored org code is only applied when the field is still empty.
                if (TextUtils.isEmpty(editOrgcode.getText().toString())) {
                    editOrgcode.setText(user.getOrg_code());
                }
                mode = user.getLoginmode();
                // Accounts saved without a login mode are treated as username logins.
                if (TextUtils.isEmpty(mode)) {
                    mode = "username";
                }
                editMobile.setText(user.getMobile());
                editUsername.setText(user.getLoginname());
                editPassword.setText(user.getPassword());
                if (TextUtils.isEmpty(user.getLogo_image())) {
                    iv_logo.setImageResource(R.drawable.renxin_logo);
                } else {
                    String head_pic = user.getLogo_image();
                    // The leading slash is stripped before joining, assuming the server URL ends
                    // with one; for example "/img/a.png" becomes "img/a.png".
                    if(head_pic.startsWith("/")){
                        head_pic=head_pic.substring(1);
                    }
                    String httpUrl = app.getServerUrl() + head_pic;
                    imageLoader.displayImage(httpUrl, iv_logo, imageOption);
                }
            } else {
                // Only when no account has ever logged in on an intranet build is a home-screen
                // shortcut to the APN settings created; it is removed before adding so a stale
                // copy is replaced.
                if (app.isIntranet()) {
                    ShortCutHelper shortCutHelper = new ShortCutHelper(this);
                    if(!shortCutHelper.hasShortcut("切换APN")){
                        Intent shortcut=new Intent(Settings.ACTION_APN_SETTINGS);
                        shortCutHelper.removeShortcut("切换APN", shortcut);
                        shortCutHelper.addShortcut("切换APN", shortcut);
                    }
                }
            }
            // Runs inside the same try, so a database failure above skips the permission check.
            ph=new PermssionHelper(this);
            ph.checkPermission();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        // In username mode the org-code row is shown when it is empty, or when the app serves
        // several organisations; in the latter case tv_set is also hidden.
        if (mode.equals("username") && TextUtils.isEmpty(editOrgcode.getText().toString())) {
            lineOrgcode.setVisibility(View.VISIBLE);
        } else if (mode.equals("username") && !app.isSingleOrg()) {
            tv_set.setVisibility(View.GONE);
            lineOrgcode.setVisibility(View.VISIBLE);
        }
        if(app.isIntranet()){
            tv_apn.setVisibility(View.VISIBLE);
        }
        // The mode label shows the other mode's name, for example "用户名登录" while in mobile mode.
        if (mode.equals("mobile")) {
            tv_mode.setText("用户名登录");
            lineMobile.setVisibility(View.VISIBLE);
            lineUsername.setVisibility(View.GONE);
        } else {
            tv_mode.setText("手机号登录");
            lineUsername.setVisibility(View.VISIBLE);
            lineMobile.setVisibility(View.GONE);
        }
        initReceiver();
        // A login result left over in the application object is processed at once, without a new
        // login click.
        if (!TextUtils.isEmpty(app.getLoginResultMsg())) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    onLoginCallBack();
                }
            });
            thread.start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back quits the application rather than returning to an earlier screen, and the event
            // is consumed.
            app.quit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The helper sees the result before the framework default handling.
        ph.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Listens for three actions: an org-code change, a login result, and a login error.
     */
    private void initReceiver() {
        receiver = new LoginActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.changeLoginOrgCode");
        filter.addAction("com.priberel.teacher.push.loginRet");
        filter.addAction("com.priberel.teacher.push.loginError");
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * 登录结果处理
     */
    private void onLoginCallBack() {
        // Posted to the handler so the loading dialog is dismissed on the handler's thread,
        // whichever thread runs this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogHelper.dismissLoading();
            }
        });
        // Re-enabling the button ends the in-flight state that onLoginClick set, allowing another
        // attempt whatever the outcome.
        btn_login.setEnabled(true);
        Gson g = Utility.CreateGson();

        HashMap<String, Object> data = null;
        try {
            // A malformed result is logged and leaves data null, in which case nothing further
            // happens.
            data = g.fromJson(app.getLoginResultMsg(), app.mapTypeToken);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        if (data != null) {
            int code = Integer.parseInt(data.get("code").toString());
            // Code 0 opens the task screen and closes this one.
            if (code == 0) {
                //登陆成功,进入主界面
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, TaskmsgActivity.class);
                startActivity(intent);
                LoginActivity.this.finish();
            } else if (code == 10 || data.containsKey("downAddress")) {
                // Returns early while a previous upgrade dialog is pending, so only one is built.
                if (this.builder != null) return;
                //有新版本升级
                final String message = data.get("message").toString();
                final String downAddress = data.get("downAddress").toString();
                String description = "";
                if (data.containsKey("description")) {
                    description = data.get("description").toString();
                }
                String version = "";
                if (data.containsKey("version")) {
                    version = "(" + data.get("version").toString() + ")";
                }
                this.builder = new AlertDialog.Builder(this);
                this.builder.setIcon(R.drawable.icon_set_update);
                // Not cancelable, so the user can only leave the dialog through the upgrade
                // button.
                this.builder.setCancelable(false);
                this.builder.setTitle("发现新版本" + version);
                // The description text, when present, replaces the server message in the dialog
                // body.
                if (TextUtils.isEmpty(description)) {
                    this.builder.setMessage(message);
                } else {
                    this.builder.setMessage(description);
                }
                this.builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the field lets a later result raise the dialog again.
                        LoginActivity.this.builder = null;
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The download address is opened with ACTION_VIEW, so the system picks the
                        // app that handles it, such as a browser.
                        intent.setData(Uri.parse(downAddress));
                        LoginActivity.this.startActivity(intent);
                    }
                });
                // Captured in a final local so the posted runnable shows this dialog even if the
                // field changes first.
                final AlertDialog.Builder updateBuilder = this.builder;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialogAddress = updateBuilder.create();
                        try {
                            // Showing can fail, for example when the activity window is gone; the
                            // error is only logged.
                            dialogAddress.show();
                        } catch (Exception ex) {
                            Utility.DebugError(ex);
                        }
                    }
                });
            } else if (code == 2017) {
                //2017：不做处理
            } else {
                // Any other code shows the server message as an alert, skipped when the message is
                // empty.
                String message = data.get("message").toString();
                if (!TextUtils.isEmpty(message)) {
                    final String finalMessage = message;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.Alert(LoginActivity.this, finalMessage);
                        }
                    });
                }
            }
        }
    }

    public void onLoginClick(View view) {
        // A disabled button means a login is still running, so a second tap only shows a toast.
        if (!btn_login.isEnabled()) {
            Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show();
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard so the error messages and loading dialog are not covered.
        imm.hideSoftInputFromWindow(btn_login.getWindowToken(), 0);
        // Mobile mode needs only the phone number; username mode needs both the org code and the
        // user name.
        if (mode.equals("mobile")) {
            if (TextUtils.isEmpty(editMobile.getText().toString())) {
                editMobile.setError("请输入手机号");
                editMobile.requestFocus();
                return;
            }
        } else {
            if (TextUtils.isEmpty(editOrgcode.getText().toString())) {
                editOrgcode.setError("请输入组织代码");
                editOrgcode.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(editUsername.getText().toString())) {
                editUsername.setError("请输入用户名");
                editUsername.requestFocus();
                return;
            } else {
                // Letters, digits, underscore and CJK characters in the range 4e00 to 9fa5; for
                // example "li_wei01" passes and "li-wei" fails.
                String all = "^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$";
                Pattern p = Pattern.compile(all);
                Matcher m = p.matcher(editUsername.getText().toString());
                if (!m.matches()) {
                    editUsername.setError("只能包含中文、英文字符、数字和下划线");
                    return;
                }
            }
        }
        // A password is required in both modes.
        if (TextUtils.isEmpty(editPassword.getText().toString())) {
            editPassword.setError("请输入密码");
            editPassword.requestFocus();
            return;
        }

        // All four fields are read whatever the mode; app.login receives the mode and can tell
        // which to use.
        final String orgCode = editOrgcode.getText().toString();
        final String userName = editUsername.getText().toString();
        final String password = editPassword.getText().toString();
        final String mobile = editMobile.getText().toString();

        // Disabled until onLoginCallBack runs, which blocks duplicate submissions.
        btn_login.setEnabled(false);
        DialogHelper.dialogLoading(handler, this, "正在登录...");

        //调用登陆校验
        app.login(orgCode, userName, mobile, password, mode, 1);
    }

    public void onSetClick(View view) {
        CommonUtils.launchActivity(this, SetLoginActivity.class);
    }

    public void onApnClick(View view){
        startActivity(new Intent(Settings.ACTION_APN_SETTINGS));
    }

    //手机号登陆/用户名登陆
    public void onModeClick(View view) {
        // Opens a server page in a web window instead of switching the mode field locally.
        ApplicationHelper.openBlankWindow(this, app.getServerUrl() + "/app/qiaoma/login.html", "返回", "手机号登陆", false);
    }

    public void onGetPassword(View view) {
    }

    public void onRegClick(View view) {
        // The registration form is a server page opened in the same kind of web window.
        ApplicationHelper.openBlankWindow(this, app.getServerUrl() + "/app/qiaoma/sj_register/add.html", "返回", "用户注册", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with initReceiver in onCreate; without it the receiver would outlive the activity.
        unregisterReceiver(receiver);
    }

    /**
     * Inner class so it can update this activity's fields and call onLoginCallBack directly.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action carries its payload in the "args" extra.
            String args = intent.getStringExtra("args");
            if (action.equals("com.priberel.teacher.changeLoginOrgCode")) {
                // The new org code only fills the field; no login is started.
                editOrgcode.setText(args);
            } else if (action.equals("com.priberel.teacher.push.loginRet")) {
                Runnable runCallback=new Runnable() {
                    @Override
                    public void run() {
                        onLoginCallBack();
                    }
                };
                String msg = intent.getStringExtra("args");
                Utility.DebugMsg("--------------->");
                // The same callback is passed twice, so onLoginCallBack runs on either path
                // app.onLoginRet takes.
                app.onLoginRet(msg, handler, runCallback, runCallback);
            } else if (action.equals("com.priberel.teacher.push.loginError")) {
                // The default org code from resources is the key under which a "user,password"
                // pair may have been saved.
                String orgcode = getResources().getString(R.string.default_orgcode);
                String userAndPwd = ShareUtil.getString(LoginActivity.this, orgcode);
                String logName = editUsername.getText().toString();
                // Saved credentials fill the form only while the user name field is still empty;
                // the first comma separates name and password.
                if (!TextUtils.isEmpty(userAndPwd) && TextUtils.isEmpty(logName)) {
                    String[] up = userAndPwd.split(",");
                    editUsername.setText(up[0]);
                    editPassword.setText(up[1]);
                }
                String msg = intent.getStringExtra("args");
                // The error text is wrapped in a result with code -1 so onLoginCallBack shows it
                // through its generic alert path; for example "timeout" becomes
                // {code:-1,message:"timeout"}.
                app.setLoginResultMsg("{code:-1,message:\"" + (msg == null ? "" : msg) + "\"}");
                onLoginCallBack();
            }
        }
    }
}
