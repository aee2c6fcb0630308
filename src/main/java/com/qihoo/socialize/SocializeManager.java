package com.qihoo.socialize;

import android.app.Activity;
import android.content.Context;

import com.qihoo.socialize.callback.SessionAwareCallback;

/**
 * Stand-in for the social login SDK (QQ, Weibo, WeChat), which is not rebuilt: the platforms' apps
 * are not on this machine, so a login opens a session and ends it with the "not installed" error.
 */
public class SocializeManager {
    /** The "not installed" codes of WeChat and of the other platforms. */
    private static final int ERROR_WEIXIN_NOT_INSTALLED = 35003;
    private static final int ERROR_NOT_INSTALLED = 35004;

    private static SocializeManager instance;

    private SocializeSession session;

    public static synchronized SocializeManager getInstance(Context context) {
        if (instance == null) {
            instance = new SocializeManager();
        }
        return instance;
    }

    /**
     * One login at a time: a login asked for while another is still open is ignored.
     */
    public void login(Activity activity, String platformName, SocializeListener listener) {
        if (session != null && session.isOpen()) {
            return;
        }
        session = new SocializeSession();
        SocializeListener callback = new SessionAwareCallback(session, listener);
        callback.onStart(platformName);
        callback.onError(platformName, "weixin".equals(platformName) ? ERROR_WEIXIN_NOT_INSTALLED : ERROR_NOT_INSTALLED);
    }
}
