package com.qihoo.haosou.view.searchview;

/** How a search was typed. */
public enum SearchMode {
    input
}
