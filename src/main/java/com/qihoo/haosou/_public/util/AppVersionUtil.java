/*
 * Static holder that the app fills at start through init and the setters, and reads afterwards.
 * Strings start empty and versionCode starts at zero until then.
 */
package com.qihoo.haosou._public.util;

import android.content.Context;

/** Version and channels of the running app, set once at start. */
public class AppVersionUtil {
    private static Context appContext;
    private static String versionName = "";
    private static int versionCode;
    private static String channel = "";
    private static String reportChannel = "";
    private static String buildChannel = "";

    public static void init(Context context) {
        // Keeps the application context rather than the given one, so an activity passed in is not
        // held.
        appContext = context.getApplicationContext();
    }

    public static void setVersion(String name, int code) {
        // Name and code are always set together in one call.
        versionName = name;
        versionCode = code;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static void setChannel(String value) {
        channel = value;
    }

    public static String getChannel() {
        return channel;
    }

    public static void setReportChannel(String value) {
        reportChannel = value;
    }

    public static void setBuildChannel(String value) {
        buildChannel = value;
    }
}
