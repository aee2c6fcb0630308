/*
 * Passes a tapped row's position to TabManager.switchTo. If that returns a WebviewInstance, the
 * instance is posted sticky in a SearchHistoryEvent, which BrowserFragment uses to bring itself to
 * the front when it is hidden.
 */
package com.qihoo.haosou.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.events.SearchHistoryEvent;
import com.qihoo.haosou.view.searchview.TabManager;
import com.qihoo.haosou.view.searchview.WebviewInstance;

/** A tapped tab becomes the page shown in the browser. */
public class TabItemClickListener implements AdapterView.OnItemClickListener {
    private final WebviewTabsFragment fragment;

    public TabItemClickListener(WebviewTabsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WebviewInstance instance = TabManager.getInstance().switchTo(position);
        // A null result posts nothing, so an invalid position leaves the browser unchanged.
        if (instance != null) {
            QEventBus.getEventBus().postSticky(new SearchHistoryEvent(instance));
        }
    }
}
