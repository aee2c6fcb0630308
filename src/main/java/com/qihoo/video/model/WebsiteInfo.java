package com.qihoo.video.model;

/**
 * Episodes of a video on one website: how many are out, and which ones the site lacks.
 */
public class WebsiteInfo {
    private long updatedInfo;
    private int[] lost;

    public long getUpdatedInfo() {
        return updatedInfo;
    }

    public int[] getLost() {
        return lost;
    }
}
