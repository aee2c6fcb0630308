/*
 * Fetches one chapter per task straight from the chapter's own page URL, and falls back to another
 * site when that page yields nothing. fetchChapters runs on worker threads: it skips chapters that
 * have already failed three times, fetches the page, and on an empty body asks the change-source
 * service for alternatives, taking the first one that downloads. parseChapterResponse then saves
 * the text on the handler thread and, for a replacement, rewrites that entry in the book's cached
 * chapter list. Per-job counters feed a summary log on finish, and per-chapter failure counts are
 * shared between threads under a lock on the map.
 */
package com.zalratec.control;

import android.text.TextUtils;

import com.zalratec.modal.Book.ChapterList;
import com.zalratec.modal.Book.ChapterMeta;
import com.zalratec.modal.CacheDownloadJob;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.PageDownloader;
import com.zalratec.view.ChangeSourceDialog;
import com.utils.log.Log.LogUtils;
import com.utils.config.AppConfig;
import com.utils.config.UrlConfigManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapterSourceDownloader extends ChapterDownloader {

    private static final String logTag = ChapterSourceDownloader.class.getSimpleName();

    /**
     * Per-job statistics for the finish log: page fetches, saved chapters, change-source attempts,
     * replacement downloads tried, and replacements saved.
     */
    private int fetchCount = 0;
    private int successCount = 0;
    private int changeCount = 0;
    private int changeDownloadCount = 0;
    private int changeSuccessCount = 0;
    /**
     * Failure count per chapter id. Worker threads read it through canRetry and the handler thread
     * writes it through recordFailure.
     */
    private HashMap<String, Integer> failureCounts;

    /**
     * A separate singleton with its own handler, queue and counters, which still shares the base
     * class's static thread pool.
     */
    static class SourceInstanceHolder {
        static ChapterSourceDownloader INSTANCE = new ChapterSourceDownloader();
    }

    public static ChapterSourceDownloader getSourceInstance() {
        return SourceInstanceHolder.INSTANCE;
    }

    /**
     * Batches of one tie each page fetch to a single chapter.
     */
    private ChapterSourceDownloader() {
        batchSize = 1;
        failureCounts = new HashMap<String, Integer>();
    }

    @Override
    public void setJob(CacheDownloadJob job) {
        // Counters and failure history are cleared before the base class schedules the new job.
        failureCounts.clear();
        fetchCount = successCount = 0;
        changeSuccessCount = changeCount = changeDownloadCount = 0;
        super.setJob(job);
    }

    @Override
    protected void adjustBatchSize(BatchResult result) {
        // Keeps batches at one chapter whatever the timing.
        batchSize = 1;
    }

    /**
     * Unlike the base version, this never throws JSONException. An empty body records a failure
     * for the chapter and returns false, so the base class requeues it.
     */
    protected boolean parseChapterResponse(BatchResult result, ArrayList<ChapterMeta> errors) {
        if (job == null || !job.isContinue() || result == null || result.chapters == null || result.chapters.length == 0) {
            return false;
        }

        if (TextUtils.isEmpty(result.responseBody) || result.chapters[0] == null) {
            if (result.chapters[0] != null) {
                recordFailure(result.chapters[0].id);
            }
            return false;
        }

        // A replacement is saved only if it can be placed in the cached chapter list at the
        // original chapter's position.
        if (result.fromSource) {
            if (result.replacement == null
                    || job.getCacheData() == null
                    || !(job.getCacheData() instanceof ChapterList)) {
                recordFailure(result.chapters[0].id);
                return false;
            }

            ChapterList chapterList = (ChapterList) job.getCacheData();
            int chapterIndex;
            try {
                // cidx is tried first as a list index, and is accepted only if the entry there has
                // the same cidx; otherwise the list is searched for the original id. Example: cidx
                // 5 in a 10-entry list whose entry 5 has cidx 5 gives index 5, while a non-numeric
                // cidx gives -1 and forces the id search.
                chapterIndex = Integer.parseInt(result.chapters[0].cidx);
            } catch (NumberFormatException e) {
                chapterIndex = -1;
            }

            if (chapterIndex >= chapterList.size()
                    || chapterIndex < 0
                    || TextUtils.isEmpty(chapterList.getChapter(chapterIndex).cidx)
                    || !chapterList.getChapter(chapterIndex).cidx.equals(result.chapters[0].cidx)) {
                chapterIndex = -1;
                String cid = result.chapters[0].id;
                for (int i = 0; i < chapterList.size(); ++i) {
                    if (chapterList.getChapter(i).id.equals(cid)) {
                        chapterIndex = i;
                        break;
                    }
                }
            }

            if (chapterIndex < 0) {
                recordFailure(result.chapters[0].id);
                return false;
            }

            changeSuccessCount++;
            // The list entry is swapped for the replacement, the list is saved, and the text is
            // stored under the replacement's id rather than the original one.
            chapterList.mChapters.set(chapterIndex, result.replacement);
            BookGetter.getInstance().saveChapterListIfNotEmpty(job.getKey(), chapterList);
            BookGetter.getInstance().saveChapterText(result.replacement.id, job.getKey(), result.responseBody);
        } else {
            BookGetter.getInstance().saveChapterText(result.chapters[0].id, job.getKey(), result.responseBody);
        }

        // Chapters beyond the first are added to errors; with batchSize fixed at 1 there are none.
        for (int i = 1; i < result.chapters.length; ++i) {
            errors.add(result.chapters[i]);
        }

        job.downloadJobPlus();

        ++successCount;

        return true;
    }

    @Override
    protected BatchResult fetchChapters(ChapterMeta[] chapters) {
        BatchResult result = new BatchResult();
        result.chapterCount = chapters.length;
        if (job == null || !job.isContinue()) {
            return result;
        }

        if (chapters.length == 0 || TextUtils.isEmpty(chapters[0].id)) {
            return result;
        }
        // A chapter with three recorded failures gets a null body without any fetch. The parser
        // then records another failure and the base class requeues it, raising retryCount until
        // dispatching stops.
        if (!canRetry(chapters[0].id)) {
            return result;
        }

        String responseBody = fetchContent(chapters[0].url);
        if (!TextUtils.isEmpty(responseBody)) {
            result.responseBody = responseBody;
            result.fromSource = false;
        } else {
            result = tryChangeSource(result, chapters[0]);
        }

        return result;
    }

    @Override
    protected boolean checkJobFinish() {
        // Logs the per-job summary whenever the base check reports the job finished, which also
        // holds on calls made after finishing.
        boolean ok = super.checkJobFinish();

        if (ok && job != null) {
            LogUtils.Logger.info(logTag, String.format(AppConfig.CACHE_FINISH_LOG, "cache job [%s] finish. total:%d realTotal:%d changeNum:%d changeDownloadNum:%d changeSucc:%d", job.getKey(), fetchCount, successCount, changeCount, changeDownloadCount, changeSuccessCount));
        }

        return ok;
    }

    /**
     * Queries the change-source service with the book key, encoded title, index, id and current
     * site, then walks the returned sites in order. The first complete entry whose URL passes
     * PurifyFilter.isPurifiedUrl and whose page is non-empty becomes the result; its replacement
     * meta takes the new cid and url but keeps the original cidx and title. With a non-zero errno,
     * fewer than two sites, or no usable site, the result comes back unchanged.
     */
    private BatchResult tryChangeSource(BatchResult result, ChapterMeta meta) {
        ++changeCount;
        String bid = job.getKey();
        String cidx = meta.cidx;
        String cid = meta.id;
        String source = meta.getSite();
        String title = meta.title;
        try {
            // If encoding fails, the raw title is sent.
            title = URLEncoder.encode(meta.title, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            LogUtils.Logger.error("SourceListDialog", e1);
        }

        String url;
        String resp;

        url = UrlConfigManager.getInstance().formatEncodedUrl("CHANGE_SOURCE_URL", 7, bid, title, cidx, cid, "", 1, source, 2, 0);
        resp = HttpUtils.getQuietly(url);

        // A malformed response throws inside the try and is logged, leaving the result unchanged.
        try {
            JSONObject jsonObject = new JSONObject(resp);
            int code = jsonObject.optInt("errno", 1);
            if (code != 0) {
                return result;
            }
            JSONArray array = jsonObject.optJSONArray("sites");
            if (array == null || array.length() <= 1) {
                return result;
            }
            int len = array.length();
            for (int i = 0; i < len; ++i) {
                JSONObject o = array.optJSONObject(i);
                if (o == null)
                    continue;
                ChangeSourceDialog.ChapterSource chapterSource = new ChangeSourceDialog.ChapterSource(o.optString("cid"), o.optString("cidx"), o.optString("site"), o.optString("title"), o.optString("url"));
                if (chapterSource.isComplete()) {
                    String repl = chapterSource.getUrl();
                    if (!TextUtils.isEmpty(repl) && qihoo.cn.purify.PurifyFilter.getInstance().isPurifiedUrl(repl)) {
                        changeDownloadCount++;
                        String body = fetchContent(repl);
                        if (!TextUtils.isEmpty(body)) {
                            result.responseBody = body;

                            result.fromSource = true;
                            ChapterMeta replacement = new ChapterMeta();
                            replacement.id = chapterSource.getCid();
                            replacement.url = chapterSource.getUrl();
                            replacement.cidx = meta.cidx;
                            replacement.title = meta.title;
                            result.replacement = replacement;
                            return result;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.Logger.error("change source download", e);
        }

        return result;
    }

    /**
     * Counts every page fetch, replacement attempts included. An empty body with status 206
     * becomes the non-empty text ErrCode=206, so callers treat it as content rather than as a
     * failure. Exceptions and out-of-memory errors return null after logging, and the latter also
     * requests garbage collection.
     */
    private String fetchContent(String url) {
        ++fetchCount;

        String result = null;
        try {
            PageDownloader.FetchResult fetchResult = PageDownloader.fetch(url);
            if (TextUtils.isEmpty(fetchResult.content) && fetchResult.statusCode == 206) {
                result = "ErrCode=206";
            } else {
                result = fetchResult.content;
            }
        } catch (Exception e) {
            LogUtils.Logger.error(logTag, e);
        } catch (OutOfMemoryError e) {
            LogUtils.Logger.error(logTag, e);
            System.gc();
        }

        return result;
    }

    /**
     * The first failure stores 1 and each later one adds 1; the lock pairs with the one in
     * canRetry.
     */
    private void recordFailure(String cid) {
        if (failureCounts == null) {
            return;
        }

        synchronized (failureCounts) {
            Integer count = failureCounts.get(cid);
            if (count == null) {
                count = 0;
            }
            count += 1;

            failureCounts.put(cid, count);
        }
    }

    /**
     * True for unknown ids and for fewer than three recorded failures: counts 0, 1 and 2 allow a
     * fetch, while 3 or more do not.
     */
    private boolean canRetry(String cid) {
        if (failureCounts == null) {
            return false;
        }

        synchronized (failureCounts) {
            if (!failureCounts.containsKey(cid) || failureCounts.get(cid) < 3) {
                return true;
            }
            return false;
        }
    }
}
