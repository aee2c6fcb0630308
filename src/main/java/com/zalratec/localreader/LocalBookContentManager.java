/*
 * Loads the text of a book stored as a local file and tracks the reader's current chapter, saved
 * position and bookmarks. loadChapters() runs first: its background task fetches the book, chapter
 * list and bookmarks from LocalBookController, then calls the listener's onBookInfoLoaded, after
 * which load() opens the saved chapter. Each chapter request maps the chapter's byte range of the
 * file, decodes it with the book's charset on a dedicated single-thread executor, and hands the
 * text to the listener on the main thread. Both tasks call the listener without a null check in
 * onPostExecute, so it must be set before either load starts.
 */
package com.zalratec.localreader;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zalratec.R;
import com.zalratec.control.ChapterController;
import com.zalratec.localreader.modal.LocalBook;
import com.zalratec.localreader.modal.LocalBookChapter;
import com.zalratec.localreader.modal.LocalBookMark;
import com.zalratec.modal.Book;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LocalBookContentManager {
    private Context mContext;
    private int mBookId;
    private LocalBook mBook;
    private List<LocalBookChapter> mChapters;
    private List<LocalBookMark> mBookMarks;
    private LocalBookController mController;
    private ChapterController.ChapterSourceListener mOnChapterChangedListener = null;
    /**
     * Volatile because the loader thread writes it and the UI thread reads it. It changes only
     * after a successful decode, so it tracks the last loaded chapter, not the last requested one.
     */
    private volatile int mChapterIndex = 0;
    private static final Executor LOAD_EXECUTOR = Executors.newSingleThreadExecutor();

    public LocalBookContentManager(Context context) {
        mContext = context;
    }

    /**
     * If no book matches the id, the chapter and bookmark lists keep their previous values, which
     * are null on the first load.
     */
    private void initLocalBook(int bookId) {
        mBookId = bookId;
        mController = LocalBookController.getInstance();
        mBook = mController.getBookByBid(mBookId);
        if (mBook != null){
            mChapters = mController.getChaptersByBid(mBook.getBid());
            mBookMarks = mController.getBookmarksByBid(mBook.getBid());
        }
    }

    public void load() {
        if (mBook != null) {
            // A negative saved index falls back to chapter 0. Nothing happens if the book was not
            // found.
            int lastCidx = mBook.getChapterIndex();
            if (lastCidx >= 0) {
                goChapter(lastCidx);
            } else {
                goChapter(0);
            }
        }
    }


    public void reloadChapters() {
        mChapters = mController.getChaptersByBid(mBook.getBid());
        //重新加载book信息
        mBook.copyBook(mController.getBookByBid(mBook.getBid()));
    }


    public boolean goChapter(int cidx) {
        if (cidx < 0) {
            showToast(mContext.getString(R.string.message_no_more_previous_page));
            return false;
        }
        // The upper bound is checked only once the chapter list exists. For example, with 10
        // chapters, index 10 is refused with a toast and index 9 is queued. A true result means
        // only that a load was queued.
        if (mChapters != null && cidx >= mChapters.size()) {
            // 导入状态为0表示章节已全部导入
            if (mBook.getImportStatus() == 0) {
                showToast(mContext.getString(R.string.message_no_more_next_page));
            } else {
                showToast(mContext.getString(R.string.message_handle_next_chapters_not_done));
            }
            return false;
        }
        //执行加载
        LocalBookContentTask task = new LocalBookContentTask();
        // A single thread of its own runs chapter loads one at a time, so they finish in request
        // order and never wait behind an import on the shared serial executor.
        task.executeOnExecutor(LOAD_EXECUTOR, cidx);
        return true;
    }

    public void setOnContentChangeListener(ChapterController.ChapterSourceListener listener) {
        mOnChapterChangedListener = listener;
    }

    public boolean nextChapter() {
        // The step is taken from the last loaded chapter, so two taps before a load finishes both
        // request the same next chapter.
        return goChapter(mChapterIndex + 1);
    }

    public boolean preChapter() {
        return goChapter(mChapterIndex - 1);
    }

    public int getCurChapterIndex() {
        return mChapterIndex;
    }

    public int getTotalChapterNum() {
        // getTotalChapterNum() and getCurChapter() require the chapter list to have been loaded.
        return mChapters.size();
    }

    private void showToast(String content) {
        Toast.makeText(mContext.getApplicationContext(), content, Toast.LENGTH_SHORT).show();
    }

    public List<LocalBookChapter> getChapters() {
        return mChapters;
    }

    public LocalBookChapter getCurChapter() {
        return mChapters.get(mChapterIndex);
    }

    public List<LocalBookMark> getBookMarks() {
        return mBookMarks;
    }

    public void onChapterChange(int newChapter) {
        // A request for the chapter already loaded is ignored.
        if (mChapterIndex != newChapter) {
            goChapter(newChapter);
        }
    }

    public void deleteBookmark(LocalBookMark bookmark) {
        mController.deleteBookmark(bookmark);
        // After each change the list is re-read from the controller, so it matches what is stored.
        mBookMarks = mController.getBookmarksByBid(mBook.getBid());
    }


    public void addBookmark(int offset, String note, double progress) {
        LocalBookMark bookMark = new LocalBookMark();
        bookMark.setBid(mBook.getBid());
        // The bookmark belongs to the last loaded chapter, and the offset is a position within it.
        bookMark.setCidx(mChapterIndex);
        bookMark.setStartOffset(offset);
        bookMark.setContent(note);
        bookMark.setAddtimestamp(new Date());
        bookMark.setProgress(progress);
        mController.addBookmark(bookMark);
        mBookMarks = mController.getBookmarksByBid(mBook.getBid());
    }

    public LocalBook getCurrentBook() {
        return mBook;
    }

    private class LocalBookContentTask extends AsyncTask<Integer, Void, Book.ChapterContent> {

        @Override
        protected Book.ChapterContent doInBackground(Integer... params) {
            File book = null;
            book = new File(mBook.getBookPath());
            if (!book.exists()) {
                // A null result, also returned for an out-of-range index, a missing listener or an
                // IOException, is reported by onPostExecute as a read error.
                return null;
            }

            int cidx = params[0];
            Book.ChapterContent content = null;
            try {
                if (cidx < mChapters.size()) {
                    long startOffset = mChapters.get(cidx).getStartOffset();
                    long len = mChapters.get(cidx).getLength();
                    // UTF-16 每个字符占两个字节，偏移和长度需对齐
                    if (mBook.getCharset().contains("UTF-16")) {
                        // For example, an offset of 101 and a length of 51 become 100 and 50,
                        // which keeps the decode on whole two-byte units.
                        if (startOffset % 2 != 0) startOffset--;
                        if (len % 2 != 0) len--;
                    }

                    FileChannel fc = new RandomAccessFile(mBook.getBookPath(), "r").getChannel();
                    MappedByteBuffer byteBuffer;
                    try {
                        byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY,
                                startOffset, len);
                    } finally {
                        // Closing the channel right after mapping is fine, because a mapped buffer
                        // stays usable once its channel is closed.
                        fc.close();
                    }
                    if (byteBuffer != null) {
                        CharBuffer charBuffer = Charset.forName(mBook.getCharset()).decode(byteBuffer);
                        // The current index changes only once the bytes have decoded, and only on
                        // this background thread.
                        mChapterIndex = cidx;
                        if (mOnChapterChangedListener != null) {
                            content = new Book.ChapterContent();
                            content.mCid = String.valueOf(mChapterIndex);
                            content.mTitle = mChapters.get(cidx).getTitle();
                            content.mContent = charBuffer.toString();
                        }
                    }
                }
                // The last-read time is saved on this background thread after every attempt that
                // did not throw, including out-of-range ones.
                updateReadRecordTime();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return content;
        }

        @Override
        protected void onPostExecute(Book.ChapterContent chapterContent) {
            if (chapterContent == null) {
                // After reporting an error, the listener still receives onChapterContentLoaded,
                // with null content.
                mOnChapterChangedListener.onReadError("error");
            }
            mOnChapterChangedListener.onChapterContentLoaded(chapterContent, 0);
        }
    }

    public void updateReadRecord(int cidx, int pageIndex, double progress) {
        // Persists the position that load() later uses to reopen the book.
        mBook.setChapterIndex(cidx);
        mBook.setPageIndex(pageIndex);
        mBook.setProgress(progress);
        mController.updateLocalBook(mBook);
    }

    public void updateReadRecordTime() {
        mBook.setLastReadTime(new Date(System.currentTimeMillis()));
        mController.updateLocalBook(mBook);
    }

    public void loadChapters(int bookId) {
        mBookId = bookId;
        LocalBookChaptersTask task = new LocalBookChaptersTask();
        // Uses AsyncTask's default executor rather than the dedicated chapter-loading thread.
        task.execute();
    }

    private class LocalBookChaptersTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            initLocalBook(mBookId);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Fires once the book, chapters and bookmarks are fetched, even if no book matched the
            // id, so the listener must cope with getCurrentBook() returning null.
            mOnChapterChangedListener.onBookInfoLoaded(null, false);
        }
    }

}
