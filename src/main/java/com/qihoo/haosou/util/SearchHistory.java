package com.qihoo.haosou.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** The last 20 searched queries of this run, newest first. */
public class SearchHistory {
    private static final int MAX = 20;
    private static final SearchHistory instance = new SearchHistory();
    private final LinkedList<String> queries = new LinkedList<String>();

    public static SearchHistory getInstance() {
        return instance;
    }

    public synchronized void add(String query) {
        // Trimming comes before removal, so "foo " and "foo" count as one entry; a null query
        // throws NullPointerException.
        String q = query.trim();
        queries.remove(q);
        queries.addFirst(q);
        // Each add inserts one entry, so at most one is ever over the limit; the 21st distinct
        // query drops the oldest.
        if (queries.size() > MAX) {
            queries.removeLast();
        }
    }

    public synchronized List<String> getAll() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new ArrayList<String>(queries);
    }
}
