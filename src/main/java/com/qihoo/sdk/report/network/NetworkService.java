/*
 * Each start command spawns one worker thread that decides from lastUploadTime whether to upload.
 * Its outcome is reported to QHStatAgent.setUploadFailed, and only a successful upload moves
 * lastUploadTime forward.
 */
package com.qihoo.sdk.report.network;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.PreferenceStore;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.e.ReportSender;

/**
 * Uploads the queued reports on a worker thread. Without "immediately", an upload sooner than
 * ReportConfig.getImmediatelyInterval after the last one is skipped.
 */
public class NetworkService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final boolean immediately = intent != null && intent.getBooleanExtra("immediately", false);
        new Thread(new Runnable() {
            public void run() {
                long last = PreferenceStore.getLong(NetworkService.this, "lastUploadTime", Long.valueOf(0L));
                // With the default interval of 0, every request uploads. With 60000 ms, a request
                // 30 s after the last success is skipped, and one 90 s after it goes ahead.
                if (immediately || System.currentTimeMillis() - last >= ReportConfig.getImmediatelyInterval(NetworkService.this)) {
                    boolean sent = ReportSender.upload(NetworkService.this);
                    QHStatAgent.setUploadFailed(!sent);
                    if (sent) {
                        PreferenceStore.put(NetworkService.this, "lastUploadTime", Long.valueOf(System.currentTimeMillis()));
                    }
                }
                // Stopping with startId ends the service only when this is the latest start
                // command.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
