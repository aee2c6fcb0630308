/*
 * Base class for play callbacks: url and title are fixed at construction, and the WebView is
 * attached later through setWebView and stays null until then. Subclasses must handle failure,
 * while handling success is optional.
 */
package com.qihoo.haosou.video;

import android.webkit.WebView;

/** Result of playing the video at url from a page. */
public abstract class VideoPlayCallback {
    public final String url;
    public final String title;
    protected WebView webView;

    public VideoPlayCallback(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public abstract void onPlayFailure(Throwable exception, boolean isFatal);

    public void onPlaySuccessed() {
    }
}
