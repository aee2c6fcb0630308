/*
 * Downloads the chapter texts of one cache job at a time, in batches, on a shared thread pool,
 * while all bookkeeping runs on the thread that owns the DownloadHandler. setJob broadcasts
 * progress and posts a check that waits for earlier tasks to drain before startJob loads the
 * pending chapter queue. dispatchBatches hands batches to worker threads; each worker calls
 * fetchChapters and posts its BatchResult back as message 200. The handler then parses and saves
 * the result, requeues failed chapters, resizes the next batch, dispatches more work and calls
 * checkJobFinish, which broadcasts the final status once no task is running or the job should
 * stop. A 300 ms poll via message 500 repeats the finish check while the job is open.
 */
package com.zalratec.control;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.zalratec.ReaderApplication;
import com.zalratec.modal.Book.ChapterContent;
import com.zalratec.modal.Book.ChapterMeta;
import com.zalratec.modal.CacheDownloadJob;
import com.zalratec.modal.CacheJob;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.StringUtils;
import com.utils.log.Log.LogUtils;
import com.utils.NetworkUtils;
import com.utils.TimeUtils;
import com.utils.config.UrlConfigManager;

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

public class ChapterDownloader {
    private static final String logTag = ChapterDownloader.class.getSimpleName();

    /**
     * Current job. It is set by setJob and read both on the handler thread and on worker threads
     * inside fetchChapters.
     */
    protected CacheDownloadJob job = null;

    /**
     * Chapters still to dispatch, filled from job.getIds() in startJob. Batches pop from the front
     * and failed chapters are offered back at the end. It stays null until a job has started.
     */
    private LinkedList<ChapterMeta> pendingChapters = null;
    /**
     * Running total of chapters handed to workers. While it is zero, dispatchBatches does not
     * apply the retry threshold.
     */
    private int dispatchedCount = 0;
    /**
     * Chapters requeued after failed batches in the current job. Once this exceeds
     * job.getThreshold(), dispatchBatches stops handing out work.
     */
    private int retryCount = 0;
    /**
     * Set once checkJobFinish has broadcast the final status. After that, later finish checks and
     * batch results do nothing until reset().
     */
    private boolean finished = false;

    /**
     * Chapters per request, moved between 1 and 32 by adjustBatchSize. reset() leaves it alone, so
     * the last size carries over to the next job.
     */
    protected int batchSize = 16;

    /**
     * Holds up to 512 queued tasks. It is static, so every downloader instance, subclasses
     * included, shares it.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(512);
    private static final ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads get a running number in their name and a priority one step below normal.
            Thread thread = new Thread(runnable, "BookDownloadJob #" + threadCounter.getAndIncrement());
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    };
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Core and maximum pool size are both twice the CPU count plus one, for example 9 threads on a
     * 4-core device. maxConcurrent also caps how many batches dispatchBatches keeps in flight.
     */
    private static final int maxConcurrent = cpuCount * 2 + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;

    /**
     * When the queue is full, DiscardOldestPolicy drops the oldest queued task to admit the new
     * one.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(maxConcurrent, maxPoolSize,
            5, TimeUnit.MICROSECONDS, workQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * The holder class loads on the first getInstance call, so the instance and its Handler are
     * created on whichever thread calls first. That thread needs a Looper, because DownloadHandler
     * uses the no-argument Handler constructor.
     */
    static class InstanceHolder {
        static ChapterDownloader INSTANCE = new ChapterDownloader();
    }

    public static ChapterDownloader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DownloadHandler handler = null;
    /**
     * Batches submitted but not yet handled on the handler thread. It rises in downloadBatch and
     * falls only after message 200 has been processed.
     */
    private final AtomicInteger runningTasks = new AtomicInteger(0);

    /**
     * Outcome of one batch request. fetchChapters fills it on a worker thread, and the worker then
     * adds the batch's chapters and elapsed time before posting it. Only the subclass's
     * change-source path sets fromSource and replacement.
     */
    class BatchResult {
        public String responseBody;
        public int costMillis;
        public int chapterCount;
        public ChapterMeta[] chapters;
        public boolean fromSource = false;
        public ChapterMeta replacement = null;
    }

    protected ChapterDownloader() {
        handler = new DownloadHandler();
    }

    /**
     * Clears per-job state at each start; batchSize and runningTasks keep their values.
     */
    private void reset() {
        pendingChapters = null;
        retryCount = 0;
        finished = false;
    }

