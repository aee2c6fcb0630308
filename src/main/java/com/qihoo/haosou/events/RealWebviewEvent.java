/*
 * Carries one WebView reference, final and set once by the constructor.
 */
package com.qihoo.haosou.events;

import android.webkit.WebView;

public class RealWebviewEvent {
    public final WebView webView;

    public RealWebviewEvent(WebView webView) {
        this.webView = webView;
    }
}
