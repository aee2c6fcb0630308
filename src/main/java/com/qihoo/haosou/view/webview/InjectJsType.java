package com.qihoo.haosou.view.webview;

import android.webkit.WebView;

/** Hands the channel type to a loaded page again, for pages that read it at load. */
public class InjectJsType {

    public static void reInjectChannelType(WebView webView) {
        webView.loadUrl("javascript:window.qihooChannelType=ChannelJsProxy.getSearchType();"
                + "window.onChannelType&&window.onChannelType(window.qihooChannelType);");
    }
}
