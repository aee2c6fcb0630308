package com.qihoo.haosou.event;

import com.qihoo.haosou.view.searchview.OpenMode;
import com.qihoo.haosou.view.searchview.SearchCallback;
import com.qihoo.haosou.view.searchview.SearchEntry;
import com.qihoo.haosou.view.searchview.SearchMode;

/** Sticky: open url (a text that is no network URL is searched instead). */
public class UrlOpenEvent {
    public final String url;
    public final OpenMode openMode;
    public final SearchCallback callback;

    public UrlOpenEvent(String url, OpenMode openMode, SearchCallback callback) {
        this.url = url;
        this.openMode = openMode;
        this.callback = callback;
    }

    /** A URL typed in the search panel opens in the current tab of the current browser. */
    public UrlOpenEvent(String url, SearchMode searchMode, SearchEntry searchEntry) {
        this(url, OpenMode.current, SearchCallback.current);
    }
}
