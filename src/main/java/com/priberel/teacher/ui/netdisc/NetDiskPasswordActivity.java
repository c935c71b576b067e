/*
 * Lets the user set or change the password of one net-disk file or folder. onCreate reads the
 * title and the NetDiskInfo from the intent and uses the title to choose between set and change
 * mode. onSave checks the fields on the UI thread, then a worker thread calls either
 * public/setPassword or public/updatePassword on the netdisk service. Every UI update from that
 * thread is posted through the same handler, so the loading dialog is shown before it is
 * dismissed, and success returns RESULT_OK to the caller.
 */
package com.priberel.teacher.ui.netdisc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;

import java.util.HashMap;

/**
 * 网盘文件/文件夹密码设置、修改界面
 */
public class NetDiskPasswordActivity extends BaseActivity {

    private EditText edit_oldPass;//旧密码编辑框
    private EditText edit_newPass;//新密码编辑框
    private EditText edit_rePass;//再次输入密码编辑框
    private LinearLayout ll_old;//输入旧密码编辑框所在的Layout
    private Handler handler;//主线程Handler
    /**
     * Fixed once in onCreate. It decides whether the old password is required and sent, and which
     * endpoint is called.
     */
    private boolean isUpdate;//是否是修改密码
    private ProgressDialog pd;//加载框
    private String title;//标题
    /**
     * Only its id and category are read, to build the request.
     */
    private NetDiskInfo info;//网盘对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netdisk_password);
        //获取控件对象
        ll_old = (LinearLayout) findViewById(R.id.ll_old);
        edit_oldPass = (EditText) findViewById(R.id.edit_oldPass);
        edit_newPass = (EditText) findViewById(R.id.edit_newPass);
        edit_rePass = (EditText) findViewById(R.id.edit_rePass);
        //获取标题
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        Button btn_ok = (Button) findViewById(R.id.btn_ok);
        //初始化Handler
        handler = new Handler();
        Intent intent = getIntent();
        //获取标题和网盘对象
        title = intent.getStringExtra("title");
        info = (NetDiskInfo) (intent.getSerializableExtra("data"));
        txt_title.setText(title);
        //判断是设置密码还是修改密码
        if (title.equals("设置密码")) {
            isUpdate = false;
            ll_old.setVisibility(View.GONE);
        } else {
            isUpdate = true;
            ll_old.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 返回上一层
     */
    private void goBack() {
        finish();
    }

    /**
     * 点击事件
     *
     * @param view
     */
    public void onToolButtonClick(View view) {
        // The OK button and onSaveClick both lead to the same onSave.
        if (view.getId() == R.id.btn_back) {
            goBack();
        } else if (view.getId() == R.id.btn_ok) {
            onSave();
        }
    }

    /**
     * 提交资料
     *
     * @param view
     */
    public void onSaveClick(View view) {
        onSave();
    }

    /**
     * 确定保存
     */
    private void onSave() {
        // Declared final because the worker Runnable below captures them.
        final String oldPass = edit_oldPass.getText().toString();
        final String newPass = edit_newPass.getText().toString();
        String rePass = edit_rePass.getText().toString();
        //判断旧密码是否为空
        if (isUpdate && TextUtils.isEmpty(oldPass)) {
            edit_oldPass.setError("请输入旧密码");
            edit_oldPass.requestFocus();
            return;
        }
        //判断新密码是否为空
        if (TextUtils.isEmpty(newPass)) {
            edit_newPass.setError("请输入新密码");
            edit_newPass.requestFocus();
            return;
        }
        //判断再次录入密码是否为空
        if (TextUtils.isEmpty(rePass)) {
            edit_rePass.setError("请再次输入新密码");
            edit_rePass.requestFocus();
            return;
        }
        //判断两次输入密码是否一致
        if (!newPass.equals(rePass)) {
            edit_rePass.setError("两次输入的新密码不一致");
            edit_rePass.requestFocus();
            return;
        }
        // The handler was created in onCreate on the main thread, so its posts run there in order.
        // This one therefore assigns pd before any later dismiss post reads it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(NetDiskPasswordActivity.this,
                        "数据保存中...");
            }
        });
        //开启线程
        new Thread(new Runnable() {

            @Override
            public void run() {
                final HashMap<String, Object> map = ServerHelper.createArgsMap(
                        app, true);
                // Any category other than "folder" is sent as a fileId.
                if (info.getCategory().equals("folder")) {
                    map.put("folderId", info.getId());
                } else {
                    map.put("fileId", info.getId());
                }
                if (isUpdate) {
                    map.put("oldPassword", oldPass);
                }
                map.put("password", newPass);
                String url = "";
                if (isUpdate) {
                    url = "public/updatePassword";
                } else {
                    url = "public/setPassword";
                }
                try {
                    final HashMap<String, Object> resMap = ServerHelper
                            .RequestService("netdisk", url, map, app);
                    // Success is a code whose string form is "0". A failure is only reported when
                    // the response carries a non-null message.
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd,
                                        NetDiskPasswordActivity.this);
                                Toast.makeText(NetDiskPasswordActivity.this,
                                        title + "", Toast.LENGTH_SHORT).show();
                                // Set before finishing so the calling screen receives RESULT_OK.
                                setResult(RESULT_OK);
                                goBack();
                            }
                        });
                    } else {
                        if (resMap.containsKey("message")
                                && resMap.get("message") != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(pd,
                                            NetDiskPasswordActivity.this);
                                    ApplicationHelper.Alert(
                                            NetDiskPasswordActivity.this,
                                            resMap.get("message").toString());
                                }
                            });
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd,
                                    NetDiskPasswordActivity.this);
                            Toast.makeText(NetDiskPasswordActivity.this,
                                    "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The hardware back key ends the screen the same way as the back button, without setting a
     * result.
     */
    @Override
    public void onBackKey() {
        goBack();
    }
}
