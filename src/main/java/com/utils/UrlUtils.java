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
                int end = Character.isHighSurrogate(c) && i + 1 < url.length()
                        && Character.isLowSurrogate(url.charAt(i + 1)) ? i + 2 : i + 1;
                try {
                    sb.append(URLEncoder.encode(url.substring(i, end), "UTF-8").replace("+", "%20"));
                    i = end - 1;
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
