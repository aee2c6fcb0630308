package com.qihoo.haosou;

import android.os.MessageQueue;

/** When the main thread is idle, brings the novel plug-in from the assets into place. */
public class IdleDownloadTask implements MessageQueue.IdleHandler {
    private final QihooApplication app;

    public IdleDownloadTask(QihooApplication app) {
        this.app = app;
    }

    @Override
    public boolean queueIdle() {
        app.extractAssetPlugin(app, "novel", "qihoo_plugin_novel.apk");
        return false;
    }
}
