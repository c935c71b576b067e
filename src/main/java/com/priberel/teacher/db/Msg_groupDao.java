/*
 * Maps Msg_group objects to and from rows of the SQLite table "msg_group" through the greenDAO
 * AbstractDao base class, which calls the overridden methods here when it inserts, updates, loads
 * and refreshes entities. The 24 columns share one fixed order across the Properties ordinals, the
 * CREATE TABLE statement, the statement parameter indexes in bindValues (ordinal plus one) and the
 * cursor offsets in both readEntity methods. Adding, removing or reordering a column means
 * changing all four places together. Every column except id may be NULL. Dates are stored as epoch
 * milliseconds in INTEGER columns. The key is the entity's own string id rather than the SQLite
 * rowid.
 */
package com.priberel.teacher.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "msg_group".
*/
public class Msg_groupDao extends AbstractDao<Msg_group, String> {

    /**
     * The same table name is also written out as a literal inside createTable and dropTable, so
     * renaming the table means changing all three.
     */
    public static final String TABLENAME = "msg_group";

    /**
     * Properties of entity Msg_group.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The fourth argument is true only here, which marks id as the primary key. Each
         * Property's first argument is its column position, which equals the cursor offset read in
         * readEntity and is one less than the parameter index bound in bindValues.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Server_id = new Property(1, Integer.class, "server_id", false, "server_id");
        public final static Property Org_id = new Property(2, Integer.class, "org_id", false, "org_id");
        public final static Property User_id = new Property(3, Integer.class, "user_id", false, "user_id");
        public final static Property Directiond = new Property(4, String.class, "directiond", false, "directiond");
        public final static Property Sender_id = new Property(5, Integer.class, "sender_id", false, "sender_id");
        public final static Property Sender_name = new Property(6, String.class, "sender_name", false, "sender_name");
        public final static Property Name = new Property(7, String.class, "name", false, "name");
        public final static Property Other_id = new Property(8, Integer.class, "other_id", false, "other_id");
        /**
         * Date properties are kept in INTEGER columns as milliseconds, converted with getTime on
         * write and new Date(long) on read.
         */
        public final static Property Msg_time = new Property(9, java.util.Date.class, "msg_time", false, "msg_time");
        public final static Property Create_time = new Property(10, java.util.Date.class, "create_time", false, "create_time");
        public final static Property Type = new Property(11, String.class, "type", false, "type");
        public final static Property Content_type = new Property(12, String.class, "content_type", false, "content_type");
        public final static Property Content = new Property(13, String.class, "content", false, "content");
        public final static Property Transfer_status = new Property(14, Integer.class, "transfer_status", false, "transfer_status");
        public final static Property Unread_count = new Property(15, Integer.class, "unread_count", false, "unread_count");
        public final static Property App_code = new Property(16, String.class, "app_code", false, "app_code");
        public final static Property Record_id = new Property(17, Integer.class, "record_id", false, "record_id");
        public final static Property App_data_type = new Property(18, String.class, "app_data_type", false, "app_data_type");
        public final static Property Group_type = new Property(19, String.class, "group_type", false, "group_type");
        public final static Property Group_id = new Property(20, Integer.class, "group_id", false, "group_id");
        public final static Property Top_flag = new Property(21, Integer.class, "top_flag", false, "top_flag");
        public final static Property Top_time = new Property(22, java.util.Date.class, "top_time", false, "top_time");
        /**
         * This column name is camelCase, unlike the others. It is quoted in the CREATE TABLE text,
         * so it has to be spelled exactly the same in queries.
         */
        public final static Property TemplateId = new Property(23, Integer.class, "templateId", false, "templateId");
    };


    public Msg_groupDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Use this constructor when the DAO belongs to a DaoSession, so the base class can tie its
     * operations to that session.
     */
    public Msg_groupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement starts "CREATE TABLE IF NOT EXISTS ", so calling it
        // on a database that already has the table does nothing. With false, SQLite raises an
        // error if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // id is TEXT PRIMARY KEY NOT NULL. Since bindValues leaves a null id unbound (NULL), an
        // entity must have a non-null, unique id before it is inserted, or SQLite rejects the row.
        db.execSQL("CREATE TABLE " + constraint + "\"msg_group\" (" +
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"server_id\" INTEGER," + // 1: server_id
                "\"org_id\" INTEGER," + // 2: org_id
                "\"user_id\" INTEGER," + // 3: user_id
                "\"directiond\" TEXT," + // 4: directiond
                "\"sender_id\" INTEGER," + // 5: sender_id
                "\"sender_name\" TEXT," + // 6: sender_name
                "\"name\" TEXT," + // 7: name
                "\"other_id\" INTEGER," + // 8: other_id
                "\"msg_time\" INTEGER," + // 9: msg_time
                "\"create_time\" INTEGER," + // 10: create_time
                "\"type\" TEXT," + // 11: type
                "\"content_type\" TEXT," + // 12: content_type
                "\"content\" TEXT," + // 13: content
                "\"transfer_status\" INTEGER," + // 14: transfer_status
                "\"unread_count\" INTEGER," + // 15: unread_count
                "\"app_code\" TEXT," + // 16: app_code
                "\"record_id\" INTEGER," + // 17: record_id
                "\"app_data_type\" TEXT," + // 18: app_data_type
                "\"group_type\" TEXT," + // 19: group_type
                "\"group_id\" INTEGER," + // 20: group_id
                "\"top_flag\" INTEGER," + // 21: top_flag
                "\"top_time\" INTEGER," + // 22: top_time
                "\"templateId\" INTEGER);"); // 23: templateId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw. With true,
        // the call is a no-op in that case.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"msg_group\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Msg_group entity) {
        // The base class reuses compiled statements across entities. Without clearing, a field
        // that is null on this entity would keep the value bound for the previous one instead of
        // being written as NULL.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            // Parameter indexes in SQLiteStatement start at 1, so id, which is at column position
            // 0, binds at index 1.
            stmt.bindString(1, id);
        }
 
        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            // The Integer is unboxed and widened to long for bindLong. A null Integer is skipped,
            // because unboxing it would throw, and the parameter stays NULL after clearBindings.
            stmt.bindLong(2, server_id);
        }
 
        Integer org_id = entity.getOrg_id();
        if (org_id != null) {
            stmt.bindLong(3, org_id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(4, user_id);
        }
 
        String directiond = entity.getDirectiond();
        if (directiond != null) {
            stmt.bindString(5, directiond);
        }
 
        Integer sender_id = entity.getSender_id();
        if (sender_id != null) {
            stmt.bindLong(6, sender_id);
        }
 
        String sender_name = entity.getSender_name();
        if (sender_name != null) {
            stmt.bindString(7, sender_name);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(8, name);
        }
 
        Integer other_id = entity.getOther_id();
        if (other_id != null) {
            stmt.bindLong(9, other_id);
        }
 
        java.util.Date msg_time = entity.getMsg_time();
        if (msg_time != null) {
            // A Date is bound as its millisecond count. For example, a Date 1500 ms after the
            // epoch is stored as 1500, and readEntity turns it back into the same instant.
            stmt.bindLong(10, msg_time.getTime());
        }
 
        java.util.Date create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(11, create_time.getTime());
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(12, type);
        }
 
        String content_type = entity.getContent_type();
        if (content_type != null) {
            stmt.bindString(13, content_type);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(14, content);
        }
 
        Integer transfer_status = entity.getTransfer_status();
        if (transfer_status != null) {
            stmt.bindLong(15, transfer_status);
        }
 
        Integer unread_count = entity.getUnread_count();
        if (unread_count != null) {
            stmt.bindLong(16, unread_count);
        }
 
        String app_code = entity.getApp_code();
        if (app_code != null) {
            stmt.bindString(17, app_code);
        }
 
        Integer record_id = entity.getRecord_id();
        if (record_id != null) {
            stmt.bindLong(18, record_id);
        }
 
        String app_data_type = entity.getApp_data_type();
        if (app_data_type != null) {
            stmt.bindString(19, app_data_type);
        }
 
        String group_type = entity.getGroup_type();
        if (group_type != null) {
            stmt.bindString(20, group_type);
        }
 
        Integer group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(21, group_id);
        }
 
        Integer top_flag = entity.getTop_flag();
        if (top_flag != null) {
            stmt.bindLong(22, top_flag);
        }
 
        java.util.Date top_time = entity.getTop_time();
        if (top_time != null) {
            stmt.bindLong(23, top_time.getTime());
        }
 
        Integer templateId = entity.getTemplateId();
        if (templateId != null) {
            // 24 is the last index and matches the 24 columns of the table. A new column would
            // bind at 25.
            stmt.bindLong(24, templateId);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so its columns can follow
        // other columns in a joined query. The key is at offset + 0, and a NULL there gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Msg_group readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its position and passed to the constructor in column
        // order. With offset 0 the reads cover cursor columns 0 to 23; with offset 5 they cover 5
        // to 28. A NULL in any column becomes null, never 0 or an empty string.
        Msg_group entity = new Msg_group(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // server_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // org_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // user_id
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // directiond
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // sender_id
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // sender_name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // name
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // other_id
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // msg_time
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // create_time
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // type
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // content_type
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // content
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // transfer_status
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // unread_count
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // app_code
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // record_id
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // app_data_type
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // group_type
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // group_id
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // top_flag
            cursor.isNull(offset + 22) ? null : new java.util.Date(cursor.getLong(offset + 22)), // top_time
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23) // templateId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Msg_group entity, int offset) {
        // This overload fills an existing entity in place instead of creating one. It sets every
        // field, so a NULL column clears a value the entity held before.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setServer_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setOrg_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setUser_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDirectiond(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSender_id(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setSender_name(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setOther_id(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        // The stored millisecond count is turned back into a Date, which reverses the getTime call
        // in bindValues.
        entity.setMsg_time(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setCreate_time(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        entity.setType(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setContent_type(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setContent(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setTransfer_status(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setUnread_count(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setApp_code(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setRecord_id(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setApp_data_type(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setGroup_type(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setGroup_id(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setTop_flag(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setTop_time(cursor.isNull(offset + 22) ? null : new java.util.Date(cursor.getLong(offset + 22)));
        entity.setTemplateId(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Msg_group entity, long rowId) {
        // The table's key is the string id the caller supplied, not the SQLite rowid. So rowId is
        // not used and the entity's own id is returned unchanged.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Msg_group entity) {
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
        // Returning true lets the base class run update operations on this table, which bind
        // through bindValues by the same column order as inserts.
        return true;
    }
    
}
