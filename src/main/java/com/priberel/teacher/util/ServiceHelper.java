/*
 * Starts or stops the app's background services only after checking whether they are already
 * running. isServiceWork fetches up to 40 running services from ActivityManager and compares each
 * class name exactly against the given string. Each start or stop method passes a hard-coded fully
 * qualified name, which must match the class it then targets for the check to mean anything.
 */
package com.priberel.teacher.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.priberel.teacher.push.CoreService;
import com.priberel.teacher.ui.qiaoma.server.BoxService;
import com.priberel.teacher.ui.webrtc.FloatService;
import com.priberel.teacher.ui.webrtc.MediaService;

import java.util.List;

/**
 * 服务相关
 */
public class ServiceHelper 
{
	/**
	 * 开启消息推送 主服务
	 */
	public static void StartCoreService(Context context)
	{
		// When CoreService is not found, both CoreService and BoxService are started; BoxService's
		// own running state is not checked.
		if(!isServiceWork(context, "com.priberel.teacher.push.CoreService"))
		{
			Utility.DebugMsg("CoreService未启动");
			
			Intent i = new Intent(context.getApplicationContext(), CoreService.class);
		  	context.getApplicationContext().startService(i);
		  	context.startService(new Intent(context, BoxService.class));
		}
	}
	/**
	 * 关闭浮窗服务
	 * @param context
	 */
	public static void stopFloatService(Context context)
	{
		boolean isFloatServiceRunning = isServiceWork(context, "com.priberel.teacher.ui.webrtc.FloatService");
		if (isFloatServiceRunning)
		{
			Intent intent = new Intent(context.getApplicationContext(), FloatService.class);
			context.getApplicationContext().stopService(intent);
		}
	}
	/**
	 * 开启媒体管理服务
	 */
	public static void startMediaService(Context context)
	{
		if (!isServiceWork(context, "com.priberel.teacher.ui.webrtc.MediaService"))
		{
			Intent intent = new Intent(context.getApplicationContext(), MediaService.class);
			context.getApplicationContext().startService(intent);
		}
	}
	
	/** 判断服务是否开启 */
    public static boolean isServiceWork(Context context, String serviceName)
    {
        boolean isWork = false;
        ActivityManager myAM = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 40 entries are scanned, so a running service beyond that limit reads as
        // not running.
        List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(40);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName().toString();
            if (mName.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }
}
