/*
 * Shows one nearby person's bookshelf. It reads the uid, name, avatar and experience that
 * NearbyActivity put in the intent, and shows the name and avatar at once in the title and
 * PersonalPanel. It then fetches the book list by uid through CachedFetcher. The callback fills
 * the detail model that BookListAdapter reads, and tapping a book with an id opens its intro page.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.CachedFetcher;
import com.zalratec.modal.Book;
import com.zalratec.modal.Nearby;
import com.zalratec.modal.PersonalInfoBase;
import com.zalratec.util.ImageOptions;
import com.zalratec.view.PersonalPanel;
import com.zalratec.widget.BaseListAdapter;
import com.zalratec.widget.SimpleActionBar;
import com.utils.ImageLoader;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

public class NearbyBookshelfActivity extends BaseActivity {
	private String uid = null;
	private PersonalPanel personalPanel = null;
	private ListView bookListView = null;
	
	private BookListAdapter bookAdapter = null;
	/**
	 * The single bookshelf fetch; cancelled in onDestroy, before super.onDestroy, if it has not
	 * finished.
	 */
	private AsyncTask task = null;
	/**
	 * Filled in place by the fetch callback; the adapter reads its count and books directly.
	 */
	private Nearby.NearbyPersonDetail detail = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_bookshelf);
		
		initLoadingView();
		initData();
	}
	
	protected void onResume() {
		super.onResume();
	}
	protected void onPause() {
		super.onPause();
	}
	protected void onDestroy() {
		if (!TaskUtils.isDone(task)) {
			task.cancel(true);
		}
		
		super.onDestroy();
	}
	
	private void initLoadingView() {
		personalPanel = (PersonalPanel) findViewById(R.id.layout_personal_info);
		bookListView = (ListView) findViewById(R.id.list_view_bookshelf);
	}
	
	private void initData() {
		Intent intent = getIntent();
		// Keys match the extras set by NearbyActivity's row click; uid picks the bookshelf to
		// fetch.
		uid = intent.getStringExtra("uid");
		String name = intent.getStringExtra("name");
		// A missing name falls back to default_user_name for both the title and the panel.
		if (name == null) name = getString(R.string.default_user_name);
		SimpleActionBar actionBar = (SimpleActionBar)findViewById(R.id.action_bar);
		actionBar.setText(name+"的书架");
		
		// A NearbyPerson is used only as a PersonalInfoBase holder for the panel, filled from the
		// extras; exp is 0 when the extra is absent.
		PersonalInfoBase person = new Nearby.NearbyPersons.NearbyPerson();
		person.setUserName(name);
		person.setExperience(intent.getIntExtra("exp", 0));
		person.setHeadImg(intent.getStringExtra("head"));
		personalPanel.showInfo(person);
		
		// Created before the adapter is attached because getCount reads detail during the first
		// layout.
		detail = new Nearby.NearbyPersonDetail();
		
		bookAdapter = new BookListAdapter();
		bookListView.setAdapter(bookAdapter);
		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				final Book.BookMeta meta = (Book.BookMeta) bookAdapter.getItem(i);
				// Rows without a book or an id are ignored; otherwise the intro page opens with
				// the source tag "nearby".
				if (meta != null && meta.id != null) {
					BookIntroPage.start(NearbyBookshelfActivity.this, meta.id, "nearby");
				}
			}
		});
		
		CachedFetcher.StringCallback listener = new CachedFetcher.StringCallback() {
			@Override
			public void onResult(String resultData) {
				// A parse failure shows err_load and leaves the list unchanged; a network failure
				// shows err_net instead.
				if (!detail.loadFromjson(resultData)) {
					Toast.makeText(NearbyBookshelfActivity.this, getString(R.string.err_load), Toast.LENGTH_LONG).show();
				} else {
					bookAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onError(String exception) {
				Toast.makeText(NearbyBookshelfActivity.this, getString(R.string.err_net), Toast.LENGTH_LONG).show();
			}
		};
		final String reqUrl = UrlConfigManager.getInstance().formatUrl("NEARBYBOOKSHELFURL", uid);
		// The cache key includes uid, so each person's shelf is cached separately; 30 * 60 matches
		// the cache argument NearbyActivity passes for its list.
		task = CachedFetcher.getInstance().fetchAsync(TaskUtils.buildKey(reqUrl, "get_books", uid), listener,30 * 60);
	}
	
	class BookListAdapter extends BaseListAdapter {
		private class BookViewHolder {
			ImageView coverView;
			TextView nameView;
			TextView authorView;
			TextView descriptionView;
		}
		
		public int getCount() {
			return detail.getCount();
		}
		
		public Object getItem(int i) {
			return detail.getBook(i);
		}
		
		public long getItemId(int i) {
			return i;
		}
		
		public View getView(int i, View rootView, ViewGroup viewGroup) {
			BookViewHolder viewHolder = null;
			final Book.BookMeta meta = (Book.BookMeta) getItem(i);
			if(meta==null) return null;
			if (rootView == null) {
				rootView = getLayoutInflater().inflate(R.layout.listview_item_book_list, viewGroup, false);
				viewHolder = new BookViewHolder();
				viewHolder.coverView = (ImageView) rootView.findViewById(R.id.image_view_book_cover);
				viewHolder.nameView = (TextView) rootView.findViewById(R.id.text_view_book_name);
				viewHolder.authorView = (TextView) rootView.findViewById(R.id.text_view_book_author);
				viewHolder.descriptionView = (TextView) rootView.findViewById(R.id.text_view_book_description);
				rootView.setTag(viewHolder);
			} else {
				viewHolder = (BookViewHolder) rootView.getTag();
			}
			
			viewHolder.nameView.setText(meta.name);
			// Author and status joined by "/": status 0 maps to the not-finished text and any
			// other value to the finished text, e.g. author A with status 1 gives "A/" followed by
			// the finished string.
			viewHolder.authorView.setText(
					String.format("%s/%s", meta.author,
							meta.status == 0 ? getString(R.string.book_status_not_finished)
									: getString(R.string.book_status_finished))
			);
			// Leading and trailing whitespace is trimmed before display.
			viewHolder.descriptionView.setText(meta.description.trim());
			
			final String imgSrc = meta.cover;
			// The cover is loaded on every bind, so a recycled row gets this book's image.
			ImageLoader.getInstance().loadImage(imgSrc, viewHolder.coverView, ImageOptions.coverOptions);
			return rootView;
		}
	}
}
