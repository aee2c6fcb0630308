package com.qihoo360.accounts.common.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {

    /**
     * The machine id sent with SMS requests: the MD5 of the device's Android id.
     */
    public static String getMid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return PwdEncryptor.encrypt(id != null ? id : "");
    }
}
