/*
 * Shows paged results of searching the bookshelf for the "query" intent extra. loadPage fetches
 * one page of pageSize items synchronously from the BookshelfController singleton, honouring the
 * secret-hidden setting. Each page is appended to results, offset advances, and the adapter is
 * told to redraw. onResume loads the first page only while nothing is held, and each load-more
 * callback from the list fetches the next page. Tapping a row opens the book's intro page, and the
 * row's button opens the book.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.zalratec.util.ImageOptions;
import com.zalratec.widget.UpdateListView;
import com.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BookshelfSearchResultActivity extends BaseActivity implements UpdateListView.OnRefreshListener {
	/**
	 * Advances by pageSize after each non-null page, whatever the page's actual size.
	 */
	private int offset = 0;
	private int pageSize = 10;
	/**
	 * Set once a page comes back null or short; it stops onResume from loading again.
	 */
	private boolean allLoaded = false;
	private List<BookshelfController.BookshelfItem> results = new ArrayList<BookshelfController.BookshelfItem>();
	private String query;

	private UpdateListView listView;
	private BaseAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookshelf_search);

		listView = (UpdateListView) this.findViewById(R.id.listview);
		adapter = new SearchResultAdapter();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		query = getIntent().getStringExtra("query");

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object itemAtPositionObj = parent.getItemAtPosition(position);
				if (itemAtPositionObj instanceof BookshelfController.BookshelfItem) {
					BookshelfController.BookshelfItem item = (BookshelfController.BookshelfItem) itemAtPositionObj;
					if (item.record.getId() != null)
						BookIntroPage.start(BookshelfSearchResultActivity.this, item.record.getId(), "bookshelfsearch");
				}
			}
		});
		// With an empty query only the hint shows, since loadPage fetches nothing.
		if (TextUtils.isEmpty(query)) {
			showEmptyHint(R.string.empty_book_list);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the first page loads here, so returning to a filled screen does not refetch.
		if (!allLoaded && (results == null || results.size() == 0)) {
			loadPage();
		} 
	}

	private void loadPage() {
		if (!TextUtils.isEmpty(query)) {
			List<BookshelfController.BookshelfItem> result = BookshelfController.getInstance().searchBooks(query, offset, pageSize, ConfigManager.isSecretHidden());
			// Example: a page of 7 is under 10, so allLoaded is set and the no-more footer shows,
			// yet the 7 items are still appended. A null page sets allLoaded and leaves offset
			// unchanged.
			if (result == null || result.size() < pageSize) {
				allLoaded = true;
				listView.showNoMore();
			}
			if (result != null) {
				results.addAll(result);
				offset += pageSize;
				adapter.notifyDataSetChanged();
			}
		}
	}

	class SearchResultAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public int getCount() {
			return results == null ? 0 : results.size();
		}

		public BookshelfController.BookshelfItem getItemAt(int position) {
			// Out-of-range positions give null instead of throwing.
			return position >= 0 && position < getCount() ? results.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ItemViewHolder {
			TextView nameView;
			TextView infoView;
			TextView chapterView;
			ImageView coverView;
			View actionView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BookshelfController.BookshelfItem item = this.getItemAt(position);
			// A position with no item yields a null row view.
			if (item == null) {
				convertView = null;
			} else {
				ItemViewHolder holder;

				if (convertView == null) {
					convertView = BookshelfSearchResultActivity.this.getLayoutInflater().inflate(R.layout.listview_item_bookshelf_search_view, parent, false);
					holder = new ItemViewHolder();
					holder.nameView = (TextView) convertView.findViewById(R.id.textView_bookname);
					holder.infoView = (TextView) convertView.findViewById(R.id.textView_info);
					holder.chapterView = (TextView) convertView.findViewById(R.id.textView_chapter);
					holder.coverView = (ImageView) convertView.findViewById(R.id.imageView_book_cover);
					holder.actionView = convertView.findViewById(R.id.layout_btn);

					convertView.setTag(holder);
				} else {
					holder = (ItemViewHolder) convertView.getTag();
				}
				// Set on every bind, because recycled rows carry the listener of an earlier item.
				holder.actionView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (item != null && item.record != null)
							MainActivity.startBook(BookshelfSearchResultActivity.this, item.record.getId());
					}
				});
				if (item.meta != null) {
					holder.nameView.setText(item.meta.getName());
					String info = item.meta.getAuthor() + "/" + item.meta.getClassify();
					holder.infoView.setText(info);
					// Status 0 uses the not-finished label followed by the new-chapter label; any
					// other status uses the finished label followed by the count label. Both
					// labels take getSiteChn as their argument.
					String chapterText = (item.meta.getStatus() == 0 ? getString(R.string.book_status_not_finished) : getString(R.string.book_status_finished)) + " ";
					chapterText += (item.meta.getStatus() == 0 ? getString(R.string.chapter_list_new_label, item.meta.getSiteChn()) : getString(R.string.chapter_list_count_label, item.meta.getSiteChn()));
					holder.chapterView.setText(chapterText);

					ImageLoader.getInstance().displayImage(item.meta.getCover(), holder.coverView, ImageOptions.coverOptions);
				}

			}
			return convertView;
		}

	}

	@Override
	public void onRefresh() {
		// loadPage runs synchronously, so the list is told loading is finished right after it
		// returns.
		loadPage();
		listView.onLoadFinished(false);
	}
}
