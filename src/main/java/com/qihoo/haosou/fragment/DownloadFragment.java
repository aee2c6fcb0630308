/*
 * Lists the file names found in the app-specific external downloads directory as plain text rows,
 * built once when the view is created.
 */
package com.qihoo.haosou.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qihoo.haosou.subscribe.vertical.book.R;

import java.io.File;

/** Files downloaded by the browser (the app's download directory). */
public class DownloadFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.haosou_fragment_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.haosou_list);
        // The empty view shows whenever the adapter ends up with no rows, as happens when the
        // directory is missing, unreadable or empty.
        listView.setEmptyView(view.findViewById(R.id.haosou_list_empty));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1);
        // getExternalFilesDir returns null when shared storage is unavailable, so dir is checked
        // before listing.
        File dir = inflater.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // list() returns null on an I/O error or when dir is not a directory; an empty array adds
        // no rows.
        String[] names = dir != null ? dir.list() : null;
        if (names != null) {
            adapter.addAll(names);
        }
        listView.setAdapter(adapter);
        return view;
    }
}
