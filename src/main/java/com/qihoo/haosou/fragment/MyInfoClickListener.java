/*
 * Each click posts a new OpenMsgInfoEvent on the default bus, leaving its subscribers to open the
 * messages screen; the view is ignored.
 */
package com.qihoo.haosou.fragment;

import android.view.View;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.events.OpenMsgInfoEvent;

/** Opens the messages screen from the my-info tab. */
public class MyInfoClickListener implements View.OnClickListener {
    private final TabMyInfoFragment fragment;

    public MyInfoClickListener(TabMyInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        QEventBus.getEventBus().post(new OpenMsgInfoEvent());
    }
}
