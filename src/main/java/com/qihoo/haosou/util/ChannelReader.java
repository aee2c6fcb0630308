/*
 * Reads channel data from the manifest meta-data and from the channel header saved with the
 * configuration. Neither method throws on missing data: one falls back to the caller's default,
 * the other to an empty header.
 */
package com.qihoo.haosou.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou.bean.ChannelHeader;
import com.qihoo.haosou.msearchpublic.util.ConfigPrefs;
import com.qihoo.haosou.msearchpublic.util.Logger;

public class ChannelReader {

    /** The manifest meta-data key's value; def when it is missing. */
    public static String readChannel(Context context, String key, String def) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                // String.valueOf turns meta-data that is not a string into text, so an integer
                // 1001 becomes "1001".
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is logged and def is returned.
            Logger.printException(e);
        }
        return def;
    }

    /** The channel header pulled with the configuration ("channel_header"), or an empty one. */
    public static ChannelHeader loadChannelHeader() {
        String json = new ConfigPrefs(QihooApplication.getInstance()).getString("channel_header");
        ChannelHeader header = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                header = new Gson().fromJson(json, ChannelHeader.class);
            } catch (Exception e) {
                Logger.printException(e);
            }
        }
        // Empty JSON, unparsable JSON and a null parse result all yield a new ChannelHeader, so
        // callers never get null.
        return header != null ? header : new ChannelHeader();
    }
}
