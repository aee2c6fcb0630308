package com.qihoo.haosou;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.haosou._public.funccount.UrlCount;

/** Use sessions: a new one starts after 30 minutes without a start; each is counted by its source. */
public class SessionManager {
    private static final long SESSION_TIMEOUT = 30 * 60 * 1000L;
    private long lastSessionTime;

    private SharedPreferences prefs() {
        return QihooApplication.getInstance().getSharedPreferences("urlconfig_name", Context.MODE_MULTI_PROCESS);
    }

    /** Takes up the session time that the last run left. */
    public void start() {
        lastSessionTime = prefs().getLong("last_session_time", 0);
    }

    public boolean isNewSession() {
        return System.currentTimeMillis() - lastSessionTime > SESSION_TIMEOUT;
    }

    public void startSession(String from) {
        lastSessionTime = System.currentTimeMillis();
        prefs().edit().putLong("last_session_time", lastSessionTime).apply();
        UrlCount.functionCount("msearch_session_" + from);
    }
}
