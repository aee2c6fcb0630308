/*
 * Click handler for the award banner's close control. It sets the browser view's award view to
 * GONE and posts no event.
 */
package com.qihoo.haosou.view.searchview;

import android.view.View;

/** Closes the award banner. */
public class AwardCloseListener implements View.OnClickListener {
    private final SearchBrowserView browserView;

    public AwardCloseListener(SearchBrowserView browserView) {
        this.browserView = browserView;
    }

    @Override
    public void onClick(View v) {
        browserView.awardView.setVisibility(View.GONE);
    }
}
