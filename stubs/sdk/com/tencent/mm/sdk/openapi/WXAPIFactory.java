// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry serves: only the
// members the reader calls. There is no WeChat application here: a request is taken when it is
// complete (a message with a web page) and the app is registered, which sendReq reports.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private boolean registered;

            public boolean registerApp(String id) {
                registered = true;
                return true;
            }

            public boolean sendReq(SendMessageToWX.Req req) {
                return registered && req.message != null && req.message.mediaObject != null
                        && !TextUtils.isEmpty(req.message.mediaObject.webpageUrl);
            }
        };
    }
}
