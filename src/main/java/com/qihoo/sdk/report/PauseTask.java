package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.ReportUtils;

/**
 * Records the time the paused activity was on screen, from its resume to the pause.
 */
class PauseTask implements Runnable {
    private final Context context;
    private final String sessionId;

    PauseTask(Context context, String sessionId) {
        this.context = context;
        this.sessionId = sessionId;
    }

    public void run() {
        ReportUtils.log("Session", "onPause------->" + sessionId);
        QHStatAgent.recordActivityDuration(context, context.getClass().getName(), QHStatAgent.lastReportTime, QHStatAgent.pauseTime);
        QHStatAgent.lastReportTime = 0L;
    }
}
