package com.qihoo.haosou.event;

import android.webkit.WebView;

/** A page failed to load; value is its URL. */
public class EmptyEvent {
    public final WebView view;
    public final String value;

    public EmptyEvent(WebView view, String url) {
        this.view = view;
        this.value = url;
    }
}
