package com.qihoo.haosou.utils;

/** Whether scripts are put into pages (a debug build may turn it off). */
public class JavaScriptFilter {
    private static final JavaScriptFilter instance = new JavaScriptFilter();
    private volatile boolean jsInjectOn = true;

    public static JavaScriptFilter getInstance() {
        return instance;
    }

    public boolean isJsInjectOn() {
        return jsInjectOn;
    }

    public void setJsInjectOn(boolean on) {
        jsInjectOn = on;
    }
}
