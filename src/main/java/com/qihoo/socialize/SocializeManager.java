package com.qihoo.socialize;

import android.app.Activity;
import android.content.Context;

import com.qihoo.socialize.callback.SessionAwareCallback;

import java.util.HashMap;
import java.util.Map;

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

    /** Platforms registered at start: name to the class name of its login handler. */
    private final Map<String, String> handlers = new HashMap<String, String>();

    public static synchronized SocializeManager getInstance(Context context) {
        if (instance == null) {
            instance = new SocializeManager();
        }
        return instance;
    }

    /**
     * The app id goes to the platform's SDK, which this stand-in does not have.
     */
    public void registerPlatform(String platformName, PlatformConfig config, String handlerClassName, boolean debug) {
        handlers.put(platformName, handlerClassName);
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