    private void sendProgressBroadcast() {
        Intent intent = new Intent(DownloadReceiver.ACTION_PROGRESS);
        intent.putExtra(DownloadReceiver.EXTRA_BOOK_ID, job.getKey());
        intent.putExtra(DownloadReceiver.EXTRA_PROGRESS, job.getProgress());
        ReaderApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * Accepts the next job and starts it asynchronously. Passing null only clears the field and
     * schedules nothing.
     */
    public void setJob(CacheDownloadJob job) {
        this.job = job;
        if (this.job != null) {
            sendProgressBroadcast();
            scheduleCheck();
        }
    }

    /**
     * If batches from an earlier job are still running, this rechecks every 300 ms, since message
     * 300 loops back here. Otherwise it posts message 400 so startJob runs on the handler thread.
     */
    private void scheduleCheck() {
        if (runningTasks.get() > 0) {
            handler.sendEmptyMessageDelayed(300, 300);
        } else {
            handler.sendEmptyMessage(400);
        }
    }

    /**
     * Finish poll: while the job is open and checkJobFinish still sees work, it reposts message
     * 500 after 300 ms.
     */
    private void scheduleFinishCheck() {
        if (!finished && !checkJobFinish()) {
            handler.sendEmptyMessageDelayed(500, 300);
        }
    }

    /**
     * A failed prepare or an empty id list finishes the job at once. Otherwise the finish poll is
     * armed before the first batches go out.
     */
    private void startJob() {
        reset();

        if (!job.prepare()) {
            checkJobFinish();
            return;
        }

        pendingChapters = job.getIds();
        if (pendingChapters == null || pendingChapters.size() == 0) {
            checkJobFinish();
        } else {
            sendProgressBroadcast();
            handler.sendEmptyMessageDelayed(500, 300);
            processPending();
        }
    }

    /**
     * Returns true once the job is finished, whether earlier or by this call, and false while
     * batches are running for a job that should continue. Finishing happens as soon as no batch is
     * running or job.isContinue() is false.
     */
    protected boolean checkJobFinish() {
        boolean isRetry = true;

        if (finished) {
            return isRetry;
        }

        LogUtils.Logger.debug(logTag, "check is job finish");

        if (!(runningTasks.get() > 0 && job.isContinue())
                ) { // 不继续，段落完成，或失败了
            LogUtils.Logger.debug(logTag, "job finish");
            boolean result = false;
            int status = CacheJob.Status.DELETED.getValue();

            // Success needs the job to be still RUNNING with the queue fully drained. A queue left
            // non-empty, for example because the retry threshold stopped dispatching, falls
            // through to the pause, waiting or refresh status.
            if ((job.getStatus() == CacheJob.Status.RUNNING &&
                    pendingChapters != null && pendingChapters.size() == 0)
                    ) {// 全部完成，成功了
                result = true;
                job.deleteJob();
                // 类型 0 和 1 的任务完成后把书架记录设为本地模式
                if(job.getJobType() == 0 || job.getJobType() == 1)
                	BookshelfController.getInstance().getRecord(job.getKey()).updateLocalMode(true);
            } else if (job.getStatus() == CacheJob.Status.DELETED) { // 删除
                job.deleteJob();
            } else if (job.getStatus() == CacheJob.Status.PAUSE) { // 暂停
                status = CacheJob.Status.PAUSE.getValue();
                job.setStatus(CacheJob.Status.PAUSE);
            } else if (!job.checkValidAndSetNetType(NetworkUtils.getCurrentNetType())) {//待下载
                status = CacheJob.Status.WAITING.getValue();
                job.setStatus(CacheJob.Status.WAITING);
            } else { // refresh
                job.setStatus(CacheJob.Status.REFRESH);
                status = CacheJob.Status.REFRESH.getValue();
            }

            // The finish broadcast carries the book key, whether every chapter was saved, and the
            // status chosen above. DELETED is the default, used by the success and delete
            // branches.
            Intent intent = new Intent(DownloadReceiver.ACTION_FINISH);
            intent.putExtra(DownloadReceiver.EXTRA_BOOK_ID, job.getKey());
            intent.putExtra(DownloadReceiver.EXTRA_RESULT, result);
            intent.putExtra(DownloadReceiver.EXTRA_STATUS, status);
            ReaderApplication.getAppContext().sendBroadcast(intent);

            // Reports one statistics event on success, and another only when the job ended in
            // REFRESH.
            if (result) {
                com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun009");
            } else {
                if (status == CacheJob.Status.REFRESH.getValue()) {
                    com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun010");
                }
            }

            // finished is set last, after the broadcast and job.finish(), and the early return
            // above keeps them from running again for this job.
            job.finish();
            finished = true;
        } else {
            isRetry = false;
        }

        return isRetry;
    }

    /**
     * Runs on the handler thread for each returned batch. Failed chapters go back to the end of
     * the queue and count toward retryCount. Only the chapters the parser named are requeued if it
     * named any; otherwise the whole batch is, so a null body or unparsable JSON in a 16-chapter
     * batch requeues all 16.
     */
    private void handleBatchResult(BatchResult result) {
        if (finished) return;

        boolean isSucc = false;

        ArrayList<ChapterMeta> errorMetas = new ArrayList<ChapterMeta>();
        // If a JSONException is thrown after some errors were gathered, only those gathered
        // chapters are requeued.
        try {
            isSucc = parseChapterResponse(result, errorMetas);
        } catch (JSONException e) {
            LogUtils.Logger.error(logTag, e);
        }

        if (!isSucc) {

            if (errorMetas.size() != 0) {
                for (ChapterMeta metas : errorMetas) {
                    pendingChapters.offer(metas);
                }
                retryCount += errorMetas.size();
            } else {
                for (ChapterMeta meta : result.chapters) {
                    pendingChapters.offer(meta);
                }
                retryCount += result.chapters.length;
            }

            com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun008");
        } else {
            sendProgressBroadcast();
        }
        adjustBatchSize(result);
    }

    /**
     * If nothing could be dispatched, for example because the retry threshold is already exceeded,
     * the job is finished immediately.
     */
    private void processPending() {
        if (!dispatchBatches()) {
            checkJobFinish();
        }

    }

    /**
     * The worker only fetches and times the request; parsing and all state changes wait until
     * message 200 reaches the handler. runningTasks is raised before submitting, so the
     * concurrency check in dispatchBatches already counts this batch.
     */
    private void downloadBatch(final ChapterMeta[] metas) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                long startTime = TimeUtils.now();
                BatchResult result = fetchChapters(metas);
                result.chapters = metas;
                result.costMillis = (int) (TimeUtils.now() - startTime);

                Message msg = new Message();
                msg.what = 200;
                msg.obj = result;

                handler.sendMessage(msg);
            }
        };
        runningTasks.getAndIncrement();
        dispatchedCount += metas.length;
        executor.execute(task);
    }

    /**
     * Pops batches of up to batchSize chapters and submits them until the queue is empty, the job
     * stops, or maxConcurrent batches are running. Example: 40 pending, batchSize 16, nothing
     * running on 4 cores gives batches of 16, 16 and 8, and the loop ends on the empty queue.
     * Returns whether at least one batch was sent.
     */
    private boolean dispatchBatches() {
        boolean isDispatched = false;

        // Gives up once more chapters have been requeued than the job's threshold allows; the
        // caller then finishes the job.
        if (dispatchedCount != 0 && retryCount > job.getThreshold()) {
            LogUtils.Logger.debug(logTag, "task finish fail:" + retryCount);
            return isDispatched;
        }

        while (!finished && pendingChapters.size() > 0 && job.isContinue()) {
            int batchThreshold = pendingChapters.size() > batchSize ? batchSize : pendingChapters.size();
            ChapterMeta[] metas = new ChapterMeta[batchThreshold];
            for (int i = 0; i < batchThreshold; ++i) {
                metas[i] = pendingChapters.pop();
            }

            if (metas.length != 0) {
                downloadBatch(metas);
                isDispatched = true;
            }

            if (runningTasks.get() >= maxConcurrent) {
                break;
            }
        }

        return isDispatched;
    }

    /**
     * 解析服务端响应
     *
     * @param res    请求结果
     * @param errors 返回读取出错的chapters
     * @return 所有章节内容都已保存时为 true
     * @throws org.json.JSONException
     */
    protected boolean parseChapterResponse(BatchResult res, ArrayList<ChapterMeta> errors) throws JSONException {
        // job.isContinue() is rechecked between steps, so a paused or deleted job stops before
        // anything is saved.
        if (!job.isContinue() || res == null || res.responseBody == null) {
            return false;
        }

        JSONObject obj = null;
        try {
            obj = new JSONObject(res.responseBody);
        } catch (Exception e) {
            LogUtils.Logger.error(logTag, e);
            return false;
        }

        // The body must contain a data key, and an errno, if present, must be the string 0.
        if (!obj.has("data")) {
            return false;
        }

        if (obj.has("errno")) {
            String errorCode = obj.getString("errno");
            if (!errorCode.equals("0")) {
                return false;
            }
        }
        if (!job.isContinue()) {
            return false;
        }

        JSONObject data = obj.optJSONObject("data");
        if (data == null) {
            return false;
        }

        boolean isRetry = false;
        int errCode = data.optInt("err_code");
        // err_code 19 or 12 turns off the empty-content check, so such chapters are saved and
        // counted even without text.
        if (errCode == 19 || errCode == 12) {
            isRetry = true;
        }

        if (!job.isContinue()) {
            return false;
        }
        JSONArray chapterJSONArray = data.optJSONArray("chapter");
        if (chapterJSONArray == null) {
            return false;
        }

        boolean result = true;
        ArrayList<String> returnedIds = new ArrayList<String>();
        // Each returned chapter is saved and counted unless its content is empty. An empty one
        // with an id adds the matching requested metas to errors; an empty one without an id is
        // skipped.
        for (int i = 0; i < chapterJSONArray.length(); ++i) {
            ChapterContent chapter = new ChapterContent();
            chapter.loadJson(chapterJSONArray.getJSONObject(i));
            returnedIds.add(chapter.mCid);

            if (!isRetry && StringUtils.isEmpty(chapter.getContent())) {
                LogUtils.Logger.debug(logTag, "get content size 0");
                if (!StringUtils.isEmpty(chapter.mCid)) {
                    for (ChapterMeta meta : res.chapters) {
                        if (chapter.mCid.equals(meta.id)) {
                            errors.add(meta);
                        }
                    }
                    LogUtils.Logger.debug(logTag, "get content size 0 : " + chapter.mCid);
                    result = false;
                }
                continue;
            }

            BookGetter.getInstance().saveChapterContent(chapter.mCid, job.getKey(), chapter);
            job.downloadJobPlus();
        }

        // Requested chapters the server did not return also become errors. Example: request a, b,
        // c; the response has a with text and b empty. a is saved, errors holds b and c, and the
        // result is false.
        for (ChapterMeta meta : res.chapters) {
            if (!returnedIds.contains(meta.id)) {
                errors.add(meta);
                result = false;
            }
        }

        return result;
    }

    /**
     * Halves the size after a batch slower than 8 s, never below 1, and doubles it after one
     * faster than 3 s, capped at 32; 3 to 8 s leaves it unchanged. Example: 16 at 9000 ms gives 8,
     * and 16 at 2000 ms gives 32.
     */
    protected void adjustBatchSize(BatchResult result) {
        if (result.costMillis > 8000) {
            batchSize = (batchSize / 2) > 1 ? (batchSize / 2) : 1;
        } else if (result.costMillis < 3000) {
            batchSize = (batchSize * 2) >= 32 ? 32 : (batchSize * 2);
        }
    }

    /**
     * Runs on a worker thread. It joins the chapter ids with commas into the configured
     * chapter-content URL for this book. On an exception responseBody stays null, which the parser
     * treats as a failed batch.
     */
    protected BatchResult fetchChapters(ChapterMeta[] metas) {
        BatchResult result = new BatchResult();
        result.chapterCount = metas.length;

        String[] chapterIds = new String[metas.length];
        for (int i = 0; i < result.chapterCount; ++i) {
            chapterIds[i] = metas[i].id;
        }

        String ids = StringUtils.join(chapterIds, ",");
        String url = UrlConfigManager.getInstance().formatUrl("CHAPTERCONTENTURL", new Object[]{job.getKey(), ids});

        try {
            com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun005");
            String response = HttpUtils.get(url, true, 10000);

            if (StringUtils.isEmpty(response)) {
                com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun006");
            }
            result.responseBody = response;
        } catch (Exception e) {
            LogUtils.Logger.error(logTag, e);
            com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun007", e.getMessage(), 1);
        }

        return result;
    }

    /**
     * Runs every state change on its Looper thread, chosen by message code: 200 batch done, 300
     * wait for running tasks, 400 start job, 500 finish poll, 100 plain finish check.
     */
    class DownloadHandler extends Handler {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    BatchResult result = (BatchResult) msg.obj;
                    if (result != null) {
                        handleBatchResult(result);
                    }
                    // Dispatching before the finish check means any refilled work keeps
                    // runningTasks above zero. The job therefore finishes only when nothing was
                    // left to send.
                    runningTasks.getAndDecrement();
                    dispatchBatches();
                    checkJobFinish();
                    break;
                case 100:
                    checkJobFinish();
                    break;
                case 300:
                    scheduleCheck();
                    break;
                case 400:
                    startJob();
                    break;
                case 500:
                    scheduleFinishCheck();
                    break;
                default:
                    break;
            }
        }
    }

}
