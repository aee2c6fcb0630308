/*
 * Static wrapper over the "readsetting" SharedPreferences. loadSettings copies stored values into
 * the AppConfig statics, migrates a legacy password key and clears the first-install flag. Setters
 * update AppConfig and stage the value in one shared Editor. Staged values reach disk only through
 * commit, which applies asynchronously, or through loadSettings' own synchronous commit. Getters
 * that read prefs directly rely on loadSettings or getPrefs having run first.
 */
package com.zalratec.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalratec.ReaderApplication;
import com.zalratec.modal.Statistic;
import com.zalratec.util.CryptUtils;
import com.zalratec.util.PrefsHelper;
import com.utils.log.Log.LogUtils;
import com.utils.config.AppConfig;

import java.util.HashSet;

public class ConfigManager {
    /**
     * Shared by all writers. isInited treats a non-null editor as "loaded", and getEditor can
     * create it without running loadSettings.
     */
    private static SharedPreferences.Editor editor = null;
    private static SharedPreferences prefs = null;



    /**
     * Order matters: values are read, the legacy password is migrated, the first-install flag is
     * staged, statistics load, everything is committed, and offline mode is reset last.
     */
    public static synchronized void loadSettings() {
        prefs = ReaderApplication.getAppContext().getSharedPreferences("readsetting", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // app config variable
        AppConfig.useGridView = prefs.getBoolean("bookshelf-use-gridview", AppConfig.useGridView);
        AppConfig.offlineMode = prefs.getBoolean("in-offline-mode", AppConfig.offlineMode);
        AppConfig.adViewVisible = prefs.getBoolean("ad-view-visibale", AppConfig.adViewVisible);
        AppConfig.showPicOnlyInWifi = prefs.getBoolean("show-pic-only-in-wifi", AppConfig.showPicOnlyInWifi);
        AppConfig.fatAutoRemoveFlag = prefs.getBoolean("fat-auto-remove-flag", AppConfig.fatAutoRemoveFlag);
        AppConfig.fatAutoRemoveChapterNum = prefs.getInt("fat-auto-remove-chapter-num", AppConfig.fatAutoRemoveChapterNum);
        AppConfig.secretHideFlag = prefs.getBoolean("secret_hide_flag", AppConfig.secretHideFlag);
        // When "spds" is absent, the current AppConfig default is passed through decrypt as well.
        AppConfig.secretPassword = CryptUtils.decrypt(prefs.getString("spds", AppConfig.secretPassword));
        AppConfig.ebookDownloadHasNew = prefs.getBoolean("ebook-download-has-new", AppConfig.ebookDownloadHasNew);

        // use old pass
        String oldpass;
        // The default is the password just loaded. Example: no legacy key and password "abc" give
        // oldpass "abc"; the remove is a no-op and setSpds is skipped. Legacy "xyz" with an empty
        // password calls setSpds("xyz"), which stores it encrypted under "spds".
        oldpass = prefs.getString("secret_passwords", AppConfig.secretPassword);
        if (!TextUtils.isEmpty(oldpass)) {
            editor.remove("secret_passwords");
            if (TextUtils.isEmpty(AppConfig.secretPassword))
                setSpds(oldpass);
        }

        AppConfig.favoriteBooks = PrefsHelper.getStringSet(prefs, "favorite-books", new HashSet<String>());
        // Reads true only until the commit below writes false.
        AppConfig.isFirstInstall = prefs.getBoolean("is-first-install", true);
        // reset first install flag
        editor.putBoolean("is-first-install", false);
        // 加载统计数据
        Statistic.getInstance().loadFromPreferences(prefs);
        // commit settings
        editor.commit();
        // always start online
        ConfigManager.setOfflineMode(false);
    }

    /**
     * Opens the same file lazily without filling AppConfig.
     */
    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = ReaderApplication.getAppContext().getSharedPreferences("readsetting", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static boolean isInited() {
        return editor != null;
    }
    private static boolean checkInited()
    {
        boolean result = true;
        if(ConfigManager.isInited()==false)
        {
            LogUtils.Logger.error("ConfigManager","config manager not inited!");
            result = false;
        }
        return result;
    }

    /**
     * apply writes asynchronously. Nothing happens while no editor exists.
     */
    @SuppressLint("NewApi")
    public static void commit() {
        if (ConfigManager.editor != null) {
            editor.apply();
        }
    }

    public static SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = ConfigManager.getPrefs().edit();
        }
        return editor;
    }

