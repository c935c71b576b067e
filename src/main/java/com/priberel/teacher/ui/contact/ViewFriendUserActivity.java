/*
 * Shows one user's profile and lets the current user either apply to add them as a friend or agree
 * to their friend request, depending on the "mode" extra. onCreate shows any matching local
 * Sys_user row at once. It then starts a background thread that fetches the server record into the
 * shared user field and shows it again. All view updates from worker threads and from the
 * broadcast receiver are posted through handler to the UI thread. The receiver is registered in
 * onCreate and unregistered in onDestroy, and it repaints the avatar when a download-finished
 * broadcast names the user's head id.
 */
package com.priberel.teacher.ui.contact;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Sys_user;
import com.priberel.teacher.db.Sys_userDao;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.io.File;
import java.util.HashMap;

/**
 * 查看用户信息
 */
public class ViewFriendUserActivity extends BaseActivity {

	/**
	 * Server id of the viewed user; -1 when the "userid" extra is absent.
	 */
	int userId = -1;
	/**
	 * "apply" or "agree"; any other value gets the agree labels in onCreate, but onFriendClick
	 * then does nothing.
	 */
	String mode;
	TextView textUserName;
	ImageView photo;
	TextView textViewDepName;
	TextView textViewMobile;
	TextView textViewMotto;
	Button btn_friend;
	TextView tv_content;
	EditText et_content;
	/**
	 * Either the local row or an object built from the server reply; null until one of them is
	 * found.
	 */
	Sys_user user;
	/**
	 * Created in onCreate, so posted runnables run on the UI thread's looper.
	 */
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_viewfinduser);

		handler = new Handler();

		TextView txt_title = (TextView) this.findViewById(R.id.txt_title);
		txt_title.setText("用户信息");
		Button btn_ok = (Button) this.findViewById(R.id.btn_ok);
		btn_ok.setVisibility(View.GONE);
		btn_friend = (Button) this.findViewById(R.id.btn_friend);

		photo = (ImageView) this.findViewById(R.id.photo);
		textUserName = (TextView) this.findViewById(R.id.username);
		textViewDepName = (TextView) this.findViewById(R.id.dep);
		textViewMobile = (TextView) this.findViewById(R.id.mobile);
		textViewMotto = (TextView) this.findViewById(R.id.motto);
		tv_content = (TextView)this.findViewById(R.id.tv_content);
		et_content = (EditText)this.findViewById(R.id.et_content);

		Intent intent = getIntent();

		userId = intent.getIntExtra("userid", -1);
		mode = intent.getStringExtra("mode");
		
		if (mode.equals("apply"))
		{
			btn_friend.setText("申请加为好友");
			tv_content.setText("申请内容：");
			// Prefills the request text with a self-introduction built from the current user's
			// name.
			et_content.setText("我是" + app.getCurrentUser(false).getName());
		}else
		{
			btn_friend.setText("同意加为好友");
			tv_content.setText("设置标签：");
		}

		try 
		{
			final Sys_userDao dao = DBHelper.getSession(this, false).getSys_userDao();

			// unique() yields null when no row has this server id, so the screen then waits for
			// the server reply.
			user = dao.queryBuilder().where(com.priberel.teacher.db.Sys_userDao.Properties.Server_id.eq(userId)).unique();

			if (user != null) {

				// Fills the screen from the local copy before the network request, so known users
				// appear without delay.
				showUser();
			}

			// The request runs off the main thread because Android forbids network calls on it;
			// errors here are only printed.
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						getUserFromServer(userId,dao);
					} catch (Exception e) {

						e.printStackTrace();
					} 
				}
			}).start();
		} 
		catch (Exception e) 
		{
			Utility.DebugError(e);
		}
		
		// Paired with unregisterReceiver in onDestroy.
		initReceiver();
	}

	/**
	 * On code "0" this fills user from the "user" map, creating a new object with a fresh GUID and
	 * this server id when no local row existed. code and name are read unconditionally, so the
	 * reply must contain them. Optional fields overwrite only when present, so earlier values
	 * survive when the server omits them.
	 */
	private void getUserFromServer(int userId,Sys_userDao dao) throws Exception {

		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		HashMap<String, Object> map = ServerHelper.RequestService("sys", "user/get", args, app);

		// Any code other than "0" leaves user and the screen unchanged.
		String code = map.get("code").toString();

		if (code.equals("0")) {

			if (user == null) {

				user = new Sys_user();
				user.setId(Utility.GetGUID());
				user.setServer_id(userId);
			}

			HashMap<String, Object> userMap = (HashMap<String, Object>) map.get("user");

			user.setCode(userMap.get("code").toString());
			user.setName(userMap.get("name").toString());

			if (userMap.get("post") != null) {
				user.setPost(userMap.get("post").toString());
			}
			if (userMap.get("motto") != null) {
				user.setMotto(userMap.get("motto").toString());
			}
			if (userMap.get("email") != null) {
				user.setEmail(userMap.get("email").toString());
			}
			if (userMap.get("mobile") != null) {
				user.setMobile(userMap.get("mobile").toString());
			}
			if (userMap.get("sex") != null) {
				// Numeric fields arrive as strings and are parsed; for example, "0" gives sex 0
				// and the online_0 fallback icon. A non-numeric value throws, and the thread in
				// onCreate catches it.
				user.setSex(Integer.valueOf(userMap.get("sex").toString()));
			}
			if (userMap.get("dep_id") != null) {
				user.setDep_id(Integer.valueOf(userMap.get("dep_id").toString()));
			}
			if (userMap.get("dep_name") != null) {
				user.setDep_name(userMap.get("dep_name").toString());
			}
			if (userMap.get("head_id") != null) {
				user.setHead_id(Integer.valueOf(userMap.get("head_id").toString()));

				// The head id is stored first, so a later download-finished broadcast carrying
				// this id can match in Receiver.
				ServerHelper.CheckUserHead(app, userId + "", userMap);
			}

			showUser();
		}
	}

	/**
	 * Chooses the fallback icon from sex (0 gives online_0, else online_1). It then posts the
	 * repaint to handler because it is also called from the worker thread.
	 */
	private void showUser() {

		int tempSex = R.drawable.online_1;
		if (user.getSex() == 0)
			tempSex = R.drawable.online_0;

		if (user != null) {

			final int sex = tempSex;

			handler.post(new Runnable() {

				@Override
				public void run() {
					// For example, head id 42 maps to <cache>/users/head/42.timg.
					String filepath = FileHelper.getCacheDir("users/head") + "/"
							+ user.getHead_id() + ".timg";
					File file = new File(filepath);
					if (file.exists()) {
						Bitmap bmp = BitmapHelper.zoomBitmap(filepath, 96, 96,
								false);
						// Scales to 96x96 and rounds corners with radius 2; the same sizes are
						// used for the fallback icon.
						bmp = BitmapHelper.getRoundedCornerBitmap(bmp, 2);
						// A cached file that fails to decode falls back to the sex icon, just like
						// a missing file.
						if (bmp == null)
							photo.setImageBitmap(BitmapHelper
									.getRoundedCornerBitmap(BitmapHelper
											.zoomBitmap(getResources(), sex, 96,
													96, false), 2));
						else
							photo.setImageBitmap(bmp);
					} else {
						photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(
								BitmapHelper.zoomBitmap(getResources(), sex, 96,
										96, false), 2));
					}

					// Null fields simply show as empty text.
					textViewMobile.setText(user.getMobile());
					textViewDepName.setText(user.getDep_name());
					textViewMotto.setText(user.getMotto());
					textUserName.setText(user.getName());
				}
			});
		}
	}

	private void goBack() {
		
		this.finish();
	}

	public void onToolButtonClick(View v) {

		if (v.getId() == R.id.btn_back) {
			goBack();
		}
	}
	
	public void onMobileClick(View v) {

		// Does nothing until a user with a non-empty mobile number is loaded.
		if (user != null && !TextUtils.isEmpty(user.getMobile())) {
			
			// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.getMobile()));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

	/**
	 * The same text box is sent as the request content in apply mode and as the comment in agree
	 * mode.
	 */
	public void onFriendClick(View v)
	{
		if (mode.equals("apply"))
		{
			applyAddFriend(userId,et_content.getText().toString());	
		}
		else
		if (mode.equals("agree"))
		{
			agreeAddFriend(userId,et_content.getText().toString());
		}
	}
	
	@Override
	public void onBackKey() {

		goBack();
	}
	
	private Receiver receiver;
	
	private void initReceiver() {
		receiver = new Receiver();

		IntentFilter filter = new IntentFilter();
		// Only this action is filtered, so onReceive sees no other broadcasts.
		filter.addAction("com.priberel.teacher.attachmentDownloadFinishById");
		registerReceiver(receiver, filter);
	}

	public class Receiver extends BroadcastReceiver {
		public Receiver() {

		}

		/**
		 * Repaints only the avatar, and only when the "args" extra parses to the current head id,
		 * e.g. "42" with head id 42; text fields are left alone.
		 */
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					"com.priberel.teacher.attachmentDownloadFinishById")) {
				String args = intent.getStringExtra("args");

				if (user != null && !TextUtils.isEmpty(args)
						&& user.getHead_id() == Integer.parseInt(args)) {
					int drawableId = R.drawable.online_1;
					if (user.getSex() == 0)
						drawableId = R.drawable.online_0;

					final int sex = drawableId;
					handler.post(new Runnable() {

						@Override
						public void run() {
							String filepath = FileHelper
									.getCacheDir("users/head")
									+ "/" + user.getHead_id() + ".timg";
							File file = new File(filepath);
							if (file.exists()) {
								Bitmap bmp = BitmapHelper.zoomBitmap(filepath,
										96, 96, false);
								bmp = BitmapHelper.getRoundedCornerBitmap(bmp,
										2);
								if (bmp == null)
									photo.setImageBitmap(BitmapHelper
											.getRoundedCornerBitmap(
													BitmapHelper.zoomBitmap(
															getResources(), sex,
															96, 96, false), 2));
								else
									photo.setImageBitmap(bmp);
							} else {
								photo.setImageBitmap(BitmapHelper
										.getRoundedCornerBitmap(
												BitmapHelper.zoomBitmap(
														getResources(), sex,
														96, 96, false), 2));
							}

						}
					});
				}
			}
		}

	}
	
	/**
	 * Sends the request on a worker thread while a loading dialog shows. On success it syncs
	 * organisation info and broadcasts orgStructChange so other screens can reload. On failure it
	 * prefers the server's "message" over the default text.
	 */
	public void agreeAddFriend(final int userId,final String comment)
	{
		final ProgressDialog dialog = UIHelper.showLoadingDialog(this);

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				String msg = null;
				
				try 
				{
					HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
					args.put("userId", userId);
					args.put("comment", comment);
					HashMap<String, Object> map = ServerHelper.RequestService("sys","user/agreeAddFriend", args, app);

					// Code "0" means success, as in getUserFromServer.
					String code = map.get("code").toString();
					if (code.equals("0")) 
					{
						msg = "验证成功";
						// 更新组织结构
						ServerHelper.syncOrgInfo(app,ViewFriendUserActivity.this,false);
						BroadcastHelper.getInstance();
						BroadcastHelper.sendNativeBroadcast(ViewFriendUserActivity.this, "com.priberel.teacher.orgStructChange", "");
					}
					else
					{
						msg = "验证失败";
						if (map.containsKey("message"))
							msg = map.get("message").toString();
					}
					
				} 
				catch (Exception e) 
				{
					Utility.DebugError(e);
					msg = "验证失败";
				}
				finally
				{
					// Runs after success, failure or exception, so the dialog is always dismissed.
					UIHelper.dismissLoadingDialog(dialog, ViewFriendUserActivity.this);
					
					if (msg != null)
					{
						ApplicationHelper.toastShort(ViewFriendUserActivity.this, msg);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Same flow as agreeAddFriend, but success triggers no sync; the toast tells the user the
	 * other party must still verify.
	 */
	public void applyAddFriend(final int userId,final String content)
	{

		final ProgressDialog dialog = UIHelper.showLoadingDialog(this);

		new Thread(new Runnable() {

			@Override
			public void run() {

				String msg = null;

				try 
				{
					HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
					args.put("userId",userId);
					args.put("content",content);
					
					HashMap<String, Object> map = ServerHelper.RequestService("sys", "user/applyAddFriend", args, app);

					String code = map.get("code").toString();

					if (code.equals("0")) 
					{
						msg = "申请成功，等待对方验证";
					}
					else
					{
						msg = "申请失败";
						if (map.containsKey("message"))
							msg = map.get("message").toString();
					}

				} 
				catch (Exception e) 
				{
					Utility.DebugError(e);
					msg = "申请失败";
				}
				finally
				{
					// Dismissal in finally covers exceptions from the request or from reading
					// "code".
					UIHelper.dismissLoadingDialog(dialog, ViewFriendUserActivity.this);
					if (msg != null)
						ApplicationHelper.toastShort(ViewFriendUserActivity.this, msg);
				}
			}
		}).start();
	}
	
	/**
	 * Unregisters the receiver added in initReceiver; the null check covers an onCreate that
	 * failed before initReceiver ran.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		
	}

}
