package com.qihoo360.accounts.service;

import com.qihoo360.accounts.service.request.listener.LocationListener;

/**
 * Holds the app's location source for the account SDK.
 */
public class LocationHelper {

    private static LocationListener locationListener;

    public static void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }
}
