package com.zalratec.activity;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.Global;
import com.zalratec.modal.Book;
import com.zalratec.view.SourceListDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The online reader's chapter list: the chapters of the open book, the one being read selected.
 * A tap opens a chapter; the footer shows where the current chapter comes from.
 */
public class ChapterListPopupWindow extends PopupWindow implements AdapterView.OnItemClickListener, View.OnClickListener {

    public interface OnChapterChosenListener {
        void onChapterChosen(int index);
    }

    public interface OnChapterListChangeListener {
        /**
         * @param readingChn the chapter being read in the new list, or -1 when it carries none
         */
        void onChapterListChanged(int readingChn);
    }

    public interface OnChapterChangeListener {
        void onChapterChange(int cidx);

        void onChapterSourceChanged(String cidx, SourceListDialog.ChapterSourceSiteInfo changeSourceInfo);
    }

    public interface OnShowSourceList {
        void showSourceNotice(String orgUrl);
    }

    private final View parent;
    private final ListView listView;
    private final ArrayAdapter<String> adapter;
    private final List<Book.ChapterMeta> chapters = new ArrayList<Book.ChapterMeta>();
    private int readingIndex = -1;
    private OnChapterChosenListener chosenListener;
    private OnChapterListChangeListener listChangeListener;
    private OnShowSourceList showSourceList;

    /**
     * @param mode 1, the only mode the reader uses: the list covers the screen from the left
     */
    public ChapterListPopupWindow(Activity activity, View parent, int width, int height, int mode) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_chapter_list, null), width, height, true);
        this.parent = parent;
        View content = getContentView();
        listView = (ListView) content.findViewById(R.id.chapter_list_view);
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        content.findViewById(R.id.chapter_list_source).setOnClickListener(this);
        setOutsideTouchable(true);
    }

    public void setOnChapterChosenListener(OnChapterChosenListener listener) {
        this.chosenListener = listener;
    }

    public void setOnChapterListChangeListener(OnChapterListChangeListener listener) {
        this.listChangeListener = listener;
    }

    public void setOnShowSourceList(OnShowSourceList listener) {
        this.showSourceList = listener;
    }

    public void show() {
        refresh(true);
        showAtLocation(parent, Gravity.LEFT | Gravity.TOP, 0, 0);
    }

    /**
     * Applies a new width or height; a showing list is moved back to its place.
     */
    public void relayout(boolean animate) {
        setAnimationStyle(animate ? android.R.style.Animation_Dialog : 0);
        if (isShowing()) {
            update(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Reloads the chapters of the open book and tells the list-change listener where reading is.
     */
    public void refresh(boolean scrollToReading) {
        chapters.clear();
        adapter.clear();
        Book.BookInfo info = Global.sUserInfo.getBookInfo();
        if (info != null && !info.isChapterListEmpty()) {
            for (int i = 0; i < info.mChapterList.size(); i++) {
                Book.ChapterMeta meta = info.mChapterList.getChapter(i);
                chapters.add(meta);
                adapter.add(meta.title);
            }
            readingIndex = info.mChapterList.getReadingChn();
        } else {
            readingIndex = -1;
        }
        adapter.notifyDataSetChanged();
        if (listChangeListener != null) {
            listChangeListener.onChapterListChanged(readingIndex);
        }
        if (readingIndex >= 0 && readingIndex < chapters.size()) {
            listView.setItemChecked(readingIndex, true);
            if (scrollToReading) {
                listView.setSelection(readingIndex);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
        dismiss();
        if (chosenListener != null) {
            chosenListener.onChapterChosen(position);
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (showSourceList != null && readingIndex >= 0 && readingIndex < chapters.size()) {
            showSourceList.showSourceNotice(chapters.get(readingIndex).getUrl());
        }
    }
}
