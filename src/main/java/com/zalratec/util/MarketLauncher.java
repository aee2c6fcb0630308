package com.zalratec.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalratec.ReaderApplication;

public class MarketLauncher{
    /**
     * scheme is used as the target package name. An empty appId returns false. Any Throwable from
     * startActivity, such as no app handling the URI, is swallowed and also returns false.
     */
    public static boolean openMarket(Context context, String appId, String scheme) {
        boolean res = false;
        try {
            if (!TextUtils.isEmpty(appId)) {
                Uri uri = Uri.parse("market://details?id=" + appId);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (!TextUtils.isEmpty(scheme)) {
                    intent.setPackage(scheme);
                }
                // NEW_TASK is needed because the intent may be started from the application
                // context rather than an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (context != null)
                    context.startActivity(intent);
                else
                    ReaderApplication.getAppContext().startActivity(intent);
                res = true;
            }
        } catch (Throwable e) {
        }
        return res;
    }
}
