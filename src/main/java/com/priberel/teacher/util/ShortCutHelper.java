/*
 * Pins and removes home-screen shortcuts keyed by their display name. From API 26 it uses
 * ShortcutManager with the name as the shortcut id; below that it sends the launcher's install and
 * uninstall broadcasts, which offer no way to query, so hasShortcut reports false there.
 */
package com.priberel.teacher.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.priberel.teacher.R;

import java.util.Collections;

/**
 * 桌面快捷方式，快捷方式以名称区分
 */
public class ShortCutHelper {
	private static final String ACTION_INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final String ACTION_UNINSTALL = "com.android.launcher.action.UNINSTALL_SHORTCUT";

	private Context context;

	public ShortCutHelper(Context context) {
		this.context = context;
	}

	/**
	 * 桌面上是否已有该名称的快捷方式。Android 8.0以下无法查询，返回false
	 */
	public boolean hasShortcut(String name) {
		if (Build.VERSION.SDK_INT >= 26) {
			ShortcutManager manager = context.getSystemService(ShortcutManager.class);
			if (manager == null) {
				return false;
			}
			for (ShortcutInfo info : manager.getPinnedShortcuts()) {
				// Matches because addShortcut uses the name as the id.
				if (info.getId().equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 添加快捷方式，点击后打开intent
	 */
	public void addShortcut(String name, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) {
			ShortcutManager manager = context.getSystemService(ShortcutManager.class);
			// Pinning needs launcher support; without it the call returns with no broadcast
			// fallback.
			if (manager == null || !manager.isRequestPinShortcutSupported()) {
				return;
			}
			ShortcutInfo info = new ShortcutInfo.Builder(context, name)
					.setShortLabel(name)
					.setIcon(Icon.createWithResource(context, R.drawable.ic_launcher))
					.setIntent(intent)
					.build();
			// This only asks the launcher; the user may still decline, and no callback intent is
			// passed to learn the outcome.
			manager.requestPinShortcut(info, null);
		} else {
			Intent shortcut = new Intent(ACTION_INSTALL);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			// Asks the launcher not to create a second shortcut with the same name.
			shortcut.putExtra("duplicate", false);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
			context.sendBroadcast(shortcut);
		}
	}

	/**
	 * 删除快捷方式。Android 8.0起已固定的快捷方式只能停用
	 */
	public void removeShortcut(String name, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) {
			ShortcutManager manager = context.getSystemService(ShortcutManager.class);
			if (manager != null) {
				// Disables by id, which is the name; the intent is used only on the broadcast
				// path.
				manager.disableShortcuts(Collections.singletonList(name));
			}
		} else {
			Intent shortcut = new Intent(ACTION_UNINSTALL);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			context.sendBroadcast(shortcut);
		}
	}
}
