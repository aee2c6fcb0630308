/*
 * Queues book-caching jobs in a CacheJobDatabase and runs them one at a time on a looper thread,
 * using a single instance made by getInstance. run must be executed on a worker thread. It
 * prepares a Looper, creates a Handler and posts message 10. Each such message pulls the next job
 * into currentJob, and either re-polls after 500 ms or runs the job and waits for notifyJobFinish
 * to post the next message. startDownload and cacheBook check the network type first and, on
 * mobile, ask through a WarningDialog before queuing with the ignore-network flag. pause, delete,
 * resume and net-type changes lock on the controller before they touch currentJob.
 */
package com.zalratec.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.ReaderApplication;
import com.zalratec.database.CacheJobDatabase;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.modal.CacheBookJob;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.CacheJob.NetType;
import com.zalratec.modal.CacheJob.Status;
import com.utils.log.Log.LogUtils;
import com.utils.NetUtils;

import java.util.List;

public class CacheController implements CacheJob.NotifyJobFinish, Runnable {
    private static final String TAG = CacheController.class.getSimpleName();

    /**
     * Not stored by the controller: enqueueDownload calls it once with a snapshot of the job that
     * now represents the book.
     */
    public interface ProgressListener {
        public void onProgress(int progress, Status status);
    }

    /**
     * cacheBook passes it resumeJob's result, which is true on every path.
     */
    public interface BooleanCallback {
        void onResult(boolean b);
    }

    /**
     * Created lazily by getInstance and never reset here.
     */
    private static CacheController instance = null;
    /**
     * On first creation this also seeds the network type from NetUtils: 1 maps to WIFI, -1 to
     * NONE, and any other value to MOBILE.
     */
    public static CacheController getInstance() {
        if (instance == null) {
            instance = new CacheController();

            // init net type: 1 is wifi, -1 is no network
            int netType = NetUtils.getNetworkType();
            NetType netType2 = NetType.NONE;
            if (netType == 1) {
                netType2 = NetType.WIFI;
            } else if (netType != -1) {
                netType2 = NetType.MOBILE;
            }
            // currentJob is still null at this point, so this call only records the network type.
            instance.setNetType(netType2);
        }
        return instance;
    }
    /**
     * Created in run on the worker thread. Until then scheduleNext does nothing, so jobs added
     * earlier wait for run's first poll.
     */
    private Handler handler = null;

    /**
     * The job most recently taken from the store by the looper. It is written under the
     * controller's lock, and pause, delete and resume compare keys against it.
     */
    private CacheJob currentJob = null;

    /**
     * 网络类型
     */
    private NetType netType = NetType.NONE;

    private CacheJobDatabase cacheStore = new CacheJobDatabase();

    public NetType getNetType() {
        return this.netType;
    }

    private CacheController() { }

    public boolean hasJobForKey(String key) {
        return this.cacheStore.hasJob(key);
    }

    public CacheJob getJob(String key) {
        return this.cacheStore.getJob(key);
    }

    /**
     * Returns the store's addJob result. Callers read true as "newly queued" and false as "a job
     * for this key is already stored", which they then look up and resume.
     */
    public boolean hasJob(CacheJob job) {
        return this.cacheStore.addJob(job);
    }