    /**
     * If no editor exists, a full loadSettings runs first, which also reloads AppConfig and resets
     * offline mode. When PrefsHelper rejects the value, it is logged and dropped.
     */
    public static void putValue(String key, Object value) {
        if (!checkInited()) {
            loadSettings();
        }
        if (!PrefsHelper.putValue(ConfigManager.getEditor(), key, value))
        {
            LogUtils.Logger.error("ConfigManager","config manager set invalue value for key:"+key);
        }
    }

    /**
     * This setter and the ones below change AppConfig immediately. Their stored value waits for
     * commit.
     */
    public static void setUseGridView(boolean value) {
        AppConfig.useGridView = value;
        ConfigManager.putValue("bookshelf-use-gridview", value);
    }

    public static void setOfflineMode(boolean value) {
        AppConfig.offlineMode = value;
        ConfigManager.putValue("in-offline-mode",value);
    }

    public static void setAdVisible(boolean value) {
        AppConfig.adViewVisible = value;
        ConfigManager.putValue("ad-view-visibale", value);
    }

    public static void setPicOnlyInWifi(boolean value) {
        AppConfig.showPicOnlyInWifi = value;
        ConfigManager.putValue("show-pic-only-in-wifi", value);
    }

    public static int getAutoRemoveChapterNum() {
        return AppConfig.fatAutoRemoveChapterNum;
    }

    public static void setAutoRemoveChapterNum(int chapterNum) {
        AppConfig.fatAutoRemoveChapterNum = chapterNum;
        ConfigManager.putValue("fat-auto-remove-chapter-num", chapterNum);
    }

    public static boolean isSecretHidden() {
        return AppConfig.secretHideFlag;
    }

    public static void setSecretHidden(boolean value) {
        AppConfig.secretHideFlag = value;
        ConfigManager.putValue("secret_hide_flag", value);

    }

    /**
     * An empty or null password is stored as an empty string. Any other value is stored encrypted.
     */
    public static void setSpds(String pass) {
        AppConfig.secretPassword = pass;
        if (TextUtils.isEmpty(pass)) {
            ConfigManager.putValue("spds", "");
        } else {
            ConfigManager.putValue("spds", CryptUtils.encrypt(pass));
        }
    }

    public static String getSpds() {
        return AppConfig.secretPassword;
    }

    public static boolean isLocationPromptShown() {
        return ConfigManager.getPrefs().getBoolean("location-prompt-has-shown", false);
    }

    public static void markLocationPromptShown() {
        ConfigManager.putValue("location-prompt-has-shown", true);
    }

    public static boolean isFirstGetBookshelf() {
        return ConfigManager.getPrefs().getBoolean("is-first-get-bookshelf", true);
    }

    public static void setIsFirstGetBookshelf(boolean first) {
        ConfigManager.putValue("is-first-get-bookshelf", first);
    }

    public static void setEbookDownloadHasNew(boolean hasNew) {
        ConfigManager.putValue("ebook-download-has-new", hasNew);
        AppConfig.ebookDownloadHasNew = hasNew;
    }

    public static void setInUea(boolean in) {
        ConfigManager.putValue("is-in-uea", in);
    }

    /**
     * Defaults to true when the key was never written.
     */
    public static boolean isInUea() {
        return ConfigManager.prefs.getBoolean("is-in-uea", true); // true for default;
    }

    /**
     * Reads any boolean key directly, bypassing AppConfig.
     */
    public static boolean getBoolean2(final String key, final boolean defaultValue) {
        return ConfigManager.prefs.getBoolean(key, defaultValue);
    }

    public static String getCurCachePath() {
        return ConfigManager.prefs.getString("cur_cache_path", "");
    }

    public static void setCurCachePath(final String disk) {
        ConfigManager.putValue("cur_cache_path", disk);
    }

    /**
     * Returns 0 when no request time has been stored.
     */
    public static long getLastCacheDialogRequest() {
        return ConfigManager.prefs.getLong("last_request_show_cache_dialog", 0);
    }

    public static void setLastCacheDialogRequest(final long last) {
        ConfigManager.putValue("last_request_show_cache_dialog", last);
    }

    public static int getSearchAllType() {
        return ConfigManager.prefs.getInt("search_all_type", 0);
    }
    public static void setSearchAllType(final int type) {
        ConfigManager.putValue("search_all_type", type);
    }
}
