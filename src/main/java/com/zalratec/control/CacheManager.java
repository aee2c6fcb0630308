/*
 * Runs cache jobs one at a time on a looper thread of its own, as a singleton. run prepares a
 * looper if needed, creates the handler and posts MSG_NEXT. Each MSG_NEXT takes the next job from
 * CacheJobDatabase; if there is none, or a non-running job fails its network check, it tries again
 * after 500 ms, and otherwise it registers itself as the finish listener and runs the job.
 * notifyJobFinish posts MSG_NEXT again, so jobs follow one after another. The public methods add,
 * pause, remove and restart jobs, ask for confirmation by dialog on a mobile network, and assign
 * or check mCurJob under the instance lock.
 */
package com.zalratec.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.zalratec.R;
import com.zalratec.ReaderApplication;
import com.zalratec.database.CacheJobDatabase;
import com.zalratec.modal.CacheBookJob;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.CacheJob.NetType;
import com.zalratec.modal.CacheJob.NotifyJobFinish;
import com.zalratec.modal.CacheJob.Status;
import com.zalratec.dialog.WarningDialog;
import com.utils.NetUtils;
import com.utils.log.Log;

import java.util.List;

public class CacheManager implements Runnable, NotifyJobFinish {

    /**
     * Receives the progress and status of the job that startJob ended up using.
     */
    public static interface CacheCallBack {
        public void show(int progress, Status status);
    }
    
    public static interface CacheRestartCallBack {
        public void onFinish(boolean isSuccess);
    }
    
    private static final String LOG_TAG = CacheManager.class.getSimpleName();
    private static CacheManager sInstance = null;
    private static final int MSG_NEXT = 10;
    private Handler mHandler = null;
    private CacheJob mCurJob = null;
    private CacheJob.NetType mNetType = NetType.NONE;
    private CacheJobDatabase mJobs = new CacheJobDatabase();
    private static final long SLEEP_TIME = 500;
    
    private CacheManager() {
        
    }
    
