package com.qihoo.haosou.fragment;

import com.qihoo.haosou.view.EnhancedListView;

/** A tab swiped out of the list is deleted. */
public class TabListListener implements EnhancedListView.Callback {
    private final WebviewTabsFragment fragment;

    public TabListListener(WebviewTabsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(EnhancedListView listView, int position) {
        fragment.deleteTab(position);
    }
}
