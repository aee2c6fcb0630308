package com.qihoo.sdk.report.c;

/**
 * Latitude and longitude as strings; empty when no location is known.
 */
public class LocationInfo {
    public String latitude = "";
    public String longitude = "";
}
