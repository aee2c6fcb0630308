package com.utils;

import android.content.Context;

import com.utils.config.AppConfig;

/**
 * The distribution channel that update checks report.
 */
public class ChannelUtils {

    public static String getChannel(Context context) {
        return AppConfig.CHANNEL;
    }
}
