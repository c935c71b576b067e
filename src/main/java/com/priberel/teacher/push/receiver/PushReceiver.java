/*
 * Receives broadcasts but does nothing with them, since its onReceive body is empty.
 */
package com.priberel.teacher.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 推送广播接收者
 * 
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
