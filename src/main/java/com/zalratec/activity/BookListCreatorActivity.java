/*
 * Screen for composing and publishing a book list. The user types a title and a multi-line
 * description, picks a category from a paged grid dialog, adds up to four tags, and picks books
 * through a selector activity that returns book ids. Each selected book becomes a row where the
 * user can set a rating and a comment. Shared state ties these steps together: `books` is written
 * by `onActivityResult` and the row listeners and read by `BookListAdapter` and the publish task.
 * `tags` mirrors the tag views in `tagContainer`, and the category dialog sets
 * `cateName`/`subCateName`. Publishing validates the form locally, posts it from an `AsyncTask`,
 * and maps the returned code to a toast, an error view or `finish()`.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.booklist.BookListSelectorActivity;
import com.zalratec.control.BookGetter;
import com.zalratec.control.UserManager;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.dialog.InputDialog;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.modal.BookListItem;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.uc.UCAccountLoader;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.ImageLoaderConfig;
import com.zalratec.util.ImageOptions;
import com.zalratec.util.StringUtils;
import com.zalratec.view.TagItemView;
import com.zalratec.widget.CustomViewPager;
import com.zalratec.widget.NoScrollingGridView;
import com.zalratec.widget.NoScrollingListView;
import com.zalratec.widget.TabIndicator;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;
import com.utils.config.AppContext;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import proto.ReaderConfig;

/**
 * Form activity; the annotated view fields are used right after `setContentView`, so they must
 * already be populated when `initLoadingView` runs.
 */
public class BookListCreatorActivity extends BaseActivity implements OnClickListener {

	@AutoFind(viewId = R.id.btn_cancel)
	View cancelButton;

	@AutoFind(viewId = R.id.edit_title)
	EditText titleEdit;

	@AutoFind(viewId = R.id.edit_title_clear)
	View titleClearButton;
	@AutoFind(viewId = R.id.edit_desc)
	EditText descEdit;
	@AutoFind(viewId = R.id.edit_desc_clear)
	View descClearButton;

	@AutoFind(viewId = R.id.tv_author)
	TextView authorText;

	@AutoFind(viewId = R.id.listview_booklist)
	NoScrollingListView bookListView;
	@AutoFind(viewId = R.id.tv_publish)
	TextView publishButton;


	@AutoFind(viewId = R.id.layout_empty)
	View emptyLayout;
	
	/**
	 * Row adapter for `bookListView`; it reads the outer `books` list live rather than holding a
	 * copy.
	 */
	private BookListAdapter adapter;

	@AutoFind(viewId = R.id.edit_category)
	TagItemView categoryTag;
	
	@AutoFind(viewId = R.id.tag_container)
	LinearLayout tagContainer;

	/**
	 * Set only by a click in the category dialog; `publish` refuses to continue while
	 * `subCateName` is empty, and `cateName` comes from the same config path that filled the
	 * clicked grid.
	 */
	private String cateName,subCateName;
	
	
	/**
	 * Created lazily in `addTagButton`; its size also serves as the child index in `tagContainer`,
	 * which keeps tag views in front of the trailing add button.
	 */
	private HashSet<String> tags;
	
