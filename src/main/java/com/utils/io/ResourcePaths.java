package com.utils.io;

/**
 * The folder of downloaded resources (speech data), ending with a separator.
 */
public class ResourcePaths {

    private static ResourcePaths sInstance;

    public static ResourcePaths getInstance() {
        if (sInstance == null) {
            sInstance = new ResourcePaths();
        }
        return sInstance;
    }

    public String getResourceDir() {
        String dir = StoragePaths.getInstance().getDataDir() + "/resource/";
        new java.io.File(dir).mkdirs();
        return dir;
    }
}
