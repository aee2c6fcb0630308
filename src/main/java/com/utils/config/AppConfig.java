package com.utils.config;

import com.zalratec.BuildConfig;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Build values and the settings that ConfigManager mirrors from the preferences, read and set by
 * the app's screens.
 */
public class AppConfig {

    public static final boolean DEBUG = BuildConfig.DEBUG;
    public static boolean debug = DEBUG;
    public static boolean debugMode = DEBUG;
    public static final boolean isDebug = DEBUG;
    public static final boolean isTestServer = DEBUG;
    public static final boolean internalBuild = DEBUG;

    public static final String flavor = BuildConfig.FLAVOR;
    public static final String CHANNEL = BuildConfig.FLAVOR;
    public static String clientId = "";

    // Number formats do not vary with the device locale.
    public static final Locale LOCALE = Locale.US;
    public static final Locale locale = LOCALE;
    public static final Locale FORMAT = LOCALE;
    public static final Locale LOG_FORMAT = LOCALE;
    public static final Locale CACHE_FINISH_LOG = LOCALE;
    public static final String progressFormat = "%s %d%%";

    public static final String MIPUSH_APP_ID = "2882303761517000000";
    public static final String MIPUSH_APP_KEY = "5171700000000";

    public static final int MAX_SHELF_SIZE = 500;
    public static int levelPower = 0;

    public static final int defaultEmailRegType = 0;
    public static final boolean supportOversea = false;

    public enum SearchSource {
        FROM_OTHER, FROM_COMMUNITY
    }

    // Settings loaded by ConfigManager
    public static boolean useGridView = true;
    public static boolean offlineMode = false;
    public static boolean offline = false;
    public static boolean adViewVisible = true;
    public static boolean showShelfAd = true;
    public static boolean showPicOnlyInWifi = false;
    public static boolean fatAutoRemoveFlag = false;
    public static int fatAutoRemoveChapterNum = 10;
    public static boolean secretHideFlag = false;
    public static String secretPassword = "";
    public static boolean ebookDownloadHasNew = false;
    public static Set<String> favoriteBooks = new HashSet<String>();
    public static boolean isFirstInstall = true;
    public static boolean firstInstall = true;

    // Switches of screens and menus
    public static boolean showGuide = false;
    public static boolean showHiddenTabs = false;
    public static boolean showMenuIndicator = false;
    public static boolean showDownloadIndicator = false;
    public static boolean showChangeSource = true;
    public static boolean sourceChangeEnabled = true;
}
