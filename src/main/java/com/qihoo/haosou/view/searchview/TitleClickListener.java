/*
 * Click handler for the result bar's query title that hands the query to the floating search panel
 * through a sticky event.
 */
package com.qihoo.haosou.view.searchview;

import android.view.View;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.activity.BaseActivity;
import com.qihoo.haosou.fragment.SearchFloatFragment;
import com.qihoo.haosou.fragment.ShowSearchFloatEvent;

/** A tap on the query of the result bar opens the floating search panel with that query. */
public class TitleClickListener implements View.OnClickListener {
    private final SearchBrowserView browserView;

    public TitleClickListener(SearchBrowserView browserView) {
        this.browserView = browserView;
    }

    @Override
    public void onClick(View v) {
        // The event is posted sticky before the fragment is shown, so it is still there when the
        // fragment subscribes. The fragment is shown only when the context is a BaseActivity;
        // otherwise the sticky event stays posted and nothing opens.
        QEventBus.getEventBus().postSticky(new ShowSearchFloatEvent(browserView.getQuery(), SearchType.WebPage, SearchMode.input, null));
        if (browserView.getContext() instanceof BaseActivity) {
            ((BaseActivity) browserView.getContext()).showFragment(SearchFloatFragment.class);
        }
    }
}
