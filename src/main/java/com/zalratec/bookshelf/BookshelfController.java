/*
 * Binds a Bookshelf model to the main shelf grid and to a pop-up directory panel, and runs the
 * edit mode in which books are selected and then deleted, moved or marked secret. ShelfAdapter
 * maps each main-grid position to an ad row, a capacity bar, a directory tile, a book or a
 * trailing add button, using counts recomputed on every call from the bookshelf, the ad state and
 * layoutMode. DirBookAdapter lists the books of the directory chosen by dirType and dirPos. Clicks
 * and long presses from both grids come back to this controller, which opens books, opens
 * directories or toggles entries in selectedBooks. Batch actions are BatchTask subclasses that
 * read a snapshot of selectedBooks in the background, then update the in-memory shelf and leave
 * edit mode on the UI thread; after any model change notifyDataChanged must run so both adapters
 * recount.
 */
package com.zalratec.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.BookIntroPage;
import com.zalratec.activity.ContentActivity;
import com.zalratec.activity.TopListActivityV2;
import com.zalratec.activity.WapContentActivity;
import com.zalratec.control.BookshelfController.BookshelfItem;
import com.zalratec.control.ConfigManager;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.dialog.DirManagerDialog;
import com.zalratec.dialog.DirManagerDialog.OnDirSelectedListener;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.localreader.LocalBookController;
import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.modal.Bookshelf;
import com.zalratec.modal.Bookshelf.DIR_TYPE;
import com.zalratec.modal.Bookshelf.DirBooks;
import com.zalratec.modal.Bookshelf.Position;
import com.zalratec.modal.BookshelfSelectBooks;
import com.zalratec.util.ImageLoaderConfig;
import com.zalratec.util.ImageOptions;
import com.zalratec.util.StringUtils;
import com.zalratec.web.NovelWebView;
import com.zalratec.widget.FatSettingDialog.FatSettingListener;
import com.zalratec.widget.FatSettingDialog;
import com.zalratec.widget.GridView;
import com.zalratec.widget.SplitDrawable;
import com.zalratec.widget.pull.PullToRefreshListGridView;
import com.utils.ImageLoader.ImageHelper;
import com.utils.TaskUtils;
import com.utils.TimeUtils;
import com.utils.config.AppConfig;
import com.utils.config.Config;
import com.utils.config.UrlConfigManager;
import com.utils.io.FileUtils;
import com.utils.log.Log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 负责处理书架的所有UI绑定
 */
