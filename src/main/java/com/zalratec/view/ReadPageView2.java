/*
 * Shows one chapter page as a bitmap and reads the chapter aloud through a bound TtsServer,
 * drawing the paragraph being spoken as a range and turning pages to follow it. drawPageAt renders
 * a page into a BitmapBuffer bitmap, and onDraw only copies that bitmap to the screen. Speech runs
 * as a loop: speakCurrentPage takes the next paragraph range from the PageRectCursor and sends its
 * text with a fresh job id, and the server's finish callback reaches onSpeakDone, which starts the
 * next paragraph. Position callbacks move the page along as speech goes. Vertical drags show a
 * marker line and restart speech from the released line, and phone calls pause speech.
 */
package com.zalratec.view;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.readview.BaseReadViewActivity.PageChangeListener;
import com.zalratec.setting.ReadSetting;
import com.zalratec.tts.TtsServer;
import com.zalratec.tts.TtsServer.TtsBinder;
import com.zalratec.tts.TtsServer.TtsWatchListener;
import com.zalratec.util.PageLayouter;
import com.zalratec.util.PageLayouter.Chapter;
import com.zalratec.util.PageLayouter.Line;
import com.zalratec.util.PageLayouter.LineType;
import com.zalratec.util.PageLayouter.Page;
import com.zalratec.util.ScreenUtils;
import com.zalratec.util.TextLineRenderer;
import com.zalratec.view.PageControl.MenuRequestListener;
import com.zalratec.view.PageControl.MenuRequestListener.MenuAction;
import com.zalratec.view.PageControl.PageController;
import com.zalratec.view.PageControl.PageTurnDirection;
import com.utils.TaskUtils;
import com.utils.log.Log.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class ReadPageView2 extends View implements PageControl {

  private final static String TAG = ReadPageView2.class.getSimpleName();

  /**
   * 当前读到的章节
   */
  protected Chapter currentChapter = null;

  /**
   * 总共的章数
   */
  protected int totalChapters = 0;

  /**
   * 当前读到的页码
   */
  protected int currentPageIdx = 0;

  /**
   * 当前页
   */
  protected Page currentPage = null;

  /**
   * 页码翻转观察者
   */
  private PageChangeListener pageChangeListener;

  /**
   * 背景css属性
   */
  private PageLayouter paintHolder;

  /**
   * 屏幕的宽度
   */
  private int screenWidth;

  /**
   * 屏幕的高度
   */
  private int screenHeight;

  /**
   * 菜单请求监听
   */
  protected MenuRequestListener menuRequestListener;

  /**
   * 控制翻到上一页或者下一页
   */
  protected PageController pageController;

  /**
   * 绘制两张页面
   */
  private BitmapBuffer bitmapBuffer;

  /**
   * 绘制页面
   */
  private TextLineRenderer pageRenderer = null;

  /**
   * Character offset in the chapter content where the paragraph now being spoken begins; nextRect
   * sets it and onSpeakRange adds the reported position to it.
   */
  private int chapterOffset = 0;

  /**
   * Finger y during a drag, drawn as the marker line; onDragEnd resets it to 0.
   */
  private int scrollY = 0;

  /**
   * 触摸处理器
   */
  private TouchHandler touchHandler;

  /**
   * Height of the marker line: 3 dp converted to pixels in init.
   */
  private int indicatorHeight = 0;

  /**
   * 内容顶部留白
   */
  private int topMargin;

  /**
   * 内容底部留白
   */
  private int bottomMargin;

  /**
   * Tts语速
   */
  private int ttsSpeed;

  /**
   * Holds the value of ReadSetting's getTtsRole and is passed to setRole.
   */
  private int ttsPitch;

  /**
   * Null until onServiceConnected runs, which is why each use is guarded.
   */
  private TtsServer ttsServer;

  /**
   * Tts是否已经暂停
   */
  private boolean ttsPaused = false;

  /**
   * 当前页面是否正在被朗读
   */
  private boolean speaking = false;

  /**
   * rect分隔线
   */
  private Drawable markDrawable = null;

  /**
   * Created lazily by speakCurrentPage and shared by drawing, speech and drag handling; it tracks
   * the spoken paragraph across the whole chapter, not just one page.
   */
  private PageRectCursor speakCursor;

  /**
   * 朗读的当前任务标识
   */
  private final AtomicInteger speakJobId = new AtomicInteger(1);

  /**
   * Copies the chapter and page from the outgoing view. It then calls that view's
   * unregisterBatteryReceiver, which recycles its bitmaps, drops its listeners and releases its
   * speech service, and binds a new TtsServer. The goToPage call here speaks nothing because
   * ttsServer is still null; speech starts in onServiceConnected.
   */
  public ReadPageView2(Context context, PageControl current) {
    super(context);
    init();
    setChapter(current.getCurChapter(), current.getTotalChapterNum());
    goToPage(current.getCurPageIdx(), PageTurnDirection.JUMP_PAGE);
    current.unregisterBatteryReceiver();
    Intent intent = new Intent(getContext(), TtsServer.class);
    getContext().bindService(intent, ttsConnection, Context.BIND_AUTO_CREATE);
  }

  /**
   * Must run before setChapter and goToPage because it creates the renderer, layouter and bitmap
   * buffer they use. Registering for the battery broadcast returns the current sticky intent, so a
   * level is known before the first change arrives; -1 is used if the extra is missing.
   */
  private void init() {
    setFocusableInTouchMode(true);
    setDrawingCacheEnabled(false);
    TypedValue tv = new TypedValue();
    getContext().getTheme().resolveAttribute(R.attr.mark_line, tv, true);
    markDrawable = getResources().getDrawable(tv.resourceId);
    screenWidth = ScreenUtils.getScreenWidth();
    screenHeight = ScreenUtils.getScreenHeight();
    pageRenderer = new TextLineRenderer(getContext());
    paintHolder = PageLayouter.getInstance(getContext());
    bitmapBuffer = new BitmapBuffer();
    indicatorHeight = TaskUtils.dpToPx(3.0F);
    final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    final Intent battery = getContext().registerReceiver(batteryReceiver, batteryFilter);
    if (battery != null) {
      int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      pageRenderer.setBatteryLevel(level);
    }
    TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    // These renderer paddings bound the band in which onDraw lets the marker line appear.
    topMargin = pageRenderer.getTopPadding();
    bottomMargin = pageRenderer.getBottomPadding();
    touchHandler = new TouchHandler();
    ttsSpeed = ReadSetting.getInstance().getTtsSpeed();
    ttsPitch = ReadSetting.getInstance().getTtsRole();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (currentChapter != null) {
      // 绘制bitmapBuffer的bitmap
      canvas.drawBitmap(bitmapBuffer.getDrawBitmap(), 0, 0, paintHolder.getBgPaint());
      // The marker is drawn only strictly inside the content band; for example, topMargin 40,
      // height 1920 and bottomMargin 60 allow y from 41 to 1859. Because onDragEnd sets scrollY to
      // 0, the line disappears after a drag whenever topMargin is not negative.
      if (scrollY > topMargin && scrollY < screenHeight - bottomMargin) {
        markDrawable.setBounds(0, scrollY, screenWidth, scrollY + indicatorHeight);
        markDrawable.draw(canvas);
      }
    }
  }

  @Override
  public void setChapter(Chapter target, int numberOfChapter) {
    if (target != null) {
      Logger.debug(TAG, "go new chapter:" + target.chapterIndex);
      this.currentChapter = target;
      this.totalChapters = numberOfChapter;
      if (speakCursor != null) {
        speakCursor.reset();
      }
    }
  }

  @Override
  public void reloadChapter() {
  }

  /**
   * Out-of-range targets are clamped; for example, 7 in a 5-page chapter becomes 4. The page is
   * drawn into the buffer before the listener hears of the change. speakCurrentPage is tried on
   * every turn but returns at once while a paragraph is still being spoken.
   */
  @Override
  public void goToPage(int targetPage, PageTurnDirection direction) {
    if (currentChapter != null) {
      currentPageIdx = clampPageIndex(targetPage);
      drawPage(bitmapBuffer.getDrawBitmap(), currentChapter.getPage(currentPageIdx));
      if (null != pageChangeListener) {
        pageChangeListener.onPageChanged(currentChapter.chapterIndex, currentPageIdx);
      }
      speakCurrentPage();
      postInvalidate();
    }
  }

  /**
   * Returns false on the last page without moving, leaving any chapter change to the caller;
   * prevPage does the same on the first page.
   */
  @Override
  public boolean nextPage() {
    if (currentChapter != null) {
      int nextPage = currentPageIdx + 1;
      if (!isValidPage(nextPage)) {
        return false;
      }
      goToPage(nextPage, PageTurnDirection.NEXT_PAGE);
    }
    return true;
  }

  @Override
  public boolean prevPage() {
    if (currentChapter != null) {
      int nextPage = currentPageIdx - 1;
      if (!isValidPage(nextPage)) {
        return false;
      }
      goToPage(nextPage, PageTurnDirection.PRE_PAGE);
    }
    return true;
  }

  @Override
  public int getCurPageIdx() {
    return currentPageIdx;
  }

  @Override
  public Chapter getCurChapter() {
    return currentChapter;
  }

  @Override
  public int getTotalPageNum() {
    return currentChapter.getPageCount();
  }

  @Override
  public int getTotalChapterNum() {
    return totalChapters;
  }

  /**
   * Shuts down more than the battery receiver. It marks speech paused, recycles both page bitmaps,
   * removes the battery and call-state listeners, and releases and unbinds the speech service.
   * Unbind failures are logged rather than thrown.
   */
  @Override
  public void unregisterBatteryReceiver() {
    ttsPaused = true;
    bitmapBuffer.recycle3();
    getContext().unregisterReceiver(batteryReceiver);
    TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    if (ttsServer != null) {
      ttsServer.release();
    }
    if (ttsConnection != null) {
      try {
        getContext().unbindService(ttsConnection);
      } catch (Throwable e) {
        Logger.error(TAG, e);
      }
    }
  }

  @Override
  public void setOnPageChangedListener(PageChangeListener listener) {
    this.pageChangeListener = listener;
  }

  @Override
  public void setMenuRequestListener(MenuRequestListener menuRequestListener) {
    this.menuRequestListener = menuRequestListener;
  }

  @Override
  public void setPageController(PageController pageController) {
    this.pageController = pageController;
  }

  @Override
  public void clearChapter() {

  }

  @Override
  public void refresh() {
    postInvalidate();
  }

  /**
   * Touches are handled only once a chapter is loaded; before that, returning false leaves them
   * unhandled by this view.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (currentChapter == null) return false;
    if (touchHandler != null) {
      touchHandler.onTouch(event);
    }
    return true;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    Logger.debug(TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));
  }

  @Override
  public void relayout() {

  }

  /**
   * Passes each battery level change to the renderer, using -1 when the extra is missing.
   */
  private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
        if (pageRenderer != null) {
          final int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
          pageRenderer.setBatteryLevel(batteryLevel);
        }
      }
    }
  };

  /**
   * Valid page indices run from 0 to getPageCount() - 1.
   */
  private boolean isValidPage(int page) {
    return page >= 0 && page < currentChapter.getPageCount();
  }

  private int clampPageIndex(int page) {
    if (page < 0) {
      page = 0;
    } else if (page >= currentChapter.getPageCount()) {
      page = currentChapter.getPageCount() - 1;
    }
    return page;
  }

  private void drawPage(Bitmap buffer, Page request) {
    drawPageAt(buffer, request, 0, 0);
  }

  private void drawPageAt(Bitmap buffer, Page request, int start, int end) {
    if (buffer != null) {
      Canvas gfx = new Canvas(buffer);
      float r = (float) (currentChapter.chapterIndex * 100) / (float) totalChapters;
      float c = (float) (request.index + 1) * 100f / currentChapter.getPageCount() / totalChapters;
      pageRenderer.setReadPercent(r + c);
      if (start != 0 || end != 0) {
        pageRenderer.drawRange(gfx, request, start, end);
      } else {
        if (speakCursor != null) {
          pageRenderer.drawRange(gfx, request, speakCursor.lineIndex, speakCursor.rectLineIndex);
        } else {
          pageRenderer.drawPage(gfx, request);
        }
      }
    }
  }

  /**
   * Runs when the cursor has no paragraph left. An installed pageController handles it through
   * nextPage2; otherwise this view's own nextPage is used.
   */
  private void requestPageTurn() {
    if (pageController != null) {
      pageController.nextPage2();
    } else {
      nextPage();
    }
  }

  /**
   * Reports whether role or speed in ReadSetting differ from the cached values, and caches any new
   * ones. Either one changing alone counts as a change.
   */
  private boolean reloadVoiceIfChanged() {
    boolean changed = false;
    final int r = ReadSetting.getInstance().getTtsRole();
    final int s = ReadSetting.getInstance().getTtsSpeed();
    if (r != ttsPitch) {
      ttsPitch = r;
      changed = true;
    }
    if (s != ttsSpeed) {
      ttsSpeed = s;
      changed = true;
    }
    return changed;
  }

  /**
   * Ringing or an active call pauses speech if it is playing. A return to idle while paused goes
   * through onVoiceSettingsChanged, so a voice setting changed in the meantime is applied before
   * speech resumes.
   */
  private PhoneStateListener phoneStateListener = new PhoneStateListener() {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
          if (ttsPaused) {
            onVoiceSettingsChanged();
          }
          break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
        case TelephonyManager.CALL_STATE_RINGING:
          if (!ttsPaused) {
            pauseSpeech();
          }
          break;
        default:
          break;
      }
      super.onCallStateChanged(state, incomingNumber);
    }
  };

  public void resumeSpeech() {
    ttsPaused = false;
    if (ttsServer != null) {
      ttsServer.play();
    }
  }

  /**
   * Setting ttsPaused stops onSpeakDone from chaining to the next paragraph; the flag is set even
   * when no server is bound yet.
   */
  public void pauseSpeech() {
    ttsPaused = true;
    if (ttsServer != null) {
      ttsServer.pause();
    }
  }

  /**
   * Sets the same flag as pauseSpeech but asks the server to stop rather than pause.
   */
  public void stopSpeech() {
    ttsPaused = true;
    if (ttsServer != null) {
      ttsServer.stop();
    }
  }

  /**
   * When role or speed changed, the running request is stopped and the new voice applied. The
   * cursor's end is then cleared so nextRect takes the paragraph again from its current start
   * line, restarting it with the new voice. Without a change, speech simply resumes.
   */
  public void onVoiceSettingsChanged() {
    if (reloadVoiceIfChanged()) {
      stopSpeech();
      if (ttsServer != null) {
        ttsServer.setRole(ttsPitch);
        ttsServer.setSpeed(ttsSpeed);
      }
      if (speakCursor != null) speakCursor.clearRect();
      resumeSpeech();
      speakCurrentPage();
    } else {
      resumeSpeech();
    }
  }

  /**
   * Synchronized with onSpeakDone so the speaking flag and the cursor change under one lock. It
   * returns early while a request is running or before the service is bound, and hands off to
   * requestPageTurn when nextRect finds no paragraph left. The text sent runs from lineTop up to
   * rectBottom, for example offsets 240 to 410. speaking is set only when speak returns true, so a
   * refused request leaves the loop idle until this is called again.
   */
  private synchronized void speakCurrentPage() {
    Logger.debug(TAG, "speak");
    if (speaking || ttsServer == null) return;
    if (ReadSetting.getInstance().isAutoSpeakDisabled()) {
      menuRequestListener.onMenuRequest(MenuAction.EXIT_AUTO_SPEEK);
      return;
    }
    if (speakCursor == null) {
      speakCursor = new PageRectCursor();
    }
    if (!speakCursor.nextRect()) {
      requestPageTurn();
      return;
    }
    // Each request gets a new id, and onSpeakDone and onSpeakRange ignore callbacks carrying an
    // older one.
    final int id = speakJobId.incrementAndGet();
    final CharSequence chars = currentChapter.content.subSequence(speakCursor.lineTop, speakCursor.rectBottom);
    if (ttsServer.speak(id, chars.toString())) {
      speaking = true;
    }
  }

  /**
   * Only the finish of the latest request counts while speaking. Unless speech is paused, it
   * starts the next paragraph, which keeps reading going one paragraph at a time.
   */
  private synchronized void onSpeakDone(int token) {
    Logger.debug(TAG, "onSpeak finish:" + speaking + " jobId:" + token);
    if (speaking && token == speakJobId.get()) {
      speaking = false;
      if (!ttsPaused) {
        speakCurrentPage();
      }
    }
  }

  /**
   * Turns a position reported by the server into a chapter offset and shows the page holding it.
   * The position is halved and added to chapterOffset; for example, chapterOffset 1200 and
   * position 40 give 1220. Lines are then scanned from the paragraph's first line to the first
   * whose endOffset exceeds that offset. If the scan passes the paragraph's last line, that line's
   * page is used instead. The page changes only when it differs from the current one.
   */
  private void onSpeakRange(int token, int pos) {
    if (currentChapter != null && currentChapter.lines != null && currentChapter.lines.length != 0 && speakCursor != null) {
      if (speaking && token == speakJobId.get()) {
        PageRectCursor cursor = new PageRectCursor(speakCursor);
        int offset = chapterOffset + pos / 2;
        Page target = null;
        Line[] lines = currentChapter.lines;
        int index = cursor.lineIndex;
        while (index < lines.length) {
          if (offset < lines[index].endOffset) {
            break;
          }
          index++;
        }
        if (cursor.rectLineIndex >= cursor.lineIndex && index > cursor.rectLineIndex) {
          target = lines[cursor.rectLineIndex].page;
        } else {
          target = lines[index].page;
        }
        if (target.index > currentPageIdx) {
          goToPage(target.index, PageTurnDirection.NEXT_PAGE);
        } else if (target.index < currentPageIdx) {
          goToPage(target.index, PageTurnDirection.PRE_PAGE);
        }
      }
    }
  }

  /**
   * On connect, the server's finish and position callbacks are routed to onSpeakDone and
   * onSpeakRange, the cached speed and role are applied, and speech starts from the cursor.
   */
  private ServiceConnection ttsConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      TtsBinder binder = (TtsBinder) service;
      ttsServer = binder.getService();
      ttsServer.setWatchListener(new TtsWatchListener() {
        @Override
        public void onFinished(int requestId) {
          onSpeakDone(requestId);
        }

        @Override
        public void onPosition(int token, int position) {
          onSpeakRange(token, position);
        }
      });
      ttsServer.setSpeed(ttsSpeed);
      ttsServer.setRole(ttsPitch);
      resumeSpeech();
      speakCurrentPage();
    }
  };

  public void hideNotification() {
    if (ttsServer != null) {
      ttsServer.stopForeground(true);
    }
  }

  /**
   * Puts the speech service in the foreground with an empty Notification; hideNotification takes
   * it out again and removes that notification.
   */
  public void showNotification() {
    if (ttsServer != null) {
      ttsServer.startForeground(-123, new Notification());
    }
  }

  /**
   * Holds two screen-sized RGB_565 bitmaps. getDrawBitmap returns the one after index; with index
   * at 0, that is buffers[1], the bitmap that drawPageAt renders into and onDraw copies.
   */
  class BitmapBuffer {

    Bitmap[] buffers;

    private int index = 0;

    BitmapBuffer() {
      buffers = new Bitmap[2];
      for (int i = 0; i < 2; i++) {
        buffers[i] = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
      }
    }

    /**
     * Frees both bitmaps and empties the slots, so getDrawBitmap then returns null, and drawPageAt
     * skips drawing for a null bitmap.
     */
    void recycle3() {
      if (buffers != null) {
        for (int i = 0; i < 2; i++) {
          buffers[i].recycle();
          buffers[i] = null;
        }
      }
    }

    Bitmap getDrawBitmap() {
      return buffers[(index + 1) % 2];
    }
  }

  class TouchHandler {

    /**
     * Kept squared so onTouch can compare dx*dx + dy*dy without a square root; for example, a slop
     * of 8 px gives 64.
     */
    private int touchSlopSquared;

    private int lastX;
    private int lastY;

    private int downX;
    private int downY;

    private boolean dragging;

    TouchHandler() {
      ViewConfiguration conf = ViewConfiguration.get(getContext());
      int touchSlop = conf.getScaledTouchSlop();
      touchSlopSquared = touchSlop * touchSlop;
    }

    private void onTap(MotionEvent event) {
      if (menuRequestListener != null) {
        menuRequestListener.onMenuRequest(MenuAction.AUTO_SPEEK);
      }
    }

    /**
     * Hides the marker. If a cursor exists, it moves the cursor to the line that
     * pageRenderer.offsetOf gives for the release point, so speech restarts there; without one,
     * speakCurrentPage builds a cursor at the current page.
     */
    private void onDragEnd(int x, int y) {
      scrollY = 0;
      // 结束拖动，通知TTS从指定开始朗读
      if (speakCursor != null) {
        final int offset = pageRenderer.offsetOf(y);
        speakCursor.seekPage(offset);
      }
      resumeSpeech();
      speakCurrentPage();
    }

    /**
     * Stopping speech sets ttsPaused, so a finishing request does not start the next paragraph
     * during the drag.
     */
    private void onDragStart(int x, int y) {
      this.lastX = x;
      this.lastY = y;
      scrollY = y;
      stopSpeech();
    }

    /**
     * Only vertical changes update the position and redraw; a purely horizontal move leaves lastX,
     * lastY and scrollY as they were.
     */
    private void onDragMove(int x, int y) {
      int dy = y - this.lastY;
      if (dy != 0) {
        this.lastX = x;
        this.lastY = y;
        scrollY = y;
        postInvalidate();
      }
    }

    public boolean onTouch(MotionEvent event) {
      final int action = event.getActionMasked();
      final int x = (int) event.getX();
      final int y = (int) event.getY();
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          downX = x;
          downY = y;
          dragging = false;
          break;
        case MotionEvent.ACTION_UP:
          if (dragging) {
            onDragEnd(x, y);
          } else if (!dragging) {
            final int dx = x - downX;
            final int dy = y - downY;
            // Example with slop 8: a release after dx 5 and dy 6 gives 61 < 64 and counts as a
            // tap. Drags start on a per-axis test in ACTION_MOVE, so a move of 6 and 6 is neither
            // a drag nor a tap, since 72 is not below 64.
            if (dx * dx + dy * dy < touchSlopSquared) {
              onTap(event);
            }
          }
          dragging = false;
          break;
        case MotionEvent.ACTION_MOVE:
          int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
          boolean dragX = Math.abs(downX - x) > touchSlop;
          boolean dragY = Math.abs(downY - y) > touchSlop;
          // A drag begins once either axis leaves the slop. It starts from the down point, so the
          // marker first appears where the finger landed; later moves follow the finger.
          if (!dragging && (dragX | dragY)) {
            onDragStart(downX, downY);
            dragging = true;
          } else if (dragging) {
            onDragMove(x, y);
          }
          break;
      }
      return true;
    }
  }

  /**
   * Marks the chapter range being spoken. lineIndex and lineTop are the first line and its start
   * offset, and charStart is that line's page index. rectLineIndex, rectBottom and charEnd hold
   * the paragraph's last line, its end offset and its page index. All-zero end fields mean no
   * range has been taken yet, so nextRect starts at the current start line.
   */
  class PageRectCursor {
    private int charStart;
    private int charEnd;
    private int rectLineIndex;
    private int rectBottom;
    private int lineIndex;
    private int lineTop;

    /**
     * Starts at the first line of the current page; reset runs first so the end fields are zero. A
     * chapter must already be set.
     */
    PageRectCursor() {
      reset();
      this.charStart = currentPageIdx;
      this.lineIndex = currentChapter.getPage(charStart).startLine;
      this.lineTop = currentChapter.lines[lineIndex].startOffset;
    }

    PageRectCursor(PageRectCursor cursor) {
      this.charStart = cursor.charStart;
      this.lineIndex = cursor.lineIndex;
      this.lineTop = cursor.lineTop;
      this.charEnd = cursor.charEnd;
      this.rectLineIndex = cursor.rectLineIndex;
      this.rectBottom = cursor.rectBottom;
    }

    private void reset() {
      charStart = 0;
      lineIndex = 0;
      lineTop = 0;
      charEnd = 0;
      rectLineIndex = 0;
      rectBottom = 0;
    }

    /**
     * The argument is a line index, clamped to the last line. The end fields are zeroed so the
     * next nextRect takes the paragraph starting at this line.
     */
    protected void seekPage(int line) {
      if (currentChapter == null || currentChapter.lines == null) return;
      reset();
      lineIndex = line >= currentChapter.lines.length ? (currentChapter.lines.length - 1) : line;
      Line current = currentChapter.lines[lineIndex];
      this.charStart = current.page.index;
      this.lineTop = current.startOffset;
    }

    /**
     * Clears only the end, so nextRect reads the paragraph at the current start again.
     */
    protected void clearRect() {
      if (currentChapter == null || currentChapter.lines == null) return;
      this.charEnd = 0;
      this.rectLineIndex = 0;
      this.rectBottom = 0;
    }

    protected boolean nextRect() {
      Logger.debug(TAG, "next rect");
      if (currentChapter == null || currentChapter.lines == null) {
        return true;
      }
      // 判断是否越界了
      final int page = currentChapter.getPageCount();
      final int lines = currentChapter.lines.length;
      final int chars = currentChapter.content.length();
      // Stops once the start or end reaches the chapter's page count, line count or content
      // length. For example, after the last paragraph rectBottom equals the content length, false
      // is returned, and speakCurrentPage requests a page turn.
      if (!(charStart < page && lineIndex < lines && lineTop < chars)
          || charEnd >= page || rectLineIndex >= lines || rectBottom >= chars) {
        return false;
      }
      // 重置游标
      if (charEnd < 0 || rectLineIndex < 0 || rectBottom < 0) {
        reset();
      }
      Line[] items = currentChapter.lines;
      if (rectLineIndex != 0 || rectBottom != 0) {
        Line under = items[rectLineIndex];
        lineIndex = rectBottom >= under.endOffset ? rectLineIndex + 1 : rectLineIndex;
        if (lineIndex >= lines) {
          return false;
        }
        while (lineIndex < lines && items[lineIndex].type == LineType.TITLE_UNDER_LINE) {
          lineIndex = lineIndex + 1;
        }
        lineTop = under.endOffset;
        charStart = items[lineIndex].page.index;
      }
      // 找到行结束位置(一段文本结束）
      chapterOffset = lineTop;
      int endLine = lineIndex;
      while (endLine < lines) {
        if (items[endLine].type == LineType.PARAGRAPH_END || items[endLine].type == LineType.TITLE_UNDER_LINE) {
          break;
        }
        endLine = endLine + 1;
      }
      int endOffset = items[endLine].endOffset;
      charEnd = items[endLine].page.index;
      rectLineIndex = endLine;
      rectBottom = endOffset;
      // Redraws the page holding the start line with the new range, so a paragraph that crosses
      // pages is drawn on the page where it begins.
      drawPageAt(bitmapBuffer.getDrawBitmap(), currentChapter.getPage(charStart), lineIndex, endLine);
      postInvalidate();
      return true;
    }
  }
}
