/*
 * Keeps the last five search queries in a private SharedPreferences file, oldest first, through
 * one lazily created shared instance. Every public method calls init first, which opens the
 * preferences and loads the stored set only once.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalratec.ReaderApplication;
import com.zalratec.utils.SharedPreferencesUtils;

import java.util.LinkedHashSet;

public class SearchHistoryManager {

	private static final String LOG_TAG = "SearchHistoryManager";
	private static final String SEARCH_HISTORY_DB_KEY = "search-history";
	private static final String SEARCH_HISTORY_VAL_KEY = "history";
	private static final int SEARCH_HISTORY_MAX_NUM = 5;

	private SharedPreferences mSharedPreferences = null;
	/**
	 * Insertion-ordered, so the first element iterated is always the oldest query.
	 */
	private LinkedHashSet<String> mQuerys = null;

	private static SearchHistoryManager sInstance = null;

	private SearchHistoryManager() {
	}

	private void init() {
		if (null == mSharedPreferences) {
			mSharedPreferences = ReaderApplication.getGlobalContext()
					.getSharedPreferences(SEARCH_HISTORY_DB_KEY,
							Context.MODE_PRIVATE);
		}
		if (null == mQuerys) {
			mQuerys = new LinkedHashSet<String>();
			mQuerys = (LinkedHashSet<String>) SharedPreferencesUtils.getStringSet(mSharedPreferences, SEARCH_HISTORY_VAL_KEY, mQuerys);
		}
	}

	public static SearchHistoryManager getInstance() {
		if (null == sInstance) {
			sInstance = new SearchHistoryManager();
		}
		return sInstance;
	}

	// 添加一个历史查询
	// 如果已存在,会被移到历史记录最新的位置
	public void add(String query) {
		init();
		mQuerys.remove(query);
		mQuerys.add(query);

		if (mQuerys.size() > SEARCH_HISTORY_MAX_NUM) {// 移除过多的历史查询key
			// Example: holding a, b, c, d, e, adding f makes six entries and a is dropped.
			String key = mQuerys.iterator().next();
			mQuerys.remove(key);
		}
		SharedPreferencesUtils.put(mSharedPreferences.edit(), SEARCH_HISTORY_VAL_KEY, mQuerys);
	}

	public void clear() {
		init();
		mQuerys.clear();
		// Wipes every key in the search-history preferences file, not just the history entry.
		mSharedPreferences.edit().clear().commit();
	}

	//按添加顺序返回,vals为空时新建数组
	public String[] get(String[] vals) {
		init();
		String[] vs = vals;
		if (null == vs) {
			vs = new String[mQuerys.size()];
		}

		// If vals is too small, toArray returns a new array; if it is larger, the slot right after
		// the last query is set to null.
		return mQuerys.toArray(vs);
	}
}
