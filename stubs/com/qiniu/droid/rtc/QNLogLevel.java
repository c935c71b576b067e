// Stand-in for the Qiniu RTC SDK's com.qiniu.droid.rtc.QNLogLevel (no registry serves that SDK).
package com.qiniu.droid.rtc;

public enum QNLogLevel {
	INFO
}
