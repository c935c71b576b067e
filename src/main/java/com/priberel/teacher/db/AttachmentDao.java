/*
 * Maps Attachment objects to rows of the SQLite table "attachment" for greenDAO, which calls these
 * methods itself during inserts, updates, loads and refreshes. The Properties ordinals, the column
 * order in createTable, the 1-based bind indexes in bindValues and the cursor offsets in both
 * readEntity methods must stay in step: a field at ordinal n is bound at index n+1 and read from
 * column offset+n. The primary key is a text id supplied on the entity, not a SQLite row id, so
 * keys always come from the entity itself.
 */
package com.priberel.teacher.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "attachment".
*/
public class AttachmentDao extends AbstractDao<Attachment, String> {

    public static final String TABLENAME = "attachment";

    /**
     * Properties of entity Attachment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name; Id is
         * the only one flagged as key, and each ordinal is that column's position in the row.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property User_id = new Property(1, Integer.class, "user_id", false, "user_id");
        public final static Property Org_id = new Property(2, Integer.class, "org_id", false, "org_id");
        public final static Property Server_id = new Property(3, Integer.class, "server_id", false, "server_id");
        public final static Property App_code = new Property(4, String.class, "app_code", false, "app_code");
        public final static Property Record_id = new Property(5, Integer.class, "record_id", false, "record_id");
        public final static Property File_path = new Property(6, String.class, "file_path", false, "file_path");
        public final static Property File_size = new Property(7, Integer.class, "file_size", false, "file_size");
        public final static Property File_transferred_size = new Property(8, Integer.class, "file_transferred_size", false, "file_transferred_size");
        public final static Property Transfer_status = new Property(9, Integer.class, "transfer_status", false, "transfer_status");
        public final static Property Uploader_id = new Property(10, Integer.class, "uploader_id", false, "uploader_id");
        /**
         * Stored in an INTEGER column as milliseconds since the epoch, converted on write and on
         * read below.
         */
        public final static Property Upload_time = new Property(11, java.util.Date.class, "upload_time", false, "upload_time");
    };


    /**
     * Builds a DAO without a session; DaoSession uses the two-argument form.
     */
    public AttachmentDao(DaoConfig config) {
        super(config);
    }
    
    public AttachmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left as it is; with false SQLite raises an
        // error if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Property ordinals, since both readEntity methods read
        // by position. The id column is NOT NULL, so an entity with a null id cannot be inserted.
        db.execSQL("CREATE TABLE " + constraint + "\"attachment\" (" +
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"user_id\" INTEGER," + // 1: user_id
                "\"org_id\" INTEGER," + // 2: org_id
                "\"server_id\" INTEGER," + // 3: server_id
                "\"app_code\" TEXT," + // 4: app_code
                "\"record_id\" INTEGER," + // 5: record_id
                "\"file_path\" TEXT," + // 6: file_path
                "\"file_size\" INTEGER," + // 7: file_size
                "\"file_transferred_size\" INTEGER," + // 8: file_transferred_size
                "\"transfer_status\" INTEGER," + // 9: transfer_status
                "\"uploader_id\" INTEGER," + // 10: uploader_id
                "\"upload_time\" INTEGER);"); // 11: upload_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is false, dropping a table that does not exist raises an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"attachment\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Attachment entity) {
        // The compiled statement is reused across entities, so earlier values are cleared first;
        // any field left unbound below is then written as NULL.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, one above the Property ordinal, so id (ordinal 0) goes to
            // index 1.
            stmt.bindString(1, id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(2, user_id);
        }
 
        Integer org_id = entity.getOrg_id();
        if (org_id != null) {
            stmt.bindLong(3, org_id);
        }
 
        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            stmt.bindLong(4, server_id);
        }
 
        String app_code = entity.getApp_code();
        if (app_code != null) {
            stmt.bindString(5, app_code);
        }
 
        Integer record_id = entity.getRecord_id();
        if (record_id != null) {
            stmt.bindLong(6, record_id);
        }
 
        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(7, file_path);
        }
 
        Integer file_size = entity.getFile_size();
        if (file_size != null) {
            // Example: file_size has ordinal 7, is bound at index 8 and read back from cursor
            // column offset + 7.
            stmt.bindLong(8, file_size);
        }
 
        Integer file_transferred_size = entity.getFile_transferred_size();
        if (file_transferred_size != null) {
            stmt.bindLong(9, file_transferred_size);
        }
 
        Integer transfer_status = entity.getTransfer_status();
        if (transfer_status != null) {
            stmt.bindLong(10, transfer_status);
        }
 
        Integer uploader_id = entity.getUploader_id();
        if (uploader_id != null) {
            stmt.bindLong(11, uploader_id);
        }
 
        java.util.Date upload_time = entity.getUpload_time();
        if (upload_time != null) {
            // Stored as epoch milliseconds; readEntity rebuilds it with new Date(getLong(...)), so
            // the value round-trips to the millisecond.
            stmt.bindLong(12, upload_time.getTime());
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is the index of this table's first column in the cursor, so rows that carry other
        // columns first can still be read; a NULL id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Attachment readEntity(Cursor cursor, int offset) {
        // Constructor arguments are in ordinal order; each NULL column becomes a null field rather
        // than 0, which is why every read checks isNull first.
        Attachment entity = new Attachment(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // user_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // org_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // server_id
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // app_code
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // record_id
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // file_path
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // file_size
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // file_transferred_size
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // transfer_status
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // uploader_id
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)) // upload_time
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Attachment entity, int offset) {
        // Refills an existing instance in place using the same column positions as the constructor
        // form, so all twelve fields are overwritten, with nulls where columns are NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUser_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setOrg_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setServer_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setApp_code(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRecord_id(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setFile_path(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFile_size(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setFile_transferred_size(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setTransfer_status(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setUploader_id(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setUpload_time(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
     }
    
    @Override
    protected String updateKeyAfterInsert(Attachment entity, long rowId) {
        // The key is the entity's own text id, so the SQLite row id produced by the insert is
        // ignored.
        return entity.getId();
    }
    
    @Override
    public String getKey(Attachment entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // Tells greenDAO it may act on the entity after insert, such as taking its key from
        // updateKeyAfterInsert.
        return true;
    }
    
}
