/*
 * Lets the user pick up to 10 books from the bookshelf and returns their ids to the caller in the
 * "selectbooks" string array extra, with result code 100. The shelf is parsed on a background
 * task. The main grid then shows a capacity tile, folder tiles and loose books. Tapping a folder
 * slides up a panel whose grid lists that folder's books. Both grids share one selection map keyed
 * by record id, and dirType together with currentDirIndex decide how a click is read and what the
 * panel adapter shows. Ids passed in the "books" extra are preselected once the shelf has loaded.
 */
package com.zalratec.activity.booklist;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.BaseActivity;
import com.zalratec.bookshelf.BookshelfController.PositionType;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.BookshelfController.BookshelfItem;
import com.zalratec.control.ConfigManager;
import com.zalratec.modal.Bookshelf;
import com.zalratec.modal.Bookshelf.DIR_TYPE;
import com.zalratec.modal.Bookshelf.DirBooks;
import com.zalratec.modal.Bookshelf.Position;
import com.zalratec.modal.BookshelfSelectBooks;
import com.zalratec.util.ImageLoaderConfig;
import com.zalratec.util.ImageOptions;
import com.zalratec.util.StringUtils;
import com.zalratec.widget.GridView;
import com.zalratec.widget.SplitDrawable;
import com.utils.ImageLoader.ImageLoaderHelper;
import com.utils.TaskUtils;
import com.utils.config.AppConfig;
import com.utils.log.Log.LogUtils;

/**
 * 选单书选择器
 *
 */
public class BookListSelectorActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {
	/**
	 * Hidden once the loaded shelf holds at least one book.
	 */
	@AutoFind(viewId = R.id.empty_view)
	View emptyView;
	@AutoFind(viewId = R.id.grid_view_book_list)
	GridView bookListGrid;
	@AutoFind(viewId = R.id.tv_confirm)
	TextView confirmButton;
	@AutoFind(viewId = R.id.btn_cancel)
	View cancelButton;
	/**
	 * Overlay for one folder's books, shown by openDir and hidden by initLoadingView; tapping its
	 * background closes it.
	 */
	@AutoFind(viewId = R.id.dir_pannel)
	ViewGroup dirPanel;
	@AutoFind(viewId = R.id.grid_view_dir_book_list)
	GridView dirBookGrid;
	@AutoFind(viewId = R.id.tv_dirname)
	TextView dirNameText;
	@AutoFind(viewId = R.id.tv_desc)
	TextView dirDescText;
	@AutoFind(viewId = R.id.img_view_setting)
	View settingView;

	/**
	 * Inflated once and reused for position 0 of the main grid instead of going through view
	 * recycling.
	 */
	private View capacityView;
	private TextView capacityText;
	protected Animation inAnimation;
	protected Animation outAnimation;

	private Bookshelf bookshelf;
	private BookshelfSelectBooks selectedBooks;

	/**
	 * Ids from the "books" extra, consumed and set to null the first time a non-empty shelf loads.
	 */
	private String[] initialBooks;

