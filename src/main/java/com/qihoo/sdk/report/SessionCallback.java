package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.ReportUtils;

/**
 * When the application goes to the background, the queued reports are uploaded.
 */
class SessionCallback implements Runnable {
    private final Context context;

    SessionCallback(Context context) {
        this.context = context.getApplicationContext();
    }

    public void run() {
        if (ReportUtils.isNetworkConnected(context)) {
            QHStatAgent.startNetworkService(context, false);
        }
    }
}
