/*
 * Bundles one DAO instance per entity table for a single unit of work. The constructor copies each
 * table's configuration from the master's map, gives each copy an identity scope of the requested
 * type, builds the DAO on it and registers it under its entity class so the generic session
 * methods can find it. Because the copies belong to this session, objects cached here are not seen
 * by other sessions, and clear empties only this session's caches.
 */
package com.priberel.teacher.db;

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

    /**
     * Per-session copies of the master's configurations; each holds the identity scope for its
     * table.
     */
    private final DaoConfig local_userDaoConfig;
    private final DaoConfig local_settingDaoConfig;
    private final DaoConfig sys_orgDaoConfig;
    private final DaoConfig sys_userDaoConfig;
    private final DaoConfig msg_groupDaoConfig;
    private final DaoConfig msgDaoConfig;
    private final DaoConfig msg_readDaoConfig;
    private final DaoConfig taskDaoConfig;
    private final DaoConfig task_receiveDaoConfig;
    private final DaoConfig task_discussDaoConfig;
    private final DaoConfig noticeDaoConfig;
    private final DaoConfig attachmentDaoConfig;
    private final DaoConfig file_recordDaoConfig;
    private final DaoConfig qmplay_recordDaoConfig;

    /**
     * Created once in the constructor and returned by the getters for the session's whole life.
     */
    private final Local_userDao local_userDao;
    private final Local_settingDao local_settingDao;
    private final Sys_orgDao sys_orgDao;
    private final Sys_userDao sys_userDao;
    private final Msg_groupDao msg_groupDao;
    private final MsgDao msgDao;
    private final Msg_readDao msg_readDao;
    private final TaskDao taskDao;
    private final Task_receiveDao task_receiveDao;
    private final Task_discussDao task_discussDao;
    private final NoticeDao noticeDao;
    private final AttachmentDao attachmentDao;
    private final File_recordDao file_recordDao;
    private final Qmplay_recordDao qmplay_recordDao;

    /**
     * daoConfigMap must hold an entry for each of the fourteen DAO classes, as DaoMaster's
     * constructor provides; a missing entry makes get return null and the clone call throw.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the master's shared configuration free of this session's identity scope,
        // so each session gets its own cache.
        local_userDaoConfig = daoConfigMap.get(Local_userDao.class).clone();
        // With IdentityScopeType.Session this attaches a new object cache; with None it leaves the
        // scope unset.
        local_userDaoConfig.initIdentityScope(type);

        local_settingDaoConfig = daoConfigMap.get(Local_settingDao.class).clone();
        local_settingDaoConfig.initIdentityScope(type);

        sys_orgDaoConfig = daoConfigMap.get(Sys_orgDao.class).clone();
        sys_orgDaoConfig.initIdentityScope(type);

        sys_userDaoConfig = daoConfigMap.get(Sys_userDao.class).clone();
        sys_userDaoConfig.initIdentityScope(type);

        msg_groupDaoConfig = daoConfigMap.get(Msg_groupDao.class).clone();
        msg_groupDaoConfig.initIdentityScope(type);

        msgDaoConfig = daoConfigMap.get(MsgDao.class).clone();
        msgDaoConfig.initIdentityScope(type);

        msg_readDaoConfig = daoConfigMap.get(Msg_readDao.class).clone();
        msg_readDaoConfig.initIdentityScope(type);

        taskDaoConfig = daoConfigMap.get(TaskDao.class).clone();
        taskDaoConfig.initIdentityScope(type);

        task_receiveDaoConfig = daoConfigMap.get(Task_receiveDao.class).clone();
        task_receiveDaoConfig.initIdentityScope(type);

        task_discussDaoConfig = daoConfigMap.get(Task_discussDao.class).clone();
        task_discussDaoConfig.initIdentityScope(type);

        noticeDaoConfig = daoConfigMap.get(NoticeDao.class).clone();
        noticeDaoConfig.initIdentityScope(type);

        attachmentDaoConfig = daoConfigMap.get(AttachmentDao.class).clone();
        attachmentDaoConfig.initIdentityScope(type);

        file_recordDaoConfig = daoConfigMap.get(File_recordDao.class).clone();
        file_recordDaoConfig.initIdentityScope(type);

        qmplay_recordDaoConfig = daoConfigMap.get(Qmplay_recordDao.class).clone();
        qmplay_recordDaoConfig.initIdentityScope(type);

        // DAOs are built only after every configuration is ready, each tied to this session and to
        // its own cloned configuration.
        local_userDao = new Local_userDao(local_userDaoConfig, this);
        local_settingDao = new Local_settingDao(local_settingDaoConfig, this);
        sys_orgDao = new Sys_orgDao(sys_orgDaoConfig, this);
        sys_userDao = new Sys_userDao(sys_userDaoConfig, this);
        msg_groupDao = new Msg_groupDao(msg_groupDaoConfig, this);
        msgDao = new MsgDao(msgDaoConfig, this);
        msg_readDao = new Msg_readDao(msg_readDaoConfig, this);
        taskDao = new TaskDao(taskDaoConfig, this);
        task_receiveDao = new Task_receiveDao(task_receiveDaoConfig, this);
        task_discussDao = new Task_discussDao(task_discussDaoConfig, this);
        noticeDao = new NoticeDao(noticeDaoConfig, this);
        attachmentDao = new AttachmentDao(attachmentDaoConfig, this);
        file_recordDao = new File_recordDao(file_recordDaoConfig, this);
        qmplay_recordDao = new Qmplay_recordDao(qmplay_recordDaoConfig, this);

        // Maps each entity class to its DAO so the session's generic calls, such as insert(entity)
        // or load(Class, key), pick the right DAO from the object's class.
        registerDao(Local_user.class, local_userDao);
        registerDao(Local_setting.class, local_settingDao);
        registerDao(Sys_org.class, sys_orgDao);
        registerDao(Sys_user.class, sys_userDao);
        registerDao(Msg_group.class, msg_groupDao);
        registerDao(Msg.class, msgDao);
        registerDao(Msg_read.class, msg_readDao);
        registerDao(Task.class, taskDao);
        registerDao(Task_receive.class, task_receiveDao);
        registerDao(Task_discuss.class, task_discussDao);
        registerDao(Notice.class, noticeDao);
        registerDao(Attachment.class, attachmentDao);
        registerDao(File_record.class, file_recordDao);
        registerDao(Qmplay_record.class, qmplay_recordDao);
    }
    
    public void clear() {
        // Empties each table's object cache, so the next load of any key reads the row from the
        // database again instead of returning an object already held.
        local_userDaoConfig.getIdentityScope().clear();
        local_settingDaoConfig.getIdentityScope().clear();
        sys_orgDaoConfig.getIdentityScope().clear();
        sys_userDaoConfig.getIdentityScope().clear();
        msg_groupDaoConfig.getIdentityScope().clear();
        msgDaoConfig.getIdentityScope().clear();
        msg_readDaoConfig.getIdentityScope().clear();
        taskDaoConfig.getIdentityScope().clear();
        task_receiveDaoConfig.getIdentityScope().clear();
        task_discussDaoConfig.getIdentityScope().clear();
        noticeDaoConfig.getIdentityScope().clear();
        attachmentDaoConfig.getIdentityScope().clear();
        file_recordDaoConfig.getIdentityScope().clear();
        qmplay_recordDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the same DAO instance every time, so cached objects stay consistent
     * across calls within this session.
     */
    public Local_userDao getLocal_userDao() {
        return local_userDao;
    }

    public Local_settingDao getLocal_settingDao() {
        return local_settingDao;
    }

    public Sys_orgDao getSys_orgDao() {
        return sys_orgDao;
    }

    public Sys_userDao getSys_userDao() {
        return sys_userDao;
    }

    public Msg_groupDao getMsg_groupDao() {
        return msg_groupDao;
    }

    public MsgDao getMsgDao() {
        return msgDao;
    }

    public Msg_readDao getMsg_readDao() {
        return msg_readDao;
    }

    public TaskDao getTaskDao() {
        return taskDao;
    }

    public Task_receiveDao getTask_receiveDao() {
        return task_receiveDao;
    }

    public Task_discussDao getTask_discussDao() {
        return task_discussDao;
    }

    public NoticeDao getNoticeDao() {
        return noticeDao;
    }

    /**
     * Returns the DAO built on this session's attachment configuration; its cache is emptied by
     * clear like the others.
     */
    public AttachmentDao getAttachmentDao() {
        return attachmentDao;
    }

    public File_recordDao getFile_recordDao() {
        return file_recordDao;
    }

    public Qmplay_recordDao getQmplay_recordDao() {
        return qmplay_recordDao;
    }

}
