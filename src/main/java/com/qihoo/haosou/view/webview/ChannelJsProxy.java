package com.qihoo.haosou.view.webview;

import android.webkit.JavascriptInterface;

import com.qihoo.haosou.jsInterface.JsInterface;
import com.qihoo.haosou.view.searchview.PageType;

/** Tells the pages the kind of search shown now (the channel type). */
public class ChannelJsProxy extends JsInterface {
    private static PageType searchType = PageType.Others;

    public static void setSearchType(PageType type) {
        searchType = type;
    }

    @JavascriptInterface
    public String getSearchType() {
        return searchType.name();
    }

    @Override
    public boolean canInject() {
        return true;
    }
}
