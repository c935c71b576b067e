/*
 * Builds the cloud-disk tab: it shows the current user's head image, fetches and displays storage
 * use, and routes taps on its entries to the file, share and local-record screens. onCreateView
 * takes the context from the inflated view, creates the handler and starts both the head display
 * and the space request. The space request runs on a background thread and posts its result
 * through the handler; it is repeated when the file browser returns RESULT_OK. The host is cast to
 * TaskmsgActivity when the tab is selected or handles back.
 */
package com.priberel.teacher.ui.netdisc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.ui.BaseTabFragment;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetDiskNewTabFragment extends BaseTabFragment {
    private ImageView photo;
    private TextView text_space;
    private ProgressBar progress;
    private RelativeLayout rl_titlebar;
    private Handler handler;

    public NetDiskNewTabFragment(){
        // This title is passed to the host activity by onSelect.
        title = "云盘";
    }

    public static NetDiskNewTabFragment newInstance(Context context)
    {
        final NetDiskNewTabFragment NetDiskTabFragment = new NetDiskNewTabFragment();
        // Replaced in onCreateView by the inflated view's context.
        NetDiskTabFragment.context = context;
        return NetDiskTabFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_netdisk, null);
        context =  view.getContext();
        photo = (ImageView) view.findViewById(R.id.photo);
        text_space = (TextView) view.findViewById(R.id.text_space);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        rl_titlebar = (RelativeLayout) view.findViewById(R.id.rl_titlebar);
        // The tab's own title bar is hidden; onSelect shows the title in the host's bar instead.
        rl_titlebar.setVisibility(View.GONE);
        handler = new Handler();
        showUser();
        getSpaceSize();
        return view;
    }


    /**
     * Chooses a default drawable from the user's sex, 0 selecting online_0 and any other value
     * online_1, then shows a cached head file instead when one exists.
     */
    private void showUser(){
        final Local_user user = getApp(context).getCurrentUser(false);
        //头像
        final int headPhoto;
        if(user.getSex().intValue()==0)
            headPhoto = R.drawable.online_0;
        else
            headPhoto = R.drawable.online_1;

        //showHead
        handler.post(new Runnable() {
            @Override
            public void run() {
                String selfHeadPath=FileHelper.getCacheDir("users/selfHead/");
                // The cached head is a file named by the user id with a .timg ending under
                // users/selfHead/.
                String path = selfHeadPath + user.getUser_id() + ".timg";
                File file = new File(path);
                if(file.exists()){
                    // Scaled to 96 by 96 and given rounded corners of radius 2; a null result
                    // falls back to the default drawable.
                    Bitmap bundleBm = BitmapHelper.zoomBitmap(path, 96, 96, false);
                    bundleBm = BitmapHelper.getRoundedCornerBitmap(bundleBm, 2.0f);
                    if(bundleBm==null){
                        bundleBm = BitmapHelper.zoomBitmap(context.getResources(), headPhoto, 96, 96, false);
                        bundleBm = BitmapHelper.getRoundedCornerBitmap(bundleBm, 2.0f);
                        photo.setImageBitmap(bundleBm);
                    }else{
                        photo.setImageBitmap(bundleBm);
                    }
                }else{
                    Bitmap bm = BitmapHelper.zoomBitmap(context.getResources(), headPhoto, 96, 96, false);
                    bm = BitmapHelper.getRoundedCornerBitmap(bm, 2.0f);
                    photo.setImageBitmap(bm);
                }
            }
        });
    }

    //获得云盘空间大小
    private void getSpaceSize(){
        // Requests personal/getUserSize on a new thread; only the UI update is posted to the
        // handler, and errors are only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    HashMap<String,Object> map= ServerHelper.RequestService("netdisk", "personal/getUserSize", ServerHelper.createArgsMap(getApp(context), true), getApp(context));
                    String code=map.get("code").toString();
                    if (code.equals("0")){
                        HashMap<String,Object> data=(HashMap<String, Object>) map.get("di");
                        final String limit = data.get("limit").toString();
                        final String used = data.get("used").toString();
                        long free = Long.parseLong(data.get("free").toString());
                        // percent is parsed as a float and drawn directly as the bar's progress
                        // value.
                        final float percent = Float.parseFloat(data.get("percent").toString());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                text_space.setText(used + "/" + limit);
                                int per =0 ;
                                // Values below 0.5 show 0, others round to the nearest int;
                                // example: 42.6 gives 43, 0.4 gives 0.
                                if(percent>=0.5)
                                    per = Math.round(percent);
                                progress.setProgress(per);
                            }
                        });

                    }else{
                        // A response without a message makes toString throw, which the catch below
                        // prints.
                        Utility.DebugMsg(map.get("message").toString());
                        return;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void onNetDiskClick(View view){
        // Ids not listed here are ignored.
        switch (view.getId()){
            case R.id.ll_my_file:
                onToNetdisk(0,"我的文件");
                break;
            case R.id.ll_public_file:
                onToNetdisk(1,"公共文件");
                break;
            case R.id.ll_native_pic:
                onToRecord("图片", "image");
                break;
            case R.id.ll_native_audio:
                onToRecord("语音", "voice");
                break;
            case R.id.ll_native_video:
                onToRecord("视频","video");
                break;
            case R.id.ll_native_document:
                onToRecord("文档","file");
                break;
            case R.id.ll_share_myfile:
                onToShare("我的共享");
                break;
            case R.id.ll_share_otherfile:
                onToShare("他人共享");
                break;
        }
    }

    private void onToNetdisk(int look, String title){
        Intent intent = new Intent(context,NetdiskActivity.class);
        // LOOK 0 shows personal files and 1 public files; request code 1001 lets onActivityResult
        // recognize this launch.
        intent.putExtra("LOOK",look);
        intent.putExtra("TITLE",title);
        startActivityForResult(intent, 1001);
    }

    private void onToShare(String title){
        Intent intent;
        // Any title other than the my-share label opens the other-share screen; the title also
        // travels as the type extra.
        if(title.equals("我的共享")){
            intent = new Intent(context,MyShareActivity.class);
        }else{
            intent = new Intent(context,OtherShareActivity.class);
        }
        intent.putExtra("type",title);
        startActivity(intent);
    }

    private void onToRecord(String title,String type){
        // type is one of image, voice, video or file, with title as the screen caption.
        Intent intent = new Intent(context,NetDiskFileRecordActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("type",type);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity act = (Activity) context;
        // Storage use is fetched again only when the screen opened with 1001 ends with RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            getSpaceSize();
        }
    }

    public BroadcastReceiver netdiskReceiver=null;

    @Override
    public void onSelect() {
        // An empty item list is handed to the host's more menu for this tab.
        ArrayList<Map<String, Object>> menuItems=new ArrayList<Map<String, Object>>();
        ((TaskmsgActivity) context).createMoreMenu(menuItems);
        ((TaskmsgActivity) context).changeTitle(this.title);
    }

    /**
     * Back on this tab is passed to the host activity's own back handling.
     */
    @Override
    public void onBackKey(int position) {
        ((TaskmsgActivity) context).onBackKey();
    }

}
