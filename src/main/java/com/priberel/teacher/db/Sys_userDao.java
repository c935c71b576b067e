/*
 * Maps rows of the sys_user table to Sys_user objects and back for greenDAO. createTable and
 * dropTable issue the schema SQL. bindValues copies an object's seventeen fields into an insert or
 * update statement. readKey and the two readEntity methods turn a cursor row back into fields. All
 * of them share the same column positions: the ordinal in Properties, the column order in CREATE
 * TABLE, the bind index minus one and the cursor offset step must agree. Adding or moving a column
 * therefore means changing each of these together. The primary key is the text id column, not
 * SQLite's rowid.
 */
package com.priberel.teacher.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "sys_user".
*/
public class Sys_userDao extends AbstractDao<Sys_user, String> {

    /**
     * Table name as a constant; the SQL below spells the quoted name out itself instead of reading
     * this constant, so a rename has to change both.
     */
    public static final String TABLENAME = "sys_user";

    /**
     * Properties of entity Sys_user.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives its ordinal (position in the column list), Java type, property name,
         * whether it is the primary key, and column name. Only Id is marked as key, and ordinals 0
         * to 16 line up with the cursor offsets in readEntity.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Server_id = new Property(1, Integer.class, "server_id", false, "server_id");
        public final static Property Code = new Property(2, String.class, "code", false, "code");
        public final static Property Name = new Property(3, String.class, "name", false, "name");
        public final static Property Sex = new Property(4, Integer.class, "sex", false, "sex");
        public final static Property Head_id = new Property(5, Integer.class, "head_id", false, "head_id");
        public final static Property Dep_id = new Property(6, Integer.class, "dep_id", false, "dep_id");
        public final static Property Dep_name = new Property(7, String.class, "dep_name", false, "dep_name");
        public final static Property Post = new Property(8, String.class, "post", false, "post");
        public final static Property Motto = new Property(9, String.class, "motto", false, "motto");
        public final static Property Email = new Property(10, String.class, "email", false, "email");
        public final static Property Mobile = new Property(11, String.class, "mobile", false, "mobile");
        public final static Property Tel_short = new Property(12, String.class, "tel_short", false, "tel_short");
        public final static Property Tel_work = new Property(13, String.class, "tel_work", false, "tel_work");
        public final static Property Tel_home = new Property(14, String.class, "tel_home", false, "tel_home");
        public final static Property Tel_other = new Property(15, String.class, "tel_other", false, "tel_other");
        public final static Property Netstatus = new Property(16, String.class, "netstatus", false, "netstatus");
    };


    /**
     * Passes the table configuration straight to AbstractDao; this class keeps no instance state
     * of its own.
     */
    public Sys_userDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as the constructor above but also hands the session to AbstractDao.
     */
    public Sys_userDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true a repeated call is a no-op; with false, SQLite raises an error if
        // the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here fixes the positions used by bindValues (1-based) and readEntity
        // (0-based from offset); id is TEXT PRIMARY KEY NOT NULL, while every other column accepts
        // NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"sys_user\" (" +
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"server_id\" INTEGER," + // 1: server_id
                "\"code\" TEXT," + // 2: code
                "\"name\" TEXT," + // 3: name
                "\"sex\" INTEGER," + // 4: sex
                "\"head_id\" INTEGER," + // 5: head_id
                "\"dep_id\" INTEGER," + // 6: dep_id
                "\"dep_name\" TEXT," + // 7: dep_name
                "\"post\" TEXT," + // 8: post
                "\"motto\" TEXT," + // 9: motto
                "\"email\" TEXT," + // 10: email
                "\"mobile\" TEXT," + // 11: mobile
                "\"tel_short\" TEXT," + // 12: tel_short
                "\"tel_work\" TEXT," + // 13: tel_work
                "\"tel_home\" TEXT," + // 14: tel_home
                "\"tel_other\" TEXT," + // 15: tel_other
                "\"netstatus\" TEXT);"); // 16: netstatus
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an error; with true it is
        // skipped.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"sys_user\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Sys_user entity) {
        // The statement is reused, so clearing first drops the previous entity's values; a null
        // field below then goes in as SQL NULL instead of the last value bound at that index.
        stmt.clearBindings();
 
        // Parameter indexes are one above the column ordinals, so id (ordinal 0) binds at 1; a
        // null id leaves the parameter NULL, which the NOT NULL key column rejects.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        // Integer fields are unboxed and widened to long for bindLong; a null skips the bind and
        // stores NULL.
        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            stmt.bindLong(2, server_id);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(3, code);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        Integer sex = entity.getSex();
        if (sex != null) {
            stmt.bindLong(5, sex);
        }
 
        Integer head_id = entity.getHead_id();
        if (head_id != null) {
            stmt.bindLong(6, head_id);
        }
 
        Integer dep_id = entity.getDep_id();
        if (dep_id != null) {
            stmt.bindLong(7, dep_id);
        }
 
        String dep_name = entity.getDep_name();
        if (dep_name != null) {
            stmt.bindString(8, dep_name);
        }
 
        String post = entity.getPost();
        if (post != null) {
            stmt.bindString(9, post);
        }
 
        String motto = entity.getMotto();
        if (motto != null) {
            stmt.bindString(10, motto);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(11, email);
        }
 
        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(12, mobile);
        }
 
        String tel_short = entity.getTel_short();
        if (tel_short != null) {
            stmt.bindString(13, tel_short);
        }
 
        String tel_work = entity.getTel_work();
        if (tel_work != null) {
            stmt.bindString(14, tel_work);
        }
 
        String tel_home = entity.getTel_home();
        if (tel_home != null) {
            stmt.bindString(15, tel_home);
        }
 
        String tel_other = entity.getTel_other();
        if (tel_other != null) {
            stmt.bindString(16, tel_other);
        }
 
        // netstatus is the last column, ordinal 16, hence bind index 17.
        String netstatus = entity.getNetstatus();
        if (netstatus != null) {
            stmt.bindString(17, netstatus);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, so the id can be had without reading the other
        // sixteen columns; a NULL column yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Sys_user readEntity(Cursor cursor, int offset) {
        // Builds a new Sys_user with constructor arguments in column order. Each value becomes
        // null when its column is SQL NULL, so integer columns arrive as boxed Integer and 0 stays
        // distinct from missing. With offset 3, for example, id is read from cursor column 3 and
        // netstatus from column 19.
        Sys_user entity = new Sys_user( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // server_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // code
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // sex
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // head_id
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // dep_id
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // dep_name
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // post
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // motto
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // email
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // mobile
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // tel_short
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // tel_work
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // tel_home
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // tel_other
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16) // netstatus
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Sys_user entity, int offset) {
        // Fills an existing object instead of creating one; every field is overwritten, so a NULL
        // column sets that field back to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setServer_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSex(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setHead_id(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setDep_id(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDep_name(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPost(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMotto(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setEmail(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMobile(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setTel_short(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setTel_work(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setTel_home(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setTel_other(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setNetstatus(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Sys_user entity, long rowId) {
        // The key is the text id the caller set, so the SQLite rowId passed in is ignored and the
        // key is unchanged by the insert.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Sys_user entity) {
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
        // Returning true lets AbstractDao run updates on rows of this table.
        return true;
    }
    
}
