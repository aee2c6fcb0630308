package com.zalratec.modal;

import com.j256.ormlite.field.DatabaseField;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;

import java.util.LinkedList;

/**
 * A job that downloads the chapters of a book from start on into the chapter cache.
 * Job types: 0 and 1 cache the book for reading offline, 2 and 3 are downloads started from the
 * reader.
 */
public abstract class CacheDownloadJob extends CacheJob {

    @DatabaseField
    protected int start;
    @DatabaseField
    protected int total;
    @DatabaseField
    protected int downloaded;
    @DatabaseField
    protected long size;

    private Book.ChapterList mChapterList;

    public int getProgress() {
        return total <= 0 ? 0 : Math.min(100, downloaded * 100 / total);
    }

    /**
     * Loads the chapter list; false when there is none.
     */
    public boolean prepare() {
        Book.BookInfo info = BookGetter.getInstance().loadBookInfoWithFallback(key, true);
        mChapterList = info == null ? null : info.mChapterList;
        if (mChapterList == null || mChapterList.size() == 0) {
            return false;
        }
        setStatus(Status.RUNNING);
        save();
        return true;
    }

    public Object getCacheData() {
        return mChapterList;
    }

    /**
     * The chapters from start on that are not cached yet.
     */
    public LinkedList<Book.ChapterMeta> getIds() {
        LinkedList<Book.ChapterMeta> ids = new LinkedList<Book.ChapterMeta>();
        if (mChapterList == null) {
            return ids;
        }
        int end = total > 0 ? Math.min(mChapterList.size(), start + total) : mChapterList.size();
        total = end - Math.max(start, 0);
        downloaded = 0;
        for (int i = Math.max(start, 0); i < end; ++i) {
            Book.ChapterMeta meta = mChapterList.getChapter(i);
            if (BookGetter.getInstance().isChapterCached(meta.id, key)) {
                ++downloaded;
            } else {
                ids.add(meta);
            }
        }
        return ids;
    }

    /**
     * Failures allowed before the job stops: a tenth of its chapters.
     */
    public int getThreshold() {
        return Math.max(total / 10, 5);
    }

    public boolean isContinue() {
        return getStatus() == Status.RUNNING;
    }

    public void downloadJobPlus() {
        ++downloaded;
    }

    /**
     * The job is done: the record keeps what was cached, the job row goes.
     */
    public void deleteJob() {
        if (mChapterList != null) {
            size = mChapterList.getTotalChapterSize();
            DBReadRecord record = BookshelfController.getInstance().getRecord(key);
            if (record != null) {
                record.updateCacheInfo(2, start, size, mChapterList.lastChapterTitle());
            }
        }
        setStatus(Status.DELETED);
        save();
    }

    public void finish() {
        if (getStatus() != Status.DELETED) {
            save();
        }
        if (mFinishNotify != null) {
            mFinishNotify.notifyJobFinish();
        }
    }
}
