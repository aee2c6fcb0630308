package com.qihoo.plugin.core;

/**
 * The bridge of plug-ins that run in their own process (declared with its own process).
 */
public class BridgingActivityAlone extends BridgingActivity {
}
