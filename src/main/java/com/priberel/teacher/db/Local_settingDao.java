/*
 * Maps Local_setting objects to and from rows of the local_setting SQLite table for greenDAO's
 * AbstractDao, keyed by the text id. createTable and dropTable build and remove the schema.
 * bindValues writes an entity's six fields into a prepared statement by position, and readKey and
 * the two readEntity methods read them back from a cursor, starting at a given column offset. The
 * Properties ordinals 0 to 5, the CREATE TABLE column order, the bind indexes 1 to 6 and the
 * cursor offsets must all agree; changing one without the others puts values into the wrong
 * columns.
 */
package com.priberel.teacher.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "local_setting".
*/
public class Local_settingDao extends AbstractDao<Local_setting, String> {

    public static final String TABLENAME = "local_setting";

    /**
     * Properties of entity Local_setting.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the true flag mark id as the primary key; each ordinal equals the column's
         * position in the table and in the cursor reads below.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property User_id = new Property(1, Integer.class, "user_id", false, "user_id");
        public final static Property Sort = new Property(2, String.class, "sort", false, "sort");
        public final static Property Code = new Property(3, String.class, "code", false, "code");
        public final static Property Name = new Property(4, String.class, "name", false, "name");
        public final static Property Value = new Property(5, String.class, "value", false, "value");
    };


    public Local_settingDao(DaoConfig config) {
        super(config);
    }
    
    public Local_settingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The trailing space matters, so the SQL reads CREATE TABLE IF NOT EXISTS "local_setting";
        // with false the name follows CREATE TABLE directly and creating an existing table fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // id is TEXT PRIMARY KEY NOT NULL, so SQLite rejects a row without an id; the other five
        // columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"local_setting\" (" +
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"user_id\" INTEGER," + // 1: user_id
                "\"sort\" TEXT," + // 2: sort
                "\"code\" TEXT," + // 3: code
                "\"name\" TEXT," + // 4: name
                "\"value\" TEXT);"); // 5: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"local_setting\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Local_setting entity) {
        // Removes values bound for an earlier entity; because null fields are skipped below, a
        // null field would otherwise be written with the earlier value instead of NULL.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            // Binding indexes start at 1, one above the Properties ordinal, so user_id (ordinal 1)
            // goes to index 2; the Integer is widened to long.
            stmt.bindLong(2, user_id);
        }
 
        String sort = entity.getSort();
        if (sort != null) {
            stmt.bindString(3, sort);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(4, code);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(6, value);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin; the key sits at offset +
        // 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Local_setting readEntity(Cursor cursor, int offset) {
        // Reads columns offset through offset + 5; with offset 3, id comes from column 3 and value
        // from column 8. Each isNull test turns a SQL NULL into a Java null rather than relying on
        // what getInt or getString return for NULL.
        Local_setting entity = new Local_setting( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // user_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // sort
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // code
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // value
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Local_setting entity, int offset) {
        // Fills an existing object in place, using the same column order as the constructing
        // version above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUser_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSort(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Local_setting entity, long rowId) {
        // The key is the entity's own text id, so rowId is not used and the id comes back
        // unchanged.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Local_setting entity) {
        // A null entity yields a null key instead of a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class refresh and update objects of this type.
        return true;
    }
    
}
