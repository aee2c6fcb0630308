/*
 * Builds and caches device identifiers and holds the user info that the whole process shares.
 * getUid hashes the telephony device id, the ANDROID_ID setting and the system serial property
 * together with Utils.md5, and stores the result in sUid so later calls skip the lookups. getDid
 * and getSerialNumber catch their failures and return an empty string instead of null. sUserInfo
 * is a mutable static that activities read and update directly.
 */
package com.zalratec;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zalratec.modal.PersonalInfo;
import com.zalratec.modal.UserInfo;
import com.utils.Utils;

import java.lang.reflect.Method;

public class Global {
    public static UserInfo sUserInfo = new UserInfo();			//用户信息

    public static String getUid() {
        // The value is recomputed on every call until a non-empty value has been stored.
        if(sUid == null || sUid.length() == 0) {
            String did = getDid();
            String aid = Settings.System.getString(ReaderApplication.getGlobalContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String sn = getSerialNumber();
            // The parts are joined with no separator, so the hash depends on the order did, aid,
            // sn. If the ANDROID_ID lookup returns null, Java string concatenation inserts the
            // text "null".
            String tem = did + aid + sn;
            String uid = Utils.md5(tem);
            sUid = uid;
        }
        return sUid;
    }

    /**
     * @return getDeviceId
     */
    public static String getDid() {
        // Only a null cache triggers the lookup. An exception leaves sDid null, so the next call
        // tries again, while a stored value is kept.
        if (sDid == null) {
            try {
                TelephonyManager tm = (TelephonyManager) ReaderApplication
                        .getGlobalContext().getSystemService(
                                Context.TELEPHONY_SERVICE);
                sDid = tm.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Never returns null, so getUid's concatenation gets an empty string when no id could be
        // read.
        return sDid == null ? "" : sDid;
    }

    /**
     * 获取 serialnumber
     *
     * @return serialnumber
     */
    private static String getSerialNumber() {
        String serial = null;
        try {
            // android.os.SystemProperties is reached through reflection; its two-argument get(key,
            // default) returns the given default "" when ro.serialno is unset.
            Class<?> classType = Class.forName("android.os.SystemProperties");
            if (classType != null) {
                Method get = classType.getMethod("get", String.class,
                        String.class);
                if (get != null) {
                    // get is static, so the receiver argument passed to invoke is ignored.
                    serial = (String) get.invoke(classType, "ro.serialno", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (serial == null) {
            serial = "";
        }
        return serial;
    }

    /**
     * 获取sdk版本号
     */
    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * These caches are declared after the methods that use them; static initialisers run before
     * any static method call, so the null defaults are already in place.
     */
    private static String sUid = null;
    private static String sDid = null;

    public static PersonalInfo getPersonalInfo() {
        return sUserInfo.mPersonalInfo;
    }
}
