/*
 * A lazily created singleton owns one Volley request queue, built on the application context, and
 * one image loader backed by a 32-entry memory cache. The loader is subclassed so that every image
 * fetch is an MSearchImageRequest, while the loader's own success and error handling still fills
 * the cache and notifies waiting listeners. Other requests are queued through addToRequestQueue.
 */
package com.qihoo.haosou._public.http;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.qihoo.haosou.QihooApplication;

/** One request queue and image loader for the shell. */
public class HttpManager {
    private static HttpManager instance;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private HttpManager() {
        requestQueue = Volley.newRequestQueue(QihooApplication.getInstance());
        // 32 counts entries, not bytes, because sizeOf is not overridden, so up to 32 bitmaps are
        // kept whatever their size. The cache is final because the anonymous cache reads it.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        }) {
            @Override
            protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                    ImageView.ScaleType scaleType, final String cacheKey) {
                // Sending the results to onGetImageSuccess and onGetImageError under cacheKey
                // keeps the loader's bookkeeping intact: it caches the bitmap and answers every
                // request batched under that key.
                return new MSearchImageRequest(requestUrl, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        onGetImageSuccess(cacheKey, response);
                    }
                }, maxWidth, maxHeight, scaleType, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onGetImageError(cacheKey, error);
                    }
                });
            }
        };
    }

    /**
     * synchronized so that concurrent first calls build only one queue and one loader.
     */
    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
