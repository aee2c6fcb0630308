package com.qihoo.haosou.download;

import android.content.Context;
import android.database.Cursor;

import com.qihoo.haosou.QihooApplication;

/** The shell's view of its downloads, which the system download manager carries out. */
public class DownloadManager {
    private static DownloadManager instance;
    private final android.app.DownloadManager system;

    private DownloadManager() {
        system = (android.app.DownloadManager) QihooApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /** True while a download of this app is pending or running. */
    public boolean hasNewDownload() {
        Cursor c = system.query(new android.app.DownloadManager.Query().setFilterByStatus(
                android.app.DownloadManager.STATUS_PENDING | android.app.DownloadManager.STATUS_RUNNING));
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /** Drops this manager; the next getInstance makes a new one. */
    public void shutdown() {
        synchronized (DownloadManager.class) {
            instance = null;
        }
    }
}
