/*
 * Keeps emoticon sets in a SQLite database of two tables: one row per set, and one row per
 * emoticon that points to its set through set_id. insertEmoticonSet replaces any set of the same
 * name inside one transaction. The query methods rebuild EmoticonSetBean objects, each with its
 * emoticons, in the order they were saved. One OpenHelper is shared by all calls until cleanup
 * closes it.
 */
package com.priberel.teacher.keyboard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priberel.teacher.keyboard.bean.EmoticonBean;
import com.priberel.teacher.keyboard.bean.EmoticonSetBean;

import java.util.ArrayList;

/**
 * Stores the emoticon sets (ui.chat.EmoticonsUtils seeds them) in their own database. Call
 * cleanup() when done.
 */
public class DBUtil {

	private static final String DB_NAME = "emoticons.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade instead of onCreate for a database file
	 * that already exists.
	 */
	private static final int DB_VERSION = 1;

	private static final String TABLE_SET = "emoticonset";
	private static final String TABLE_EMOTICON = "emoticons";

	private final OpenHelper helper;

	public DBUtil(Context context) {
		// Uses the application context, so the helper holds no reference to an Activity.
		helper = new OpenHelper(context.getApplicationContext());
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLite has no boolean type, so show_del_btn stores 1 for true and 0 for false.
			db.execSQL("CREATE TABLE " + TABLE_SET + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " name TEXT NOT NULL, line INTEGER, row INTEGER, icon_uri TEXT,"
					+ " item_padding INTEGER, vertical_spacing INTEGER, show_del_btn INTEGER)");
			// set_id holds the _id of a set row; no foreign key is declared, so deleteSet must
			// remove these rows itself.
			db.execSQL("CREATE TABLE " + TABLE_EMOTICON + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " set_id INTEGER NOT NULL, event_type INTEGER, icon_uri TEXT, content TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Saves the set and its emoticons in one transaction, replacing a set of the same name.
	 */
	public void insertEmoticonSet(EmoticonSetBean bean) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Deleting inside the same transaction makes the replacement all-or-nothing: if
			// anything after this throws, endTransaction rolls back and the old set stays.
			deleteSet(db, bean.getName());
			ContentValues values = new ContentValues();
			values.put("name", bean.getName());
			values.put("line", bean.getLine());
			values.put("row", bean.getRow());
			values.put("icon_uri", bean.getIconUri());
			values.put("item_padding", bean.getItemPadding());
			values.put("vertical_spacing", bean.getVerticalSpacing());
			values.put("show_del_btn", bean.isShowDelBtn() ? 1 : 0);
			long setId = db.insert(TABLE_SET, null, values);
			// A null list saves a set with no emoticons; reading it back gives an empty list, not
			// null.
			if (bean.getEmoticonList() != null) {
				for (EmoticonBean emoticon : bean.getEmoticonList()) {
					ContentValues item = new ContentValues();
					item.put("set_id", setId);
					item.put("event_type", emoticon.getEventType());
					item.put("icon_uri", emoticon.getIconUri());
					item.put("content", emoticon.getContent());
					db.insert(TABLE_EMOTICON, null, item);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void deleteSet(SQLiteDatabase db, String name) {
		// name is not unique in the schema, so every matching set id is collected and its
		// emoticons are removed.
		Cursor c = db.query(TABLE_SET, new String[] { "_id" }, "name = ?", new String[] { name }, null,
				null, null);
		try {
			while (c.moveToNext()) {
				db.delete(TABLE_EMOTICON, "set_id = ?", new String[] { String.valueOf(c.getLong(0)) });
			}
		} finally {
			c.close();
		}
		// The set rows go last, because their ids were needed to find the emoticons.
		db.delete(TABLE_SET, "name = ?", new String[] { name });
	}

	/**
	 * The sets with the given names, in the order they were saved.
	 */
	public ArrayList<EmoticonSetBean> queryEmoticonSet(String... names) {
		// Returns early because "name IN ()" is not valid SQL.
		if (names.length == 0)
			return new ArrayList<EmoticonSetBean>();
		// For three names this builds "name IN (?,?,?)", and the names are bound as arguments, so
		// they are never pasted into the SQL text.
		StringBuilder where = new StringBuilder("name IN (?");
		for (int i = 1; i < names.length; i++) {
			where.append(",?");
		}
		where.append(")");
		return querySets(where.toString(), names);
	}

	public ArrayList<EmoticonSetBean> queryAllEmoticonSet() {
		// A null selection matches every row.
		return querySets(null, null);
	}

	private ArrayList<EmoticonSetBean> querySets(String selection, String[] selectionArgs) {
		ArrayList<EmoticonSetBean> sets = new ArrayList<EmoticonSetBean>();
		SQLiteDatabase db = helper.getReadableDatabase();
		// _id is AUTOINCREMENT, so ordering by it returns the sets in the order they were saved.
		Cursor c = db.query(TABLE_SET, new String[] { "_id", "name", "line", "row", "icon_uri",
				"item_padding", "vertical_spacing", "show_del_btn" }, selection, selectionArgs, null, null,
				"_id");
		try {
			while (c.moveToNext()) {
				EmoticonSetBean set = new EmoticonSetBean(c.getString(1), c.getInt(2), c.getInt(3));
				set.setIconUri(c.getString(4));
				set.setItemPadding(c.getInt(5));
				set.setVerticalSpacing(c.getInt(6));
				// Only 1 reads as true; any other stored value reads as false.
				set.setShowDelBtn(c.getInt(7) == 1);
				// Runs one extra query per set on the same database while the set cursor is still
				// open.
				set.setEmoticonList(queryEmoticons(db, c.getLong(0)));
				sets.add(set);
			}
		} finally {
			c.close();
		}
		return sets;
	}

	private ArrayList<EmoticonBean> queryEmoticons(SQLiteDatabase db, long setId) {
		ArrayList<EmoticonBean> list = new ArrayList<EmoticonBean>();
		Cursor c = db.query(TABLE_EMOTICON, new String[] { "event_type", "icon_uri", "content" },
				"set_id = ?", new String[] { String.valueOf(setId) }, null, null, "_id");
		try {
			while (c.moveToNext()) {
				list.add(new EmoticonBean(c.getLong(0), c.getString(1), c.getString(2)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void cleanup() {
		// Closes the database the helper opened; a later insert or query opens it again through
		// the helper.
		helper.close();
	}
}
