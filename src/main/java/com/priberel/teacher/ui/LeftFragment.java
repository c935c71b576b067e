/*
 * Shows the signed-in user's side panel, with avatar, motto, name and an optional change-password
 * row, and routes its clicks to settings screens, quit, logout and avatar change. The view is
 * inflated once and kept, and the show methods fill it from the application's current user.
 * Changing the avatar comes back through onActivityResult in two steps. A photo-selector result
 * with type "clip" starts the clipping screen with the joined photo paths. The clipping result is
 * then copied into the cache, broadcast locally and uploaded on a background thread.
 */
package com.priberel.teacher.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welroza.clippic.MainActivity;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.set.ChangePassActivity;
import com.priberel.teacher.ui.set.SetCenterActivity;
import com.priberel.teacher.ui.set.SetMottoActivity;
import com.priberel.teacher.ui.widget.CircularImageView;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServiceHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class LeftFragment extends Fragment {
    /**
     * Holds the inflated layout so later onCreateView calls return the same view without filling
     * it again; getCurrentView returns null until the first onCreateView.
     */
    private View currentView;
    /**
     * Set only on the first onCreateView; the show methods and click handlers read it, so they
     * need that call to have happened first.
     */
    MeansApplication app;

    public View getCurrentView() {
        return currentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (currentView == null) {
            app = Utility.GetApplication(getActivity());
            currentView = inflater.inflate(R.layout.fragment_left, container, false);
            showPhoto();
            showMotto();
            showUserName();
            showChpwd();
        }
        return currentView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            // 从相册选择图片
            if(requestCode==MediaHelper.ActivityRequestCode.PhotoSelector.value()&&data!=null&&data.getExtras()!=null){
                String type=data.getExtras().getString("type");
                // Any other type, or any other request code, falls through to the ClipPhoto check
                // below.
                if(type!=null&&type.equals("clip")){
                    List<PhotoModel> photo = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                    if(photo==null||photo.isEmpty()){
                        return;
                    }
                    StringBuffer sb = new StringBuffer();
                    for(PhotoModel photoModel:photo){
                        sb.append("|"+photoModel.getOriginalPath());
                    }
                    if(TextUtils.isEmpty(sb.toString())){
                        return;
                    }
                    // Each path gets a leading "|", so the first character is dropped; for
                    // example, "/a.jpg" and "/b.jpg" give "|/a.jpg|/b.jpg", which becomes
                    // "/a.jpg|/b.jpg".
                    String path=sb.toString().substring(1);
                    Intent inClip=new Intent(getActivity(), MainActivity.class);
                    inClip.putExtra("path",path);
                    // Returning here keeps the selector result from also being handled as a clip
                    // result.
                    CommonUtils.launchActivityForResult(this, inClip, MediaHelper.ActivityRequestCode.ClipPhoto.value());
                    return;
                }
            }
            if(requestCode==MediaHelper.ActivityRequestCode.ClipPhoto.value()){
                // The file copy and the upload run off the UI thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null && data.hasExtra("path")) {
                            final String originalPath = data.getExtras().getString("path");
                            //上传头像，同时更新头像缓存文件
                            String headPath = FileHelper.getCacheDir("users/selfHead/");
                            // The cache file is named from the user id, so id 42 gives "42.timg",
                            // and each new avatar for the same user replaces the last one.
                            String  tmpFileName = app.getCurrentUser(false).getUser_id() + ".timg";
                            FileHelper.cutGeneralFile(originalPath, headPath, tmpFileName);
                            //通知本地更新缓存
                            BroadcastHelper.getInstance();
                            // The broadcast carries the full path of the new cached file so
                            // receivers can reload the avatar.
                            BroadcastHelper.sendNativeBroadcast(getActivity(), "com.priberel.teacher.changeSelfHead", headPath + tmpFileName);

                            //提交服务器
                            IMHelper.uploadAttach(app, "sys.userHead", headPath + tmpFileName, Utility.GetGUID(), app.getCurrentUser(false).getUser_id(), true);
                        }
                    }
                });
                thread.start();
            }
        }
    }

    public void showPhoto() {
        // With no current user, each show method returns and leaves the layout's defaults in
        // place.
        if (app.getCurrentUser(false) == null) return;
        //设置头像
        CircularImageView ci = (CircularImageView) currentView.findViewById(R.id.photo);
        ArrayList<Bitmap> bmp = new ArrayList<Bitmap>();
        bmp.add(UserHelper.getUserHeader(app.getCurrentUser(false).getUser_id().intValue(), app, 100, 100));
        ci.setImageBitmaps(bmp);
    }

    public void showMotto() {
        if (app.getCurrentUser(false) == null) return;
        if (app.getCurrentUser(false).getMotto() == null) return;
        String motto = app.getCurrentUser(false).getMotto();
        // A null motto has already returned above, leaving the text unchanged, while an empty
        // motto shows a prompt to set one.
        String showText = motto.equals("") ? "您还没有设置个性签名，请点击这里设置" : motto;
        TextView textMotto = (TextView) currentView.findViewById(R.id.motto);
        textMotto.setText(showText);
    }

    public void showUserName() {
        if (app.getCurrentUser(false) == null) return;
        if (TextUtils.isEmpty(app.getCurrentUser(false).getName())) return;
        TextView text = (TextView) currentView.findViewById(R.id.username);
        text.setText(app.getCurrentUser(false).getName());
    }

    public void showChpwd() {
        if (app.getCurrentUser(false) == null) return;
        // Only the value 1 hides the row; any other value leaves it as the layout defines it.
        if (app.getCurrentUser(false).getDisable_chpwd() == 1) {
            LinearLayout line = (LinearLayout) currentView.findViewById(R.id.line_changepass);
            line.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a clicked view's id to its handler; the motto and photo actions each answer to two ids,
     * and an unmatched id does nothing.
     */
    public void btnClick(View view) {
        if (view.getId() == R.id.line_set) {
            onSetClick();
        } else if (view.getId() == R.id.line_quit) {
            onQuitClick();
        } else if (view.getId() == R.id.line_logout) {
            onLogoutClick();
        } else if (view.getId() == R.id.line_motto || view.getId() == R.id.line_set_motto) {
            onMottoClick();
        } else if(view.getId()==R.id.line_changepass){
            onChangePasswordClick();
        } else if(view.getId()==R.id.line_changephoto||view.getId()==R.id.photoframe){
            onChangePhotoClick();
        }
    }

    public void onSetClick() {
        CommonUtils.launchActivity(this, SetCenterActivity.class);
    }

    public void onQuitClick() {
        // The three steps are in separate try blocks so a failure in one is logged and does not
        // skip the next; the process exit comes last.
        try {
            ServiceHelper.stopFloatService(getActivity());
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            app.quit();
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        try {
            app.mainActivity.finish();
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        try {
            System.exit(0);
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    public void onLogoutClick() {
        //如果切换账号前，有正在通话状态中
        if(ServiceHelper.isServiceWork(getActivity(), "com.priberel.teacher.ui.webrtc.FloatService")){
            Toast.makeText(getActivity(), "切换账号前请先结束当前通话...", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            app.mainActivity.finish();
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        // This is a separate try block so the session is still cleared if finishing the main
        // activity threw. The timer flag and token are reset before logout, and the cache-clearing
        // broadcast follows it.
        try {
            app.isTimer = false;
            app.QIAOMA_TOKEN = null;
            app.logout(true, null);
            BroadcastHelper.getInstance();
            BroadcastHelper.sendNativeBroadcast(getActivity(), "com.priberel.teacher.clearPrivateCache", null);
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    public void onMottoClick() {
        CommonUtils.launchActivity(this, SetMottoActivity.class);
    }

    public void onChangePasswordClick(){
        CommonUtils.launchActivity(this, ChangePassActivity.class);
    }

    public void onChangePhotoClick(){
        // The results come back through onActivityResult above.
        MediaHelper.ClipPhoto(this);
    }
}
