/*
 * On each run, reports any stack trace saved by the last crash. Then, once per process, it
 * installs a default uncaught-exception handler that saves the trace and passes the exception on
 * to the handler it replaced.
 */
package com.qihoo.sdk.report;

import android.content.Context;
import android.util.Log;

import com.qihoo.sdk.report.common.PreferenceStore;

/**
 * Catches uncaught exceptions: the stack trace is stored when the process dies and recorded as
 * an error on the next run.
 */
class CrashReporter implements Runnable {
    private static boolean installed = false;
    private final Context context;

    CrashReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public void run() {
        String lastCrash = PreferenceStore.getString("QH_SDK_Data", context, "lastCrash");
        if (lastCrash != null) {
            // Cleared before the report is made, so the same crash is not sent again on a later
            // run.
            PreferenceStore.put(context, "lastCrash", null);
            new ErrorTask(context, lastCrash).run();
        }
        // The static flag keeps the handler from being wrapped again on later runs.
        if (installed) {
            return;
        }
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                PreferenceStore.put(context, "lastCrash", Log.getStackTraceString(ex));
                // Handing the exception on keeps the replaced handler's behaviour after the trace
                // is saved.
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }
}
