/*
 * Collects the device, application, network and session values that reports carry, reading each
 * fresh from system services, the package manager or PreferenceStore at call time. A missing
 * package, network service or location permission yields an empty string, zero or an empty object
 * instead of an exception. getSessionId writes stored state: it decides from the saved pause time
 * whether a new session begins and updates the session counters. getLocation may fill a static
 * cache.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.c.LocationInfo;

import java.security.MessageDigest;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device, application and session values for the statistics reports.
 */
public class ReportUtils {
    /**
     * Filled by the first getLocation call with useCache that finds a position and never cleared,
     * so later cached calls return that same object.
     */
    private static LocationInfo cachedLocation;

    public static void log(String tag, String msg) {
        if (QHStatAgent.isLoggingEnabled()) {
            Log.d(tag, msg);
        }
    }

    /** Whether a network connection is up. */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A null active network counts as disconnected.
        return info != null && info.isConnected();
    }

    /** Time zone id. */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /** MD5 of the value as hex. */
    public static String md5(String value) {
        try {
            // Hashes the UTF-8 bytes. Any failure, including a null value, yields an empty string.
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes negative bytes print as two hex digits, so a successful
                // hash is 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** CPU ABI. */
    public static String getCpuAbi() {
        // Below API 21 only Build.CPU_ABI exists; from then on, the first entry of SUPPORTED_ABIS
        // is the preferred ABI.
        if (Build.VERSION.SDK_INT < 21) {
            return Build.CPU_ABI;
        }
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /** MD5 of the device id together with the Android id. */
    public static String getDeviceMd5(Context context, String deviceId) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing Android id adds nothing, so the hash covers only the device id; a null
        // deviceId is concatenated as the text "null".
        return md5(deviceId + (androidId == null ? "" : androidId));
    }

    public static String getOperator(String operator) {
        return operator == null ? "" : operator;
    }

    /** Network subtype name, such as LTE; empty on Wi-Fi or without network. */
    public static String getNetworkSubtype(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null || info.getSubtypeName() == null ? "" : info.getSubtypeName();
    }

    /** Extra information of the network, such as the access point. */
    public static String getNetworkExtraInfo(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null || info.getExtraInfo() == null ? "" : info.getExtraInfo();
    }

    /** Channel, from the manifest meta-data QH_SDK_CHANNEL. */
    public static String getChannel(Context context) {
        return metaData(context, "QH_SDK_CHANNEL");
    }

    /** Application key, from the manifest meta-data QH_SDK_APPKEY. */
    public static String getAppKey(Context context) {
        return metaData(context, "QH_SDK_APPKEY");
    }

    /** Last known location of any provider; with useCache the first found is kept for later calls. */
    public static LocationInfo getLocation(Context context, boolean useCache) {
        if (useCache && cachedLocation != null) {
            return cachedLocation;
        }
        LocationInfo info = new LocationInfo();
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are tried, in the order the system lists them, and the first
            // with a last known fix wins.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    info.latitude = String.valueOf(location.getLatitude());
                    info.longitude = String.valueOf(location.getLongitude());
                    if (useCache) {
                        // Only a found position is cached. An empty result leaves the cache unset,
                        // so the next cached call searches again.
                        cachedLocation = info;
                    }
                    break;
                }
            }
        } catch (SecurityException e) {
            // Without location permission, the empty LocationInfo is returned.
            log("Location", "no permission");
        }
        return info;
    }

    /**
     * The session id; a new one starts when none exists or the last pause is older than
     * ReportConfig.getSessionInterval, and then the session counters go up.
     */
    public static String getSessionId(Context context) {
        String sessionId = PreferenceStore.getString("QH_SDK_Data", context, "sessionId");
        long lastPause = PreferenceStore.getLong(context, "lastPauseTime", Long.valueOf(0L));
        // A missing id, or a pause at least the session interval ago, starts a session. With the
        // 30000 ms default, a call 45 s after lastPauseTime gets a new id and one 10 s after keeps
        // the old id. With no saved pause the value is 0, so a new session starts.
        if (sessionId == null || System.currentTimeMillis() - lastPause >= ReportConfig.getSessionInterval(context)) {
            sessionId = UUID.randomUUID().toString();
            PreferenceStore.put(context, "sessionId", sessionId);
            // Resetting sessionDuration makes SessionManager.addDuration count from zero for the
            // new id.
            PreferenceStore.put(context, "sessionDuration", Long.valueOf(0L));
            long total = PreferenceStore.getLong(context, "TotalSession", Long.valueOf(0L));
            PreferenceStore.put(context, "TotalSession", Long.valueOf(total + 1));
            Date date = new Date();
            // Packs the local day as years since 1900 times 10000, plus the zero-based month times
            // 100, plus the day of the month. Month and day stay below 10000, so different days
            // give different numbers.
            long today = date.getYear() * 10000 + date.getMonth() * 100 + date.getDate();
            long todaySessions = 0L;
            // TodaySession carries over only while sessionDay matches today, so the first session
            // of another day restarts the count at 1.
            if (PreferenceStore.getLong(context, "sessionDay", Long.valueOf(0L)) == today) {
                todaySessions = PreferenceStore.getLong(context, "TodaySession", Long.valueOf(0L));
            }
            PreferenceStore.put(context, "sessionDay", Long.valueOf(today));
            PreferenceStore.put(context, "TodaySession", Long.valueOf(todaySessions + 1));
        }
        return sessionId;
    }

    /** The stored report policy: 1 sends reports as they come, 0 sends them at launch. */
    public static int getReportPolicy(Context context) {
        // Kept as a long in its own preferences file and cast to int; 0 when nothing is stored.
        return (int) context.getSharedPreferences("QH_SDK_ReportPolicy", Context.MODE_PRIVATE).getLong("local_report_policy", 0L);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String metaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object value = meta == null ? null : meta.get(key);
            // Meta-data of any type is returned through toString. A missing bundle, key or package
            // gives an empty string.
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