    /**
     * The network type is read only when the instance is created; later changes must come through
     * setNetType.
     */
    public static CacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new CacheManager();
            int type = NetUtils.getNetworkType();
            NetType netType = NetType.NONE;
            // 1 is wifi, -1 is no network
            if (type == 1) {
                netType = NetType.WIFI;
            } else if (type != -1) {
                netType = NetType.MOBILE;
            }
            sInstance.setNetType(netType);
        }
        return sInstance;
    }
    
    public NetType getNetType() {
        return mNetType;
    }
    
    public boolean hasCachingJob() {
        return mJobs.hasCachingJob();
    }
    
    public boolean isJobDownloading(String bid) {
        return mJobs.hasJob(bid);
    }
    
    public CacheJob getJob(String bid) {
        return mJobs.getJob(bid);
    }
    
    public boolean addJob(CacheJob job) {
        return mJobs.addJob(job);
    }
    
    /**
     * With no network only a toast is shown. On mobile, a dialog starts the job only on confirm,
     * with isIgnoreNet true, and cancel does nothing. On wifi the job starts directly with
     * isIgnoreNet false.
     */
    public void startCacheBook(final Context context, final String bid, final int start, final int chn, final CacheCallBack callback) {
        if (context == null) {
            return;
        } 
        if (mNetType == NetType.NONE) {
            Toast.makeText(ReaderApplication.getGlobalContext(), context.getString(R.string.network_error_and_refresh), Toast.LENGTH_SHORT).show();
        } else if (mNetType == NetType.MOBILE) {
            WarningDialog dialog = new WarningDialog(context);
            dialog.setTitle(context.getString(R.string.alert_title));
            dialog.setMessage(context.getString(R.string.cache_manager_wifi_notify));
            dialog.setFinishButton(context.getString(R.string.confirm), new View.OnClickListener() {
                public void onClick(View view) {
                    startJob(context, bid, start, chn, true, callback);
                }
            });
            dialog.setSecondButton(context.getString(R.string.cancel), null);
            dialog.show();
        } else {
            startJob(context, bid, start, chn, false, callback);
        }
    }
    
    /**
     * Total is the chapter count past the start, never negative: 120 chapters from start 20 gives
     * 100. counter presets how many are already downloaded. If the job cannot be added and one
     * exists for this bid, that job fills in a missing total, takes the new net flag and is
     * restarted instead.
     */
    public void startRefreshBook(String bid, int start, int chapterCount, int counter, boolean isIgnoreNet) {
        CacheBookJob job = CacheBookJob.createCacheDownloadJob(bid, 
                start, isIgnoreNet, 1);
        
        int total = chapterCount > start ? chapterCount - start : 0;
        job.setTotal(total);
        job.setDownloaded(counter);
        if (!addJob(job)) {
            job = (CacheBookJob) mJobs.getJob(bid);
            if (job != null) {
                if (job.getTotal() == 0) {
                    job.setTotal(total);
                }
                job.setIsIgnoreNet(isIgnoreNet);
                restartJob(job);
            }
        }
    }
    
    /**
     * Computes the total as startRefreshBook does: chn 50 with start 60 gives 0. If the add fails
     * and no stored job exists, the callback still receives the new, unadded job's progress and
     * status.
     */
    private void startJob(Context context, String bid, int start, int chn, boolean isIgnoreNet, CacheCallBack callback) {
        CacheBookJob job = CacheBookJob.createCacheDownloadJob(bid, start, isIgnoreNet);
        int total = chn > start ? chn - start : 0;
        job.setTotal(total);
        boolean flag = addJob(job);
        if (!flag) {
            Toast.makeText(ReaderApplication.getGlobalContext(), context.getString(R.string.download_book_waiting), Toast.LENGTH_SHORT).show();
            CacheBookJob existJob = (CacheBookJob) mJobs.getJob(bid);
            if (existJob != null) {
                job = existJob;
                if (job.getTotal() == 0) {
                    job.setTotal(total);
                }
                job.setIsIgnoreNet(isIgnoreNet);
                restartJob(job);
            }
        } else {
            Toast.makeText(ReaderApplication.getGlobalContext(), context.getString(R.string.download_book_added), Toast.LENGTH_SHORT).show();
        }
        if (callback != null) {
            callback.show(job.getProgress(), job.getStatus());
        }
    }
    
    /**
     * Pauses the given job and, if it has the same key as the running job, marks the running
     * instance PAUSE too. It always returns true.
     */
    public boolean pauseJob(CacheJob job) {
        job.pause();
        synchronized (this) {
            if (mCurJob != null && mCurJob.getKey().equals(job.getKey())) {
                mCurJob.setStatus(Status.PAUSE);
            }
        }
        return true;
    }
    
    /**
     * The running job is only flagged DELETED and left in the database for its run to handle; any
     * other job is removed from the database directly.
     */
    public boolean removeJob(String bid) {
        synchronized (this) {
            if (mCurJob != null && mCurJob.getKey().equals(bid)) {
                mCurJob.setStatus(Status.DELETED);
            } else {
                mJobs.remove(bid);
            }
        }
        return true;
    }
    
    /**
     * Does nothing when this job is the one currently RUNNING, so a live download is not
     * restarted; the result is always true.
     */
    public boolean restartJob(CacheJob job) {
        synchronized (this) {
            if (mCurJob == null || !mCurJob.getKey().equals(job.getKey())
                    || mCurJob.getStatus() != Status.RUNNING) {
                job.restart();
            }
        }
        return true;
    }
    
    /**
     * With a valid network the job restarts and the callback fires at once. Otherwise the dialog's
     * confirm sets ignore-net and then restarts; cancel never calls the callback. The true return
     * does not reflect the dialog's outcome.
     */
    public boolean restartJob(final Context context, final CacheBookJob job, final CacheRestartCallBack callback) {
        if (job.checkValidAndSetNetType(CacheManager.getInstance().getNetType())) {
            callback.onFinish(restartJob(job));
        } else {
            WarningDialog dialog = new WarningDialog(context);
            dialog.setTitle(context.getString(R.string.alert_title));
            dialog.setMessage(context.getString(R.string.cache_manager_wifi_notify));
            dialog.setFinishButton(context.getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    job.setIsIgnoreNet(true);
                    callback.onFinish(restartJob(job));
                }
            });
            dialog.setSecondButton(context.getString(R.string.cancel), null);
            dialog.show();
        }
        return true;
    } 
    
    /**
     * The field is written outside the lock; only the revalidation of the running job is
     * synchronized.
     */
    public void setNetType(NetType netType) {
        Log.debug(LOG_TAG, "net changed:" + netType.getValue());
        mNetType = netType;
        synchronized (this) {
            if (mCurJob != null) {
                mCurJob.checkValidAndSetNetType(mNetType);
            }
        }
    }

    public List<CacheBookJob> getValidDownloadJobs() {
        return mJobs.getValidDownloadJob();
    }
    
    /**
     * Before run has created the handler this does nothing, so calls made earlier schedule no
     * work.
     */
    private void sendNextMsg(long delay) {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_NEXT, delay);
        }
    }
    
    /**
     * Intended as a thread body: Looper.loop blocks this thread for as long as the looper runs.
     */
    @Override
    public void run() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    if (msg.what == MSG_NEXT) {
                        synchronized(CacheManager.this) {
                            mCurJob = mJobs.getNextCacheJob();
                        }
                        // After a job starts, no MSG_NEXT is posted until the job calls
                        // notifyJobFinish, which keeps only one job running at a time.
                        if (mCurJob == null) {
                            sendNextMsg(SLEEP_TIME);
                        } else if (mCurJob.getStatus() != Status.RUNNING
                                && !mCurJob.checkValidAndSetNetType(mNetType)) {
                            mCurJob.waiting();
                            sendNextMsg(SLEEP_TIME);
                        } else {
                            Log.debug(LOG_TAG, "start a job");
                            mCurJob.setFinishNotify(CacheManager.this);
                            mCurJob.run();
                        }
                    }
                }
            };
        }
        sendNextMsg(0);
        Looper.loop();
    }

    /**
     * Called by the finishing job; it schedules the next pick immediately.
     */
    @Override
    public void notifyJobFinish() {
        if (mCurJob != null) {
            Log.debug(LOG_TAG, "job finish:" + mCurJob.getKey());
        }
        sendNextMsg(0);
    }
}
