package com.qihoo.haosou.msearchpublic.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Configuration pulled from the server, kept in the "msearch_config" preferences. */
public class ConfigPrefs {
    private final SharedPreferences prefs;

    public ConfigPrefs(Context context) {
        prefs = context.getSharedPreferences("msearch_config", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }
}
