/*
 * Runs a user registration form: validates the entered fields, sends them to the server on a
 * worker thread, and then either confirms success or opens a follow-up page. The sex toggle
 * handlers keep the shared field sex current, and onRegClick reads it when it hands off to reg.
 * The worker thread dismisses the loading dialog pd in every outcome before it shows a result.
 * When the server returns "regist_url", the form values are appended to that URL as query
 * parameters and the activity finishes.
 */
package com.priberel.teacher.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priberel.teacher.R;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegActivity extends BaseActivity {
    EditText et_mobile,et_name,et_password,et_rePassword,et_orgCode,et_nickname;
    ToggleButton tb_male,tb_female;
    /**
     * Holds "0" for male and "1" for female, as set by the two toggle handlers. The default "0"
     * matches the male choice.
     */
    String sex = "0";// 性别
    /**
     * Kept as a field so the worker thread in reg can dismiss the dialog that the UI thread
     * showed.
     */
    ProgressDialog pd;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.showStatusBar(this);
        setContentView(R.layout.activity_reg);
        et_mobile = findViewById(R.id.et_mobile);
        et_name = findViewById(R.id.et_name);
        et_password = findViewById(R.id.et_password);
        et_rePassword = findViewById(R.id.et_rePassword);
        et_orgCode = findViewById(R.id.et_orgCode);
        et_nickname = findViewById(R.id.et_nickname);
        tb_male = findViewById(R.id.tb_male);
        tb_female = findViewById(R.id.tb_female);
        // Created on the UI thread, so the runnables the worker thread posts to it run on the main
        // thread.
        handler = new Handler();

        ((Button)findViewById(R.id.btn_back)).setText("");
        ((TextView)findViewById(R.id.txt_title)).setText(Utility.ToLength("用户注册", 16));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes to the login screen instead of finishing normally, and
        // returning true consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// 返回登录界面
            app.gotoLogin();

            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * The male and female handlers each uncheck the other toggle, so exactly one stays selected,
     * like a radio pair.
     */
    public void onMaleButtonClick(View v)
    {
        tb_female.setChecked(false);
        tb_male.setChecked(true);
        sex = "0";// 性别
    }

    public void onFemaleButtonClick(View v)
    {
        tb_male.setChecked(false);
        tb_female.setChecked(true);
        sex = "1";// 性别
    }

    // 注册
    public void onRegClick(View v) {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Done first, so the keyboard is hidden even when a validation check below stops early.
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);

        // The checks run in the order organisation code, mobile, name, password, repeat password.
        // The first one that fails sets an error, focuses that field and returns, so only one
        // error shows at a time. Nickname is not checked and may be empty.
        if (TextUtils.isEmpty(et_orgCode.getText().toString())) {
            et_orgCode.setError("请输入组织代码");
            et_orgCode.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(et_mobile.getText().toString())) {
            et_mobile.setError("请输入手机号码");
            et_mobile.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(et_name.getText().toString())) {
            et_name.setError("请输入姓名");
            et_name.requestFocus();
            return;
        }
        else{
            //中文、英文、数字包括下划线
            String regex = "^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$";
            Pattern p = Pattern.compile(regex);
            Matcher matcher = p.matcher(et_name.getText().toString());
            // Unlike the other checks, this failure sets the error without moving focus.
            if(!matcher.matches()){
                et_name.setError("只能包含中文、英文字符、数字和下划线");
                return;
            }
        }

        if (TextUtils.isEmpty(et_password.getText().toString())) {
            et_password.setError("请输入密码");
            et_password.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(et_rePassword.getText().toString())) {
            et_rePassword.setError("请再次输入密码");
            et_rePassword.requestFocus();
            return;
        }
        else if(!et_rePassword.getText().toString().equals(et_password.getText().toString())){
            et_rePassword.setError("两次输入密码不一致");
            et_rePassword.requestFocus();
            return;
        }

        //提交注册
        final String mobile = et_mobile.getText().toString();
        final String name = et_name.getText().toString();
        final String password = et_password.getText().toString();
        final String nickName = et_nickname.getText().toString();
        final String orgCode = et_orgCode.getText().toString();

        reg(mobile,name,password,sex,nickName,orgCode);
    }

    private void reg(final String mobile,
                     final String name,
                     final String password,
                     final String sex,
                     final String nickName,
                     final String orgCode)
    {
        // The dialog is shown on the UI thread before the worker starts; every branch in the
        // worker dismisses it.
        pd = UIHelper.showLoadingDialog(this);
        new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    // Starts from the base argument map that ServerHelper builds, then adds each
                    // form field under the key the "user/regist" service reads.
                    HashMap<String,Object> m = ServerHelper.createArgsMap(app,
                            false);
                    m.put("mobile", mobile);
                    m.put("name", name);
                    m.put("password", password);
                    m.put("sex", sex);
                    m.put("orgCode", orgCode);
                    m.put("nickname", nickName);
                    HashMap<String, Object> resultMap = ServerHelper.RequestService("sys", "user/regist",
                            m, app);
                    // Only the code "0" counts as success; any other value takes the failure
                    // branch.
                    if (resultMap.get("code").toString().equals("0"))
                    {
                        UIHelper.dismissLoadingDialog(pd,RegActivity.this);
                        //判断是否返回了补充个人信息URL
                        if(!resultMap.containsKey("regist_url")){
                            DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    RegActivity.this.finish();
                                }
                            };
                            ApplicationHelper.Alert(RegActivity.this, "注册成功", callback);
                        }
                        else {// 返回补充个人信息Url
                            //账号、密码传递
                            String url = resultMap.get("regist_url").toString();
                            // Picks the separator from the existing URL, so "page" becomes
                            // "page?mobile=..." and "page?a=1" becomes "page?a=1&mobile=...".
                            if(url.contains("?")){
                                url += "&";
                            }
                            else{
                                url += "?";
                            }
                            // Each value is UTF-8 percent-encoded, so Chinese names and reserved
                            // characters survive in the query; a space, for example, becomes "+".
                            // An encoding exception falls through to the catch below.
                            url += "mobile=" + URLEncoder.encode(mobile, "UTF-8") +
                                    "&name=" + URLEncoder.encode(name, "UTF-8") +
                                    "&password=" + URLEncoder.encode(password, "UTF-8") +
                                    "&sex=" + URLEncoder.encode(sex, "UTF-8") +
                                    "&orgCode=" + URLEncoder.encode(orgCode, "UTF-8") +
                                    "&nickname=" + URLEncoder.encode(nickName, "UTF-8");
                            ApplicationHelper.openBlankWindow(
                                    RegActivity.this,
                                    url,
                                    "返回",
                                    "用户注册",
                                    true);
                            // finish is posted to the main-thread handler, so it runs after the
                            // follow-up window has been requested.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    RegActivity.this.finish();
                                }
                            });
                        }
                    }
                    else{
                        UIHelper.dismissLoadingDialog(pd,RegActivity.this);
                        // This default is shown when the server's reply has no "message" entry.
                        String msg = "注册失败，请稍后再试";
                        if(resultMap.containsKey("message")){
                            msg = resultMap.get("message").toString();
                        }
                        ApplicationHelper.toastShort(RegActivity.this, msg);
                    }
                }catch (Exception ex)
                {
                    UIHelper.dismissLoadingDialog(pd,RegActivity.this);
                    Utility.DebugError(ex);
                    ApplicationHelper.toastShort(RegActivity.this, "注册失败，请稍后再试");
                }
            }
        }).start();
    }

    /**
     * Only the back toolbar button acts here; clicks with any other id are ignored.
     */
    public void onToolButtonClick(View v){
        if(v.getId() == R.id.btn_back){
            this.goBack();
        }
    }

    /**
     * This back path simply finishes, while the hardware back key in onKeyDown goes to login
     * instead.
     */
    private void goBack(){
        this.finish();
    }
}
