/*
 * Service that, on each start command, records in a static flag whether music is playing and, if
 * so, asks the audio manager for transient audio focus on the music stream, logging whether the
 * request was granted. On destroy, focus is given back only when the flag was set, using the same
 * listener that made the request. The listener reacts to no focus changes.
 */
package com.priberel.teacher.ui.webrtc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

import com.priberel.teacher.util.Utility;

public class MediaService extends Service{
	private final String TAG = MediaService.class.getSimpleName();
	private AudioManager mAudioManager;
	private MyOnAudioFocusChangeListener mListener;
	/**
	 * Static, so the value set by the latest start is the one every instance reads in onDestroy.
	 */
	private static boolean isActive;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utility.DebugMsg("----------------------------onStartCommand");
		mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		isActive = mAudioManager.isMusicActive();
		mListener = new MyOnAudioFocusChangeListener();
		if(isActive) {
			if(mAudioManager.requestAudioFocus(mListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
			    Utility.DebugMsg("----------------------------requestAudioFocus successfully.");
            }
			else{
				Utility.DebugMsg("----------------------------requestAudioFocus failed.");
			}

		}
		// Returns the superclass's default restart mode; no mode is chosen here.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(isActive){
			mAudioManager.abandonAudioFocus(mListener);
		}
		Utility.DebugMsg("----------------------------onDestroy");
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**设置焦点监听**/
	public class MyOnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener{
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	}
}
