package com.qihoo.haosou.view.searchview;

import android.net.Uri;

import java.util.regex.Pattern;

/** Kind of page: a web search result page, or any other page. */
public enum PageType {
    WebPage("网页"), Others("");

    /** URLs of search result pages; the query is their "q" parameter. Set from the server config. */
    private static Pattern searchPattern = Pattern.compile("https?://[^/]*(haosou|so)\\.com/s\\?.*");

    private final String name;

    PageType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isSearchType() {
        return this != Others;
    }

    public static void setPattern(String pattern) {
        if (pattern != null && pattern.length() > 0) {
            searchPattern = Pattern.compile(pattern);
        }
    }

    public static PageType fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : Others;
    }

    public static PageType fromUrl(String url) {
        return url != null && searchPattern.matcher(url).matches() ? WebPage : Others;
    }

    /** The query of a search result page, else null. */
    public static String getQueryFromUrl(String url) {
        return fromUrl(url) == WebPage ? Uri.parse(url).getQueryParameter("q") : null;
    }
}
