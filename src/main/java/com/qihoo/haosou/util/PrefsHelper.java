package com.qihoo.haosou.util;

import android.content.Context;

import com.qihoo.haosou.QihooApplication;

public class PrefsHelper {

    /** Marks this run as the first after install; AppConfig.isFirstInstall reads it. */
    public static void setFirstInstall(boolean firstInstall) {
        QihooApplication.getInstance().getSharedPreferences("urlconfig_name", Context.MODE_MULTI_PROCESS)
                .edit().putBoolean("first_install", firstInstall).apply();
    }
}
