package com.priberel.teacher.ui.qiaoma.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.qiaoma.server.MsgUtil;

/**
 * Link-mic (连麦) screen shown while the teacher talks with the live host through the box. It is
 * started with the room ("ROOM_ID", "ROOM_TOKEN", "USER_ID") and the live stream ("LIVE_URL");
 * joining the room's audio (Qiniu RTC) is not done here. The microphone can be muted; hanging up
 * tells the box to stop the link-mic for "LIVE_URL" and returns RESULT_OK, after which the
 * course tab is back in live mode.
 */
public class RoomActivity extends BaseActivity {

	private String liveUrl;
	private ImageView iv_mute;
	private AudioManager audioManager;
	private boolean muted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the link-mic lasts. The flag ends with the window.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_qm_room);
		pageTitle = "连麦";

		// Kept for hangup, which has to name the same stream when telling the box to stop.
		liveUrl = getIntent().getStringExtra("LIVE_URL");

		((TextView) findViewById(R.id.tv_room)).setText("正在与主播连麦");
		iv_mute = (ImageView) findViewById(R.id.iv_mute);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	public void onMuteClick(View view) {
		muted = !muted;
		// Microphone mute is device-wide, not limited to this screen, so onDestroy undoes it.
		audioManager.setMicrophoneMute(muted);
		iv_mute.setImageResource(muted ? R.drawable.mute_sel : R.drawable.mute);
	}

	public void onHangupClick(View view) {
		hangup();
	}

	private void hangup() {
		// Tells the box before reporting RESULT_OK, so the caller only returns to live mode once
		// the stop is sent.
		MsgUtil.boxlm(this, "stop", app.getCurrentUser(false).getName(), liveUrl);
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onBackKey() {
		// Every way out hangs up, so leaving this screen always tells the box to stop.
		hangup();
	}

	@Override
	public void onBackPressed() {
		hangup();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unmutes only when this screen muted it. Otherwise the mute would outlive the screen.
		if (muted) {
			audioManager.setMicrophoneMute(false);
		}
	}
}
