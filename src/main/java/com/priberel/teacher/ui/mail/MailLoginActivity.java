/*
 * Lets a user sign in to a mail account by typing the part of the address before the suffix,
 * picking a domain suffix tied to the provider title passed in the intent, and entering a
 * password. onLoginClick validates the input, and login shows a loading dialog and starts a worker
 * thread that runs receiveMail, which proves the credentials by opening the IMAP inbox. On success
 * receiveMail posts onSave to the main thread, and onSave starts a second thread that registers
 * the IMAP and SMTP settings with the app server. Once that succeeds, the callback stores the
 * credentials, opens MailActivity unless the screen was started with a "fragment" extra, and
 * finishes with RESULT_OK. The fields pd, HOST and PORT are shared between these threads, and each
 * failure path dismisses pd.
 */
package com.priberel.teacher.ui.mail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;

/**
 * The screen's flow is driven by click handlers that the layout binds to onLoginClick,
 * onPasswordVisibleClick and onToolButtonClick.
 */
public class MailLoginActivity extends BaseActivity {

    private Spinner sp_mail;
    private ImageView logo;
    private ImageView icon_pas;
    private EditText account;
    private EditText password;
    private String title;
    private ArrayAdapter<String> adapterSp;
    /**
     * Backs the spinner adapter directly, so a spinner position is also an index into this list.
     */
    private ArrayList<String> mailLists = new ArrayList<>();
    private String currentSelect;
    private Handler handler;
    /**
     * True while the password field is masked; onPasswordVisibleClick flips it after each toggle.
     */
    private boolean isHidden = true;
    /**
     * Created on the main thread in login and dismissed from several posted runnables on success
     * or failure.
     */
    private ProgressDialog pd;

