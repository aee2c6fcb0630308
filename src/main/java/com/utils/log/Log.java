/*
 * Static logging front for the app: every logging method ends in one of five level methods
 * (verbose, debug, info, warn, error), which write to logcat only when AppConfig.DEBUG is true, so
 * release builds print nothing. The Throwable overloads first turn the exception into its
 * stack-trace text. The many aliases, such as d, log, exception, logError and e, only forward to
 * those level methods.
 */
package com.utils.log;

import com.utils.config.AppConfig;

/**
 * The app's logger: writes to logcat in debug builds. Logger and LogUtils are the other names
 * that callers import it by (LogUtils.Logger is the same class too).
 */
public class Log {

    /** Read by LogWriter: when true, log entries are also written to files. */
    public static boolean DEBUG_WRITE_LOG = false;

    /**
     * Empty subclasses: a call made through Logger or LogUtils reaches the same static methods, so
     * every name shares one behavior.
     */
    public static class Logger extends Log {
    }

    public static class LogUtils extends Log {
    }

    /**
     * Each level method drops the message unless AppConfig.DEBUG is true. String.valueOf turns a
     * null message into the text "null" before it reaches logcat.
     */
    public static void verbose(String tag, String msg) {
        if (AppConfig.DEBUG) {
            android.util.Log.v(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (AppConfig.DEBUG) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, Throwable e) {
        debug(tag, getStackTraceString(e));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (AppConfig.DEBUG) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, Throwable e) {
        info(tag, getStackTraceString(e));
    }

    /**
     * log(tag, msg) writes at info level, while the log overloads that take a Throwable go to
     * error level.
     */
    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void log(String tag, Throwable e) {
        printException(tag, e);
    }

    public static void log(String tag, String msg, Throwable e) {
        error(tag, msg, e);
    }

    public static void warn(String tag, String msg) {
        if (AppConfig.DEBUG) {
            android.util.Log.w(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (AppConfig.DEBUG) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, Throwable e) {
        printException(tag, e);
    }

    /**
     * The message and stack trace go out as one error entry joined by a newline, for example "save
     * failed\njava.io.IOException: ...".
     */
    public static void error(String tag, String msg, Throwable e) {
        error(tag, msg + "\n" + getStackTraceString(e));
    }

    /**
     * The Throwable-only error aliases logException, exception, logError, e, log(tag, e) and
     * error(tag, e) all end here.
     */
    public static void printException(String tag, Throwable e) {
        error(tag, getStackTraceString(e));
    }

    public static void logException(String tag, Throwable e) {
        printException(tag, e);
    }

    public static void exception(String tag, Throwable e) {
        printException(tag, e);
    }

    public static void logError(String tag, Throwable e) {
        printException(tag, e);
    }

    public static void e(String tag, Throwable e) {
        printException(tag, e);
    }

    /**
     * The text is built before the DEBUG check in the level method, so it is computed even in
     * release builds and then discarded.
     */
    public static String getStackTraceString(Throwable e) {
        return android.util.Log.getStackTraceString(e);
    }
}
