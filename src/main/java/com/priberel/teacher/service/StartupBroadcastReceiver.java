/*
 * On every broadcast delivered to it, writes the intent action to the debug log and then starts
 * the core service through ServiceHelper.
 */
package com.priberel.teacher.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priberel.teacher.util.ServiceHelper;
import com.priberel.teacher.util.Utility;

public class StartupBroadcastReceiver extends BroadcastReceiver {

	public StartupBroadcastReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Utility.DebugMsg("收到广播" + intent.getAction());
		ServiceHelper.StartCoreService(context);
	}

}
