/*
 * Keeps a map of hotspots, keyed by a key the subclass derives, refreshed by update() and aged out
 * by updateCount(), and picks from it a ranked list of recent hotspots. update() asks the subclass
 * for a key and signal value, then refreshes the stored entry or makes a new one, and marks the
 * cluster dirty. updateCount() records the scan time as the cut-off and drops entries older than
 * 20 s. getSelectedList() rebuilds the selection while dirty, keeping unignored, unconnected
 * entries scanned at or after that cut-off, newest first, then strongest, at most 30.
 */
package com.norbelix.mobile.lbs.location.net;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public abstract class QHCluster {
    private static int MAX_SCAN_HOTSPOT_NUM = 30;
    /**
     * Age limit in the same units as the stamps passed in, e.g. elapsed-realtime ms.
     */
    private static final int LRU_DISCARD_DURATION = 20 * 1000;
    protected boolean dirty = false;
    protected String CLST_TAG = "cluster";

    /**
     * One list object is reused: each rebuild clears and refills it, so callers holding it see the
     * change.
     */
    private List<QHHotspot> selectedList = new ArrayList<QHHotspot>();
    /**
     * Stamp of the last updateCount(); entries scanned before it are left out of the selection.
     */
    private long lastUpdateTime = 0;

    public List<QHHotspot> getSelectedList(long stamp) {
        if (dirty) {
            selectNeibHotspot(stamp, selectedList);
        }
        return selectedList;
    }

    public void setClusterTag(String tag) {
        CLST_TAG = tag;
    }

    public String getClusterTag() {
        return CLST_TAG;
    }

    protected HashMap<String, QHHotspot> mScanHotspotInfos = new HashMap<String, QHHotspot>();
    /**
     * Returns true when at least one hotspot was selected.
     */
    private synchronized boolean selectNeibHotspot(long stamp, List<QHHotspot> list) {
        boolean result = false;
        list.clear();
        if (mScanHotspotInfos.size() == 0) {
            return result;
        }
        if (QHUtil.sDebug) {
            QHUtil.log(CLST_TAG, "----", false);
        }
        List<QHHotspot> sortedClusters = new ArrayList<QHHotspot>();
        Set<Entry<String, QHHotspot>> entrys = mScanHotspotInfos.entrySet();
        for (Entry<String, QHHotspot> enter : entrys) {
            QHHotspot hotspot = enter.getValue();
            if (hotspot.isIgnore()) {
                continue;
            }
            if (hotspot.isConnected()) {
                if (QHUtil.sDebug) {
                    QHUtil.dump(CLST_TAG, "connected:" + hotspot, false);
                }
                continue;
            }
            // Only hotspots seen since the last count update
            if (hotspot.getLastScanTimeStamp() >= lastUpdateTime) {
                sortedClusters.add(hotspot);
            }
        }

        // 挑选出特征点
        Collections.sort(sortedClusters);
        int filterNum = sortedClusters.size();
        for (int i = 0; i < filterNum; i++) {
            if (list.size() >= MAX_SCAN_HOTSPOT_NUM) {
                break;
            }

            QHHotspot hotspot = sortedClusters.get(i);
            list.add(hotspot);
        }

        if (QHUtil.sDebug) {
            for (int i = 0; i < list.size(); i++) {
                QHHotspot hotspot = list.get(i);
                QHUtil.dump(CLST_TAG, "used:" + hotspot, false);
            }
        }
        result = list.size() > 0;
        return result;
    }

    public synchronized void updateCount(long stamp) {
        lastUpdateTime = stamp;
        Iterator<Entry<String, QHHotspot>> iter = mScanHotspotInfos.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, QHHotspot> entry = iter.next();
            QHHotspot hotspot = entry.getValue();
            // With stamp 50000, an entry last scanned at 29000 is 21000 old and is removed; one
            // scanned at 30000 is exactly 20000 old and stays.
            if (lastUpdateTime - hotspot.getLastScanTimeStamp() > LRU_DISCARD_DURATION) {
                iter.remove();
                if (QHUtil.sDebug) {
                    QHUtil.dump(CLST_TAG, "timeout discard:" + hotspot);
                }
            }
        }
    }

    public synchronized QHHotspot update(Object obj, long stamp, Object signalStrength) {
        QHHotspot result = null;
        if (obj == null) {
            return result;
        }
        String filterKey = getHotspotKey(obj);
        if (filterKey == null) {
            return result;
        }
        // A signal of -1 leaves an existing entry's signal unchanged.
        int signalDbm = getRssi(obj, signalStrength);
        result = mScanHotspotInfos.get(filterKey);
        if (result != null) {
            result.update(stamp, signalDbm);
        } else {
            result = makeHotspot(obj, stamp, filterKey, signalDbm);
            // A subclass may refuse to build a hotspot; nothing is stored and the cluster is not
            // marked dirty.
            if (result == null) {
                return null;
            }
            mScanHotspotInfos.put(filterKey, result);
        }
        if (QHUtil.sDebug) {
            QHUtil.dump(CLST_TAG, "*    update " + result, false);
        }

        dirty = true;
        return result;
    }

    public abstract String getHotspotKey(Object obj);

    public abstract int getRssi(Object obj, Object signalStrength);

    public abstract QHHotspot makeHotspot(Object obj, long stamp, String filterKey, int signalDbm);
}
