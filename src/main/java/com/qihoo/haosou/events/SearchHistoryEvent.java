package com.qihoo.haosou.events;

import com.qihoo.haosou.view.searchview.WebviewInstance;

/** Sticky: switch to the page of a history entry. */
public class SearchHistoryEvent {
    public final WebviewInstance instance;

    public SearchHistoryEvent(WebviewInstance instance) {
        this.instance = instance;
    }
}
