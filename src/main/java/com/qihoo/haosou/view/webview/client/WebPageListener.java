package com.qihoo.haosou.view.webview.client;

import android.graphics.Bitmap;
import android.webkit.WebView;

/** Page load events of a tab's web view. */
public interface WebPageListener {
    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);

    void onPageError(WebView view, String url);
}