    /**
     * A null context returns silently. With no network it shows a toast and queues nothing. On
     * mobile it queues only after the user confirms the dialog. On any other type it queues at
     * once with ignoreNet false.
     */
    public void startDownload(
            final Context context,
            final String bookId,
            final int startChapterNo,
            final int endChapterNo,
            final int downloadType,
            final ProgressListener listener) {
        if (context == null) {
            return;
        }
        if (this.netType == NetType.NONE) {
            Toast.makeText(
                    ReaderApplication.getAppContext(),
                    context.getString(R.string.network_error_and_refresh),
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        } else if (this.netType == NetType.MOBILE) {
            WarningDialog dialog = new WarningDialog(context);
            dialog.setTitle(context.getString(R.string.alert_title));
            dialog.setMessage(context.getString(R.string.cache_manager_wifi_notify));
            dialog.setFinishButton(
                    context.getString(R.string.confirm),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirming queues the job with ignoreNet set to true.
                            enqueueDownload(context, bookId, startChapterNo, endChapterNo, true, downloadType, listener);
                        }
                    });
            // Cancel has no listener, so nothing is queued and the listener is never called.
            dialog.setSecondButton(context.getString(R.string.cancel), null);
            dialog.show();
            return;
        } else {
            this.enqueueDownload(context, bookId, startChapterNo, endChapterNo, false, downloadType, listener);
        }
    }

    /**
     * Queues without any network check or toast, and also seeds the downloaded count. If a job for
     * bookId is already stored, the new job is dropped. The stored job keeps its own progress,
     * gets its total only if that total is still 0, takes the new ignore-net flag and is resumed.
     */
    public void addDownloadJob(String bookId, int startChapter, int endChapter, int progress, boolean isIgnoreNet, int downloadType) {
        final CacheBookJob job = CacheBookJob.createCacheDownloadJob(bookId, startChapter, isIgnoreNet, downloadType);
        // Example: chapters 5 to 25 give a total of 20; an end at or before the start gives 0.
        job.setTotal(endChapter <= startChapter ? 0 : (endChapter - startChapter));
        job.setDownloaded(progress);
        if (!this.hasJob(job)) {
            CacheBookJob cachedJob = (CacheBookJob) this.cacheStore.getJob(bookId);
            if (cachedJob != null) {
                if (cachedJob.getTotal() == 0) {
                    cachedJob.setTotal(endChapter <= startChapter ? 0 : (endChapter - startChapter));
                }
                cachedJob.setIsIgnoreNet(isIgnoreNet);
                resumeJob(cachedJob);
            }
        }
    }

    /**
     * Shows "added" when the store accepted a new job. Otherwise it shows "waiting" and resumes
     * the stored job for bookId.
     */
    private void enqueueDownload(final Context context,
                                 final String bookId,
                                 final int startChapterNo,
                                 final int endChapterNo,
                                 boolean ignoreNet,
                                 int downloadType,
                                 ProgressListener listener) {
        CacheBookJob job = CacheBookJob.createCacheDownloadJob(bookId, startChapterNo, ignoreNet, downloadType);
        job.setTotal(endChapterNo <= startChapterNo ? 0 : (endChapterNo - startChapterNo));
        CacheBookJob cachedJob;
        if (this.hasJob(job)) {
            Toast.makeText(
                    ReaderApplication.getAppContext(),
                    context.getString(R.string.download_book_added),
                    Toast.LENGTH_SHORT)
                    .show();
            cachedJob = job;
        } else {
            Toast.makeText(
                    ReaderApplication.getAppContext(),
                    context.getString(R.string.download_book_waiting),
                    Toast.LENGTH_SHORT)
                    .show();
            cachedJob = (CacheBookJob) this.cacheStore.getJob(bookId);
            if (cachedJob != null) {
                if (cachedJob.getTotal() == 0) {
                    cachedJob.setTotal(endChapterNo <= startChapterNo ? 0 : (endChapterNo - startChapterNo));
                }
                cachedJob.setIsIgnoreNet(ignoreNet);
                resumeJob(cachedJob);
            } else {
                // Falls back to the new job when the store holds nothing for bookId, so the
                // listener below never sees a null job.
                cachedJob = job;
            }
        }
        if (listener != null) {
            listener.onProgress(cachedJob.getProgress(), cachedJob.getStatus());
        }
    }

    /**
     * The passed job is paused first. If a job with the same key is the live currentJob, that
     * object is also marked PAUSE, since the two may be different instances. Always returns true.
     */
    public boolean pauseJob(CacheJob job) {
        job.pause();
        synchronized (this) {
            if (this.currentJob != null && this.currentJob.getKey().equals(job.getKey())) {
                this.currentJob.setStatus(Status.PAUSE);
            }
        }
        return true;
    }

    /**
     * The live job is only marked DELETED and stays in the store. Any other key is removed from
     * the store directly. Always returns true.
     */
    public boolean deleteJob(String key) {
        synchronized (this) {
            if (this.currentJob != null && this.currentJob.getKey().equals(key)) {
                this.currentJob.setStatus(Status.DELETED);
            } else {
                this.cacheStore.remove(key);
            }
        }
        return true;
    }

    /**
     * Restarts the job unless a job with the same key is the live currentJob and already RUNNING,
     * so the running job is not started a second time. Always returns true.
     */
    public boolean resumeJob(CacheJob job) {
        synchronized (this) {
            if (this.currentJob == null || !this.currentJob.getKey().equals(job.getKey())
                    || this.currentJob.getStatus() != CacheJob.Status.RUNNING) {
                job.restart();
            }
            return true;
        }
    }

    /**
     * If the job accepts the current network, it is resumed at once. Otherwise the dialog's
     * confirm button sets ignoreNet and resumes it. On cancel the callback is never invoked.
     * Returns true either way.
     */
    public boolean cacheBook(final Context context, final CacheBookJob job, final BooleanCallback callback) {
        if (job.checkValidAndSetNetType(CacheController.getInstance().getNetType())) {
            callback.onResult(this.resumeJob(job));
            return true;
        }

        WarningDialog dialog = new WarningDialog(context);
        dialog.setTitle(context.getString(R.string.alert_title));
        dialog.setMessage(context.getString(R.string.cache_manager_wifi_notify));
        dialog.setFinishButton(context.getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                job.setIsIgnoreNet(true);
                callback.onResult(resumeJob(job));
            }
        });
        dialog.setSecondButton(context.getString(R.string.cancel), null);
        dialog.show();
        return true;
    }

    /**
     * netType must not be null, because its value is logged first. The field is written outside
     * the lock, then the live job is re-checked against the new type.
     */
    public void setNetType(NetType netType) {
        LogUtils.Logger.info(TAG, "net changed:" + netType.getValue());
        this.netType = netType;

        synchronized (this) {
            if (this.currentJob != null) {
                this.currentJob.checkValidAndSetNetType(this.netType);
            }
        }
    }

    public List<CacheBookJob> getBookJobs() {
        return this.cacheStore.getValidDownloadJob();
    }

    /**
     * 10 is the only message code handleMessage acts on.
     */
    private void scheduleNext(long delayMillis) {
        if (this.handler != null) {
            this.handler.sendEmptyMessageDelayed(10, delayMillis);
        }
    }

    // 所有的任务在该Handler消费
    @Override
    public void run() {
        // init thread msg loop
        if (Looper.myLooper() == null) {
            // The Looper is prepared only if the thread has none. Looper.loop at the end blocks
            // the calling thread while the loop runs.
            Looper.prepare();
        }
        if (this.handler == null) {
            // This Handler binds to the current thread's Looper, which is why prepare must come
            // first. A second call to run reuses the first handler.
            this.handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 10) {
                        synchronized (CacheController.this) {
                            // Assigned under the lock because pause, delete and resume read
                            // currentJob from other threads.
                            currentJob = cacheStore.getNextCacheJob();
                        }
                        if (currentJob == null) {
                            scheduleNext(500); // queue is empty
                        } else if (currentJob.getStatus() != Status.RUNNING && !currentJob.checkValidAndSetNetType(netType)) {
                            currentJob.waiting();
                            scheduleNext(500); // waiting for next
                        } else { // qualified to run so start
                            LogUtils.Logger.info(TAG, "start a job");

                            // The finish notifier is set before run, so finishing posts the next
                            // poll. No other message is handled on this thread until run returns.
                            currentJob.setFinishNotify(CacheController.this);
                            currentJob.run();
                        }
                    }
                }
            };
        }

        // Starts the first poll immediately.
        scheduleNext(0);

        Looper.loop();
    }

    // called when a job finished
    @Override
    public void notifyJobFinish() {
        if (currentJob != null) {
            LogUtils.Logger.info(TAG, "job finish:" + currentJob.getKey());
        }
        // Posts an immediate poll. Posting through a Handler from another thread is allowed, so
        // this works whichever thread finishes the job.
        scheduleNext(0);
    }

}
