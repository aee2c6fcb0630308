/*
 * Shows the reader's bookshelf as a pull-to-refresh grid or single-column list, with an optional
 * web ad, tiles for the Yangfei and Cangjing areas, and an add-book footer. Loads start in
 * loadData or a pull gesture, pass through asyncGetBookList to BookshelfController, and come back
 * in callbacks that call processSuccDataList to split the books into three lists. refreshFinish
 * then notifies the adapter. BookShelfAdapter and the click handlers all turn positions into rows
 * with getPositionType and getReservedPostionCount, so the three lists, the ad flags and the
 * secret-hidden setting must agree when a row is drawn or clicked. A lock icon and a password
 * window switch whether secret books are hidden.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.R;
import com.zalratec.ReaderApplication;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.BookshelfController.BookshelfItem;
import com.zalratec.control.ConfigManager;
import com.zalratec.modal.Bookshelf;
import com.zalratec.modal.ReadRecord;
import com.zalratec.modal.Statistic;
import com.zalratec.utils.ImageDisplayOptions;
import com.zalratec.util.StringUtils;
import com.zalratec.web.NovelWebView;
import com.zalratec.widget.GridView;
import com.zalratec.widget.ImgAdapter;
import com.zalratec.widget.PasswordWindow;
import com.zalratec.widget.SelectDialog;
import com.zalratec.widget.SplitDrawable;
import com.zalratec.widget.pull.PullToRefreshBase;
import com.zalratec.widget.pull.PullToRefreshBase.OnRefreshListener;
import com.zalratec.widget.pull.PullToRefreshListGridView;
import com.utils.Utils;
import com.utils.config.AppConfig;
import com.utils.config.Config;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log;

import java.util.ArrayList;

/**
 * The fragment is its own click, long-click and pull-refresh listener. Its three book lists are
 * filled only by processSuccDataList and the long-press actions, and are read by the adapter on
 * every bind.
 */
