/*
 * Forwards the load progress of one WebView to a PageProgressView, which hides itself once
 * progress reaches 100.
 */
package com.qihoo.haosou.view.webview.chrome;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.qihoo.haosou.view.webview.PageProgressView;

/** Shows the loading progress of a tab's web view in its progress bar. */
public class ProgressWebChromeClient extends WebChromeClient {
    private final WebView webView;
    private final PageProgressView progressView;

    public ProgressWebChromeClient(WebView webView, PageProgressView progressView) {
        this.webView = webView;
        this.progressView = progressView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress from any other WebView using this client is ignored, and a null progress bar is
        // allowed.
        if (view == webView && progressView != null) {
            progressView.setProgress(newProgress);
        }
    }
}
