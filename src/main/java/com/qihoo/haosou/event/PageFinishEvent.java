package com.qihoo.haosou.event;

import android.webkit.WebView;

/** The page script reports that the page in webView has finished. */
public class PageFinishEvent {
    public final WebView webView;

    public PageFinishEvent(WebView webView) {
        this.webView = webView;
    }
}
