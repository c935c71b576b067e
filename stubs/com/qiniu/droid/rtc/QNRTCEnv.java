// Stand-in for the Qiniu RTC SDK's com.qiniu.droid.rtc.QNRTCEnv (no registry serves that SDK): a no-op.
package com.qiniu.droid.rtc;

import android.content.Context;

public class QNRTCEnv {

	public static void setLogLevel(QNLogLevel level) {
	}

	public static void init(Context context) {
	}

	public static void setLogFileEnabled(boolean enabled) {
	}
}
