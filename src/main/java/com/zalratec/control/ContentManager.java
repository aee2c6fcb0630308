/*
 * Drives chapter navigation for one book in the reader, taking the chapter list from the shared
 * user info and fetching chapter text in the background. reset asks for the chapter list,
 * BookInfoCallback picks the starting chapter, and goChapter records progress, downloads the
 * chapter and prefetches the next ones. Each ContentCallback reports content to the
 * OnChapterChangedListener only if its chapter is still the current one. Download tasks are kept
 * in an access-ordered map capped at MAX_DOWNLOAD_TASK_NUM, and destroy cancels everything still
 * running.
 */
package com.zalratec.control;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.zalratec.Global;
import com.zalratec.R;
import com.zalratec.activity.ChapterListPopupWindow;
import com.zalratec.activity.ContentActivity;
import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.view.SourceListDialog;
import com.zalratec.dialog.WarningDialog;
import com.utils.Utils;
import com.utils.log.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentManager implements
        ChapterListPopupWindow.OnChapterListChangeListener,
        ChapterListPopupWindow.OnChapterChangeListener,
        SourceListDialog.OnChapterSourceChangedListener {
    private static final String LOG_TAG = "ContentManager";

    /**
     * Equals the current chapter plus the four prefetched by goChapter, so one navigation can fill
     * the map exactly.
     */
    private static final int MAX_DOWNLOAD_TASK_NUM = 5;

    private Context mContext = null;

    /**
     * Keyed by chapter id and built in access order, so the first entry from the iterator is the
     * least recently touched task and is the one evicted.
     */
    private LinkedHashMap<String, AsyncTask> mDownloadTasks;
    private int mChapterIndex = 0;
    private String mBookId = null;

    private DBReadRecord mReadRecord = null;

    private OnChapterChangedListener mOnChapterChangedListener = null;
    /**
     * At most one chapter-list or book-info request is meant to be running;
     * forceRefreshChapterList refuses to start while it is unfinished, and a successful
     * BookInfoCallback clears it.
     */
    private AsyncTask mBookInfoTask = null;

    /**
     * Tied to one chapter id so a late reply can be matched against whatever chapter is current
     * when it arrives.
     */
    private class ContentCallback implements BookCallback<Book.ChapterContent> {
        private String mCid = "";

        public ContentCallback(String cid) {
            mCid = cid;
        }

        @Override
        public void failure(String err) {
            // The task is removed on both outcomes so a later goChapter can request the same
            // chapter again.
            mDownloadTasks.remove(mCid);
            Log.error(LOG_TAG, "Get content failed, error:" + err + ". cid:" + mCid + " err:" + err);

            // A failed prefetch is only logged; the error reaches the UI only for the chapter
            // being shown.
            if (mCid.equals(getCid(mChapterIndex))) {
                mOnChapterChangedListener.onChapterChanged(null, err);
            }
        }

        @Override
        public void success(Book.ChapterContent book, boolean isCached) {
            mDownloadTasks.remove(mCid);
            Log.info(LOG_TAG, "get content success:" + mCid);
            // A finished prefetch is left to the cache by BookGetter; nothing is delivered to the
            // UI for it.
            if (!mCid.equals(getCid(mChapterIndex))) {
                Log.debug(LOG_TAG, "download :" + mCid);
            } else if (mOnChapterChangedListener != null) {
                Book.ChapterMeta chapter = getChapter(mChapterIndex);
                if (chapter != null) {
                    // Title and id are taken from the current chapter list entry, which may differ
                    // from what the server returned after a source change.
                    book.mTitle = chapter.title;
                }
                book.mCid = mCid;
                mOnChapterChangedListener.onChapterChanged(book, null);
            }
        }
    }

    /**
     * Handles both the initial chapter-list load (notifyUI true, which jumps to a chapter) and the
     * background refresh from forceRefreshChapterList (notifyUI false, which only updates the
     * index).
     */
    class BookInfoCallback implements BookCallback<Book.BookInfo> {
        //是否通知UI层换章节
        private boolean mNotifyUI = true;

        public BookInfoCallback(boolean notifyUI) {
            mNotifyUI = notifyUI;
        }

        @Override
        public void failure(String err) {
            Log.info(LOG_TAG, "BookInfoCallback failed, err=" + err);
            // In local mode a missing offline list falls back once to the web list; local mode is
            // turned off first, so a second failure takes the else branch.
            if (mReadRecord.isLocalMode()) {
                Log.info(LOG_TAG, "Offline chapter list has lost, request web chapter list");
                showToast(mContext.getString(R.string.in_local_mode_fail));
                mReadRecord.setLocalMode(false);
                mBookInfoTask = BookGetter.getInstance().asyncGetChapterList(mBookId, null, true, false, true, new BookInfoCallback(true));
            } else if (mNotifyUI) {
				mOnChapterChangedListener.onChapterChanged(null, err);
			}
        }

        @Override
        public void success(Book.BookInfo bookInfo, boolean isCached) {
            // An existing book info is merged with the newest data; when the reply holds only the
            // newest chapters, the merged full list is saved so it is not lost.
            Book.BookInfo newBookInfo = Global.sUserInfo.getBookInfo();
            if (newBookInfo != null) {
                newBookInfo.mergeFromNewest(bookInfo);
                if ( !bookInfo.isChapterListEmpty() && bookInfo.mChapterList.isOnlyNewest() ) {
                    BookGetter.getInstance().saveChapterListIfNotEmpty(mBookId, newBookInfo.mChapterList);
                }
            } else {
                newBookInfo = bookInfo;
            }
            Global.sUserInfo.updateBookInfo(newBookInfo);

            if (newBookInfo.isChapterListEmpty()) {
                failure("chapter list is empty");
            } else {
                // Start from the recorded chapter, or 0 when the record holds -1.
                int cidx = 0;
                if (mReadRecord.getCidx() != -1) {
                    cidx = mReadRecord.getCidx();
                }

                //新章节列表通知过来时，要返回到上次阅读到的章节
                if (newBookInfo.mChapterList.getReadingChn() != -1) {
                    cidx = newBookInfo.mChapterList.getReadingChn();
                    Log.debug(LOG_TAG, "change chapter idx:" + cidx);
                } else if (cidx >= getTotalChapterNum()) {
                    cidx = getTotalChapterNum() - 1;
                    Log.debug(LOG_TAG, "chapter idx roll back");
                } else {
                    Log.debug(LOG_TAG, "chapter need not change");
                }

                // Cleared before goChapter so a refresh that goChapter starts is not blocked by
                // the finished task.
                mBookInfoTask = null;

                if (mNotifyUI) {
                    if (mOnChapterChangedListener != null) {
                        mOnChapterChangedListener.notifyProgress(mContext.getString(R.string.progress_notify_get_content));
                    }
                    goChapter(cidx);
                } else {
                    mChapterIndex = cidx;
                }
            }
        }
    }

    public ContentManager(Context context) {
        mContext = context;
        // Initial capacity 0 and load factor 0.75 with accessOrder true; the third argument is
        // what makes eviction least-recently-used.
        mDownloadTasks = new LinkedHashMap<String, AsyncTask>(0, 0.75f, true);
        mReadRecord = Global.sUserInfo.getReadRecord();
    }

    /**
     * Must run before navigation: until the chapter list arrives, goChapter returns false.
     */
    public void reset(String bookId) {
        mBookId = bookId;

        if (mOnChapterChangedListener != null) {
            mOnChapterChangedListener.notifyProgress(mContext.getString(R.string.progress_notify_update_chapterlist));
        }

        if (mReadRecord == null) {
            Log.error(LOG_TAG, "reader record is null");
        } else {
            // Whether the request may go to the network is passed as the opposite of the record's
            // local mode.
            mBookInfoTask = BookGetter.getInstance().asyncGetChapterList(mBookId, null, !mReadRecord.isLocalMode(), false, true, new BookInfoCallback(true));
        }
    }

    public boolean nextChapter() {
        return goChapter(mChapterIndex + 1);
    }

    public boolean preChapter() {
        return goChapter(mChapterIndex - 1);
    }

    public boolean reloadChapter() {
        return goChapter(mChapterIndex);
    }

    public int getTotalChapterNum() {
        Book.ChapterList list = getChapterList();
        int ret = 0;
        if (list != null) {
            ret = list.size();
        }
        return ret;
    }

    public int getCurChapterIndex() {
        return mChapterIndex;
    }

    public void setOnContentChangeListener(OnChapterChangedListener listener) {
        mOnChapterChangedListener = listener;
    }

    public Book.ChapterMeta getCurChapter() {
        return getChapter(mChapterIndex);
    }

    public void updateRecordPageIndex(int idx) {
        mReadRecord.updatePage(idx);
    }


    /**
     * Does nothing for an index with no chapter or for a chapter already being fetched; that get
     * also marks the entry as recently used.
     */
    private void downloadContent(int cidx) {
        Book.ChapterMeta chapter = getChapter(cidx);
        if (chapter == null || mDownloadTasks.get(chapter.id) != null) {
            return;
        }

        // evict the least recently used download task
        if (mDownloadTasks.size() >= MAX_DOWNLOAD_TASK_NUM) {
            Map.Entry<String, AsyncTask> entry = mDownloadTasks.entrySet().iterator().next();

            entry.getValue().cancel(true);

            mDownloadTasks.remove(entry.getKey());
        }

        AsyncTask task = BookGetter.getInstance().asyncGetChapterContent(mBookId, chapter.id, cidx, new ContentCallback(chapter.id));
        mDownloadTasks.put(chapter.id, task);
    }

    /**
     * Confirming turns off local mode and reloads the book, which needs mContext to be a
     * ContentActivity.
     */
    private void showCancelLocalModeDialog() {
        WarningDialog dialog = new WarningDialog(mContext);
        dialog.setMessage("本地缓存已经阅读完，是否进入追新模式继续阅读？");
        dialog.setTitle("提示");
        dialog.setFinishButton(mContext.getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReadRecord.setLocalMode(false);
                showToast(mContext.getString(R.string.in_update_mode));
                ((ContentActivity)mContext).reloadBook();
            }
        });
        dialog.setSecondButton(mContext.getString(R.string.cancel), null);
        dialog.show();
    }

    /**
     * Returns true only when it switched to an existing chapter and started its download; each
     * out-of-range case shows a message, starts a refresh or opens a dialog instead.
     */
    public boolean goChapter(int cidx) {
        Log.info(LOG_TAG, String.format("goChapter(%d)", cidx));

        if (getChapterList() == null) {
            return false;
        }

        if (cidx < 0) {
            showToast(mContext.getString(R.string.message_no_more_previous_page));
            return false;
        }

        //表示追新章节
        if (cidx >= getChapterList().mChapters.size()) {
            if (Global.sUserInfo.isChapterListMatchNewest()) {
                showToast(mContext.getString(R.string.message_no_more_next_page));
                return false;
            } else if (!mReadRecord.isLocalMode()){
                forceRefreshChapterList();
                return false;
            } else {
                showCancelLocalModeDialog();
                return false;
            }
        }

        // The index is set before the null check, so a missing chapter still moves the current
        // position.
        mChapterIndex = cidx;
        Book.ChapterMeta chapter = getChapter(mChapterIndex);
        if ( chapter == null) {
            return false;
        }

        if (mOnChapterChangedListener != null) {
            mOnChapterChangedListener.preChapterChange(chapter);
        }

        // Progress is written before any content arrives, so the record points at the chosen
        // chapter even if the download fails.
        mReadRecord.updateChapter(mChapterIndex, chapter.id, chapter.title, chapter.getSite());

        downloadContent(mChapterIndex);
        if (!mReadRecord.isLocalMode()) {
            // Within two chapters of the end of a list that is not the newest, a silent refresh
            // replaces prefetching. Example: 10 chapters, index 8 gives 10 >= 10, so it refreshes.
            if (mChapterIndex + 2 >= getTotalChapterNum() &&
                    !Global.sUserInfo.isChapterListMatchNewest()) {
                forceRefreshChapterList();
            } else {
                // Example: 10 chapters, index 7 gives 9 < 10, so it fetches from 8 up to 11;
                // downloadContent skips any index for which getChapter returns null.
                if (mChapterIndex + 2 < getTotalChapterNum()) {
                    downloadContent(mChapterIndex + 1);
                    downloadContent(mChapterIndex + 2);
                    downloadContent(mChapterIndex + 3);
                    downloadContent(mChapterIndex + 4);
                }
            }
        }

        return true;
    }

    /**
     * Cancels the chapter-list task and every download still running, then empties the map so late
     * callbacks find nothing to remove.
     */
    public void destroy() {
        if (!Utils.isAsyncTaskFinish(mBookInfoTask)) {
            mBookInfoTask.cancel(true);
        }

        for (Map.Entry<String, AsyncTask> entry : mDownloadTasks.entrySet()) {
            if (entry.getValue() != null &&
                    !entry.getValue().isCancelled()) {
                entry.getValue().cancel(true);
            }
        }

        mDownloadTasks.clear();
    }

    private Book.ChapterList getChapterList() {
        return Global.sUserInfo.getChapterList();
    }

    private Book.ChapterMeta getChapter(int idx) {
        Book.ChapterList list = getChapterList();
        return list != null ? list.getChapter(idx) : null;
    }

    private String getCid(int idx) {
        Book.ChapterMeta chapter = getChapter(idx);
        return chapter != null ? chapter.id : null;
    }

    @Override
    public void onChapterChange(int cidx) {
        Log.debug(LOG_TAG, "onChapterChange(" + cidx + ")");
        if (mChapterIndex != cidx) {
            goChapter(cidx);
        }
    }

    @Override
    public void onChapterSourceChanged(String cidx,
            SourceListDialog.ChapterSourceSiteInfo changeSourceInfo) {
        int iCidx;
        try {
            iCidx = Integer.parseInt(cidx);
            Book.ChapterMeta chapter = getChapter(iCidx);
            if (chapter != null) {
                // Pointing the existing entry at the new source changes the chapter id that
                // ContentCallback matches against.
                chapter.url = changeSourceInfo.getUrl();
                chapter.id = changeSourceInfo.getCid();
                // The reading page is reset to the start because the new source's pages do not
                // line up with the old ones.
                mReadRecord.updatePage(0);
                goChapter(iCidx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChapterListChanged(int readingChn) {
        Log.debug(LOG_TAG, "onChapterListChanged()");
        // -1 means the list carries no reading position; otherwise an index past the end moves
        // back to the last chapter.
        if (readingChn != -1) {
            mChapterIndex = readingChn;
        } else if (mChapterIndex >= getTotalChapterNum()) {
            mChapterIndex = getTotalChapterNum() - 1;
            Log.error(LOG_TAG, "chapter roll back!");
        }
    }

    public interface OnChapterChangedListener {
        void onChapterChanged(Book.ChapterContent chapter, String error);
        void preChapterChange(Book.ChapterMeta newChapter);
        void notifyProgress(String message);
    }

    private void showToast(String msg) {
        Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for chapters after the last known one, sending the current index and title with the
     * book's site ids; BookInfoCallback(false) updates the list without moving the reader. Returns
     * false when there is no current chapter or a request is already running.
     */
    private boolean forceRefreshChapterList(){
        Book.ChapterMeta chapter = getChapter(mChapterIndex);
        if ( chapter == null) {
            Log.error(LOG_TAG, "no chapter info while force refresh!");
            return false;
        }

        if (!Utils.isAsyncTaskFinish(mBookInfoTask)) {
            Log.debug(LOG_TAG, "last get book info is still in process ");
            return false;
        }

        String url = getChapterList().getLastChapterURLId();
        String lastModified = getChapterList().getLastChapterIndex();

        DBBookMeta meta = Global.sUserInfo.getBookMeta();
        mBookInfoTask = BookGetter.getInstance().asyncGetBookInfoFromUrl(mBookId, url, lastModified, String.valueOf(mChapterIndex), chapter.title, meta.getSite(), meta.getSiteSite(), meta.getSiteBookId(), new
                BookInfoCallback(false), false, mReadRecord.getReadMode());

        return true;
    }
}
