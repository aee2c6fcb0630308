package com.qihoo.haosou.config;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.qihoo.haosou._public.funccount.UrlCount;
import com.qihoo.haosou.msearchpublic.config.SearchUrls;
import com.qihoo.haosou.view.searchview.PageType;

/** URLs of the search server. */
public class SearchUrlUtil {
    public static final String firstTabUrl = "http://m.search.example/";

    public static String buildSearchUrl(String query, PageType pageType, String src) {
        return Uri.parse(SearchUrls.BASE).buildUpon().appendQueryParameter("q", query == null ? "" : query)
                .appendQueryParameter("src", src).appendQueryParameter("type", pageType.getName()).build().toString();
    }

    /** The detail URL of the app with the given id. */
    public static String buildUrl(String id, String src) {
        return "http://m.search.example/app/detail?id=" + Uri.encode(id) + "&src=" + Uri.encode(src);
    }

    public static boolean isTestUrl(String query) {
        return query.startsWith("qihoo_test://");
    }

    /** Pages that are not the search server's get no channel script. */
    public static boolean isExcludedUrl(String url) {
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        return host == null || !host.endsWith("search.example");
    }

    /** The URL the query names (a web address), or "" when it is to be searched. */
    public static String getDirectUrl(String query) {
        String text = query.trim();
        if (text.contains(" ") || !Patterns.WEB_URL.matcher(text).matches()) {
            return "";
        }
        return text.contains("://") ? text : "http://" + text;
    }

    /** Page and count that the uninstall feedback reports: { page URL, count }. */
    public static String[] getUninstallInfo(Context context) {
        String page = "http://m.search.example/uninstall?" + UrlCount.getUserInfoParam(context).substring(1);
        int count = context.getSharedPreferences("urlconfig_name", Context.MODE_MULTI_PROCESS).getInt("launch_count", 0);
        return new String[] { page, String.valueOf(count) };
    }
}
