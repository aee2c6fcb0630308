/*
 * Shows stored favorites in a list that DBFrontendManager fills asynchronously. onCreateView takes
 * a token, registers an observer, then requests a load, and only replies carrying that token fill
 * the adapter, always on the UI thread. Tapping a row posts a sticky request to open its URL as a
 * web page in a new tab and finishes the host activity. A deletion reported by the database
 * reloads the whole list, and the observer is removed when the view is destroyed.
 */
package com.qihoo.haosou.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.adapter.FavoritesAdapter;
import com.qihoo.haosou.db.DBFrontendManager;
import com.qihoo.haosou.db.DBFrontendObserver;
import com.qihoo.haosou.db.FavoritesUrlInfo;
import com.qihoo.haosou.event.SearchRequestEvent;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.view.searchview.OpenMode;
import com.qihoo.haosou.view.searchview.PageType;
import com.qihoo.haosou.view.searchview.SearchCallback;

import java.util.List;

/** Favorites page of FavoritesAndHistoryActivity; a tapped favorite is opened in the browser. */
public class FavouriteFragment extends BaseFragment {
    /**
     * May be null (the no-argument constructor passes null); the adapter then falls back to the
     * activity as its context.
     */
    private final Context context;
    private FavoritesAdapter adapter;
    private int requestToken;
    private DBFrontendObserver observer;

    public FavouriteFragment() {
        this(null);
    }

    public FavouriteFragment(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.haosou_fragment_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.haosou_list);
        listView.setEmptyView(view.findViewById(R.id.haosou_list_empty));
        adapter = new FavoritesAdapter(context != null ? context : getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                FavoritesUrlInfo info = adapter.getItem(position);
                // Posted sticky, so a subscriber that registers after this screen finishes can
                // still pick the request up.
                QEventBus.getEventBus().postSticky(new SearchRequestEvent(info.getUrl(), "favorite",
                        PageType.WebPage.ordinal(), OpenMode.newTab, SearchCallback.current));
                getActivity().finish();
            }
        });
        // The token tags this fragment's requests; onLoadedAllFavorite drops replies that carry
        // any other token.
        requestToken = DBFrontendManager.getInstance().requestToken();
        adapter.setToken(requestToken);
        observer = new DBFrontendObserver() {
            public void onRemoteException(Exception ex) {
            }

            public void onAddFavorites(int token, long dbId, String url) {
            }

            public void onAddHistory(int token, long dbId, String url) {
            }

            public void onLoadedAllFavorite(int token, final List<FavoritesUrlInfo> favorites) {
                Activity activity = getActivity();
                // Replies for another token, or replies arriving after the fragment has left its
                // activity (null activity), are ignored.
                if (token != requestToken || activity == null) {
                    return;
                }
                // The adapter must be changed on the UI thread, so the data swap and refresh are
                // posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setData(favorites);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            public void onDeleteFavoriteById(int token, long id, String url) {
                // Ignores the token, so a deletion from any caller reloads this list, and the
                // whole list is fetched again rather than one row being removed.
                fillDataAndMayBeEdit();
            }
        };
        // The observer is registered before the first load request, so the result cannot arrive
        // with nobody listening.
        DBFrontendManager.getInstance().addObserver(observer);
        fillDataAndMayBeEdit();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops later callbacks from reaching an adapter whose view is gone.
        DBFrontendManager.getInstance().removeObserver(observer);
        super.onDestroyView();
    }

    /** Reloads all favorites into the list. */
    public void fillDataAndMayBeEdit() {
        // Before onCreateView the adapter is null and nothing is requested; results come back
        // through the observer, not as a return value.
        if (adapter != null) {
            DBFrontendManager.getInstance().getAllFavorites(requestToken);
        }
    }
}
