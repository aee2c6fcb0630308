package com.qihoo.haosou;

import android.os.MessageQueue;

/** Posts the application's init events once the main thread is first idle. */
public class IdleInitTask implements MessageQueue.IdleHandler {
    private final QihooApplication app;

    public IdleInitTask(QihooApplication app) {
        this.app = app;
    }

    @Override
    public boolean queueIdle() {
        app.postInitEvents();
        return false;
    }
}
