package com.qihoo.haosou.view.searchview;

import android.view.View;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.events.OpenMsgInfoEvent;

/** A tap on the award banner closes it and opens the messages, where the award is told. */
public class AwardClickListener implements View.OnClickListener {
    private final SearchBrowserView browserView;

    public AwardClickListener(SearchBrowserView browserView) {
        this.browserView = browserView;
    }

    @Override
    public void onClick(View v) {
        browserView.awardView.setVisibility(View.GONE);
        QEventBus.getEventBus().post(new OpenMsgInfoEvent());
    }
}
