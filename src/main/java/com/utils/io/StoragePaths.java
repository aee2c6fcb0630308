package com.utils.io;

import com.zalratec.ReaderApplication;

/**
 * Folders of the app: data files in internal storage, caches and downloads under the SD folder.
 */
public class StoragePaths {

    private static StoragePaths sInstance;

    public static StoragePaths getInstance() {
        if (sInstance == null) {
            sInstance = new StoragePaths();
        }
        return sInstance;
    }

    /**
     * The app's folder on the SD card (or in internal storage without a card), as SDFile uses it.
     */
    public String getRootPath() {
        return SDFile.getInstance().getDir();
    }

    public String getDataDir() {
        return ReaderApplication.getAppContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Where older versions kept their data files.
     */
    public String getLegacyDataDir() {
        return getRootPath() + "/data";
    }

    public String getOldResourceDir() {
        return getRootPath() + "/resource/";
    }

    public String getCachePath() {
        return mkdirs(getRootPath() + "/cache");
    }

    public String getDownloadDir() {
        return mkdirs(getRootPath() + "/download");
    }

    private static String mkdirs(String path) {
        new java.io.File(path).mkdirs();
        return path;
    }
}
