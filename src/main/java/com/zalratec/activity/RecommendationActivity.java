/*
 * Builds the recommendation screen from four sections: a rotating guess-you-like grid, an editor
 * pick grid, an author new-work grid and a new-book grid. onCreate wires all views in
 * initLoadingView first, then loadSections starts the network loads; each callback fills its
 * section's list, notifies the adapter and makes the section visible. The suggestion section keeps
 * a full pool in suggestBooks and shows three at a time starting at suggestOffset, fetching the
 * pool only while it is empty. The pending fetch is kept in suggestRequest so onDestroy can cancel
 * it. A tap in any grid opens the tapped book's intro page.
 */
package com.zalratec.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.CachedFetcher;
import com.zalratec.control.TopListLoader;
import com.zalratec.modal.SuggestBooks;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.ImageOptions;
import com.zalratec.view.TopListAdapter;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.NoScrollingGridView;
import com.zalratec.widget.SimpleActionBar;
import com.utils.ImageLoader;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;
import java.util.List;

public class RecommendationActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = RecommendationActivity.class.getName();

	private NoScrollingGridView newBookGrid;
	private List<TopListBookInfo> newBooks;
	private TopListAdapter newBookAdapter;
	private View newBookLayout, newBookMoreButton;
	
	private NoScrollingGridView authorBookGrid;
	private List<TopListBookInfo> authorBooks;
	private TopListAdapter authorBookAdapter;
	private View authorBookLayout, authorMoreButton;
	
	private View suggestLayout;
	private GridView guessGrid;
	/**
	 * Full pool of suggested books from the last accepted fetch; suggestList is the three-item
	 * window of it that guessGrid shows.
	 */
	private SuggestBooks suggestBooks;
	private List<SuggestBooks.SuggestBook> suggestList;
	/**
	 * Start of the next three-item window in the pool, advanced by fillSuggestions and wrapped at
	 * the end.
	 */
	private int suggestOffset = 0;
	/**
	 * Pending suggestion fetch; both callbacks clear it, so a non-null value means a request may
	 * still be running.
	 */
	private AsyncTask suggestRequest = null;
	private ErrorView suggestView;
	
	private View editorLayout;
	private GridView editorGrid;
	private List<TopListBookInfo> editorBooks;
	private TopListAdapter editorAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.Logger.debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommendation);
		initLoadingView();
		loadSections();	
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancels the suggestion fetch when TaskUtils reports it unfinished, before the activity
		// is torn down.
		if (!TaskUtils.isTaskDone(suggestRequest)) {
			suggestRequest.cancel(true);
		}
		
		super.onDestroy();
	}

	protected void initLoadingView() 
	{
		LogUtils.Logger.debug(TAG, "initViews()");
		suggestLayout = findViewById(R.id.suggest_layout);
		guessGrid = (GridView)findViewById(R.id.grid_view_guess_you_like);
		suggestBooks = new SuggestBooks();
		suggestList = new ArrayList<SuggestBooks.SuggestBook>();
		// The grid's adapter wraps suggestList itself, so a refresh changes that list in place and
		// then notifies.
		guessGrid.setAdapter(new TopListAdapter(this, suggestList));
		guessGrid.setOnItemClickListener(this);
		
		editorLayout = findViewById(R.id.editor_recommendation_layout);
		editorGrid = (GridView)findViewById(R.id.list_view_editor_recommendation);
		editorBooks = new ArrayList<TopListBookInfo>();
		// Each top-list adapter shares its list with the callback in loadSections that fills it.
		editorAdapter = new TopListAdapter(this, editorBooks, 0);
		editorGrid.setAdapter(editorAdapter);
		//添加使用声明
		View footer = LayoutInflater.from(this).inflate(R.layout.layout_bottom_statement, null);
		footer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				startActivity(new Intent(RecommendationActivity.this, ReaderWebActivity.class)
											.putExtra("title", getString(R.string.statement))
											.putExtra("url",UrlConfigManager.getInstance().getStatementUrl()));
			}});
		((ViewGroup) editorLayout).addView(footer);
		editorGrid.setOnItemClickListener(this);
		
		TextView refreshBtn = (TextView)findViewById(R.id.button_change_recommendation);
		refreshBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Moves to the next three suggestions, fetching only if the pool is still empty.
				refreshSuggest();
			}});
		
		// Retry view for a failed suggestion fetch; its button runs the same refresh as the change
		// button.
		suggestView = new ErrorView(this);
		suggestView.setRefreshButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				refreshSuggest();
			}
		});
		
		authorBookLayout = findViewById(R.id.author_book_layout);
		authorBookGrid = (NoScrollingGridView)findViewById(R.id.grid_view_author_book_list);
		authorBooks = new ArrayList<TopListBookInfo>();
		authorBookAdapter = new TopListAdapter(this, authorBooks, 0);
		authorBookGrid.setAdapter(authorBookAdapter);
		authorBookGrid.setOnItemClickListener(this);
		
		authorMoreButton = findViewById(R.id.text_view_author_list_more);
		authorMoreButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) 
			{
				Intent intent = new Intent(RecommendationActivity.this, BookListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("name", getString(R.string.book_list_author_book_new));
				// "xinkeng" is the same list key loadSections uses for the author grid, so the
				// more page continues that list.
				bundle.putString("query", "xinkeng"); 
				intent.putExtra("bundle", bundle);
				startActivity(intent);
			}});
		newBookLayout = findViewById(R.id.newbook_layout);
		newBookGrid = (NoScrollingGridView)findViewById(R.id.list_view_newbook_recommendation);
		newBooks = new ArrayList<TopListBookInfo>();
		newBookAdapter = new TopListAdapter(this, newBooks, 0);
		newBookGrid.setAdapter(newBookAdapter);
		newBookGrid.setOnItemClickListener(this);
		
		newBookMoreButton = findViewById(R.id.text_view_new_book_more);
		newBookMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RecommendationActivity.this, BookListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("name", getString(R.string.recommendation_name_newbook));
				// "newbook" matches the key used for the new-book grid in loadSections.
				bundle.putString("query", "newbook"); 
				intent.putExtra("bundle", bundle);
				startActivity(intent);
			}
		});

		final SimpleActionBar actionBar = (SimpleActionBar)findViewById(R.id.action_bar);
		actionBar.init();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		if(id>=0)
		{
			// The item comes from the tapped grid's own adapter, so one listener serves every
			// grid. TopListBookInfo and SuggestBook items open the intro page with different
			// source tags, and any other type is ignored.
			Object book = parent.getAdapter().getItem(position);
			if (book instanceof TopListBookInfo) {
				BookIntroPage.start(this, ((TopListBookInfo)book).id, "recommend-top");
			} else if (book instanceof SuggestBooks.SuggestBook) {
				BookIntroPage.start(this, ((SuggestBooks.SuggestBook)book).getId(), "recommend-guess");
			}
		}
		
	}

	/**
	 * Binds TopListBookInfo entries to a row with the cover, the name, an author/category/status
	 * line joined by slashes, and the trimmed description.
	 */
	public class RecoListViewAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater inflater;
		private List<TopListBookInfo> books;

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public Object getItem(int position) {
			return books.get(position);
		}

		@Override
		public int getCount() {
			return books.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RecoItemHolder holder;
			// Only a new row is inflated and given a holder; a recycled row reuses the tagged
			// holder.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.listview_item_recommendation_list, parent, false);
				holder = new RecoItemHolder();
				holder.coverView = (ImageView) convertView.findViewById(R.id.image_view_book_cover);
				holder.nameView = (TextView) convertView.findViewById(R.id.text_view_book_name);
				holder.authorView = (TextView) convertView.findViewById(R.id.text_view_book_author);
				holder.descView = (TextView) convertView.findViewById(R.id.text_view_book_description);
				convertView.setTag(holder);
			}
			else
			{			
				holder = (RecoItemHolder)convertView.getTag();
			}

			TopListBookInfo book = (TopListBookInfo)getItem(position);

			holder.nameView.setText(book.name);
			ImageLoader.getInstance().displayImage(book.cover, holder.coverView, ImageOptions.coverOptions);
			// Status 0 uses the not-finished string and any other value the finished string, so a
			// row reads like "author/category/status".
			holder.authorView.setText(String.format("%s/%s/%s", book.author, book.classify, 
												(book.status == 0 ? context.getString(R.string.book_status_not_finished) : context.getString(R.string.book_status_finished))));
			
			holder.descView.setText(book.description.trim());

			return convertView;
		}
		
		private class RecoItemHolder
		{
			ImageView coverView;
			TextView nameView;
			TextView authorView;
			TextView descView;
		}
	}

	/* page get functions */
	// Shows the next three suggestions, wrapping around to the start of the list
	private void fillSuggestions()
	{
		// The window is rebuilt from scratch on each call.
		suggestList.clear();
		// With three or fewer books the whole pool is shown and suggestOffset is left alone.
		if (suggestBooks.getSize() <= 3) {
			suggestList.addAll(suggestBooks.getBookList());
		} else {
			List<SuggestBooks.SuggestBook> pool = suggestBooks.getBookList();
			// right counts the books from suggestOffset to the end of the pool.
			int right = pool.size() - suggestOffset;
			// Wraps around: with a pool of 8 and offset 6, right is 2, so items 6 and 7 are taken,
			// offset becomes 1 and item 0 is added to make three. With a pool of 6 and offset 6,
			// right is 0, nothing comes from the tail, and items 0 to 2 are shown.
			if (right < 3) {
				suggestList.addAll(pool.subList(suggestOffset, pool.size()));
				suggestOffset = 3 - right;
				suggestList.addAll(pool.subList(0, suggestOffset));
			} else {
				// Plain case: a pool of 8 with offset 1 shows items 1 to 3 and moves offset to 4.
				suggestList.addAll(pool.subList(suggestOffset, suggestOffset + 3));
				suggestOffset += 3;
			}
		}
		
	}
	private void refreshSuggest()
	{
		LogUtils.Logger.debug(TAG, "refreshSuggestData");
		// A loaded pool is only rotated locally, and the network is used only while the pool is
		// empty.
		if (suggestBooks.getSize() > 0) {
			fillSuggestions();
			((BaseAdapter)(guessGrid.getAdapter())).notifyDataSetChanged();
			suggestLayout.setVisibility(View.VISIBLE);
			suggestView.hide();
		}
		else
		{
			// Joins the last-read book ids with commas, each new id placed in front: iterating a,
			// b, c gives "a", then "b,a", then "c,b,a". With no ids the string stays empty.
			String ids = "";
			for (String bid : ReadSetting.getInstance().getLastReadBookIdSet()) {
				if (!ids.isEmpty()) {
					bid += "," + ids;
				}
				ids = bid;
			}
			// Fills the BOOK_PR_URL template with the id string and 30.
			String url = UrlConfigManager.getInstance().formatUrl("BOOK_PR_URL", ids, 30);
			CachedFetcher.StringCallback listener = new CachedFetcher.StringCallback() {
				
				@Override
				public void onResult(String result) {
					// Views change only when loadFromData accepts the response; a rejected
					// response still clears suggestRequest but shows no error view.
					if (suggestBooks.loadFromData(result)) {
						LogUtils.Logger.debug(TAG, "get pr count: " + suggestBooks.getSize());
						fillSuggestions();
						((BaseAdapter)(guessGrid.getAdapter())).notifyDataSetChanged();
						suggestView.hide();
						suggestLayout.setVisibility(View.VISIBLE);
					}
					
					suggestRequest = null;
				}
				
				@Override
				public void onError(String msg) {
					LogUtils.Logger.error(TAG, msg);
					suggestRequest = null;
					// Shows the retry view, whose button calls refreshSuggest again.
					suggestView.show();
				}
			};
			// The returned task is kept so onDestroy can cancel it; 300 is passed to fetchAsync
			// along with the URL and callback.
			suggestRequest = CachedFetcher.getInstance().fetchAsync(url, listener, 300);

		}
	}
	
	private void loadSections()
	{
		// Suggestions are requested first, then the three top lists with separate callbacks, which
		// may complete in any order.
		refreshSuggest();
		//get editor recommendation
		TopListLoader.BookListCallback editorListener = new TopListLoader.BookListCallback(){
			@Override
			public void onSuccess(List<TopListBookInfo> infoList, int page) 
			{
				LogUtils.Logger.debug(TAG, "Get data for ListView OK, infoList:"+infoList.size());
				// Caps the editor section at six books even when the loader returns more.
				if (infoList.size() > 6) {
					editorBooks.addAll(infoList.subList(0, 6));
				} else {
					editorBooks.addAll(infoList);
				}
				// Hands the adapter the same list it was built with, then notifies it.
				editorAdapter.setBooksFromTopList(editorBooks);
				editorAdapter.notifyDataSetChanged();
				// The section is made visible only on success; onFailure only logs, so a failed
				// section keeps the visibility its layout gives it.
				editorLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFailure(String info) {LogUtils.Logger.error(TAG, info);}};
		// Requests list "djzz" from index 0 with six items; the other two sections use the same
		// call shape with their own keys.
		TopListLoader.getInstance().loadTopList("djzz", 0 ,6, editorListener, 0);
		
		//get author recommendation
		TopListLoader.BookListCallback authorbookListener = new TopListLoader.BookListCallback() {
			@Override
			public void onSuccess(List<TopListBookInfo> infoList, int page) 
			{
				LogUtils.Logger.debug(TAG, "Get data for GridListView OK, infoList:"+infoList.size());
				// Same six-book cap as the editor section.
				if (infoList.size() > 6) {
					authorBooks.addAll(infoList.subList(0, 6));
				} else {
					authorBooks.addAll(infoList);
				}
				authorBookAdapter.setBooksFromTopList(authorBooks);
				authorBookAdapter.notifyDataSetChanged();
				authorBookLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFailure(String info){LogUtils.Logger.error(TAG, info);}};
		TopListLoader.getInstance().loadTopList("xinkeng", 0 ,6, authorbookListener, 0);
		//get newbook recommendation
		TopListLoader.BookListCallback newbookListener = new TopListLoader.BookListCallback(){
			@Override
			public void onSuccess(List<TopListBookInfo> infoList, int page) {
				LogUtils.Logger.debug(TAG, "Get data for GridListView OK, infoList:"+infoList.size());
				// Same six-book cap as the editor section.
				if (infoList.size() > 6) {
					newBooks.addAll(infoList.subList(0, 6));
				} else {
					newBooks.addAll(infoList);
				}
				newBookAdapter.setBooksFromTopList(newBooks);
				newBookAdapter.notifyDataSetChanged();
				newBookLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFailure(String info) {LogUtils.Logger.error(TAG, info);}};
		TopListLoader.getInstance().loadTopList("newbook", 0 ,6, newbookListener, 0);
	}
}
