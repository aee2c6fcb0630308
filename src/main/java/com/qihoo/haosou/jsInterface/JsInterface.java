package com.qihoo.haosou.jsInterface;

import android.content.Context;
import android.webkit.WebView;

/** An object handed to the pages' JavaScript; injected only where canInject() says so. */
public abstract class JsInterface {
    protected Context context;
    protected WebView webView;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setWebview(WebView webView) {
        this.webView = webView;
    }

    public abstract boolean canInject();
}
