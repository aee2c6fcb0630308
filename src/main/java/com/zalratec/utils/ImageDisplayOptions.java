package com.zalratec.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalratec.R;

/**
 * Shared Universal Image Loader option sets. Both keep images in memory and on disk and decode to
 * RGB_565.
 */
public class ImageDisplayOptions {


    /**
     * Display options for loading book cover image
     */
    public static DisplayImageOptions bookCoverImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.loading_img) // resource or drawable
            .showImageForEmptyUri(R.drawable.no_cover) // resource or drawable
            .showImageOnFail(R.drawable.no_cover) // resource or drawable
            .cacheInMemory(true) // default is false
            .cacheOnDisk(true) // default is false
            .bitmapConfig(Bitmap.Config.RGB_565) // enough for image show
            .build();

    /**
     * Display options for loading user head image
     */
    public static DisplayImageOptions userHeadOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_head)
            .showImageForEmptyUri(R.drawable.default_head)
            .showImageOnFail(R.drawable.default_head)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565) // enough for image show
            .build();

    /**
     * @param imageUri
     * @return
     */
    public static String getMemoryCacheKey(ImageView imageview, String imageUri) {
        ImageViewAware imageview_aware = new ImageViewAware(imageview) {
        };
        // The target size comes from the view, bounded by the screen size. The key only matches a
        // cached entry if the loader computed the same size for this view.
        ImageSize target_size = ImageSizeUtils.defineTargetSizeForView(imageview_aware, new
                ImageSize(ResolutionUtil.getScreenWidth(), ResolutionUtil.getScreenHeight()));
        // The key combines URI and size, so one URI loaded at two sizes gives two entries.
        return MemoryCacheUtils.generateKey(imageUri, target_size);
    }

}
