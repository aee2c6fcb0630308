package com.qihoo.haosou.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.activity.BaseActivity;
import com.qihoo.haosou.events.MenuToggleEvent;
import com.qihoo.haosou.events.SearchHistoryEvent;
import com.qihoo.haosou.view.searchview.SearchBrowserView;

/**
 * Holds the SearchBrowserView. Its own bus (named after this class) carries the menu key and its
 * visibility to the view; a page switched in by TabManager brings it to the front.
 */
public class BrowserFragment extends BaseFragment {
    private SearchBrowserView browserView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        QEventBus.getEventBus().register(this);
        browserView = new SearchBrowserView(inflater.getContext());
        return browserView;
    }

    @Override
    public void onDestroyView() {
        QEventBus.getEventBus().unregister(this);
        browserView = null;
        super.onDestroyView();
    }

    public void onMenuKeyUp() {
        QEventBus.getEventBus(BrowserFragment.class.getName()).post(new MenuToggleEvent());
    }

    /** Hidden while the soft keyboard takes the lower part of the screen. */
    public void setBrowserHidden(boolean hidden) {
        if (browserView != null) {
            browserView.setMenuBarVisible(!hidden);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        QEventBus.getEventBus(BrowserFragment.class.getName()).post(new FragmentVisibilityEvent(hidden));
    }

    public void onEventMainThread(SearchHistoryEvent event) {
        if (event != null && isHidden() && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showFragment(BrowserFragment.class);
        }
    }
}
