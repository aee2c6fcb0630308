package com.qihoo.sdk.report.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network type of the device and the start of an immediate upload.
 */
public class NetworkUtils {
    private static Context appContext;

    /** Type name of the active network (WIFI, MOBILE, ...), empty without network. */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    /** Uploads the queued reports now. */
    public static void uploadNow() {
        if (appContext != null) {
            appContext.startService(new Intent(appContext, NetworkService.class).putExtra("immediately", true));
        }
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
