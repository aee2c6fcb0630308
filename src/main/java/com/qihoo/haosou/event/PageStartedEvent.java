/*
 * Reports that the page at url has started loading in view.
 */
package com.qihoo.haosou.event;

import android.webkit.WebView;

public class PageStartedEvent {
    public final WebView view;
    public final String url;

    public PageStartedEvent(WebView view, String url) {
        this.view = view;
        this.url = url;
    }
}
