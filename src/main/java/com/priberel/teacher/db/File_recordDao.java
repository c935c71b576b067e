/*
 * Maps File_record to the file_record SQLite table through greenDAO's AbstractDao, keyed by the
 * String id. createTable and dropTable run the DDL. bindValues writes an entity into the 13
 * statement parameters, and the two readEntity methods read the same 13 columns back starting at a
 * cursor offset. Column positions must agree in four places: the Properties ordinals, the CREATE
 * TABLE order, the bind indexes (each one higher, because SQLite parameters are 1-based) and the
 * cursor offsets.
 */
package com.priberel.teacher.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "file_record".
*/
public class File_recordDao extends AbstractDao<File_record, String> {

    /**
     * The table name must match the quoted name used in createTable and dropTable.
     */
    public static final String TABLENAME = "file_record";

    /**
     * Properties of entity File_record.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Property arguments are: ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal equals the offset readEntity adds to the cursor start.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Org_id = new Property(1, Integer.class, "org_id", false, "org_id");
        public final static Property User_id = new Property(2, Integer.class, "user_id", false, "user_id");
        public final static Property Other_id = new Property(3, Integer.class, "other_id", false, "other_id");
        public final static Property Group_id = new Property(4, Integer.class, "group_id", false, "group_id");
        public final static Property Group_name = new Property(5, String.class, "group_name", false, "group_name");
        public final static Property Category = new Property(6, String.class, "category", false, "category");
        public final static Property Type = new Property(7, String.class, "type", false, "type");
        public final static Property Group_type = new Property(8, String.class, "group_type", false, "group_type");
        public final static Property File_name = new Property(9, String.class, "file_name", false, "file_name");
        public final static Property File_path = new Property(10, String.class, "file_path", false, "file_path");
        /**
         * Long maps to an INTEGER column and is read with getLong, so values above the int range
         * survive.
         */
        public final static Property File_size = new Property(11, Long.class, "file_size", false, "file_size");
        /**
         * The Date property is stored as an INTEGER column of epoch milliseconds.
         */
        public final static Property Create_time = new Property(12, java.util.Date.class, "create_time", false, "create_time");
    };


    /**
     * Builds the DAO from a configuration only, without a session.
     */
    public File_recordDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The DaoSession form is the one a session uses to build its DAOs.
     */
    public File_recordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists adds IF NOT EXISTS, so calling again on an existing table does nothing
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only id is NOT NULL. Every other column accepts NULL, which matches the null checks in
        // bindValues and readEntity.
        db.execSQL("CREATE TABLE " + constraint + "\"file_record\" (" +
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"org_id\" INTEGER," + // 1: org_id
                "\"user_id\" INTEGER," + // 2: user_id
                "\"other_id\" INTEGER," + // 3: other_id
                "\"group_id\" INTEGER," + // 4: group_id
                "\"group_name\" TEXT," + // 5: group_name
                "\"category\" TEXT," + // 6: category
                "\"type\" TEXT," + // 7: type
                "\"group_type\" TEXT," + // 8: group_type
                "\"file_name\" TEXT," + // 9: file_name
                "\"file_path\" TEXT," + // 10: file_path
                "\"file_size\" INTEGER," + // 11: file_size
                "\"create_time\" INTEGER);"); // 12: create_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"file_record\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, File_record entity) {
        // The statement may be reused, so bindings are cleared first. Otherwise a null field would
        // keep the previous entity's value, because null fields are simply not bound and clearing
        // leaves them as NULL.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            // Parameter 1 takes property 0. A null id leaves it NULL, and the NOT NULL key
            // constraint then rejects the row.
            stmt.bindString(1, id);
        }
 
        Integer org_id = entity.getOrg_id();
        if (org_id != null) {
            // An Integer is widened to long for binding; readEntity narrows it back with getInt.
            stmt.bindLong(2, org_id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(3, user_id);
        }
 
        Integer other_id = entity.getOther_id();
        if (other_id != null) {
            stmt.bindLong(4, other_id);
        }
 
        Integer group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(5, group_id);
        }
 
        String group_name = entity.getGroup_name();
        if (group_name != null) {
            stmt.bindString(6, group_name);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(7, category);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(8, type);
        }
 
        String group_type = entity.getGroup_type();
        if (group_type != null) {
            stmt.bindString(9, group_type);
        }
 
        String file_name = entity.getFile_name();
        if (file_name != null) {
            stmt.bindString(10, file_name);
        }
 
        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(11, file_path);
        }
 
        Long file_size = entity.getFile_size();
        if (file_size != null) {
            // A Long is bound directly, with no narrowing in either direction.
            stmt.bindLong(12, file_size);
        }
 
        java.util.Date create_time = entity.getCreate_time();
        if (create_time != null) {
            // The Date is stored as getTime() milliseconds; 0 stands for the epoch itself, not for
            // an unset value.
            stmt.bindLong(13, create_time.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first entity column, so it is read at offset + 0 and NULL becomes a null
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public File_record readEntity(Cursor cursor, int offset) {
        // The offset lets this read an entity whose columns begin partway through a wider row.
        // With offset 5, for example, id comes from column 5 and create_time from column 17.
        File_record entity = new File_record( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // org_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // user_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // other_id
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // group_id
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // group_name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // category
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // type
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // group_type
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // file_name
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // file_path
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // file_size
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)) // create_time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, File_record entity, int offset) {
        // Overwrites an existing object in place using the same offsets as the constructor form.
        // The checked flag is left as it was.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setOrg_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setUser_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setOther_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setGroup_id(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setGroup_name(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCategory(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setType(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setGroup_type(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFile_name(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFile_path(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setFile_size(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setCreate_time(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(File_record entity, long rowId) {
        // The key is the caller's String, not one generated by SQLite, so the rowId is ignored and
        // the entity's own id stays the key.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(File_record entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true declares to AbstractDao that loaded File_record objects can be updated in
        // place, which the three-argument readEntity supports.
        return true;
    }
    
}
