package com.qihoo.plugin.core;

/** Proxy of the plug-in activities of that orientation in their own process. */
public class PortraitProxyActivityAlone extends ProxyActivityAlone {
}
