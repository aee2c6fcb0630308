/*
 * Shows the saved search history as a tappable list, or an empty view when there is none. onCreate
 * builds the adapter, and onCreateView inflates the layout, wires the clear button and starts
 * loadHistory, which reads keywords on an AsyncTask and stores them in the shared `results` array
 * on the UI thread. The adapter, the row click listener and refreshEmptyState all read `results`,
 * so every change to it is followed by a visibility refresh and a notifyDataSetChanged. Tapping a
 * row asks the host SearchAllActivity to search that keyword and type, and the row's add icon only
 * fills in the keyword.
 */
package com.zalratec.activity.searchall;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.activity.SearchActivity;
import com.zalratec.control.SearchHistory;
import com.zalratec.dialog.WarningDialog;

public class SearchAllOutlineFragment extends Fragment {

    private final String TAG = "SearchAllOutlineFragment";

    private FragmentActivity activity;

    private ListView listView;

    private static int historyLimit = 8;
    private static int pageLimit = 16;

    /**
     * Array shared by the adapter, the row click listener and refreshEmptyState; null means
     * nothing loaded or history cleared, and the adapter then reports zero rows.
     */
    private SearchHistory.SearchItem[] results = null;
    private int loadCount = 0;
    /**
     * Non-null while a history load is running, so loadHistory will not start a second one until
     * this is reset.
     */
    private AsyncTask loadTask = null;
    private WarningDialog clearDialog;
    /**
     * Set in onCreateView and used by the adapter to inflate rows in getView.
     */
    private LayoutInflater inflater = null;

    private OutlineAdapter adapter;
    private View historyLayout;
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
        // Built before the view exists so onCreateView can attach it; it reads `results` only when
        // the list asks for rows.
        adapter = new OutlineAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_outline, container, false);
        setupClearButton(rootView);

        this.inflater = inflater;

        historyLayout = rootView.findViewById(R.id.layout_history);
        ((View) historyLayout.getParent()).setBackgroundColor(Color.WHITE);
        listView = (ListView) rootView.findViewById(R.id.listview_history);

        listView.setAdapter(adapter);
        emptyView = rootView.findViewById(R.id.empty_view);

        // Must run after historyLayout and emptyView are looked up, because refreshEmptyState
        // changes their visibility right away.
        loadHistory();

        // Touches on the history area are passed to the host only when it implements
        // OnTouchListener; otherwise no touch listener is set.
        if (activity instanceof OnTouchListener) {
            historyLayout.setOnTouchListener((OnTouchListener) activity);
            listView.setOnTouchListener((OnTouchListener) activity);
        }
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes `results` directly because adapter rows map one-to-one onto
                // that array.
                QHStatAgent.onEvent(activity, "faxian009");
                ((SearchAllActivity) activity).setKeywordAndSearch(results[i].keyword, results[i].type);
            }
        });
        return rootView;
    }

    class OutlineAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public int getCount() {
            return results == null ? 0 : results.length;
        }

        public SearchHistory.SearchItem getEntry(int position) {
            return results[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SearchHistory.SearchItem entry = getEntry(position);
            View v = convertView;
            // A recycled row is reused as is; no holder is kept, so child views are looked up
            // again on every bind.
            if (v == null) {
                v = inflater.inflate(R.layout.listview_item_search_history, parent, false);
            }

            ImageView leftIcon = (ImageView) v.findViewById(R.id.history_icon_left);
            leftIcon.setImageResource(SearchActivity.getSearchIcon(entry.type));
            ((TextView) v.findViewById(R.id.textview_history))
                    .setText(entry.keyword);
            // The listener is replaced on every bind so a recycled row acts on its current entry;
            // it only sets the keyword and does not start a search.
            v.findViewById(R.id.imgview_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SearchAllActivity) activity).setKeyword(entry.keyword);
                }
            });
            v.setTag(entry.keyword);
            return v;
        }
    }

    private void setupClearButton(View rootView) {
        rootView.findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built once on first tap and then reused.
                if (clearDialog == null) {
                    clearDialog = new WarningDialog(activity);
                    clearDialog.setTitle(R.string.alert_title);
                    clearDialog.setMessage(R.string.search_clear_history);
                    clearDialog.setFinishButton(R.string.confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stored history is cleared first, then the in-memory array, so the
                            // list shows the empty view without waiting for a reload.
                            SearchHistory.getAllInstance().clear();
                            results = null;
                            refreshEmptyState();
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // A null listener leaves the cancel button with no extra action.
                    clearDialog.setSecondButton(R.string.cancel, null);
                }
                clearDialog.show();
            }
        });
    }

    private void loadHistory() {
        // Shows the current state right away, for example the empty view on a first load while
        // `results` is still null.
        refreshEmptyState();
        if (loadTask == null) {
            try {
                loadTask = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return SearchHistory.getAllInstance().getKeywords();
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // A null load result keeps whatever `results` held before.
                        if (o != null) {
                            results = (SearchHistory.SearchItem[]) o;
                            adapter.notifyDataSetChanged();
                        }
                        // Cleared before the refresh so a later loadHistory call can start a new
                        // task.
                        loadTask = null;
                        refreshEmptyState();
                    }

                    @Override
                    protected void onCancelled() {
                        loadTask = null;
                        adapter.notifyDataSetChanged();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
                // If building or starting the task throws, the field is reset so a later call can
                // try again.
                loadTask = null;
            }
        }
    }

    private void refreshEmptyState() {
        // An empty array is treated like null, for example zero saved keywords shows the empty
        // view.
        boolean showHistory = results != null && results.length != 0;
        if (showHistory) {
            historyLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
