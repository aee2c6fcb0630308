package com.qihoo.sdk.report.common;

import android.content.Context;

import com.qihoo.sdk.report.a.ReportPolicy;

/**
 * The agent's intervals and field policy, kept in PreferenceStore.
 */
public class ReportConfig {
    private static ReportPolicy policy;

    /** Loads the field policy; every field is allowed until a policy is stored. */
    public static void a(Context context) {
        policy = new ReportPolicy(PreferenceStore.a(context, "policyMask", Long.valueOf(0xFFFFL)));
    }

    public static void b(Context context, long interval) {
        PreferenceStore.a(context, "launchImmediatelyInterval", (Object) Long.valueOf(interval));
    }

    public static void c(Context context, long interval) {
        PreferenceStore.a(context, "immediatelyInterval", (Object) Long.valueOf(interval));
    }

    /** Least time in ms between two uploads that are not forced. */
    public static long c(Context context) {
        return PreferenceStore.a(context, "immediatelyInterval", Long.valueOf(0L));
    }

    public static void d(Context context, long interval) {
        PreferenceStore.a(context, "weekInterval", (Object) Long.valueOf(interval));
    }

    public static void e(Context context, long interval) {
        PreferenceStore.a(context, "monthInterval", (Object) Long.valueOf(interval));
    }

    public static void f(Context context, long interval) {
        PreferenceStore.a(context, "survivalInterval", (Object) Long.valueOf(interval));
    }

    /** Survival report interval in seconds, a day by default. */
    public static long h(Context context) {
        return PreferenceStore.a(context, "survivalInterval", Long.valueOf(86400L));
    }

    /** Pause in ms after which a resume starts a new session. */
    public static long k(Context context) {
        return PreferenceStore.a(context, "sessionInterval", Long.valueOf(30000L));
    }

    public static ReportPolicy l(Context context) {
        if (policy == null) {
            a(context);
        }
        return policy;
    }
}
