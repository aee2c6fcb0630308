/*
 * Keeps one boolean per guide key in the private "guide" preferences. A missing or false entry
 * means the guide is still due, markShown stores true, and resetGuide clears every key so all
 * guides show again. The single lazily created instance reads ReaderApplication's context on first
 * use.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalratec.ReaderApplication;

/**
 * Remembers which first-run guides were shown, in the "guide" preferences; an upgrade clears them.
 */
public class GuideManager {
    /**
     * These strings are the preference keys; changing one makes its guide show again.
     */
    public static final String BOOKSHELF_MENU_GUIDE = "bookshelf_menu";
    public static final String CACHE_PATH_GUIDE = "cache_path";
    public static final String COLLECT_GUIDE = "collect";
    public static final String DOWNLOAD_GUIDE = "download";
    public static final String CACHE_MANAGER = "cache_manager";
    public static final String CACHE_GUIDE = "cache";
    public static final String TRANS_GUIDE = "trans";
    public static final String TRANS_NOTICE_GUIDE = "trans_notice";
    public static final String GUIDE_BOOKMARK = "bookmark";

    private static GuideManager sInstance = null;
    private SharedPreferences prefs;

    public static synchronized GuideManager getInstance() {
        if (sInstance == null) {
            sInstance = new GuideManager();
        }
        return sInstance;
    }

    private GuideManager() {
        prefs = ReaderApplication.getAppContext().getSharedPreferences("guide", Context.MODE_PRIVATE);
    }

    public boolean shouldShow(String guide) {
        return !prefs.getBoolean(guide, false);
    }

    public void markShown(String guide) {
        // commit writes synchronously, so the flag is stored when the call returns.
        prefs.edit().putBoolean(guide, true).commit();
    }

    public void resetGuide() {
        prefs.edit().clear().commit();
    }
}
