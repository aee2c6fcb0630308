/*
 * Displays a chapter as a scrolling list of laid-out text lines and implements PageControl on top
 * of that list. Each row is one PageLayouter line, and pages exist only as line ranges: goToPage
 * selects a page's first line, and an idle scroll maps the last visible line back to its page.
 * pullToRefresh at either end of the list posts a delayed task that moves the shared
 * PageController to the previous or next position. refresh re-reads ReadSetting for colours, sizes
 * and background, while relayout and reloadChapter repaginate the chapter and rescale the current
 * page index to the new page count.
 */
package com.zalratec.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.setting.ReadSetting;
import com.zalratec.setting.ReadSetting.ColorMode;
import com.zalratec.util.PageLayouter;
import com.zalratec.util.ScreenUtils;
import com.zalratec.widget.pull.PullToRefreshBase;
import com.zalratec.widget.pull.PullToRefreshListView;
import com.utils.TaskUtils;
import com.utils.config.AppConfig;
import com.utils.log.Log.Logger;

public class VerticalReadView extends FrameLayout implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PageControl {
    protected PageController pageController;
    protected MenuRequestListener menuListener;
    private static final String TAG = VerticalReadView.class.getSimpleName();
    private View layoutBase;
    private PullToRefreshListView listView;
    private TextView chapterNameView;
    private TextView pageView;
    private TextView transModeView;
    private LineAdapter adapter;
    private PageLayouter.Chapter chapter;
    private int pageIdx;
    private BaseReadViewActivity.PageChangeListener pageChangeListener;
    private int totalChapters;

    public VerticalReadView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Adopts the state of another PageControl: its chapter, chapter total and current page,
     * jumping straight to that page.
     */
    public VerticalReadView(Context context, PageControl pc) {
        super(context);
        initViews();
        setChapter(pc.getCurChapter(), pc.getTotalChapterNum());
        goToPage(pc.getCurPageIdx(), PageTurnDirection.JUMP_PAGE);
    }

    /**
     * Posted 100 ms after the pull listener fires. Without a page controller, only listView.onRefreshComplete()
     * runs.
     */
    private Runnable nextChapterTask = new Runnable() {
        @Override
        public void run() {
            listView.onRefreshComplete();
            if (pageController != null)
                pageController.nextPage2();
        }
    };
    /**
     * Counterpart for a pull-down: it ends the refresh indicator first, then asks the controller
     * for the previous page if one is set.
     */
    private Runnable prevChapterTask = new Runnable() {
        @Override
        public void run() {
            listView.onRefreshComplete();
            if (pageController != null)
                pageController.prevPage();
        }
    };

