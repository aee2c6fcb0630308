package com.qihoo.haosou.view.searchview;

/** Where a page is opened: in a new tab or in the current one. */
public enum OpenMode {
    newTab, current
}
