/*
 * Sets an activity's status bar to a color darkened by an alpha amount, on API 21 and later; older
 * versions are left unchanged.
 */
package com.priberel.teacher.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏颜色
 */
public class StatusBarUtil {

	/**
	 * 设置状态栏颜色（Android 5.0及以上）
	 * @param activity 需要设置的activity
	 * @param color 状态栏颜色
	 * @param statusBarAlpha 叠加的黑色透明度，0~255，0为原色
	 */
	public static void setColor(Activity activity, int color, int statusBarAlpha) {
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = activity.getWindow();
			// setStatusBarColor takes effect only with system bar backgrounds drawn and
			// translucent status off.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(calculateStatusColor(color, statusBarAlpha));
		}
	}

	private static int calculateStatusColor(int color, int alpha) {
		if (alpha == 0) {
			return color;
		}
		// Each channel is scaled by 1 - alpha/255 and rounded: alpha 102 gives 0.6, so red 200
		// becomes 120; the result is opaque whatever the input's alpha.
		float a = 1 - alpha / 255f;
		int red = (int) (Color.red(color) * a + 0.5);
		int green = (int) (Color.green(color) * a + 0.5);
		int blue = (int) (Color.blue(color) * a + 0.5);
		return 0xff << 24 | red << 16 | green << 8 | blue;
	}
}
