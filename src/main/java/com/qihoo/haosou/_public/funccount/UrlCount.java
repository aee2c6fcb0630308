/*
 * Each count becomes one event of the statistics agent, reported against the application instance.
 * Enum values map to "msearch_" plus their name, and an on/off flag adds a suffix. A push arrival
 * sends its query, module and push id as parameters. getUserInfoParam builds a URL fragment from
 * HashUtil's uid and AppVersionUtil's version name and channel.
 */
package com.qihoo.haosou._public.funccount;

import android.content.Context;

import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou._public.util.AppVersionUtil;
import com.qihoo.haosou.msearchpublic.util.HashUtil;
import com.qihoo.sdk.report.QHStatAgent;

import java.util.HashMap;

/** Counts uses of the shell's functions through the statistics agent. */
public class UrlCount {

    public enum FunctionCount {
        ExitApp, MainSearch, Haosou_Search, Share, NightTheme, NightThemeStat, MenuSetting, MenuHistory,
        MenuDownload, MenuMsgInfo, Label, NewLabel, DelLabel, DelAllLabel;

        /**
         * Uses the constant's own name, so NightTheme gives "msearch_NightTheme".
         */
        public String getAction() {
            return "msearch_" + name();
        }
    }

    public static void functionCount(String action) {
        QHStatAgent.onEvent(QihooApplication.getInstance(), action);
    }

    public static void functionCount(FunctionCount function) {
        functionCount(function.getAction());
    }

    public static void functionCount(FunctionCount function, boolean on) {
        // For example, NightTheme with on=true counts "msearch_NightTheme_on".
        functionCount(function.getAction() + (on ? "_on" : "_off"));
    }

    public static void sendPushArrived(String query, String module, String pushId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("query", query);
        params.put("module", module);
        params.put("pushid", pushId);
        QHStatAgent.onEvent(QihooApplication.getInstance(), "msearch_push_arrived", params);
    }

    /** "&uid=...&ver=...&channel=..." to append to a search URL. */
    public static String getUserInfoParam(Context context) {
        // Values are appended as they are, without URL encoding. Version and channel stay empty
        // until AppVersionUtil's setters have run.
        return "&uid=" + HashUtil.getUid(context) + "&ver=" + AppVersionUtil.getVersionName()
                + "&channel=" + AppVersionUtil.getChannel();
    }
}
