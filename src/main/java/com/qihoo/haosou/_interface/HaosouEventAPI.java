package com.qihoo.haosou._interface;

import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.event.ExitAppEvent;
import com.qihoo.haosou.events.ExitAppRequestEvent;

/** Joins the events of the tab screens to those of the browser screen (exit goes to the browser). */
public class HaosouEventAPI {
    private static HaosouEventAPI instance;

    public static void init(QihooApplication app) {
        instance = new HaosouEventAPI();
        QEventBus.getEventBus().register(instance);
    }

    public static void release() {
        QEventBus.getEventBus().unregister(instance);
        instance = null;
    }

    public void onEvent(ExitAppEvent event) {
        QEventBus.getEventBus().post(new ExitAppRequestEvent());
    }
}
