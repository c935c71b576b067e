/*
 * Maps Notice objects to the single-column SQLite table notice through greenDAO's AbstractDao,
 * keyed by the text id. Writes go through bindValues, and reads go through readKey and readEntity.
 * Because id is the only column, the key and the whole entity are read from the same cursor
 * column.
 */
package com.priberel.teacher.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "notice".
*/
public class NoticeDao extends AbstractDao<Notice, String> {

    public static final String TABLENAME = "notice";

    /**
     * Properties of entity Notice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "id");
    };


    public NoticeDao(DaoConfig config) {
        super(config);
    }
    
    public NoticeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // id is TEXT PRIMARY KEY NOT NULL, so inserting a Notice whose id is null leaves parameter
        // 1 as NULL and SQLite rejects the row.
        db.execSQL("CREATE TABLE " + constraint + "\"notice\" (" +
                "\"id\" TEXT PRIMARY KEY NOT NULL );"); // 0: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"notice\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Notice entity) {
        // Clears earlier bindings so a null id is written as NULL rather than as the previous
        // entity's id.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Notice readEntity(Cursor cursor, int offset) {
        // With offset 2, the id is read from cursor column 2. A NULL column gives a Notice with a
        // null id.
        Notice entity = new Notice( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0) // id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Notice entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Notice entity, long rowId) {
        // Returns the caller-supplied id and ignores rowId, since the key is text rather than
        // SQLite's row id.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Notice entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update stored notices.
        return true;
    }
    
}
