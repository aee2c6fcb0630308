/*
 * Chapter-list callback used by refreshChapterList when reading runs past the last chapter. On
 * success it lets the parent callback store the list and set chapterIndex, then loads the next
 * chapter or reports the end. On error it hides loading and may show a toast.
 */
package com.zalratec.control;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.modal.Book;

class NewestChapterCallback extends ChapterLoader.BookInfoCallback {

    final ChapterLoader outer;

    NewestChapterCallback(ChapterLoader controller, boolean showError) {
        // BookInfoCallback is an inner class, so its constructor needs the enclosing ChapterLoader
        // as the qualifier.
        controller.super(showError);
        outer = controller;
    }

    @Override
    public void onError(int errorCode) {
        if (outer.listener != null) {
            outer.listener.hideLoading();
            // Code 1 gets the network message, code 7 gets no toast, and every other code gets the
            // server message.
            if (errorCode == 1) {
                // Cannot get the newest chapter due to network error
                outer.listener.showToastText(outer.context
                        .getString(R.string.err_net_load_newest_chapter));
            } else if (errorCode != 7) {
                outer.listener.showToastText(outer.context
                        .getString(R.string.err_server_load_newest_chapter));
            }
        }
    }

    @Override
    public void onSuccess(Book.BookInfo book, boolean fromCache, int errorCode) {
        // A nonzero code is treated as a failure even when a list came back.
        if (errorCode != 0) {
            this.onError(errorCode);
        } else {
            super.onSuccess(book, fromCache, errorCode);
            
            // Jump to next chapter
            if (outer.chapterIndex + 1 < outer.getChapterCount()) {
                outer.loadChapter(outer.chapterIndex + 1);
            } else if (outer.listener != null) {
                outer.listener.hideLoading();
                outer.listener.onLastChapterReached();
            }
        }
    }

}
