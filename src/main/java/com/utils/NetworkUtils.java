package com.utils;

import android.net.ConnectivityManager;

import com.zalratec.modal.CacheJob;

/**
 * The active network as the cache jobs, statistics and download dialogs want it.
 */
public class NetworkUtils {

    public static boolean isConnected() {
        return NetUtils.isNetworkAvailable();
    }

    public static boolean checkNetwork() {
        return isConnected();
    }

    /**
     * The type name of the connected network ("WIFI", "MOBILE"), or a message that none is.
     */
    public static String getNetworkType() {
        return NetUtils.getNetworkTypeName();
    }

    public static String getNetworkName() {
        return getNetworkType();
    }

    /**
     * A ConnectivityManager type, -1 when no network is connected.
     */
    public static int getNetworkStatus() {
        return NetUtils.getNetworkType();
    }

    public static CacheJob.NetType getNetType() {
        int type = NetUtils.getNetworkType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return CacheJob.NetType.WIFI;
        } else if (type != -1) {
            return CacheJob.NetType.MOBILE;
        }
        return CacheJob.NetType.NONE;
    }

    public static CacheJob.NetType getCurrentNetType() {
        return getNetType();
    }
}
