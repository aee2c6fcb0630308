/*
 * Shows the sites where one book can be read, as a list in which a row tap opens that site in
 * SearchAllWebViewActivity together with the book. searchBook either shows supplied results
 * directly or, when the book or the results are missing or empty, fetches them through
 * BookSearcher behind a loading dialog. A fetch then sorts allowed hosts first and hands the list
 * to the UI thread. The adapter highlights each occurrence of the last book name in a row's title
 * and description.
 */
package com.zalratec.activity.searchall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.BookSearcher;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.util.StringUtils;
import com.zalratec.modal.Book.BookMeta;
import com.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import qihoo.cn.searchtrans.SiteInfoResult;

public class SearchAllBdResultFragment extends Fragment
{
	private final String TAG = "SearchAllResultFragment";
	private FragmentActivity activity;
	private ListView listView;
	private String title = "";
	private String subtitle = "";
	/**
	 * Last book name searched; it is replaced only when a non-null book arrives and is used by the
	 * adapter for highlighting.
	 */
	private String keyword;
	private LoadingDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	private int sortMode = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The activity reference, list and loading dialog are created here, so searchBook depends
		// on the view having been created first.
		activity = getActivity();
		View view = inflater.inflate(R.layout.fragment_search_result_listview, container, false);
		listView = (ListView) view.findViewById(R.id.listView_book);
		loadingDialog = new LoadingDialog(activity);
		return view;
	}

	public void searchBook(final BookMeta book, List<SiteInfoResult> results)
	{
		if (book != null)
		{
			keyword = book.name;
		}
		// Only a non-null book with a non-empty list skips the network fetch.
		if (book == null || results == null || results.isEmpty())
		{
			loadingDialog.show();
			List<BookMeta> books = new ArrayList<BookMeta>();
			books.add(book);
			BookSearcher.searchAllSites(activity, books, new BookSearcher.SearchListener()
			{
				@Override
				public void onSuccess(BookSearcher.SearchResult result)
				{
					loadingDialog.hide();
					// A missing or empty site list is reported through the same path as a network
					// error.
					if (result == null || result.siteResults == null || result.siteResults.size() <= 0)
					{
						onError("");
					}
					else
					{
						// Only the first entry of siteResults is used; it matches the single book
						// added to the request.
						final List<SiteInfoResult> results = result.siteResults.get(0);
						// 排序
						Collections.sort(results, new Comparator()
						{
							@Override
							public int compare(Object left, Object right)
							{
								SiteInfoResult lhs = (SiteInfoResult) left;
								SiteInfoResult rhs = (SiteInfoResult) right;
								return compare(lhs, rhs);
							}

							public int compare(SiteInfoResult lhs, SiteInfoResult rhs)
							{
								// Allowed hosts map to 0 and others to 1, so an allowed row
								// against a disallowed one gives 0 - 1 = -1 and sorts first.
								// Collections.sort is stable, so the original order holds within
								// each group.
								return (lhs.isHostAllowed() ? 0 : 1) - (rhs.isHostAllowed() ? 0 : 1);
							}

						});
						// The list is built on the UI thread, and only when isAdded() passes.
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (isAdded())
								{
									showResults(book, results);
								}
							}
						});
					}
				}

				@Override
				public void onError(String url)
				{
					loadingDialog.hide();
					NetworkUtils.checkNetwork();
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The toast is shown only while the fragment is attached and its
							// activity is still alive.
							if (isAdded() && activity != null && !activity.isFinishing())
							{
								Toast.makeText(activity, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}

			});
		}
		else
		{
			showResults(book, results);
		}
	}

	private void showResults(final BookMeta book, final List<SiteInfoResult> results)
	{
		listView.setAdapter(new SearchResultAdapter(results));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// results is the same list given to the adapter, so the position indexes the
				// tapped row.
				SiteInfoResult info = results.get(position);
				SearchAllWebViewActivity.launchBook(activity, info.jumpUrl, info.host, book);
			}
		});
	}

	class SearchResultAdapter extends BaseAdapter
	{
		List<SiteInfoResult> results;

		public SearchResultAdapter(List<SiteInfoResult> results)
		{
			this.results = results;
		}

		@Override
		public int getCount()
		{
			return results.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position as an Integer, not the SiteInfoResult.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		private ForegroundColorSpan highlightSpan = null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ResultViewHolder holder;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_item_search_all_bd, parent,
						false);
				holder = new ResultViewHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ResultViewHolder) convertView.getTag();
			}
			final SiteInfoResult result = results.get(position);
			holder.moreView.setText(result.host);
			// Rows are recycled, so the drawable is cleared explicitly for disallowed hosts;
			// otherwise a reused row would keep the previous row's icon.
			if (result.isHostAllowed())
			{
				holder.moreView.setCompoundDrawablesWithIntrinsicBounds(null, null,
						getResources().getDrawable(R.drawable.ic_shuidi_blue), null);
			}
			else
			{
				holder.moreView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			// indexesOf yields start offsets of the keyword in the text; each span covers
			// keyword.length() characters. For example, a 3-character name at offset 5 colors
			// offsets 5 to 7.
			ArrayList<Integer> locations = StringUtils.indexesOf(result.desc, keyword);
			if (locations.isEmpty())
			{
				holder.authorView.setText(result.desc);
			}
			else
			{
				SpannableStringBuilder str = new SpannableStringBuilder(result.desc);
				for (int i = 0; i < locations.size(); i++)
				{
					int start = locations.get(i);
					// A new span object is created per match, because setting the same span again
					// would move it rather than add a second highlight.
					highlightSpan = new ForegroundColorSpan(getResources().getColor(R.color.bd_red));
					str.setSpan(highlightSpan, start, start + keyword.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				holder.authorView.setText(str);
			}

			locations = StringUtils.indexesOf(result.title, keyword);
			if (locations.isEmpty())
			{
				holder.nameView.setText(result.title);
			}
			else
			{
				SpannableStringBuilder str = new SpannableStringBuilder(result.title);
				for (int i = 0; i < locations.size(); i++)
				{
					int start = locations.get(i);
					highlightSpan = new ForegroundColorSpan(getResources().getColor(R.color.bd_red));
					str.setSpan(highlightSpan, start, start + keyword.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				holder.nameView.setText(str);
			}
			return convertView;
		}

		/**
		 * Caches the three row text views on the recycled view's tag, so findViewById runs once
		 * per inflated row.
		 */
		private class ResultViewHolder
		{
			TextView nameView;
			TextView authorView;
			TextView moreView;

			public ResultViewHolder(View convertView)
			{
				nameView = (TextView) convertView.findViewById(R.id.textview_book_name);
				authorView = (TextView) convertView.findViewById(R.id.textview_book_author);
				moreView = (TextView) convertView.findViewById(R.id.tv_more);
			}
		}
	}
}
