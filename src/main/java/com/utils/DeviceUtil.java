package com.utils;

import android.os.Build;
import android.provider.Settings;

import com.zalratec.ReaderApplication;

/**
 * The device values that crash and statistics reports carry.
 */
public class DeviceUtil {

    public static String getDeciceId() {
        String id = Settings.Secure.getString(ReaderApplication.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * A stable id of this device that does not disclose the device id itself.
     */
    public static String getVerifyId() {
        return Utils.md5(getDeciceId() + Build.SERIAL);
    }

    public static String getFingerPrint() {
        return Build.FINGERPRINT;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getNetworkType() {
        return NetworkUtils.getNetworkType();
    }
}
