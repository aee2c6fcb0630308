package com.qihoo.sdk.report.common;

import android.content.Context;

import java.util.Date;

/**
 * The current session: its id, its time on screen and the last pause.
 */
public class SessionManager {

    public static String getSessionId(Context context) {
        return PreferenceStore.getString("QH_SDK_Data", context, "sessionId");
    }

    public static void addDuration(Context context, String activityName, long duration) {
        long total = PreferenceStore.getLong(context, "sessionDuration", Long.valueOf(0L));
        PreferenceStore.put(context, "sessionDuration", Long.valueOf(total + duration));
    }

    /** True on the first resume of a day: that day's client data is sent at once. */
    public static Boolean isFirstResumeOfDay(Context context) {
        Date date = new Date();
        long today = date.getYear() * 10000 + date.getMonth() * 100 + date.getDate();
        if (PreferenceStore.getLong(context, "lastReportDay", Long.valueOf(0L)) == today) {
            return Boolean.FALSE;
        }
        PreferenceStore.put(context, "lastReportDay", Long.valueOf(today));
        return Boolean.TRUE;
    }

    public static void savePauseTime(Context context) {
        PreferenceStore.put(context, "lastPauseTime", Long.valueOf(System.currentTimeMillis()));
    }
}
