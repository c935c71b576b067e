/*
 * Maps Msg_read objects to the SQLite table msg_read through greenDAO's AbstractDao, keyed by the
 * text id. createTable and dropTable manage the schema, and bindValues copies an entity into a
 * prepared statement for writes. readKey and readEntity turn a cursor row back into an entity. The
 * column order in createTable, the ordinals in Properties, the bind indexes and the cursor offsets
 * all describe the same nine columns, so a column added or moved must be changed in all four
 * places together.
 */
package com.priberel.teacher.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "msg_read".
*/
public class Msg_readDao extends AbstractDao<Msg_read, String> {

    public static final String TABLENAME = "msg_read";

    /**
     * Properties of entity Msg_read.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's ordinal: readEntity reads it at offset plus ordinal,
         * and bindValues binds it at ordinal plus one. Only Id is marked as the primary key.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Org_id = new Property(1, Integer.class, "org_id", false, "org_id");
        public final static Property User_id = new Property(2, Integer.class, "user_id", false, "user_id");
        public final static Property Msg_id = new Property(3, Integer.class, "msg_id", false, "msg_id");
        public final static Property Receiver_id = new Property(4, Integer.class, "receiver_id", false, "receiver_id");
        public final static Property Type = new Property(5, String.class, "type", false, "type");
        public final static Property Content_type = new Property(6, String.class, "content_type", false, "content_type");
        public final static Property Read_time = new Property(7, java.util.Date.class, "read_time", false, "read_time");
        public final static Property Status = new Property(8, Integer.class, "status", false, "status");
    };


    public Msg_readDao(DaoConfig config) {
        super(config);
    }
    
    public Msg_readDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "msg_read" (...),
        // so running it against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // id is TEXT PRIMARY KEY NOT NULL, so SQLite rejects a row whose id was left unbound.
        // read_time is INTEGER because dates are kept as milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "\"msg_read\" (" +
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"org_id\" INTEGER," + // 1: org_id
                "\"user_id\" INTEGER," + // 2: user_id
                "\"msg_id\" INTEGER," + // 3: msg_id
                "\"receiver_id\" INTEGER," + // 4: receiver_id
                "\"type\" TEXT," + // 5: type
                "\"content_type\" TEXT," + // 6: content_type
                "\"read_time\" INTEGER," + // 7: read_time
                "\"status\" INTEGER);"); // 8: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"msg_read\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Msg_read entity) {
        // Clears the previous entity's values first. Null fields below are skipped, so without
        // this a field that is null now would keep the old bound value instead of becoming NULL.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        Integer org_id = entity.getOrg_id();
        if (org_id != null) {
            // bindLong widens the Integer. Bind index 2 is ordinal 1 plus one, because statement
            // parameters count from 1.
            stmt.bindLong(2, org_id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(3, user_id);
        }
 
        Integer msg_id = entity.getMsg_id();
        if (msg_id != null) {
            stmt.bindLong(4, msg_id);
        }
 
        Integer receiver_id = entity.getReceiver_id();
        if (receiver_id != null) {
            stmt.bindLong(5, receiver_id);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }
 
        String content_type = entity.getContent_type();
        if (content_type != null) {
            stmt.bindString(7, content_type);
        }
 
        java.util.Date read_time = entity.getRead_time();
        if (read_time != null) {
            // Stores the date as milliseconds since the epoch; for example, a Date 1,500 ms after
            // the epoch is written as 1500. readEntity reverses this with new Date(getLong).
            stmt.bindLong(8, read_time.getTime());
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(9, status);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the id column at the entity's start offset, so a key can be taken without
        // building the entity.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Msg_read readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull before it is read, because the primitive cursor
        // getters cannot return null. With offset 3, id is read from column 3 and status from
        // column 11.
        Msg_read entity = new Msg_read( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // org_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // user_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // msg_id
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // receiver_id
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // content_type
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // read_time
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8) // status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Msg_read entity, int offset) {
        // Overwrites every field of the given entity in place, setting null wherever the column is
        // NULL, so no value from its earlier state survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setOrg_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setUser_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setMsg_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setReceiver_id(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setContent_type(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRead_time(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Msg_read entity, long rowId) {
        // Ignores rowId because the key is the caller's text id, not SQLite's row id, so the
        // entity's own id is returned as its key after insertion.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Msg_read entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that stored entities of this type may be updated in
        // place.
        return true;
    }
    
}
