package com.qihoo.haosou.msearchpublic.util;

import android.net.Uri;

public class StatUtil {

    /** url with the query parameter key=value added. */
    public static String addParam(String url, String key, String value) {
        return Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString();
    }
}
