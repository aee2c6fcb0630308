package com.qihoo.haosou.event;

import com.qihoo.haosou.view.searchview.OpenMode;
import com.qihoo.haosou.view.searchview.SearchCallback;

/** Opens a new tab with a search for query (pageType is a PageType ordinal). */
public class NewTabEvent {
    public final String query;
    public final int pageType;
    public final OpenMode openMode;
    public final SearchCallback callback;

    public NewTabEvent(String query, int pageType, OpenMode openMode, SearchCallback callback) {
        this.query = query;
        this.pageType = pageType;
        this.openMode = openMode;
        this.callback = callback;
    }
}