    /**
     * Stays null until the first selector result; its order is both the row order and the order of
     * the posted JSON array.
     */
    ArrayList<BookListItem> books;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booklist_creator);
		initLoadingView();
	}

	/**
	 * Kept so `onDestroy` can pass it to `TaskUtils.cancel`; it stays null if no publish ever got
	 * past validation.
	 */
	AsyncTask publishTask;

	@Override
	public void onDestroy() {
		super.onDestroy();
		TaskUtils.cancel(publishTask);
	}

	private void initLoadingView() {

		cancelButton.setOnClickListener(this);
		publishButton.setOnClickListener(this);


		bindClearButton(titleEdit, titleClearButton);

		bindMultilineClearButton(descEdit, descClearButton);


		emptyLayout.setOnClickListener(this);

		adapter = new BookListAdapter();
		bookListView.setAdapter(adapter);
		// The first call is safe with `books` still null, because `updateEmptyState` reads
		// `books.size()` only when the adapter count is non-zero.
		updateEmptyState();

		categoryTag.setTag("选择分类",
				20, new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						showCategoryDialog();
						
					}
				});
		addTagButton();
	}

	
	/**
	 * Appends the add-tag button at index `tags.size()`, right after the existing tags. Its input
	 * validator accepts 2 to 4 characters that pass `StringUtils.isValid` and are not already in
	 * `tags`. An accepted word goes to `addTag` and the validator returns true.
	 */
	private void addTagButton(){
		if (tags == null) {
			tags = new HashSet<String>();
		}
		final TagItemView tagView = new TagItemView(this);
		tagView.setTag("添加标签", 12,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogHelper.showInput(BookListCreatorActivity.this,
								new InputDialog.InputValidator() {

									@Override
									public boolean validate(String word) {
										// Checks run in order and stop at the first failure: "a"
										// hits the too-short toast, a five-character word hits the
										// too-long toast, and a duplicate is caught last.
										if (TextUtils.isEmpty(word)
												|| word.length() < 2) {
											showToastById(R.string.edit_alert_1);
											return false;
										}
										if (word.length() > 4) {
											showToastById(R.string.edit_alert_2);
											return false;
										}
										if (!StringUtils.isValid(word)) {
											showToastById(R.string.edit_alert_3);
											return false;
										}
										if (tags.contains(word)) {
											showToastById(R.string.edit_alert_5);
											return false;
										}

										addTag(word);
										return true;
									}
								});
					}
				});
		tagContainer.addView(tagView, tags.size());
	}
	/**
	 * Adds a removable tag while fewer than four exist. The view is inserted at `tags.size()`
	 * before the set grows, so it lands just before the add button. Example with three tags: the
	 * new view goes to index 3, the button shifts to index 4, the size becomes 4, and
	 * `removeViewAt(4)` drops the button.
	 */
	private void addTag(String tagString) {
		if (tags.size() < 4) {
			final TagItemView tagView = new TagItemView(this);
			tagView.setTag(tagString, 10, new OnClickListener() {

				@Override
				public void onClick(View v) {
					tagContainer.removeView(tagView);
					// Removing one tag from a full set brings the size from 4 to 3, and the button
					// is only gone in that state, so it is re-added at index 3 behind the
					// remaining tags.
					tags.remove(tagView.getTagString());
					if (tags.size() == 3) {
						addTagButton();
					}
				}
			});
			tagContainer.addView(tagView,tags.size());
			tags.add(tagString);

			// the tag limit is reached: drop the trailing "add tag" button
			if(tags.size()==4){
				tagContainer.removeViewAt(tags.size());
			}
		}
	}

	
	/**
	 * Single-line field whose clear button is visible only while the field holds text; a click on
	 * the button empties the field.
	 */
	private void bindClearButton(final EditText text, final View clearButton) {
		text.setInputType(InputType.TYPE_CLASS_TEXT);
		text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// `s` is the whole current text, so an empty length means the field is blank, and
				// this also covers the `setText("")` issued by the clear button.
				if (s.length() == 0) {
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				text.setText("");
			}
		});
	}

	/**
	 * Same clear-button behaviour as `bindClearButton`, but the field wraps onto several lines
	 * anchored at the top.
	 */
	private void bindMultilineClearButton(final EditText text, final View clearButton) {
		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		text.setGravity(Gravity.TOP);
		text.setSingleLine(false);
		text.setHorizontallyScrolling(false);
		text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				text.setText("");
			}
		});
	}

	/**
	 * The add area stays visible until ten books are chosen. Its label shows how many books
	 * remain; with 3 books the format gets 10 - 3 = 7. At ten or more the area is hidden, so the
	 * selector can no longer be opened from it.
	 */
	private void updateEmptyState() {
		if (adapter.getCount() < 10) {
			emptyLayout.setVisibility(View.VISIBLE);
			authorText.setText(adapter.getCount() == 0 ? getString(R.string.booklist_add):String.format(getString(R.string.booklist_add_continue), 10 - books.size()));
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
	}
	

	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel://取消
			 finish();
			break;
		case R.id.tv_publish:
			// `publish` returns silently after a failed check, so the event below is reported on
			// every tap, valid or not.
			publish();
			reportEvent("booklist003");
			break;
		case R.id.layout_empty:
			openBookSelector();
			break;
		default:
			break;
		}
	}

	
	/**
	 * Passes the current book ids as "books" (left out when there are none) so the selector knows
	 * the existing choice; request code 100 is the one `onActivityResult` looks for.
	 */
	private void openBookSelector(){
		Intent intent = new Intent(this, BookListSelectorActivity.class);
		if (books != null && books.size() > 0) {
			String[] ids = new String[books.size()];
			for (int i = 0; i < books.size(); i++) {
				ids[i] = books.get(i).bid;
			}
			intent.putExtra("books", ids);
		}
		TaskUtils.startActivityForResult(this, intent, 100);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list is merged only for request and result code 100 with non-null data; any other
		// result just reaches `super`.
		if (100 == requestCode
				&& 100 == resultCode && data != null) {
			try {
				String[] ids = data
						.getStringArrayExtra("selectbooks");

				if (this.books == null) {
					this.books = new ArrayList<BookListItem>();
				}

				//delete old not in ids
				if (ids != null && ids.length > 0) {
					//old
					Iterator< BookListItem> itr = books.iterator();
					// Holds the ids that already have an item, so those items keep their score and
					// comment and are not created again.
					HashSet<String> oldIds = new HashSet<String>();
					boolean in = false;
					while (itr.hasNext()) {
						 BookListItem book = itr.next();
						 in = false;
						for (String string : ids) {
							if (string!=null && string.equals(book.bid)) {
								in = true;
								oldIds.add(string);
							}
						}
						if (!in) {
							itr.remove();
						}
					}
					//add new
					for (String string : ids) {
						if (!oldIds.contains(string)) {
							// New ids are resolved through `BookGetter` and appended in `ids`
							// order after the kept items; an id whose meta is null gets no row.
							DBBookMeta meta = BookGetter.getInstance().getBookMeta(string);
							if (meta != null) {
								BookListItem item = new BookListItem();
								item.meta = meta;
								item.bid = string;
								books.add(item);
							}
						}
					}
						
				}
				refreshList();
				
			}catch (Throwable throwable) {
				LogUtils.Logger.error("booklistcreator", throwable);
				showToastById(R.string.err_no_unkown);
			} 
			
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The list may report its adapter wrapped in a `HeaderViewListAdapter`, so the inner adapter
	 * is unwrapped before notifying. The local `adapter` shadows the field, and the null check
	 * below refers to the field.
	 */
	private void refreshList(){
		if (bookListView != null) {
			ListAdapter adapter = bookListView.getAdapter();
			if(adapter instanceof BaseAdapter){
				((BaseAdapter) adapter).notifyDataSetChanged();
			}else if (adapter instanceof HeaderViewListAdapter) {
				HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)adapter;
				BaseAdapter baseAdapter = (BaseAdapter)headerViewListAdapter.getWrappedAdapter();
				baseAdapter.notifyDataSetChanged();
			}
		}
		
		if (adapter != null) {
			updateEmptyState();
		}
		
	}
	
	
	
	/**
	 * Checks in order: login, title length 4 to 19, a chosen subcategory, description length 10 to
	 * 299, and at least one book. Example: a 20-character title gets the too-long toast. Only when
	 * all checks pass is the post task built and run.
	 */
	private void publish() {

		PersonalInfo personalInfo = UserManager.getInstance()
				.getPersonalInfo();
		if (!personalInfo.isLogin()) {
			showErrorViewById(R.string.err_booklist_not_login,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							UCAccountLoader.startLogin(
									BookListCreatorActivity.this, null);

						}
					});
			return;
		}

		String title = titleEdit.getText().toString();
		String desc = descEdit.getText().toString();

		if (TextUtils.isEmpty(title) || title.length() < 4) {
			showToastById(R.string.err_booklist_no_title);
			return;
		}
		
		if (title.length() >= 20) {
			showToastById(R.string.err_booklist_title_too_long);
			return;
		}

		if (TextUtils.isEmpty(subCateName)) {
			showToastById(R.string.err_booklist_cate_unSelecte);
			return;
		}

		if (TextUtils.isEmpty(desc) || desc.length() < 10) {
			showToastById(R.string.err_booklist_no_desc);
			return;
		}
		if (desc.length() >= 300) {
			showToastById(R.string.err_booklist_desc_too_long);
			return;
		}
		if (books == null || books.size() == 0) {
			showToastById(R.string.err_booklist_empty);
			return;
		}

		// Raw `AsyncTask`: the background step returns an `Integer` code, which `onPostExecute`
		// unboxes for `handlePublishResult`.
		publishTask = new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				return publishInBackground(params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handlePublishResult((Integer) result);
			}

			@Override
			protected void onCancelled() {
			}

			protected Integer publishInBackground(Object[] params) {
				PersonalInfo personalInfo = UserManager.getInstance()
						.getPersonalInfo();

				if (!personalInfo.isLogin()) {
					// The local login check returns 30, the same code handled below as an expired
					// login, so both cases share one branch.
					return 30;
				}
				Iterator<String> iterator = tags.iterator();
				String tagString = "";
				// Builds a comma-joined string: tags {a, b} give ",a,b", and `replaceFirst` strips
				// the leading comma to give "a,b"; no tags give "". The order follows `HashSet`
				// iteration, not the order the tags were added.
				while (iterator.hasNext()) {
					tagString += ",";
					tagString += iterator.next();
				}
				tagString = tagString.replaceFirst(",", "");
				// If building the JSON fails, the `book_list` field is posted as an empty string.
				String bookListJson = "";
				try {
					JSONArray jsonArray = new JSONArray();
					BookListItem book;
					JSONObject json;
					for (int i = 0; i < books.size(); i++) {
						book = books.get(i);
						json = new JSONObject();
						json.put("bid", book.bid);
						json.put("score", book.score);
						json.put("comment", book.comment);
						jsonArray.put(json);
					}
					bookListJson = jsonArray.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				HashMap<String, String> postParams = new HashMap<String, String>();
				postParams.put("title", title);
				postParams.put("content", desc);
				postParams.put("cate", cateName);
				postParams.put("scate", subCateName);
				postParams.put("tags", tagString);
				postParams.put("book_list", bookListJson);
				// The post URL is built from the "BOOKLIST_POST_URL" config key plus the user's EQ
				// and ET values.
				String url = UrlConfigManager.getInstance().formatEncodedUrl(
						"BOOKLIST_POST_URL", personalInfo.getEQ(),
						personalInfo.getET());
				// Return codes: 51 for an empty or non-JSON response or a missing errno, 1 when
				// the post itself throws, otherwise the server's errno.
				Integer result = 51;
				try {
					String response = HttpUtils
							.post(url, postParams,
									5000);
					if (TextUtils.isEmpty(response))
						return 51;
					try {
						JSONObject json = new JSONObject(response);
						return json.optInt("errno", 51);
					} catch (JSONException e) {
						LogUtils.Logger.error("booklistcreator", e);
					}
				} catch (Exception e) {
					LogUtils.Logger.error("booklistcreator", e);
					return 1;
				}
				return result;

			}

			// Code 0 shows success and closes the screen. Code 30 logs the user out and shows an
			// error view whose click starts login. Codes 33 and 1 each show their own toast, and
			// any other code shows the server-busy toast.
			protected void handlePublishResult(Integer result) {
				if (result == 0) {
					
					showToastById(R.string.err_booklist_ok);
					
					finish();
				
				} else {
					switch (result) {
					case 30:
						UserManager.getInstance().getPersonalInfo().logout();
						showErrorViewById(R.string.err_booklist_login_outdate,
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										UCAccountLoader.startLogin(
												BookListCreatorActivity.this,
												null);

									}
								});
						break;
					case 33:// 3级以上
						showToastText("达到3级才能发帖哦");
						break;
					case 1:
						showToastById(R.string.err_no_net_invalid);
						break;
					default:
						showToastById(R.string.err_server_busy);
						break;
					}
				}
			}
		};
		TaskUtils.execute(publishTask);
	}

	/**
	 * Holds one row's child views; it is attached to the row with `setTag`.
	 */
	class ItemViewHolder {
		ImageView coverImage;
		TextView titleView;
		TextView authorView;
		RatingBar ratingBar;
		EditText commentEdit;
		ImageView deleteButton;
	}
	
	
	/**
	 * Grid adapter over one list of category items from the config; a null list shows no cells.
	 */
	private class CategoryGridAdapter extends BaseAdapter {
		
		List<ReaderConfig.CategoryItem> items;
		public CategoryGridAdapter(List<ReaderConfig.CategoryItem> items) {
			super();
			this.items = items;
		}

		@Override
		public int getCount() {
			return items == null ? 0:items.size();
		}

		public ReaderConfig.CategoryItem getItemAt(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				// `convertView` is reused when one is given, so only the label text is set for
				// each position.
				view = LayoutInflater.from(BookListCreatorActivity.this).inflate(R.layout.gridview_item_category_booklist, null);
			} else {
				view = convertView;
			}
			TextView tv = (TextView) view.findViewById(R.id.category_grid_view_button);
			tv.setText(items.get(position).getItemname());
			return view;
		}
		
	}
	
	
	/**
	 * `getView` inflates a new row on every call and ignores `convertView`, so listeners are never
	 * attached twice to the same widgets.
	 */
	class BookListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return books == null ? 0 : books.size();
		}

		public BookListItem getBookAt(int position) {
			if (position >= 0 && position < books.size()) {
				return books.get(position);
			}
			return null;
		}
		
		

		@Override
		public Object getItem(int position) {
			return getBookAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			if (position >= 0 && position < getCount()) {
				view = getLayoutInflater().inflate(
						R.layout.item_book_list_create, parent, false);
				ItemViewHolder itemViewHolder = new ItemViewHolder();
				itemViewHolder.coverImage = (ImageView) view
						.findViewById(R.id.shelf_book_cover_image);

				itemViewHolder.commentEdit = (EditText) view
						.findViewById(R.id.shelf_book_name_text);
				itemViewHolder.titleView = (TextView) view
						.findViewById(R.id.title);
				itemViewHolder.authorView = (TextView) view
						.findViewById(R.id.author);
				itemViewHolder.ratingBar = (RatingBar) view
						.findViewById(R.id.ratingbar);
				itemViewHolder.deleteButton = (ImageView) view
						.findViewById(R.id.iv_delete);
				
				
				view.setTag(itemViewHolder);

				// One-element array so the anonymous listeners below can replace the captured book
				// reference.
				final  BookListItem book[] = {getBookAt(position)};
	
				DBBookMeta meta = book[0].meta;
				itemViewHolder.titleView.setText(meta.getName());
				itemViewHolder.authorView.setText(meta.getAuthor());
				itemViewHolder.coverImage.setScaleType(ImageView.ScaleType.FIT_XY);	
				
				ImageLoaderConfig.getImageLoader().displayImage(meta.getCover(),itemViewHolder.coverImage,ImageOptions.coverOptions);
				
				itemViewHolder.deleteButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Removes by the position captured when the row was built; `refreshList`
						// then rebuilds the rows so each gets its new position.
						books.remove(position);
						refreshList();
					}
				});
				
				
				itemViewHolder.ratingBar.setRating(book[0].score);
				itemViewHolder.ratingBar
						.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
							@Override
							public void onRatingChanged(RatingBar ratingBar,
									float rating, boolean fromUser) {
								// `fromUser` keeps the programmatic `setRating` above from writing
								// back. The size guard covers a row that outlived a deletion which
								// shrank the list.
								if (fromUser && position < books.size()) {
									book[0] = books.get(position);
									book[0].score = rating;
									books.set(position, book[0]);
								}
							}
						});

				// The text is set before the watcher is attached, so filling in the saved comment
				// does not trigger a write-back.
				itemViewHolder.commentEdit
						.setText(book[0].comment);
				itemViewHolder.commentEdit.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						if (position < books.size()) {
							book[0] = books.get(position);
							book[0].comment = s.toString();
							books.set(position, book[0]);
						}
					}
				});
			}
			return view;
		}
	}

	
	
	/**
	 * Builds a three-page dialog with one grid per tab. Tab titles come from the
	 * `toplist_title_name` array. Page 0 shows categoryconfigs(0)/secondcategory(0), page 1 shows
	 * categoryconfigs(0)/secondcategory(1), and page 2 shows categoryconfigs(1)/secondcategory(0).
	 */
	private void showCategoryDialog() {
		final WarningDialog bookTypeDialog = new WarningDialog(this);
		bookTypeDialog.setContentView(R.layout.dialog_select_cate);
		final CustomViewPager viewPager = 
				(CustomViewPager) bookTypeDialog.findViewById(R.id.viewPager);
		final TabIndicator tabIndicator = (TabIndicator) bookTypeDialog
				.findViewById(R.id.tabindicator);

		try {
			ArrayList<TabIndicator.TabItem> titles = new ArrayList<TabIndicator.TabItem>();
			String[] tabTitle = getResources().getStringArray(
					R.array.toplist_title_name);
			for (int i = 0; i < tabTitle.length; i++) {
				titles.add(new TabIndicator.TabItem(tabTitle[i], 0));
			}

			final ReaderConfig.BookCategoryConfig config = AppContext.getInstance()
					.getBookCategoryConfig();
			final GridView views[] = new GridView[3];
			for (int i = 0; i < views.length; i++) {
				final GridView gridView = new NoScrollingGridView(this);
				gridView.setNumColumns(3);
				gridView.setVerticalSpacing(10);
				gridView.setHorizontalSpacing(10);
				gridView.setPadding(15, 30, 15, 30);	
				gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				gridView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				final int index = i;
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Stores the clicked subcategory name and the parent name from the same
						// config path as this page's adapter. It then relabels `categoryTag`,
						// whose click reopens this dialog.
						ReaderConfig.CategoryItem item = (ReaderConfig.CategoryItem) parent.getAdapter().getItem(position);
						bookTypeDialog.dismiss();
						subCateName = item.getItemname();
						
						
						if (index == 0 ) {
							cateName = config.getCategoryconfigs(0)
									.getSecondcategory(0).getName();
						}else if(index == 1){
							cateName = config.getCategoryconfigs(0)
									.getSecondcategory(1).getName();
						}else {
							cateName = config.getCategoryconfigs(1)
									.getSecondcategory(0).getName();
						}
						
						categoryTag.setTag(subCateName,
								21, new OnClickListener() {

									@Override
									public void onClick(View v) {
										showCategoryDialog();
										
									}
								});
						
						
					}
				});
				views[i] = gridView;
			}

			
			views[0].setAdapter(new CategoryGridAdapter(
					config.getCategoryconfigs(0).getSecondcategory(0)
							.getCategoryitemsList()));
			views[1].setAdapter(new CategoryGridAdapter(
					config.getCategoryconfigs(0).getSecondcategory(1)
							.getCategoryitemsList()));
			views[2].setAdapter(new CategoryGridAdapter(
					config.getCategoryconfigs(1).getSecondcategory(0)
							.getCategoryitemsList()));

			viewPager.setViewForPosition(views[0], 0);
			viewPager.setViewForPosition(views[1], 1);
			viewPager.setViewForPosition(views[2], 2);
			
			// Serves the prebuilt grids directly: the page object is the view itself, hence the
			// identity check in `isViewFromObject`.
			viewPager.setAdapter(new PagerAdapter() {
				@Override
				public boolean isViewFromObject(View view, Object obj) {
					return view == obj;
				}

				@Override
				public int getCount() {
					return views.length;
				}

				@Override
				public void destroyItem(View container, int position, Object object) {
					((ViewPager) container).removeView(views[position]);
				}

				@Override
				public Object instantiateItem(View container, int position) {
					((ViewPager) container).addView(views[position], 0);
					return views[position];
				}
			});

			// The indicator follows pager swipes as its page-change listener, and tab changes from
			// the indicator switch the pager.
			tabIndicator.setViewPager(viewPager);
			tabIndicator.setTitle(titles);
			viewPager.setOnPageChangeListener(tabIndicator);
			tabIndicator
					.setOnPageChangedListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {
						}

						@Override
						public void onPageSelected(int position) {
							viewPager.switchPage(position);
						}

						@Override
						public void onPageScrollStateChanged(int state) {
						}
					});

		} catch (Exception e) {
			// Any failure, such as a config with fewer entries than the indexes used above,
			// dismisses the dialog, logs a warning and returns before `show`.
			bookTypeDialog.dismiss();
			LogUtils.Logger.warn("showCateSelectDialog", e.getMessage());
			return;
		}
		bookTypeDialog.show();
	}
	
}
