package com.qihoo.haosou._public.http;

import android.content.Context;
import android.webkit.CookieManager;

import com.qihoo.haosou.msearchpublic.config.SearchUrls;

public class CookieMgr {

    /** Tells the search pages the theme ("day" or "night") through a cookie. */
    public static void setNightModeCookie(Context context, String mode) {
        CookieManager.getInstance().setCookie(SearchUrls.BASE, "night_mode=" + mode);
    }
}
