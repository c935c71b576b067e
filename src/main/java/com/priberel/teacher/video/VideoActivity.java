/*
 * Records a short video while the shoot button is held, then loops it for preview and hands its
 * path and length back to the caller. Holding the button starts recording after a short delay.
 * Swiping upward marks the take for cancellation, and releasing either discards it or sends a
 * message to the handler. The handler stops and releases the recorder, checks that the file is
 * non-empty and calls viewPlay, which loops playback and stores a thumbnail on the application
 * object. Confirming returns the path and duration through setResult, while back or cancel deletes
 * the file.
 */
package com.priberel.teacher.video;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.qiaoma.helper.QiaomaHelper;
import com.priberel.teacher.ui.webrtc.MediaService;
import com.priberel.teacher.util.ServiceHelper;
import com.priberel.teacher.util.Utility;

import java.io.File;

public class VideoActivity extends BaseActivity {
	
	private RelativeLayout rl_set, rl_play;
	private ImageView img_camera;
	private Button mShootBtn;// 录制按钮
	private boolean isInsertEar;
	private boolean isBloothEar;
	private MovieRecorderView mRecorderView;// 显示视频图像的View
	/**
	 * Set by an upward drag while recording; on release it decides whether the take is deleted
	 * instead of kept.
	 */
	private boolean isCanceled = false;// 是否取消录制
	private boolean isStartRecord;// 是否开始录制
	private MyVideoView mVideoView;// 视频播放
	private String videoPath;
	/**
	 * Becomes true when the recorder's own finish listener fires, so later release and drag events
	 * are ignored until onCancelVideo or the cancel button resets it.
	 */
	private boolean isTimeArrowed = false;
	/**
	 * Press and release timestamps; their gap decides whether the press counted as too short.
	 */
	long starttime = 0;
	long endtime = 0;
	/**
	 * Y position of the press, used as the baseline for the cancel swipe.
	 */
	private float downY;
	private TextView notice, cancel;
	/**
	 * Per-user cache directory, read once in onCreate; recordings go under its "video/" subfolder.
	 */
	private String cacheDir;
	/**
	 * The recorder's time count when recording stopped, returned to the caller as the "second"
	 * extra.
	 */
	private int second;
	private MeansApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.video_record);
		
		rl_set = (RelativeLayout)findViewById(R.id.rl_set);
		rl_play = (RelativeLayout)findViewById(R.id.rl_play);
		mVideoView = (MyVideoView) findViewById(R.id.video_view);
		img_camera = (ImageView)findViewById(R.id.img_camera);
		mRecorderView = (MovieRecorderView) findViewById(R.id.movieRecorderView);
		mRecorderView.setContext(this);
		mShootBtn = (Button) findViewById(R.id.shoot_button);
		notice = (TextView) findViewById(R.id.notice);
		cancel = (TextView) findViewById(R.id.cancel);
		app = Utility.GetApplication(this);
		cacheDir = app.getCurrentUser(false).getCacheDir();
		
		mShootBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns true for every action so the button keeps receiving the move and release
				// events of the same gesture.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isStartRecord = true;
					starttime = System.currentTimeMillis();
					downY = event.getY();
					// Recording starts only after a 500 ms hold. A release clears isStartRecord,
					// so after an earlier release this runnable returns without recording.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(!isStartRecord){
								return;
							}
							notice.setVisibility(View.VISIBLE);
							cancel.setVisibility(View.GONE);
							img_camera.setVisibility(View.GONE);
							mRecorderView.record(cacheDir + "video/", 
									new MovieRecorderView.OnRecordFinishListener() {
										@Override
										public void onRecordFinish() {
											isTimeArrowed = true;
											handler.sendEmptyMessage(1);//定时处理
										}
									});
						}}, 500);
					break;

				case MotionEvent.ACTION_UP:
					endtime = System.currentTimeMillis();
					isStartRecord = false;
					// The 450 ms limit sits just below the 500 ms start delay, so such a short
					// press never began recording; e.g. press at 1000, release at 1400 gives 400,
					// which is at most 450, so only the toast shows.
					if (endtime - starttime <= 450) {
						notice.setVisibility(View.GONE);
						cancel.setVisibility(View.GONE);
						Toast.makeText(VideoActivity.this, "您录制的时间太短了!", Toast.LENGTH_SHORT).show();
					} else {
						// The limit was already reached and the handler has been messaged, so the
						// release adds nothing.
						if(isTimeArrowed){
							break;
						}
						notice.setVisibility(View.GONE);
						cancel.setVisibility(View.GONE);
						if(isCanceled){
							onCancelVideo();
						} else {
							// The take is kept only if the recorder counted more than one unit;
							// otherwise it is deleted.
							if(mRecorderView.getTimeCount() > 1){
								handler.sendEmptyMessage(1);
							} else {
								Toast.makeText(VideoActivity.this, "您录制的时间太短了", Toast.LENGTH_SHORT).show();
								onCancelVideo();
							}
						}
					}
					break;
				// 当手指移动的时候执行
				case MotionEvent.ACTION_MOVE:
					if(!isTimeArrowed && isStartRecord){
						float currentY = event.getY();
						// Two thresholds give hysteresis: e.g. press at y=500, move to 380 gives
						// 120 > 100 and marks cancel; move back to 460 gives 40 < 50 and clears
						// it; between 50 and 100 the previous state holds.
						if (downY - currentY > 100) {
							isCanceled = true;
							cancel.setVisibility(View.VISIBLE);
							notice.setVisibility(View.GONE);
						}
						if (downY - currentY < 50) {
							isCanceled = false;
							notice.setVisibility(View.VISIBLE);
							cancel.setVisibility(View.GONE);
						}
						}
					break;
				}
				return true;
			}
		});
		
		//开启服务
		ServiceHelper.startMediaService(this);
	}
	
	// 取消录制并删除录制文件
	public void onCancelVideo(){
		img_camera.setVisibility(View.VISIBLE);
		// Both flags are reset so the next press starts from a fresh state.
		isTimeArrowed = false;
		isCanceled = false;
		if(mRecorderView.getmRecordFile() != null){
			mRecorderView.getmRecordFile().delete();
		}
		mRecorderView.stopRecord();
		mRecorderView.releaseRecord();
	}
	
	//处理录制好的视频
	private void viewPlay(){
		try {
			rl_play.setVisibility(View.VISIBLE);
			rl_set.setVisibility(View.VISIBLE);
			mVideoView.setVideoURI(Uri.parse(videoPath));
			mVideoView.start();
			mVideoView.requestFocus();
			// Looping is switched on in onPrepared, and the completion listener reloads the same
			// file as a second route back to the start.
			mVideoView.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// 被用来在流文件的信息已被读取，
					//视频/音频是准备要被播放的时候被调用
					mp.start();
					mp.setLooping(true);// 循环播放
				}
			});
			mVideoView.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mVideoView.setVideoURI(Uri.parse(videoPath));
					mVideoView.start();
				}
			});
			// Returning true marks the error as handled, so the completion listener is not called
			// for it.
			mVideoView.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return true;
				}
			});

			// The thread only posts to the handler, which belongs to the main thread, so the
			// thumbnail is built on the main thread 500 ms later.
			new Thread(new Runnable() {
				@Override
				public void run() {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
									// 生成视频缩略图
									try {
										QiaomaHelper qiaomaHelper = new QiaomaHelper(VideoActivity.this);
										// Shared through the application object; the cancel button
										// clears it back to null.
										app.videoImgBase64 = qiaomaHelper.getVideoThumbnail(videoPath, false);
									} catch (Exception e) {
										e.printStackTrace();
									}
						}
					}, 500);
				}
			}).start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every message ends recording; msg.what is not checked.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			img_camera.setVisibility(View.GONE);
			// 停止录制
			mRecorderView.stopRecord();
			// 释放资源
			mRecorderView.releaseRecord();
			// 播放视频
			File file = mRecorderView.getmRecordFile();
			// The recorder is stopped and released first so the file is complete before its size
			// is checked.
			if (file.exists() && file.length() > 0) {
				videoPath = mRecorderView.getmRecordFile().getAbsolutePath();
				//获取时间
				second = mRecorderView.getTimeCount();
				viewPlay();
			} else {
				Toast.makeText(VideoActivity.this, "视频录制失败,请重新录制", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private void finishActivity(){
		mRecorderView.stop();
		File file = new File(videoPath);
		// A missing or empty file leaves the activity open with no result.
		if(!file.exists() || file.length() <= 0){
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("path", videoPath);
		intent.putExtra("second", second);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void onToolButtonClick(View v) {
		// A null view comes from the hardware back key through onKeyDown; the recording is deleted
		// before leaving.
		if (v == null || v.getId() == R.id.btn_back) {
			mRecorderView.stop();
			File file = mRecorderView.getmRecordFile();
			if(file != null){
				file.delete();
			}
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else if (v.getId() == R.id.img_camera) {
			mRecorderView.switchCamera();
		} else if (v.getId() == R.id.btn_ok) {
			finishActivity();
		} else if (v.getId() == R.id.btn_cancel) {
			// Returns to the recording state: stops the preview, hides the overlays, deletes the
			// file and clears the thumbnail.
			isTimeArrowed = false;
			mVideoView.stopPlayback();
			img_camera.setVisibility(View.VISIBLE);
			
			rl_play.setVisibility(View.GONE);
			rl_set.setVisibility(View.GONE);
			notice.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
			if(mRecorderView.getmRecordFile() != null){
				mRecorderView.getmRecordFile().delete();
			}
			app.videoImgBase64 = null;
		}
	}

	// 切换扬声器和听筒播放模式
	@Override
	public void changeAudioModel(String type, boolean bool) {
		if (type.equals("InsertEar")) {
			isInsertEar = bool;
		} else if (type.equals("BloothEar")) {
			isBloothEar = bool;
		}
	}
	
	//自带返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity through onToolButtonClick, and the event is still passed to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onToolButtonClick(null);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Stops the media service started in onCreate.
		Intent intent = new Intent(VideoActivity.this, MediaService.class);
		stopService(intent);
		super.onDestroy();
	}
}
