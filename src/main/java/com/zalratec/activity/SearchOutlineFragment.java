/*
 * Shows the idle state of the search screen: a paged grid of hot query tags fetched from a URL,
 * and a list of past searches loaded from SearchHistory in the background. Tapping a tag or a
 * history row calls back into the owning SearchActivity to start a search. The plus icon on a
 * history row only fills the search box. Two AsyncTask fields keep at most one load of each kind
 * running, are reset when a load finishes, and are cancelled with the view. pageStart selects the
 * visible slice of hot queries, moves forward on the change button, and is saved across
 * recreation.
 */
package com.zalratec.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.control.CachedFetcher;
import com.zalratec.control.SearchHistory;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.util.ScreenUtils;
import com.zalratec.util.StringUtils;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchOutlineFragment extends Fragment implements View.OnClickListener {
    private final String TAG = "SearchOutlineFragment";
    private FragmentActivity activity;
    private SearchHistory.SearchItem[] historyItems = null;
    private ArrayList<Map<String, Object>> hotQueries;
    private HistoryAdapter historyAdapter;
    private ListView historyList;
    private View historyLayout;
    private GridView tagGrid;
    private WarningDialog clearDialog;

    private int pageStart = 0;
    /**
     * These are static, so once a small screen lowers them to 12 and 6 in onCreateView, they stay
     * lowered for later instances in the same process.
     */
    private static int pageSize = 16;
    private static int columnCount = 8;
    private View hotQueryLayout;

    /**
     * A non-null value means a load is running. Both load methods check it before starting another
     * task.
     */
    private AsyncTask loadQueriesTask = null;
    private AsyncTask loadHistoryTask = null;

    private LayoutInflater inflater = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, not per view, so fetched queries survive view
        // recreation and are not fetched again.
        hotQueries = new ArrayList<Map<String, Object>>();
        activity = getActivity();

        historyAdapter = new HistoryAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_search_outline, container, false);
        view.findViewById(R.id.button_change).setOnClickListener(this);
        view.findViewById(R.id.button_clear).setOnClickListener(this);

        hotQueryLayout = view.findViewById(R.id.layout_hot_query);
        tagGrid = (GridView) view.findViewById(R.id.grid_view_search_tag);
        tagGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reports an analytics event before the search. The string is passed through
                // unchanged.
                QHStatAgent.onEvent(activity, "faxian007");
                String keyword = ((TextView) view.findViewById(R.id.textview_tag)).getText().toString();
                // The tag is stored in history as type 2, the same value passed as the tab, so it
                // later shows with the tag icon.
                SearchHistory.getInstance().addKeyword(StringUtils.normalize(keyword), 2, true);
                ((SearchActivity) activity).startSearch(keyword, 2);
                ((SearchActivity) activity).hideInput();
            }

        });

        // Screens whose longest side is at most 800 pixels get 6 landscape columns and 12 tags per
        // page instead of 8 and 16. Portrait always uses 4 columns.
        if (ScreenUtils.getMaxScreenSide() <= 800) {
            columnCount = 6;
            pageSize = 12;
        }

        if (ScreenUtils.isLandscape()) {
            tagGrid.setNumColumns(columnCount);
        } else {
            tagGrid.setNumColumns(4);
        }

        historyLayout = view.findViewById(R.id.layout_history);
        historyList = (ListView) view.findViewById(R.id.listview_history);
        historyList.setAdapter(historyAdapter);
        // Both loads start as soon as the view exists. History is reloaded again on every show
        // through onHiddenChanged.
        loadHistory();
        loadHotQueries();

        // When the host is a touch listener, as SearchActivity is, touching the history area
        // closes the keyboard.
        if (activity instanceof View.OnTouchListener) {
            historyLayout.setOnTouchListener((View.OnTouchListener) activity);
            historyList.setOnTouchListener((View.OnTouchListener) activity);
        }

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The history entry's type is passed as the search tab, and the position indexes
                // the array the adapter currently displays.
                QHStatAgent.onEvent(activity, "faxian009");
                ((SearchActivity) activity).startSearch(historyItems[position].keyword, historyItems[position].type);
            }
        });

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // reload the history whenever the fragment is shown again
        if (!hidden) {
            loadHistory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key spelling must match the one read in onActivityCreated.
        outState.putInt("CUREENT_START", pageStart);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs after onCreateView has already drawn the first page, so the restored
            // offset takes effect on the next refreshHotQueryPage call.
            pageStart = savedInstanceState.getInt("CUREENT_START", 0);
        }
    }

    private void loadHotQueries() {
        // A fetch starts only when nothing is loaded and none is running. Otherwise the existing
        // data is just re-bound to the new grid.
        if (hotQueries.isEmpty() && loadQueriesTask == null) {
            CachedFetcher.StringCallback callback = new CachedFetcher.StringCallback() {
                @Override
                public void onResult(String result) {
                    if (result != null) {
                        try {
                            // Expects an object whose "data" array holds strings. Each string is
                            // wrapped in a map under "tag", the key SimpleAdapter binds to
                            // textview_tag.
                            JSONArray queryArray = new JSONObject(result).getJSONArray("data");
                            for (int i = 0; i < queryArray.length(); i++) {
                                Map<String, Object> item = new HashMap<String, Object>();
                                item.put("tag", queryArray.getString(i));
                                hotQueries.add(item);
                            }
                            hotQueryLayout.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            LogUtils.Logger.error(TAG, "load hot query fail:" + e.toString());
                            // A parse failure discards any partly added items and hides the hot
                            // query section.
                            hotQueries.clear();
                            hotQueryLayout.setVisibility(View.GONE);
                        }
                    }
                    // A null result skips parsing but still refreshes. With nothing loaded and
                    // pageStart 0 that shows an empty page.
                    loadQueriesTask = null;
                    refreshHotQueryPage();
                }

                @Override
                public void onError(String msg) {
                    // On error the grid is not refreshed. The task field is reset, so the next
                    // view creation tries again.
                    Toast.makeText(activity, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
                    loadQueriesTask = null;
                }
            };
            // The third argument is 24 × 3600 = 86400.
            loadQueriesTask = CachedFetcher.getInstance().fetchAsync(UrlConfigManager.getInstance().getUrl("SEARCH_TAG_URL"), callback, 24 * 3600);
        } else {
            refreshHotQueryPage();
        }
    }

    private void updateHistoryVisibility() {
        // Hidden when the items are null or empty.
        if (historyItems == null || historyItems.length == 0) {
            historyLayout.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadHistory() {
        // The visibility is set from the current items right away, then corrected when the
        // background load finishes.
        updateHistoryVisibility();
        if (loadHistoryTask == null) {
            try {
                loadHistoryTask = new AsyncTask<Object, Object, Object>() {

                    @Override
                    protected Object doInBackground(Object... arg0) {
                        return SearchHistory.getInstance().getKeywords();
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        // A null result keeps the previously shown items.
                        if (result != null) {
                            historyItems = (SearchHistory.SearchItem[]) result;
                            historyAdapter.notifyDataSetChanged();
                        }
                        loadHistoryTask = null;
                        updateHistoryVisibility();
                    }

                    @Override
                    protected void onCancelled() {
                        // A cancelled load leaves the items unchanged and frees the guard so a
                        // later show can reload.
                        loadHistoryTask = null;
                        historyAdapter.notifyDataSetChanged();
                    }
                };
                loadHistoryTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
                loadHistoryTask = null;
            }
        }
    }

    private void refreshHotQueryPage() {
        // Takes a full page when enough items remain, otherwise the rest. With 20 items and
        // pageSize 16, pageStart 0 gives [0,16) and pageStart 16 gives count 4, that is [16,20).
        int count = hotQueries.size() >= (pageStart + pageSize) ? pageSize : (hotQueries.size() - pageStart);
        tagGrid.setAdapter(new SimpleAdapter(activity, hotQueries.subList(pageStart, count + pageStart),
                R.layout.gridview_item_search_tag, new String[]{"tag"}, new int[]{R.id.textview_tag}));
    }

    @Override
    public void onClick(View v) {
        if (R.id.button_change == v.getId()) {
            QHStatAgent.onEvent(activity, "faxian010");
            // Moves forward by one page and wraps to 0 when the next start would reach the end.
            // With 20 items, 0 goes to 16, and 16 goes back to 0 because 32 is at least 20.
            pageStart = (pageStart + pageSize) >= hotQueries.size() ? 0 : pageStart + pageSize;
            refreshHotQueryPage();
        } else if (R.id.button_clear == v.getId()) {
            // The dialog is built once and reused on later clears.
            if (clearDialog == null) {
                clearDialog = new WarningDialog(activity);
                clearDialog.setTitle(R.string.alert_title);
                clearDialog.setMessage(R.string.search_clear_history);
                clearDialog.setFinishButton(R.string.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        QHStatAgent.onEvent(activity, "faxian008");
                        // Clears the stored history, then empties the in-memory list so the list
                        // and its section update immediately.
                        SearchHistory.getInstance().clear();
                        historyItems = null;
                        updateHistoryVisibility();
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                clearDialog.setSecondButton(R.string.cancel, null);
            }
            clearDialog.show();
        }
    }


    @Override
    public void onDestroyView() {
        // Only the hot query task field is reset here, so a recreated view can fetch again. Data
        // already loaded stays in hotQueries.
        if (TaskUtils.isRunning(loadQueriesTask)) {
            loadQueriesTask.cancel(true);
            loadQueriesTask = null;
        }
        if (TaskUtils.isRunning(loadHistoryTask)) {
            loadHistoryTask.cancel(true);
        }
        super.onDestroyView();
    }

    class HistoryAdapter extends BaseAdapter {
        public int getCount() {
            // An empty or cleared history shows no rows.
            return historyItems == null ? 0 : historyItems.length;
        }

        public Object getItem(int position) {
            return getHistoryItem(position);
        }

        public SearchHistory.SearchItem getHistoryItem(int position) {
            return historyItems[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View view, final ViewGroup parent) {
            final SearchHistory.SearchItem item = getHistoryItem(position);

            if (view == null) {
                // A recycled row view is reused as is. Only a missing view is inflated.
                view = inflater.inflate(R.layout.listview_item_search_history, parent, false);
            }

            ImageView iconLeftView = (ImageView) view.findViewById(R.id.history_icon_left);
            // The icon follows the stored search type, using the same mapping as
            // SearchActivity.getSearchIcon.
            iconLeftView.setImageResource(SearchActivity.getSearchIcon(item.type));

            TextView historyView = (TextView) view.findViewById(R.id.textview_history);
            historyView.setText(item.keyword);

            // Copies the keyword into the search box without searching. The activity's text
            // watcher then shows suggestions.
            view.findViewById(R.id.imgview_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SearchActivity) activity).setSearchText(item.keyword);
                }
            });

            // The row is tagged with its keyword.
            view.setTag(item.keyword);
            return view;
        }
    }
}
