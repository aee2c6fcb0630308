// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry serves: only the
// members the reader calls.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** True when WeChat took the request. */
    boolean sendReq(SendMessageToWX.Req req);
}
