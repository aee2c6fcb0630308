/*
 * Downloads the chapter contents of one cache job in batches on a shared thread pool and hands
 * each result back to a handler thread. startDownload stores the job and schedules check, which
 * waits until no batch from an earlier run is still in flight before run prepares the job, fills
 * the id queue and launches batches. Each pool task fetches one batch over HTTP and posts
 * MSG_NEXT. The handler then parses and saves the chapters, requeues failed ids, resizes the next
 * batch from the request time and launches more batches. jobFinish sets the job's final status,
 * broadcasts it and sets mIsJobFinish, after which late results are ignored.
 */
package com.zalratec.control;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.ReaderApplication;
import com.zalratec.modal.Book;
import com.zalratec.modal.CacheDownloadJob;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.StringUtils;
import com.utils.Date;
import com.utils.NetworkUtils;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheDownload {
    private final static String LOG_TAG = CacheDownload.class.getSimpleName();
    /**
     * Delay in milliseconds between re-posts of MSG_CHECK and MSG_CHECK_FINISH while polling.
     */
    private static final long SLEEP_TIME = 300;
    private static CacheDownload sInstance = null;
    
    private static final int MSG_EXIT = 100;
    private static final int MSG_NEXT = 200;
    private static final int MSG_CHECK = 300;
    private static final int MSG_RUN = 400;
    private static final int MSG_CHECK_FINISH = 500;
    private static final int KEEP_ALIVE = 5;
    /**
     * Upper bound for mNumPerTime; the batch size starts at 16 and handleResult keeps it between 1
     * and this value.
     */
    private static final int MAX_NUM_PER_TIME = 32;
    
    /**
     * The queue holds at most 512 pending tasks; with DiscardOldestPolicy below, a full queue
     * drops its oldest waiting task to admit a new one.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(512);
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            Thread tread = new Thread(r, "BookDownloadJob #" + mCount.getAndIncrement());
            tread.setPriority(Thread.NORM_PRIORITY - 1);
            return tread;
        }
    };
    private final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors this gives 5 core threads and 9 at most; CORE_POOL_SIZE also caps how many
     * batches downloadNext keeps in flight.
     */
    private final static int CORE_POOL_SIZE = CPU_COUNT + 1;
    private final static int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final ThreadPoolExecutor sPool = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, 
            KEEP_ALIVE, 
            TimeUnit.MICROSECONDS,
            sPoolWorkQueue, 
            sThreadFactory, 
            new ThreadPoolExecutor.DiscardOldestPolicy());
    
    /**
     * mJob is read from pool threads inside download tasks, while every other field here is
     * changed only on the handler thread, apart from the atomic counter.
     */
    private CacheDownloadJob mJob = null;
    /**
     * Chapter ids still to fetch; batches pop from the head, and failed ids are offered back to
     * the tail.
     */
    private LinkedList<String> mIds = null;
    /**
     * Counts every id handed to download, retries included; reset() leaves it untouched.
     */
    private int mDownloadNum = 0;
    private int mFailedNum = 0;
    /**
     * Set once jobFinish has completed for the current run; it blocks a second finish and makes
     * handleResult drop late results.
     */
    private boolean mIsJobFinish = false;
    private int mNumPerTime = 16;
    
    private DownloadHandler mHandler = null;
    /**
     * Batches started but not yet handled: incremented in download before submitting, decremented
     * when their MSG_NEXT is processed.
     */
    private final AtomicInteger mRunningTaskNum = new AtomicInteger(0); 

    /**
     * Carries one batch's outcome from a pool thread to the handler; data stays null when the
     * request threw.
     */
    class Result {
        public String[] ids;
        public int chapterNum;
        public int costTime;
        public String data;
    }
    
    class DownloadHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_EXIT: 
                    jobFinish();
                    break;
                // handleResult requeues failures before downloadNext runs, so they can join the
                // next batch, and the decrement frees a slot for downloadNext's loop; jobFinish
                // then returns false and does nothing while other batches remain and the job
                // continues.
                case MSG_NEXT: {
                    Result result = (Result)msg.obj;
                    if (result != null) {
                        handleResult(result);
                    }
                    mRunningTaskNum.getAndDecrement();
                    downloadNext();
                    jobFinish();
                }
                break;
                case MSG_CHECK: 
                    check();
                    break;
                case MSG_RUN:
                    run();
                    break;
                case MSG_CHECK_FINISH:
                    checkFinish();
                    break;
                default:
                    break;
            }
        }
    }
    
    private CacheDownload() {
        // A Handler built without a Looper argument binds to the looper of the constructing
        // thread, which is whichever thread first calls getInstance, so that thread must have a
        // looper.
        mHandler = new DownloadHandler();
    }
    
    public static CacheDownload getInstance() {
        if (sInstance == null) {
            sInstance = new CacheDownload();
        }
        return sInstance;
    }
    
    /**
     * mDownloadNum and mNumPerTime carry over from the previous run.
     */
    private void reset() {
        mIds = null;
        mFailedNum = 0;
        mIsJobFinish = false;
    }
    
    private void sendProgress() {
        Intent intent = new Intent(DownloadReceiver.ACTION_PROGRESS);
        intent.putExtra(DownloadReceiver.EXTRA_BOOK_ID, mJob.getKey());
        intent.putExtra(DownloadReceiver.EXTRA_PROGRESS, mJob.getProgress());
        ReaderApplication.getGlobalContext().sendBroadcast(intent);
    }
    
    /**
     * A null job is ignored. Otherwise one progress broadcast goes out at once, and the run itself
     * starts through the handler.
     */
    public void startDownload(CacheDownloadJob job) {
        mJob = job;
        if (mJob != null) {
            sendProgress();
            check();
        }
    }
    
    /**
     * Keeps re-posting itself every 300 ms until all batches from a previous run have been
     * handled, so run never resets state that in-flight results still use.
     */
    private void check() {
        if (mRunningTaskNum.get() > 0) {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK, SLEEP_TIME);
        } else {
            mHandler.sendEmptyMessage(MSG_RUN);
        }
    }
    
    /**
     * Polls until jobFinish succeeds, so a job that stops continuing is finished even when no
     * further batch result arrives.
     */
    private void checkFinish() {
        if (!mIsJobFinish) {
            if (!jobFinish()) {
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_FINISH, SLEEP_TIME);
            }
        }
    }
    
    /**
     * A failed prepare or an empty chapter list ends the run at once through jobFinish.
     */
    private void run() {
        reset();
        if (!mJob.prepare()) {
            jobFinish();
        } else {
            mIds = new LinkedList<String>();
            for (Book.ChapterMeta meta : mJob.getIds()) mIds.add(meta.id);
            if (mIds == null || mIds.size() == 0) {
                jobFinish();
            } else {
                sendProgress();
                // The finish poll starts before the first batch, so a stop during the first
                // requests is still noticed.
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_FINISH, SLEEP_TIME);
                startDownload();
            }
        }
    }
    
    /**
     * Returns false, changing nothing, only while batches are running and the job still continues.
     * Otherwise it settles the status once. A RUNNING job with an empty queue counts as complete:
     * it is deleted, its shelf record is switched to local mode and the result is true. DELETED is
     * deleted, PAUSE is kept, an invalid network gives WAITING, and anything else gives REFRESH.
     * It always returns true after that.
     */
    private boolean jobFinish() {
        if (!mIsJobFinish) {
            Log.debug(LOG_TAG, "check is job finish");
            if (mRunningTaskNum.get() > 0 && mJob.isContinue()) {
                return false;
            }
            Log.debug(LOG_TAG, "job finish");
            boolean isOk = false;
            // The broadcast status stays at the DELETED value for both the completed and the
            // deleted branch.
            int status = CacheJob.Status.DELETED.getValue();
            if (mJob.getStatus() == CacheJob.Status.RUNNING && mIds != null && mIds.size() == 0) {
                mJob.deleteJob();
                isOk = true;
                DBReadRecord record = BookshelfController.getInstance().findRecord(mJob.getKey());
                record.updateLocalMode(true);
            } else if (mJob.getStatus() == CacheJob.Status.DELETED) {
                mJob.deleteJob();
            } else if (mJob.getStatus() == CacheJob.Status.PAUSE) {
                mJob.setStatus(CacheJob.Status.PAUSE);
                status = CacheJob.Status.PAUSE.getValue();
            } else if (!mJob.checkValidAndSetNetType(NetworkUtils.getNetType())) {
                mJob.setStatus(CacheJob.Status.WAITING);
                status = CacheJob.Status.WAITING.getValue();
            } else {
                mJob.setStatus(CacheJob.Status.REFRESH);
                status = CacheJob.Status.REFRESH.getValue();
            }
            
            Intent intent = new Intent(DownloadReceiver.ACTION_FINISH);
            intent.putExtra(DownloadReceiver.EXTRA_BOOK_ID, mJob.getKey());
            intent.putExtra(DownloadReceiver.EXTRA_RESULT, isOk);
            intent.putExtra(DownloadReceiver.EXTRA_STATUS, status);
            ReaderApplication.getGlobalContext().sendBroadcast(intent);
            
            if(isOk == true){
                QHStatAgent.onEvent(ReaderApplication.getGlobalContext(), "huancun009");
            }else if(status == CacheJob.Status.REFRESH.getValue()){
                QHStatAgent.onEvent(ReaderApplication.getGlobalContext(), "huancun010");
            }
            
            // The flag is set last, so every later call, from MSG_EXIT, MSG_NEXT or the poll,
            // falls straight through to return true.
            mJob.finish();
            mIsJobFinish = true;
        }
        return true;
    }
    
    /**
     * When parsing names specific failed chapters, only those are requeued and counted; any other
     * failure requeues the whole batch. For example, a batch of 16 with 2 empty chapters requeues
     * 2, and a bad response requeues 16.
     */
    private void handleResult(Result result) {
        if (mIsJobFinish) {
            return;
        }
        boolean isParseOk = false;
        ArrayList<String> failCids = new ArrayList<String>();
        try {
            // A JSONException leaves isParseOk false; failCids is then cleared so the whole batch
            // is requeued.
            isParseOk = parseAndSaveData(result.data, failCids);
        } catch (JSONException e) {
            Log.printException(LOG_TAG, e);
            failCids.clear();
        }
        if (!isParseOk) {
            if (failCids.size() != 0) {
                for (String id : failCids) {
                    mIds.offer(id);
                }
                mFailedNum += failCids.size();
            } else {
                for (String id : result.ids) {
                    mIds.offer(id);
                }
                mFailedNum += result.ids.length;
            }
            QHStatAgent.onEvent(ReaderApplication.getGlobalContext(), "huancun008");
        } else {
            sendProgress();
        }
        // Adapts the batch size for the next batch whether or not this one succeeded: 16 at 9000
        // ms becomes 8, 16 at 2000 ms becomes 32 (capped), and times from 3000 to 8000 ms leave it
        // unchanged.
        if (result.costTime > 8000) {
            mNumPerTime = mNumPerTime / 2 > 1 ? mNumPerTime / 2 : 1;
        } else if (result.costTime < 3000) {
            mNumPerTime = mNumPerTime * 2 >= MAX_NUM_PER_TIME ? MAX_NUM_PER_TIME : mNumPerTime * 2;
        }
    }
    
    /**
     * If not even one batch could be started, the run ends at once.
     */
    private void startDownload() {
        if (!downloadNext()) {
            jobFinish();
        }
    }
    
    /**
     * The task reads mJob when it runs on the pool thread, not when it is created. The counter is
     * incremented before execute so check and jobFinish already see the batch as running.
     */
    private void download(final String[] cids) {
        Runnable task = new Runnable() {
            // This field shadows the outer id queue: inside the task, mIds is just this batch.
            private String[] mIds = cids;
            public void run() {
                String cidStr = StringUtils.join(mIds, ",");
                String url = UrlConfigManager.getInstance().getFormatUrl("CHAPTERCONTENTURL", mJob.getKey(), cidStr);
                long begin = Date.getTimestampMs();
                Result result = new Result();
                result.chapterNum = mIds.length;
                try {
                    //website统计开始拉取
                    QHStatAgent.onEvent(ReaderApplication.getGlobalContext(), "huancun005");
                    String data = HttpUtils.getString(url, true, 10000);
                    //website统计拉取不到数据
                    if(StringUtils.isEmpty(data) == true){
                        QHStatAgent.onEvent(ReaderApplication.getGlobalContext(), "huancun006");
                    }
                    result.data = data;
                } catch (Exception e) {
                    Log.printException(LOG_TAG, e);
                    //website统计接口报错
                    QHStatAgent.onEvent(ReaderApplication.getGlobalContext(), "huancun007", e.getMessage(), 1);
                } 
                result.ids = mIds;
                // The time is measured even for failed requests, so slow failures also shrink the
                // batch size.
                result.costTime = (int)(Date.getTimestampMs() - begin);
                Message msg = new Message();
                msg.what = MSG_NEXT;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        mRunningTaskNum.getAndIncrement();
        mDownloadNum += cids.length;
        sPool.execute(task);
    }
    
    /**
     * Gives up, returning false, once any ids have been handed out and failures exceed both 50 and
     * the job's threshold. Otherwise it pops up to mNumPerTime ids per batch and keeps launching
     * batches while fewer than CORE_POOL_SIZE run. The do-while always tries at least one batch:
     * with 5 core threads, 4 running and 40 queued ids at size 16, one batch starts and the loop
     * stops at 5.
     */
    private boolean downloadNext() {
        if (mDownloadNum != 0 && mFailedNum > 50 && mFailedNum > mJob.getThreshold()) {
            Log.debug(LOG_TAG, "task finish fail:" + mFailedNum);
            return false;
        }
        boolean started = false;
        do {
            if (mIsJobFinish || mIds.size() <= 0 || !mJob.isContinue()) {
                break;
            }
            int total = mIds.size();
            int len = total > mNumPerTime ? mNumPerTime : total;
            String[] cids = new String[len];
            for (int i = 0; i < len; i++) {
                cids[i] = mIds.pop();
            }
            if (cids.length == 0) {
                continue;
            }
            download(cids);
            started = true;
        } while (mRunningTaskNum.get() < CORE_POOL_SIZE);
        return started;
    }
    
    /**
     * Returns false with no failed ids when the job has stopped, the data is null or not JSON,
     * "data" is missing, "errno" is present and not the string "0", or the inner data or chapter
     * array is absent. In those cases handleResult requeues the whole batch.
     */
    private boolean parseAndSaveData(String data, ArrayList<String> failCids) throws JSONException {
        if (!mJob.isContinue() || data == null) {
            return false;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            Log.printException(LOG_TAG, e);
            return false;
        }
        if (!jsonObject.has("data") || (jsonObject.has("errno") && !jsonObject.getString("errno").equals("0"))) {
            return false;
        }
        if (!mJob.isContinue()) {
            return false;
        }
        
        JSONObject inerData = jsonObject.optJSONObject("data");
        if (inerData == null) {
            return false;
        }
        int err_code = inerData.optInt("err_code");
        boolean isContentMayZero = false;
        // with these error codes a chapter may come back with empty content
        if (err_code == 19 || err_code == 12) {
            isContentMayZero = true;
        }
        if (!mJob.isContinue()) {
            return false;
        }
        
        JSONArray chapterArray = inerData.optJSONArray("chapter");
        if (chapterArray == null) {
            return false;
        }
        boolean ret = true;
        // Chapters with content are saved even when other chapters in the same batch fail. An
        // empty chapter without a cid is skipped and is neither saved nor retried. A non-object
        // array entry makes getJSONObject throw, which handleResult catches.
        for (int i = 0; i < chapterArray.length(); i++) {
            Book.ChapterContent chapter = new Book.ChapterContent();
            chapter.loadJson(chapterArray.getJSONObject(i));
            if (!isContentMayZero && StringUtils.isEmpty(chapter.getContent())) {
                Log.debug(LOG_TAG, "get content size 0");
                if (StringUtils.isEmpty(chapter.mCid)) {
                    continue;
                }
                failCids.add(chapter.mCid);
                ret = false;
                Log.debug(LOG_TAG, "get content size 0 : " + chapter.mCid);
            } else {
                BookGetter.getInstance().saveChapterContent(chapter.mCid, mJob.getKey(), chapter);
                mJob.downloadJobPlus();
            }
        }
        return ret;
    }
}
