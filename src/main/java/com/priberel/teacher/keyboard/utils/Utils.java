package com.priberel.teacher.keyboard.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Helpers for the emoticon keyboard.
 */
public class Utils {

	private static final String PREFS_NAME = "emoticons";
	private static final String KEY_INIT_DB = "is_init_db";

	/**
	 * Whether the emoticon sets have been written to the database.
	 */
	public static boolean isInitDb(Context context) {
		// Reads the same file and key that setIsInitDb writes. It is false until the flag has been
		// written once.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_INIT_DB, false);
	}

	public static void setIsInitDb(Context context, boolean isInitDb) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_INIT_DB, isInitDb);
		// commit writes synchronously, so the flag is stored before this method returns.
		editor.commit();
	}

	/**
	 * Hides the soft keyboard of the activity that context belongs to.
	 */
	public static void closeSoftKeyboard(Context context) {
		if (!(context instanceof Activity))
			return;
		Activity activity = (Activity) context;
		View focus = activity.getCurrentFocus();
		if (focus == null)
			focus = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * Focuses the field and shows the soft keyboard for it.
	 */
	public static void openSoftKeyboard(EditText et) {
		if (et == null)
			return;
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.requestFocus();
		InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(et, 0);
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel for non-negative dp. For
		// example, 6 dp at density 2.625 gives 15.75 + 0.5 = 16.25, which becomes 16.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
