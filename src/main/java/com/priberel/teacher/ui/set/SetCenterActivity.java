/*
 * Settings screen: in onCreate it shows or hides option rows based on flags of the current user
 * and the app's private-service state, and tapping a row opens the matching settings activity.
 * Heavier actions run off the main thread and report back through a Handler made in onCreate: the
 * version check queries the server and offers a download link, and the head-photo flow goes from
 * photo selection to clipping to upload. Clearing the private server address and logging out both
 * go through app.logout.
 */
package com.priberel.teacher.ui.set;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welroza.clippic.MainActivity;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Click handlers are public methods taking a View, presumably bound by name from the layout, so
 * renaming one breaks its row.
 */
public class SetCenterActivity extends BaseActivity {
	/**
	 * Filled once in onCreate with app.getVersionCode().
	 */
	private TextView 								tv_version;
	/**
	 * Created in onCreate on the UI thread, so runnables posted from worker threads run on the
	 * main thread where dialogs and toasts must be touched.
	 */
	private Handler									handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_center);
		
		TextView tv=(TextView)findViewById(R.id.txt_title);
		tv.setText("设置");
		Button btn=(Button)findViewById(R.id.btn_ok);
		btn.setVisibility(View.GONE);
		
		handler = new Handler();
		LinearLayout line_set_chat = (LinearLayout)findViewById(R.id.line_set_chat);
		LinearLayout line_set_changepass = (LinearLayout)findViewById(R.id.line_set_changepass);
		LinearLayout line_set_about = (LinearLayout)findViewById(R.id.line_set_about);
		LinearLayout line_set_priservice = (LinearLayout)findViewById(R.id.line_set_priservice);
		tv_version = (TextView)findViewById(R.id.tv_version);
		tv_version.setText(app.getVersionCode());
		// Only the last value read into this variable is tested; each flag is checked with
		// Integer.valueOf(1).equals, so a null flag leaves its row visible.
		Integer disable_chat=app.getCurrentUser(false).getDisable_chat();
		disable_chat=app.getCurrentUser(false).getDisable_chpwd();
		if(Integer.valueOf(1).equals(disable_chat))
		{
			line_set_changepass.setVisibility(View.GONE);
		}
		disable_chat=app.getCurrentUser(false).getHide_about();
		if(Integer.valueOf(1).equals(disable_chat))
		{
			line_set_about.setVisibility(View.GONE);
		}
		// The private-service row is shown if either a privateService object exists or
		// isPrivateService() reports true.
		if(app.privateService!=null || app.isPrivateService())
		{
			line_set_priservice.setVisibility(View.VISIBLE);
		}
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}
	
	public void onMottoClick(View view){
		CommonUtils.launchActivity(this, SetMottoActivity.class);
	}
	
	public void onChangePasswordClick(View view)
	{
		CommonUtils.launchActivity(this, ChangePassActivity.class);
	}
	
	public void onSetContactClick(View view)
	{
		CommonUtils.launchActivity(this, SetContactActivity.class);
	}
	
	public void onSetMessageClick(View view)
	{
		CommonUtils.launchActivity(this, SetNotifyActivity.class);
	}
	
	public void onSetChatClick(View view)
	{
		CommonUtils.launchActivity(this, SetChatActivity.class);
	}
	
	public void onSetFeedbackClick(View view)
	{
		CommonUtils.launchActivity(this, SetFeedbackActivity.class);
	}

	public void onPermissionsClick(View view){
		CommonUtils.launchActivity(this, SetPermissionsActivity.class);
	}
	
	public void onSetPriServiceClick(View view){
		// Runs only after the user confirms in the dialog; cancelling does nothing.
		new AlertDialog.Builder(this).setTitle("清除服务器地址缓存后,将退回到登陆页面").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Notification and main-activity cleanup sit in their own try block, so if
				// app.mainActivity is null or finishing throws, the logout and broadcast below
				// still run.
				try{
					NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancelAll();
					app.mainActivity.finish();
				}catch(Exception ex){
					Utility.DebugError(ex);
				}
				try{
					// isTimer is cleared before logout, then a local broadcast asks listeners to
					// drop the cached private server address.
					app.isTimer=false;
					app.logout(true, null);
					BroadcastHelper.getInstance().sendNativeBroadcast(SetCenterActivity.this, "com.priberel.teacher.clearPrivateCache", null);
				}catch(Exception ex){
					Utility.DebugError(ex);
				}
			}
		}).setNegativeButton("取消", null).show();
	}
	
	public void onCheckUpdateClick(View view)
	{
		// The loading dialog is created on the UI thread; every exit of the worker below posts a
		// dismiss back through handler.
		final ProgressDialog pd=UIHelper.showLoadingDialog(this);
		new Thread(new Runnable(){
			public void run() {
				String errorMessage=null;
				try {
					// A missing "code", "version" or "downAddress" key makes toString throw, which
					// the catch turns into the generic failure toast.
					HashMap<String, Object> params=ServerHelper.createArgsMap(app, true);
					params.put("clientType", "androidphone");
					HashMap<String, Object> objMap=ServerHelper.RequestService("sys", "getClientVersion", params, app);
					if(objMap.get("code").toString().equals("0"))
					{
						final String version=objMap.get("version").toString();
						// Equal to the installed version means up to date; the early return still
						// passes through finally, which posts a second dismiss but no toast since
						// errorMessage is null.
						if(version==null || version.equals(app.getVersionCode()))
						{
							handler.post(new Runnable(){

								public void run() {
									UIHelper.dismissLoadingDialog(pd,SetCenterActivity.this);
									ApplicationHelper.toastShort(SetCenterActivity.this, "您使用的是最新版本，无需升级");
								}});
							return;
						}
						final String downAddress=objMap.get("downAddress").toString();
						Utility.DebugMsg(version+","+downAddress);
						// Description is optional, so the dialog body falls back to an empty
						// string.
						String text="";
						if(objMap.containsKey("description"))
						{
							text=objMap.get("description").toString();
						}
						final String finalText=text;
						handler.post(new Runnable(){

							public void run() {
								UIHelper.dismissLoadingDialog(pd,SetCenterActivity.this);
								// Tapping the confirm button opens downAddress with an ACTION_VIEW
								// intent.
								Alert("发现新版本"+version, finalText, new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();        
						                intent.setAction("android.intent.action.VIEW");    
						                Uri content_url = Uri.parse(downAddress);   
						                intent.setData(content_url);  
						                startActivity(intent);
										
									}
								});
							}});
					}else{
						// A non-zero code shows the server's own message as the toast in finally.
						errorMessage=objMap.get("message").toString();
					}
				}catch(Exception ex){
					Utility.DebugError(ex);
					errorMessage="获取版本失败";
				}finally{
					// Copied into a final local so the posted runnable can read it; it is null on
					// success and on the up-to-date path.
					final String finalError=errorMessage;
					handler.post(new Runnable(){
						public void run() {
							UIHelper.dismissLoadingDialog(pd,SetCenterActivity.this);
							if(finalError!=null)
							{
								ApplicationHelper.toastShort(SetCenterActivity.this,finalError);
							}
						}});
				}
			}}).start();
	}
	
	/**
	 * Builds a non-cancellable dialog whose single positive button runs onclick; a failure to show
	 * is logged rather than thrown.
	 */
	public void Alert(String title, String message, DialogInterface.OnClickListener onclick) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title);
		b.setMessage(message).setPositiveButton("确定", onclick);
		b.setCancelable(false);
		AlertDialog ad = b.create();
		try {
			ad.show();
		}  catch (Exception ex) {
			Utility.DebugError(ex);
		}
		
	}
	
	public void onLogoutClick(View view)
	{
		app.logout(true,null);
	}
	
	public void onAboutClick(View view){
		CommonUtils.launchActivity(this, AboutActivity.class);
	}
	
	//修改头像
	public void onChangePhotoClick(View view)
	{
		MediaHelper.ClipPhoto(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		// Only successful results are handled; a cancelled picker or clipper leaves the photo
		// unchanged.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()
                    && data != null
                    && data.getExtras() != null)
            {

                // Only selections marked "clip" feed the clipper; other PhotoSelector results fall
                // through to the ClipPhoto check below.
                String type = data.getExtras().getString("type");
                if (type != null && type.equals("clip")) {

                    List<PhotoModel> photos = (List<PhotoModel>) data
                            .getExtras().getSerializable("photos");
                    if (photos == null || photos.isEmpty()) {
                        return;
                    }
                    // Paths are joined with a leading "|" and the first character is cut off, e.g.
                    // a.jpg and b.jpg give "|a.jpg|b.jpg" then "a.jpg|b.jpg".
                    StringBuffer buff = new StringBuffer();
                    for (PhotoModel photo : photos) {
                        buff.append("|" + photo.getOriginalPath());
                    }
                    // Since photos is non-empty, the buffer holds at least one "|", so this check
                    // always passes here.
                    if (!TextUtils.isEmpty(buff.toString())) {
                        String SelectedImageList = buff.toString()
                                .substring(1);

                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("path",
                                SelectedImageList);
                        // The clipper's result comes back to this method with the ClipPhoto
                        // request code, handled below.
                        CommonUtils.launchActivityForResult(this, intent, MediaHelper.ActivityRequestCode.ClipPhoto.value());
                        return;
                    }
                }
            }

            if (requestCode == MediaHelper.ActivityRequestCode.ClipPhoto.value())
			{
			    // File copying and upload run on a worker thread to keep them off the UI thread.
			    new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            if (data.hasExtra("path")) {
                                String path = data.getExtras().getString("path");
                                // The clipped image is stored in the users/selfHead/ cache folder
                                // as <user_id>.timg, so each new head photo overwrites the earlier
                                // one for the same user.
                                String clipPath = FileHelper.getCacheDir("users/selfHead/");
                                String timg = app.getCurrentUser(false).getUser_id() + ".timg";
                                FileHelper.cutGeneralFile(path, clipPath, timg);
                                // Uploads under the "sys.userHead" category with a fresh GUID,
                                // tied to the current user's id.
                                IMHelper.uploadAttach(app, "sys.userHead", clipPath + timg, Utility.GetGUID(), app.getCurrentUser(false).getUser_id(), true);
                            }
                        }
                    }
                }).start();
            }
		}
	}
}
