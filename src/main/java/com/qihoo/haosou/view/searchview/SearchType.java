package com.qihoo.haosou.view.searchview;

import com.qihoo.haosou.subscribe.vertical.book.R;

/** What the floating search panel searches for, with the name shown as its hint. */
public enum SearchType {
    WebPage(R.string.haosou_search_type_web), Others(R.string.haosou_search_type_web);

    private final int nameResId;

    SearchType(int nameResId) {
        this.nameResId = nameResId;
    }

    public int getNameResId() {
        return nameResId;
    }
}
