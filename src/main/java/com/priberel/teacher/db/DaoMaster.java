/*
 * Holds the schema for fourteen entity tables at version 1: static methods create or drop every
 * table, the open helpers call them when Android creates or upgrades the database file, and the
 * constructor registers each DAO class so newSession can hand their configurations to a
 * DaoSession. Sessions made from one master share its database handle but each gets its own copies
 * of the configurations.
 */
package com.priberel.teacher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper; raising it makes Android call onUpgrade on databases created at
     * a lower version.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Each call uses the same ifNotExists flag; with false, the first table that already
        // exists throws and the tables after it are not created.
        Local_userDao.createTable(db, ifNotExists);
        Local_settingDao.createTable(db, ifNotExists);
        Sys_orgDao.createTable(db, ifNotExists);
        Sys_userDao.createTable(db, ifNotExists);
        Msg_groupDao.createTable(db, ifNotExists);
        MsgDao.createTable(db, ifNotExists);
        Msg_readDao.createTable(db, ifNotExists);
        TaskDao.createTable(db, ifNotExists);
        Task_receiveDao.createTable(db, ifNotExists);
        Task_discussDao.createTable(db, ifNotExists);
        NoticeDao.createTable(db, ifNotExists);
        AttachmentDao.createTable(db, ifNotExists);
        File_recordDao.createTable(db, ifNotExists);
        Qmplay_recordDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        Local_userDao.dropTable(db, ifExists);
        Local_settingDao.dropTable(db, ifExists);
        Sys_orgDao.dropTable(db, ifExists);
        Sys_userDao.dropTable(db, ifExists);
        Msg_groupDao.dropTable(db, ifExists);
        MsgDao.dropTable(db, ifExists);
        Msg_readDao.dropTable(db, ifExists);
        TaskDao.dropTable(db, ifExists);
        Task_receiveDao.dropTable(db, ifExists);
        Task_discussDao.dropTable(db, ifExists);
        NoticeDao.dropTable(db, ifExists);
        AttachmentDao.dropTable(db, ifExists);
        File_recordDao.dropTable(db, ifExists);
        Qmplay_recordDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because it does not implement onUpgrade, which SQLiteOpenHelper requires;
     * subclasses decide how to migrate.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Runs only when the database file is new, so the plain CREATE form without IF NOT
            // EXISTS is used.
            createAllTables(db, false);
        }
    }
    
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // All stored data is lost on any version change; the tables are then rebuilt empty by
            // onCreate.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds a DaoConfig for that DAO class in daoConfigMap, which every new
        // session clones.
        registerDaoClass(Local_userDao.class);
        registerDaoClass(Local_settingDao.class);
        registerDaoClass(Sys_orgDao.class);
        registerDaoClass(Sys_userDao.class);
        registerDaoClass(Msg_groupDao.class);
        registerDaoClass(MsgDao.class);
        registerDaoClass(Msg_readDao.class);
        registerDaoClass(TaskDao.class);
        registerDaoClass(Task_receiveDao.class);
        registerDaoClass(Task_discussDao.class);
        registerDaoClass(NoticeDao.class);
        registerDaoClass(AttachmentDao.class);
        registerDaoClass(File_recordDao.class);
        registerDaoClass(Qmplay_recordDao.class);
    }
    
    public DaoSession newSession() {
        // Defaults to a Session identity scope, so within one session loading the same key returns
        // the same cached object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
