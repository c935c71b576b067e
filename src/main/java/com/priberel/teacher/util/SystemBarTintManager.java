/*
 * Tints the status bar for one activity. setStatusBarTintEnabled must come before setTintColor,
 * which does nothing while tinting is off. On API 21 and later the color goes straight to the
 * window; on API 19-20 the first enable makes the status bar translucent and lays a
 * status-bar-high view at the top of the decor view, which later calls show, hide or color.
 */
package com.priberel.teacher.util;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 状态栏着色。Android 5.0起直接设置状态栏颜色；4.4在透明状态栏下方放一个同高的色块
 */
public class SystemBarTintManager {
	private Activity activity;
	private boolean statusBarTintEnabled;
	private View statusBarTintView;

	public SystemBarTintManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 启用或停用状态栏着色
	 */
	public void setStatusBarTintEnabled(boolean enabled) {
		statusBarTintEnabled = enabled;
		// The null check keeps repeated enables from adding a second tint view.
		if (enabled && Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21 && statusBarTintView == null) {
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			ViewGroup decorView = (ViewGroup) window.getDecorView();
			statusBarTintView = new View(activity);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight());
			params.gravity = Gravity.TOP;
			statusBarTintView.setLayoutParams(params);
			decorView.addView(statusBarTintView);
		}
		if (statusBarTintView != null) {
			statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 设置着色颜色
	 */
	public void setTintColor(int color) {
		if (!statusBarTintEnabled) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(color);
		} else if (statusBarTintView != null) {
			statusBarTintView.setBackgroundColor(color);
		}
	}

	private int getStatusBarHeight() {
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// 0 when the platform has no such dimension, leaving the tint view zero high.
		return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
	}
}
