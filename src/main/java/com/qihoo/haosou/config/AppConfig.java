/*
 * Reads and writes the shell's settings in one preferences file opened with MODE_MULTI_PROCESS,
 * fetched again on each call. It also keeps static fields for the channel and the data directory.
 * Each setter writes asynchronously with apply.
 */
package com.qihoo.haosou.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.haosou.QihooApplication;

import java.io.File;

/** Settings of the browser shell, kept in the "urlconfig_name" preferences. */
public class AppConfig {
    public static String channel = "";
    public static String reportChannel = "";
    /**
     * Built when the class is first loaded, so the application instance must already exist by
     * then.
     */
    public static String dataDir = QihooApplication.getInstance().getFilesDir() + File.separator + "msearch";
    private static boolean running = true;

    private static SharedPreferences prefs() {
        return QihooApplication.getInstance().getSharedPreferences("urlconfig_name", Context.MODE_MULTI_PROCESS);
    }

    public static boolean isChannelCheckEnabled() {
        return prefs().getBoolean("channel_check", false);
    }

    public static String getSavedChannel() {
        return prefs().getString("channel", "");
    }

    public static void saveChannel(String value) {
        prefs().edit().putString("channel", value).apply();
    }

    public static void setInstallChannel(String value) {
        prefs().edit().putString("install_channel", value).apply();
    }

    /** The channel this apk was built for, as its install channel was read. */
    public static String getBuildChannel() {
        // Falls back to the static channel field when no install channel was saved.
        return prefs().getString("install_channel", channel);
    }

    public static boolean isFirstInstall() {
        return prefs().getBoolean("first_install", false);
    }

    public static int getThemeId() {
        return prefs().getInt("themeId", 0);
    }

    public static void setThemeId(int themeId) {
        prefs().edit().putInt("themeId", themeId).apply();
    }

    public static boolean isLocationEnabled() {
        // Location is on until the setting is stored as false.
        return prefs().getBoolean("location_enabled", true);
    }

    public static void setAwardShown(boolean shown) {
        prefs().edit().putBoolean("award_shown", shown).apply();
    }

    public static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    public static void setAppRunning(boolean isRunning) {
        // Only passes the flag to setRunning.
        setRunning(isRunning);
    }

    /** Writes the pending settings at once. */
    public static void flush() {
        prefs().edit().commit();
    }
}
