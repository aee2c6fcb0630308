/*
 * Volley image callback that puts a loaded bitmap into one ImageView with a fixed scale type. A
 * response without a bitmap changes nothing, and errors are ignored. When fade is set, only images
 * that arrive later, not immediately, animate from transparent to opaque.
 */
package com.qihoo.haosou.view.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/** Puts a loaded image into its view with the given scale type; with fade set, it fades in. */
public class ScaledImageListener implements ImageLoader.ImageListener {
    private final ImageView imageView;
    private final Context context;
    private final ImageView.ScaleType scaleType;
    private final boolean fade;

    public ScaledImageListener(ImageView imageView, Context context, ImageView.ScaleType scaleType, boolean fade) {
        this.imageView = imageView;
        this.context = context;
        this.scaleType = scaleType;
        this.fade = fade;
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        Bitmap bitmap = response.getBitmap();
        // Volley can call onResponse with a null bitmap while the request is still pending;
        // returning leaves the view as it was.
        if (bitmap == null) {
            return;
        }
        imageView.setScaleType(scaleType);
        imageView.setImageBitmap(bitmap);
        // isImmediate is true for an image served from the cache during the request call, so
        // cached images appear at once and only later arrivals fade in, over the platform short
        // animation time.
        if (fade && !isImmediate) {
            imageView.setAlpha(0f);
            imageView.animate().alpha(1f).setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
