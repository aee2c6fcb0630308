package com.qihoo.haosou.utils;

import android.util.Base64;

public class TokenUtil {

    /** URL-safe Base64 of the text's UTF-8 bytes. */
    public static String encode(String text) {
        try {
            // URL_SAFE uses - and _ instead of + and /, with no padding or line breaks, so "ab"
            // gives "YWI" rather than "YWI=".
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }
}
