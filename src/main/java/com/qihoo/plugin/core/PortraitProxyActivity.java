package com.qihoo.plugin.core;

/** Proxy of the plug-in activities of that orientation or process. */
public class PortraitProxyActivity extends ProxyActivity {
}
