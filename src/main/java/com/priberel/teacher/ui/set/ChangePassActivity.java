/*
 * Lets the logged-in user change their password. onSave checks the fields in order and stops at
 * the first failure, marking that field with an error and focusing it. It then sends the old and
 * new passwords to the server on a background thread. On a success code it stores the new password
 * in the local user table and in the cached current user, broadcasts the change, reports success
 * and finishes; otherwise it shows the server's message. UI work from that thread goes through the
 * Handler made in onCreate.
 */
package com.priberel.teacher.ui.set;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Local_userDao;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.util.HashMap;

public class ChangePassActivity extends BaseActivity {
	EditText editOldPass;
	EditText editNewPass;
	EditText editRePass;
	/**
	 * Created in onCreate on the main thread, so Runnables posted from the request thread run on
	 * the UI thread.
	 */
	Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_changepass);
		handler=new Handler();
		TextView tv=(TextView)findViewById(R.id.txt_title);
		// Sets the inherited pageTitle field before showing it in the title view.
		pageTitle="修改密码";
		tv.setText(pageTitle);
		Button btn=(Button)findViewById(R.id.btn_ok);
		btn.setText("确定");
		
		editOldPass=(EditText)findViewById(R.id.edit_oldPass);
		editNewPass=(EditText)findViewById(R.id.edit_newPass);
		editRePass=(EditText)findViewById(R.id.edit_rePass);
		TextView username = (TextView)this.findViewById(R.id.username);
		username.setText(app.getCurrentUser(false).getLoginname());
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		} else if (view.getId() == R.id.btn_ok) {
			onSave();
		}
	}
	
	public void onSaveClick(View view)
	{
		onSave();
	}
	
	private void onSave(){
		// Declared final so the background Runnable can capture them.
		final String oldPass=editOldPass.getText().toString();
		final String newPass=editNewPass.getText().toString();
		String rePass=editRePass.getText().toString();
		if(TextUtils.isEmpty(oldPass))
		{
					editOldPass.setError("请输入旧密码");
					editOldPass.requestFocus();
					return;
		}
		// The old password is compared with the one on the cached current user, so a wrong value
		// is rejected before any request is made.
		if(!oldPass.equals(app.getCurrentUser(false).getPassword()))
		{
					editOldPass.setError("输入的旧密码不正确");
					editOldPass.requestFocus();
					return;
		}
		if (TextUtils.isEmpty(newPass)) {
			editNewPass.setError("请输入新密码");
			editNewPass.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(rePass)) {
			editRePass.setError("请再次输入新密码");
			editRePass.requestFocus();
			return;
		}
		if (!newPass.equals(rePass)) {
			editRePass.setError("两次输入的新密码不一致");
			editRePass.requestFocus();
			return;
		}
		// The request runs on a new thread so the network call does not block the UI.
		new Thread(new Runnable(){

			public void run() {
				HashMap<String, Object> params=new HashMap<String,Object>();
				params.put("oldPwd", oldPass);
				params.put("newPwd", newPass);
				try {
					final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/updateSelfPwd", params, app);
					// Only a code of "0" counts as success; every other code goes to the message
					// branch.
					if (resMap.get("code").toString().equals("0")) {
						Local_user currentUser = app.getCurrentUser(false);
						// If the local database update fails, the error is only logged, and the
						// cached user and broadcast are still updated.
						try {
							Local_userDao userDao = DBHelper.getSession(ChangePassActivity.this, true).getLocal_userDao();
							Local_user local_user = userDao.load(currentUser.getId());
							local_user.setPassword(newPass);
							userDao.update(local_user);
						}catch(Exception e){
							Utility.DebugError(e);
						}
						currentUser.setPassword(newPass);
						// Sends the new password under the extra key "password" so other listeners
						// can pick up the change.
						BroadcastHelper.getInstance().sendNativeBroadcast(getApplicationContext(), "com.priberel.teacher.changePassword", new String[]{"password"}, new String[]{newPass});
						handler.post(new Runnable(){
							public void run() {
								Toast.makeText(ChangePassActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
							}});
						// Reports RESULT_OK to the calling activity before closing.
						setResult(RESULT_OK);
						finish();
					}else{
						// When the server returns no message, the failure shows nothing and the
						// screen stays open.
						if(resMap.containsKey("message") && resMap.get("message")!=null)
						{
							handler.post(new Runnable(){
								public void run() {
									ApplicationHelper.Alert(ChangePassActivity.this, resMap.get("message").toString());
								}});
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}}).start();
	}

	@Override
	public void onBackKey() {
		goBack();
	}
}
