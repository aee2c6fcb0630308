// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry serves: only the
// members the reader calls.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
