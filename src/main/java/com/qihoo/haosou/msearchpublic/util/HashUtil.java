/*
 * Hashing helpers and the device ids built on them: getUid hashes the Android id through md5,
 * getQid hands back that same value, and getSystemProperty reads a system property by reflection.
 * Each method that can fail logs the exception and returns an empty string instead of throwing.
 */
package com.qihoo.haosou.msearchpublic.util;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public class HashUtil {

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0–255, so byte -1 prints as "ff";
                // two digits per byte of the 16-byte digest give 32 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.printException(e);
            return "";
        }
    }

    /** The device's user id: md5 of its Android id. */
    public static String getUid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A device with no Android id is hashed as the empty string, so callers still get a
        // 32-character value instead of a NullPointerException.
        return md5(androidId == null ? "" : androidId);
    }

    /** The id the push server knows this device by. */
    public static String getQid(Context context) {
        return getUid(context);
    }

    public static String getSystemProperty(String name) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            // SystemProperties.get is static, so the invoke target is null.
            return (String) c.getMethod("get", String.class).invoke(null, name);
        } catch (Exception e) {
            Logger.printException(e);
            return "";
        }
    }
}
