/*
 * Logs the action of each broadcast it receives, then asks ServiceHelper to start the core service
 * with the receiving context.
 */
package com.priberel.teacher.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priberel.teacher.util.ServiceHelper;
import com.priberel.teacher.util.Utility;

public class EventBroadcastReceiver extends BroadcastReceiver {

	
	public EventBroadcastReceiver() {
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Utility.DebugMsg("收到广播" + intent.getAction());

		ServiceHelper.StartCoreService(context);

	}

}
