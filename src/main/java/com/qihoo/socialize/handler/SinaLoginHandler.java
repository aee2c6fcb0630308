package com.qihoo.socialize.handler;

import android.content.Context;

/**
 * Login through Weibo (a stand-in, see SocializeManager).
 */
public class SinaLoginHandler extends SocializeLoginHandler {

    public SinaLoginHandler(Context context, String userInfoSetting, String headIconSize, SocializeCallback callback) {
        super(context, callback);
    }
}
