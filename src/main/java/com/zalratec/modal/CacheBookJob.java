/*
 * Persists a per-book cache job through ORMLite and hands it to ChapterDownloader when run. The
 * static factories are the way to build one outside the package, since the no-argument constructor
 * is package-private.
 */
package com.zalratec.modal;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalratec.ReaderApplication;
import com.zalratec.control.ChapterDownloader;
import com.zalratec.database.DataBaseHelper;

/**
 * A stored cache job of one book (table CacheBookJob), run by ChapterDownloader.
 */
@DatabaseTable(tableName = "CacheBookJob")
public class CacheBookJob extends CacheDownloadJob {

    /**
     * Milliseconds at the last updateTimestamp call; 0 until then.
     */
    @DatabaseField
    long timestamp;

    CacheBookJob() {
    }

    public static CacheBookJob createCacheDownloadJob(String bookId, int start, boolean ignoreNet) {
        // Uses job type 0.
        return createCacheDownloadJob(bookId, start, ignoreNet, 0);
    }

    public static CacheBookJob createCacheDownloadJob(String bookId, int start, boolean ignoreNet, int jobType) {
        CacheBookJob job = new CacheBookJob();
        // The book id is the row's primary key, so saving a second job for the same book
        // overwrites the first through createOrUpdate.
        job.key = bookId;
        job.start = start;
        job.ignoreNet = ignoreNet;
        job.jobType = jobType;
        return job;
    }

    public void updateTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    /**
     * A job added anew starts from nothing downloaded.
     */
    public void onAdded() {
        // Clears the progress counters but leaves start and total as they are.
        downloaded = 0;
        size = 0;
    }

    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
    public int getDownloaded() { return downloaded; }
    public void setDownloaded(int downloaded) { this.downloaded = downloaded; }
    public long getSize() { return size; }

    @Override
    public void run() {
        // Does no downloading itself; it only registers this job with the downloader.
        ChapterDownloader.getInstance().setJob(this);
    }

    @Override
    protected void save() {
        // Each getHelper is paired with releaseHelper in the finally block, so the helper is
        // released even when createOrUpdate throws.
        DataBaseHelper helper = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class);
        try {
            helper.getCacheDownloadJobDao().createOrUpdate(this);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
