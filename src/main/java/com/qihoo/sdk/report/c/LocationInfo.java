package com.qihoo.sdk.report.c;

/**
 * Latitude (a) and longitude (b) as strings; empty when no location is known.
 */
public class LocationInfo {
    public String a = "";
    public String b = "";
}
