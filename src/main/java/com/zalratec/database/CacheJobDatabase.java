/*
 * Stores cache download jobs in an ORMLite table keyed by job key, with a status column marking
 * jobs as running, waiting or deleted. A DELETED row counts as absent when adding, checking
 * existence or listing, yet getJob still returns it. getNextCacheJob chooses work for the
 * downloader: a running job first, then the oldest waiting job.
 */
package com.zalratec.database;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zalratec.ReaderApplication;
import com.zalratec.modal.CacheBookJob;
import com.zalratec.modal.CacheJob;
import com.utils.NetUtils;
import com.utils.log.Log;

import java.sql.SQLException;
import java.util.List;

public class CacheJobDatabase {

    private final static String LOG_TAG = CacheJobDatabase.class.getSimpleName();

    /**
     * Obtained once from the shared OpenHelperManager helper; the query-builder calls below still
     * declare SQLException.
     */
    private RuntimeExceptionDao<CacheBookJob, String> mDao = null;

    public CacheJobDatabase() {
        mDao = OpenHelperManager.getHelper(ReaderApplication.getGlobalContext(),
                DataBaseHelper.class).getCacheDownloadJobDao();
    }

    /**
     * A running job is resumed regardless of connectivity. Waiting jobs are handed out only while
     * the network is available, oldest timestamp first. Query errors are logged and treated as no
     * match.
     */
    public CacheJob getNextCacheJob() {
        CacheJob job = null;
        try {
            job = (CacheJob) mDao.queryBuilder().where()
                    .eq("status", CacheJob.Status.RUNNING.getValue()).queryForFirst();
            if(job != null) {
                return job;
            }

        } catch (SQLException e) {
            Log.printException(LOG_TAG, e);
        }

        // run when network is available
        if (NetUtils.isNetworkAvailable()) {
            try {
                job = (CacheJob) mDao.queryBuilder().orderBy("timestamp", true).where()
                        .eq("status", CacheJob.Status.WAITING.getValue()).queryForFirst();
                if(job != null) {
                    return job;
                }
            } catch (SQLException e) {
                Log.printException(LOG_TAG, e);
            }
        }

        return null;
    }

    /**
     * Refuses a key whose row exists and is not DELETED. A deleted row is overwritten and reset to
     * WAITING with a new timestamp, so it queues behind the existing waiting jobs.
     */
    public boolean addJob(CacheJob job) {
        if(job instanceof CacheBookJob) {
            CacheBookJob exist = mDao.queryForId(job.getKey());
            if(exist != null) {
                if(exist.getStatus() != CacheJob.Status.DELETED) {
                    return false;
                }
            }
            job.setStatus(CacheJob.Status.WAITING);
            ((CacheBookJob)job).updateTimestamp();
            ((CacheBookJob)job).onAdded();
            mDao.createOrUpdate((CacheBookJob)job);
        }

        return true;
    }

    public boolean hasJob(String key) {
        CacheBookJob exist = mDao.queryForId(key);
        if(exist != null) {
            if(exist.getStatus() != CacheJob.Status.DELETED) {
                return true;
            }
        }
        return false;
    }

    public CacheJob getJob(String key) {
        return mDao.queryForId(key);
    }

    /*
    *   状态不是已删除的任务, 按时间排序
    * */
    public List<CacheBookJob> getValidDownloadJob() {
        List<CacheBookJob> jobs = null;
        // Returns null, not an empty list, when the query fails.
        try {
            jobs = mDao.queryBuilder().orderBy("timestamp", true).
                    where().ne("status", CacheJob.Status.DELETED.getValue()).query();
        } catch (SQLException e) {
            Log.printException(LOG_TAG, e);
        }
        return jobs;
    }

    public void remove(String key) {
        try {
            mDao.deleteById(key);
        } catch (Exception e) {
            Log.printException(LOG_TAG, e);
        }
    }

    public boolean hasCachingJob() {
        try {
            // Counts every non-deleted status, waiting jobs included; an error yields false.
            return mDao.queryBuilder().where().ne("status", CacheJob.Status.DELETED.getValue()).countOf() != 0;
        } catch (Exception e) {
            Log.printException(LOG_TAG, e);
        }
        return false;
    }
}
