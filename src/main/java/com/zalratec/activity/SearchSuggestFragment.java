/*
 * Shows up to six search suggestions under a search box, fetched asynchronously for each typed
 * query, with the part that matches the query highlighted. onQueryChanged normalizes the text,
 * clears the shown list when the new text no longer contains the previous query, and calls
 * requestSuggestions. Each reply is parsed and filtered into whichever of two lists is not on
 * screen, and it is swapped in only if it is nonempty. Tapping a row either opens a book page or
 * records the keyword in history and starts a search in a SearchActivity or SearchAllActivity
 * host.
 */
package com.zalratec.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.searchall.SearchAllActivity;
import com.zalratec.control.CachedFetcher;
import com.zalratec.control.SearchHistory;
import com.zalratec.util.StringUtils;
import com.utils.config.UrlConfigManager;
import com.utils.TaskUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestFragment extends Fragment implements
		AdapterView.OnItemClickListener {
     
	/**
	 * Double buffer: the adapter reads suggestLists[currentIndex], while replies fill the other
	 * list. Flipping currentIndex then refreshing swaps the content in one step.
	 */
	private ArrayList<SuggestItem>[] suggestLists;
	private int currentIndex;
	private LayoutInflater inflater;
	private ListView listView;
	private String lastQuery;
    private int taskIndex;
	/**
	 * Two request slots, chosen in turn by taskIndex. A new request cancels only the unfinished
	 * task in the slot it reuses, which is the one started two requests earlier.
	 */
	private AsyncTask[] requestTasks;
	private FragmentActivity activity;
	
	// config
	private static int bookIconRes = R.drawable.ic_search_book;
	private static int authorIconRes = R.drawable.ic_search_author;
	/**
	 * Cleared while onItemClick runs, so any onQueryChanged call made during that handling sends
	 * no request.
	 */
	private boolean suggestEnabled;
	
	private ForegroundColorSpan highlightSpan = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both arrays have two entries to match the modulo-2 stepping in nextIndex and
		// requestSuggestions.
		requestTasks = new AsyncTask[2];
		suggestLists = new ArrayList[2];
		suggestLists[0] = new ArrayList<SuggestItem>();
		suggestLists[1] = new ArrayList<SuggestItem>();
		currentIndex = 0;
        taskIndex = 0;
        
        highlightSpan = new ForegroundColorSpan(getResources().getColor(
                R.color.orange));
        
        activity = getActivity();
        suggestEnabled = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View rootView = inflater.inflate(R.layout.fragment_search_suggest,
				container, false);

		listView = (ListView) rootView.findViewById(R.id.listview_suggest);
		listView.setAdapter(new SuggestAdapter());

		setupListeners();

		return rootView;
	}

	private void setupListeners() {
		listView.setOnItemClickListener(this);
	}

	private void refreshList() {
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	public void onQueryChanged(String query, final int type) {
		String bookName = StringUtils.normalize(query);
		// With lastQuery "harry" and new text "harr", the new text does not contain the old one,
		// so the shown list is cleared. With "harry p" it does, so the old suggestions stay until
		// new ones arrive.
		if (lastQuery != null && !bookName.contains(lastQuery)) {
			suggestLists[currentIndex].clear();
			refreshList();
			if (StringUtils.isEmpty((CharSequence) bookName))
				lastQuery = bookName;
		}
		// lastQuery is updated when a request is actually sent, or set empty when the box is
		// cleared, so late replies for an earlier query are ignored.
		if (!StringUtils.isEmpty((CharSequence) bookName)
				&& suggestEnabled) {
			lastQuery = bookName;
			requestSuggestions(lastQuery, type);
		}
	}

	/**
	 * Filled from a reply's word, id and category keys. The parser never sets direct, so it stays
	 * false for parsed items.
	 */
	private class SuggestItem {
		String word = null;
		String id = null;
		String category = null;
		boolean direct = false;
	}

	private class SuggestAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getSuggestion(position);
		}

		@Override
		public int getCount() {
			// Follows currentIndex, so the count and rows switch together when the buffers swap.
			return suggestLists[currentIndex].size();
		}

		public SuggestItem getSuggestion(int position) {
			return suggestLists[currentIndex].get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SuggestItem item = getSuggestion(position);

			SuggestViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.listview_item_search_suggest, parent, false);
				holder = new SuggestViewHolder();

				holder.suggestText = (TextView) convertView
						.findViewById(R.id.suggest_text);
				holder.suggestIcon = (ImageView) convertView
						.findViewById(R.id.suggest_icon_left);
				holder.readDirectView = convertView
						.findViewById(R.id.imgview_read_direct);
				holder.addView = convertView.findViewById(R.id.imgview_add);

				convertView.setTag(holder);
			} else {
				holder = (SuggestViewHolder) convertView.getTag();
			}

			// Row views are recycled, so the read-direct marker is reset on every bind.
			holder.readDirectView.setVisibility(View.INVISIBLE);

			// highlight the part of the word that matches the query
			int keywordLength = StringUtils.commonPrefixLength(item.word, lastQuery);
			// For example, word "harry potter" with lastQuery "harry" gives 5, so characters 0 to
			// 4 are drawn in the highlight colour.
			if (keywordLength != 0) {
				if (keywordLength == lastQuery.length()
						&& keywordLength == item.word.length()
						&& isNameType(item.category) && item.id != null) {
				}

				SpannableStringBuilder builder = new SpannableStringBuilder(
						item.word);
				builder.setSpan(highlightSpan, 0, keywordLength, 17);
				holder.suggestText.setText(builder);
			} else {
				holder.suggestText.setText(item.word);
			}

			holder.suggestIcon.setImageResource(getCategoryIcon(item.category));
			
			// The listener is set again on each bind, so a recycled row fills in its current word,
			// not the word of an earlier binding.
			final String word = item.word;
			holder.addView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (activity instanceof SearchActivity) {
						((SearchActivity) activity).setSearchText(word);
					} else if (activity instanceof SearchAllActivity) {
						 ((SearchAllActivity) activity).setKeyword(word);
					}
				}
			});
			
			return convertView;
		}

		/**
		 * Maps "author" to 1, "tag" to 2 and every other category to 0. The result is passed to
		 * SearchActivity.getSearchIcon.
		 */
		private int getCategoryIcon(String category) {
			int iconType = 0;
			switch (category) {
			case "author":
				iconType = 1;
				break;
			case "tag":
				iconType = 2;
				break;
			}
			
			return SearchActivity.getSearchIcon(iconType);
		}

		class SuggestViewHolder {
			TextView suggestText;
			ImageView suggestIcon;
			View readDirectView;
			View addView;
		}

	}

	/**
	 * Returns the buffer not on display: 0 gives 1, and 1 gives 0.
	 */
	private int nextIndex() {
		return (currentIndex + 1) % 2;
	}

	private void requestSuggestions(final String query, final int type) {
		CachedFetcher.ResultCallback resultCallback = new CachedFetcher.ResultCallback() {

			@Override
			public void onSuccess(Object result) {
				handleResult((JSONArray) result);
			}

			@Override
			public void onError(String message) {
			}

			@Override
			public Object convert(String response) {
				return parseResult(response);
			}

			public void handleResult(JSONArray jsonArray) {
				// Accepts the reply only if the current query still contains the one this request
				// was sent for. A reply for "har" is kept while the box reads "harry". After the
				// box is cleared, lastQuery is "", and any nonempty query is rejected.
				if (lastQuery == null || lastQuery.contains(query)) {
					int idx = nextIndex();
					suggestLists[idx].clear();
					// The limit of six counts only items that were kept, so filtered entries do
					// not use up places.
					for (int i = 0; i < jsonArray.length()
							&& suggestLists[idx].size() < 6; i++) {
						JSONObject jsonObject = jsonArray.optJSONObject(i);
						if (jsonObject != null && jsonObject.has("word")) {
							SuggestItem item = new SuggestItem();
							item.word = jsonObject.optString("word");
							item.id = jsonObject.optString("id");
							item.category = jsonObject.optString("category");
							
							// Drops "all" entries. Inside SearchAllActivity it also drops author
							// and tag entries.
							if (query != null && item.category != null
									&& !item.category.equals("all") 
									&& !((activity instanceof SearchAllActivity) && (item.category.equals("author") || item.category.equals("tag"))))
								suggestLists[idx].add(item);
						}
					}
					// A reply with no usable items leaves the current list on screen.
					if (suggestLists[idx].size() != 0) {
						currentIndex = idx;
						refreshList();
					}
				}
			}

			public JSONArray parseResult(String result) {
				JSONArray array = null;
				try {
					if (result != null) {
						JSONObject jsonObject = new JSONObject(result);
						array = jsonObject.optJSONArray("result");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return array;
			}
		};

		// For requests A, B and C: A takes slot 1, B takes slot 0, and C takes slot 1 again,
		// cancelling A if it is still running.
		taskIndex = (taskIndex + 1) % 2;
		if (!TaskUtils.isFinished(requestTasks[taskIndex]))
			requestTasks[taskIndex].cancel(true);

		// The suggest URL comes from configuration and is formatted with the query and an empty
		// second argument. The returned task is stored so a later request can cancel it.
		requestTasks[taskIndex] = CachedFetcher
				.getInstance()
				.fetchAsync(
						TaskUtils
								.format(UrlConfigManager.getInstance().getUrl(
										"SEARCH_SUGGEST_URL"),
										new Object[] { query, "" }),
						resultCallback, 300);
	}
	
	public void setSuggestEnabled(boolean enabled) {
		suggestEnabled = enabled;
	}
	
	/**
	 * A null category counts as a name, as does "name"; onItemClick searches every other category
	 * with type 1.
	 */
	private boolean isNameType(String category) {
		return category == null || category.equals("name");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores a position past the end of the shown list, since the buffers may have changed
		// since the row was drawn.
		if (suggestLists[currentIndex].size() <= position)
			return;
		
		SuggestItem item = suggestLists[currentIndex].get(position);
		
		setSuggestEnabled(false);
		
		if (item.direct) {
			BookIntroPage.start(activity, item.id, "search-direct");
		} else {
			if (activity instanceof SearchActivity) {
				int searchType = 0;
				if (!isNameType(item.category))
					searchType = 1;
				// History stores the normalized word, while the search itself receives the word as
				// displayed.
				SearchHistory.getInstance().addKeyword(StringUtils.normalize(item.word),
						searchType, true);
				((SearchActivity) activity).startSearch(item.word, searchType);
			} else if (activity instanceof SearchAllActivity) {
				SearchHistory.getInstance().addKeyword(StringUtils.normalize(item.word),
						0, true);
				((SearchAllActivity) activity).setKeywordAndSearch(item.word, 0);
			}
		}
		
		// Restores fetching once the tap has been handled, so later typing brings suggestions
		// again.
		setSuggestEnabled(true);
	}

}
