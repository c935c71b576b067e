/*
 * Answers questions about the device and its connection from system services: the active network's
 * kind and whether it is connected or validated, the carrier name, ANDROID_ID, build fields and
 * lock-screen state. The network checks read the active network through one helper, which gives
 * null when the service is missing or nothing is active.
 */
package com.priberel.teacher.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备与网络信息
 */
public class DeviceHelper {

	/**
	 * 当前网络类型："no"无网络，"wifi"，"mobile"移动网络，其它类型返回系统的类型名称（小写）
	 */
	public static String GetNetState(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return "no";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "mobile";
		}
		return info.getTypeName() == null ? "unknown" : info.getTypeName().toLowerCase();
	}

	/**
	 * 是否有已连接的网络
	 */
	public static boolean isNetworkOk(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * 当前网络能否访问互联网（连接巧码热点这类无外网的网络时为false）
	 */
	public static boolean isNetEnable(Context context) {
		if (!isNetworkOk(context)) {
			return false;
		}
		// From API 23 the system marks a network validated once it has reached the internet; older
		// releases lack this, so any connection counts as usable there.
		if (Build.VERSION.SDK_INT >= 23) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Network network = cm.getActiveNetwork();
			if (network == null) {
				return false;
			}
			NetworkCapabilities caps = cm.getNetworkCapabilities(network);
			return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		}
		return true;
	}

	/**
	 * 当前连接的网络是否为指定类型，type取ConnectivityManager.TYPE_xxx（1为wifi）
	 */
	public static boolean isWifiType(Context context, int type) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A network of the right type that is not connected still gives false.
		return info != null && info.isConnected() && info.getType() == type;
	}

	/**
	 * 运营商名称，取不到时为空串
	 */
	public static String GetOperatorName(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing telephony service gives an empty string, just like a null name.
			String name = tm == null ? null : tm.getNetworkOperatorName();
			return name == null ? "" : name;
		} catch (Exception e) {
			Utility.DebugError(e);
			return "";
		}
	}

	/**
	 * 设备标识（ANDROID_ID）
	 */
	public static String GetDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Null becomes an empty string, so callers never get null.
		return id == null ? "" : id;
	}

	public static String GetSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String GetDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String GetDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * 是否处于锁屏状态
	 */
	public static boolean isLockScreenOn(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km != null && km.inKeyguardRestrictedInputMode();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the connectivity service is missing or no network is active; every caller
		// treats both as not connected.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