public class BookShelfRecentFragment extends Fragment
	implements OnItemClickListener, OnItemLongClickListener, OnRefreshListener<GridView>
{
	private static final String LOG_TAG = "BookShelfRecentFragment";
	
	/**
	 * Stored in mCurrFormat by changeMode, which chooses the column count, the row layout and the
	 * ad's reserved slots.
	 */
	private static final int BOOKSHELF_STYLE_GRID = 1;
	private static final int BOOKSHELF_STYLE_LIST = 2;
	/**
	 * Also the number of positions the ad reserves in grid mode (getReservedPostionCount adds 3),
	 * so the area tiles after it start at position 3.
	 */
	private static final int GRID_STYLE_COL_NUM = 3;
	/**
	 * Indexes into gSelectItemText whose labels onItemLongClick replaces per book before showing
	 * the dialog.
	 */
	private static final int gSelectItemSecret = 2;
	private static final int gSelectItemFavorite = 3;
	/**
	 * The order must match the cases in the long-press dialog handler: 0 and 1 move areas, 2
	 * toggles secret, 3 toggles auto-cache, 4 deletes.
	 */
	private static final String[] gSelectItemText = {"移入养肥区", "移入藏经阁", "设为秘密藏书", "设置wifi下自动缓存", "删除"};
	/**
	 * Index 0 is used when the book's flag is off and index 1 when it is on, so the label offers
	 * the opposite state.
	 */
	private static final String[] gSecretText = {"设为秘密藏书", "取消秘密藏书"};
	private static final String[] gFavoriteText = {"设置wifi下自动缓存", "取消wifi下自动缓存"};
	
	/**
	 * Replaced with a new instance on each changeMode call.
	 */
	private BaseAdapter mBookshelfAdapter;
	private SelectDialog mSelectDialog = null;
	private PullToRefreshListGridView mGridViewBookshelf;
	private View mRootView = null;
	private ImageView mModeIcon = null;
	private ImageView mLockIcon = null;
	private PasswordWindow mPasswordWindow = null;
	private Activity mParentActivity = null;
	private ArrayList<BookshelfItem> mBookList = null;//桌面上显示的数据
	private ArrayList<BookshelfItem> mBookListYangfei = null;//养肥区数据
	/**
	 * Reset and recounted on each processSuccDataList call. A book counts only when its unread
	 * count is strictly greater than ConfigManager.getAutoRemoveChapterNum().
	 */
	private int mBooksNumInYangfeiSucc = 0;//养肥区达到一定更新数的书的数量
	private ArrayList<BookshelfItem> mBookListCangjing = null;//藏经阁数据
	/**
	 * Created only by initADView and set to null by closeADView. The ad slot appears only when
	 * isADViewVisiable holds.
	 */
	private NovelWebView mADView;
	/**
	 * Becomes true in the web view's onLoaded callback, so no ad slot is reserved while the page
	 * is still loading.
	 */
	private boolean mIsAdLoaded;
	/**
	 * Only closeADView changes it, to false, after which refreshFinish no longer recreates the ad
	 * for the fragment's life.
	 */
	private boolean mADViewVisiable = true;
	/**
	 * Cleared by the first asyncGetBookList call, so only the first cache load can start a server
	 * refresh.
	 */
	private boolean mFirstUpdate = true;//首次加载后从服务器刷新
	/**
	 * Kept so onStop can cancel a load still running.
	 */
	private AsyncTask mGetBookTask = null;
	private int mCurrFormat = 0;
	/**
	 * Reused across binds. Each bind resets its size and refills its four cover slots.
	 */
	private SplitDrawable mYangFeiDrawable = null;
	private SplitDrawable mCangjingDrawable = null;
	private WaitingDialog mWaitingDialog = null;
	private View mBookshelfEmptyLayout = null;
	private Button mBtnAddNewBook = null;
	/**
	 * Starts true so the first onResume loads. notifyNeedRefresh sets it again for the next
	 * resume.
	 */
	private boolean mNeedRefreshData = true;
	
	/**
	 * Builds the objects that need no view: the shared select dialog, the three lists and the
	 * password window. Doing this before onCreateView lets the adapter and view callbacks use
	 * them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mParentActivity = getActivity();
		
		mSelectDialog = new SelectDialog(mParentActivity, null, gSelectItemText);
		mBookList = new ArrayList<BookshelfItem>();
		mBookListYangfei = new ArrayList<BookshelfItem>();
		mBookListCangjing = new ArrayList<BookshelfItem>();
		
		// The stored password is read and written through ConfigManager.getSpds/setSpds.
		mPasswordWindow = new PasswordWindow(mParentActivity) {
			@Override
			protected boolean isPasswordValid(String input) {
				final String pwd = ConfigManager.getSpds();
				// An empty stored password never matches, so no input unlocks secret books before
				// a password has been set.
				return (!StringUtils.isEmpty(pwd) && pwd.equals(input));
			}
			
			@Override
			protected void setPassword(String password) {
				showToast(R.string.bookshelf_password_set_succ_hint);
				ConfigManager.setSpds(password);
			}
			
			@Override
			protected boolean isPwdSetted() {
				// Returns false and shows a hint when no password is stored.
				boolean isSet = true;
				if (StringUtils.isEmpty(
						ConfigManager.getSpds())) {
					showToast(R.string.bookshelf_password_first_set_hint);
					isSet = false;
				}
				return isSet;
			}
		};
		mPasswordWindow.setCallback(new PasswordWindow.PasswordCallback() {
			@Override
			public void failure() {
				//do nothing
			}
			@Override
			public void success() {
				showToast(R.string.bookshelf_password_login_succ_hint);
				ConfigManager.setSecretHidden(false);
				loadData();
				setSecrectIcon();
			}
		});
		Log.debug(LOG_TAG, "bs recent onCreate");
	}
	
	/**
	 * The view tree is inflated and wired once and cached in mRootView. Later calls return the
	 * same tree after taking it out of its old parent, because a view can be added to only one
	 * parent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		if (null == mRootView) {
			mRootView = inflater.inflate(R.layout.fragment_book_shelf, container, false);
			mGridViewBookshelf = (PullToRefreshListGridView)mRootView.findViewById(R.id.grid_view_book_list);
			mGridViewBookshelf.setOnItemClickListener(this);
			// Long clicks are set on the inner refreshable view, while plain clicks go through the
			// pull-to-refresh wrapper.
			mGridViewBookshelf.getRefreshableView().setOnItemLongClickListener(this);
			mGridViewBookshelf.setOnRefreshListener(this);

			mBookshelfEmptyLayout = mRootView.findViewById(R.id.layout_bookshelf_empty);
			mBtnAddNewBook = (Button)mRootView.findViewById(R.id.btn_add_new_book);
			mBtnAddNewBook.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The same destination as clicking the footer row.
					MainActivity.startTab(mParentActivity, MainActivity.TABINDEX_DISCOVERY);
				}
			});

			mRootView.findViewById(R.id.actionbar_imagebutton_search).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.startActivity(mParentActivity, SearchActivity.class);
				}
			});
			mModeIcon = (ImageView)mRootView.findViewById(R.id.actionbar_imagebutton_mode);
			mModeIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// changeMode reads the style back from AppConfig.useGridView.
					ConfigManager.setUseGridView(!AppConfig.useGridView);
					changeMode();
				}
			});
			// Needs mModeIcon and mGridViewBookshelf set above. Sets the first column count and
			// adapter.
			changeMode();

			mLockIcon = (ImageView)mRootView.findViewById(R.id.actionbar_imagebutton_lock);
			// Needs mLockIcon from the line above.
			setSecrectIcon();
			mLockIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeSecrect();
					QHStatAgent.onEvent(getActivity(), "shujia002");
				}
			});
		} else {
			ViewGroup parent = (ViewGroup)mRootView.getParent();
			if (null != parent) {
				parent.removeView(mRootView);
			}
		}
		Log.debug(LOG_TAG, "bs recent onCreateView");
		return mRootView;
	}
	
	/**
	 * The waiting dialog is dismissed so it does not outlive the view. hideWaiting only hides it.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if (null != mWaitingDialog) {
			mWaitingDialog.dismiss();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		Log.debug(LOG_TAG, "on resume");
		super.onResume();

		// An empty main list also triggers a load, so a shelf with no main-area books reloads on
		// every resume.
		if (mNeedRefreshData || null == mBookList || mBookList.isEmpty()) {
			loadData();
			mNeedRefreshData = false;
		}
	}
	
	@Override
	public void onStop() {
		// A load still running is cancelled with interruption, so its callback work is not left
		// running after the fragment stops.
		if (!Utils.isAsyncTaskFinish(mGetBookTask)) {
			mGetBookTask.cancel(true);
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only sets the flag. The reload happens in the next onResume.
	 */
	public void notifyNeedRefresh() {
		mNeedRefreshData = true;
	}
	
	/**
	 * Reads the style from AppConfig.useGridView, sets 3 columns or 1, and shows the icon for the
	 * other style. A new adapter is set so rows are inflated afresh, because list rows hold views
	 * (newestChapterText, mRightButton) that grid rows lack.
	 */
	private void changeMode(){
		mCurrFormat = (AppConfig.useGridView) ? BOOKSHELF_STYLE_GRID
				: BOOKSHELF_STYLE_LIST;
		if (BOOKSHELF_STYLE_GRID == mCurrFormat) {
			mGridViewBookshelf.setNumColumns(GRID_STYLE_COL_NUM);
			mModeIcon.setImageResource(R.drawable.ic_mode_list);
			QHStatAgent.onEvent(getActivity(), "shujia001", "tolist", 1);
		} else {
			mGridViewBookshelf.setNumColumns(1);
			mModeIcon.setImageResource(R.drawable.ic_mode_grid);
			QHStatAgent.onEvent(getActivity(), "shujia001", "togrid", 1);
		}
		mBookshelfAdapter = new BookShelfAdapter(mParentActivity);
		mGridViewBookshelf.setAdapter(mBookshelfAdapter);
	}
	
	/**
	 * Revealing secret books needs the password, and the success callback does the reload. Hiding
	 * them takes effect at once without a password.
	 */
	private void changeSecrect(){
		final boolean currHideFlag = ConfigManager.isSecretHidden();
		if (currHideFlag) {
			mPasswordWindow.show();
		}else{
			ConfigManager.setSecretHidden(true);
			loadData();
			setSecrectIcon();
		}
	}
	
	private void setSecrectIcon(){
		// The locked icon is shown while secret books are hidden.
		final int iconRes = ConfigManager.isSecretHidden() ? 
				R.drawable.ic_lock_lock : R.drawable.ic_lock_unlock;
		mLockIcon.setImageResource(iconRes);
	}
	
	/**
	 * A cache-only load with the waiting dialog. On the fragment's first load, refreshFinish
	 * follows it with a pull refresh.
	 */
	private void loadData() {
		asyncGetBookList(true);
	}
	
	/**
	 * Creates the ad web view once. It counts as visible only after onLoaded sets mIsAdLoaded and
	 * the adapter is notified. Close or load error calls closeADView. The URL comes from
	 * UrlConfigManager's "AD_URL" entry passed through Utils.encryptionUrl.
	 */
	private void initADView() {
		if (null == mADView) {
			mIsAdLoaded = false;
			mADView = NovelWebView.create(mParentActivity);
			mADView.setListener(new NovelWebView.WebErrorListener() {
				@Override
				public void onClose() {
					closeADView();
				}
				@Override
				public void onLoaded() {
					mIsAdLoaded = true;
					notifyBookDataChanged();
				}
				@Override
				public void onReceivedError(int errorCode, String description, String failingUrl) {
					closeADView();
				}
			});
			mADView.loadUrl(Utils.encryptionUrl(
					UrlConfigManager.getInstance().getUrl("AD_URL")));
			mADView.setClickable(true);
			mADView.setFocusable(true);
		}
	}
	
	/**
	 * Names at or above the limit keep limit-1 characters plus overEnd. With limit 10, a
	 * 10-character name becomes its first 9 characters plus the suffix, and a 9-character name is
	 * unchanged. A null name throws from length().
	 */
	private String SplitOverLengthString(String oriName, int limit_lenght, String overEnd)
	{
		if (oriName.length() >= limit_lenght) {
			oriName = oriName.substring(0, limit_lenght - 1);
			oriName += overEnd;
		}
		return oriName;
	}
	
	/**
	 * onlyRequestCache true means a cache load (request flag 0) shown with the waiting dialog.
	 * False means a pull refresh (flag 1). The last argument asks the controller to include secret
	 * books only when they are not hidden.
	 */
	private void asyncGetBookList(boolean onlyRequestCache) {
		// True only for a cache load on the first call. With & on booleans the result is the same
		// as with &&.
		final boolean isNeedRefreshFromServer = onlyRequestCache & mFirstUpdate;
		mFirstUpdate = false;
		mGetBookTask = BookshelfController.getInstance().loadBookshelf(new BookshelfController.BookshelfCallback() {
			// A "cancelled" error returns at once, with no toast and no refreshFinish. Any other
			// error is shown with its text and ends the refresh with 0 updates.
			public void onError(String err) {
				if (onlyRequestCache) {
					hideWaiting();
				}
				if (!err.equals("cancelled")) {
					Toast.makeText(ReaderApplication.getGlobalContext(), 
							ReaderApplication.getGlobalContext().getString(R.string.err_read_bookshelf_from_net)
							+ "(" + err + ")", Toast.LENGTH_SHORT).show();
				}
				else {
					return;
				}
				refreshFinish(isNeedRefreshFromServer, 0);
			}

			@Override
			public void onLoaded(Bookshelf bookshelf) {
				// The main books and the books of every directory are joined into one list before
				// partitioning by area.
				ArrayList<BookshelfItem> books = new ArrayList<BookshelfItem>(bookshelf.getMainBooks());
				for (int i = 0; i < bookshelf.getDirNum(); i++) books.addAll(bookshelf.getDir(i).getBooks());
				if (onlyRequestCache) {
					hideWaiting();
				}
				// A successful load always brings the grid back, even if onEmpty had switched to
				// the empty layout.
				mBookshelfEmptyLayout.setVisibility(View.GONE);
				mGridViewBookshelf.setVisibility(View.VISIBLE);
				int updateNum = processSuccDataList(books);
				refreshFinish(isNeedRefreshFromServer, updateNum);
			}

			@Override
			public void onEmpty() {
				// The dialog is hidden only for cache loads, which are the only loads that showed
				// it.
				if (onlyRequestCache) {
					hideWaiting();
				}
				// The empty layout replaces the grid only for a pull refresh. An empty cache
				// leaves the grid and footer showing.
				if (!onlyRequestCache) {
					mGridViewBookshelf.setVisibility(View.GONE);
					mBookshelfEmptyLayout.setVisibility(View.VISIBLE);
				}
				refreshFinish(isNeedRefreshFromServer, 0);
			}
			
		}, onlyRequestCache ? 0 : 1, !ConfigManager.isSecretHidden());
		Log.debug(LOG_TAG, "get bookshelf");
		if (onlyRequestCache) {
			showWaiting();
		}
	}
	
	/**
	 * Clears and refills the three lists and returns how many main-area books have new content.
	 * While secret books are hidden, secret books are skipped and books of areas 1 and 2 are not
	 * collected at all, so both area lists stay empty. Example: three area-0 books, two with
	 * isHasNew, return 2.
	 */
	private int processSuccDataList(ArrayList<BookshelfItem> books) {
		int updateNum = 0;
		mBookList.clear();
		mBookListYangfei.clear();
		mBookListCangjing.clear();
		mBooksNumInYangfeiSucc = 0;
		final boolean isFilterSecret = ConfigManager.isSecretHidden();
		for (int i = 0; i < books.size(); i++) {
			BookshelfItem book = books.get(i);
			//过滤秘密书籍
			if (isFilterSecret && book.record.getSecret()) {
				continue;
			}
			//归类
			switch(book.record.getBookshelfArea()) {
				case 0://E_BOOKSHELF_AREA_BASE
					if (book.record.isHasNew()) {//统计有新的书籍数量
						updateNum++;
					}
					mBookList.add(book);
				break;
				case 1://E_BOOKSHELF_AREA_FAT
					if (!isFilterSecret) {
						mBookListYangfei.add(book);
						int chapterNumInPeriod = book.getUnreadCount();
						if (chapterNumInPeriod > ConfigManager.getAutoRemoveChapterNum())
						{
							mBooksNumInYangfeiSucc++;
						}
					}
				break;
				case 2://E_BOOKSHELF_AREA_FAVORITES
					if (!isFilterSecret) {
						mBookListCangjing.add(book);
					}
	
				break;
				default:
					Log.error(LOG_TAG, "book area flag value err");
				break;
			}
		}
		// Records the main-list size under "follow", after the secret filter.
		Statistic.getInstance().setStatisticItem("follow", mBookList.size());
		return updateNum;
	}

	/**
	 * Counts adapter positions before the first book. Grid with loaded ad and both areas
	 * non-empty: 3+1+1 = 5. List mode, same case: 1+1+1 = 3. Secrets hidden and no ad: 0.
	 */
	private int getReservedPostionCount() {
		int reserved_num = 0;
		if(isADViewVisiable()) {
			if (BOOKSHELF_STYLE_GRID == mCurrFormat) {
				reserved_num += 3;
			}else {
				reserved_num += 1;
			}
		}

		if (!ConfigManager.isSecretHidden())
		{
			if (mBookListYangfei.size() > 0) {
				reserved_num += 1;
			}
			if (mBookListCangjing.size() > 0) {
				reserved_num += 1;
			}
		}
		return reserved_num;
	}
	
	/**
	 * Maps a reserved-slot index to its adapter position: index 0 is always 0. In grid mode with
	 * the ad visible, indexes 1 and 2 become positions 3 and 4, after the ad's row. Otherwise the
	 * index is the position.
	 */
	private int getReservedPostion(int index) {
		int pos = index;
		if (0 == index) {
			pos = 0;
		}
		else {
			if (BOOKSHELF_STYLE_GRID == mCurrFormat && isADViewVisiable()){
				pos = index - 1 + 3;
			}
		}
		return pos;
	}
	
	private enum POSITION_TYPE {
		POSITION_AD_VIEW,
		POSITION_YANGFEI_DIS,
		POSITION_CANGJING_DIS,
		POSITION_BOOK,
		POSITION_FOOTER
	}
	
	/**
	 * Reserved positions come first, then mBookList.size() book rows, then a footer. Example: list
	 * mode, no ad, only Cangjing non-empty gives reserve 1, so position 0 is the Cangjing tile.
	 * With 7 books the footer is at 8, and positions 1 to 7 are books.
	 */
	private POSITION_TYPE getPositionType(int position) {
		int reserveCount = getReservedPostionCount();
		if (position < reserveCount) {
			if (position == 0) {
				// With no ad, slot 0 is the Yangfei tile if that area has books, otherwise the
				// Cangjing tile.
				return (isADViewVisiable() ?
						POSITION_TYPE.POSITION_AD_VIEW :
							(mBookListYangfei.size() > 0 
									? POSITION_TYPE.POSITION_YANGFEI_DIS : POSITION_TYPE.POSITION_CANGJING_DIS));
			}else if (position == getReservedPostion(1)) {
				// Without the ad, a second reserved slot exists only when both areas have books,
				// so it is the Cangjing tile.
				return (isADViewVisiable() && mBookListYangfei.size() > 0 
						? POSITION_TYPE.POSITION_YANGFEI_DIS : POSITION_TYPE.POSITION_CANGJING_DIS);
			}else if (position == getReservedPostion(2))
				return POSITION_TYPE.POSITION_CANGJING_DIS;
		}else if (position == mBookList.size() + reserveCount) { 
			return POSITION_TYPE.POSITION_FOOTER;
		}
		return POSITION_TYPE.POSITION_BOOK;
	}

	/**
	 * The grid's adapter may be wrapped in a HeaderViewListAdapter. Then the inner adapter is
	 * notified, since the wrapper does not forward the call.
	 */
	private void notifyBookDataChanged() {
		ListAdapter adpt = mGridViewBookshelf.getAdapter();
		if (adpt instanceof BaseAdapter) {
			((BaseAdapter)adpt).notifyDataSetChanged();
		}
		else if (adpt instanceof HeaderViewListAdapter){
			((BaseAdapter)((HeaderViewListAdapter)adpt).getWrappedAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Does nothing if the ad is already gone. Otherwise the reference and the visibility flag are
	 * cleared and the rows are rebuilt without the ad slot.
	 */
	private void closeADView() {
		if (null != mADView) {
			mADView = null;
			mADViewVisiable = false;
			notifyBookDataChanged();
		}
	}
	
	private boolean isADViewVisiable(){
		// All four must hold: the global switch, not closed, created, and page loaded.
		return AppConfig.adViewVisible && mADViewVisiable && 
				null != mADView && mIsAdLoaded;
	}
	
	/**
	 * Kept as the row view's tag. newestChapterText and mRightButton are set only for list-style
	 * rows and stay null in grid rows.
	 */
	private class ViewHolder {
		ImageView coverImage;
		TextView nameText;
		TextView newestChapterText;
		TextView mRecommendFlagText;
		TextView mToReadChapterNumText;
		View mSecretFlag;
		View mRightButton;
		View mLocalFlag;
	}
	
	public class BookShelfAdapter extends ImgAdapter {
		private LayoutInflater inflater;
		
		/**
		 * The inflater comes from the context passed in, which changeMode gives as the parent
		 * activity.
		 */
		public BookShelfAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// Books plus reserved slots plus one footer. Example: 7 books with 3 reserved give 11.
			// If the list were null, only the footer would be counted.
			int count = 1;
			if (null != mBookList) {
				count = mBookList.size() + getReservedPostionCount() + 1;
			}else{
				Log.debug(LOG_TAG, "mDataList is null");
			}
			return count;
		}
		
		@Override
		public Object getItem(int position) {
			Object item = null;
			final int reservedCount = getReservedPostionCount();
			// Reserved slots and the footer give null. A book row gives the BookshelfItem at
			// position minus the reserved count.
			if (position >= reservedCount) {
				if(null != mBookList) {
					if (position != (mBookList.size() + reservedCount)) {
						item = mBookList.get(position - getReservedPostionCount());
					}
				} else {
					Log.debug(LOG_TAG, "mDataList is null");
					item = 0;
				}
			}
			return item;
		}
		
		@Override
		public long getItemId(int position) {
			// The position is the id, so onItemClick can use id as an adapter position.
			return position;
		}

        @Override
        public int getItemViewType(int position) {
			// Only the ad at position 0 gets type 1, so the web view is never handed back as
			// convertView for a book row, and the reverse.
			return isADViewVisiable() ? 
					((0 == position) ? 1 : 0) : 0;
        }

        @Override
        public int getViewTypeCount() {
        	return 2;
        }

        /**
         * A new row inflates the layout for the current style and keeps its views in a tag. A
         * recycled row gets its holder back from the tag. Every bind then hides the badges and the
         * list arrow, so a reused row shows no state from its last book.
         */
        private View initViewHolder(POSITION_TYPE type, 
				View convertView, ViewGroup parent){
			ViewHolder viewHolder = null;
			if (null == convertView) {
				viewHolder = new ViewHolder();
				if (BOOKSHELF_STYLE_LIST == mCurrFormat) {
					convertView = inflater.inflate(R.layout.listview_bookshelf_item, parent, false);
					viewHolder.newestChapterText = (TextView) convertView.findViewById(R.id.book_newest_chapter);
					viewHolder.mRightButton = convertView.findViewById(R.id.imgview_right_arrow);
				}
				else {
					convertView = inflater.inflate(R.layout.gridview_bookshelf_item, parent, false);
				}
				convertView.setTag(viewHolder);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.shelf_book_name_text);
				viewHolder.coverImage = (ImageView) convertView.findViewById(R.id.shelf_book_cover_image);
				viewHolder.mRecommendFlagText = (TextView) convertView.findViewById(R.id.text_recommend_flag);
				viewHolder.mToReadChapterNumText = (TextView) convertView.findViewById(R.id.to_read_chapter_num);
				viewHolder.mSecretFlag = convertView.findViewById(R.id.secret_flag);
				viewHolder.mLocalFlag = convertView.findViewById(R.id.local_flag);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				if (null == viewHolder 
						&& convertView instanceof NovelWebView) {
					Log.error("gridview", "ad view for type:" + type);
				}
			}
			viewHolder.mRecommendFlagText.setVisibility(View.GONE);
			viewHolder.mToReadChapterNumText.setVisibility(View.GONE);
			viewHolder.mSecretFlag.setVisibility(View.GONE);
			viewHolder.mLocalFlag.setVisibility(View.GONE);
			if (BOOKSHELF_STYLE_LIST == mCurrFormat)
			{
				viewHolder.mRightButton.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The ad row returns the shared web view itself, not convertView. Every other type
			// binds through a ViewHolder.
			final POSITION_TYPE type = getPositionType(position);
			View itemView = null;
			if (type == POSITION_TYPE.POSITION_AD_VIEW) {
				itemView = mADView;
			}
			else {
				itemView = initViewHolder(type, convertView, parent);
				final ViewHolder viewHolder = (ViewHolder)itemView.getTag();
				viewHolder.coverImage.setScaleType(ScaleType.FIT_XY);
				switch(type) {
					case POSITION_YANGFEI_DIS:
						// Set if any book in the area, not only the first four drawn, has more
						// unread chapters than the auto-remove threshold.
						boolean isFatEnough = false;
						if (BOOKSHELF_STYLE_LIST == mCurrFormat)
						{
							viewHolder.mRightButton.setVisibility(View.VISIBLE);
						}
						viewHolder.nameText.setText(getString(R.string.bookshelf_yangfei_area_title));
						
						if (null == mYangFeiDrawable) {
							mYangFeiDrawable = new SplitDrawable();
						}
						// The collage is resized on every bind, because list and grid rows use
						// different dimensions.
						if (BOOKSHELF_STYLE_LIST == mCurrFormat) {
							mYangFeiDrawable.reset(getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForList), 
									getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForList),
									getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForList), 
									getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForList));
						}
						else {
							mYangFeiDrawable.reset(getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForGrid), 
									getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForGrid),
									getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForGrid), 
									getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForGrid));
						}
	
						for (int no = 0; no < mBookListYangfei.size(); ++no)
						{
							BookshelfItem info = mBookListYangfei.get(no);
							//待读章节数超过自动移出阈值
							if (!isFatEnough && info.getUnreadCount() > 
									ConfigManager.getAutoRemoveChapterNum()) {
								isFatEnough = true;
							}
							// continue rather than break, so the threshold check still runs over
							// the whole area while only four covers are drawn.
							if (no >= 4) {
								continue;
							}
							// An empty or null cover clears that slot of the collage.
							if (null == info.meta.getCover() || info.meta.getCover().length() == 0) {
								mYangFeiDrawable.setBitmap(no, null);
							}
							else {
								// A final copy of the loop index, so the async callback fills the
								// slot it was started for.
								final int index = no;
								Bitmap bitmap = ImageLoader.getInstance()
	                					.getMemoryCache().get(ImageDisplayOptions.getMemoryCacheKey(
	    								viewHolder.coverImage, info.meta.getCover()));
							    // A memory-cache miss starts an async load. On completion the
							    // bitmap fills its slot and the adapter redraws. A failed or
							    // cancelled load leaves the slot as it was.
							    if (null == bitmap) {
							    	ImageLoader.getInstance().loadImage(info.meta.getCover(), 
							    			ImageDisplayOptions.bookCoverImageOptions, new ImageLoadingListener() {
												@Override
												public void onLoadingStarted(String s, View view){
												}
												@Override
												public void onLoadingFailed(String s, View view, FailReason failReason){
												}
												@Override
												public void onLoadingComplete(String s, View view, Bitmap bitmap) {
													mYangFeiDrawable.setBitmap(index, bitmap);
													notifyDataSetChanged();
												}
												@Override
												public void onLoadingCancelled(String s, View view){
												}
							    	});
							    }
							    else {
							    	mYangFeiDrawable.setBitmap(index, bitmap);
							    }
							}
						}
						viewHolder.coverImage.setImageDrawable(mYangFeiDrawable);
						viewHolder.coverImage.invalidate();
						if (BOOKSHELF_STYLE_LIST == mCurrFormat)
						{
							viewHolder.newestChapterText.setText(
									getString(R.string.bookshelf_yangfei_item_flag_text_doing) 
									+ mBookListYangfei.size() +
									getString(R.string.bookshelf_yangfei_succ_desc_text_end));
						}
						if (isFatEnough) {
							viewHolder.mToReadChapterNumText.setText("待宰");
							viewHolder.mToReadChapterNumText.setVisibility(View.VISIBLE);
						}
					break;
					// Same collage as the Yangfei tile, but the loop can stop after four covers
					// because no per-book check is needed here.
					case POSITION_CANGJING_DIS:
						if (BOOKSHELF_STYLE_LIST == mCurrFormat)
						{
							viewHolder.mRightButton.setVisibility(View.VISIBLE);
						}
						viewHolder.nameText.setText(getString(R.string.bookshelf_cangjing_area_title));

						if (null == mCangjingDrawable) {
							mCangjingDrawable = new SplitDrawable();
						}
						if (BOOKSHELF_STYLE_LIST == mCurrFormat) {
							mCangjingDrawable.reset(getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForList), 
									getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForList),
									getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForList), 
									getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForList));
						}
						else {
							mCangjingDrawable.reset(getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForGrid), 
									getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForGrid),
									getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForGrid), 
									getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForGrid));
						}
						for (int no = 0; no < mBookListCangjing.size(); ++no)
						{
							if (no >= 4) {
								break;
							}
							BookshelfItem info = mBookListCangjing.get(no);
							if (null == info.meta.getCover() || info.meta.getCover().length() == 0) {
								mCangjingDrawable.setBitmap(no, null);
							}
							else {
								final int index = no;
								Bitmap bitmap = ImageLoader.getInstance()
	                					.getMemoryCache().get(ImageDisplayOptions.getMemoryCacheKey(
	    								viewHolder.coverImage, info.meta.getCover()));
							    if (null == bitmap) {
							    	ImageLoader.getInstance().loadImage(info.meta.getCover(), 
							    			ImageDisplayOptions.bookCoverImageOptions, new ImageLoadingListener() {
												@Override
												public void onLoadingStarted(String s, View view){
												}
												@Override
												public void onLoadingFailed(String s, View view, FailReason failReason){
												}
												@Override
												public void onLoadingComplete(String s, View view, Bitmap bitmap) {
													mCangjingDrawable.setBitmap(index, bitmap);
													notifyDataSetChanged();
												}
												@Override
												public void onLoadingCancelled(String s, View view){
												}
							    	});
							    }
							    else {
							    	mCangjingDrawable.setBitmap(index, bitmap);
							    }
							}
						}
						viewHolder.coverImage.setImageDrawable(mCangjingDrawable);
						viewHolder.coverImage.invalidate();
						if (BOOKSHELF_STYLE_LIST == mCurrFormat)
						{
							viewHolder.newestChapterText.setText(
									getString(R.string.bookshelf_cangjing_desc_text_start) +
									mBookListCangjing.size() + 
									getString(R.string.bookshelf_cangjing_desc_text_end));
						}
					break;
					// The footer shows a centred plus icon. In list mode it shows the add-new
					// text, and in grid mode the name is blank. A click opens the discovery tab.
					case POSITION_FOOTER:
						viewHolder.coverImage.setScaleType(ScaleType.CENTER);
						viewHolder.coverImage.setImageDrawable(getResources().getDrawable(R.drawable.plus));
						viewHolder.coverImage.setBackgroundResource(R.color.bookshelf_background);
						viewHolder.mToReadChapterNumText.setVisibility(View.GONE);
						viewHolder.mSecretFlag.setVisibility(View.GONE);
						if (BOOKSHELF_STYLE_LIST == mCurrFormat) {
							viewHolder.nameText.setText(getString(R.string.bookshelf_operator_btn_add_new));
							viewHolder.newestChapterText.setText(getString(
									R.string.bookshelf_operator_btn_add_new_detail));
							viewHolder.mRightButton.setVisibility(View.GONE);
						}
						else {
							viewHolder.nameText.setText("");
						}
					break;
					default:
						// The book index is the position minus the reserved slots, the same
						// mapping getItem and onItemClick use.
						BookshelfItem info = mBookList.get(position - getReservedPostionCount());
						// Names are cut at 10 characters, and in list mode the latest chapter
						// title is cut at 20.
						viewHolder.nameText.setText(SplitOverLengthString(
								info.meta.getName(), 10, getString(R.string.over_length_string_show_end)));
						ImageLoader.getInstance().displayImage(
								info.meta.getCover(),
								viewHolder.coverImage, ImageDisplayOptions.bookCoverImageOptions);
						if (BOOKSHELF_STYLE_LIST == mCurrFormat) {
							viewHolder.newestChapterText.setText(getString(R.string.newest_chapter_tag) +
									SplitOverLengthString(info.meta.getSiteLastChapter(), 20, getString(R.string.over_length_string_show_end)));
						}
						
						// The recommended flag shows while getCidx() is below 5. Binding a row
						// with getCidx() at 5 or more clears the record's recommended flag, so the
						// next rule can then show a badge.
						if (info.record.isRecommended()) {
							if(info.record.getCidx() < 5){
								viewHolder.mRecommendFlagText.setVisibility(View.VISIBLE);
							} else {
								//阅读章节序号达到5时取消推荐书籍标记
								viewHolder.mRecommendFlagText.setVisibility(View.GONE);
								info.record.setRecommended(false);
							}
						}
						viewHolder.mToReadChapterNumText.setVisibility(View.GONE);
						// Badge priority for books that are not recommended: new content, or a
						// getCidx() below zero, shows the same text. Otherwise, unless getStatus()
						// is 1, an unread count from 1 to 20 is shown as a number. For example, 3
						// shows "3" and 25 shows nothing.
						if (!info.record.isRecommended())
						{
							if (info.record.isHasNew())
							{
								viewHolder.mToReadChapterNumText.setVisibility(View.VISIBLE);
								viewHolder.mToReadChapterNumText.setText("新");
							}
							else if (info.record.getCidx() < 0)
							{
								viewHolder.mToReadChapterNumText.setVisibility(View.VISIBLE);
								viewHolder.mToReadChapterNumText.setText("新");
							}
							else
							{
								if (info.meta.getStatus() != 1){
									int toReadNum = info.getUnreadCount();
									if (toReadNum > 0 && toReadNum <= 20) {
										viewHolder.mToReadChapterNumText.setVisibility(View.VISIBLE);
										viewHolder.mToReadChapterNumText.setText(String.valueOf(toReadNum));
									}
								}
									
							}
						}
						Log.debug(LOG_TAG, info.meta.getName() + " chn:" + info.meta.getSiteChn() + " cidx:" + info.record.getCidx());
						
						// The local flag shows when the controller reports the book as cached. The
						// secret flag can show only while secret books are not hidden, since
						// hidden ones are filtered out.
						if (BookshelfController.getInstance().isCachedBook(info.record.getId())) {
							viewHolder.mLocalFlag.setVisibility(View.VISIBLE);
						}
						if (info.record.getSecret()) {
							viewHolder.mSecretFlag.setVisibility(View.VISIBLE);
						}
					break;
				}
			}
			return itemView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows with a negative id are skipped. These are header rows of a HeaderViewListAdapter,
		// which report -1, since getItemId gives adapter positions otherwise.
		if (id >= 0) {
			switch (getPositionType((int)id)) {
				case POSITION_YANGFEI_DIS:
					Utils.startActivity(getActivity(), BookShelfFatAreaActivity.class);
				break;
				case POSITION_CANGJING_DIS:
					Utils.startActivity(getActivity(), BookShelfFavoritesAreaActivity.class);
				break;
				case POSITION_FOOTER:
					MainActivity.startTab(mParentActivity, MainActivity.TABINDEX_DISCOVERY);
				break;
				case POSITION_BOOK:
				{
					// The id, not position, is turned into a book index, so rows added by a
					// wrapper do not shift the mapping.
					int index = (int)id - getReservedPostionCount();
					if (index < mBookList.size()) {
						BookshelfItem info = mBookList.get((int)id - getReservedPostionCount());
						if (info != null) {
							ContentActivity.launch(getActivity(), info.meta.getId());
						}
					}
					break;
				}
				default:
				break;
			}
		}
	}

	/**
	 * Only book rows open the shared select dialog. For all other rows false is returned, so the
	 * long press is not consumed. The secret and auto-cache labels are set for this book, and a
	 * new listener replaces the last one.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		boolean handled = false;
		POSITION_TYPE posType = getPositionType((int)id);
		if (posType == POSITION_TYPE.POSITION_BOOK) {
			
			// The option handler acts on the book captured here, not on this index, because the
			// list may be reloaded while the dialog is open.
			final int realPosition = (int)id - getReservedPostionCount();
			if (realPosition >= 0 && realPosition < mBookList.size()) {
				final BookshelfItem info = mBookList.get(realPosition);
				final String bookId = info.meta.getId();
				String secretText = info.record.getSecret() ?
						gSecretText[1]: gSecretText[0];
				mSelectDialog.setItemText(gSelectItemSecret, secretText);
				String favoriteText = info.record.isAutoCache() ?
						gFavoriteText[1]:gFavoriteText[0];
				mSelectDialog.setItemText(gSelectItemFavorite, favoriteText);
				mSelectDialog.setOnClickLinstener(new SelectDialog.OnClickListener(){

					@Override
					public void onClick(int no) {
						switch (no) {
						case 0:
						{
							// The area change is stored on the record, and the book is moved
							// between the in-memory lists, so the grid updates without a reload.
							info.record.updateBookshelfArea(ReadRecord.EBookshelfArea.E_BOOKSHELF_AREA_FAT.ordinal());
							mBookListYangfei.add(info);
						
							mBookList.remove(info);
							notifyBookDataChanged();
							// While secret books are hidden the area tiles are not shown, so a
							// hint toast is shown instead.
							if (ConfigManager.isSecretHidden()){
								Toast.makeText(mParentActivity, getString(
									R.string.bookshelf_operator_btn_move_to_yangfei_hint), 
									Toast.LENGTH_SHORT).show();
							}
							QHStatAgent.onEvent(getActivity(), "shujia003");
							break;
						}
						case 1:
							info.record.updateBookshelfArea(ReadRecord.EBookshelfArea.E_BOOKSHELF_AREA_FAVORITES.ordinal());
							mBookListCangjing.add(info);
							mBookList.remove(info);
							notifyBookDataChanged();
							if (ConfigManager.isSecretHidden()){
								Toast.makeText(mParentActivity, getString(
									R.string.bookshelf_operator_btn_move_to_changjing_hint), 
									Toast.LENGTH_SHORT).show();
							}
							QHStatAgent.onEvent(getActivity(), "shujia004");
							break;
						case gSelectItemSecret:
							// A book made secret while secret books are hidden leaves the main
							// list at once. Clearing the flag changes only the record and the
							// badge.
							info.record.updateSecret(!info.record.getSecret());
							if (info.record.getSecret() 
									&& ConfigManager.isSecretHidden()){
								mBookList.remove(info);
								Toast.makeText(mParentActivity, 
										getString(R.string.bookshelf_operator_btn_set_secret_hint), 
										Toast.LENGTH_SHORT).show();
							}
							notifyBookDataChanged();
							QHStatAgent.onEvent(getActivity(), "shujia005");
							break;
						case gSelectItemFavorite:
							// Only the record's flag changes. The row shows nothing for
							// auto-cache, so the adapter is not notified.
							info.record.setIsAutoCache((!info.record.isAutoCache()));
							QHStatAgent.onEvent(getActivity(), "shujia006");
							break;
						case 4:
							// Exceptions from the removal are printed, and the row then stays in
							// the list.
							try {
								// The book is removed by its id. The row and the toast that follow
								// run only if this call does not throw.
								BookshelfController.getInstance().removeBooks(java.util.Collections.singletonList(bookId));
							} catch (Exception e) {
								e.printStackTrace();
								break;
							}
							mBookList.remove(info);
							notifyBookDataChanged();
							Toast.makeText(mParentActivity, "<" + info.meta.getName() + ">" + 
									getString(R.string.bookshelf_operator_btn_del_hint), 
									Toast.LENGTH_SHORT).show();
							QHStatAgent.onEvent(getActivity(), "shujia007");
							break;
						}
					}
				});
				mSelectDialog.show();
				QHStatAgent.onEvent(getActivity(), "shujia010");
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		// A pull gesture asks for a non-cache load with no waiting dialog. An empty result then
		// switches to the empty layout.
		asyncGetBookList(false);
	}
	
	/**
	 * Always rebuilds the rows. For a pull refresh it shows a header with the update count, then
	 * ends the refresh after one second. For the first cache load with no refresh running, it puts
	 * the widget into its refreshing state after 300 ms.
	 */
	private void refreshFinish(boolean isNeedRefreshFromServer, final int refreshNum) {
		notifyBookDataChanged();
		if (mGridViewBookshelf.isRefreshing()) {
			String text = "没有更新";
			if (0 != refreshNum) {
				// Example: refreshNum 2 puts 2 into the header text, formatted with Config.LOCALE.
				text = String.format(Config.LOCALE, "有%d本书更新", refreshNum);
			}
			mGridViewBookshelf.getLoadingLayoutProxy().setHeaderText(text);
			mGridViewBookshelf.getLoadingLayoutProxy().hideDrawable();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mGridViewBookshelf.onRefreshComplete();
					// The ad is created only here, after a pull refresh ends, and only if it is
					// enabled, not yet created and not closed before.
					if (AppConfig.adViewVisible && mADViewVisiable && null == mADView) {
						initADView();
					}
				}
			}, 1000);
		} else if(isNeedRefreshFromServer) {
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					mGridViewBookshelf.setRefreshing();
				}
			}, 300);
		}
	}
	
	private void showToast(int redId) {
		Toast.makeText(mParentActivity, 
		mParentActivity.getString(redId),
		Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * One dialog is created lazily and reused. It is hidden after each load and dismissed only in
	 * onDestroyView.
	 */
	private void showWaiting() {
		if (null == mWaitingDialog) {
			mWaitingDialog = new WaitingDialog(getActivity());
		}
		mWaitingDialog.show();
	}
	
	private void hideWaiting() {
		if (null != mWaitingDialog) {
			mWaitingDialog.hide();
		}
	}
}
