/*
 * Shows a group fetched from the server by the "roleId" extra and lets the current user apply to
 * join it. onCreate starts a background thread for the "role/get" request. The reply is posted
 * through handler to the UI thread to fill the name, type and description. onJoinClick sends the
 * text box content to "role/applyJoin" on another worker thread while a loading dialog is shown. A
 * download-finished receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.priberel.teacher.ui.contact;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.HashMap;

/**
 * 群组信息
 */
public class ViewRoleGroupActivity extends BaseActivity {

	/**
	 * -1 when the "roleId" extra is absent; it is still sent to the server as is.
	 */
	int roleId = -1;
	TextView tv_name;
	ImageView photo;
	TextView tv_type;
	TextView tv_description;
	Button btn_join;
	TextView tv_content;
	EditText et_content;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_role_group);

		// Created on the UI thread, so runnables posted from the worker thread update views safely
		// on it.
		handler = new Handler();

		TextView txt_title = (TextView) this.findViewById(R.id.txt_title);
		txt_title.setText("群组信息");
		Button btn_ok = (Button) this.findViewById(R.id.btn_ok);
		btn_ok.setVisibility(View.GONE);
		btn_join = (Button) this.findViewById(R.id.btn_join);

		photo = (ImageView) this.findViewById(R.id.photo);
		tv_name = (TextView) this.findViewById(R.id.tv_name);
		tv_type = (TextView) this.findViewById(R.id.tv_type);
		tv_description = (TextView) this.findViewById(R.id.tv_description);
		tv_content = (TextView)this.findViewById(R.id.tv_content);
		et_content = (EditText)this.findViewById(R.id.et_content);

		Intent intent = getIntent();

		roleId = intent.getIntExtra("roleId", -1);
		
		btn_join.setText("申请加入该群");

		try 
		{
			// Runs the network request off the main thread; failures are only printed and leave
			// the fields empty.
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						getUserFromServer();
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
		
		initReceiver();
	}

	/**
	 * The reply's "name" is required. "type" and "description" may be absent, and setText(null)
	 * then shows empty text.
	 */
	private void getUserFromServer() throws Exception 
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("id", roleId);
		HashMap<String, Object> map = ServerHelper.RequestService("sys", "role/get", args, app);

		String code = map.get("code").toString();

		// Any other code leaves the screen blank, with no message shown.
		if (code.equals("0")) 
		{
			final HashMap<String, Object> roleMap = (HashMap<String, Object>) map.get("role");
			
			// Views may only be touched on the UI thread, hence the post.
			handler.post(new Runnable() {
				
				@Override
				public void run() {

					tv_name.setText(roleMap.get("name").toString());
					
					String type = roleMap.get("type") == null ? null : roleMap.get("type").toString();
					String description = roleMap.get("description") != null ? roleMap.get("description").toString() : null;
					
					tv_type.setText(type);
					tv_description.setText(description);	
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

	/**
	 * Sends the current text, possibly empty, with roleId.
	 */
	public void onJoinClick(View v)
	{
		applyJoin(roleId,et_content.getText().toString());	
	}
	
	@Override
	public void onBackKey() {

		goBack();
	}
	
	private Receiver receiver;
	
	private void initReceiver() {
		receiver = new Receiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priberel.teacher.attachmentDownloadFinishById");
		registerReceiver(receiver, filter);
	}

	public class Receiver extends BroadcastReceiver {
		public Receiver() {

		}

		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.priberel.teacher.attachmentDownloadFinishById")) 
			{
				
			}
		}

	}
	
	/**
	 * Shows a loading dialog and posts the join request on a worker thread. Code "0" gives the
	 * success toast; otherwise the server's "message" is used when present, else the default
	 * failure text.
	 */
	public void applyJoin(final int roleId,final String content)
	{

		final ProgressDialog dialog = UIHelper.showLoadingDialog(this);

		new Thread(new Runnable() {

			@Override
			public void run() {

				String msg = null;

				try 
				{
					HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
					args.put("roleId",roleId);
					args.put("content",content);
					
					HashMap<String, Object> map = ServerHelper.RequestService("sys", "role/applyJoin", args, app);

					String code = map.get("code").toString();

					if (code.equals("0")) 
					{
						msg = "申请成功，等待验证";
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
					// Runs for every outcome, including exceptions, so the dialog never stays
					// open.
					UIHelper.dismissLoadingDialog(dialog, ViewRoleGroupActivity.this);
					if (msg != null)
						ApplicationHelper.toastShort(ViewRoleGroupActivity.this, msg);
				}
			}
		}).start();
	}
	
	/**
	 * Undoes the registration made in initReceiver.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		
	}

}
