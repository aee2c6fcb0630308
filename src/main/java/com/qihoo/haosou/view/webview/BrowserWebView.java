/*
 * A frame holding a WebView with JavaScript and DOM storage on, and a full-size text error layer
 * above it that starts hidden. Loading a URL, refreshing and a click on the error layer each hide
 * the layer; showError shows it. The first URL given to loadUrl is kept for home(). Most other
 * methods pass straight through to the inner WebView, and destory detaches and destroys it.
 */
package com.qihoo.haosou.view.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

/**
 * A WebView with an error page over it. The first URL loaded is its home page; the error page's
 * tap retries through the error listener and reloads.
 */
public class BrowserWebView extends FrameLayout {

    /**
     * Callbacks for the host; within this class only retryNetError is called, from the error
     * layer's click.
     */
    public interface ErrorBackListener {
        void versionErrActive();

        void retryNetError();

        void backUpActive(String page);
    }

    private final WebView webView;
    private final TextView errorView;
    private ErrorBackListener errorBackListener;
    /**
     * Set by the first loadUrl call and never changed afterwards.
     */
    private String homeUrl;

    public BrowserWebView(Context context) {
        this(context, null);
    }

    public BrowserWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Added before the error view, so the FrameLayout draws the error layer on top of the
        // page.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        errorView = new TextView(context);
        errorView.setText(R.string.haosou_net_error);
        errorView.setVisibility(GONE);
        // Retry order: hide the layer, tell the listener, then reload the current page.
        errorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(GONE);
                if (errorBackListener != null) {
                    errorBackListener.retryNetError();
                }
                webView.reload();
            }
        });
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebView getWebview() {
        return webView;
    }

    public void setErrorBackListener(ErrorBackListener listener) {
        errorBackListener = listener;
    }

    /** Shows the error page over a page that failed to load. */
    public void showError() {
        errorView.setVisibility(VISIBLE);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void setScrollBarShow(boolean show) {
        webView.setVerticalScrollBarEnabled(show);
        webView.setHorizontalScrollBarEnabled(show);
    }

    public void loadUrl(String url) {
        // Only the first URL becomes home: loading A and then B leaves home() going back to A.
        if (homeUrl == null) {
            homeUrl = url;
        }
        // Hides an earlier error so the new load starts with the page visible; a new failure shows
        // it again through showError.
        errorView.setVisibility(GONE);
        webView.loadUrl(url);
    }

    public void home() {
        // Does nothing before any URL has been loaded.
        if (homeUrl != null) {
            loadUrl(homeUrl);
        }
    }

    public void Refresh() {
        errorView.setVisibility(GONE);
        webView.reload();
    }

    public void clearHistory() {
        webView.clearHistory();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public String getTitle() {
        return webView.getTitle();
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getOriginalUrl() {
        return webView.getOriginalUrl();
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    public void destory() {
        // Removed from the frame before destroy so the layout no longer holds a destroyed view.
        removeView(webView);
        webView.destroy();
    }
}
