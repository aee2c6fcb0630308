package com.qihoo.socialize.handler;

import android.content.Context;

/**
 * Login through QQ (a stand-in, see SocializeManager).
 */
public class QqLoginHandler extends SocializeLoginHandler {

    public QqLoginHandler(Context context, String userInfoSetting, String headIconSize, SocializeCallback callback) {
        super(context, callback);
    }
}
