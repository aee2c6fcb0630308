package com.qihoo.sdk.report.common;

import android.content.Context;

import java.util.Date;

/**
 * The current session: its id, its time on screen and the last pause.
 */
public class SessionManager {

    public static String a(Context context) {
        return PreferenceStore.a("QH_SDK_Data", context, "sessionId");
    }

    public static void a(Context context, String activityName, long duration) {
        long total = PreferenceStore.a(context, "sessionDuration", Long.valueOf(0L));
        PreferenceStore.a(context, "sessionDuration", (Object) Long.valueOf(total + duration));
    }

    /** True on the first resume of a day: that day's client data is sent at once. */
    public static Boolean b(Context context) {
        Date date = new Date();
        long today = date.getYear() * 10000 + date.getMonth() * 100 + date.getDate();
        if (PreferenceStore.a(context, "lastReportDay", Long.valueOf(0L)) == today) {
            return Boolean.FALSE;
        }
        PreferenceStore.a(context, "lastReportDay", (Object) Long.valueOf(today));
        return Boolean.TRUE;
    }

    public static void d(Context context) {
        PreferenceStore.a(context, "lastPauseTime", (Object) Long.valueOf(System.currentTimeMillis()));
    }
}
