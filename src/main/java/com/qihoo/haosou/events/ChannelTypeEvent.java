package com.qihoo.haosou.events;

import android.webkit.WebView;

/** The page at url in webView needs its channel type (re)injected. */
public class ChannelTypeEvent {
    public final WebView webView;
    public final String url;

    public ChannelTypeEvent(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }
}
