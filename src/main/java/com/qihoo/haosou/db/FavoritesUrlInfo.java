/*
 * Holds one favorite row as the database returned it: id, url and title.
 */
package com.qihoo.haosou.db;

/** A saved favorite page. */
public class FavoritesUrlInfo {
    /**
     * The database's _id, which deleteFavoriteById needs to remove this entry.
     */
    private final long id;
    private final String url;
    private final String title;

    public FavoritesUrlInfo(long id, String url, String title) {
        this.id = id;
        this.url = url;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
