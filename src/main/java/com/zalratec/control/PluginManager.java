/*
 * Keeps a fixed table of plugin files and checks whether a file on external storage matches its
 * recorded size and MD5 digests. Missing plugins are fetched through the system DownloadManager.
 * The id of each plugin's latest request is stored in a private SharedPreferences file under
 * "dowload-" plus the plugin id, and that stored id links startDownload, stopDownload and
 * getProgressInfo. A DownloadListener, given that id by startDownload, watches the downloads
 * provider and the completion broadcast. It reports through onProgress, where a curSize of -1
 * means failure.
 */
package com.zalratec.control;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.SparseArray;

import com.zalratec.ReaderApplication;
import com.zalratec.utils.SharedPreferencesUtils;
import com.zalratec.util.StringUtils;
import com.utils.Utils;
import com.utils.io.ExternSDFile;
import com.utils.io.CloseUtil.IOUtils;

import java.io.File;

public class PluginManager {
    public static final String LOG_TAG = PluginManager.class.getSimpleName();
    private static PluginManager sIntance;

    /**
     * isPluginExist hashes files of at most this many bytes in full, and gives larger ones the
     * quick check.
     */
    public static final int QUICK_CHECK_BYTE = 4096;
    public static final int SpeakPluginID = 5001;

    private static final String DB_NAME = "plugin-manager";
    private static final String PER_KEY = "dowload-";
    public static final long INVALID_DOWNLOADID = -1;

    /**
     * Static registry from plugin id to file name, source URL, full and quick MD5 and expected
     * byte size. For ids absent here, the lookup methods return null or false.
     */
    private static SparseArray<PluginInfo> sPathMap = new SparseArray<PluginInfo>();
    static {
        sPathMap.put(
                SpeakPluginID,
                new PluginInfo("speakV1.irf",
                        "http://plugins.example/app/index.php?m=Home&c=Download&a=plugin&name=speakV1.irf",
                        "f799d233098e6ba40756e4e43f511af4", "89371c0087bae1c60050cd7e370d713c", 12045218L));
    }

    private ExternSDFile mSDFile;
    private DownloadManager mDownloadManager;
    private SharedPreferences mSp;

    /**
     * Byte counts reported to listeners; a curSize of -1 marks a failed or unavailable download.
     */
    public static class PluginDownloadProgressInfo {
        public int id;
        public long totalSize;
        public long curSize;
    }

    public static PluginManager getInstance() {
        if (sIntance == null) {
            sIntance = new PluginManager();
        }
        return sIntance;
    }

