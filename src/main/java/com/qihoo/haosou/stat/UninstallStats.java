package com.qihoo.haosou.stat;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;

import java.util.HashMap;

/** Reports the page that an uninstall would open and the count that goes with it. */
public class UninstallStats {

    public static void report(Context context, String page, String count) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page);
        params.put("count", count);
        QHStatAgent.onEvent(context, "msearch_uninstall_info", params);
    }
}
