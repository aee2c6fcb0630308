/*
 * Each start command runs one thread that queues the current client data with priority 1, uploads
 * the whole queue through ReportSender and, on success, stores that day and time.
 */
package com.qihoo.sdk.report.network;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.PreferenceStore;
import com.qihoo.sdk.report.e.ReportSender;

import java.util.Date;

/**
 * Sends the survival report (the client data of a day the application ran) and stores when it
 * was sent, in the form QHStatAgent.checkBackgroundDataIsSend compares.
 */
public class SurvivalService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            public void run() {
                // Queued before the upload so the survival record goes out in the same request as
                // records already waiting. If the upload fails, it stays queued for a later
                // attempt.
                ReportSender.queueClientData(SurvivalService.this, QHStatAgent.getClientDataJSONObject(SurvivalService.this, false), 1);
                if (ReportSender.upload(SurvivalService.this)) {
                    Date date = new Date(System.currentTimeMillis());
                    // Same day number as ReportUtils.getSessionId builds, written only after a
                    // successful upload, so a failure leaves the earlier stamps in place.
                    long today = date.getDate() + date.getYear() * 10000 + date.getMonth() * 100;
                    PreferenceStore.put(SurvivalService.this, "survivalSendDate", Long.valueOf(today));
                    PreferenceStore.put(SurvivalService.this, "survivalSendTime", Long.valueOf(System.currentTimeMillis()));
                }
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
