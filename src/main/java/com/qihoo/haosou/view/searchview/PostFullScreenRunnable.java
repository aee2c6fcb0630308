package com.qihoo.haosou.view.searchview;

import com.qihoo.haosou.view.webview.WebviewHelper;

/** After a video went full screen: keeps the page's position for the way back, focuses the video. */
public class PostFullScreenRunnable implements Runnable {
    private final SearchBrowserView browserView;

    public PostFullScreenRunnable(SearchBrowserView browserView) {
        this.browserView = browserView;
    }

    @Override
    public void run() {
        WebviewInstance instance = TabManager.getInstance().getCurrentInstance();
        if (instance != null) {
            browserView.webviewHelper = new WebviewHelper(instance.getRealWebview());
        }
        browserView.videoLayout.requestFocus();
    }
}
