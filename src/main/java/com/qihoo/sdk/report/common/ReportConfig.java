package com.qihoo.sdk.report.common;

import android.content.Context;

import com.qihoo.sdk.report.a.ReportPolicy;

/**
 * The agent's intervals and field policy, kept in PreferenceStore.
 */
public class ReportConfig {
    private static ReportPolicy policy;

    /** Loads the field policy; every field is allowed until a policy is stored. */
    public static void loadPolicy(Context context) {
        policy = new ReportPolicy(PreferenceStore.getLong(context, "policyMask", Long.valueOf(0xFFFFL)));
    }

    public static void setLaunchImmediatelyInterval(Context context, long interval) {
        PreferenceStore.put(context, "launchImmediatelyInterval", Long.valueOf(interval));
    }

    public static void setImmediatelyInterval(Context context, long interval) {
        PreferenceStore.put(context, "immediatelyInterval", Long.valueOf(interval));
    }

    /** Least time in ms between two uploads that are not forced. */
    public static long getImmediatelyInterval(Context context) {
        return PreferenceStore.getLong(context, "immediatelyInterval", Long.valueOf(0L));
    }

    public static void setWeekInterval(Context context, long interval) {
        PreferenceStore.put(context, "weekInterval", Long.valueOf(interval));
    }

    public static void setMonthInterval(Context context, long interval) {
        PreferenceStore.put(context, "monthInterval", Long.valueOf(interval));
    }

    public static void setSurvivalInterval(Context context, long interval) {
        PreferenceStore.put(context, "survivalInterval", Long.valueOf(interval));
    }

    /** Survival report interval in seconds, a day by default. */
    public static long getSurvivalInterval(Context context) {
        return PreferenceStore.getLong(context, "survivalInterval", Long.valueOf(86400L));
    }

    /** Pause in ms after which a resume starts a new session. */
    public static long getSessionInterval(Context context) {
        return PreferenceStore.getLong(context, "sessionInterval", Long.valueOf(30000L));
    }

    public static ReportPolicy getPolicy(Context context) {
        if (policy == null) {
            loadPolicy(context);
        }
        return policy;
    }
}
