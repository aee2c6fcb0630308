/*
 * Routes the plug-in code's info and error logs to a handler set by the application, or to the
 * platform log when none is set.
 */
package com.qihoo.plugin.core;

/**
 * Log of the plug-in code; goes to android.util.Log unless the application sets a handler.
 */
public class Log {

    public interface LogHandler {
        void log(int priority, String tag, String msg);
    }

    /**
     * Static and shared by all callers; setting it to null goes back to the platform log.
     */
    private static LogHandler handler;

    public static void setLogHandler(LogHandler logHandler) {
        handler = logHandler;
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(android.util.Log.ERROR, tag, msg);
    }

    public static void e(Exception e) {
        // Exceptions are logged under the fixed tag "plugin", with the full stack trace as the
        // message.
        log(android.util.Log.ERROR, "plugin", android.util.Log.getStackTraceString(e));
    }

    private static void log(int priority, String tag, String msg) {
        if (handler != null) {
            handler.log(priority, tag, msg);
        } else {
            android.util.Log.println(priority, tag, msg);
        }
    }
}
