/*
 * Database observer for the browser view. Only onAddFavorites acts: when its token equals the
 * view's favoriteToken, it posts a short toast to the view's thread. All other callbacks do
 * nothing.
 */
package com.qihoo.haosou.view.searchview;

import android.widget.Toast;

import com.qihoo.haosou.db.DBFrontendObserver;
import com.qihoo.haosou.db.FavoritesUrlInfo;
import com.qihoo.haosou.subscribe.vertical.book.R;

import java.util.List;

/** Tells the user that the page asked for by the browser view was added to the favorites. */
public class FavoriteObserver implements DBFrontendObserver {
    private final SearchBrowserView browserView;

    public FavoriteObserver(SearchBrowserView browserView) {
        this.browserView = browserView;
    }

    public void onRemoteException(Exception ex) {
    }

    public void onAddFavorites(int token, long dbId, String url) {
        // Matching the token keeps favorites added by other requests, which carry other tokens,
        // from showing this toast.
        if (token == browserView.favoriteToken) {
            // post queues the Runnable on the view's UI thread, so the toast is made there
            // whatever thread calls onAddFavorites.
            browserView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(browserView.getContext(), R.string.haosou_favorite_added, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void onAddHistory(int token, long dbId, String url) {
    }

    public void onLoadedAllFavorite(int token, List<FavoritesUrlInfo> favorites) {
    }

    public void onDeleteFavoriteById(int token, long id, String url) {
    }
}
