package com.qihoo.haosou.bean;

/** The channel's page header: a script put into search pages when useJs is set. */
public class ChannelHeader {
    private boolean useJs;
    private String channelJs = "";

    public boolean isUseJs() {
        return useJs;
    }

    public String getChannelJs() {
        return channelJs;
    }
}
