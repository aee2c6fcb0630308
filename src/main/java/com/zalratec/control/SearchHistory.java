/*
 * Keeps a short list of recent search keywords in the "search-history" SharedPreferences file,
 * through two lazily created singletons that store under different keys. Each keyword maps to a
 * JSON object holding a type and a freeze flag, in an insertion-ordered map where the last entry
 * is the newest. addKeyword moves the keyword to the end, drops the oldest entry once there are
 * more than 10, and writes the whole map back. getKeywords returns the entries newest first, and
 * clear empties memory only after the stored key is removed.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalratec.ReaderApplication;
import com.zalratec.util.PrefsHelper;
import com.zalratec.util.StringUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchHistory {
    private static SearchHistory defaultInstance = null;
    private static SearchHistory allInstance = null;

    private SharedPreferences preferences = null;
    private LinkedHashMap history = null;

    protected String historyKey;

    public static class SearchItem {
        public String keyword = "";
        public int type = 0;
    }

    /**
     * Sets no key and loads nothing, while the other methods read history and preferences
     * directly, so those must be loaded first, as the type constructor does.
     */
    public SearchHistory() {}

    /**
     * Type 1 selects the "history_search_all" key; every other value shares the "history" key.
     */
    protected SearchHistory(int type) {
        if (type == 1) {
            historyKey = "history_search_all";
        } else {
            historyKey = "history";
        }
        loadHistory();
    }

    /**
     * Each field is filled only while null, so later calls keep the map already in memory instead
     * of reloading it, and an empty map is passed as the default value.
     */
    protected void loadHistory() {
        if (preferences == null) {
            preferences = ReaderApplication.getAppContext().getSharedPreferences("search-history", Context.MODE_PRIVATE);
        }
        if (history == null) {
            history = (LinkedHashMap) PrefsHelper.getObject(preferences, historyKey, new LinkedHashMap());
        }
    }

    public static SearchHistory getInstance() {
        return obtainInstance(0);
    }

    public static SearchHistory getAllInstance() {
        return obtainInstance(1);
    }

    /**
     * Type 1 returns the all-instance and every other value the default one, each created on first
     * request.
     */
    private static SearchHistory obtainInstance(int type) {
        SearchHistory instance;
        if (type == 1) {
            if (allInstance == null) {
                allInstance = new SearchHistory(type);
            }
            instance = allInstance;
        } else {
            if (defaultInstance == null) {
                defaultInstance = new SearchHistory(type);
            }
            instance = defaultInstance;
        }

        return instance;
    }

    public synchronized void addKeyword(final String keyword) {
        addKeyword(keyword, 0);
    }

    public synchronized void addKeyword(final String keyword, final int type) {
        addKeyword(keyword, type, false);
    }

    /**
     * The freeze flag is written only when the entry is created; later calls for a frozen keyword
     * keep its old type, e.g. a keyword first added as type 2 with freeze true stays type 2 when
     * re-added as type 0.
     */
    public synchronized void addKeyword(final String keyword, final int type, final boolean freeze) {
        if (StringUtils.isEmpty(keyword)) {
            return;
        }

        // Taking the entry out first makes the put below append it at the end, which marks it as
        // the newest.
        JSONObject value = (JSONObject) history.remove(keyword);//removed here and re-added at the end
        try {
            if (value == null) {
                value = new JSONObject();
                value.put("freeze", freeze);
                value.put("type", type);
            } else if (!value.optBoolean("freeze",false)) {
                value.put("type", type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        history.put(keyword, value);

        // Each call adds at most one key, so removing the first, oldest key keeps the size at 10
        // or fewer; e.g. 10 entries plus a new "x" make 11, and the earliest keyword is dropped.
        if (history.size() > 10) {
            final Iterator iterator = history.keySet().iterator();
            final Object firstElement = iterator.next();
            history.remove(firstElement);//remove first element
        }

        PrefsHelper.putObject(preferences.edit(), historyKey, history);
    }

    public synchronized void clear() {
        if (preferences.edit().remove(historyKey).commit()) {
            history.clear();
        }
    }

    /**
     * Fills the array from its last slot backwards while walking keys oldest first, so keys added
     * as a, b, c come back as [c, b, a].
     */
    public synchronized SearchItem[] getKeywords() {
        SearchItem[] kwds = new SearchItem[history.size()];

        final Iterator iterator = history.keySet().iterator();
        for (int i = history.size() - 1; i >= 0; --i) {
            kwds[i] = new SearchItem();
            kwds[i].keyword = iterator.next().toString();
            try {
                // A value that cannot be parsed back as JSON falls back to type 0 rather than
                // failing the whole list.
                JSONObject jsonObject = new JSONObject(history.get(kwds[i].keyword).toString());
                kwds[i].type = jsonObject.optInt("type", 0);
            } catch (JSONException e) {
                kwds[i].type = 0;
                e.printStackTrace();
            }
        }

        return kwds;
    }
}
