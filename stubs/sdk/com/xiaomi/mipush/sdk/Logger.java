// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), which no registry serves: only the
// members the reader calls.
// Takes the app's logger, which the client's log lines go to.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
    }
}
