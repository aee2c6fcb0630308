package com.qihoo.haosou.view.searchview;

/** Who gets the opened page: the current browser. */
public enum SearchCallback {
    current
}
