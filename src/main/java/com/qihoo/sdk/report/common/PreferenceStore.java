/*
 * Reads and writes single values in private SharedPreferences files, opening the file on every
 * call; callers that name no file use DEFAULT_FILE. A write picks the typed setter from the
 * value's runtime class and commits synchronously before returning.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The agent's stored values, in SharedPreferences files; "QH_SDK_Data" when no file is named.
 */
public class PreferenceStore {
    private static final String DEFAULT_FILE = "QH_SDK_Data";

    public static Long getLong(Context context, String key, Long defValue) {
        return context.getSharedPreferences(DEFAULT_FILE, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public static String getString(String file, Context context, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    public static Boolean getBoolean(String file, Context context, String key, Boolean defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void put(Context context, String key, Object value) {
        put(DEFAULT_FILE, context, key, value);
    }

    public static void put(String file, Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        // Long and Boolean keep their type. Any other value, such as an Integer, is stored as its
        // string, so getLong would not read that key back as a number.
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.commit();
    }
}
