/*
 * Maps Sys_org objects to the SQLite table sys_org through greenDAO's AbstractDao, keyed by the
 * caller-supplied text id. createTable and dropTable manage the schema, bindValues copies an
 * entity into statement parameters for writes, and readKey and readEntity rebuild one from a
 * cursor row. The six columns appear in the same order in createTable, the Properties ordinals,
 * the bind indexes (ordinal plus one) and the cursor offsets. A schema change must update all of
 * them.
 */
package com.priberel.teacher.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "sys_org".
*/
public class Sys_orgDao extends AbstractDao<Sys_org, String> {

    public static final String TABLENAME = "sys_org";

    /**
     * Properties of entity Sys_org.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only Id has the primary-key flag set. The last argument is the column name used in SQL.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Server_id = new Property(1, Integer.class, "server_id", false, "server_id");
        public final static Property User_id = new Property(2, Integer.class, "user_id", false, "user_id");
        public final static Property Code = new Property(3, String.class, "code", false, "code");
        public final static Property Name = new Property(4, String.class, "name", false, "name");
        public final static Property Struct = new Property(5, String.class, "struct", false, "struct");
    };


    public Sys_orgDao(DaoConfig config) {
        super(config);
    }
    
    public Sys_orgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is. With false, creating it again
        // fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // struct is a plain TEXT column, so its content is stored and returned as an unparsed
        // string.
        db.execSQL("CREATE TABLE " + constraint + "\"sys_org\" (" +
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"server_id\" INTEGER," + // 1: server_id
                "\"user_id\" INTEGER," + // 2: user_id
                "\"code\" TEXT," + // 3: code
                "\"name\" TEXT," + // 4: name
                "\"struct\" TEXT);"); // 5: struct
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"sys_org\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Sys_org entity) {
        // Clears the earlier bindings so that a field which is null now is written as NULL,
        // because null fields are skipped below.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            // Integers are bound with bindLong. Parameter 2 belongs to ordinal 1 because SQLite
            // parameters are numbered from 1.
            stmt.bindLong(2, server_id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(3, user_id);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(4, code);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String struct = entity.getStruct();
        if (struct != null) {
            stmt.bindString(6, struct);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Sys_org readEntity(Cursor cursor, int offset) {
        // isNull is checked before each read because getInt cannot return null. With offset 4, id
        // is read from column 4 and struct from column 9.
        Sys_org entity = new Sys_org( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // server_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // user_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // code
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // struct
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Sys_org entity, int offset) {
        // Overwrites all six fields of an existing entity, setting null wherever a column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setServer_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setUser_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStruct(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Sys_org entity, long rowId) {
        // The text id set by the caller is the key, so rowId is not used.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Sys_org entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows the base class to update existing sys_org rows.
        return true;
    }
    
}
