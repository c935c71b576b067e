/*
 * Holds one MsgDao tied to this session, built on a clone of the master's DaoConfig so that
 * sessions don't share identity scopes.
 */
package com.priberel.teacher.push.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig msgDaoConfig;

    private final MsgDao msgDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // If MsgDao was never registered in DaoMaster, get returns null and this line throws.
        msgDaoConfig = daoConfigMap.get(MsgDao.class).clone();
        msgDaoConfig.initIdentityScope(type);

        msgDao = new MsgDao(msgDaoConfig, this);

        registerDao(Msg.class, msgDao);
    }
    
    public void clear() {
        // Drops the cached Msg objects so later loads read fresh rows.
        msgDaoConfig.getIdentityScope().clear();
    }

    public MsgDao getMsgDao() {
        return msgDao;
    }

}
