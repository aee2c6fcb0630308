package com.qihoo.socialize.handler;

import android.content.Context;

import com.qihoo.socialize.SocializeListener;
import com.qihoo.socialize.SocializeResponse;
import com.qihoo360.resources.R;

import java.util.Map;

/**
 * Hands a platform's login events to the login screen's callback. The platforms' SDKs are stand-ins
 * (see SocializeManager), so the user-info setting and head icon size go nowhere.
 */
public class SocializeLoginHandler implements SocializeListener {
    /** Error category of the social logins. */
    private static final int LOGIN_TYPE = 10003;

    private final Context context;
    private final SocializeCallback callback;

    public SocializeLoginHandler(Context context, SocializeCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onComplete(String platformName, int eventCode, Map<String, String> resultMap) {
        callback.onAuthorizing(platformName, eventCode, resultMap);
    }

    @Override
    public void onResponse(String platformName, int eventCode, SocializeResponse response) {
        callback.onComplete(platformName);
    }

    @Override
    public void onError(String platformName, int qihooErrorCode) {
        callback.onError(LOGIN_TYPE, qihooErrorCode, context.getString(R.string.qihoo_accounts_platform_not_installed));
    }

    @Override
    public void onStart(String platformName) {
    }
}
