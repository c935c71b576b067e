// Stand-in for Umeng's analytics SDK class com.umeng.analytics.MobclickAgent: a no-op (nothing is counted or sent).
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

	public enum EScenarioType {
		E_UM_NORMAL
	}

	public static void openActivityDurationTrack(boolean open) {
	}

	public static void setScenarioType(Context context, EScenarioType type) {
	}

	/**
	 * Ignored here; Umeng's SDK times each session from onResume to onPause.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
	}

	public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
	}
}
