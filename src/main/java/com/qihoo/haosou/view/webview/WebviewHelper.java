package com.qihoo.haosou.view.webview;

import android.webkit.WebView;

/** Keeps where a page was scrolled to, to go back there after a full-screen video. */
public class WebviewHelper {
    private final WebView webView;
    private final int scrollX;
    private final int scrollY;

    public WebviewHelper(WebView webView) {
        this.webView = webView;
        this.scrollX = webView.getScrollX();
        this.scrollY = webView.getScrollY();
    }

    public void restore() {
        webView.scrollTo(scrollX, scrollY);
    }
}
