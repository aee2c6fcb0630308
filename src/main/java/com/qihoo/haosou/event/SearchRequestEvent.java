package com.qihoo.haosou.event;

import com.qihoo.haosou.view.searchview.OpenMode;
import com.qihoo.haosou.view.searchview.SearchCallback;
import com.qihoo.haosou.view.searchview.SearchEntry;
import com.qihoo.haosou.view.searchview.SearchMode;

/** Sticky: search query (pageType is a PageType ordinal, src the statistics source). */
public class SearchRequestEvent {
    public final String query;
    public final String src;
    public final int pageType;
    public final OpenMode openMode;
    public final SearchCallback callback;

    public SearchRequestEvent(String query, String src, int pageType, OpenMode openMode, SearchCallback callback) {
        this.query = query;
        this.src = src;
        this.pageType = pageType;
        this.openMode = openMode;
        this.callback = callback;
    }

    /** A search typed in the search panel opens in the current tab of the current browser. */
    public SearchRequestEvent(String query, String src, int pageType, SearchMode searchMode, SearchEntry searchEntry) {
        this(query, src, pageType, OpenMode.current, SearchCallback.current);
    }
}
