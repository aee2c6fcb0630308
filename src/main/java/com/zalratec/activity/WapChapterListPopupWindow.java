package com.zalratec.activity;

import android.app.Activity;
import android.view.View;

import com.zalratec.control.ChapterLoader;
import com.zalratec.modal.Book;

/**
 * The wap reader's chapter list: the online reader's list, driven by the chapter loader, which
 * opens the chosen chapter and fetches the newest list each time the list is shown.
 */
public class WapChapterListPopupWindow extends ChapterListPopupWindow {

    public interface ChapterListListener extends OnChapterChosenListener {
        /**
         * @param refresh true to ask the server even when a stored list exists
         */
        void refresh(boolean refresh);
    }

    /**
     * The wap reader shows its own source list for the current chapter.
     */
    public interface OnShowSourceList {
        void applyThemeAndSetContent(int mode, boolean reloadCurrent);
    }

    private ChapterListListener listener;
    private OnShowSourceList sourceListListener;

    public WapChapterListPopupWindow(Activity activity, View parent, int width, int height, int mode) {
        super(activity, parent, width, height, mode);
    }

    public void setChapterLoader(ChapterLoader loader) {
        this.listener = loader;
        setOnChapterChosenListener(loader);
    }

    public void setOnShowSourceList(OnShowSourceList listener) {
        this.sourceListListener = listener;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (sourceListListener != null) {
            sourceListListener.applyThemeAndSetContent(0, false);
        }
    }

    @Override
    public void show() {
        super.show();
        if (listener != null) {
            listener.refresh(true);
        }
    }

    /**
     * Shows the list again, as after a resize, without asking for a new one.
     */
    public void show(boolean animate) {
        setAnimationStyle(animate ? android.R.style.Animation_Dialog : 0);
        super.show();
    }

    public void hide(boolean animate) {
        setAnimationStyle(animate ? android.R.style.Animation_Dialog : 0);
        dismiss();
    }

    /**
     * The loader has put the new list into the session; a showing list takes it over.
     */
    public void onBookInfoLoaded(Book.BookInfo bookInfo, boolean fromCache) {
        if (isShowing()) {
            refresh(false);
        }
    }
}
