/*
 * Lists past queries from SearchHistory in a simple text list. Tapping a row posts a sticky search
 * request for that text as a web page in a new tab with source "history", then finishes the host
 * activity. fillData can be called again to refresh the rows.
 */
package com.qihoo.haosou.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.event.SearchRequestEvent;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.util.SearchHistory;
import com.qihoo.haosou.view.searchview.OpenMode;
import com.qihoo.haosou.view.searchview.PageType;
import com.qihoo.haosou.view.searchview.SearchCallback;

/** History page of FavoritesAndHistoryActivity: the searched queries; a tapped one is searched again. */
public class HistoryFragment extends BaseFragment {
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.haosou_fragment_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.haosou_list);
        listView.setEmptyView(view.findViewById(R.id.haosou_list_empty));
        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row text itself is resubmitted as the query; the sticky post lets a later
                // subscriber receive it after this screen is gone.
                QEventBus.getEventBus().postSticky(new SearchRequestEvent(adapter.getItem(position),
                        "history", PageType.WebPage.ordinal(), OpenMode.newTab, SearchCallback.current));
                getActivity().finish();
            }
        });
        // Filled right after the adapter is created, because fillData does nothing while the
        // adapter is null.
        fillData();
        return view;
    }

    /** Reloads the queries into the list. */
    public void fillData() {
        if (adapter != null) {
            // Clearing first keeps a refresh from duplicating rows that are already shown.
            adapter.clear();
            adapter.addAll(SearchHistory.getInstance().getAll());
        }
    }
}
