package com.qihoo.haosou.helper;

import android.app.Activity;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.activity.PushServiceStartEvent;
import com.qihoo.haosou.core.UiSetting;

/** Starts the push service for the browser screen when the user allows search pushes. */
public class PushHelper {

    public PushHelper(Activity activity) {
        if (UiSetting.getInstance(activity).isMsearchEnabled()) {
            QEventBus.getEventBus().post(new PushServiceStartEvent());
        }
    }
}