    private PluginManager() {
        mSDFile = ExternSDFile.getInstance();
        mDownloadManager = (DownloadManager) (ReaderApplication.getGlobalContext().getSystemService("download"));
        mSp = ReaderApplication.getGlobalContext().getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null for unknown ids, for entries missing any required string, and when the storage
     * helper is null.
     */
    public PluginInfo getPluginInfo(int id) {
        PluginInfo info = sPathMap.get(id);
        if (info != null) {
            if (!info.isValid() || mSDFile == null) {
                info = null;
            }
        }
        return info;
    }

    public boolean isPluginExist(int id) {
        boolean ret = false;
        PluginInfo info = sPathMap.get(id);
        if (info != null && info.isValid() && mSDFile != null) {
            // Example for the registered plugin: the file passes the length check only if it is
            // exactly 12045218 bytes long. md5File then gets 12041122 as its second argument, and
            // the result is compared with qMd5 rather than with the full digest.
            if (info.size <= QUICK_CHECK_BYTE) {
                ret = isPluginReady(id);
            } else {
                int len = mSDFile.getFileSize(mSDFile.getPluginDir() + "/" + info.name);
                if (len == info.size) {
                    String md5 = Utils.md5File(mSDFile.getPluginAbsoluteDir() + info.name, len - QUICK_CHECK_BYTE);
                    ret = info.qMd5.equals(md5);
                }
            }
        }
        return ret;
    }

    /**
     * Ready means the digest of the whole file at the plugin's absolute path equals the full md5.
     */
    public boolean isPluginReady(int id) {
        boolean ret = false;
        PluginInfo info = sPathMap.get(id);
        if (info != null && info.isValid() && mSDFile != null) {
            String md5 = Utils.md5File(mSDFile.getPluginAbsoluteDir() + info.name);
            if (info.md5.equals(md5)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns null only for unregistered or invalid ids. An active download supplies its own byte
     * counts. Otherwise the file decides: a verified plugin reports size of size, and anything
     * else reports zero of size.
     */
    public PluginDownloadProgressInfo getProgressInfo(int id) {
        PluginDownloadProgressInfo progressInfo = null;
        PluginInfo pluginInfo = sPathMap.get(id);
        if (pluginInfo != null && pluginInfo.isValid()) {
            long downloadId = queryDownloadId(id);
            progressInfo = getProgressInfoByDownloadId(downloadId);
            if (progressInfo == null || progressInfo.totalSize == progressInfo.curSize) {
                if (progressInfo == null) {
                    progressInfo = new PluginDownloadProgressInfo();
                }

                if (isPluginReady(id)) {
                    progressInfo.totalSize = pluginInfo.size;
                    progressInfo.curSize = pluginInfo.size;
                } else {
                    progressInfo.totalSize = pluginInfo.size;
                    progressInfo.curSize = 0;
                }
            } else {
                // DownloadManager reports a total of -1 until the size is known, so the registry
                // size is used instead.
                if (progressInfo.totalSize <= 0) {
                    progressInfo.totalSize = pluginInfo.size;
                }
            }
        }
        return progressInfo;
    }

    /**
     * Returns null for the invalid id, for a missing record, and for a successful or failed
     * status. Callers therefore read null as "not in progress".
     */
    private PluginDownloadProgressInfo getProgressInfoByDownloadId(long downloadId) {
        PluginDownloadProgressInfo progressInfo = null;
        if (downloadId == INVALID_DOWNLOADID) {
            return progressInfo;
        }

        final Cursor c = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        try {
            if (c.moveToFirst() && !c.isAfterLast()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING
                        || status == DownloadManager.STATUS_PENDING) {
                    progressInfo = new PluginDownloadProgressInfo();
                    progressInfo.totalSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    progressInfo.curSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                }
            }
        } finally {
            IOUtils.closeQuietly(c);
        }
        return progressInfo;
    }

    public String getPluginPath(int id) {
        String ret = null;
        PluginInfo info = sPathMap.get(id);
        if (info != null && info.isValid()) {
            ret = mSDFile.getPluginAbsoluteDir() + info.name;
        }
        return ret;
    }

    public static class PluginInfo {
        public String name;
        public String md5;
        public String qMd5;
        public String url;
        public long size;

        protected PluginInfo(String name, String url, String md5, String qMd5, long size) {
            this.md5 = md5;
            this.qMd5 = qMd5;
            this.name = name;
            this.url = url;
            this.size = size;
            // A non-positive size becomes 1, which keeps size positive and sends isPluginExist to
            // the full hash.
            if (this.size <= 0) {
                this.size = 1;
            }
        }

        /**
         * size is not checked here, because the constructor already forces it positive.
         */
        protected boolean isValid() {
            return !StringUtils.isEmpty(this.name) && !StringUtils.isEmpty(this.md5) && !StringUtils.isEmpty(this.url)
                    && !StringUtils.isEmpty(this.qMd5);
        }
    }

    /**
     * Does nothing when the plugin already verifies. A pending, running or paused request is left
     * alone. A finished one is removed and replaced, since a successful download that fails
     * verification is unusable. A stored id with no record is enqueued again.
     */
    public void startDownload(int id, DownloadListener listener) {
        if (mDownloadManager == null || isPluginReady(id)) {
            return;
        }
        long downloadId = queryDownloadId(id);

        if (downloadId < 0) {
            download(id);
        } else {
            final Cursor c = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            try {
                if (c.moveToFirst() && !c.isAfterLast()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        // 下载结束但插件不可用时重新下载
                        mDownloadManager.remove(downloadId);
                        download(id);
                    }
                } else {
                    download(id);
                }
            } finally {
                c.close();
            }
        }
        // If no id is stored after the attempt, for instance because enqueue threw, the listener
        // gets one failure report and is not started.
        if (listener != null) {
            if (queryDownloadId(id) == INVALID_DOWNLOADID) {
                PluginDownloadProgressInfo failInfo = new PluginDownloadProgressInfo();
                failInfo.curSize = -1;
                listener.onProgress(failInfo);
                return;
            }
            listener.resetDownloadId(queryDownloadId(id));
            if (!listener.isStart()) {
                listener.start();
            }
        }
    }

    /**
     * Only cancels the request in DownloadManager; the stored id stays. The next startDownload
     * finds no record for that id and enqueues anew.
     */
    public void stopDownload(int id) {
        if (mDownloadManager == null || isPluginReady(id)) {
            return;
        }
        long downloadId = queryDownloadId(id);

        if (downloadId >= 0) {
            mDownloadManager.remove(downloadId);
        }
    }

    private long queryDownloadId(int id) {
        long downloadId = INVALID_DOWNLOADID;
        if (mSp != null) {
            try {
                // Any exception while reading, such as a stored value that is not a long, yields
                // INVALID_DOWNLOADID.
                downloadId = mSp.getLong(PER_KEY + id, INVALID_DOWNLOADID);
            } catch (Exception e) {

            }
        }
        return downloadId;
    }

    private void download(int id) {
        PluginInfo info = sPathMap.get(id);
        if (info != null && info.isValid() && mSDFile != null && mDownloadManager != null) {
            // The old file is deleted first so that no earlier copy is left at the destination.
            if (mSDFile.isFileExist(mSDFile.getPluginDir() + "/" + info.name)) {
                mSDFile.deleteSDFile(mSDFile.getPluginDir() + "/" + info.name);
            }
            long downloadId = -1;
            try {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(info.url));
                // Mobile or Wi-Fi only, no roaming, written straight into the plugin directory
                // under the plugin name, with the system notification hidden.
                req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                req.setAllowedOverRoaming(false);
                req.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(new File(mSDFile.getPluginAbsoluteDir())), info.name));
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                try {
                    downloadId = mDownloadManager.enqueue(req);
                } catch (Exception e) {

                }
            } finally {
                // Runs in finally, so the id is saved even when enqueue failed. A failed attempt
                // therefore overwrites any earlier id with -1, which startDownload then detects.
                setDownloadId(id, downloadId);
            }
        }
    }

    private void setDownloadId(int pluginId, long downloadId) {
        if (mSp != null) {
            SharedPreferences.Editor editor = mSp.edit();
            SharedPreferencesUtils.put(editor, PER_KEY + pluginId, downloadId);
        }
    }

    /**
     * Subclasses implement onProgress. startDownload sets the download id and calls start, and
     * stop unregisters the observer and the receiver.
     */
    public static abstract class DownloadListener {
        public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

        private Context mContext = null;

        private long mDownloadId = PluginManager.INVALID_DOWNLOADID;
        private int mPluginId;
        private boolean mIsStart = false;
        private DownloadChangeObserver mDownloadObserver;
        private DownloadReciver mReceiver;

        public DownloadListener(Context context, int pluginId) {
            mContext = context;
            mPluginId = pluginId;
        }

        /**
         * Registers at most one observer and one receiver per start. The observer's handler uses
         * the context's main looper, so its callbacks run on the main thread.
         */
        public synchronized boolean start() {
            if (mIsStart || mContext == null) {
                return false;
            }
            if (mDownloadObserver == null) {
                mDownloadObserver = new DownloadChangeObserver(new Handler(mContext.getMainLooper()));
                mContext.getContentResolver().registerContentObserver(CONTENT_URI, true, mDownloadObserver);
            }
            if (mReceiver == null) {
                mReceiver = new DownloadReciver();
                mContext.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
            mIsStart = true;
            return true;
        }

        public boolean isStart() {
            return mIsStart;
        }

        protected void resetDownloadId(long downloadId) {
            mDownloadId = downloadId;
        }

        /**
         * Unregistration errors are ignored, so the listener still returns to the stopped state
         * with no download id.
         */
        public synchronized void stop() {
            if (mIsStart) {
                try {
                    if (mDownloadObserver != null) {
                        mContext.getContentResolver().unregisterContentObserver(mDownloadObserver);
                    }
                    if (mReceiver != null) {
                        mContext.unregisterReceiver(mReceiver);
                    }

                } catch (Exception e) {

                }
                mDownloadObserver = null;
                mReceiver = null;
                mIsStart = false;
                mDownloadId = PluginManager.INVALID_DOWNLOADID;
            }
        }

        public abstract void onProgress(PluginDownloadProgressInfo info);

        private void queryStatus() {
            PluginDownloadProgressInfo progressInfo;
            progressInfo = PluginManager.getInstance().getProgressInfo(mPluginId);
            onProgress(progressInfo);
        }

        class DownloadChangeObserver extends ContentObserver {
            public DownloadChangeObserver(Handler handler) {
                super(handler);
            }

            @Override
            public void onChange(boolean selfChange) {
                // Change events that arrive before startDownload has supplied an id are ignored.
                // After that, each change re-reads progress by plugin id through getProgressInfo.
                if (mDownloadId == PluginManager.INVALID_DOWNLOADID) {
                    return;
                }
                queryStatus();
            }
        }

        class DownloadReciver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (mDownloadId == PluginManager.INVALID_DOWNLOADID) {
                    return;
                }
                // The primitive long is boxed here and unboxed again by the comparison below, so
                // the ids compare by value.
                Long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, PluginManager.INVALID_DOWNLOADID);
                if (mDownloadId == id) {
                    PluginDownloadProgressInfo info = PluginManager.getInstance().getProgressInfoByDownloadId(mDownloadId);
                    // A completed download has no active status, so progress comes from verifying
                    // the file: full size on success, a curSize of -1 otherwise.
                    if (info == null) {
                        info = new PluginDownloadProgressInfo();
                        if (PluginManager.getInstance().isPluginReady(mPluginId)) {
                            PluginInfo pluginInfo = PluginManager.getInstance().getPluginInfo(mPluginId);
                            info.curSize = pluginInfo.size;
                            info.totalSize = pluginInfo.size;
                        } else {
                            info.curSize = -1;
                        }
                    }
                    onProgress(info);
                }
            }

        }
    }

}