    /**
     * Written by login and again by receiveMail from the IMAP entity, then read by onSave's thread
     * as the receive_server and receive_port values.
     */
    private String HOST;
    private String PORT;
    /**
     * Set when the intent carries any "fragment" extra, whatever its value; it only stops
     * MailActivity from being launched after a successful save.
     */
    private boolean isFragment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_login);
        sp_mail = (Spinner) findViewById(R.id.sp_mail);
        logo = (ImageView) findViewById(R.id.logo);
        icon_pas = (ImageView) findViewById(R.id.icon_pas);
        account = (EditText) findViewById(R.id.account);
        password = (EditText) findViewById(R.id.password);

        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        handler = new Handler();
        Intent intent = getIntent();
        title = intent.getStringExtra("login");
        if(intent.hasExtra("fragment")){
            isFragment = true;
        }
        txt_title.setText(title);
        // Each provider title maps to one or more fixed suffixes, and the spinner offers only
        // these.
        if (title.equals("QQ邮箱")) {
            mailLists.add("@qq.com");
        } else if (title.equals("139邮箱")) {
            mailLists.add("@139.com");
        } else if (title.equals("Outlook")) {
            mailLists.add("@outlook.com");
        } else if (title.equals("Gmail")) {
            mailLists.add("@gmail.com");
        } else if (title.equals("新浪邮箱")) {
            mailLists.add("@sina.com");
            mailLists.add("@sina.cn");
        } else if (title.equals("网易邮箱")) {
            mailLists.add("@126.com");
            mailLists.add("@163.com");
            mailLists.add("@yeah.net");
        } else if(title.equals("企业邮箱")){
            mailLists.add("@corpmail.example");
        }
        // Starts on the first suffix, so a login without touching the spinner still has a domain.
        currentSelect = mailLists.get(0);
        adapterSp = new ArrayAdapter<String>(this, R.layout.mail_spinner_view, mailLists);
        adapterSp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sp_mail.setAdapter(adapterSp);
        sp_mail.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps currentSelect in step with the spinner so the next login uses the chosen
                // suffix.
                currentSelect = mailLists.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void onLoginClick(View view){
        // Both values are trimmed, so surrounding spaces never reach validation or the server.
        final String accountStr = account.getText().toString().trim();
        final String pws = password.getText().toString().trim();
        if (TextUtils.isEmpty(accountStr)) {
            account.setError("请输入邮箱账号");
            account.requestFocus();
            return;
        }

        if(!Utility.isCheck("email", accountStr+currentSelect)){
            account.setError("邮箱格式不正确");
            account.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(pws)) {
            password.setError("请输入密码");
            password.requestFocus();
            return;
        }

        login(accountStr + currentSelect, pws);
    }

    private void login(final String account, final String password){
        // Posting defers the dialog to a later pass of the main looper, since handler was created
        // on the main thread in onCreate.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(MailLoginActivity.this);
            }
        });

        // HOST and PORT are set here before the thread starts, and receiveMail sets them again the
        // same way.
        final EmailServiceEnity entity = new EmailServiceEnity(account, password, "imap");
        HOST = entity.getHOST();
        PORT = entity.getPORT();

        // The IMAP connection must run off the main thread, because Android rejects network calls
        // made there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                receiveMail(account, password);
            }
        }).start();
    }

    /**
     * Called on the main thread from receiveMail's posted runnable, it moves the server request to
     * its own thread; runnable is the success step and runs later on the main thread.
     */
    private void onSave(final String account, final String password, final Runnable runnable){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A second entity built with "smtp" supplies the sending host and port, while the
                // receive values come from the HOST and PORT fields.
                EmailServiceEnity entity = new EmailServiceEnity(account, password, "smtp");
                String SEND_HOST = entity.getHOST();
                String SEND_PORT = entity.getPORT();
                HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                args.put("provider", currentSelect);
                args.put("account", account);
                args.put("password", password);
                args.put("receive_protocol", "imap");
                args.put("receive_server", HOST);
                args.put("receive_port", PORT);
                // Flags are sent as 1, so the account is saved with SSL receive, authenticated
                // send, and as the default mailbox.
                args.put("receive_ssl", 1);
                args.put("send_server", SEND_HOST);
                args.put("send_port", SEND_PORT);
                args.put("send_auth", 1);
                args.put("is_default", 1);
                try {
                    HashMap<String, Object> result = ServerHelper.RequestService("mail", "add", args, app);
                    // Any code other than "0" counts as failure; the server message is shown if
                    // present and non-empty, otherwise a fixed fallback text.
                    if(!result.get("code").toString().equals("0")){
                        final String message;
                        if (result.containsKey("message") && !result.get("message").toString().equals(""))
                            message = result.get("message").toString();
                        else
                            message = "保存失败";

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, MailLoginActivity.this);
                                ApplicationHelper.Alert(MailLoginActivity.this, message);
                            }
                        });
                    }else{
                        // On success the callback runs on the main thread after 1500 ms; pd stays
                        // visible until the callback dismisses it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runnable.run();
                            }
                        },1500);
                    }
                }catch (final Exception e){
                    Utility.DebugError(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, MailLoginActivity.this);
                            Toast.makeText(MailLoginActivity.this, "登陆失败："+e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    public void onToolButtonClick(View view) {
        // Only the back button is handled; other ids fall through with no effect.
        switch (view.getId()) {
            case R.id.btn_back: {
                goBack();
            }
            break;
        }
    }

    public void onPasswordVisibleClick(View view){
        // With isHidden true the field is masked, so this branch reveals the text and shows the
        // visible icon; isHidden then becomes false and the next tap masks it again.
        if (isHidden) {
            //设置EditText文本为可见的
            password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            icon_pas.setImageResource(R.drawable.pa_visible);
        } else {
            //设置EditText文本为隐藏的
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            icon_pas.setImageResource(R.drawable.pa_invisible);
        }
        isHidden = !isHidden;
        password.postInvalidate();
        //切换后将EditText光标置于末尾
        CharSequence charSequence = password.getText();
        // The cursor can only be moved when the text is a Spannable.
        if (charSequence instanceof Spannable) {
            Spannable spanText = (Spannable) charSequence;
            Selection.setSelection(spanText, charSequence.length());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Passes RESULT_OK up and closes this screen only for request code 1002 with an OK result;
        // other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    private void goBack() {
        finish();
    }

    /**
     * Runs on the worker thread started by login, with the full address, and only posts work back
     * to the main thread.
     */
    private void receiveMail(String account, String passwordStr){

        EmailServiceEnity entity = new EmailServiceEnity(account, passwordStr, "imap");
        HOST = entity.getHOST();
        PORT = entity.getPORT();

        Session session = entity.getSession();

        IMAPStore store = null;

        IMAPFolder folder = null;

        try {

            store = (IMAPStore) session.getStore("imap");

            // Connects with the full address as the user name; wrong credentials or an unreachable
            // host surface as a MessagingException caught below.
            store.connect(HOST, account, passwordStr);

            folder = (IMAPFolder) store.getFolder("INBOX");

            // READ_WRITE is requested even though this method only reads the unread count.
            folder.open(Folder.READ_WRITE);

            // The top-level folder list and the unread count are read now, before the finally
            // block closes the folder and store, and the posted callbacks use these captured
            // values.
            List datas = entity.getFolders(store.getDefaultFolder().list());

            final int finalUnread = folder.getUnreadMessageCount();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSave(account, passwordStr, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                UIHelper.dismissLoadingDialog(pd, MailLoginActivity.this);
                                // Credentials are stored under a key built from the current user
                                // id plus "_mail", such as "42_mail", so each app user keeps their
                                // own mail login.
                                MailUtil.saveData(MailLoginActivity.this, app.getCurrentUser(false).getUser_id() + "_mail", account, passwordStr);
                                //需要跳转页面
                                if(!isFragment){
                                    Intent intent = new Intent(MailLoginActivity.this, MailActivity.class);
                                    intent.putExtra("unread", finalUnread);
                                    intent.putExtra("data", (Serializable) datas);
                                    MailLoginActivity.this.startActivity(intent);
                                }
                                // RESULT_OK is set in both modes, so a caller that used the
                                // fragment extra still learns the login succeeded.
                                setResult(RESULT_OK);
                                finish();
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            });

        } catch (final MessagingException e) {
            e.printStackTrace();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        UIHelper.dismissLoadingDialog(pd, MailLoginActivity.this);
                        // Error messages are matched by substring: the authorized-code text
                        // becomes a wrong account or password alert, an unresolved host becomes a
                        // network failure toast, and any other non-null message is shown raw; a
                        // null message only dismisses the dialog.
                        if(e.getMessage() != null && e.getMessage().contains("Please using authorized code to login")){
                            ApplicationHelper.Alert(MailLoginActivity.this, "邮箱账号或密码不正确!");
                        }else if(e.getMessage() != null && e.getMessage().contains("Host is unresolved")){
                            Toast.makeText(MailLoginActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
                        }else if(e.getMessage() != null){
                            Toast.makeText(MailLoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

        }catch (Exception e) {
            e.printStackTrace();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    UIHelper.dismissLoadingDialog(pd, MailLoginActivity.this);
                }
            });

        } finally {

            // Runs on every path: the folder is closed before its store, and close(false) leaves
            // messages marked deleted in place instead of expunging them.
            try {

                if (folder != null) {

                    folder.close(false);

                }

                if (store != null) {

                    store.close();

                }

            } catch (MessagingException e) {

                e.printStackTrace();

            }

        }

        // Printed on both success and failure, as the method always reaches this line once the
        // finally block completes.
        System.out.println("接收完毕！");
    }
}
