package com.qihoo.haosou.events;

/** Sticky state of the browser activity. */
public enum ActivityState {
    OTHER
}
