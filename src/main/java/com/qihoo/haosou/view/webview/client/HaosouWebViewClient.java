package com.qihoo.haosou.view.webview.client;

import android.graphics.Bitmap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.event.SearchRequestEvent;
import com.qihoo.haosou.view.searchview.OpenMode;
import com.qihoo.haosou.view.searchview.SearchCallback;
import com.qihoo.haosou.view.webview.BrowserWebView;

/**
 * Client of the tab web views. In tab mode (and while enabled) a tapped link opens in the browser,
 * with the set page type and open mode, instead of in the tab; page events go to the listener and
 * a failed load shows the error page.
 */
public class HaosouWebViewClient extends WebViewClient {
    private final BrowserWebView browserWebView;
    private boolean tabMode;
    private boolean enabled = true;
    private int pageType;
    private int mode;
    private WebPageListener pageListener;

    public HaosouWebViewClient(BrowserWebView browserWebView) {
        this.browserWebView = browserWebView;
    }

    public void setTabMode(boolean tabMode) {
        this.tabMode = tabMode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPageListener(WebPageListener pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (tabMode && enabled && URLUtil.isNetworkUrl(url)) {
            QEventBus.getEventBus().postSticky(new SearchRequestEvent(url, "msearch_czapp_tab", pageType,
                    OpenMode.values()[mode], SearchCallback.current));
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (pageListener != null) {
            pageListener.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (pageListener != null) {
            pageListener.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        browserWebView.showError();
        if (pageListener != null) {
            pageListener.onPageError(view, failingUrl);
        }
    }
}
