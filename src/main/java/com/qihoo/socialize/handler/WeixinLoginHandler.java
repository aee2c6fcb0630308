package com.qihoo.socialize.handler;

import android.content.Context;

/**
 * Login through WeChat (a stand-in, see SocializeManager).
 */
public class WeixinLoginHandler extends SocializeLoginHandler {

    public WeixinLoginHandler(Context context, String userInfoSetting, String headIconSize, SocializeCallback callback) {
        super(context, callback);
    }
}
