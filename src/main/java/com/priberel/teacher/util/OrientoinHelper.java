/*
 * Listens to sensor orientation in degrees and asks the Activity passed as context to switch among
 * portrait, landscape and their reverse forms, so context must be an Activity.
 */
package com.priberel.teacher.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/***
 * 
 * @Description 横竖屏方向监听器
 *
 */
public class OrientoinHelper extends OrientationEventListener {
	/**
	 * Used both to read the current configuration and to request orientation changes.
	 */
	private Context context;

	/***
	 * 重载默认构造方法
	 * @param context
	 */
	public OrientoinHelper(Context context) {
		super(context);
		this.context = context;
	}

	/***
	 * 创建方向选择器
	 * @param context
	 * @param rate
	 */
	public OrientoinHelper(Context context, int rate) {
		super(context, rate);
		this.context = context;
	}

	@Override
	public void onOrientationChanged(int ori) {
		int ot = context.getResources().getConfiguration().orientation;
		// Readings of -1 and of exactly 45, 135, 225 or 315 degrees match no branch and leave the
		// orientation unchanged; for example 270 requests landscape and 90 requests reverse
		// landscape.
		if ((ori >= 0 && ori < 45) || (ori > 315)) {
			if (ot != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && ori != 9) {
				((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else if ((ori > 225 && ori < 315)) {
			if (ot != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if ((ori > 45 && ori < 135)) {
			if (ot != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		} else if ((ori > 135 && ori < 225)) {
			if (ot != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
			{
				((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
		}
	}
	
}