    /**
     * Inflates the layout into this FrameLayout itself, so the findViewById calls below resolve.
     * layoutBase must be found before updateBackground runs. Mode BOTH arms both the pull-down and
     * pull-up listeners, and the click listener on this view lets taps outside the list request
     * the menu.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_vertical_reader_view, this, true);
        layoutBase = findViewById(R.id.layout_base);
        listView = (PullToRefreshListView)findViewById(R.id.lv_vertical_novel);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> lvPullToRefreshBase) {
                postDelayed(prevChapterTask, 100);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> lvPullToRefreshBase) {
                postDelayed(nextChapterTask, 100);
            }
        });
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        adapter = new LineAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        setOnClickListener(this);

        chapterNameView = (TextView)findViewById(R.id.tv_vertical_chapter_name);
        pageView = (TextView)findViewById(R.id.tv_vertical_novel_page);
        transModeView = (TextView)findViewById(R.id.tv_vertical_trans_mode);
        updateBackground();
    }

    /**
     * SOFT uses a drawable resource and CUSTOM wraps the user's bitmap from ReadSetting. Any other
     * mode, including NIGHT forced by the night theme, paints that mode's BgColor.
     */
    private void updateBackground() {
        ColorMode color = getCurColorMode();
        if (color == ColorMode.SOFT) {
            layoutBase.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.default_content_bg));
        } else if (color == ColorMode.CUSTOM) {
            layoutBase.setBackgroundDrawable(new BitmapDrawable(ReadSetting.getInstance().getCustomBackground()));
        } else {
            layoutBase.setBackgroundColor(getCurColorMode().BgColor);
        }
    }

    @Override
    public void setChapter(PageLayouter.Chapter c, int totalChapters) {
        if (c != null)  {
            chapter = c;
            this.totalChapters = totalChapters;
            chapterNameView.setText(chapter.title);
            refresh();
        }
    }

    @Override
    public void clearChapter() {
    }

    @Override
    public void goToPage(int page, PageTurnDirection ptd) {
        if (chapter != null) {
            setCurrentPage(page);
            if (pageIdx >= 0 && pageIdx < chapter.getPageCount()) {
                PageLayouter.Page p = chapter.getPage(pageIdx);
                int lineIndex = p.startLine;
                listView.setSelection(lineIndex);
            }
        }
    }

    @Override
    public boolean nextPage() {
        return false;
    }

    @Override
    public boolean prevPage() {
        return false;
    }

    @Override
    public int getCurPageIdx() {
        return pageIdx;
    }

    @Override
    public PageLayouter.Chapter getCurChapter() {
        return chapter;
    }

    @Override
    public int getTotalPageNum() {
        return chapter.getPageCount();
    }

    @Override
    public int getTotalChapterNum() {
        return totalChapters;
    }

    @Override
    public void unregisterBatteryReceiver() {

    }

    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener listener) {
        pageChangeListener = listener;
    }

    @Override
    public void setMenuRequestListener(MenuRequestListener listener) {
        this.menuListener = listener;
    }

    @Override
    public void refresh() {
        ColorMode color = getCurColorMode();
        int curColor;

        if (color == ColorMode.CUSTOM) {
            curColor = ReadSetting.getInstance().getCustomColor();
        } else {
            curColor = color.HAndfColor;
        }
        chapterNameView.setTextColor(curColor);
        pageView.setTextColor(curColor);
        transModeView.setTextColor(curColor);

        if (ReadSetting.getInstance().isTransMode()) {
            transModeView.setVisibility(View.VISIBLE);
        } else {
            transModeView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
        updateBackground();
    }

    @Override
    public void reloadChapter() {
        if (chapter != null) {
            if (chapter != null) {
                int tpc = chapter.getPageCount();
                chapter = PageLayouter.getInstance(getContext()).paginate(chapter);
                pageIdx = scaleIndex(pageIdx, tpc, chapter.getPageCount());
                goToPage(pageIdx, chapter.getPageCount() > tpc ? PageTurnDirection.NEXT_PAGE : PageTurnDirection.PRE_PAGE);
                refresh();
            }
        }
    }

    @Override
    public void setPageController(PageController pc) {
        pageController = pc;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.debug(TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));
        Point ups = ScreenUtils.getUsableSize(getContext());
        int width = ups.x;
        int height = ups.y;
        LayoutParams lp = (LayoutParams)getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(width, height);
        }

        lp.height = height;
        lp.width = width;
        setLayoutParams(lp);
        refresh();
    }

    @Override
    public void relayout() {
        // Does nothing until layout params exist. It repaginates at the explicit usable width and
        // height, rescales pageIdx from the old page count tpc, then scrolls to that page.
        LayoutParams lp = (LayoutParams)getLayoutParams();
        if (lp != null) {
            Point ups = ScreenUtils.getUsableSize(getContext());
            int width = ups.x;
            int height = ups.y;
            lp.height = height;
            lp.width = width;
            setLayoutParams(lp);
            if (chapter != null) {
                int tpc = chapter.getPageCount();
                chapter = PageLayouter.getInstance(getContext()).paginate(chapter, width, height);
                pageIdx = scaleIndex(pageIdx, tpc, chapter.getPageCount());
                goToPage(pageIdx, chapter.getPageCount() > tpc ? PageTurnDirection.NEXT_PAGE : PageTurnDirection.PRE_PAGE);
                refresh();
            }
        }
    }

    /**
     * The night theme overrides whichever colour mode is selected.
     */
    private ColorMode getCurColorMode() {
        if (ReadSetting.getInstance().isNightTheme()) {
            return ColorMode.NIGHT;
        }
        return ReadSetting.getInstance().getColorMode();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (menuListener != null) {
            menuListener.onMenuRequest(MenuRequestListener.MenuAction.Menu);
        }
    }

    @Override
    public void onClick(View view) {
        if (menuListener != null) {
            if(view.getId() == R.id.source_change){
                menuListener.onMenuRequest(MenuRequestListener.MenuAction.CHANGE_SOURCE);
            }else{
                menuListener.onMenuRequest(MenuRequestListener.MenuAction.Menu);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // Only the idle state is handled, so the page changes once the scroll settles. At the top
        // of the list the page is 0. Otherwise the page is the one holding the last visible line,
        // whose index getLine clamps to the last line.
        switch (i) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (absListView.getFirstVisiblePosition() == 0) {
                    setCurrentPage(0);
                } else {
                    int pos = absListView.getLastVisiblePosition();
                    PageLayouter.Line line = adapter.getLine(pos);
                    setCurrentPage(line.page.index);
                }
                break;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * The index is clamped to 0 to pageCount-1. The listener fires only when the index actually
     * changes, but the label is always rewritten 1-based; pageIdx 2 of 10 shows "3/10". With zero
     * pages the clamp yields -1, so pageIdx stays as it was.
     */
    private void setCurrentPage(int page) {
        if (chapter != null) {
            if (page < 0) {
                page = 0;
            } else if (page >= chapter.getPageCount()) {
                page = chapter.getPageCount() - 1;
            }
            if (page >= 0 && page != pageIdx) {
                Logger.debug(TAG, "go to page:" + page);
                pageIdx = page;
                if (pageChangeListener != null) {
                    pageChangeListener.onPageChanged(chapter.chapterIndex, pageIdx);
                }
            }
            pageView.setText(TaskUtils.format("%d/%d", new Object[]{pageIdx + 1, chapter.getPageCount()}));
        }
    }

    /**
     * One row per entry of chapter.lines. The count is 0 while no chapter is set.
     */
    public class LineAdapter extends BaseAdapter {
        @Override
        public Object getItem(int i) {
            return getLine(i);
        }

        @Override
        public int getCount() {
            return chapter == null ? 0 : chapter.lines.length;
        }

        /**
         * Indices past the end map to the last line, so index 12 with 10 lines returns lines[9].
         * Negative indices are not clamped, and a chapter with at least one line is needed.
         */
        public PageLayouter.Line getLine(int index) {
            if (index >= getCount()) {
                index = getCount() - 1;
            }
            return chapter.lines[index];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
             if (i < getCount() && i >= 0) {
                PageLayouter.Line l = getLine(i);
                if (convertView == null) {
                    convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_item_vertical_reader_view, viewGroup, false);
                }
                TextView textView = (TextView)convertView.findViewById(R.id.text_view_line);
                ImageView changeSource = (ImageView)convertView.findViewById(R.id.source_change);
                MarginLayoutParams lp = (MarginLayoutParams)textView.getLayoutParams();
                if (lp == null) {
                    lp = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                lp.height = LayoutParams.WRAP_CONTENT;
                lp.topMargin = 0;
                lp.bottomMargin = 0;
                textView.setTextColor(getCurColorMode() != ColorMode.CUSTOM ? getCurColorMode().TextColor : ReadSetting.getInstance().getCustomColor());
                convertView.setBackgroundColor(Color.TRANSPARENT);
                textView.setBackgroundColor(Color.TRANSPARENT);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ReadSetting.getInstance().getReaderFontSize());
                textView.setLineSpacing(ReadSetting.getInstance().getSpacingAdd(), ReadSetting.getInstance().getSpacingMulti());
                // TITLE_UNDER_LINE draws a 4 px bar in the text colour with margins of descent-2
                // above and below. TITLE_LINE on row 0 gets a 160 px top margin, plus the
                // source-change icon when AppConfig.sourceChangeEnabled. PARAGRAPH_END sets its
                // bottom spacing and then falls through, so it also takes the default line margin
                // and text.
                switch (l.type) {
                    case TITLE_UNDER_LINE:
                        textView.setText("");
                        textView.setBackgroundColor(getCurColorMode() != ColorMode.CUSTOM ? getCurColorMode().TextColor : ReadSetting.getInstance().getCustomColor());
                        lp.height = 4;
                        lp.topMargin = l.descent - 2;
                        lp.bottomMargin = l.descent - 2;
                        changeSource.setVisibility(View.GONE);
                        changeSource.setOnClickListener(null);
                        break;
                    case TITLE_LINE:
                        textView.setText(chapter.content.subSequence(l.startOffset, l.endOffset));
                        if(i == 0){
                            lp.topMargin = 160;
                            if(AppConfig.sourceChangeEnabled){
                                changeSource.setImageResource(ReadSetting.getInstance().isNightTheme() ? R.drawable.content_source_change_white :
                                        R.drawable.content_source_change);
                                changeSource.setVisibility(View.VISIBLE);
                                changeSource.setOnClickListener(VerticalReadView.this);
                            }else{
                                changeSource.setVisibility(View.GONE);
                                changeSource.setOnClickListener(null);
                            }
                        }else{
                            changeSource.setVisibility(View.GONE);
                            changeSource.setOnClickListener(null);
                        }
                        break;
                    case PARAGRAPH_END:
                        lp.bottomMargin = ReadSetting.getInstance().getParagraphSpacing();
                    default:
                        lp.topMargin = ReadSetting.getInstance().getLineMargin();
                        textView.setText(chapter.content.subSequence(l.startOffset, l.endOffset));
                        changeSource.setVisibility(View.GONE);
                        changeSource.setOnClickListener(null);
                        break;
                }
                textView.setLayoutParams(lp);
            } else {
                convertView = null;
            }
            return convertView;
        }
    }

    // Maps a page index proportionally onto a new page count.
    private int scaleIndex(int index, int old, int newcount) {
        // An unchanged count returns the index as is. When shrinking, the result is truncated:
        // index 3, old 10, new 4 gives f = 1.2, so 1. When growing, it is rounded up: index 3, old
        // 4, new 10 gives f = 7.5, so 8.
        if (old != newcount) {
            float f = ((float)index * newcount) / old;
            if (old > newcount) {
                index = (int)f;
            } else {
                index = (int)Math.ceil(f);
            }
        }
        return index;
    }
}
