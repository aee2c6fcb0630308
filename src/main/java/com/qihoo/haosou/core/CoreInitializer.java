package com.qihoo.haosou.core;

import android.content.Context;
import android.webkit.CookieManager;

import com.qihoo.haosou._public.http.CookieMgr;
import com.qihoo.haosou.config.AppConfig;

/** Sets up the web core: cookies on, the theme cookie as the settings say. */
public class CoreInitializer {

    public static void init(Context context) {
        CookieManager.getInstance().setAcceptCookie(true);
        CookieMgr.setNightModeCookie(context, AppConfig.getThemeId() == 0 ? "day" : "night");
    }
}
