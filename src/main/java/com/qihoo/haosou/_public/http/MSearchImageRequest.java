/*
 * Volley image request that decodes in RGB_565 and adds the cookie string the web view's
 * CookieManager holds for the request URL.
 */
package com.qihoo.haosou._public.http;

import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

/** Image request that sends the web view's cookies of the image's host along. */
public class MSearchImageRequest extends ImageRequest {

    public MSearchImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
            ImageView.ScaleType scaleType, Response.ErrorListener errorListener) {
        // RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha.
        super(url, listener, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Built as a new map so the base class's header map is not changed in place.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        String cookie = CookieManager.getInstance().getCookie(getUrl());
        // No Cookie header is sent when the web view holds no cookie for the URL.
        if (cookie != null) {
            headers.put("Cookie", cookie);
        }
        return headers;
    }
}
