/*
 * Album home screen with two tiles, personal and public, showing photo counts, cover thumbnails
 * and the user's round head image; each tile opens ShowAlbumActivity with lookAuth "0" or "1".
 * getCover runs in onCreate and again in every onResume, so the first display fetches twice: a
 * worker thread calls the "album/getCover" service, stores counts, cover codes and the head path
 * in fields, and a finally block posts the UI refresh to the main handler so the screen updates
 * even on failure. Covers load through ImageLoader from a thumbnail download URL built in
 * showUrlPicture.
 */
package com.priberel.teacher.ui.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;

//相册主页
public class AlbumActivity extends BaseActivity {
    private ImageView iv_ShowPersonPhoto;
    private ImageView iv_ShowPublicPhoto;
    private LinearLayout ll_ShowPersonPhoto;
    private LinearLayout ll_ShowPublicPhoto;
    private TextView tv_PublicCount;
    private TextView tv_PrivateCount;
    private Handler handler;
    /**
     * When non-empty, it is passed to ShowAlbumActivity as an extra whose key is this string and
     * whose value is "name".
     */
    private String order=null;
    /**
     * Counts keep their previous values when a response leaves them empty or the request fails.
     */
    private int public_count=0;
    private int private_count=0;
    private int userId;

    /**
     * Cover codes stay null until the server supplies one; null makes the refresh show the default
     * background drawable instead.
     */
    private String userCover; //用户个人封面时的Code
    private String orgCover;//部门封面时的Code
    private String userHeadPaht;//用户头像图片路径
    private ImageLoader imageLoader;
    private DisplayImageOptions userHeadImageOptions;
    private String lookAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album);

        Button btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setText("返回");
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("相册");

        handler = new Handler();
        iv_ShowPersonPhoto = (ImageView) findViewById(R.id.iv_show_personphoto);
        iv_ShowPublicPhoto = (ImageView) findViewById(R.id.iv_show_publicphoto);
        ll_ShowPersonPhoto = (LinearLayout) findViewById(R.id.ll_show_personphoto);
        ll_ShowPublicPhoto = (LinearLayout) findViewById(R.id.ll_show_publicphoto);
        tv_PrivateCount = (TextView) findViewById(R.id.tv_private_count);
        tv_PublicCount = (TextView) findViewById(R.id.tv_public_count);

        userId = app.getCurrentUser(false).getUser_id();
        // Head image: RGB_565, memory cache only, drawn through a circular displayer and stretched
        // to the view.
        userHeadImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        imageLoader = BitmapHelper.getImageLoader(this,BitmapHelper.ImageLoaderType_userHead);
        ll_ShowPersonPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(AlbumActivity.this,ShowAlbumActivity.class);

                intent.putExtra("lookAuth","0");

                if(!TextUtils.isEmpty(order)){
                    intent.putExtra(order,"name");
                }
                startActivity(intent);
            }
        });
        ll_ShowPublicPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(AlbumActivity.this,ShowAlbumActivity.class);

                intent.putExtra("lookAuth","1");

                if(!TextUtils.isEmpty(order)){
                    intent.putExtra(order,"name");
                }
                startActivity(intent);
            }
        });
        //在AlbumActivity页面,返回至上一级页面
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getCover();
    }

    @Override
    protected void onResume(){
        super.onResume();
        getCover();
    }
    public void getCover(){
        new Thread(new Runnable() {
            String error = null;
            @Override
            public void run() {

                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(AlbumActivity.this), true);
                try {
                    HashMap<String, Object> rs = ServerHelper.RequestService("minva", "album/getCover", args, Utility.GetApplication(AlbumActivity.this));
                    // Any code other than "0" counts as failure, and the fields keep their prior
                    // values; a missing count key makes toString throw, which the catch turns into
                    // the failure path.
                    if (!rs.get("code").toString().equals("0")) {
                        error = "获取封面失败";
                    } else {
                        // An empty string keeps the old count; a non-numeric value throws
                        // NumberFormatException, which the catch handles.
                        if (!rs.get("private_count").toString().isEmpty()) {
                            private_count = Integer.parseInt(rs.get("private_count").toString());
                        }
                        if (!rs.get("public_count").toString().isEmpty()) {
                            public_count = Integer.parseInt(rs.get("public_count").toString());
                        }
                        if (rs.containsKey("userCover") && rs.get("userCover")!=null) {
                            userCover = rs.get("userCover").toString();
                        }
                        if (rs.containsKey("orgCover") && rs.get("orgCover")!=null) {
                            orgCover = rs.get("orgCover").toString();
                        }
                        userHeadPaht = UserHelper.getUserHeadPath(userId, Utility.GetApplication(AlbumActivity.this), null, null);

                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "获取封面失败：" + e.getMessage();
                } finally {
                    // Running in finally means the UI refresh follows both success and exception,
                    // using whatever the fields hold at that moment.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tv_PrivateCount.setText("" + private_count);
                            tv_PublicCount.setText("" + public_count);
                                // Each cover is chosen separately, so one tile can show a server
                                // thumbnail while the other shows its default drawable.
                                if (userCover != null) {
                                    showUrlPicture(ll_ShowPersonPhoto, userCover);
                                } else {
                                    ll_ShowPersonPhoto.setBackgroundResource(R.drawable.person_photo);
                                }
                                if (orgCover != null) {
                                    showUrlPicture(ll_ShowPublicPhoto, orgCover);
                                } else {
                                    ll_ShowPublicPhoto.setBackgroundResource(R.drawable.public_background);
                                }
                                if (userHeadPaht != null) {
                                    imageLoader.displayImage(userHeadPaht, iv_ShowPersonPhoto, userHeadImageOptions);
                                }
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * The image is loaded into the image view that belongs to the layout that is passed.
     */
    public void showUrlPicture(LinearLayout linearLayout, String code) {

        app.getCurrentUser(false).getUser_id();
        ImageLoader imageLoader;
        imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_gallery);
        // Builds serverUrl + "TaskMsgDownload?thumbnail=true&fileCode=<code>&sessionId=<session>"
        // with the gallery loader; the image goes into the ImageView of the matching tile, so the
        // public layout maps to the public image and any other layout to the personal one.
        imageLoader.displayImage(app.getServerUrl() + "TaskMsgDownload" + "?thumbnail=true&fileCode=" + code +"&sessionId="+ app.getSessionId(),
                linearLayout == ll_ShowPublicPhoto ? iv_ShowPublicPhoto : iv_ShowPersonPhoto);

    }
}
