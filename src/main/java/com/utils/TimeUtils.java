package com.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Current time in seconds (the app's timestamps) or milliseconds, day numbers and display texts.
 */
public class TimeUtils {

    private static final long DAY_MS = 24 * 3600 * 1000L;

    public static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static int nowSeconds() {
        return now();
    }

    public static int currentSeconds() {
        return now();
    }

    public static int currentTimeSeconds() {
        return now();
    }

    public static int getCurrentSeconds() {
        return now();
    }

    public static int getCurrentTime() {
        return now();
    }

    public static int currentTimestamp() {
        return now();
    }

    public static int getTimestamp() {
        return now();
    }

    public static long getTimestampMs() {
        return System.currentTimeMillis();
    }

    /**
     * Days since the epoch in local time for a timestamp in seconds.
     */
    public static int getDayIndex(long seconds) {
        long ms = seconds * 1000;
        return (int) ((ms + Calendar.getInstance().getTimeZone().getOffset(ms)) / DAY_MS);
    }

    /**
     * Today as yyyyMMdd.
     */
    public static int getToday() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new java.util.Date()));
    }

    /**
     * Negative, 0 or positive as the yyyyMMdd day is before, equal to or after today.
     */
    public static int compareWithToday(int day) {
        return Integer.compare(day, getToday());
    }

    /**
     * Whole local days from a timestamp in seconds to now.
     */
    public static int daysSince(long seconds) {
        return getDayIndex(now()) - getDayIndex(seconds);
    }

    public static int getDaysOfNow(long seconds) {
        return daysSince(seconds);
    }

    public static String formatDate(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(seconds * 1000));
    }

    public static String formatTime(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(seconds * 1000));
    }

    public static String formatTime(long seconds, Context context) {
        return formatTimeBefore(now(), seconds);
    }

    /**
     * "刚刚", "n分钟前", "n小时前", "n天前" for the last month, else the date.
     */
    public static String formatTimeBefore(long now, long seconds) {
        long diff = now - seconds;
        if (diff < 60) {
            return "刚刚";
        } else if (diff < 3600) {
            return diff / 60 + "分钟前";
        } else if (diff < 24 * 3600) {
            return diff / 3600 + "小时前";
        } else if (diff < 30 * 24 * 3600) {
            return diff / (24 * 3600) + "天前";
        }
        return formatDate(seconds);
    }

    public static String formatUpdateTime(long seconds, Context context) {
        return formatTime(seconds, context);
    }

    public static String getDateStringDisplay(long seconds, Context context) {
        return formatTime(seconds, context);
    }
}
