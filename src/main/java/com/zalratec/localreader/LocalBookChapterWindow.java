/*
 * Shows a popup over the reading screen with two swipeable pages, a chapter list and a bookmark
 * list, fed by a LocalBookContentManager. The constructor inflates the layout, takes the chapter
 * list once and prepares dim and brighten alpha animations. The first show() builds the views, and
 * every show() resizes the popup, places it, reloads bookmarks and scrolls the chapter list near
 * the current chapter. Taps report through OnChapterChangeListener and close the popup, while a
 * long press on a bookmark opens an action sheet that can delete it.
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

import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.Global;
import com.zalratec.R;
import com.zalratec.animation.BackgroundAlphaAnimation;
import com.zalratec.localreader.modal.LocalBookChapter;
import com.zalratec.localreader.modal.LocalBookMark;
import com.zalratec.setting.ReadSetting;
import com.zalratec.widget.ActionSheet;
import com.zalratec.widget.TabIndicator;
import com.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LocalBookChapterWindow extends PopupWindow {

    /**
     * Duration in milliseconds given to both the dimming and the brightening animation.
     */
    private static final long ANIM_DURATION = 300;
    /**
     * Alpha the background is dimmed to, and also the threshold: if the parent is already at or
     * below it, no animation is set up.
     */
    private static final float BACKGROUND_ALPHA = 0.3f;
    /**
     * Tab titles in pager page order, chapters at index 0 and bookmarks at index 1, matching the
     * order pages are added in initView.
     */
    private static int TABS[] = {R.string.chapter_title, R.string.bookmark_title};

    private Context mContext = null;
    private ViewGroup mParent = null;
    private View mSelf = null;
    /**
     * Guards initView so views, adapters and listeners are built only on the first show.
     */
    private boolean mIsInit = false;
    /**
     * Set only in the constructor, and only when both alpha animations were created, so show() can
     * start them without null checks.
     */
    private boolean mUseAnim = false;

    private ListView mChapterListView;
    private TextView mChapterListSort;
    private ListView mBookmarkListView;
    private View mBookmarkEmptyView;
    private TextView mBookName;
    private TextView mChapterInfo;
    private LocalBookContentManager mLocalBookContentManager;
    /**
     * Captured once in the constructor; both chapter adapters and the bookmark rows index into
     * this same list.
     */
    private List<LocalBookChapter> mChapters;
    /**
     * Replaced on every show with the manager's list; the bookmark adapter reads this field on
     * each call, so swapping the reference and notifying is enough.
     */
    private List<LocalBookMark> mBookMarks;

    private BackgroundAlphaAnimation mAlphaBrightAnimation = null;
    private BackgroundAlphaAnimation mAlphaDrakAnimation = null;

    private ViewPager mViewPager;
    private TabIndicator mTabIndicator;
    private List<View> mListViews;
    private ChapterBookmarkPagerAdapter mAdapter;
    /**
     * Ascending adapter: row position equals chapter index.
     */
    private ChapterListAdapter mChapterListAscAdapter;
    /**
     * Descending adapter: mirrors positions over the same chapter list, while its item ids still
     * carry the original chapter index.
     */
    private ChapterListAdapter mChapterListDescAdapter;

    private boolean isNightMode = false;
    /**
     * Kept as a field, so the chosen order survives between shows of the same window.
     */
    private boolean sortDesc = false; // 排序

    /**
     * Row position of the last long-pressed bookmark, read later by the delete action in the
     * action sheet.
     */
    private int mItemLongClickIndex;
    private ActionSheet mBookMarkSelectDialog;

    private BookmarkListAdapter mBookmarkListAdapter;

    private SimpleDateFormat mSimpleDateFormat;
    private DecimalFormat mDecimalFormat;

    private OnChapterChangeListener mOnChapterChangeListener;

    public LocalBookChapterWindow(Context context, ViewGroup parent, int width, int height,
                                  LocalBookContentManager localBookContentManager) {
        // Inflated against the parent with attachToRoot false, so layout params resolve against
        // the parent but the view is not added to it; the popup hosts it.
        super(LayoutInflater.from(context).inflate(R.layout.localbook_chapter_bookmark_window,
                parent, false), width, height);

        mContext = context;
        mParent = parent;
        mSelf = getContentView();

        mLocalBookContentManager = localBookContentManager;
        mChapters = mLocalBookContentManager.getChapters();
        mBookMarks = new ArrayList<LocalBookMark>();
        mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mDecimalFormat = new DecimalFormat("#0.00");

        setAnimationStyle(R.style.PopupAnimation);
        setClippingEnabled(false);

        // Defaults to fully opaque; getAlpha is only read on API 11 and above, where it exists.
        float curAlpha = 1.0f;
        if (Global.getApiLevel() >= 11) {
            curAlpha = mParent.getAlpha();
        }

        // Example: parent alpha 1.0 gives a dim animation from 1.0 to 0.3 and a brighten animation
        // from 0.3 back to 1.0; parent alpha 0.2 leaves mUseAnim false.
        if (curAlpha > BACKGROUND_ALPHA) {
            if (mContext instanceof Activity) {
                // 支持背景透明度变化,
                mUseAnim = true;
                mAlphaDrakAnimation = new BackgroundAlphaAnimation(this, curAlpha, BACKGROUND_ALPHA);
                mAlphaDrakAnimation.setDuration(ANIM_DURATION);

                mAlphaBrightAnimation = new BackgroundAlphaAnimation(this, BACKGROUND_ALPHA, curAlpha);
                mAlphaBrightAnimation.setDuration(ANIM_DURATION);
            }
        }

    }

    public void show() {
        show(true);
    }

    /**
     * The flag lets callers show the window without the dimming animation even when animations are
     * available.
     */
    public void show(boolean useAnim) {
        // initView must run before anything below, because refreshList and the bookmark adapter
        // use views and adapters it creates.
        if (!mIsInit) {
            initView();
            mIsInit = true;
        }

        // Width is recomputed on each show from the current display width minus 50 dp converted by
        // Utils.dip2px; e.g. a 1080-pixel display with dip2px returning 150 gives 930.
        float targetWidth = mContext.getResources().getDisplayMetrics().widthPixels - Utils.dip2px(50);
        setWidth((int) targetWidth);

        showAtLocation(mParent, Gravity.TOP | Gravity.START, 0, 0);
        // The brighten animation is stopped first so it cannot keep changing alpha while the dim
        // animation runs.
        if (mUseAnim && useAnim) {
            mAlphaBrightAnimation.stop();
            mAlphaDrakAnimation.start();
        }

        // Bookmarks are reloaded before refreshList because refreshList reads their count to
        // toggle the empty view.
        mBookMarks = mLocalBookContentManager.getBookMarks();
        mBookmarkListAdapter.notifyDataSetChanged();
        refreshList();
    }

    private void refreshList() {
        setList(sortDesc);
        // The manager's index is in ascending chapter order; in descending order chapter i sits at
        // row count-1-i, e.g. 100 chapters with current index 10 gives row 89.
        int readIdx = mLocalBookContentManager.getCurChapterIndex();
        if (sortDesc) {
            readIdx = mChapterListView.getCount() - 1 - readIdx;
        }

        // keep a few chapters above the current one visible
        int selectPos;
        // Starts the visible list four rows above the current chapter: row 10 selects 6, row 2
        // clamps to 0.
        if (readIdx < 4) {
            selectPos = 0;
        } else {
            selectPos = readIdx - 4;
        }
        mChapterListView.setSelection(selectPos);

        mBookmarkListView.setVisibility(mBookMarks.size() == 0 ? View.GONE : View.VISIBLE);
        mBookmarkEmptyView.setVisibility(mBookMarks.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void initView() {
        // Night mode is read only here, on the first show; every later row bind uses this stored
        // value.
        isNightMode = ReadSetting.getInstance().isNightTheme();

        mListViews = new ArrayList<View>();
        mListViews.add(initChapterListView());
        mListViews.add(initBookmarkListView());
        // Page order here must match TABS so each tab title sits over its page.
        mAdapter = new ChapterBookmarkPagerAdapter(mListViews);
        mViewPager = (ViewPager) mSelf.findViewById(R.id.content_vPager);
        mViewPager.setAdapter(mAdapter);
        mTabIndicator = (TabIndicator) mSelf.findViewById(R.id.tabindicator);
        mTabIndicator.setViewPager(mViewPager);
        mTabIndicator.setTitle(initTabData());

        // Forwards pager scroll and selection events to the tab indicator so its highlight follows
        // swipes.
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);

        mBookName = (TextView) mSelf.findViewById(R.id.textView_book_chapter);
        mChapterInfo = (TextView) mSelf.findViewById(R.id.text_view_book_chapter_num);
        mBookName.setText(mLocalBookContentManager.getCurrentBook().getBname());
        mChapterInfo.setText(mContext.getString(R.string.chapter_list_count_label, mChapters.size()));

        if (isNightMode) {
            mSelf.findViewById(R.id.layout_base).setBackgroundColor(
                    mContext.getResources().getColor(R.color.ui_black));
            mSelf.findViewById(R.id.divider1).setBackgroundColor(
                    mContext.getResources().getColor(R.color.ui_black));
            mSelf.findViewById(R.id.divider2).setBackgroundColor(
                    mContext.getResources().getColor(R.color.ui_black));
        }

        // Focusable lets the popup take key input such as back; a non-null background is what lets
        // a PopupWindow react to outside touches and back on older platforms.
        setFocusable(true);
        setBackgroundDrawable(new PaintDrawable());
    }

    private View initChapterListView() {
        View chaptersview = LayoutInflater.from(mContext).inflate(R.layout.localbook_chapter_list_view,
                null);
        mChapterListView = (ListView) chaptersview.findViewById(R.id.listview);
        mChapterListSort = (TextView) chaptersview.findViewById(R.id.img_button_sort);
        // Flips the order and swaps the adapter; the list is not re-scrolled to the current
        // chapter here, only in refreshList.
        chaptersview.findViewById(R.id.layout_button_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortDesc = !sortDesc;
                setList(sortDesc);
            }
        });
        mChapterListAscAdapter = new ChapterListAdapter();
        // Row p shows chapter len-1-p, e.g. with 5 chapters row 0 shows chapter 4 and has id 4;
        // the base getView uses these overrides, so titles and current-chapter highlighting follow
        // the mirrored order.
        mChapterListDescAdapter = new ChapterListAdapter() {
            @Override
            public Object getItem(int position) {
                int len = getCount();
                return position >= 0 && position < len ? mChapters.get(len - 1 - position) : null;
            }

            @Override
            public long getItemId(int position) {
                int len = getCount();
                return len - 1 - position;
            }
        };
        // Passes the item id, not the row position, so the chapter index is right in both orders;
        // the popup stays open when no listener is set.
        mChapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnChapterChangeListener != null) {
                    mOnChapterChangeListener.onChapterChange((int) id);
                    dismiss();
                }
            }
        });

        if (isNightMode) {
            chaptersview.findViewById(R.id.divider_btn).setBackgroundColor(
                    mContext.getResources().getColor(R.color.ui_black));
        }

        return chaptersview;
    }

    private View initBookmarkListView() {
        View bookmarkview = LayoutInflater.from(mContext).inflate(R.layout.localbook_bookmark_list_view, null);
        mBookmarkListView = (ListView) bookmarkview.findViewById(R.id.listview);
        mBookmarkEmptyView = bookmarkview.findViewById(R.id.empty_view);
        mBookmarkListAdapter = new BookmarkListAdapter();
        mBookmarkListView.setAdapter(mBookmarkListAdapter);
        mBookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands over the bookmark at the tapped row, closes the popup and records a stats
                // event.
                mOnChapterChangeListener.onBookMarkSelected(mBookMarks.get(position));
                dismiss();
                QHStatAgent.onEvent(mContext,"bendi016");
            }
        });

        // Remembers the row for the delete action; returning true consumes the long press so the
        // normal click does not also fire.
        mBookmarkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mItemLongClickIndex = position;
                showBookMarkSelectDialog();
                return true;
            }
        });

        return bookmarkview;
    }

    /**
     * The parameter shadows the field. The button shows the action a tap will perform, so the
     * ascending list gets the descending icon and label and vice versa.
     */
    private void setList(boolean sortDesc) {
        if (!sortDesc) {
            mChapterListSort.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_sort_desc, 0, 0, 0);
            mChapterListSort.setText(mContext.getString(R.string.com_action_sort_dec));
            mChapterListView.setAdapter(mChapterListAscAdapter);
        } else {
            mChapterListSort.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_sort_asc, 0, 0, 0);
            mChapterListSort.setText(mContext.getString(R.string.com_action_sort_asc));
            mChapterListView.setAdapter(mChapterListDescAdapter);
        }
    }

    /**
     * Adapter over mBookMarks; it reads the field on every call, so a list replaced in show() is
     * picked up after notifyDataSetChanged.
     */
    private class BookmarkListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBookMarks.size();
        }

        @Override
        public Object getItem(int position) {
            return mBookMarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row gets id 0; bookmark click handlers work from the row position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the tag, so lookups by id happen only when a
            // row is first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.localbook_bookmark_item, parent, false);
                holder = new ViewHolder();
                holder.chapterTitle = (TextView) convertView.findViewById(R.id.chapter_title);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
                holder.progress = (TextView) convertView.findViewById(R.id.progress);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LocalBookMark bookMark = mBookMarks.get(position);
            // The bookmark's chapter index is looked up in mChapters to show that chapter's title.
            holder.chapterTitle.setText(mChapters.get(bookMark.getCidx()).getTitle());
            holder.content.setText(bookMark.getContent().trim());
            holder.timestamp.setText(mSimpleDateFormat.format(bookMark.getAddtimestamp()));
            // Progress is a fraction scaled to percent with two decimals, e.g. 0.4567 becomes
            // "45.67", then "%" is appended.
            holder.progress.setText(mContext.getString(R.string.bookmark_progress,
                    mDecimalFormat.format(100.0 * bookMark.getProgress())) + "%");

            // Colors are set on every bind in both branches because a recycled row may carry
            // colors from an earlier bind.
            if (isNightMode) {
                holder.chapterTitle.setTextColor(mParent.getResources().getColor(R.color.text_brown));
                holder.content.setTextColor(mParent.getResources().getColor(R.color.text_brown));
                holder.divider.setBackgroundResource(R.color.black);
            } else {
                holder.chapterTitle.setTextColor(mParent.getResources().getColor(R.color.text_dark_gray_color));
                holder.content.setTextColor(mParent.getResources().getColor(R.color.text_dark_gray_color));
                holder.divider.setBackgroundResource(R.color.divider6_color);
            }

            return convertView;
        }

        class ViewHolder {
            TextView chapterTitle;
            TextView content;
            TextView timestamp;
            TextView progress;
            View divider;
        }
    }

    /**
     * Base chapter adapter, used directly for ascending order; the descending variant overrides
     * only getItem and getItemId.
     */
    private class ChapterListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mChapters.size();
        }

        @Override
        public Object getItem(int position) {
            return mChapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.localbook_listview_item_chapter, parent,
                        false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.textview_chapter_name);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LocalBookChapter chapter = (LocalBookChapter) getItem(position);
            holder.textView.setText(chapter.getTitle());
            // Comparing against getItemId rather than position makes the current chapter highlight
            // correctly in the mirrored order too.
            if (mLocalBookContentManager.getCurChapterIndex() == getItemId(position)) {
                holder.textView.setTextColor(mParent.getResources()
                        .getColor(R.color.orange));
            } else if (isNightMode) {
                holder.textView.setTextColor(mParent.getResources().getColor(R.color.text_brown));
            } else {
                holder.textView.setTextColor(mParent.getResources().getColor(R.color.black));
            }

            if (isNightMode) {
                holder.divider.setBackgroundResource(R.color.black);
            } else {
                holder.divider.setBackgroundResource(R.color.divider6_color);
            }

            return convertView;
        }

        class ViewHolder {
            TextView textView;
            View divider;
        }
    }

    /**
     * The sheet is built once and reused; its listener reads mItemLongClickIndex when an option is
     * chosen, so it acts on the most recently long-pressed bookmark.
     */
    private void showBookMarkSelectDialog() {
        if (mBookMarkSelectDialog == null) {
            String[] items = {mContext.getString(R.string.bookmark_delete)};
            mBookMarkSelectDialog = new ActionSheet(mContext, items);
            mBookMarkSelectDialog.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onItemSelected(int no) {
                    switch (no) {
                        case 0:
                            mBookMarkSelectDialog.dismiss();
                            // The manager is told first while the index still points at the right
                            // entry; removing from the local list afterward shifts later indexes
                            // down.
                            mLocalBookContentManager.deleteBookmark(mBookMarks.get(mItemLongClickIndex));
                            mBookMarks.remove(mItemLongClickIndex);
                            mBookmarkListAdapter.notifyDataSetChanged();
                            // Switches to the empty view only when the last bookmark is removed;
                            // otherwise the list stays visible.
                            if (mBookMarks.size() == 0) {
                                mBookmarkListView.setVisibility(View.GONE);
                                mBookmarkEmptyView.setVisibility(View.VISIBLE);
                            }
                            QHStatAgent.onEvent(mContext,"bendi015");
                            break;
                    }
                }
            });
        }
        mBookMarkSelectDialog.show(0);
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            mTabIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            mTabIndicator.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mTabIndicator.onPageScrollStateChanged(state);
        }
    };

    private ArrayList<TabIndicator.TabItem> initTabData() {
        ArrayList<TabIndicator.TabItem> data = new ArrayList<TabIndicator.TabItem>();
        for (int no = 0; no < TABS.length; no++) {
            TabIndicator.TabItem ele = new TabIndicator.TabItem(TABS[no], 0);
            data.add(ele);
        }
        return data;
    }


    /**
     * Pages are the same View objects passed in, and each view serves as its own page key, which
     * is why isViewFromObject compares by identity.
     */
    private class ChapterBookmarkPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public ChapterBookmarkPagerAdapter(List<View> listViews) {
            this.mListViews = listViews;
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View root, Object arg1) {
            return (root == arg1);
        }

        /**
         * Adds the page view to the pager at child index 0 and returns that view as the page key.
         */
        @Override
        public Object instantiateItem(View root, int position) {
            ((ViewPager) root).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }
    }

    /**
     * Needed for chapter taps to do anything; without it tapping a chapter neither navigates nor
     * closes the popup.
     */
    public void setOnChapterChangeListener(OnChapterChangeListener onChapterChangeListener) {
        mOnChapterChangeListener = onChapterChangeListener;
    }

    public interface OnChapterChangeListener {
        /**
         * Receives the chapter index in the original ascending order, whichever sort the list is
         * showing.
         */
        void onChapterChange(int chapterIndex);

        void onBookMarkSelected(LocalBookMark bookMark);
    }
}
