/*
 * Downloads the not-yet-cached chapters of one book, from a start index to the end of its chapter
 * list, in batches. The batches are fetched by AsyncTasks on one static thread pool that every job
 * shares. The constructor collects the chapter ids to fetch and the batch count, then start()
 * enqueues the tasks. Each task requests its batch URL, parses the JSON and saves every chapter
 * through BookGetter. Its onPostExecute updates the success and failure counts and reports
 * progress; once every batch has returned, it records the cached range on the chapter list and
 * stores the list, while too many failed batches cancel the rest.
 */
package com.zalratec.control;

import android.os.AsyncTask;

import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.ReaderApplication;
import com.zalratec.database.BookDataBase;
import com.zalratec.modal.Book;
import com.zalratec.utils.Constants;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.StringUtils;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDownloadJob {
    public static final int START_STATUS_OK = 0;
    public static final int START_STATUS_ERR = 1;
    public static final int START_STATUS_FINISH = 2;
    private static final String LOG_TAG = BookDownloadJob.class.getName();

    //
    // Thread pool settings
    //
    private static final int CORE_POOL_SIZE = 5;
    /**
     * Because the queue is bounded at 512, the executor grows past the five core threads only once
     * the queue is full. When both are exhausted, DiscardOldestPolicy drops the oldest queued task
     * to admit the new one.
     */
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 5;

    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(512);

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread tread = new Thread(r, "BookDownloadJob #" + mCount.getAndIncrement());
            // Priority 4 is one step below Thread.NORM_PRIORITY, so download threads yield
            // slightly to normal-priority work.
            tread.setPriority(4);
            return tread;
        }
    };

    private static final ThreadPoolExecutor sThreadPoolExecutor =
            new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.MICROSECONDS, sPoolWorkQueue, sThreadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());

    private List<BookDownloadTask> mTaskList;// 下载任务

    private BookDownloadListener mListener = null;

    private Book.ChapterList mChapterList; // 章节目录
    private String mBid;
    private int mStartIndex; // 任务开始的chapter位置

    private List<String> mChapterIdList; // 需要加载的章节id

    private int mTotalTaskCount;
    private int mFinishTaskNum;
    private int mFailTaskNum;

    private int mNextStartIndex;
    /**
     * Static, so it is shared by all jobs; it is assigned in the constructor, which must run
     * before start() or any task uses it.
     */
    private static BookGetter sDataBase;

    public int getFinishTaskNum() {
        return mFinishTaskNum;
    }

    public int getTotalTaskCount() {
        return mTotalTaskCount;
    }

    public String getBookId() {
        return mBid;
    }

    public interface BookDownloadListener {
        void onDownloadStart();

        void onDownloading(int finishedCount, int totalCount);

        void onDownloadEnd(Book.ChapterList chapterList, boolean success, String errorMsg);
    }

    public void setListener(BookDownloadListener listener) {
        mListener = listener;
    }

    public BookDownloadJob(Book.BookInfo bookInfo, int start, BookDownloadListener listener) {
        Log.info(LOG_TAG, "creator: bid=" + bookInfo.mBookMeta.getId()
                + ", start=" + start
                + ", length=" + bookInfo.mChapterList.mChapters.size());

        mBid = bookInfo.mBookMeta.getId();
        mStartIndex = start;
        mListener = listener;
        mNextStartIndex = 0;
        mTaskList = new ArrayList<BookDownloadTask>();
        mChapterIdList = new ArrayList<String>();
        // The chapter list is kept by reference, and the job later writes its mCachedStart and
        // mCachedEnd fields.
        mChapterList = bookInfo.mChapterList;

        int skip_start = mChapterList.mCachedStart;
        int skip_end = mChapterList.mCachedEnd;

        String bid = bookInfo.mBookMeta.getId();

        // Skips the range [mCachedStart, mCachedEnd) already recorded as cached and checks every
        // other chapter one by one. E.g. start 0, cached 10 to 30 and 50 chapters checks indices
        // 0-9 and 30-49.
        for (int index = start; index < mChapterList.mChapters.size(); ) {
            if (index >= skip_start && index < skip_end) {
                index = skip_end;
                continue;
            }
            String cid = mChapterList.mChapters.get(index).id;
            if (!BookGetter.getInstance().isChapterCached(cid, bid)) {
                mChapterIdList.add(cid); // 需要加载的id
            }
            index++;
        }
        mFinishTaskNum = 0;
        mFailTaskNum = 0;
        // Rounds up so a partial last batch counts: 45 ids with a batch size of 20 gives
        // ceil(2.25) = 3 tasks, and no ids gives 0.
        mTotalTaskCount = (int) Math.ceil(1.0f * mChapterIdList.size() / Constants.MAX_CHAPTER_COUNT_A_TASK); // 总的task数目
        sDataBase = BookGetter.getInstance();
    }

    public int start() {
        Log.info(LOG_TAG, "still task :" + sThreadPoolExecutor.getActiveCount());
        int result = START_STATUS_ERR;
        if (mChapterIdList.size() == 0) // 如果这个都没有说明已经下载完了
        { // 已经cache起来，那么就认为cache是从start到最后的
            mChapterList.mCachedStart = mStartIndex;
            mChapterList.mCachedEnd = mChapterList.size();
            sDataBase.cacheChapterListIfNotEmpty(mBid, mChapterList);
            // The listener is called directly, so it must be set before start().
            mListener.onDownloadEnd(mChapterList, true, "");
            result = START_STATUS_FINISH;
            return result;
        }

        // Refuses to start while any thread of the shared pool is busy, including threads of other
        // jobs. It then returns START_STATUS_ERR without calling the listener.
        if (sThreadPoolExecutor.getActiveCount() > 0) {
            return result;
        }

        mListener.onDownloadStart(); // 开始启动任务
        int id = 0;
        BookDownloadTask task;
        try {
            // Enqueues every remaining batch in one pass, advancing mNextStartIndex by each batch
            // length; task ids run 0, 1, 2 and so on.
            while (mNextStartIndex < mChapterIdList.size()) { // 任务列表
                int length = Math.min(Constants.MAX_CHAPTER_COUNT_A_TASK,
                        mChapterIdList.size() - mNextStartIndex);
                task = buildTask(mNextStartIndex, length, id);
                if (task != null) {
                    mNextStartIndex += length;
                    task.executeOnExecutor(BookDownloadJob.sThreadPoolExecutor);
                }
                id++;
            }
            result = START_STATUS_OK; // 表示任务开始成功
        } catch (RejectedExecutionException e) {
            Log.error(LOG_TAG, "Too much download jobs, bid = " + mBid);
        }
        return result;
    }

    // return null if failed
    private BookDownloadTask buildTask(int start, int length, int id) {
        // Returning null here leaves mNextStartIndex unchanged in both callers.
        if (start >= mChapterIdList.size()) {
            return null;
        }

        int end = Math.min(start + length, mChapterIdList.size());
        // The batch ids are joined with commas and filled, with the book id, into the configured
        // content URL template. The task goes into mTaskList so the completion check and
        // cancelAllTask can find it.
        String cidStr = StringUtils.join(mChapterIdList.subList(start, end), ",");
        String url = UrlConfigManager.getInstance().getFormatUrl("CHAPTERCONTENTURL", mBid, cidStr);
        BookDownloadTask task = new BookDownloadTask(mBid, url, id);
        mTaskList.add(task);
        return task;
    }

    private void cancelAllTask() {
        for (BookDownloadTask task : mTaskList) {
            // cancel(true) also interrupts a running doInBackground. A cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so it is never removed from mTaskList.
            task.cancel(true);
            Log.info(LOG_TAG, "cancle task :" + task.mId);
        }
        Log.info(LOG_TAG, "still task :" + sThreadPoolExecutor.getActiveCount());
    }

    private class BookDownloadTask extends AsyncTask<Object, String, Boolean> {
        private String mURL = null;
        private int mId;
        private String mErrorMsg = "";
        private String mBid;

        public BookDownloadTask(String bid, String url, int id) {
            mBid = bid;
            mURL = url;
            mId = id;
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            String sUrl = mURL;
            Log.info(LOG_TAG, "start task :" + mId + " == " + sUrl);
            int retryTimes = 5;
            // Only a failed parse is retried, up to five attempts in all. An empty response or any
            // exception, including a JSONException from parsing, fails the batch at once.
            while (retryTimes > 0) {
                try {
                    String result = HttpUtils.getString(sUrl);
                    if (StringUtils.isEmpty(result)) {
                        mErrorMsg = "Response data empty, url:" + mURL;
                        Log.error(LOG_TAG, mErrorMsg);
                        QHStatAgent.onEvent(ReaderApplication.getGlobalContext(), "huancun003");
                        return false;
                    }
                    // Checked before parsing so a task cancelled during the request saves nothing.
                    if (isCancelled()) {
                        return false;
                    }

                    if (!parseAndSaveData(result)) {
                        // Appends rather than replaces, so the message keeps the error set by
                        // parseAndSaveData plus one retry line per attempt.
                        mErrorMsg += "\nparseAndSaveData failed, retry:" + retryTimes + " id:" + mId;
                        Log.warn(LOG_TAG, mErrorMsg);
                        retryTimes--;
                        QHStatAgent.onEvent(ReaderApplication.getGlobalContext(), "huancun003", mErrorMsg, 1);
                        continue;
                    }
                    QHStatAgent.onEvent(ReaderApplication.getGlobalContext(), "huancun004");
                    return true;
                } catch (Exception e) {
                    Log.printException(LOG_TAG, e);
                    Log.error(LOG_TAG, e.getMessage());
                    QHStatAgent.onEvent(ReaderApplication.getGlobalContext(), "huancun003", e.getMessage(), 1);
                    return false;
                }
            }
            // Reached only after the fifth failed parse, when retryTimes is 0, so this returns
            // false.
            return retryTimes > 0;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // AsyncTask runs onPostExecute on the main thread, which is where the counters,
            // mNextStartIndex and mTaskList are updated after launch.
            Log.info(LOG_TAG, "handle task :" + mId + " success:" + success);
            mTaskList.remove(this);
            if (!success) {// 如果失败了，那么考虑是否应该撤销所有的任务
                mFailTaskNum++;
                // Ends the job once failures exceed 20% of all batches. With 10 batches the third
                // failure (0.3) ends it while two (0.2) do not, and with a single batch any
                // failure does.
                if (mFailTaskNum * 1.0f / (mTotalTaskCount) > 0.2f) // 目前只有20%
                {
                    cancelAllTask();
                    mListener.onDownloadEnd(mChapterList, false, mErrorMsg);
                    Log.error(LOG_TAG, "job fail:" + mFailTaskNum + " total:" + mTotalTaskCount);
                    return;
                }
            }

            // A failed batch below the threshold still counts toward mFinishTaskNum, so progress
            // reaches the total even with some failures.
            mFinishTaskNum++;
            mListener.onDownloading(mFinishTaskNum, mTotalTaskCount);
            if (mNextStartIndex >= mChapterIdList.size()) { // 说明已经完成了
                // The job ends only when every batch has been handed out and every launched task
                // has returned. If any batch failed, the listener gets this task's mErrorMsg.
                if (mTaskList.isEmpty()) { // task全部结束
                    if (mFailTaskNum > 0) {
                        mListener.onDownloadEnd(mChapterList, false, mErrorMsg);
                    } else {
                        // 已经cache起来，那么就认为cache是从start到最后的
                        mChapterList.mCachedStart = mStartIndex;
                        mChapterList.mCachedEnd = mChapterList.size();
                        sDataBase.cacheChapterListIfNotEmpty(mBid, mChapterList);
                        mListener.onDownloadEnd(mChapterList, true, null);
                    }
                }
            } else { // 如果还有task要处理的话
                int length = Math.min(Constants.MAX_CHAPTER_COUNT_A_TASK,
                        mChapterIdList.size() - mNextStartIndex);
                // Launches the next unassigned batch, reusing this task's id.
                BookDownloadTask task = buildTask(mNextStartIndex, length, mId);
                if (task != null) {
                    mNextStartIndex = mNextStartIndex + length;
                    task.executeOnExecutor(BookDownloadJob.sThreadPoolExecutor);
                }
            }
            Log.info(LOG_TAG, "finish task :" + mId);
        }

        public String getErrorMsg() {
            return mErrorMsg;
        }

        private boolean parseAndSaveData(String str) throws JSONException {
            boolean result = false;
            JSONObject jsonObject = new JSONObject(str);
            // Rejects a response without a data key, or whose errno, when present, is any string
            // other than "0".
            if (!jsonObject.has("data")
                    || (jsonObject.has("errno")
                    && !jsonObject.getString("errno").equals("0"))) {
                mErrorMsg = "Response data error, may be server failed(1)";
                return result;
            }

            JSONObject inerData = jsonObject.optJSONObject("data");
            if (inerData == null) {
                mErrorMsg = "Response data error, may be server failed(2)";
                Log.debug(LOG_TAG, str);
                return result;
            }

            JSONArray chapterArray = inerData.optJSONArray("chapter");
            if (chapterArray == null) {
                mErrorMsg = "Response data error, may be server failed(3)";
                return result;
            }

            for (int i = 0; i < chapterArray.length(); i++) {
                // Checked per chapter, so a cancellation midway leaves the batch's earlier
                // chapters saved and returns false.
                if (isCancelled()) {
                    return result;
                }

                Book.ChapterContent chapter = new Book.ChapterContent();
                chapter.loadJson(chapterArray.getJSONObject(i));
                // Each chapter is stored under its own id from the JSON, mCid, together with this
                // task's book id.
                sDataBase.saveChapterContent(chapter.mCid, mBid, chapter);
            }
            result = true;
            return result;
        }
    }
}
