/*
 * Runnable that sets the browser view's menu bar to VISIBLE or GONE, using the flag fixed at
 * construction, each time it runs.
 */
package com.qihoo.haosou.view.searchview;

import android.view.View;

/** Shows or hides the browser's menu bar. */
public class NavVisibleRunnable implements Runnable {
    private final SearchBrowserView browserView;
    private final boolean visible;

    public NavVisibleRunnable(SearchBrowserView browserView, boolean visible) {
        this.browserView = browserView;
        this.visible = visible;
    }

    @Override
    public void run() {
        browserView.menuBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
