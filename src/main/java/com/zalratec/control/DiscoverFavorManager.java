/*
 * Keeps up to 200 favorited discover URLs with titles in a private SharedPreferences file, where
 * each key is a timestamp string and each value is the URL, an ampersand, then the title. init
 * loads the file once into an insertion-ordered map, sorted by those keys. add, update and remove
 * then change the map and the file together under the instance lock, so in-memory order and stored
 * keys stay in step. get, count and isFavored read only the map.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalratec.ReaderApplication;
import com.zalratec.util.StringUtils;
import com.utils.Date;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class DiscoverFavorManager {
	protected static final int MAX_NUM = 200;
	protected static final String SEARCH_HISTORY_DB_KEY = "search-favor";
	protected static final String FAVOR_VAL_KEY = "discover-favor";// 发现收藏
	private static DiscoverFavorManager sInstance = null;
	private SharedPreferences mSharedPreferences = null;
	/**
	 * Keyed by URL; iteration order is oldest first, which add relies on when evicting.
	 */
	private LinkedHashMap<String, FavorValue> mUrls = null;
	private static final String NOTITLE = "无标题";

	/**
	 * ts is also the preference key of the entry, so removal and title updates must reuse it
	 * rather than a new timestamp.
	 */
	class FavorValue {
		String ts;
		String title;

		FavorValue(String title, String ts) {
			this.ts = ts;
			if (StringUtils.isEmpty(title)) {
				this.title = NOTITLE;
			} else {
				this.title = title;
			}
		}
	}

	protected DiscoverFavorManager() {
		init();
	}

	private void init() {
		if (mSharedPreferences == null) {
			mSharedPreferences = ReaderApplication.getGlobalContext()
					.getSharedPreferences(SEARCH_HISTORY_DB_KEY,
							Context.MODE_PRIVATE);
		}
		if (mUrls == null) {
			mUrls = new LinkedHashMap<String, FavorValue>();
			TreeMap<String, String> sortMap = new TreeMap<String, String>();
			// TreeMap orders the keys as strings, so timestamps with the same number of digits
			// load in chronological order.
			sortMap.putAll((Map) mSharedPreferences.getAll());

			for (Iterator<Entry<String, String>> it = sortMap.entrySet()
					.iterator(); it.hasNext();) {
				Entry<String, String> item = it.next();
				String val = item.getValue();
				String url;
				String title;
				// Titles are stored with ampersands turned into spaces, so the last ampersand
				// separates URL from title. For example "a?x=1&y=2&News" yields URL "a?x=1&y=2"
				// and title "News". A value with no ampersand, or one only at index 0, is taken
				// whole as the URL.
				int sepa = val.lastIndexOf("&");
				if (sepa <= 0) {
					title = NOTITLE;
					url = val;
				} else {
					if (sepa != val.length() - 1) {
						title = val.substring(sepa + 1);
					} else {
						title = NOTITLE;
					}
					url = val.substring(0, sepa);
				}

				FavorValue val_obj = new FavorValue(title, item.getKey());
				mUrls.put(url, val_obj);
			}
		}
	}

	public static DiscoverFavorManager getInstance() {
		if (sInstance == null) {
			sInstance = new DiscoverFavorManager();
		}
		return sInstance;
	}

	public synchronized void add(String url, String title) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// TreeMap数据类型，可以根据timestamp的值自动排序
		String ts = String.valueOf(Date.getTimestamp());
		FavorValue val_obj = new FavorValue(title, ts);
		// Removing before putting moves a re-added URL to the newest end and drops its old
		// timestamp key from the file.
		FavorValue old_obj = mUrls.remove(url);
		if (old_obj != null) {
			editor.remove(old_obj.ts);
		}
		mUrls.put(url, val_obj);

		// Evicts the oldest entry, the first in iteration order, from both the map and the file.
		if (mUrls.size() > MAX_NUM) {
			Entry<String, FavorValue> item = mUrls.entrySet().iterator().next();
			mUrls.remove(item.getKey());
			editor.remove(item.getValue().ts);
		}

		// An empty title is saved as the URL plus a trailing ampersand, which init reads back as
		// the no-title placeholder.
		if (StringUtils.isEmpty(title)) {
			editor.putString(ts, url + "&");
		} else {
			editor.putString(ts, url + "&" + title.replaceAll("&", " "));
		}
		editor.commit();
	}

	// add when url is not favored yet
	public synchronized void update(String url, String title) {
		// An empty title leaves the favorite unchanged. An existing entry keeps its timestamp key
		// and therefore its position in get().
		if (StringUtils.isEmpty(title)) {
			return;
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		FavorValue val_obj = mUrls.get(url);
		if (val_obj == null) {
			add(url, title);
		} else {
			val_obj.title = title;
			editor.putString(val_obj.ts, url + "&"
					+ title.replaceAll("&", " "));
			editor.commit();
		}
	}

	public synchronized void remove(String url) {
		if (mUrls.containsKey(url)) {
			FavorValue val_obj = mUrls.get(url);
			mUrls.remove(url);

			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.remove(val_obj.ts);
			editor.commit();
		}
	}

	/**
	 * Builds a new list, oldest favorite first, so callers can change it without touching the map.
	 */
	public synchronized List<FavorItem> get() {
		List<FavorItem> list = new ArrayList<FavorItem>(mUrls.size());
		FavorItem item;
		for (Iterator<Entry<String, FavorValue>> it = mUrls.entrySet()
				.iterator(); it.hasNext();) {
			Entry<String, FavorValue> entry = it
					.next();
			item = new FavorItem(entry.getKey(), entry.getValue().title);
			list.add(item);
		}
		return list;
	}

	public synchronized int count() {
		return mUrls.size();
	}

	public synchronized boolean isFavored(String url) {
		return mUrls.containsKey(url);
	}

	public static class FavorItem {
		public String title;
		public String url;

		FavorItem(String url, String title) {
			this.title = title;
			this.url = url;
		}
	}
}
