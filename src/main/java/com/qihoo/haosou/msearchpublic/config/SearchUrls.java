package com.qihoo.haosou.msearchpublic.config;

/** The search server: BASE + String.format(QUERY_FORMAT, query, src). */
public class SearchUrls {
    public static final String BASE = "http://m.search.example/s";
    public static final String QUERY_FORMAT = "?q=%s&src=%s";
}
