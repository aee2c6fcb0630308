package com.qihoo360.accounts.service.util;

/**
 * Clock check of the account requests: a clock set before the server's certificates were issued
 * makes every request fail.
 */
public class AppConfig {

    /** Certificates of the server are not valid before this time (2015-01-01 UTC). */
    private static final long MIN_VALID_TIME = 1420070400000L;

    public static boolean isSystemTimeValid() {
        return System.currentTimeMillis() > MIN_VALID_TIME;
    }
}
