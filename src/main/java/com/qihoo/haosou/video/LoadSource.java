package com.qihoo.haosou.video;

/** Where a video play was started. */
public enum LoadSource {
    LOAD_PAGE
}
