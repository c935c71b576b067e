/*
 * Wraps the app's default SharedPreferences in static put, get and remove helpers keyed by string.
 * Each write opens a fresh editor and calls commit, which writes to disk synchronously on the
 * calling thread; its success flag is discarded.
 */
package com.priberel.teacher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 存储到sharedpreferences的方法
 */
public class ShareUtil {

	public static final void putString(Context ctx, String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * A missing key returns null here. The other getters return 0, 0L, 0f or false, so an absent
	 * key cannot be told apart from a stored default value.
	 */
	public static final String getString(Context ctx, String key) {
		SharedPreferences member = getSharedPreferences(ctx);
		return member.getString(key, null);
	}

	public static final void putInt(Context ctx, String key, int value) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static final int getInt(Context ctx, String key) {
		SharedPreferences member = getSharedPreferences(ctx);
		return member.getInt(key, 0);
	}

	public static final void putLong(Context ctx, String key, long value) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static final long getLong(Context ctx, String key) {
		SharedPreferences member = getSharedPreferences(ctx);
		return member.getLong(key, 0l);
	}

	public static final void putFloat(Context ctx, String key, float value) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public static final float getFloat(Context ctx, String key) {
		SharedPreferences member = getSharedPreferences(ctx);
		return member.getFloat(key, 0f);
	}

	public static final void putBoolean(Context ctx, String key, boolean value) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static final boolean getBoolean(Context ctx, String key) {
		SharedPreferences member = getSharedPreferences(ctx);
		return member.getBoolean(key, false);
	}

	public static final void remove(Context ctx, String key) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Each call looks up the default preferences file for the given context, so all the helpers
	 * read and write that one file.
	 */
	private static final SharedPreferences getSharedPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
}
