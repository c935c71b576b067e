/*
 * Forwards screen-on, screen-off and unlock broadcasts to one ScreenStateListener. begin stores
 * the listener and registers the inner receiver for the three actions, and unregisterListener
 * detaches it. The receiver reads the listener field on each broadcast, so a later begin swaps the
 * target.
 */
package com.priberel.teacher.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听亮屏、锁屏和解锁
 */
public class ScreenListenerHelper {
	private Context context;
	private ScreenBroadcastReceiver receiver;
	private ScreenStateListener listener;

	public ScreenListenerHelper(Context context) {
		this.context = context;
		receiver = new ScreenBroadcastReceiver();
	}

	/**
	 * 开始监听
	 */
	public void begin(ScreenStateListener listener) {
		this.listener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(receiver, filter);
	}

	/**
	 * 停止监听
	 */
	public void unregisterListener() {
		// Unregistering a receiver that is not registered throws, as before begin or on a second
		// call; that is logged and ignored.
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (listener == null) {
				return;
			}
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				listener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				listener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				listener.onUserPresent();
			}
		}
	}

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();

		void onUserPresent();
	}
}
