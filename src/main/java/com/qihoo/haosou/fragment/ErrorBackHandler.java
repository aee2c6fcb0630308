package com.qihoo.haosou.fragment;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.event.RefreshEvent;
import com.qihoo.haosou.view.webview.BrowserWebView;

/** Error page actions of the haosou tab: retry reloads the tab, back goes back in its history. */
public class ErrorBackHandler implements BrowserWebView.ErrorBackListener {
    private final TabHaosouFragment fragment;

    public ErrorBackHandler(TabHaosouFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void versionErrActive() {
    }

    @Override
    public void retryNetError() {
        QEventBus.getEventBus().post(new RefreshEvent());
    }

    @Override
    public void backUpActive(String page) {
        fragment.handleBackPressed();
    }
}
