/*
 * Cell hotspot record that can carry base-station coordinates and appends them to its location
 * string.
 */
package com.norbelix.mobile.lbs.location.net;

public class QHCellHotspot extends QHHotspot
{

    boolean hasLatlng = false;
    private float lat;
    private float lng;

    public QHCellHotspot(Object cell, String ssid, long time, int rssi)
    {
        super(ssid, ssid, time, rssi);
        mHotspot = cell;
    }

    public void setLatlng(double lat, double lng)
    {
        this.lat = (float)lat;
        this.lng = (float)lng;
        hasLatlng = true;
    }

    public boolean isCdma()
    {
        return hasLatlng;
    }

    /**
     * Output is "id,rssi,lat,lng" once setLatlng has run, otherwise "id,rssi"; the coordinates are
     * stored as floats.
     */
    @Override
    public String getLocationInfo()
    {
        if (hasLatlng)
            return mId + "," + getRssi() + "," + this.lat + "," + this.lng;
        return mId + "," + getRssi();
    }
}
