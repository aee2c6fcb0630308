package com.qihoo.haosou.view.searchview;

/** Where the search panel was opened from. */
public enum SearchEntry {
    home
}
