/*
 * Builds an intent for the given action, limits it to this app's package and broadcasts it through
 * the caller's context; the two forms differ only in how the extras are filled.
 */
package com.priberel.teacher.util;

import android.content.Context;
import android.content.Intent;

/**
 * 应用内广播。广播的内容放在"args"中，接收方用intent.getStringExtra("args")读取；
 * 多个值时按给定的键名逐个放入。
 */
public class BroadcastHelper {
	private static BroadcastHelper instance;

	public static synchronized BroadcastHelper getInstance() {
		if (instance == null) {
			instance = new BroadcastHelper();
		}
		return instance;
	}

	/**
	 * 发送广播，内容以"args"传递
	 * @param context 上下文
	 * @param action 广播名称
	 * @param args 内容，可为null
	 */
	public static void sendNativeBroadcast(Context context, String action, String args) {
		Intent intent = new Intent(action);
		// Without the package, any installed app registered for the action could receive the
		// intent.
		intent.setPackage(context.getPackageName());
		intent.putExtra("args", args);
		context.sendBroadcast(intent);
	}

	/**
	 * 发送广播，keys和values按位置一一对应
	 */
	public static void sendNativeBroadcast(Context context, String action, String[] keys, String[] values) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		// Keys and values are matched by index; values needs at least as many entries as keys, or
		// the loop throws.
		for (int i = 0; i < keys.length; i++) {
			intent.putExtra(keys[i], values[i]);
		}
		context.sendBroadcast(intent);
	}
}
