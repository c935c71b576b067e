/*
 * Thin static wrappers over MobclickAgent for custom events and page timing. Activity pages report
 * on resume and pause. Fragment pages report only while their tab is selected in the hosting
 * TaskmsgActivity, matched by Chinese tab title. Each page start and end also calls the empty
 * onPageStart and onPageEnd hooks after the agent call.
 */
package com.priberel.teacher.ui.qiaoma.helper;

import android.content.Context;

import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 友盟统计帮助类
 */
public class UmengHelper {

    public static void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        MobclickAgent.onEvent(context, eventId, label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        MobclickAgent.onEvent(context, eventId, map);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
        MobclickAgent.onEventValue(context, eventId, map, value);
    }

    /**
     * Maps the five tab titles to indexes 0 to 4; any other name stays -1 and matches no tab. The
     * context must be a TaskmsgActivity or the cast throws ClassCastException, and a null
     * tabAdapter gives false. A page counts if it is either the current tab or the now tab.
     */
    public static boolean isAllowUMENG(Context context, String name) {
        int curTab = -1;
        if (name.equals("教学")) {
            curTab = 0;
        } else if (name.equals("课程")) {
            curTab = 1;
        } else if (name.equals("共育")) {
            curTab = 2;
        } else if (name.equals("活动")) {
            curTab = 3;
        } else if (name.equals("我的")) {
            curTab = 4;
        }
        TaskmsgActivity myActivity = (TaskmsgActivity) context;
        return (myActivity.tabAdapter != null && (myActivity.tabAdapter.getCurrentTab() == curTab || myActivity.tabAdapter.getNowTab() == curTab)) ? true : false;
    }

    /**
     * Starts timing for the named page and the session for this context; onPause with the same
     * name ends both.
     */
    public static void onResume(Context context, String name) {
        MobclickAgent.onPageStart(name);
        MobclickAgent.onResume(context);
        onPageStart(context, name);
    }

    public static void onPause(Context context, String name) {
        MobclickAgent.onPageEnd(name);
        MobclickAgent.onPause(context);
        onPageEnd(context, name);
    }

    /**
     * Unlike onResume, this does not call MobclickAgent.onResume, so only page timing is reported.
     */
    public static void onFragmentResume(Context context, String name) {
        // 只统计当前选中的tab页
        if (isAllowUMENG(context, name)) {
            Utility.DebugMsg("------onFragmentResume()------" + name);
            MobclickAgent.onPageStart(name);
            onPageStart(context, name);
        }
    }

    public static void onFragmentPause(Context context, String name) {
        if (isAllowUMENG(context, name)) {
            Utility.DebugMsg("------onFragmentPause()------" + name);
            MobclickAgent.onPageEnd(name);
            onPageEnd(context, name);
        }
    }

    /**
     * 页面开始统计的扩展点,当前为空实现
     */
    public static void onPageStart(Context context, String name) {
    }

    /**
     * 页面结束统计的扩展点,当前为空实现
     */
    public static void onPageEnd(Context context, String name) {
    }
}
