/*
 * Shows the cloud-disk home screen: the current user's avatar, storage used against the limit, and
 * tiles that open file, share and local-record screens. onCreate sets up the views and the
 * handler, then starts the avatar display and a background request for space usage. The request
 * runs on its own thread and posts its results through the handler. That handler was created on
 * the main thread, so views are only touched there. Returning from the personal or public file
 * screen with RESULT_OK repeats the space request.
 */
package com.priberel.teacher.ui.netdisc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.io.File;
import java.util.HashMap;

public class NetDiskHomeActivity extends BaseActivity {

	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on that thread.
	 */
	private Handler handler;
	private ImageView photo;
	private TextView text_space;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_new_netdisk);
		((TextView) findViewById(R.id.txt_title)).setText("云盘");

		photo = (ImageView) findViewById(R.id.photo);
		text_space = (TextView) findViewById(R.id.text_space);
		progress = (ProgressBar) findViewById(R.id.progress);

		handler = new Handler();
		showUser();
		getSpaceSize();
	}

	private void showUser() {

		final Local_user user = app.getCurrentUser(false);
		int userHeadId;

		// Fallback head: sex 0 uses online_0, and any other value uses online_1.
		if (user.getSex() == 0) {
			userHeadId = R.drawable.online_0;
		} else {
			userHeadId = R.drawable.online_1;
		}

		final int headId = userHeadId;

		// Posting defers the decoding until after onCreate returns, but it still runs on the main
		// thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A cached head image named after the user id is preferred, scaled to 96×96 and
				// rounded with radius 2. The sex-based drawable is used when that file is absent
				// or the scaled and rounded result is null.
				String headPath = FileHelper.getCacheDir("users/selfHead/")
						+ user.getUser_id() + ".timg";
				File file = new File(headPath);
				if (file.exists()) {
					Bitmap bitmap = BitmapHelper.zoomBitmap(headPath,
							96, 96, false);
					bitmap = BitmapHelper.getRoundedCornerBitmap(bitmap, 2);
					if (bitmap == null) {
						bitmap = BitmapHelper.zoomBitmap(
								getResources(), headId, 96, 96, false);
						photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(bitmap, 2));
					} else {
						photo.setImageBitmap(bitmap);
					}
				} else {
					Bitmap bitmap = BitmapHelper.zoomBitmap(
							getResources(), headId, 96, 96, false);
					photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(bitmap, 2));
				}
			}
		});
	}

	private void getSpaceSize() {
		// The request runs on a plain thread that nothing cancels. Any failure only prints a stack
		// trace and leaves the space text and bar unchanged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> jobj = ServerHelper.RequestService(
							"netdisk", "personal/getUserSize",
							ServerHelper.createArgsMap(app, true), app);
					String code = jobj.get("code").toString();
					// Code "0" means success and the sizes come from the "di" map; otherwise the
					// server's message is logged.
					if (code.equals("0")) {
						HashMap<String, Object> di = (HashMap<String, Object>) jobj
								.get("di");
						final String limit = di.get("limit").toString();
						final String used = di.get("used").toString();
						Long.parseLong(di.get("free").toString());
						final float percent = Float.parseFloat(di.get(
								"percent").toString());
						// Views are updated on the main thread. The percent is rounded, so 37.6
						// becomes 38, and the text shows used/limit exactly as the server sent
						// them.
						handler.post(new Runnable() {
							@Override
							public void run() {
								text_space.setText(used + "/" + limit);
								progress.setProgress(Math.round(percent));
							}
						});
					} else {
						Utility.DebugMsg(jobj.get("message").toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void onToolButtonClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			this.finish();
		}
	}

	public void onNetDiskClick(View v) {
		int id = v.getId();
		switch (id) {
		// Each tile maps to a title and, for local records, a type string passed on unchanged.
		case R.id.ll_share_myfile://我的共享
			onToShare("我的共享");
			break;
		case R.id.ll_share_otherfile://他人共享
			onToShare("他人共享");
			break;
		case R.id.ll_my_file://我的文件
			onToNetdisk(0, "我的文件");
			break;
		case R.id.ll_public_file://公共文件
			onToNetdisk(1, "公共文件");
			break;
		case R.id.ll_native_audio://语音
			onToRecord("语音","voice");
			break;
		case R.id.ll_native_document://文档
			onToRecord("文档","file");
			break;
		case R.id.ll_native_pic://图片
			onToRecord("图片","image");
			break;
		case R.id.ll_native_video://视频
			onToRecord("视频","video");
			break;
		}

	}

	private void onToNetdisk(int look, String title) {
		Intent i = new Intent(this, NetdiskActivity.class);
		// LOOK 0 opens the user's own files and 1 opens public files. Request code 1001 lets
		// onActivityResult refresh the space when that screen returns RESULT_OK.
		i.putExtra("LOOK", look);
		i.putExtra("TITLE", title);
		startActivityForResult(i, 1001);
	}

	private void onToShare(String title) {
		Intent i;
		// The title selects the screen: only "我的共享" opens MyShareActivity, and any other title
		// opens OtherShareActivity. The same title is also passed as the "type" extra.
		if (title.equals("我的共享")) {
			i = new Intent(this, MyShareActivity.class);
		} else {
			i = new Intent(this, OtherShareActivity.class);
		}
		i.putExtra("type", title);
		this.startActivity(i);
	}
	private void onToRecord(String title,String type){
		Intent i = new Intent(this,NetDiskFileRecordActivity.class);
		i.putExtra("title", title);
		i.putExtra("type", type);
		this.startActivity(i);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the file screen started with 1001 triggers a refresh, and only on RESULT_OK.
		if (resultCode == RESULT_OK
				&& requestCode == 1001) {
			getSpaceSize();
		}
	}
	@Override
	public void onBackKey() {
		finish();
	}
}
