package com.qihoo.haosou.config;

import android.location.Location;

/** Last known position of the device, for the page scripts. */
public class LocationStore {
    public static volatile Location LOCATION_INFO;
    public static boolean sShowHideParts = false;
}
