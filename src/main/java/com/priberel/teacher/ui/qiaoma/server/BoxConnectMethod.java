/*
 * Moves the phone's Wi-Fi onto the box hotspot and hands the result to BoxService by broadcast.
 * connectBox passes straight to connectQm. connectQm records in the application object the network
 * to return to (app.EnSSID). It then starts connectQmAp when a hotspot name is stored in app.SSID,
 * or else opens QmConnetActivity for a result. connectQmAp joins the hotspot, checks the state two
 * seconds later, and schedules itself again with a larger counter until the SSID and address match
 * or the count runs out. switchNet goes back to the remembered network; the methods share state
 * only through the MeansApplication fields SSID, EnSSID and boxServerAddress.
 */
package com.priberel.teacher.ui.qiaoma.server;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.qiaoma.ui.ExtensionLessonActivity;
import com.priberel.teacher.ui.qiaoma.ui.QmConnetActivity;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DeviceHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WifiHelper;

/**
 * 盒子公共方法
 * 
 */
public class BoxConnectMethod {

	/**
	 * 连接盒子
	 * 
	 * @param context
	 * @param handler
	 * @param connectNum
	 * @param isShow
	 */
	public static void connectBox(final Context context,
			final Handler handler, final int connectNum, final boolean isShow) {
		connectQm(context, handler, connectNum, isShow);
	}

	/**
	 * 连接巧码
	 * 
	 * @param context
	 * @param handler
	 * @param connectNum
	 * @param isShow
	 */
	public static void connectQm(final Context context, final Handler handler,
			int connectNum, final boolean isShow) {
		MeansApplication app = Utility.GetApplication(context);
		// The current Wi-Fi is remembered as the network to return to. A name starting with
		// qiaoma_ is taken as the box hotspot itself, so it and an empty name leave the earlier
		// EnSSID in place.
		if (DeviceHelper.isWifiType(context, 1)) {// 判断是否连接wifi
			String ssid = WifiHelper.getWifiName(context);
			if (!TextUtils.isEmpty(ssid) && !ssid.toLowerCase().startsWith("qiaoma_")) {
				app.EnSSID=ssid;
			}
			Utility.DebugMsg("WifiNet------>"+app.EnSSID);
		} else {// 没有连接wifi
			// Without Wi-Fi the marker "unknown" is stored, and switchNet later reads it as a
			// request to turn Wi-Fi off again.
			app.EnSSID = "unknown";
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Wi-Fi has to be on before connWifi can join the hotspot; the pause is a fixed 250 ms
			// with no check that the radio is up.
			if (!wm.isWifiEnabled()) {
				wm.setWifiEnabled(true);
				Utility.DebugMsg("wifi未开启,打开...");
				try {
					Thread.sleep(250);
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
			Utility.DebugMsg("DataNet------>"+app.EnSSID);
		}
		// A stored hotspot name goes straight to joining it, with isShow forced to true. Otherwise
		// the pairing screen opens only when isShow is set and the context is one of the two
		// listed activities; any other context does nothing.
		if (!TextUtils.isEmpty(app.SSID)) {
			DialogHelper.dialogLoading(handler, context, "正在连接巧码热点...");
			connectQmAp(context, handler, connectNum, true);
		} else {
			if(isShow){
				Intent intentConnect = new Intent(context,
						QmConnetActivity.class);
				// The result returns to the calling activity under the BarScanner request code.
				if (context instanceof TaskmsgActivity) {
					((TaskmsgActivity) context).startActivityForResult(
							intentConnect,
							MediaHelper.ActivityRequestCode.BarScanner.value());
				} else if (context instanceof ExtensionLessonActivity) {
					((ExtensionLessonActivity) context).startActivityForResult(
							intentConnect,
							MediaHelper.ActivityRequestCode.BarScanner.value());
				}
			}
		}
	}

	/**
	 * 连接巧码AP
	 * 
	 * @param context
	 * @param handler
	 * @param connectNum
	 * @param isShow
	 */
	public static void connectQmAp(final Context context,
			final Handler handler, final int connectNum,
			final boolean isShow) {
		final MeansApplication app = Utility.GetApplication(context);
		// Whether the join worked is judged only by the state read in the delayed Runnable below,
		// not by connWifi itself.
		WifiHelper.connWifi(context, app.SSID, null, 0);
		Utility.DebugMsg("连接热点次数：" + connectNum);
		// Each check runs on the handler's thread 2 seconds after connWifi. Starting from 0, the
		// retry branch runs checks with counts 0 through 6, so the failure dialog comes after
		// seven checks, about 14 seconds plus connWifi time.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					String ssid = WifiHelper.getWifiName(context);
					String ipAddress = WifiHelper.getWifiServerAddress(context);
					Utility.DebugMsg("当前连接wifi名称：" + ssid);
					Utility.DebugMsg("当前连接wifi下IP地址：" + ipAddress);
					// Success needs both the hotspot SSID and the gateway address equal to the
					// boxServerAddr string resource. If ssid or ipAddress is null, the
					// NullPointerException lands in the catch, which retries the same way.
					if (ssid.equals(app.SSID)
							&& ipAddress.equals(context.getString(com.priberel.teacher.R.string.boxServerAddr))) {
						// With isShow the address is saved and BoxService is told to open its
						// socket to it. Without it an empty address is broadcast, and BoxService
						// then keeps the address it already holds.
						if(isShow){
							app.boxServerAddress=ipAddress;
							DialogHelper.dialogLoading(handler, context, "正在连接巧码盒子...");
							BroadcastHelper.sendNativeBroadcast(context, "com.priberel.teacher.connect",
									ipAddress);
						}else{
							BroadcastHelper.sendNativeBroadcast(context, "com.priberel.teacher.connect", "");
						}
					} else {
						// Once the counter passes 5 the attempts stop; with isShow false they stop
						// silently without switching networks.
						if (connectNum > 5) {
							if(isShow){
								// switchNet also closes the loading dialog one second later.
								switchNet(context, handler);
								DialogHelper.AlertDialog(context, null,
										"连接失败,请检查巧码热点是否正确");
							}
						} else {
							connectQmAp(context, handler, connectNum + 1, isShow);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// An exception retries under the same limit. With isShow it ends with the
					// dialog closed and the error shown, but without switching networks.
					if (connectNum <= 5) {
						connectQmAp(context, handler, connectNum + 1, isShow);
					} else if (isShow) {
						DialogHelper.dismissLoading();
						DialogHelper.AlertDialog(context, null, "连接失败,请检查巧码热点是否正确");
					}
				}
			}
		}, 2 * 1000);
	}
	
	/**
	 * 切换网络
	 * @param context
	 * @param handler
	 */
	public static void switchNet(final Context context,final Handler handler){
		MeansApplication app = Utility.GetApplication(context);
		String ssid =  WifiHelper.getWifiName(context);
		Utility.DebugMsg("EnSSID: "+app.EnSSID+"----ssid: "+ssid);
		// The code goes back only when a network was recorded and differs from the current one.
		// The "unknown" marker means Wi-Fi was off at the start, so Wi-Fi is turned off instead.
		if (!TextUtils.isEmpty(app.EnSSID) && !ssid.equals(app.EnSSID)) {
			try {
				if (app.EnSSID.contains("unknown")) {
					WifiHelper.closeWifi(context);
				}else{
					WifiHelper.connectHomeWiFi(context, app.EnSSID);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The switchNet broadcast goes out whether or not the network changed.
		BroadcastHelper.sendNativeBroadcast(context, "com.priberel.teacher.switchNet", "");
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				DialogHelper.dismissLoading();
			}
		}, 1000);
	}
}
