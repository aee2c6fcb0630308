package com.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Makes request urls safe to send: characters that a url cannot carry (spaces, Chinese text) are
 * percent-encoded as UTF-8, the rest is kept.
 */
public class UrlUtils {

    public static String encodeUrl(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c > ' ' && c < 0x7f && c != '"' && c != '<' && c != '>' && c != '`') {
                sb.append(c);
            } else {
                try {
                    sb.append(URLEncoder.encode(String.valueOf(c), "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    public static String buildUrl(String url) {
        return encodeUrl(url);
    }
}
