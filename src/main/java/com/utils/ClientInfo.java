package com.utils;

import com.utils.config.AppConfig;

/**
 * Client values that the statistics report carries.
 */
public class ClientInfo {

    public static String getChannelId() {
        return AppConfig.CHANNEL;
    }

    /**
     * The last known position as "x,y", empty when none is known.
     */
    public static String getCity() {
        LocationUtils.ILocation location = LocationUtils.getLocation();
        return location == null ? "" : location.getX() + "," + location.getY();
    }
}
