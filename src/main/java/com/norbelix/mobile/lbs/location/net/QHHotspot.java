/*
 * Base record for one observed hotspot: its id, key, latest scan stamps and last signal, plus
 * connected and ignored flags the cluster reads when choosing hotspots. The constructor goes
 * through update(), so a new hotspot starts with the given stamp and signal, except that -1 leaves
 * the signal at 0. compareTo orders newer scans first and, on equal stamps, the higher raw signal
 * first.
 */
package com.norbelix.mobile.lbs.location.net;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.Date;

public abstract class QHHotspot implements Comparable<QHHotspot> {
    // Reused to avoid creating a Date on every toString call.
    private Date tempDate;
    protected Object mHotspot = null;
    private float mSignalStrength = 0;
    protected boolean mIgnore = false;// whether it is included in counting
    private boolean mCurrentConnected = false;
    /**
     * Stamp supplied by the caller; used for ordering and for the cluster's age check.
     */
    protected long mLatestScanStamp;
    /**
     * Wall-clock time of the last update, used only for display in toString().
     */
    protected long mLatestScanTime;
    protected String mId;
    protected String mKey;
    protected String mName;

    public QHHotspot(String id, String key, long stamp, int rssi) {
        this.mId = id;
        this.mKey = key;
        update(stamp, rssi);
    }

    public boolean isConnected() {
        return this.mCurrentConnected;
    }

    public void setConnected(boolean connected) {
        this.mCurrentConnected = connected;
    }

    public boolean isIgnore() {
        return mIgnore;
    }

    public abstract String getLocationInfo();

    /**
     * Returns the magnitude, e.g. a stored -85 gives 85; 0 means no reading.
     */
    public int getRssi() {
        return (int) Math.abs(this.mSignalStrength);
    }

    // Only update rssi when it is not -1
    public void update(long stamp, int rssi) {
        this.mLatestScanStamp = stamp;
        this.mLatestScanTime = System.currentTimeMillis();
        if (rssi != -1) {
            this.mSignalStrength = rssi;
        }
    }

    public long getLastScanTimeStamp() {
        return mLatestScanStamp;
    }

    @Override
    public int compareTo(QHHotspot another) {
        int result = 0;
        // Example: stamps 200 vs 100 gives -1, so the newer one sorts first; equal stamps with
        // signals -60 vs -90 also give -1.
        if (mLatestScanStamp > another.mLatestScanStamp) {
            result = -1;
        } else if (mLatestScanStamp == another.mLatestScanStamp) {
            if (mSignalStrength > another.mSignalStrength) {
                result = -1;
            } else if (mSignalStrength < another.mSignalStrength) {
                result = 1;
            } else {
                result = 0;
            }
        } else if (mLatestScanStamp < another.mLatestScanStamp) {
            result = 1;
        }
        return result;
    }

    public String getId() {
        return mId;
    }

    public String getKey() {
        return mKey;
    }

    @Override
    public String toString() {
        if (this.tempDate == null) {
            this.tempDate = new Date(this.mLatestScanTime);
        } else {
            this.tempDate.setTime(mLatestScanTime);
        }
        String time;
        // The shared formatter is used under a lock on QHUtil.class, so concurrent toString calls
        // format one at a time.
        synchronized (QHUtil.class) {
            time = QHUtil.formatter.format(tempDate);
        }
        String hotspotInfo = "id:" + mId + "," + "signal:"
                + (int) mSignalStrength + "," + "time:" + time + "," + "name:"
                + mName;
        return hotspotInfo;
    }

    public String getName() {
        return mName;
    }
}
