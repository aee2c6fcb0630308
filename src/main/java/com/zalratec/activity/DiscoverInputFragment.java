/*
 * Runs the book search input screen: an empty input box shows saved search history, and typed text
 * shows up to six keyword suggestions fetched from a URL. Every text change goes through
 * onTextChanged, which calls either showHistory or showSuggestions. Each submission path ends in
 * submitSearch: the search key, the submit button, a history tap or a suggestion tap. submitSearch
 * records the keyword in historyStore and passes the query, with any type suffix, to
 * DiscoverActivity.startSearch. History loads on a background AsyncTask held in suggestTask, and
 * suggestion fetches rotate through the suggestTasks slots. onCreate must run before onCreateView,
 * because the listeners there use the store, the adapters and the highlight span it creates.
 */
package com.zalratec.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.CachedFetcher;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.SearchHistory;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.util.StringUtils;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜书页面输入框
 */
public class DiscoverInputFragment extends Fragment implements View.OnClickListener
{

	/**
	 * Suffix names indexed directly by searchType, so searchType must stay within 0 to 3;
	 * getFileType ignores searchType and returns the entry at index 3.
	 */
	private static final String[] searchTypeNames = new String[] { "", "有声小说", "漫画", "txt" };

	/**
	 * Kept from onCreateView so both adapters can inflate their rows.
	 */
	private LayoutInflater inflater;

	/**
	 * 上一页
	 */
	private View backButton;

	/**
	 * 搜索按钮
	 */
	private View submitButton;

	/**
	 * 清除按钮
	 */
	private View clearButton;

	/**
	 * 搜索文本框
	 */
	private EditText searchInput;

	/**
	 * 历史记录区
	 */
	private View historyView;

	/**
	 * 提示词区
	 */
	private View suggestView;

	private ListView historyList;

	private HistoryAdapter historyAdapter;

	/**
	 * Stays null until the background load delivers a result, and is set back to null when history
	 * is cleared; HistoryAdapter.getCount treats null as zero rows.
	 */
	private SearchHistory.SearchItem[] historyItems = null;

	/**
	 * 清除历史按钮
	 */
	private View clearHistoryButton;

	/**
	 * 清除历史的对话框
	 */
	private WarningDialog clearHistoryDialog;

	/**
	 * 异步获取历史信息
	 */
	private AsyncTask suggestTask = null;

	private ForegroundColorSpan highlightSpan = null;

	private ListView suggestList;

	private HistoryStore historyStore;

	/**
	 * Shared by SuggestAdapter and the suggestion click listener; handleSuggestions refills it
	 * with at most six words, which matches the initial capacity.
	 */
	private ArrayList<String> suggestWords;

	/**
	 * 推荐词请求的顺序，每次请求+1，到达缓冲值 <code>CALLBACK_BUFFER_SIZE</code> 后再返回0
	 */
	private int suggestTaskIndex = 0;

	/**
	 * At most three suggestion fetches are tracked at once; a new request reuses the oldest slot
	 * and cancels that task if it has not finished.
	 */
	private static final int CALLBACK_BUFFER_SIZE = 3;

	/**
	 * 异步加载可缓存的数据
	 */
	private AsyncTask[] suggestTasks;

	/**
	 * Cleared only while a chosen suggestion is written into the input, so the resulting text
	 * change does not start another fetch for that word.
	 */
	private boolean suggestEnabled = true;

	private View rootView;

	private DiscoverActivity activity;

	/**
	 * 搜索的分类类型
	 */
	private int searchType = 3;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The store loads saved history when it is constructed, and every later read, add or clear
		// goes through this one instance.
		historyStore = new HistoryStore();
		historyAdapter = new HistoryAdapter();
		suggestTasks = new AsyncTask[CALLBACK_BUFFER_SIZE];