	/**
	 * 1 means a three-column grid, 2 means a single-column list; it picks the item layout and the
	 * number of fixed header cells before the folder tiles.
	 */
	private int viewMode = 0;
	/**
	 * DIR_TYPE_MAIN means no folder is open; any other value means the panel shows the folder at
	 * currentDirIndex.
	 */
	private DIR_TYPE dirType = DIR_TYPE.DIR_TYPE_MAIN;
	private int currentDirIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booklist_selector);
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		// 1: grid mode, 2: list mode
		viewMode = AppConfig.useGridView ? 1 : 2;
		bookListGrid.setOnItemClickListener(this);
		bookListGrid.setNumColumns(AppConfig.useGridView ? 3 : 1);
		initAnimations();
		// Adapters are attached before loading, so the grids show only header cells until the
		// shelf arrives; viewMode is already set because getView reads it.
		bookListGrid.setAdapter(new BookListAdapter());
		dirBookGrid.setAdapter(new DirBookAdapter());
		// Runs before selectedBooks exists; getSelectedCount treats null as zero, so the button
		// shows the plain label.
		updateConfirmButton();
		selectedBooks = new BookshelfSelectBooks();
		// 读取传入的参数
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("books")) {
			// A malformed extra is logged and ignored, leaving initialBooks null so nothing is
			// preselected.
			try {
				initialBooks = intent.getStringArrayExtra("books");
			} catch (Throwable e) {
				LogUtils.error("booklistselector", e);
			}
		}
		loadBookshelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		// Tapping the panel outside its grid closes the open folder.
		case R.id.dir_pannel:
			initLoadingView();
			break;
		case R.id.tv_confirm:
			confirmSelection();
			break;
		}
	}

	/**
	 * Parses the shelf off the main thread, then publishes it to both grids and applies the
	 * initial selection on the UI thread.
	 */
	private void loadBookshelf() {
		TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Bookshelf>() {
			@Override
			protected Bookshelf doInBackground(Object... params) {
				Bookshelf sf = new Bookshelf();
				sf.parseFrom(BookshelfController.getInstance().getBookshelfItemsWithMeta(
						ConfigManager.isSecretHidden()));
				return sf;
			}

			@Override
			protected void onPostExecute(Bookshelf result) {
				// The grids read bookshelf directly, so they are refreshed only after it is
				// assigned here.
				bookshelf = result;
				refreshGrid(bookListGrid);
				refreshGrid(dirBookGrid);
				if (bookshelf.getTotalNum() > 0) {
					emptyView.setVisibility(View.GONE);
					// Only ids the shelf knows (area >= 0) are preselected. Their Position has no
					// item but carries the area, so per-folder counts by area include them.
					if (initialBooks != null && initialBooks.length > 0) {
						for (String id : initialBooks) {
							int area = bookshelf.getBookArea(id);
							if (area >= 0) {
								selectedBooks.put(id,
										new Position(null, 0, 0, area));
							}
						}
						initialBooks = null;
					}
				}
				updateConfirmButton();
			}
		});
	}

	/**
	 * Makes a grid re-read shared state (shelf, selection, current folder). An adapter wrapped in
	 * a HeaderViewListAdapter is unwrapped first; any other adapter type is left untouched.
	 */
	private void refreshGrid(GridView gridView) {
		if (gridView == null) {
			return;
		}
		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter instanceof BaseAdapter) {
			BaseAdapter adapter = (BaseAdapter) listAdapter;
			adapter.notifyDataSetChanged();
		} else if (listAdapter instanceof HeaderViewListAdapter) {
			BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) listAdapter)
					.getWrappedAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Wires the folder panel and builds its slide animations; when the layout has no panel this
	 * does nothing and both animations stay null.
	 */
	private void initAnimations() {
		if (dirPanel != null) {
			dirPanel.setOnClickListener(this);
			dirBookGrid.setOnItemClickListener(this);
			if (dirBookGrid != null) {
				dirBookGrid.setNumColumns(AppConfig.useGridView ? 3 : 1);
				dirBookGrid.setAdapter(new DirBookAdapter());
			}
			settingView.setVisibility(View.INVISIBLE);
			// Slides the panel from one panel height below up into place over 150 ms. The
			// translucent background is applied only at the end, so it does not travel with the
			// panel.
			inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			inAnimation.setDuration(150);
			inAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (dirPanel != null) {
						dirPanel.setBackgroundResource(R.color.transparent);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (dirPanel != null) {
						dirPanel.setBackgroundResource(R.color.translucent);
					}
				}

			});
			// Slides the panel down by its own height over 150 ms, clearing the background first
			// so only the panel content moves.
			outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			outAnimation.setDuration(150);
			outAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (dirPanel != null) {
						dirPanel.setBackgroundColor(0);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

			});
		}
	}

	/**
	 * Cells before the first folder tile. In grid mode the capacity tile plus two more cells fill
	 * the first row of three; in list mode only the capacity row.
	 */
	private int getFixedHeaderCount() {
		return (viewMode == 1 ? 3 : 1);

	}

	private int getDirCount() {
		return (bookshelf == null || bookshelf.isEmpty() ? 0 : bookshelf
				.getDirNum());
	}

	/**
	 * Example: grid mode with 2 folders gives 3 + 2 = 5 header cells; list mode with 2 folders
	 * gives 3.
	 */
	private int getHeaderCount() {
		return getDirCount() + getFixedHeaderCount();
	}

	/**
	 * Position 0 is the capacity tile, the rest of the header range is folder type, and everything
	 * after is a book. Grid mode with 2 folders: 0 capacity, 1 to 4 folder type, 5 onward books.
	 */
	private PositionType getPositionType(int position) {
		if (position < getHeaderCount()) {
			return (position == 0 ? PositionType.POSITION_CAPACITY
					: PositionType.POSITION_DIR);
		} else {
			return PositionType.POSITION_BOOK;
		}
	}

	/**
	 * Shared by both grids. The branch is chosen by dirType, not by parent, and the id is used as
	 * the position because both adapters return the position as the item id.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (id >= 0) {
			if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
				PositionType positionType = getPositionType((int) id);
				switch (positionType) {
				case POSITION_DIR:
					if (bookshelf != null) {
						// Grid mode example: id 3 gives folder 0, while ids 1 and 2 give negative
						// indexes, which openDir ignores.
						int idx = (int) id - getFixedHeaderCount();
						openDir(idx);
					}
					break;
				case POSITION_BOOK:
					if (bookshelf != null) {
						// Grid mode with 2 folders: id 5 gives main book 0; the bounds check
						// rejects anything past the last book.
						int bookIndex = (int) id - getHeaderCount();
						if (bookIndex < bookshelf.getMainBooksSize()
								&& bookIndex >= 0) {
							BookshelfItem item = bookshelf.getMainBooks().get(
									bookIndex);
							if (item != null) {
								toggleBookSelection(view, item, bookIndex);
							}
						}
					}
					break;
				default:
					break;
				}
			} else {
				// In folder mode the id indexes the open folder's books directly, since the panel
				// grid has no header cells.
				DirBooks dirBooks = bookshelf.getDir(currentDirIndex);
				if (dirBooks != null) {
					BookshelfItem item = dirBooks.get((int) id);
					if (item != null) {
						toggleBookSelection(view, item, (int) id);
					}
				}
			}
		}
	}

	/**
	 * Opens a folder by its index among the shelf's folders. Out-of-range indexes, a missing
	 * panel, or a shelf that is not loaded yet do nothing.
	 */
	public void openDir(int index) {
		if (dirPanel == null || bookshelf == null) {
			return;
		}
		if (index < 0 || index >= bookshelf.getDirNum()) {
			return;
		}
		DirBooks dir = bookshelf.getDir(index);
		if (dir != null) {
			int area = dir.getArea();
			// Folders with area 0 are never opened.
			if (area == 0) {
				return;
			}
			// Area 1 maps to DIR_TYPE_FAT, 2 to DIR_TYPE_CJ, 3 to DIR_TYPE_LOCAL, and any other
			// nonzero area to DIR_TYPE_NORMAL.
			switch (area) {
			case 1:
				dirType = DIR_TYPE.DIR_TYPE_FAT;
				break;
			case 3:
				dirType = DIR_TYPE.DIR_TYPE_LOCAL;
				break;
			case 2:
				dirType = DIR_TYPE.DIR_TYPE_CJ;
				break;
			default:
				dirType = DIR_TYPE.DIR_TYPE_NORMAL;
				break;
			}
			// Set before the refresh below so DirBookAdapter reads the newly opened folder.
			currentDirIndex = index;
			// Switching from one open folder to another only swaps the contents, without replaying
			// the slide-in.
			if (dirPanel.getVisibility() != ListView.VISIBLE) {
				dirPanel.setVisibility(ListView.VISIBLE);
				dirPanel.startAnimation(inAnimation);
			}
			dirNameText.setText(dir.getDirName());
			String desc = dir.getDirDesc();
			if (!TextUtils.isEmpty(desc)) {
				dirDescText.setText(desc);
				dirDescText.setVisibility(View.VISIBLE);
			} else {
				dirDescText.setVisibility(View.GONE);
			}
			refreshGrid(dirBookGrid);
		}
	}

	/**
	 * Closes the folder panel and returns to main mode. The main grid is refreshed so folder
	 * badges and checkboxes show selections made inside the folder.
	 */
	public void initLoadingView() {
		dirType = DIR_TYPE.DIR_TYPE_MAIN;
		if (dirPanel.getVisibility() != ListView.GONE) {
			dirPanel.setVisibility(ListView.GONE);
			dirPanel.startAnimation(outAnimation);
		}
		updateConfirmButton();
		refreshGrid(bookListGrid);
	}

	/**
	 * Adds or removes one book from the shared selection and flips the checkbox on the tapped cell
	 * in place, without a full refresh.
	 */
	private void toggleBookSelection(View view, BookshelfItem item, int position) {
		if (item == null) {
			return;
		}
		// The record id is the selection key, so the same book reached from the main grid or a
		// folder toggles the same entry.
		String id = item.record.getId();
		BookListAdapter.ViewHolder holder = null;
		if (view.getTag() instanceof BookListAdapter.ViewHolder) {
			holder = (BookListAdapter.ViewHolder) view.getTag();
		}
		if (selectedBooks.containsKey(id)) {
			selectedBooks.remove(id);
			holder.selectImage.setImageResource(R.drawable.ic_checkbox_uncheck_white);
		} else {
			// The limit of 10 matches the capacity tile text; a full selection shows a toast and
			// leaves everything unchanged.
			if (selectedBooks.size() >= 10) {
				showToastById(R.string.err_booklist_no_more);
				return;
			}
			// Main-grid books are stored with folder index -1 and area 0. Folder books record the
			// open folder's index and area, which getSelectNum later counts per folder badge.
			int dirIndex = -1;
			int area = 0;
			if (dirType != DIR_TYPE.DIR_TYPE_MAIN) {
				dirIndex = currentDirIndex;
				area = bookshelf.getDir(dirIndex).getArea();
			}
			selectedBooks.put(item.record.getId(), new Position(item, dirIndex,
					position, area));
			holder.selectImage
					.setImageResource(R.drawable.ic_checkbox_checked);
		}
		updateConfirmButton();
	}

	/**
	 * Label shows the count once anything is selected, e.g. 3 picks give "确认 (已选3本)".
	 */
	public void updateConfirmButton() {
		if (confirmButton != null) {
			int count = getSelectedCount();
			if (count == 0) {
				confirmButton.setText("确认");
			} else {
				confirmButton.setText(String.format(AppConfig.locale, "确认 (已选%d本)",
						count));
			}
		}
	}

	public int getSelectedCount() {
		return (selectedBooks == null ? 0 : selectedBooks.size());
	}

	public boolean isInDirMode() {
		return dirType != DIR_TYPE.DIR_TYPE_MAIN;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open folder and leaves the activity only from the main view.
		if (isInDirMode()) {
			initLoadingView();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * An empty selection only shows a toast. Otherwise the selection's keys become the
	 * "selectbooks" array and the activity finishes with result code 100.
	 */
	private void confirmSelection() {
		if (selectedBooks == null || selectedBooks.size() == 0) {
			showToastById(R.string.err_booklist_empty);
		} else {
			Intent dataIntent = new Intent();
			String[] books = new String[selectedBooks.size()];
			dataIntent.putExtra("selectbooks",
					selectedBooks.getAll().keySet().toArray(books));
			setResult(100, dataIntent);
			finish();
		}
	}

	/**
	 * Adapter for the main grid, whose position layout follows getPositionType. DirBookAdapter
	 * reuses its getView by overriding the position and item lookups.
	 */
	public class BookListAdapter extends BaseAdapter {
		protected LayoutInflater inflater = LayoutInflater
				.from(BookListSelectorActivity.this);

		protected PositionType getPositionType(int position) {
			return BookListSelectorActivity.this.getPositionType(position);
		}

		/**
		 * Maps a position past the header cells to a main book. Returns null for header positions,
		 * for positions past the end, and before the shelf loads.
		 */
		protected BookshelfItem getBookItem(int position) {
			BookshelfItem item = null;
			if (bookshelf != null && position >= 0) {
				int headerCount = getHeaderCount();
				if (position >= headerCount && position <= getCount() - 1) {
					item = bookshelf.getMainBooks().get(position - headerCount);
				}
			}
			return item;
		}

		/**
		 * The folder index is the position minus the fixed header count. In grid mode, positions 1
		 * and 2 give negative indexes and return null.
		 */
		private DirBooks getDirBooksAt(int position) {
			DirBooks dir = null;
			if (bookshelf != null && position >= 0) {
				int headerCount = getHeaderCount();
				if (position < headerCount) {
					int dirCount = bookshelf.getDirNum();
					int dirIndex = position - (headerCount - dirCount);
					if (dirIndex >= 0 && dirIndex < dirCount) {
						dir = bookshelf.getDir(dirIndex);
					}
				}
			}
			return dir;
		}

		@Override
		public int getCount() {
			int count = getHeaderCount();
			return (bookshelf != null ? (count + bookshelf.getMainBooksSize())
					: count);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return (position == 0 ? 1 : 0);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		private class ViewHolder {
			TextView nameText;
			ImageView coverImage;
			TextView newestChapterText;
			TextView readChapterNumText;
			ImageView wapLinkImage;
			View secretFlag;
			View localFlag;
			ImageView selectImage;
			ImageView fatImage;
		}

		/**
		 * Reuses a recycled view when it carries a holder, otherwise inflates the list or grid
		 * layout; newestChapterText is found only in the list layout. Every badge and flag is
		 * hidden on each call because recycled views keep the state of the book they showed
		 * before.
		 */
		private View obtainItemView(View contentView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = contentView;
			if (view == null || view.getTag() == null) {
				holder = new ViewHolder();
				if (viewMode == 2) {
					view = inflater.inflate(R.layout.listview_bookshelf_item,
							parent, false);
					holder.newestChapterText = (TextView) view
							.findViewById(R.id.book_newest_chapter);
				} else {
					view = inflater.inflate(R.layout.gridview_bookshelf_item,
							parent, false);
				}
				view.setTag(holder);
				holder.nameText = (TextView) view.findViewById(R.id.shelf_book_name_text);
				holder.coverImage = (ImageView) view.findViewById(R.id.shelf_book_cover_image);
				holder.readChapterNumText = (TextView) view.findViewById(R.id.to_read_chapter_num);
				holder.wapLinkImage = (ImageView) view.findViewById(R.id.image_view_wap_link);
				holder.secretFlag = view.findViewById(R.id.secret_flag);
				holder.localFlag = view.findViewById(R.id.local_flag);
				holder.selectImage = (ImageView) view
						.findViewById(R.id.img_view_select);
				holder.fatImage = (ImageView) view.findViewById(R.id.img_view_fat);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			if (holder != null) {
				holder.readChapterNumText.setVisibility(View.GONE);
				holder.wapLinkImage.setVisibility(View.GONE);
				holder.secretFlag.setVisibility(View.GONE);
				holder.localFlag.setVisibility(View.GONE);
				holder.selectImage.setVisibility(View.GONE);
				holder.fatImage.setVisibility(View.GONE);
			}
			return view;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			View resultView = null;
			PositionType type = getPositionType(position);
			if (type == PositionType.POSITION_CAPACITY) {
				if (capacityView == null) {
					capacityView = LayoutInflater
							.from(BookListSelectorActivity.this).inflate(
									R.layout.layout_bookshelf_capacity, parent,
									false);
					capacityText = (TextView) capacityView
							.findViewById(R.id.tv_capacity);
				}
				// Same cached view each time, so only the text is reset.
				capacityText.setText(String.format("最多选取%d本",
						10));
				resultView = capacityView;
			} else {
				resultView = obtainItemView(contentView, parent);
				ViewHolder holder = (ViewHolder) resultView.getTag();
				if (holder == null) {
					return null;
				}
				holder.coverImage.setScaleType(ScaleType.FIT_XY);
				switch (type) {
				case POSITION_DIR: {
					final DirBooks dir = getDirBooksAt(position);
					if (dir == null) {
						return null;
					}
					holder.nameText.setText(dir.getDirName());
					// Composite cover for a folder tile, sized from list or grid dimensions and
					// filled with up to four book covers.
					final SplitDrawable scd = new SplitDrawable();
					if (viewMode == 2) {
						scd.reset(getResources().getDimensionPixelSize(
								R.dimen.SplitImgBackgroundWidthForList),
								getResources().getDimensionPixelSize(
										R.dimen.SplitImgBackgroundHeightForList),
								getResources()
										.getDimensionPixelSize(
												R.dimen.SplitImgChildWidthForList),
								getResources()
										.getDimensionPixelSize(
												R.dimen.SplitImgCHildHeightForList));
					} else {
						scd.reset(getResources().getDimensionPixelSize(
								R.dimen.SplitImgBackgroundWidthForGrid),
								getResources().getDimensionPixelSize(
										R.dimen.SplitImgBackgroundHeightForGrid),
								getResources()
										.getDimensionPixelSize(
												R.dimen.SplitImgChildWidthForGrid),
								getResources()
										.getDimensionPixelSize(
												R.dimen.SplitImgCHildHeightForGrid));
					}
					for (int i = 0; i < dir.size(); i++) {
						final BookshelfItem item = dir.get(i);
						// Only the first four books contribute covers; slots without a cover URL
						// are set to null.
						if (i < 4) {
							if (!StringUtils.isEmpty((CharSequence) item.meta.getCover())) {
								final int pos = i;
								// The slot is cleared first so a recycled tile never shows a cover
								// from before while the new one loads.
								scd.setBitmap(pos, (Bitmap) null);
								ImageLoaderConfig.getImageLoader().loadImage(
										item.meta.getCover(),
										ImageOptions.coverOptions,
										new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
											@Override
											public void onLoadingStarted(String imageUri,
													View view) {
											}

											@Override
											public void onLoadingFailed(String imageUri,
													View view,
													com.nostra13.universalimageloader.core.assist.FailReason failReason) {
											}

											@Override
											public void onLoadingComplete(String imageUri,
													View view, Bitmap loadedImage) {
												// A finished load is applied only while scd reports
												// it is attached, so late results for a drawable
												// that is no longer attached are dropped.
												if (scd.isAttached()) {
													scd.setBitmap(pos, loadedImage);
													scd.refresh();
												}
											}

											@Override
											public void onLoadingCancelled(String imageUri,
													View view) {
											}
										});
							} else {
								scd.setBitmap(i, (Bitmap) null);
							}
						}
					}
					// Stops any pending displayImage left from when this recycled view showed a
					// book, so it cannot overwrite the composite.
					ImageLoaderConfig.getImageLoader().cancelDisplayTask(holder.coverImage);
					scd.attachTo(holder.coverImage);
					// The foreground image is cleared so the composite, set as background, is what
					// shows.
					holder.coverImage.setImageDrawable(null);
					holder.coverImage.setBackgroundDrawable(scd);
					if (viewMode == 2) {
						holder.newestChapterText.setText(String.format(AppConfig.locale,
								"共%d本", dir.size()));
					}
					// Badge counts the selected books whose area matches this folder's area.
					if (selectedBooks != null) {
						int selectNum = selectedBooks.getSelectNum(dir
								.getArea());
						if (selectNum > 0) {
							holder.readChapterNumText
									.setVisibility(View.VISIBLE);
							holder.readChapterNumText.setText(String
									.valueOf(selectNum));
						}
					}
					break;
				}
				default: {
					// Book cell: name, cover, optional list-mode subtitle, secret flag and
					// checkbox state.
					BookshelfItem item = getBookItem(position);
					if (!StringUtils.isEmpty((CharSequence) item.record.getName())) {
						holder.nameText.setText(item.record.getName());
					} else {
						holder.nameText
								.setText(R.string.bookshelf_book_was_filter);
					}
					ImageLoaderHelper.getImageLoader().displayImage(item.meta.getCover(),
							holder.coverImage, ImageOptions.coverOptions);
					TaskUtils.setDefaultImage(holder.coverImage, R.drawable.book_cover);
					if (viewMode == 2) {
						// Area 3 books get an empty subtitle. Area 1 books are prefixed with their
						// unread count, with a negative count shown as 0, then a space.
						if (item.record.getBookshelfArea() == 3) {
							holder.newestChapterText.setText("");
						} else {
							StringBuilder sBuffer = new StringBuilder();
							if (item.record.getBookshelfArea() == 1) {
								int chapter = item.getUnreadCount();
								if (chapter < 0) {
									chapter = 0;
								}
								sBuffer.append(getString(R.string.bookshelf_yangfei_item_desc_text_start)
										+ chapter
										+ getString(R.string.bookshelf_yangfei_item_desc_text_ned));
								sBuffer.append(" ");
							}
							// The global last chapter is preferred; the site last chapter is used
							// only when that is empty.
							if (!TextUtils.isEmpty(item.meta
									.getGlobalLastChapter())) {
								sBuffer.append(item.meta.getGlobalLastChapter());
							} else {
								sBuffer.append(item.meta.getSiteLastChapter());
							}
							holder.newestChapterText.setText(sBuffer.toString());
						}
					}
					holder.readChapterNumText.setVisibility(View.GONE);
					if (item.record.getSecret()) {
						holder.secretFlag.setVisibility(View.VISIBLE);
					}
					holder.selectImage.setVisibility(View.VISIBLE);
					// Checkbox state is rebuilt from the selection on every bind, so recycled
					// cells show the right mark.
					if (selectedBooks.containsKey(item.record.getId())) {
						holder.selectImage
								.setImageResource(R.drawable.ic_checkbox_checked);
					} else {
						holder.selectImage
								.setImageResource(R.drawable.ic_checkbox_uncheck_white);
					}
					break;
				}
				}
			}
			return resultView;
		}
	}

	/**
	 * Adapter for the folder panel grid, reading the folder at currentDirIndex. It is empty in
	 * main mode, so refreshing it there clears the panel. Every position is a book, so the
	 * inherited getView always takes the book branch.
	 */
	public class DirBookAdapter extends BookListAdapter {
		@Override
		public int getCount() {
			if (dirType == DIR_TYPE.DIR_TYPE_MAIN || bookshelf == null) {
				return 0;
			}
			DirBooks dir = bookshelf.getDir(currentDirIndex);
			return (dir == null ? 0 : dir.size());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		protected PositionType getPositionType(int position) {
			return PositionType.POSITION_BOOK;
		}

		@Override
		protected BookshelfItem getBookItem(int position) {
			BookshelfItem item = null;
			if (bookshelf != null && position >= 0
					&& position < getCount()) {
				DirBooks dir = bookshelf.getDir(currentDirIndex);
				if (dir != null) {
					item = dir.get(position);
				}
			}
			return item;
		}
	}
}
