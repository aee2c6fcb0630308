package com.qihoo.haosou.db;

import java.util.List;

/** Replies of DBFrontendManager; token tells whose request a reply answers. Called off the main thread. */
public interface DBFrontendObserver {
    void onRemoteException(Exception ex);

    void onAddFavorites(int token, long dbId, String url);

    void onAddHistory(int token, long dbId, String url);

    void onLoadedAllFavorite(int token, List<FavoritesUrlInfo> favorites);

    void onDeleteFavoriteById(int token, long id, String url);
}
