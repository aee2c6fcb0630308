package com.zalratec.control;

import android.content.Context;

import com.zalratec.activity.ChapterListPopupWindow;
import com.zalratec.modal.Book;

/**
 * Chapter loading for the online reader; the chapter list popup picks chapters through it.
 */
public class ChapterController extends ChapterLoader implements ChapterListPopupWindow.OnChapterChosenListener,
        ChapterListPopupWindow.OnChapterListChangeListener {

    public ChapterController(Context cxt) {
        super(cxt);
    }

    /**
     * Follows the reading position of a new chapter list; without one, an index past the end steps
     * back to the last chapter.
     */
    @Override
    public void onChapterListChanged(int readingChn) {
        if (readingChn != -1) {
            chapterIndex = readingChn;
        } else if (chapterIndex >= getChapterCount()) {
            chapterIndex = getChapterCount() - 1;
        }
    }

    /**
     * What the reader screens are told while a book's chapters load. Screens with no progress text
     * or end page of their own keep the defaults.
     */
    public interface ChapterSourceListener {
        void onBookInfoLoaded(Book.BookInfo bookInfo, boolean fromCache);

        void onChapterMetaLoaded(Book.ChapterMeta chapter);

        void onChapterContentLoaded(Book.ChapterContent chapter, int errCode);

        void showToastText(String text);

        default void showProgressMessage(String text) {
            showToastText(text);
        }

        void showLoading();

        void hideLoading();

        default void onLastChapterReached() {
        }

        default void onReadError(String errorType) {
            showToastText(errorType);
        }
    }
}
