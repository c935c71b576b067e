/*
 * Maps Qmplay_record objects to the SQLite table qmplay_record through greenDAO's AbstractDao,
 * keyed by the caller-supplied text id. createTable and dropTable manage the schema, bindValues
 * turns an entity into statement parameters for writes, and readKey and readEntity rebuild it from
 * a cursor row. The table has no boolean or date columns, so is_upload is kept as 1 or 0 and
 * update_time as milliseconds, both in INTEGER columns. Column order in createTable, Properties
 * ordinals, bind indexes (ordinal plus one) and cursor offsets must stay in step.
 */
package com.priberel.teacher.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "qmplay_record".
*/
public class Qmplay_recordDao extends AbstractDao<Qmplay_record, String> {

    public static final String TABLENAME = "qmplay_record";

    /**
     * Properties of entity Qmplay_record.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property User_id = new Property(1, Integer.class, "user_id", false, "user_id");
        public final static Property Class_id = new Property(2, Integer.class, "class_id", false, "class_id");
        public final static Property Course_id = new Property(3, Integer.class, "course_id", false, "course_id");
        public final static Property Lesson_id = new Property(4, Integer.class, "lesson_id", false, "lesson_id");
        public final static Property Max_play_percent = new Property(5, Integer.class, "max_play_percent", false, "max_play_percent");
        /**
         * Boolean in Java but INTEGER in the table; the conversion happens in bindValues and
         * readEntity.
         */
        public final static Property Is_upload = new Property(6, Boolean.class, "is_upload", false, "is_upload");
        public final static Property Update_time = new Property(7, java.util.Date.class, "update_time", false, "update_time");
    };


    public Qmplay_recordDao(DaoConfig config) {
        super(config);
    }
    
    public Qmplay_recordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the create does nothing when the table already exists. With
        // false, it fails in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"qmplay_record\" (" +
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"user_id\" INTEGER," + // 1: user_id
                "\"class_id\" INTEGER," + // 2: class_id
                "\"course_id\" INTEGER," + // 3: course_id
                "\"lesson_id\" INTEGER," + // 4: lesson_id
                "\"max_play_percent\" INTEGER," + // 5: max_play_percent
                "\"is_upload\" INTEGER," + // 6: is_upload
                "\"update_time\" INTEGER);"); // 7: update_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"qmplay_record\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Qmplay_record entity) {
        // Needed because null fields are skipped below: clearing first makes them NULL instead of
        // keeping the previous entity's values.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(2, user_id);
        }
 
        Integer class_id = entity.getClass_id();
        if (class_id != null) {
            stmt.bindLong(3, class_id);
        }
 
        Integer course_id = entity.getCourse_id();
        if (course_id != null) {
            stmt.bindLong(4, course_id);
        }
 
        Integer lesson_id = entity.getLesson_id();
        if (lesson_id != null) {
            stmt.bindLong(5, lesson_id);
        }
 
        Integer max_play_percent = entity.getMax_play_percent();
        if (max_play_percent != null) {
            stmt.bindLong(6, max_play_percent);
        }
 
        Boolean is_upload = entity.getIs_upload();
        if (is_upload != null) {
            // true is bound as 1 and false as 0. A null is skipped and so stored as NULL.
            stmt.bindLong(7, is_upload ? 1L: 0L);
        }
 
        java.util.Date update_time = entity.getUpdate_time();
        if (update_time != null) {
            // For example, a Date 2,000 ms after the epoch is stored as 2000.
            stmt.bindLong(8, update_time.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Qmplay_record readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, because the primitive cursor getters cannot
        // return null. With offset 2, id is read from column 2 and update_time from column 9.
        Qmplay_record entity = new Qmplay_record( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // user_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // class_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // course_id
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // lesson_id
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // max_play_percent
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // is_upload
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)) // update_time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Qmplay_record entity, int offset) {
        // Refills an existing entity in place. Every field is overwritten, so a NULL column resets
        // that field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUser_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setClass_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setCourse_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setLesson_id(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setMax_play_percent(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        // Any nonzero stored value reads back as true, so 1 gives true and 0 gives false. A NULL
        // column gives null rather than false.
        entity.setIs_upload(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setUpdate_time(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Qmplay_record entity, long rowId) {
        // rowId is ignored because the key is the text id the caller set, not SQLite's row id.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Qmplay_record entity) {
        // Null-safe: a null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update existing rows of this entity.
        return true;
    }
    
}
