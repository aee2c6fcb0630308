package com.qihoo.socialize;

/**
 * A social platform's app id, registered with SocializeManager at start.
 */
public class PlatformConfig {

    public final String appId;

    public PlatformConfig(String appId) {
        this.appId = appId;
    }
}
