/*
 * Shows a popup with two swipeable pages under a tab indicator: the book's chapter list and its
 * bookmark list. The first call to setBookmarked builds both pages, the pager and the header once,
 * guarded by initialized. Every call then shows the window at the parent's top-left, reloads
 * bookmarks from the manager and scrolls the chapter list to just above the current chapter.
 * Chapters are read from the manager once, at construction, and feed both chapter adapters; the
 * sort button swaps between a forward and a reversed adapter over that same list. Chapter and
 * bookmark taps go to the ChapterWindowListener and close the popup, and a long press on a
 * bookmark opens an ActionSheet that deletes it.
 */
package com.zalratec.localreader;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.Global;
import com.zalratec.animation.BackgroundAlphaAnimation;
import com.zalratec.setting.ReadSetting;
import com.zalratec.localreader.modal.LocalBookChapter;
import com.zalratec.localreader.modal.LocalBookMark;
import com.zalratec.widget.ActionSheet;
import com.zalratec.widget.TabIndicator;
import com.utils.TaskUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChapterBookmarkWindow extends PopupWindow {

	/**
	 * Order matches the page order built in updateBookmarkIcon: chapter list first, bookmarks
	 * second.
	 */
	private static int[] TAB_TITLES = { R.string.chapter_title,
			R.string.bookmark_title };
	private Context context = null;
	private ViewGroup parent = null;
	private View contentView = null;
	/**
	 * Shared by both chapter adapters and the bookmark rows; a null list gives both chapter
	 * adapters a count of 0.
	 */
	List<LocalBookChapter> chapters;
	/**
	 * Starts empty and is replaced by the manager's list on every show; the delete menu removes
	 * entries from it in place.
	 */
	private List<LocalBookMark> bookmarks;
	private LocalBookContentManager manager;
	private ChapterWindowListener listener;

	private TextView title2View;
	private TextView title3View;
	private ViewPager pager;
	private TabIndicator indicator;
	private List<View> pagers;
	private ChapterPagerAdapter adapter4Pager;

	private ListView listView;// 左边的listview
	private View emptyView;
	private TextView sortBtn;
	private ChapterAdapter chapterAdapter;
	private ChapterAdapter reverseChapterAdapter;

	private ListView listView2;// 右边的listview
	private BookmarkAdapter bookmarkAdapter;
	private ActionSheet popupMenu;

	/**
	 * Set after the first show has built the pages; until then listView, sortBtn, emptyView and
	 * bookmarkAdapter are still null.
	 */
	private boolean initialized = false;
	/**
	 * True only when the parent's alpha is above 0.3 and the context is an Activity; otherwise
	 * both animators stay null.
	 */
	private boolean fadeEnabled = false;
	private BackgroundAlphaAnimation fadeInAnimator = null;
	private BackgroundAlphaAnimation fadeOutAnimator = null;
	private boolean nightMode = false;

	private SimpleDateFormat dateFormat;
	private DecimalFormat percentFormat;
	/**
	 * Position of the long-pressed bookmark, read later by the delete menu's listener.
	 */
	private int selectedBookmarkIndex;

	/**
	 * Kept across shows; showToolbar reapplies it each time the window opens.
	 */
	boolean reverseOrder = false;// 默认顺序

	public interface ChapterWindowListener {
		void onChapterClick(int chapterId);

		void onBookmarkClick(LocalBookMark bookmark);
	}

	public ChapterBookmarkWindow(Context context, ViewGroup parent,
			int width, int height, LocalBookContentManager manager) {
		// The layout is inflated with parent only for its layout params and is not attached; the
		// width passed here is replaced in setBookmarked.
		super(LayoutInflater.from(context).inflate(
				R.layout.localbook_chapter_bookmark_window, parent, false),
				width, height);
		this.context = context;
		this.parent = parent;
		contentView = getContentView();

		this.manager = manager;
		chapters = manager.getChapters();
		bookmarks = new ArrayList<LocalBookMark>();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Always two decimals with at least one integer digit, for example 7.5 becomes "7.50".
		percentFormat = new DecimalFormat("#0.00");

		setAnimationStyle(R.style.PopupAnimation);
		setClippingEnabled(false);
		float alpha = 1.0f;
		// View.getAlpha exists only from API 11, so older devices keep alpha at 1.0.
		if (Global.getApiLevel() >= 11) {
			alpha = parent.getAlpha();
		}
		// With a parent alpha of 1.0 the fade-out runs from 1.0 to 0.3 and the fade-in from 0.3
		// back to 1.0, each over 300 ms.
		if (alpha > 0.3f && this.context instanceof Activity) {
			fadeEnabled = true;
			fadeOutAnimator = new BackgroundAlphaAnimation(this, alpha, 0.3f);
			fadeOutAnimator.setDuration(300);
			fadeInAnimator = new BackgroundAlphaAnimation(this, 0.3f, alpha);
			fadeInAnimator.setDuration(300);
		}
	}

	/**
	 * Does no cleanup; it shows the window through setBookmarked(true), with the fade when
	 * enabled.
	 */
	public void release() {
		setBookmarked(true);
	}

	/**
	 * Builds the pages on the first call only, then shows and refreshes; showToolbar needs
	 * listView, sortBtn and emptyView, so the build must come first.
	 */
	public void setBookmarked(boolean animate) {
		if (!initialized) {
			updateBookmarkIcon();
			initialized = true;
		}
		// Recomputed on every show, for example 1080 px wide at density 3 gives 1080 - 150 = 930
		// px.
		setWidth(context.getResources().getDisplayMetrics().widthPixels - TaskUtils.dpToPx(50.0F));
		showAtLocation(parent, Gravity.TOP | Gravity.START, 0, 0);
		if (fadeEnabled && animate) {
			fadeInAnimator.stop();
			fadeOutAnimator.start();
		}
		/** 加载书签数据 */
		bookmarks = manager.getBookMarks();
		// Both adapter methods read the bookmarks field directly, so the new list appears once
		// they are notified.
		bookmarkAdapter.notifyDataSetChanged();
		showToolbar();
	}

	// 每次显示时调用
	private void showToolbar() {
		// On the first show listView has no adapter until this call, so getCount below would
		// return 0 if this ran later.
		setSortOrder(reverseOrder);// 注意这个地方的位置顺序

		int chapterIndex = manager.getCurChapterIndex();
		if (reverseOrder) {
			// Converts the chapter index to its row in the reversed list, for example 100 chapters
			// with the current index 10 gives row 89.
			chapterIndex = listView.getCount() - 1 - chapterIndex;
		}
		// 当前章节之前留出几个条目
		if (chapterIndex < 4) {
			// Rows 0 to 3 clamp to the top; row 10 becomes selection 6, which leaves four rows
			// visible above the current chapter.
			chapterIndex = 0;
		} else {
			chapterIndex -= 4;
		}
		listView.setSelection(chapterIndex);

		// A null or empty list shows the empty view in place of the bookmark list.
		boolean bookmarksEmpty = (bookmarks == null || bookmarks.size() == 0);
		listView2.setVisibility(bookmarksEmpty ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(bookmarksEmpty ? View.VISIBLE : View.GONE);
	}

	private void updateBookmarkIcon() {
		// Read only here, once, so a theme change after the first show does not restyle these
		// views.
		nightMode = ReadSetting.getInstance().isNightTheme();

		// Page 0 is the chapter list and page 1 the bookmark list, matching TAB_TITLES.
		pagers = new ArrayList<View>();
		pagers.add(initBars());
		pagers.add(initAnimations());
		adapter4Pager = new ChapterPagerAdapter(pagers);

		pager = (ViewPager) contentView.findViewById(R.id.content_vPager);
		pager.setAdapter(adapter4Pager);

		indicator = (TabIndicator) contentView.findViewById(R.id.tabindicator);
		indicator.setViewPager(pager); // 指定ViewPager给TabIndicator
		indicator.setTitle(hideBars());
		// The listener only forwards each scroll event to the indicator so its tabs follow swipes.
		pager.setOnPageChangeListener(pageChangeListener);

		title2View = (TextView) contentView
				.findViewById(R.id.textView_book_chapter);
		title3View = (TextView) contentView
				.findViewById(R.id.text_view_book_chapter_num);
		if (manager.getCurrentBook() != null) {
			title2View.setText(manager.getCurrentBook().getBname());
		}
		// The count label shows 0 when there are no chapters.
		title3View.setText(context.getString(R.string.chapter_list_count_label,
				chapters == null ? 0 : chapters.size()));

		if (nightMode) {
			contentView.findViewById(R.id.layout_base).setBackgroundColor(
					context.getResources().getColor(R.color.ui_black));
			contentView.findViewById(R.id.divider1).setBackgroundColor(
					context.getResources().getColor(R.color.ui_black));
			contentView.findViewById(R.id.divider2).setBackgroundColor(
					context.getResources().getColor(R.color.ui_black));
		}
		// Being focusable with a non-null background lets the popup take key input and be
		// dismissed by a touch outside it.
		setFocusable(true);
		setBackgroundDrawable(new PaintDrawable());
	}
	
	/**
	 * Builds the chapter page: the list, the sort toggle and the two chapter adapters.
	 */
	private View initBars() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.localbook_chapter_list_view, null);
		listView = (ListView) view.findViewById(R.id.listview);// 左边的listview,导航栏

		sortBtn = (TextView) view.findViewById(R.id.img_button_sort);
		view.findViewById(R.id.layout_button_sort).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A toggle only swaps the adapter and button; the scroll position is not
						// recomputed until the next show.
						reverseOrder = !reverseOrder;
						setSortOrder(reverseOrder);
					}
				});

		chapterAdapter = new ChapterAdapter();
		// Maps row p to chapters[count - 1 - p], so with 5 chapters row 0 shows chapter 4.
		reverseChapterAdapter = new ChapterAdapter() {
			public Object getItem(int position) {
				int count = getCount();
				if (position < 0 || position >= count) {
					return null;
				}
				return chapters.get(count - 1 - position);
			}

			public long getItemId(int position) {
				// Returns the chapter's real index, so the click listener and the current-chapter
				// highlight work the same in both orders.
				return getCount() - 1 - position;
			}
		};

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View itemView,
					int position, long id) {
				if (listener != null) {
					// The id is the real chapter index in either order; without a listener the tap
					// is ignored and the popup stays open.
					listener.onChapterClick((int) id);
					dismiss();
				}
			}
		});
		if (nightMode) {
			view.findViewById(R.id.divider_btn).setBackgroundColor(
					context.getResources().getColor(R.color.ui_black));
		}
		return view;
	}
	// 书签
	private View initAnimations() {
		// Builds the bookmark page, whose list and empty view are switched by showToolbar and the
		// delete menu.
		View view = LayoutInflater.from(context).inflate(
				R.layout.localbook_bookmark_list_view, null);
		listView2 = (ListView) view.findViewById(R.id.listview);//右边的，tab
		emptyView = view.findViewById(R.id.empty_view);//暂无书签
		
		bookmarkAdapter = new BookmarkAdapter();//加载书签条目
		listView2.setAdapter(bookmarkAdapter);
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Uses position rather than id, because BookmarkAdapter returns 0 for every id.
				listener.onBookmarkClick(bookmarks.get(position));
				dismiss();
				// Reports an analytics event for a bookmark tap.
				com.qihoo.sdk.report.QHStatAgent.onEvent(context, "bendi016");
			}
		});
		listView2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapterView,
					View view, int position, long id) {
				// Stored before the menu opens, because the delete action reads it when an item is
				// picked.
				selectedBookmarkIndex = position;
				initToolbar();
				return true;
			}
		});
		return view;
	}

	// 根据排序方向切换按钮和适配器
	final void setSortOrder(boolean reverse) {
		if (!reverse) {
			sortBtn.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_sort_desc, 0, 0, 0);
			sortBtn.setText(context.getString(R.string.com_action_sort_dec));
			listView.setAdapter(chapterAdapter);
		} else {
			sortBtn.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_sort_asc, 0, 0, 0);
			sortBtn.setText(context.getString(R.string.com_action_sort_asc));
			listView.setAdapter(reverseChapterAdapter);
		}
	}

	private void initToolbar() {
		// The sheet is created once and reused; its listener reads selectedBookmarkIndex at
		// selection time, not at creation.
		if (popupMenu == null) {
			String[] titles = new String[1];
			titles[0] = context.getString(R.string.bookmark_delete);
			popupMenu = new ActionSheet(context, titles);
			popupMenu.setListener(new ActionSheet.ActionSheetListener() {
				@Override
				public void onItemSelected(int index) {
					switch (index) {
					case 0:
						popupMenu.dismiss();
						// The manager deletes by object first, then the local copy is removed by
						// index; the empty-state swap happens only when the last bookmark goes.
						manager.deleteBookmark(bookmarks.get(selectedBookmarkIndex));
						bookmarks.remove(selectedBookmarkIndex);
						bookmarkAdapter.notifyDataSetChanged();
						if (bookmarks.size() == 0) {
							listView2.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
						com.qihoo.sdk.report.QHStatAgent.onEvent(context, "bendi015");
						break;
					default:
						break;
					}
				}
			});
		}
		popupMenu.show(0);
	}
	
	/**
	 * Builds one tab item per TAB_TITLES entry, each with 0 as its second argument.
	 */
	private ArrayList<TabIndicator.TabItem> hideBars() {
		ArrayList<TabIndicator.TabItem> tabItems = new ArrayList<TabIndicator.TabItem>();
		for (int i = 0; i < TAB_TITLES.length; i++) {
			tabItems.add(new TabIndicator.TabItem(TAB_TITLES[i], 0));
		}
		return tabItems;
	}


	// ViewPage视图切换监听
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			indicator.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int position) {
			indicator.onPageScrollStateChanged(position);
		}
	};

	// adapter4Pager
	private class ChapterPagerAdapter extends PagerAdapter {
		public List<View> views;

		public ChapterPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}
	}

	// 目录条目适配器
	class ChapterAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return chapters == null ? 0 : chapters.size();
		}

		@Override
		public Object getItem(int position) {
			return chapters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChapterViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.localbook_listview_item_chapter, parent,
						false);
				holder = new ChapterViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.textview_chapter_name);
				holder.dividerView = convertView.findViewById(R.id.divider);
				convertView.setTag(holder);
			} else {
				holder = (ChapterViewHolder) convertView.getTag();
			}

			LocalBookChapter chapter = (LocalBookChapter) getItem(position);
			holder.titleView.setText(chapter.getTitle());
			// Compares against getItemId rather than position, so the reversed adapter still
			// highlights the current chapter's row.
			if (manager.getCurChapterIndex() == getItemId(position)) {
				holder.titleView.setTextColor(ChapterBookmarkWindow.this.parent.getResources().getColor(
						R.color.orange));
			} else if (nightMode) {
				holder.titleView.setTextColor(ChapterBookmarkWindow.this.parent.getResources().getColor(
						R.color.text_brown));
			} else {
				holder.titleView.setTextColor(ChapterBookmarkWindow.this.parent.getResources().getColor(
						R.color.black));
			}

			if (nightMode) {
				holder.dividerView.setBackgroundResource(R.color.black);
			} else {
				holder.dividerView.setBackgroundResource(R.color.divider6_color);
			}
			return convertView;
		}

		class ChapterViewHolder {
			TextView titleView;
			View dividerView;
		}
	}

	// 书签条目适配器
	private class BookmarkAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return bookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			return bookmarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BookmarkViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.localbook_bookmark_item, parent, false);
				holder = new BookmarkViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.chapter_title);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.content);
				holder.timestampView = (TextView) convertView
						.findViewById(R.id.timestamp);
				holder.progressView = (TextView) convertView
						.findViewById(R.id.progress);
				holder.dividerView = convertView.findViewById(R.id.divider);
				convertView.setTag(holder);
			} else {
				holder = (BookmarkViewHolder) convertView.getTag();
			}

			LocalBookMark bookmark = bookmarks.get(position);
			// The title comes from chapters by the bookmark's stored chapter index.
			holder.titleView.setText(chapters.get(bookmark.getChapterIndex()).getTitle());
			holder.contentView.setText(bookmark.getContent().trim());
			holder.timestampView.setText(dateFormat.format(bookmark.getTimestamp()));
			// Progress is stored as a fraction, so 0.4567 is shown as "45.67" with "%" appended
			// after the formatted string.
			holder.progressView
					.setText(context.getString(R.string.bookmark_progress,
							percentFormat.format(100.0 * bookmark.getProgress())) + "%");

			if (nightMode) {
				holder.titleView.setTextColor(ChapterBookmarkWindow.this.parent.getResources().getColor(
						R.color.text_brown));
				holder.contentView.setTextColor(ChapterBookmarkWindow.this.parent.getResources().getColor(
						R.color.text_brown));
				holder.dividerView.setBackgroundResource(R.color.black);
			} else {
				holder.titleView.setTextColor(ChapterBookmarkWindow.this.parent.getResources().getColor(
						R.color.text_dark_gray_color));
				holder.contentView.setTextColor(ChapterBookmarkWindow.this.parent.getResources().getColor(
						R.color.text_dark_gray_color));
				holder.dividerView.setBackgroundResource(R.color.divider6_color);
			}
			return convertView;
		}

		class BookmarkViewHolder {
			TextView titleView;
			TextView contentView;
			TextView timestampView;
			TextView progressView;
			View dividerView;
		}
	}

	/**
	 * Chapter taps close the popup only once a listener is set here.
	 */
	public void setListener(ChapterWindowListener listener) {
		this.listener = listener;
	}
}
