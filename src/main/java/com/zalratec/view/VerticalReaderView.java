/*
 * Shows a parsed chapter as a scrolling list of text lines while still tracking a current page
 * index for the reader. The inner adapter draws one row per chapter line, styled from ReadSetting;
 * goChapter and goPage set the chapter and scroll to a page's first line, and when scrolling stops
 * the visible lines are mapped back to a page through onPageIdxChange, which clamps the index,
 * notifies the page-change listener and updates the n/total label. Pulling past either end hands
 * paging to the PageController, and taps request the menu. Font or screen-size changes reparse the
 * chapter and rescale the page index.
 */
package com.zalratec.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.setting.ReadSetting;
import com.zalratec.utils.ChapterPageFactory;
import com.zalratec.utils.ResolutionUtil;
import com.zalratec.widget.pull.PullToRefreshBase;
import com.zalratec.widget.pull.PullToRefreshListView;
import com.utils.Utils;
import com.utils.log.Log;

public class VerticalReaderView extends FrameLayout implements ReaderView,
    AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener {

  private static final String LOG_TAG = VerticalReaderView.class.getSimpleName();

  private PullToRefreshListView mListView;

  private ChapterPageFactory.ParsedChapter mChapter;
  private int mCurPageIdx;
  private int mTotalChapterNum;

  private ContentAdapter mAdapter;

  private BaseReadViewActivity.PageChangeListener mPageChangedListener;
  protected PageControl.MenuRequestListener mMenuRequestListener;
  protected ReaderView.PageController mPageController;
  
  private View mBase;
  private TextView mChapterName;
  private TextView mPageProcess;
  
  /**
   * Run 100 ms after a pull-up: it ends the refresh animation first so the list is idle again,
   * then asks the controller for the next page; without a controller only the animation ends.
   */
  private Runnable delayNextPage = new Runnable() {
    
    @Override
    public void run() {
      mListView.onRefreshComplete();
      if (null != mPageController) {
        mPageController.nextPage();
      }
    }
  };
  
  /**
   * Same as delayNextPage, for a pull-down and the previous page.
   */
  private Runnable delayPrePage = new Runnable() {
    @Override
    public void run() {
      mListView.onRefreshComplete();
      if (null != mPageController) {
        mPageController.prePage();
      }
    }
  };

  public VerticalReaderView(Context context) {
    super(context);
    init();
  }
  
  /**
   * Takes over another reader view's chapter and page; init must run first because goChapter
   * writes to the views it looks up.
   */
  public VerticalReaderView(Context context, ReaderView old) {
    super(context);
    init();
    goChapter(old.getCurChapter(), old.getTotalPageNum());
    goPage(old.getCurPageIdx(), ReaderView.EventType.JUMP_PAGE);
  }

  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_vertical_reader_view, this, true);
    mBase = findViewById(R.id.layout_base);
    
    mListView = (PullToRefreshListView) findViewById(R.id.lv_vertical_novel);
    // Both pull directions are enabled below; a pull only schedules a page runnable and loads
    // nothing itself.
    mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        postDelayed(delayPrePage, 100);
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        postDelayed(delayNextPage, 100);
      }
    });
    mListView.setMode(PullToRefreshBase.Mode.BOTH);
    mAdapter = new ContentAdapter();
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(this);
    mListView.setOnScrollListener(this);
    
    setOnClickListener(this);
    
    mChapterName = (TextView) findViewById(R.id.tv_vertical_chapter_name);
    mPageProcess = (TextView) findViewById(R.id.tv_vertical_novel_page);
    mBase.setBackgroundColor(getCurColorMode().BgColor);
    mListView.setBackgroundColor(getCurColorMode().BgColor);
    mListView.getRefreshableView().setBackgroundColor(getCurColorMode().BgColor);
  }

  @Override
  public void goChapter(ChapterPageFactory.ParsedChapter chapter, int totalChapter) {
    mChapter = chapter;
    mTotalChapterNum = totalChapter;
    mChapterName.setText(mChapter.mTitle);
    // A new chapter always starts at page 0; the label and colors are updated before the adapter
    // reloads the lines.
    mCurPageIdx = 0;
    showPageProcess();
    refresh();
  }

  @Override
  public void goPage(int pageIdx, ReaderView.EventType type) {
    if (null != mChapter) {
      // The index is clamped and recorded first, then the list scrolls so the page's first line is
      // at the top. Example: with 5 pages, pageIdx 9 becomes page 4 and the list jumps to that
      // page's startLineIndex.
      onPageIdxChange(pageIdx);
      int id = mChapter.getPage(mCurPageIdx).startLineIndex;
      mListView.setSelection(id);
    }
  }

  @Override
  public boolean nextPage() {
    return false;
  }

  @Override
  public boolean prePage() {
    return false;
  }

  @Override
  public int getCurPageIdx() {
    return mCurPageIdx;
  }

  @Override
  public ChapterPageFactory.ParsedChapter getCurChapter() {
    return mChapter;
  }

  @Override
  public int getTotalPageNum() {
    return mChapter.getPageCount();
  }

  @Override
  public void destory() {
  }

  @Override
  public void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener l) {
    mPageChangedListener = l;
  }

  @Override
  public void setMenuRequestListener(PageControl.MenuRequestListener l) {
    mMenuRequestListener = l;
  }

  @Override
  public void refresh() {
    // Reapplies the current color mode to labels and backgrounds, then makes the adapter rebind
    // all rows, which rereads the text color and font settings.
    ReadSetting.ColorMode mode = getCurColorMode();
    mChapterName.setTextColor(mode.HAndfColor);
    mPageProcess.setTextColor(mode.HAndfColor);
    mBase.setBackgroundColor(mode.BgColor);
    mListView.setBackgroundColor(getCurColorMode().BgColor);
    mListView.getRefreshableView().setBackgroundColor(getCurColorMode().BgColor);
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public void onFontSizeChange() {
    if (null != mChapter) {
      if (null != mChapter) {
        // The page count before reparsing is kept so the current page can be rescaled to the new
        // count; the scroll event type follows whether the chapter grew or shrank.
        int oldChapterSize = mChapter.getPageCount();
        mChapter = ChapterPageFactory.getInstance().reparseChapterWithFontsChanged(mChapter);
        int newPageIdx = chapterSizeChange(mCurPageIdx, oldChapterSize, mChapter.getPageCount());
        goPage(newPageIdx, mChapter.getPageCount() > oldChapterSize ? ReaderView.EventType.NEXT_PAGE : ReaderView.EventType.PRE_PAGE);
        showPageProcess();
        refresh();
      }
    }
  }

  @Override
  public void setPageController(ReaderView.PageController c) {
    mPageController = c;
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    Log.debug(LOG_TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));
    int neww = w;
    int newh = h;
    // If either width or height is unchanged, the old size is kept for both; the result is written
    // back as layout params and the view is restyled.
    if (w == oldw || h == oldh) {
      neww = oldw;
      newh = oldh;
    }
    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)getLayoutParams();
    if (p == null) {
      p = new FrameLayout.LayoutParams(neww, newh);
    }
    p.height = newh;
    p.width = neww;
    setLayoutParams(p);
    refresh();
  }
  
  public void onScreenChange() {
    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)getLayoutParams();
    if (p != null) {
      int neww = ResolutionUtil.getScreenWidthReal();
      int newh = ResolutionUtil.getScreenHeightReal();
      // Acts only when both width and height differ from the current layout params; then the
      // chapter is reparsed for the real screen size and the page index is rescaled as in
      // onFontSizeChange.
      if (p.width != neww && p.height != newh) {
        p.height = newh;
        p.width = neww;
        setLayoutParams(p);
        if (null != mChapter) {
          int oldChapterSize = mChapter.getPageCount();
          mChapter = ChapterPageFactory.getInstance().reparseChapterWithSizeChanged(mChapter, neww, newh);
          mCurPageIdx = chapterSizeChange(mCurPageIdx, oldChapterSize, mChapter.getPageCount());
          goPage(mCurPageIdx, mChapter.getPageCount() > oldChapterSize ? ReaderView.EventType.NEXT_PAGE : ReaderView.EventType.PRE_PAGE);
          refresh();
        }
      }
    }
  }

  /**
   * Each row is one chapter line; the count is 0 with no chapter, and getItem clamps positions
   * past the end to the last line.
   */
  public class ContentAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return null == mChapter ? 0 : mChapter.mLines.length;
    }

    @Override
    public ChapterPageFactory.Line getItem(int position) {
      int i = position >= getCount() ? getCount() - 1 : position;
      return mChapter.mLines[i];
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View result = null;
      if ((position < getCount()) && (position >= 0)) {
        ChapterPageFactory.Line line = getItem(position);
        View view = convertView;
        if (null == view) {
          view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_vertical_reader_view, parent, false);
        }
        TextView textView = (TextView) view.findViewById(R.id.text_view_line);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        if (null == params) {
          params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Height and margins are reset on every bind because a recycled row may still carry a
        // title bar's fixed height or a paragraph's margins.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.topMargin = 0;
        params.bottomMargin = 0;
        textView.setTextColor(getCurColorMode().TextColor);
        view.setBackgroundColor(getCurColorMode().BgColor);
        textView.setBackgroundColor(getCurColorMode().BgColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ReadSetting.getInstance().getReaderFontSize());
        textView.setLineSpacing(ReadSetting.getInstance().getSpacingAdd(), ReadSetting.getInstance().getSpacingMulti());
        switch (line.type) {
          // Drawn as a 4 px black bar with no text and a margin of descent minus 2 on each side;
          // for example, descent 10 gives 8 above and 8 below.
          case TITLE_UNDER_LINE:
            textView.setText("");
            textView.setBackgroundResource(R.color.black);
            params.height = 4;
            params.topMargin = line.descent - 2;
            params.bottomMargin = line.descent - 2;
            break;
          case TITLE_LINE:
            textView.setText(mChapter.mRawText.subSequence(line.start, line.end));
            // Only a title in the first row gets the 160 px top gap.
            if (position == 0) {
            params.topMargin = 160;
            }
            break;
          case PARAGRAPH_END:
            // Falls through to default, so a paragraph's last line gets paragraph spacing below as
            // well as the normal line spacing above and its text.
            params.bottomMargin = ReadSetting.getInstance().getParagraphSpacing();
          default:
            params.topMargin = ReadSetting.getInstance().getReaderFontSpacing();
            textView.setText(mChapter.mRawText.subSequence(line.start, line.end));
        }
        textView.setLayoutParams(params);
        result = view;
      }
      return result;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    if (null != mMenuRequestListener) {
      mMenuRequestListener.onMenuRequest(PageControl.MenuRequestListener.MenuAction.Menu);
    }
  }

  @Override
  public void onClick(View v) {
    if (null != mMenuRequestListener) {
      mMenuRequestListener.onMenuRequest(PageControl.MenuRequestListener.MenuAction.Menu);
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    switch (scrollState) {
      case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
        // At the top of the list the page is 0; otherwise it is the page that owns the last
        // visible line, so a page counts as reached once its lines show at the bottom.
        if (view.getFirstVisiblePosition() == 0) {
          onPageIdxChange(0);
        } else {
          int lastVisibleItem = view.getLastVisiblePosition();
          ChapterPageFactory.Line line = mAdapter.getItem(lastVisibleItem);
          onPageIdxChange(line.parent.index);
        }
        break;
      default:
        break;
    }

  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,
      int visibleItemCount, int totalItemCount) {

  }
  
  private void onPageIdxChange(int pageidx) {
    if (null != mChapter) {
      // Clamps into 0..pageCount-1: -1 becomes 0, and 12 with 10 pages becomes 9. The listener and
      // the label update only when the page actually changes.
      if (pageidx < 0) {
        pageidx = 0;
      } else if (pageidx >= mChapter.getPageCount()) {
        pageidx = mChapter.getPageCount() - 1;
      }
      
      if (pageidx != mCurPageIdx) {
        Log.debug(LOG_TAG, "go to page:" + pageidx);
        mCurPageIdx = pageidx;
        if (null != mPageChangedListener) {
          mPageChangedListener.onPageChanged(mChapter.mChapterIndex, mCurPageIdx);
        }
        
        showPageProcess();
      }
    }
  }
  
  /** The "n/total" label of the current page. */
  private void showPageProcess() {
    // Shown 1-based, so page index 0 of 8 reads 1/8; mChapter must already be set.
    mPageProcess.setText(Utils.format("%d/%d", mCurPageIdx + 1, mChapter.getPageCount()));
  }
  
  private ReadSetting.ColorMode getCurColorMode() {
    // The night theme overrides the chosen color mode.
    return ReadSetting.getInstance().isNightTheme() ? ReadSetting.ColorMode.NIGHT : ReadSetting.getInstance().getColorMode();
  }
  
  //页尺寸改变，原来页数不变，所占比例发生改变
  private int chapterSizeChange(int oldChapterIdx, int oldChapterSize, int curChapterSize) {
    // Scales the page index by the ratio of the new page count to the old one, rounding down when
    // the chapter shrank and up when it grew. Example: page 5 of 10 gives 3.5, so 3, for 7 pages,
    // and 6.0, so 6, for 12 pages; equal counts keep the index.
    if (oldChapterSize != curChapterSize) {
      float idx = (float)oldChapterIdx * (float)curChapterSize / (float)oldChapterSize;
      if (oldChapterSize > curChapterSize) {
        oldChapterIdx = (int)idx;
      } else {
        oldChapterIdx = (int)Math.ceil(idx);
      }
    }
    return oldChapterIdx;
  }

}
