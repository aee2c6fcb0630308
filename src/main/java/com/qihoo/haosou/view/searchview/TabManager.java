package com.qihoo.haosou.view.searchview;

import android.content.Context;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.activity.BaseActivity;
import com.qihoo.haosou.events.SearchHistoryEvent;
import com.qihoo.haosou.fragment.WebviewTabsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The open browser tabs and the current one. A loaded or switched-to tab is handed to the browser
 * view through a sticky SearchHistoryEvent.
 */
public class TabManager {
    private static final TabManager instance = new TabManager();
    private final List<WebviewInstance> tabs = new ArrayList<WebviewInstance>();
    private WebviewInstance current;

    public static TabManager getInstance() {
        return instance;
    }

    public List<WebviewInstance> getTabs() {
        return tabs;
    }

    public WebviewInstance getCurrentInstance() {
        return current;
    }

    public boolean isLoading() {
        return current != null && current.getRealWebview().getProgress() < 100;
    }

    /** Loads into a new tab for OpenMode.newTab or when there is none, else into the current tab. */
    public void loadUrl(Context context, LoadUrlParam param) {
        if (current == null || param.openMode == OpenMode.newTab) {
            current = new WebviewInstance(context);
            tabs.add(current);
        }
        current.load(param.url, PageType.getQueryFromUrl(param.url));
        QEventBus.getEventBus().postSticky(new SearchHistoryEvent(current));
    }

    public WebviewInstance switchTo(int index) {
        current = index >= 0 && index < tabs.size() ? tabs.get(index) : current;
        return current;
    }

    /** Removes the tab and shows the last one left. */
    public void closeTab(int index) {
        removeTab(index);
        if (!tabs.isEmpty()) {
            QEventBus.getEventBus().postSticky(new SearchHistoryEvent(switchTo(tabs.size() - 1)));
        }
    }

    public void removeTab(int index) {
        WebviewInstance tab = tabs.remove(index);
        tab.getBrowserWebView().destory();
        if (tab == current) {
            current = tabs.isEmpty() ? null : tabs.get(tabs.size() - 1);
        }
    }

    public void removeAllTabs() {
        clear();
    }

    public void clear() {
        for (WebviewInstance tab : tabs) {
            tab.getBrowserWebView().destory();
        }
        tabs.clear();
        current = null;
    }

    /** The page menu lists the open tabs. */
    public void handleWebMenu() {
        if (current != null && current.getContext() instanceof BaseActivity) {
            ((BaseActivity) current.getContext()).showFragment(WebviewTabsFragment.class);
        }
    }
}
