/*
 * Opens the app's two local databases and upgrades the schema of the main one. getSession and
 * getPushSession each keep one static SQLiteDatabase, reopen it only when it is null or closed,
 * and wrap it in a new DaoMaster session on every call. executeSql runs raw SQL through
 * getSession. updateDataBase reads the stored data version from the Local_setting table, then runs
 * each SQL batch in versionMap whose version is newer, using compareVersion to order versions and
 * recording each version as its batch finishes.
 */
package com.priberel.teacher.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.db.DaoMaster;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.Local_setting;
import com.priberel.teacher.db.Local_settingDao;

import java.util.LinkedHashMap;
import java.util.List;

public class DBHelper {
	/**
	 * Shared by all getSession calls in this process; a DevOpenHelper is built on each call but
	 * only opens the file when this handle is null or closed.
	 */
	private static SQLiteDatabase db = null;
	/**
	 * Separate handle for the push database, so it never shares a connection with db.
	 */
	private static SQLiteDatabase pushDb = null;
	public static DaoSession getSession(Context context,boolean isStud) {
		DaoSession daoSession = null;
		try {
			DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
					context, "TaskMsgDB", null);
			if(DBHelper.db == null || DBHelper.db.isOpen()==false)
			{
				DBHelper.db = helper.getWritableDatabase();
			}
			DaoMaster daoMaster = new DaoMaster(DBHelper.db);
			daoSession = daoMaster.newSession();
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
		// Null when opening fails, so callers must cope with a null session; in executeSql the
		// resulting exception is caught and logged.
		return daoSession;
	}
	/**
	 * Returns null when called outside the "com.priberel.teacher:push" process, so the push
	 * database is opened only there.
	 */
	public static com.priberel.teacher.push.db.DaoSession getPushSession(Context context,boolean isStud) {
		com.priberel.teacher.push.db.DaoSession daoSession = null;
		String procName = MeansApplication.getCurrentProgressName(context);
		if (procName.equals("com.priberel.teacher:push") == false) {
			Utility.DebugMsg("只能在推送线程中使用该库");
			return null;
		}
		try {
			com.priberel.teacher.push.db.DaoMaster.DevOpenHelper helper = new com.priberel.teacher.push.db.DaoMaster.DevOpenHelper(
					context, "TaskMsgPushDB", null);
			if(DBHelper.pushDb == null || DBHelper.pushDb.isOpen()==false)
			{
				DBHelper.pushDb = helper.getWritableDatabase();
			}
			com.priberel.teacher.push.db.DaoMaster daoMaster = new com.priberel.teacher.push.db.DaoMaster(DBHelper.pushDb);
			daoSession = daoMaster.newSession();
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
		return daoSession;
	}

	public static void executeSql(Context context, String sql, Object[] bindArgs) {
		try {
			DaoSession session = DBHelper.getSession(context, true);
			// With bindArgs the statement's ? placeholders are filled from the array; with null
			// the SQL is executed as written.
			if (bindArgs != null)
				session.getDatabase().execSQL(sql, bindArgs);
			else
				session.getDatabase().execSQL(sql);
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}

	}

	/**
	 * Maps a data version to the SQL statements that bring the schema up to it. updateDataBase
	 * walks the keys in insertion order and advances the stored version after each batch, so
	 * entries must be added in ascending version order or an older key added later is skipped.
	 */
	static LinkedHashMap<String, String[]> versionMap = new LinkedHashMap<String, String[]>();
	/**
	 * IF NOT EXISTS lets this statement run again without error when the table is already there.
	 */
	private static final String UPDATE_1_0_002_1 = "CREATE TABLE IF NOT EXISTS `qmplay_record` (`user_id` INT, `class_id` INT, `course_id` INT, `lesson_id` INT, `max_play_percent` INT, `is_upload` INT, `update_time` INT, `id` TEXT PRIMARY KEY);";

	static {
		versionMap.put("1.0.002", new String[] { DBHelper.UPDATE_1_0_002_1});
	}

	/**
	 * Returns 1, -1 or 0, comparing dot-separated numeric parts left to right; every part must
	 * parse as an int. Example: 1.0.002 against 1.0.001 first differs at the third part, 2 - 1 =
	 * 1, so the result is 1.
	 */
	public static int compareVersion(String a, String b) {
		int result = 0;
		int temp = 0;
		if (a.equals(b)) {
			result = 0;
		} else {
			String[] arr1 = a.split("\\.");
			String[] arr2 = b.split("\\.");
			int i = 0;
			for (i = 0; i < Math.min(arr1.length, arr2.length); i++) {
				temp = Integer.parseInt(arr1[i]) - Integer.parseInt(arr2[i]);
				if (temp != 0) {
					break;
				}
			}
			if (temp != 0) {
				result = temp > 0 ? 1 : -1;
			} else {
				// When all shared parts match, the longer version is greater only if one of its
				// extra parts is non-zero: 1.0 against 1.0.0 gives 0, and 1.0 against 1.0.1 gives
				// -1.
				boolean gt = false;
				boolean lt = false;
				for (int j = i; j < arr1.length; j++) {
					if (Integer.parseInt(arr1[j]) > 0) {
						gt = true;
						break;
					}
				}
				for (int j = i; j < arr2.length; j++) {
					if (Integer.parseInt(arr2[j]) > 0) {
						lt = true;
						break;
					}
				}
				if (gt == true && lt == false) {
					result = 1;
				} else if (gt == false && lt == true) {
					result = -1;
				}
			}
		}
		return result;
	}


	
	public static boolean updateDataBase(Context context) {
		try {
			DaoSession session = DBHelper.getSession(context, true);
			Local_settingDao local_settingDao = session.getLocal_settingDao();
			// Written as the version when no record exists yet; it is also the lowest stored
			// version that still allows an upgrade.
			String currentVersion = "1.0.001";
			List<Local_setting> list = local_settingDao.queryBuilder().where(Local_settingDao.Properties.Code.eq("currentDataVersion")).list();
			Local_setting local_set = null;
			if(list.size()>0)
			{
				local_set = list.get(0);
				Utility.DebugMsg("当前数据库版本为"+local_set.getValue());
			}
			else
			{
				local_set = new Local_setting();
				local_set.setSort("application");
				local_set.setName("当前数据版本");
				local_set.setCode("currentDataVersion");
				local_set.setValue(currentVersion);
				local_set.setId(Utility.GetGUID());
				local_settingDao.insert(local_set);
				Utility.DebugMsg("无数据库版本记录，默认为"+currentVersion);
			}
			// A stored version below the baseline skips all upgrades and returns false.
			if(DBHelper.compareVersion(currentVersion, local_set.getValue()) == 1)
			{
				//比当前版本旧，不执行
				return false;
			}
			else
			{
				for (String version : DBHelper.versionMap.keySet()) {
					Utility.DebugMsg("对比版本"+version);
					// local_set's value moves forward after each batch, so each later key is
					// compared with the version just applied.
					if(DBHelper.compareVersion(version, local_set.getValue()) == 1)
					{
						Utility.DebugMsg("准备升级到"+version+"版本");
						String[] sqls = DBHelper.versionMap.get(version);
						for (String sql : sqls) {
							try
							{
								session.getDatabase().execSQL(sql);
							}
							catch(Exception ex)
							{
								// Only a duplicate-column error is tolerated, such as when a
								// column being added already exists; any other error abandons the
								// remaining batches before the current version is recorded.
								if(ex.getMessage().contains("duplicate column name")==false)
								{
									throw ex;
								}
								else
								{
									Utility.DebugMsg("忽略错误："+ex.getMessage());
								}
							}
						}
						Utility.DebugMsg("升级到"+version+"版本成功");
						local_set.setValue(version);
						local_settingDao.update(local_set);
					}
				}
			}

			return true;
		} catch (Exception ex) {
			// Any failure, including a rethrown SQL error, is logged, and the method still returns
			// true.
			Utility.DebugError(ex);
		}
		return true;
	}

}
