package com.utils.config;

/**
 * The splash page that the loading config provides, as the loading screen reads it.
 */
public class ReaderConfig2 {

    private static ReaderConfig2 sInstance;

    public static ReaderConfig2 getInstance() {
        if (sInstance == null) {
            sInstance = new ReaderConfig2();
        }
        return sInstance;
    }

    public boolean hasSplash() {
        return LoadingConfigManager.getInstance().isValid();
    }

    public String getSplashHtml() {
        return LoadingConfigManager.getInstance().getData();
    }

    public String getSplashBaseUrl() {
        return LoadingConfigManager.getInstance().getPath();
    }

    public long getSplashDuration() {
        return LoadingConfigManager.getInstance().getShowTime();
    }
}
