/*
 * Thin wrappers that pass tag, message and throwable unchanged to android.util.Log at info and
 * error level.
 */
package qihoo.cn.util;

import android.util.Log;

/**
 * Logging of the rule engines.
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
