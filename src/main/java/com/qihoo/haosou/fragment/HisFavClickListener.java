/*
 * Each click posts a new OpenHistoryEvent on the default bus, leaving its subscribers to open the
 * history and favorites screen; the view is ignored.
 */
package com.qihoo.haosou.fragment;

import android.view.View;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.events.OpenHistoryEvent;

/** Opens the history and favorites screen from the my-info tab. */
public class HisFavClickListener implements View.OnClickListener {
    private final TabMyInfoFragment fragment;

    public HisFavClickListener(TabMyInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        QEventBus.getEventBus().post(new OpenHistoryEvent());
    }
}
