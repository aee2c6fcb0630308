/*
 * Keeps a single process-wide store of app statistics: a rolling log of recent network requests
 * and network-type changes, and named counters held in memory. Callers log entries with
 * recordRequest or recordNet and read them back as a list with toArray. Counters are seeded by
 * loadFromPreferences and then read, set or incremented by name, and each increment is also saved.
 * Two names, "collection" and "follow", are not stored counters at all but are counted live from
 * the bookshelf.
 */
package com.zalratec.modal;

import android.content.SharedPreferences;

import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.zalratec.util.CircularArray;
import com.utils.TimeUtils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;

public class Statistic {
    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot each create one.
     */
    private static Statistic gIntstance = null;

    public static class NetRequestInfo {
        public NetRequestInfo(String requestUrl, int statuCode, int time) {
            this.requestUrl = requestUrl;
            this.statuCode = statuCode;
            this.time = time;
        }

        public String requestUrl;
        public int statuCode;
        public int time;
    }

    /**
     * Sized for 100 entries; every read and write of it synchronizes on this array object.
     */
    private CircularArray<NetRequestInfo> mNetRequestInfos = new CircularArray<NetRequestInfo>(100);

    private HashMap<String, Integer> mStatisInfo = new HashMap<String, Integer>();
    public static final String STATIS_ITEM_REPLY_NUM = "static-item-reply";
    public static final String STATIS_ITEM_PUBLISH_NUM = "static-item-publish";
    public static final String STATIS_ITEM_FAVOR_NUM = "static-item-favor";

    public static synchronized Statistic getInstance() {
        if (gIntstance == null) gIntstance = new Statistic();
        return gIntstance;
    }

    private Statistic() {
    }

    public void recordRequest(String requestUrl, HttpResponse response) {
        int time = TimeUtils.currentTimeSeconds();

        synchronized (mNetRequestInfos) {
            // -1 marks a request that got no response.
            int statuCode = -1;
            if (response != null) {
                statuCode = response.getStatusLine().getStatusCode();
            }
            NetRequestInfo info = new NetRequestInfo(requestUrl, statuCode, time);
            mNetRequestInfos.push(info);
        }
    }

    public void recordNet(CacheJob.NetType type) {
        int time = TimeUtils.currentTimeSeconds();

        synchronized (mNetRequestInfos) {
            // Network changes share the request log, tagged with the fixed URL NETSTATUS, with the
            // net type value in the status-code slot.
            NetRequestInfo info = new NetRequestInfo("NETSTATUS", type.value, time);
            mNetRequestInfos.push(info);
        }
    }

    public List<NetRequestInfo> toArray() {
        synchronized (mNetRequestInfos) {
            return mNetRequestInfos.toList();
        }
    }

    public void loadFromPreferences(SharedPreferences prefs) {
        mStatisInfo.put(STATIS_ITEM_REPLY_NUM , prefs.getInt(STATIS_ITEM_REPLY_NUM, 0));
        mStatisInfo.put(STATIS_ITEM_PUBLISH_NUM , prefs.getInt(STATIS_ITEM_PUBLISH_NUM, 0));
        mStatisInfo.put(STATIS_ITEM_FAVOR_NUM , prefs.getInt(STATIS_ITEM_FAVOR_NUM, 0));
    }

    public int getStatisticItem(String action) {
        int ret = 0;
        switch(action) {
            case "collection":
                // Counted from the bookshelf at call time, area -1 for collection and 0 for
                // follow, so these names ignore any stored counter.
                ret = BookshelfController.getInstance().countByArea(-1);
                break;
            case "follow":
                ret = BookshelfController.getInstance().countByArea(0);
                break;
            default:
                Integer retObj = mStatisInfo.get(action);
                ret = (retObj != null) ? retObj : 0;
                break;
        }
        return ret;
    }

    public void setStatisticItem(String action, int num) {
        mStatisInfo.put(action, num);
    }

    public void addStatisticItem(String action) {
        addStatisticItem(action, 1);
    }


    public void addStatisticItem(String action, int num) {
        Integer statisTmp = mStatisInfo.get(action);
        // A missing counter starts from zero and the sum is clamped at zero, so adding -3 to a
        // count of 2 stores 0, not -1.
        int statis = (statisTmp != null) ? statisTmp + num: num;
        if (statis < 0) statis = 0;
        mStatisInfo.put(action, statis);

        // Saved under the action name, the same key that loadFromPreferences reads for the three
        // known items.
        ConfigManager.getEditor().putInt(action, statis);
        ConfigManager.getEditor().apply();
    }
}
