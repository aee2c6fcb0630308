/*
 * Sets up the process-wide Universal Image Loader singleton on first use. getImageLoader builds
 * the configuration only while the singleton is uninitialized. createDiskCache supplies a disk
 * cache in the app's storage cache path, limited by file count, and falls back to an unlimited
 * cache when that one cannot be created.
 */
package com.zalratec.util;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.zalratec.ReaderApplication;
import com.utils.log.Log.Logger;
import com.utils.io.StoragePaths;

import java.io.File;
import java.io.IOException;

public class ImageLoaderConfig {
    /**
     * Builds and applies the configuration only when imageLoader.isInited() returns false. Otherwise the
     * instance is returned unchanged.
     */
    public static ImageLoader getImageLoader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            Context context = ReaderApplication.getAppContext();

            // threadPriority 4 is just below Thread.NORM_PRIORITY (5). The memory cache gets 5
            // percent of the app's available memory, and images load in request order on 5
            // threads. Size 0 with 300 files bounds the LRU cache by file count only.
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(4)
                    .diskCache(createDiskCache(context, new Md5FileNameGenerator(), 0, 300))
                    .memoryCacheSizePercentage(5)
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .threadPoolSize(5)
                    .build();
            imageLoader.init(configuration);
        }

        return imageLoader;
    }

    /**
     * Uses the size and file-count limits when either is positive. If both are 0, or that
     * constructor throws IOException, it falls back to a cache in StorageUtils.getCacheDirectory(context) built
     * without them.
     */
    private static DiskCache createDiskCache(Context context, FileNameGenerator diskCacheNameGenerator, long diskCacheSize, int diskCacheFileCount) {
        // The app's internal cache directory is passed as the second, reserve directory to both
        // cache types.
        File appCacheDir = context.getCacheDir();
        File storageDir = new File(StoragePaths.getInstance().getCachePath());
        // The primary cache directory is the storage cache path from StoragePaths.
        File appTmpDir = storageDir;

        DiskCache diskCache = null;

        // With the only arguments passed, 0 bytes and 300 files, this branch always runs.
        if (diskCacheSize > 0 || diskCacheFileCount > 0) {
            try {
                diskCache = new LruDiskCache(appTmpDir, appCacheDir, diskCacheNameGenerator, diskCacheSize, diskCacheFileCount);
            } catch (IOException e) {
                // A failure is only logged at info level and leaves diskCache null, which triggers
                // the fallback.
                Logger.info("image loader", e.getMessage());
            }
        }

        if (diskCache == null) {
            appTmpDir = StorageUtils.getCacheDirectory(context);
            diskCache = new UnlimitedDiskCache(appTmpDir, appCacheDir, diskCacheNameGenerator);
        }

        return diskCache;
    }
}
