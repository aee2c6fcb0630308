/*
 * Opens the app's SQLite file through ORMLite, creates every table listed in TABLES plus one Task
 * row per task name on first open, and hands out one runtime-exception DAO per entity.
 * initialize() forces the open so that creation happens up front. onUpgrade reruns the same
 * creation, which only adds the tables and task rows that are missing.
 */
package com.zalratec.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zalratec.control.TaskManager;
import com.zalratec.localreader.modal.LocalBook;
import com.zalratec.localreader.modal.LocalBookChapter;
import com.zalratec.localreader.modal.LocalBookMark;
import com.zalratec.modal.CacheBookJob;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.modal.DBUserBehavior;
import com.utils.log.Log.LogUtils;

import java.sql.SQLException;

/**
 * The reader's database: shelf records, book meta, cache jobs, tasks, likes and local books.
 */
public class DataBaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "reader.db";
    private static final int DB_VERSION = 1;
    /**
     * Each class here becomes a table in onCreate, so a new entity needs both an entry in this
     * list and a DAO getter below.
     */
    private static final Class<?>[] TABLES = {
            DBReadRecord.class, DBBookMeta.class, DBUserBehavior.class, CacheBookJob.class, Task.class,
            LocalBook.class, LocalBookChapter.class, LocalBookMark.class
    };

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // Tables come first because the task rows below are written into the Task table.
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
            for (int i = 0; i < TaskManager.TASK_NAMES.length; i++) {
                // Rows get ids 0 to length-1, matching the TASK_NAMES indexes; with three names,
                // the ids are 0, 1 and 2. createIfNotExists looks the id up first, so a rerun
                // keeps the progress of rows already there.
                getTaskDao().createIfNotExists(new Task(i));
            }
        } catch (SQLException e) {
            // An SQLException stops both loops, so the later tables and task rows stay uncreated
            // until onCreate runs again.
            LogUtils.exception("DataBaseHelper", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Existing tables are left as they are, so a raised DB_VERSION adds only new tables and
        // missing task rows; the columns of existing tables stay unchanged.
        onCreate(db, connectionSource);
    }

    /**
     * Opens the database, creating the tables on the first start.
     */
    public void initialize() {
        getWritableDatabase();
    }

    /**
     * Records are keyed by the book key string, while the Task and local-book DAOs below use
     * integer ids.
     */
    public RuntimeExceptionDao<DBReadRecord, String> getReadRecordDao() {
        return getRuntimeExceptionDao(DBReadRecord.class);
    }

    public RuntimeExceptionDao<DBBookMeta, String> getBookMetaDao() {
        return getRuntimeExceptionDao(DBBookMeta.class);
    }

    public RuntimeExceptionDao<DBUserBehavior, String> getUserBehaviorDao() {
        return getRuntimeExceptionDao(DBUserBehavior.class);
    }

    public RuntimeExceptionDao<CacheBookJob, String> getCacheDownloadJobDao() {
        return getRuntimeExceptionDao(CacheBookJob.class);
    }

    public RuntimeExceptionDao<Task, Integer> getTaskDao() {
        return getRuntimeExceptionDao(Task.class);
    }

    public RuntimeExceptionDao<LocalBook, Integer> getLocalBookDao() {
        return getRuntimeExceptionDao(LocalBook.class);
    }

    public RuntimeExceptionDao<LocalBookChapter, Integer> getLocalBookChapterDao() {
        return getRuntimeExceptionDao(LocalBookChapter.class);
    }

    public RuntimeExceptionDao<LocalBookMark, Integer> getLocalBookMarkDao() {
        return getRuntimeExceptionDao(LocalBookMark.class);
    }
}
