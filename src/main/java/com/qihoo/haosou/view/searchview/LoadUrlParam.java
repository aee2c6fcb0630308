/*
 * Mutable holder with public fields, built with an explicit page type or with three arguments. The
 * three-argument form derives the type through PageType.fromUrl, so a null or non-matching URL
 * gets PageType.Others.
 */
package com.qihoo.haosou.view.searchview;

/** A page to load into the browser. */
public class LoadUrlParam {
    public String url;
    public PageType pageType;
    public OpenMode openMode;
    public SearchCallback callback;

    public LoadUrlParam(String url, PageType pageType, OpenMode openMode, SearchCallback callback) {
        this.url = url;
        this.pageType = pageType;
        this.openMode = openMode;
        this.callback = callback;
    }

    public LoadUrlParam(String url, OpenMode openMode, SearchCallback callback) {
        this(url, PageType.fromUrl(url), openMode, callback);
    }
}
