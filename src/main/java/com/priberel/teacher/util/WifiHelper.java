/*
 * Switches the device between a box hotspot and the previously used Wi-Fi, and reads the current
 * SSID, DHCP server and a network's security type. Below API 29 it reuses or adds a saved
 * WifiConfiguration and enables it. From API 29 it files a NetworkRequest with a
 * WifiNetworkSpecifier and binds the process to the granted network, keeping the callback in the
 * static networkCallback so connectHomeWiFi or closeWifi can release it. A new request releases
 * the previous one first.
 */
package com.priberel.teacher.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

/**
 * Wifi连接（巧码盒子热点与原有wifi之间切换）。
 * 加密类型：0无密码，1 WEP，2 WPA/WPA2。
 * Android 10起应用不能再添加wifi配置，改为申请指定的wifi网络并把本进程绑定到该网络上。
 */
public class WifiHelper {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_WEP = 1;
	public static final int TYPE_WPA = 2;

	/**
	 * Shared by all calls; set by requestNetwork and cleared by releaseNetwork.
	 */
	private static ConnectivityManager.NetworkCallback networkCallback;

	/**
	 * 当前连接的wifi名称（不带引号），未连接时为空串
	 */
	public static String getWifiName(Context context) {
		WifiManager wm = getWifiManager(context);
		if (wm == null) {
			return "";
		}
		WifiInfo info = wm.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return "";
		}
		String ssid = info.getSSID();
		// The platform reports a UTF-8 SSID in double quotes, so "\"Box\"" becomes Box; the length
		// check keeps a lone quote from being cut.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * 当前wifi的DHCP服务器地址，如"192.168.43.1"
	 */
	public static String getWifiServerAddress(Context context) {
		WifiManager wm = getWifiManager(context);
		if (wm == null) {
			return "";
		}
		DhcpInfo dhcp = wm.getDhcpInfo();
		if (dhcp == null) {
			return "";
		}
		return intToIp(dhcp.serverAddress);
	}

	/**
	 * 指定wifi的加密类型，从扫描结果中查找，找不到时为0
	 */
	public static int getWifiPwdType(Context context, String ssid) {
		WifiManager wm = getWifiManager(context);
		if (wm == null || TextUtils.isEmpty(ssid)) {
			return TYPE_NONE;
		}
		List<ScanResult> results = wm.getScanResults();
		if (results != null) {
			for (ScanResult result : results) {
				if (ssid.equals(result.SSID)) {
					String cap = result.capabilities == null ? "" : result.capabilities;
					// capabilities reads like "[WPA2-PSK-CCMP][ESS]"; WPA and SAE are checked
					// before WEP, and the first scan result with this SSID decides.
					if (cap.contains("WPA") || cap.contains("SAE")) {
						return TYPE_WPA;
					} else if (cap.contains("WEP")) {
						return TYPE_WEP;
					}
					return TYPE_NONE;
				}
			}
		}
		return TYPE_NONE;
	}

	/**
	 * 连接指定的wifi
	 * @param ssid 名称
	 * @param password 密码，无密码时为null
	 * @param type 加密类型
	 */
	public static void connWifi(Context context, String ssid, String password, int type) {
		if (TextUtils.isEmpty(ssid)) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 29) {
			requestNetwork(context, ssid, password, type);
			return;
		}
		WifiManager wm = getWifiManager(context);
		if (wm == null) {
			return;
		}
		if (!wm.isWifiEnabled()) {
			wm.setWifiEnabled(true);
		}
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID and text passwords wrapped in double quotes.
		config.SSID = "\"" + ssid + "\"";
		if (type == TYPE_WEP) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			// WEP allows both open and shared-key authentication.
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else if (type == TYPE_WPA) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		// A saved entry for the SSID takes precedence, so the config built above is added only
		// when none exists.
		int netId = findConfiguredNetwork(wm, ssid);
		if (netId == -1) {
			netId = wm.addNetwork(config);
		}
		if (netId != -1) {
			// true disables the other saved networks so the device associates with this one.
			wm.enableNetwork(netId, true);
			wm.reconnect();
		}
	}

	/**
	 * 连回原来的wifi
	 */
	public static void connectHomeWiFi(Context context, String ssid) {
		if (Build.VERSION.SDK_INT >= 29) {
			// 释放盒子网络后系统会自动连回保存的wifi
			releaseNetwork(context);
			return;
		}
		WifiManager wm = getWifiManager(context);
		if (wm == null) {
			return;
		}
		int netId = findConfiguredNetwork(wm, ssid);
		if (netId != -1) {
			wm.enableNetwork(netId, true);
			wm.reconnect();
		}
	}

	/**
	 * 断开盒子热点，原先没有连接wifi时关闭wifi
	 */
	public static void closeWifi(Context context) {
		if (Build.VERSION.SDK_INT >= 29) {
			releaseNetwork(context);
			return;
		}
		WifiManager wm = getWifiManager(context);
		if (wm != null && wm.isWifiEnabled()) {
			wm.setWifiEnabled(false);
		}
	}

	private static void requestNetwork(Context context, String ssid, String password, int type) {
		if (Build.VERSION.SDK_INT < 29) {
			return;
		}
		// Drops any earlier request and process binding so only the new one is active.
		releaseNetwork(context);
		WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder().setSsid(ssid);
		// Only TYPE_WPA with a non-empty password gets a passphrase; other types leave the
		// specifier without one.
		if (type == TYPE_WPA && !TextUtils.isEmpty(password)) {
			builder.setWpa2Passphrase(password);
		}
		NetworkRequest request = new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.setNetworkSpecifier(builder.build())
				.build();
		final ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				// Routes this process's new sockets over the hotspot instead of the default
				// network.
				cm.bindProcessToNetwork(network);
			}

			@Override
			public void onLost(Network network) {
				// Falls back to the system default network once the hotspot goes away.
				cm.bindProcessToNetwork(null);
			}
		};
		cm.requestNetwork(request, networkCallback);
	}

	private static void releaseNetwork(Context context) {
		// bindProcessToNetwork exists from API 23, and without a stored callback there is nothing
		// to release.
		if (networkCallback == null || Build.VERSION.SDK_INT < 23) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			cm.bindProcessToNetwork(null);
			cm.unregisterNetworkCallback(networkCallback);
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		// Cleared even when unregistering failed, so a later call does not retry it.
		networkCallback = null;
	}

	private static int findConfiguredNetwork(WifiManager wm, String ssid) {
		List<WifiConfiguration> configs = wm.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// Saved SSIDs are stored quoted, so the plain name is wrapped before comparing.
				if (("\"" + ssid + "\"").equals(config.SSID)) {
					return config.networkId;
				}
			}
		}
		return -1;
	}

	private static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	private static String intToIp(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}
}
