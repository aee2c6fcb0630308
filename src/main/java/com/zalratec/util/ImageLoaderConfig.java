package com.zalratec.util;

import android.content.Context;

import com.a.a.b.d_2;
import com.a.a.b.e_2;
import com.zalratec.ReaderApplication;
import com.utils.log.Logger;
import com.utils.storage.StoragePaths;

import java.io.File;
import java.io.IOException;

public class ImageLoaderConfig {
    /**
     * Builds and applies the configuration only when imageLoader.b() returns false. Otherwise the
     * instance is returned unchanged.
     */
    public static d_2 getImageLoader() {
        d_2 imageLoader = d_2.a();
        if (!imageLoader.b()) {
            Context context = ReaderApplication.getAppContext();

            e_2 configuration = new e_2.a_2(context)
                    .b(4)
                    .a(createDiskCache(context, new com.a.a.a.a.b.c_2(), 0, 300))
                    .c(5)
                    .a(com.a.a.b.a.g.FIFO)
                    .a(5)
                    .a();
            imageLoader.a(configuration);
        }

        return imageLoader;
    }

    /**
     * Uses the size and file-count limits when either is positive. If both are 0, or that
     * constructor throws IOException, it falls back to a cache in com.a.a.c.e.a(context) built
     * without them.
     */
    private static com.a.a.a.a.a_2 createDiskCache(Context context, com.a.a.a.a.b.a_2 diskCacheNameGenerator, long diskCacheSize, int diskCacheFileCount) {
        File appCacheDir = context.getCacheDir();
        File storageDir = new File(StoragePaths.getInstance().getCachePath());
        File appTmpDir = storageDir;

        com.a.a.a.a.a_2 diskCache = null;

        if (diskCacheSize > 0 || diskCacheFileCount > 0) {
            try {
                diskCache = new com.a.a.a.a.a.a.b_2(appTmpDir, appCacheDir, diskCacheNameGenerator, diskCacheSize, diskCacheFileCount);
            } catch (IOException e) {
                Logger.info("image loader", e.getMessage());
            }
        }

        if (diskCache == null) {
            appTmpDir = com.a.a.c.e.a(context);
            diskCache = new com.a.a.a.a.a.b_2(appTmpDir, appCacheDir, diskCacheNameGenerator);
        }

        return diskCache;
    }
}
