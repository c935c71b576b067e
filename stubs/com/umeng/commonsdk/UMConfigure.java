// Stand-in for Umeng's common SDK class com.umeng.commonsdk.UMConfigure: a no-op (nothing is set up or sent).
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

	public static final int DEVICE_TYPE_PHONE = 1;

	public static void setLogEnabled(boolean enabled) {
	}

	public static void init(Context context, int deviceType, String pushSecret) {
	}
}
