/*
 * Forwards display and cancel calls to the universal-image-loader singleton. The nested subclasses
 * add nothing, and getInstance lazily creates one shared instance of this class.
 */
package com.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Shows images through universal-image-loader, which ReaderApplication configures at start.
 * ImageLoaderHelper and ImageHelper are the other names that callers import it by.
 */
public class ImageLoader {

    private static ImageLoader sInstance;

    public static class ImageLoaderHelper extends ImageLoader {
    }

    public static class ImageHelper extends ImageLoader {
    }

    public static ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }

    /**
     * Each call fetches the library's own singleton, so no reference to it is held here.
     */
    public static com.nostra13.universalimageloader.core.ImageLoader getImageLoader() {
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        getImageLoader().displayImage(uri, imageView, options);
    }

    /**
     * display and loadImage both go through displayImage, so all three behave the same.
     */
    public void display(String uri, ImageView imageView, DisplayImageOptions options) {
        displayImage(uri, imageView, options);
    }

    public void loadImage(String uri, ImageView imageView, DisplayImageOptions options) {
        displayImage(uri, imageView, options);
    }

    /**
     * Stops the pending load that the library has bound to this view.
     */
    public void cancelDisplay(ImageView imageView) {
        getImageLoader().cancelDisplayTask(imageView);
    }
}
