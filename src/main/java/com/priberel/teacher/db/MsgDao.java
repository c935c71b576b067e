/*
 * Maps Msg objects to rows of the SQLite table "msg" through greenDAO's AbstractDao, keyed by a
 * text id held on the entity itself. The static createTable and dropTable methods manage the
 * schema, bindValues copies an entity's 37 fields into a prepared statement's parameters, and the
 * two readEntity methods rebuild or refill an entity from one cursor row. One column order ties
 * everything together: the Properties ordinals, the CREATE TABLE column list, the bind indices and
 * the cursor positions must all agree. Statement parameters are one-based (ordinal plus one),
 * while cursor columns are read at offset plus ordinal. Dates are stored as epoch milliseconds in
 * INTEGER columns.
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
 * DAO for table "msg".
*/
public class MsgDao extends AbstractDao<Msg, String> {

    /**
     * The table name used for this DAO. createTable and dropTable write the quoted name "msg"
     * directly rather than reading this constant, so renaming the table means changing all three
     * places.
     */
    public static final String TABLENAME = "msg";

    /**
     * Properties of entity Msg.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes an ordinal, a Java type, a property name, a primary-key flag and a
         * column name. Id is the only one flagged as the key. Each ordinal must equal the column's
         * position in createTable and its cursor position in readEntity.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Server_id = new Property(1, Integer.class, "server_id", false, "server_id");
        public final static Property Org_id = new Property(2, Integer.class, "org_id", false, "org_id");
        public final static Property User_id = new Property(3, Integer.class, "user_id", false, "user_id");
        /**
         * The Java type chosen here decides the cursor getter and the binder used below: String
         * properties use getString and bindString, Integer properties use getInt and bindLong.
         */
        public final static Property Directiond = new Property(4, String.class, "directiond", false, "directiond");
        public final static Property Sender_id = new Property(5, Integer.class, "sender_id", false, "sender_id");
        public final static Property Receiver_id = new Property(6, Integer.class, "receiver_id", false, "receiver_id");
        /**
         * A java.util.Date property, held in an INTEGER column as milliseconds since the epoch;
         * the same applies to Create_time.
         */
        public final static Property Msg_time = new Property(7, java.util.Date.class, "msg_time", false, "msg_time");
        public final static Property Create_time = new Property(8, java.util.Date.class, "create_time", false, "create_time");
        public final static Property Type = new Property(9, String.class, "type", false, "type");
        public final static Property Content_type = new Property(10, String.class, "content_type", false, "content_type");
        public final static Property Content = new Property(11, String.class, "content", false, "content");
        public final static Property File_path = new Property(12, String.class, "file_path", false, "file_path");
        /**
         * A Long property read with getLong, unlike the Integer properties, which use getInt and
         * would lose any value outside the int range.
         */
        public final static Property File_size = new Property(13, Long.class, "file_size", false, "file_size");
        public final static Property File_transferred_size = new Property(14, Long.class, "file_transferred_size", false, "file_transferred_size");
        public final static Property Thumbnail = new Property(15, Integer.class, "thumbnail", false, "thumbnail");
        public final static Property Thumbnail_path = new Property(16, String.class, "thumbnail_path", false, "thumbnail_path");
        public final static Property Thumbnail_size = new Property(17, Long.class, "thumbnail_size", false, "thumbnail_size");
        public final static Property Thumbnail_transferred_size = new Property(18, Long.class, "thumbnail_transferred_size", false, "thumbnail_transferred_size");
        public final static Property Seconds = new Property(19, Integer.class, "seconds", false, "seconds");
        public final static Property Transfer_status = new Property(20, Integer.class, "transfer_status", false, "transfer_status");
        public final static Property Thumbnail_transfer_status = new Property(21, Integer.class, "thumbnail_transfer_status", false, "thumbnail_transfer_status");
        public final static Property Retry_times = new Property(22, Integer.class, "retry_times", false, "retry_times");
        public final static Property View_status = new Property(23, Integer.class, "view_status", false, "view_status");
        public final static Property App_code = new Property(24, String.class, "app_code", false, "app_code");
        public final static Property Record_id = new Property(25, Integer.class, "record_id", false, "record_id");
        public final static Property App_data_type = new Property(26, String.class, "app_data_type", false, "app_data_type");
        public final static Property Sender_name = new Property(27, String.class, "sender_name", false, "sender_name");
        public final static Property Sender_sex = new Property(28, Integer.class, "sender_sex", false, "sender_sex");
        public final static Property Sender_head_id = new Property(29, Integer.class, "sender_head_id", false, "sender_head_id");
        public final static Property Group_type = new Property(30, String.class, "group_type", false, "group_type");
        public final static Property Group_id = new Property(31, Integer.class, "group_id", false, "group_id");
        public final static Property Play_status = new Property(32, Integer.class, "play_status", false, "play_status");
        public final static Property TemplateId = new Property(33, Integer.class, "templateId", false, "templateId");
        public final static Property Width = new Property(34, Integer.class, "width", false, "width");
        public final static Property Height = new Property(35, Integer.class, "height", false, "height");
        public final static Property Receivers_count = new Property(36, Integer.class, "receivers_count", false, "receivers_count");
    };


    /**
     * Builds the DAO from a DaoConfig that carries the table's metadata, without linking it to a
     * session.
     */
    public MsgDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as above, but also hands the owning DaoSession to AbstractDao.
     */
    public MsgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the SQL starts "CREATE TABLE IF NOT EXISTS", so running it
        // against an existing table does nothing. With false, execSQL throws an SQLException if
        // the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only id is declared NOT NULL, and it is the primary key; every other column accepts NULL
        // and has no default. A new column must be added in order here, in Properties, in
        // bindValues, in both readEntity methods and in the Msg constructor.
        db.execSQL("CREATE TABLE " + constraint + "\"msg\" (" + //
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"server_id\" INTEGER," + // 1: server_id
                "\"org_id\" INTEGER," + // 2: org_id
                "\"user_id\" INTEGER," + // 3: user_id
                "\"directiond\" TEXT," + // 4: directiond
                "\"sender_id\" INTEGER," + // 5: sender_id
                "\"receiver_id\" INTEGER," + // 6: receiver_id
                "\"msg_time\" INTEGER," + // 7: msg_time
                "\"create_time\" INTEGER," + // 8: create_time
                "\"type\" TEXT," + // 9: type
                "\"content_type\" TEXT," + // 10: content_type
                "\"content\" TEXT," + // 11: content
                "\"file_path\" TEXT," + // 12: file_path
                "\"file_size\" INTEGER," + // 13: file_size
                "\"file_transferred_size\" INTEGER," + // 14: file_transferred_size
                "\"thumbnail\" INTEGER," + // 15: thumbnail
                "\"thumbnail_path\" TEXT," + // 16: thumbnail_path
                "\"thumbnail_size\" INTEGER," + // 17: thumbnail_size
                "\"thumbnail_transferred_size\" INTEGER," + // 18: thumbnail_transferred_size
                "\"seconds\" INTEGER," + // 19: seconds
                "\"transfer_status\" INTEGER," + // 20: transfer_status
                "\"thumbnail_transfer_status\" INTEGER," + // 21: thumbnail_transfer_status
                "\"retry_times\" INTEGER," + // 22: retry_times
                "\"view_status\" INTEGER," + // 23: view_status
                "\"app_code\" TEXT," + // 24: app_code
                "\"record_id\" INTEGER," + // 25: record_id
                "\"app_data_type\" TEXT," + // 26: app_data_type
                "\"sender_name\" TEXT," + // 27: sender_name
                "\"sender_sex\" INTEGER," + // 28: sender_sex
                "\"sender_head_id\" INTEGER," + // 29: sender_head_id
                "\"group_type\" TEXT," + // 30: group_type
                "\"group_id\" INTEGER," + // 31: group_id
                "\"play_status\" INTEGER," + // 32: play_status
                "\"templateId\" INTEGER," + // 33: templateId
                "\"width\" INTEGER," + // 34: width
                "\"height\" INTEGER," + // 35: height
                "\"receivers_count\" INTEGER);"); // 36: receivers_count
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true this runs DROP TABLE IF EXISTS "msg"; with false, execSQL throws when
        // the table is missing. Dropping removes every stored Msg row.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"msg\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Msg entity) {
        // The statement object can be reused for many entities, and null fields below skip their
        // bind call. Without this reset, a field that is null now would keep the previous entity's
        // value. After clearing, any unbound parameter is written as NULL.
        stmt.clearBindings();
 
        // Parameter indices start at 1, so each index is the Property ordinal plus one; id with
        // ordinal 0 binds at 1. If the id is null it stays NULL, and the NOT NULL primary key then
        // makes SQLite reject the row.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            // The Integer is unboxed and widened to long for bindLong; server_id has ordinal 1 and
            // therefore binds at index 2.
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
 
        Integer receiver_id = entity.getReceiver_id();
        if (receiver_id != null) {
            stmt.bindLong(7, receiver_id);
        }
 
        java.util.Date msg_time = entity.getMsg_time();
        if (msg_time != null) {
            // A Date is stored as getTime(), its milliseconds since the epoch; a Date one second
            // after the epoch is stored as 1000. readEntity reverses this with new Date(long).
            stmt.bindLong(8, msg_time.getTime());
        }
 
        java.util.Date create_time = entity.getCreate_time();
        if (create_time != null) {
            // create_time uses the same millisecond encoding as msg_time, at index 9 for ordinal
            // 8.
            stmt.bindLong(9, create_time.getTime());
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(10, type);
        }
 
        String content_type = entity.getContent_type();
        if (content_type != null) {
            stmt.bindString(11, content_type);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(12, content);
        }
 
        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(13, file_path);
        }
 
        Long file_size = entity.getFile_size();
        if (file_size != null) {
            // Long fields bind without widening; file_size has ordinal 13, so it binds at 14.
            stmt.bindLong(14, file_size);
        }
 
        Long file_transferred_size = entity.getFile_transferred_size();
        if (file_transferred_size != null) {
            stmt.bindLong(15, file_transferred_size);
        }
 
        Integer thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindLong(16, thumbnail);
        }
 
        String thumbnail_path = entity.getThumbnail_path();
        if (thumbnail_path != null) {
            stmt.bindString(17, thumbnail_path);
        }
 
        Long thumbnail_size = entity.getThumbnail_size();
        if (thumbnail_size != null) {
            stmt.bindLong(18, thumbnail_size);
        }
 
        Long thumbnail_transferred_size = entity.getThumbnail_transferred_size();
        if (thumbnail_transferred_size != null) {
            stmt.bindLong(19, thumbnail_transferred_size);
        }
 
        Integer seconds = entity.getSeconds();
        if (seconds != null) {
            stmt.bindLong(20, seconds);
        }
 
        Integer transfer_status = entity.getTransfer_status();
        if (transfer_status != null) {
            // transfer_status has ordinal 20, so it binds at 21. The integer is stored as given;
            // this DAO attaches no meaning to its values.
            stmt.bindLong(21, transfer_status);
        }
 
        Integer thumbnail_transfer_status = entity.getThumbnail_transfer_status();
        if (thumbnail_transfer_status != null) {
            stmt.bindLong(22, thumbnail_transfer_status);
        }
 
        Integer retry_times = entity.getRetry_times();
        if (retry_times != null) {
            stmt.bindLong(23, retry_times);
        }
 
        Integer view_status = entity.getView_status();
        if (view_status != null) {
            stmt.bindLong(24, view_status);
        }
 
        String app_code = entity.getApp_code();
        if (app_code != null) {
            stmt.bindString(25, app_code);
        }
 
        Integer record_id = entity.getRecord_id();
        if (record_id != null) {
            stmt.bindLong(26, record_id);
        }
 
        String app_data_type = entity.getApp_data_type();
        if (app_data_type != null) {
            stmt.bindString(27, app_data_type);
        }
 
        String sender_name = entity.getSender_name();
        if (sender_name != null) {
            stmt.bindString(28, sender_name);
        }
 
        Integer sender_sex = entity.getSender_sex();
        if (sender_sex != null) {
            stmt.bindLong(29, sender_sex);
        }
 
        Integer sender_head_id = entity.getSender_head_id();
        if (sender_head_id != null) {
            stmt.bindLong(30, sender_head_id);
        }
 
        String group_type = entity.getGroup_type();
        if (group_type != null) {
            stmt.bindString(31, group_type);
        }
 
        Integer group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(32, group_id);
        }
 
        Integer play_status = entity.getPlay_status();
        if (play_status != null) {
            stmt.bindLong(33, play_status);
        }
 
        Integer templateId = entity.getTemplateId();
        if (templateId != null) {
            stmt.bindLong(34, templateId);
        }
 
        Integer width = entity.getWidth();
        if (width != null) {
            stmt.bindLong(35, width);
        }
 
        Integer height = entity.getHeight();
        if (height != null) {
            stmt.bindLong(36, height);
        }
 
        Integer receivers_count = entity.getReceivers_count();
        if (receivers_count != null) {
            // receivers_count has ordinal 36 and binds at 37, the last parameter. The statement in
            // use must therefore have 37 placeholders in the same column order as createTable.
            stmt.bindLong(37, receivers_count);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the text id in the row's first column, at offset plus 0; a NULL there gives
        // null instead of a string.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Msg readEntity(Cursor cursor, int offset) {
        // Builds a new Msg with the all-arguments constructor, so the arguments must follow that
        // constructor's parameter order. offset is the cursor column where this table's columns
        // begin; with offset 5, for example, server_id comes from column 6. The isNull checks keep
        // SQL NULL as Java null, because getInt and getLong would return 0 for it. The Date
        // columns are turned back from milliseconds into Date objects.
        Msg entity = new Msg( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // server_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // org_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // user_id
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // directiond
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // sender_id
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // receiver_id
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // msg_time
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // create_time
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // type
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // content_type
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // content
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // file_path
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // file_size
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // file_transferred_size
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // thumbnail
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // thumbnail_path
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // thumbnail_size
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18), // thumbnail_transferred_size
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // seconds
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // transfer_status
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // thumbnail_transfer_status
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // retry_times
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // view_status
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // app_code
            cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25), // record_id
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // app_data_type
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // sender_name
            cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28), // sender_sex
            cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29), // sender_head_id
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // group_type
            cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31), // group_id
            cursor.isNull(offset + 32) ? null : cursor.getInt(offset + 32), // play_status
            cursor.isNull(offset + 33) ? null : cursor.getInt(offset + 33), // templateId
            cursor.isNull(offset + 34) ? null : cursor.getInt(offset + 34), // width
            cursor.isNull(offset + 35) ? null : cursor.getInt(offset + 35), // height
            cursor.isNull(offset + 36) ? null : cursor.getInt(offset + 36) // receivers_count
        );
        // The returned entity is a fresh object built from the cursor row and is not linked to the
        // entity passed to any earlier call.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Msg entity, int offset) {
        // Fills an existing Msg in place from the row at the given offset, setting every field,
        // including ones that become null. It uses the same column positions as the
        // constructor-based readEntity above, so the two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setServer_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setOrg_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setUser_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDirectiond(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSender_id(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setReceiver_id(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        // Rebuilds msg_time from stored milliseconds, matching the getTime() encoding used in
        // bindValues.
        entity.setMsg_time(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setCreate_time(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setContent_type(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setContent(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setFile_path(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setFile_size(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        // file_transferred_size is read with getLong, like the other Long fields, so large byte
        // counts are kept in full.
        entity.setFile_transferred_size(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setThumbnail(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setThumbnail_path(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setThumbnail_size(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setThumbnail_transferred_size(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
        entity.setSeconds(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setTransfer_status(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setThumbnail_transfer_status(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setRetry_times(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setView_status(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setApp_code(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setRecord_id(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
        entity.setApp_data_type(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setSender_name(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setSender_sex(cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28));
        entity.setSender_head_id(cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29));
        entity.setGroup_type(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setGroup_id(cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31));
        entity.setPlay_status(cursor.isNull(offset + 32) ? null : cursor.getInt(offset + 32));
        entity.setTemplateId(cursor.isNull(offset + 33) ? null : cursor.getInt(offset + 33));
        entity.setWidth(cursor.isNull(offset + 34) ? null : cursor.getInt(offset + 34));
        entity.setHeight(cursor.isNull(offset + 35) ? null : cursor.getInt(offset + 35));
        // receivers_count is the last column, at offset plus 36; a cursor that returns fewer
        // columns fails here.
        entity.setReceivers_count(cursor.isNull(offset + 36) ? null : cursor.getInt(offset + 36));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Msg entity, long rowId) {
        // The rowId that SQLite assigns is ignored because the key is the caller-supplied text id.
        // The entity's id is returned unchanged, and nothing is written back to the entity.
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
        // Returning true tells AbstractDao that stored Msg rows may be updated, not only inserted
        // and read.
        return true;
    }
    
}
