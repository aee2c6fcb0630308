/*
 * One browser tab as a FrameLayout that owns a BrowserWebView. The constructor sets its chrome and
 * page clients and registers six JavaScript interfaces under fixed names. TabManager calls load,
 * which stores the tab's query and then loads the URL. onPageShare sends text plus the current
 * page address to a system chooser. The interfaces are registered on the inner WebView, not on the
 * BrowserWebView wrapper.
 */
package com.qihoo.haosou.view.searchview;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.qihoo.haosou.jsInterface.JsChannel;
import com.qihoo.haosou.jsInterface.JsChannelHeader;
import com.qihoo.haosou.jsInterface.JsInterface;
import com.qihoo.haosou.jsInterface.JsSetClipboard;
import com.qihoo.haosou.jsInterface.JsVideo;
import com.qihoo.haosou.jsInterface.Position;
import com.qihoo.haosou.view.webview.BrowserWebView;
import com.qihoo.haosou.view.webview.ChannelJsProxy;
import com.qihoo.haosou.view.webview.VideoEnabledWebChromeClient;
import com.qihoo.haosou.view.webview.client.HaosouWebViewClient;

/** One browser tab: its web view with the page's JavaScript interfaces, and its query. */
public class WebviewInstance extends FrameLayout {
    private final BrowserWebView browserWebView;
    private final VideoEnabledWebChromeClient chromeClient;
    private String query;
    private long lastVisitTime;

    public WebviewInstance(Context context) {
        super(context);
        browserWebView = new BrowserWebView(context);
        addView(browserWebView);
        chromeClient = new VideoEnabledWebChromeClient();
        browserWebView.setWebChromeClient(chromeClient);
        browserWebView.setWebViewClient(new HaosouWebViewClient(browserWebView));
        // Registration happens here, before any load, so the first page already has these objects.
        // Each one is added only if its canInject returns true.
        inject(new JsChannel(), "JsChannel");
        inject(new JsChannelHeader(), "JsChannelHeader");
        inject(new JsSetClipboard(), "JsSetClipboard");
        inject(new JsVideo(), JsVideo.JS_OBJ_NAME);
        inject(Position.GetInstace(), "Position");
        inject(new ChannelJsProxy(), "ChannelJsProxy");
    }

    private void inject(JsInterface js, String name) {
        if (js.canInject()) {
            // Context and WebView are set on the interface before it is exposed to the page.
            js.setContext(getContext());
            js.setWebview(getRealWebview());
            getRealWebview().addJavascriptInterface(js, name);
        }
    }

    /**
     * Package-private and called by TabManager; query is null for pages that are not search result
     * pages.
     */
    void load(String url, String query) {
        this.query = query;
        browserWebView.loadUrl(url);
    }

    public String getQuery() {
        return query;
    }

    public void setLastVisitTime(long lastVisitTime) {
        this.lastVisitTime = lastVisitTime;
    }

    public VideoEnabledWebChromeClient getVideoEnabledWebChromeClient() {
        return chromeClient;
    }

    public BrowserWebView getBrowserWebView() {
        return browserWebView;
    }

    public WebView getRealWebview() {
        return browserWebView.getWebview();
    }

    /** Shares the page: the text followed by the page's address. */
    public void onPageShare(String content) {
        // The shared text is the content, a space, then the page URL; for content "Nice page" it
        // is "Nice page " followed by the address.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, content + " " + browserWebView.getUrl());
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity;
        // a null title leaves the chooser untitled.
        getContext().startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