public class BookshelfController implements OnClickListener,
		OnItemLongClickListener, OnItemClickListener,
		OnDirSelectedListener {
	
	// 养肥设置的可选阈值
	private int[] fatOptions = new int[]{10, 20, 50, 100, 500};
	
	/**
	 * Used to inflate rows, read resources, report events and start activities; the
	 * collected-books branch of openBook also requires it to be an Activity.
	 */
	Context context;
	/**
	 * Main grid; its item clicks are taken on this wrapper, while long clicks are registered on
	 * its inner refreshable GridView in the constructor.
	 */
	private PullToRefreshListGridView listView;
	private ViewGroup editBar;
	private TextView selectAllView;
	private View deleteView;
	private TextView deleteNumView;
	private View moveView;
	private View secretView;
	private View unsecretView;
	
	private ViewGroup editHeadBar;
	private TextView editHeadTitle;
	private View editHeadCancel;
	
	/**
	 * Overlay holding the directory grid; a click on the panel itself closes it, and its
	 * visibility is tested by notifyDataChanged and closeDir.
	 */
	ViewGroup dirPanel;
	private GridView dirGridView;
	private TextView dirNameView;
	private TextView dirDescView;
	private View dirSettingView;
	
	/**
	 * Shared by every BatchTask: shown in onPreExecute and hidden when the task finishes or is
	 * cancelled.
	 */
	private LoadingDialog progressDialog;
	
	/**
	 * Built with this controller as its listener, so the target picked after moveSelected comes
	 * back through onDirSelected.
	 */
	private DirManagerDialog dirDialog;
	
	Bookshelf bookshelf;
	/**
	 * Null until loadAd runs and again after hideAd; isAdShown needs both this view and adLoaded,
	 * which only the onLoaded callback sets.
	 */
	private NovelWebView adView;
	private boolean adLoaded;
	
	/**
	 * Inflated once in getView and returned for every capacity position, with its text refreshed
	 * on each bind.
	 */
	private View capacityView; // 书架容量提示条
	private TextView capacityText;
	private String capacityFormat;
	
	private boolean editMode = false;
	/**
	 * MAIN while no directory is open; openDir sets the other values from the directory's area,
	 * and they switch click handling, selection scope and the activity openBook starts.
	 */
	private Bookshelf.DIR_TYPE dirType = Bookshelf.DIR_TYPE.DIR_TYPE_MAIN;
	/**
	 * Index of the open directory in the bookshelf, used by DirBookAdapter and by the click
	 * handlers.
	 */
	private int dirPos = 0;
	/**
	 * Area of the open directory; notifyDataChanged closes the panel when the directory at dirPos
	 * no longer has this area.
	 */
	private int dirArea = 0;
	/**
	 * Keyed by record id; each Position holds the item, its directory number (-1 for the main
	 * shelf), its index and its area. In this class it is emptied by enterEditMode and, per area,
	 * by selectAll.
	 */
	BookshelfSelectBooks selectedBooks;
	
	private ShelfStateListener listener;
	
	/**
	 * Loaded from R.array.time_span; getView reads indexes 0 to 12, so the array needs at least 13
	 * entries.
	 */
	private String[] timeSpans = null;
	
	protected Animation slideInAnim;
	protected Animation slideOutAnim;
	protected Animation dirShowAnim;
	protected Animation dirHideAnim;
	
	/**
	 * Set false only by hideAd and never set back here, so after an ad error or close no ad is
	 * shown again for this controller.
	 */
	private boolean adEnabled = true;
	
	/**
	 * Only one batch is tracked; each action cancels the previous one through TaskUtils before
	 * starting its own.
	 */
	private AsyncTask batchTask;
	
	private FatSettingDialog fatSettingDialog;
	
	/**
	 * Zero until refreshLayout runs, then 1 for the three-column grid and 2 for the one-column
	 * list. Counts test for 1 and row layout tests for 2, so 0 gives one slot per row with the
	 * grid item layout.
	 */
	private int layoutMode = 0;
	
	/**
	 * Binds the views first, then registers listeners, reads resources and builds the four 150 ms
	 * animations; callers still need refreshLayout to set layoutMode and install the main adapter.
	 */
	public BookshelfController(Context context,
			PullToRefreshListGridView listView, ViewGroup editBar,
			ViewGroup dirPanel, ViewGroup editHeadBar) {
		this.context = context;
		this.listView = listView;
		this.editHeadBar = editHeadBar;
		
		bindViews(editBar, dirPanel);
		
		// Item clicks are registered on the pull-to-refresh wrapper but long clicks on the
		// GridView it wraps.
		listView.setOnItemClickListener(this);
		GridView gridview = listView.getRefreshableView();
		gridview.setOnItemLongClickListener(this);
		
		timeSpans = context.getResources().getStringArray(R.array.time_span);
		
		selectedBooks = new BookshelfSelectBooks();
		dirDialog = new DirManagerDialog(this.context, this);
		
		// Moves from one own height below to rest (Y fraction 1.0 to 0.0); enterEditMode plays it
		// on the edit bar.
		slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideInAnim.setDuration(150);
		
		// Reverse motion, from rest to one own height below, played by exitEditMode as the edit
		// bar is hidden.
		slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		slideOutAnim.setDuration(150);
		
		// Same slide-up as the edit bar; the panel stays transparent while sliding and only gets
		// its translucent backdrop when the animation ends.
		dirShowAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		dirShowAnim.setDuration(150);
		dirShowAnim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if (BookshelfController.this.dirPanel != null) {
					BookshelfController.this.dirPanel.setBackgroundResource(R.color.transparent);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (BookshelfController.this.dirPanel != null) {
					BookshelfController.this.dirPanel.setBackgroundResource(R.color.translucent);
				}
			}
		});
		
		// Slides the panel down and clears its backdrop colour at the start, so the dim layer does
		// not travel with it.
		dirHideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		dirHideAnim.setDuration(150);
		
		dirHideAnim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if (BookshelfController.this.dirPanel != null) {
					BookshelfController.this.dirPanel.setBackgroundColor(0);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		
		// No close button; the dialog is hidden by BatchTask when the task ends or is cancelled.
		progressDialog = new LoadingDialog(this.context);
		progressDialog.setMessage("正在处理中...");
		progressDialog.setCloseVisible(false);
		
		// Format that getView fills with the current total and the shelf maximum.
		capacityFormat = this.context.getString(R.string.bookshelf_capacity);
	}
	
	/**
	 * Public so the edit bar and directory panel can be rebound; each call re-wires click
	 * listeners and installs a new DirBookAdapter on the directory grid.
	 */
	public void bindViews(ViewGroup editBar, ViewGroup dirPanel) {
		this.editBar = editBar;
		this.dirPanel = dirPanel;
		
		initEditViews();
		initDirViews();
	}
	
	/**
	 * 设置状态改变的监听器
	 */
	public void setListener(ShelfStateListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Dismisses both dialogs and cancels any running batch, for use when the hosting screen goes
	 * away.
	 */
	public void release() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (dirDialog != null) {
			dirDialog.dismiss();
		}
		TaskUtils.cancel(batchTask);
	}
	
	/**
	 * 当前书架是否处于编辑模式
	 */
	public boolean isEditMode() {
		return editMode;
	}
	
	public boolean isInDir() {
		return dirType != DIR_TYPE.DIR_TYPE_MAIN;
	}
	
	/**
	 * 绑定书架数据对象
	 */
	public void setBookshelf(Bookshelf bookshelf) {
		this.bookshelf = bookshelf;
		notifyDataChanged();
	}
	
	/**
	 * 根据当前的布局方式刷新书架列表，用于列表<->网格之间的切换
	 */
	public void refreshLayout() {
		layoutMode = AppConfig.useGridView ? 1 // NORMAL
				: 2; // SIMPLE
				
		if (layoutMode == 1) {
			listView.setNumColumns(3);
			if (dirGridView != null) {
				dirGridView.setNumColumns(3);
			}
			com.qihoo.sdk.report.QHStatAgent.onEvent(context, "shujia001", "tolist", 1);
		} else { // SIMPLE布局
			listView.setNumColumns(1);
			if (dirGridView != null) {
				dirGridView.setNumColumns(1);
			}
			com.qihoo.sdk.report.QHStatAgent.onEvent(context, "shujia001", "togrid", 1);
		}
		
		listView.setAdapter(new ShelfAdapter());
		if (dirGridView != null) {
			dirGridView.setAdapter(new DirBookAdapter());
		}
	}
	
	/**
	 * 当书架或窗口内的数据发生变化时调用此方法
	 */
	public void notifyDataChanged() {
		
		if (listView != null) {
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			} else if (adapter instanceof HeaderViewListAdapter) {
				BaseAdapter wrappedAdapter = (BaseAdapter) ((HeaderViewListAdapter) adapter)
						.getWrappedAdapter();
				wrappedAdapter.notifyDataSetChanged();
			}
		}
		if (dirGridView != null) {
			ListAdapter adapter = dirGridView.getAdapter();
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			} else if (adapter instanceof HeaderViewListAdapter) {
				BaseAdapter wrappedAdapter = (BaseAdapter) ((HeaderViewListAdapter) adapter)
						.getWrappedAdapter();
				wrappedAdapter.notifyDataSetChanged();
			}
		}
		
		if (dirType != DIR_TYPE.DIR_TYPE_MAIN && dirPanel != null
				&& dirPanel.getVisibility() == View.VISIBLE) {
			// 在窗口中
			
			if (bookshelf == null || bookshelf.getDir(dirPos) == null
					|| bookshelf.getDir(dirPos).size() == 0
					|| bookshelf.getDir(dirPos).getArea() != dirArea) {
				closeDir();
			}
		}
		
	}
	
	/**
	 * 判断当前是否应该加载广告 此方法用于判断广告位置是否需要预留
	 */
	public boolean shouldLoadAd() {
		return AppConfig.showShelfAd && adEnabled && adView == null;
	}
	
	/**
	 * 判断广告是否已加载了，用于判断书架第一位是否应该显示广告
	 */
	public boolean isAdShown() {
		return AppConfig.showShelfAd && adEnabled && adView != null && adLoaded;
	}
	
	/**
	 * Creates the ad view only once. A load error or close request calls hideAd, while onLoaded
	 * marks it loaded and refreshes, which makes getAdRowCount reserve 3 cells in the grid or 1 in
	 * the list.
	 */
	public void loadAd() {
		if (adView == null) {
			adLoaded = false;
			adView = NovelWebView.create(context);
			
			adView.setListener(new NovelWebView.WebErrorListener() {
				
				@Override
				public void onClose() {
					hideAd();
				}
				
				@Override
				public void onLoaded() {
					adLoaded = true;
					notifyDataChanged();
					
				}

				@Override
				public void onReceivedError(int errorCode, String description,
						String failingUrl) {
					hideAd();
				}
			});
			
			// The ad URL comes from UrlConfigManager under the key AD_URL.
			adView.loadUrl(UrlConfigManager.getInstance().getUrl("AD_URL"));
			adView.setClickable(true);
			adView.setFocusable(true);
		}
	}
	
	/**
	 * Drops the view and turns ads off for good in this controller, then refreshes so the reserved
	 * ad row disappears.
	 */
	private void hideAd() {
		if (adView != null) {
			adView = null;
			adEnabled = false;
			notifyDataChanged();
		}
	}
	
	/**
	 * An absent or empty shelf counts no directories, so no directory tiles are reserved.
	 */
	private int getDirCount() {
		return bookshelf == null || bookshelf.isEmpty() ? 0 : bookshelf
				.getDirNum();
	}
	
	/**
	 * The ad fills a whole row (3 cells in grid mode, 1 otherwise), so the cells after it start on
	 * a row boundary.
	 */
	private int getAdRowCount() {
		return isAdShown() ? (layoutMode == 1 ? 3 : 1) : 0;
	}
	
	/**
	 * Directories plus the ad row plus one row of slots holding the capacity bar. Example: grid
	 * mode, ad shown, 2 directories gives 2 + 3 + 3 = 8, so the first book sits at position 8.
	 */
	private int getHeaderCount() {
		return getDirCount() + getAdRowCount() + getDirSlotCount();
	}
	
	/**
	 * 根据指定父页面的posistion获取类型
	 */
	private PositionType getPositionType(int position) {
		int adRowCount = getHeaderCount();
		if (position < adRowCount) { // 在头部区域
			if (position == 0) {
				return isAdShown() ? PositionType.POSITION_AD_VIEW
						: PositionType.POSITION_CAPACITY;
			}
			
			if (position == getDirSlotCount() && isAdShown()) {
				return PositionType.POSITION_CAPACITY;
			}
			
			return PositionType.POSITION_DIR;
		} else {
			int bookCount = bookshelf == null ? 0 : bookshelf
					.getMainBooksSize();
			if (position == bookCount + adRowCount) { // 尾部的添加按钮
				return PositionType.POSITION_FOOTER;
			}
			return PositionType.POSITION_BOOK;
		}
	}
	
	/**
	 * 获取当前布局下每行的格数
	 */
	private int getDirSlotCount() {
		return layoutMode == 1 ? 3 : 1;
	}
	
	/**
	 * 书架页面点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both adapters use the position as the id, so a negative id is not one of their rows.
		if (id < 0) {
			return;
		}
		if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
			PositionType type = getPositionType((int) id);
			switch (type) {
				case POSITION_AD_VIEW:
					break;
				case POSITION_BOOK:
					if (bookshelf == null) {
						break;
					}
					int adRowCount = getHeaderCount();
					// Book index = id minus the header count, e.g. id 10 with header 8 opens main
					// book 2.
					int pos = (int) id - adRowCount;
					if (pos < bookshelf.getMainBooksSize() && pos >= 0) {
						BookshelfItem item = bookshelf.getMainBooks()
								.get(pos);
						if (item != null) {
							openBook(view, item, pos);
						}
					}
					break;
				case POSITION_DIR:
					if (bookshelf == null) {
						break;
					}
					// Directory index = id minus the ad row and the slot row, matching getDirAt;
					// in the grid example id 6 opens directory 0.
					openDir((int) id - getAdRowCount() - getDirSlotCount());
					break;
				case POSITION_FOOTER:
					if (!isEditMode()) {
						Intent intent = new Intent(context,
								TopListActivityV2.class);
						context.startActivity(intent);
					}
					break;
			}
		} else {
			// 二级书架中的书籍
			DirBooks dir = bookshelf.getDir(dirPos);
			if (dir != null) {
				BookshelfItem item = dir.get((int) id);
				if (item != null) {
					openBook(view, item, (int) id);
				}
			}
		}
	}
	
	/**
	 * 书架页面长按事件
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (id < 0) {
			return false;
		}
		if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
			if (getPositionType((int) id) != PositionType.POSITION_BOOK) {
				enterEditMode(); // 非书籍位置长按也进入编辑模式
				return true;
			}
			
			int adRowCount = getHeaderCount();
			int pos = (int) id - adRowCount;
			if (pos >= bookshelf.getMainBooksSize() || pos < 0) {
				return false;
			}
			BookshelfItem item = bookshelf.getMainBooks()
					.get(pos);
			if (item != null) {
				enterEditMode();
				openBook(view, item, pos);
			}
		} else {
			// 二级书架中的书籍
			DirBooks dir = bookshelf.getDir(dirPos);
			if (dir == null) {
				return false;
			}
			BookshelfItem item = dir.get((int) id);
			if (item != null) {
				enterEditMode();
				openBook(view, item, (int) id);
			}
		}
		// Reported only for presses that reached a book, since the other paths return earlier.
		com.qihoo.sdk.report.QHStatAgent.onEvent(context, "shujia010");
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dir_pannel: // 关闭分类窗口
				closeDir();
				break;
			case R.id.tv_select_all:
				selectAll();
				break;
			case R.id.tv_delete:
				deleteSelected();
				break;
			case R.id.tv_move: // 转移到分类
				moveSelected();
				break;
			case R.id.tv_secret:
				setSecret(true);
				break;
			case R.id.tv_unsecret:
				setSecret(false);
				break;
			case R.id.tv_edit_head_cancel:
				exitEditMode();
				break;
			case R.id.img_view_setting:
				showFatSettings();
				break;
		}
	}
	
	/**
	 * Outside edit mode it launches a reader chosen by dirType and the record's read mode; in edit
	 * mode it toggles the book's selection instead.
	 */
	private void openBook(final View view, final BookshelfItem item,
			final int pos) {
		if (item != null) {
			if (!editMode) {
				if (dirType == DIR_TYPE.DIR_TYPE_LOCAL) {
					// A non-numeric id leaves bookId at 0, so the missing-file check still runs
					// but no reader is launched.
					int bookId = 0;
					try {
						bookId = Integer.parseInt(item.record.getId());
					} catch (Throwable e) {
					}
					// For local books the cid is the file path. If the file is gone, the book is
					// purged from LocalBookController and from the shelf (area 3 marks it local)
					// and the user is told by toast.
					if (!new File(item.record.getCid()).exists()) {
						// 删掉数据库中记录
						LocalBookController.getInstance().deleteBook(bookId);
						// 删掉书架
						HashMap<String, Position> need2del = new HashMap<String, Bookshelf.Position>();
						Position p = new Position(item, dirPos, pos, 3);
						need2del.put(item.record.getId(), p);
						bookshelf.remove(need2del);
						String hint = "<" + item.record.getName() + ">" + context.getString(R.string.message_file_not_exists);
						Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
						notifyDataChanged();
						return;
					}
					if (bookId > 0) {
						LocalBookReaderActivity.launch(context, bookId);
					}
				} else if (dirType == DIR_TYPE.DIR_TYPE_CJ && context instanceof Activity) {
					// 采集暂时特殊处理，跳转到介绍页
					BookIntroPage.start((Activity) context, item.record.getId(), "bookshelf");
				} else if (item.record.getReadMode() == 0) {
					ContentActivity.launch(context, item.record.getId());
					com.qihoo.sdk.report.QHStatAgent.onEvent(context, "old001");
				} else {
					WapContentActivity.start(context, item.record.getId(),
							item.meta.getSiteBookId(), false);
					com.qihoo.sdk.report.QHStatAgent.onEvent(context, "wap003");
				}
			} else {
				// 选中图书
				final String id = item.record.getId();
				ShelfAdapter.ViewHolder holder = null;
				if (view.getTag() instanceof ShelfAdapter.ViewHolder) {
					holder = (ShelfAdapter.ViewHolder) view.getTag();
				}
				
				if (selectedBooks.containsKey(id)) {
					selectedBooks.remove(id);
					holder.selectBoxView
							.setImageResource(R.drawable.ic_checkbox_uncheck_white);
				} else {
					// Main-shelf books are stored with directory -1 and area 0, matching
					// addSelection and the getSelectNum(0) count in isAllSelected.
					int dirNo = -1;
					int area = 0;
					if (dirType != DIR_TYPE.DIR_TYPE_MAIN) {
						dirNo = dirPos;
						DirBooks du = bookshelf.getDir(dirNo);
						area = du.getArea();
					}
					selectedBooks.put(item.record.getId(),
							new Position(item, dirNo, pos, area));
					holder.selectBoxView
							.setImageResource(R.drawable.ic_checkbox_checked);
				}
				// Refreshes the delete count, the enabled buttons and the select-all label after
				// the toggle.
				updateEditBar();
			}
		}
	}
	
	public enum PositionType {
		POSITION_AD_VIEW,
		POSITION_CAPACITY,
		POSITION_DIR,
		POSITION_BOOK,
		POSITION_FOOTER,
	}
	
	/**
	 * onEditStarted and onEditEnded come from enterEditMode and exitEditMode; onBooksEmptied comes
	 * after a delete leaves the shelf empty.
	 */
	public interface ShelfStateListener {
		public void onEditStarted();
		
		public void onEditEnded();
		
		public void onBooksEmptied();
	}
	
	/**
	 * 初始化分类窗口
	 */
	private void initDirViews() {
		if (dirPanel != null) {
			dirPanel.setOnClickListener(this);
			
			dirGridView = (GridView) dirPanel
					.findViewById(R.id.grid_view_dir_book_list);
			dirGridView.setOnItemClickListener(this);
			dirGridView.setOnItemLongClickListener(this);
			if (dirGridView != null) { // 用于设置分类窗口布局方式
				int numColumns = AppConfig.useGridView ? 3 : 1;
				dirGridView.setNumColumns(numColumns);
				dirGridView.setAdapter(new DirBookAdapter());
			}
			
			dirNameView = (TextView) dirPanel.findViewById(R.id.tv_dirname);
			dirDescView = (TextView) dirPanel.findViewById(R.id.tv_desc);
			// The settings button opens showFatSettings; openDir shows it only for area 1.
			dirSettingView = dirPanel.findViewById(R.id.img_view_setting);
			dirSettingView.setOnClickListener(this);
		}
	}
	
	/**
	 * 初始化编辑状态条
	 */
	private void initEditViews() {
		if (editBar != null) {
			editBar.setClickable(true); // 不让点击事件传递到书架页面
			
			selectAllView = (TextView) editBar.findViewById(R.id.tv_select_all);
			selectAllView.setOnClickListener(this);
			
			deleteView = editBar.findViewById(R.id.tv_delete);
			deleteView.setOnClickListener(this);
			
			deleteNumView = (TextView) editBar.findViewById(R.id.tv_delete_num);
			
			moveView = editBar.findViewById(R.id.tv_move);
			moveView.setOnClickListener(this);
			
			secretView = editBar.findViewById(R.id.tv_secret);
			secretView.setOnClickListener(this);
			
			unsecretView = editBar.findViewById(R.id.tv_unsecret);
			unsecretView.setOnClickListener(this);
		}
		
		if (editHeadBar != null) {
			editHeadBar.setClickable(true);
			
			editHeadTitle = (TextView) editHeadBar.findViewById(R.id.tv_edit_head_title);
			editHeadCancel = editHeadBar.findViewById(R.id.tv_edit_head_cancel);
			editHeadCancel.setOnClickListener(this);
		}
		
	}
	
	/**
	 * 更新编辑状态条
	 */
	public void updateEditBar() {
		if (editHeadTitle != null && isEditMode()) {
			int selected = getSelectedCount();
			
			if (selected == 0) {
				moveView.setEnabled(false);
				unsecretView.setEnabled(false);
				secretView.setEnabled(false);
				deleteView.setEnabled(false);
				deleteNumView.setText(String.valueOf(0));
			} else {
				moveView.setEnabled(true);
				unsecretView.setEnabled(true);
				secretView.setEnabled(true);
				deleteView.setEnabled(true);
				
				if (selected <= 99) {
					deleteNumView.setText(String.valueOf(selected));
				} else {
					deleteNumView.setText(String.valueOf(99));
				}
			}
			
			// The button shows "select none" when the current scope is fully selected and "select
			// all" otherwise, matching what selectAll will do.
			if (selectAllView != null) {
				if (isAllSelected()) {
					selectAllView.setText(R.string.btn_select_none);
					selectAllView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_edit_unselect_all, 0, 0);
				} else {
					selectAllView.setText(R.string.btn_select_all);
					selectAllView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_edit_select_all, 0, 0);
				}
			}
		}
	}
	
	/**
	 * 获取当前选中书籍的数量
	 */
	public int getSelectedCount() {
		return selectedBooks == null ? 0 : selectedBooks.size();
	}
	
	/**
	 * 进入编辑模式
	 */
	public void enterEditMode() {
		if (!isEditMode() && editBar != null) {
			selectedBooks.clear();
			editMode = true;
			
			if (editBar.getVisibility() != View.VISIBLE) {
				editBar.setVisibility(View.VISIBLE);
				editBar.startAnimation(slideInAnim);
			}
			
			if (editHeadBar != null) {
				editHeadBar.setVisibility(View.VISIBLE);
				updateEditBar();
			}
			
			if (isAdShown()) {
				adView.setJSEnable(false);
			}
			
			notifyDataChanged();
			if (listener != null) {
				listener.onEditStarted();
			}
		}
	}
	
	/**
	 * 退出编辑模式
	 */
	public void exitEditMode() {
		editMode = false;
		
		if (editBar != null && editBar.getVisibility() == View.VISIBLE) {
			editBar.setVisibility(View.GONE);
			editBar.startAnimation(slideOutAnim);
		}
		
		if (editHeadBar != null) {
			editHeadBar.setVisibility(View.GONE);
		}
		
		if (isAdShown()) {
			adView.setJSEnable(true);
		}
		
		if (dirDialog != null) {
			dirDialog.dismiss();
		}
		
		notifyDataChanged();
		if (listener != null) {
			listener.onEditEnded();
		}
	}
	
	/**
	 * 打开分类
	 */
	public void openDir(int position) {
		if (dirPanel != null && bookshelf != null && position >= 0
				&& position < bookshelf.getDirNum()) {
			DirBooks dir = bookshelf.getDir(position);
			if (dir != null) {
				int area = dir.getArea();
				if (area == 0) {
					return;
				}
				if (area == 1) {
					dirType = DIR_TYPE.DIR_TYPE_FAT;
				} else if (area == 3) {
					dirType = DIR_TYPE.DIR_TYPE_LOCAL;
				} else if (area == 2) {
					dirType = DIR_TYPE.DIR_TYPE_CJ;
				} else {
					dirType = DIR_TYPE.DIR_TYPE_NORMAL;
				}
				
				dirPos = position;
				dirArea = area;
				
				// Animates only when the panel was hidden, so switching from one open directory to
				// another does not replay the slide.
				if (dirPanel.getVisibility() != View.VISIBLE) {
					dirPanel.setVisibility(View.VISIBLE);
					dirPanel.startAnimation(dirShowAnim);
				}
				dirNameView.setText(dir.getDirName());
				
				String desc = dir.getDirDesc();
				if (!TextUtils.isEmpty(desc)) {
					dirDescView.setText(desc);
					dirDescView.setVisibility(View.VISIBLE);
				} else {
					dirDescView.setVisibility(View.GONE);
				}
				
				if (area == 1) {
					dirSettingView.setVisibility(View.VISIBLE);
				} else {
					dirSettingView.setVisibility(View.GONE);
				}
				
				// updateEditBar runs because isAllSelected now reads the directory's selection
				// count instead of the main shelf's.
				updateEditBar();
				notifyDataChanged();
			}
		}
	}
	
	/**
	 * 关闭分类
	 */
	public void closeDir() {
		dirType = DIR_TYPE.DIR_TYPE_MAIN;
		
		if (dirPanel.getVisibility() != View.GONE) {
			dirPanel.setVisibility(View.GONE);
			dirPanel.startAnimation(dirHideAnim);
		}
		
		updateEditBar();
		notifyDataChanged();
	}
	
	/**
	 * 全选
	 */
	private void selectAll() {
		if (editMode && bookshelf != null) {
			if (isAllSelected()) {
				// 取消全部选择
				if (dirType != DIR_TYPE.DIR_TYPE_MAIN) {
					// 二级书籍，取消二级书籍选择
					selectedBooks.clear(dirArea);
				} else {
					selectedBooks.clear(0);
				}
				com.qihoo.sdk.report.QHStatAgent.onEvent(context, "shujia018");
			} else {
				// 全选
				if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
					addSelection(bookshelf.getMainBooks(), -1, 0);
				} else {
					DirBooks dir = bookshelf.getDir(dirPos);
					if (dir != null) {
						addSelection(dir.getBooks(), dirPos, dir.getArea());
					}
				}
				com.qihoo.sdk.report.QHStatAgent.onEvent(context, "shujia017");
			}
			updateEditBar();
			notifyDataChanged();
		}
	}
	
	/**
	 * 向选择集合中添加数据
	 */
	private void addSelection(List<BookshelfItem> books, int pos, int area) {
		if (books != null && books.size() != 0) {
			for (int i = 0; i < books.size(); i++) {
				BookshelfItem item = books.get(i);
				selectedBooks.put(item.record.getId(),
						new Position(item, pos, i, area));
			}
		}
	}
	
	/**
	 * A directory is looked up by dirArea rather than dirPos. Example: main shelf of 5 books with
	 * 5 selections in area 0 counts as all selected.
	 */
	private boolean isAllSelected() {
		if (bookshelf != null && selectedBooks != null) {
			if (dirType == DIR_TYPE.DIR_TYPE_MAIN) {
				return bookshelf.getMainBooksSize() == selectedBooks.getSelectNum(0);
			} else {
				DirBooks du = bookshelf.getDirByArea(dirArea);
				if (du != null && du.size() == selectedBooks.getSelectNum(dirArea)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 删除选中的书籍
	 */
	private void deleteSelected() {
		if (selectedBooks != null && selectedBooks.size() != 0) {
			DialogHelper.showMessage(context,
					"确定删除已选中的书籍及源文件?",
					new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							TaskUtils.cancel(batchTask);
							batchTask = new BatchTask() {
								
								@Override
								protected void handleSelectedIds(List<String> bids, List<Integer> localBooks) {
									if (bids.size() > 0) {
										com.zalratec.control.BookshelfController.getInstance().removeBooks(bids);
									}
									
									for (Integer bookid : localBooks) {
										LocalBookController.getInstance().deleteBook(bookid);
									}
								}
								
								@Override
								protected void deleteFiles(List<String> cids) {
									if (cids != null && cids.size() > 0) {
										for (String f : cids) {
											File file = new File(f);
											if (file.exists()) {
												File p = file.getParentFile();
												File symbolical = new File(p.getAbsolutePath() + ".ebook");
												if (symbolical.exists()) {
													FileUtils.deleteFile(symbolical);
													FileUtils.deleteDir(p);
												} else {
													FileUtils.deleteFile(file);
												}
											}
										}
									}
								}
								
								@Override
								protected void onAfterExecute() {
									if (bookshelf != null && selectedBooks != null) {
										bookshelf.remove(selectedBooks.getAll());
										if (bookshelf.isEmpty()) {
											if (listener != null) {
												listener.onBooksEmptied();
											}
										}
									}
								}
								
							};
							
							TaskUtils.execute(batchTask);
						}
					});
			com.qihoo.sdk.report.QHStatAgent.onEvent(context, "shujia019");
		}
	}
	
	/**
	 * 转移选中的书籍
	 */
	private void moveSelected() {
		if (selectedBooks == null || selectedBooks.size() == 0 ||
				dirDialog == null) {
			return;
		}
		
		dirDialog.loadBookshelf(bookshelf);
		com.qihoo.sdk.report.QHStatAgent.onEvent(context, "shujia020");
	}
	
	/**
	 * 设置是否私密
	 */
	private void setSecret(final boolean secret) {
		if (selectedBooks != null && selectedBooks.size() != 0) {
			TaskUtils.cancel(batchTask);
			batchTask = new BatchTask() {
				@Override
				protected void applyToBooks(List<BookshelfItem> bookList,
						List<BookshelfItem> localBookList) {
					for (BookshelfItem bookshelfBook : bookList) {
						if (bookshelfBook.record == null) {
							continue;
						}
						if (bookshelfBook.record.getSecret() == secret) {
							continue;
						}
						
						bookshelfBook.record.updateSecret(secret);
					}
					
					for (BookshelfItem bookshelfBook : localBookList) {
						if (bookshelfBook.record == null) {
							continue;
						}
						if (bookshelfBook.record.getSecret() == secret) {
							continue;
						}
						
						try {
							LocalBookController.getInstance().updateLocalBookSecret(LocalBookController.getInstance().getBookByBid(Integer.parseInt(bookshelfBook.record.getId())), secret);
							bookshelfBook.record.setSecret(secret);
						} catch (Exception e) {
						}
					}
				}
				
				@Override
				protected void onAfterExecute() {
					if (bookshelf != null && selectedBooks != null
							&& ConfigManager.isSecretHidden() && secret) {
						HashMap<String, Position> hidden = new HashMap<String, Position>();
						for (Position p : selectedBooks.getAll().values()) {
							if (p != null && p.getArea() == 3 && p.getBook() != null
									&& p.getBook().record != null && !p.getBook().record.getSecret()) {
								continue;
							}
							hidden.put(p == null ? null : p.getBid(), p);
						}
						int removed = bookshelf.remove(hidden);
						if (removed > 0) {
							TaskUtils.showToast(context, "私密模式下，私密书籍已经被隐藏了");
						}
					}
				}
			};
			TaskUtils.execute(batchTask);
			
			if (secret) {
				com.qihoo.sdk.report.QHStatAgent.onEvent(context, "shujia021");
			} else {
				com.qihoo.sdk.report.QHStatAgent.onEvent(context, "shujia021");
			}
		}
	}
	
	@Override
	public void onDirSelected(final int area) {
		if (selectedBooks != null && selectedBooks.size() != 0) {
			TaskUtils.cancel(batchTask);
			batchTask = new BatchTask() {
				
				@Override
				protected void applyToBooks(List<BookshelfItem> bookList,
						List<BookshelfItem> localBookList) {
					for (BookshelfItem bookshelfBook : bookList) {
						if (bookshelfBook.record == null) {
							continue;
						}
						if (bookshelfBook.record.getBookshelfArea() == area) {
							continue;
						}
						
						bookshelfBook.record.updateBookshelfArea(area);
					}
				}
				
				@Override
				protected void onAfterExecute() {
					if (bookshelf != null && selectedBooks != null) {
						// move returns how many entries it moved; fewer than selected, e.g. 3 of
						// 5, means some were local e-books and the toast says those cannot be
						// moved.
						int moved = bookshelf.move(selectedBooks.getAll(), area);
						if (moved < selectedBooks.size()) {
							TaskUtils.showToast(context, "本地电子书不能移动到其它目录");
						}
					}
				}
			};
			TaskUtils.execute(batchTask);
		}
	}
	
	/**
	 * The dialog is built once with one line per threshold formatted from fat_setting_msg. Picking
	 * a line stores that threshold, marks it checked, recomputes the fat directory and refreshes;
	 * each show re-syncs the checked line with the stored value.
	 */
	private void showFatSettings() {
		if (fatSettingDialog == null) {
			String[] items = new String[fatOptions.length];
			String msg = context.getString(R.string.fat_setting_msg);
			for (int i=0; i<fatOptions.length; i++) {
				items[i] = String.format(AppConfig.locale, msg, fatOptions[i]);
			}
			fatSettingDialog = new FatSettingDialog(context, 
					context.getString(R.string.fat_setting_title), 
					items, 0);
			fatSettingDialog.setListener(new FatSettingListener() {
				
				@Override
				public void onSelected(int position) {
					if (position >= 0 && position < fatOptions.length) {
						ConfigManager.setAutoRemoveChapterNum(fatOptions[position]);
						syncFatSetting();
						recalcFatNum();
						notifyDataChanged();
					}
				}
			});
		}
		
		fatSettingDialog.show();
		
		syncFatSetting();
	}
	
	/**
	 * 设置分割阀值后，阳肥书架要重新计算章节数
	 */
	private void recalcFatNum() {
		DirBooks dir = bookshelf.getDirByArea(1);
		if (dir != null) {
			dir.calcFatNum();
		}
	}
	
	/**
	 * Checks the first threshold not below the stored value. Example: stored 30 passes 10 and 20
	 * and stops at 50, checking index 2; stored 10 checks index 0.
	 */
	private void syncFatSetting() {
		int fatNum = ConfigManager.getAutoRemoveChapterNum();
		int checked = 0;
		for (int i=0; i<fatOptions.length; i++) {
			if (fatNum <= fatOptions[i]) {
				break;
			}
			checked++;
		}
		if (fatSettingDialog != null) {
			fatSettingDialog.setChecked(checked);
		}
	}
	
	/**
	 * 定位到指定的书籍，书籍在分类中时先打开分类
	 */
	public void scrollToBook(String bookId) {
		if (bookshelf != null && !TextUtils.isEmpty(bookId)) {
			Position position = bookshelf.findBook(bookId);
			if (position != null) {
				if (position.getArea() == 0) {
					listView.setSelection(position.getPos() + getHeaderCount());
				} else {
					openDir(position.getDirNo());
					if (dirGridView != null) {
						dirGridView.setSelection(position.getPos());
					}
				}
			}
		}
	}
	
	/**
	 * 二级标题书籍列表适配器
	 */
	public class DirBookAdapter extends ShelfAdapter {
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		
		@Override
		protected PositionType getPositionType(int position) {
			return PositionType.POSITION_BOOK;
		}
		
		@Override
		protected BookshelfItem getBook(int position) {
			// Bounds are checked against getCount, which is 0 outside a directory.
			if (bookshelf != null && (position >= 0 && position < getCount())) {
				DirBooks dir = bookshelf.getDir(dirPos);
				if (dir != null) {
					return dir.get(position);
				}
			}
			return null;
		}
		
		@Override
		public int getCount() {
			if (dirType == DIR_TYPE.DIR_TYPE_MAIN || bookshelf == null) {
				return 0;
			}
			DirBooks dir = bookshelf.getDir(dirPos);
			return dir == null ? 0 : dir.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
	}
	
	/**
	 * Count is headers + main books + 1 footer. Example: header 8 and 10 books gives 19 rows, with
	 * the add button at 18.
	 */
	public class ShelfAdapter extends BaseAdapter {
		protected LayoutInflater inflater = LayoutInflater.from(context);
		
		/**
		 * Overridden by DirBookAdapter, which makes every row a book.
		 */
		protected PositionType getPositionType(int position) {
			return BookshelfController.this.getPositionType(position);
		}
		
		/**
		 * 返回主书架中对应位置的书籍，不是书籍位置时返回null
		 */
		protected BookshelfItem getBook(int position) {
			if (bookshelf != null && position >= 0) {
				int posOffset = getHeaderCount();
				if (position >= posOffset && position < (getCount() - 1)) {
					return bookshelf.getMainBooks().get(position - posOffset);
				}
			}
			return null;
		}
		
		/**
		 * Directory tiles fill the last dirNum header slots. Example: header 8 with 2 directories
		 * puts them at 6 and 7 as indexes 0 and 1; other header positions give null.
		 */
		private DirBooks getDirAt(int position) {
			if (bookshelf != null && position >= 0) {
				int adRowCount = getHeaderCount();
				if (position < adRowCount) {
					int dirNum = bookshelf.getDirNum();
					int dirStartPos = adRowCount - dirNum; // 目录的开始位置
					int index = position - dirStartPos;
					if (index >= 0 && index < dirNum) {
						return bookshelf.getDir(index);
					}
				}
			}
			return null;
		}
		
		@Override
		public int getCount() {
			int count = getHeaderCount() + 1;
			if (bookshelf != null) {
				count += bookshelf.getMainBooksSize();
			}
			return count;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * 两种视图类型：普通条目和头部的广告/容量条目
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * 确保返回的值是在getViewTypeCount返回范围内
		 */
		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 1;
			} else if (position == getDirSlotCount() && isAdShown()) {
				return 1;
			}
			
			return 0;
		}
		
		private class ViewHolder {
			TextView titleView;
			ImageView coverView;
			TextView newestChapterView; // SIMPLE布局专用
			TextView badgeView; // 图标的未读数量（新书内显示'新'，普通书显示数量）
			ImageView wapLinkView;
			View secretFlagView; // 私密图标
			View localFlagView; // 本地标志
			ImageView selectBoxView;
			ImageView fatFlagView; // 阳肥书架更新标志
		}
		
		/**
		 * 该方法负责在view没有缓存时创建view，并重置各标志的显示状态
		 */
		private View createOrReuseView(View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				
				// List mode inflates the row layout with a latest-chapter line; any other mode
				// uses the grid tile, where newestChapterView stays null.
				if (layoutMode == 2) { // SIMPLE布局
					convertView = inflater.inflate(
							R.layout.listview_bookshelf_item, parent, false);
					holder.newestChapterView = (TextView) convertView
							.findViewById(R.id.book_newest_chapter);
				} else {
					convertView = inflater.inflate(
							R.layout.gridview_bookshelf_item, parent, false);
				}
				
				convertView.setTag(holder);
				
				holder.titleView = (TextView) convertView
						.findViewById(R.id.shelf_book_name_text);
				holder.coverView = (ImageView) convertView
						.findViewById(R.id.shelf_book_cover_image);
				holder.badgeView = (TextView) convertView
						.findViewById(R.id.to_read_chapter_num);
				holder.wapLinkView = (ImageView) convertView
						.findViewById(R.id.image_view_wap_link);
				holder.secretFlagView = convertView.findViewById(R.id.secret_flag);
				holder.localFlagView = convertView.findViewById(R.id.local_flag);
				holder.selectBoxView = (ImageView) convertView
						.findViewById(R.id.img_view_select);
				holder.fatFlagView = (ImageView) convertView.findViewById(R.id.img_view_fat);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (holder != null) {
				holder.badgeView.setVisibility(View.GONE);
				holder.wapLinkView.setVisibility(View.GONE);
				holder.secretFlagView.setVisibility(View.GONE);
				holder.localFlagView.setVisibility(View.GONE);
				holder.selectBoxView.setVisibility(View.GONE);
				holder.fatFlagView.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PositionType type = getPositionType(position);
			if (type == PositionType.POSITION_AD_VIEW) {
				// The same ad view instance is returned for its position instead of a recycled
				// one.
				return adView;
			}
			
			if (type == PositionType.POSITION_CAPACITY) {
				if (capacityView == null) {
					capacityView = LayoutInflater.from(context).inflate(R.layout.layout_bookshelf_capacity, parent, false);
					capacityText = (TextView) capacityView.findViewById(R.id.tv_capacity);
				}
				
				// The capacity bar counts every book on the shelf against Config.BOOKSHELF_MAX_NUM.
				int curSize = bookshelf == null ? 0 : bookshelf.getTotalNum();
				int maxSize = Config.BOOKSHELF_MAX_NUM;
				capacityText.setText(String.format(capacityFormat, curSize, maxSize));
				
				return capacityView;
			}
			
			View view = createOrReuseView(convertView, parent);
			ViewHolder holder = (ViewHolder) view.getTag();
			
			if (holder == null) {
				return null;
			}
			
			// Reset on every bind because the footer switches the cover to CENTER.
			holder.coverView.setScaleType(ScaleType.FIT_XY);
			
			switch (type) {
				case POSITION_DIR: {
					DirBooks dir = getDirAt(position);
					if (dir == null) {
						return null;
					}
					holder.titleView.setText(dir.getDirName());
					
					// Builds a composite of up to four covers, sized from list or grid dimensions
					// by layoutMode.
					final SplitDrawable drawable = new SplitDrawable();
					if (layoutMode == 2) { // SIMPLE
						drawable.reset(
								context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForList),
								context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForList),
								context.getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForList),
								context.getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForList)
						);
					} else { // NORMAL
						drawable.reset(
								context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForGrid),
								context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForGrid),
								context.getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForGrid),
								context.getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForGrid)
						);
					}
					// Each slot is cleared first and then filled when its cover finishes loading;
					// books without a cover keep an empty slot.
					for (int i=0; i<dir.size(); i++) {
						BookshelfItem item = dir.get(i);
						if (i >= 4) {
							break;
						}
						if (StringUtils.isEmpty((CharSequence) item.meta.getCover())) {
							drawable.setBitmap(i, null);
							continue;
						}
						
						drawable.setBitmap(i, null);
						final int index = i;
						ImageLoaderConfig.getImageLoader().loadImage(
								item.meta.getCover(), ImageOptions.coverOptions,
								new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
									
									@Override
									public void onLoadingStarted(String imageUri,
											View view) {
									}
									
									@Override
									public void onLoadingFailed(
											String imageUri, View view,
											com.nostra13.universalimageloader.core.assist.FailReason failReason) {
									}
									
									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
										// Late bitmaps are written only while the drawable still
										// reports itself attached, then refresh redraws it.
										if (drawable.isAttached()) {
											drawable.setBitmap(index, bitmap);
											drawable.refresh();
										}
									}
									
									@Override
									public void onLoadingCancelled(String imageUri, View view) {
									}
								});
					}
					// Cancels any pending single-cover load for this ImageView so it cannot
					// replace the composite; the composite goes in the background and the
					// foreground image is cleared.
					ImageLoaderConfig.getImageLoader().cancelDisplayTask(holder.coverView);
					drawable.attachTo(holder.coverView);
					holder.coverView.setImageDrawable(null);
					holder.coverView.setBackgroundDrawable(drawable);
					
					if (layoutMode == 2) { // SIMPLE
						holder.newestChapterView.setText(String.format(
								AppConfig.locale, "共%d本", dir.size()));
					}
					
					// Outside edit mode, a directory with updates shows the fat flag for area 1
					// and the "新" badge otherwise; in edit mode the badge shows how many books of
					// that area are selected.
					if (!isEditMode()) { // 只有在非编辑模式下才显示提示
						if (dir.getUpdateNum() > 0) {
							if (dir.getArea() == 1) {
								// 阳肥书架
								holder.fatFlagView.setVisibility(View.VISIBLE);
							} else {
								holder.badgeView.setVisibility(View.VISIBLE);
								holder.badgeView.setText("新");
							}
						}
					} else {
						if (selectedBooks != null) {
							int count = selectedBooks.getSelectNum(dir.getArea());
							if (count > 0) {
								holder.badgeView.setVisibility(View.VISIBLE);
								holder.badgeView.setText(String.valueOf(count));
							}
						}
					}
				}
					break;
				case POSITION_BOOK: {
					final BookshelfItem item = getBook(position);
					// 标题
					if (!StringUtils.isEmpty((CharSequence) item.record.getName())) {
						holder.titleView.setText(item.record.getName());
					} else {
						holder.titleView
								.setText(R.string.bookshelf_book_was_filter);
					}
					
					// 封面
					ImageHelper.getImageLoader().displayImage(item.meta.getCover(),
							holder.coverView, ImageOptions.coverOptions);
					TaskUtils.setDefaultImage(holder.coverView, 
							R.drawable.book_cover);
					
					// List mode builds the second line: empty for local books, else the unread
					// count for fat books, the last-update bucket and the latest chapter.
					if (layoutMode == 2) { // SIMPLE
						if (item.record.getBookshelfArea() == 3) {
							holder.newestChapterView.setText("");
						} else {
							StringBuilder desc = new StringBuilder();
							if (item.record.getBookshelfArea() == 1) {
								// 阳肥书架要显示剩余章节数
								int num = item.getUnreadCount();
								if (num < 0) {
									num = 0;
								}
								desc.append(context.getString(R.string.bookshelf_yangfei_item_desc_text_start));
								desc.append(num);
								desc.append(context.getString(R.string.bookshelf_yangfei_item_desc_text_ned));
								desc.append(" ");
							}
							
							// 最后阅读时间
							if (item.record.getUpdateTimestamp() != 0) {
								int dayno = TimeUtils
										.daysSince(item.record.getUpdateTimestamp());
								if (dayno == 0) {
									desc.append(timeSpans[0]);
								} else if (dayno == 1) {
									desc.append(timeSpans[1]);
								} else if (dayno == 2) {
									desc.append(timeSpans[2]);
								} else if (dayno == 3) {
									desc.append(timeSpans[3]);
								} else if (dayno == 4) {
									desc.append(timeSpans[4]);
								} else if (dayno == 5) {
									desc.append(timeSpans[5]);
								} else if (dayno == 6) {
									desc.append(timeSpans[6]);
								} else if (dayno < 30) {
									desc.append(timeSpans[7]);
								} else if (dayno < 60) {
									desc.append(timeSpans[8]);
								} else if (dayno < 90) {
									desc.append(timeSpans[9]);
								} else if (dayno < 180) {
									desc.append(timeSpans[10]);
								} else if (dayno < 365) {
									desc.append(timeSpans[11]);
								} else {
									desc.append(timeSpans[12]);
								}
							}
							
							desc.append(" ");
							
							// 最新章节
							desc.append(context.getString(R.string.newest_chapter_tag));
							// The global latest chapter is preferred; the site's latest chapter is
							// used when it is empty.
							if (!TextUtils.isEmpty(item.meta
									.getGlobalLastChapter())) {
								desc.append(item.meta.getGlobalLastChapter());
							} else {
								desc.append(item.meta.getSiteLastChapter());
							}
							
							holder.newestChapterView.setText(desc.toString());
						}
					}
					
					holder.badgeView.setVisibility(View.GONE);
					// Badges show only outside edit mode, for books not recommended and not in
					// status 1. Fat books get the fat flag, otherwise a new book gets "新",
					// otherwise a numeric badge may appear.
					if (!isEditMode() && !item.record.isRecommended() && item.meta.getStatus() != 1) {
						// 在阳肥书架显示特殊字样
						if (item.record.getBookshelfArea() == 1) {
							// Compared with the stored threshold: with threshold 50, a fat book
							// with 60 unread chapters shows the flag and one with 40 does not.
							int fatNum = ConfigManager.getAutoRemoveChapterNum();
							if (item.getUnreadCount() >= fatNum) {
								holder.fatFlagView.setVisibility(View.VISIBLE);
							}
						} else if (item.record.isHasNew()) {
							holder.badgeView.setVisibility(View.VISIBLE);
							holder.badgeView.setText("新");
						} else if (item.meta.getStatus() != 1) { // 已完结不提示
							// 本地未读章节数在20章以内才显示
							int num = item.getUnreadCount();
							if (num > 0 && num <= 20) {
								holder.badgeView.setVisibility(View.VISIBLE);
								holder.badgeView.setText(String.valueOf(num));
							}
						}
					}
					
					Logger.debug("bookshelf", item.record.getName() + " chn:"
							+ item.meta.getGlobalChn() + " cidx:" + item.record.getCidx()
							+ " status:" + item.record.getCacheStatus() + " size:"
							+ item.record.getCacheSize());
					
					// The cached-locally flag is decided by the control-layer BookshelfController
					// singleton for this record.
					if (com.zalratec.control.BookshelfController.getInstance().isCachedRecord(item.record)) {
						holder.localFlagView.setVisibility(View.VISIBLE);
					}
					
					if (item.record.getSecret()) {
						holder.secretFlagView.setVisibility(View.VISIBLE);
					}
					
					// In edit mode the checkbox reflects selectedBooks, so rebinding keeps the
					// state openBook set on the holder.
					if (editMode) {
						holder.selectBoxView.setVisibility(View.VISIBLE);
						if (selectedBooks.containsKey(item.record.getId())) {
							holder.selectBoxView.setImageResource(R.drawable.ic_checkbox_checked);
						} else {
							holder.selectBoxView.setImageResource(R.drawable.ic_checkbox_uncheck_white);
						}
					}
				}
					break;
				// The add button shows a centred plus icon on the shelf background; the pending
				// image load is cancelled so a recycled cover download cannot replace it.
				case POSITION_FOOTER:
					holder.coverView.setScaleType(ScaleType.CENTER);
					holder.coverView.setImageDrawable(context
							.getResources().getDrawable(R.drawable.plus));
					ImageLoaderConfig.getImageLoader().cancelDisplayTask(holder.coverView);
					holder.coverView
							.setBackgroundResource(R.color.bookshelf_background);
					holder.badgeView.setVisibility(View.GONE);
					holder.secretFlagView.setVisibility(View.GONE);
					if (layoutMode == 2) { // SIMPLE
						holder.titleView
								.setText(R.string.bookshelf_operator_btn_add_new);
						holder.newestChapterView
								.setText(R.string.bookshelf_operator_btn_add_new_detail);
					} else {
						holder.titleView.setText("");
					}
					break;
				default:
					break;
			}
			
			return view;
		}
	}
	
	/**
	 * Template for batch actions: the subclasses here override one or more hooks that run off the
	 * UI thread and implement onAfterExecute for the UI-thread follow-up. The final methods keep
	 * the progress dialog and the exit from edit mode the same for every action.
	 */
	abstract class BatchTask extends AsyncTask {
		
		@Override
		protected final void onPreExecute() {
			progressDialog.show();
		}
		
		@Override
		protected final Object doInBackground(Object... arg0) {
			if (selectedBooks == null) {
				return null;
			}
			
			Position[] positions = new Position[selectedBooks.size()];
			positions = selectedBooks.getAll().values().toArray(positions);
			
			List<String> bids = new ArrayList<String>();
			List<Integer> localbooks = new ArrayList<Integer>();
			List<String> cids = new ArrayList<String>();
			List<BookshelfItem> books = new ArrayList<BookshelfItem>();
			List<BookshelfItem> localBookList = new ArrayList<BookshelfItem>();
			
			// Selections are split by area. Local books (area 3) go by integer id to
			// LocalBookController, and their cid is collected for file deletion. All others go by
			// string id to control.BookshelfController.
			for (Position position : positions) {
				if (position != null) {
					if (position.getArea() == 3) {
						// If the local id is not numeric, neither id nor cid is collected, but the
						// book still goes into localBookList.
						try {
							localbooks.add(Integer.parseInt(position.getBid()));
							cids.add(position.getCid());
						} catch (Exception e) {
						}
						
						localBookList.add(position.getBook());
					} else {
						bids.add(position.getBid());
						books.add(position.getBook());
					}
				}
			}
			
			// Hooks run in this fixed order: id-based removal, file deletion, then per-book
			// updates.
			handleSelectedIds(bids, localbooks);
			deleteFiles(cids);
			applyToBooks(books, localBookList);
			
			return null;
		}
		
		/**
		 * Default hooks do nothing, so each subclass overrides only the steps it needs.
		 */
		protected void handleSelectedIds(List<String> bids, List<Integer> localBooks) {
		}
		
		protected void deleteFiles(List<String> cids) {
		}
		
		protected void applyToBooks(List<BookshelfItem> bookList, List<BookshelfItem> localBookList) {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			progressDialog.hide();
			onAfterExecute();
			exitEditMode();
		}
		
		@Override
		protected void onCancelled() {
			progressDialog.hide();
			exitEditMode();
		}
		
		protected abstract void onAfterExecute();
	}
}
