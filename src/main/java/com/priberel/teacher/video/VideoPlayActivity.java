/*
 * Plays a single video full screen, taking its path from the intent. Reaching the end, a playback
 * error, lifting a finger on the video and both back keys all lead to goBack, which finishes with
 * a fade. onPause remembers the playback position and onResume seeks back to it before playing
 * again.
 */
package com.priberel.teacher.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;

/**
 * Plays the local video file "video_path" full screen; a tap or Back closes it.
 */
public class VideoPlayActivity extends BaseActivity {

	private VideoView videoView;
	/**
	 * Milliseconds into the video, saved in onPause.
	 */
	private int pausedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video_play);
		pageTitle = "视频播放";

		String path = getIntent().getStringExtra("video_path");
		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				goBack();
			}
		});
		// Returning true marks the error as handled, so VideoView shows no dialog of its own and
		// the screen closes after the toast.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(VideoPlayActivity.this, "视频播放失败", Toast.LENGTH_SHORT).show();
				goBack();
				return true;
			}
		});
		// Every touch is consumed, and the screen closes when the finger lifts.
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					goBack();
				}
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse(path));
		videoView.requestFocus();
		videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position is read before pausing so playback can resume from here.
		pausedPosition = videoView.getCurrentPosition();
		videoView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Zero means nothing played yet, so no seek is needed.
		if (pausedPosition > 0) {
			videoView.seekTo(pausedPosition);
		}
		videoView.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player when the screen goes away.
		videoView.stopPlayback();
	}

	private void goBack() {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
}
