/*
 * Maps Msg objects to rows of the msg table for greenDAO. The static createTable and dropTable
 * handle the schema for DaoMaster, bindValues writes an entity into a compiled statement, and
 * readKey and both readEntity methods turn cursor rows back into objects. All of them use the same
 * column positions listed in Properties, so adding or reordering a column means changing the
 * CREATE TABLE text, the bind indices, the cursor offsets and Msg's full constructor together. The
 * key is the entity's own String id, not a SQLite rowid.
 */
package com.priberel.teacher.push.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "msg".
*/
public class MsgDao extends AbstractDao<Msg, String> {

    /**
     * The table name used in SQL; createTable and dropTable quote it as "msg".
     */
    public static final String TABLENAME = "msg";

    /**
     * Properties of entity Msg.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column index that readEntity uses, the boolean marks the
         * primary key, and the last argument is the SQL column name.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Server_id = new Property(1, Integer.class, "server_id", false, "server_id");
        public final static Property User_id = new Property(2, Integer.class, "user_id", false, "user_id");
        public final static Property Sender_id = new Property(3, Integer.class, "sender_id", false, "sender_id");
        public final static Property Type = new Property(4, String.class, "type", false, "type");
        public final static Property Content = new Property(5, String.class, "content", false, "content");
        public final static Property Sendtime = new Property(6, java.util.Date.class, "sendtime", false, "sendtime");
        public final static Property Createtime = new Property(7, java.util.Date.class, "createtime", false, "createtime");
        public final static Property Receive_status = new Property(8, Integer.class, "receive_status", false, "receive_status");
        public final static Property View_status = new Property(9, Integer.class, "view_status", false, "view_status");
        public final static Property Group_type = new Property(10, String.class, "group_type", false, "group_type");
        public final static Property Group_id = new Property(11, Integer.class, "group_id", false, "group_id");
    };


    /**
     * Builds the DAO with no session attached.
     */
    public MsgDao(DaoConfig config) {
        super(config);
    }
    
    public MsgDao(DaoConfig config, DaoSession daoSession) {
        // Session constructor; entities are cached in the session's identity scope.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Example: ifNotExists true gives CREATE TABLE IF NOT EXISTS "msg" (...), so a repeated
        // call does nothing; with false, a repeated call fails because the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"msg\" (" +
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"server_id\" INTEGER," + // 1: server_id
                "\"user_id\" INTEGER," + // 2: user_id
                "\"sender_id\" INTEGER," + // 3: sender_id
                "\"type\" TEXT," + // 4: type
                "\"content\" TEXT," + // 5: content
                "\"sendtime\" INTEGER," + // 6: sendtime
                "\"createtime\" INTEGER," + // 7: createtime
                "\"receive_status\" INTEGER," + // 8: receive_status
                "\"view_status\" INTEGER," + // 9: view_status
                "\"group_type\" TEXT," + // 10: group_type
                "\"group_id\" INTEGER);"); // 11: group_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"msg\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Msg entity) {
        // The statement is reused across entities, so the bindings are cleared first; any field
        // left unbound below is then written as NULL rather than the previous entity's value.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            // SQLite bind indices start at 1, so each index is the Properties ordinal plus one.
            stmt.bindString(1, id);
        }
 
        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            // bindLong widens the Integer to long; readEntity narrows it back with getInt.
            stmt.bindLong(2, server_id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(3, user_id);
        }
 
        Integer sender_id = entity.getSender_id();
        if (sender_id != null) {
            stmt.bindLong(4, sender_id);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(6, content);
        }
 
        java.util.Date sendtime = entity.getSendtime();
        if (sendtime != null) {
            // The Date is stored as getTime(), in milliseconds since the epoch.
            stmt.bindLong(7, sendtime.getTime());
        }
 
        java.util.Date createtime = entity.getCreatetime();
        if (createtime != null) {
            stmt.bindLong(8, createtime.getTime());
        }
 
        Integer receive_status = entity.getReceive_status();
        if (receive_status != null) {
            stmt.bindLong(9, receive_status);
        }
 
        Integer view_status = entity.getView_status();
        if (view_status != null) {
            stmt.bindLong(10, view_status);
        }
 
        String group_type = entity.getGroup_type();
        if (group_type != null) {
            stmt.bindString(11, group_type);
        }
 
        Integer group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(12, group_id);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, and it is nonzero when the
        // cursor carries other columns first.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Msg readEntity(Cursor cursor, int offset) {
        // Column offset+N feeds the Nth constructor argument; the isNull checks keep SQL NULL as a
        // null field rather than whatever getInt, getLong or getString return for it.
        Msg entity = new Msg( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // server_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // user_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // sender_id
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // content
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // sendtime
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // createtime
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // receive_status
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // view_status
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // group_type
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11) // group_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Msg entity, int offset) {
        // Overwrites every field of an existing object in place, the id included, so a cached
        // entity can be refreshed from the row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setServer_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setUser_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setSender_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setContent(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSendtime(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setCreatetime(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setReceive_status(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setView_status(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setGroup_type(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setGroup_id(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Msg entity, long rowId) {
        // rowId is ignored: the key is the id the entity already carries, not the row number
        // SQLite assigned.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Msg entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets greenDAO update rows and refresh entities in place, which Msg's setters allow.
        return true;
    }
    
}
