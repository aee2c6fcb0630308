/*
 * Routes clicks by view id: the back button posts a ForwardEvent on the default bus, the
 * delete-all button clears the tabs, and both new-tab images open a tab through
 * WebviewTabsFragment. Any other id does nothing.
 */
package com.qihoo.haosou.fragment;

import android.view.View;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.event.ForwardEvent;
import com.qihoo.haosou.subscribe.vertical.book.R;

/** Buttons of the tab list: back to the page, close all tabs, new tab. */
public class TabsButtonClickListener implements View.OnClickListener {
    private final WebviewTabsFragment fragment;

    public TabsButtonClickListener(WebviewTabsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            QEventBus.getEventBus().post(new ForwardEvent());
        } else if (id == R.id.btn_del_all) {
            fragment.clearAllTabs();
        } else if (id == R.id.img_new_tab || id == R.id.img_new_tab_big) {
            fragment.openNewTab();
        }
    }
}
