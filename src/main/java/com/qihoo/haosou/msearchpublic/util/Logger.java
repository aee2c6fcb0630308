/*
 * Static log front end over android.util.Log. init reads the debuggable flag and sets both debug
 * and logEnabled from it. logEnabled gates d, debug, i and log, while w, error, printException and
 * assertTrue always write. LogUtils only gives the same static methods a second name.
 */
package com.qihoo.haosou.msearchpublic.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** Log of the browser shell; debug output only in debuggable builds or when logEnabled. */
public class Logger {
    private static final String TAG = "msearch";
    /**
     * Public and writable, so callers can switch debug output on or off after init without
     * touching debug.
     */
    public static boolean logEnabled = false;
    private static boolean debug = false;

    /** The name some callers use for this log. */
    public static class LogUtils extends Logger {
    }

    public static void init(Context context) {
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        logEnabled = debug;
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * Changes only what isDebug reports; whether output is written still follows logEnabled.
     */
    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void debug(String tag, String msg) {
        if (logEnabled) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (logEnabled) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        debug(TAG, msg);
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(Throwable e) {
        error(TAG, android.util.Log.getStackTraceString(e));
    }

    public static void printException(Throwable e) {
        error(e);
    }

    /**
     * A false condition is logged with the caller's stack trace; nothing is thrown and execution
     * goes on.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            error(TAG, "assertion failed: " + android.util.Log.getStackTraceString(new Throwable()));
        }
    }
}