		suggestWords = new ArrayList<String>(6);
		highlightSpan = new ForegroundColorSpan(getResources().getColor(R.color.orange));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		// The view tree is built once and cached, so a later onCreateView call returns the same
		// views without inflating or binding listeners again.
		if (null == rootView)
		{
				activity = (DiscoverActivity) getActivity();
				rootView = inflater.inflate(R.layout.fragment_discover_input, container, false);
				// 输入信息
				backButton = rootView.findViewById(R.id.button_back);
				submitButton = rootView.findViewById(R.id.button_submit);
				searchInput = (EditText) rootView.findViewById(R.id.searchView);
				clearButton = rootView.findViewById(R.id.img_button_clear);

				backButton.setOnClickListener(this);
				submitButton.setOnClickListener(this);
				clearButton.setOnClickListener(this);

				searchInput.addTextChangedListener(new TextWatcher()
				{

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// This also fires on programmatic changes such as the clear button's
						// setText(""), which switches the screen back to history and hides the
						// clear button.
						if (s.length() == 0)
						{
							showHistory();
							clearButton.setVisibility(View.GONE);
						}
						else
						{
							showSuggestions(s);
							clearButton.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void afterTextChanged(Editable s)
					{
					}
				});

				searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						// Only the keyboard's search action is consumed; returning false for other
						// actions leaves them to the default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH)
						{
							submitSearch();
							return true;
						}
						return false;
					}
				});

				// 历史记录
				historyView = rootView.findViewById(R.id.view_histroy);
				clearHistoryButton = rootView.findViewById(R.id.button_clear);
				historyList = (ListView) rootView.findViewById(R.id.listview_history);
				historyList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id)
					{
						if (position < 0 || position >= historyItems.length)
							return;
						// Setting the text fires onTextChanged first, which starts a suggestion
						// fetch for this keyword before the search is submitted.
						searchInput.setText(historyItems[position].keyword);
						submitSearch();
						activity.reportEvent("discover006");
					}
				});
				historyList.setAdapter(historyAdapter);
				clearHistoryButton.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// The dialog is built on first use and reused afterwards.
						if (null == clearHistoryDialog)
						{
							clearHistoryDialog = new WarningDialog(activity);
							clearHistoryDialog.setTitle(R.string.alert_title);
							clearHistoryDialog.setMessage(R.string.search_clear_history);
							clearHistoryDialog.setFinishButton(R.string.confirm, new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// Clears both the persistent store and the in-memory array,
									// then hides the empty history section and redraws the list.
									historyStore.clear();
									historyItems = null;
									updateHistoryVisibility();
									historyAdapter.notifyDataSetChanged();
									activity.reportEvent("discover007");
								}
							});
							clearHistoryDialog.setSecondButton(R.string.cancel, null);
						}
						clearHistoryDialog.show();
					}
				});
				// The history section stays hidden until the background load finishes and
				// updateHistoryVisibility runs again.
				reloadHistory();

				// 推荐
				suggestView = rootView.findViewById(R.id.view_suggest);
				suggestList = (ListView) rootView.findViewById(R.id.listview_suggest);
				suggestList.setAdapter(new SuggestAdapter());
				suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						if (position < 0 || null == suggestWords || suggestWords.size() <= position)
							return;
						String suggestWord = suggestWords.get(position);
						// Turning suggestions off around setSearchText means onTextChanged reaches
						// requestSuggestions but fetches nothing for the chosen word.
						suggestEnabled = false;
						setSearchText(suggestWord);
						suggestEnabled = true;
						submitSearch();
						activity.reportEvent("discover016");
					}
				});
				// The saved type defaults to 0 and is later used directly as an index into
				// searchTypeNames.
				setSearchType(ConfigManager.getPrefs().getInt("DISCOVER_SEARCH_TYPE", 0));
		}
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_back:
				activity.onBackPressed();
				break;
			case R.id.img_button_clear:
				// The empty text is routed through onTextChanged, which shows history again.
				searchInput.setText("");
				break;
			case R.id.button_submit:
				submitSearch();
				break;
		}
	}

	public void closeSearch()
	{
		hideKeyboard();
		activity.finish();
	}
	
	public String getFileType()
	{
		return searchTypeNames[3];
	}

	public void setSearchType(int type)
	{
		searchType = type;
	}

	/**
	 * Example: input "abc" with searchType 1 stores the trimmed "abc" with type 1 in history and
	 * sends "abc" plus a space and searchTypeNames[1] to the activity. With searchType 0 the empty
	 * name adds nothing, and empty input only shows a toast.
	 */
	private void submitSearch()
	{
		String text = searchInput.getText().toString();
		if (StringUtils.isEmpty(text))
		{
			activity.showToastById(R.string.err_input_empty);
		}
		else
		{

			String plusType = searchTypeNames[searchType];
			historyStore.addKeyword(text.trim(), searchType);

			if (!StringUtils.isEmpty(plusType))
				text += " " + plusType;
			activity.startSearch(text);
			hideKeyboard();
		}
	}

	public void setSearchText(String text)
	{
		// Calls made before onCreateView has created the input are ignored.
		if (searchInput != null)
		{
			// Type names are removed so that text carrying a suffix does not get a second one when
			// it is submitted again.
			text = stripSearchType(text);
			searchInput.setText(text);
			if (!StringUtils.isEmpty(text))
				searchInput.setSelection(text.length());
			showKeyboard();
		}
	}

	/**
	 * 隐藏软键盘
	 */
	public void hideKeyboard()
	{
		// The keyboard is hidden only when the window's soft input mode is unspecified, using the
		// token of whichever view currently has focus.
		if (activity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)
		{
			if (activity.getCurrentFocus() != null)
				((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 显示软键盘
	 */
	public void showKeyboard()
	{
		searchInput.requestFocus();
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		// History is reloaded whenever the fragment is reported as not visible, so searches added
		// meanwhile appear next time.
		if (!isVisibleToUser)
			reloadHistory();
	}

	@Override
	public void onDestroy()
	{
		// Cancels only the history load if it is still running.
		if (!TaskUtils.isDone(suggestTask))
			suggestTask.cancel(true);
		super.onDestroy();
	}

	public void showHistory()
	{
		historyView.setVisibility(View.VISIBLE);
		suggestView.setVisibility(View.GONE);
	}

	public void showSuggestions(CharSequence s)
	{
		historyView.setVisibility(View.GONE);
		suggestView.setVisibility(View.VISIBLE);
		requestSuggestions(s.toString());
	}

	/**
	 * 保证显示，除非历史记录中没有东西
	 */
	private void updateHistoryVisibility()
	{
		if (null == historyItems || historyItems.length == 0)
			historyView.setVisibility(View.GONE);
		else
			historyView.setVisibility(View.VISIBLE);
	}

	private void reloadHistory()
	{
		updateHistoryVisibility();
		// A non-null suggestTask means a load is still running, so a second call is dropped rather
		// than queued.
		if (suggestTask == null)
		{
			try
			{
				suggestTask = new AsyncTask<Object, Object, Object>()
				{
					@Override
					protected Object doInBackground(Object... objects)
					{
						if (historyStore != null)
							return historyStore.getKeywords();
						else
							return null;
					}

					@Override
					protected void onPostExecute(Object obj)
					{
						// A null result leaves the previously loaded items in place.
						if (obj != null)
						{
							historyItems = (SearchHistory.SearchItem[]) obj;
							historyAdapter.notifyDataSetChanged();
						}
						suggestTask = null;
						updateHistoryVisibility();
					}

					@Override
					protected void onCancelled()
					{
						suggestTask = null;
						historyAdapter.notifyDataSetChanged();
					}
				};
				suggestTask.execute();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// Resetting the field on failure lets a later reloadHistory call try again.
				suggestTask = null;
			}
		}
	}

	/**
	 * 去掉有可能的搜索类型
	 * 
	 * @param text
	 *            原字符串
	 * @return 处理后的字符串
	 */
	public String stripSearchType(String text)
	{
		// Example with type "txt": "txt abc" loses its first three characters to become " abc",
		// and "abc txt" is cut to "abc ". The middle occurrences " txt " become a single space,
		// and the final trim gives "abc".
		String type = searchTypeNames[searchType];
		if (!StringUtils.isEmpty(type) && !StringUtils.isEmpty(text))
		{
			int length = type.length();
			if (text.startsWith(type + " "))
				text = text.substring(length);
			if (text.endsWith(" " + type))
				text = text.substring(0, text.length() - length);
			text = text.replaceAll(" " + type + " ", " ").trim();
		}
		return text;
	}

	private void requestSuggestions(final String keyword)
	{

		if (suggestEnabled)
		{
			CachedFetcher.ResultCallback callback = new CachedFetcher.ResultCallback()
			{

				@Override
				public Object convert(String text)
				{
					return parseSuggestions(text);
				}

				@Override
				public void onSuccess(Object obj)
				{
					handleSuggestions((JSONArray) obj);
				}

				@Override
				public void onError(String errorCode)
				{

				}

				public JSONArray parseSuggestions(String text)
				{
					JSONArray sug = null;
					if (null != text)
					{
						try
						{
							JSONObject obj = new JSONObject(text);
							// A response without errno defaults to -1 and is rejected like any
							// nonzero code, so parseSuggestions returns null.
							int errno = obj.optInt("errno", -1);
							if (0 == errno)
							{
								JSONObject data = obj.optJSONObject("data");
								JSONArray arr = data.optJSONArray("sug");
								if (null != arr)
									sug = arr;
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					return sug;
				}

				public void handleSuggestions(JSONArray obj)
				{
					String text = searchInput.getText().toString();
					// 输入已改变，丢弃过期的推荐结果
					if (text != null && !text.contains(keyword))
						return;
					suggestWords.clear();
					// Takes words in response order, skips empty ones and stops at six.
					for (int i = 0; i < obj.length() && suggestWords.size() < 6; i++)
					{
						String word = obj.optJSONObject(i).optString("word");
						if (!StringUtils.isEmpty(word))
							suggestWords.add(word);
					}

					((BaseAdapter) suggestList.getAdapter()).notifyDataSetChanged();
				}
			};

			// Starting from 0, the first request uses slot 1, then slot 2, then slot 0. The fourth
			// request returns to slot 1 and cancels the first fetch if it is still pending.
			suggestTaskIndex = (suggestTaskIndex + 1) % CALLBACK_BUFFER_SIZE;
			if (!TaskUtils.isDone(suggestTasks[suggestTaskIndex]))
				suggestTasks[suggestTaskIndex].cancel(true);
			suggestTasks[suggestTaskIndex] = CachedFetcher.getInstance().fetchAsync(UrlConfigManager.getInstance().formatUrl("DISCOVER_SUGGEST_URL", keyword), callback, 300);
		}
	}

	private class SuggestAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return null == suggestWords ? 0 : suggestWords.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (null == suggestWords || position < 0 || position >= suggestWords.size())
				return null;

			String text = searchInput.getText().toString();
			final String keyword = suggestWords.get(position);
			View view = convertView;
			if (null == convertView)
			{
				view = inflater.inflate(R.layout.listview_item_search_suggest, parent, false);
				SuggestHolder holder = new SuggestHolder();
				holder.suggestText = (TextView) view.findViewById(R.id.suggest_text);
				((ImageView) view.findViewById(R.id.suggest_icon_left)).setImageResource(R.drawable.ic_search_dark);
				view.findViewById(R.id.imgview_read_direct).setVisibility(View.GONE);
				holder.addButton = view.findViewById(R.id.imgview_add);
				view.setTag(holder);
			}
			SuggestHolder holder = (SuggestHolder) view.getTag();
			// The first comm characters of the suggestion are colored with the shared highlight
			// span; a count of 0 shows plain text.
			int comm = StringUtils.commonPrefixLength(keyword, text);

			if (comm != 0)
			{
				SpannableStringBuilder builder = new SpannableStringBuilder(keyword);
				builder.setSpan(highlightSpan, 0, comm, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				holder.suggestText.setText(builder);
			}
			else
				holder.suggestText.setText(keyword);

			// The listener is rebound on every bind so a recycled row fills in its current word;
			// it fills the input without submitting.
			holder.addButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setSearchText(keyword);
					activity.reportEvent("discover016");
				}
			});
			return view;
		}

		class SuggestHolder
		{
			TextView suggestText;

			View addButton;
		}
	}

	class HistoryAdapter extends BaseAdapter
	{

		@Override
		public Object getItem(int position)
		{
			return getHistoryItem(position);
		}

		@Override
		public int getCount()
		{
			return null == historyItems ? 0 : historyItems.length;
		}

		public SearchHistory.SearchItem getHistoryItem(int position)
		{
			return historyItems[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Unlike SuggestAdapter, no range check is made here; position is trusted to be within
			// getCount.
			final SearchHistory.SearchItem item = getHistoryItem(position);
			View view;

			if (null == convertView)
			{
				view = inflater.inflate(R.layout.listview_item_search_history, parent, false);
			}
			else
				view = convertView;

			((ImageView) view.findViewById(R.id.history_icon_left)).setImageResource(R.drawable.ic_search_search);
			((TextView) view.findViewById(R.id.textview_history)).setText(item.keyword);
			view.findViewById(R.id.imgview_add).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The keyword goes through setSearchText, so type names are stripped and the
					// keyboard opens without a search being started.
					setSearchText(item.keyword);
				}
			});
			view.setTag(item.keyword);
			return view;
		}

	}

	/**
	 * 历史记录存储
	 */
	class HistoryStore extends SearchHistory
	{

		/**
		 * Built once in onCreate, so the saved history is loaded when the fragment is created.
		 */
		public HistoryStore()
		{
			super();
			this.historyKey = "discover";
			loadHistory();
		}

	}
}
