/*
 * Holds the address of the first tab's page.
 */
package com.qihoo.haosou.config;

public class UrlConfig {
    public static final String TAB_HAOSOU_URL = "http://m.search.example/";
}
