/*
 * Reads the user's switches from the "ui_setting" preferences through one shared instance.
 * Notifications default to on and the floating ball defaults to off.
 */
package com.qihoo.haosou.core;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's switches for search notifications and pushes and the floating ball. */
public class UiSetting {
    private static UiSetting instance;
    private final SharedPreferences prefs;

    private UiSetting(Context context) {
        prefs = context.getSharedPreferences("ui_setting", Context.MODE_MULTI_PROCESS);
    }

    public static synchronized UiSetting getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold an activity alive.
            instance = new UiSetting(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isMsearchEnabled() {
        return prefs.getBoolean("msearch_enabled", true);
    }

    public boolean isFloatEnabled() {
        return prefs.getBoolean("float_enabled", false);
    }
}
