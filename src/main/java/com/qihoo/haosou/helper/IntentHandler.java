package com.qihoo.haosou.helper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.event.SearchRequestEvent;
import com.qihoo.haosou.event.UrlOpenEvent;
import com.qihoo.haosou.view.searchview.OpenMode;
import com.qihoo.haosou.view.searchview.PageType;
import com.qihoo.haosou.view.searchview.SearchCallback;

/**
 * Turns an intent of the browser screen into a request: a URL (data or "url" extra) is opened, a
 * "query" extra searched. Both are posted sticky, so the browser view takes them when it is ready.
 */
public class IntentHandler {
    private static final IntentHandler instance = new IntentHandler();

    public static IntentHandler getInstance() {
        return instance;
    }

    public void handle(Intent intent, Activity activity, boolean hasInit) {
        String url = intent.getDataString();
        if (TextUtils.isEmpty(url)) {
            url = intent.getStringExtra("url");
        }
        String query = intent.getStringExtra("query");
        // A new intent to a running screen opens in a new tab; the first one uses the current tab.
        OpenMode mode = hasInit ? OpenMode.newTab : OpenMode.current;
        if (!TextUtils.isEmpty(url)) {
            QEventBus.getEventBus().postSticky(new UrlOpenEvent(url, mode, SearchCallback.current));
        } else if (!TextUtils.isEmpty(query)) {
            String src = intent.getStringExtra("src");
            QEventBus.getEventBus().postSticky(new SearchRequestEvent(query, TextUtils.isEmpty(src) ? "intent" : src,
                    PageType.WebPage.ordinal(), mode, SearchCallback.current));
        }
    }
}
