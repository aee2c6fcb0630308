/*
 * Each click posts a fresh OpenDownloadEvent on the default bus, leaving its subscribers to open
 * the downloads screen; the clicked view itself is ignored.
 */
package com.qihoo.haosou.fragment;

import android.view.View;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.events.OpenDownloadEvent;

/** Opens the downloads screen from the my-info tab. */
public class DownloadClickListener implements View.OnClickListener {
    private final TabMyInfoFragment fragment;

    public DownloadClickListener(TabMyInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        QEventBus.getEventBus().post(new OpenDownloadEvent());
    }
}
