/*
 * Stores one string in the shared "urlconfig_name" preferences.
 */
package com.qihoo.haosou.core.prefs;

import android.content.Context;

public class PreferenceUtil {

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences("urlconfig_name", Context.MODE_MULTI_PROCESS).edit().putString(key, value).apply();
    }
}
