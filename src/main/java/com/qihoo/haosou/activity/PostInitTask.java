package com.qihoo.haosou.activity;

import android.app.Activity;

import com.qihoo.haosou._public.eventbus.QEventBus;

/** Work left for after the browser screen is up: starts the push service and the data pull. */
public class PostInitTask implements Runnable {
    private final BrowserActivity browserActivity;
    private final Activity activity;

    public PostInitTask(BrowserActivity browserActivity, Activity activity) {
        this.browserActivity = browserActivity;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        QEventBus.getEventBus().post(new PushServiceStartEvent());
        QEventBus.getEventBus().post(new PullDataStartEvent());
    }
}
